/*
 * Checks, through Host, that tapping 54 starts player 4 and that, after stopTrack, the same tap
 * leaves no current player. It also checks that option rows switch sound and vibration, capturing
 * System.out to see vibration output and watching gameSettings[0] move from 0 to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Sound plays through GameLoop only while on; vibration only while on. */
public class SoundTest {
    @Test
    public void soundAndVibrationFollowTheirOptions() throws Exception {
        GameScreen screen = Host.menu(-7);
        assertEquals(0, GameScreen.gameSettings[0]);
        Host.tap(screen, 54);
        // The pause lets the tap take effect before currentPlayer is read.
        Thread.sleep(300);
        assertEquals(4, GameScreen.currentPlayer);
        assertTrue(GameScreen.players[4] != null);

        Host.choose(screen, 3);
        assertTrue(Host.reach(21, 5000));
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // An autoflushing PrintStream over a buffer lets the printed text be searched after each
        // row.
        System.setOut(new PrintStream(seen, true));
        try {
            // Sound off; then vibration off (no vibration), and on again (one vibration).
            Host.row(screen, 0);
            Host.row(screen, 1);
            assertEquals(-1, seen.toString().indexOf("Vibrate..."));
            Host.row(screen, 1);
            assertTrue(seen.toString().indexOf("Vibrate...") >= 0);
        } finally {
            // Restoring in finally keeps a failed assert from leaving later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertEquals(1, GameScreen.gameSettings[0]);
        Host.leave(screen, -6);
        assertTrue(Host.reach(8, 5000));
        GameScreen.stopTrack();
        Host.tap(screen, 54);
        Thread.sleep(300);
        assertEquals(-1, GameScreen.currentPlayer);
    }
}
