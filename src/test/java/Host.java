/*
 * Runs the game inside MicroEmulator with no window and drives it the way a user would, by
 * pressing keys on GameScreen and polling its static state from the test thread. game and menu
 * start the MIDlet and wait for set states, while tap, leave, choose and row send keys with sleeps
 * long enough for the game thread to see them. call reaches private no-argument steps by
 * reflection, and Bank writes sprite banks byte by byte for Sprite's constructor.
 */
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test helpers: starts MicroEmulator headless, calls GameScreen's private frame steps, and writes
 * small sprite banks in the format Sprite reads.
 */
public class Host {
    /** A MIDlet that does nothing: it lets a test make screens without the game's thread. */
    public static class Idle extends MIDlet {
        public void startApp() {
        }

        public void pauseApp() {
        }

        public void destroyApp(boolean unconditional) {
        }
    }

    public static void start(String midlet) {
        // Set before MicroEmulator starts, so no AWT window is opened.
        System.setProperty("java.awt.headless", "true");
        // Record stores are kept in memory, and the system class loader loads the MIDlet, so tests
        // share its static fields.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "downhill.jad", midlet});
    }

    /** Starts the game as the host does and returns its screen. */
    public static GameScreen game() throws Exception {
        start("cMIDlet");
        // Waits up to 100 polls of 20 ms, about 2 s, for the screen to become current.
        for (int i = 0; i < 100 && cMIDlet.display.getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        return (GameScreen) cMIDlet.display.getCurrent();
    }

    /** Starts the game, answers the sound question with a soft key and waits for the main menu. */
    public static GameScreen menu(int softKey) throws Exception {
        GameScreen screen = game();
        if (!reach(26, 20000)) {
            throw new AssertionError("no sound question");
        }
        leave(screen, softKey);
        if (!reach(8, 20000)) {
            throw new AssertionError("no main menu");
        }
        return screen;
    }

    /**
     * Taps a soft key until the screen reacts. A soft key pressed after a frame's updateKeys and
     * before its endKeyFrame is dropped, since endKeyFrame clears the soft key bits, so one tap can
     * go unseen.
     */
    public static void leave(GameScreen screen, int softKey) throws Exception {
        int state = GameScreen.gameState;
        // Up to 20 taps, stopping once the state changes or a next screen is queued.
        for (int i = 0; i < 20 && GameScreen.gameState == state && GameScreen.nextScreen == -1; i++) {
            tap(screen, softKey);
        }
    }

    /** Moves the main menu's band to the entry with this code and selects it. */
    public static void choose(GameScreen screen, int code) throws Exception {
        // At most 10 steps with key 54, comparing the code stored for the band's current entry,
        // then 53 selects whatever entry is under the band.
        for (int i = 0; i < 10 && GameScreen.resourceTables[0][GameScreen.menuBandIndex] != code; i++) {
            tap(screen, 54);
        }
        tap(screen, 53);
    }

    /** Moves a menu's cursor to row and selects it. */
    public static void row(GameScreen screen, int row) throws Exception {
        while (GameScreen.menuSelection > row) {
            tap(screen, 50);
        }
        while (GameScreen.menuSelection < row) {
            tap(screen, 56);
        }
        tap(screen, 53);
    }

    /** Presses and releases a key, each held over a few frames of the game's thread. */
    public static void tap(GameScreen screen, int key) throws Exception {
        screen.keyPressed(key);
        // 160 ms for each press and each release leaves several frames of the game thread on each
        // side.
        Thread.sleep(160);
        screen.keyReleased(key);
        Thread.sleep(160);
    }

    /** Waits until gameState is state; false on timeout. */
    public static boolean reach(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (GameScreen.gameState != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        // A few frames more, so that the new screen has been drawn (menus fill their rows then).
        Thread.sleep(200);
        return true;
    }

    public static void call(Object target, String name) throws Exception {
        // Only methods without parameters; setAccessible is needed because the frame steps are
        // private.
        Method m = GameScreen.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(target);
    }

    /** Bank writer: images of length 0 (none is drawn), then frames and animations. */
    public static class Bank {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Bank(int images) {
            for (int i = 0; i < images; i++) {
                // Each image gets a length of 0, so Sprite leaves every slot null and its parts
                // draw nothing.
                u16(0);
            }
        }

        public Bank u8(int v) {
            out.write(v);
            return this;
        }

        public Bank u16(int v) {
            out.write(v & 255);
            out.write(v >> 8 & 255);
            return this;
        }

        /** A frame of one w x h part at (dx, dy), and boxes given as {type, l, t, r, b}. */
        public Bank frame(int w, int h, int dx, int dy, int[][] boxes) {
            // One part: image 0, source (0, 0), size w x h, offset (dx, dy); dx and dy are stored
            // as bytes, so -3 is written as 253 and read back as -3.
            u8(1).u8(0).u8(0).u8(0).u8(w).u8(h).u8(dx).u8(dy);
            u8(boxes.length);
            for (int i = 0; i < boxes.length; i++) {
                // Type as a 16-bit little-endian value, then left, top, right and bottom as single
                // bytes.
                u16(boxes[i][0]).u8(boxes[i][1]).u8(boxes[i][2]).u8(boxes[i][3]).u8(boxes[i][4]);
            }
            return this;
        }

        public Sprite load(int count) {
            // Replaces Sprite's shared source and reads from offset 0; a negative count makes a
            // variant bank.
            Sprite.dataBytes = out.toByteArray();
            return new Sprite(0, count);
        }
    }
}
