/*
 * Starts the game through Host.game, waits up to 20000 for 26, then checks that loading ran to
 * step 12 and filled the images, code tables and strings. Leaving with -6 must set gameSettings[0]
 * to 1 and reach 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet started headless loads every resource and reaches the main menu. */
public class StartTest {
    @Test
    public void startReachesMainMenu() throws Exception {
        GameScreen screen = Host.game();
        assertTrue("sound question", Host.reach(26, 20000));
        assertEquals(12, GameScreen.loadStep);
        assertNotNull(GameScreen.titleImage);
        assertNotNull(GameScreen.tileImages[2]);
        assertNotNull(GameScreen.arrowImages[2]);
        assertNotNull(GameScreen.messageAnimSprite);
        assertTrue(GameScreen.codeTable.length == 18 && GameScreen.levelCodeOrder[0] == 1);
        assertTrue(GameScreen.getString(435) != null);

        // The left soft key answers "sound off"; the intro then plays through to the menu.
        Host.leave(screen, -6);
        assertEquals(1, GameScreen.gameSettings[0]);
        assertTrue("main menu", Host.reach(8, 20000));
        // Once the menu is reached, the entry at menuBandIndex must equal entry 0 of
        // resourceTables[0].
        assertEquals(GameScreen.resourceTables[0][0], GameScreen.resourceTables[0][GameScreen.menuBandIndex]);
    }
}
