package com.ixlavio.global.Youtube.v5;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixlavio.global.Youtube.player.PlaybackProgressListener;
import com.ixlavio.global.Youtube.player.PlayerCallback;
import com.ixlavio.global.Youtube.player.PlayerEventListener;
import com.ixlavio.global.Youtube.player.PlayerStateListener;
import com.ixlavio.global.Youtube.player.YTPlayerController;
import com.ixlavio.global.Youtube.ui.YoutubePlayerView;
import com.ixlavio.global.util.Log;

/**
 * The shared YouTube player: a fragment whose view is a YoutubePlayerView, driven through
 * YTPlayerController (the player page in the WebView). The YoutubeManager's current session is
 * told when the player is ready and gets its load/state events; the position is polled every
 * second, and a jump the user made in the player is reported as onTimeUpdate.
 */
public class YoutubePlayerFragment extends Fragment {

    private static final String TAG = YoutubePlayerFragment.class.getSimpleName();
    private static final long POLL_MS = 1000;
    private static final int JUMP_SECONDS = 3;
    private static final long OWN_SEEK_QUIET_MS = 2500;

    /** True while the fragment has a view. */
    public boolean viewReady;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private YoutubePlayerView playerView;
    private YTPlayerController controller;
    private PlayerEventListener loadingListener;
    private PlayerStateListener playbackListener;
    private PlayerCallback session;
    private RelativeLayout.LayoutParams layoutParams;

    private boolean ready;
    private boolean playing;
    private boolean autoplay;
    private boolean local = true;
    private boolean fillParent;
    private String videoId;
    private String title;
    private int x, y, width = 100, height = 100;
    private int areaWidth, areaHeight;
    private int lastSeconds = -1;
    private long lastSecondsAt;
    private long ownSeekAt;

    public YoutubePlayerFragment() {
    }

    public void setLayoutParams(RelativeLayout.LayoutParams params) {
        layoutParams = params;
        if (params != null) {
            x = params.leftMargin;
            y = params.topMargin;
            width = params.width;
            height = params.height;
        }
    }

    public void setLoadingListener(PlayerEventListener listener) {
        loadingListener = listener;
    }

    public void setPlaybackListener(PlayerStateListener listener) {
        playbackListener = listener;
    }

    /** The session to tell when the player is ready (at once if it already is). */
    public void setSession(PlayerCallback session) {
        this.session = session;
        if (ready && session != null) session.onPlayerReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playerView = new YoutubePlayerView(getActivity());
        playerView.setTitle(title);
        playerView.setInteractive(local);
        controller = new YTPlayerController(getActivity(), playerView.getWebView());
        controller.setPlayerListener(events);
        controller.setStateListener(states);
        controller.setProgressListener(progress);
        viewReady = true;
        playerView.setLayoutParams(currentLayoutParams());
        return playerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ready = true;
        ensureController();
        handler.postDelayed(poll, POLL_MS);
        if (videoId != null && session == null) {
            if (autoplay) controller.loadVideo(videoId);
            else controller.loadVideoPage(videoId);
        }
        if (session != null) session.onPlayerReady();
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(poll);
        ready = false;
        viewReady = false;
        playing = false;
        if (controller != null) controller.releaseWebView();
        controller = null;
        playerView = null;
        if (session != null) session.onPlayerDestroyed();
        super.onDestroyView();
    }

    public boolean isReady() {
        return ready && controller != null;
    }

    public boolean isPlayerReady() {
        return isReady();
    }

