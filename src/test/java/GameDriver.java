/*
 * Gives the tests their hold on a running game. start and restart launch the MIDlet in
 * MicroEmulator's Headless host and take its current Displayable as the canvas. Later field reads,
 * writes and private calls go through reflection on that object. Work that must see a consistent
 * frame goes through onGameThread, which queues it with callSerially and waits for it to finish.
 * frameHere paints one frame on that thread, and pixel and number read back what was drawn. The
 * waiting helpers poll fields until a condition holds or a timeout raises an AssertionError.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts TimePilotMidlet in MicroEmulator's Headless host, as the emulator starts it, and reaches
 * into its canvas: keys and commands go in through the host's access, fields are read and set
 * through reflection, and work that must not race a frame runs on the host's event thread.
 */
final class GameDriver {

    /**
     * These are compared with the canvas's gameState field and used as indexes into its commands
     * array, so they must agree with the values the game itself uses.
     */
    static final int STATE_GAMING = 1;
    static final int STATE_GAMEOVER = 3;
    static final int STATE_MAIN_MENU = 4;
    static final int STATE_SCORES = 5;
    static final int STATE_SETTINGS = 8;
    static final int COMMAND_PAUSE = 0;
    static final int COMMAND_RESUME = 1;
    static final int COMMAND_QUIT = 2;

    final MIDletAccess access;
    /**
     * The canvas is held as an Object because its class is reached only through reflection.
     */
    final Object canvas;

    private GameDriver(MIDletAccess access, Object canvas) {
        this.access = access;
        this.canvas = canvas;
    }

    /** Starts the MIDlet on an empty in-memory record store and waits for the main menu. */
    static GameDriver start() throws Exception {
        // Set before the host starts, so the emulator needs no window system.
        System.setProperty("java.awt.headless", "true");
        // An in-memory record store gives every start an empty store, and the system class loader
        // puts the MIDlet into the tests' own loader, which the instanceof checks against
        // TimePilotMidlet rely on.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TimePilotMidlet"});
        final MIDletAccess access = MIDletBridge.getMIDletAccess();
        // The driver is built only once a Displayable is current; that first Displayable is taken
        // as the canvas.
        waitUntil(10000, () -> access.getDisplayAccess().getCurrent() != null);
        GameDriver game = new GameDriver(access, access.getDisplayAccess().getCurrent());
        game.waitForState(STATE_MAIN_MENU, 20000);
        return game;
    }

