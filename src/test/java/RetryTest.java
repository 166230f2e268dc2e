/*
 * Marks level 1 as passed so that a new game starts at level 2, then rides it with key 54 alone
 * and one lane change. The test records whether the message ever equals string 48, and waits for
 * state 23. It then expects no photo and menuMode 6, and that row 0 restarts level 2 from its card
 * with the level still not passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A later level asks for points: ridden with pushes alone it fails and is offered again. */
public class RetryTest {
    @Test
    public void levelRiddenWithPushesAloneFailsAndIsPlayedAgain() throws Exception {
        GameScreen screen = Host.menu(-6);
        int first = GameScreen.findIndexByCode(1);
        GameScreen.levelPassFlags[first + GameScreen.gameSettings[3] * 18] |= 1;
        Host.tap(screen, 53);
        assertTrue("level card", Host.reach(9, 20000));
        assertEquals(2, GameScreen.currentLevelCode);

        boolean laneChanged = false;
        boolean failed = false;
        long end = System.currentTimeMillis() + 120000;
        while (GameScreen.gameState != 23) {
            assertTrue("timed out in state " + GameScreen.gameState, System.currentTimeMillis() < end);
            int state = GameScreen.gameState;
            int mode = GameScreen.riderMode;
            String message = GameScreen.message;
            // Collected on every pass, because the message may be shown for only part of the run.
            failed |= GameScreen.getString(48).equals(message);
            // Off the start lane after the target and before the photo point, so no photo is taken.
            if (state == 3 && !laneChanged && (GameScreen.riderX >> 8) > 480 && (mode == 32 || mode == 8192)) {
                Host.tap(screen, 56);
                laneChanged = GameScreen.riderLane == 4;
            } else if (state == 3) {
                Host.tap(screen, 54);
            } else if (state == 9 && GameScreen.levelIntroText != null && GameScreen.levelIntroText.length() > 0
                || state == 4 && message != null) {
                Host.tap(screen, 53);
            } else {
                Thread.sleep(20);
            }
        }
        assertTrue("changed lane", laneChanged);
        assertTrue("fail message", failed);
        assertEquals(0, GameScreen.photoCount);
        assertEquals(6, GameScreen.menuMode);

        Host.row(screen, 0);
        assertTrue("level card again", Host.reach(9, 10000));
        assertEquals(2, GameScreen.currentLevelCode);
        int second = GameScreen.findIndexByCode(2);
        assertEquals(0, GameScreen.levelPassFlags[second + GameScreen.gameSettings[3] * 18] & 1);
    }
}
