/*
 * Drives a repeating main-thread task: start posts a tick that reschedules itself, and stop clears
 * it. Because the handler is bound to the main looper, the caller's runnable always runs on the
 * main thread, whatever thread calls start.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second until stopped.
 */
public class BlinkScheduler {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkScheduler(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Reposting from inside the tick keeps the chain going until stop removes the
                // pending post.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the blinking; it does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
