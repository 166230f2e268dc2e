/*
 * Starts the first main-menu entry, taps 53 until play runs in state 3 and then 54 until riderX,
 * in 8.8 fixed point, passes 100 pixels. Soft key -7 then opens the pause menu: state 5, menuMode
 * 1, 7 rows, with riderX frozen. Row 0 resumes play. hideNotify followed by showNotify reopens the
 * same menu, and row 2 then row 0 quit to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu: opened by the right soft key or by hiding the game; resume and quit. */
public class PauseTest {
    @Test
    public void pauseResumesTheRunAndQuitsToTheMenu() throws Exception {
        GameScreen screen = Host.menu(-6);
        Host.choose(screen, GameScreen.resourceTables[0][0]);
        assertTrue(Host.reach(9, 10000));
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.gameState != 3 || (GameScreen.riderX >> 8) < 100) {
            assertTrue(System.currentTimeMillis() < end);
            Host.tap(screen, GameScreen.gameState == 3 ? 54 : 53);
        }

        Host.leave(screen, -7);
        assertTrue(Host.reach(5, 5000));
        assertEquals(1, GameScreen.menuMode);
        assertEquals(7, GameScreen.menuItemCount);
        int x = GameScreen.riderX;
        Thread.sleep(300);
        assertEquals(x, GameScreen.riderX);
        Host.row(screen, 0);
        assertTrue(Host.reach(3, 5000));
        // 40 << 8 is 40 pixels in 8.8 fixed point, the drift allowed over the frames since the
        // resume.
        assertTrue(Math.abs(GameScreen.riderX - x) < 40 << 8);

        screen.hideNotify();
        Thread.sleep(1000);
        screen.showNotify();
        assertTrue(Host.reach(5, 5000));
        assertEquals(1, GameScreen.menuMode);
        Host.row(screen, 2);
        assertEquals(5, GameScreen.menuMode);
        Host.row(screen, 0);
        assertTrue(Host.reach(8, 5000));
    }
}
