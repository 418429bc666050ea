package com.ixlavio.global.ui.v5.view;

import com.ixlavio.global.model.UnreadConversation;

import java.util.Collections;
import java.util.List;

/**
 * Hears how an AutoRecordingPlayerView playlist ends. The player calls onPendingConversations
 * (closed with items left) or onPlaybackFinished (all played); by default these pass on to
 * onPlaybackStopped(list) and onPlaybackComplete(list), which end in onPlaybackStopped(), so a
 * listener overrides whichever level it needs.
 */
public abstract class PlaybackListener {

    /** Milliseconds into the current clip. */
    public void onProgress(long time) {
    }

    /** Playback was closed with these conversations not yet played. */
    public void onPendingConversations(List<UnreadConversation> pending) {
        onPlaybackStopped(pending);
    }

    /** Every conversation was played. */
    public void onPlaybackFinished() {
        onPlaybackComplete(Collections.<UnreadConversation>emptyList());
    }

    public void onPlaybackStopped(List<UnreadConversation> pending) {
        onPlaybackStopped();
    }

    public void onPlaybackComplete(List<UnreadConversation> pending) {
        onPlaybackStopped();
    }

    public void onPlaybackStopped() {
    }
}
