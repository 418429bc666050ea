package com.ixlavio.global.Youtube.ui;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Lifecycle side of the YouTube manager for a call screen: init binds the resumed screen, pause
 * pauses its video when the screen goes to the background, and resume plays it on again if pause
 * stopped it. The manager itself is the one Youtube.v5.YoutubeManager created for the screen.
 */
public final class YoutubeManager {

    private static final YoutubeManager INSTANCE = new YoutubeManager();

    private WeakReference<Activity> activity = new WeakReference<Activity>(null);
    private boolean pausedByLifecycle;

    private YoutubeManager() {
    }

    public static void init(Activity activity) {
        INSTANCE.activity = new WeakReference<Activity>(activity);
    }

    public static YoutubeManager getInstance() {
        return INSTANCE;
    }

    /** The screen's manager, or null when it has none (yet). */
    public com.ixlavio.global.Youtube.v5.YoutubeManager getManager() {
        Activity a = activity.get();
        return a == null ? null : com.ixlavio.global.Youtube.v5.YoutubeManager.forActivity(a);
    }

    public void resume() {
        com.ixlavio.global.Youtube.v5.YoutubeManager m = getManager();
        if (m != null && pausedByLifecycle) m.resumeVideo();
        pausedByLifecycle = false;
    }

    public static void pause() {
        com.ixlavio.global.Youtube.v5.YoutubeManager m = INSTANCE.getManager();
        if (m != null && m.getPlayerFragment() != null && m.getPlayerFragment().isPlaying()) {
            m.pauseVideo();
            INSTANCE.pausedByLifecycle = true;
        }
    }
}
