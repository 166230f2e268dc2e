/*
 * Plays level 1 from a new game by polling the game's state and tapping keys until the level card
 * of level 2 appears, state 9 with level code 2. The test then checks that the level is marked
 * passed for the current setting 3 and that its best score is in record 2 of store gss2. After
 * clearSaveData and loadRecords it checks that both come back from the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A new game from the main menu, ridden to the goal by keys, reaches the results and saves the
 * progress, which the store gives back.
 */
public class PlayTest {
    @Test
    public void firstLevelIsRiddenToItsResults() throws Exception {
        GameScreen screen = Host.menu(-6);
        Host.tap(screen, 53);
        assertTrue("level card", Host.reach(9, 20000));
        assertEquals(1, GameScreen.currentLevelCode);

        boolean jumped = false;
        boolean laneChanged = false;
        int photos = 0;
        long end = System.currentTimeMillis() + 150000;
        while (!(GameScreen.gameState == 9 && GameScreen.currentLevelCode == 2)) {
            assertTrue("timed out in state " + GameScreen.gameState, System.currentTimeMillis() < end);
            int state = GameScreen.gameState;
            int x = GameScreen.riderX >> 8;
            photos = Math.max(photos, GameScreen.photoCount);
            // Jumps once, while moving forward between x 90 and 160; a negative starting vertical
            // velocity in riderMotionY shows the jump began, as rising means decreasing y.
            if (state == 3 && GameScreen.riderMotionX.velocity > 0 && !jumped && x > 90 && x < 160) {
                Host.tap(screen, 53);
                jumped = GameScreen.riderMotionY.delta < 0;
            } else if (state == 3 && GameScreen.riderMotionX.velocity > 0 && !laneChanged && x > 585 && x < 625) {
                Host.tap(screen, 56);
                laneChanged = GameScreen.riderLane == 4;
            } else if (state == 3) {
                Host.tap(screen, 54);
            } else if (state == 9 && GameScreen.levelIntroText != null && GameScreen.levelIntroText.length() > 0 || state == 4 || state == 6) {
                Host.tap(screen, 53);
            } else {
                Thread.sleep(20);
            }
        }
        assertTrue("jumped", jumped);
        assertTrue("changed lane", laneChanged);
        // With a photo taken, the results lead through the photo review (state 6) to the next card.
        assertTrue("photo taken", photos > 0);

        int index = GameScreen.findIndexByCode(1);
        // levelPassFlags holds 18 entries for each value of setting 3, so the entry is offset by
        // that setting times 18.
        assertEquals(1, GameScreen.levelPassFlags[index + GameScreen.gameSettings[3] * 18] & 1);
        RecordStore store = RecordStore.openRecordStore("gss2", false);
        byte[] best = store.getRecord(2);
        store.closeRecordStore();
        // Two bytes per level, high byte first: bytes 0x01 and 0x2C give 300.
        int saved = (best[index * 2] & 255) << 8 | best[index * 2 + 1] & 255;
        assertTrue("best score saved", saved > 0);
        assertEquals(GameScreen.readBestScore(1), saved);

        // The progress is read back from the store, as at the next start.
        GameScreen.clearSaveData();
        GameScreen.loadRecords();
        assertEquals(1, GameScreen.levelPassFlags[index + GameScreen.gameSettings[3] * 18] & 1);
        assertEquals(saved, GameScreen.readBestScore(1));
    }
}
