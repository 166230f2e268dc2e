/*
 * Opens options through main-menu entry 3, expects 5 rows, and checks that row 0 turns setting 0
 * from 1 to 0 and that row 3 steps setting 3 so that two presses give 2 and a third wraps to 0.
 * Row 4 opens a confirmation with menuMode 5 and its cursor on row 1, and row 0 there clears the
 * pass flags and returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options cycle their values; the last row erases the progress. */
public class OptionsTest {
    @Test
    public void optionsCycleAndEraseProgress() throws Exception {
        GameScreen screen = Host.menu(-6);
        GameScreen.levelPassFlags[0] = 1;
        Host.choose(screen, 3);
        assertTrue(Host.reach(21, 5000));
        assertEquals(5, GameScreen.menuItemCount);
        assertEquals(GameScreen.getString(9) + " " + GameScreen.getString(15), GameScreen.labelsList[0]);
        Host.row(screen, 0);
        assertEquals(0, GameScreen.gameSettings[0]);
        Host.row(screen, 3);
        Host.row(screen, 3);
        assertEquals(2, GameScreen.gameSettings[3]);
        Host.row(screen, 3);
        assertEquals(0, GameScreen.gameSettings[3]);

        // The last row asks first; "no" is the default, "yes" erases and returns to the menu.
        Host.row(screen, 4);
        assertEquals(5, GameScreen.menuMode);
        assertEquals(1, GameScreen.menuSelection);
        Host.row(screen, 0);
        assertTrue(Host.reach(8, 5000));
        assertEquals(0, GameScreen.levelPassFlags[0]);
    }
}
