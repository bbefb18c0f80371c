import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the headless emulator and picks a menu entry through the MIDlet, then stops
 * the loop thread so that a test drives Engine.tick itself.
 */
final class Race {

    static final int RACE = 0;
    static final int NO_TRAPS = 1;
    static final int TIME_RUN = 2;
    static final int DRIFT = 3;
    static final int NO_BOOST = 4;
    static final int STOP_AND_BONUS = 5;

    static Racer midlet;
    static Engine engine;

    static void start(int entry) {
        if (midlet == null) {
            Headless.main(new String[]{"--appclassloader", "system", "Racer"});
            midlet = (Racer) MIDletBridge.getCurrentMIDlet();
        }
        midlet.menu.setSelectedIndex(entry, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
        Engine.stop();
        engine = midlet.engine;
    }

    /** Starts the entry and runs the countdown to GO. */
    static void go(int entry) {
        start(entry);
        while (Engine.phase == 50) {
            Engine.tick(50);
        }
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            Engine.tick(50);
        }
    }

    static void press(int gameAction) {
        engine.keyPressed(engine.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        engine.keyReleased(engine.getKeyCode(gameAction));
    }

    /** A tap: pressed and released before the next tick. */
    static void tap(int gameAction) {
        press(gameAction);
        release(gameAction);
        Engine.tick(50);
    }

    static void boost() {
        engine.keyPressed(Canvas.KEY_NUM0);
        engine.keyReleased(Canvas.KEY_NUM0);
        Engine.tick(50);
    }

    static void paint() {
        engine.paint(Image.createImage(176, 176).getGraphics());
    }

    /** The first segment whose object is of the kind (top four bits). */
    static int segmentWith(int kind) {
        for (int s = 0; ; s++) {
            if ((Engine.segmentObjects[s] & 0xf000) == kind) {
                return s;
            }
        }
    }

    /** The first segment from a segment on holding a track object of the type. */
    static int segmentWithType(int type, int from) {
        for (int s = from; ; s++) {
            int object = Engine.segmentObjects[s];
            if ((object & 0xf000) == 0x1000 && Engine.objectType[object & 0x7ff] == type) {
                return s;
            }
        }
    }

    /** Puts the player at speed just before a segment, at a lane position. */
    static void placeBefore(int segment, int lanePos, int speed) {
        Engine.player.reset(Engine.player.lap, segment, 0, -200);
        Engine.player.lanePos = lanePos;
        Engine.player.speed = speed;
    }

    /**
     * Leans hard into the first left bend at speed, then drives onto the straight after it: the
     * time from the end of the lean to the first tick on the straight.
     */
    static int slide() {
        int curve = 0;
        while (Engine.segmentCurve[curve] <= 0) {
            curve++;
        }
        placeBefore(curve + 1, 0, 180000);
        press(Canvas.LEFT);
        ticks(8);
        release(Canvas.LEFT);
        int start = Engine.now();
        while (Engine.segmentCurve[Engine.player.segment] != 0) {
            ticks(1);
        }
        ticks(1);
        return Engine.now() - start;
    }
}
