/*
 * Runs the live-call screen: it keeps call and UI state in fields and turns toggle events into
 * button drawables and tags plus calls on ClientConnection, CommonUtils and LiveListController.
 * Invites pass through clientConnection.updateRoom, and the follow-up work is queued until
 * onUpdateRoomResult reports back. Follow requests go asynchronously through the application
 * service and are settled on the UI thread with a counter. YouTube state changes load videos and
 * re-size the video area, and an OrientationManager drives a rotate hint on five-second delays.
 */
package com.ixlavio.global.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.YoutubeSession;
import com.ixlavio.global.Youtube.ui.YoutubeSearchController;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.controls.BottomBarView;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.AudioOnlyUi;
import com.ixlavio.global.ui.controls.ControlsView;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.VideoTile;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.jivesoftware.smack.util.StringUtils;

public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener,
		View.OnTouchListener, BitmapCallback, ResultCallback,
		OrientationManager.LandscapeListener, GLErrorListener {

	/**
	 * Created by startRotateHintCounter and startRotateHintTimer and set to null by
	 * disableOrientationManager; the delayed runnable checks for null, so disabling within the
	 * five seconds cancels the pending hint check.
	 */
	private OrientationManager audioStateNotifier;

	/**
	 * Sets firstAudioFrameArrived only for the "first_audio_playback_frame_arrived" action; any
	 * other action is only traced.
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
	 * Acts only when a button becomes checked, and disables that button first, whatever its id, so
	 * it cannot fire again. For the forward-call button nothing more happens while
	 * forwardCallLayout is already visible. The "firstForwardCall" preference defaults to true, so
	 * the dialog shows on first use and enableForwardCall runs directly afterwards.
	 */
	class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				buttonView.setEnabled(false);
				if (R.id.forwardcall == buttonView.getId()){
					if(forwardCallLayout.getVisibility() != View.VISIBLE) {
						Log.INFO(TAG, "Forward call button clicked");
						showChatControls();
						boolean isFirstForwardCall = preferences.getBoolean("firstForwardCall", true);
						if(isFirstForwardCall) {
							showFirstForwardCallDialog();
						}
						else {
							enableForwardCall();
						}
					}
				}
			}
		}
	}

	/**
	 * Initial window size before it is measured; layoutVideosForYoutube skips the scaling branch
	 * while the shorter side is still zero.
	 */
	private static final int NO_VALUE = 0;

	private static final int RETRY_DELAY_MS = 200;

	static final String TAG = OncamLiveChat.class.getSimpleName();
	public BaseVideoCapture videoCapture = null;

	private String sessionId;

	private int callDuration = -1;

	public ChatMessageList userDirectory = null;

	private BottomBarView bottomBarView = null;
	private YoutubeSearchController youtubeOverlay = null;
	private YoutubeManager youtubeManager;

	private RoomInfo roomInfo;

	private ChatBarFragment chatFragment;

	/**
	 * FIFO of invite actions: inviteUsers adds one for each updateRoom call the connection
	 * accepts, and onUpdateRoomResult removes the head for each result, so results are matched to
	 * requests by arrival order.
	 */
	private List<Runnable> pendingRunnables = new ArrayList<Runnable>();
	/**
	 * User ids a host has invited in a non-public call that were not yet in the directory;
	 * sendInvites never adds the same id twice.
	 */
	private List<Integer> pendingUserIds = new ArrayList<Integer>();

	/**
	 * Its size shapes the layout: exactly two entries remove the top and bottom margins, and five
	 * or more with no media showing turn off horizontal scaling.
	 */
	private List<VideoTile> chatEntries = new ArrayList<VideoTile>();

	public ClientConnection clientConnection = null;

	public boolean isConnected = false;

	private boolean isInviteSent = false;

	private boolean audioOnlyForced = false;

	private boolean isCallStarted = false;

	private boolean cameraSurfaceCreated = false;
	private boolean isActivityPaused = false;
	private boolean callEnded = false;
	private boolean isLiveVisible = false;

	private boolean captureAttached = false;

	private boolean isInBackground = false;

	private boolean autoJoined = false;
	private boolean chatPaused = false;

	public boolean followOverlayVisible = false;

	public ControlsView controlsView = null;

	public AudioOnlyUi chatOverlay = null;

	public CallControls callControls = null;

	private int dropInUserId = -1;

	public boolean isGroupCall = false;

	private int callMode2 = 1;

	public boolean isPublicCall = false;

	public boolean isGroupCall2 = false;

	private boolean inviteInProgress = false;

	/**
	 * While true, inviteUsers refuses invites and onUpdateRoomResult treats the next result as
	 * belonging to the group member list instead of a queued invite.
	 */
	private boolean awaitingGroupMembers = false;

	/**
	 * Holds ids passed to inviteGroupMembers before the connection exists; cleared once they are
	 * handed to updateRoom.
	 */
	private int[] admittedGuestIds = null;

	private boolean isFollowing = false;

	// number of follow/unfollow requests still waiting for a result
	private int avatarTileCount = 0;

	/**
	 * Set to the inverse of the single-grid state and passed to ClientConnection.getLmmdNv when
	 * the grid refreshes.
	 */
	public boolean isFullScreen = false;
	/**
	 * Keeps setGridState2 from scheduling message 30 more than once while the flag stays set.
	 */
	private boolean isOverlayRequested = false;

	public int windowWidth = NO_VALUE;


	private int windowHeight = NO_VALUE;

	private int videosAreaWidth = 0;
	private int videosAreaHeight = 0;

	private FrameLayout cameraFrame = null;

	private TextView titleText = null;

	private Button nonMemberButton = null;
	private RelativeLayout bottomBar = null;
	private boolean bottomBarCollapsed = true;

	private TextView confirmFollowText = null;
	private Button gridButton = null;

	private Button incomingMuteButton = null;
	public Button inviteButton = null;
	private Button addContactButton = null;
	private Button videoButton = null;
	private Button incomingVideoButton = null;

	public TextView countLabel = null;
	public Button conferenceButton = null;

	private Button micButton = null;
	private Button liveListButton = null;

	public String currentVideoId = null;
	public String currentVideoTitle = null;
	private boolean youtubeEnabled = false;
	private boolean isModerator = false;

	CountDownTimer recordingTimer;


	class ChatMessageListener implements PubSubHelper.PayloadCallback {

		@Override
		public void onPayload(String payload) {
			OncamLiveChat.this.processYoutubePayload(payload);
		}
	}

	/**
	 * Increments the pending count before the request, and each response decrements it on the UI
	 * thread. isFollowing changes only on success, and the button is redrawn only when the count
	 * returns to zero, so quick toggles show just the final state. Example: follow then unfollow
	 * gives a count of 2; the first reply leaves 1 and no redraw, and the second leaves 0 and
	 * redraws from the latest successful value.
	 */
	private void updateFollowState(final boolean follow, final int userId) {
		try {
			Log.DEBUG(
					TAG,
					"Updating follow/unfollow setting to "
							+ (follow ? "FOLLOW USER_ID "
									: "DON'T FOLLOW USER_ID ") + userId);
			avatarTileCount++;

			OncamApplication
					.getInstance()
					.getService()
					.setFollowState(
							OncamApplication.getInstance().getSession().getCurrentUser()
									.getUserId(), userId, follow,
							new IOncamHTTPResponse.Stub() {

								@Override
								public void onResult(final boolean success,
										HTTPObject responseObjects, Bundle flags) throws RemoteException {
									// The service calls back off the UI thread; posting keeps the
									// counter, isFollowing and the views changed on one thread
									// only.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											if (!success) {
												Log.ERROR(
														TAG,
														"Error updating follow/unfollow setting to "
																+ (follow ? "FOLLOW USER_ID "
																		: "DON'T FOLLOW USER_ID ")
																+ userId);
											} else {
												Log.DEBUG(
														TAG,
														"Success updating follow/unfollow setting to "
																+ (follow ? "FOLLOW USER_ID "
																		: "DON'T FOLLOW USER_ID ")
																+ userId);
												isFollowing = follow;
											}
											avatarTileCount--;
											if (avatarTileCount == 0) {
												Log.DEBUG(
														TAG,
														"All pending url calls to switch follow/unfollow userId "
																+ userId
																+ " state have returned."
																+ "Final state is "
																+ (isFollowing ? "FOLLOW USER_ID "
																		: "DON'T FOLLOW USER_ID ")
																+ userId);

												updateFollowButton(isFollowing);
											}
										}
									});

								}

								@Override
								public void onBulkResult(boolean success,
										HTTPObject[] responseObjects, Bundle flags) throws RemoteException {

								}

								@Override
								public void onError(ParcelableException e)
										throws RemoteException {
									// Routes errors through onResult(false, ...), so the pending
									// count still drops and the button can still be redrawn.
									e.getException().printStackTrace();
									OncamApplication
											.alert(getString(R.string.exception_alert)
													+ e.getException()
															.getMessage());
									onResult(false, null, null);

								}

							});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The tag carries the displayed follow state as a Boolean alongside the white "unfollow" or
	 * blue "follow" look.
	 */
	private void updateFollowButton(boolean isFollowing) {
		if (isFollowing) {
			// USER WAS FOLLOWING
			confirmFollowText
					.setBackgroundResource(R.drawable.btn_circular_white);
			confirmFollowText.setText(R.string.unfollow);
			confirmFollowText.setTextColor(getResources().getColor(
					R.color.text_gray));
		} else {
			// USER WASN'T FOLLOWING
			confirmFollowText
					.setBackgroundResource(R.drawable.btn_circular_blue);
			confirmFollowText.setText(R.string.follow);
			confirmFollowText.setTextColor(getResources().getColor(
					R.color.white));
		}
		confirmFollowText.setTag(isFollowing);
	}

	/**
	 * A single grid selects the single_grid icon, the clean-black draw mode and isFullScreen
	 * false; otherwise the pip mode and isFullScreen true. With doRefresh the current stream list
	 * is fed back through onIncomingLmmdNv, and message 30 is sent to uiHandler2 after 2000 ms,
	 * only on the first such refresh.
	 */
	private void setGridState2(boolean isSingleGrid, boolean doRefresh) {
		Log.DEBUG(TAG, "setGridState(" + isSingleGrid + ")");
		if (gridButton != null) {

			gridButton
					.setBackgroundResource((isSingleGrid) ? R.drawable.single_grid
							: R.drawable.ic_grid);
			gridButton.setTag(isSingleGrid);
		}

		ClientConnection
				.setGroupDrawMode((isSingleGrid) ? ClientConnection
						.getCleanblackGroupDrawModeConstant() : ClientConnection
						.getPipGroupDrawModeConstant());
		isFullScreen = !isSingleGrid;
		if (doRefresh) {
			Log.DEBUG(TAG, "calling setCapturePreviewAsOverlay");
			onIncomingLmmdNv(ClientConnection.getLmmdNv(isFullScreen), false);
			if (!isOverlayRequested) {
				isOverlayRequested = true;
				uiHandler2.sendEmptyMessageDelayed(30, 2000L);
			}
		}
	}

	/**
	 * Both buttons get the same drawable (off when muted) and the mute flag as their tag before
	 * CommonUtils applies the mute.
	 */
	private void setMicMuteState2(boolean isMicDisabled) {

		Log.DEBUG(TAG,"setMicMuteState(" + isMicDisabled + ")");
			incomingMuteButton.setBackgroundResource((isMicDisabled) ? R.drawable.ic_mic_off: R.drawable.ic_mic_on);

			incomingMuteButton.setTag(isMicDisabled);

			micButton.setBackgroundResource((!isMicDisabled) ? R.drawable.ic_mic_on: R.drawable.ic_mic_off);

			micButton.setTag(isMicDisabled);

		CommonUtils.setMicMuteState(this, isMicDisabled);

	}

	/**
	 * A true argument shows ic_video_on on both buttons and is passed to switchVideo as
	 * switchingOn, which starts video transmission; false shows ic_video_off and stops it.
	 */
	private void setVideoOnOffState2(boolean isVideoMuted) {
		Log.DEBUG(TAG, "setVideoOnOffState(" + isVideoMuted + ")");
		videoButton.setBackgroundResource((isVideoMuted) ? R.drawable.ic_video_on
				: R.drawable.ic_video_off);
		videoButton.setTag(isVideoMuted);
		incomingVideoButton.setBackgroundResource((!isVideoMuted) ? R.drawable.ic_video_off
				: R.drawable.ic_video_on);
		incomingVideoButton.setTag(isVideoMuted);

		switchVideo(this, isVideoMuted);
	}

	private void switchVideo(Context context,boolean switchingOn) {


		Log.DEBUG(TAG, "switching Video to  " + (switchingOn ? "on" : "off") + " state");
		UiUtils.logLn("PG: 2112: switching Video to  " + (switchingOn ? "on" : "off") + " state");

		// Does nothing while clientConnection is null.
		if(!switchingOn && clientConnection != null) {
			clientConnection.stopTransmitVideo();
		}
		else if(clientConnection != null) {
			clientConnection.startTransmitVideo();
		}
	}

	/**
	 * Stores the visibility in the button tag and lets LiveListController show or hide the list.
	 */
	private void setLiveListState2(boolean isUserListVisible) {
		Log.DEBUG(TAG, "setLiveListState(" + isUserListVisible + ")");
		liveListButton
				.setBackgroundResource((isUserListVisible) ? R.drawable.ic_open_live_list
						: R.drawable.ic_back_live_list);
		liveListButton.setTag(isUserListVisible);
		if (userDirectory != null) {
			userDirectory.filter("");
		}
		LiveListController.getInstance().setListVisible(isUserListVisible);
	}

	/**
	 * updates the live list button.
	 */
	private void updateLiveListButton(boolean show) {

		// Same drawable mapping as setLiveListState2, but it only refreshes the controller and
		// does not change list visibility.
		liveListButton.setBackgroundResource((show) ? R.drawable.ic_open_live_list
				: R.drawable.ic_back_live_list);

		liveListButton.setTag(show);

		LiveListController.getInstance().refresh();

	}

	/**
	 * The invite button shows the abbreviated directory count. The title shows the exact count
	 * below 15 and roomInfo.watcher_count from 15 up, or the abbreviated label when roomInfo is
	 * null; for example 12 viewers show "12", and 40 viewers with watcher_count 38 show "38". More
	 * than two viewers in a direct call trigger resetForNewCall, and the count is always passed on
	 * to updateDelayedMessage.
	 */
	public void updateViewerCount() {
		Log.INFO(TAG, "");

		int numViewers = userDirectory.getCount();
		String label = CommonUtils.getAbbreviatedNumber(numViewers);
		Log.DEBUG(TAG, "Number of live users = " + label);
		inviteButton.setText(label);

		String value = (roomInfo != null) ? ""
				+ ((numViewers < 15) ? numViewers
						: roomInfo.watcher_count)
				+ "" : label;

		titleText.setText(getString(R.string.livecall_watching) + " " + value);

		if (numViewers > 1) {
			if (chatOverlay != null) {
				chatOverlay.refresh();
			}

			if (controlsView != null) {
			}
			if (numViewers > 2 && isDirectCall()) {
				Log.DEBUG(TAG,
						"client detected that the private 1:1 call became private group call");
				resetForNewCall();
			}
		}

		updateDelayedMessage(numViewers);
	}

	private void sendInvites(int[] userIds) {
		Log.DEBUG(TAG, "inviteUsers array size: " + userIds.length);

		if (!isPublicCall) {
		}
		sendCallInvites(userIds);

		// Only a host in a non-public call records pending ids, skipping users already pending or
		// already in the directory.
		if (isHostCall() && !isPublicCall) {
			for (int i = 0; i < userIds.length; i++) {
				if (!pendingUserIds.contains(userIds[i]) && !userDirectory.contains(userIds[i])) {
					pendingUserIds.add(userIds[i]);
				}
			}
		}
	}

	/**
	 * Invites the given users right away in a public call; otherwise the
	 * invites are sent once updateRoom() has been accepted by the connection
	 * layer.
	 */
	public void inviteUsers(final int[] userIds) {
		Log.TRACE(TAG, "");

		// Public calls invite at once. Otherwise updateRoom is called only when connected and not
		// awaiting group members, and the invite waits for its result. Not connected, awaiting
		// members, or a false return from updateRoom all end in the error dialog.
		if (isConnected && isPublicCall) {

			Log.DEBUG(TAG, "inviting " + userIds.length + " users");
			sendInvites(userIds);
		} else if (isConnected && !awaitingGroupMembers
				&& clientConnection.updateRoom(userIds)) {
			Log.DEBUG(TAG, "updateRoom returned without error. Waiting result delegate.");

			pendingRunnables.add(new Runnable() {

				@Override
				public void run() {
					// Checked again because the runnable runs later, after the result arrives.
					if (!isFinishing()) {
						Log.DEBUG(TAG, "inviting " + userIds.length + " users");
						sendInvites(userIds);
					}
				}
			});

		} else {
			showInviteError();
		}

	}

	/**
	 * Result delegate for updateRoom(); executes the next pending runnable if
	 * one is on the list.
	 */
	public void onUpdateRoomResult(boolean isSuccess) {
		// When awaitingGroupMembers is set, the result belongs to inviteGroupMembers: success
		// clears the flag and, for a host group call, starts the XMPP notification and video,
		// while failure leaves the flag set. Otherwise the queue head is removed. On success a
		// direct call is reset into a group call with inviteInProgress set, and the invite
		// runnable is posted to uiHandler2 so it runs on a later turn rather than inside this
		// call. On failure the runnable is dropped and the error is shown. Nothing is dequeued
		// once the activity is finishing.
		Log.DEBUG(TAG, "resultOfUpdateRoom(" + isSuccess + ")");

		if (!isFinishing()) {
			Runnable runnable = null;
			if (awaitingGroupMembers) {
				if (isSuccess) {
					Log.DEBUG(TAG, "Success: connection layer accepted the userIds array");
					awaitingGroupMembers = false;

					if (isHostCall() && isGroupCall2) {
						startXmppNotification();
						onVideoReady();
					} else {
						Log.DEBUG(TAG, "not groupcall");
					}
				} else {
					Log.ERROR(TAG,"Error: connection layer rejected the userIds array");
				}
			} else if (pendingRunnables.size() <= 0) {
				Log.ERROR(TAG, "Runnables List shouldn't be empty");
			} else {
				Log.DEBUG(TAG, "Runnables List is filled");
				runnable = pendingRunnables.remove(0);

				if (isSuccess) {
					if (isDirectCall()) {
						Log.DEBUG(
								TAG,
								"client detected that the private 1:1 call became private group call");
						inviteInProgress = true;
						resetForNewCall();
					}
					uiHandler2.post(runnable);
				} else {
					showInviteError();
				}
			}
		}
	}

	private void showInviteError() {
		String errorMessage = getString(R.string.livecall_favorites_invite_error);
		Log.ERROR(TAG, errorMessage);
		UiUtils.showInfoDialog(errorMessage, null, this, null);
	}

	/**
	 * Before connecting, the ids are only stored. Once connected, they go to updateRoom and the
	 * stored ids are cleared whatever updateRoom returns. A null or empty array is only logged.
	 */
	private void inviteGroupMembers(final int[] userIds) {
		Log.TRACE(TAG, "");
		if (!isConnected) {
			Log.DEBUG(TAG,
					"not yet connected. Will invite group members once connected");
			admittedGuestIds = userIds;
		} else if (userIds != null && userIds.length > 0) {
			Log.DEBUG(TAG, "passing " + userIds.length
					+ " users to connection layer. First userId: " + userIds[0]);
			if (clientConnection.updateRoom(userIds)) {
				Log.DEBUG(TAG, "updateRoom returned without error. Waiting result delegate.");
			} else {
				Log.ERROR(TAG, "updateRoom returned with error.");
			}
			admittedGuestIds = null;
		} else {
			Log.ERROR(TAG, "Error: group members array is empty");
		}
	}

	/**
	 * Nulling the field also turns the pending five-second check in startRotateHintCounter into a
	 * no-op.
	 */
	private void disableOrientationManager() {

		if (audioStateNotifier != null) {
			Log.DEBUG(TAG, "disabling orientation manager");
			audioStateNotifier.disable();
			audioStateNotifier = null;
		}
	}

	/**
	 * Reaching landscape hides the hint and stops orientation tracking.
	 */
	@Override
	public void onLandscape() {
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: onOrientationChangedToLandscape");
		Log.TRACE(TAG, "");
		hideRotateHint();
		disableOrientationManager();
	}

	/**
	 * Starts tracking now and checks after 5000 ms. If tracking is still on, the device is not in
	 * landscape and YouTube is not enabled, the hint is shown rotated to the current angle and
	 * this activity listens for landscape; otherwise tracking stops.
	 */
	public void startRotateHintCounter() {
		Log.TRACE(TAG, "");

		audioStateNotifier = new OrientationManager(
				this);
		audioStateNotifier.enable();

		new Handler()
				.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								// after 5 seconds, show the rotate hint if the device is still not in landscape
								if (audioStateNotifier != null) {

									UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: startCounterToDisplayRotateIfNeeded: mOrientationManager.isDeviceNotInLandscape(): "
											+ audioStateNotifier.isDeviceNotInLandscape());

									if (audioStateNotifier.isDeviceNotInLandscape() && !youtubeEnabled) {
										Log.DEBUG(TAG, "orientation not landscape");
										showRotateHint();
										ImageView rotateDevice = (ImageView) findViewById(R.id.rotate_device);
										rotateDevice.setRotation(audioStateNotifier.getRotationAngle());
										audioStateNotifier
												.setLandscapeListener(OncamLiveChat.this);
									} else {
										disableOrientationManager();
									}
								}
							}
						}, 5000);
	}

	/**
	 * Replaces the field with a new, enabled OrientationManager and hides the hint again after
	 * 5000 ms.
	 */
	private void startRotateHintTimer() {
		Log.TRACE(TAG, "");
		audioStateNotifier = new OrientationManager(
				this);
		audioStateNotifier.enable();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
			hideRotateHint();
			}
		}, 5000);

	}

	private void hideRotateHint() {
		Log.TRACE(TAG, "");
		ImageView rotateHintView = (ImageView) findViewById(R.id.rotate_device);
		rotateHintView.setVisibility(View.GONE);
	}

	private void showRotateHint() {
		Log.TRACE(TAG, "");
		// The hint is never shown in a direct call.
		if (!isDirectCall()) {
			ImageView rotateHintView = (ImageView) findViewById(R.id.rotate_device);
			rotateHintView.setVisibility(View.VISIBLE);
			startRotateHintTimer();
		}
	}

	@Override
	public void onResult2(String videoId, String videoTitle) {
		Log.DEBUG(TAG, "onVideoClick(" + videoId + ", " + videoTitle + ")");
		HashMap<String, String> youtubeStates = new HashMap<String, String>();
		youtubeStates.put("PlayerState", "loading");
		youtubeStates.put("VideoId", videoId);
		youtubeStates.put("from", CommonUtils.getCurrentUserId());
		String loc = CommonUtils.getNtpTimestampString();
		youtubeStates.put("TimeStamp", loc);
		youtubeStates.put("VideoTitle", StringUtils.escapeForXML(videoTitle));
		onYoutubeStatesReceived(youtubeStates);

		youtubeManager.setTimestamp(Double.parseDouble(loc));
		youtubeManager.loadVideo(videoId, videoTitle, sessionId, false);
		YoutubeSession.getInstance().setManager(youtubeManager);
		YoutubeSession.getInstance().start();
		currentVideoId = videoId;

		setTitleText(videoTitle);
	}

	@Override
	public void onComplete2() {
		Log.TRACE(TAG, "");
		resumeYoutubeLayout();
	}

	public void showYoutubeLayout() {
		Log.TRACE(TAG, "");
		resumeYoutubeLayout();
	}

	/**
	 * Unpauses the manager and shows the bottom bar only when the chat fragment exists and holds
	 * messages; the video area is re-laid out only while YouTube is enabled.
	 */
	private void resumeYoutubeLayout() {
		Log.TRACE(TAG, "");

		youtubeManager.setPaused(false);

		if (chatFragment != null && chatFragment.getMessageCount() != 0) {
			bottomBar.setVisibility(View.VISIBLE);
		}
		if (youtubeEnabled) {
			layoutVideosForYoutube();
		}

	}

	public void onYoutubePaused() {
		Log.TRACE(TAG, "");
		hideYoutubeLayout();
	}

	public void onYoutubeStopped() {
		Log.TRACE(TAG, "");
		hideYoutubeLayout();
	}

	/**
	 * Refreshes the call controls and, when YouTube is enabled, pauses the manager and re-lays out
	 * the videos.
	 */
	private void hideYoutubeLayout() {
		Log.TRACE(TAG, "");
		callControls.update();

		if (youtubeEnabled) {
			youtubeManager.setPaused(true);
			layoutVideosForYoutube();
		}
	}

	/**
	 * True when either the bottom bar view or the YouTube overlay is showing, not when playback is
	 * running.
	 */
	public boolean isMediaPlaying() {
		boolean isYoutubeViewVisible = (bottomBarView.isShowing() || youtubeOverlay
				.isShowing());
		return isYoutubeViewVisible;
	}

	/**
	 * 170dp while media is showing, 0 with exactly two entries, otherwise 50dp.
	 */
	private int getVideoTopMargin() {
		int marginTop = (isMediaPlaying()) ? getResources().getDimensionPixelSize(R.dimen.dimen_170dp)
				: ((chatEntries.size() == 2) ? 0 : getResources()
						.getDimensionPixelSize(R.dimen.dimen_50dp));
		return marginTop;
	}

	/**
	 * 22dp when the bottom bar is visible and there are not exactly two entries, otherwise 0.
	 */
	private int getVideoBottomMargin() {
		int marginBottom = (bottomBar.getVisibility() == View.VISIBLE && (chatEntries.size() != 2)) ? ((bottomBarCollapsed) ? getResources()
				.getDimensionPixelSize(R.dimen.dimen_22dp)
				: getResources().getDimensionPixelSize(R.dimen.dimen_22dp))
				: 0;
		return marginBottom;
	}

	// Sizes the video area and the YouTube layout for the current YouTube state
	private void layoutVideosForYoutube() {
		Log.TRACE(TAG, "");
		// Direct calls leave sizing to youtubeManager and only refresh the preview background.
		if (isDirectCall()) {
			youtubeManager.updateLayout();
			updatePreviewBackground();
		} else {
			// The longer side is always used as width and the shorter as height, whatever the
			// current orientation.
			int max = Math.max(windowWidth, windowHeight);
			int min = Math.min(windowWidth, windowHeight);

			Log.DEBUG(TAG, "setVideosAreaForYoutube, max: " + max + ", min: "
					+ min);

			int width = max;
			int height = min;

			int marginLeft = 0;
			int marginTop = 0;
			int marginBottom = 0;

			if (youtubeEnabled) {
				// Margins apply only when the stream list holds at most one entry.
				if (ClientConnection.getLmmdNv(false).size() <= 1) {
					marginTop = getVideoTopMargin();
					marginBottom = getVideoBottomMargin();
				}
				height = min - marginTop - marginBottom;

				// Scales unless no media is showing with five or more entries; a zero short side
				// disables scaling and avoids dividing by zero. Example: 1920x1080 with margins
				// 510 and 66 gives height 504, width round(504/1080*1920) = 896 and marginLeft
				// (1920-896)/2 = 512.
				boolean condition = (min > 0) ? !(!isMediaPlaying() && (chatEntries
						.size() >= 5)) : false;

				if (condition) {
					width = Math.round(((float) height / min) * max);
					marginLeft = Math.round((max - width) / 2F);
				}
			}

			Log.DEBUG(TAG, "width: " + width + ", height: " + height
					+ ", marginLeft: " + marginLeft + ", marginTop: "
					+ marginTop + ", marginBottom: " + marginBottom);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					width, height);
			// Only left and top margins are set; the bottom margin acts by reducing the height.
			layoutParams.setMargins(marginLeft, marginTop, 0, 0);
			// The camera frame is resized only while YouTube is disabled, but youtube_layout
			// always is.
			if (!youtubeEnabled) {
				cameraFrame.setLayoutParams(layoutParams);
			}
			findViewById(R.id.youtube_layout)
					.setLayoutParams(layoutParams);

			setVideosArea(width, height);
			youtubeManager.setPlayerSize(width, height);
			// When connected, the current stream list is fed back with refresh set so the tiles
			// fit the new area.
			if (isConnected)
				onIncomingLmmdNv(ClientConnection.getLmmdNv(false), true);
		}
	}

	private void setVideosArea(int displayWidth, int displayHeight) {
		Log.DEBUG(TAG, "setVideosAreaWH(" + displayWidth + ", "
				+ displayHeight + ")");
		videosAreaWidth = displayWidth;
		videosAreaHeight = displayHeight;
	}

	/**
	 * The moderator flag shows addContactButton in a direct call and nonMemberButton otherwise.
	 */
	public void onYoutubePublishingChange2(final boolean isYoutubePublishing) {
		if (!isFinishing()) {
			Log.DEBUG(TAG, "onYoutubePublishingChange(" + isYoutubePublishing + ")");
			isModerator = isYoutubePublishing;
			if (isDirectCall()) {
				addContactButton.setVisibility((isModerator) ? View.VISIBLE
						: View.GONE);
			} else {
				nonMemberButton
						.setVisibility((isModerator) ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void onYoutubeVisibilityChange2(final boolean show) {
		// Repeating the current value does nothing, so handleYoutubeVisibilityChange runs only on
		// a real change.
		if (!isFinishing() && youtubeEnabled != show) {
			Log.DEBUG(TAG, "onYoutubeVisibilityChange(" + show + ")");
			youtubeEnabled = show;
			handleYoutubeVisibilityChange();
		}
	}

}
