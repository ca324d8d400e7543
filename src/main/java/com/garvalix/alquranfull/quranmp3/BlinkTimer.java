/*
 * Runs a caller-supplied Runnable again and again on the main looper's Handler until stop() is
 * called. The running flag keeps a second start() from queueing a second chain of ticks.
 */
package com.garvalix.alquranfull.quranmp3;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second, from start() until stop(). */
public final class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Re-posts itself after each tick, so the chain keeps going until stop() removes it.
            // The first tick comes one period after start(), not at once.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeat, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
