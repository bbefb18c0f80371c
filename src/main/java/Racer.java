/*
 * Shows a list of race modes; choosing one makes the Engine canvas on first use, which loads every
 * resource, starts a race in the mode mapped for that entry, switches the display to the canvas
 * and starts its loop thread. The Menu command stops the loop and shows the list again. A resource
 * that fails to load shows an alert naming it and returns to the list.
 */
import java.io.IOException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the mode menu, then the race on the Engine canvas.
 */
public final class Racer extends MIDlet implements CommandListener {

    // the game mode each menu entry starts; modes 3 and 5 behave as 0
    private static final int[] MODES = {0, 8, 1, 2, 6, 7};
    /**
     * The selected index picks the entry of MODES passed to Engine.startRace.
     */
    final List menu = new List("Racer", List.IMPLICIT, new String[]{
            "Race", "Race, no traps", "Time run", "Drift", "No boost", "Stop and bonus"}, null);
    private final Command back = new Command("Menu", Command.BACK, 1);
    Engine engine;

    protected void startApp() {
        menu.setCommandListener(this);
        Display.getDisplay(this).setCurrent(menu);
    }

    protected void pauseApp() {
    }

    /**
     * The loop is stopped before the cars are released; player stays null until the first race
     * starts.
     */
    protected void destroyApp(boolean unconditional) {
        Engine.stop();
        if (Engine.player != null) {
            Engine.player.release();
            Engine.rival.release();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Stopping first ends any running loop thread before startRace resets the shared state or
        // the display changes.
        Engine.stop();
        if (command == back) {
            Display.getDisplay(this).setCurrent(menu);
            return;
        }
        try {
            if (engine == null) {
                engine = new Engine();
                engine.addCommand(back);
                engine.setCommandListener(this);
            }
        } catch (IOException e) {
            // The alert shows the missing resource's name and then returns to the menu.
            Display.getDisplay(this).setCurrent(new Alert("Racer", "Missing " + e.getMessage(), null, null), menu);
            return;
        }
        Engine.startRace(MODES[menu.getSelectedIndex()]);
        Display.getDisplay(this).setCurrent(engine);
        engine.start();
    }
}
