/*
 * Holds the broadcast receivers and listeners through which the live-chat call screen reacts to
 * events while a call is open. An incoming-call broadcast either rejects a second call at once,
 * when an incoming, outgoing or second-call view is already on screen, or builds an overlay. That
 * overlay's answer button prepares the screen to close and stores an intent for the matching call
 * kind. End-call broadcasts remove the overlay or close the current call, and an auto-join
 * broadcast stores a private-call intent and closes the screen when the application allows the
 * current call to be dropped. Other receivers restore mic and video once a call-start response
 * arrives and record the first audio playback frame; all of them share the call-id fields, the
 * overlay reference and the pending intents.
 */
package com.ixlavio.global.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.ui.controls.IncomingPrivateCallScreenLogic;
import com.ixlavio.global.ui.v4.IncomingCallView;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;

public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback,
        ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {

    static final String TAG = OncamLiveChat.class.getSimpleName();

    private static final int RETRY_DELAY_MS = 200;

    private RelativeLayout rootLayout;
    /**
     * Overlay for a second incoming call; a new view is built for each one shown, and whether it
     * is shown decides if later incoming broadcasts are rejected and if an end-call broadcast
     * removes it.
     */
    private IncomingCallView callInfoView;
    /**
     * Set to true by the answer button, whichever call kind it builds an intent for.
     */
    private boolean callInProgress;

    /**
     * Delay before message 34 fires on uiHandler2: 60000 ms, so an unanswered second-call overlay
     * lasts at most one minute unless removed sooner.
     */
    private int reconnectTimeoutMs = 60000;

    public BaseVideoCapture videoCapture = null;
    public boolean captureEnabled = false;
    public ClientConnection clientConnection = null;
    public boolean connectionReady = false;
    private boolean autoJoined = false;
    public int callState = 1;
    public boolean callStarted = false;
    public boolean followOverlayVisible = false;
    /**
     * When the user was on the incoming-call screen of a non-host call and the current call ends,
     * this is told to reject instead of a popup being shown.
     */
    private IncomingPrivateCallScreenLogic callEndedDialog = null;
    /**
     * Kept as a string with "-1" meaning no call; all comparisons with broadcast ids are string
     * equality.
     */
    public String callId = "-1";

    /**
     * Overwritten by every incoming and auto-join broadcast with its "private_call_id", defaulting
     * to "-1". The ignore and answer handlers read this field when clicked, not when the overlay
     * was built, so a later broadcast changes the id they use.
     */
    private String fallbackCallId = "-1";

    public boolean callEnded = false;
    private View backgroundView = null;
    private View outgoingCallView = null;
    private Button incomingMuteButton = null;
    private Button videoButton = null;
    private Button incomingVideoButton = null;
    public Button actionButton = null;
    private Button micButton = null;

    /**
     * Filled together by the auto-join receiver just before it calls prepareToClose(false).
     */
    private boolean autoJoinPending = false;
    private Intent autoJoinIntent = null;
    /**
     * Assigned by the answer button after prepareToClose(true) has already returned.
     */
    private Intent answerIntent = null;
    /**
     * Static, so shared by every instance of the activity; the answer button acts only while it is
     * false and sets it first, so repeated taps build one intent.
     */
    private static boolean callAnswered = false;

    /**
     * Handles "livecall_incoming" and "livecall_end", matched case-insensitively; the two checks
     * are separate ifs, but one action can match only one of them.
     */
    public class LiveVideoIncomingBroadCastReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            UiUtils.logLn("PG: 3278: OncamLiveChat: LiveVideoIncomingBroadCastReciever: onReceive: action: " + action);

            Log.INFO(TAG, "action is " + action);
            if (action.equalsIgnoreCase("livecall_incoming")) {

                boolean isTerminate = intent.getExtras().getBoolean("terminate_call", false) && isHostCall() && isDirectCall();
                Log.DEBUG(TAG, "Live_Video_Incoming_Call broadcast received. isTerminate? " + isTerminate);

                final boolean isPublicCall = intent.getExtras().getBoolean("public_call", false);
                final boolean isPreexistingGroupCall = intent.getExtras().getBoolean("preexisting_group_call", false);
                final boolean isPublicAllFavoriteCall = intent.getExtras().getBoolean("public_allfavorite_call", false);
                final boolean isPublicSelectedFavoriteCall = intent.getExtras().getBoolean("public_selectedfavorite_call", false);
                // True only when none of the four public or group flags is set; for example
                // public_call=true alone gives false.
                final boolean isPrivateCall = (isPublicCall || isPreexistingGroupCall || isPublicAllFavoriteCall || isPublicSelectedFavoriteCall) ? false : true;
                final int callerId = intent.getIntExtra("host_userId",-1);

                // If reading the id throws, the broadcast is logged and dropped and fallbackCallId
                // keeps its previous value.
                try {
                    fallbackCallId = intent.getExtras().getString("private_call_id", "-1");
                }
                catch(Exception ex) {
                    CommonUtils.printStackTrace(ex);
                    Log.DEBUG(TAG, ""+ex.getMessage());
                    return;
                }

                // Ignores a broadcast for the call already open: incoming "57" with callId "57"
                // returns here, while "-1" never counts as a match because it is excluded first.
                if (fallbackCallId != null && !fallbackCallId.equals("-1") && callId != null && fallbackCallId.equals("" + callId)) {
                    Log.DEBUG(TAG, "already in the same call");

                    UiUtils.logLn("PG: 3278: mPrivateCallId and mPrivateSecondCallId are same (mPrivateCallId: " + callId + ", mPrivateSecondCallId: " + fallbackCallId + ")");

                    // already in the same call
                    return;
                }

                // Bundle getters without a default give false for a missing boolean and 0 for a
                // missing int.
                final boolean incomingIsPPVCall = intent.getExtras().getBoolean("host_isppv");
                Log.INFO(TAG, "isPPVCall:" + incomingIsPPVCall);

                final String host_topic = intent.getExtras().getString("host_topic");
                final int host_minutes = intent.getExtras().getInt("host_minutes");
                final String host_permission = intent.getExtras().getString("permission");

                UiUtils.logLn("PG: 3278: OncamLiveChat: LiveVideoIncomingBroadCastReciever: mPrivateSecondCallId: " + fallbackCallId);

                // && binds tighter than ||, so this is true when either the background view or the
                // outgoing-call view is shown; the newcomer is then rejected.
                if (backgroundView != null && backgroundView.isShown() ||
                        (outgoingCallView != null && outgoingCallView.isShown())) {

                    Log.DEBUG(TAG, "in incoming or outgoing screen yet");

                    UiUtils.logLn("PG: 3278: LiveVideoIncomingBroadCastReciever: incomingLayout");

                    rejectPrivateCall(callerId, fallbackCallId, false, isPrivateCall);

                } else if (callInfoView != null && callInfoView.isShown()) {

                    // Only one second-call overlay exists at a time, so a further incoming call is
                    // rejected rather than replacing it.
                    Log.DEBUG(TAG, "already seeing second incoming call View");

                    UiUtils.logLn("PG: 3278: LiveVideoIncomingBroadCastReciever: mLiveVideoIncomingView");

                    rejectPrivateCall(callerId, fallbackCallId, false, isPrivateCall);

                } else {

                    // Stays 0 for public or private calls; the flags are tested in order, so if
                    // both preexisting_group_call and public_allfavorite_call are set the value is
                    // 2002.
                    int group_call_type = 0;
                    if (isPreexistingGroupCall) {
                        group_call_type = 2002;
                    } else if (isPublicAllFavoriteCall) {
                        group_call_type = 2004;
                    } else if (isPublicSelectedFavoriteCall) {
                        group_call_type = 2005;
                    }

                    final String groupid = intent.getExtras().getString("groupid", null);
                    final String userid = intent.getExtras().getString("userid", null);
                    final String message = intent.getExtras().getString("message", null);
                    final String userImageUrl = intent
                            .getExtras().getString("userImage", null);
                    // A missing username becomes "", so hostuserName and the fallback display name
                    // are never null.
                    String userName = intent.getExtras().getString("username", null);
                    if(userName == null){
                        userName = "";
                    }
                    final String firstName = intent.getExtras().getString("firstname", null);
                    final String lastName = intent.getExtras().getString("lastname", null);

                    final boolean isInviteCall = intent.getExtras().getBoolean("invite_call", false);
                    final boolean isForwardCall = intent.getExtras().getBoolean("is_forward_call", false);
                    final String forwarderId = intent.getExtras().getString("forwarder_id");
                    final String streamId = intent.getExtras().getString("youtube_video_id");

                    // put together the first and last name if available
                    String displayName;
                    // Both names present gives "first last"; only one present falls through,
                    // giving "" for a forwarded call or the username otherwise.
                    if (firstName != null && lastName != null) {
                        displayName = firstName + " " + lastName;
                    }
                    else if (isForwardCall) {
                        displayName = "";
                    } else {
                        displayName = userName;
                    }

                    // displayName cannot be null here, so in practice userid and message decide;
                    // missing either only logs an error and shows nothing.
                    if (userid != null && message != null && displayName != null) {

                        final String hostuserName = userName;

                        UiUtils.hideSoftKeyboard(OncamLiveChat.this, getCurrentFocus());

                        Log.DEBUG(TAG, "showing second incoming call View. Host userName: " + hostuserName + ", host xmpp id: " + userid);

                        // put up an overlay to indicate the incoming call
                        callInfoView = new IncomingCallView(OncamLiveChat.this);

                        // message 34 dismisses the incoming call view after the timeout
                        uiHandler2.removeMessages(34);
                        // Removing any pending message 34 first leaves a single timeout, restarted
                        // at the full delay for this overlay.
                        uiHandler2.sendEmptyMessageDelayed(34, reconnectTimeoutMs);

                        if (displayName != null) {
                            //set the caller image and name
                            int id = UiUtils.getCallingTxtId(isPublicCall, isPreexistingGroupCall, incomingIsPPVCall, isInviteCall, isForwardCall);
                            // The caption text id is picked by UiUtils from the call-kind flags.
                            callInfoView.setCaller(userImageUrl, displayName, id);
                            callInfoView.setCallDetails("" + fallbackCallId, hostuserName, message, userid, groupid, false, isInviteCall, group_call_type, streamId
                                    , isPublicCall, isPreexistingGroupCall, isPublicAllFavoriteCall, isPublicSelectedFavoriteCall);

                            // Final copies for capture by the anonymous listeners below.
                            final boolean isPrivateCall1 = isPrivateCall;
                            final int final_group_call_type = group_call_type;
                            // The first listener handles ignore, the second handles answer; both
                            // stop ringing before anything else.
                            callInfoView.setButtonListeners(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    callInfoView.stopRinging();

                                    Log.DEBUG(TAG, "User clicked ignore call");

                                    // remove the incoming call view
                                    CommonUtils.animationHideToLeft(callInfoView);

                                    // The overlay is taken out of rootLayout right after the hide
                                    // animation starts, then the call is rejected with the id held
                                    // at click time.
                                    rootLayout.removeView(callInfoView);

                                    rejectPrivateCall(callerId, fallbackCallId, false, isPrivateCall1);
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    callInfoView.stopRinging();

                                    Log.DEBUG(TAG, "User clicked answer call");

                                    if(!callAnswered){
                                        callAnswered = true;
                                        // prepareToClose(true) runs before the intent is built;
                                        // the intent is kept in answerIntent rather than started
                                        // here.
                                        prepareToClose(true);
                                        if (isPublicCall) {
                                            callInProgress = true;
                                            // The join flag is true for any non-PPV call and, for
                                            // PPV, only when permission is "active"; the ||
                                            // short-circuits, so host_permission is read only for
                                            // PPV calls. A PPV call with any other permission gets
                                            // false.
                                            answerIntent = OncamLiveChat.buildJoinableCallIntent(OncamLiveChat.this, "" + fallbackCallId, message,
                                                    userid, hostuserName, null, !incomingIsPPVCall || host_permission.equals("active"),
                                                    isInviteCall, isForwardCall, forwarderId, incomingIsPPVCall, host_topic, host_minutes, host_permission,
                                                    false, streamId);
                                        } else if(isPreexistingGroupCall || isPublicAllFavoriteCall || isPublicSelectedFavoriteCall){
                                            callInProgress = true;
                                            // Preexisting and favorite group calls share one
                                            // builder, told apart by final_group_call_type.
                                            answerIntent = OncamLiveChat.createGroupCallIntent(OncamLiveChat.this, fallbackCallId, hostuserName, message,
                                                    userid,
                                                    groupid,
                                                    true,
                                                    isInviteCall, final_group_call_type, streamId);
                                        } else {
                                            callInProgress = true;
                                            // Any call not public and not a group kind is answered
                                            // as a plain call.
                                            answerIntent = OncamLiveChat.createCallIntent(OncamLiveChat.this, fallbackCallId, hostuserName, message,
                                                    userid,
                                                    true,
                                                    isInviteCall,
                                                    false, streamId);
                                        }
                                    }
                                }
                            });
                        } else {
                            // no name to show
                            return;
                        }

                        // The overlay is shown and inserted at the z-position of the top bar, so
                        // it fills rootLayout at that stacking index, then slides in from the
                        // left.
                        callInfoView.show();
                        rootLayout.addView(callInfoView,
                                UiUtils.getZPositionOfView(rootLayout, findViewById(R.id.topbar)),
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT));

                        CommonUtils.animationShowFromLeft(callInfoView);

                    } else {
                        Log.ERROR(TAG, "required data missing");
                    }
                }

            }

            if (action.equalsIgnoreCase("livecall_end")) {
                String callTypeString = intent.getExtras().getString("call_type", null);
                String callId2 = intent.getExtras().getString("private_call_id", null);

                Log.DEBUG(TAG, "current callId is " + callId + " and callId from this endcall xmpp packet is " + callId2);

                // Removes the second-call overlay only for call type "publiccall" or "endcall",
                // while it is shown, and when the id equals fallbackCallId; its timeout message is
                // cancelled as well.
                if (callTypeString != null && callId2 != null && (callTypeString.equals("publiccall") || callTypeString.equals("endcall"))
                        && callId2 != null && callInfoView != null && callInfoView.isShown() && callId2.equals(fallbackCallId + "")) {
                    // remove the incoming call view
                    Log.DEBUG(TAG, "removing second incoming call View");

                    CommonUtils.animationHideToLeft(callInfoView);

                    rootLayout.removeView(callInfoView);
                    uiHandler2.removeMessages(34);
                } else if ((!isHostCall()
                        || isDirectCall()) && callId2 != null && callId2.equals("" + callId)) {
                    // Otherwise the open call ends when the id equals callId and the call is
                    // either not a host call or a direct call.
                    Log.DEBUG(TAG, "ending casll due to received endcall xmpp packet");

                    prepareToClose(true);

                    // A non-host user still on the follow overlay gets the dialog rejected instead
                    // of an alert.
                    if (followOverlayVisible && !isHostCall()) {
                        Log.DEBUG(TAG, "not showing CALL ENDED popup because user was in incoming call screen");
                        if (callEndedDialog != null)
                            callEndedDialog.rejectCall2(false, false);
                    } else {
                        Log.DEBUG(TAG, "showing CALL ENDED popup");
                        // Uses the application context for the alert popup.
                        UiUtils.popupAlertActivity(getApplicationContext(),
                                R.string.alert, R.string.end_title);
                    }
                }
            }
        }

    }

    /**
     * Handles "LIVE_CALL_AUTO_JOIN": when the application says the current call may be dropped, it
     * stores a private-call intent and closes the screen.
     */
    public class AutoJoinBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            UiUtils.logLn("PG: 3278: OncamLiveChat: AutoJoinBroadCastReceiver: onReceive: action: " + action);

            if (action.equalsIgnoreCase("LIVE_CALL_AUTO_JOIN")) {

                boolean isTerminate = intent.getExtras().getBoolean("terminate_call", false) && isHostCall() && isDirectCall();
                Log.DEBUG(TAG, "Live_Video_Incoming_Call broadcast received. isTerminate? " + isTerminate);

                final boolean isPublicCall = intent.getExtras().getBoolean("public_call", false);
                final boolean isPreexistingGroupCall = intent.getExtras().getBoolean("preexisting_group_call", false);
                final boolean isPublicAllFavoriteCall = intent.getExtras().getBoolean("public_allfavorite_call", false);
                final boolean isPublicSelectedFavoriteCall = intent.getExtras().getBoolean("public_selectedfavorite_call", false);
                final int callerId = intent.getIntExtra("host_userId",-1);

                try {
                    fallbackCallId = intent.getExtras().getString("private_call_id", "-1");
                } catch (Exception ex) {
                    CommonUtils.printStackTrace(ex);
                    Log.DEBUG(TAG, "" + ex.getMessage());
                    return;
                }


                final String groupid = intent.getExtras().getString("groupid", null);
                final String userid = intent.getExtras().getString("userid", null);
                final String message = intent.getExtras().getString("message", null);
                final String userImageUrl = intent
                        .getExtras().getString("userImage", null);
                String userName = intent.getExtras().getString("username", null);
                if(userName == null){
                    userName = "";
                }
                final String firstName = intent.getExtras().getString("firstname", null);
                final String lastName = intent.getExtras().getString("lastname", null);

                final boolean isInviteCall = intent.getExtras().getBoolean("invite_call", false);
                final boolean isForwardCall = intent.getExtras().getBoolean("is_forward_call", false);
                final String forwarderId = intent.getExtras().getString("forwarder_id");
                final String streamId = intent.getExtras().getString("youtube_video_id");

                // Keeps the part of userid before "@", e.g. "abc@host" gives "abc", and passes it
                // with fallbackCallId to the eligibility check.
                String myname = intent.getExtras().getString("userid", null).split("@")[0];
                if(OncamApplication.getInstance().isEligibleToKillCurrentCall(myname, fallbackCallId)) {

                    UiUtils.logLn("PG: 3278: AutoJoinBroadCastReceiver: Call (" + fallbackCallId + ") is eligible for auto join");

                    // Flags and intent are set before prepareToClose(false), the same order as the
                    // answer path but with false instead of true.
                    autoJoined = true;
                    autoJoinPending = true;
                    // Passes the raw username, possibly "", and not a built display name.
                    autoJoinIntent = OncamLiveChat.buildPrivateCallIntent(OncamLiveChat.this, fallbackCallId, userName, message,
                             userid, true, isInviteCall, false, streamId);

                    prepareToClose(false);
                } else {
                    UiUtils.logLn("PG: 3278: AutoJoinBroadCastReceiver: Call (" + fallbackCallId + ") is not eligible for auto join");
                    return;
                }
            }
        }

    }

    /**
     * Only logs that the call response arrived; nothing else is changed.
     */
    public class CallResponseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UiUtils.logLn("PG: callResponseBroadcastReceiver: onReceive: call established");
        }
    }

    /**
     * When the forward-call toggle is checked it is disabled so it cannot be turned off again
     * here. It acts only while forwardCallLayout is not visible, and shows the first-time dialog
     * while "firstForwardCall" is still true (its default).
     */
    class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                buttonView.setEnabled(false);
                if (R.id.forwardcall == buttonView.getId() && forwardCallLayout.getVisibility() != View.VISIBLE) {
                    Log.INFO(TAG, "Forward call button clicked");
                    showChatControls();

                    if (preferences.getBoolean("firstForwardCall", true)) {
                        showFirstForwardCallDialog();
                    } else {
                        enableForwardCall();
                    }
                }
            }

        }
    }

    /**
     * Restores user choices once the call-start response arrives: mic tag false means unmute,
     * video tag true means start sending video. Direct calls read micButton and
     * incomingVideoButton, other calls incomingMuteButton and videoButton, and the tags must hold
     * Boolean values.
     */
    private class StartCallResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UiUtils.logLn("PG: NO_INCOMING: StartCallXmppResponseReceiver: onReceive: ");

            if (isDirectCall()) {

                if (micButton.getVisibility() == View.VISIBLE && !(Boolean) micButton.getTag()) {
                    CommonUtils.setMicMuteState(OncamLiveChat.this, false);
                }

                if (incomingVideoButton.getVisibility() == View.VISIBLE && (boolean) incomingVideoButton.getTag()) {
                    // A failure to start video is printed and ignored, so the mic state already
                    // set is kept.
                    try {
                        if(clientConnection != null) {
                            clientConnection.startTransmitVideo();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } else {

                if (incomingMuteButton.getVisibility() == View.VISIBLE && !(Boolean)micButton.getTag()) {
                    CommonUtils.setMicMuteState(OncamLiveChat.this, false);
                }

                if (videoButton.getVisibility() == View.VISIBLE && (boolean) videoButton.getTag()) {
                    try {
                        if(clientConnection != null) {
                            clientConnection.startTransmitVideo();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Sets firstAudioFrameArrived only for "first_audio_playback_frame_arrived"; any other action
     * is just traced.
     */
    private class FirstAudioFrameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "onReceive action: " + intent.getAction());
            if (intent.getAction().equals("first_audio_playback_frame_arrived")) {
                Log.DEBUG(TAG, "First audio playback frame arrived");
                firstAudioFrameArrived = true;
            }
        }
    }

    /**
     * Passes every pub-sub payload string unchanged to processYoutubePayload.
     */
    class ChatMessageListener implements PubSubHelper.PayloadCallback {
        @Override
        public void onPayload(String payload) {
            processYoutubePayload(payload);
        }
    }

}
