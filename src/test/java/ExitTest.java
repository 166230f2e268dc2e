/*
 * Drives the exit path end to end: after the sound question is answered with soft key -6, setting
 * 0 is expected to be 1. The test then chooses main-menu entry 5, confirms with row 0 and waits
 * for state 1. It expects the emulator to hold no context for the MIDlet and record 3 of store
 * gss2 to start with 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: run() ends, the records are saved and the MIDlet is destroyed. */
public class ExitTest {
    @Test
    public void exitSavesAndDestroysTheMidlet() throws Exception {
        GameScreen screen = Host.menu(-6);
        assertEquals(1, GameScreen.gameSettings[0]);
        Host.choose(screen, 5);
        assertTrue(Host.reach(24, 5000));
        assertEquals(5, GameScreen.menuMode);
        Host.row(screen, 0);
        assertTrue(Host.reach(1, 5000));
        Thread.sleep(500);
        assertNull(MIDletBridge.getMIDletContext(cMIDlet.instance));

        RecordStore store = RecordStore.openRecordStore("gss2", false);
        assertEquals(1, store.getRecord(3)[0]);
        store.closeRecordStore();
    }
}
