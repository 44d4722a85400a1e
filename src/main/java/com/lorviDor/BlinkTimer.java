/*
 * Runs the task on the main thread every 500 ms through a runnable that posts itself again after
 * each run, until stop removes it.
 */
package com.lorviDor;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, until stopped.
 */
class BlinkTimer {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Clearing first stops a repeated start from running two loops; the first tick comes one
        // period later.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
