/*
 * Runs the screen of a live group video call: it switches between a loading view and the video
 * area, shows one-time coach tips, floats hearts for likes and routes chat-room messages.
 * Broadcast receivers feed it: one sets a flag when the first audio frame plays, one adds hearts
 * for likes from other users, and one passes messages for the open chat room either to the chat
 * fragment or, for gifts, to the gift queue. Coach tips read and write dismissal flags in
 * preferences and re-align themselves on every global layout pass. A YouTube listener restores the
 * saved seek position and play state once the player reports it is ready.
 */
package com.ixlavio.global.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.ixlavio.global.Youtube.YoutubeCallback;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.YoutubeSession;
import com.ixlavio.global.Youtube.ui.VideoThumbnailFragment;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.controls.ChatListController;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.VideoTile;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.video.BaseCameraPlayback;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.lucasr.twowayview.TwoWayView;

import tyrantgit.widget.HeartLayout;

public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {
    private static final int RETRY_DELAY_MS = 200;
    private static final int DEFAULT_MARGIN_22DP = com.ixlavio.global.R.dimen.dimen_22dp;
    static final String TAG = OncamLiveChat.class.getSimpleName();

    private VideoThumbnailFragment youtubeView;
    private ViewGroup contentContainer;
    private View coachInviteLandscapeView, coachYoutubeLandscapeView, coachInvitePortraitView, coachYoutubePortraitView;
    private HeartLayout heartLayout, heartLayoutSecondary;
    private Button dismissButton, endCallButton;
    private View bottomDividerView;

    private BaseCameraPlayback cameraPlayback;
    private CustomTextDrawView textDrawView;

    private OncamPreferences preferences;

    private ChatBarFragment chatFragment;
    private ChatListController chatControls;

    private boolean chatInitialized = false;

    private YoutubeManager youtubeManager;
    /**
     * Like packets are sent as tasks posted to this thread, so network I/O never runs on the UI
     * thread.
     */
    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
    /**
     * Holds the one global layout listener currently on inactiveBar's observer, so
     * updateCoachOverlay can remove it before adding another and listeners never pile up.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    private boolean cameraFlag;

    /**
     * Stays -1 until assigned elsewhere; getHostUserId returns it unchanged.
     */
    private int hostUserId = -1;
    public BaseVideoCapture videoCapture = null;
    private boolean firstAudioFrameArrived = false;

    public ChatMessageList userDirectory = null;
    private List<VideoTile> chatEntries = new ArrayList<VideoTile>();
    private int messageIndex = 0;
    public boolean chatEnabled2 = false;
    /**
     * Compared with the CALL_ID stored with the YouTube state, so saved playback is only restored
     * for this same call.
     */
    public String callId = "-1";
    public boolean isPublicCall = false;
    public boolean isGroupCall2 = false;
    private boolean isOverlayRequested = false;
    private int windowHeight = 0, videosAreaWidth = 0, videosAreaHeight = 0;
    private int lastEventId = -1;
    private int lastOrientation = -1;
    private int lastRequestedOrientation = -1;
    public RelativeLayout mainLayout = null;
    private View backgroundView = null;
    private RelativeLayout videosLayout = null;

    private TwoWayView bottomUserList = null;

    private RelativeLayout inactiveBar = null;
    private Button cameraButton = null;
    public TakeSnapButton snapButton = null;
    public Button cancelRecordButton = null;
    private Button youtubeButton = null;
    /**
     * Gift messages received in this room are appended here; incoming gifts the user sent are
     * matched against these entries by message id or by body and timestamp.
     */
    private final List<ConversationMessage> conversationMessages = new ArrayList<ConversationMessage>();
    public Button actionButton = null;
    private Button liveListButton = null;

    /**
     * Starts true, so onConfigurationChanged does nothing until this flag is cleared.
     */
    private boolean isActivityPaused2 = true;
    /**
     * Receives every gift message built by the chat receiver through enqueueGift.
     */
    GiftHandler callStateListener;


    /**
     * Records that audio playback has started by setting firstAudioFrameArrived when the matching
     * action arrives; other actions are only logged.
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
     * Acts only when the forward-call toggle becomes checked while forwardCallLayout is not
     * visible; the first use shows an explanation dialog, and later uses enable forwarding at
     * once.
     */
    class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Disabling the toggle stops further taps from running the flow again while it is
                // in progress.
                buttonView.setEnabled(false);
                if (com.ixlavio.global.R.id.forwardcall == buttonView.getId() && forwardCallLayout.getVisibility() != View.VISIBLE) {
                    Log.INFO(TAG, "Forward call button clicked");
                    showChatControls();
                    // The flag defaults to true, so on a fresh install the dialog path is taken.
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
     * Shows or hides the video loader and hides or displays the videos accordingly.
     *
     * @param setVisible - if true the loader is shown and the videos hidden, else the loader is gone.
     */
    private void setLoadingVisible(boolean setVisible) {
        if (setVisible) {
            // The loader is only shown while the background view is visible; if it is hidden, the
            // videos are not hidden either.
            if (backgroundView != null && backgroundView.getVisibility() == View.VISIBLE) {
                ProgressBar videoLoader = (ProgressBar) backgroundView.findViewById(com.ixlavio.global.R.id.video_loader);
                if (videoLoader != null) {
                    videoLoader.setVisibility(View.VISIBLE);
                    if (backgroundView != null && contentContainer != null && youtubeView != null) {
                        ImageView loaderTumb = ((ImageView) backgroundView.findViewById(com.ixlavio.global.R.id.incoming_call_youtube_thumbnail_image));
                        if (loaderTumb != null) {
                            // The gap between the bottom of the thumbnail and the top of the
                            // content container is added to the container's bottom margin. For
                            // example, container Y 800 and a thumbnail at Y 300 with height 200
                            // give a gap of 300, so the margin grows by 300.
                            float containerPaddingStart = contentContainer.getY();
                            float thumbEnd = loaderTumb.getY() + loaderTumb.getHeight();
                            float spaceBetween = containerPaddingStart - thumbEnd;
                            if (spaceBetween > 0 && contentContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
                                lp.bottomMargin = (int) spaceBetween + lp.bottomMargin;
                                contentContainer.setLayoutParams(lp);
                            }
                        }
                    }
                }
                // The text draw view is hidden and shown together with the videos, but only when
                // videosLayout exists.
                if (videosLayout != null) {
                    videosLayout.setVisibility(View.INVISIBLE);
                    textDrawView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (backgroundView != null) {
                ProgressBar videoLoader = (ProgressBar) backgroundView.findViewById(com.ixlavio.global.R.id.video_loader);
                if (videoLoader != null) {
                    videoLoader.setVisibility(View.GONE);
                }
            }
            if (videosLayout != null) {
                videosLayout.setVisibility(View.VISIBLE);
                textDrawView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the landscape YouTube tip's left margin to the camera button's on-screen X so the tip
     * lines up with it; any failure, such as a missing view or other layout params, is ignored.
     */
    private void alignYoutubeCoachToButton() {
        try {
            int[] coords = new int[2];
            cameraButton.getLocationOnScreen(coords);
            int cX = coords[0];
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coachYoutubeLandscapeView.getLayoutParams();
            params.setMargins(cX, 0, (int) getResources().getDimension(com.ixlavio.global.R.dimen.dimen_10dp), 0);
            coachYoutubeLandscapeView.setLayoutParams(params);
        } catch (Exception ignored) {
        }
    }

    /**
     * Lines up the landscape invite tip at the on-screen X of the bottom user list plus the width
     * of the live list button; exceptions are swallowed so a layout pass can never crash.
     */
    private void alignInviteCoachToButton() {
        try {
            int[] coords = new int[2];
            bottomUserList.getLocationOnScreen(coords);
            int cX = coords[0];
            cX += liveListButton.getWidth();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coachInviteLandscapeView.getLayoutParams();
            params.setMargins(cX, 0, (int) getResources().getDimension(com.ixlavio.global.R.dimen.dimen_10dp), 0);
            coachInviteLandscapeView.setLayoutParams(params);
        } catch (Exception ignored) {
        }
    }

    /**
     * Always hides all four tips first, then, unless hide is true, shows at most one tip that has
     * not yet been dismissed for the current orientation.
     */
    public void updateCoachOverlay(boolean hide) {
        // Hide every coach tip
        coachInviteLandscapeView.setVisibility(View.GONE);
        coachYoutubeLandscapeView.setVisibility(View.GONE);
        coachInvitePortraitView.setVisibility(View.GONE);
        coachYoutubePortraitView.setVisibility(View.GONE);

        try {
            // Drops the previous alignment listener so it stops moving a tip that is now hidden.
            if (layoutListener != null) {
                inactiveBar.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                layoutListener = null;
            }
        } catch (Exception ignored) {
        }

        if (!hide) {
            // Check whether the user has already dismissed the coach tips
            boolean coachInvite = preferences.getBoolean("key_coach_live_invite", false);
            boolean coachYoutube = preferences.getBoolean("key_coach_live_youtube", false);

            if (!coachInvite || !coachYoutube) {
                // In landscape show the invite tip first, otherwise the YouTube tip
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // The invite tip needs a host call and a visible user list with at least two
                    // children; otherwise the landscape YouTube tip is tried, and only if the
                    // camera button is visible.
                    if (!coachInvite && isHostCall() && bottomUserList != null && bottomUserList.getVisibility() == View.VISIBLE && bottomUserList.getChildCount() >= 2) {
                        coachInviteLandscapeView.setVisibility(View.VISIBLE);
                        // Realigns on every layout pass because button positions change after the
                        // first measure; the direct call below places the tip at once.
                        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                alignInviteCoachToButton();
                            }
                        };
                        alignInviteCoachToButton();
                        inactiveBar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                    } else if (!coachYoutube && cameraButton != null && cameraButton.getVisibility() == View.VISIBLE) {
                        coachYoutubeLandscapeView.setVisibility(View.VISIBLE);
                        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                alignYoutubeCoachToButton();
                            }
                        };
                        alignYoutubeCoachToButton();
                        inactiveBar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

                    }
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Show option only if YouTube button is visible
                    if (!coachYoutube && youtubeButton != null && youtubeButton.getVisibility() == View.VISIBLE) {
                        coachYoutubePortraitView.setVisibility(View.VISIBLE);
                    }
                }

                // Add listeners
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case com.ixlavio.global.R.id.coachYoutubePortraitRelativeLayout:
                                preferences.edit().putBoolean("key_coach_live_youtube", true).commit();
                                break;
                            case com.ixlavio.global.R.id.coachInvitePortraitRelativeLayout:
                                preferences.edit().putBoolean("key_coach_live_invite", true).commit();
                                break;
                            case com.ixlavio.global.R.id.coachYoutubeLandscapeRelativeLayout:
                                preferences.edit().putBoolean("key_coach_live_youtube", true).commit();
                                break;
                            case com.ixlavio.global.R.id.coachInviteLandscapeRelativeLayout:
                                preferences.edit().putBoolean("key_coach_live_invite", true).commit();
                                break;
                        }
                        updateCoachOverlay(false);
                    }
                };
                coachInviteLandscapeView.setOnClickListener(listener);
                coachYoutubeLandscapeView.setOnClickListener(listener);
                coachInvitePortraitView.setOnClickListener(listener);
                coachYoutubePortraitView.setOnClickListener(listener);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refreshes tips for the new orientation and, when the camera is active, tells playback
        // the new orientation and lays out the videos again.
        if (!isActivityPaused2) {
            updateCoachOverlay(false);

            UiUtils.logLn("PG: SUPPORT_PORTRAIT: onConfigurationChanged: ");

            if (cameraFlag) {
                int currentOrientation = getOrientation();
                UiUtils.logLn("PG: PORTRAIT_MODE: Orientation: " + currentOrientation);

                // Portrait maps to 0; landscape or any other value maps to 1.
                int camOrientation = (Configuration.ORIENTATION_PORTRAIT != currentOrientation) ? 1 : 0;

                if (cameraPlayback != null) {
                    cameraPlayback.updateOrientation(camOrientation);
                }
                layoutVideos();
            }
        }
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    private void showCallNotification() {
        // The activity's own intent is passed along so the notification can return to this call.
        CommonUtils.notifyWhenInBackGround(OncamLiveChat.this, getCallIntent(), getString(com.ixlavio.global.R.string.oncam_application),
                getString(com.ixlavio.global.R.string.noti_livecall_in_progress),
                getString(com.ixlavio.global.R.string.noti_livecall_in_progress));
    }

    private void cancelCallNotification() {
        CommonUtils.cancelOngoingBGNotification(OncamLiveChat.this);
    }

    private Intent getCallIntent() {
        return getIntent();
    }

    public int getHostUserId() {
        return hostUserId;
    }


    /**
     * Adds a heart for likes received from other users and, on click, adds a heart
     * and sends a like to the current room. If the {@link OncamLiveChat#bottomDividerView}
     * is visible then received hearts go to the secondary layout.
     */
    class LikeHeartHandler extends BroadcastReceiver implements
            View.OnClickListener {

        /**
         * The RGB value (238, 197, 7) is a gold yellow.
         */
        int heartColor = Color.rgb(238, 197, 7);

        @Override
        public void onReceive(Context ctx, Intent i) {
            i.getStringExtra("roomid");
            String userID = i.getStringExtra("userid");
            String whoSend = i.getStringExtra("who_send");
            i.getStringExtra("sent");

            // Skip likes sent by this user
            if (!userID.equals(whoSend)) {
                if (bottomDividerView.getVisibility() == View.VISIBLE) {
                    heartLayoutSecondary.addHeart(heartColor);
                } else {
                    heartLayout.addHeart(heartColor);
                }
                showChatControls();
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == endCallButton.getId()) {
                heartLayoutSecondary.addHeart(heartColor);
            } else if (v.getId() == dismissButton.getId()) {
                heartLayout.addHeart(heartColor);
            }
            showChatControls();

            // A like is only sent while a non-empty current room id exists; the heart is still
            // drawn locally either way.
            if(OncamXmppConnection.getInstance().getCurrentRoomId() != null && !OncamXmppConnection.getInstance().getCurrentRoomId().isEmpty())
            {
                sendGroupLike(OncamXmppConnection.getInstance().getCurrentRoomId());
            }
        }


        /**
         * Builds an empty groupchat message with subtype "like" addressed to the room's conference
         * JID, then sends it on the network thread, and only if a connection exists at that time;
         * send errors are logged, not rethrown.
         */
        public void sendGroupLike(final String groupID) {

            // Create a new message to send
            final org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
            message.setTo(groupID + "@conference.chat.example");
            message.setSubtype("like");
            message.setBody("");
            message.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
            networkThread.post(new AsyncNetworkThread.NetworkTask() {
                @Override
                public Void call() throws Exception {
                    if (OncamXmppConnection.getInstance().getConnection() != null) {
                        UiUtils.logLn("PM: 1720 : Message = " + message.toXML());
                        OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    }
                    return null;
                }

                @Override
                public void onException(Exception ex) {
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    ex.printStackTrace();
                }
            });
        }
    }

    /**
     * SSLSocketFactory for the Apache HTTP client that creates its sockets
     * from its own SSLContext.
     */
    public class TrustAllSSLSocketFactory extends SSLSocketFactory {
        /**
         * Replaced wholesale by the SSLContext constructor; the KeyStore constructor initializes
         * this default TLS context instead.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Default trust managers verify the server certificate chain
            sslContext.init(null, null, null);
        }

        public TrustAllSSLSocketFactory(SSLContext context)
                throws KeyManagementException, NoSuchAlgorithmException,
                KeyStoreException, UnrecoverableKeyException {
            // The superclass is built with a null KeyStore because sockets come from the supplied
            // context, not from the parent's own setup.
            super((KeyStore) null);
            sslContext = context;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException,
                UnknownHostException {
            // Both createSocket overloads take their sockets from this class's context.
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }


    /**
     * Handles only the "chatRoomFilter" action (case-insensitive) and ignores messages for any
     * room other than the one the chat fragment has open.
     */
    public class LiveCallChatBroadCastReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.DEBUG(TAG, "action is: " + action);
            if(action.equalsIgnoreCase("chatRoomFilter")){
                String chatRoomRecievedFrom = intent.getStringExtra("roomId");

                if (chatRoomRecievedFrom == null || chatFragment == null) {
                    return;
                }
                String runningFragment = chatFragment.getRoomId();
                if (runningFragment != null && chatRoomRecievedFrom.equals(runningFragment)) {
                    String sender = intent.getStringExtra("groupchatsentId");
                    String msg_body = intent.getStringExtra("newGroupMessage");
                    String msg_send_time = intent.getStringExtra("newGroupMessage_Timestamp");
                    String msg_id = intent.getStringExtra("newGroupMessage_msgId");
                    String msg_subtype = intent.getStringExtra("newGroupMessage_msg_subtype");
                    boolean own = intent.getBooleanExtra("newGroupMessage_own", false);
                    ConversationMessage conversationMessage = null;
                    // Gift messages go to the gift queue and never into the chat list; every other
                    // subtype is added to the chat fragment.
                    if (msg_subtype != null && msg_subtype.equals("gift")) {
                         try {
                            if(own){
                                // For gifts the user sent, the first stored gift matching by
                                // non-empty message id, or by equal body with a null or equal
                                // timestamp, gets the incoming timestamp.
                                for (int i = 0; i < conversationMessages.size(); i++) {
                                    if(msg_id != null && conversationMessages.get(i).getMsgId() != null && !"".equals(conversationMessages.get(i).getMsgId())
                                            && !"".equals(msg_id) && msg_id.equalsIgnoreCase(conversationMessages.get(i).getMsgId())){
                                        conversationMessage = conversationMessages.get(i);
                                        conversationMessage.setTimestamp(msg_send_time);
                                        break;
                                    }else if(msg_body != null && msg_body.equals(conversationMessages.get(i).getMessage()) && (conversationMessages.get(i).getTimestamp() == null || conversationMessages.get(i).getTimestamp().equals(msg_send_time))){
                                        conversationMessage = conversationMessages.get(i);
                                        conversationMessage.setTimestamp(msg_send_time);
                                        break;
                                    }
                                }
                            }
                            conversationMessage = chatFragment.createMessage(sender,msg_body,msg_send_time,userDirectory,msg_id);
                            conversationMessage.setSubtype(msg_subtype);
                            conversationMessages.add(conversationMessage);
                        } catch (Exception e) {
                            Log.ERROR(TAG, "cant get conversation message");
                            e.printStackTrace();
                        }
                        // Stays null if building the message threw, in which case nothing is
                        // queued.
                        if(conversationMessage!=null) {
                            callStateListener.enqueueGift(conversationMessage);
                        }
                    }else{
                        if (chatFragment != null) {
                            chatFragment.addMessage(sender, msg_body, msg_send_time, own, userDirectory, msg_id,msg_subtype);
                            chatControls.refresh();

                            // After the chat is initialized only the username and last message are
                            // updated; before that the whole bottom bar is rebuilt.
                            if (chatInitialized) {
                                updateBottomBarUsername();
                                updateLastMessage();
                            } else {
                                refreshBottomBar();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes every PubSub payload on to processYoutubePayload unchanged.
     */
    class ChatMessageListener implements PubSubHelper.PayloadCallback {

        @Override
        public void onPayload(String payload) {
            processYoutubePayload(payload);
        }
    }

    /**
     * Serializes recording details into a tagged text fragment. For example, length "5", mode "m"
     * and no files, emojis, text or filter give "<len>5</len><mode>m</mode><files>[]</files>".
     */
    private class MessagePayload {
        private class EmojiInfo {
            String emoji;
            String center;

            @Override
            public String toString() {
                return "<emojiinfo>" + "<emoji>" + emoji + "</emoji>"
                        + "<center>" + center + "</center>" + "</emojiinfo>";
            }

        }

        private class TextInfo {
            String text;
            String center;

            @Override
            public String toString() {
                return "<textinfor>" + "<text>" + text + "</text>"
                        + "<center>" + center + "</center>" + "</textinfor>";
            }

        }

        TextInfo textInfo;
        List<EmojiInfo> emojiInfos = new ArrayList<EmojiInfo>();
        String filter;
        String length;
        String mode;
        JSONArray files = new JSONArray();

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Values are appended as they are; a null length or mode becomes the text "null".
            sb.append("<len>").append(length).append("</len>");
            sb.append("<mode>").append(mode).append("</mode>");
            sb.append("<files>").append(files).append("</files>");

            // Emoji, text and filter sections are written only when present, so an empty payload
            // holds only the three fixed tags.
            if (!emojiInfos.isEmpty()) {
                sb.append("<emojiinfos>");
                for (EmojiInfo emojiInfo : emojiInfos) {
                    sb.append(emojiInfo.toString());
                }
                sb.append("</emojiinfos>");
            }
            if (textInfo != null) {
                sb.append(textInfo.toString());
            }
            if (filter != null) {
                sb.append("<filterinfor>").append(filter).append("</filterinfor>");
            }
            return sb.toString();
        }
    }

    /**
     * Restores the saved seek position and player state of this call's YouTube
     * video once the player reports it is ready.
     */
    public class YoutubeSeekSyncListener implements YoutubeCallback {
        private String seekTime;
        private String playerState;
        private String videoId;
        private String callId;
        private String expectedVideoId;
        private boolean seekHandled = false;
        private boolean pauseHandled = false;
        private boolean stateHandled = false;

        /**
         * Only this constructor sets expectedVideoId, which every callback compares with the
         * stored VIDEO_ID.
         */
        public YoutubeSeekSyncListener(String videoId) {
            expectedVideoId = videoId;
        }

        public YoutubeSeekSyncListener(String state, String seek) {
            seekTime = seek;
            playerState = state;
        }

        @Override
        public void onVideoReady(String videoPlaying) {
            // If the stored call id or video id does not match, seekHandled stays false and the
            // stored state is loaded again on the next ready call.
            if (!seekHandled) {
                Map<String, String> ytData = loadYoutubeState();
                seekTime = ytData.get("SEEK");
                playerState = ytData.get("PLAYER_STATE");
                videoId = ytData.get("VIDEO_ID");
                callId = ytData.get("CALL_ID");

                if (callId != null && callId.equals(OncamLiveChat.this.callId) && videoId != null && videoId.equals(expectedVideoId)) {
                    // stop anymore seek handling
                    seekHandled = true;

                    // reset the seek value
                    Map<String, String> modifiedState = new HashMap<String, String>();
                    modifiedState.put("SeekTime", "0.0");
                    saveYoutubeState(null, modifiedState);

                    youtubeManager.play();
                    YoutubeSession.getInstance().reset();
                }
            }
        }

        @Override
        public void onSeekReady() {
            if (!pauseHandled && callId != null && callId.equals(OncamLiveChat.this.callId) && videoId != null && videoId.equals(expectedVideoId)) {
                pauseHandled = true;

                // Zero seeks are skipped; other values are parsed as floats and cut to whole
                // seconds, so "12.7" seeks to 12, and a value that cannot be parsed is only
                // logged.
                if (seekTime != null && !seekTime.equals("0") && !seekTime.equals("0.0")) {
                    try {
                        float seekPos = Float.parseFloat(seekTime);
                        youtubeManager.seekTo((int) seekPos);
                    } catch (Exception ignored) {
                        CommonUtils.printStackTrace(ignored);
                    }
                }
                seekTime = null;
            }
        }

        @Override
        public void onPlayerStateReady() {
            if (!stateHandled && callId != null && callId.equals(OncamLiveChat.this.callId) && videoId != null && videoId.equals(expectedVideoId)) {
                stateHandled = true;

                // Only "playing" and "paused" change the player; any other stored state is cleared
                // without action.
                if (playerState != null) {
                    if (playerState.equals("playing")) {
                        youtubeManager.play();
                    } else if (playerState.equals("paused")) {
                        youtubeManager.pause();
                    }
                    playerState = null;
                }
            }
        }
    }
}
