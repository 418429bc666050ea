/*
 * Runs the event side of a live one-to-one or group video call. Nested classes take incoming
 * events and route them into activity state or views: pubsub payloads go to YouTube processing,
 * decoded YUV frames become the remote image, an audio broadcast sets a flag, and gift messages
 * are queued and animated. A broadcast receiver also handles YouTube publisher changes, the peer's
 * recording events and fetched room-member lists. The recording id in conversationText is the
 * shared state that decides whether a recording event belongs to the active recording, with empty
 * meaning none. Group invites are sent only when awaitingGroupMembers is set at the moment a
 * member list arrives.
 */
package com.ixlavio.global.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.ui.VideoThumbnailFragment;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.OnetoOneCallRecording;
import com.ixlavio.global.model.RoomMemberInfo;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity for a live call. It is registered as the listener for clicks, touches, bitmap and
 * result callbacks, landscape changes and GL errors, so it receives all of these itself rather
 * than through separate listener objects.
 */
public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {
    static final String TAG = OncamLiveChat.class.getSimpleName();

    private VideoThumbnailFragment youtubeView;
    private ViewGroup contentContainer;
    private OncamPreferences preferences;
    private RelativeLayout giftContainer;
    private TakeSnapButton takeSnapButton;
    private YoutubeManager youtubeManager;
    /**
     * Obtained from getInstance with the "_xmpp" key when the activity is constructed, not lazily.
     */
    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");

    /**
     * Stays null until assigned; updateYuv checks for null and drops frames that arrive before
     * then.
     */
    public BaseVideoCapture videoCapture = null;
    /**
     * This is our Streaming Client Interface
     */

    public ClientConnection clientConnection = null;
    public boolean isConnected = false;
    /**
     * Ids are kept as strings, with "-1" as the value before a call is set up.
     */
    private String callerId = "-1";
    /**
     * Copied into each OnetoOneCallRecording created when the peer starts recording, which ties
     * the saved row to this call.
     */
    public String callId = "-1";
    public boolean isPublicCall = false;
    /**
     * Checked when a FetchedRoomMemberList broadcast arrives. Invites are sent only while it is
     * true, and the receiver never resets it.
     */
    private boolean awaitingGroupMembers = false;
    /**
     * Cleared as soon as a non-empty member list has been turned into user ids, just before the
     * invites go out.
     */
    private boolean groupInvitePending = false;
    //UI Views
    public RelativeLayout mainLayout = null;
    public RelativeLayout forwardCallLayout = null;
    public Button forwardCallButton = null;
    /**
     * Id of the one-to-one recording in progress, or empty when there is none. A recordingstart is
     * accepted only while it is empty, and stop or fail events act only when their upload id
     * matches it, ignoring case.
     */
    private String conversationText = "";
    /**
     * Cancelled and set to null when a recording fails while this side is recording, so a timer
     * left over from that recording cannot keep running.
     */
    CountDownTimer recordingTimer;

    /**
     * Pubsub payload callback that passes the raw payload string straight to
     * processYoutubePayload, with no parsing of its own.
     */
    class ChatMessageListener implements PubSubHelper.PayloadCallback {

        @Override
        public void onPayload(String payload) {
            processYoutubePayload(payload);
        }
    }

    /**
     * Keeps the latest decoded frame and its size in fields, then immediately tries to show it as
     * the remote image.
     */
    class YuvCallback implements CommonUtils.CommonCallback {

        byte []yuv;
        int width;
        int height;

        @Override
        public void onComplete(byte[] yuv, int width, int height) {
            this.yuv = yuv;
            this.width = width;
            this.height = height;

            UiUtils.logLn("PG: YUV: OncamLiveChat: YUVCallback: onComplete: yuv: "+yuv+" width: "+width+" height: "+height);

            updateYuv();
        }

        /**
         * Drops the frame when the capture is absent, the buffer is null or empty, or either
         * dimension is zero. Any exception from setRemoteImage is printed and swallowed, so one
         * bad frame does not reach the code that delivered it.
         */
        private void updateYuv()
        {
            UiUtils.logLn("PG: YUV: OncamLiveChat: YUVCallback: updateYUV: ");

            if(videoCapture == null)
            {
                return;
            }

            UiUtils.logLn("PG: YUV: OncamLiveChat: YUVCallback: updateYUV: yuv: "+yuv+" width: "+width+" height: "+height);

            if(yuv == null)
                return;
            if(yuv.length <= 0)
                return;
            if(width == 0 || height == 0)
                return;

            try
            {
                videoCapture.setRemoteImage(yuv, width, height);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens for the first-audio-frame broadcast and sets firstAudioFrameArrived when it comes;
     * intents with any other action are only traced.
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
     * Handler that re-posts message 1 to itself every second and shows at most one queued gift per
     * tick. This paces bursts of gifts and keeps at most three gift views animating at once.
     */
    private class GiftHandler extends Handler {
        /**
         * FIFO queue. enqueueGift appends to it and handleMessage takes from index 0.
         */
        final List<ConversationMessage> pendingGifts = new ArrayList<>();
        LayoutInflater inflater;
        private float offsetPx;
        DisplayImageOptions giftImageOptions;

        public GiftHandler(Context context) {
            inflater = LayoutInflater.from(context);
            offsetPx = context.getResources().getDimension(R.dimen.dimen_72dp);

            // Starts the polling loop from the constructor, so gifts are polled from one second
            // after the handler is created.
            sendEmptyMessageDelayed(1, 1000);
            // Shows the ic_gift drawable while loading, for an empty URI and on failure, so a gift
            // view always shows an image. Loaded images are cached in memory and on disk.
            giftImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_gift)            // resource or drawable
                    .showImageForEmptyUri(R.drawable.ic_gift)        // resource or drawable
                    .showImageOnFail(R.drawable.ic_gift)                // resource or drawable
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
        }

        @Override
        public void handleMessage(Message msg) {

            // Once the activity is finishing, no new message is posted, so the loop ends on its
            // own.
            if (!isFinishing()) {
                // Example: five gifts queued and the container empty. One gift appears per second
                // until three are showing. After that the queue waits until an animation end
                // removes a view.
                if (!pendingGifts.isEmpty() && giftContainer.getChildCount() < 3)
                    showGift(pendingGifts.remove(0));
                sendEmptyMessageDelayed(1, 1000);
            }
        }

        /**
         * Only queues the gift; it becomes visible on a later tick of the one-second loop.
         */
        public void enqueueGift(ConversationMessage message) {
            pendingGifts.add(message);
        }

        /**
         * Two-phase animation. A spring first scales the username and image and raises alpha
         * toward 1. When the spring comes to rest, a 3-second animation slides the view's top
         * margin from twice offsetPx to 0, fading it near the end, and then removes the view.
         */
        private void showGift(final ConversationMessage message) {

            showChatControls();

            final View giftView = inflater.inflate(R.layout.v4_oncam_gift_item, null);
            final TextView usernameView = (TextView) giftView.findViewById(R.id.giftUsernameTextView);
            final ImageView giftImageView = (ImageView) giftView.findViewById(R.id.giftImageView);
            // Gifts sent by the signed-in user hide the username label. Gifts from others show it
            // with an "@" prefix.
            if (message.getFromUserId() == OncamApplication.getInstance().getSession().getUserId()) {
                usernameView.setVisibility(View.GONE);
            } else {
                usernameView.setVisibility(View.VISIBLE);
                usernameView.setText("@" + message.getUserName());
            }
            usernameView.setShadowLayer(10, 0, 0, Color.BLACK);
            // The message body is used as the image URI for the gift picture.
            ImageLoader.getInstance().displayImage(message.getMessage(), giftImageView, giftImageOptions);
            // The view was inflated with a null root, so it has no layout params until addView
            // assigns the container's defaults. The params can only be read and changed after this
            // call.
            giftContainer.addView(giftView);
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) giftView.getLayoutParams();
            layoutParams.setMargins(0, (int) offsetPx * 2, 0, 0);
            giftView.setLayoutParams(layoutParams);
            giftView.setAlpha(0);
            // Example: if dimen_72dp resolves to 144 px, the margin animates from 288 down to 0.
            final ValueAnimator offsetAnimator = ObjectAnimator.ofInt((int) (offsetPx * 2), 0);
            offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) offsetAnimator.getAnimatedValue();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) giftView.getLayoutParams();
                    params.setMargins(0, value, 0, 0);
                    giftView.setLayoutParams(params);
                    // Alpha stays at its spring value until the margin falls below offsetPx, then
                    // drops linearly. With offsetPx 144, a margin of 72 gives 72 / 144.0 = 0.5,
                    // and a margin of 0 leaves the view invisible just before removal.
                    if (value < offsetPx)
                        giftView.setAlpha(value / offsetPx);
                }
            });
            offsetAnimator.setDuration(3000);
            offsetAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removing the view frees one of the three slots that handleMessage counts
                    // before it shows the next gift.
                    giftContainer.removeView(giftView);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Each gift gets its own SpringSystem and Spring, so gifts shown at the same time
            // animate independently.
            final Spring spring = SpringSystem.create().createSpring();
            spring.addListener(new SimpleSpringListener() {

                @Override
                public void onSpringUpdate(Spring spring) {
                    double value = spring.getCurrentValue();
                    usernameView.setScaleX((float) value);
                    usernameView.setScaleY((float) value);
                    giftImageView.setScaleX((float) value);
                    giftImageView.setScaleY((float) value);
                    giftView.setAlpha((float) value);
                }

                @Override
                public void onSpringAtRest(Spring spring) {
                    // Starting the slide only when the spring settles keeps the pop-in from
                    // overlapping the fade-out.
                    offsetAnimator.start();
                }
            });
            // Setting the end value to 1 is what starts the spring moving; nothing animates before
            // this.
            spring.setEndValue(1);

        }
    }

    /**
     * Reacts only to checking the control and only for the forwardcall id. The control is disabled
     * at once, so it cannot be toggled again and unchecking is never handled.
     */
    class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                buttonView.setEnabled(false);
                switch (buttonView.getId()) {
                    case R.id.forwardcall: {

                        // Does nothing when the forward-call layout is already visible, which
                        // keeps forwarding from being set up twice.
                        if(forwardCallLayout.getVisibility() != View.VISIBLE) {
                            Log.INFO(TAG, "Forward call button clicked");
                            showChatControls();


                            // The "firstForwardCall" preference defaults to true, so the dialog is
                            // shown until that preference is stored as false. Otherwise forwarding
                            // is enabled directly.
                            if (preferences.getBoolean("firstForwardCall", true)) {
                                showFirstForwardCallDialog();
                            } else {
                                enableForwardCall();
                            }
                        }

                    }
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the intent action, ignoring case: YtPublisher, recordingEventReceived or
     * FetchedRoomMemberList. A null action or any other action is ignored.
     */
    public class ConversationBroadCastReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "ConversationBroadCastReciever:onReceive");
            String action = intent.getAction();
            Log.DEBUG(TAG, "action: " + action);

            if (action != null && action.equalsIgnoreCase("YtPublisher")) {
                // The "from" extra carries the publisher URL. It is dropped when either the URL or
                // youtubeManager is null.
                final String url = intent.getStringExtra("from");

                if (url != null) {
                    if (youtubeManager != null)
                        youtubeManager.setPublisher(url);
                }
            } else if (action != null &&
                    (action.equalsIgnoreCase("recordingEventReceived"))) {
                final String from = intent
                        .getStringExtra("recordingEventFrom");

                String packetid = intent
                        .getStringExtra("recordingEventPacketid");

                String recordingEventType = intent
                        .getStringExtra("recordingEventType");
                String recId = intent
                        .getStringExtra("recordingEventUploadid");

                String filename = intent
                        .getStringExtra("recordingEventFilename");
                String len = intent
                        .getStringExtra("recordingEventLen");

                Log.DEBUG(TAG, "Recording_Event_Received : from: " + from);
                Log.DEBUG(TAG, "Recording_Event_Received : packetid: " + packetid);
                Log.DEBUG(TAG, "Recording_Event_Received : recording event: " + recordingEventType);
                Log.DEBUG(TAG, "Recording_Event_Received : uploadid: " + recId);
                Log.DEBUG(TAG, "Recording_Event_Received : filename: " + filename);
                Log.DEBUG(TAG, "Recording_Event_Received : len: " + len);

                // Stays -1 when "from" is missing or not a number. The fromId >= 0 check below
                // then rejects the event.
                int fromId = -1;
                try {
                    fromId = Integer.parseInt(from);
                } catch (Exception e) {
                    Log.ERROR(TAG, "Invalid userId");
                    e.printStackTrace();
                }
                // Events sent by the own user are ignored
                if (fromId == OncamApplication.getInstance().getSession().getUserId()) {
                    return;
                }

                // Accepts an event only when it has a type, a non-empty upload id, and was sent by
                // this call's peer. Anything else falls to the warning branch.
                if (recordingEventType != null && recId != null
                        && recId.length() > 0 && fromId >= 0 && fromId == getPeerUserId()) {
                    if (recordingEventType.equalsIgnoreCase("recordingstart")) {
                        UiUtils.logLn("PM ONE-TO-ONE XMPP : RecordingStart");
                        // Only one recording may be active. If one already is, the peer is sent
                        // recordingfail for the new upload id, and the current recording is kept.
                        if (conversationText.length() == 0) {

                            // The recording is saved to the database before its rId becomes
                            // conversationText, so later stop and fail events can find the row by
                            // that id.
                            OnetoOneCallRecording mOnetoOneCallRecording = new OnetoOneCallRecording(Integer.parseInt(from), 2, recId);
                            mOnetoOneCallRecording.callId = callId;
                            OncamApplication.getInstance().getSession().getDatabase().saveOneToOneRecording(mOnetoOneCallRecording);

                            conversationText = mOnetoOneCallRecording.getrId();
                            UiUtils.logLn("PM ONE-TO-ONE XMPP : RecordingStart : start " + conversationText);


                            // Passes the packet id and the name of the local file for the remote
                            // recording to remoteRecordingStart.
                            remoteRecordingStart(packetid, mOnetoOneCallRecording.getRemoteLocalFile().getName());
                        } else {
                            UiUtils.logLn("PM ONE-TO-ONE XMPP : RecordingStart : Faild " + conversationText);
                            OncamXmppConnection.getInstance().recordingfail(recId, getPeerUserId());
                        }
                    } else if (recordingEventType.equalsIgnoreCase("recordingstop")) {
                        UiUtils.logLn("PM ONE-TO-ONE Video : RecordingStop " + recId + " "
                                + conversationText);
                        // A stop for any upload id other than the active one is ignored.
                        if (conversationText.length() > 0

                                && recId != null
                                && conversationText.equalsIgnoreCase(recId)) {
                            UiUtils.logLn("PG: 2959: OncamLiveChat: remoteRecordingStop: Extension_RecordingStop");
                            remoteRecordingStop(packetid, fromId);

                        }
                    } else if (recordingEventType.equalsIgnoreCase("recordingfail")) {
                        UiUtils.logLn("PM ONE-TO-ONE Video : RecordingFail");
                        if (conversationText.length() > 0

                                && recId != null
                                && conversationText.equalsIgnoreCase(recId)) {
                            OncamApplication.getInstance().getSession().getDatabase()
                                    .deleteOneToOneRecording(conversationText);
                            // A visible takeSnapButton means this side is recording. In that case
                            // the user sees a toast, the chat panel comes back and the recording
                            // client is stopped. The stop callback also cancels the timer and
                            // clears the id again.
                            if (takeSnapButton.getVisibility() == View.VISIBLE) {
                                UiUtils.showToast(OncamLiveChat.this, R.string.recording_failed);
                                //Currently recording
                                conversationText = "";
                                takeSnapButton.setVisibility(View.GONE);
                                setChatPanelVisible(true);
                                clientConnection.stopRecordingClient(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (recordingTimer != null) {
                                            recordingTimer.cancel();
                                            recordingTimer = null;
                                        }
                                        conversationText = "";
                                    }
                                });
                            } else {
                                //Unable to record from user.
                                try {
                                    // When this side is not recording, the saved row is looked up
                                    // by the active id. If it is still there, the failure is
                                    // reported to that row's user and the row is deleted. Any
                                    // exception during this is printed so the recording client is
                                    // still stopped below.
                                    OnetoOneCallRecording mOnetoOneCallRecording = OncamApplication.getInstance().getSession().getDatabase().getOneToOneRecording(conversationText);
                                    if (mOnetoOneCallRecording != null) {
                                        OncamXmppConnection.getInstance().recordingfail(mOnetoOneCallRecording.getrId(), mOnetoOneCallRecording.getUserId());
                                        OncamApplication.getInstance().getSession().getDatabase().deleteOneToOneRecording(mOnetoOneCallRecording.getrId());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                UiUtils.logLn("PG: 2959: OncamLiveChat: Extension_RecordingFail: stopRecordingClient");
                                clientConnection.stopRecordingClient(new Runnable() {

                                    @Override
                                    public void run() {
                                        conversationText = "";
                                        // Clears the id after the client stops and removes any
                                        // pending message 35 from uiHandler2.
                                        uiHandler2.removeMessages(35);
                                    }
                                });
                            }
                        }

                    } else if (recordingEventType.equalsIgnoreCase("ack")) {
                        UiUtils.logLn("PM ONE-TO-ONE Video : Ack");
                        if (filename != null
                                && filename.length() > 0
                                && conversationText.length() > 0
                                && recId != null
                                && conversationText.equalsIgnoreCase(recId)) {

                        }
                    }
                }

                else {
                    // Reached when a required extra is missing or the event did not come from this
                    // call's peer.
                    Log.WARNING(TAG, "required info is missing or is not related to this call");
                }
            } else if (action != null && action.equalsIgnoreCase("FetchedRoomMemberList")) {
                Log.DEBUG(TAG, "Received group members list");
                // Room members are refreshed on every member-list broadcast, whether or not
                // invites are awaited.
                updateRoomMembers();

                if (awaitingGroupMembers) {
                    ArrayList<RoomMemberInfo> memberInfoList = OncamXmppConnection.getInstance().getRoomMemberInfos();
                    if (memberInfoList != null) {
                        ArrayList<Integer> memberUserIdList = new ArrayList<Integer>();
                        String userid = null;
                        int buddyUserId = 0;

                        // Each jid is parsed as a numeric user id. Entries that do not parse stay
                        // -1 and are skipped, as is the signed-in user's own id.
                        for (int i = 0; i < memberInfoList.size(); i++) {
                            userid = memberInfoList.get(i).jid;

                            buddyUserId = -1;
                            try {
                                buddyUserId = Integer.parseInt(userid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (buddyUserId != -1 && buddyUserId != OncamApplication.getInstance().getSession().getUserId()) {
                                memberUserIdList.add(buddyUserId);
                            }
                        }

                        if (memberUserIdList == null || memberUserIdList.size() <= 0) {
                            Log.ERROR(TAG, "empty member infos");
                        } else {

                            // Copies the list into an int array for inviteGroupMembers. Example:
                            // jids "12", "abc" and "7", with own id 7, give [12].
                            int userIdList[] = new int[memberUserIdList.size()];

                            Iterator<Integer> iterator = memberUserIdList.iterator();

                            for (int i = 0; i < userIdList.length; i++) {
                                userIdList[i] = iterator.next().intValue();
                            }
                            Log.DEBUG(TAG, "xmpp service for fetching group members returned successfully");
                            groupInvitePending = false;
                            // Posts message 29 with a 25-second delay just before sending the
                            // invites.
                            uiHandler2.sendEmptyMessageDelayed(29, 25000);
                            inviteGroupMembers(userIdList);
                        }
                    } else {
                        Log.ERROR(TAG, "null member infos");
                    }
                }
            }
        }
    }
}
