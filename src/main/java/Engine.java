/*
 * Loads the track and car numbers from text resources into static arrays once, then runs a race on
 * them: startRace resets the shared state, a loop thread calls tick about every 40 ms with the
 * elapsed time clamped to 1–100 ms and asks for a repaint, and paint projects the segments ahead
 * of the camera and draws the road back to front, then the cars, the countdown and the status
 * lines. All state is static and is shared by the loop thread, paint and the key callbacks; tick,
 * startRace and paint all lock Engine.class, so a frame never sees a half-finished tick. Key
 * callbacks only write keys[] (2 pressed, 1 released before a tick saw it, 3 held), and the end of
 * each tick moves those values on.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The race: the track and the cars' shared state, the tick that moves them, and the drawing.
 */
final class Engine extends Canvas implements Runnable {

    /**
     * Height in pixels of the race view; the status lines are drawn below it, and the view is 128
     * pixels wide.
     */
    static final int VIEW_HEIGHT = 104;
    // segments drawn ahead of the camera, and how far behind and above the player it rides
    static final int DRAW_SEGMENTS = 24;
    /**
     * In segmentOffset units, where one segment is 1024 long, so the camera rides 640/1024 of a
     * segment behind the player.
     */
    static final int CAMERA_BACK = 640;
    static final int CAMERA_HEIGHT = 420;
    /**
     * Depth at which the near edge of a segment is clipped, which keeps every projection divisor
     * positive.
     */
    static final int NEAR = 64;

    // track
    static int segmentCount;
    /**
     * Per-segment arrays, each segmentCount long and indexed by segment number, filled by load.
     */
    static int[] segmentCurve;
    static int[] segmentSlope;
    /**
     * High nibble is the kind (0x1000 object, 0x3000 shape, others strips across the road), low 11
     * bits the object or shape index, and bit 0x800 mirrors a shape.
     */
    static short[] segmentObjects;
    static byte[] segmentFlags;
    /**
     * Bits 0–1 mark closed sides, bits 2–3 the lanes closed from the left and bits 4–5 the lanes
     * closed from the right, as drawTrack reads them.
     */
    static byte[] segmentLanes;
    static int[] startSegments;
    static short[][] objectShapes;
    static short[] objectX;
    static byte[] objectType;
    static int[] objectWidths;
    static Sprite[] objectSprites;
    /**
     * One byte per object, made fresh for each race and each new lap; a nonzero entry stops the
     * object's sprite being drawn.
     */
    static byte[] objectHit;
    static int[] markerDist;
    static int hitIndex;

    // road
    static byte laneTotal;
    static int laneWidth;
    static int laneStartX;
    static int roadHalfWidth;
    static int roadMargin;
    /**
     * Screen pixels per unit of lateral or vertical offset at depth 1, since the projection is
     * offset * focalLength / depth.
     */
    static int focalLength = 64;
    static int horizonY = 40;

    // projection, refilled each frame: index 0 is the camera's segment
    static int[] objDepthBase = new int[DRAW_SEGMENTS + 1];
    static int[] objDepthSlope = new int[DRAW_SEGMENTS + 1];
    static int[] objXBase = new int[DRAW_SEGMENTS + 1];
    static int[] objXSlope = new int[DRAW_SEGMENTS + 1];
    static int[] objYBase = new int[DRAW_SEGMENTS + 1];
    static int[] objYSlope = new int[DRAW_SEGMENTS + 1];
    static int cameraBase;
    static int cameraSegment;

    // cars
    static Car player;
    static Car rival;
    static int trackEntries;
    static int playerPlace;

    // race
    static int gameMode;
    static int subMode;
    static int phase;
    static int raceStage;
    static boolean finished;
    static int points;
    static int bonusPoints;
    static boolean bonusGiven;
    static int bonusTotal;
    static int combo;
    static int[] counters = new int[20];
    static int curveTotal;
    static int slopeTotal;
    static int slideTime;
    static long lastMillis;
    static int slideStart;
    static int progress;
    /**
     * The slide meter is full at this progress; its bar is progress * 64 / progressLimit pixels
     * wide.
     */
    static int progressLimit = 10000;
    static int throttle;
    static int itemBonus;
    /**
     * An item lying on the road: [0] is -1 when free, otherwise its segment in the low 12 bits and
     * its sprite index from bit 16; [1] holds a signed lane position in the low 16 bits, a height
     * in bits 16–27 and the flags 0x20000000 and 0x40000000.
     */
    static int[][] effectSlots = new int[4][2];
    static boolean startActive;
    static int startTimer;
    static int startIndex;
    static int startsUsed;
    static int lastStartTime;
    static int flashTimer;
    static boolean repaint;
    static int dirtyMask;
    /**
     * Key states per slot: 0 up, 2 pressed and not yet seen by a tick, 3 held, 1 released before
     * any tick ran.
     */
    static int[] keys = new int[10];
    static int soundBase;
    private static int clock;

