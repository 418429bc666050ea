package com.ixlavio.global.Youtube.player;

/**
 * Called on the UI thread with seconds truncated to whole numbers, except onPlayerStateUpdate,
 * which gets the raw float.
 */
public interface PlaybackProgressListener {
    public void onCurrentTimeChanged(int seconds); // seconds from video start
    public void onDurationChanged(int seconds); // seconds of video
    public void onPlayerStateUpdate(int state, float time);
    public void onPlayRequested();
}
