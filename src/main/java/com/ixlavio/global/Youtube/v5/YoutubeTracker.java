package com.ixlavio.global.Youtube.v5;

import android.os.Handler;
import android.os.Looper;

import com.ixlavio.global.util.Log;

/**
 * While this user publishes a video, re-sends the player state with the current position every
 * few seconds (YoutubeManager.resendPlayMessages), so viewers who joined late or drifted catch up.
 * track picks the manager, start begins the repeats, reset stops them.
 */
public class YoutubeTracker {

    private static final String TAG = YoutubeTracker.class.getSimpleName();
    static final long INTERVAL_MS = 5000;

    private static YoutubeTracker instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private YoutubeManager manager;
    private boolean running;

    protected YoutubeTracker() {
    }

    public static synchronized YoutubeTracker getInstance() {
        if (instance == null) instance = new YoutubeTracker();
        return instance;
    }

    public void track(YoutubeManager manager) {
        this.manager = manager;
    }

    public YoutubeManager getManager() {
        return manager;
    }

    public void start() {
        if (running) return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void reset() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isRunning() {
        return running;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            YoutubeManager m = manager;
            if (m != null && m.isPublishing()) {
                try {
                    m.resendPlayMessages();
                } catch (Exception e) {
                    Log.ERROR(TAG, "resending play state failed: " + e);
                }
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };
}
