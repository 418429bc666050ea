/*
 * Declares the activity behind a live call and chat screen. It listens for clicks, touches, bitmap
 * and result callbacks, landscape changes and GL errors. Three inner handlers feed its state: a
 * broadcast receiver sets firstAudioFrameArrived when the first audio playback frame is announced,
 * a pub/sub callback passes each payload string to processYoutubePayload, and a checkbox listener
 * starts the forward-call flow. The handlers share the activity's fields, such as preferences,
 * forwardCallLayout and the flag. The many fields start at sentinel values like -1, "-1", null or
 * false until the call and its views are set up.
 */
package com.ixlavio.global.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.support.v4.view.GestureDetectorCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.YoutubeVideoInfo;
import com.ixlavio.global.Youtube.ui.VideoThumbnailFragment;
import com.ixlavio.global.Youtube.ui.YoutubePlayerView;
import com.ixlavio.global.Youtube.ui.YoutubeSearchController;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.ui.controls.AudioOnlyUi;
import com.ixlavio.global.ui.controls.BottomBarView;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.controls.ChatListController;
import com.ixlavio.global.ui.controls.ControlsView;
import com.ixlavio.global.ui.controls.IncomingCallScreen;
import com.ixlavio.global.ui.controls.IncomingPrivateCallScreenLogic;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.v4.IncomingCallView;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.components.ComponentConstants;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.ui.v4.components.ShareLayout;
import com.ixlavio.global.ui.v4.components.SharePopupView;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.ui.v4.fragments.OncamGiftFragment;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.ui.v5.components.OptionsDialog;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.VideoTile;
import com.ixlavio.global.util.xmpp.PacketItem;
import com.ixlavio.global.video.BaseCameraPlayback;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import org.lucasr.twowayview.TwoWayView;

import tyrantgit.widget.HeartLayout;

