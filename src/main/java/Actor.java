/**
 * One-dimensional mover with constant acceleration, in 8.8 fixed point over gameClock time.
 */
public class Actor {
    public int origin;
    public int delta;
    public int velocity;
    public int accel;
    public int startTime;
    public int elapsed;
    public boolean canReverse;

    public void set(int origin, int velocity, int accel, boolean canReverse) {
        this.origin = origin;
        this.delta = velocity;
        this.velocity = velocity;
        this.accel = accel;
        this.canReverse = canReverse;
        startTime = GameScreen.gameClock;
        elapsed = 0;
    }

    public int getPos() {
        // gameClock is read live: callers shift it temporarily to look ahead.
        int t = GameScreen.gameClock - startTime;
        elapsed = t;
        if (t < 0) {
            t = 0;
        }
        // long products: accel * t overflows an int after a few thousand frames.
        long v = delta + ((long) accel * t >> 8);
        long pos;
        if (!canReverse && accel != 0 && (delta >= 0 ? v < 0 : v > 0)) {
            // Stop at zero: freeze where the velocity reached 0, at delta * t / 512 with
            // t = -delta * 256 / accel, divided last so that the stop is never behind the last step.
            v = 0;
            pos = origin + (((long) delta * -delta << 8) / accel >> 9);
        } else {
            pos = origin + ((delta + v) * t >> 9);
        }
        velocity = (int) v;
        return (int) pos;
    }
}
