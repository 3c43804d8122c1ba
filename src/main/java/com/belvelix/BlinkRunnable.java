package com.belvelix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick about twice a second on the main thread, from start() until stop().
 */
public class BlinkRunnable implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkRunnable(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
