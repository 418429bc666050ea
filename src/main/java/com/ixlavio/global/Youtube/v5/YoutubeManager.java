/*
 * Coordinates one shared YouTube player fragment among per-user video sessions on a call screen,
 * and reports player events to a Host and to native code. Sessions are keyed by user id. The first
 * one added fixes the local user unless setCurrentUserId runs first. A load goes loadVideoForUser
 * → setSessionVideo → cueVideoForUser → startSessionForUser → VideoSession.cueOrLoad. cueOrLoad
 * creates and adds the fragment and hands it the session; the session's onPlayerReady then wires
 * the shared listeners and cues or loads the video. The shared state is playerFragment,
 * currentSession, pendingUserId and pendingSeek; the close paths remove the fragment and clear
 * these again, and view work is posted to the UI thread.
 */
package com.ixlavio.global.Youtube.v5;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixlavio.global.Youtube.YoutubeCallback;
import com.ixlavio.global.Youtube.player.PlayerCallback;
import com.ixlavio.global.Youtube.player.PlayerEventListener;
import com.ixlavio.global.Youtube.player.PlayerStateListener;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.v5.OncamVideoTileManager;

import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

public class YoutubeManager {
    public static final boolean ENABLED = true;

    public static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    private static final String TAG = YoutubeManager.class.getSimpleName();

    private YoutubeManager self = null;

    /**
     * The one player fragment shared by every session; null until the first cueOrLoad creates it,
     * and set back to null when a close path removes it.
     */
    YoutubePlayerFragment playerFragment;

    Double lastPosition;

    Activity activity;

    /**
     * All the sessions
     * userId -> session
     */
    HashMap<String, VideoSession> sessions;
    private LoadingListener loadingListener;
    private PlaybackListener playbackListener;
    /**
     * Copied into a session and passed to attachTo when setSessionVideo updates an existing
     * session.
     */
    String channelId;
    /**
     * ID of the container used for the videos
     */
    int videoViewId;
    String videoId;
    /**
     * Additional parameters for the videos
     */
    HashMap<String, String> extras;
    /**
     * Quality of the videos
     */
    String quality;
    /**
     * True until the first session is added. Needed to store the local user ID
     */
    boolean firstUser;
    boolean ready;
    /**
     * Optional callback for loaded, duration-ready and playing events; every use is null-checked,
     * so leaving it unset just silences those events.
     */
    private YoutubeCallback listener;
    /**
     * The video the local user publishes; set only in loadVideoForUser for a local, non-remote
     * load, and sent as VideoId in every outgoing payload, where it may be null.
     */
    String currentVideoId;
    String videoTitle;
    /**
     * Set by the first addSession or by setCurrentUserId; used as the "from" of payloads and to
     * tell a publisher's own close from a viewer's.
     */
    String localUserId;
    String lastVideoId;
    /**
     * Size given to new session layouts in initLayout and pushed to the fragment whenever it
     * exists or is created.
     */
    private int areaWidth, areaHeight;
    /**
     * Remembered so a fragment created later in cueOrLoad gets the same fill setting.
     */
    private boolean fillParent;
    /**
     * Session whose video is in the player; set by startSessionForUser and cleared when a close
     * path removes the fragment, so a null here means the next cue starts directly.
     */
    VideoSession currentSession;
    /**
     * User whose cue was asked for while the player was not ready; onPlayerReady consumes it, and
     * a newer request overwrites an older one.
     */
    private String pendingUserId;
    /**
     * Milliseconds to seek once playback starts; filled by onPlayerReady from a loading session's
     * seekMillis and applied, then zeroed, by the first onPlaying.
     */
    private int pendingSeek;

    public enum PeerMode {
        ONETOONE,
        GROUPSINGLE,
        GROUPMULTI
    }

    PeerMode mode;
    /**
     * User whose video the player shows, used for layout calls and as the user sent to
     * onYTPlayerLayoutChanged; kept as "" rather than null so equalsIgnoreCase calls on it cannot
     * throw.
     */
    private String currentUserId;
    /**
     * Set on load and attachPublisher, cleared first thing in both close paths and in
     * detachPublisher.
     */
    private String currentPublisher;
    /**
     * True while this user is publishing a video
     */
    private boolean publishing;
    private boolean pendingFlag;
    /**
     * Feeds the TimeStamp of sendLoadingMessage; both close paths reset it to 0.
     */
    private double positionSeconds;
    /** The screen the manager reports to; see Host. */
    protected Host host;
    /** NTP time (seconds) at which the current video was started, from the loading payload. */
    private double startTimestamp;
    /**
     * Created lazily by getThumbnailView and removed by removeThumbnailView in both close paths.
     */
    private com.ixlavio.global.Youtube.ui.ThumbnailView thumbnailView;
    /**
     * Registry for forActivity; the WeakHashMap key and the WeakReference value mean the registry
     * keeps neither the activity nor the manager alive, and every access synchronizes on the map
     * itself.
     */
    private static final java.util.Map<Activity, java.lang.ref.WeakReference<YoutubeManager>> MANAGERS = new java.util.WeakHashMap<>();


    /**
     * Registers the manager for its activity, builds the host, and sets defaults before telling
     * native code it exists.
     */
    public YoutubeManager(Activity activity, String channelId, int videoViewId, int videosAreaWidth,
            int videosAreaHeight) {
        super();
        Log.TRACE(TAG,"");
        self = this;
        this.activity = activity;
        // createHost runs before the other fields are set; its default casts the activity to
        // OncamGoLive, so another activity type throws ClassCastException unless a subclass
        // overrides it.
        this.host = createHost(activity);
        synchronized (MANAGERS) {
            MANAGERS.put(activity, new java.lang.ref.WeakReference<>(this));
        }
        this.channelId = channelId;
        this.videoViewId = videoViewId;
        videoId = null;
        currentVideoId = null;
        videoTitle = null;
        localUserId = null;
        firstUser = true;
        lastPosition = (double) 0;
        sessions = new HashMap<>();
        // No fragment exists yet, so this only stores the area for later layouts.
        setVideosArea(videosAreaWidth, videosAreaHeight);

        // These two listener instances are given to every session, so their load count and
        // callbacks are shared across users.
        this.loadingListener = new LoadingListener();
        this.playbackListener = new PlaybackListener();
        extras = new HashMap<>();
        quality = "low";
        ready = false;
        this.currentUserId = "";
        // Called last, so native code sees a fully initialised manager.
        onYTManagerCreated();
    }

    public void setListener(final YoutubeCallback listener) {
        this.listener = listener;
    }

    /**
     * Like pauseVideo and resumeVideo, a no-op until a fragment exists.
     */
    public void seekTo(int millis) {
        if (playerFragment != null) {
            playerFragment.seekTo(millis);
        }
    }

    public void pauseVideo() {
        if (playerFragment != null) {
            playerFragment.pausePlayer();
        }
    }

    public void resumeVideo() {
        if (playerFragment != null) {
            playerFragment.resume();
        }
    }

