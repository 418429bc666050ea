/*
 * Runs the live video chat screen. When setup is not skipped, onCreate registers broadcast
 * receivers, reads the call type from the intent extras, fixes the orientation, inflates the
 * layout and publishes itself as the static instance, then calls loadRoom. After that, receivers
 * and handleReconnectIntent drive the work, turning connection broadcasts into room rejoins, call
 * info or update requests, and toggles of the network-loss UI. Outgoing XMPP packets wait in a
 * priority queue that callers fill and trim through the enqueue and remove methods, and
 * sendPendingPackets sends the new ones once the connection is authenticated. release clears the
 * static instance and drops the capture, playback and fragment references.
 */
package com.ixlavio.global.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.ui.YoutubeSearchController;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.RoomMemberInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.controls.ControlsManager;
import com.ixlavio.global.ui.controls.ControlsView;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.v4.components.ComponentConstants;
import com.ixlavio.global.ui.v4.components.PayloadDispatcher;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.ui.v4.fragments.OncamGiftFragment;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.ui.v4.view.LayoutHelper;
import com.ixlavio.global.ui.v4.view.SharePreviewPlayerView;
import com.ixlavio.global.ui.v4.view.ViewEvents;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.xmpp.PacketItem;
import com.ixlavio.global.video.BaseCameraPlayback;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import org.jivesoftware.smack.packet.Packet;

import tyrantgit.widget.HeartLayout;

/**
 * The activity implements these listener interfaces itself, so it can register as its own
 * listener, as onCreate does with registerNativeLayerEventListener(0, this).
 */
