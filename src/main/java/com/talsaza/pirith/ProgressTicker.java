package com.talsaza.pirith;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating timer on the main thread. What a tick does is up to each screen's Callback.
 */
public class ProgressTicker {

    public interface Callback {
        void onTick();
    }

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, INTERVAL_MS);
            callback.onTick();
        }
    };

    public ProgressTicker(Callback callback) {
        this.callback = callback;
    }

    /** Starts ticking; a ticker that runs already keeps its pace. */
    public void start() {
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
