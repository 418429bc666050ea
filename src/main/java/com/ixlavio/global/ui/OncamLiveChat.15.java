/*
 * Runs the live video call screen: it handles the moment an incoming or outgoing call is accepted,
 * rearranges the video, preview and Youtube views, and announces calls to other users by sending
 * XMPP IQ command packets built from JSON and XML strings. Four flags (isPublicCall, isGroupCall2,
 * chatOpen, isCallToSelected) decide through isDirectCall and isGroupOrSelectedCall which layout,
 * peer lookup and invite path applies. followOverlayVisible guards the one-time acceptance work,
 * so a repeated accept callback only refreshes state. Announcing a call is gated in
 * startXmppNotification, which proceeds only after both the connection flag and the readiness flag
 * set by onIncomingReady or onOutgoingReady are true.
 */
package com.ixlavio.global.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.YoutubeSync;
import com.ixlavio.global.Youtube.ui.YoutubeFragment;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ControlsView;
import com.ixlavio.global.ui.controls.IncomingCallScreen;
import com.ixlavio.global.ui.controls.IncomingPrivateCallScreenLogic;
import com.ixlavio.global.ui.v4.components.PayloadDispatcher;
import com.ixlavio.global.ui.v4.components.ShareLayout;
import com.ixlavio.global.ui.v4.components.UserDirectory;
import com.ixlavio.global.ui.v4.fragments.OncamGiftFragment;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.NotificationItem;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tyrantgit.widget.HeartLayout;