    // drawing
    static Graphics graphics;
    static Sprite[] sprites;
    static Sprite[] laneSprites;
    static String[] status = new String[3];

    /**
     * Written by start and stop on the caller's thread and read by the loop thread, hence
     * volatile.
     */
    private static volatile boolean running;
    private static Thread loop;
    private static byte[] data;
    private static int position;

    /**
     * The data is loaded only when Car.trackData is still null, so an Engine made later reuses
     * what was already read.
     */
    Engine() throws IOException {
        if (Car.trackData == null) {
            load();
        }
    }

    /**
     * The order of the next() calls must match the order of the numbers in track.txt; a count
     * always comes before the values it sizes.
     */
    private static void load() throws IOException {
        sprites = new Sprite[]{
                new Sprite("/nitro.png", 24, 12, -16),
                new Sprite("/cars.png", 40, 40, -10),
                new Sprite("/nudge.png", 16, 16, 0),
                new Sprite("/box.png", 16, 16, 0),
                new Sprite("/shot.png", 12, 12, 0),
                new Sprite("/cone.png", 16, 16, 0),
                new Sprite("/oil.png", 24, 8, 0),
                new Sprite("/mine.png", 12, 12, 0),
                new Sprite("/items.png", 40, 16, 0),
                new Sprite("/shield.png", 40, 40, 0)};
        Car.playerSprite = new Sprite("/player.png", 40, 40, -10);
        laneSprites = new Sprite[]{new Sprite("/badge.png", 6, 8, 0)};
        Car.carData = read("/car.txt");
        Car.trackData = read("/track.txt");
        // Both files are read in full first; the number parser is then pointed at the track file
        // from its start.
        data = Car.trackData;
        position = 0;
        laneTotal = (byte) next();
        laneWidth = next();
        laneStartX = next();
        roadHalfWidth = next();
        roadMargin = next();
        raceStage = next();
        trackEntries = next();
        startSegments = new int[next()];
        for (int i = 0; i < startSegments.length; i++) {
            startSegments[i] = next();
        }
        int types = next();
        objectWidths = new int[types];
        objectSprites = new Sprite[types];
        for (int i = 0; i < types; i++) {
            objectWidths[i] = next();
            int sprite = next();
            // A sprite index below zero leaves no sprite, and drawObjects then draws a purple
            // block in the object's width.
            objectSprites[i] = sprite < 0 ? null : sprites[sprite];
        }
        objectX = new short[next()];
        objectType = new byte[objectX.length];
        for (int i = 0; i < objectX.length; i++) {
            objectX[i] = (short) next();
            objectType[i] = (byte) next();
        }
        objectShapes = new short[next()][];
        for (int i = 0; i < objectShapes.length; i++) {
            // The count is of pairs, so a shape with 3 pairs reads 6 numbers: from/to lateral
            // offsets of each wall.
            objectShapes[i] = new short[next() * 2];
            for (int j = 0; j < objectShapes[i].length; j++) {
                objectShapes[i][j] = (short) next();
            }
        }
        segmentCount = next();
        segmentCurve = new int[segmentCount];
        segmentSlope = new int[segmentCount];
        segmentObjects = new short[segmentCount];
        segmentFlags = new byte[segmentCount];
        segmentLanes = new byte[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            segmentCurve[i] = next();
            segmentSlope[i] = next();
            segmentObjects[i] = (short) next();
            segmentFlags[i] = (byte) next();
            segmentLanes[i] = (byte) next();
        }
        // the road's heading summed from the start line, one a segment
        markerDist = new int[segmentCount];
        // Entry i sums the curves of the i segments from the start line; with startSegments[0] =
        // 5, entry 1 is segmentCurve[5] and entry 2 is segmentCurve[5] + segmentCurve[6].
        for (int i = 1; i < segmentCount; i++) {
            markerDist[i] = markerDist[i - 1] + segmentCurve[(startSegments[0] + i - 1) % segmentCount];
        }
    }

