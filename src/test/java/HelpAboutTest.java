/*
 * Opens two main-menu entries through Host: entry 20 leads to state 14 and entry 4 to state 15,
 * and soft key -6 brings each back to the main menu, state 8. In state 15 the test samples
 * screenTicks to find when the first slide ends, then checks the wrapped text of the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and About open from the main menu and return with the back key; About's slides scroll. */
public class HelpAboutTest {
    @Test
    public void helpAndAboutReturnWithTheBackKey() throws Exception {
        GameScreen screen = Host.menu(-6);
        Host.choose(screen, 20);
        assertTrue(Host.reach(14, 5000));
        Host.leave(screen, -6);
        assertTrue(Host.reach(8, 5000));

        Host.choose(screen, 4);
        assertTrue(Host.reach(15, 5000));
        Thread.sleep(300);
        assertTrue(GameScreen.lastWrappedText, GameScreen.lastWrappedText.indexOf("1.0.0") >= 0);
        // A slide scrolls to its end, past frame 52, then the show skips to the next at frame 130.
        long last = 0;
        // The loop ends on a state change or once the ticks reach 129, so last holds the final
        // tick seen while the first slide was up.
        while (GameScreen.gameState == 15 && GameScreen.screenTicks < 129) {
            last = GameScreen.screenTicks;
            Thread.sleep(5);
        }
        assertTrue("last frame of slide 1: " + last, last > 52 && last < 128);
        Thread.sleep(300);
        assertTrue(GameScreen.lastWrappedText, GameScreen.lastWrappedText.startsWith("RIDE EACH"));
        Host.leave(screen, -6);
        assertTrue(Host.reach(8, 5000));
    }
}
