/*
 * Receives instant player state changes, buffering toggles and playback time in milliseconds, for
 * callers that react right away.
 */
package com.ixlavio.global.Youtube.player;

public interface PlayerStateListener {
    
    abstract public void onVideoStopped();
    abstract public void onPlaying();
    abstract public void onPaused();
    
    abstract public void onBufferingChanged(boolean buffering);
    abstract public void onTimeUpdate(int millis);
    
}
