/*
 * Repeats an action on the main thread every 500 ms while running; the first run comes 500 ms
 * after start, not at once.
 */
package com.obtano.guccigangremix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every 500 ms between start() and stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // stop clears the flag and removes the pending tick, so the action does not run after
            // stop.
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    public void start() {
        // A second start while running is ignored, so only one tick chain exists.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
