package com.zalvador.songs.lasthits;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats an action on the main thread. The owner starts it by posting tick and setting running,
 * and stops it by clearing running and removing tick.
 */
public class BlinkTimer {

    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action runs, so an action that clears running ends the repeats
                // and posts no further tick.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