public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener,
        BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {

	/**
	 * Inner, non-static receiver, so it writes straight to the owning activity's
	 * firstAudioFrameArrived field; it must be registered with a filter before it sees anything.
	 */
	private class FirstAudioFrameReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every received action is traced before the filter below, so a broadcast with any
			// other action still leaves a log line but changes nothing.
			Log.TRACE(TAG,"onReceive action: "+intent.getAction());
			// Only this exact action string sets the flag; any other action is ignored after the
			// trace.
			if (intent.getAction().equals("first_audio_playback_frame_arrived")) {
				Log.DEBUG(TAG,"First audio playback frame arrived");
				// The receiver only ever sets the flag to true and never clears it, so repeated
				// broadcasts leave it unchanged.
				firstAudioFrameArrived = true;
			}	
		}
	}

	/**
	 * Adapter from PubSubHelper's callback interface to the activity; the payloadListener field
	 * holds the single instance handed out.
	 */
	class ChatMessageListener implements PubSubHelper.PayloadCallback {

		@Override
		public void onPayload(String listener) {
	
			// The parameter named listener carries the payload text, which is forwarded unchanged
			// with no filtering or parsing here.
			processYoutubePayload(listener);
		
		}
	
	}

	/**
	 * Acts only when a button becomes checked; unchecking does nothing in this listener.
	 */
	class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				// The button is disabled before any other check, so the user cannot toggle it
				// again while the flow runs; this happens even for a button whose id is not
				// forwardcall.
				buttonView.setEnabled(false);
				// Of the buttons that can reach this listener, only the one with the forwardcall
				// id goes on to the flow below.
				if (com.ixlavio.global.R.id.forwardcall == buttonView.getId()){
					// If the forward-call layout is already visible, the flow is skipped, so a
					// second check cannot start it twice.
					if(forwardCallLayout.getVisibility() != View.VISIBLE){
						Log.INFO(TAG ,"Forward call button clicked");
						showChatControls();
						// The "firstForwardCall" preference defaults to true when absent, so with
						// no stored value the first-time dialog is shown; once it is stored as
						// false, enableForwardCall runs directly.
						if(preferences.getBoolean("firstForwardCall", true)){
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
	 * On any broadcast this receiver only writes a log line; it changes no call state.
	 */
	public class CallResponseBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	UiUtils.logLn("PG: callResponseBroadcastReceiver: onReceive: call established");
		 }
	}

    /**
     * These three user fields are public and static, so every instance and any other class share
     * one copy, and the values persist beyond a single activity instance.
     */
    public static String userDescription;
    public static String userDisplayName;
    public static int userId;
    /**
     * 10000 ms is 10 seconds; LONG_TIMEOUT_MS below is 60000 ms, or one minute.
     */
    public static final int TIMEOUT_MS = 10000;
    private static final int NO_VALUE = 0;
    private static final int MSG_NONE = 0;
    private static final int STATE_CREATED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    private static final int STATE_PREVIEW_SHOWN = 4;
    private static final int DELAY_SECONDS = 5;
    private static final int RETRY_DELAY_MS = 200;
    private static final int MAX_HIGH_DELAY_MS = 201;
    /**
     * Lower and upper bounds of a ratio range, 0.85 to 1.33 inclusive of whatever check uses them.
     */
    private static final double MIN_ASPECT_RATIO = 0.85;
    private static final double MAX_ASPECT_RATIO = 1.33;
    private static final float ALPHA_LOW = 0.25f;
    private static final float MAX_POPUP_SCALE = 1.f;
    private static final float MIN_POPUP_SCALE = 1.f;
    /**
     * These three hold R.dimen resource ids, not pixel sizes; they must be resolved through the
     * resources (for example getDimensionPixelSize) before use as lengths.
     */
    private static final int POPUP_WIDTH = com.ixlavio.global.R.dimen.dimen_170dp;
    private static final int DEFAULT_MARGIN_22DP = com.ixlavio.global.R.dimen.dimen_22dp;
    private static final int MARGIN_MEDIUM_DIMEN = com.ixlavio.global.R.dimen.dimen_22dp;
    /**
     * ARGB color: alpha byte 0xD8 (216 of 255, about 85% opaque) over black.
     */
    private static final int OVERLAY_COLOR = 0xD8000000;
    public static final int ANGLE_RIGHT = 90;
    private static final int DEFAULT_PLAYBACK_MODE = 1;
    private static final int MAX_GROUP_SIZE = 3;
    private static final int STATE_ENDED = 4;
    private static final int MAX_TILES = 6;
    public static final int SPEAKER_MODE = 2;
    /**
     * A static slot for an activity reference, shared by every instance of the class.
     */
    private static OncamLiveChat instance;
    public static final int LAYOUT_MODE_FIVE = 5;
    /**
     * 1000 ms, one second.
     */
    public static final int INTERVAL_MS = 1000;
    public static final long LONG_TIMEOUT_MS = 60000L;
    static final String TAG = OncamLiveChat.class.getSimpleName();
    /**
     * Static call id shared across instances; "-1" is the unset value, the same sentinel used by
     * callId, roomId and peerId.
     */
    public static String currentCallId = "-1";
    /**
     * Static, so an answered state set here holds across instances until something resets it.
     */
    private static boolean callAnswered = false;
    public Button chatButton;
    private OrientationManager audioStateNotifier;
    private String currentTitle;
    private VideoThumbnailFragment youtubeView;
    private ViewGroup contentContainer;
    private View coachInviteLandscapeView;
    private View coachYoutubeLandscapeView;
    private View coachInvitePortraitView;
    private View coachYoutubePortraitView;
    private RoomInfo roomInfo;
    private RelativeLayout rootLayout;
    private HeartLayout heartLayout;
    private HeartLayout heartLayoutSecondary;
    private HeartLayout heartLayout2;
    private Button dismissButton;
    private Button endCallButton;
    private View privateControlsView;
    private View bottomDividerView;
    private AlertDialog alertDialog;
    private AlertDialog connectionProblemDialog;
    private DisplayImageOptions avatarDisplayOptions;
    private boolean chatVisible;
    private BaseCameraPlayback cameraPlayback;
    private Thread workerThread;
    private int callMode;
    private String callDescription2;
    private CustomTextDrawView textDrawView;
    private RelativeLayout mainLayout2;
    private OncamPreferences preferences;
    private RelativeLayout recordButtonLayout;
    private ImageView photoPreviewImage;
    private Button cancelRecordingButton;
    private Button openShareButton;
    private Button closeShareButton;
    private SharePopupView sharePopup;
    private TextView callDescriptionText;
    private boolean sharePopupAnimating;
    private RelativeLayout chatPanelLayout;
    private View avatarLayout;
    private IncomingCallView callInfoView;
    private ChatBarFragment chatFragment;
    private AudioOnlyUi audioOnlyUi;
    private OncamGiftFragment giftFragment;
    private RelativeLayout giftContainer;
    private TakeSnapButton takeSnapButton;
    private GestureDetectorCompat gestureDetector;
    private YoutubeManager youtubeManager;
    private ImageView groupNetworkLossIcon;
    private ImageView groupNetworkLossIcon2;
    private UtilsCallback utilsCallback;
    private boolean callInProgress;
    private CountDownLatch collageLatch;
    private boolean chatInitialized = false;
    /**
     * 1000*60 evaluates to 60000 ms, one minute, the same number as LONG_TIMEOUT_MS.
     */
    private int reconnectTimeoutMs = 1000*60;
    /**
     * Obtained during field initialization, which runs in the constructor before onCreate, with
     * the key "_xmpp".
     */
    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
    private ComponentConstants chatComponents = new ComponentConstants();
    /**
     * These receivers are created with the activity, so the same objects are available for both
     * registration and unregistration.
     */
    private AutoJoinBroadCastReceiver autoJoinReceiver = new AutoJoinBroadCastReceiver();
    private LiveCallChatBroadCastReciever liveCallChatReceiver = new LiveCallChatBroadCastReciever();
    private FirstAudioFrameReceiver firstAudioFrameReceiver = new FirstAudioFrameReceiver();
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Collections.synchronizedMap locks each single call, such as get or put; iterating over its
     * keys or values still needs a manual synchronized block on the map.
     */
    private Map<String, YoutubeVideoInfo> youtubeItemsByVideoId = Collections.synchronizedMap(new HashMap<String, YoutubeVideoInfo>());
    /**
     * Empty string marks that no video id has been recorded yet.
     */
    private String lastVideoId = "";
    private List<Integer> trackIds = new ArrayList<>();
    private boolean layoutReady = false;
    private boolean layoutPending = false;
    CallActionReceiver callActionReceiver = new CallActionReceiver();
    /**
     * PriorityBlockingQueue is unbounded and thread-safe; items come out in PacketItem's natural
     * ordering, not in arrival order, and PacketItem must be Comparable or insertion throws.
     */
    private PriorityBlockingQueue<PacketItem> pendingMessages = new PriorityBlockingQueue<>();
    private boolean xmppConnected = false;
    private boolean chatEnabled = false;
    private boolean audioMuted = false;
    private boolean videoMuted = false;
    /**
     * -1 marks that no host user id is known; real ids are expected to be different.
     */
    private int hostUserId = -1;
    private boolean captureStarted = false;
    public BaseVideoCapture videoCapture = null;
    private int retryCount = 0;
    private int lastFrameId = 0;
    private boolean chatReady = false;
    private boolean firstAudioFrameArrived = false;
    private boolean liveCallEnded = false;
    private boolean recordingAllowed = false;
    private boolean recording = false;
    private String groupUploadId = "";
    private String oneToOneUploadId = "";
    public boolean isPpvCall = false;
    /**
     * -1 marks an unset duration, distinct from a zero-length call.
     */
    private int callDuration = -1;
    private String callDescription = "";
    public ChatMessageList userDirectory = null;
    private ControlsView controlsView = null;
    private YoutubePlayerView youtubePlayerView = null;
    /**
     * Plain ArrayList with no locking, so access from several threads needs outside coordination.
     */
    private List<Runnable> pendingRunnables = new ArrayList<>();
    private List<Integer> tileIds = new ArrayList<>();
    private List<VideoTile> videoTiles = new ArrayList<>();
    private int avatarTileCount = 0;
    private Settings settings = null;
    private BottomBarView bottomBarView = null;
    public boolean isLive = false;
    public ClientConnection clientConnection = null;
    public boolean isConnected = false;
    private boolean isConnecting = false;
    public boolean isBroadcasting = false;
    private boolean isSpeakerOn = false;
    private boolean isFrontCamera = false;
    private boolean isVideoPaused = false;
    private boolean isFullScreen = false;
    private boolean isChatOpen = false;
    private boolean isGiftOpen = false;
    private boolean isShareOpen = false;
    private boolean isDrawing = false;
    private boolean isSnapshotPending = false;
    private boolean isRecordingStarted = false;
    private boolean isLeaving = false;
    /**
     * Starts at 1; LAYOUT_MODE_FIVE above is another value this field can take.
     */
    public int layoutMode = 1;
    private boolean isRestarting = false;
    private boolean isFirstLaunch = true;
    private boolean isReconnecting = false;
    public boolean isHost = false;
    public boolean isGuest = false;
    private boolean isInvited = false;
    private IncomingCallScreen incomingCallScreen = null;
    private IncomingPrivateCallScreenLogic incomingPrivateCallScreenLogic = null;
    public ChatListController chatListController = null;
    public ChatController chatController = null;
    public CallControls callControls = null;
    private int selectedIndex = -1;
    private String roomId = "-1";
    public boolean isJoined = false;
    public String callId = "-1";
    private String peerId = "-1";
    private String peerName = null;
    /**
     * Starts at 1, counting the local user before any peer joins.
     */
    private int participantCount = 1;
    public boolean isMicEnabled = false;
    public boolean isCameraEnabled = false;
    public boolean isChatEnabled = false;
    public boolean isGiftEnabled = false;
    public boolean isShareEnabled = false;
    public boolean isSnapEnabled = false;
    private boolean isPortrait = false;
    private boolean isLandscape = false;
    private boolean isKeyboardShown = false;
    private boolean isDrawerOpen = false;
    /**
     * Stays null until assigned, so readers must check for null first.
     */
    private int[] tileIndexes = null;
    private boolean isCollageShown = false;
    private int collageCount = 0;
    public boolean isPaused = false;
    private boolean isStopped = false;
    public boolean isEnding = false;
    public int viewerCount = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int statusBarHeight = 0;
    /**
     * The four preview values use -1 as "not yet measured", which no real coordinate or size from
     * layout will produce.
     */
    private int previewX = -1;
    private int previewY = -1;
    private int previewWidth = -1;
    private int previewHeight = -1;
    private boolean previewMovable = true;
    private Point previewPosition = null;
    public RelativeLayout videoLayout = null;
    private View localVideoView = null;
    private View remoteVideoView = null;
    public RelativeLayout localVideoLayout = null;
    public RelativeLayout remoteVideoLayout = null;
    private FrameLayout localFrame = null;
    private RelativeLayout topBar = null;
    private RelativeLayout bottomBar = null;
    private FrameLayout collageFrame = null;
    private RelativeLayout collageLayout = null;
    /**
     * Fixed at six slots, the same count as MAX_TILES; every element is null until a view is
     * stored in it.
     */
    private ImageView[] collageImages = new ImageView[6];
    private TextView[] collageNames = new TextView[6];
    public ShareLayout shareLayout = null;
    private RelativeLayout inviteLayout = null;
    private RelativeLayout coachLayout = null;
    public RelativeLayout forwardCallLayout = null;
    private ListView participantList = null;
    private TwoWayView viewerList = null;
    private RelativeLayout viewerLayout = null;
    private TextView titleText = null;
    private TextView subtitleText = null;
    private TextView viewerCountText = null;
    private LinearLayout buttonBar = null;
    private Button inviteButton = null;
    private Button coachButton = null;
    private Button leaveButton = null;
    private ImageView hostAvatar = null;
    private RelativeLayout hostLayout = null;
    private boolean chatScrollEnabled = true;
    private Point dragStart = null;
    private ListView chatList = null;
    private TextView chatTitle = null;
    private TextView chatEmptyText = null;
    private boolean autoScroll = true;
    private boolean keyboardVisible = false;
    private EditText chatInput = null;
    private LinearLayout chatInputLayout = null;
    private TextView hostNameText = null;
    private RoundedImageView hostImage = null;
    private TextView statusText = null;
    private ProgressBar progressBar = null;
    public TakeSnapButton snapButton = null;
    public Button sendButton = null;
    private TextView timerText = null;
    public Button switchCameraButton = null;
    private Button muteButton = null;
    private Button speakerButton = null;
    private Button videoButton = null;
    public Button giftButton = null;
    private Button shareButton = null;
    private Button inviteFriendsButton = null;
    private Button youtubeButton = null;
    private Button drawButton = null;
    private Button heartButton = null;
    private Button moreButton = null;
    private Button backButton = null;
    private Button menuButton = null;
    private Button reportButton = null;
    /**
     * The list reference is final, but its contents can still be added to and cleared.
     */
    private final List<ConversationMessage> conversationMessages = new ArrayList<ConversationMessage>();
    private CheckBox forwardCallCheckBox = null;
    public TextView countLabel = null;
    private Button closeButton = null;
    private TextView countdownText = null;
    private CountDownTimer countDownTimer = null;
    public Button likeButton = null;
    private Button micButton = null;
    private Button hangupButton = null;
    private Button settingsButton = null;
    private Button youtubeFlagButton = null;
    private OptionsDialog chatPanel = null;
    private boolean hasPendingCall = false;
    /**
     * Receiver objects again built at construction, ready for register and unregister calls to use
     * the same instances.
     */
    private LiveVideoIncomingBroadCastReciever liveVideoIncomingReceiver = new LiveVideoIncomingBroadCastReciever();
    private CallResponseBroadcastReceiver callResponseReceiver = new CallResponseBroadcastReceiver();
    private ConversationBroadCastReciever conversationReceiver = new ConversationBroadCastReciever();
    private StartCallResponseReceiver chatReceiver = new StartCallResponseReceiver();
    private double initialTimestamp = 0;
    private Button liveListButton = null;
    /**
     * Created with the activity; payloads reach the activity through payloadListener.
     */
    private PubSubHelper pubSubHelper = new PubSubHelper();
    public String pendingMessage = null;
    public String pendingSender = null;
	private boolean playbackActive = false;
	private boolean youtubeEnabled = false;
	private boolean isModerator = false;
    private ChatMessageListener payloadListener = new ChatMessageListener();
	private YoutubeSearchController youtubeAdapter = null;
	private  boolean hasConflictIntent = false;
	private  Intent conflictIntent = null;
	private boolean autoJoinPending = false;
	private Intent autoJoinIntent = null;
	private Intent answerIntent = null;
	/**
	 * Starts true, unlike isPaused, which starts false, so the two flags disagree until lifecycle
	 * code sets them.
	 */
	private boolean isActivityPaused2 = true;
	private boolean isCloseRequested = false;
	private boolean sidebarOpened = false;
}
