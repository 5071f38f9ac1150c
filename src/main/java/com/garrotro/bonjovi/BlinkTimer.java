package com.garrotro.bonjovi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start() until stop(): the screens blink
 * the time of a paused track with it.
 */
public class BlinkTimer {

    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
