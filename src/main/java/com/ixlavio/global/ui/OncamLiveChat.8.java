/*
 * Runs a live video call screen that builds a camera capture view and a playback view inside
 * cameraFrame, then places that frame either in the YouTube content container or in the videos
 * layout. The frame moves between a full-area layout and a small lower-right inset as sharing
 * starts and stops. Shared flags such as chatPaused, callMode3, captureAttached,
 * cameraSurfaceCreated and connectionSuccessHandled let each layout method skip work already done,
 * so repeated calls are no-ops. Remote video pauses flow through onVideoInputStateChanged into
 * updateVideoInputView, which swaps live video for the peer's avatar in one-to-one calls. A share
 * popup, a disconnect timeout and recovery from GL swap errors complete the screen.
 */
package com.ixlavio.global.ui;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.ui.VideoThumbnailFragment;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.ui.v4.components.SharePopupView;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.xmpp.XmppMessage;
import com.ixlavio.global.video.BaseCameraPlayback;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.VideoRenderFactory;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import tyrantgit.widget.HeartLayout;

/**
 * One activity serves as the listener for clicks, touches, bitmap and result callbacks, landscape
 * changes and GL errors, so all of these arrive on the same instance and share its fields.
 */
public class OncamLiveChat extends BaseActivity implements
        View.OnClickListener,
        View.OnTouchListener,
        BitmapCallback,
        ResultCallback,
        OrientationManager.LandscapeListener,
        GLErrorListener {

    public static int lastCallFlags;

    private static final int SHORT_DELAY_MS = 200;

    private static final float FULL_SIZE_RATIO = 1.0F;

    private static final int DEFAULT_MODE = 1;

    static final String TAG = OncamLiveChat.class.getSimpleName();

    private OrientationManager orientationManager;

    private String sessionId;

    private VideoThumbnailFragment youtubeView;

    private ViewGroup contentContainer;

    private RelativeLayout chatPanelLayout;

    private HeartLayout heartLayout1;
    private HeartLayout heartLayout2;
    private HeartLayout heartLayout3;

    private Button heartButton1;
    private Button heartButton2;

    private View heartView1;
    private View heartView2;

    private DisplayImageOptions avatarDisplayOptions;

    private boolean videoLayoutPending;

    private BaseCameraPlayback cameraPlayback;

    private RelativeLayout recordButtonLayout;
    private ImageView photoPreviewImage;
    private Button cancelRecordingButton;
    private Button openShareButton;
    private Button closeShareButton;
    private SharePopupView sharePopup;

    private View avatarLayout;

    private YoutubeManager youtubeManager;

    /**
     * Told through onViewsAttached once cameraFrame has been placed, and only in one-to-one calls.
     */
    private VideoViewsCallback chatController2;

    private List<Integer> pendingMessageIds = new ArrayList<Integer>();

    private boolean callStarted = false;

    private boolean disconnectingFlag = false;

    /**
     * PriorityBlockingQueue hands messages out by their natural ordering rather than arrival
     * order, and it can be read and written from several threads without outside locking.
     */
    private PriorityBlockingQueue<XmppMessage> pendingMessages = new PriorityBlockingQueue<XmppMessage>();

    private boolean audioFrameReceived = false;

    private boolean videoFrameReceived = false;

    private boolean cameraOn = false;

    private boolean audioReceiverRegistered = false;

    /**
     * Stays -1 until assigned, so getHostId returns the string "-1" for a call that has no host
     * set.
     */
    private int hostUserId = -1;

    public BaseVideoCapture videoCapture = null;

    /**
     * Gates hiding the background in the active-video branch of updateVideoInputView, so the
     * background stays up until the call is connected.
     */
    private boolean connectedFlag = false;

    // true while the remote side sends no video
    private boolean liveCallEnded = false;

    /**
     * Source of the peer's UserInfo and avatar URI; getUserRealName and updateVideoInputView use
     * it without a null check, so it must be set before either runs.
     */
    public ChatMessageList userDirectory = null;

    public boolean isStarted = false;

    public boolean endingCall = false;

    /**
     * Layout changes to callMode3 in moveToLowerRight and restoreFullScreen wait until this is
     * true; the camera rebuild path in switchCamera sets it back to false.
     */
    private boolean cameraSurfaceCreated = false;

    private boolean isLiveVisible = false;

    /**
     * Tracks whether videoCapture is a child of cameraFrame, so adding and removing each happen at
     * most once in a row.
     */
    private boolean captureAttached = false;

    /**
     * Placement mode of the capture preview: 1 after setup, 2 for lower right and 5 for hidden
     * during a one-to-one YouTube share.
     */
    public int callMode3 = 1;

    /**
     * True while cameraFrame is shrunk to the lower-right inset; moveToLowerRight sets it and
     * restoreFullScreen clears it.
     */
    private boolean chatPaused = false;

    /**
     * Holds the orientation last applied by setGroupPlaybackRatio, where true means landscape.
     * Because it starts false, a first call with false changes nothing.
     */
    private boolean connectionSuccessHandled = false;

    public boolean isEmbedded = false;

    public boolean followOverlayVisible = false;

    /**
     * When null, callControls is refreshed after layout changes instead. When it reports video
     * disabled, updateVideoInputView leaves the video views as they are.
     */
    public ChatController chatOverlay = null;

    public CallControls callControls = null;

    private String selectedUserId = "-1";

    public String targetUserId = "-1";

    public boolean autoAnswer = false;
    public boolean speakerOn = false;
    public boolean microphoneMuted = false;
    public boolean cameraMuted = false;
    public boolean recording = false;
    public boolean inBackground = false;

    private int reconnectAttempts = 0;

    public boolean initialized = false;

    public boolean isFullScreen = false;

    public int windowWidth = 0;

    private int windowHeight = 0;

    /**
     * Base for every inset and full-size value; while it is 0, getSmallViewWidth and getFullWidth
     * both return 0.
     */
    private int videosAreaWidth = 0;

    private int videosAreaHeight = 0;

    private View backgroundView = null;

    public RelativeLayout bottomLayout2 = null;

    /**
     * Parent of both the capture view and the playback view; its layout params decide whether they
     * fill the area or sit as an inset.
     */
    private FrameLayout cameraFrame = null;

    private RelativeLayout videosLayout = null;

    private RelativeLayout backgroundLayout = null;

    /**
     * Fixed at six slots; createAvatarTiles fills exactly indexes 0 to 5, so the loop bound must
     * match these array sizes.
     */
    private ImageView[] avatarTileImages = new ImageView[6];

    private TextView[] avatarTileLabels = new TextView[6];

    public Button leftButton = null;

    public Button rightButton = null;

    /**
     * Receives notification when first audio playback frame arrives
     */
    private class FirstAudioFrameReceiver extends BroadcastReceiver {

        /**
         * Acts only on the matching action string. Any other action is just traced, and the flag
         * is never set back to false here.
         */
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
     * Passes every pub-sub payload straight on to processYoutubePayload, with no filtering.
     */
    class ChatMessageListener implements PubSubHelper.PayloadCallback {
        @Override
        public void onPayload(String payload) {
            processYoutubePayload(payload);
        }
    }

    class ForwardCallCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Only the checked transition acts. The button is disabled at once so more taps cannot
            // start a second forward call, and nothing here enables it again.
            if (isChecked) {
                button.setEnabled(false);
                // Acts only for the forward-call button and only while the forward-call layout is
                // hidden, so a forward call already on screen is not prepared twice.
                if (R.id.forwardcall == button.getId() && forwardCallLayout.getVisibility() != View.VISIBLE) {
                    Log.INFO(TAG, "Forward call button clicked");
                    // Preparation runs before either branch, so the intro and the direct start
                    // both see a prepared forward call.
                    prepareForwardCall();
                    // the intro is shown only on the first forward call
                    if (preferences.getBoolean("firstForwardCall", true)) {
                        showForwardCallIntro();
                    } else {
                        startForwardCall();
                    }
                }
            }
        }
    }


    /**
     * Builds the manager once; later calls find it non-null and do nothing. The videos-area size
     * is read at creation time, so it must already be set.
     */
    private void initYoutubeManager() {
        Log.TRACE(TAG, "");
        if (youtubeManager == null) {
            youtubeManager = new YoutubeManager(this,
                    "YOUR_YOUTUBE_API_KEY",
                    R.id.youtube_layout,
                    videosAreaWidth, videosAreaHeight);

            youtubeManager.setSessionId(sessionId);

            // Playback is active only in one-to-one calls, and the share mode is chosen on the
            // same test: ONETOONE for a one-to-one call, GROUPSINGLE otherwise.
            setPlaybackActive(isOneToOne());
            if (isOneToOne()) {
                youtubeManager.setShareMode(YoutubeManager.ShareMode.ONETOONE);
            } else {
                youtubeManager.setShareMode(YoutubeManager.ShareMode.GROUPSINGLE);
            }

            // A group host started with a call id only gets a log line here; no extra setup
            // follows.
            if (!isOneToOne() && isHostCall() && hasCallId()) {
                Log.DEBUG(TAG, "is host and started from Youtube invite popup");
            }
        }
    }


    /**
     * Hides or shows the chatPanelLayout view
     */
    private void setChatPanelHidden(boolean hidden) {

        if (hidden) {
            chatPanelLayout.setVisibility(View.GONE);
        } else {
            chatPanelLayout.setVisibility(View.VISIBLE);
            // With splitting off, a multi-touch gesture inside the panel is sent to a single child
            // instead of being split across children.
            chatPanelLayout.setMotionEventSplittingEnabled(false);
        }
    }


    /**
     * Sizes bottomLayout2 to 40% of the window width and the full window height. For example,
     * windowWidth 1080 gives 432 pixels, because the int cast truncates.
     */
    private void updateCaptureLayoutSize() {

        // get a hold of the capture area
        RelativeLayout.LayoutParams rPrCapture = (RelativeLayout.LayoutParams) bottomLayout2.getLayoutParams();

        // set the width/height
        float w = 0.4f;
        rPrCapture.width = (int) (windowWidth * w);
        rPrCapture.height = windowHeight;

        // apply the changes
        bottomLayout2.setLayoutParams(rPrCapture);
    }


    private void switchCamera() {
        Log.INFO(TAG, "");
        // The facing is read first so the rebuild path can ask the factory for the opposite
        // camera.
        boolean wasFrontFacing = videoCapture.getCameraFacing();
        if (videoCapture != null) {
            // Toggles the camera inside the existing capture object, keeping the same views and
            // layout.
            videoCapture.toggleCamera();
        } else {
            // The rebuild path destroys the capture and resets cameraSurfaceCreated and callMode3.
            // Layout methods then wait for the new surface before moving the preview.
            videoCapture.destroy();
            cameraSurfaceCreated = false;

            callMode3 = 1;
            // Detaching first clears captureAttached, so addCaptureViewToLayout below attaches the
            // new capture view instead of skipping it.
            removeCaptureViewFromLayout();
            Log.DEBUG(TAG, "changing camera to " + (!wasFrontFacing ? "front " : "back ") + "facing");

            videoCapture = VideoRenderFactory.createVideoCaptureAndPlayback(this, !wasFrontFacing);

            // add new camera view
            addCaptureViewToLayout();
            prepareVideoViews();

            // adding playback view
            try {
                cameraPlayback = videoCapture.initCameraPlaybackView();
                cameraFrame.addView(cameraPlayback);
                isLiveVisible = true;
                Log.DEBUG(TAG, "(re-)added videoPlaybackView");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onSwapError(int errorCode) {

        // The error arrives off the UI thread, so the recovery is posted to the UI thread runner.
        // It is skipped once the activity is finishing.
        UiUtils.logLn("PG: SURFACE_FROZEN: OncamLiveChat: onSwapError: " + errorCode);

        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadType.UI).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    UiUtils.logLn("PG: SURFACE_FROZEN: OncamLiveChat: onSwapError: we can restore surface");

                    // Removing and re-adding cameraPlayback reattaches it to cameraFrame and makes
                    // it the last child, which FrameLayout draws on top. restore runs only after
                    // the view is back in place.
                    cameraFrame.removeView(cameraPlayback);
                    cameraFrame.invalidate();
                    cameraFrame.addView(cameraPlayback);
                    cameraFrame.invalidate();
                    cameraPlayback.restore();
                }
            }
        });
    }

    /**
     * Invoke methods to setup video views
     */
    private void initVideoViews() {
        Log.DEBUG(TAG, "initializing videoCaptureView");

        // Starts with the camera facing returned by UiUtils.getCameraFacing. One-to-one calls and
        // host calls also mark the capture as a chatter.
        videoCapture = VideoRenderFactory.createVideoCaptureAndPlayback(this, UiUtils.getCameraFacing());

        if (isOneToOne() || isHostCall()) {
            videoCapture.setChatter(true);
        }


        // add camera view
        addCaptureViewToLayout();

        prepareVideoViews();

        // adding playback view
        try {
            // If creating or adding the playback view throws, the error is printed and
            // isLiveVisible stays unchanged. cameraPlayback may then be null, which the check near
            // the end of this method allows for.
            cameraPlayback = videoCapture.initCameraPlaybackView();
            cameraFrame.addView(cameraPlayback);
            isLiveVisible = true;
            Log.DEBUG(TAG, "(re-)added videoPlaybackView");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An embedded group viewer who is not the host and did not auto-accept gets the landscape
        // group ratio while the follow overlay is showing.
        if (isEmbedded && followOverlayVisible && !isHostCall() && !isOneToOne() && !isAutoAccept()) {
            setGroupPlaybackRatio(true);
        }

        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initVideoViews: isIncomingOrOutgoingScreenActive: " + followOverlayVisible + ": isOneToOne: " + isOneToOne() + ": isHostMode: " + isHostCall());

        // A one-to-one host with the overlay showing gets the capture preview at quarter size in
        // the bottom-right corner. For a 1080x1920 area that is 270x480.
        if (followOverlayVisible && isOneToOne() && isHostCall()) {

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();

            params.width = getSmallViewWidth();
            params.height = getSmallViewHeight();
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

            getFullWidth();
            getFullHeight();

            videoCapture.setLayoutParams(params);

        }


        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initVideoViews: incomingCallYoutubeFragment: " + youtubeView);

        // When a YouTube fragment exists, cameraFrame fills contentContainer aligned right and the
        // container is shown; otherwise it joins videosLayout. In either case cameraFrame must
        // have no parent yet.
        if (youtubeView != null) {
            contentContainer.addView(cameraFrame);
            ViewGroup.LayoutParams cameraFrameParams = cameraFrame.getLayoutParams();
            cameraFrameParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cameraFrameParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            cameraFrame.setLayoutParams(cameraFrameParams);
            UiUtils.setGravity(cameraFrame, Gravity.RIGHT);
            contentContainer.setVisibility(View.VISIBLE);

        } else {
            videosLayout.addView(cameraFrame);
        }

        // Errors from the callback are printed and do not stop the orientation update below.
        if (chatController2 != null && isOneToOne()) {
            try {
                chatController2.onViewsAttached();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        if (cameraPlayback != null) {
            // One-to-one calls pass orientation 0 to the playback view; every other call passes 1.
            if (isOneToOne()) {
                cameraPlayback.updateOrientation(0);
            } else {
                cameraPlayback.updateOrientation(1);
            }
        }

    }

    private void prepareVideoViews() {
    }

    private boolean isLowerRightMode() {
        // True only when the capture preview is in mode 2 and the call is one-to-one.
        return callMode3 == 2 && isOneToOne();
    }


    /**
     * Builds six hidden image and label pairs but does not attach them to any layout here.
     */
    private void createAvatarTiles() {

        for (int i = 0; i < 6; i++) {
            avatarTileImages[i] = new ImageView(this);
            avatarTileImages[i].setScaleType(ImageView.ScaleType.FIT_XY);
            avatarTileImages[i].setVisibility(View.GONE);

            avatarTileLabels[i] = new TextView(this);
            avatarTileLabels[i].setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            avatarTileLabels[i].setTextColor(Color.WHITE);
            avatarTileLabels[i].setBackgroundColor(Color.BLACK);
            // The dimension is already in pixels, so the size is set with COMPLEX_UNIT_PX to avoid
            // scaling it a second time.
            avatarTileLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_12sp));
            avatarTileLabels[i].setVisibility(View.GONE);
        }


    }

    public void showAvatarTilesLayout() {

        // For group calls this only logs; one-to-one calls do nothing.
        if (!isOneToOne()) {
            Log.DEBUG(TAG, "enabling avatar tiles layout");
        }
    }


    /**
     * Chooses the portrait or landscape share popup from isFullScreen, so isFullScreen must be set
     * before this runs. The popup is initialized before its listener is bound.
     */
    private void bindPopupViews() {

        // popup views

        recordButtonLayout = (RelativeLayout) findViewById(R.id.send_recording_layout);

        photoPreviewImage = (ImageView) findViewById(R.id.photopreview_img);
        photoPreviewImage.setScaleType(ImageView.ScaleType.FIT_XY);
        cancelRecordingButton = (Button) findViewById(R.id.cancelrecording_btn);
        openShareButton = (Button) findViewById(R.id.sendrecording_btn);

        sharePopup = isFullScreen ? (SharePopupView) findViewById(R.id.v4_publiccall_popup_portrait) : (SharePopupView) findViewById(R.id.v4_publiccall_popup);
        closeShareButton = (Button) findViewById(R.id.dismisspopup_btn);

        sharePopup.initialize();

        SharePopupView.ShareActionListener shareListener = new SharePopupView.ShareActionListener() {

            @Override
            public void onShareAction(int action, List<SharePopupView.ShareRecipient> mChecked) {
                // Every action goes to sendSharedImage, including the close code; only the other
                // actions also hide the popup buttons and the recording layout.
                sendSharedImage(action, mChecked);
                // 10005 closes the popup without sharing
                if (action != 10005) {
                    hideSharePopupButtons();
                    recordButtonLayout.setVisibility(View.INVISIBLE);
                }

            }
        };

        sharePopup.shareActionListener = shareListener;
        sharePopup.bindListeners();

        openShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clears earlier recipient choices so each opening of the popup starts with
                // nothing selected.
                sharePopup.resetSelection();
                showSharePopup();
            }
        });

        closeShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calls sendSharedImage directly with the close code and no recipients. The share
                // listener is bypassed, so the recording layout is not hidden here.
                sendSharedImage(10005, null);

            }
        });

        cancelRecordingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling hides the buttons and the recording layout without sending anything.
                hideSharePopupButtons();
                recordButtonLayout.setVisibility(View.INVISIBLE);

            }
        });
    }


    public String getUserId2() {
        // Reads the id through the application's current session and user, so a session with a
        // logged-in user must exist when this runs.
        return OncamApplication.getInstance().getSession().getCurrentUser().getUserId().toString();
    }

    public String getHostId() {
        return "" + hostUserId;
    }

    public String getHostUserName() {
        return getIntent().getStringExtra("host_userName");
    }

    public String getUserRealName() {
        // The name starts empty, and that empty value is returned when userDirectory has no
        // UserInfo for the peer.
        String userRealName = "";
        if (CommonUtils.isEmptyString("")) {

            UserInfo user = userDirectory.getUserInfo(getPeerUserId());
            if (user != null) {
                userRealName = user.getRealname();
            }
        }

        return userRealName;
    }

    /**
     * @return remote user's numerical id
     */
    public String getSelectedUserIdString() {
        return Integer.toString(getPeerUserId());
    }

    /**
     * @return encoded id for selected user
     */
    public String getEncodedUserId() {
        return encodeId(Integer.toString(getPeerUserId()));
    }

    /**
     * Add videoCaptureView to camera frame
     */
    private void addCaptureViewToLayout() {
        // Android rejects adding a view that already has a parent, so the flag keeps a repeat call
        // from adding videoCapture twice.
        if (!captureAttached) {
            cameraFrame.addView(videoCapture);
            captureAttached = true;
            Log.DEBUG(TAG, "(re-)added videoCaptureView");
        }
    }

    /**
     * Remove videoCaptureView from camera frame
     */
    private void removeCaptureViewFromLayout() {
        if (captureAttached) {
            cameraFrame.removeView(videoCapture);
            captureAttached = false;
            Log.DEBUG(TAG, "removed videoCaptureView");
        }
    }

    /**
     * Resets disconnect state
     */
    private void resetDisconnectState() {
        Log.TRACE(TAG, "");

        // reset timeout counters
        cancelMessages18And19();

        // reset flag
        endingCall = false;
    }

    /**
     * Starts the disconnect timeout counter
     */
    private void startDisconnectTimeout() {
        // Only one timeout runs at a time: endingCall blocks repeats, and removing message 19
        // before queuing it leaves at most one pending. It fires after 30000 ms, which is 30
        // seconds.
        if (!endingCall) {
            Log.DEBUG(TAG, "starting disconnect timeout counter");
            endingCall = true;
            uiHandler2.removeMessages(19);
            uiHandler2.sendEmptyMessageDelayed(19, 30000L);
        }
    }

    /**
     * Updates the video views when the video input state changes
     *
     * @param isNewStatePaused true if there is no video input now
     */
    private void onVideoInputStateChanged(boolean isNewStatePaused) {
        Log.DEBUG(TAG, "onVideoInputStateChanged: isNewStatePaused: " + isNewStatePaused + ", noVideoInput: " + liveCallEnded);
        // Refreshes only on a real change. Two true calls in a row update the views once; the
        // second call does nothing.
        if (liveCallEnded != isNewStatePaused) {
            liveCallEnded = isNewStatePaused;
            updateVideoInputView();
        }
    }

    public void updateVideoInputView() {

        if (!isFinishing()) {

            // The branches are checked in order: audio-only overlay, then group call, then
            // one-to-one with paused video, then one-to-one with video flowing.
            if (chatOverlay != null && !chatOverlay.isVideoEnabled()) {

                Log.DEBUG(TAG, "using dropin audio only UI");

            } else if (!isOneToOne()) {

                Log.DEBUG(TAG, "non 1:1");

                if (videoCapture != null) {
                    videoCapture.setVisibility(View.VISIBLE);
                }
            } else if (liveCallEnded) {

                // 1-to-1 where one side paused video

                Log.DEBUG(TAG, "no video input");


                // The background layout is shown only when backgroundView is already visible.
                if (backgroundView != null) {
                    if (backgroundView.getVisibility() == View.VISIBLE) {
                        Log.TRACE(TAG, "background made visible");
                        backgroundLayout.setVisibility(View.VISIBLE);
                    }
                }

                String imageUri = userDirectory.getAvatarUri();

                Log.DEBUG(TAG, "replacing live video with user's avatar from imageUri " + imageUri);

                // The avatar loads asynchronously, so the callback checks isFinishing,
                // liveCallEnded and isOneToOne again, since any of them may have changed during
                // the load.
                ImageLoader.getInstance().loadImage(imageUri, avatarDisplayOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                if (loadedImage != null && !isFinishing()) {
                                    Log.DEBUG(TAG, "loaded Bitmap from imageUri " + imageUri);

                                    if (liveCallEnded) {

                                        Log.DEBUG(TAG, "still no video input");

                                        if (!isOneToOne()) {
                                            Log.DEBUG(TAG, "non 1:1");

                                            if (videoCapture != null) {
                                                videoCapture.setVisibility(View.VISIBLE);
                                            }

                                        } else {

                                            Log.DEBUG(TAG, "still 1:1");
                                            if (videoCapture != null) {
                                                // In a one-to-one call the capture view is made
                                                // invisible while the avatar stands in for the live
                                                // video.
                                                videoCapture.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }

                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), loadedImage);
                                    if (isOneToOne()) {
                                        // The branch is picked by SDK level against JELLY_BEAN
                                        // (API 16), and in this code each branch only logs.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            Log.DEBUG(TAG, "setBackgroundDrawable");
                                        } else {
                                            Log.DEBUG(TAG, "setBackground");
                                        }
                                    }

                                } else if (loadedImage == null) {
                                    Log.ERROR(TAG, "null Bitmap from imageUri " + imageUri);
                                }
                            }
                        });

            } else {

                // 1-to-1 where both sides are on

                Log.DEBUG(TAG, "there is video input");

                if (backgroundView != null) {
                    // The background is removed only after the call is connected, so a one-to-one
                    // call still connecting keeps it visible.
                    if (backgroundView.getVisibility() == View.VISIBLE && connectedFlag) {
                        Log.TRACE(TAG, "background made invisible");
                        backgroundLayout.setVisibility(View.GONE);
                    }
                }

                if (videoCapture != null) {
                    videoCapture.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    private int getSmallViewWidth() {
        // A quarter of the videos area, rounded: width 1080 gives 270, and height 1921 gives
        // 480.25, which rounds to 480.
        return Math.round(videosAreaWidth * 0.25f);
    }

    private int getSmallViewHeight() {
        return Math.round(videosAreaHeight * 0.25f);
    }

    private int getFullWidth() {
        // Multiplying by 1 and rounding returns the area size unchanged, e.g. 1080 stays 1080.
        return Math.round(videosAreaWidth * 1f);
    }

    private int getFullHeight() {
        return Math.round(videosAreaHeight * 1f);
    }

    /**
     * Applies the given size and a left margin to a video view and copies the result to the avatar layout.
     *
     * @param view              video view to modify
     * @param targetWidth       width to apply
     * @param targetHeight      height to apply
     * @param targetFrameRatio  ratio used to compute the margin
     * @param isIgnoreMargin    if true, no margin is applied
     */
    private void applyViewLayout(View view, int targetWidth, int targetHeight, double targetFrameRatio, boolean isIgnoreMargin) {

        Log.DEBUG(TAG, "targetWidth: " + targetWidth + ", targetHeight: " + targetHeight + ", targetFrameRatio: " + targetFrameRatio + ", isIgnoreMargin: " + isIgnoreMargin);

        try {
            // The cast needs MarginLayoutParams. A ClassCastException, like any other error here,
            // is printed and the view keeps its old layout.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.width = targetWidth;
            layoutParams.height = targetHeight;

            int widthMargin = centerMargin(layoutParams, 0, targetFrameRatio);
            if (isIgnoreMargin) {
                widthMargin = 0;
            }
            // left top right bottom
            layoutParams.setMargins(widthMargin, 0, 0, 0);

            Log.DEBUG(TAG, "width: " + layoutParams.width + ", height: " + layoutParams.height + ", widthMargin: " + widthMargin);

            // The avatar layout takes the same size and margin, so the avatar covers the same
            // region as the video view.
            ViewGroup.MarginLayoutParams avatarLayoutParams = (ViewGroup.MarginLayoutParams) avatarLayout.getLayoutParams();
            copyLayoutParams(layoutParams, widthMargin, avatarLayoutParams);
            avatarLayout.setLayoutParams(avatarLayoutParams);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Determines size for inset video frame and creates relative layout params
     *
     * @return relative layout params for inset target view
     */
    private RelativeLayout.LayoutParams createLowerRightLayoutParams() {
        Log.DEBUG(TAG, "");

        // Quarter-size box anchored to the parent's bottom-right corner. For a 1080x1920 area that
        // is 270x480.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                getSmallViewWidth(),
                getSmallViewHeight());
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        int marginRight = getFullWidth();
        int marginBottom = getFullHeight();

        centerMargin(layoutParams, 0, 0.85);
        // setMargins replaces all four margins, setting the right and bottom margins to the full
        // area width and height.
        layoutParams.setMargins(0, 0, marginRight, marginBottom);

        Log.DEBUG(TAG, "width: " + layoutParams.width + ", height: " + layoutParams.height + ", marginRight: " + marginRight + ", marginBottom: " + marginBottom);

        return layoutParams;
    }

    /**
     * Update size and location of videoCaptureView
     *
     * @param parentLayoutParams
     */
    private void applyCaptureRatio(RelativeLayout.LayoutParams parentLayoutParams) {
        // Gives the capture view quarter size at the bottom right of its frame; it does nothing
        // when videoCapture is null.
        Log.TRACE(TAG, "");
        if (videoCapture != null) {
            Log.DEBUG(TAG, "setting ratio for videoCaptureView");

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();

            params.width = getSmallViewWidth();
            params.height = getSmallViewHeight();
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

            getFullWidth();
            getFullHeight();

            videoCapture.setLayoutParams(params);
        }
    }

    /**
     * Moves video views to the lower right of the screen
     */
    private void moveToLowerRight() {
        Log.INFO(TAG, "");

        // Moving the frame and changing the capture mode are two independent steps, and each is
        // skipped if its own flag shows it is already done.
        if (chatPaused) {
            Log.DEBUG(TAG, "playback view already lower right");
        } else {

            Log.DEBUG(TAG, "setting playback view to lower right");
            chatPaused = true;
            // The same LayoutParams instance goes to both cameraFrame and avatarLayout, so they
            // get identical size, rules and margins.
            RelativeLayout.LayoutParams layoutParams = createLowerRightLayoutParams();
            cameraFrame.setLayoutParams(layoutParams);
            avatarLayout.setLayoutParams(layoutParams);

            applyCaptureRatio(layoutParams);
            // callControls is refreshed only when there is no chat overlay, so it must be non-null
            // in that case.
            if (chatOverlay == null) {
                callControls.refresh();
            }


        }

        // mode 5: capture preview hidden for 1-1 youtube
        if (callMode3 == 5) {
            Log.DEBUG(TAG, "camera preview already hidden for 1-1 youtube");
        } else {
            // Without a camera surface, callMode3 is left unchanged so a later call can apply mode
            // 5.
            if (!cameraSurfaceCreated) {
                Log.DEBUG(TAG, "camera surface not created");
            } else {

                callMode3 = 5;

                Log.DEBUG(TAG, "hidding video capture preview for 1-1 youtube");

                FrameLayout.LayoutParams videoCaptureLayerParams = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();
                videoCaptureLayerParams.width = 1;
                videoCaptureLayerParams.height = 1;
                videoCaptureLayerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;


                videoCaptureLayerParams.width = getSmallViewWidth();
                videoCaptureLayerParams.height = getSmallViewHeight();
                videoCaptureLayerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;


                getFullWidth();
                getFullHeight();
            }
        }
    }

    /**
     * Restores full screen layout
     */
    public void restoreFullScreen() {
        Log.INFO(TAG, "");

        if (chatPaused) {
            Log.DEBUG(TAG, "restoring playback view to full screen");

            chatPaused = false;
            // The frame goes back to the full videos area. The capture view is then resized
            // through applyViewLayout with ratio 0.85, and the avatar layout follows it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    videosAreaWidth,
                    videosAreaHeight);
            cameraFrame.setLayoutParams(layoutParams);
            if (videoCapture != null) {
                Log.DEBUG(TAG, "setting ratio for videoPlaybackView");
                applyViewLayout(videoCapture, layoutParams.width, layoutParams.height, 0.85, false);
            }
            Log.DEBUG(TAG, "width: " + layoutParams.width + ", height: " + layoutParams.height);
        } else {

            Log.DEBUG(TAG, "video playback view already full screen");
        }

        // mode 2: capture preview in the lower right
        if (callMode3 == 2) {
            Log.DEBUG(TAG, "already lower right");
        } else {

            // As in moveToLowerRight, the mode change waits for the camera surface and leaves
            // callMode3 unchanged until then.
            if (!cameraSurfaceCreated) {
                Log.DEBUG(TAG, "camera surface not created");
            } else {

                callMode3 = 2;

                Log.DEBUG(TAG, "getting current params");
                FrameLayout.LayoutParams videoCaptureLayerParams = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();

                // parameterize view sizes
                videoCaptureLayerParams.width = getSmallViewWidth();
                videoCaptureLayerParams.height = getSmallViewHeight();
                videoCaptureLayerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

                int marginRight = getFullWidth();
                int marginBottom = getFullHeight();

                Log.DEBUG(TAG, "width: " + videoCaptureLayerParams.width + ", height: " + videoCaptureLayerParams.height + ", marginRight: " + marginRight + ", marginBottom: "
                        + marginBottom);
                if (chatOverlay == null) {
                    callControls.refresh();
                }
                // Asks for a relayout now and passes 500 ms to scheduleVideoLayout for a second
                // pass.
                refreshVideoLayout();
                scheduleVideoLayout(500L);
            }
        }

    }

    private void setGroupPlaybackRatio(boolean landscape) {
        // Returns early when the requested orientation is the one last applied, so repeated calls
        // do not redo the layout.
        if (landscape == connectionSuccessHandled) {
            Log.DEBUG(TAG, "setGroupCallPlaybackRatio(" + landscape + ")");
            return;
        }

        connectionSuccessHandled = landscape;


        // Uses the larger and smaller window sides so the result does not depend on the current
        // rotation.
        int max = Math.max(windowWidth, windowHeight);
        int min = Math.min(windowWidth, windowHeight);

        Log.DEBUG(TAG, "setGroupCallPlaybackRatio(" + landscape + "), max: " + max + ", min: " + min);

        int width, height, margin;

        if (!landscape) {
            // Portrait case: for a 1080x1920 window the frame becomes 1920 wide and 1080 high.
            width = max;
            height = min;
        } else {
            // Landscape case: for a 1080x1920 window the width is 1080 and the height is
            // round(1080*0.75) = 810. The margin, round((1920-810)/2) = 555, is only logged.
            width = min;
            height = Math.round(width * 0.75f);
            margin = Math.round((max - height) / 2f);

            Log.DEBUG(TAG, "width: " + width + ", height: " + height + ", margin: " + margin);

        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                width,
                height);
        // All margins are zero, and the chosen size is then passed to setVideosArea, which other
        // layout methods use as their base.
        layoutParams.setMargins(0, 0, 0, 0);
        cameraFrame.setLayoutParams(layoutParams);
        setVideosArea(width, height);

    }

}