    /**
     * True only when the activity is an OncamGoLive reporting one-to-one; in that case the
     * playback listeners send payloads whoever owns the current session.
     */
    private boolean isLiveActive() {
        return (activity instanceof OncamGoLive) ? ((OncamGoLive) activity).isOneToOne() : false;
    }


    /**
     * peerId only gates the call: nothing happens while publishing, or when it is null, blank or
     * "-1" after trimming, and otherwise the fragment's adjustForPeer runs without it.
     */
    public void adjustForPeer(String peerId) {
        UiUtils.logLn("PG: 3026: YoutubeManager: doAdjustmentForOne2One2Group: "
                + "peerId: " + peerId);

        if (!this.publishing) {
            if ((peerId == null) || (peerId.trim().length() == 0) || (peerId.trim().equals(
                    "-1"))) {
                return;
            }
            try {
                YoutubePlayerFragment yt = getPlayerFragment();
                if (yt != null) {
                    yt.adjustForPeer();
                }

                UiUtils.logLn("PG: 3026: YoutubeManager: doAdjustmentForOne2One2Group: "
                        + "publisherOfCurrentVideo: " + currentPublisher);
            } catch (Exception e) {
                // Any failure in the adjustment is only printed, so callers never see it.
                e.printStackTrace();
            }
        }
    }

    public String getPublisher() {
        return currentPublisher;
    }

    public void setPublisher(String publisher) {
        this.currentPublisher = publisher;
    }


    public double getPositionSeconds() {
        return positionSeconds;
    }

    public void setPositionSeconds(double positionSeconds) {
        this.positionSeconds = positionSeconds;
    }

