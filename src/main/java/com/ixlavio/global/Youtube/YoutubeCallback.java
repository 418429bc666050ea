package com.ixlavio.global.Youtube;

/**
 * Hears a loaded video get ready, on the main thread. The manager reports onVideoLoaded,
 * onDurationReady and onPlaying; by default these pass on to onVideoReady (video can be played),
 * onSeekReady (duration known, seeking possible) and onPlayerStateReady (player running, a saved
 * state can be applied). Implement whichever level fits.
 */
public interface YoutubeCallback {

    default void onVideoLoaded(String videoId) {
        onVideoReady(videoId);
    }

    default void onDurationReady() {
        onSeekReady();
    }

    default void onPlaying() {
        onPlayerStateReady();
    }

    default void onVideoReady(String videoId) {
    }

    default void onSeekReady() {
    }

    default void onPlayerStateReady() {
    }
}
