/*
 * Runs a caller-supplied tick on the main looper every INTERVAL milliseconds while started. The
 * first tick comes one INTERVAL after start(), not at once.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every 500 ms from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            // Reposting itself after each tick keeps the cycle going until stop() removes the
            // pending post.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // This guard stops a second start() from posting loop twice, which would double the tick
        // rate.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
