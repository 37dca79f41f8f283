package lanlabex.psalms.app;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class ProgressBlinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public ProgressBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starting a running blinker changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
