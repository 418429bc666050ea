/*
 * Receives one-off video lifecycle events: loading, load completion with the video id, errors as
 * text, duration availability and the end of playback.
 */
package com.ixlavio.global.Youtube.player;

public interface PlayerEventListener {
    
    abstract public void onVideoLoaded(String videoId);
    abstract public void onVideoStarted();
    abstract public void onVideoError(String error);
    abstract public void onVideoEnded();
    abstract public void onLoadingStarted();
    abstract public void onDurationReady();
    abstract public void onLoadingFinished();
}
