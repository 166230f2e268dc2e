/*
 * Starts the game: startApp records the Display, makes the single GameScreen on the first start,
 * shows it and runs it on a thread of its own, while later starts only show the same screen again.
 * destroyApp stops the music before reporting destruction, and the static instance lets other code
 * and the tests reach the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows the one GameScreen and runs it on a thread of its own.
 */
public class cMIDlet extends MIDlet implements PlayerListener {
    public static cMIDlet instance;
    public static Display display;
    private GameScreen screen;

    public cMIDlet() {
        instance = this;
    }

    public void startApp() {
        display = Display.getDisplay(this);
        // All of GameScreen's state is static, so a resume must reuse the one screen.
        if (screen == null) {
            screen = new GameScreen();
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            display.setCurrent(screen);
        }
    }

    // hideNotify already stops the track and opens the pause screen.
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopTrack();
        // Called even when unconditional is false, so destruction is never refused.
        notifyDestroyed();
    }

    // Tracks are closed by the next stopTrack(); no event is needed.
    public void playerUpdate(Player p, String event, Object data) {
    }
}
