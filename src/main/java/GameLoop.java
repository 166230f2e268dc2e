/**
 * Sound worker: starts music tracks on its own thread so the game thread never blocks on MMAPI.
 */
public class GameLoop {
    private final GameScreen screen;
    // One monitor guards the request, the run flag and the worker reference.
    private final Object lock = new Object();
    private Thread worker;
    private int pending;
    private boolean requested;
    private boolean stopped;

    public GameLoop(GameScreen screen) {
        this.screen = screen;
    }

    // Started here, not in the constructor, so that players exists before playTrack runs.
    // loadSounds can run twice (hideNotify repeats a load step), so a second call does nothing.
    public void prepare() {
        Thread t;
        synchronized (lock) {
            if (worker != null || stopped) {
                return;
            }
            t = new Thread(new Runnable() {
                public void run() {
                    work();
                }
            });
            worker = t;
        }
        t.start();
    }

    // Records the request and returns at once; the latest request replaces an unplayed one.
    public void play(int track) {
        synchronized (lock) {
            pending = track;
            requested = true;
            lock.notify();
        }
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
            requested = false;
            lock.notify();
        }
        GameScreen.stopTrack();
    }

    private void work() {
        while (true) {
            int track;
            synchronized (lock) {
                while (!requested && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (stopped) {
                    return;
                }
                track = pending;
                requested = false;
            }
            // playTrack may block on the player, so it runs outside the lock.
            try {
                screen.playTrack(track);
            } catch (Throwable e) {
            }
            boolean done;
            synchronized (lock) {
                done = stopped;
            }
            if (done) {
                // stop() came during playTrack: close the track it may have just started.
                GameScreen.stopTrack();
                return;
            }
        }
    }
}
