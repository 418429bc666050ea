/*
 * Runs a live call screen and keeps shared YouTube playback in step with other participants. The
 * join, info and update requests each pick a call id, preferring callId over fallbackCallId, and
 * pass it with the call type and the shared renderer and listener to the chat fragment.
 * processYoutubePayload parses one XML payload, drops stale or self-sent messages, and turns its
 * player state into load, play, pause, seek or close calls on youtubeManager. audioPlaybackReady
 * links joinCall to the payload handler: a host joining an existing call sets it, and the first
 * payload carrying a player state clears it. The button and layout methods rearrange controls when
 * YouTube is enabled or disabled.
 */
package com.ixlavio.global.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.YoutubeVideoInfo;
import com.ixlavio.global.Youtube.ui.YoutubeSearchController;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.ui.controls.BottomBarView;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.v4.components.ChatterRenderer;
import com.ixlavio.global.ui.v4.components.ComponentConstants;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Registers itself as the click, touch, bitmap, result, landscape and GL error listener, so those
 * callbacks all run through this one activity instance.
 */
public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback,
        ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {
    /*
     * Debug TAGS
     */
    static final String TAG = OncamLiveChat.class.getSimpleName();
    /**
     * Payloads whose TimeStamp is below this value and that carry no Server attribute are
     * discarded as stale. At its starting value of 0.0, every non-negative timestamp passes that
     * check.
     */
    private double initialTimestamp = 0.0;
    GiftHandler giftHandler;
    /*
     * Views
     */
    private TextView callDescriptionText;

    /*
     * Local variables
     */
    private static final int RETRY_DELAY_MS = 200;
    private static final int DELAY_SECONDS = 5;
    private ComponentConstants chatComponents = new ComponentConstants();
    
    public static String lastCallId;
    public static String lastCallType;
    public static int lastCallFlags;
    
    /**
     * Keyed by the payload's from value rather than by video id, and only filled by "loadNew"
     * payloads. The put and the lastMessageText update share one synchronized block, so both
     * always name the same sender.
     */
    private Map<String,YoutubeVideoInfo> youtubeItemsByVideoId = Collections.synchronizedMap(new HashMap<String, YoutubeVideoInfo>());
    private String lastMessageText = "";
    /**
     * Passed to the chat fragment on join and consumed once by processYoutubePayload; see joinCall
     * and the check inside the payload handler.
     */
    private boolean audioPlaybackReady = false;
    public boolean isPpvCall = false;
    private BottomBarView bottomBarView = null;
    private YoutubeSearchController youtubeOverlay = null;
    private boolean autoJoined = false;
    private boolean isAutoEndedByConflict = false;
    private boolean chatPaused = false;
    private boolean chatEnabled = true;
    public boolean followOverlayVisible = false;
    public CallControls callControls = null;
    /**
     * "-1" marks that no id is known; the request methods then fall back to fallbackCallId, which
     * uses the same marker.
     */
    public String callId = "-1";
    private String fallbackCallId = "-1";
    public boolean isPublicCall = false;
    public boolean isGroupCall2 = false;
    public boolean chatOpen = false;
    public boolean isCallToSelected = false;
    public boolean isFullScreen = false;
    private int videosAreaHeight = 0;

    public RelativeLayout mainLayout = null;
    private TextView titleText = null;
    private TextView subtitleText = null;
    private LinearLayout controlsLayout2 = null;
    private Button cameraButton = null;
    private Button inviteLeftButton = null;
    public Button forwardButton = null;
    private Button flipCameraButton = null;

    private Button youtubeButton = null;
    private Button flagLeftButton = null;
    private Button addContactButton = null;
    private Button videoButton = null;
    private Button incomingVideoButton = null;

    private Button closeButton = null;


    private TextView countdownText = null;


    private boolean hasPendingCall = false;
    private ChatBarFragment chatFragment;
    private YoutubeManager youtubeManager;

    private ChatterRenderer chatterRenderer = new ChatterRenderer();
    private ChatMessageListener callListener = new ChatMessageListener();
    public String currentVideoId = null;
    private String sessionId;
    private boolean playbackActive = false;

    private boolean youtubeEnabled = false;
    private boolean isModerator = false;



    /**
     * Reacts only to the one action string checked below; every other action is just traced and
     * leaves firstAudioFrameArrived unchanged.
     */
    private class FirstAudioFrameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "onReceive action: " + intent.getAction());
            if (intent.getAction().equals("first_audio_playback_frame_arrived")) {
                Log.DEBUG(TAG, "First audio playback frame arrived");
                OncamLiveChat.this.firstAudioFrameArrived = true;
            }
        }
    }
    
    /**
     * Acts only when the box becomes checked, and only for the forwardcall control while the
     * forward layout isn't visible yet. The box is disabled first, so it can't be toggled again
     * while the forward flow runs. The "firstForwardCall" preference defaults to true, so the
     * explanatory dialog appears until that preference is changed; after that, forwarding is
     * enabled directly.
     */
    class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

            if (isChecked) {
                checkBox.setEnabled(false);
                if (com.ixlavio.global.R.id.forwardcall == checkBox.getId()) {
                    if (forwardCallLayout.getVisibility() != RelativeLayout.VISIBLE) {
                        Log.INFO(TAG, "Forward call button clicked");
                        showChatControls();
                        boolean first = preferences.getBoolean("firstForwardCall", true);
                        if (first) {
                            showFirstForwardCallDialog();
                        } else {
                           enableForwardCall();
                        }
                    }
                }
            }
        }
    };

    /**
     * Resolves the call id in order: callId unless null or "-1", else fallbackCallId under the
     * same test, else "-1". For example, callId "-1" with fallbackCallId "42" joins "42". A
     * pending call rejoins the chat room before the new join request goes out.
     */
    public void joinCall() {
        Log.TRACE(TAG, "");
        String cid = "-1";
        if(callId != null && !callId.equals("-1")) {
            cid = callId;
        } else if(fallbackCallId != null && !fallbackCallId.equals("-1")){
            cid = fallbackCallId;
        }
        if (hasPendingCall) {
            rejoinChatRoom();
        }
        // Only a host arriving through the "isJoiningCall" extra gets the flag set, so that the
        // first player-state payload can restart that host's own video.
        if(isHostCall() && getIntent().getBooleanExtra("isJoiningCall", false)){
            audioPlaybackReady = true;
        }
        chatFragment.joinCall(cid, getHostUserId(), UiUtils.getCallType(isPublicCall, isGroupCall2, isPpvCall, chatOpen, isCallToSelected), audioPlaybackReady, chatterRenderer,
                callListener);
    }

    /**
     * Uses the same id fallback as joinCall but requests call info, without rejoining and without
     * the audio flag.
     */
    public void requestCallInfo() {
        Log.TRACE(TAG, "");
        String cid = "-1";
        if(callId != null && !callId.equals("-1")) {
            cid = callId;
        } else if(fallbackCallId != null && !fallbackCallId.equals("-1")){
            cid = fallbackCallId;
        }
        chatFragment.requestCallInfo(cid, getHostUserId(), UiUtils.getCallType(isPublicCall, isGroupCall2, isPpvCall, chatOpen, isCallToSelected), chatterRenderer,
                callListener);
    }

    /**
     * Same id fallback again; only the fragment method differs, asking for a call update.
     */
    public void requestCallUpdate() {
        Log.TRACE(TAG, "");
        String cid = "-1";
        if(callId != null && !callId.equals("-1")) {
            cid = callId;
        }else if(fallbackCallId != null && !fallbackCallId.equals("-1")){
            cid = fallbackCallId;
        }
        chatFragment.requestCallUpdate(cid, getHostUserId(), UiUtils.getCallType(isPublicCall, isGroupCall2, isPpvCall, chatOpen, isCallToSelected), chatterRenderer,
                callListener);
    }

    /**
     * Direct calls switch playback on and size the player before loading. Other calls switch
     * playback off and load into the default layout. The playbackActive checks keep
     * setPlaybackActive from running when the state wouldn't change.
     */
    private void loadYoutubeVideo(String videoId, String currentTimeStamp, String title) {
        if (isDirectCall()) {

            if(!playbackActive){
                setPlaybackActive(true);
            }

            youtubeManager.setPlayerLayout(900, 500, 100, 0, currentTimeStamp);

        } else {
            if (playbackActive) {
                setPlaybackActive(false);
            }
        }
        youtubeManager.loadVideo(videoId, title, currentTimeStamp, true);
        // A blank or null title falls back to updateTitle, so the header never shows an empty
        // video title.
        if(title != null && title.trim().length()!=0){
            setTitleText(title);
        } else {
            updateTitle();
        }
    }

    private void refreshChatFragment() {
        Log.TRACE(TAG, "");
        chatFragment.refresh();
    }

    /**
     * Ignored when the activity is finishing or when the text has no "<payload" marker. Otherwise
     * every routing decision below rests on the attributes of a single tag.
     */
    private void processYoutubePayload(String payloadInfo) {
        UiUtils.logLn("PG: XML: "+payloadInfo);
        if(!isFinishing()){
            if (payloadInfo != null && payloadInfo.contains("<payload")) {

                String from = null;
                String playerState = null;
                String videoId = null;
                String seekTime = null;

                String xmppMessagesentTime = null;
                String title = "";
                String user = null;
                try {
                    // Attributes are looked up with an empty namespace. If parsing throws, the
                    // values read so far are kept and processing goes on with them; title stays ""
                    // only when no start tag was reached.
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(payloadInfo));
                    int eventType = xpp.getEventType();
                    // only the attributes of the first start tag are read
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            from = xpp.getAttributeValue("", "from");
                            playerState = xpp.getAttributeValue("", "PlayerState");
                            videoId = xpp.getAttributeValue("", "VideoId");
                            seekTime = xpp.getAttributeValue("", "SeekTime");
                            title = xpp.getAttributeValue("", "VideoTitle");
                            xmppMessagesentTime = xpp.getAttributeValue("", "TimeStamp");
                            user = xpp.getAttributeValue("", "Server");
                            break;
                        }
                        eventType = xpp.next();
                    }
                } catch (Exception e) {
                    Log.ERROR(TAG, "Error parsing payload tag");
                    e.printStackTrace();
                }

                //log all the values found in xml payload data
                Log.DEBUG(TAG, "Server value: " + user + ", TimeStamp value: " + xmppMessagesentTime + ", VideoId value: " + videoId + ", from value: " + from + ", PlayerState value: " + playerState + ", VideoTitle value: " + title);

                // This default stays in place when TimeStamp is missing or can't be parsed. It
                // then feeds both the staleness check and the newStartTime comparison below.
                double xmppMessageTimeStampDouble = 9.9999999999E09;
                if (xmppMessagesentTime != null) {
                    try {
                        xmppMessageTimeStampDouble = Double.parseDouble(xmppMessagesentTime);
                    } catch (Exception e) {
                        Log.ERROR(TAG, "cant parse timestamp into double");
                        e.printStackTrace();
                    }
                }

                Log.DEBUG(TAG, "remote timestamp: " + xmppMessageTimeStampDouble + ", initial timestamp: " + initialTimestamp);

                // A payload is dropped only when both conditions hold, so any payload with a
                // Server value always passes. Example: with initialTimestamp 100.0, TimeStamp "50"
                // and no Server, the payload is ignored; the same payload with Server "loadNew" is
                // processed. A TimeStamp of "NaN" fails the >= test and counts as old.
                if (!(xmppMessageTimeStampDouble >= initialTimestamp) && CommonUtils.isEmptyString(user)) {
                    Log.WARNING(TAG, "This payload message is related to previous calls, so ignoring it.");
                } else {
                    Log.DEBUG(TAG, "This payload message is correctly related to this call.");
                    if (!CommonUtils.isEmptyString(playerState)) {


                        // The flag is cleared by the first payload with a player state, whatever
                        // its sender. Only when that payload comes from the current user does it
                        // restart the video and return; any other sender falls through to normal
                        // handling.
                        if (audioPlaybackReady) {
                            audioPlaybackReady = false;
                            if (from != null && from.equals(CommonUtils.getCurrentUserId())) {
                                startYoutubeVideo(videoId, playerState, seekTime);
                                return;
                            }
                        }


                        //ignore messages published to us by ourself
                        if ((from != null) && from.equals(CommonUtils.getCurrentUserId())) {
                            Log.DEBUG(TAG, "This payload message is published by ourselves, so ignoring it.");
                        } else {
                            String currentId = null;
                            UiUtils.logLn("PG: 2500: Pubsub: "+payloadInfo);
                            // This branch decides between senders when a player already exists. A
                            // "loading" payload from a sender other than the current player's
                            // owner replaces it only if it is newer. Start times are compared in
                            // whole milliseconds: 10.5 s becomes 10500 and 12.0 s becomes 12000,
                            // so the second one wins. Older loads from another sender are dropped
                            // by the return.
                            if (youtubeManager !=null && youtubeManager.getPlayer() != null) {
                                currentId = youtubeManager.getCurrentPlayerId();
                                long currentStartTime = (long) (youtubeManager.getStartTime() * 1000.0D);
                                long newStartTime = (long) (xmppMessageTimeStampDouble * 1000.0D);

                                if (currentId != null && !currentId.equals(from)) {
                                    if (playerState.contains("loading")) {
                                        UiUtils.logLn("PG: 2500: loading new video : " +from+" : "+videoId);
                                        if (newStartTime > currentStartTime) {
                                            UiUtils.logLn("PG: 2500: loading new video : " +from+" : "+videoId);
                                            youtubeManager.releasePlayer(currentId);
                                            youtubeManager.setCurrentPlayerId(from);
                                            if(isDirectCall())addContactButton.setVisibility(View.VISIBLE);

                                            loadYoutubeVideo(videoId, from, title);
                                        }
                                        return;
                                    }
                                }

                            }

                            // "loadNew" in the Server attribute is checked before the plain
                            // loading case. Its "closed" state closes that sender's player. Any
                            // other state stores the video info and loads it, provided videoId is
                            // non-blank and not the literal text "null".
                            if (user != null && user.equalsIgnoreCase("loadNew")){


                                if (playerState != null && playerState.equals("closed")) {
                                    if (youtubeManager != null && youtubeManager.getPlayer() != null) {
                                        youtubeManager.closePlayer(from);
                                    }
                                } else if (videoId != null && videoId.trim().length() != 0 && !videoId.trim().equalsIgnoreCase("null")) {

                                    YoutubeVideoInfo youtubeVideoInfo  = new YoutubeVideoInfo();
                                    youtubeVideoInfo.setServer(user);
                                    youtubeVideoInfo.setVideoId(videoId);
                                    youtubeVideoInfo.setFrom(from);
                                    youtubeVideoInfo.setTitle(title);
                                    youtubeVideoInfo.setSeekTime(seekTime);
                                    youtubeVideoInfo.setPlayerState(playerState);

                                    synchronized(youtubeItemsByVideoId) {
                                        youtubeItemsByVideoId.put(from, youtubeVideoInfo);
                                        lastMessageText = from;
                                    }

                                    if(isDirectCall())addContactButton.setVisibility(View.VISIBLE);
                                    loadYoutubeVideo(videoId, from, title);
                                }
                            } else  if (playerState.contains("loading") && videoId != null && videoId.trim().length() != 0) {
                                if (videoId != null && videoId.trim().length() != 0 && !videoId.trim().equalsIgnoreCase("null")) {
                                    if(isDirectCall())addContactButton.setVisibility(View.VISIBLE);
                                    loadYoutubeVideo(videoId, from, title);
                                }
                            } else if (youtubeManager.getPlayer() != null && youtubeManager.getPlayer().isInitialized()) {

                                if (playerState.contains("playing") && videoId != null && videoId.trim().length() != 0) {

                                    if (isDirectCall()) {
                                        if(currentId !=null)from = currentId;
                                    }
                                    // A seek time of "0" or "0.0" just resumes play. Otherwise a
                                    // seek is forced only on large drift: more than 5000 ms ahead
                                    // or more than 15000 ms behind. Example: at 60000 ms, a target
                                    // of 63000 is scheduled; targets of 70000 and 40000 seek right
                                    // away.
                                    if (seekTime != null && seekTime.trim().length() != 0 && !seekTime.equalsIgnoreCase("0") && !seekTime.equalsIgnoreCase("0.0")) {
                                        int newTime = CommonUtils.convertSecsToMillis(seekTime);
                                        int currentTime = youtubeManager.getCurrentTimeMillis(from);
                                        //seek only when appropriate
                                        if(currentTime!=0 && ((newTime-currentTime>5000||(newTime-currentTime<-15000)))) {
                                            youtubeManager.seekTo(from, newTime);
                                            youtubeManager.play(from);
                                        } else if(currentTime==0){ //when playback is just started
                                            youtubeManager.play(from);
                                            youtubeManager.seekTo(from, newTime);
                                        } else {
                                            youtubeManager.scheduleSeek(from, newTime);
                                        }
                                    } else {
                                        youtubeManager.play(from);
                                    }
                                } else if (playerState.contains("paused")) {

                                    String targetId = from;
                                    if (isDirectCall()) {
                                        if(currentId !=null)targetId = currentId;
                                    }
                                    youtubeManager.pause(targetId);
                                } else if (playerState.contains("closed")) {
                                    UiUtils.logLn("PG: 3026: OncamLiveChat: ProcessYTPayload: from: "+from);
                                    if (isDirectCall()) {
                                        if(currentId !=null)from = currentId;

                                    }
                                    // In direct calls a moderator closes the player keyed by
                                    // sessionId, and other users close it by sender or currentId.
                                    // In every case the title is cleared afterwards.
                                    if(isDirectCall()){

                                        if(isModerator){

                                            youtubeManager.closePlayer(sessionId);

                                        } else {
                                            youtubeManager.closePlayer(from);
                                        }


                                    } else {
                                        youtubeManager.closePlayer(from);
                                    }
                                    setTitleText("");

                                } else if (playerState.contains("seeking")) {
                                    String targetId = from;
                                    if (isDirectCall()) {
                                        if(currentId !=null)targetId = currentId;
                                    }
                                    // This branch doesn't check seekTime, so a missing or
                                    // non-numeric value can make the conversion fail. Any
                                    // exception from it is printed and the payload is dropped.
                                    try{
                                        youtubeManager.seekTo(targetId,CommonUtils.convertSecsToMillis(seekTime));
                                    } catch(Exception ex){
                                        CommonUtils.printStackTrace(ex);
                                    }
                                }
                            } else {
                                android.util.Log.v("", "PG: Player not initialized");
                            }
                        }
                    } else {
                        Log.ERROR(TAG, "no player state found in the payload");
                    }
                }
            }
        }
    }
    
    /**
     * Checks only currentVideoId; callId and fallbackCallId play no part in the result.
     */
    public boolean hasCallId() {
        return !CommonUtils.isEmptyString(currentVideoId);
    }

    /**
     * Forward and close are always shown. When YouTube is enabled, the lines after the direct-call
     * block again hide the youtube and incoming buttons, make the flag invisible and show the
     * second controls row. Of that block, only the host flip-camera change survives. When it is
     * disabled, each left button takes the opposite visibility of its partner: youtube against
     * camera, incoming against video, flag and flip against invite. Group and other non-direct
     * calls then hide all three.
     */
    private void updateYoutubeButtons(){
        boolean isYoutubeVisible = youtubeEnabled;
        Log.DEBUG(TAG, "isYoutubeVisible ? "+isYoutubeVisible);
        forwardButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        if(isYoutubeVisible){

            if(isDirectCall()){
                youtubeButton.setVisibility(View.GONE);
                incomingVideoButton.setVisibility(View.GONE);
                flagLeftButton.setVisibility(View.VISIBLE);

            if(isHostCall()){
                flipCameraButton.setVisibility(View.VISIBLE);
            }
            }

            youtubeButton.setVisibility(View.GONE);
            incomingVideoButton.setVisibility(View.GONE);
            flagLeftButton.setVisibility(View.INVISIBLE);
            controlsLayout2.setVisibility(View.VISIBLE);
            setBottomBarState2(true, false);
        } else {

            if(!isDirectCall()){
                controlsLayout2.setVisibility(View.VISIBLE);
            }
            youtubeButton.setVisibility(cameraButton.getVisibility()== View.VISIBLE ? View.GONE:View.VISIBLE);
            incomingVideoButton.setVisibility(videoButton.getVisibility()== View.VISIBLE ? View.GONE : View.VISIBLE);

           if(isHostCall()){
               flipCameraButton.setVisibility(inviteLeftButton.getVisibility()== View.VISIBLE ? View.GONE : View.VISIBLE);
            }
            flagLeftButton.setVisibility(inviteLeftButton.getVisibility()== View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

            if(!isDirectCall()){
                youtubeButton.setVisibility(View.GONE);
                incomingVideoButton.setVisibility(View.GONE);
                flagLeftButton.setVisibility(View.GONE);
            }

               titleText.setVisibility(View.VISIBLE);
               subtitleText.setVisibility(View.VISIBLE);
               callDescriptionText.setVisibility(View.VISIBLE);
            setBottomBarState2(false, false);
        }
    }

    /**
     * Does nothing while the follow overlay is shown, apart from logging. Otherwise chat controls
     * are shown first, then the YouTube-specific or normal arrangement is applied.
     */
    private void handleYoutubeVisibilityChange() {

        if(followOverlayVisible){
            Log.DEBUG(TAG, "incoming or outgoing screen active");
        } else {
            showChatControls();
            if(youtubeEnabled){
                Log.DEBUG(TAG, "moving or hidding anything that could cover youtube player, to act in accordance with youtube ToS");


                int bottomMargin = 0;


                // Non-direct calls leave full screen through setGridState2 before the buttons
                // update, so updateYoutubeButtons works on the grid layout.
                if(isDirectCall()){
                    bottomMargin = Math.round(videosAreaHeight/2f);
                } else {
                    if(isFullScreen) setGridState2(true, true);
                    updateYoutubeButtons();
                   bottomMargin = getResources().getDimensionPixelSize(com.ixlavio.global.R.dimen.dimen_170dp);
                }

                // Countdown, call controls and both bars are hidden or collapsed while the player
                // is visible. Selecting -1 clears the current selection in both bars.
                countdownText.setVisibility(View.GONE);
                callControls.hideControls();

                bottomBarView.collapse();
                youtubeOverlay.collapse();

                bottomBarView.select(-1);
                youtubeOverlay.select(-1);

            } else {
                Log.DEBUG(TAG, "restoring normal UI now that youtube isnt visible anymore");

                if(!isDirectCall()){
                    updateYoutubeButtons();
                }

                bottomBarView.select(-1);
                youtubeOverlay.select(-1);

            }


            // Runs in both branches after the button and bar states are settled, so the video
            // layout and comment margin are computed from the final visibility.
            layoutVideosForYoutube();

            updateCommentLayoutMargin();
        }
    }
}
