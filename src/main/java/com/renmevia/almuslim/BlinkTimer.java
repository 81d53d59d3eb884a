/*
 * Repeats a task on the main looper until it is stopped. start schedules the first tick one
 * interval later, and each tick runs the task and reschedules itself while running is set. stop
 * clears the flag and drops any pending tick.
 */
package com.renmevia.almuslim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread from start until stop.
 */
public class BlinkTimer {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Without this check, a second start while running would post a second tick chain and
        // double the rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
