package com.ixlavio.global.Youtube;

import com.ixlavio.global.Youtube.v5.YoutubeTracker;

/**
 * Keeps invited viewers in step with a host's video started from a YouTube invite: while the
 * registered manager publishes, its state and position are re-sent every few seconds.
 */
public class YoutubeSync extends YoutubeTracker {

    private static YoutubeSync instance;

    public static synchronized YoutubeSync getInstance() {
        if (instance == null) instance = new YoutubeSync();
        return instance;
    }

    public void register(com.ixlavio.global.Youtube.v5.YoutubeManager manager) {
        track(manager);
    }
}
