package com.ixlavio.global.Youtube.player;

/**
 * All access is synchronized because both the JavaScript bridge thread and the UI thread use this
 * object.
 */
public class PlaybackState {

    private static final long ERROR_TOLERANCE = 300L;
    private static final long API_ERROR_TOLERANCE = 200L;

    private boolean playing; // if not, then paused/stopped/buffering
    private int seconds; // seconds from video start

    private long updatedAtMillis; // time of last update

    /**
     * @return true if playing and the state was updated recently
     */
    public synchronized boolean isRecentlyPlaying() {
        if (!playing) {
            return false;
        }
        // Counts as playing only within 500 ms (300 + 200) of the last update. For example, if the
        // state was updated at t=1000 it stays true until t=1499.
        return (System.currentTimeMillis() < updatedAtMillis + ERROR_TOLERANCE + API_ERROR_TOLERANCE);
    }

    /**
     * sets playing and current time
     */
    public synchronized void setPlayingAt(boolean playing, int seconds) {
        this.seconds = seconds;
        this.playing = playing;
        this.updatedAtMillis = System.currentTimeMillis();
    }

    /**
     * sets playing status
     */
    public synchronized void setPlaying(boolean playing) {
        this.playing = playing;
        this.updatedAtMillis = System.currentTimeMillis();
    }
    
    public synchronized int getSeconds() {
        return seconds;
    }            

    public synchronized int getMillis() {
        // Whole seconds only, e.g. 12 gives 12000, so any sub-second position is lost.
        return seconds * 1000;
    }
    
    public synchronized void setSeconds(int seconds) {
        this.seconds = seconds;
        this.updatedAtMillis = System.currentTimeMillis();
    }
}
