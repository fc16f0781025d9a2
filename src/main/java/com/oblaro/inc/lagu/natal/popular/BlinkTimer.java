package com.oblaro.inc.lagu.natal.popular;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a steady rate until stopped; the screens use it to blink the
 * elapsed time while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking every 500 ms; does nothing when already running. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    /** Stops ticking; no tick runs after this. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
