/*
 * Repeats a runnable on the main thread every interval milliseconds. A caller sets running and
 * posts task to begin. stop clears the flag and removes the pending post, and the flag check ends
 * a run that was already dequeued.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * While running, task runs the runnable and posts itself again after interval ms.
 */
final class TitleBlinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The value is read at each repost, so a change takes effect from the next delay.
     */
    long interval = 500;
    final Runnable task;

    TitleBlinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
