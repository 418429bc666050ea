/*
 * Drives the touch side of a live video chat screen: a long press on the video area records a clip
 * of up to 10 seconds, and a double tap goes through handleRecordTouch. A one-to-one call stores
 * an OnetoOneCallRecording, signals the peer over OncamXmppConnection and records through
 * clientConnection. A group call starts a server-side group recording under a fresh UUID. Lifting
 * the finger or the timer running out stops either kind. isRetrying, conversationText,
 * groupRecordingId and recordingTimer are the state these paths share. Touches on the root layout
 * reveal the controls and turn horizontal drags into callControls swipes. The search views filter
 * userDirectory as the user types.
 */
package com.ixlavio.global.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeVideoInfo;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.OnetoOneCallRecording;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.model.VideoRecording;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.v4.KeyboardVisibilityListener;
import com.ixlavio.global.ui.v4.components.SharePopupView;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.video.BaseCameraPlayback;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Activity for an active call. It is also the listener for clicks, touches, bitmaps, results,
 * landscape changes and GL errors. setupGestureListeners, setupRootTouchListener and
 * setupSearchViews all dereference layout fields, so those fields must be assigned before any of
 * them is called.
 */
public class OncamLiveChat extends BaseCallActivity implements
        View.OnClickListener, View.OnTouchListener, BitmapCallback, ResultCallback,
        OrientationManager.LandscapeListener, GLErrorListener {

    static final String TAG = OncamLiveChat.class.getSimpleName();
    public BaseVideoCapture videoCapture = null;
    public ClientConnection clientConnection = null;
    public boolean isConnected = false;
    public boolean followOverlayVisible = false;
    public CallControls callControls = null;
    public RelativeLayout mainLayout = null;
    public RelativeLayout rootLayout = null;
    public boolean isGroupCall = false;
    /**
     * Stays "-1" until a call id is known. Both recording paths copy it into the record they save.
     */
    public String callId = "-1";
    public boolean isGroupCall2 = false;
    public boolean isCallStarted = false;
    public boolean isFullScreen = false;
    public int windowWidth = 0;
    private int windowHeight = 0;
    public Button liveListButton = null;
    public com.ixlavio.global.ui.v4.components.ChatMessageList userDirectory = null;
    /**
     * Timer for whichever clip is being recorded, one-to-one or group. Each stop or failure path
     * cancels it and sets it to null, so check for null before using it.
     */
    CountDownTimer recordingTimer;
    /**
     * Set when a long press starts a recording. While it is true, the videosLayout touch listener
     * skips the gesture detector and treats ACTION_UP or ACTION_CANCEL as the signal to stop
     * recording.
     */
    private boolean isRetrying;
    private BaseCameraPlayback cameraPlayback;
    private TakeSnapButton takeSnapButton;
    private RelativeLayout recordButtonLayout;
    private GestureDetectorCompat gestureDetector;
    private RelativeLayout videosLayout = null;
    private RelativeLayout contentLayout;
    private boolean recording = false;
    private boolean audioFrameReceived = false;
    /**
     * While either upload id is non-empty, handleRecordTouch ignores the touch instead of starting
     * a new recording.
     */
    private String groupUploadId = "";
    private String oneToOneUploadId = "";
    private Settings settings = null;
    private String callerId = "-1";
    private boolean horizontalSwipeAllowed = true;
    private SharePopupView sharePopup;
    private Point screenSize = null;
    private View coachInvitePortraitView;
    private View coachYoutubePortraitView;
    private View coachYoutubeLandscapeView;
    private ChatController chatController = null;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Wrapped in Collections.synchronizedMap, so single get and put calls can come from more than
     * one thread. Iterating over it still needs a lock on the map.
     */
    private Map<String, YoutubeVideoInfo> youtubeItemsByVideoId = Collections.synchronizedMap(new HashMap<String, YoutubeVideoInfo>());
    private String lastMessageText = "";
    private View backgroundView = null;
    private RoomInfo roomInfo;
    private EditText searchEditText = null;
    private LinearLayout searchLayout = null;
    /**
     * Holds the rId of the one-to-one recording in progress, or an empty string when there is
     * none. localRecordingStart refuses to start while it is non-empty, and every failure path
     * resets it to empty.
     */
    private String conversationText = "";
    /**
     * Holds the upload id of the running group recording, or an empty string. stopGroupRecording
     * uses the empty value to tell whether it has already run.
     */
    private String groupRecordingId = "";

    /**
     * Handles a recording started by the peer. It writes the incoming media to mediaFileName
     * inside the video directory and creates that directory first if it is missing. The first
     * Runnable acknowledges the start to the peer with conversationText, the peer id and uploadId.
     * The second Runnable reports a failure, deletes the stored record and its file, and clears
     * conversationText.
     */
    private void remoteRecordingStart(final String uploadId, final String mediaFileName) {
        UiUtils.logLn("PM ONE-TO-ONE remoteRecordingStart " + mediaFileName);
        audioFrameReceived = true;

        // Removing any pending message 35 before posting a new one means a repeated start pushes
        // the delay back to 10 seconds, instead of leaving two copies of the message queued.
        uiHandler2.removeMessages(35);
        uiHandler2.sendEmptyMessageDelayed(35, 1000 * 10);

        String videoFileDirPath = CommonUtils.getVideoFileDirPath();

        File videoFileDir = new File(videoFileDirPath);
        if (!videoFileDir.exists()) videoFileDir.mkdirs();
        final File mediaFile = new File(videoFileDir, mediaFileName);
        // The 10000 passed here is the same 10000 ms used as the clip length by the
        // CountDownTimers below.
        clientConnection.startRecordingClient(mediaFile.getAbsolutePath(), "",
                10000, new Runnable() {
            public void run() {
                UiUtils.logLn("PM ONE-TO-ONE Video : medaiFile = " + mediaFile.getAbsolutePath());
                int id = getPeerUserId();
                OncamXmppConnection.getInstance().startRecordingACK(conversationText, id, uploadId);
            }
        }, new Runnable() {
            public void run() {
                try {
                    // The record is looked up by conversationText. Any exception in this block,
                    // including dereferencing a record that is not found, is caught and printed,
                    // so the reset of conversationText below always runs.
                    OnetoOneCallRecording onetoOneCallRecording = OncamApplication.getInstance()
                            .getSession().getRecordingStore()
                            .getOneToOneRecording(conversationText);

                    File file = new File(CommonUtils.getVideoFileDirPath(), onetoOneCallRecording.getRemoteLocalFile().getName());
                    UiUtils.logLn("PM ONE-TO-ONE: OncamLiveChat: remoteRecordingStart: remoteRecording failed Due to callback "
                            + file.getName() + " : " + file.length());

                    OncamXmppConnection.getInstance().recordingfail(onetoOneCallRecording.getrId(), onetoOneCallRecording.getUserId());
                    OncamApplication.getInstance().getSession().getRecordingStore().deleteOneToOneRecording(onetoOneCallRecording.getrId());
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clearing this lets localRecordingStart accept the next long press.
                conversationText = "";
            }
        }
        );
    }

    /**
     * Starts recording the local user's clip in a one-to-one call. If an earlier clip is still in
     * flight, it shows a wait toast and clears isRetrying so touches go back to the gesture
     * detector. Otherwise it saves a new record first, so that the callbacks can find it by
     * conversationText.
     */
    private void localRecordingStart(final MotionEvent event) {
        if (!conversationText.equals("")) {
            isRetrying = false;
            UiUtils.showToast(this, R.string.please_wait_for_10_seconds);
        } else {
            audioFrameReceived = true;
            UiUtils.logLn("PM ONE-TO-ONE localRecordingStart");
            final OnetoOneCallRecording onetoOneCallRecording = new OnetoOneCallRecording(
                    OncamApplication.getInstance().getSession().getUserId(), 1, UUID
                    .randomUUID().toString());
            onetoOneCallRecording.callId = callId;
            // The record is saved before recording starts so that the failure Runnable can load it
            // again by conversationText and delete it.
            OncamApplication.getInstance().getSession().getRecordingStore()
                    .saveOneToOneRecording(onetoOneCallRecording);
            conversationText = onetoOneCallRecording.getrId();
            String videoFileDirPath = CommonUtils.getVideoFileDirPath();
            File file = new File(videoFileDirPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            final File localRecording = new File(file, onetoOneCallRecording.getSelfLocalFile().getName());
            // Runs for 10000 ms and ticks every 50 ms. Each tick sets progress to the elapsed
            // time: with 7500 ms remaining, progress is 2500 out of a max of 10000.
            recordingTimer = new CountDownTimer(10000L, 50L) {
                public void onTick(long millis) {
                    takeSnapButton.setProgress((int) (10000L - millis));
                }

                public void onFinish() {
                    UiUtils.logLn("PG: 2959: OncamLiveChat: localRecordingStart: onFinish");
                    stopSelfRecording();
                }
            };

            // The max is set before the timer can start, so that the progress values from onTick
            // map onto a 0 to 10000 range.
            takeSnapButton.setMax(10000);
            UiUtils.logLn("PM ONE-TO-ONE localRecording Path = " + localRecording.getAbsolutePath());

            // The timer starts only inside the first Runnable. For a one-to-one clip, the progress
            // bar therefore begins when recording actually begins, not when the finger goes down.
            clientConnection.startRecordingClient(localRecording.getAbsolutePath(), "",
                    10000, new Runnable() {
                public void run() {
                    OncamXmppConnection.getInstance().startRecording(conversationText, getPeerUserId());
                    contentLayout.bringChildToFront(takeSnapButton);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) takeSnapButton.getLayoutParams();
                    // Centres the button on the touch point. For example, a touch at x=300 with a
                    // width of 120 gives a left margin of 240.
                    layoutParams.setMargins((int) event.getX() - layoutParams.width / 2, (int) event.getY() - layoutParams.height / 2, 0, 0);
                    takeSnapButton.setVisibility(View.VISIBLE);
                    setChatPanelVisible(false);
                    recordingTimer.start();
                }
            },
                    new Runnable() {
                        @Override
                        public void run() {

                            // On failure, it undoes the visible state first: the button is hidden
                            // and the chat panel comes back. Only then does it report
                            // recordingfail to the peer, delete the record and clear
                            // conversationText.
                            takeSnapButton.setVisibility(View.GONE);
                            setChatPanelVisible(true);
                            OnetoOneCallRecording onetoOneCallRecording = OncamApplication
                                            .getInstance().getSession().getRecordingStore().getOneToOneRecording(conversationText);
                            File file = new File(CommonUtils.getVideoFileDirPath(), onetoOneCallRecording.getSelfLocalFile().getName());
                            UiUtils.logLn("PM ONE-TO-ONE: OncamLiveChat: SelfRecording failed Due to callback" + file.getName() + " : " + file.length());
                            UiUtils.showToast(OncamLiveChat.this, R.string.recording_failed);
                            OncamXmppConnection.getInstance().recordingfail(onetoOneCallRecording.getrId(), getPeerUserId());
                            OncamApplication.getInstance().getSession().getRecordingStore().deleteOneToOneRecording(onetoOneCallRecording.getrId());
                            conversationText = "";
                            // The null check is needed because the stop paths may already have
                            // cancelled the timer and set it to null.
                            if (recordingTimer != null) {
                                recordingTimer.cancel();
                                recordingTimer = null;
                            }
                        }
                    });
        }
    }

    /**
     * Runs on a double tap. It does nothing while the follow overlay is showing or before
     * chatController exists. The isRunning and setRunning pair admits only one snapping action at
     * a time; a second tap gets a toast instead. If a group or one-to-one upload is still pending,
     * the touch is ignored. Otherwise it marks recording, dismisses the share popup and calls
     * endRecord2(false), and any exception from those calls is caught and printed.
     */
    private void handleRecordTouch() {
        if (followOverlayVisible) {
            return;
        }
        if (chatController == null) {
            return;
        }

        if (!isRunning()) {
            setRunning();
            // Posted to a new Handler, so recordButtonLayout is brought to the front after the
            // current touch has finished being handled, not during it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (recordButtonLayout != null) {
                        contentLayout.bringChildToFront(recordButtonLayout);
                    }
                }
            });
        } else {
            Toast.makeText(OncamLiveChat.this, getString(R.string.snapping_already_on_progress), Toast.LENGTH_LONG).show();
            return;
        }

        Log.DEBUG(TAG, "user touched record button");

        if (groupUploadId.length() > 0) {
            Log.DEBUG(TAG, "Ignore touch while waiting server notify finish of group video upload");
        } else if (oneToOneUploadId.length() > 0) {
            Log.DEBUG(TAG, "Ignore touch while waiting video share flow to finish");
            UiUtils.showInfoDialog(getString(R.string.recording_pending), null, this, null);
        } else {
            Log.DEBUG(TAG, "Processing touch");
            recording = true;
            try {
                sharePopup.dismiss();
                endRecord2(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both the timer's onFinish and the finger-release handler call this method. The non-empty
     * check makes the second of those calls do nothing, because the first one clears
     * groupRecordingId.
     */
    private void stopGroupRecording() {
        if (groupRecordingId != null && groupRecordingId.length() > 0) {
            UiUtils.logLn("PM : GROPRECORDING : Stop");
            takeSnapButton.setVisibility(View.GONE);
            setChatPanelVisible(true);
            clientConnection.stopGroupRecording(groupRecordingId);
            groupRecordingId = "";
            if (recordingTimer != null) {
                recordingTimer.cancel();
                recordingTimer = null;
            }
        }
    }

    /**
     * Starts a group clip under a new UUID. Unlike the one-to-one path, the timer starts
     * immediately, without waiting for a callback. The record saved at the end links uploadId to
     * callId and the start time in milliseconds.
     */
    private void startGroupRecording(final MotionEvent event) {
        UiUtils.logLn("PM : GROPRECORDING : Starting");
        groupRecordingId = UUID.randomUUID().toString();
        clientConnection.startGroupRecording(groupRecordingId);
        UiUtils.logLn("PM : GROPRECORDING : Started upload.media.example : " + groupRecordingId);

        recordingTimer = new CountDownTimer(10000L, 50L) {
            public void onTick(long millis) {
                takeSnapButton.setProgress((int) (10000L - millis));
            }

            public void onFinish() {
                stopGroupRecording();
            }
        };

        takeSnapButton.setMax(10000);
        recordingTimer.start();

        contentLayout.bringChildToFront(takeSnapButton);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) takeSnapButton.getLayoutParams();
        layoutParams.setMargins((int) event.getX() - layoutParams.width / 2, (int) event.getY() - layoutParams.height / 2, 0, 0);

        takeSnapButton.setVisibility(View.VISIBLE);

        setChatPanelVisible(false);

        // This local variable is named recording and hides the boolean field of the same name,
        // which this method leaves unchanged.
        VideoRecording recording = new VideoRecording();
        recording.uploadId = groupRecordingId;
        recording.callId = callId;
        recording.startTimeStamp = System.currentTimeMillis();
        OncamApplication.getInstance().getSession().getRecordingStore().saveRecordingVideo(
                recording);
    }

    /**
     * Wires videosLayout touches to a GestureDetectorCompat. A long press starts recording and a
     * double tap calls handleRecordTouch. The other callbacks only return true.
     */
    private void setupGestureListeners() {

        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(final MotionEvent event) {
                UiUtils.logLn("PM : EVENT : onLongPress");
                if (videoCapture == null) return;
                if (followOverlayVisible) return;
                if (backgroundView != null && backgroundView.getVisibility() == View.VISIBLE) {
                    return;
                }

                if (isDirectCall()) {
                    if (getPeerUserId() != -1) {
                        isRetrying = true;
                        localRecordingStart(event);
                    }
                } else {
                    if (roomInfo != null && isConnected) {
                        isRetrying = true;
                        startGroupRecording(event);
                    }
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }
        });

        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                UiUtils.logLn("PM : EVENT : onDoubleTap");
                if (videoCapture == null) return true;
                handleRecordTouch();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });
        videosLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.logLn("PM : Hud hange videosLayout.setOnTouchListene");
                if (cameraPlayback != null) {
                    cameraPlayback.oncamTouchEvent(event);
                }

                // While a long-press recording runs, releasing the finger stops it
                if (isRetrying && videoCapture != null) {
                    int eventaction = event.getAction();
                    switch (eventaction) {
                        case MotionEvent.ACTION_CANCEL:
                            isRetrying = false;
                            if ((videoCapture == null && getPeerUserId() == -1) || !isDirectCall()) {
                                if (videoCapture != null) {
                                    stopGroupRecording();
                                }
                            } else {
                                UiUtils.logLn("PG: 2959: OncamLiveChat: videosLayout.setOnTouchListener");
                                stopSelfRecording();
                            }
                            break;
                        // ACTION_UP is handled exactly like ACTION_CANCEL. Both clear isRetrying
                        // before stopping, so any later touches go back to the gesture detector.
                        case MotionEvent.ACTION_UP:
                            isRetrying = false;
                            if ((videoCapture == null && getPeerUserId() == -1) || !isDirectCall()) {
                                if (videoCapture != null) {
                                    stopGroupRecording();
                                }
                            } else {
                                stopSelfRecording();
                            }

                            break;
                        default:
                            break;
                    }

                    return false;
                } else {
                    return gestureDetector.onTouchEvent(event);
                }
            }
        });

    }

    /**
     * ACTION_DOWN reveals the chat controls and bottom bar. It also records the touch point in
     * screenSize, which the MOVE case compares against. When in full screen, it passes that point
     * along with the window size to ClientConnection.setSelectedPoint. The listener returns false,
     * so the view's own touch handling still runs.
     */
    private void setupRootTouchListener() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                UiUtils.logLn("PM : Hud hange rootLayout.setOnTouchListener");
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        UiUtils.logLn("PM : Hud hange rootLayout.setOnTouchListener ACTION_DOWN");
                        Log.DEBUG(TAG, "user started touch event in root layout");
                        showChatControls();
                        expandBottomBar();
                        showBottomBar(true);
                        horizontalSwipeAllowed = true;
                        screenSize = new Point((int) event.getX(), (int) event.getY());
                        if (isFullScreen)
                            ClientConnection.setSelectedPoint(screenSize.x, screenSize.y,
                                    windowWidth, windowHeight);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A swipe fires at most once per gesture. It needs more than 10 px of
                        // horizontal travel, and horizontal travel must exceed vertical travel.
                        // Example: a down at (100,200) and a move to (80,205) give dx=20 and dy=5.
                        // That calls onSwipeLeft, because 100-80 is greater than 0.
                        if (horizontalSwipeAllowed && Math.abs(screenSize.x - (int) event.getX()) > 10

                                && Math.abs(screenSize.x - (int) event.getX()) > Math.abs(screenSize.y - (int) event
                                .getY())) {
                            horizontalSwipeAllowed = false;
                            if (screenSize.x - (int) event.getX() > 0) {
                                callControls.onSwipeLeft();
                            } else {
                                callControls.onSwipeRight();
                            }
                        }

                        // A vertical drag that wins the same comparison only clears the flag and
                        // logs. This blocks a later horizontal swipe in the same gesture.
                        if (horizontalSwipeAllowed && Math.abs(screenSize.y - (int) event.getY()) > 10

                                && Math.abs(screenSize.y - (int) event.getY()) > Math.abs(screenSize.x - (int) event
                                .getX())) {
                            horizontalSwipeAllowed = false;
                            if (screenSize.y - (int) event.getY() != 0) {
                                Log.DEBUG(TAG, "User slided up/down");
                            }
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
    }

    /**
     * The text goes bold on ACTION_DOWN and back to default on ACTION_UP. Returning false leaves
     * the button's normal click handling in place.
     */
    private void setupBoldOnTouch(final Button button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        button.setTypeface(Typeface.DEFAULT_BOLD);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        button.setTypeface(Typeface.DEFAULT);
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Hooks up the user search. Every change to the text re-filters userDirectory and refreshes
     * the live list button. Hiding the keyboard while the search is open, pressing cancel, or
     * pressing the search action all close the search and restore the chat controls.
     */
    private void setupSearchViews() {
        TextView cancelSearchButton = (TextView) findViewById(R.id.live_user_cancel_search_button);
        TextView cancelButton = (TextView) findViewById(R.id.live_user_cancel_button);
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(contentLayout, new KeyboardVisibilityListener.Callback() {

            @Override
            public void onKeyboardHidden() {
                // A keyboard that hides while the search bar is showing, for example after a back
                // press, is treated as closing the search.
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    showChatControls();
                    searchLayout.setVisibility(View.GONE);
                    UiUtils.hideSoftKeyboard(OncamLiveChat.this, searchEditText);
                }
            }

            @Override
            public void onKeyboardShown() {
            }
        }));

        cancelSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setText("") also triggers afterTextChanged below, so the filter runs again with
                // an empty string there as well.
                searchEditText.setText("");
                userDirectory.filter(searchEditText.getText().toString());
                updateLiveListButton(true);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showChatControls();
                UiUtils.hideSoftKeyboard(OncamLiveChat.this, searchEditText);
                searchLayout.setVisibility(View.GONE);
                searchEditText.setText("");
                updateLiveListButton(true);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                userDirectory.filter(searchEditText.getText().toString());
                updateLiveListButton(true);
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean stopPropergation = false;
                // Only IME_ACTION_SEARCH is consumed. For any other action this returns false, so
                // the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    stopPropergation = true;
                    searchLayout.setVisibility(View.GONE);
                    UiUtils.hideSoftKeyboard(OncamLiveChat.this, searchEditText);
                    userDirectory.filter(searchEditText.getText().toString());
                    showChatControls();
                    updateLiveListButton(true);
                }
                return stopPropergation;
            }
        });
    }

    /**
     * Sends an inappropriate-content report for userId through the application service, passing
     * the session along. A successful result is only logged. onError forwards the wrapped
     * exception to OncamApplication.exceptionTrap. A RemoteException or any other exception thrown
     * while sending is logged and printed, and is not thrown on.
     */
    private void reportInappropriate2(int userId) {
        Log.INFO(TAG, "");
        try {
            OncamApplication.getInstance()
                    .getService().reportInappropriate(
                    OncamApplication.getInstance().getSession(),
                    userId, new IOncamHTTPResponse.Stub() {
                public void onResult(boolean success, HTTPObject object,
                                     Bundle responseInfo) throws RemoteException {
                    Log.INFO(TAG, "SendInappropriate : onResult");
                }

                @Override
                public void onError(ParcelableException pe)
                        throws RemoteException {
                    Log.ERROR(TAG, "SendInappropriate : onError");
                    OncamApplication.exceptionTrap(pe.getException());
                }

                @Override
                public void onBulkResult(boolean success,
                                         HTTPObject[] results, Bundle responseInfo)
                        throws RemoteException {
                }
            });
        } catch (RemoteException e) {
            Log.ERROR(TAG, "SendInappropriate : RemoteException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.ERROR(TAG, "SendInappropriate : Exception");
            e.printStackTrace();
        }
    }

    public YuvImage getDefaultUserPicture() {
        return CommonUtils.getDefaultUserPicture(this);
    }

    /**
     * BroadcastReceiver used to monitor when the first audio packet is arrived.
     */
    private class FirstAudioFrameReceiver extends BroadcastReceiver {
        /**
         * Only the first_audio_playback_frame_arrived action sets firstAudioFrameArrived. Any
         * other action is only traced.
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
     * Reacts only when the button is checked. It disables the button at once, so it cannot be
     * toggled again. For R.id.forwardcall, and only while forwardCallLayout is not visible, it
     * shows the first-forward-call dialog while the firstForwardCall preference is true (the
     * default). Otherwise it enables forwarding directly. Unchecking does nothing.
     */
    class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked) {
                button.setEnabled(false);
                switch (button.getId()) {
                    case R.id.forwardcall:
                        if (forwardCallLayout.getVisibility() != View.VISIBLE) {
                            Log.INFO(TAG, "Forward call button clicked");
                            showChatControls();
                            if (preferences.getBoolean("firstForwardCall", true)) {
                                showFirstForwardCallDialog();
                            } else {
                                enableForwardCall();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Hands each chat message payload straight to processYoutubePayload.
     */
    class ChatMessageListener implements com.ixlavio.global.ui.v4.components.ChatMessageAdapter.PayloadCallback {

        @Override
        public void onPayload(String payload) {
            processYoutubePayload(payload);
        }

    }
}
