/*
 * Checks the per-frame key states without the game thread: frame() runs updateKeys, reads
 * keyStates at one index and then runs endKeyFrame, as the game does once per frame. Key 53 is
 * read at index 5, key 50 at index 2 and soft key -6 at index 18. A held key reads 1 on its first
 * frame and 2 while it is held, then 3 on the frame after its release and 0 after that.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** keyPressed and keyReleased, then updateKeys and endKeyFrame, as run() drives them each frame. */
public class KeysTest {
    private static int frame(GameScreen screen, int key) throws Exception {
        Host.call(screen, "updateKeys");
        int state = GameScreen.keyStates[key];
        Host.call(screen, "endKeyFrame");
        return state;
    }

    @Test
    public void keyStatesAndSoftKeys() throws Exception {
        Host.start(Host.Idle.class.getName());
        GameScreen screen = new GameScreen();
        // Set by hand, because under the Idle MIDlet no game thread moves the state.
        GameScreen.gameState = 8;

        screen.keyPressed(53);
        assertEquals(1, frame(screen, 5));
        assertEquals(2, frame(screen, 5));
        assertEquals(2, frame(screen, 5));
        screen.keyReleased(53);
        assertEquals(3, frame(screen, 5));
        assertEquals(0, frame(screen, 5));

        // A tap that is released before the frame sees it still gives one frame of 1.
        screen.keyPressed(50);
        screen.keyReleased(50);
        assertEquals(1, frame(screen, 2));
        assertEquals(3, frame(screen, 2));
        assertEquals(0, frame(screen, 2));

        // A soft key is held for one frame only, with no release.
        screen.keyPressed(-6);
        assertEquals(1, frame(screen, 18));
        assertEquals(3, frame(screen, 18));
        assertEquals(0, frame(screen, 18));
    }
}
