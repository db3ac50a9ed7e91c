package com.meldetec.acc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval until stopped. The screens use it to blink
 * the current time while playback is paused; the tick itself flips the view.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking. A second start while running does not add a second loop.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    /**
     * Stops ticking. The caller restores the view, as the tick may have left it hidden.
     */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
