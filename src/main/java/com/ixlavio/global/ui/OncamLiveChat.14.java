/*
 * Builds a live video chat room from the launching intent and tracks it until the connection is
 * up. loadRoom reads the extras to decide whether the local user hosts or joins, and whether the
 * call is public, direct or a group call. It also resolves the call id and builds the chat
 * fragment, views and YouTube manager. Hosts of non-direct calls who are not joining an existing
 * call see the share layout first; all others go straight to finishLoadingRoom, which creates the
 * ChatController with the resolved id. When the connection reports back, onConnectionEstablished
 * and onConnectionSuccess mark the call connected, show controls, invite group members and start a
 * delayed counter message.
 */
package com.ixlavio.global.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.YoutubeSession;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.PrivateRoomInfo;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.controls.BottomBarView;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.controls.AudioOnlyUi;
import com.ixlavio.global.ui.controls.ControlsView;
import com.ixlavio.global.ui.v4.components.ShareLayout;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Acts as its own click, touch, bitmap, result, landscape and GL error listener, so objects given
 * `this` (such as the chat fragment in loadRoom) call back into this activity.
 */
public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener,
		View.OnTouchListener, BitmapCallback, ResultCallback,
		OrientationManager.LandscapeListener, GLErrorListener {

	static final String TAG = OncamLiveChat.class.getSimpleName();

	public static int lastCallFlags;
	/**
	 * Static, so it outlives one activity instance; loadRoom resets it to "-1" first and later
	 * sets it to callId, or to fallbackCallId when callId is "-1".
	 */
	public static String currentCallId = "-1";// currently call Id

	private static final int MSG_NONE = 0;
	/**
	 * Static and shared by all instances; finishLoadingRoom sets it back to false each time it
	 * creates a new ChatController.
	 */
	private static boolean callAnswered = false;

	private static final int NO_VALUE = 0;
	private static final int PRIORITY_DEFAULT = 1;
	private static final int DELAY_SECONDS = 5;
	private static final int RETRY_DELAY_MS = 200;

	private List<Integer> pendingMessageIds = new ArrayList<Integer>();

	/**
	 * One-shot gate for startCallCounter: the first call that cannot start the counter sets it to
	 * true, so any later call starts it.
	 */
	private boolean recordingAllowed = false;
	private Handler uiHandler;

	public boolean isPpvCall = false;
	/**
	 * Minutes from the host_minutes extra; stays -1 when that extra is absent.
	 */
	private int callDuration = -1;
	private String callDescription = "";
	/**
	 * Null unless a host's intent carries youtube_video_id or playYoutubeVideo sets it.
	 */
	public String currentVideoId = null;
	public String currentVideoTitle = null;
	private String sessionId;

	private BottomBarView bottomBarView = null;
	private CustomTextDrawView textDrawView;
	private ChatBarFragment chatFragment;

	private RoomInfo roomInfo;
	private View contentView;
	private ChatController chatController = null;
	/**
	 * Set only for guests entering a room directly, from display_preloader; while true,
	 * onConnectionEstablished skips onConnectionSuccess and finishLoadingRoom skips the title and
	 * call details.
	 */
	public boolean chatEnabled2 = false;

	private com.ixlavio.global.ui.controls.ChatListController chatControls;

	/**
	 * Updated only for non-direct calls; a guest whose flag is true when the connection succeeds
	 * rejoins the call.
	 */
	private boolean callActive = false;
	private boolean connectionSuccessHandled = false;
	public boolean isConnected = false;

	/**
	 * Read from incoming_or_outgoing_call; a host may also have it switched on by a peer_id extra.
	 * While true, a guest does not join in loadRoom and no call details are shown.
	 */
	public boolean followOverlayVisible = false;
	/**
	 * True only for guests entering a room directly; passed to ChatController.init and makes
	 * onConnectionSuccess call makeVisibleIfConnected.
	 */
	private boolean callAccepted = false;

	private com.ixlavio.global.ui.controls.CallPanel callPanel = null;
	private com.ixlavio.global.ui.controls.CallOverlay callOverlay = null;

	private AlertDialog alertDialog;
	private AlertDialog connectionProblemDialog;
	private DisplayImageOptions avatarDisplayOptions;
	/**
	 * Created lazily in loadRoom and handed to reqForYuvOfProfilePic as the receiver of the
	 * profile picture request.
	 */
	private YuvCallback chatController2;

	public ControlsView controlsView = null;
	public AudioOnlyUi chatOverlay = null;
	public CallControls callControls = null;

	/**
	 * Taken from peer_id only for a host without the overlay flag; -1 means no drop-in peer.
	 * Always passed to ChatController.init.
	 */
	private int dropInUserId = -1;

	private String callerId = "-1";
	/**
	 * Starts as "-1", the sentinel loadRoom and finishLoadingRoom compare against; read from
	 * private_call_id, and a host with no id gets a generated one.
	 */
	public String callId = "-1";
	private String fallbackCallId = "-1";

	/**
	 * From the groupid extra; used to look up a preexisting group when building the user list.
	 */
	private String groupId = null;
	private int callMode2 = 1;
	public boolean isPublicCall = false;
	public boolean isGroupCall2 = false;
	/**
	 * Read from public_allfavorite_call; when true the call is forced private.
	 */
	public boolean chatOpen = false;
	public boolean isCallToSelected = false;
	public boolean isInviteCall = false;
	public boolean isForwardCall = false;
	/**
	 * Set, together with groupInvitePending, when a host starts a group call with no userids;
	 * message 28 is then scheduled 25 s later.
	 */
	private boolean awaitingGroupMembers = false;
	private boolean groupInvitePending = false;
	/**
	 * Stays null until group members are known; onConnectionSuccess sends invitations only when it
	 * is non-null.
	 */
	private int[] admittedGuestIds = null;
	private YoutubeManager youtubeManager;
	public int windowWidth = 0;
	private int windowHeight = 0;
	private int lastEventId = -1;
	public RelativeLayout mainLayout = null;
	private RelativeLayout videosLayout = null;
	public ShareLayout shareLayout = null;

	private TextView countdownText = null;
	public Button startButton = null;
	/**
	 * From isJoiningCall; a host who is joining skips the share popup and goes straight to
	 * finishLoadingRoom.
	 */
	private boolean hasPendingCall = false;
	private double initialTimestamp = 0.0;

	public ClientConnection clientConnection = null;

	CallHelper callHelper;

	private class FirstAudioFrameReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Flags firstAudioFrameArrived when the action matches; any other action is only
			// traced, and the flag is never cleared here.
			Log.TRACE(TAG, "onReceive action: " + intent.getAction());
			if (intent.getAction().equals("first_audio_playback_frame_arrived")) {
				Log.DEBUG(TAG, "First audio playback frame arrived");
				firstAudioFrameArrived = true;
			}
		}

	}

	class ForwardCallCheckListener implements
			CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {

				// Disabled before the id check, so any button this listener handles is locked once
				// checked, not only forwardcall.
				buttonView.setEnabled(false);
				if (R.id.forwardcall == buttonView.getId()) {

					// Acts only while the forward layout is hidden, so checking again while it is
					// shown does nothing beyond disabling the button.
					if (forwardCallLayout.getVisibility() != View.VISIBLE) {
						Log.INFO(TAG, "Forward call button clicked");
						showChatControls();

						// Show simple dialog with explanation

						if (preferences.getBoolean("firstForwardCall", true)) {
							showFirstForwardCallDialog();
						} else {
							enableForwardCall();
						}
					}

				}
			}

		}

	}

	/**
	 * Resolves role, call type and call id from the intent before building views, and ends by
	 * either showing the share layout or finishing the load.
	 */
	private void loadRoom() {
		// Reset first so that the early return below leaves the shared id at "-1".
		currentCallId = "-1";
		Log.INFO(TAG, "initial timestamp: " + initialTimestamp);
		clientConnection = new ClientConnection();

		chatFragment = ChatBarFragment.newInstance();
		chatFragment.setListener(this);

		chatControls = new com.ixlavio.global.ui.controls.ChatListController(this, chatFragment.getMessageList());

		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: host userid: "
						+ getIntent().getIntExtra("host_userId", -1));
		setHostUserId(getIntent().getIntExtra("host_userId", -1));
		// A missing host_userId yields -1; the UI closes and an alert is shown before any views
		// are built.
		if (getHostUserId() < 0) {
			Log.ERROR(TAG, "Unable to get host_userId");
			closeCallUI2(false);
			UiUtils.popupAlertActivity(this.getApplicationContext(),
					R.string.alert, R.string.failed_title);
			return;// Host not exists
		}

		isPublicCall = getIntent().getBooleanExtra("is_public_call", false);
		isInviteCall = getIntent().getBooleanExtra("invite_call", false);
		Log.DEBUG(TAG, "isInviteCall? " + isInviteCall);
		isForwardCall = getIntent().getBooleanExtra("is_forward_call", false);
		Log.DEBUG(TAG, "isForwardCall? " + isForwardCall);
		isGroupCall2 = getIntent().getBooleanExtra("preexisting_group_call",
				false);
		chatOpen = getIntent().getBooleanExtra("public_allfavorite_call", false);
		isCallToSelected = getIntent().getBooleanExtra(
				"public_selectedfavorite_call", false);

		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: isPublicCall: "
						+ isPublicCall);
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: isInviteCall: "
						+ isInviteCall);
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: isForwardCall: "
						+ isForwardCall);
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: isPreexistingGroupCall: "
						+ isGroupCall2);
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: isCallToAllFavorite: "
						+ chatOpen);
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: isCallToSelected: "
						+ isCallToSelected);
		Log.DEBUG(TAG, "got youtube video id:"
				+ getIntent().getStringExtra("youtube_video_id"));
		// Each private group mode overrides is_public_call; e.g. is_public_call true with
		// public_selectedfavorite_call true ends with isPublicCall false.
		if (isGroupCall2) {
			Log.DEBUG(TAG, "private pre-existing group call");
			isPublicCall = false;
		} else if (chatOpen) {
			Log.DEBUG(TAG, "private group call to all favorites");
			isPublicCall = false;
		} else if (isCallToSelected) {
			Log.DEBUG(TAG, "private group call to selected users");
			isPublicCall = false;
		}

		isPpvCall = getIntent().getBooleanExtra("host_isppv", false);// Check
																		// if
																		// this
																		// is a
																		// pay-per-view
																		// call
		callDescription = getIntent().getStringExtra("host_topic");
		callDuration = getIntent().getIntExtra("host_minutes", -1);
		Log.DEBUG(TAG, "isPPVCall:" + isPpvCall);

		groupId = getIntent().getExtras().getString("groupid", null);
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: privateGroupId: "
						+ groupId);

		callMode2 = getIntent().getIntExtra("onlineofflinestatus", 1);


		followOverlayVisible = getIntent().getBooleanExtra(
				"incoming_or_outgoing_call", false);
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: isIncomingOrOutgoingScreenActive: "
						+ followOverlayVisible);
		Log.DEBUG(TAG, "isIncomingOrOutgoingScreenActive: "
				+ followOverlayVisible);
		// getSize gives the usable display size in pixels; it is stored and passed to
		// setVideosArea before the views are laid out.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		windowWidth = size.x;
		windowHeight = size.y;
		setVideosArea(windowWidth, windowHeight);
		Log.DEBUG(TAG, "windowWidth: " + windowWidth + ", windowHeight: "
				+ windowHeight);

		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: getHostUserId: " + getHostUserId());
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: getUserId: " + OncamApplication.getInstance().getSession().getUserId());
		// The local user hosts when the intent's host id equals the session user id; this branch
		// then sets host mode and marks the session user info as host.
		if (getHostUserId() == OncamApplication.getInstance().getSession().getUserId()) { // Check
																				// if
																				// we
																				// are
																				// hosts
			if (followOverlayVisible) {
				Log.DEBUG(TAG, "Starting the private outgoing call screen");
				isPublicCall = false; // Works in private call mode
			} else {
				// Without the overlay extra, a peer_id other than -1 still switches the overlay on
				// as an outgoing drop-in to that peer and makes the call private.
				dropInUserId = getIntent().getIntExtra("peer_id", -1);

				if (dropInUserId != -1)
					followOverlayVisible = true;
				Log.DEBUG(TAG, "isIncomingOrOutgoingScreenActive: "
						+ followOverlayVisible);

				if (followOverlayVisible) {
					Log.DEBUG(TAG,
							"Starting the outgoing dropin screen. Peer userId: "
									+ dropInUserId);
					isPublicCall = false; // Works in private call mode
				} else {
					Log.DEBUG(TAG, "Entering a "
							+ ((isPublicCall) ? "public" : "private")
							+ " live chat room session as host");
				}
			}
			setHostCall(true);
			OncamApplication.getInstance().getSession().getUserInfo().setIsHost(true);
			chatFragment.setHostName( OncamApplication.getInstance().getSession().getUserInfo().getUserName());

			currentVideoId = getIntent().getExtras().getString(
					"youtube_video_id", null);
			// The video id is always read, but the title and session id only when hasCallId()
			// holds; sessionId is then the host's own user id as text.
			if (hasCallId()) {
				currentVideoTitle = getIntent().getExtras().getString(
						"youtube_video_title", null);
			
				Log.DEBUG(TAG, "youtube video id: " + currentVideoId
						+ ", title: " + currentVideoTitle);
				sessionId = Integer.toString(OncamApplication.getInstance()
						.getSession().getUserId());
			
			} else {
				Log.DEBUG(TAG, "no youtube video id");
			}
		} else { // Else we are guests

			chatFragment.setHostName(getIntent().getStringExtra("host_userName"));

			if (followOverlayVisible) {
				Log.DEBUG(TAG, "Starting the "
						+ ((isPublicCall) ? "public" : "private")
						+ " incoming call screen");
			} else {
				Log.DEBUG(TAG, "Entering a "
						+ ((isPublicCall) ? "public" : "private")
						+ " live chat room session as guest");
				// A guest entering the room directly counts as having accepted, which
				// ChatController.init and onConnectionSuccess both use.
				chatEnabled2 = getIntent().getBooleanExtra( "display_preloader", false);

				Log.DEBUG(TAG, "withPreloaderVideo: " + chatEnabled2);

				callAccepted = true;

			}

		}
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: isHostMode: "
						+ isHostCall());

		// If reading the extra throws, the trace is printed and callId keeps its field default
		// "-1".
		try {
			callId = getIntent().getExtras().getString("private_call_id", "-1");
		} catch (Exception e) {
			CommonUtils.printStackTrace(e);
		}
		Log.DEBUG(TAG, "private call id: " + callId);
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: mPrivateCallId: "
						+ callId);

		hasPendingCall = getIntent().getExtras().getBoolean("isJoiningCall");

		// Only hosts generate an id; a guest with no private_call_id keeps "-1".
		if (isHostCall() && callId.equalsIgnoreCase("-1")) {
			callId = CommonUtils.generateUniqueCallId(true);
			UiUtils.logLn(
					"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: (device is host so generated callid) mPrivateCallId: "
							+ callId);
		}
		// Registers the id app-wide, after any generation above, so other components see the final
		// value.
		OncamApplication.getInstance().setOncamLiveCallId(callId);

		if (chatController2 == null) {
			chatController2 = new YuvCallback();
		}
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: isHostMode: "
						+ isHostCall()
						+ " : isIncomingOrOutgoingScreenActive: "
						+ followOverlayVisible);
		// Guests not showing an incoming screen join before initViews; guests with the overlay do
		// not join here.
		if (!isHostCall() && !followOverlayVisible) { // If you are the guest
			joinCall();
		}

		// Runs before videosLayout, textDrawView, shareLayout and callControls are first touched
		// in this method.
		initViews();

		UiUtils.logLn("PG: YUV: OncamLiveChat: yuv request");
		// Requests the other party's profile picture as YUV: the host asks for the peer, a guest
		// for the host, and only in direct calls.
		if (isHostCall()) {
			if (isDirectCall()) {
				CommonUtils.reqForYuvOfProfilePic(this, chatController2,
						getPeerUserId());
			}
		} else {
			if (isDirectCall()) {
				CommonUtils.reqForYuvOfProfilePic(this, chatController2,
						getHostUserId());
			}
		}

		Log.TRACE(TAG, "Videos layout made visible");
		videosLayout.setVisibility(View.VISIBLE);
		textDrawView.setVisibility(View.VISIBLE);

		initYoutubeManager();

		if (isPublicCall) {
			shareLayout.setPublicMode();

			shareLayout.show();
		}

		if (isHostCall()) {
			if (isGroupCall2) {
				// A group call started without admitted user ids waits for members; message 28
				// fires after 25 s.
				if (getIntent().getExtras().getIntArray("userids") != null
						&& getIntent().getExtras().getIntArray("userids").length > 0) {
					Log.DEBUG(TAG,
							"groupcall started with valid admitted userIds array");
				} else {
					Log.DEBUG(TAG,
							"groupcall started with empty admitted userIds array");
					awaitingGroupMembers = true;
					groupInvitePending = true;
					uiHandler2.sendEmptyMessageDelayed(28, 25000L);
				}
			}
		}

		// Hosts of non-direct calls who are not joining see the share layout, and
		// finishLoadingRoom is not reached from this method in that case.
		if (isHostCall() && !isDirectCall() && !hasPendingCall) {
			Log.DEBUG(TAG, "Displaying share popup");
			// Feeds a paused loadNew state built from this host's id and an NTP timestamp into
			// onYoutubeStatesReceived, with the title escaped for XML, then starts the shared
			// session.
			if (hasCallId()) {
				shareLayout.setCallDescription("\"" + currentVideoTitle + "\"");
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("Server", "loadNew");
				data.put("PlayerState", "pause");
				data.put("VideoId", currentVideoId);
				data.put("from", CommonUtils.getCurrentUserId());
				data.put("TimeStamp", CommonUtils.getNtpTimestampString());
				data.put("VideoTitle", StringUtils.escapeForXML(currentVideoTitle));
				onYoutubeStatesReceived(data);
				YoutubeSession.getInstance().setManager(youtubeManager);
				YoutubeSession.getInstance().start();
			}

			callControls.showShareLayout(shareLayout);
			final EditText descriptionInput = (EditText) shareLayout
					.findViewById(R.id.call_description);
			if (descriptionInput != null)
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						UiUtils.showSoftKeyboardIfNoHardwareKeyboardImplicit(
								OncamLiveChat.this, descriptionInput);
					}
				}, 1000);

		}// IF THIS IS A NORMAL CALL THEN FINISH THE LOAD ROOM...
		else {
			finishLoadingRoom();
		}

		if (callId != null && !callId.equals("-1"))
			currentCallId = callId;// setting currently call Id
		else if (fallbackCallId != null && !fallbackCallId.equals("-1"))
			currentCallId = fallbackCallId;// setting currently call Id

		// Remember the invited guests of the host's group call
		if (isHostCall() && !isDirectCall()) {
			// Builds entries as id:first:last; for guests known to bottomBarView.users; e.g. user
			// 7 named Ann with no last name gives "7:Ann:;". Unknown ids are skipped, and the map
			// key is currentCallId, so it must be set first as above.
			if (getIntent().getExtras().getIntArray("userids") != null) {
				int[] userIds = getIntent().getExtras().getIntArray("userids");
				StringBuilder guestList = new StringBuilder();
				for (int userId : userIds) {
					UserInfo userInfo = bottomBarView.users.get(userId);
					if (userInfo != null)
						guestList
								.append(userInfo.getUserId())
								.append(":")
								.append((userInfo.getFirstName() == null ? ""
										: userInfo.getFirstName()))
								.append(":")
								.append((userInfo.getLastName() == null ? ""
										: userInfo.getLastName())).append(";");
				}
				OncamXmppConnection.FOR_HOST_TEMP_MEMBER.put(currentCallId,
						guestList.toString());
			}
		}

		// textDrawView gets the first entry; buildUserList returns at most one.
		if (!isDirectCall()) {
			List<UserInfo> userList = buildUserList();
			if (!userList.isEmpty()) {
				textDrawView.setUser(userList.get(0));
			}
		}
	}

	/**
	 * Creates list of UserInfo objects according to call settings
	 * 
	 * @return list of UserInfo objects representing users involved
	 */
	private List<UserInfo> buildUserList() {
		// Stays empty for host calls that are neither selected-user nor preexisting group calls,
		// and for guests with no message extra or a JSON error.
		List<UserInfo> userList = new ArrayList<UserInfo>();
		if (isHostCall()) {

			if (isCallToSelected) {
				UserInfo userInfo = new UserInfo();
				UserInfo hostInfo = OncamApplication.getInstance().getSession()
						.getUserInfo();
				userInfo.setUserId(getHostUserId());

				// The entry carries the host id, but its name is the members' names when present,
				// falling back to the host's own name.
				final String membersName = textDrawView.getMembersName();
				if (membersName == null || membersName.trim().length() == 0)
					userInfo.setUserName(hostInfo.getUserName());
				else
					userInfo.setUserName(membersName);
				userInfo.setProfileUrl(hostInfo.getProfilePictureUrl());
				userList.add(userInfo);
			} else if (isGroupCall2) {
				UserInfo userInfo = new UserInfo();
				PrivateRoomInfo groupInfo = CommonUtils
						.getPreexistingGroupById(this, groupId);
				// A group missing locally falls back to the group title hint and the host's
				// picture.
				if (groupInfo == null) {
					UserInfo hostInfo = OncamApplication.getInstance()
							.getSession().getUserInfo();
					groupInfo = new PrivateRoomInfo();
					groupInfo.name = getString(R.string.paddgroup_title_hint);
					groupInfo.url = hostInfo.getProfilePictureUrl();
				}
				userInfo.setUserId(getHostUserId());
				userInfo.setUserName(groupInfo.name);
				userInfo.setProfileUrl(groupInfo.url);
				userList.add(userInfo);
			}
		} else {
			Intent intent = getIntent();
			// Reads the same preexisting_group_call extra that set isGroupCall2 in loadRoom.
			boolean createGroupCall = intent.getBooleanExtra(
					"preexisting_group_call", false);

			String messageJson = intent.getStringExtra("message");
			if (messageJson != null) {
				try {
					JSONObject json = new JSONObject(messageJson);
					UserInfo userInfo = new UserInfo();
					userInfo.setUserId(getHostUserId());
					// JSONObject.getString throws when userImage is missing; the catch below then
					// leaves the list empty.
					String userImage = json.getString("userImage");

					if (createGroupCall) {
						PrivateRoomInfo groupInfo = CommonUtils
								.getPreexistingGroupById(this, groupId);
						if (groupInfo == null) {
							groupInfo = new PrivateRoomInfo();
							groupInfo.name = getString(R.string.paddgroup_title_hint);
							groupInfo.url = userImage;
						}
						userInfo.setUserName(groupInfo.name);
						userInfo.setProfileUrl(groupInfo.url);
					} else {
						userInfo.setProfileUrl(userImage);
						userInfo.setUserName(getHostUserName());
					}
					userList.add(userInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return userList;
	}

	private void finishLoadingRoom() {
		Log.TRACE(TAG, "");
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: finishLoadingRoom: isPublicCall: " + isPublicCall);
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: finishLoadingRoom: withPreloaderVideo: " + chatEnabled2);
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: finishLoadingRoom: isIncomingOrOutgoingScreenActive: " + followOverlayVisible);
		if (!isDirectCall() && isHostCall()) {
			textDrawView.setCallStarted(true);
		}
		// Title and call details are shown only when neither the preloader nor the call overlay is
		// active; the details are posted to uiHandler to run on a later message loop pass.
		if (!chatEnabled2 && !followOverlayVisible) {

			updateTitle(); // If we are neither displaying preloader video, nor
							// incoming/outgoing animation
			// then we should show call duration and call description
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					callControls.showCallDetails();
				}

			});
		}

		// Becomes "" when both ids are "-1"; unlike loadRoom, the comparison here trims
		// whitespace.
		String callIdToUse = "";
		if (callId != null && !callId.trim().equals("-1"))
			callIdToUse = callId;
		else if (fallbackCallId != null && !fallbackCallId.trim().equals("-1"))
			callIdToUse = fallbackCallId;
		// Controllers are created here
		chatController = new ChatController(this);
		// Reset before init so the new controller starts from an unanswered state.
		callAnswered = false;
		chatController.init(callIdToUse, getHostUserId(),
				getIntent().getStringExtra("host_userName"), isHostCall(),
				isPublicCall, dropInUserId, getIntent().getExtras()
						.getIntArray("userids"), callAccepted);

		if (isHostCall() && !isDirectCall() && hasCallId()) {
			Log.DEBUG(TAG, "starting the youtube initcall 60s timer");
			// The countdown is set to 60 but kept invisible.
			countdownText.setVisibility(View.INVISIBLE);
			countdownText.setText(Integer.toString(60));
			// This check repeats the outer one, so the video always loads and the session starts
			// in this branch.
			if (!isDirectCall() && isHostCall() && hasCallId()) {
				Log.DEBUG(TAG, "is host and started from Youtube invite popup");
				youtubeManager.loadVideo(currentVideoId, currentVideoTitle,
						sessionId, false);
				YoutubeSession.getInstance().setManager(youtubeManager);
				YoutubeSession.getInstance().start();
			}
		}
	}

	/**
	 * Starts video playback on hostview
	 * 
	 * @param videoId
	 *            the id of the video to load
	 */
	public void playYoutubeVideo(String videoId, String videoTitle,
			String callDescription) {
		currentVideoId = videoId;
		// The title is always cleared to "" here, whatever videoTitle holds.
		currentVideoTitle = "";
		sessionId = CommonUtils.getCurrentUserId();
		Log.DEBUG(TAG, "starting the youtube initcall 60s timer");
		countdownText.setVisibility(View.INVISIBLE);
		countdownText.setText(Integer.toString(60));

		// A new listener is bound to this video id before loadVideo, so seek sync follows the
		// newly loaded video; unlike finishLoadingRoom, the session is not started here.
		YoutubeSeekSyncListener youtubeSeekSyncListener = new YoutubeSeekSyncListener(videoId);
		youtubeManager.setListener(youtubeSeekSyncListener);
		youtubeManager.loadVideo(currentVideoId, currentVideoTitle,
				sessionId, false);
		YoutubeSession.getInstance().setManager(youtubeManager);
	}

	/**
	 * Leaves the call if it was rejected before it started
	 */
	public void checkPrematureCallEnd() {

		// The state is looked up by callId as text; only the exact value livecall_reject triggers
		// onBackPressed.
		String callStateMapFor = OncamApplication.getInstance()
				.getCallStateMapFor("" + callId);

		if (callStateMapFor != null
				&& callStateMapFor.equals("livecall_reject"))
		{
			UiUtils.logLn("PG: Premature Call ended");
			onBackPressed();
		}
	}

	private void onConnectionEstablished(boolean isConnectionSuccess) {
		Log.TRACE(TAG, "connectionEstablished(" + isConnectionSuccess + ")");
		// Direct calls leave callActive untouched, so only non-direct calls track it here.
		if (!isDirectCall()) {
			callActive = isConnectionSuccess;
		}

		// Success handling and hiding the host-off popup are deferred while the preloader flag is
		// set.
		if (!chatEnabled2) {
			onConnectionSuccess();
			hideHostOffPopup();
		}
		resetDisconnectState();
		showCallNotification();

		// While the connection is still initializing, a guest's mic is muted
		// unless the call is direct
		if (!isConnectionSuccess && !isHostCall()) {
			if (isDirectCall())
				CommonUtils.setMicMuteState(OncamLiveChat.this, false);
			else
				CommonUtils.setMicMuteState(OncamLiveChat.this, true);
		}

	}

	public void onVideoReady() {
	}

	public void onVideoStopped() {
	}

	private void onCallAccepted() {
	}

	private void onConnectionSuccess() {
		Log.DEBUG(TAG, "The connection to the live chat was established");
		UiUtils.logLn("PG: NO_INCOMING: OncamLiveChat: connectionSuccess");

		// Marks the controller connected before any controls are shown, since what follows assumes
		// a live connection.
		chatController.setConnected(true);
		isConnected = true;

		if (callAccepted) {
			Log.DEBUG(TAG, "User had already accepted the call");
			makeVisibleIfConnected();
		}

		showRecordButton();

		// A host with controlsView is handled as a 1:1 private call; otherwise XMPP notification
		// starts and pending group invitations may be sent.
		if (isHostCall()) {
			if (controlsView != null) {
				Log.DEBUG(TAG, "Local user is host and call is 1:1 private");
				controlsView.onConnected();
			} else {
				Log.DEBUG(TAG,
						"Local user is host and call isn't 1:1 private");
				startXmppNotification();
				if (isGroupCall2) {
					// Invitations wait until admittedGuestIds is known; a null array just logs and
					// sends nothing.
					if (awaitingGroupMembers) {
						if(admittedGuestIds != null) {
							Log.DEBUG(TAG, "already retrieved group members.");
							inviteGroupMembers(admittedGuestIds);
						} else {
							Log.DEBUG(TAG, "still didnt retrieve group members. Will send invitations once retrieved");
						}
					}
				}
			}
		} else if (callActive && !isDirectCall()) {
			Log.DEBUG(TAG,
					"Local user is guest and call isn't 1:1 private and he is reconnecting");
			// With callActive set and a non-direct call, a guest sends a rejoin for callId.
			rejoinCall(callId); // Rejoin the call after being cut off
		}

		// Runs on every successful connection, for hosts and guests alike.
		startCallCounter();
	}

	
	
	public void startCallCounter() {
		// Starts at once when neither controlsView nor chatOverlay exists; otherwise the first
		// call only sets recordingAllowed and the next call starts it. Each call after that
		// schedules another message 26, 12 s later.
		if ((controlsView == null && chatOverlay == null) || recordingAllowed) {
			Log.DEBUG(TAG, "All requirements met. Starting the 20 secs counter now");
			uiHandler2.sendEmptyMessageDelayed(26, 12000L);
		} else {
			Log.DEBUG(TAG, "Will start the 20 seconds counter once client connection established and receiver accepted");
			recordingAllowed = true;
		}
	}

	private void hideHostOffPopup() {
		// If alert dialog exists, then cancel it
		if (alertDialog != null && alertDialog.isShowing()) {
			Log.DEBUG(TAG, "Hiding host is off popup");
			showChatControls();
			try {
				alertDialog.cancel();
			} catch (Exception ex) {
			}

		}
	}

}