    /**
     * Reads a whole resource into memory; a missing one throws an IOException whose message is the
     * name, which the menu shows as "Missing ...".
     */
    private static byte[] read(String name) throws IOException {
        InputStream in = Engine.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The next decimal or 0x hex number of the data file being read, past blanks and # comments.
     */
    private static int next() {
        // Each call expects another number somewhere ahead in data; a # skips everything up to its
        // newline, which the following increment then passes.
        while (data[position] <= ' ' || data[position] == '#') {
            if (data[position] == '#') {
                while (data[position] != '\n') {
                    position++;
                }
            }
            position++;
        }
        boolean negative = data[position] == '-';
        if (negative) {
            position++;
        }
        int radix = 10;
        // A 0x prefix switches to base 16, so "-0x10" gives -16 and "0x1f" gives 31.
        if (data[position] == '0' && position + 1 < data.length && data[position + 1] == 'x') {
            radix = 16;
            position += 2;
        }
        int value = 0;
        // Digits accumulate until a blank or the end of data: "123" builds 1, 12, then 123.
        while (position < data.length && data[position] > ' ') {
            value = value * radix + Character.digit((char) data[position++], radix);
        }
        return negative ? -value : value;
    }

    /**
     * Reads car.txt from its start on every call, so each car loaded gets the same numbers: nine
     * stats, grip, drag, four gear speeds, a threshold count and its thresholds, steer rate and
     * heading.
     */
    private static void loadCar(Car car) {
        data = Car.carData;
        position = 0;
        car.stats = new short[9];
        for (int i = 0; i < 9; i++) {
            car.stats[i] = (short) next();
        }
        car.grip = next();
        car.drag = next();
        for (int i = 0; i < 4; i++) {
            car.gearSpeeds[i] = next();
        }
        car.gearThresholds = new int[next()];
        for (int i = 0; i < car.gearThresholds.length; i++) {
            car.gearThresholds[i] = next();
        }
        car.steerRate = next();
        car.heading = next();
    }

    /**
     * Sets up a race in a game mode: the cars at the start line and the countdown running.
     */
    static synchronized void startRace(int mode) {
        gameMode = mode;
        subMode = 0;
        phase = 50;
        Car.countdown = 3000;
        clock = 0;
        finished = false;
        bonusGiven = false;
        startActive = false;
        points = bonusPoints = bonusTotal = combo = progress = slideTime = curveTotal = slopeTotal = 0;
        itemBonus = startsUsed = startIndex = startTimer = flashTimer = lastStartTime = playerPlace = 0;
        counters = new int[20];
        keys = new int[10];
        // Sized to the object table so findObject and drawObjects can index it by object.
        objectHit = new byte[objectX.length];
        for (int i = 0; i < effectSlots.length; i++) {
            // A slot with -1 is free; zeroing [1] also clears its pending flags.
            effectSlots[i][0] = -1;
            effectSlots[i][1] = 0;
        }
        Car.gearLevel = 0;
        Car.timerActive = false;
        Car.nitroTimer = 0;
        Car.slideTimer = 0;
        player = new Car(0);
        loadCar(player);
        player.reset(1, startSegments[0], 0, 0);
        rival = new Car(1);
        rival.copyFrom(player);
        // One row per track entry, the first two columns set to 100 and the third to the entry's
        // own index, which updatePlaces uses as a base place.
        Car.laneTable = new int[trackEntries][3];
        for (int i = 0; i < trackEntries; i++) {
            Car.laneTable[i][0] = Car.laneTable[i][1] = 100;
            Car.laneTable[i][2] = i;
        }
        // Run once here so playerPlace is right before the first frame is painted.
        Car.updateRacerState();
        updatePlaces();
        repaint = true;
    }

    /**
     * One step of the race, delta ms long.
     */
    static synchronized void tick(int delta) {
        // a slide fills throttle / 10000 of the meter a tick: full after 10 s of sliding
        throttle = delta;
        // The countdown runs down by delta each tick (about 75 ticks of 40 ms); the race clock
        // does not move during it, so lastStartTime is taken as 0.
        if (phase == 50) {
            if ((Car.countdown -= delta) <= 0) {
                phase = 0;
                Car.gearLevel = 1;
                Car.timerActive = true;
                lastStartTime = now();
            }
        } else {
            // Race time in ms since GO; paint shows GO while it is below 1000.
            clock += delta;
        }
        if (flashTimer > 0) {
            flashTimer -= delta;
        }
        // the item roll: the use key stops it on the item showing
        if (player.effectState == 1) {
            // While the item is rolling, the shown type steps through 0 to 6 once a tick.
            player.effectType = (byte) ((player.effectType + 1) % 7);
        }
        player.updatePhysics(delta);
        player.tickStun(delta);
        player.updateRandomTimer(delta);
        player.checkTrackEvents();
        // The rival is only moved, checked and placed while its dirty flag is set.
        if (rival.dirty) {
            rival.update(delta);
            rival.tickStun(delta);
            rival.checkTrackEvents();
            rival.handleCollision();
            updatePlaces();
        }
        tickEffectSlots();
        // A new lap gets a fresh hit table, so every object shows again.
        if (player.lap != player.prevLap) {
            objectHit = new byte[objectX.length];
        }
        // The race ends once the lap count passes raceStage; mode 7 sets subMode 2 instead of
        // finished, and the checks on both keep this from running twice.
        if (player.lap > raceStage && !finished && subMode != 2) {
            if (gameMode == 7) {
                subMode = 2;
            } else {
                finished = true;
            }
            Car.stopTimer();
            repaint = true;
            Util.stopSound();
            Util.playSound(5 + soundBase);
        }
        // a key pressed and released between two ticks still counts for one
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == 1) {
                keys[i] = 0;
            } else if (keys[i] == 2) {
                keys[i] = 3;
            }
        }
    }

    /**
     * The player's place is the rival's base place from laneTable, plus one when
     * rival.distanceTo(player) is positive; repaint is set only when it changes.
     */
    private static void updatePlaces() {
        if (!rival.dirty) {
            return;
        }
        int place = Car.laneTable[rival.trackIndex][2] + (rival.distanceTo(player) > 0 ? 1 : 0);
        if (place != playerPlace) {
            playerPlace = place;
            repaint = true;
        }
    }

    /**
     * A free slot carrying 0x20000000 hits the player; a used slot carrying 0x40000000 is freed
     * and hits the rival; otherwise a used slot is freed when the player, or a dirty rival, drives
     * over it (meets has already hit that car).
     */
    private static void tickEffectSlots() {
        for (int i = 0; i < effectSlots.length; i++) {
            int[] slot = effectSlots[i];
            if (slot[0] == -1) {
                if ((slot[1] & 0x20000000) != 0) {
                    // the rival's shot reaches the player
                    slot[1] = 0;
                    player.triggerEffect(4);
                }
            } else if ((slot[1] & 0x40000000) != 0) {
                slot[0] = -1;
                slot[1] = 0;
                rival.triggerEffect(4);
            } else if (meets(player, slot) || rival.dirty && meets(rival, slot)) {
                slot[0] = -1;
                slot[1] = 0;
            }
        }
    }

    /**
     * Hits the car with the item lying in the slot when it drove into the item's segment across
     * its lane, and says whether it did.
     */
    private static boolean meets(Car car, int[] slot) {
        // Both differences are taken modulo segmentCount so they survive the wrap: with 200
        // segments, prevSegment 198, segment 1 and the item on segment 0, ahead is 2 and moved is
        // 3, so the item was crossed this tick.
        int ahead = ((slot[0] & 0xfff) - car.prevSegment + segmentCount) % segmentCount;
        int moved = (car.segment - car.prevSegment + segmentCount) % segmentCount;
        // The low 16 bits of slot[1] are cast to short to get the item's signed lane position; the
        // car must be within half of stats[4] plus 100 of it.
        if (ahead == 0 || ahead > moved || Math.abs(car.lanePos - (short) slot[1]) > (car.stats[4] >> 1) + 100) {
            return false;
        }
        car.triggerEffect(4);
        return true;
    }

    /**
     * Race clock in ms, frozen at 0 through the countdown.
     */
    static int now() {
        return clock;
    }

    /**
     * Passes an object index through when it lies inside objectHit, otherwise returns -1.
     */
    static int findObject(int index) {
        return index < objectHit.length ? index : -1;
    }

    /**
     * The low 16 bits add to bonusPoints and the bits from 16 up raise itemBonus, capped at 3;
     * Util.itemSpec(0x105) gives 500 points and one step of itemBonus.
     */
    static void collectItem(int spec) {
        bonusPoints += spec & 0xffff;
        itemBonus = Math.min(itemBonus + (spec >> 16), 3);
        repaint = true;
    }

    /**
     * Records both the wall-clock time and the race clock at which the slide began.
     */
    static void onSlide() {
        lastMillis = System.currentTimeMillis();
        slideStart = now();
    }

    /**
     * Turns a frequency into a MIDI note by counting semitone steps up from 440 Hz (note 69), each
     * step multiplying by 4340/4096; the frequencies carry four extra bits for precision. 880 Hz
     * takes 12 steps and gives note 81, while anything at or below 440 Hz gives 69. The length is
     * in tenths of a second.
     */
    static void playTone(int frequency, int length) {
        if (length <= 0 || Util.noSound) {
            return;
        }
        int note = 69;
        for (int f = 440 << 4; f < frequency << 4; f = f * 4340 >> 12) {
            note++;
        }
        try {
            Manager.playTone(note, length * 100, 80);
        } catch (Exception ignored) {
        }
    }

    /**
     * Limits drawing to the 128-pixel-wide race view.
     */
    static void prepareFrame() {
        graphics.setClip(0, 0, 128, VIEW_HEIGHT);
    }

    /**
     * Draws a column of the cars sheet, with any nonzero flip mirroring it.
     */
    static void drawSprite(int frame, int scale, int x, int y, int flip) {
        drawScaled(sprites[1], frame, scale, x, y, flip != 0);
    }

    static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Draws a cell of the sheet's first row at scale / 4096 of its size, at most the full size,
     * centred on x with its bottom lifted above y.
     */
    private static void drawScaled(Sprite sprite, int column, int scale, int x, int y, boolean flip) {
        // Nearest-neighbour scaling: a 40x40 cell at scale 2048 becomes 20x20, each output pixel i
        // taking source column i * 40 / 20 = 2i; the lift is scaled too, and a cell scaled to
        // nothing is skipped.
        scale = Math.min(scale, 4096);
        int cellWidth = sprite.offsets[0];
        int cellHeight = sprite.offsets[1];
        int width = cellWidth * scale >> 12;
        int height = cellHeight * scale >> 12;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] cell = new int[cellWidth * cellHeight];
        // Only the cell's pixels are copied out of the sheet, then resampled into a new RGB image
        // with alpha.
        sprite.image.getRGB(cell, 0, cellWidth, column * cellWidth, 0, cellWidth, cellHeight);
        int[] pixels = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int source = i * cellWidth / width;
                pixels[j * width + i] = cell[j * cellHeight / height * cellWidth + (flip ? cellWidth - 1 - source : source)];
            }
        }
        graphics.drawImage(Image.createRGBImage(pixels, width, height, true), x - (width >> 1),
                y - (sprite.offsets[2] * scale >> 12) - height, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the projection tables from a camera CAMERA_BACK behind the player and CAMERA_HEIGHT
     * above the road: for each segment ahead, its start's depth, lateral offset and height, and
     * their change across the segment per 4096 of segmentOffset.
     */
    static void project() {
        // Steps the camera back CAMERA_BACK and wraps into earlier segments: a player at offset
        // 300 has the camera at offset 684 of the previous segment, so entry 0 starts at depth
        // -684 and entry 1 at 340.
        int segment = player.segment;
        int offset = player.segmentOffset - CAMERA_BACK;
        while (offset < 0) {
            offset += 1024;
            segment = (segment + segmentCount - 1) % segmentCount;
        }
        cameraSegment = segment;
        // markerDist is indexed by distance from the start line, so the camera's segment is first
        // made relative to startSegments[0].
        cameraBase = markerDist[(segment - startSegments[0] + segmentCount) % segmentCount];
        int cameraX = player.lanePos / 2;
        int cameraY = (Util.sine(segmentSlope[segment]) * offset >> 12) + CAMERA_HEIGHT;
        // a positive curve bends the road to the left, half its value in angle units; the
        // camera turns smoothly into the next one
        int heading = segmentCurve[(segment + 1) % segmentCount] * offset >> 10;
        int x = 0;
        int y = 0;
        for (int j = 0; j <= DRAW_SEGMENTS; j++) {
            int s = (segment + j) % segmentCount;
            if (j > 0) {
                heading -= segmentCurve[s];
            }
            // Each segment advances at most 1024 units sideways or upward, since sine returns up
            // to 4096 and is divided by 4.
            int nextX = x + (Util.sine(heading >> 1) >> 2);
            int nextY = y + (Util.sine(segmentSlope[s]) >> 2);
            objDepthBase[j] = (j << 10) - offset;
            objDepthSlope[j] = 4096;
            objXBase[j] = x - cameraX;
            objXSlope[j] = nextX - x << 2;
            objYBase[j] = y - cameraY;
            objYSlope[j] = nextY - y << 2;
            x = nextX;
            y = nextY;
        }
    }

    /**
     * Centres the 128-pixel view in the canvas and takes the same lock as tick, so a frame sees
     * one consistent state; project must run before drawTrack and drawCar, which read its tables
     * and cameraSegment.
     */
    protected void paint(Graphics g) {
        synchronized (Engine.class) {
            int left = getWidth() - 128 >> 1;
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.translate(left, 0);
            graphics = g;
            project();
            drawTrack();
            // the farther car first
            boolean rivalNearer = rival.dirty && rival.distanceTo(player) < 0;
            drawCar(rivalNearer ? player : rival);
            drawCar(rivalNearer ? rival : player);
            prepareFrame();
            g.setColor(0xffff00);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            if (phase == 50) {
                // Countdown / 1000 + 1 shows 3 from 2999 to 2000 ms and 1 from 999 down to 1 ms.
                g.drawString(String.valueOf(Car.countdown / 1000 + 1), 64, 8, Graphics.HCENTER | Graphics.TOP);
            } else if (clock < 1000) {
                g.drawString("GO", 64, 8, Graphics.HCENTER | Graphics.TOP);
            }
            // The clip moves to the strip below the view before the status lines are drawn, with
            // right passed as the canvas's right edge in the translated coordinates.
            g.setClip(-left, VIEW_HEIGHT, getWidth(), getHeight() - VIEW_HEIGHT);
            drawStatus(g, getWidth() - left - 2);
            g.translate(-left, 0);
        }
    }

    /**
     * A rival whose dirty flag is clear is not drawn; other cars are drawn only within
     * DRAW_SEGMENTS of the camera and when projectToScreen accepts the segment.
     */
    private static void drawCar(Car car) {
        if (car.kind == 1 && !car.dirty) {
            return;
        }
        int index = (car.segment - cameraSegment + segmentCount) % segmentCount;
        if (index < DRAW_SEGMENTS && car.projectToScreen(index)) {
            car.render();
        }
    }

    /**
     * Draws the road from the far end to the camera, and each segment's objects over it.
     */
    private static void drawTrack() {
        // Segments are painted far to near, so nearer road and objects cover farther ones.
        Graphics g = graphics;
        prepareFrame();
        g.setColor(0x6090ff);
        g.fillRect(0, 0, 128, horizonY);
        g.setColor(0x208020);
        g.fillRect(0, horizonY, 128, VIEW_HEIGHT - horizonY);
        int f = focalLength;
        for (int j = DRAW_SEGMENTS - 1; j >= 0; j--) {
            int far = objDepthBase[j + 1];
            // A segment whose far edge is at or inside NEAR is entirely behind the clip depth and
            // is skipped.
            if (far <= NEAR) {
                continue;
            }
            int near = objDepthBase[j];
            int x = objXBase[j];
            int y = objYBase[j];
            if (near < NEAR) {
                // The near edge is moved along the segment to depth NEAR: with near -684 and far
                // 340, x gains (far x - near x) * 748 / 1024.
                x += (objXBase[j + 1] - x) * (NEAR - near) / (far - near);
                y += (objYBase[j + 1] - y) * (NEAR - near) / (far - near);
                near = NEAR;
            }
            int x1 = 64 + x * f / near;
            int y1 = horizonY - y * f / near;
            int x2 = 64 + objXBase[j + 1] * f / far;
            int y2 = horizonY - objYBase[j + 1] * f / far;
            // A segment whose far edge projects at or below its near edge cannot be seen, as
            // behind a crest, and is skipped.
            if (y2 >= y1) {
                continue;
            }
            int s = (cameraSegment + j) % segmentCount;
            boolean stripe = (s & 1) == 0;
            int edge = roadHalfWidth + roadMargin;
            int closedSides = segmentLanes[s] & 3;
            g.setColor(stripe ? 0x30a030 : 0x208020);
            g.fillRect(0, y2, 128, y1 - y2);
            // Segments whose flag byte is 208 get a brown edge; the others alternate white and red
            // with the stripe.
            g.setColor((segmentFlags[s] & 0xff) == 208 ? 0x806030 : stripe ? 0xe0e0e0 : 0xc03030);
            band(x1, y1, near, x2, y2, far, -edge, edge);
            g.setColor(0x404040);
            if ((closedSides & 1) != 0) {
                band(x1, y1, near, x2, y2, far, -edge, -roadHalfWidth);
            }
            if ((closedSides & 2) != 0) {
                band(x1, y1, near, x2, y2, far, roadHalfWidth, edge);
            }
            g.setColor(0x303030);
            band(x1, y1, near, x2, y2, far, -roadHalfWidth, roadHalfWidth);
            g.setColor(stripe ? 0x707070 : 0x686868);
            // The lighter lane surface is narrowed by the closed lanes: a lanes byte with 1 in
            // bits 2–3 and 2 in bits 4–5 runs from -roadHalfWidth + laneWidth to roadHalfWidth - 2
            // * laneWidth.
            band(x1, y1, near, x2, y2, far, -roadHalfWidth + (segmentLanes[s] >> 2 & 3) * laneWidth,
                    roadHalfWidth - (segmentLanes[s] >> 4 & 3) * laneWidth);
            if (stripe) {
                g.setColor(0xffffff);
                for (int lane = 1; lane < laneTotal; lane++) {
                    int line = laneStartX + lane * laneWidth - (laneWidth >> 1);
                    band(x1, y1, near, x2, y2, far, line - 10, line + 10);
                }
            }
            // Objects are drawn only for segments whose near edge was not clipped.
            if (near > NEAR) {
                drawObjects(s, near, x1, y1);
            }
        }
    }

    /**
     * Fills the part of a segment between two lateral offsets.
     */
    private static void band(int x1, int y1, int near, int x2, int y2, int far, int from, int to) {
        // The band is a quadrilateral with its near side on y1 and its far side on y2, each
        // lateral offset scaled by f over its own depth, filled as the two triangles a-b-d and
        // a-d-c.
        int f = focalLength;
        int a = x1 + from * f / near;
        int b = x1 + to * f / near;
        int c = x2 + from * f / far;
        int d = x2 + to * f / far;
        graphics.fillTriangle(a, y1, b, y1, d, y2);
        graphics.fillTriangle(a, y1, d, y2, c, y2);
    }

    private static void drawObjects(int s, int depth, int x, int y) {
        Graphics g = graphics;
        int f = focalLength;
        // 2621440 is 640 * 4096, so sprites are full size at depth 640 and half size at depth
        // 1280.
        int scale = 2621440 / depth;
        int object = segmentObjects[s];
        int kind = object & 0xf000;
        if (kind == 0x1000) {
            int index = object & 0x7ff;
            int type = objectType[index] & 0xff;
            int objectLeft = x + (objectX[index] - (objectWidths[type] >> 1)) * f / depth;
            if (objectSprites[type] == null) {
                g.setColor(0x8040c0);
                g.fillRect(objectLeft, y - 300 * f / depth, objectWidths[type] * f / depth, 300 * f / depth);
            } else if (objectHit[index] == 0) {
                drawScaled(objectSprites[type], 0, scale, x + objectX[index] * f / depth, y, false);
            }
        } else if (kind == 0x3000) {
            short[] shape = objectShapes[object & 0x7ff];
            g.setColor(0x404040);
            for (int i = 0; i < shape.length; i += 2) {
                // A mirrored shape negates and swaps each pair, so the wall still runs from the
                // smaller offset to the larger.
                int from = (object & 0x800) != 0 ? -shape[i + 1] : shape[i];
                int to = (object & 0x800) != 0 ? -shape[i] : shape[i + 1];
                g.fillRect(x + from * f / depth, y - 200 * f / depth, (to - from) * f / depth, 200 * f / depth);
            }
        } else if (kind != 0 || s == startSegments[0]) {
            // ramp yellow, pit black, collectible cyan, the start line white, across the road
            g.setColor(kind == 0x7000 ? 0xffff00 : kind == 0x8000 ? 0 : kind == 0 ? 0xffffff : 0x00ffff);
            int half = roadHalfWidth * f / depth;
            g.fillRect(x - half, y - 60 * f / depth, half << 1, 60 * f / depth + 1);
        }
        for (int i = 0; i < effectSlots.length; i++) {
            int[] slot = effectSlots[i];
            if (slot[0] != -1 && (slot[0] & 0xfff) == s) {
                // Items are drawn at the signed lane position in the low 16 bits of slot[1],
                // lifted by its bits 16–27, using the sprite index stored from bit 16 of slot[0].
                drawScaled(sprites[slot[0] >>> 16], 0, scale, x + (short) slot[1] * f / depth,
                        y - (slot[1] >> 16 & 0xfff) * f / depth, false);
            }
        }
    }

    /**
     * The three status strings are rebuilt only when repaint or dirtyMask is set, and both are
     * cleared here; the lap shown is capped at raceStage, and the place is shown only while the
     * rival is dirty.
     */
    private static void drawStatus(Graphics g, int right) {
        if (repaint || dirtyMask != 0) {
            repaint = false;
            dirtyMask = 0;
            String place = rival.dirty ? "  " + (playerPlace + 1) + "/" + (trackEntries + 1) : "";
            status[0] = player.speed * 200 / 227555 + " km/h  Lap " + Math.min(player.lap, raceStage) + "/" + raceStage + place;
            status[1] = "Pts " + points + "  Nudges " + player.nudgeCount;
            status[2] = finished || subMode == 2 ? "Bonus " + bonusPoints + "  Total " + bonusTotal
                    : gameMode == 2 ? "Slides " + slideTime / 1000 + "." + slideTime / 100 % 10 + "s" : "";
        }
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int y = VIEW_HEIGHT + 2;
        for (int i = 0; i < status.length; i++) {
            g.drawString(status[i], 0, y + i * 13, Graphics.TOP | Graphics.LEFT);
        }
        // the item: rolling, then ready
        if (player.effectState == 1 || player.effectState == 2) {
            g.drawString("Item " + player.effectType + (player.effectState == 1 ? "?" : ""), right, y + 13,
                    Graphics.TOP | Graphics.RIGHT);
        }
        // the slide meter, and the gear flashing after a change
        g.drawRect(0, y + 42, 64, 6);
        g.fillRect(0, y + 42, progress * 64 / progressLimit, 6);
        // The gear text shows in the first 250 ms of every 500 ms while flashTimer runs.
        if (flashTimer > 0 && flashTimer / 250 % 2 == 0) {
            g.setColor(player.gear == 0 ? 0xff4040 : 0x40ff40);
            g.drawString(player.gear == 0 ? "BRAKE" : "DRIVE", 72, y + 38, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Makes a new loop thread on each call; callers stop the previous one first.
     */
    void start() {
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    /**
     * Clearing the flag lets the loop end after its current tick or sleep, and join waits for
     * that, so no tick runs after stop returns.
     */
    static void stop() {
        running = false;
        if (loop != null) {
            try {
                loop.join();
            } catch (InterruptedException ignored) {
            }
            loop = null;
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Elapsed time is clamped: two ticks in the same millisecond count as 1 ms and a 250
            // ms stall counts as 100 ms.
            tick((int) Math.min(Math.max(now - last, 1), 100));
            last = now;
            repaint();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int key = keySlot(keyCode);
        if (key >= 0) {
            // State 2 means down and not yet seen by a tick, which turns it into 3 at its end.
            keys[key] = 2;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keySlot(keyCode);
        if (key >= 0) {
            // A key released before any tick saw it becomes 1, so the next tick still sees it
            // pressed once and then clears it.
            keys[key] = keys[key] == 2 ? 1 : 0;
        }
    }

    /**
     * The keys[] slot a phone key drives: 5 left, 7 right, 1 jump, 9 brake, 6 use item, 3 boost.
     */
    private int keySlot(int keyCode) {
        // The 0 key is checked before the game action, so it gives slot 3 whatever action the
        // device maps to it.
        if (keyCode == KEY_NUM0) {
            return 3;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 5;
            case RIGHT:
                return 7;
            case UP:
                return 1;
            case DOWN:
                return 9;
            case FIRE:
                return 6;
            default:
                return -1;
        }
    }
}
