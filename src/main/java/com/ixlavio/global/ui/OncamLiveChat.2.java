/*
 * Runs the live video call screen. The uiHandler2 handler receives integer message codes and uses
 * them to drive the call's UI and lifecycle: first frame, connection drop and restore, host
 * leaving, group recording, and timeouts. The timers are delayed messages that the handler posts
 * to itself. Message 4 re-arms every 1000 ms, 27 every 12000 ms and 30 every 2000 ms, and a
 * connection drop schedules 32 after 30000 ms. The loops share the boolean flags and frame
 * counters declared here. The FirstAudioFrameReceiver sets firstAudioFrameArrived, which message
 * 26 later reads alongside chatReady.
 */
package com.ixlavio.global.ui;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.ui.VideoThumbnailFragment;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.controls.ChatOverlay;
import com.ixlavio.global.ui.controls.IncomingCallScreen;
import com.ixlavio.global.ui.controls.IncomingPrivateCallScreenLogic;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.v4.IncomingCallView;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.ui.v4.components.ShareLayout;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ConnectionDetector;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.xmpp.PacketItem;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.concurrent.PriorityBlockingQueue;

public class OncamLiveChat extends BaseActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback,
	ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {

    static final String	TAG	= OncamLiveChat.class.getSimpleName();

    /**
     * Set when message 18 reports a dropped connection and cleared by 16, 17 and 21. While it is
     * set, message 32 ends the call and messages 24 and 33 remove any pending 27 and 32.
     */
    private boolean disconnectingFlag = false;
    /**
     * PriorityBlockingQueue hands items out by priority order rather than arrival order and can be
     * shared between threads.
     */
    private PriorityBlockingQueue<PacketItem> pendingMessages	= new PriorityBlockingQueue<PacketItem>();

    private boolean callLocked = false;

    public BaseVideoCapture videoCapture = null;

    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    private static final int RETRY_DELAY_MS			= 200;

    /**
     * Frame id recorded by the one-second video-input check (message 4). Message 3 seeds it to 1
     * before the first check, so a frame id still at 1 a second later counts as paused input.
     */
    private int	lastFrameCount		= 0;
    /**
     * Frame id snapshot for the 12-second no-audio/video check run by messages 26 and 27, kept
     * apart from lastFrameCount so the two loops do not disturb each other.
     */
    private int	lastFrameId			= 0;
    /**
     * Set once the first playback frame is handled (message 3). Message 26 treats the call as
     * having no input only when both this and firstAudioFrameArrived are still false.
     */
    private boolean	chatReady				= false;
    private boolean	firstAudioFrameArrived	= false;

    private boolean	noVideoInput = false;

    /**
     * Non-empty only on the client that started the server-side group recording. Messages 7, 9 and
     * 11 branch on whether it is empty, and message 7 resets it to "" after use, so a second
     * upload notice logs an error.
     */
    private String groupUploadId = "";

    /**
     * Passed to shareLayout when message 12 reports that the local user settings have loaded.
     */
    private Settings settings = null;

	private ViewGroup contentContainer;
	private VideoThumbnailFragment youtubeView;
	private View bottomDividerView;
	private boolean layoutReady;

    private ChatController chatController = null;

    public boolean chatEnabled2 = false;

    public ClientConnection clientConnection = null;
    public boolean isConnected = false;
    public boolean endingCall = false;
    /**
     * Read by message 31: if it is still false when that timeout fires, publishing is forced to
     * audio-only.
     */
    private boolean isInviteSent = false;

    private boolean audioOnlyForced = false;
    /**
     * Set by message 14 and cleared by message 15 only for non-host calls. Message 13 reads it to
     * restart publishing after the camera surface is recreated instead of starting a new capture.
     */
    private boolean isCallStarted = false;


    private boolean cameraSurfaceCreated = false;

    /**
     * Once true, uiHandler2 only logs incoming messages, so self-rescheduling loops such as 4, 27
     * and 30 stop at their next tick.
     */
    private boolean callEnded = false;

    public boolean followOverlayVisible = false;
    public ChatOverlay chatOverlay = null;
    private int selectedPosition = -1;
    /**
     * Message 21 treats null, blank, "0" and this initial "-1" as having no call to rejoin.
     */
    public String callId = "-1";
    public boolean isPublicCall = false;
    /**
     * Checked by message 29, which ends the call with a failure popup if this is still true when
     * the timeout fires.
     */
    private boolean awaitingGroupMembers = false;
    /**
     * Checked by message 28, which closes the call if this is still true when its timeout fires.
     */
    private boolean groupInvitePending = false;
    /**
     * While true, the two-second message 30 loop pushes ClientConnection.getLmmdNv(true) into
     * onIncomingLmmdNv; while false the loop keeps ticking but does nothing.
     */
    public boolean isFullScreen = false;
    private int playbackWidth = 0;
    private int playbackHeight = 0;

    /**
     * Marks that audio playback has begun once the broadcast action matches the literal action
     * string. Message 26 uses this so that an audio-only call is not ended as having no input.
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
     * Forwards every pub/sub message text unchanged to onPubSubMessage.
     */
    class PubSubCallback implements PubSubHelper.Callback {
	@Override
	public void onMessage(String message) {
	    onPubSubMessage(message);
	}
    }

    /**
     * Reacts only to a button becoming checked. It disables that button at once, so the user
     * cannot toggle it again.
     */
    class ForwardCallCheckedListener implements CompoundButton.OnCheckedChangeListener {
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
	    if (isChecked) {
		button.setEnabled(false);
		// Acts only for the forwardcall button, and only while forwardCallLayout is not already
		// showing, so the screen is never opened twice.
		if (R.id.forwardcall == button.getId() && forwardCallLayout.getVisibility() != View.VISIBLE) {
		    Log.INFO(TAG, "Forward call button clicked");
		    onForwardCallClicked();
		    // The preference defaults to true, so a user with no stored value sees the intro
		    // first; otherwise the forward screen opens directly.
		    if (preferences.getBoolean("firstForwardCall", true)) {
			showForwardCallIntro();
		    } else {
			showForwardCallScreen();
		    }
		}
	    }
	}
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that builds the activity. Every delayed send and removeMessages call in this class goes
     * through this one instance.
     */
    public Handler uiHandler2 = new Handler() {
	@Override
	public void handleMessage(final Message msg) {

	    // After the call has ended, messages are logged but not acted on, which also keeps timers
	    // from re-posting themselves.
	    if (callEnded) {
		UiUtils.logLn("PM: 3351 : handleMessage OncamLiveChat.this.isDestroyed " + msg.what);
	    } else {
		UiUtils.logLn("PM: 2737 : handleMessage " + msg.what);

		super.handleMessage(msg);
		AlertDialog alert = null;
		switch (msg.what) {
		case 0:
		    Log.INFO(TAG, "MSG_KICKED");
		    alert = new AlertDialog.Builder(OncamLiveChat.this).setMessage(R.string.kicked)
			    .create();
		    alert.setTitle(R.string.kicked_dialog_title);
		    alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
					final int which) {
				    Log.INFO(TAG, "User clicked OK in the 'you were kicked' dialog");
				}
			    });
		    alert.show();
		    break;
		// Both dialog buttons have empty listeners, so choosing either one only dismisses the
		// dialog.
		case 1:
		    Log.INFO(TAG, "MSG_INVITED");
		    alert = new AlertDialog.Builder(OncamLiveChat.this).setMessage(R.string.invited)
			    .create();
		    alert.setTitle(R.string.invited_dialog_title);
		    alert.setButton(DialogInterface.BUTTON_POSITIVE, "ACCEPT",
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
					final int which) {
				}
			    });
		    alert.setButton(DialogInterface.BUTTON_NEGATIVE, "REJECT",
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
					final int which) {
				}
			    });
		    alert.show();
		    break;
		// Handles the first playback frame, unless the activity is finishing. It hides the
		// background when the follow overlay is up, picks a playback layout, and may start the
		// video-input watchdog.
		case 3:
		    Log.INFO(TAG, "MSG_FIRST_PLAYBACK_FRAME_READY");
		    if (!isFinishing()) {
			chatReady = true;
			if (followOverlayVisible && backgroundView != null
				&& backgroundView.getVisibility() == View.VISIBLE) {
			    if (callEndedDialog != null && isDirectCall()) {
				callEndedDialog.hide();
			    }
			    Log.TRACE(TAG, "background made invisible");
			    backgroundLayout.setVisibility(View.GONE);
			    Log.TRACE(TAG, "Videos layout made visible");
			}
			if (chatOverlay != null) {
			    chatOverlay.onFirstFrame();
			}
			FrameLayout layout;
			boolean skipInputCheck;
			boolean placeLowerRight;
			// With youtubeView present, the input watchdog is skipped for calls where
			// isDirectCall() is false. Without it, youtubeEnabled moves playback to the lower
			// right with its own params, and otherwise the watchdog always runs.
			if (youtubeView != null) {
			    contentContainer.setVisibility(View.VISIBLE);
			    layout = cameraFrame;
			    isDirectCall();
			    contentContainer.getWidth();
			    contentContainer.getHeight();
			    skipInputCheck = !isDirectCall();
			    placeLowerRight = false;
			} else {
			    layout = cameraFrame;
			    isDirectCall();
			    if (youtubeEnabled) {
				skipInputCheck = false;
				placeLowerRight = true;
			    } else {
				int width = playbackWidth;
				int height = playbackHeight;
				skipInputCheck = false;
				placeLowerRight = false;
			    }
			}
			if (layout != null) {
			    if (placeLowerRight) {
				Log.DEBUG(TAG, "setting videoPlaybackView to lower right with correct ratio");
				RelativeLayout.LayoutParams params = createLowerRightPlaybackParams();
				setPlaybackLayoutParams(params);
			    } else {
				Log.DEBUG(TAG, "setting SurfaceView params");
				// Surface params are refreshed, with a follow-up refresh after 500 ms, only for
				// calls where isDirectCall() is false.
				if (!isDirectCall()) {
				    updateSurfaceViewParams();
				    refreshVideoLayout(500L);
				}
			    }
			    // Starts the watchdog: input is marked present, lastFrameCount is seeded to 1, and
			    // message 4 is posted after 1000 ms.
			    if (!skipInputCheck) {
				showNoVideoInput(false);
				lastFrameCount = 1;
				uiHandler2.sendEmptyMessageDelayed(4, 1000);
			    }
			}
		    } else {
			Log.DEBUG(TAG, "ignore, Activity finishing");
		    }
		    break;
		// Runs every second while isDirectCall() is true and the activity is not finishing.
		// Example: lastFrameCount 1 and frame id still 1 shows the no-input view; frame id 37
		// hides it and stores 37 for the next comparison.
		case 4:
		    if (isDirectCall() && !isFinishing()) {
			final int frameId = clientConnection.getFrameId();
			Log.DEBUG(TAG, "MSG_CHECK_VIDEO_INPUT: lastFrameCount: " + lastFrameCount
				+ ", currentFrameCount: " + frameId + ", noVideoInput: " + noVideoInput);
			if (lastFrameCount == frameId) {
			    if (!noVideoInput) {
				Log.DEBUG(TAG, "video input paused");
				showNoVideoInput(true);
			    }
			} else {
			    if (noVideoInput) {
				Log.DEBUG(TAG, "video input resumed");
				showNoVideoInput(false);
			    }
			    lastFrameCount = frameId;
			}
			uiHandler2.sendEmptyMessageDelayed(4, 1000);
		    }
		    break;
		case 5:
		    // Hides the control bar only when shouldHideControls() agrees, and uses INVISIBLE so
		    // the layout keeps its space.
		    if (shouldHideControls()) {
			controlsLayout.setVisibility(View.INVISIBLE);
		    }
		    break;
		case 6:
		    Log.INFO(TAG, "MSG_GROUP_RECORDING_STARTED_SUCCESSFULLY");
		    break;
		case 7:
		    Log.INFO(TAG, "MSG_GROUP_RECORDING_UPLOADED_SUCCESSFULLY");
		    if(groupUploadId.length() > 0) {
		    Log.DEBUG(TAG, "showing popup to choose who to send the server-side recorded group video data of uploadId "+groupUploadId);
		    groupUploadId = "";
		    }else {
		    	Log.ERROR(TAG, "no uploadId found");
		    }
		    break;
		case 8:
		    Log.INFO(TAG, "MSG_GROUP_RECORDING_COMMAND_FAILED");
		    break;
		case 9:
		    Log.INFO(TAG, "MSG_GROUP_RECORDING_STARTED_IN_ROOM");
		    // An empty upload id means another participant started the recording, so only this
		    // client shows the cancel button and hides the snap button.
		    if(groupUploadId.length() <= 0) {
		    Log.DEBUG(TAG, "local client isn't the client who started the server-side recording in this call");
		    cancelRecordButton.setVisibility(View.VISIBLE);
		    snapButton.setVisibility(View.INVISIBLE);
		    }
			break;
		case 10:
		    Log.INFO(TAG, "MSG_GROUP_RECORDING_UPLOADED_IN_ROOM");
		    cancelRecordButton.setVisibility(View.INVISIBLE);
			break;
		case 11:
		    Log.INFO(TAG, "MSG_GROUP_RECORDING_CANCELED_IN_ROOM");
		    cancelRecordButton.setVisibility(View.INVISIBLE);
		    // Only the client that started the recording ends it locally; every client sees the
		    // cancelled dialog.
		    if(groupUploadId.length() > 0) {
		    Log.DEBUG(TAG,"local client is the client who started the server-side recording in this call");
		    endRecord2(true);
		    }
		    UiUtils.showInfoDialog(getString(R.string.recording_cancelled), null, OncamLiveChat.this, null);
		    break;
		case 12:
		    Log.INFO(TAG, "MSG_LOADED_LOCAL_USER_SETTINGS");
		    shareLayout.setLocalUserSettings(settings);
		    // Public sharing is switched on only after the settings are applied, and only for
		    // public calls.
		    if (isPublicCall) {
		    	shareLayout.enablePublicSharing();
		    }
		    break;
		// Records that the camera surface exists. The chat overlay gets it first; otherwise the
		// preview is hidden while a call-ended dialog or incoming-call screen is up, or its
		// background is refreshed when the follow overlay is hidden.
		case 13:
		    Log.INFO(TAG, "MSG_CAMERA_SURFACE_CREATED");
		    cameraSurfaceCreated = true;

		    if (chatOverlay != null) {
			chatOverlay.onCameraSurfaceCreated();
		    } else {

			if (callEndedDialog != null || activityResultHandler != null) {
			    Log.DEBUG(TAG, "calling hideCapturePreview");
			    hideCameraPreview();
			} else {
			    if (!followOverlayVisible) {
				Log.DEBUG(TAG, "calling setCapturePreviewAndBackgroundColorUIState");
				updatePreviewBackground();
			    }
			}
		    }
		    // A surface recreated during a started call (for example after coming back from the
		    // background) resumes publishing; before that, only host calls start capture here.
		    if (isCallStarted) {
			Log.DEBUG(
				TAG,
				"Ensuring video publishing is started, as user may have come from minimized to foreground state.");
			videoCapture.publishingStarted();
		    } else if (isHostCall()) {
			videoCapture.startCapture();
		    }
		    break;
		case 14:
		    Log.INFO(TAG, "MSG_PUBLISHING_STARTED");
		    videoCapture.publishingStarted();
		    isCallStarted = true;
		    break;
		case 15:
		    Log.INFO(TAG, "MSG_PUBLISHING_STOPPED");
		    // Host calls keep publishing and stay started when publishing-stopped arrives.
		    if (!isHostCall()) {
			videoCapture.publishingStopped();
			isCallStarted = false;
		    }
		    break;
		case 16:
		    UiUtils.logLn("PG: NO_INCOMING: OncamLiveChat: UIMsg.MSG_CONNECTION_SUCCESS");
		    Log.INFO(TAG, "MSG_CONNECTION_SUCCESS");
		    // Cancels the pending 32 connection check scheduled by a drop, so a recovered
		    // connection is not ended later.
		    if (disconnectingFlag && uiHandler2 != null) {
			uiHandler2.removeMessages(32);
		    }
		    disconnectingFlag = false;
		    onConnectionEstablished(false);
		    break;
		case 17:
		    Log.INFO(TAG, "MSG_RECONNECTION_SUCCESS");
		    UiUtils.logLn("PM: 2737 : MSG_RECONNECTION_SUCCESS " + disconnectingFlag);
		    if (disconnectingFlag && uiHandler2 != null) {
			uiHandler2.removeMessages(32);
		    }
		    disconnectingFlag = false;
		    onConnectionEstablished(true);
		    break;
		case 18:
		    Log.INFO(TAG, "MSG_CONNECTION_DROPPED");
		    UiUtils.logLn("PM: 2737 : MSG_CONNECTION_DROPPED " + disconnectingFlag);
		    // The disconnect timeout starts only if the call had connected. Calls where
		    // isDirectCall() is false also get a single 30000 ms message 32; removing first keeps
		    // repeated drops from stacking checks.
		    if (isConnected) {
			startDisconnectTimeout();
		    }
		    disconnectingFlag = true;
		    if (!isDirectCall()) {
			uiHandler2.removeMessages(32);
			uiHandler2.sendEmptyMessageDelayed(32, 30000);
		    }

		    break;

		case 19:
		    Log.INFO(TAG, "MSG_CONNECTION_DROPPED_TIMEOUT");
		    // Acts only when endingCall is set; otherwise the timeout is ignored.
		    if (endingCall) {
			Log.ERROR(TAG, "Disconnect timeout completed. Ending the call");
			prepareToClose(true);
			UiUtils.logLn("PG: ONCAM_IS_UNAVAILABLE: OncamLiveChat: UIMsg.MSG_CONNECTION_DROPPED_TIMEOUT");
			UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert,
				R.string.popup_connection_problem);
		    }
		    break;

		case 20:
		    Log.INFO(TAG, "MSG_CONNECTION_FAILED");
		    closeCallUI2(false);
		    UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert,
			    R.string.failed_title);
		    break;

		case 21:

		    // On host calls, rejoins the call only when callId holds a real id.
		    if (isHostCall()) {
			UiUtils.logLn("PG: OSP-311: OncamLiveChat: UIMsg.MSG_CONNECTION_RESTORED: ");

			if (callId != null && callId.trim().length() != 0
				&& !callId.trim().equals("0") && !callId.trim().equals("-1")) {
			    UiUtils.logLn("PG: OSP-311: OncamLivceChat: UIMsg.MSG_CONNECTION_RESTORED: sending join call xmpp");
			    joinCall(callId);
			}
		    }

		    Log.INFO(TAG, "MSG_CONNECTION_RESTORED");
		    if (uiHandler2 != null) {
			uiHandler2.removeMessages(32);
		    }
		    resetDisconnectState();
		    break;

		case 22:
		    Log.INFO(TAG, "MSG_HOST_ENTERED");
		    cancelMessages23And24();
		    hideHostOffPopup();

		    break;
		case 23:
		    Log.INFO(TAG, "MSG_HOST_LEFT");
		    // A direct call ends at once with a lost-connection popup. Other calls show an info
		    // dialog and post message 24 after 60 * 1000 = 60000 ms.
		    if (isDirectCall()) {
			if (!isFinishing()) {
			    Log.DEBUG(TAG,
				    "The other user got non-intentional disconnect from this one to one call. Ending the call and showing popup to the user.");
			    prepareToClose(true);
			    UiUtils.logLn("PG: 2959: OncamLiveChat: UIMsg.MSG_HOST_LEFT");
			    UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert,
				    R.string.popup_caller_lost_connection);
			}
		    } else {
			Log.DEBUG(TAG,
				"The host user left this public/group call. Starting 5 mins counter and showing popup to the user.");
			UiUtils.showInfoDialog(
				getString(R.string.popup_host_left),
				null,
				OncamLiveChat.this,
				null);

			uiHandler2.sendEmptyMessageDelayed(24,
				60 * 1000);

		    }
		    break;

		// Closes the call with a lost-connection popup. If a drop is in progress, it also removes
		// pending 27 and 32 so those checks do not fire after closing.
		case 24:
		    UiUtils.logLn("PG: 2729: MSG_FIVE_MINUTES_PASSED_AFTER_HOST_LEFT");
		    Log.INFO(TAG, "MSG_FIVE_MINUTES_PASSED_AFTER_HOST_LEFT");
		    prepareToClose(true);
		    UiUtils.logLn("PG: 2959: OncamLiveChat: UIMsg.MSG_FIVE_MINUTES_PASSED_AFTER_HOST_LEFT");
		    UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert,
			    R.string.popup_caller_lost_connection);
		    if(disconnectingFlag && uiHandler2 != null) {
		    	uiHandler2.removeMessages(27);
		    	uiHandler2.removeMessages(32);
		    }
		    break;

		case 25:
		    Log.INFO(TAG, "MSG_HOST_IS_OFF");
		    UiUtils.logLn("PG: HOST_IS_OFF: OncamLiveChat: Handler: MSG_HOST_IS_OFF: PART 1");
		    // With chat enabled, the call continues and the chat controller is told the host is
		    // unavailable. Otherwise, with the follow overlay showing, it defers to message 20 for
		    // the failed popup, and without it closes with the host_is_off popup.
		    if (chatEnabled2) {
		     chatController.setHostAvailable(false);
		    } else {
			if (!isFinishing()) {
			    if (followOverlayVisible) {
				Log.DEBUG(TAG,
					"showing CALL FAILED popup and closing the call UI");
				uiHandler2.sendEmptyMessage(20);
			    } else {
				Log.DEBUG(TAG,
					"showing host_is_off popup and closing the call UI");
				closeCallUI2(false);
				UiUtils.logLn("PG: HOST_IS_OFF: OncamLiveChat: Handler: MSG_HOST_IS_OFF: PART 2");
				UiUtils.popupAlertActivity(getApplicationContext(),
					R.string.alert, R.string.host_is_off);
			    }
			}
		    }
		    break;

		case 26:
		    Log.INFO(TAG, "MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED");
		    if (!isFinishing()) {
			// Ends the call only if neither a video frame (chatReady) nor an audio frame has
			// arrived. Non-direct host calls close here, direct calls go through message 23, and
			// any other call is left running.
			if (!chatReady && !firstAudioFrameArrived) {
			    Log.ERROR(TAG,
				    "No a/v input 30 seconds after connection established (or after other user accepted)");
			    if (isHostCall() && !isDirectCall()) {
				Log.DEBUG(TAG, "Ending the call");
				closeCallUI2(true);
				UiUtils.logLn("PG: ONCAM_IS_UNAVAILABLE: OncamLiveChat: UIMsg.MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED");
				UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert,
					R.string.popup_connection_problem);
			    } else if (isDirectCall()) {
				uiHandler2.sendEmptyMessage(23);
			    }
			} else {
			    Log.DEBUG(
				    TAG,
				    "there is a/v input 30 seconds after connection established (or after other user accepted)");
			    UiUtils.logLn("PG: 2729: MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED: after other user accepted");
			    // With input present, it snapshots the frame id and posts message 27 after 2 * 6 *
			    // 1000 = 12000 ms.
			    lastFrameId = clientConnection.getFrameId();
			    UiUtils.logLn("PG: 2729: MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED: isOneToOne ("
				    + isDirectCall() + ") : lastFrameId: " + lastFrameId);
			    uiHandler2.sendEmptyMessageDelayed(27, 2 * 6 * 1000);
			}
		    }
		    break;
		case 27:
		    Log.INFO(TAG, "MSG_CHECK_NO_AV");
		    if (!isFinishing()) {
			final int currentFrameId = clientConnection.getFrameId();

			UiUtils.logLn("PG: 2729: MSG_CHECK_NO_AV");
			UiUtils.logLn("PG: 2729: currentFrameId: " + currentFrameId + ", lastFrameId: "
				+ lastFrameId);

			// An unchanged frame id across 12000 ms ends the call through message 23 for direct
			// calls and message 24 otherwise. A changed id, for example 120 to 410, stores 410 and
			// re-arms the check.
			if (isDirectCall()) {
			    Log.DEBUG(TAG, "currentFrameId: " + currentFrameId + ", lastFrameId: "
				    + lastFrameId);
			    if (currentFrameId == lastFrameId) {
				uiHandler2.sendEmptyMessage(23);
			    } else {
				lastFrameId = currentFrameId;
				uiHandler2.sendEmptyMessageDelayed(27, 2 * 6 * 1000);
			    }
			} else {
			    Log.DEBUG(TAG, "currentFrameId: " + currentFrameId + ", lastFrameId: "
				    + lastFrameId);
			    if (currentFrameId == lastFrameId) {
				UiUtils.logLn("PG: 2959: OncamLiveChat: UIMsg.MSG_CHECK_NO_AV: currentFrameId == lastFrameId");
				uiHandler2.sendEmptyMessage(24);
			    } else {
				lastFrameId = currentFrameId;
				uiHandler2.sendEmptyMessageDelayed(27, 2*6*1000);
			    }
			}
		    }
		    break;
		case 28:
		    Log.INFO(TAG, "MSG_10_SECS_AFTER_FETCHED_GROUP_MEMBERS");
		    if (groupInvitePending) {
			Log.ERROR(TAG,
				"xmpp service didnt return 10 seconds after fetched group members. Ending the call");
			prepareToClose(true);
			UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert,
				R.string.failed_title);
		    }
		    break;
		case 29:
		    Log.INFO(TAG, "MSG_TIMEOUT_AFTER_FETCHED_GROUP_MEMBERS");
		    if (awaitingGroupMembers) {
			Log.ERROR(TAG,
				"Timeout reached before client connection accepted the group members userIds");
			closeCallUI2(true);
			UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert,
				R.string.failed_title);
		    }
		    break;
		case 30:
		    Log.INFO(TAG, "MSG_LMMDNV_PIP_CHECK");
		    if (!isFinishing()) {
			Log.DEBUG(TAG, "is pip group draw mode ? " + isFullScreen);
			if (isFullScreen) {
			    onIncomingLmmdNv(ClientConnection.getLmmdNv(true), false);
			}
			// Re-arms every 2000 ms whatever isFullScreen is, stopping only once the activity is
			// finishing or the call has ended.
			uiHandler2.sendEmptyMessageDelayed(30, 2000);
		    }
		    break;

		case 31:
		    Log.INFO(TAG, "MSG_START_XMPP_TIMEOUT");
		    if (!isFinishing()) {
			// If the start-call packet was not sent before this timeout, publishing is forced to
			// audio-only via forceAudioOnlyPublishing(0) and audioOnlyForced is recorded.
			if (isInviteSent) {
			    Log.DEBUG(TAG, "startcall xmpp packet succesfully sent within the timeout");
			} else {
			    Log.DEBUG(TAG, "timoeut reached and startcall xmpp packet not yet sent");
			    clientConnection.forceAudioOnlyPublishing(0);
			    audioOnlyForced = true;
			}
		    }

		    break;
		case 32:
		    UiUtils.logLn("PG: 2959: OncamLiveChat: UIMsg.OSP_CON_CHECK: isOSPDisconnected: " + disconnectingFlag);
		    // Still disconnected 30 s after the drop, so it replaces any delayed 24 with an
		    // immediate one. If isConnected and endingCall are set and the connectivity check
		    // fails, that just-posted 24 is removed again before it runs.
		    if (disconnectingFlag) {
			uiHandler2.removeMessages(24);
			uiHandler2.sendEmptyMessage(24);

			if (isConnected && endingCall) {
			    if (!new ConnectionDetector().checkConnectionWithFailureMessage()) {
				uiHandler2.removeMessages(24);
			    }
			}
		    }
		    break;
		case 33:
		    UiUtils.logLn("PM: 2737 : " + msg.what);
		    prepareToClose(true);
		    UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert,
			    R.string.end_title);

		    // Same cleanup as message 24, removing pending 27 and 32 after the call closes during
		    // a drop.
		    if(disconnectingFlag && uiHandler2 != null) {
		    	uiHandler2.removeMessages(27);
		    	uiHandler2.removeMessages(32);
		    }
		    break;

		case 34:
		    // Slides the call info view out to the left, releases it and detaches it from
		    // rootLayout; nothing happens when the view is null.
		    if (callInfoView != null) {
			CommonUtils.animationHideToLeft(callInfoView);
			callInfoView.release();
			rootLayout.removeView(callInfoView);
		    }
		    break;
		case 35:
		    UiUtils.logLn("PG: 2959: OncamLiveChat: remoteRecordingStop: MSG_REMOTE_REC_TIMEOUT");
		    // Stops remote recording with empty arguments and clears the collected conversation
		    // text.
		    remoteRecordingStop("", 0);
		    conversationText = "";
		    break;
		default:
		    break;
		}

	    }
	}
    };
    
    /**
     * Views shown and hidden by the handler: backgroundLayout is hidden on the first frame and
     * controlsLayout on message 5.
     */
    private View backgroundView = null;
    private FrameLayout cameraFrame = null;
    private RelativeLayout backgroundLayout = null;
    private RelativeLayout controlsLayout = null;
    private RelativeLayout rootLayout;

    public ShareLayout shareLayout = null;
    public TakeSnapButton snapButton = null;
    public Button cancelRecordButton = null;
    public Button forwardButton = null;
    public Button actionButton = null;
    private IncomingCallView callInfoView;
    /**
     * Message 13 checks whether this or callEndedDialog is non-null to decide whether the camera
     * preview is hidden.
     */
    private IncomingCallScreen activityResultHandler = null;
    private IncomingPrivateCallScreenLogic callEndedDialog = null;

    /**
     * Read by message 3 when youtubeView is null: true places playback in the lower right with its
     * own layout params.
     */
    private boolean youtubeEnabled = false;
    private String conversationText = "";

}
