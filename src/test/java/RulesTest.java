/*
 * Tests rules that need no level by calling the static or public members directly, with
 * MicroEmulator started under the Idle MIDlet so GameScreen's static fields can be created. The
 * Actor tests advance gameClock by FRAME before each getPos. The Sprite and wrapText tests build
 * banks with Host.Bank, which replaces Sprite.dataBytes. The last test loads a second copy of
 * GameScreen through its own class loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that need no level: Actor motion, Sprite banks, wrapText, block conditions and reading
 * a resource.
 */
public class RulesTest {
    /**
     * Clock ticks added per simulated frame.
     */
    private static final int FRAME = 18;

    @BeforeClass
    public static void host() {
        // GameScreen's static fields include MIDP Commands, which need the emulated device.
        Host.start(Host.Idle.class.getName());
    }

    @Test
    public void moverThatBrakesStopsAtZeroAndStays() {
        GameScreen.gameClock = 0;
        Actor a = new Actor();
        // Velocity reaches 0 at t = 12544 * 256 / 2688, about 1195 ticks: at frame 66 (t 1188) v
        // is still 70, and at frame 67 (t 1206) v would be -119, so the position freezes at (12544
        // * 12544 * 256 / 2688) >> 9 = 29269, ahead of frame 66's 29268.
        a.set(0, 12544, -2688, false);
        int last = 0;
        for (int f = 1; f <= 100; f++) {
            GameScreen.gameClock += FRAME;
            int pos = a.getPos();
            assertTrue("never moves back", pos >= last);
            assertTrue("never reverses", a.velocity >= 0);
            last = pos;
        }
        assertEquals(0, a.velocity);
        GameScreen.gameClock += 50 * FRAME;
        assertEquals(last, a.getPos());
    }

    @Test
    public void jumpRisesPeaksAndFalls() {
        GameScreen.gameClock = 1000;
        Actor a = new Actor();
        // At frame 5, t is 90 and v is -10719 + 32256 * 90 / 256 = 621, so the position is (-10719
        // + 621) * 90 >> 9 = -1776, and -1776 >> 8 = -7. Frames 4 and 6 give -1739 and -1652.
        a.set(0, -10719, 32256, true);
        int peak = 0;
        int peakFrame = 0;
        for (int f = 1; f <= 10; f++) {
            GameScreen.gameClock += FRAME;
            int pos = a.getPos();
            if (pos < peak) {
                peak = pos;
                peakFrame = f;
            }
        }
        assertEquals(5, peakFrame);
        assertEquals(-7, peak >> 8);
        // At frame 10, t is 180 and v is 11961, so the position is (-10719 + 11961) * 180 >> 9 =
        // 436.
        assertTrue("back at take-off height", a.getPos() >= 0);
        assertTrue("falling", a.velocity > 0);
    }

    @Test
    public void spriteStepsAndTypedBoxes() {
        int[][] boxes = {{0x010, 1, 2, 3, 4}, {0x001, 5, 6, 7, 8}, {0x020, 10, -5, 0, 3}};
        // One empty image, one frame (a 6 x 8 part at (-3, -8) with three boxes), then one
        // animation of three steps that all show frame 0.
        Sprite s = new Host.Bank(1).u16(1).frame(6, 8, -3, -8, boxes)
                .u8(1).u8(3).u16(0).u16(0).u16(0).load(1);
        s.setAnimation(0);
        assertEquals(3, s.getFrameCount());
        assertEquals(2, s.frameAt(2));
        assertEquals(-1, s.frameAt(3));
        // Mask 0x0F0 matches the types 0x010 and 0x020, so k 1 is the second of those, the third
        // stored box, and k 2 finds none.
        assertArrayEquals(new byte[] {10, -5, 0, 3}, s.getMask(0, 1, 0x0F0, 1));
        assertNull(s.getMask(0, 1, 0x0F0, 2));
        assertNull(s.getMask(0, 0, 0xF00, 0));
        // Step 3 does not exist in a three-step animation, so the frame id is -1.
        assertNull(s.getMask(0, 3, 0x0F0, 0));
        // A single match comes back as stored, not normalised: it may be a sloped line.
        assertArrayEquals(new byte[] {10, -5, 0, 3}, s.getMask(0, 0, 0x020, -1));
        s.updateBounds();
        assertEquals(-3, s.left);
        assertEquals(-8, s.top);
        assertEquals(6, s.width);
    }