    /**
     * Parses text such as "12.5" into 12.5 seconds; unparsable or null text is caught and printed,
     * and the previous value stays.
     */
    public void setPositionFromText(final String positionInSeconds) {
        try {
            this.setPositionSeconds(Double.parseDouble(positionInSeconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getVideoId() {
        return currentVideoId;
    }

    public void setMode(PeerMode mode) {
        this.mode = mode;
    }

    public YoutubePlayerFragment getPlayerFragment() {
        return playerFragment;
    }

    /**
     * Duplicate ids are ignored, so an existing session keeps its state. A new one gets a layout
     * from the current area and the shared listener pair.
     */
    public void addSession(final String userId) {
        if (!sessions.containsKey(userId)) {
            VideoSession v = new VideoSession();
            v.manager = this;
            v.userId = userId;
            v.needsLoad = true;
            v.pendingInit = false;
            v.initLayout();
            v.setListeners(loadingListener, playbackListener);
            sessions.put(userId, v);
            // Close, pause, hide and play paths also call addSession for unknown ids, so whichever
            // id arrives first becomes localUserId unless setCurrentUserId ran earlier.
            if (firstUser) {
                localUserId = userId;
                firstUser = false;
            }
        }
    }


    /**
     * Removes the session of the given user.
     *
     * @param userId userid of the yt
     */
    public void removeSession(String userId) {
        // The session is notified before removal; currentSession is not touched here.
        if (sessions.containsKey(userId)) {
            releaseSession(sessions.get(userId));
            sessions.remove(userId);
        }
    }

    /**
     * Drops sessions without calling releaseSession; stopAll releases each one before calling
     * this.
     */
    public void clearSessions() {
        sessions.clear();
    }

    /**
     * Notifies the session that it is being released
     *
     * @param session VideoSession
     */
    public void releaseSession(VideoSession session) {
        session.onDestroyed();
    }

    /**
     * Ensures the user's session exists, marks it cued with seeking next, then resumes the player
     * if it already holds this user's session or else loads (not cues) that user's video.
     */
    public void playForUser(final String userId) {
        Log.TRACE(TAG,"");

        VideoSession v = this.sessions.get(userId);
        // If null we create the session
        if (v == null) {
            addSession(userId);
            v = this.sessions.get(userId);
        }
        // If the session is not null we set the state to the session
        if (v != null) {
            v.state = VideoSession.STATE_CUED;
            v.nextState = VideoSession.STATE_SEEKING;
        }
        // If the current session belongs to the userId the session is running
        if ((currentSession != null) && currentSession.userId.equals(userId) && (
                playerFragment != null)) {
            // Resume the video if it is not playing
            if (!playerFragment.isPlaying()) {
                playerFragment.play();
            }
        } else {
            // Otherwise the video of the user is loaded
            this.cueVideoForUser(userId, true);
        }
    }

    /**
     * Records a loaded state and pauses the player only when it is playing this user's session;
     * otherwise only the session state changes.
     */
    public void pauseForUser(final String userId) {
        YoutubeTracker.getInstance().reset();
        Log.TRACE(TAG, "");

        VideoSession v = this.sessions.get(userId);
        if (v == null) {
            addSession(userId);
            v = this.sessions.get(userId);
        }
        if (v != null) {
            v.state = VideoSession.STATE_LOADED;
            v.nextState = VideoSession.STATE_SEEKING;
        }
        if ((currentSession != null) && currentSession.userId.equals(userId) && (
                playerFragment != null) && (playerFragment.isPlaying())) {
            playerFragment.pause();
        }
    }

    /**
     * Records paused with closed next and never touches the player.
     */
    public void hideForUser(final String userId) {
        YoutubeTracker.getInstance().reset();

        VideoSession v = this.sessions.get(userId);
        if (v == null) {
            addSession(userId);
            v = this.sessions.get(userId);
        }
        if (v != null) {
            v.state = VideoSession.STATE_PAUSED;
            v.nextState = VideoSession.STATE_CLOSED;
        }
    }

    /**
     * With no current publisher there is nothing to close.
     */
    public void closeCurrentVideo() {
        String p = this.getPublisher();
        if (p != null) {
            closeVideoForPublisher(p);
        }
    }

    /**
     * Closes the video for its publisher. Publisher, host, connection, native state, tracker,
     * position and thumbnail are reset first. Then the fragment is removed whatever session it
     * holds, and the session is marked ended with its video cleared.
     */
    public void closeVideoForPublisher(final String publisher) {
        setPublisher(null);
        host.onYoutubeClosed();
        OncamXmppConnection.getInstance().setYtPublisherId(null);
        onUserChangedYoutubeState(publisher, 0);
        onYTPlaybackChangedState(0);
        YoutubeTracker.getInstance().reset();
        this.setPositionSeconds(0);
        removeThumbnailView();

        Log.DEBUG(TAG, "close(" + publisher + "), userID_local: " + localUserId);


        // A publisher without a session gets one here so its state can be recorded as ended.
        VideoSession v = this.sessions.get(publisher);
        if (v == null) {
            addSession(publisher);
            v = this.sessions.get(publisher);
        }
        if (v != null) {
            v.state = VideoSession.STATE_ENDED;
        }
        if (playerFragment != null) {
            Log.DEBUG(TAG, "hiding the youtube player");
            // The player is released before the fragment is removed; executePendingTransactions
            // makes the removal take effect before the reference is dropped.
            playerFragment.release();
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(playerFragment);
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();

            // DE-ALLOCATE playerFragment & currentSession
            playerFragment = null;
            currentSession = null;
        }

        // Clearing videoId lets a later load of the same video get past the "Already loaded" check
        // in loadVideoForUser.
        if (v != null) {
            v.onClosed();
            v.videoId = null;
        }

        // Only a close of the local user's own video touches publishing; the closed payload goes
        // out only if it was publishing and the call is not one-to-one.
        if ((publisher != null) && publisher.equals(localUserId)) {
            if (publishing && !host.isOneToOne()) {
                sendVideoClosedMessage();
            }
            setPublishing(false);
        }

        // With the fragment reference cleared above, this check finds no player, so the host is
        // told the player is hidden.
        if (!isPlayerVisible()) {
            Log.DEBUG(TAG, "there isn't any youtube publisher anymore");
            notifyVisibility(false);
        }
    }

    /**
     * Closes a video seen as a viewer. Unlike closeVideoForPublisher, it removes the fragment only
     * if its ready, visible session belongs to this publisher. In live one-to-one mode it always
     * clears publishing and sends a closed payload from the local user.
     */
    public void closeViewerVideo(final String publisher) {
        setPublisher(null);
        host.onYoutubeClosed();
        OncamXmppConnection.getInstance().setYtPublisherId(null);
        onUserChangedYoutubeState(publisher, 0);
        onYTPlaybackChangedState(0);
        if ((currentPublisher != null) && currentPublisher.equals(String.valueOf(publisher))) {
            YoutubeTracker.getInstance().reset();
        }
        this.setPositionSeconds(0);
        removeThumbnailView();


        Log.DEBUG(TAG, "close(" + publisher + "), userID_local: " + localUserId);

        VideoSession v = this.sessions.get(publisher);
        if (v == null) {
            addSession(publisher);
            v = this.sessions.get(publisher);
        }

        if (v != null) {
            v.state = VideoSession.STATE_ENDED;
        }
        // Any other session's player, or one not yet ready or already hidden, stays in place.
        if ((currentSession != null) && (publisher != null) && (publisher.equals(
                currentSession.userId)) && (playerFragment != null) && (playerFragment.isReady())
                && (!playerFragment.isHidden())) {
            Log.DEBUG(TAG, "hiding the youtube player");
            playerFragment.release();
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(playerFragment);
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();

            // DE-ALLOCATE playerFragment & currentSession
            playerFragment = null;
            currentSession = null;
        }

        if (v != null) {
            v.onClosed();
            v.videoId = null;
        }

        // In one-to-one live mode the local user's publishing ends whoever closed; otherwise only
        // the local user's own close does.
        if (isLiveActive()) {
            setPublishing(false);
            sendVideoClosedMessageFor(localUserId);
        } else if ((publisher != null) && publisher.equals(localUserId)) {
            if (publishing) {
                sendVideoClosedMessage();
            }
            setPublishing(false);
        }

        if (!isPlayerVisible()) {
            Log.DEBUG(TAG, "there isn't any youtube publisher anymore");
            notifyVisibility(false);
        }
    }

    /**
     * Payload telling the others that the local user's video closed; removeYtUi asks the receivers
     * to drop the player UI.
     */
    public void sendVideoClosedMessage() {
        YoutubeTracker.getInstance().reset();
        Log.DEBUG(TAG, "sending video closed xmpp");

        HashMap<String, String> map = new HashMap<>();

        map.put("PlayerState", "closed");
        map.put("VideoId", currentVideoId);
        map.put("from", localUserId);
        map.put("removeYtUi", "true");
        map.put("TimeStamp", CommonUtils.getNtpTimestampString());
        host.onYoutubeEvent(map);
    }


    /**
     * Same closed payload as sendVideoClosedMessage, but sent in the name of the given user.
     */
    public void sendVideoClosedMessageFor(final String userId) {
        YoutubeTracker.getInstance().reset();
        Log.DEBUG(TAG, "sending video closed xmpp");

        HashMap<String, String> map = new HashMap<>();

        map.put("PlayerState", "closed");
        map.put("VideoId", currentVideoId);
        map.put("removeYtUi", "true");
        map.put("from", userId);
        map.put("TimeStamp", CommonUtils.getNtpTimestampString());
        host.onYoutubeEvent(map);
    }

    /**
     * Re-announces the current state with a fresh timestamp and position. A paused player in a
     * one-to-one call sends nothing.
     */
    public void resendPlayMessages() {
        Log.DEBUG(TAG, "Resend play youtube messages with updated position and timestamps");
        HashMap<String, String> map = new HashMap<>();
        if (playerFragment != null) {
            if (!playerFragment.isPlaying() && host.isOneToOne()) {
                return;
            }
        }

        if ((playerFragment != null) && playerFragment.isPlaying()) {
            map.put("PlayerState", "playing");
        } else {
            map.put("PlayerState", "paused");
        }

        // Position in milliseconds from the fragment, converted to seconds text for SeekTime.
        String position = (playerFragment != null)
                ? CommonUtils.convertMillisToSecs(playerFragment.getPosition()) : null;
        // Without a local id, a published video or a fragment, the payload is built but not sent;
        // a null fragment from the first check ends up here too.
        if ((localUserId != null) && (currentVideoId != null) && (playerFragment != null)) {
            map.put("VideoId", currentVideoId);
            map.put("from", localUserId);
            map.put("TimeStamp", CommonUtils.getNtpTimestampString());
            map.put("SeekTime", position);

            host.onYoutubeEvent(map);
        }
    }

    /**
     * Seeks at once if this user's session is in the ready player. Otherwise stores the millis on
     * the session for onPlayerReady to use on a load. An unknown user is ignored.
     */
    public void seekUserTo(String userId, int position) {
        if ((currentSession != null) && currentSession.userId.equals(userId) && (
                playerFragment != null) && playerFragment.isReady()) {
            playerFragment.seekToMillis(position);
        } else {
            VideoSession s = this.sessions.get(userId);
            if (s != null) {
                s.seekMillis = position;
            }
        }
    }

    /**
     * Unlike seekUserTo, nothing is stored when the user's video is not in the ready player.
     */
    public void updateUserPosition(String userId, int position){
        if ((currentSession != null) && currentSession.userId.equals(userId) && (
                playerFragment != null) && playerFragment.isReady()) {
            playerFragment.setPositionForUser(position);
        }
    }

    /**
     * Reads the live position when the player holds this user's ready session, else the stored
     * seekMillis, and 0 for an unknown user.
     */
    public int getUserPosition(String userId){
        int position = 0;
        if ((currentSession != null) && currentSession.userId.equals(userId) && (
                playerFragment != null) && playerFragment.isReady()) {
            position = playerFragment.getPosition();

        } else {
            VideoSession s = this.sessions.get(userId);
            if (s != null) {
                position = s.seekMillis;
            }
        }
        return position;
    }


    /**
     * Loads a video into a user's session: marks the user as publisher, shows the container,
     * attaches the session, cues the video, and starts publishing when the local user shares it.
     */
    public void loadVideoForUser(final String videoId, final String videoTitle, final String userId,
            boolean isVideoRemote) {
        // The publisher id, native state 1 and the visible container are set before the duplicate
        // check, so they change even when the video is already loaded.
        OncamXmppConnection.getInstance().setYtPublisherId(userId);

        Log.DEBUG(TAG, "loadVideoWithId(" + videoId + ", " + videoTitle + "," + " " + userId + ")");

        onUserChangedYoutubeState(userId, 1);
        activity.findViewById(videoViewId)
                .setVisibility(View.VISIBLE);
        this.currentUserId = userId;
        this.setPublisher(userId);
        VideoSession v;
        if (this.sessions.containsKey(userId)) {
            v = this.sessions.get(userId);

            // Same video already on this session: nothing is re-cued.
            if ((v.videoId != null) && v.videoId.equals(videoId)) {
                Log.DEBUG(TAG, "Already loaded");
                // Nothing to do here
                return;
            }

        } else {
            addSession(userId);
            v = this.sessions.get(userId);
        }

        // The session exists by now, so this takes the attachTo branch of setSessionVideo.
        this.setSessionVideo(videoId, videoTitle, userId);

        // Cued rather than loaded, so playback waits for a play request.
        cueVideoForUser(userId, false);

        // A remote load, or one for another user, leaves currentVideoId, videoTitle and publishing
        // unchanged.
        if (v.userId.equals(localUserId) && !isVideoRemote) {
            Log.DEBUG(TAG, "local user");
            this.currentVideoId = videoId;
            this.videoTitle = videoTitle;
            setPublishing(true);
        } else {
            Log.DEBUG(TAG, "not local user. userId_local: " + localUserId);
        }
    }

    public void sendLoadingMessage() {
        HashMap<String, String> map = new HashMap<>();

        map.put("PlayerState", "loading");
        map.put("VideoId", currentVideoId);
        map.put("from", localUserId);
        // A zero position means the video starts now, so the plain current NTP time is sent; any
        // other position is passed to the timestamp helper.
        double position = getPositionSeconds();
        if (position == 0.0) {
            map.put("TimeStamp", CommonUtils.getNtpTimestampString());
        } else {
            map.put("TimeStamp", CommonUtils.getNtpTimestampString(position));
        }
        if (videoTitle != null) {
            // The title is XML-escaped because the payload goes out over the XMPP connection.
            map.put("VideoTitle", StringUtils.escapeForXML(videoTitle));
        }
        host.onYoutubeEvent(map);
    }

    /**
     * Cues or loads the video of the user. If the player of the current session is not ready yet
     * the user is kept and handled once the player is ready.
     */
    public void cueVideoForUser(final String userId, boolean load) {
        Log.TRACE(TAG, "");
        // With a current session but no ready player, only the user id is kept; the load flag is
        // not stored, and onPlayerReady passes that session's own loadInsteadOfCue instead.
        if (currentSession != null) {
            if ((playerFragment != null) && playerFragment.isReady()) {
                // The previous session is told it stopped (native state 0) before the new one
                // takes the player.
                currentSession.notifyStopped();
                startSessionForUser(userId, load);
            } else {
                Log.WARNING(TAG, "youTubePlayerFragment is not initialized yet, scheduling cuing for later");
                pendingUserId = userId;
            }
        } else {
            startSessionForUser(userId, load);
        }
    }

    /**
     * An unknown user only logs an error and keeps the current session; currentSession is assigned
     * even if cueOrLoad caught a failure.
     */
    private void startSessionForUser(String userId, boolean load) {
        Log.TRACE(TAG, "");
        VideoSession v = this.sessions.get(userId);
        if (v == null) {
            Log.ERROR(TAG, "null userId");
        } else {
            v.cueOrLoad(load);
            currentSession = v;
        }
    }

    /**
     * Only logs the user id.
     */
    public void privateToPublicSetPublisher(String userId) {
        UiUtils.logLn("PM : 3610 : privateToPublicSetPublisher userId=" + userId);
    }

    /**
     * For a new user the video is stored with pendingInit set and nothing is attached. For an
     * existing session the video is recorded and the session attached to the container, which also
     * triggers a layout refresh and native notice.
     */
    public void setSessionVideo(String videoId, String videoTitle, String userId) {
        VideoSession v = this.sessions.get(userId);
        if (v == null) {
            addSession(userId);
            VideoSession added = this.sessions.get(userId);
            added.videoId = videoId;
            added.videoTitle = videoTitle;
            added.pendingInit = true;
        } else {
            lastVideoId = videoId;
            v.videoId = videoId;
            v.videoTitle = videoTitle;
            v.channelId = channelId;
            v.attachTo(activity, this, channelId, videoViewId);
        }
    }


    /**
     * Internal listener to set the events of the player
     */

    private final class LoadingListener implements PlayerEventListener {
        private LoadingCallback loadStartCallback;
        private int loadCount;

        @Override
        public void onLoadingStarted() {
            UiUtils.logLn("PG: YT : " + System.currentTimeMillis() + " onLoading : ");

            // loadCount is shared by all sessions and reset in onPlayerReady, so the load-start
            // callback runs only for the first load after each ready.
            loadCount++;
            if (loadCount == 1 && loadStartCallback != null) {
                loadStartCallback.onLoadStart();
            }
        }

        @Override
        public void onVideoLoaded(String videoId) {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " onLoaded : " + videoId);
            Log.INFO(TAG, "onLoaded(): " + videoId);

            onYTPlaybackChangedState(1);
            if (listener != null) {
                listener.onVideoLoaded(videoId);
            }
        }

        @Override
        public void onVideoStarted() {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " onAdStarted ");
            onYTPlaybackChangedState(1);
        }

        @Override
        public void onLoadingFinished() {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " onVideoStarted : ");
            Log.INFO(TAG, "");

            onYTPlaybackChangedState(1);
        }

        @Override
        public void onVideoEnded() {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " onVideoEnded : ");

            Log.INFO(TAG, "");
            onYTPlaybackChangedState(0);
        }

        @Override
        public void onVideoError(String error) {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " onError : " + error);
        }

