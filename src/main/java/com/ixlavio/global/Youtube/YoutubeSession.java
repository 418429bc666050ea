package com.ixlavio.global.Youtube;

import com.ixlavio.global.Youtube.v5.YoutubeTracker;

/**
 * The legacy call screen's shared-playback session: while its manager publishes, the player state
 * and position are re-sent every few seconds (see YoutubeTracker).
 */
public class YoutubeSession extends YoutubeTracker {

    private static YoutubeSession instance;

    public static synchronized YoutubeSession getInstance() {
        if (instance == null) instance = new YoutubeSession();
        return instance;
    }

    public void setManager(com.ixlavio.global.Youtube.v5.YoutubeManager manager) {
        track(manager);
    }

    /** Ends the session: no more re-sends, manager dropped. */
    public void stop() {
        reset();
        track(null);
    }
}