    private static void fiveWideFont() {
        // Four empty images read with count -4 make a variant bank, with one 6 x 8 frame and 79
        // one-step animations that all show frame 0.
        Host.Bank b = new Host.Bank(4).u16(1).frame(6, 8, 0, 0, new int[0][]).u8(79);
        for (int i = 0; i < 79; i++) {
            b.u8(1).u16(0);
        }
        GameScreen.fontSprite = b.load(-4);
    }

    @Test
    public void wrapTextBreaksAtSpacesHyphenatesAndCaches() {
        fiveWideFont();
        // Each glyph advances 5 px, a space 4 px, and a measured line adds 2.
        assertEquals(2, GameScreen.wrapText("AAAA BBBB CCCC", 50));
        assertEquals("AAAA BBBB", GameScreen.textLines[0]);
        assertEquals("CCCC", GameScreen.textLines[1]);

        assertEquals(3, GameScreen.wrapText("AB CDEFGHIJ", 30));
        assertEquals("AB", GameScreen.textLines[0]);
        assertEquals("CDEFG-", GameScreen.textLines[1]);
        assertEquals("HIJ", GameScreen.textLines[2]);

        // The same text again is not wrapped anew, even at another width.
        assertEquals(3, GameScreen.wrapText("AB CDEFGHIJ", 500));
        assertEquals("CDEFG-", GameScreen.textLines[1]);

        // A first line with no space is hyphenated too, and no character is lost.
        assertEquals(2, GameScreen.wrapText("ABCDEFGHIJ", 30));
        assertEquals("ABCDE-", GameScreen.textLines[0]);
        assertEquals("FGHIJ", GameScreen.textLines[1]);
    }

    @Test
    public void conditionsSeeTheHandOnlyUpToItsEndMarker() {
        // One target with the condition bytes {1, 5}, no flags and no score, so only the hand in
        // trickSequence decides the result.
        GameScreen.targetConditions = new byte[][] {{1, 5}};
        GameScreen.targetFlags = new short[] {0};
        GameScreen.levelScore = 0;
        GameScreen.trickSequence = new byte[32];
        GameScreen.trickSequence[0] = 5;
        GameScreen.trickSequence[1] = -1;
        assertTrue(GameScreen.matchesConditions(0));
        // A 5 left behind the end marker from an earlier hand does not count.
        GameScreen.trickSequence[0] = 3;
        GameScreen.trickSequence[2] = 5;
        assertFalse(GameScreen.matchesConditions(0));
    }

    @Test
    public void resourceIsReadWholeFromAStreamThatGivesLittleAtATime() throws Exception {
        // GameScreen is loaded anew by a loader whose resource streams return at most 1000 bytes a
        // read, as a stream may; Sprite, from the usual loader, receives the bytes.
        ClassLoader slow = new ClassLoader(GameScreen.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("GameScreen")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    // Defines GameScreen anew from its own class file, so its static loadResource
                    // opens streams through this loader.
                    byte[] code = readAll(getParent().getResourceAsStream("GameScreen.class"));
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1000));
                    }
                };
            }
        };
        // Called reflectively, since the class defined here is distinct from the test's
        // GameScreen; Sprite still comes from the parent loader, so both copies share
        // Sprite.dataBytes.
        slow.loadClass("GameScreen").getMethod("loadResource", String.class, int.class)
                .invoke(null, "/lw", 25306);
        assertArrayEquals(readAll(GameScreen.class.getResourceAsStream("/lw")), Sprite.dataBytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at end of stream, where read gives -1, and also on a read of 0.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
