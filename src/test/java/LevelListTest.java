/*
 * Marks the first level as passed in levelPassFlags, which holds 18 entries for each value of
 * setting 3. The test then opens the level list through main-menu entry 1 and expects 18 rows, a
 * '+' before the passed row and a '_' before the next. Selecting row 1 leaves the list in state
 * 22, while row 0 reaches state 9 with level code 1 and flags[10] set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level list marks passed levels and plays them. */
public class LevelListTest {
    @Test
    public void levelListMarksPassedLevelsAndPlaysThem() throws Exception {
        GameScreen screen = Host.menu(-6);
        int first = GameScreen.findIndexByCode(1);
        GameScreen.levelPassFlags[first + GameScreen.gameSettings[3] * 18] |= 1;
        Host.choose(screen, 1);
        assertTrue(Host.reach(22, 5000));
        assertEquals(18, GameScreen.menuItemCount);
        assertTrue(GameScreen.labelsList[0], GameScreen.labelsList[0].startsWith("+1: "));
        assertTrue(GameScreen.labelsList[1], GameScreen.labelsList[1].startsWith("_2: "));

        // A grey row cannot be chosen; a passed one plays its level again.
        Host.row(screen, 1);
        assertEquals(22, GameScreen.gameState);
        Host.row(screen, 0);
        assertTrue(Host.reach(9, 5000));
        assertEquals(1, GameScreen.currentLevelCode);
        assertTrue(GameScreen.flags[10]);
    }
}