        @Override
        public void onDurationReady() {
            if (listener != null) {
                listener.onDurationReady();
            }
        }
    }

    /**
     * Updater for playback events
     */
    private final class PlaybackListener implements PlayerStateListener {

        private BufferingCallback bufferingCallback;

        @Override
        public void onBufferingChanged(boolean buffering) {
            Log.INFO(TAG, "onBuffering(): " + String.valueOf(buffering));
            // Only the end of buffering matters; it runs the callback from onPlayerReady that
            // shows a hidden player.
            if (!buffering && bufferingCallback != null) {
                bufferingCallback.onBufferingDone();
            }
        }

        @Override
        public void onPaused() {
            Log.INFO(TAG, "");

            HashMap<String, String> map = new HashMap<>();

            map.put("PlayerState", "paused");
            map.put("VideoId", currentVideoId);
            map.put("from", localUserId);
            map.put("TimeStamp", CommonUtils.getNtpTimestampString());

            // In one-to-one live mode the pause is sent whoever owns the current session.
            if (isLiveActive()) {
                host.onYoutubeEvent(map);

            } else if ((currentSession != null) && currentSession.userId.equals(localUserId)) {
                host.onYoutubeEvent(map);
            }
        }

        @Override
        public void onPlaying() {
            Log.INFO(TAG, "");
            // The view is refreshed on the UI thread before the payload is built.
            refreshLayout();

            HashMap<String, String> map = new HashMap<>();

            map.put("PlayerState", "playing");
            map.put("VideoId", currentVideoId);
            map.put("from", localUserId);
            map.put("TimeStamp", CommonUtils.getNtpTimestampString());

            if (isLiveActive()) {
                host.onYoutubeEvent(map);
               // The tracker runs only while this user is publishing.
               if (publishing) {
                  YoutubeTracker.getInstance().start();
              }

            } else if ((currentSession != null) && currentSession.userId.equals(localUserId)) {
                Log.DEBUG(TAG, "sending playing payload");
                host.onYoutubeEvent(map);
               if (publishing) {
                   YoutubeTracker.getInstance().start();
              }
            }


            // Example: seekUserTo(u, 30000) before the player is ready stores 30000; a load in
            // onPlayerReady copies it here, and the first onPlaying seeks there and zeroes it so
            // later play events do not seek again.
            if (pendingSeek != 0) {
                Log.TRACE(TAG, "seeking to millis" + pendingSeek);
                if (playerFragment != null) {
                    playerFragment.seekToMillis(pendingSeek);
                }
                pendingSeek = 0;
            }

            if (listener != null) {
                listener.onPlaying();
            }
        }

        /**
         * A time update is sent as a "seeking" payload with SeekTime converted from millis.
         */
        @Override
        public void onTimeUpdate(int millis) {
            Log.INFO(TAG, "onSeekTo(): " + String.valueOf(millis));

            HashMap<String, String> map = new HashMap<>();

            map.put("PlayerState", "seeking");
            map.put("VideoId", currentVideoId);
            map.put("from", localUserId);
            map.put("TimeStamp", CommonUtils.getNtpTimestampString());
            map.put("SeekTime", CommonUtils.convertMillisToSecs(millis));

            if (isLiveActive()) {
                host.onYoutubeEvent(map);

            } else if ((currentSession != null) && currentSession.userId.equals(
                    CommonUtils.getCurrentUserId())) {
                host.onYoutubeEvent(map);
            }
        }

        @Override
        public void onVideoStopped() {
            Log.INFO(TAG, "");
        }
    }

    interface LoadingCallback {
        void onLoadStart();
    }

    interface BufferingCallback {
        void onBufferingDone();
    }

    /**
     * Youtube session or user video
     * Keeps the id of the user, and the id of the video. Also provides callbacks from the player
     *
     */
    class VideoSession implements PlayerCallback {
        public static final int STATE_NONE = 0;
        public static final int STATE_CUED = 1;
        public static final int STATE_LOADED = 2;
        public static final int STATE_PLAYING = 3;
        public static final int STATE_PAUSED = 4;
        public static final int STATE_ENDED = 5;
        public static final int STATE_SEEKING = 6;
        public static final int STATE_CLOSED = 7;
        String channelId;
        /**
         * Bounds given to the fragment by cueOrLoad and to the thumbnail; replaced by
         * setLayoutForUser.
         */
        ViewLayouts.LayoutBounds layout;
        /**
         * Written by the play, pause, hide, close and reset paths using the STATE_ constants
         * above.
         */
        int state = STATE_NONE;
        int nextState = STATE_NONE;
        boolean muted;
        boolean needsLoad;
        /**
         * The manager's shared listeners, installed on the fragment in onPlayerReady.
         */
        LoadingListener loadCallbacks;
        PlaybackListener bufferListener;
        boolean initialized;
        boolean visible;
        public YoutubeManager manager;
        /**
         * Identifier for the user associated to the video stream
         */
        String userId;
        /**
         * Identifier for the current Youtube video
         */
        String videoId;
        String videoTitle;
        /**
         * Millis of the video to seek
         */
        private int seekMillis;
        /**
         * Null until attachTo runs; initLayout then falls back to the manager's activity.
         */
        private Activity activity;
        /**
         * View id the fragment is added into by cueOrLoad; set by attachTo.
         */
        private int containerId;
        /**
         * Set by cueOrLoad and read by onPlayerReady to choose load over cue; cleared after the
         * non-pending path uses it.
         */
        private boolean loadInsteadOfCue;
        /**
         * True when the video was set before the session existed
         */
        boolean pendingInit;

        /**
         * Runs when the player is ready. It resets the shared load count, installs the load-start
         * and buffering callbacks, and wires the listeners and title into the fragment. Then it
         * cues or loads this session's video, or hands off to a user queued in pendingUserId.
         */
        @Override
        public void onPlayerReady() {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis()
                    + " Youtubemanager : UserInfo : onInitializationSuccess ");

            loadCallbacks.loadCount = 0;

            loadCallbacks.loadStartCallback = new LoadingCallback() {
                @Override
                public void onLoadStart() {
                }
            };

            // When buffering ends a hidden fragment is shown; the transaction is committed only if
            // show was added, yet visibility is reported either way.
            bufferListener.bufferingCallback = new BufferingCallback() {
                @Override
                public void onBufferingDone() {
                    Log.TRACE(TAG, "");
                    FragmentTransaction ft = activity.getFragmentManager()
                            .beginTransaction();
                    if (playerFragment != null) {
                        if (playerFragment.isHidden()) {
                            ft.show(playerFragment);
                        }
                    }
                    if (!ft.isEmpty()) {
                        ft.commit();
                    }
                    notifyVisibility(true);
                }
            };

            if (playerFragment != null) {
                playerFragment.setLoadingListener(loadCallbacks);
                playerFragment.setPlaybackListener(bufferListener);
                playerFragment.setTitle(this.videoTitle);
            }

            Log.TRACE(TAG, "");
            // Without a pending user the video of this session is cued or loaded
            if (pendingUserId == null) {
                if (!loadInsteadOfCue) {
                    if (playerFragment != null) {
                        if (videoId != null) {
                            playerFragment.cueVideo(videoId);
                        } else {
                            android.util.Log.e(TAG, "This should not happen\n" +
                                    "Video id is null in cueVideo method");
                        }
                    }

                } else {
                    // Only loads carry the stored seek over, through pendingSeek, to the first
                    // onPlaying.
                    if (seekMillis != 0) {
                        pendingSeek = seekMillis;
                    }
                    if (playerFragment != null) {
                        if (videoId != null) {
                            playerFragment.loadVideo(videoId);
                        } else {
                            android.util.Log.e(TAG, "This should not happen\n" +
                                    "Video id is null in loadVideo method");
                        }
                    }
                }
                loadInsteadOfCue = false;
            } else {
                // The queued id is cleared before the call so that, with the player now ready,
                // cueVideoForUser starts it instead of queuing it again.
                String user = pendingUserId;
                pendingUserId = null;
                // The video of the pending user is handled now
                cueVideoForUser(user, loadInsteadOfCue);
            }

            if ((playerFragment != null) && (playerFragment.getView() != null)) {
                Log.TRACE(TAG, "showing video:" + videoId
                        + "position x:" + playerFragment.getView().getLeft()
                        + "position y:" + playerFragment.getView().getTop());
            }


        }

        /**
         * Only logs.
         */
        @Override
        public void onPlayerDestroyed() {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis()
                    + " Youtubemanager : UserInfo : onInitializationFailure ");

        }

        public void setListeners(LoadingListener callbacks, PlaybackListener bufferListener) {
            this.loadCallbacks = callbacks;
            this.bufferListener = bufferListener;
        }

        /**
         * Sets the default layout to the videos area.
         */
        public void initLayout() {
            Point size = new Point();
            size.x = 100;
            size.y = 100;
            if (this.activity != null) {
                this.activity.getWindowManager()
                        .getDefaultDisplay()
                        .getSize(size);
            } else if (YoutubeManager.this.activity != null) {
                YoutubeManager.this.activity.getWindowManager()
                        .getDefaultDisplay()
                        .getSize(size);
            }
            // The layout starts at the origin with the manager's area size at creation time; a
            // later setVideosArea does not resize existing sessions' layouts.
            layout = new ViewLayouts.LayoutBounds();
            layout.x = 0;
            layout.y = 0;
            layout.width = areaWidth;
            layout.height = areaHeight;
        }

        /**
         * Cues or loads the video of this session on the player, creating the player fragment
         * if needed.
         *
         * @param load true if the video should be loaded instead of cued
         */
        public void cueOrLoad(boolean load) {
            Log.DEBUG(TAG, "cueVideo(" + load + ")");
            try {
                loadInsteadOfCue = load;
                // If it's the first time we initialize it
                if (playerFragment == null) {
                    playerFragment = ViewLayouts.createPlayerFragment(layout);
                    onYTPlayerCreated();
                    setFillEntireParent(fillParent);
                    setVideosArea(areaWidth, areaHeight);
                }
                // One-to-one live mode shows the local view; otherwise the view is remote unless
                // this session is the current user's.
                if (isLiveActive()) {
                    playerFragment.showLocal();
                } else {
                    if (!userId.equals(CommonUtils.getCurrentUserId())) {
                        playerFragment.showRemote();
                    } else {
                        playerFragment.showLocal();
                    }
                }

                playerFragment.setBounds(layout.x, layout.y, layout.width, layout.height);
                // Native code receives currentUserId here, not this session's userId.
                onYTPlayerLayoutChanged(layout.x, layout.y, layout.width, layout.height, currentUserId);
                // setSession is posted to the UI thread after the fragment's refreshView.
                runOnPlayer(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            playerFragment.setSession(VideoSession.this);
                        } catch (Exception e) {
                            Log.DEBUG(TAG, e.getMessage());
                            e.printStackTrace();
                        }

                    }
                });

                notifyVisibility(true);

                // The fragment is added to the container once; later cues reuse it.
                if (!playerFragment.isAdded()) {
                    FragmentTransaction ft = activity.getFragmentManager()
                            .beginTransaction();
                    ft.add(containerId, playerFragment);
                    ft.commit();
                }

                notifyVisibility(true);
            } catch (Exception e) {
                Log.DEBUG(TAG, e.getMessage());
                e.printStackTrace();
                return;
            }
            onUserChangedYoutubeState(userId, 2);
        }

        /**
         * Called on the outgoing session when another user's video takes the player.
         */
        public void notifyStopped() {
            Log.TRACE(TAG, "");

            notifyVisibility(true);
            onUserChangedYoutubeState(userId, 0);
        }

        public void onClosed() {
            Log.TRACE(TAG, "");
        }

        public void onDestroyed() {
        }

        public void onFlagChanged(boolean isReady) {
        }

        public void onInfoChanged(String what, String extra) {

        }

        /**
         * Stores the activity and container that cueOrLoad uses, then refreshes the layout and
         * tells native code which video this user has.
         */
        public void attachTo(Activity activity, YoutubeManager manager, String channelId,
                int containerId) {
            Log.TRACE(TAG, "");
            this.activity = activity;
            this.containerId = containerId;
            notifyVisibility(true);
            refreshLayout();
            onUserChangedYoutubeVideo(userId, videoId);
        }

        public void refreshManager() {
            Log.TRACE(TAG, "");
            refreshLayout();
        }
    }

    public void onPlaybackInfo(String what, String video) {
    }

    /**
     * An unknown user is ignored. The new bounds reach the fragment and native code only when this
     * user owns the player (case-insensitive); otherwise they apply at that user's next cueOrLoad.
     */
    public void setLayoutForUser(int width, int height, int x, int y, String user) {
        Log.TRACE(TAG, "");

        VideoSession s = this.sessions.get(user);
        if (s != null) {
            s.layout = new ViewLayouts.LayoutBounds(x, y, width, height);
            if (this.currentUserId.equalsIgnoreCase(user)) {
                if (playerFragment != null) {
                    playerFragment.setBounds(s.layout.x, s.layout.y, s.layout.width,
                            s.layout.height);
                    onYTPlayerLayoutChanged(s.layout.x, s.layout.y, s.layout.width, s.layout.height,
                            currentUserId);
                }
                refreshLayout();
            }
        }
    }

    /**
     * Stored for new sessions and pushed to the fragment if it exists.
     */
    public void setVideosArea(int width, int height) {
        Log.DEBUG(TAG, "setVideosArea(" + width + ", " + height + ")");
        areaWidth = width;
        areaHeight = height;
        if (playerFragment != null) {
            playerFragment.setVideosArea(width, height);
        }
    }

    public int getVideosAreaWidth() {
        return areaWidth;
    }

    public int getVideosAreaHeight() {
        return areaHeight;
    }

    public void setFillEntireParent(boolean fillParent) {
        Log.DEBUG(TAG, "setFillEntireParent(" + fillParent + ")");
        this.fillParent = fillParent;
        if (playerFragment != null) {
            playerFragment.setFillParent(fillParent);
        }
    }

    /**
     * Note the argument order x, y, width, height, unlike the five-argument overload. Native code
     * is told at once; the view's size and top-left margins are set on the UI thread only once the
     * fragment view is ready. For example (10, 20, 320, 180) gives a 320×180 view offset by 10 and
     * 20.
     */
    public void setPlayerLayout(final int x, final int y, final int width, final int height) {

        if (playerFragment != null) {
            try {
                onYTPlayerLayoutChanged(x, y, width, height, currentUserId);
                // The fragment is captured so the posted runnable still works on it if
                // playerFragment is cleared before it runs.
                final YoutubePlayerFragment fragment = playerFragment;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment != null) {
                            try {
                                if (fragment.viewReady) {
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                            width, height);
                                    lp.setMargins(x, y, 0, 0);

                                    fragment.getView()
                                            .setLayoutParams(lp);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void refreshLayout() {
        Log.TRACE(TAG, "");
        runOnPlayer(null);
    }

    /**
     * Posts a refreshView of the current fragment and then rn to the UI thread. Without a fragment
     * nothing is posted and rn is dropped; failures in the runnable are only printed.
     */
    private void runOnPlayer(Runnable rn) {
        Log.TRACE(TAG, "");
        if (playerFragment != null) {
            try {
                final YoutubePlayerFragment fragment = playerFragment;
                final Runnable r = rn;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment != null) {
                            try {
                                fragment.refreshView();
                                // If passed by parameter we execute it
                                if (r != null) {
                                    r.run();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pending transactions are executed first so isAdded and isHidden reflect adds and removes
     * already committed.
     */
    private boolean isPlayerVisible() {
        activity.getFragmentManager()
                .executePendingTransactions();
        boolean isPlayerVisible = playerFragment != null && playerFragment.isAdded() && !playerFragment
                .isHidden();
        if (isPlayerVisible) {
            Log.DEBUG(TAG, "the youtube player is visible");
        } else {
            Log.DEBUG(TAG,
                    "there isn't any visible youtube thumbnail nor youtube player");
        }
        return isPlayerVisible;
    }

    /**
     * The host hears every change of the publishing flag.
     */
    private void setPublishing(boolean publishing) {
        Log.DEBUG(TAG, "onPublishingChange(" + publishing + ")");
        // The host screen hears every change, as it hears every message and visibility change.
        this.publishing = publishing;
        host.setYoutubePublishing(publishing);
    }

    private void notifyVisibility(boolean isVisible) {

        Log.DEBUG(TAG, "onVisibilityChange(" + isVisible + ")");
        host.setYoutubeVisible(isVisible);
    }

    public static void logStaticTap(String location) {
        android.util.Log.i(TAG, "   J A V A     StaticOnTapYTThumbnail " + location);
    }

    private void applyLayoutForUser(final int x, final int y, final int width, final int height,
            final String user) {
        try {

            final YoutubePlayerFragment fragment = playerFragment;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null) {
                        try {
                            VideoSession s = sessions.get(user);
                            if (s != null) {
                                s.layout = new ViewLayouts.LayoutBounds(x, y, width, height);
                                if (currentUserId.equalsIgnoreCase(user)) {
                                    if (fragment != null) {
                                        fragment.setBounds(s.layout.x, s.layout.y, s.layout.width,
                                                s.layout.height);
                                    }
                                }

                                if (fragment.viewReady) {
                                    fragment.setBounds(x, y, width, height);

                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                            width,
                                            height);
                                    lp.setMargins(x, y, 0, 0);

                                    fragment.getView()
                                            .setLayoutParams(lp);
                                    fragment.getView()
                                            .invalidate();

                                    android.util.Log.d(TAG, "   J A V A     layout = [x = " + x
                                            + ", y = " + y + ", w = " + width
                                            + ", height = " + height + "]");
                                }
                                // We refresh the view
                                fragment.refreshView();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logStaticLayout(String location, int x, int y, int w, int h) {
        android.util.Log.d(TAG, "   J A V A     StaticLayoutYoutubePlayer " + location);
    }

    /**
     * The screen that shows the player: it publishes the manager's YouTube payloads and hears
     * publishing, visibility and close changes. OncamGoLive by default (createHost).
     */
    public interface Host {
        void onYoutubeEvent(HashMap<String, String> event);

        void setYoutubePublishing(boolean publishing);

        void setYoutubeVisible(boolean visible);

        boolean isOneToOne();

        void onYoutubeClosed();
    }

    /** How videos are shared in the call (the legacy call screen's name for PeerMode). */
    public enum ShareMode {
        ONETOONE,
        GROUPSINGLE,
        GROUPMULTI
    }

    /** The v5 call screen as host; a manager for another screen overrides this. */
    protected Host createHost(final Activity activity) {
        final OncamGoLive live = (OncamGoLive) activity;
        return new Host() {
            @Override
            public void onYoutubeEvent(HashMap<String, String> event) {
                live.onYoutubeEvent(event);
            }

            @Override
            public void setYoutubePublishing(boolean publishing) {
                live.setYoutubePublishing(publishing);
            }

            @Override
            public void setYoutubeVisible(boolean visible) {
                live.setYoutubeVisible(visible);
            }

            @Override
            public boolean isOneToOne() {
                return live.isOneToOne();
            }

            @Override
            public void onYoutubeClosed() {
                if (OncamVideoTileManager.getCurrentInstance() != null) {
                    OncamVideoTileManager.getCurrentInstance().closeYouTube();
                }
            }
        };
    }

    /** The manager created for activity, or null. */
    public static YoutubeManager forActivity(Activity activity) {
        synchronized (MANAGERS) {
            java.lang.ref.WeakReference<YoutubeManager> ref = MANAGERS.get(activity);
            return ref != null ? ref.get() : null;
        }
    }

    public void setShareMode(ShareMode shareMode) {
        setMode(PeerMode.valueOf(shareMode.name()));
    }

    public String getCurrentPublisher() {
        return currentPublisher;
    }

    public boolean isPublishing() {
        return publishing;
    }

    /**
     * Stored only for getStartTime; setTimestamp is the same setter.
     */
    public void setStartTimestamp(double timestamp) {
        this.startTimestamp = timestamp;
    }

    public void setTimestamp(double timestamp) {
        setStartTimestamp(timestamp);
    }

    /** NTP seconds at which the current video was started. */
    public double getStartTime() {
        return startTimestamp;
    }

    /** Loads videoId for userId's session; remote: another user shares it. */
    public void loadVideo(String videoId, String videoTitle, String userId, boolean remote) {
        loadVideoForUser(videoId, videoTitle, userId, remote);
    }

    /** The local user's video, announced as videoUrl. */
    public void setVideo(String videoId, String videoTitle, String videoUrl, boolean remote) {
        loadVideoForUser(videoId, videoTitle, localUserId != null ? localUserId : CommonUtils.getCurrentUserId(), remote);
    }

    /** Closes userId's video: as its publisher for the local user, as a viewer otherwise. */
    public void closeVideo(String userId) {
        if (userId != null && userId.equals(localUserId)) {
            closeVideoForPublisher(userId);
        } else {
            closeViewerVideo(userId);
        }
    }

    public void closePlayer(String userId) {
        closeVideo(userId);
    }

    /** The local user stops sharing: the video closes and the others are told. */
    public void stopPublishing(String userId) {
        closeVideoForPublisher(userId);
    }

    /** Closes whatever video shows and forgets every session (leaving the call). */
    public void stopAll() {
        YoutubeTracker.getInstance().reset();
        // The current publisher is preferred; failing that, the user of the session in the player.
        String user = currentPublisher != null ? currentPublisher : (currentSession != null ? currentSession.userId : null);
        if (user != null) {
            closeVideoForPublisher(user);
        }
        for (VideoSession s : sessions.values()) {
            releaseSession(s);
        }
        clearSessions();
        currentSession = null;
        pendingUserId = null;
        pendingSeek = 0;
    }

    /** publisher no longer shares its video here (another publisher takes over). */
    public void detachPublisher(String publisher) {
        if (publisher == null) return;
        VideoSession v = sessions.get(publisher);
        if (v != null) {
            v.notifyStopped();
            v.state = VideoSession.STATE_CLOSED;
            v.videoId = null;
        }
        if (publisher.equals(currentPublisher)) setPublisher(null);
    }

    /** publisher now shares the video shown here. */
    public void attachPublisher(String publisher) {
        addSession(publisher);
        setPublisher(publisher);
        OncamXmppConnection.getInstance().setYtPublisherId(publisher);
    }

    public void releasePlayer(String userId) {
        detachPublisher(userId);
    }

    public int getPosition(String userId) {
        return getUserPosition(userId);
    }

    public int getCurrentTimeMillis(String userId) {
        return getUserPosition(userId);
    }

    public void seek(String userId, int millis) {
        seekUserTo(userId, millis);
    }

    public void seekTo(String userId, int millis) {
        seekUserTo(userId, millis);
    }

    /** Follows userId's position when this player drifted from it. */
    public void syncPosition(String userId, int millis) {
        updateUserPosition(userId, millis);
    }

    /**
     * Forwards to updateUserPosition, so nothing is stored when the user's video is not in the
     * ready player.
     */
    public void scheduleSeek(String userId, int millis) {
        syncPosition(userId, millis);
    }

    public void play(String userId) {
        playForUser(userId);
    }

    public void play() {
        if (playerFragment != null) playerFragment.play();
    }

    public void pause(String userId) {
        pauseForUser(userId);
    }

    public void pause() {
        pauseVideo();
    }

    public void setPaused(boolean paused) {
        if (paused) pauseVideo();
        else resumeVideo();
    }

    /** Plays the session that holds videoId. */
    public void playVideo(String videoId) {
        VideoSession s = sessionOfVideo(videoId);
        if (s != null) playForUser(s.userId);
    }

    public void seekVideo(String videoId, int millis) {
        VideoSession s = sessionOfVideo(videoId);
        if (s != null) seekUserTo(s.userId, millis);
    }

    /**
     * The current session wins. Otherwise the first match in HashMap order is returned, which is
     * unspecified when two sessions hold the same video.
     */
    private VideoSession sessionOfVideo(String videoId) {
        if (videoId == null) return null;
        if (currentSession != null && videoId.equals(currentSession.videoId)) return currentSession;
        for (VideoSession s : sessions.values()) {
            if (videoId.equals(s.videoId)) return s;
        }
        return null;
    }

    /** The video in the player, or null. */
    public com.ixlavio.global.Youtube.YoutubeVideoInfo getCurrentVideo() {
        VideoSession s = currentSession;
        if (s == null || s.videoId == null) return null;
        com.ixlavio.global.Youtube.YoutubeVideoInfo info = new com.ixlavio.global.Youtube.YoutubeVideoInfo();
        info.setVideoId(s.videoId);
        info.setTitle(s.videoTitle);
        info.setFrom(s.userId);
        info.setSeekTime(CommonUtils.convertMillisToSecs(getUserPosition(s.userId)));
        info.setPlayerState(playerFragment != null && playerFragment.isPlaying() ? "playing" : "paused");
        return info;
    }

    public void setSessionId(String userId) {
        setCurrentUserId(userId);
    }

    /** The local user's id (otherwise the first session added). */
    public void setCurrentUserId(String userId) {
        if (userId == null) return;
        localUserId = userId;
        firstUser = false;
    }

    /** The user whose video the player shows. */
    public String getCurrentPlayerId() {
        return currentUserId;
    }

    /**
     * Null becomes "" so the equalsIgnoreCase comparisons stay null-free.
     */
    public void setCurrentPlayerId(String userId) {
        currentUserId = userId == null ? "" : userId;
    }

    /** Forgets userId's playback state (position and pending states). */
    public void resetForUser(String userId) {
        VideoSession s = sessions.get(userId);
        if (s != null) {
            s.state = VideoSession.STATE_NONE;
            s.nextState = VideoSession.STATE_NONE;
            s.seekMillis = 0;
        }
    }

    public void releaseUser(String userId) {
        removeSession(userId);
    }

    public void setVideoSize(int width, int height) {
        setVideosArea(width, height);
    }

    public void setPlayerSize(int width, int height) {
        setVideosArea(width, height);
        refreshLayout();
    }

    public void updateLayout() {
        refreshLayout();
    }

    /** Places userId's player at (x, y) with the given size. */
    public void setPlayerLayout(int width, int height, int x, int y, String userId) {
        addSession(userId);
        setLayoutForUser(width, height, x, y, userId);
    }

    /** Lays out userId's player and makes it the player's user (start then plays its video). */
    public void configure(int width, int height, int x, int y, String userId) {
        setPlayerLayout(width, height, x, y, userId);
        setCurrentPlayerId(userId);
    }

    /** Plays the configured user's video. */
    public void start() {
        VideoSession s = sessions.get(currentUserId);
        if (s != null && s.videoId != null) cueVideoForUser(s.userId, true);
    }

    public YoutubePlayerFragment getPlayer() {
        return playerFragment;
    }

    public YoutubePlayerFragment getFragment() {
        return playerFragment;
    }

    /** Width left for the call's videos while the player shows. */
    public int getRenderWidth() {
        return areaWidth;
    }

    public int getRenderHeight() {
        return areaHeight;
    }

    /**
     * A thumbnail of the current video for the player's place, added to the videos container on
     * first request; null without a current video.
     */
    public com.ixlavio.global.Youtube.ui.ThumbnailView getThumbnailView() {
        if (thumbnailView == null && currentSession != null && currentSession.videoId != null) {
            ViewLayouts.LayoutBounds b = currentSession.layout != null ? currentSession.layout : new ViewLayouts.LayoutBounds();
            thumbnailView = com.ixlavio.global.Youtube.ThumbnailFactory.createThumbnailView(
                    new com.ixlavio.global.Youtube.ThumbnailFactory.ThumbnailParams(b.x, b.y, b.width, b.height));
            thumbnailView.setVideoId(currentSession.videoId);
            activity.getFragmentManager().beginTransaction().add(videoViewId, thumbnailView).commitAllowingStateLoss();
        }
        return thumbnailView;
    }

    /**
     * The removal is committed allowing state loss, so it also runs after the activity has saved
     * its state.
     */
    private void removeThumbnailView() {
        if (thumbnailView != null) {
            activity.getFragmentManager().beginTransaction().remove(thumbnailView).commitAllowingStateLoss();
            thumbnailView = null;
        }
    }

    /**
     * Implemented in native code through JNI; this class passes 1 on load, 2 after a successful
     * cueOrLoad, and 0 on stop or close.
     */
    public native void onUserChangedYoutubeState(String userId, int state);

    public native void onUserChangedYoutubeVideo(String userId, String videoId);

    public native void onYTManagerCreated();

    /**
     * Receives 1 from load, start and finish events and 0 from the end of a video or a close.
     */
    public native void onYTPlaybackChangedState(int state);

    public native void onYTPlayerCreated();

    public native void onYTPlayerLayoutChanged(int x, int y, int width, int height, String userId);

}