public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener
{

	public static String lastRoomId;

	public static String lastRoomName;

	private static final int DEFAULT_DELAY_MS = 200;

	/**
	 * Set in onCreate after the layout is inflated and cleared only by release, so getInstance
	 * returns null before setup and after release.
	 */
	private static OncamLiveChat instance;

	static final String TAG = OncamLiveChat.class.getSimpleName();

	private View coachInviteLandscapeView;

	private View coachYoutubeLandscapeView;

	private View coachInvitePortraitView;

	private View coachYoutubePortraitView;

	private RoomInfo roomInfo;

	private HeartLayout heartLayout;

	private AlertDialog groupReconnectDialog;

	private DisplayImageOptions avatarDisplayOptions;

	private BaseCameraPlayback cameraPlayback;

	private CustomTextDrawView textDrawView;

	private RelativeLayout rootLayout;

	private View avatarLayout;

	private ChatBarFragment chatFragment;

	private OncamGiftFragment giftFragment;

	private TakeSnapButton takeSnapButton;

	private YoutubeManager youtubeManager;

	private ImageView groupNetworkLossIcon2;

	private ImageView groupNetworkLossIcon1;

	private ChatStateCallback chatController2;

	private boolean reconnectPending = false;

	/**
	 * 60 * 1000 gives 60000 ms, one minute.
	 */
	private int reconnectTimeoutMs = 60 * 1000;

	/** Single thread for xmpp payload processing. */
	private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");

	/**
	 * Gets its unlock listener in onCreate before attach(this) is called.
	 */
	private ComponentConstants chatComponents = new ComponentConstants();

	private AutoJoinBroadCastReceiver autoJoinReceiver = new AutoJoinBroadCastReceiver();

	private LiveCallChatBroadCastReciever liveCallChatReceiver = new LiveCallChatBroadCastReciever();

	private FirstAudioFrameReceiver firstAudioFrameReceiver = new FirstAudioFrameReceiver();

	/**
	 * Read and written only through the synchronized isRunning, setRunning and clearRunning, so
	 * every thread sees one consistent value.
	 */
	private boolean connectedFlag = false;

	/**
	 * No comparator is given, so items come out in PacketItem's natural order rather than
	 * insertion order; the queue is unbounded.
	 */
	private PriorityBlockingQueue<PacketItem> pendingMessages = new PriorityBlockingQueue<PacketItem>();

	/**
	 * Exposed as the chat-paused state through isChatPaused and setChatPaused.
	 */
	private boolean audioPlaybackFlag = false;

	/**
	 * Checked in onCreate together with the isJoiningCall extra to choose an unspecified
	 * orientation instead of landscape.
	 */
	private boolean cameraFlag = false;

	public BaseVideoCapture videoCapture = null;

	private ChatController controller = null;

	private YoutubeSearchController youtubeOverlay = null;

	public boolean chatInitialized = false;

	public ClientConnection clientConnection = null;

	public boolean isConnected = false;

	private boolean isActivityPaused = false;

	private boolean isInBackground = false;

	public int callMode3 = 1;

	public boolean embeddedMode = false;

	public boolean followOverlayVisible = false;

	public ControlsView controlsView = null;

	/**
	 * Serves as the chat room id for getChatRoomId and holds "-1" until setChatRoomId stores a
	 * value.
	 */
	private String callerId = "-1";

	/**
	 * Passed to joinCall when rejoinChatRoom runs.
	 */
	public String callId = "-1";

	public boolean isPublicCall = false;

	public boolean groupCall = false;

	public boolean forcePortrait = false;

	/**
	 * When non-null and visible, reconnect handling skips call info and update requests for
	 * callers who are not the host.
	 */
	private View backgroundView = null;

	public RelativeLayout videoContainer = null;

	private RelativeLayout videosLayout = null;

	public Button actionButton = null;

	private LiveVideoIncomingBroadCastReciever liveVideoIncomingReceiver = new LiveVideoIncomingBroadCastReciever();

	private CallResponseBroadcastReceiver callResponseReceiver = new CallResponseBroadcastReceiver();

	private ConversationBroadCastReciever conversationReceiver = new ConversationBroadCastReciever();

	private StartCallXmppReceiver chatReceiver = new StartCallXmppReceiver();

	/**
	 * Filled in onCreate by dividing the NTP timestamp by 1000.0, so a value of 1500 becomes 1.5.
	 */
	private double initialTimestamp = 0.0;

	private Button liveListButton = null;

	private boolean youtubeEnabled = false;

	private boolean isModerator = false;

	/** While true, onCreate skips the live chat setup. */
	private boolean skipSetup = true;

	/**
	 * Registered through LocalBroadcastManager in onCreate and sets the inherited
	 * firstAudioFrameArrived flag when the broadcast arrives.
	 */
	private class FirstAudioFrameReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			Log.TRACE(TAG, "onReceive action: " + intent.getAction());
			if (intent.getAction().equals("first_audio_playback_frame_arrived"))
			{
				Log.DEBUG(TAG, "First audio playback frame arrived");
				OncamLiveChat.this.firstAudioFrameArrived = true;
			}
		}
	}

	/**
	 * Forwards each dispatched payload string unchanged to processYoutubePayload.
	 */
	class YoutubePayloadListener implements PayloadDispatcher.Listener
	{
		@Override
		public void onPayload(String payload)
		{
			OncamLiveChat.this.processYoutubePayload(payload);
		}
	}

	class ForwardCallCheckedListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			// Only checking a button reacts, not unchecking it; the button is disabled at once so
			// it can't be toggled again while forwarding starts.
			if (isChecked)
			{
				button.setEnabled(false);
				// Acts only for the forwardcall button and only while the forward layout is not
				// yet visible.
				if (R.id.forwardcall == button.getId() && OncamLiveChat.this.forwardCallLayout.getVisibility() != View.VISIBLE)
				{
					Log.INFO(TAG, "Forward call button clicked");
					OncamLiveChat.this.showChatControls();
					// The firstForwardCall preference defaults to true, so a user with no stored
					// value sees the first-use dialog; everyone else gets forwarding enabled
					// directly.
					if (OncamLiveChat.this.preferences.getBoolean("firstForwardCall", true))
					{
						OncamLiveChat.this.showFirstForwardCallDialog();
					}
					else
					{
						OncamLiveChat.this.enableForwardCall();
					}
				}
			}
		}
	}

	private String conversationText = "";

	private String groupRecordingId = "";

	/**
	 * Set to 10000 ms in the constructor and final afterwards.
	 */
	private final long retryIntervalMs;

	private final long reconnectIntervalMs;

	private boolean isRetrying;

	CountDownTimer recordingTimer;

	CountdownTask countdownTask;

	private boolean timerStarted;

	/**
	 * Created in the constructor with no arguments, so it posts to the looper of the thread that
	 * constructs the activity.
	 */
	private Handler uiHandler;

	private String pendingRoomJid;

	public OncamLiveChat()
	{
		retryIntervalMs = 10000L;
		reconnectIntervalMs = 10000L;
		isRetrying = false;
		recordingTimer = null;
		countdownTask = null;
		timerStarted = false;
		uiHandler = new Handler();
		pendingRoomJid = null;
	}

	public HeartLayout getHeartLayout()
	{
		return heartLayout;
	}

	public CustomTextDrawView getTextDrawView()
	{
		return textDrawView;
	}

	public RelativeLayout getVideoContainer()
	{
		return videoContainer;
	}

	public RelativeLayout getLiveChatLayout()
	{
		return rootLayout;
	}

	public YoutubeSearchController getYoutubeChatView()
	{
		return youtubeOverlay;
	}

	public YoutubeManager getYoutubeManager()
	{
		return youtubeManager;
	}

	/**
	 * Answers from the youtubeEnabled flag; the groupCall field is not read here.
	 */
	public boolean isGroupCall()
	{
		return this.youtubeEnabled;
	}

	public synchronized boolean isRunning()
	{
		return this.connectedFlag;
	}

	public synchronized void setRunning()
	{
		this.connectedFlag = true;
	}

	public boolean isChatPaused()
	{
		return this.audioPlaybackFlag;
	}

	public void setChatPaused(boolean paused)
	{
		this.audioPlaybackFlag = paused;
	}

	public String getChatRoomId()
	{
		return this.callerId;
	}

	public void setChatRoomId(String roomId)
	{
		this.callerId = roomId;
	}

	/**
	 * put never blocks on this unbounded queue, and the packet takes its place by priority.
	 */
	public void enqueuePending(PacketItem packet)
	{
		pendingMessages.put(packet);
	}

	/**
	 * Removes one queued element equal to the given packet; if none matches, the queue is left
	 * unchanged.
	 */
	public void removePendingPacket(Packet packet)
	{
		pendingMessages.remove(packet);
	}

	/**
	 * Removes at most the first item whose packet id equals id; a null id or an empty queue does
	 * nothing. The queue's iterator walks a snapshot, so removing inside the loop doesn't throw,
	 * and break ends the scan.
	 */
	public void removePendingById(String id)
	{
		if (!pendingMessages.isEmpty() && id != null)
		{
			for (PacketItem packet : pendingMessages)
			{
				if (packet.getPacketId().equals(id))
				{
					pendingMessages.remove(packet);
					break;
				}
			}
		}
	}

	public static OncamLiveChat getInstance()
	{
		return instance;
	}

	/**
	 * After this, getInstance returns null until another onCreate completes setup.
	 */
	public void release()
	{
		instance = null;
		this.chatController2 = null;
		this.giftFragment = null;
		this.cameraPlayback = null;
		this.videoCapture = null;
	}

	public boolean isPublicCall()
	{
		return this.isModerator;
	}

	/**
	 * Each item's conditions are rechecked on every pass: the activity isn't finishing, the item
	 * is still STATE_NEW and the connection is connected and authenticated. Sent items stay
	 * queued, marked STATE_SENT, so later calls skip them; a send that throws leaves the item new
	 * for the next call.
	 */
	private void sendPendingPackets()
	{
		if (!pendingMessages.isEmpty())
		{
			for (PacketItem packet : pendingMessages)
			{
				if (!this.isFinishing() && (PacketItem.STATE_NEW.equals(packet.getState())) && (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()))
				{
					try
					{
						OncamXmppConnection.getInstance().getConnection().sendPacket(packet.getPacket());
						packet.setState(PacketItem.STATE_SENT);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns the head by priority without removing it, or null when the queue is empty.
	 */
	public PacketItem peekPendingPacket()
	{
		return pendingMessages.peek();
	}

	private synchronized void clearRunning()
	{
		this.connectedFlag = false;
	}

	public boolean isInBackground()
	{
		return isInBackground;
	}

	/**
	 * true means the connection came back: the views are re-enabled and both loss icons hidden,
	 * but only if one of the icons is showing. false passes false to toggleUIAccToXmppCon for the
	 * same view ids without checking the icons. Direct calls touch the non-group icon plus the
	 * chat dialog's input and send views; other calls touch the overlay edit text and the group
	 * icon.
	 */
	public void updateNetworkLossUi(boolean status)
	{
		if (status)
		{
			// Skips the restore when neither icon is visible, so a repeated RoomJoined broadcast
			// changes nothing.
			if ((groupNetworkLossIcon1.getVisibility() == View.VISIBLE) || (groupNetworkLossIcon2.getVisibility() == View.VISIBLE))
			{
				if (isDirectCall())
				{
					UiUtils.toggleUIAccToXmppCon(this, true, true, R.id.non_group_nw_loss_icon);
					// chatFragment is dereferenced here, so it must be set before a direct call's
					// connection state changes.
					UiUtils.toggleUIAccToXmppCon(chatFragment.getDialog(), true, false, R.id.v4_oncam_conversation_input_text, R.id.v4_oncam_conversation_input_send);
				}
				else
				{
					UiUtils.toggleUIAccToXmppCon(this, true, true, R.id.editTextOverlay, R.id.group_nw_loss_icon);
				}

				groupNetworkLossIcon1.setVisibility(View.GONE);
				groupNetworkLossIcon2.setVisibility(View.GONE);
			}
		}
		else
		{
			if (isDirectCall())
			{
				UiUtils.toggleUIAccToXmppCon(this, false, true, R.id.non_group_nw_loss_icon);
				UiUtils.toggleUIAccToXmppCon(chatFragment.getDialog(), false, false, R.id.v4_oncam_conversation_input_text, R.id.v4_oncam_conversation_input_send);
			}
			else
			{
				UiUtils.toggleUIAccToXmppCon(this, false, true, R.id.editTextOverlay, R.id.group_nw_loss_icon);
			}
		}
	}

	public ChatBarFragment getChatFragment()
	{
		return chatFragment;
	}

	public Button getLiveListButton()
	{
		return liveListButton;
	}

	/** Passes the room members that are not yet in the room's user list to the invite controller. */
	private void refreshInvitableUsers()
	{
		ArrayList<RoomMemberInfo> roomMemberInfos = OncamXmppConnection.getInstance().getRoomMemberInfos();
		Set<UserInfo> set = new HashSet<UserInfo>();
		for (int index = 0; index < roomMemberInfos.size(); index++)
		{
			RoomMemberInfo info = roomMemberInfos.get(index);
			try
			{
				// A member whose jid isn't numeric makes parseInt throw and is logged and skipped;
				// jid "42" becomes user 42.
				int memberId = Integer.parseInt(info.jid);
				// Leaves out the signed-in user.
				if (memberId != OncamApplication.getInstance().getSession().getUserId())
				{
					// First and last name joined by a space serve as both name arguments, with
					// url1 as the picture.
					set.add(new UserInfo(memberId, info.firstname + " " + info.lastname, info.firstname + " " + info.lastname, info.url1));
				}
			}
			catch (Exception e)
			{
				CommonUtils.printStackTrace(e);
			}
		}
		// Removes users already in the room's user list; this matches through UserInfo equality,
		// since the two sets come from different sources.
		if (roomInfo != null)
		{
			Iterator<UserInfo> iterator = roomInfo.userlist.iterator();
			while (iterator.hasNext())
			{
				set.remove(iterator.next());
			}
		}
		ArrayList<UserInfo> list = new ArrayList<UserInfo>();
		if (set != null && !set.isEmpty())
		{
			list.addAll(set);
		}
		// An empty list is passed when no member parsed or every member is already in the room.
		controller.setInvitableUsers(list);
	}

	/**
	 * Conditions are tried in order (TimerResponse 6, msg ConnectionLost, msg RoomJoined,
	 * ping_response success), and only the first match runs; a null intent is ignored.
	 */
	public void handleReconnectIntent(Intent intent)
	{
		if (intent != null)
		{
			UiUtils.logLn("RTM: ReConnectBroadcastReceiver : onReceive called : " + intent);
			intent.getIntExtra("RequestCode", -1);
			int timerResponse = intent.getIntExtra("TimerResponse", -1);
			String message = intent.getStringExtra("msg");
			String pingResponse = intent.getStringExtra("ping_response");
			// For the host, this rejoins through joinCall and then requests call info; other users
			// only request call info, and only while backgroundView is absent or hidden.
			if (timerResponse == 6)
			{
				UiUtils.logLn("RTM: ReConnectBroadcastReceiver : reJoinTextChatRoomAndReRegisterPubsub : rejoing...");
				if (!isFinishing())
				{
					if (isHostCall())
					{
						rejoinChatRoom();
						requestCallInfo();
					}
					else if (backgroundView == null || backgroundView.getVisibility() != View.VISIBLE)
					{
						requestCallInfo();
					}
				}
			}
			else if (message != null && message.equalsIgnoreCase("ConnectionLost"))
			{
				updateNetworkLossUi(false);
				// On connection loss, when isPublicCall is true, an active YouTube publish is
				// stopped for the current user; each object in the chain is null-checked first.
				if (isPublicCall() && youtubeManager != null && youtubeManager.getPublisher() != null && youtubeManager.getPublisher().isPublishing())
				{
					youtubeManager.stopPublishing(CommonUtils.getCurrentUserId());
				}
			}
			else if (message != null && message.equalsIgnoreCase("RoomJoined"))
			{
				updateNetworkLossUi(true);
			}
			else if (pingResponse != null && pingResponse.equals("success") && !isFinishing())
			{
				// A successful ping requests a call update under the same host and background rule
				// as the rejoin branch.
				if (isHostCall())
				{
					requestCallUpdate();
				}
				else if (backgroundView == null || backgroundView.getVisibility() != View.VISIBLE)
				{
					requestCallUpdate();
				}
			}
		}
	}

	private void rejoinChatRoom()
	{
		// Uses the current callId, which stays "-1" until it is assigned.
		joinCall(callId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (skipSetup)
		{
			return;
		}

		registerReceiver(this.autoJoinReceiver, new IntentFilter("LIVE_CALL_AUTO_JOIN"));

		registerReceiver(this.chatReceiver, new IntentFilter("StartCallXmpp"));

		/** Mark activity as running live chat. */
		OncamApplication.getInstance().setIsInOncamLiveCall(true);

		/** Null out any pending collage image URL. */
		OncamApplication.getInstance().setCollageImageURL(null);

		boolean selectedfav_call = getIntent().getBooleanExtra("public_selectedfavorite_call", false);

		int hostUserId = getIntent().getIntExtra("host_userId", -1);

		// Only the host reads the call-type extras. A call counts as direct when none of the
		// public, preexisting group, all-favorite or selected-favorite flags is set.
		if (hostUserId == CommonUtils.getCurrentUserIdInt())
		{
			boolean publicCall = getIntent().getBooleanExtra("is_public_call", false);

			boolean hostAllFavCall = getIntent().getBooleanExtra("preexisting_group_call", false);

			boolean publicAllFav_call = getIntent().getBooleanExtra("public_allfavorite_call", false);

			if (!publicCall && !hostAllFavCall && !publicAllFav_call && !selectedfav_call)
			{
				// direct call made by the host
				OncamApplication.getInstance().setLiveCallType(2001);
				/** Store the PEER ID */
				int[] peersUserIdArray = this.getIntent().getExtras().getIntArray("userids");
				// The first entry of the userids extra becomes the peer, so this extra must be
				// present and non-empty for a host's direct call.
				OncamApplication.getInstance().setPeerId(peersUserIdArray[0]);
			}
		}
		Log.INFO(TAG, "");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// force_portrait locks portrait. Otherwise, joining a call with cameraFlag set leaves the
		// orientation unspecified, and every other case locks landscape.
		this.forcePortrait = getIntent().getBooleanExtra("force_portrait", false);
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: forcePortrait: " + forcePortrait);
		if (forcePortrait)
		{
			UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: forcePortrait(if): SCREEN_ORIENTATION_PORTRAIT");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			if (getIntent().getBooleanExtra("isJoiningCall", false) && cameraFlag)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: forcePortrait(if): SCREEN_ORIENTATION_LANDSCAPE");
		}

		ViewEvents.resetShared();
		SharePreviewPlayerView.resetShared();
		LayoutHelper.resetShared();

		setContentView(R.layout.livechat);

		// The static instance is published after the layout is inflated and before any view is
		// looked up.
		instance = this;

		textDrawView = (CustomTextDrawView) findViewById(R.id.videos_text_base);
		// The host gets a non-inverted ripple and, for a selected-favorite call, starts that call
		// at once; everyone else gets the inverted ripple.
		if (hostUserId == CommonUtils.getCurrentUserIdInt())
		{
			textDrawView.getRippleBackground().setInverse(false);
			if (selectedfav_call)
			{
				startFavoriteCall();
			}
		}
		else
		{
			textDrawView.getRippleBackground().setInverse(true);
		}

		OncamApplication application = (OncamApplication) this.getApplication();
		application.registerNativeLayerEventListener(0, this);

		/* binding the view with controller */
		ControlsManager.getInstance().attachContainer(findViewById(R.id.addVideoContainer));

		// Hardware volume keys then control the voice call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Copies the system stream volume onto the music stream; flags 0 means no volume UI is
		// shown.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM), 0);

		initialTimestamp = OncamApplication.getInstance().getNtpTimestamp() / 1000.0;

		// Register the intent regarding the received audio playback frame from AudioTrack
		LocalBroadcastManager.getInstance(this).registerReceiver(firstAudioFrameReceiver, new IntentFilter("first_audio_playback_frame_arrived"));

		// One receiver instance handles four actions, so its onReceive must tell them apart by
		// action.
		registerReceiver(conversationReceiver, new IntentFilter("conversation"));
		registerReceiver(conversationReceiver, new IntentFilter("FetchedRoomMemberList"));
		registerReceiver(conversationReceiver, new IntentFilter("recordingEventReceived"));
		registerReceiver(conversationReceiver, new IntentFilter("YtPublisher"));
		registerReceiver(liveCallChatReceiver, new IntentFilter("chatRoomFilter"));

		chatComponents.setUnlockListener(new ComponentConstants.UnlockListener()
		{
			@Override
			public void onUnlocked()
			{
				Log.TRACE(TAG, "" + ComponentConstants.LOG_PREFIX);
				// Unfreezes the camera preview only when the activity isn't paused, a capture
				// object exists and the videos layout is visible.
				if (!OncamLiveChat.this.isActivityPaused && (null != OncamLiveChat.this.videoCapture) && OncamLiveChat.this.videosLayout.getVisibility() == View.VISIBLE)
				{
					Log.DEBUG(TAG, ComponentConstants.LOG_PREFIX + "Device was unlocked and there is a visible surface. Force calling surfaceCreated as an workaround for the known android OS internal bug");
					OncamLiveChat.this.videoCapture.unfreezeCameraPreview();
				}
				else
				{
					Log.DEBUG(TAG, ComponentConstants.LOG_PREFIX + "Ignore, no visible surface. surfaceCreated will be called automatically when visible");
				}
			}
		});
		// The unlock listener is set before attach(this), so it is in place as soon as the
		// components are attached.
		chatComponents.attach(this);

		/** Options for ImageLoader to load user profile picture ( eg, friends list ) */
		this.avatarDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).build();

		coachInviteLandscapeView = findViewById(R.id.coachInviteLandscapeRelativeLayout);

		coachYoutubeLandscapeView = findViewById(R.id.coachYoutubeLandscapeRelativeLayout);

		coachInvitePortraitView = findViewById(R.id.coachInvitePortraitRelativeLayout);

		coachYoutubePortraitView = findViewById(R.id.coachYoutubePortraitRelativeLayout);

		// The four coach views are looked up just above because updateCoachOverlay(true) runs
		// right after them.
		updateCoachOverlay(true);

		rootLayout = (RelativeLayout) findViewById(R.id.livechatlayout);

		avatarLayout = findViewById(R.id.avatar_layout);

		takeSnapButton = (TakeSnapButton) findViewById(R.id.recordCounter);

		// loadRoom runs only after rootLayout, avatarLayout and takeSnapButton are bound.
		loadRoom();

		// The incoming call, call end and call response receivers are registered only when the
		// application is not in its null state.
		if (!application.isAppNullState())
		{
			registerReceiver(this.liveVideoIncomingReceiver, new IntentFilter("livecall_incoming"));
			registerReceiver(this.liveVideoIncomingReceiver, new IntentFilter("livecall_end"));
			registerReceiver(this.callResponseReceiver, new IntentFilter("call_response"));
		}
	}

}