    public boolean isInitialized() {
        return isReady();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Loads videoId without starting it. */
    public void cueVideo(String videoId) {
        this.videoId = videoId;
        autoplay = false;
        resetPosition();
        ensureController();
        if (isReady()) controller.loadVideoPage(videoId);
    }

    /** Loads videoId and starts it once loaded. */
    public void loadVideo(String videoId) {
        this.videoId = videoId;
        autoplay = true;
        resetPosition();
        ensureController();
        if (isReady()) controller.loadVideo(videoId);
    }

    public String getVideoId() {
        return videoId;
    }

    public void play() {
        if (isReady()) controller.play();
    }

    public void pause() {
        if (isReady()) controller.pause();
    }

    public void pausePlayer() {
        pause();
    }

    public void resume() {
        if (!playing) play();
    }

    /** Milliseconds into the video. */
    public int getPosition() {
        if (lastSeconds < 0) return 0;
        long extra = playing ? SystemClock.uptimeMillis() - lastSecondsAt : 0;
        return (int) (lastSeconds * 1000L + Math.min(extra, POLL_MS * 2));
    }

    public void seekTo(int millis) {
        seekToMillis(millis);
    }

    /** inSeconds != 0: position is in seconds (as saved call states hold it); otherwise milliseconds. */
    public void seekTo(int inSeconds, int position) {
        seekToMillis(inSeconds != 0 ? position * 1000 : position);
    }

    public void seekToMillis(int millis) {
        if (!isReady()) return;
        ownSeekAt = SystemClock.uptimeMillis();
        lastSeconds = millis / 1000;
        lastSecondsAt = ownSeekAt;
        controller.seekTo(millis / 1000);
    }

    /** Follows another user's position: seeks only when this player is more than a couple of seconds off. */
    public void setPositionForUser(int millis) {
        if (Math.abs(millis - getPosition()) > JUMP_SECONDS * 1000) seekToMillis(millis);
    }

    public void setTitle(String title) {
        this.title = title;
        if (playerView != null) playerView.setTitle(title);
    }

    /** The local user's own video: the player takes touches. */
    public void showLocal() {
        local = true;
        if (playerView != null) playerView.setInteractive(true);
    }

    /** Someone else's video: the player follows them and ignores touches. */
    public void showRemote() {
        local = false;
        if (playerView != null) playerView.setInteractive(false);
    }

    /** The peer's video is shown here: this player becomes a follower. */
    public void adjustForPeer() {
        showRemote();
        refreshView();
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        refreshView();
    }

    public void setVideosArea(int width, int height) {
        areaWidth = width;
        areaHeight = height;
        refreshView();
    }

    public void setFillParent(boolean fillParent) {
        this.fillParent = fillParent;
        refreshView();
    }

    /** Applies the bounds (or the whole videos area when filling) to the view. */
    public void refreshView() {
        if (!viewReady || playerView == null) return;
        playerView.setLayoutParams(currentLayoutParams());
        playerView.requestLayout();
    }

    /** Stops the video and empties the player. */
    public void release() {
        handler.removeCallbacks(poll);
        playing = false;
        autoplay = false;
        if (controller != null) {
            controller.stop();
            controller.releaseWebView();
        }
        controller = null;
    }

    /**
     * Sets up a controller on the view's WebView when there is none, resumes the WebView timers
     * release paused, and restarts polling.
     */
    private void ensureController() {
        if (controller != null || playerView == null) return;
        playerView.getWebView().resumeTimers();
        controller = new YTPlayerController(getActivity(), playerView.getWebView());
        controller.setPlayerListener(events);
        controller.setStateListener(states);
        controller.setProgressListener(progress);
        if (ready) {
            handler.removeCallbacks(poll);
            handler.postDelayed(poll, POLL_MS);
        }
    }

    private RelativeLayout.LayoutParams currentLayoutParams() {
        RelativeLayout.LayoutParams lp;
        if (fillParent) {
            lp = new RelativeLayout.LayoutParams(areaWidth > 0 ? areaWidth : RelativeLayout.LayoutParams.MATCH_PARENT,
                    areaHeight > 0 ? areaHeight : RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            lp = new RelativeLayout.LayoutParams(width, height);
            lp.setMargins(x, y, 0, 0);
        }
        return lp;
    }

    private void resetPosition() {
        lastSeconds = -1;
        playing = false;
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!ready || controller == null) return;
            controller.requestCurrentTime();
            handler.postDelayed(this, POLL_MS);
        }
    };

    private final PlayerEventListener events = new PlayerEventListener() {
        @Override
        public void onVideoLoaded(String loadedId) {
            if (autoplay) play();
            if (loadingListener != null) loadingListener.onVideoLoaded(loadedId);
        }

        @Override
        public void onVideoStarted() {
            if (loadingListener != null) loadingListener.onVideoStarted();
        }

        @Override
        public void onVideoError(String error) {
            Log.WARNING(TAG, "player: " + error);
            if (loadingListener != null) loadingListener.onVideoError(error);
        }

        @Override
        public void onVideoEnded() {
            playing = false;
            if (loadingListener != null) loadingListener.onVideoEnded();
            if (playbackListener != null) playbackListener.onVideoStopped();
        }

        @Override
        public void onLoadingStarted() {
            if (loadingListener != null) loadingListener.onLoadingStarted();
        }

        @Override
        public void onDurationReady() {
            if (loadingListener != null) loadingListener.onDurationReady();
        }

        @Override
        public void onLoadingFinished() {
            if (loadingListener != null) loadingListener.onLoadingFinished();
        }
    };

    private final PlayerStateListener states = new PlayerStateListener() {
        @Override
        public void onVideoStopped() {
            playing = false;
            if (playbackListener != null) playbackListener.onVideoStopped();
        }

        @Override
        public void onPlaying() {
            playing = true;
            lastSecondsAt = SystemClock.uptimeMillis();
            if (playbackListener != null) playbackListener.onPlaying();
            if (playbackListener != null) playbackListener.onBufferingChanged(false);
        }

        @Override
        public void onPaused() {
            playing = false;
            if (playbackListener != null) playbackListener.onPaused();
        }

        @Override
        public void onBufferingChanged(boolean buffering) {
            if (buffering) playing = false;
            if (playbackListener != null) playbackListener.onBufferingChanged(buffering);
        }

        @Override
        public void onTimeUpdate(int millis) {
            if (playbackListener != null) playbackListener.onTimeUpdate(millis);
        }
    };

    private final PlaybackProgressListener progress = new PlaybackProgressListener() {
        @Override
        public void onCurrentTimeChanged(int seconds) {
            long now = SystemClock.uptimeMillis();
            if (lastSeconds >= 0 && now - ownSeekAt > OWN_SEEK_QUIET_MS) {
                long expected = lastSeconds + (playing ? (now - lastSecondsAt) / 1000 : 0);
                if (Math.abs(seconds - expected) > JUMP_SECONDS) states.onTimeUpdate(seconds * 1000);
            }
            lastSeconds = seconds;
            lastSecondsAt = now;
        }

        @Override
        public void onDurationChanged(int seconds) {
        }

        @Override
        public void onPlayerStateUpdate(int state, float time) {
            lastSeconds = (int) time;
            lastSecondsAt = SystemClock.uptimeMillis();
        }

        @Override
        public void onPlayRequested() {
            autoplay = true;
        }
    };
}