    /**
     * Starts the MIDlet again as the host does after it was destroyed: a new MIDlet and canvas on
     * the same record store. Waits for the new main menu.
     */
    GameDriver restart() throws Exception {
        waitUntil(5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof TimePilotMidlet));
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitUntil(10000, () -> MIDletBridge.getCurrentMIDlet() instanceof TimePilotMidlet
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Canvas);
        MIDletAccess again = MIDletBridge.getMIDletAccess();
        GameDriver game = new GameDriver(again, again.getDisplayAccess().getCurrent());
        game.waitForState(STATE_MAIN_MENU, 20000);
        return game;
    }

    /** A driver of a second canvas, made as the MIDlet makes its own, that no thread paints. */
    GameDriver detached() throws Exception {
        // The canvas's constructor takes the MIDlet; setAccessible lets the test call it whatever
        // its access.
        Constructor<?> constructor = canvas.getClass().getDeclaredConstructor(TimePilotMidlet.class);
        constructor.setAccessible(true);
        return new GameDriver(access, constructor.newInstance(access.midlet));
    }

    DisplayAccess display() {
        return access.getDisplayAccess();
    }

    static Field field(Object target, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so every field named by the tests
        // must be declared on the canvas class itself.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Reflection's checked exceptions are wrapped in IllegalStateException so these helpers can be
     * used inside lambdas and BooleanSuppliers.
     */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        try {
            // The first declared method with a matching name and argument count wins; overloads
            // that differ only in parameter types are not told apart. Boxed arguments such as Long
            // are unwrapped by invoke. An unknown name ends in IllegalArgumentException.
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(name);
    }

    Object get(String name) {
        return get(canvas, name);
    }

    int integer(String name) {
        return ((Number) get(canvas, name)).intValue();
    }

    boolean flag(String name) {
        return ((Boolean) get(canvas, name)).booleanValue();
    }

    void set(String name, Object value) {
        set(canvas, name, value);
    }

    Object call(String name, Object... args) {
        return call(canvas, name, args);
    }

    /** Runs the work on the host's event thread, between two frames, and waits for it. */
    void onGameThread(final Runnable work) throws Exception {
        // Failures inside the work are caught on the event thread and rethrown here: Errors,
        // AssertionError included, unchanged, and anything else wrapped in an Exception.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(access.midlet).callSerially(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            // done is both the flag and the lock; notifyAll wakes the test thread waiting below.
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            // The test thread waits in 100 ms slices up to a 10 s deadline; if the work has not
            // run by then, an AssertionError is raised.
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new Exception(failure[0]);
        }
        if (!done[0]) {
            throw new AssertionError("the event thread did not run the work");
        }
    }

    /** Presses and releases a key as the host sends it, and waits until the canvas has taken both. */
    void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // The empty job goes through the same event thread, so the key events are handled before
        // this returns.
        onGameThread(() -> { });
    }

    void press(int keyCode) throws Exception {
        // The key is not released, so it stays held until the caller sends keyReleased, as
        // FlyingTest does.
        display().keyPressed(keyCode);
        onGameThread(() -> { });
    }

    /** Sends one of the canvas's commands (pause, resume, quit) as the host's soft key does. */
    void command(final int index) throws Exception {
        // The Command objects are taken from the canvas's own commands array so that commandAction
        // receives the same instances the canvas compares against.
        final Command c = ((Command[]) get("commands"))[index];
        onGameThread(() -> display().commandAction(c, (Canvas) canvas));
    }

    /** The commands the canvas shows now. */
    Object[] shownCommands() {
        try {
            // MIDP offers no public way to list a Displayable's commands, so the host's own
            // getCommands is called through reflection on Displayable.
            Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return ((java.util.Vector<?>) m.invoke(canvas)).toArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs one frame of the game's own paint on the event thread, handed the Graphics of an
     * offscreen image of the screen's size, which it returns. Must be called on the event thread.
     */
    Image frameHere() {
        Canvas c = (Canvas) canvas;
        // Each call paints into a fresh image the size of the canvas. The tests rely on every call
        // to paint advancing the game by one frame.
        Image image = Image.createImage(c.getWidth(), c.getHeight());
        call("paint", image.getGraphics());
        return image;
    }

    /** One frame of the game, painted into an offscreen image. */
    Image frame() throws Exception {
        final Image[] image = new Image[1];
        onGameThread(() -> image[0] = frameHere());
        return image[0];
    }

    /** The colour of a playfield pixel, in the playfield's own coordinates. */
    int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Playfield coordinates are shifted by the canvas's offsetX and offsetY, and the alpha
        // byte is masked off.
        image.getRGB(rgb, 0, 1, integer("offsetX") + x, integer("offsetY") + y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The one colour of placeholder image i, as the game loaded it. */
    int colourOf(int i) {
        int[] rgb = new int[1];
        ((Image[]) get("images"))[i].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Reads a number that drawNumber drew with the digit images at (x, y). */
    int number(Image image, int x, int y, int digits) {
        int value = 0;
        for (int d = 0; d < digits; d++) {
            // Each digit cell is 8 px wide, and its colour is sampled at (3, 4) inside the cell.
            // At x = 70, for example, the third digit is read at 89. A number shorter than the
            // width reads as leading zeros, so 001234 gives 1234.
            int rgb = pixel(image, x + d * 8 + 3, y + 4);
            int digit = -1;
            for (int i = 0; i < 10; i++) {
                // Digit images 0 to 9 must have distinct colours; if two matched, the later index
                // would win.
                if (colourOf(i) == rgb) {
                    digit = i;
                }
            }
            if (digit < 0) {
                throw new AssertionError("no digit at " + (x + d * 8) + "," + y);
            }
            value = value * 10 + digit;
        }
        return value;
    }

    /** Picks Start in the main menu and waits for the new game's first frame. */
    void newGame() throws Exception {
        // The cursor starts on Start, so 5 picks it. The method returns once lives is 2 and
        // stateEntered has turned false.
        key(Canvas.KEY_NUM5);
        waitForState(STATE_GAMING, 5000);
        waitUntil(5000, () -> integer("lives") == 2 && !flag("stateEntered"));
    }

    /** Ends the stage intro now: the opening phase timer runs out on the next frame. */
    void skipIntro() throws Exception {
        // A phase timer of 1 runs out on the next frame, which ends the intro.
        onGameThread(() -> call("setPhaseTimer", Long.valueOf(1L)));
        waitUntil(5000, () -> !flag("stageIntro"));
    }

    /** Puts bullet 0 inside the box that checkCollisions tests, for the next frame to find. */
    void bulletAt(int x, int y) {
        ((int[]) get("bulletX"))[0] = x;
        ((int[]) get("bulletY"))[0] = y;
        ((boolean[]) get("bulletActive"))[0] = true;
    }

    /** The name of the music player's track, or null when there is no player. */
    String track() {
        Object player = get("music");
        if (player == null) {
            return null;
        }
        // Only the first track is searched, and the MIDI meta event of type 3 holds the track
        // name; its bytes are decoded with the platform's default charset.
        javax.sound.midi.Track track = ((javax.sound.midi.Sequence) get(player, "sequence")).getTracks()[0];
        for (int i = 0; i < track.size(); i++) {
            javax.sound.midi.MidiMessage m = track.get(i).getMessage();
            if (m instanceof javax.sound.midi.MetaMessage && ((javax.sound.midi.MetaMessage) m).getType() == 3) {
                return new String(((javax.sound.midi.MetaMessage) m).getData());
            }
        }
        return null;
    }

    /** The music player's state, Player.CLOSED when there is none. */
    int musicState() {
        Object player = get("music");
        return player == null ? 0 : ((javax.microedition.media.Player) player).getState();
    }

    void waitForState(int state, long millis) throws Exception {
        waitUntil(millis, () -> integer("gameState") == state);
    }

    /** Waits for at least n frames of the game's own thread. */
    void waitFrames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Frames are detected by frameTime changing, not counted, so n changes mean at least n
            // frames, and possibly more.
            final long seen = ((Long) get("frameTime")).longValue();
            waitUntil(5000, () -> ((Long) get("frameTime")).longValue() != seen);
        }
    }

    /**
     * The condition is tested before the deadline, so it is checked at least once. Polling runs
     * every 5 ms, and a timeout raises an AssertionError rather than returning.
     */
    static void waitUntil(long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(5);
        }
    }
}