public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback,
		ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {

	public static int lastCallFlags = 0;

	static final String TAG = OncamLiveChat.class.getSimpleName();
	private static boolean callAnswered = false;
	private static final int PRIORITY_LOW = 0;
	private static final int PRIORITY_DEFAULT = 1;
	private static final int PRIORITY_HIGH = 2;
	private static final int MAX_GROUP_SIZE = 3;
	private static final int RETRY_COUNT = 4;
	private static final int DELAY_SECONDS = 5;

	private static final int RETRY_DELAY_MS = 200;

	private static final double MIN_ASPECT_RATIO = 0.85;
	private static final double MAX_ASPECT_RATIO = 1.33;

	private String youtubeVideoUrl;
	private YoutubeFragment youtubeFragment;
	private String callDescription2;
	private CustomTextDrawView customTextDrawView;
	private OncamPreferences preferences;
	private RelativeLayout callBackgroundLayout;
	private View youtubeView;
	private YoutubeManager youtubeManager;
	/**
	 * Created anew by each call-to-selected dispatch thread; counted down at once when a collage
	 * image URL already exists, otherwise that thread waits until the timeout or until the latch
	 * is counted down elsewhere.
	 */
	private CountDownLatch collageLatch;

	/**
	 * Listens for broadcasts and records only the first-audio-frame action in the inherited
	 * firstAudioFrameArrived flag; every other action is just traced. The action is dereferenced
	 * directly, so the broadcast must carry one.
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

	private boolean audioPlaybackFlag = false;

	private boolean cameraFlag = false;

	private boolean audioPlaybackReady = false;

	private boolean layoutPending = false;

	/**
	 * Stays -1 until setHostUserId is called; getPeerUserId and the forward and point paths read
	 * it.
	 */
	private int hostUserId = -1;

	private boolean callLocked = false;

	public BaseVideoCapture videoCapture = null;

	private boolean chatReady = false;

	/**
	 * Reacts only to the checked transition, and disables the button first so a second toggle
	 * cannot start forwarding twice. It acts only for the forward-call button while the forward
	 * layout is not yet visible.
	 */
	class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				buttonView.setEnabled(false);
				if (com.ixlavio.global.R.id.forwardcall == buttonView.getId() && forwardCallLayout.getVisibility() != View.VISIBLE) {

					Log.INFO(TAG, "Forward call button clicked");
					showChatControls();

					// The preference defaults to true, so a user with no stored value sees the
					// introductory dialog instead of forwarding at once.
					if (preferences.getBoolean("firstForwardCall", true)) {
						showFirstForwardCallDialog();
					} else {
						enableForwardCall();
					}

				}
			}
		}

	}

	private ViewGroup contentContainer;
	private HeartLayout heartLayout2;

	private AlertDialog connectionProblemDialog;

	public boolean isPpvCall = false;

	/**
	 * Stays -1 until set; written as the duration field of pay-per-view public call invites.
	 */
	private int callDuration = -1;

	private String callDescription = "";

	public UserDirectory userDirectory = null;

	public ClientConnection clientConnection = null;

	public boolean isConnected = false;

	private boolean callActive = false;

	private boolean autoJoined = false;

	public int callMode3 = 1;

	private boolean chatPaused = false;

	public boolean followOverlayVisible = false;

	private boolean callAccepted = false;

	private IncomingCallScreen activityResultHandler = null;

	private IncomingPrivateCallScreenLogic callEndedDialog = null;

	public ControlsView controlsView = null;
	public CallControls callControls = null;

	private int dropInUserId = -1;

	private String callerId = "-1";

	public boolean isGroupCall = false;

	public String callId = "-1";

	private String fallbackCallId = "-1";

	private String groupId = null;

	private int callMode2 = 1;

	public boolean isPublicCall = false;

	public boolean isGroupCall2 = false;

	private OncamGiftFragment giftFragment;
	public boolean chatOpen = false;

	public boolean isCallToSelected = false;

	/**
	 * While true for a group call, startXmppNotification refuses to announce the call.
	 */
	private boolean awaitingGroupMembers = false;

	public boolean forcePortrait = false;
	private int videosAreaWidth = 0;

	private int videosAreaHeight = 0;

	public RelativeLayout mainLayout = null;
	private View incomingCallView = null;
	private View outgoingCallView = null;
	private FrameLayout videosFrame = null;
	private RelativeLayout videosAreaLayout = null;
	private RelativeLayout backgroundLayout = null;
	public ShareLayout shareLayout = null;
	private RoundedImageView profileImageView = null;
	public Button primaryButton = null;
	public Button secondaryButton = null;
	public String Youtube_VideoId = null;
	public String Youtube_VideoTitle = null;
	/**
	 * When set, applyViewsSwap is reapplied after either kind of acceptance, because the
	 * acceptance code resets the preview layout.
	 */
	private boolean viewsSwapped = false;
	/**
	 * Starts true, so onActivityResult ignores every result until this is cleared.
	 */
	private boolean isActivityPaused2 = true;
	CallHelper callHelper;
	private Handler uiHandler;

	/**
	 * Hands every payload string straight to processYoutubePayload.
	 */
	class ChatMessageListener implements PayloadDispatcher.PayloadCallback {
		@Override
		public void onPayload(String payload) {
			processYoutubePayload(payload);
		}
	}

	/**
	 * Builds the dialog only once and caches it; later calls re-show the cached dialog if hidden,
	 * and any exception from show() is swallowed so the popup cannot crash the call screen.
	 * Nothing happens while the activity is finishing.
	 */
	public void showConnectionProblemPopup() {
		Log.INFO(TAG, "");
		if (!isFinishing()) {
			if (connectionProblemDialog == null) {
				Log.DEBUG(TAG, "showing connection problem popup");
				UiUtils.logLn("PG: ONCAM_IS_UNAVAILABLE: OncamLiveChat: showConnectionProblemPopup");
				connectionProblemDialog = UiUtils.showInfoDialog(getString(com.ixlavio.global.R.string.popup_connection_problem), null, this,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the popup brings the chat controls back before
								// cancelling the dialog.
								Log.INFO(TAG, "User clicked OK in the info dialog");
								showChatControls();
								dialog.cancel();
							}
						});
			} else if (!connectionProblemDialog.isShowing()) {
				Log.DEBUG(TAG, "showing connection problem popup");
				try {
					connectionProblemDialog.show();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * With no connection yet this only logs; the method itself does not defer or retry the
	 * makeVisible call.
	 */
	private void makeVisibleIfConnected() {
		if (isConnected) {
			Log.DEBUG(TAG, "connection already established and user already accepted the call. Making visible now.");
			clientConnection.makeVisible();
		} else {
			Log.DEBUG(TAG, "connection not yet established. Will make visible once establishes.");
		}
	}

	/**
	 * Clears the waiting state, awards a starting point and, two seconds later, adds a "+1" heart.
	 * All point work sits in one try block, so a missing extras bundle or session makes the read
	 * of call_type throw and skips the points without stopping acceptance.
	 */
	public void onIncomingCallAccepted() {
		setCallWaiting(false);
		try {
			getIntent().getExtras().getString("call_type", null);
			UserInfo info = OncamApplication.getInstance().getSession().getUserInfo();
			CommonUtils.updateStreamPoints(1, getHostUserId(), info.getUserId(), "POINTS_FOR_STARTING_THE_CALL");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					heartLayout2.addStream("+1");
				}
			}, 2000L);
		} catch (Exception ex) {
			Log.ERROR(TAG, "Exception thrown while set point.");
		}
		if (videoCapture != null) {
			videoCapture.onIncomingCallAccepted();
		}
		// The remaining steps run only while the overlay flag is set; clearing it further down
		// makes a second call of this method skip them.
		if (followOverlayVisible) {
			joinCall();
			onCallJoined();
			Log.DEBUG(TAG, "");
			makeVisibleIfConnected();
			Log.TRACE(TAG, "background made invisible");
			backgroundLayout.setVisibility(View.GONE);
			// Once the incoming-call view is hidden, the videos area margins are zeroed so the
			// video fills the space it left.
			if (incomingCallView != null && incomingCallView.getVisibility() == View.VISIBLE) {
				incomingCallView.setVisibility(View.GONE);
				if (videosAreaLayout != null && videosAreaLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
					((RelativeLayout.LayoutParams) videosAreaLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
				}
			}
			// forcePortrait wins over audioPlaybackReady, and the last branch applies when neither
			// is set.
			if (forcePortrait) {
				setRequestedOrientation(1);
			} else if (this.audioPlaybackReady) {
				setRequestedOrientation(-1);
			} else {
				setRequestedOrientation(0);
			}
			if (activityResultHandler != null) {
				activityResultHandler.dismiss();
				activityResultHandler = null;
			}
			if (callEndedDialog != null) {
				callEndedDialog.dismiss();
				callEndedDialog = null;
			}
			followOverlayVisible = false;
			callAccepted = true;
			// Posted rather than called directly, so the controls update only after this method
			// returns and the flags above are final.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					callControls.update();
				}
			});
			checkFirstVideoFrame();
			// The videos frame must leave contentContainer before being added to videosAreaLayout,
			// because an Android view can have only one parent; its size is then restored from the
			// cached videosAreaWidth and videosAreaHeight.
			if (youtubeFragment != null) {
				// Move the videos frame back from the Youtube container into the videos area
				contentContainer.removeView(youtubeView);
				contentContainer.removeView(videosFrame);
				videosAreaLayout.addView(videosFrame);
				ViewGroup.LayoutParams layoutParams = videosFrame.getLayoutParams();
				layoutParams.width = videosAreaWidth;
				layoutParams.height = videosAreaHeight;
				videosFrame.setLayoutParams(layoutParams);
				if (videoCapture != null) {
					FrameLayout.LayoutParams captureParams = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();
					if (isDirectCall()) {
					}
					captureParams.width = getPreviewWidth();
					captureParams.height = getPreviewHeight();
					captureParams.gravity = 85;
					// The margin is computed before it is applied, and both happen before the new
					// layout params are set on the capture view.
					computePreviewMargin();
					applyPreviewMargins();
					videoCapture.setLayoutParams(captureParams);
				}
				// The fragment is removed only after its views are detached; the field is nulled
				// below, after setCapturePreviewAndBackgroundColorUIState has run.
				getFragmentManager().beginTransaction().remove(youtubeFragment).commit();
			}
			Log.DEBUG(TAG, "calling setCapturePreviewAndBackgroundColorUIState");
			setCaptureOverlayMode(false);
			setCapturePreviewAndBackgroundColorUIState();
			if (youtubeFragment != null) {
				youtubeFragment = null;
			}
			if (viewsSwapped) {
				applyViewsSwap();
			}
			customTextDrawView.reset();
		}
	}

	/**
	 * Outgoing counterpart of onIncomingCallAccepted; refreshLayout and hideControlsDelayed run
	 * whether or not the overlay was still showing.
	 */
	public void onOutgoingCallAccepted() {
		android.util.Log.i(TAG, "OncamLiveChat onOutgoingCallAccepted()   \n");
		if (isDirectCall() || isPublicCall || isGroupCall2 || chatOpen || !isCallToSelected) {
		}
		if (videoCapture != null) {
			videoCapture.onOutgoingCallAccepted();
		}
		if (followOverlayVisible) {
			Log.DEBUG(TAG, "");
			if (outgoingCallView != null) {
				outgoingCallView.setVisibility(View.GONE);
			}
			// The preview state is recalculated only when a controls view was actually dismissed.
			if (controlsView != null) {
				controlsView.dismiss();
				controlsView = null;
				Log.DEBUG(TAG, "calling setCapturePreviewAndBackgroundColorUIState");
				setCapturePreviewAndBackgroundColorUIState();
			}
			followOverlayVisible = false;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					callControls.update();
				}
			});
			refreshCallControls();
			checkFirstVideoFrame();
			if (!isFinishing()) {
				OncamApplication.getInstance().resetPeerCallState();
			}
			// A host call with a call id loads the chosen Youtube video, shows its title and
			// starts the shared sync with this manager registered first.
			if (isHostCall() && hasCallId()) {
				Log.DEBUG(TAG, "is host and started from Youtube invite popup");
				youtubeManager.setVideo(Youtube_VideoId, Youtube_VideoTitle, youtubeVideoUrl, false);
				showYoutubeTitle(Youtube_VideoTitle);
				YoutubeSync.getInstance().register(youtubeManager);
				YoutubeSync.getInstance().start();
			}
			// A direct call with a call id configures the manager with fixed numeric settings and
			// the local user id as a string before starting it.
			if (isDirectCall() && hasCallId()) {
				String userId = Integer.toString(OncamApplication.getInstance().getSession().getUserId());
				youtubeManager.configure(900, 500, 100, 0, userId);
				youtubeManager.start();
			}
			if (viewsSwapped) {
				applyViewsSwap();
			}
		}
		refreshLayout();
		hideControlsDelayed(500L);
	}

	/**
	 * Only direct calls show the video loading indicator; chatReady means the first incoming video
	 * frame has already arrived.
	 */
	private void checkFirstVideoFrame() {
		if (isDirectCall()) {
			if (chatReady) {
				Log.DEBUG(TAG, "first video input frame already arrived");
			} else {
				Log.DEBUG(TAG, "first video input frame didnt arrive yet");
				showVideoLoading(true);
			}
		}
	}

	/**
	 * Chooses one of three states: non-direct calls keep the preview as an overlay, swapped direct
	 * calls show a dark background, and unswapped direct calls move the preview to the lower
	 * right.
	 */
	private void setCapturePreviewAndBackgroundColorUIState() {
		if (!isDirectCall()) {
			Log.DEBUG(TAG, "calling setCapturePreviewAsOverlay");
			callBackgroundLayout.setBackgroundColor(-1);
		} else if (viewsSwapped) {
			Log.DEBUG(TAG, "calling setPlaybackViewLowerRight");
			callBackgroundLayout.setBackgroundColor(-16777216);
		} else {
			Log.DEBUG(TAG, "calling setCapturePreviewLowerRight");
			setCapturePreviewLowerRight();
			callBackgroundLayout.setBackgroundColor(-1);
		}
	}

	public int getHostUserId() {
		return hostUserId;
	}

	public void setHostUserId(int userId) {
		this.hostUserId = userId;
	}

	public boolean isHostCall() {
		return callLocked;
	}

	public void setHostCall(boolean locked) {
		this.callLocked = locked;
	}

	/**
	 * True only when none of the four call-type flags is set; for example isPublicCall true gives
	 * false. A public call on its own is also false in isGroupOrSelectedCall, so it belongs to
	 * neither group.
	 */
	public boolean isDirectCall() {
		return !isPublicCall && !isGroupCall2 && !chatOpen && !isCallToSelected;
	}

	public boolean isGroupOrSelectedCall() {
		return chatOpen || isGroupCall2 || isCallToSelected;
	}

	/**
	 * Returns -1 when nothing applies, which happens only for a non-direct call where the local
	 * user is the host. For a direct host call it takes the first entry of the userids extra, e.g.
	 * {42, 7} gives 42; if that read throws (no extras, no array, empty array) it falls back to
	 * the peer_id extra, which defaults to 0.
	 */
	private int getPeerUserId() {
		int peerUserId = -1;

		if (isDirectCall()) {

			if (isHostCall()) {

				try {
					Bundle extras = getIntent().getExtras();
					int[] userIds = extras.getIntArray("userids");
					peerUserId = userIds[0];
				} catch (Exception ex) {
					Log.ERROR(TAG, "Exception getting id of other user");
					ex.printStackTrace();
				}

				if (peerUserId == -1) {

					try {
						Intent intent = getIntent();
						peerUserId = intent.getIntExtra("peer_id", 0);
					} catch (Exception ex) {
						Log.ERROR(TAG, "Exception getting id of other user");
						ex.printStackTrace();
					}
				}

			} else {

				peerUserId = getHostUserId();
			}

		} else {

			if (!isHostCall()) {

				peerUserId = getHostUserId();
			}
		}

		return peerUserId;
	}

	/**
	 * Results are routed only while the activity is not paused: first to the incoming-call screen,
	 * then the gift fragment, then the share layout's Facebook handler. shareLayout must be
	 * non-null here because it is dereferenced unconditionally.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.INFO(TAG, "");
		if (!isActivityPaused2) {
			if (activityResultHandler != null && !activityResultHandler.onActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}

			if (giftFragment != null) {
				giftFragment.handleActivityResult(requestCode, resultCode, data);
			}

			if (shareLayout.facebookHandler != null) {
				Log.DEBUG(TAG, "calling onActivityResult in fb api");
				shareLayout.facebookHandler.handleActivityResult(requestCode, resultCode, data);
			} else {
				Log.DEBUG(TAG, "no active fb handler");
			}

		}
	}

	/**
	 * Registers the forward with the service and then sends the XMPP invite; both sit in one try,
	 * so a RemoteException from the service call means no invite is sent.
	 */
	private void forwardCall() {
		try {
			OncamApplication.getInstance().getService().v4_callForwarding(false, OncamApplication.getInstance().getSession(), getHostUserId(), OncamApplication.getInstance().getSession().getUserId(), callId,
					"forward_call", new Shell());
			sendForwardCallInvite(callId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback that ignores every success, bulk and error result, so a forward request is
	 * fire-and-forget.
	 */
	class Shell extends IOncamHTTPResponse.Stub {

		@Override
		public void onResult(boolean success, HTTPObject o, Bundle info) throws RemoteException {

		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] o, Bundle info) throws RemoteException {
		}

		@Override
		public void onError(ParcelableException pe) throws RemoteException {

		}

	}

	/**
	 * Builds the host's user, first and last names, falling back from the directory entry to
	 * pieces of the real name to the user name. Example: real name " Ann Marie Lee " trims to "Ann
	 * Marie Lee", so with no stored first or last name the first is "Ann" and the last is "Marie".
	 * An empty real name splits to one empty piece, so the first name falls back to the user name.
	 */
	private void sendForwardCallInvite(String callid) {

		Log.INFO(TAG, "");

		String hostFullName = null;
		String hostFirstName = null;
		String hostLastName = null;
		String hostUserName = null;
		UserInfo hostUserInfo = userDirectory.getUserInfo(getHostUserId());
		if (hostUserInfo != null) {
			hostFullName = hostUserInfo.getRealname();
		}

		if (hostFullName == null) {
			hostFullName = "";
		}

		hostFullName = hostFullName.trim();
		Log.DEBUG(TAG, "host full name: " + hostFullName);
		String[] parts = hostFullName.split(" ");

		// The intent extra takes precedence; the directory user name is used only when the extra
		// is absent or empty.
		hostUserName = getIntent().getStringExtra("host_userName");
		if (hostUserName == null || hostUserName.length() < 1) {
			hostUserName = "";
			if (hostUserInfo != null) {
				hostUserName = hostUserInfo.getUserName();
			}
			if (hostUserName == null) {
				hostUserName = "";
			}
		}

		hostUserName = hostUserName.trim();
		Log.DEBUG(TAG, "host userName: " + hostUserName);

		// try to get first and last name
		String firstname = null;
		if (hostUserInfo != null) {
			firstname = hostUserInfo.getFirstName();
		}

		if (firstname == null || firstname.length() < 1) {

			if (parts != null && parts.length > 0) {
				firstname = parts[0];
			}
			if (firstname == null || firstname.length() < 1) {
				firstname = hostUserName;
			}
		}

		hostFirstName = firstname.trim();
		Log.DEBUG(TAG, "host first name: " + hostFirstName);

		String lastname = null;
		if (hostUserInfo != null) {
			lastname = hostUserInfo.getLastName();
		}

		if (lastname == null || lastname.length() < 1) {

			if (parts != null && parts.length > 1) {
				lastname = parts[1];
				if (lastname == null) {
					lastname = "";
				}
			} else {
				lastname = "";
			}
		}

		hostLastName = lastname.trim();
		Log.DEBUG(TAG, "host last name: " + hostLastName);

		// The JSON describes the local session user, while the host names above go into the
		// value_host fields. A JSONException is only printed, so the packet goes out with whatever
		// fields were added before it.
		final JSONObject jsonobject = new JSONObject();
		final String token = "onCalltoken";
		final String callidFinal = callid;

		try {
			jsonobject.put("token", token);
			jsonobject.put("callType", "forwardcall");

			jsonobject.put("callId", callidFinal);
			jsonobject.put("userImage", OncamApplication.getInstance().getSession().getUserInfo().getProfilePictureUrl());
			jsonobject.put("username", OncamApplication.getInstance().getSession().getUserInfo().getUserName());
			jsonobject.put("firstname", OncamApplication.getInstance().getSession().getUserInfo().getFirstName());
			jsonobject.put("lastname", OncamApplication.getInstance().getSession().getUserInfo().getLastName());
			jsonobject.put("value_hostUsername", hostUserName);
			jsonobject.put("value_hostFirstname", hostFirstName);
			jsonobject.put("value_hostLastname", hostLastName);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The push text comes from the cached notification stored under the callId field, and is
		// empty when there is none or it has no title.
		NotificationItem notificationItem = OncamApplication.getInstance().getPnMessage(callId);
		String pnText = "";
		if (notificationItem != null && notificationItem.getTitle() != null) {
			pnText = notificationItem.getTitle();
		}

		String ytVideoTitle = Youtube_VideoTitle;
		if (ytVideoTitle == null) {
			ytVideoTitle = "";
		}

		String ytVideoId = Youtube_VideoId;
		if (ytVideoId == null) {
			ytVideoId = "";
		}

		final String pnTextFinal = pnText;
		final String ytVideoTitleFinal = ytVideoTitle;
		final String ytVideoIdFinal = ytVideoId;

		// The XML is built each time the packet is serialized, so getHostUserId is read at that
		// moment; the text attributes are escaped for XML.
		IQ callForward = new IQ() {

			@Override
			public String getChildElementXML() {
				String jsonMessage = jsonobject.toString();
				String xmlString = "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" + "<x xmlns='jabber:x:data' type='submit'>"
						+ "<field var='content' type='forwardcall' forwardtype='publiccall' hostid='" + getHostUserId() + "' callid='" + callidFinal + "' pn_text='"
						+ StringUtils.escapeForXML(pnTextFinal) + "' yt_video_title='" + StringUtils.escapeForXML(ytVideoTitleFinal) + "' yt_video_id='"
						+ StringUtils.escapeForXML(ytVideoIdFinal) + "'>" + "<value>" + jsonMessage + "</value></field>" + "</x>"
						+ "</command>";

				return xmlString;
			}
		};

		IQ.setDefaultXmlns("jabber:client");
		String forwardJID = OncamApplication.getInstance().getSession().getUserInfo().getUserId().toString() + "@forward.chat.example";
		callForward.setTo(forwardJID);
		callForward.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
		callForward.setPriority(PRIORITY_DEFAULT);
		Log.INFO(TAG, "IQ message is : " + callForward.toXML());

		UiUtils.logLn("PG: NO_INCOMING: XML: " + callForward.toXML());
		try {
			// With no XMPP connection the invite is dropped without an error; send failures are
			// only printed.
			if (OncamXmppConnection.getInstance().getConnection() != null) {
				OncamXmppConnection.getInstance().getConnection().sendPacket(callForward, 0);
				UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + callForward.toXML());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both readiness callbacks set the same flag and retry, so whichever runs after the connection
	 * is up can trigger the announcement.
	 */
	private void onIncomingReady() {
		Log.INFO(TAG, "");
		isGroupCall = true;
		startXmppNotification();
	}

	private void onOutgoingReady() {
		Log.INFO(TAG, "");
		isGroupCall = true;
		startXmppNotification();
	}

	/**
	 * Returns early, doing nothing, until the activity is live, the connection and readiness flags
	 * are both true, and a group call is no longer awaiting members; it must be called again after
	 * those change. Example: onOutgoingReady before the connection is up only logs here.
	 */
	private void startXmppNotification() {

		if (isFinishing()) {

			Log.DEBUG(TAG, "already finished");
			return;
		}

		if (!isConnected || !isGroupCall || (isGroupCall2 && awaitingGroupMembers)) {

			Log.DEBUG(TAG, "Cant call start xmpp now. Will do it once all conditions are valid.");
			return;
		}

		Log.DEBUG(TAG, "All conditions met");

		// A group call with no group id cannot be announced, so the call UI is closed and an alert
		// is shown.
		if (isGroupCall2 && groupId == null) {
			Log.ERROR(TAG, "Error: null group id");
			closeCallUI2(false);
			UiUtils.popupAlertActivity(getApplicationContext(), com.ixlavio.global.R.string.alert, com.ixlavio.global.R.string.failed_title);
			return;
		}

		// The call is joined before receivers are notified, and also before the rejoin branch.
		joinCall();

		// When this host is reconnecting to an active call, receivers are not notified again and
		// the call is rejoined instead.
		if (!callActive) {

			Log.DEBUG(TAG, "Notifying receivers now");

			if (isPublicCall) {
				sendPublicCallInvite(callId, callDescription2);
			} else if (isGroupCall2) {
				startGroupCall(callId, callDescription2);
			} else if (isCallToSelected) {
				// Runs on its own thread because the wait below can block for up to 7.5 seconds,
				// which would stall the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						UiUtils.logLn("PG: NO_INCOMING: CallToSelected: request received");
						collageLatch = new CountDownLatch(1);

						String localPublicImageUrl = OncamApplication.getInstance().getCollageImageURL();
						if (localPublicImageUrl != null) {
							collageLatch.countDown();
						}

						// Wait up to 7.5 seconds for the collage image before dispatching
						try {
							UiUtils.logLn("[SP][ANDROIDIV-3601] start wait countdown");
							collageLatch.await(7500L, TimeUnit.MILLISECONDS);
						} catch (Exception ex) {
						}

						UiUtils.logLn("PG: NO_INCOMING: CallToSelected: request dispatched");
						startPrivateGroupCall(callId, callDescription2);
					}
				}).start();

			} else if (chatOpen) {
				startPublicCall(callId, callDescription2);
			}

		} else {
			Log.DEBUG(TAG, "Dont notify receivers because local host user is reconnecting to this call");
			rejoinCall(callId);
		}
	}

	/**
	 * Builds and sends the public call announcement. callType is first set to publiccall and then
	 * overwritten by the pay-per-view choice. The send result only affects logging; onVideoStopped
	 * runs afterwards unless an exception is thrown first.
	 */
	private void sendPublicCallInvite(String callid, final String pnText) {

		Log.INFO(TAG, "");

		final JSONObject jsonobject = new JSONObject();
		final String token = "onCalltoken";
		final String callidFinal = callid;

		try {
			jsonobject.put("token", token);
			jsonobject.put("callType", "publiccall");
			jsonobject.put("callId", callidFinal);
			jsonobject.put("userImage", OncamApplication.getInstance().getSession().getUserInfo().getProfilePictureUrl());
			jsonobject.put("username", OncamApplication.getInstance().getSession().getUserInfo().getUserName());
			jsonobject.put("firstname", OncamApplication.getInstance().getSession().getUserInfo().getFirstName());
			jsonobject.put("lastname", OncamApplication.getInstance().getSession().getUserInfo().getLastName());

			if (isPpvCall) {
				jsonobject.put("callType", "ppvpubliccall");
			} else {
				jsonobject.put("callType", "publiccall");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		IQ notifyPublic = new IQ() {

			@Override
			public String getChildElementXML() {
				// First collects the pay-per-view fields, then the string is replaced by the full
				// command with those fields appended after the content field.
				String xmlString = "";

				if (isPpvCall) {
					xmlString += "<field var='duration'><value>" + callDuration + "</value></field>";
					// The start time, in seconds, is read from the clock on every serialization,
					// and toXML is called for each log line as well as for sending.
					xmlString += "<field var='start_time'><value>" + Long.toString(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) + "</value></field>";
					xmlString += "<field var='description'><value>" + org.jivesoftware.smack.util.StringUtils.escapeForXML(callDescription) + "</value></field>";
				}

				String jsonMessage = jsonobject.toString();
				String calltype = "publiccall";

				if (isPpvCall) {
					calltype = "ppvpubliccall";
				}

				xmlString = "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'>" + "<field var='content' type='" + calltype + "' "
						+ "calltype='init' callid='" + callidFinal + "' pn_text='" + org.jivesoftware.smack.util.StringUtils.escapeForXML(pnText) + "'" + getYoutubeVideoParam()
						+ "><value>" + jsonMessage + "</value></field>" + xmlString + "</x>" + "</command>";

				return xmlString;
			}
		};

		IQ.setDefaultXmlns("jabber:client");
		String forwardJID = OncamApplication.getInstance().getSession().getUserInfo().getUserId().toString() + "@forward.chat.example";
		notifyPublic.setTo(forwardJID);
		notifyPublic.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
		notifyPublic.setPriority(PRIORITY_DEFAULT);
		notifyPublic.setPacketID(Packet.nextID());
		Log.INFO(TAG, "IQ message is : " + notifyPublic.toXML());

		UiUtils.logLn("PG: NO_INCOMING: XML: " + notifyPublic.toXML());
		try {
			if (OncamXmppConnection.getInstance().sendStartCallXmpp(notifyPublic)) {
				UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + notifyPublic.toXML());
			}
			onVideoStopped();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty without a call id; otherwise the escaped title is wrapped in double quotes inside the
	 * single-quoted attribute, e.g. Tom & Jerry gives pn_text='"Tom &amp; Jerry"'.
	 */
	public String getPnTextParam() {
		String result = "";
		if (hasCallId()) {
			result = " pn_text='\"" + org.jivesoftware.smack.util.StringUtils.escapeForXML(Youtube_VideoTitle) + "\"'";
		}
		return result;
	}

	/**
	 * Starts with a space so it can follow another attribute directly; it yields yt_video_id='abc'
	 * for id abc, and nothing when there is no call id.
	 */
	public String getYoutubeVideoParam() {
		String result = "";
		if (hasCallId()) {
			result = " yt_video_id='" + org.jivesoftware.smack.util.StringUtils.escapeForXML(Youtube_VideoId) + "'";
		}
		return result;
	}

}
