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

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.Toast;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.ChinaYoutubeSearchTask;
import com.ixlavio.global.Youtube.Item;
import com.ixlavio.global.Youtube.SearchCallback;
import com.ixlavio.global.Youtube.ThumbnailFactory;
import com.ixlavio.global.Youtube.YoutubeCallback;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.YoutubeSession;
import com.ixlavio.global.Youtube.YoutubeSync;
import com.ixlavio.global.Youtube.YoutubeVideoInfo;
import com.ixlavio.global.Youtube.ui.ThumbnailView;
import com.ixlavio.global.Youtube.ui.VideoThumbnailFragment;
import com.ixlavio.global.Youtube.ui.YoutubeFragment;
import com.ixlavio.global.Youtube.ui.YoutubePlayerView;
import com.ixlavio.global.Youtube.ui.YoutubeSearchController;
import com.ixlavio.global.Youtube.ui.YoutubeThumbnailState;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.OnetoOneCallRecording;
import com.ixlavio.global.model.PrivateRoomInfo;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.RoomMemberInfo;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.model.VideoRecording;
import com.ixlavio.global.network.WSFileManager;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.service.OncamBackgroundDropinService;
import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.ui.controls.AudioOnlyUi;
import com.ixlavio.global.ui.controls.BottomBarView;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.controls.ChatListController;
import com.ixlavio.global.ui.controls.ControlsManager;
import com.ixlavio.global.ui.controls.ControlsView;
import com.ixlavio.global.ui.controls.IncomingCallScreen;
import com.ixlavio.global.ui.controls.IncomingPrivateCallScreenLogic;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.v4.IncomingCallView;
import com.ixlavio.global.ui.v4.KeyboardVisibilityListener;
import com.ixlavio.global.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.components.ComponentConstants;
import com.ixlavio.global.ui.v4.components.LiveUserListAdapter;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.ui.v4.components.ShareLayout;
import com.ixlavio.global.ui.v4.components.SharePopupView;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.ui.v4.fragments.OncamGiftFragment;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.ui.v4.view.LayoutHelper;
import com.ixlavio.global.ui.v4.view.SharePreviewPlayerView;
import com.ixlavio.global.ui.v4.view.ViewEvents;
import com.ixlavio.global.ui.v5.components.OptionsDialog;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CollageUtils;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ConnectionDetector;
import com.ixlavio.global.util.CountryCodeDetector;
import com.ixlavio.global.util.DbExecutor;
import com.ixlavio.global.util.ImageUploadTask;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.NotificationItem;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.UploadManager;
import com.ixlavio.global.util.UploadResponse;
import com.ixlavio.global.util.VideoTile;
import com.ixlavio.global.util.xmpp.PacketItem;
import com.ixlavio.global.util.xmpp.XmppMessage;
import com.ixlavio.global.video.BaseCameraPlayback;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.VideoRenderFactory;
import com.ixlavio.global.video.v5.GLErrorListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import me.pushy.sdk.Pushy;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import tyrantgit.widget.HeartLayout;

public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener,
        BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener, OncamApplication.NativeEventListener, BottomBarView.Host {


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

    private Button groupLikeButton;

    private Button directLikeButton;

    private View groupControlsView;

    private View directControlsView;

    private AlertDialog alertDialog;

    private AlertDialog connectionProblemDialog;

    private DisplayImageOptions avatarDisplayOptions;

    private boolean chatVisible;

    private BaseCameraPlayback cameraPlayback;

    private Thread workerThread;

    private int recordTicks;

    private String callDescription;

    private CustomTextDrawView textDrawView;

    private RelativeLayout oneToOneTopBar;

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

    private ImageView nonGroupNetworkLossIcon;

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

    private String hostTopic = "";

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

	private  boolean hasConflictIntent = false;

	private  Intent conflictIntent = null;

	private boolean autoJoinPending = false;

	private Intent autoJoinIntent = null;

	private Intent answerIntent = null;

	private boolean isCloseRequested = false;

	private boolean sidebarOpened = false;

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
	/**
	 * The activity implements these listener interfaces itself, so it can register as its own
	 * listener, as onCreate does with registerNativeLayerEventListener(0, this).
	 */


	public static String lastRoomId;


	public static String lastRoomName;


	private static final int DEFAULT_DELAY_MS = 200;


	private AlertDialog groupReconnectDialog;


	private boolean reconnectPending = false;


	/**
	 * Read and written only through the synchronized isRunning, setRunning and clearRunning, so
	 * every thread sees one consistent value.
	 */
	private boolean connectedFlag = false;


	/**
	 * Exposed as the chat-paused state through isChatPaused and setChatPaused.
	 */
	private boolean audioPlaybackFlag = false;


	/**
	 * Checked in onCreate together with the isJoiningCall extra to choose an unspecified
	 * orientation instead of landscape.
	 */
	private boolean cameraFlag = false;


	private ChatController controller = null;


	private YoutubeSearchController youtubeOverlay = null;


	private boolean isActivityPaused = false;


	private boolean isInBackground = false;


	public int capturePreviewMode = 1;


	public boolean embeddedMode = false;


	public boolean followOverlayVisible = false;


	/**
	 * Serves as the chat room id for getChatRoomId and holds "-1" until setChatRoomId stores a
	 * value.
	 */
	private String callerId = "-1";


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


	/** While true, onCreate skips the live chat setup. */
	private boolean skipSetup = false;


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
	 * Answers from the youtubeEnabled flag.
	 */
	public boolean isYoutubeEnabled()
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
		this.yuvCallback = null;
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
			if ((groupNetworkLossIcon.getVisibility() == View.VISIBLE) || (nonGroupNetworkLossIcon.getVisibility() == View.VISIBLE))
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

				groupNetworkLossIcon.setVisibility(View.GONE);
				nonGroupNetworkLossIcon.setVisibility(View.GONE);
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
		chatController.setInvitableUsers(list);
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
				if (isPublicCall() && youtubeManager != null && youtubeManager.getPublisher() != null && youtubeManager.isPublishing())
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

		CommonUtils.registerAppReceiver(this, this.autoJoinReceiver, new IntentFilter("LIVE_CALL_AUTO_JOIN"));

		CommonUtils.registerAppReceiver(this, this.chatReceiver, new IntentFilter("StartCallXmpp"));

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
		ready = forcePortrait;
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
			CommonUtils.registerAppReceiver(this, this.liveVideoIncomingReceiver, new IntentFilter("livecall_incoming"));
			CommonUtils.registerAppReceiver(this, this.liveVideoIncomingReceiver, new IntentFilter("livecall_end"));
			CommonUtils.registerAppReceiver(this, this.liveVideoIncomingReceiver, new IntentFilter("livecall_accept"));
			registerReceiver(this.callResponseReceiver, new IntentFilter("call_response"));
		}
	}

	/*
	 * Runs the screen of a live call, hooking Android lifecycle callbacks, broadcast receivers and key
	 * events into call setup and teardown. Every lifecycle override does its call handling only while
	 * uiDisabled is false. Closing goes through closeCallUI or prepareToClose into
	 * releaseCallResources and then finish. releaseCallResources sends end-of-call requests and frees
	 * media, and its main body runs once because of isCallDestroyed. onDestroy runs the release path
	 * again and then starts at most one queued follow-up call intent. A background task builds a
	 * collage of participant pictures, shows it on the UI thread and uploads it.
	 */
	/**
	 * Listens to clicks, touches, bitmap and result callbacks, landscape changes and GL errors. Much
	 * of the state below is read by several lifecycle methods, so a flag changed in one place changes
	 * how later teardown behaves.
	 */


    private boolean ospSync = false;

    private boolean videoRendererMirrorX = false;

    private boolean callFlag = false;

    /**
     * When set, it is counted down once in releaseCallResources, after isCallDestroyed becomes
     * true. Anything waiting on it therefore resumes only after the call is marked destroyed.
     */
    private CountDownLatch endLatch;

    public RelativeLayout bottomLayout = null, rightLayout = null;

    public Button forwardButton = null;

    private boolean callAccepted = false;

    /**
     * Sticky: closeCallUI and prepareToClose only ever set it to true. releaseCallResources reads
     * it to choose which end-of-call requests and messages to send.
     */
    private boolean isSelfEnded = false;

    private boolean autoJoined = false;

    /**
     * Set when onResume finds that both users called each other at once. It stops the 1:1
     * end-of-call messages and keeps resetPeerCallState from running during release.
     */
    private boolean isAutoEndedByConflict = false;

    private OrientationManager orientationManager;

    private boolean audioOnlyForced = false;

    /**
     * onPause sets isActivityPaused to true and resets cameraSurfaceCreated. onResume clears
     * isActivityPaused again.
     */
    private boolean cameraSurfaceCreated = false;

    public AudioOnlyUi chatOverlay = null;

    /**
     * Incoming-call screen that is accepted, declined and released from onResume, onPause,
     * onBackPressed and releaseCallResources. The null checks before each use show it may be
     * absent.
     */
    private IncomingCallScreen activityResultHandler = null;

    private IncomingPrivateCallScreenLogic callEndedDialog = null;


    /**
     * These flag and intent pairs are launched from onDestroy in a fixed priority: auto-move
     * first, then conflict, then the pending call intent.
     */
    private boolean callAutoMoved = false;

    private Intent autoMoveIntent = null;

    private boolean hasPendingCallIntent;

    private Intent pendingCallIntent = null;

    public boolean isDisconnection = false;

    /**
     * Guards the main body of releaseCallResources so it runs only once. onDestroy also reads it
     * to tell the application whether the activity died before the call was released.
     */
    private boolean isCallDestroyed = false;

    /**
     * Passed as the call id when onDestroy re-offers a private call. callId itself is only used in
     * log lines here.
     */
    private String privateCallId = "-1";

    private  int lastOrientation = -1;


    private PubSubHelper chatterRenderer = new PubSubHelper();


    /**
     * Set at the start of onDestroy, before its own releaseCallResources call. That makes the
     * release skip clientConnection.destroy for a non-direct host call and send end messages for a
     * direct guest call.
     */
    private boolean appDestroy;


    // While set, the lifecycle callbacks below skip all call handling.
    private boolean uiDisabled = false;


    /**
     * Registered in onResume and unregistered in onPause. Errors from unregistering are swallowed.
     */
    LikeHeartHandler heartLikeReceiver = new LikeHeartHandler();


    /**
     * Needs the int array extra "userids". If the array is missing or empty the method returns at
     * once and builds no collage.
     */
    private void buildCollageImage() {
        final int userIds[] = getIntent().getExtras().getIntArray("userids");
        if (userIds == null || userIds.length == 0) {
            return;
        }

        // The query, image loads and file work run as a DbExecutor task, not on the calling
        // thread.
        DbExecutor.getInstance().execute(new DbExecutor.DbTask() {
            @Override
            public void run() {
                String[] userIdArray;
                // At most five ids are queried. For example, eight ids give capacity 5, so only
                // userIds[0] to userIds[4] are used.
                int capacity = (userIds.length > 5) ? 5 : userIds.length;
                userIdArray = new String[capacity];
                for (int i = 0; i < userIdArray.length; i++) {
                    userIdArray[i] = "" + userIds[i];
                }

                // Matches contacts in section "1" that belong to the current user and whose ids
                // are in the capped list. The order of results comes from the query, not from the
                // intent.
                List<UserContact> userContactList = CacheHelper.getInstance(OncamLiveChat.this)
                        .getUserContactDao().queryBuilder()
                        .where(UserContactDao.Properties.Section.eq("1"),
                                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance()
                                        .getSession().getUser().getUserId())),
                                UserContactDao.Properties.UserId.in(Arrays.asList(userIdArray))).list();

                List<String> urlList = new ArrayList<String>();
                String collageTitle = "";
                if(userContactList != null && ! userContactList.isEmpty()) {
                    for(UserContact u : userContactList) {
                        String firstName = u.getFirstName();

                        // Each name is added as "name, " only while the title stays at 50
                        // characters or fewer. For example, a 46-character title plus "Ann, "
                        // would be 51, so the trailing ", " is cut and "..." is added instead.
                        if(((collageTitle + firstName + ", ").length() > 50)) {
                            collageTitle = collageTitle.substring(0, (collageTitle.length() - 2));
                            collageTitle = collageTitle + "...";
                        }
                        else {
                            collageTitle = collageTitle + firstName + ", ";
                        }
                        // A contact with no picture URL still counts toward the title but adds no
                        // image.
                        String userPicUrl = u.getUrl1();
                        if(userPicUrl != null) {
                            urlList.add(userPicUrl);
                        }
                    }

                    // When no truncation happened, this removes the separator left after the last
                    // name.
                    if(collageTitle.endsWith(", ")) {
                        collageTitle = collageTitle.substring(0, (collageTitle.length() - 2));
                    }
                }
                textDrawView.setTitle(collageTitle);
                

                // The local user's own picture is always appended, so the list holds at least one
                // URL before loading starts.
                urlList.add(OncamApplication.getInstance().getSession()
                        .getUser().getProfilePictureUrl());

                if(! urlList.isEmpty()) {
                    UiUtils.logLn("PG: NO_OSP_LM: urlList: " + urlList );

                    int count = urlList.size();
                    // There is one latch count per URL. Each loader counts down whether or not its
                    // bitmap loaded, so await returns once every load has been attempted.
                    final CountDownLatch latch = new CountDownLatch(count);

                    // The map is keyed by the resized URL, so two identical URLs add only one
                    // bitmap to the collage.
                    final Map<String, Bitmap> bitmapHashMap = new HashMap<String, Bitmap>();
                    for(int i = 0; i < urlList.size(); i++) {
                        final String userPicUrl_128 = CommonUtils.get128URL(urlList.get(i));
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // loadImageSync blocks its worker thread. Loading in parallel
                                // threads lets the slowest image, not the sum of all of them,
                                // decide the wait.
                                Bitmap b = ImageLoader.getInstance().loadImageSync(userPicUrl_128, avatarDisplayOptions);
                                if (b != null) {
                                    UiUtils.logLn("PG: NO_OSP_LM: bitmap received for: " + userPicUrl_128);
                                    bitmapHashMap.put(userPicUrl_128, b);
                                }
                                latch.countDown();
                            }
                        });
                        t.start();
                    }
                    try {
                        // Blocks the DbExecutor thread until all loads finish. If interrupted, it
                        // goes on with whatever bitmaps are already in the map.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A collage is built only if at least one picture loaded.
                    if(! bitmapHashMap.isEmpty()) {

                        try {
                            final Bitmap collageBitmap = CollageUtils.createCollage(new ArrayList<Bitmap>(bitmapHashMap.values()));
                            // Drawing is posted to the UI thread and skipped if the activity is
                            // already finishing by then.
                            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(! OncamLiveChat.this.isFinishing()) {
                                        textDrawView.setCollage(getHostUserId(), collageBitmap);
                                    }
                                }
                            });

                            File photoDir = new File(CommonUtils.getImageFileDirPath());
                            if (!photoDir.exists()) {
                                photoDir.mkdirs();
                            }

                            // The file name combines the user id, a random UUID and the current
                            // time in milliseconds, so repeated builds do not overwrite each
                            // other.
                            final File file = new File(photoDir, CommonUtils.getCurrentUserId() + "_" + UUID.randomUUID().toString()
                                    + "_" + System.currentTimeMillis() + ".jpg");
                            FileOutputStream fOutputStream = new FileOutputStream(file);
                            collageBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOutputStream);
                            fOutputStream.close();

                            ImageUploadTask task = null;
                            task = ImageUploadTask.create(CommonUtils.getCurrentUserId(), file, new ImageUploadTask.Callback() {

                                @Override
                                public void onResult(String key, int event, Object result) {
                                    file.delete();
                                    if (event == ImageUploadTask.STATUS_FAILED) {

                                    } else if (event == ImageUploadTask.STATUS_COMPLETED) {
                                        if (result != null) {
                                            String fileUrl = "http://" + result.toString();
                                            UiUtils.logLn("PG: NO_OSP_LM: fileUrl: " + fileUrl);
                                            OncamApplication.getInstance().setCollageImageURL(fileUrl);
                                        }
                                    }
                                }
                            });

                            UploadManager.getInstance().enqueue(task);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


    @Override
    public void finish() {
        // super.finish runs first, and the resets below happen only when the UI is enabled. The
        // resets clear the static call id, stop the YouTube session and set camera facing back to
        // true.
        super.finish();
	if (!uiDisabled) { 
    	   currentCallId = "-1";
    	   YoutubeSession.getInstance().stop();
    	   UiUtils.setCameraFacing(true);
    	}
    }


    @Override
    protected void onResume()
    {
        super.onResume();
	if (!uiDisabled) { 
    	   // init runs before resume on every resume, so the manager is set up before it is
    	   // resumed.
    	   com.ixlavio.global.Youtube.ui.YoutubeManager.init(this);
    	   com.ixlavio.global.Youtube.ui.YoutubeManager.getInstance().resume();
    	   registerReceiver(heartLikeReceiver, new IntentFilter("live_chatroom_heart_like"));
    	   Log.INFO(TAG, "");

    	   if (((OncamApplication) getApplication()).isAppNullState()) {
    	        Log.ERROR(TAG, "app in null state");
    
    	       // Closes without marking the call self-ended. releaseCallResources then sends end
    	       // messages only in the app-destroy direct-guest case.
    	       closeCallUI(false);
    	    }
       	    else
               {
                isActivityPaused = false;
                if(videoCapture != null)
                {
                    videoCapture.resumeCameraPlaybackView();
                    Log.DEBUG(TAG, "resumed videoCaptureView");
                }
                // With the "auto_accept" intent extra set, a pending incoming screen or dialog is
                // accepted without user input.
                if (activityResultHandler != null && isAutoAccept()) {
                    activityResultHandler.acceptCall();
                }
                if (callEndedDialog != null && isAutoAccept()) {
                    callEndedDialog.accept();
                }
                if(controlsView != null)
                {
                    controlsView.resume();
                }
                if(callControls !=null)
                {
                    callControls.resume();
                }
                                
                // Both users are trying to initiate a call to each other and there is a preference for the other user.
                if(OncamApplication.getInstance().shouldTerminateThisCall(isHostCall() && isDirectCall()))
	        {
        	    // The conflict check receives true only for a direct call hosted by this user.
        	    // Setting the flag before closeCallUI makes the release skip the 1:1 end messages
        	    // and the peer-state reset.
        	    Log.WARNING(TAG, "Both users initiated outgoing call to each other at the same time, and the other user has the preference." );
                    isAutoEndedByConflict = true;
                    closeCallUI(false);
	        }
                
                // Registered on every resume and unregistered in onPause, so the tracker holds
                // this activity only while it is in the foreground.
                CallActivityTracker.getInstance().register(this);
                refreshVideoLayout();
                // The layout is refreshed now and again after 500 ms, so it is recomputed once
                // views have settled.
                scheduleVideoLayout(500L);
                // If the activity is already finishing, for example after closeCallUI above, the
                // heart receiver is dropped at once. Errors from a later second unregister are
                // swallowed.
                if(isFinishing()){
                try{
                unregisterReceiver(heartLikeReceiver);}catch (Exception e) {}
                }
           }
	}
    }

    
    @Override
    public void onBackPressed() {
	Log.INFO(TAG, "");
        if (!uiDisabled) { 
    	   // While an incoming-call overlay is shown, back declines the call and hides the
    	   // overlays instead of leaving the screen.
    	   if(followOverlayVisible) {  // call incoming
    	      if (activityResultHandler != null) {
    	         activityResultHandler.declineCall(false, true);
    	   	}
    	      if (callEndedDialog != null) {
                  callEndedDialog.rejectCall(false, true);
                }
                if (controlsView != null) {
                    controlsView.dismiss(true);
    	   	}
                if (chatOverlay != null) {
                    chatOverlay.setVisible(false);
                }
            }
            else if(forwardCallLayout.getVisibility() != View.VISIBLE) {
    	         // With the forward layout hidden, back goes to the call controls. The default
    	         // back action, finishing the activity, runs only while the forward layout is
    	         // visible.
    	         callControls.handleBackPressed();
    	    }
            else {
                super.onBackPressed();
            }
    	}
    }


    private void closeChatOverlay() {
        // Assumes activityResultHandler is non-null, and its caller checks this first. Clearing
        // the field and the overlay flag afterwards stops later lifecycle steps from touching the
        // released screen.
        activityResultHandler.declineCall(false, true);
        activityResultHandler.releaseResources();
        activityResultHandler = null;
        followOverlayVisible = false;
    }


    @Override
    protected void onStop()
    {
          super.onStop();
    }

    
    @Override
    public void onPause() {
        super.onPause();
        if (!uiDisabled) { 
    	   currentCallId = "-1";
    	   
     	   if (shareLayout != null) {      	      	
    	      EditText edtLiveStatusMsg = (EditText) shareLayout.findViewById(R.id.call_description);
    	      if (edtLiveStatusMsg != null) {
        	 UiUtils.hideSoftKeyboard(this, edtLiveStatusMsg);
    	      }
    	   }
    	   
    	   com.ixlavio.global.Youtube.ui.YoutubeManager.pause();
    	   
           Log.INFO(TAG, "");
           isActivityPaused = true;
           disableOrientationManager();
           if(videoCapture != null)
           {
               videoCapture.pauseCameraPlaybackView();
           }
           cameraSurfaceCreated = false;
           // recordTicks goes back to 1 on every pause.
           recordTicks = 1;
           // Pay-per-view incoming screens are kept open here and are closed later in
           // releaseCallResources.
           if ( activityResultHandler != null && ! isPpvCall ) {
               closeChatOverlay();
           }
           if ( callEndedDialog != null ) {
               // The second argument parses as !isFinishing() || (isSelfEnded && !isDisconnection
               // && !isAutoEndedByConflict && !autoJoined). A pause that is not finishing passes
               // true. A finishing self-ended call also passes true, unless it was a
               // disconnection, a conflict or an auto-join, which pass false.
               callEndedDialog.rejectCall(false, ! isFinishing() || isSelfEnded && ! isDisconnection && ! isAutoEndedByConflict && ! autoJoined );
               callEndedDialog.release();
               callEndedDialog = null;
               followOverlayVisible = false;
           }

           // If the activity is finishing (closed)
           if(isFinishing())
           {
               // When finishing, call resources are released here instead of waiting for
               // onDestroy. isCallDestroyed then limits the later release in onDestroy to its
               // unguarded first steps.
               Log.DEBUG(TAG, "Activity being destroyed, so closing client connection before OpenGL's onPause.");
               releaseCallResources();
           }

           if(videoCapture != null && (activityResultHandler == null || ! activityResultHandler.purchaseInProgress ))
           {
               Log.DEBUG(TAG, "paused videoCaptureView");
           }
           
    	   if (callControls != null) {
    	       callControls.pause();
    	   }
    	   if (heartLikeReceiver != null) { 
                // Matches the registration in onResume. An exception, for example from a receiver
                // that is already unregistered, is ignored.
                try{unregisterReceiver(heartLikeReceiver);}catch(Exception e){}
            }             
    	   CallActivityTracker.getInstance().unregister();
    	}    	
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!uiDisabled) {
            // Set before releaseCallResources below, which reads it to decide on connection
            // teardown and end messages.
            appDestroy = true;
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: onDestroy: isDestroyed: " + isCallDestroyed);
            // If no close path has released the call yet, the application records that the app was
            // killed during a call. Otherwise it clears that record.
            if (!isCallDestroyed) {
                OncamApplication.getInstance().setAppKilledDuringCall(true);
            } else {
                OncamApplication.getInstance().setAppKilledDuringCall(false);
            }
            if (controlsView != null) {
                controlsView.release();
                controlsView = null;
                followOverlayVisible = false;
            }
            ControlsManager.getInstance().clear();
            Log.INFO(TAG, "");
            try {
                unregisterReceiver(autoJoinReceiver);
            } catch (Exception e) {}
            try {
                unregisterReceiver(chatReceiver);
            } catch (Exception e) {}
            if (handler != null) {
                // Removes any queued messages with what 33 so they are not delivered to the
                // destroyed activity.
                handler.removeMessages(33);
            }
            try {
                unregisterReceiver(liveCallChatReceiver);
            } catch (Exception e) {
                Log.ERROR(TAG, "unregisterReceiver : mLiveCallChatBroadCastReciever : " + e.getMessage());
            }
            try {
                unregisterReceiver(liveVideoIncomingReceiver);
            } catch (Exception e) {
                Log.ERROR(TAG, "unregisterReceiver : liveVideoIncomingBroadCastReciever : " + e.getMessage());
            }
            try {
                unregisterReceiver(callResponseReceiver);
            } catch (Exception e) {}
            // Always safe to repeat. After a first run only the unguarded first steps run again.
            releaseCallResources();
            if (videoCapture != null) {
                videoCapture.destroy();
                Log.DEBUG(TAG, "destroyed videoCaptureView");
            }
            sendBroadcast(new Intent("ONE_TO_ONE_RECORING_HANDLER_UPLOAD"));
            // Re-offer the call that was still shown as incoming when the activity went away.
            if (callInfoView != null && callInfoView.getVisibility() == View.VISIBLE) {
                IncomingCallView.CallInfo callInfo = callInfoView.getCallInfo();
                if (callInfo != null) {
                    String liveCallId = callInfo.liveCallId;
                    String peerId = callInfo.peerId;
                    String userName = callInfo.userName;
                    String description = callInfo.description;
                    String pictureUrl = callInfo.pictureUrl;
                    boolean guestListFlag = callInfo.guestList;
                    boolean guestList = callInfo.guestList;
                    int phoneType = callInfo.phoneType;
                    String liveCallType = callInfo.liveCallType;
                    boolean accepted = callInfo.accepted;
                    boolean rejected = callInfo.rejected;
                    boolean expired = callInfo.expired;
                    boolean groupCall = callInfo.groupCall;
                    Context applicationContext = getApplicationContext();
                    // A call offer is re-opened only if it was never accepted, rejected or
                    // expired. The application context is used because this activity is going
                    // away.
                    if (!accepted && !rejected && !expired) {
                        if (groupCall) {
                            // A null live call id becomes "-1" for group calls. Private calls
                            // instead use this activity's privateCallId, not an id from the call
                            // info.
                            startGroupCall(applicationContext, liveCallId == null ? "-1" : liveCallId, userName, description,
                                    peerId, callInfo.groupId, false, guestList, phoneType, callInfo.streamId);
                        } else {
                            startPrivateCall(applicationContext, privateCallId, userName, description, peerId, false,
                                    guestList, false, callInfo.streamId);
                        }
                    }
                }
            }
            ((OncamApplication) getApplication()).unregisterNativeLayerEventListener(0);
            // Null when loadRoom returned early (no host_userId) before the controls were built.
            if (callControls != null) {
                callControls.release();
            }
            cleanUpCall();
            // Only one follow-up intent is started, in the order auto-move, then conflict, then
            // pending. Each flag is cleared before starting so it is not reused.
            if (callAutoMoved) {
                callAutoMoved = false;
                if (autoMoveIntent != null) {
                    UiUtils.logLn("PG: 3278: Call auto move detected so dropped previous call (" + callId
                            + ") and started new call (" + autoMoveIntent.getStringExtra("private_call_id") + ")");
                    startActivity(autoMoveIntent);
                }
            } else if (hasConflictIntent) {
                hasConflictIntent = false;
                if (conflictIntent != null) {
                    UiUtils.logLn("PG: 3278: Call conflict detected so dropped previous call (" + callId
                            + ") and started new call (" + conflictIntent.getStringExtra("private_call_id") + ")");
                    startActivity(conflictIntent);
                }
            } else if (hasPendingCallIntent) {
                hasPendingCallIntent = false;
                if (pendingCallIntent != null) {
                    startActivity(pendingCallIntent);
                }
            }
        }
    }


    private void releaseCallResources() {
        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: destroy: isDestroyed: " + isCallDestroyed);
        // Everything before the isCallDestroyed check runs on every call. It stops the timer,
        // unregisters the mute receiver and resets the global live call id, call type, peer id and
        // publisher id.
        stopCallTimer();
        WebRtcAudioRecord.unregisterMuteBroadcastReceiver();
        OncamApplication.getInstance().setOncamLiveCallId("-1");
        OncamApplication.getInstance().setLiveCallType(-1);
        OncamApplication.getInstance().setPeerId(-1);
        OncamXmppConnection.getInstance().setYtPublisherId(null);
        if (!isCallDestroyed) {
            if (giftFragment != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(giftFragment);
                transaction.commit();
            }
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            // The guarded block below runs only once per activity.
            Log.DEBUG(TAG, "destroy(); Disconnection? " + isDisconnection);
            if (activityResultHandler != null && isPpvCall) {
                if (!activityResultHandler.isDeclined()) {
                    activityResultHandler.declineCall(false, true);
                }
                activityResultHandler.releaseResources();
                activityResultHandler = null;
                followOverlayVisible = false;
            }
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: destroy: isSelfEnded: " + isSelfEnded);
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: destroy: isDisconnection: " + isDisconnection);
            updateCallState(true, false);
            // destroyReason is false only for a disconnection in a direct call or in a host call,
            // and true otherwise. For example, a direct call that dropped gives false, while a
            // host group call ended by the host gives true.
            boolean destroyReason;
            if (isDirectCall()) {
                if (isDisconnection) {
                    destroyReason = false;
                } else {
                    destroyReason = true;
                }
            } else if (isHostCall() && isDisconnection) {
                destroyReason = false;
            } else {
                destroyReason = true;
            }
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: destroy: OSP destroy reason: " + destroyReason);
            // For a non-direct host call the connection is kept when the activity itself is being
            // destroyed. Every other call type always destroys it.
            if (isHostCall() && !isDirectCall()) {
                if (!appDestroy) {
                    clientConnection.destroy(destroyReason);
                }
            } else {
                clientConnection.destroy(destroyReason);
            }
            if (chatController != null) {
                chatController.setActive(false);
                chatController.release();
            }
            // Decides who reports the end of the call. A public host that was not disconnected
            // sends both the request and the message, while a public guest sends only the request.
            // A group host that was not disconnected, or a guest who had accepted, sends both. A
            // 1:1 call sends both unless it was a disconnection, a conflict or an auto-join.
            if (isSelfEnded) {
                Log.DEBUG(TAG, "calling webservices/xmpps for end of call if not ending from disconnection");
                UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: destroy: isPublicCall: " + isPublicCall);
                if (isPublicCall) {
                    if (isHostCall()) {
                        if (!isDisconnection) {
                            Log.DEBUG(TAG, "host mode, end of public call");
                            sendEndCallRequest();
                            sendEndCallMessage();
                        }
                    } else {
                        sendEndCallRequest();
                    }
                } else if (!isDirectCall()) {
                    if (isHostCall()) {
                        if (!isDisconnection) {
                            Log.DEBUG(TAG, "host mode, end of private group call");
                            sendEndCallRequest();
                            sendEndCallMessage();
                        }
                    } else if (isGuest && callAccepted) {
                        Log.DEBUG(TAG,
                                "guest local user is leaving the private group call after he had already accepted it");
                        sendEndCallRequest();
                        sendEndCallMessage();
                    }
                } else if (!isDisconnection && !isAutoEndedByConflict && !autoJoined) {
                    Log.DEBUG(TAG, "end of 1:1 call");
                    sendEndCallRequest();
                    sendEndCallMessage();
                }
            } else {
                // When the call was not self-ended, end messages go out only if the activity is
                // being destroyed during a direct call in which the local user is not the host.
                if (appDestroy && isDirectCall() && !isHostCall()) {
                    sendEndCallRequest();
                    sendEndCallMessage();
                }
                Log.WARNING(TAG, "isSelfEnded boolean is false");
            }
            if (chatFragment != null) {
                chatFragment.release();
            }
            // Marked destroyed before the latch is counted down, so a waiting thread already sees
            // the flag set.
            isCallDestroyed = true;
            if (endLatch != null) {
                UiUtils.logLn("[SP][ANDROIDIV-3601] reset countdown");
                endLatch.countDown();
            }
            stopStatsTimer();
            stopReconnectTimer();
            stopHeartbeat();
            cancelAutoHideTimer();
            cancelInviteTimer();
            releaseAudio();
            dismissDialogs();
            releaseRenderers();
            releaseImageLoader();
            clearViews();
            disableOrientationManager();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            chatterRenderer.destroy();
            try {
                // In a conflict the peer call state is kept for the call that wins. Failures in
                // these application updates are ignored.
                if (isAutoEndedByConflict) {
                    Log.DEBUG(TAG, "auto-ended this call due to call conflict");
                } else {
                    OncamApplication.getInstance().resetPeerCallState();
                }
                OncamApplication.getInstance().setIsInOncamLiveCall(false);
                OncamApplication.getInstance().getSession().getUser().setIsHost(false);
            } catch (Exception e) {}
            try {
                unregisterReceiver(conversationReceiver);
            } catch (Exception e) {}
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(firstAudioFrameReceiver);
            } catch (Exception e) {}
            chatComponents.detach(this);
            if (chatOverlay != null) {
                chatOverlay.setVisible(false);
                chatOverlay.release();
                chatOverlay = null;
                followOverlayVisible = false;
            }
            // Call data is cleared only after every listener and overlay above has been detached.
            clearCallData();
            OncamXmppConnection.getInstance().callEndCallHistory();
        }
    }


    public void prepareToClose( boolean selfEnded )
    {
	   // Unlike closeCallUI, this method has no isCloseRequested guard and is not synchronized. A
	   // repeated call depends on isCallDestroyed to skip the second teardown.
	   if ( ! isCallDestroyed )
	   {
	      UiUtils.logLn("PG: NO_INCOMING: prepareToCloseCallUI: selfEnded: " + selfEnded);
	   }
	   if ( selfEnded )
	      isSelfEnded = true;
	   if ( videoCapture != null )
	   {
	      // The camera is released synchronously only when the capture is in chatter mode.
	      if ( videoCapture.isChatter() )
	      {
	         videoCapture.testSyncrounousReleaseCam();
	      }
	   }
	
	   try {
	      releaseCallResources(); 
	      finish();
	   }
	   catch(Exception e) {
	      
	      e.printStackTrace();
	    }
    }

    
    /**
     * this method will unregister receiver and will close the UI
     */
    public synchronized void closeCallUI( boolean selfEnded )
    {
        // The flag together with synchronized means only the first call, from any thread, releases
        // and finishes. A later call with selfEnded true is ignored.
        if ( !isCloseRequested )
        {
            isCloseRequested = true;
            Log.DEBUG( TAG, "closeCallUI(" + selfEnded + ")" );

            if ( selfEnded )
                isSelfEnded = true;
            if ( videoCapture != null )
            {
               // The camera is always released synchronously here, before the call resources are
               // freed.
               videoCapture.testSyncrounousReleaseCam();
            }

            releaseCallResources();
            finish();
        }
    }


    private boolean isAutoAccept(){
        // Defaults to false when the intent lacks the "auto_accept" extra.
        return getIntent().getBooleanExtra("auto_accept", false);
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The volume keys change the voice-call stream and show the system volume UI, and
        // returning true consumes them. Every other key returns false without calling
        // super.onKeyDown.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume
                        (
                                AudioManager.STREAM_VOICE_CALL,
                                AudioManager.ADJUST_RAISE,
                                AudioManager.FLAG_SHOW_UI
                        );
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume
                        (
                                AudioManager.STREAM_VOICE_CALL,
                                AudioManager.ADJUST_LOWER,
                                AudioManager.FLAG_SHOW_UI
                        );
                break;
            default:
                result = false;
        }
        return result;
    }

	/*
	 * Runs an in-call live chat screen: taps from a bottom toolbar and a matching top toolbar are sent
	 * to mic, camera, video, grid, sidebar, YouTube, follow and gift actions. Most of these taps are
	 * ignored while the forward-call layout is visible or media is playing. First-use dialogs stand in
	 * front of call forwarding and making a room public, and a preference flag makes each dialog show
	 * only once. When a one-to-one recording stops, locally or remotely, the recording file is checked
	 * by size and is then either reported over the XMPP connection or dropped from the database. A
	 * remote recording is timed, converted into a new file, acknowledged with its name and duration,
	 * and uploaded on a background thread.
	 */


	private String sessionId;

	private boolean disconnectingFlag = false;


	private boolean audioFrameReceived = false;


	private ChatListController chatControls;


	private List<VideoTile> chatEntries = new ArrayList<VideoTile>();


	private int messageIndex = 0;


	public boolean callPending = false;


	public RelativeLayout topLayout = null;

	private RelativeLayout followLayout = null;


	private ListView bottomBarList = null;

	private EditText searchEditText = null;

	private LinearLayout searchLayout = null;

	private TextView confirmFollowText = null;


	public Button cancelRecordButton = null;

	private Button gridButton = null;

	private Button incomingMuteButton = null;

	private Button incomingVideoButton = null;


	// Both volume keys adjust the voice-call stream with ADJUST_SAME, so the level stays as it is
	// while FLAG_SHOW_UI shows the volume panel. Returning true consumes the key, and every other
	// key returns false for default handling.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
						AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
						AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
				return true;


		}

		return false;

	}


	// Reports the flag the sidebar branch of onClick sets.
	public boolean isSidebarOpened(){
		return sidebarOpened;
	}


	// One handler serves both toolbars, because the bottom ids and their "yttop_" copies share a
	// case. Almost every case first requires the forward-call layout to be hidden, and many also
	// require that no media is playing, so taps made during those states do nothing.
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.userlistgroupcallbutton:
			case R.id.inviteleftbtn:
			case R.id.yttop_inviteleftbtn:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					Log.INFO(TAG, "button to show invite layout clicked");
					// While media plays the invite view is not shown, but the search text below is
					// still cleared.
					if (!isMediaPlaying()) {
						bottomBarView.showInvite();

					} else {
						Log.DEBUG(TAG, "an overlay layout is already opened");
					}


					if (searchLayout != null
							&& searchLayout.getVisibility() == View.VISIBLE) {
						searchEditText.setText("");
					}

				}

				break;

			case R.id.donebtn:
			case R.id.yttop_donebtn:
				UiUtils.logLn("PG: NO_INCOMING: onClick: yttop_donebtn");
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "Done button clicked");
						setChatPaused(true);
						prepareToClose(true);
						// The chat is paused and the activity prepared to close before the call is
						// ended, so teardown starts from a paused chat.
						callControls.endCall();
					}

				}
				break;
			case R.id.micbtn:
			case R.id.yttop_micbtn:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "mic button clicked");
						showChatControls();
						// The top and bottom toolbars each keep their own mute button, so the
						// current state is read from the tag of the button that was actually
						// tapped. The tag must already hold a Boolean, or the unboxing fails.
						if(view.getId() == R.id.yttop_micbtn){
							boolean state = !(Boolean) incomingMuteButton.getTag();
							setMicMuteState(state);
						}else{
							boolean state = !(Boolean) micButton.getTag();
							setMicMuteState(state);
						}
					}
				}
				break;
			case R.id.togglecamerabtn:
			case R.id.yttop_togglecamerabtn:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "toggle camera button clicked");
						showChatControls();
						switchCamera();
					}
				}
				break;
			case R.id.cancelrecordbtn:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					Log.INFO(TAG, "Cancel record button clicked");
					cancelRecordButton.setVisibility(View.INVISIBLE);
					// The cancel button is hidden before the request is sent, so it can't be
					// tapped twice.
					clientConnection.cancelGroupRecording("");
				}
				break;
			case R.id.sidebaricon:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						sidebarOpened = true;
						Log.INFO(TAG,
								"Sidebar or live users counter button clicked");
						showChatControls();
						// The sidebar state is taken from whether rightLayout is visible: a
						// visible layout means close it, a hidden one means open it.
						if(rightLayout.getVisibility() == View.VISIBLE)
							callControls.closeSidebar();
						else callControls.openSidebar();
					}
				}

				break;
			case R.id.publicoff:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					Log.INFO(TAG, "Public off button clicked");
					showChatControls();
					if (preferences.getBoolean("firstPrivatePublicSwitch",
							true))
						showFirstPublicSwitchDialog();
					else
						makeRoomPublic();
				}

				break;
			case R.id.flagleftbtn:
			case R.id.yttop_flag:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "Flag button clicked");
						showChatControls();
						if (chatPanel != null) {
							chatPanel.buildDialog().show();
						}
					}
				}
				break;
			case R.id.youtubeleftbtn:
			case R.id.yttop_youtubeleftbtn:

				// Unlike the other cases, this one doesn't check the forward-call layout here,
				// because showYoutubeSearch makes that check itself.
				showYoutubeSearch();

				if (searchLayout != null
						&& searchLayout.getVisibility() == View.VISIBLE) {
					searchEditText.setText("");
				}

				break;
			case R.id.youtubeclosebtn:
			case R.id.yttop_youtubeclosebtn:

				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "button to close youtube clicked");

						// While either network-loss icon is showing, the close is refused with a
						// toast, so the video is closed only when the request can reach the
						// server.
						if (groupNetworkLossIcon.getVisibility() == View.VISIBLE
								|| nonGroupNetworkLossIcon.getVisibility() == View.VISIBLE){
							Toast.makeText(OncamLiveChat.this,
									getString(R.string.no_internet_connection),
									Toast.LENGTH_SHORT).show();
						}else{
							// A non-moderator in a direct call closes the video under the caller
							// id, and everyone else closes it under the session id.
							if(isDirectCall() && !isModerator){
								youtubeManager.closeVideo(callerId);
							}else{
								youtubeManager.closeVideo(sessionId);
							}
							layoutVideosForYoutube();
							// Clearing the id and the title marks that no video is current
							// anymore.
							currentVideoId = null;
							setTitleText("");
						}

					}
				}
				break;
			case R.id.textchatbutton:
			case R.id.yttop_textchatbutton:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "Text chat button clicked");
						chatControls.show();
					}
				}
				break;
			case R.id.videoonoffbtn:
			case R.id.yttop_videoonoff:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "Flag button clicked");
						showChatControls();
						if(view.getId() == R.id.yttop_videoonoff){
							boolean state = !(Boolean) incomingVideoButton.getTag();
							setVideoOnOffState(state);
						}else{
							boolean state = !(Boolean) videoButton.getTag();
							setVideoOnOffState(state);
						}

					}
				}
				break;

			case R.id.searchtop:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "search top icon clicked");
						hideChatControls();
						searchLayout.setVisibility(View.VISIBLE);
						// The field is made focusable before requestFocus, and showSoftInput then
						// opens the keyboard on it.
						searchEditText.setFocusable(true);
						searchEditText.setFocusableInTouchMode(true);
						searchEditText.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(searchEditText, 0);
					}
				}
				break;


			case R.id.yttop_livelist:
				if(forwardCallLayout.getVisibility() != View.VISIBLE){
					if(!isMediaPlaying()){
						Log.INFO(TAG, "LiveList button clicked");
						showChatControls();
						final boolean state = !(Boolean) liveListButton.getTag();
						setLiveListState( state);
					}
				}
				break;

			case R.id.yttop_single_grid:

				if(forwardCallLayout.getVisibility() != View.VISIBLE){
					if(!isMediaPlaying()){
						Log.INFO(TAG, "toggle grid button clicked");
						showChatControls();
						// Flips the state stored in the grid button's tag. The second argument to
						// setGridState is true for this tapped case.
						final boolean state = !(Boolean) gridButton.getTag();
						setGridState( state, true);
					}
				}
				break;

			case R.id.giftButton:
				if(giftFragment!=null)
					giftFragment.showGifts();
				break;
			case R.id.followclosebtn:
				Log.INFO(TAG, "Close follow pop-up button clicked");
				hideFollowPopup();
				break;

			case R.id.confirmfollowTxt:
				Log.INFO(
						TAG,
						(((Boolean) confirmFollowText.getTag()) ? "Unfollow"
								: "Follow") + " button clicked");
				// The follow text's Boolean tag holds the current follow state. Its negation is
				// sent to updateFollowState together with the Integer kept in followLayout's tag.
				boolean state = !((Boolean) confirmFollowText.getTag());
				updateFollowButton(state);
				updateFollowState(state, (Integer) followLayout.getTag());
				break;
			default:
				break;
		}

	}


	// A non-moderator can't open the search while a video is current and only gets a toast.
	// Moderators skip that check. Network loss is then checked, then the forward-call layout, and
	// only when no media is playing is the search overlay shown during the call.
	private void showYoutubeSearch() {
		//there is already a video playing, shows the prompt
		if (youtubeManager!=null && youtubeManager.getCurrentVideo()!=null && !isModerator){
			Toast.makeText(OncamLiveChat.this, getString(R.string.another_video_is_already_playing), Toast.LENGTH_SHORT).show();
		}
		else{
			if (groupNetworkLossIcon.getVisibility() == View.VISIBLE
					|| nonGroupNetworkLossIcon.getVisibility() == View.VISIBLE){
				Toast.makeText(OncamLiveChat.this,
						getString(R.string.no_internet_connection),
						Toast.LENGTH_SHORT).show();
			}else{
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					Log.INFO(TAG, "button to show youtube layout clicked");

					if (!isMediaPlaying()) {
						youtubeOverlay.showDuringCall();
					} else {
						Log.DEBUG(TAG, "an overlay layout is already opened");
					}
				}
			}

		}
	}


	// Shown before the first forward. OK stores firstForwardCall as false, so later checks in
	// ForwardCallCheckListener go straight to enableForwardCall. Cancel, whether from the button
	// or by dismissing the dialog, enables and unchecks the checkbox so the user can try again.
	private void showFirstForwardCallDialog() {
		Log.INFO(TAG, "firstForwardCallDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder( this);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				forwardCallCheckBox.setEnabled(true);
				forwardCallCheckBox.setChecked(false);
			}
		});

		builder.setMessage(R.string.first_fwdcall_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								Log.INFO(TAG,
										"User clicked OK in the first forward call dialog");
								showChatControls();

								// commit() writes the flag synchronously, so it is already stored
								// before the forward starts.
								preferences
										.edit()
										.putBoolean(
												"firstForwardCall",
												false).commit();

								enableForwardCall();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								Log.INFO(TAG,
										"User clicked cancel in the first private to public dialog");
								showChatControls();
								forwardCallCheckBox.setEnabled(true);
								forwardCallCheckBox.setChecked(false);
							}
						});

		builder.create().show();

	}


	private void enableForwardCall() {
		Log.INFO(TAG, "");
		forwardCall();
	}


	// Same one-time pattern as the forward dialog, keyed by firstPrivatePublicSwitch. Cancel has
	// no checkbox to reset and only shows the chat controls again.
	private void showFirstPublicSwitchDialog() {
		Log.INFO(TAG, "");
		AlertDialog.Builder builder = new AlertDialog.Builder( this);
		builder.setMessage(R.string.first_publicswitch_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								Log.INFO(TAG,
										"User clicked OK in the first private to public dialog");
								showChatControls();

								preferences.edit()
										.putBoolean(
												"firstPrivatePublicSwitch",
												false).commit();

								makeRoomPublic();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								Log.INFO(TAG,
										"User clicked cancel in the first private to public dialog");
								showChatControls();
							}
						});

		builder.create().show();

	}


	public String currentVideoId = null;


	// chatInitialized is set only when the user list view exists. The bottom bar is then shown and
	// its username and last message are refreshed either way.
	public void hideUserList() {

		if (bottomBarList != null) {
			chatInitialized = true;
			bottomBarList.setVisibility(View.GONE);
		}

		showBottomBar(true);

		updateBottomBarUsername();
		updateLastMessage();

	}


	// Copies only width and height. The value passed as rightMargin is applied as the left margin,
	// and the other three margins are set to 0.
	private void copyLayoutParams(ViewGroup.LayoutParams fromLP,
								  int rightMargin, ViewGroup.MarginLayoutParams toLP) {
		toLP.width = fromLP.width;
		toLP.height = fromLP.height;
		toLP.setMargins(rightMargin, 0, 0, 0);
	}



	// Runs only while a recording key is set and audioFrameReceived is true. The flag is cleared
	// before stopping, so a repeated call does nothing.
	private void stopSelfRecording(){
		if(conversationText != null && !conversationText.equals("")){
			if(audioFrameReceived)
			{
				audioFrameReceived = false;
				takeSnapButton.setVisibility(View.GONE);
				setChatPanelVisible(true);
				UiUtils.logLn("PG: 2959: OncamLiveChat: stopSelfRecording");
				UiUtils.logLn("PM ONE-TO-ONE stopSelfRecording");
				// The check runs in the stop callback, after the recorder has released the file.
				// For example, a 600-byte file counts as failed: the failure is sent to the peer
				// and the database row is deleted. A 50000-byte file instead sends a stop for
				// conversationText to the peer.
				clientConnection.stopRecordingClient(new Runnable() {
					public void run() {
						// a local file of 1000 bytes or less means the recording failed, so it is dropped
						OnetoOneCallRecording lRecording = OncamApplication.getInstance().getSession().getDatabase().getOneToOneRecording(conversationText);
						File recordingFile = new File(CommonUtils.getVideoFileDirPath(), lRecording.getSelfLocalFile().getName());
						if (recordingFile.exists() && (recordingFile.length() > 1000)){
							OncamXmppConnection.getInstance().stopRecording(conversationText, getPeerUserId());
						}else{
							UiUtils.logLn("PM ONE-TO-ONE SelfRecording failed Due to file size : " + recordingFile.getName() + " : " + recordingFile.length());
							UiUtils.showRecordingMessage(OncamLiveChat.this, "ONE-TO-ONE SelfRecording failed Due to file size : " + recordingFile.getName() + " : " + recordingFile.length());
							OncamXmppConnection.getInstance().recordingfail(lRecording.getrId(), getPeerUserId());
							OncamApplication.getInstance().getSession().getDatabase().deleteOneToOneRecording(lRecording.getrId());
						}
						// The key is cleared in both branches, which marks the recording as
						// finished.
						conversationText = "";
						if (recordingTimer != null){
							recordingTimer.cancel();
							recordingTimer=null;
						}
					}
				});
			}
		}
	}


	// Same guard as stopSelfRecording, but it checks the remote side's local file. A file over
	// 1000 bytes sets the stored recording's status to 2 and updates the row. A smaller or missing
	// file reports the failure to the recording's user and deletes the row. If no row exists for
	// the key, only the cleanup runs.
	private void remoteRecordingStop(final String conversationId, final int userId){
		if(conversationText != null && !conversationText.equals("")){
			if(audioFrameReceived)
			{
				audioFrameReceived = false;

				UiUtils.logLn("PG: 2959: OncamLiveChat: remoteRecordingStop");
				UiUtils.logLn("PM ONE-TO-ONE remoteRecordingStop : " + conversationId + " : " + userId);
				clientConnection.stopRecordingClient(new Runnable() {
					@Override
					public void run() {

						// a local file of 1000 bytes or less means the recording failed, so it is dropped
						OnetoOneCallRecording lRecording = OncamApplication.getInstance().getSession().getDatabase().getOneToOneRecording(conversationText);
						if(lRecording != null) {

							File recordingFile = new File(CommonUtils.getVideoFileDirPath(), lRecording.getRemoteLocalFile().getName());

							if (recordingFile.exists() && (recordingFile.length() > 1000)) {
								lRecording.setrStatus(2);
								OncamApplication.getInstance().getSession().getDatabase().updateOneToOneRecording(lRecording);
							} else {
								UiUtils.logLn("PM ONE-TO-ONE remoteRecording failed Due to file size : " + recordingFile.getName() + " : " + recordingFile.length());
								UiUtils.showRecordingMessage(OncamLiveChat.this, "ONE-TO-ONE RemoteRecording failed Due to file size : " + recordingFile.getName() + " : " + recordingFile.length());
								OncamXmppConnection.getInstance().recordingfail(lRecording.getrId(), lRecording.getUserId());
								OncamApplication.getInstance().getSession().getDatabase().deleteOneToOneRecording(lRecording.getrId());
							}
						}
						conversationText = "";
						// Removes any pending messageHandler messages with what-code 35 once the stop
						// has finished.
						messageHandler.removeMessages(35);
					}
				});
			}
		}
	}


	// Opens the source with a MediaPlayer only to read its length in milliseconds. The source can
	// be a raw resource id (Integer), a path (String) or a File. For any other type no source is
	// set, prepare fails and 0 is returned. A null data also ends in the catch and gives 0.
	public static long getMediaDuration(Context context, Object data) {
		long duration = 0;
		MediaPlayer retriever = new MediaPlayer();
		try {
			if (data.getClass() == Integer.class) {
				AssetFileDescriptor afd = context.getResources()
						.openRawResourceFd((Integer) data);
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (data.getClass() == String.class) {
				retriever.setDataSource((String) data);
			} else if (data.getClass() == File.class) {
				retriever.setDataSource(((File) data).getAbsolutePath());
			}
			retriever.prepare();
			duration = retriever.getDuration();
		} catch (Exception ex) {
			// the duration stays 0 when the source cannot be prepared
		} finally {
			// The player is released in finally, so it is freed even when preparing fails.
			retriever.release();
		}
		return duration;
	}


	// Does nothing unless a file named after the recording id, such as "abc.mp4", exists in the
	// video directory.
	private void uploadRemoteVideo(final String recordingId, final String recorduser, final int type) {
		File videoDirectory = new File( CommonUtils.getVideoFileDirPath());

		final File videoFile = new File(videoDirectory, recordingId + ".mp4");
		UiUtils.logLn("PM ONE-TO-ONE Video : uploadRemoteFile : " + videoFile.getAbsolutePath());
		if(videoFile.exists())
		{
			AsyncTask<Object,Object,String> mProcessOnlineFileTask = new AsyncTask<Object,Object,String>() {
				// Measured on the UI thread in onPreExecute before the background work starts, and
				// read later in onProgressUpdate.
				long duration = 0;
				@Override
				protected String doInBackground(Object... params) {
					// Waits one second before any processing starts.
					try { Thread.sleep(1000);} catch (InterruptedException e) { e.printStackTrace();  }
					UiUtils.logLn("PM ONE-TO-ONE Video doInBackground");
					String newFileName = null;
					try {
						UiUtils.logLn("PM ONE-TO-ONE Video duration " + duration);
						// A random UUID gives a fresh ".mov" name, so each upload gets its own
						// file name.
						newFileName = UUID.randomUUID().toString()+".mov";
						File newFile = new File(videoDirectory, newFileName);
						UiUtils.logLn("PM ONE-TO-ONE Video publishProgress");
						// The new name is published before the conversion and upload, so the
						// acknowledgement with that name goes out on the UI thread while the
						// upload is still running.
						publishProgress(newFileName);
						UiUtils.logLn("PM ONE-TO-ONE Video publishProgress end");
						CommonUtils.converVideoToBase64(videoFile, newFile);
						UiUtils.logLn("PM ONE-TO-ONE Video Recorded video uploading");
						String uploadUrl = HTTPServiceAPI.URL + HTTPServiceAPI.UPLOAD_FILE;
						Map<String, Object> uploadParams = new HashMap<>();
						uploadParams.put("file", newFile);
						uploadParams.put("filename", newFileName);
						WSFileManager mWSFileManager = new WSFileManager();
						mWSFileManager.uploadFileSync(uploadUrl, uploadParams);
						UiUtils.logLn("PM ONE-TO-ONE Video Recorded video uploaded");
						// The converted file is deleted once the upload call returns. If an
						// exception is thrown, this line is skipped.
						newFile.delete();
					} catch (Exception e) {
						UiUtils.logLn("PM ONE-TO-ONE Video Recorded video Error : " + e.getMessage());
						OncamApplication.exceptionTrap(e);
						// A null result is the failure signal that onPostExecute checks.
						newFileName = null;
					}
					return newFileName;
				}
				@Override
				protected void onProgressUpdate(Object... result) {
					UiUtils.logLn("PM ONE-TO-ONE Video onProgressUpdate");
					if(result!=null && result.length>0) {
						String fileName = result[0]+"";
						if (fileName != null) {
							// Milliseconds become seconds for the acknowledgement. For example,
							// 12500 ms is sent as "12.5".
							float dInSec = duration / 1000f;
							UiUtils.logLn("PM ONE-TO-ONE Video : stopRecordingACK : " + recorduser + " : " + recordingId + " : "  + type + " : " + fileName + " : " + dInSec);
							OncamXmppConnection.getInstance().stopRecordingACK(recorduser, recordingId, type, fileName, dInSec + "");
						}
					}
				}
				@Override
				protected void onPreExecute() {
					UiUtils.logLn("PM ONE-TO-ONE Video onPreExecute");
					duration = getMediaDuration(OncamLiveChat.this,videoFile);
					UiUtils.logLn("PM ONE-TO-ONE Video onPreExecute " + duration);
				}
				@Override
				protected void onPostExecute(String newFileName) {
					UiUtils.logLn("PM ONE-TO-ONE Video onPostExecute");
					// Failure is reported with the recording id and type only when the background
					// step threw an exception. A successful upload sends nothing more here.
					if(newFileName == null) {
						UiUtils.logLn("PM ONE-TO-ONE Video : onPostExecute" + recordingId + " : " + type);
						OncamXmppConnection.getInstance().recordingfail(recordingId, type);
					}
				}
			};
			mProcessOnlineFileTask.execute();
		}
	}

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
	/**
	 * Activity for an active call. It is also the listener for clicks, touches, bitmaps, results,
	 * landscape changes and GL errors. setupGestureListeners, setupRootTouchListener and
	 * setupSearchViews all dereference layout fields, so those fields must be assigned before any of
	 * them is called.
	 */

    public RelativeLayout preloaderLayout = null;

    public boolean isCallReady = false;

    public boolean isPreexistingGroupCall = false;

    public boolean isCallStarted = false;

    public int windowWidth = 0;

    private int windowHeight = 0;

    private RelativeLayout contentLayout;

    private boolean horizontalSwipeAllowed = true;

    private Point screenSize = null;

    private String lastMessageText = "";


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
        messageHandler.removeMessages(35);
        messageHandler.sendEmptyMessageDelayed(35, 1000 * 10);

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
     * endRecord(false), and any exception from those calls is caught and printed.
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
                endRecord(false);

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
    private void reportInappropriate(int userId) {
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

	/*
	 * Turns incoming per-user layout metadata (LMMD) into on-screen video tiles for a live call, and
	 * keeps the local camera preview and call buttons in step with those tiles. onIncomingLmmdNv
	 * scales each entry from the sender's video frame to the screen, clamps it, and builds a VideoTile
	 * list. It places avatar name labels, hands the tiles to textDrawView and, only when the list
	 * differs from chatEntries, replaces it and calls updateTiles. onIncomingLmmd computes the local
	 * user's preview rectangle into four shared fields that showCameraPreview and the local tile read.
	 * updateTiles compares the new chatters with a snapshot of pendingMessageIds to find users who
	 * joined or left.
	 */
	/**
	 * A call activity that receives its own clicks, touches, bitmap and result callbacks, landscape
	 * changes and GL errors. Most layout state lives in the fields below and is rewritten by each LMMD
	 * update.
	 */


    /**
     * User ids of the tiles from the latest updateTiles pass. It is copied before being cleared,
     * so the old set can be diffed against the new one.
     */
    private List<Integer> pendingMessageIds = new ArrayList<>();

    private boolean audioPlaybackReady = false;

    private boolean previewFlag = false;

    public boolean chatFlag = false;

    private boolean layoutFlag = false;

    public boolean isCallToSelected = false;

    private int videosAreaWidth = 0;

    private int videosAreaHeight = 0;

    /**
     * lastEventId, lastOrientation, lastRequestedOrientation and previewMarginTop hold the local
     * preview's width, height, left margin and top margin in screen pixels. They are filled by
     * onIncomingLmmd and stay -1 until it first runs.
     */
    private int lastEventId = -1;

    private int lastRequestedOrientation = -1;

    private int previewMarginTop = -1;

    /**
     * Indexed by how many tiles without audio/video came before this one in the same LMMD list,
     * not by tile position.
     */
    private ImageView[] avatarTileImages = new ImageView[MAX_TILES];

    private TextView[] avatarTileLabels = new TextView[MAX_TILES];

    private Button cameraButton = null;


    /**
     * Does nothing if capturePreviewMode is already 3 or no camera surface exists. Otherwise it marks the
     * preview hidden and shrinks the capture view to the small size.
     */
    private void hideCameraPreview() {
        Log.INFO(TAG, "");
        if (capturePreviewMode == 3) {
            Log.DEBUG(TAG, "already hidden");
            return;
        } else if (cameraSurfaceCreated == false) {
            Log.DEBUG(TAG, "camera surface not created");
            return;
        }
        capturePreviewMode = 3;

        Log.DEBUG(TAG, "getting current params");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();
        params.width = 1;
        params.height = 1;

        // The earlier 1x1 values are overwritten here. With bottom-right gravity, right and bottom
        // margins of getFullWidth() and getFullHeight() shift the small view left and up by those
        // amounts.
        params.width = getSmallViewWidth();
        params.height = getSmallViewHeight();
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(0, 0, getFullWidth(), getFullHeight());

        Log.DEBUG(TAG, "video capture preview hidden");
        callControls.update();
    }


    /**
     * The checks run in order and each can end in a hide: no surface returns at once, full-screen
     * mode hides, a missing preview rectangle hides, and a stopped publisher hides. Only after all
     * of them pass is the preview placed.
     */
    private void showCameraPreview() {
        Log.INFO(TAG, "");
        if (cameraSurfaceCreated == false) {
            Log.DEBUG(TAG, "camera surface not created");
            return;
        }
        if (isFullScreen) {
            Log.DEBUG(TAG, "user is in full-screen view group draw mode");
            hideCameraPreview();
            return;
        }
        // Any field still at its -1 start value, or a zero size, counts as never having received
        // LMMD. A host returns here leaving the preview as it was; other users hide it.
        if (lastEventId <= 0 || lastOrientation <= 0
                || lastRequestedOrientation < 0 || previewMarginTop < 0) {
            Log.DEBUG(TAG, "never received incoming lmmd");
            if (isHostCall()) {
                return;
            }
            hideCameraPreview();
            return;
        }
        // Applies to non-host users only; a host keeps its preview regardless of clientConnection
        // metadata.
        if (isHostCall() == false &&
                clientConnection.metadataPresent() == false) {
            Log.DEBUG(TAG, "user stopped publishing");
            hideCameraPreview();
            return;
        }

        capturePreviewMode = STATE_PREVIEW_SHOWN;

        Log.DEBUG(TAG, "getting current params");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();

        params.width = getSmallViewWidth();
        params.height = getSmallViewHeight();
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        // Both margins end up 0, so the small preview sits flush in the bottom-right corner. The
        // getFull values read here are discarded.
        int movedToTop = getFullWidth();
        int movedToLeft = getFullHeight();
        movedToTop = 0;
        movedToLeft = 0;
        params.setMargins(0, 0, movedToTop, movedToLeft);

        Log.DEBUG(TAG, "width: " + lastEventId +
                ", height: " + lastOrientation +
                ", marginLeft: " + lastRequestedOrientation +
                ", marginTop: " + previewMarginTop);

        callControls.update();
        refreshVideoLayout();


        // The layout is refreshed immediately and then once more 500 ms later.
        scheduleVideoLayout(500L);
    }


    /**
     * Changes params.width so width/height matches aspectRatio, keeping the height, and shifts
     * margin by half the width change. Example: 400x300 with aspectRatio 16/9 gives ratio 1.333,
     * scale 0.75 and width 533. The offset is (400-533)/2 = -66, so a margin of 100 returns 34.
     * params is modified in place.
     */
    private int centerMargin(ViewGroup.MarginLayoutParams params, int margin, double aspectRatio) {
        int oldWidth = params.width;
        int oldHeight = params.height;

        Log.TRACE(TAG, "initial size:" + oldWidth + "x" + oldHeight + ",initial margin:" + margin);

        double paramRatio = (double) params.width
                / (double) params.height;
        double scale = paramRatio / aspectRatio;
        params.width = (int) (params.width / scale);

        int marginOffset = (oldWidth - params.width) / 2;

        margin += marginOffset;
        Log.TRACE(TAG, "output size:" + params.width + "x" + params.height + ",output margin:" + margin);
        return margin;
    }


    /**
     * Set only after updateStreamPoints returns without throwing. A failed award is therefore
     * tried again on a later updateTiles pass.
     */
    private boolean hasJoinPointsAwarded;


    /**
     * Expects userDirectory, youtubeManager, videoCapture and the call buttons to be set up, since
     * none of them is null-checked. It recomputes button visibility, rebuilds pendingMessageIds,
     * positions each tile in youtubeManager, and can trigger a YouTube relayout.
     */
    private void updateTiles(List<VideoTile> tileList) {
        Log.DEBUG(TAG, "previous number of tiles: " + messageIndex + ", new number of tiles: " + tileList.size());

        UserInfo localTileUser = userDirectory.getUserInfo(OncamApplication
                .getInstance().getSession().getUserId());
        // The camera and video buttons show for a host, or for a local user that userDirectory
        // reports as publishing.
        if (isHostCall() || localTileUser != null && localTileUser.getIsPublishing()) {
            cameraButton.setVisibility(View.VISIBLE);
            videoButton.setVisibility(View.VISIBLE);
        } else {
            cameraButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
        }
        // In a call that is neither host nor direct this hides everything again, so the branch
        // above matters only for host and direct calls. The tile loop below can re-show the
        // buttons for the local chatter.
        if (!isHostCall() && !isDirectCall()) {

            youtubeButton.setVisibility(View.GONE);
            incomingVideoButton.setVisibility(View.GONE);

            cameraButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
        }

        // The snapshot is taken before clear() so that newcomers (host affiliation) and leavers
        // (youtubeManager.j) can be found against it.
        List<Integer> previousChatters =
                new ArrayList<Integer>(pendingMessageIds);
        Log.DEBUG(TAG, "previous chatters:");
        for (int userId : previousChatters) {
            Log.DEBUG(TAG, userId + ",");
        }
        pendingMessageIds.clear();

        int currentUserId = OncamApplication.getInstance().getSession().getUserId();

        // A non-host whose id appears in no tile stops being a chatter: capture chatter mode is
        // turned off, the mic is muted, and both mute buttons are hidden.
        if (!isHostCall()) {
            boolean found = false;
            for (int i = 0; i < tileList.size(); i++) {
                VideoTile t = tileList.get(i);
                final UserInfo tileUser = t.getUserInfo();
                if (tileUser == null) {
                    continue;
                }
                if (tileUser.getUserId() == CommonUtils.getCurrentUserIdInt()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                videoCapture.setChatter(false);
                CommonUtils.setMicMuteState(OncamLiveChat.this, true);
                muteButton.setVisibility(View.GONE);
                incomingMuteButton.setVisibility(View.GONE);
            }

        }

        for (int i = 0; i < tileList.size(); i++) {

            VideoTile t = tileList.get(i);
            final UserInfo tileUser = t.getUserInfo();
            if (tileUser == null) {
                Log.ERROR(TAG, "null UserInfo in tile " + i);
                continue;
            }
            int userId = tileUser.getUserId();
            pendingMessageIds.add(userId);
            String username = tileUser.getUserName();
            String pictureUri = tileUser.getProfilePictureUrl();
            Log.DEBUG(TAG, "userId of tile " + i + ": " + userId);
            Log.DEBUG(TAG, "username of tile " + i + ": " + username);
            Log.DEBUG(TAG, "avatar url of tile " + i + ": " + pictureUri);

            int width = t.getWidth();
            int height = t.getHeight();
            int marginLeft = t.getMarginLeft();
            int marginTop = t.getMarginTop();
            Log.DEBUG(TAG, "tile " + i +
                    " is being rendered in the screen with size of " + width + "x" + height +
                    " pixels, and " + marginLeft + " pixels away from left border of screen" +
                    ", and " + marginTop + " pixels away from top border of screen");
           
            // Each tile's rectangle is handed to youtubeManager keyed by the user id as a string,
            // calling addSession before setLayoutForUser.
            youtubeManager.addSession(Integer.toString(userId));
            youtubeManager.setLayoutForUser(width, height, marginLeft, marginTop, Integer.toString(userId));
            
            // The host grants affiliation only to remote users missing from the previous snapshot,
            // so repeated LMMD updates do not grant it twice.
            if (isHostCall() && userId != CommonUtils.getCurrentUserIdInt()) {
                if (!previousChatters.contains(userId)) {
                      chatterRenderer.grantAffiliation(Integer.toString(userId));
                }
            } else if (!isDirectCall() && !isHostCall() && userId == CommonUtils.getCurrentUserIdInt()) {
                cameraButton.setVisibility(View.VISIBLE);
                videoButton.setVisibility(View.VISIBLE);

                incomingMuteButton.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.VISIBLE);

                if (!youtubeEnabled && isDirectCall()) {
                    youtubeButton.setVisibility(View.VISIBLE);
                    incomingVideoButton.setVisibility(View.VISIBLE);
                }
                if (!videoCapture.isChatter()) {
                    videoCapture.setChatter(true);
                }
                if (!(Boolean) micButton.getTag()) {

                    CommonUtils.setMicMuteState(OncamLiveChat.this, false);
                } else {

                    CommonUtils.setMicMuteState(OncamLiveChat.this, true);
                }
            }
            // pendingMessageIds grows as the loop runs, so this fires from the iteration that adds
            // the current user onward. The flag limits it to one award of 5 points.
            if (currentUserId != hostUserId && pendingMessageIds.contains(currentUserId)) {
                try {
                    if (!hasJoinPointsAwarded) {
                        
                            CommonUtils.updateStreamPoints(
                                    5,
                                    hostUserId, currentUserId,
                                    "POINTS_FOR_JOINING_THE_CALL");
                       
                        hasJoinPointsAwarded = true;
                    }
                } catch (Exception ex) {
                    Log.ERROR(TAG, "Exception thrown while set point." );
                }
            }

        }
        Log.DEBUG(TAG, "current chatters:");
        for (int userId : pendingMessageIds) {
            Log.DEBUG(TAG, userId + ",");
        }

        // Relayout happens when the count moves onto or off exactly 2, or crosses 5 in either
        // direction. Examples: 1→2 and 2→3 both pass; 4→5 and 6→4 pass; 3→4 does not. This applies
        // only with YouTube enabled outside direct and public calls.
        boolean boundaryPassed = false;
        if (youtubeEnabled) {
            if (!isDirectCall() && !isPublicCall) {
                previousChatters.removeAll(pendingMessageIds);

                Log.DEBUG(TAG, "users removed from chatters:");
                for (int userId : previousChatters) {
                    Log.DEBUG(TAG, userId + ",");
                    youtubeManager.removeSession(String.valueOf(userId));
                }


                boundaryPassed = (messageIndex != 2 && tileList.size() == 2)
                        || (messageIndex == 2 && tileList.size() != 2);

                boundaryPassed = (messageIndex < 5 && tileList.size() >= 5)
                        || (messageIndex >= 5 && tileList.size() < 5) ? true : boundaryPassed;
            }
        }
        // Updated on every pass, relayout or not, so the next boundary test compares against this
        // count.
        messageIndex = tileList.size();

        if (boundaryPassed) {
            layoutVideosForYoutube();
        }
        // The coach overlay is refreshed one second later on a new Handler. Any exception it
        // throws is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    updateCoachOverlay(false);

                } catch (Exception e) {

                }
            }
        }, 1000);
        updateCommentLayoutMargin();
    }


    /**
     * A count of 0 neither schedules nor cancels. A host of a selected, non-direct call with fewer
     * than 2 tiles gets message 33 queued 60 s ahead, and it is not re-queued while one is
     * pending, so the timer is not restarted. Any other case cancels it.
     */
    private void updateDelayedMessage(int tileCount) {
        UiUtils.logLn("PM: 2737 : isHostMode() " + isHostCall() + " : " + tileCount);
        if (tileCount != 0) {
            if (chatController != null && messageHandler != null) {
                if (tileCount < 2 && isHostCall() && !isDirectCall() && isCallToSelected) {
                    if (!messageHandler.hasMessages(33)) {
                        UiUtils.logLn("PM: 2737 : sendEmptyMessageDelayed ");
                        messageHandler.removeMessages(33);
                        messageHandler.sendEmptyMessageDelayed(33, 60000L);
                    }
                } else {
                    UiUtils.logLn("PM: 2737 : removeMessages ");
                    messageHandler.removeMessages(33);

                }

            }
        }
    }


    /**
     * Synchronized on the activity, so concurrent callers request remote frames one at a time.
     */
    public synchronized void requestRemoteFrame() {
        videoCapture.requestRenderRemoteFrame();
    }



    /**
     * Scales the tile from the sender's videoWidth x videoHeight frame onto the videos area,
     * taking the longer area side as horizontal whatever the orientation. Example: area 1080x1920
     * with video 640x360 gives factors 3.0 and 3.0. Tile 160x90 at 480,270 becomes 480x270 at
     * 1440,810.
     */
    public void onIncomingLmmd(int videoWidth, int videoHeight, int tileLeft, int tileTop,
                                int tileWidth, int tileHeight, boolean refreshing) {
        Log.DEBUG(TAG, "onIncomingLmmd(" +
                videoWidth + ", " + videoHeight + ", " + tileLeft + ", " + tileTop +
                ", " + tileWidth + ", " + tileHeight + ", " + refreshing +
                "), videosAreaWidth: " + videosAreaWidth +
                ", videosAreaHeight: " + videosAreaHeight +
                ", windowWidth: " + windowWidth +
                ", windowHeigth: " + windowHeight);
        // Any non-positive size or negative offset drops the whole update, leaving the previous
        // preview rectangle untouched.
        if (isFinishing() ||
                videoWidth <= 0 || videoHeight <= 0 ||
                tileLeft < 0 || tileTop < 0 ||
                tileWidth <= 0 || tileHeight <= 0) {
            Log.DEBUG(TAG, "ignoring lmmd");
            return;
        }

        int requiredAreaHorizontalSize;
        int requiredAreaVerticalSize;
        if (videosAreaWidth > videosAreaHeight) {
            requiredAreaHorizontalSize = videosAreaWidth;
            requiredAreaVerticalSize = videosAreaHeight;
        } else {
            requiredAreaHorizontalSize = videosAreaHeight;
            requiredAreaVerticalSize = videosAreaWidth;
        }

        float widthScaleFactor = (float) requiredAreaHorizontalSize / (float) videoWidth;
        float heightScaleFactor = (float) requiredAreaVerticalSize / (float) videoHeight;

        Log.DEBUG(TAG, "widthScaleFactor: " + widthScaleFactor +
                ", heightScaleFactor: " + heightScaleFactor);
        lastEventId = Math.round(tileWidth * widthScaleFactor);
        lastOrientation = Math.round(tileHeight * heightScaleFactor);
        lastRequestedOrientation = Math.round(tileLeft * widthScaleFactor);
        previewMarginTop = Math.round(tileTop * heightScaleFactor);

        // Clamping keeps the rectangle inside the area: the size is capped and held at least 1,
        // and the margin is pulled back by any overflow and then floored at 0. Example: left 1500
        // with width 480 exceeds 1920 by 60, so the left becomes 1440.
        if (lastEventId > requiredAreaHorizontalSize) {
            lastEventId = requiredAreaHorizontalSize;
        }
        if (lastEventId <= 0) {
            lastEventId = 1;
        }
        if (lastOrientation > requiredAreaVerticalSize) {
            lastOrientation = requiredAreaVerticalSize;
        }
        if (lastOrientation <= 0) {
            lastOrientation = 1;
        }
        if ((lastRequestedOrientation + lastEventId) > requiredAreaHorizontalSize) {
            int excess = (lastRequestedOrientation + lastEventId) - requiredAreaHorizontalSize;
            lastRequestedOrientation -= excess;
        }
        if (lastRequestedOrientation < 0) {
            lastRequestedOrientation = 0;
        }
        if ((previewMarginTop + lastOrientation) > requiredAreaVerticalSize) {
            int excess = (previewMarginTop + lastOrientation) - requiredAreaVerticalSize;
            previewMarginTop -= excess;
        }
        if (previewMarginTop < 0) {
            previewMarginTop = 0;
        }
        Log.DEBUG(TAG, "width: " + lastEventId +
                ", height: " + lastOrientation +
                ", marginLeft: " + lastRequestedOrientation +
                ", marginTop: " + previewMarginTop);

        // Only non-direct calls go on, and only when refreshing is true outside full screen.
        // onIncomingLmmdNv passes false, so from there only the fields are updated.
        if (!isDirectCall()) {
            Log.DEBUG(TAG, "calling setCapturePreviewAsOverlay");
            if (isFullScreen || refreshing == false) {
                return;
            }
            int localUserTileIndex = VideoTile.indexOfLocalUser(chatEntries);
            // A negative index from VideoTile.indexOfLocalUser(chatEntries) ends the update with chatEntries
            // unchanged.
            if (localUserTileIndex < 0) {
                Log.DEBUG(TAG, "local user tile has been added in the LMMD");
                return;
            }

            UserInfo tileUser =
                    userDirectory.getUserInfo(OncamApplication.getInstance().getSession().getUserId());
         
            VideoTile newLocalUserTile = new VideoTile(
                    tileUser, lastEventId, lastOrientation, lastRequestedOrientation, previewMarginTop, 0);
            VideoTile previousLocalUserTile = chatEntries.get(localUserTileIndex);
            // When VideoTile.isSameTile says the new tile matches the stored one, updateTiles is skipped;
            // otherwise the entry is replaced and the tiles recomputed.
            boolean sameTile = VideoTile.isSameTile(newLocalUserTile, previousLocalUserTile);
            if (sameTile) {
                Log.DEBUG(TAG, "local user tile info is the same as previous one");
                return;
            }
            Log.DEBUG(TAG, "local user tile changed its position or dimension");
            chatEntries.set(localUserTileIndex, newLocalUserTile);
            updateTiles(chatEntries);
        }
    }


    public void onIncomingLmmdNv(ArrayList<LMMD> lmmdList, boolean refreshLocalUser) {
        if (isFinishing()) {
            Log.DEBUG(TAG, "ignoring lmmdnv");
            return;
        }

        // Runs before the null check, so even a null list clears every name label.
        hideAllNameLabels();

        if (lmmdList == null) {
            Log.ERROR(TAG, "null lmmdList");
            return;
        }
        Log.DEBUG(TAG, "onIncomingLmmdNv (forceRefreshLocalUserTile ? " +
                        refreshLocalUser + "): lmmdList size: " + lmmdList.size() +
                        " videosAreaWidth: " + videosAreaWidth +
                        ", videosAreaHeight: " + videosAreaHeight +
                        ", windowWidth: " + windowWidth +
                        ", windowHeigth: " + windowHeight
        );
        List<VideoTile> tilesList = new ArrayList<VideoTile>();
        int noAvCounter = 0;
        UserInfo tileUser;
        UiUtils.logLn("");
        UiUtils.logLn("lmmdnv values for chatters: " + lmmdList.size());
        int uid, videoWidth, videoHeight, tileLeft, tileTop, tileWidth, tileHeight, nv, activeSpeaker;
        boolean iAmChatter = false;

        for (int i = 0; i < lmmdList.size(); i++) {
            uid = lmmdList.get(i).uid;
            videoWidth = lmmdList.get(i).ow;
            videoHeight = lmmdList.get(i).oh;
            tileLeft = lmmdList.get(i).tx;
            tileTop = lmmdList.get(i).ty;
            tileWidth = lmmdList.get(i).tw;
            tileHeight = lmmdList.get(i).th;
            nv = lmmdList.get(i).nv;
            activeSpeaker = lmmdList.get(i).active;
            Log.DEBUG(TAG, "lmmdnv values for user " + uid + ": " + videoWidth + ", " + videoHeight +
                            ", " + tileLeft + ", " + tileTop + ", " + tileWidth + ", " + tileHeight +
                            ", " + nv + ", " + activeSpeaker
            );

            UiUtils.logLn("lmmdnv values for user    : " + uid + ": " + videoWidth + ", " + videoHeight +
                            ", " + tileLeft + ", " + tileTop + ", " + tileWidth + ", " + tileHeight +
                            ", " + nv + ", " + activeSpeaker
            );


            // Stays true once any entry carries the current user's id.
            iAmChatter = uid == CommonUtils.getCurrentUserIdInt() ? true : iAmChatter;

            // Outside full screen the local user's tile uses the shared preview fields, optionally
            // recomputed first, instead of being scaled here. Because of the continue, it gets no
            // validity check and no avatar label.
            if (!isFullScreen) {
                if (uid == OncamApplication.getInstance().getSession().getUserId()) {
                    if (refreshLocalUser) {
                        onIncomingLmmd(videoWidth, videoHeight, tileLeft, tileTop,
                                tileWidth, tileHeight, false);
                    }
                    tileUser = userDirectory.getUserInfo(uid);
                    UiUtils.logLn("PG: 3520: uid: " + uid + ", width: " + lastEventId + ", height: " + lastOrientation +
                            ", marginLeft: " + lastRequestedOrientation +
                            ", marginTop: " + previewMarginTop);
                    tilesList.add(new VideoTile(tileUser, lastEventId, lastOrientation,
                            lastRequestedOrientation, previewMarginTop, nv));
                    continue;
                }
            }
            // Invalid entries are skipped entirely and produce no tile.
            if (videoWidth <= 0 || videoHeight <= 0 ||
                    tileLeft < 0 || tileTop < 0 ||
                    tileWidth <= 0 || tileHeight <= 0) {
                Log.ERROR(TAG, "invalid lmmdnv value(s) for user " + uid);
                continue;
            }
            int requiredAreaHorizontalSize;
            int requiredAreaVerticalSize;


            // Unlike onIncomingLmmd, this scales against the display metrics rather than
            // videosAreaWidth/Height.
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            int screenHeight = metrics.heightPixels;
            int screenWidth = metrics.widthPixels;
            if (screenWidth > screenHeight) {
                requiredAreaHorizontalSize = screenWidth;
                requiredAreaVerticalSize = screenHeight;
            } else {
                requiredAreaHorizontalSize = screenHeight;
                requiredAreaVerticalSize = screenWidth;
            }

            float widthScaleFactor = (float) requiredAreaHorizontalSize / (float) videoWidth;
            float heightScaleFactor = (float) requiredAreaVerticalSize / (float) videoHeight;
            Log.DEBUG(TAG, "widthScaleFactor: " + widthScaleFactor +
                    ", heightScaleFactor: " + heightScaleFactor);
            int width = Math.round(tileWidth * widthScaleFactor);
            int height = Math.round(tileHeight * heightScaleFactor);
            int marginLeft = Math.round(tileLeft * widthScaleFactor);
            int marginTop = Math.round(tileTop * heightScaleFactor);

            // Active speaker in full-screen mode: shrink to a square a fifth of the tile height, kept centred
            if (isFullScreen && activeSpeaker == 1) {
                // Example: a 400x300 tile at 0,0 moves its margins to the centre at 200,150. It
                // becomes 60x60, then the margins move back by 30 to 170,120.
                int centerX = Math.round(width / 2.0f);
                int centerY = Math.round(height / 2.0f);
                marginLeft += centerX;
                marginTop += centerY;

                height = Math.round(height / 5.0f);
                width = height;

                centerX = Math.round(width / 2.0f);
                centerY = Math.round(height / 2.0f);

                marginLeft -= centerX;
                marginTop -= centerY;
            }
            // Same clamping rules as onIncomingLmmd: size between 1 and the area side, margins
            // pulled inside and floored at 0.
            if (width > requiredAreaHorizontalSize) {
                width = requiredAreaHorizontalSize;
            }
            if (width <= 0) {
                width = 1;
            }
            if (height > requiredAreaVerticalSize) {
                height = requiredAreaVerticalSize;
            }
            if (height <= 0) {
                height = 1;
            }
            if ((marginLeft + width) > requiredAreaHorizontalSize) {
                int excess = (marginLeft + width) - requiredAreaHorizontalSize;
                marginLeft -= excess;
            }
            if (marginLeft < 0) {
                marginLeft = 0;
            }
            if ((marginTop + height) > requiredAreaVerticalSize) {
                int excess = (marginTop + height) - requiredAreaVerticalSize;
                marginTop -= excess;
            }
            if (marginTop < 0) {
                marginTop = 0;
            }
            Log.DEBUG(TAG, "uid: " + uid +
                    ", width: " + width +
                    ", height: " + height +
                    ", marginLeft: " + marginLeft +
                    ", marginTop: " + marginTop);
            UiUtils.logLn("PG: 3520: uid: " + uid + ", width: " + width +
                            ", height: " + height +
                            ", marginLeft: " + marginLeft +
                            ", marginTop: " + marginTop
            );
            tileUser = userDirectory.getUserInfo(uid);

            // noAvCounter rises only for nv == 1, so label slots fill from 0 in list order. A
            // seventh such tile is rejected by displayAvatarTile.
            if (nv == 1) {
                displayAvatarTile(noAvCounter, tileUser,
                        width, height, marginLeft, marginTop);
                noAvCounter++;

            }
            tilesList.add(new VideoTile(tileUser, width, height, marginLeft, marginTop, nv));
        }
        // userDirectory receives the raw list, including entries skipped above as invalid.
        if (userDirectory != null) {
            userDirectory.updateChatters(lmmdList);
        }

        // A host always passes the tiles to textDrawView, but sets the chatter flag only for calls
        // that are neither to-selected nor group. A non-host does both, but only outside public
        // calls.
        if (isHostCall()) {
            if (!isCallToSelected && !isPreexistingGroupCall) {
                textDrawView.setIsChatter(iAmChatter);
            }
            textDrawView.setTiles(tilesList);
        } else {

            if (!isPublicCall) {
                textDrawView.setIsChatter(iAmChatter);
                textDrawView.setTiles(tilesList);
            }
        }
        Log.DEBUG(TAG, "number of tiles without a/v: " + noAvCounter);
        // When VideoTile.isSameLayout(chatEntries, tilesList) returns true, chatEntries is kept and
        // updateTiles is not run. Avatar labels and textDrawView have already been updated by
        // then.
        if (VideoTile.isSameLayout(chatEntries, tilesList)) {
            return;
        }

        chatEntries.clear();
        chatEntries.addAll(tilesList);
        updateTiles(chatEntries);
    }


    /**
     * Places one avatar image and its label at the tile's top-left. Bad parameters or a null user
     * end it silently, and any exception is swallowed.
     */
    private void displayAvatarTile(int numberOfTileWithoutAv,
                                   UserInfo tileUser,
                                   int width, int height, int marginLeft, int marginTop) {
        Log.INFO(TAG, "displayAvatarTile(" + numberOfTileWithoutAv + ", tileUser, " + width + ", " + height + ", " + marginLeft + ", " + marginTop + ")");
        try {
            if (numberOfTileWithoutAv < 0 || numberOfTileWithoutAv >= MAX_TILES ||
                    width <= 0 || height <= 0 ||
                    marginLeft < 0 || marginTop < 0) {
                Log.ERROR(TAG, "invalid parameter(s)");
                return;
            }
            if (tileUser == null) {
                Log.ERROR(TAG, "User not found in the userlist");
                return;
            }
            String displayName = tileUser.getRealname();
            // Falls back to the user name when the real name is null or empty.
            if (displayName == null || displayName.length() <= 0) {
                displayName = tileUser.getUserName();
            }
            String imageUri = tileUser.getProfilePictureUrl();
            Log.DEBUG(TAG, "setting tile avatar for url " + imageUri);
            FrameLayout.LayoutParams params;

            // The avatar image's layout params are changed in place. The label below also gets
            // setLayoutParams, is made visible and is given its text.
            params = (FrameLayout.LayoutParams) avatarTileImages[numberOfTileWithoutAv].getLayoutParams();
            params.width = width;
            params.height = height;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins(marginLeft, marginTop, 0, 0);

            Log.DEBUG(TAG, "setting tile name for " + displayName);
            params = (FrameLayout.LayoutParams) avatarTileLabels[numberOfTileWithoutAv].getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins(marginLeft, marginTop, 0, 0);
            avatarTileLabels[numberOfTileWithoutAv].setLayoutParams(params);
            avatarTileLabels[numberOfTileWithoutAv].setVisibility(View.VISIBLE);
            avatarTileLabels[numberOfTileWithoutAv].setText(displayName);

        } catch (Exception e) {

        }
    }


    /**
     * Hides only the name labels; the avatar images keep their layout and visibility. A missing
     * array entry ends the loop silently through the catch.
     */
    private void hideAllNameLabels() {
        Log.INFO(TAG, "");
        try {
            for (int i = 0; i < MAX_TILES; i++) {
                avatarTileLabels[i].setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }



    /**
     * Passes the rate straight to videoCapture.adaptFPS, which must not be null.
     */
    public void setFrameRate(float newFrameRate) {
        videoCapture.adaptFPS(newFrameRate);
    }

	/*
	 * Drives a live video chat screen. It reacts to room state updates by deciding whether the host is
	 * present, switching the UI between private, group and public modes, and refreshing the member
	 * list, top bar and invite favorites. Controls, the follow popup and the record button are shown
	 * and hidden directly on their views, while delayed UI actions are posted as numbered messages on
	 * messageHandler and withdrawn by the small cancel helpers. Network results arrive on binder callback
	 * threads and reach the UI thread through runOnUiThread or messageHandler messages. updateRoomInfo is
	 * the central entry point, and the roomInfo it stores is later read by refreshInviteList.
	 */
	/**
	 * Also serves as its own click, touch, bitmap, result, landscape and GL error listener, so those
	 * callbacks all run against the mode flags and views held in the fields below.
	 */

    public boolean chatOpen = false;

    private boolean callLocked = false;

    private String callTitle;

    /**
     * User ids still awaited in a host call. updateRoomInfo removes each one as soon as
     * userDirectory reports that user.
     */
    private List<Integer> pendingUserIds = new ArrayList<>();

    /**
     * Decides how updateRoomInfo reacts to the first host check. When the host is present it
     * triggers onConnectionSuccess; when the host is absent it unpauses chatController and returns
     * early.
     */
    public boolean withPreloaderVideo = false;

    private boolean callActive = false;

    /**
     * Starts true and is cleared the first time a RoomInfo arrives with a non-empty userlist whose
     * first entry is non-null, so the host on/off check runs once.
     */
    private boolean isFirstRoomInfo = true;

    private boolean connectionSuccessHandled = false;

    /**
     * When null, refreshInviteList cannot fetch the group member list and falls back to
     * updateRoomMembers.
     */
    private String groupId = null;

    /**
     * Mirrors the last doesAFollowB result for the user shown in the follow popup.
     */
    private boolean isFollowing = false;

    public RelativeLayout centerLayout = null;

    private RelativeLayout controlsLayout = null;

    private RelativeLayout inactiveBar = null;

    private Button nonMemberButton = null;

    private RoundedImageView followAvatarImage = null;

    private TextView followNameText = null;

    private ProgressBar followProgress = null;

    private Button flipCameraButton = null;

    private Button flagLeftButton = null;

    private Button addContactButton = null;

    private Button makePublicButton = null;

    private Button makePrivateButton = null;

    public Button recordButton = null;


    /**
     * Refreshes the room state and the user adapter's room member list from the given RoomInfo.
     **/
    public void updateRoomInfo(RoomInfo info) {

        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: updateRoomInfo: Start: isPublicCall: " + isPublicCall);

        // A null RoomInfo returns before roomInfo is overwritten, so the previous room state stays
        // in effect.
        if (info == null) {
            Log.ERROR(TAG, "updateRoomInfo: null RoomInfo");
            return;
        }

        // Stored before any branch runs, so refreshInviteList and every later call in this method
        // already see the new room.
        roomInfo = info;

        Log.DEBUG(TAG, "updateRoomInfo: is public: " + info.isPublic + ", is one-to-one: " + info.isOneToOne);

        // Host presence and mode-change checks apply only when this device is not the host. The
        // host skips straight to the user list refresh.
        if (!isHostCall()) {
            if (isFirstRoomInfo && (info.userlist != null) && (info.userlist.size() > 0)
                    && (info.userlist.get(0) != null)) {
                // it's the first time that RoomInfo is received with valid userlist
                // check if host is on or off
                Log.DEBUG(TAG,
                        "Its the first time that RoomInfo is received with valid userlist. Checking for host on/off");
                Log.DEBUG(TAG, "First user in list is " + info.userlist.get(0).getUserName() + " (userId = "
                        + info.userlist.get(0).getUserId() + ", getIsHost: " + info.userlist.get(0).getIsHost() + ")");

                // Cleared before the host decision so later RoomInfo updates skip this block, even
                // when the early return below is taken.
                isFirstRoomInfo = false;

                // the host is on if the first user is flagged as host or is the host user itself
                if (info.userlist.get(0).getIsHost() || (info.userlist.get(0).getUserId().intValue() == getHostUserId())) {
                    Log.DEBUG(TAG, "Host is on");
                    if (withPreloaderVideo) {
                        onConnectionSuccess();
                    }
                } else {
                    Log.DEBUG(TAG, "Host is off");

                    if (withPreloaderVideo) {
                        chatController.setPaused(false);
                        // This early return also skips the public/private checks and the whole
                        // user list refresh below for this update.
                        return;
                    } else {
                        // onCallAccepted is not triggered while the follow overlay is visible.
                        if (!followOverlayVisible) {
                            UiUtils.logLn("PG: HOST_IS_OFF: OncamLiveChat: updateRoomInfo:");
                            onCallAccepted();
                        }
                    }
                }
            } else if (isFirstRoomInfo) { // then info.userlist==null
                Log.DEBUG(TAG, "UserInfo received without userlist");
            }

            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: updateRoomInfo: isPublicCall: " + isPublicCall);
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: updateRoomInfo: info.isPublic: " + info.isPublic);

            // Only a private-to-public change alters the UI. If the local flag is public and the
            // room reports private, the change is just logged.
            if (isPublicCall != info.isPublic) {
                // if call goes from private to public, switch UI to public mode

                Log.DEBUG(TAG, "Public/Private state changed to " + (info.isPublic ? "Public" : "Private"));

                if (info.isPublic) {
                    onPrivateToPublicChange();
                } else {
                    Log.ERROR(TAG, "ERROR: public call can't become private.");
                }
            } else if (!isPublicCall && isDirectCall() != info.isOneToOne) {
                // if public/private flag did not change but call goes from one-to-one to private or vice versa,
                // change UI only in case switch from OneToOne to PrivateGroup
                Log.DEBUG(TAG, "Private/PrivateGroup state changed to " + (info.isOneToOne ? "OneToOne" : "PrivateGroup"));
                if (!info.isOneToOne) {
                    resetForNewCall();
                } else {
                    Log.ERROR(TAG, "ERROR: private group call can't become one-to-one call.");
                }
            }
        }

        if (info.userlist == null) {
            UiUtils.logLn("PG: MADAN: ****** DANGER ******* ");
            Log.ERROR(TAG, "null userlist");
        } else {
            Log.DEBUG(TAG,
                    "current number of users: " + userDirectory.getCount() + "; new number of users: " + info.userlist.size());
            if (isDirectCall() && userDirectory.getCount() >= 2 && info.userlist.size() < 2) {
            }

            // The new list must be set before textDrawView.refresh and userDirectory.getUserIds,
            // so both read the updated members.
            userDirectory.setUsers(info.userlist);

            textDrawView.refresh();

            // User ids are handed to chatFragment only until it reports ready. After that,
            // membership changes are not pushed from here.
            if (!chatFragment.isReady()) {
                chatFragment.setUserIds(userDirectory.getUserIds());
            }

            if (!isDirectCall()) {
                updateTopBar();
            }

            if (isHostCall()) {
                // remove pending userIds that the user list reports
                ListIterator<Integer> it = pendingUserIds.listIterator();
                while (it.hasNext()) {
                    int userId = it.next();
                    boolean removed = userDirectory.hasUser(userId);
                    if (removed) {
                        it.remove();
                    }
                }

                // Chatter ids come from the chat cache for callId as strings. Each is parsed as an
                // int, and any entry that fails to parse or parses to 0 is skipped.
                if (isCallToSelected) {
                    List<String> allChatters = OncamApplication.getInstance().getSession().getChatCache()
                            .getChattersFromCache(callId);
                    if (allChatters != null && !allChatters.isEmpty()) {
                        for (String chatter : allChatters) {
                            int userId = 0;
                            try {
                                userId = Integer.parseInt(chatter);
                            } catch (Exception e) {
                                // not a numeric user id
                            }
                            if (userId != 0) {
                                userDirectory.hasUser(userId);
                            }
                        }
                    }
                }

            }

            // The registry reset and favorites refresh run on every update that has a userlist.
            // Passing false means a group call takes the updateRoomMembers path instead of an XMPP
            // fetch.
            com.ixlavio.global.ui.LiveCallRegistry.getInstance().reset();
            refreshInviteList(false);
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: updateRoomInfo: End: isPublicCall: " + isPublicCall);

            // The application's live call type follows the current direct-call state: 2001 for
            // direct calls and -1 otherwise.
            if (isDirectCall()) {
                OncamApplication.getInstance().setLiveCallType(2001);
            } else {
                OncamApplication.getInstance().setLiveCallType(-1);
            }

        }
    }


    /**
     * Static, holding the activity only through a WeakReference. The country detection and the
     * HTTP callback therefore do not keep the activity alive, and their result is dropped if it
     * has already been collected.
     */
    private static void registerPushToken(OncamLiveChat callee) {
        Log.INFO(TAG, "");

        final WeakReference<OncamLiveChat> chatRef = new WeakReference<>(callee);

        new CountryCodeDetector(OncamApplication.getInstance(), new CountryCodeDetector.CountryCodeListener() {
            @Override
            public void onResult(String code, int networkOrSim, int activity) {
                String pushToken = "";
                // A country code of "cn" (case-insensitive) selects Pushy; every other code,
                // including null, selects the GCM registration id. If registration throws, the
                // token stays "" and is still sent to the server.
                if (code != null && code.equalsIgnoreCase("cn")) {
                    try {
                        pushToken = Pushy.register(OncamApplication.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UiUtils.logLn("PG: PUSHY_GCM: unable to register Pushy");
                    }
                    // Only whether the token is empty is logged; the token value itself is never
                    // written out.
                    UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamLiveChat: "
                            + (pushToken == null || pushToken.isEmpty() ? "<empty>" : "<redacted>"));
                } else {
                    try {
                        pushToken = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UiUtils.logLn("PG: PUSHY_GCM: unable to GCM");
                    }
                    UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamLiveChat: "
                            + (pushToken == null || pushToken.isEmpty() ? "<empty>" : "<redacted>"));
                }

                OncamApplication app = OncamApplication.getInstance();
                OncamSession session = app.getSession();
                String uuid = session.getDeviceId();

                try {
                    // Sends the push token along with the profile settings request. The result is
                    // stored on the activity, and message 12 is posted to messageHandler so the rest
                    // of the handling happens on the UI thread. The object is cast to Settings.
                    app.getService().getProfileSettings(true, session, session.getUserIdValue(), uuid, pushToken, new IOncamHTTPResponse.Stub() {
                        @Override
                        public void onResult(boolean success, HTTPObject object, Bundle result) throws RemoteException {
                            if (chatRef.get() != null) {
                                chatRef.get().settings = (Settings) object;
                                chatRef.get().messageHandler.sendEmptyMessage(12);
                            }
                        }

                        @Override
                        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle bundle) throws RemoteException {

                        }

                        @Override
                        public void onError(ParcelableException e) throws RemoteException {
                            Log.ERROR(TAG, "Error loading user Settings. Some of the live chat room features will not be enabled.");
                            e.getException().printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Group calls either request the member list over XMPP or fall back to updateRoomMembers, then
     * return. Other calls build the favorites bar from cached contacts owned by the current user.
     */
    private void refreshInviteList(boolean addHost) {
        Log.INFO(TAG, "");
        if (isPreexistingGroupCall) {
            // The XMPP fetch needs both a known groupId and addHost. updateRoomInfo passes false,
            // so on room updates this always takes the updateRoomMembers branch.
            if (groupId != null && addHost) {
                Log.DEBUG(TAG, "fetching group member list for groupId " + groupId);
                OncamXmppConnection.getInstance().sendXmppMessageForFetchingRoomMemberList(groupId);
            } else {
                Log.ERROR(TAG, "groupId is null");
                updateRoomMembers();
            }
            return;
        } else {
            try {
                UserContactDao contactDao = CacheHelper.getInstance(this).getUserContactDao();

                // A HashSet merges contacts that appear in both sections. Removing room members
                // relies on UserInfo equality.
                Set<UserInfo> peopleInfos = new HashSet<>();

                // Section "0" contacts that have a moderator id are skipped. Section "1" contacts
                // below are all kept.
                List<UserContact> contacts2 = contactDao.queryBuilder().where(
                        UserContactDao.Properties.Section.eq("0"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
                        .list();
                if (contacts2 != null) {
                    for (UserContact contact : contacts2) {
                        if (contact.getModeratorId() != null) {
                            continue;
                        }
                        peopleInfos.add(new UserInfo(contact));
                    }
                } else {
                    Log.DEBUG(TAG, "null peopleInfos");
                }

                List<UserContact> contacts3 = contactDao.queryBuilder().where(
                        UserContactDao.Properties.Section.eq("1"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
                        .list();
                if (contacts3 != null) {
                    for (UserContact contact : contacts3) {
                        peopleInfos.add(new UserInfo(contact));
                    }
                } else {
                    Log.DEBUG(TAG, "null peopleInfos");
                }

                // People already in the room are dropped so they are not offered as invitees. For
                // example, favorites {A, B, C} with room members {B} leave {A, C}.
                if (roomInfo != null && roomInfo.userlist != null) {
                    for (UserInfo info : roomInfo.userlist) {
                        peopleInfos.remove(info);
                    }
                }

                List<UserInfo> infos = new ArrayList<>();

                if (peopleInfos != null && !peopleInfos.isEmpty()) {
                    infos.addAll(peopleInfos);
                }

                bottomBarView.setFavorites(infos);

            } catch (Exception e) {
                Log.ERROR(TAG,
                        "Error loading user favorites. The user will not be able to invite his favorite contacts to this call.");
                e.printStackTrace();
            }
        }
    }



    /**
     * The popup opens at once with a progress spinner, and the follow state is filled in later,
     * when doesAFollowB answers on a binder thread.
     */
    public void showFollowPopup(final UserInfo user) {
        Log.DEBUG(TAG, "Displaying follow/unfollow popup of user " + user.getUserName() + " (userId: "
                + user.getUserId() + ")");

        // init popup view
        followAvatarImage.setImageResource(R.drawable.avatar);
        ImageLoader.getInstance().displayImage(user.getProfilePictureUrl(), followAvatarImage, avatarDisplayOptions);
        followNameText.setText(user.getUserName());
        followProgress.setVisibility(View.VISIBLE);
        confirmFollowText.setVisibility(View.GONE);
        // set the user id as view's tag
        followLayout.setTag(user.getUserId());

        followLayout.setVisibility(View.VISIBLE);
        callControls.attachView(followLayout);

        // fetch if A follows B
        Log.INFO(TAG, "calling isFollow webservice for user " + user.getUserName() + " (userId: " + user.getUserId() + ")");
        try {
            // The shown user's id is passed first and the current user's id second. The response
            // arrives off the UI thread, hence the runOnUiThread in both callbacks.
            OncamApplication.getInstance().getService().doesAFollowB(user.getUserId(), OncamApplication.getInstance().getSession().getUserIdValue(), new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(final boolean success, HTTPObject responseBody, Bundle bundle) throws RemoteException {
                    Log.DEBUG(TAG, "isFollow webservice for user " + user.getUserName() + " (userId: " + user.getUserId() + ") returned " + success);
                    // update followButton state using the service result
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateFollowButton(success);
                            isFollowing = success;
                            followProgress.setVisibility(View.GONE);
                            confirmFollowText.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] objects, Bundle bundle) throws RemoteException {

                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    Log.ERROR(TAG, "Error calling isFollow webservice for user " + user.getUserName() + " (userId: " + user.getUserId() + "). The follow/unfollow popup will be closed.");
                    e.getException().printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideFollowPopup();
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * clearAnimation stops any running animation before the layout is hidden. INVISIBLE keeps the
     * follow layout's space in the layout, and the forward call layout is hidden along with it.
     */
    private void hideFollowPopup() {
        Log.INFO(TAG, "");
        followLayout.clearAnimation();
        followLayout.setVisibility(View.INVISIBLE);
        forwardCallLayout.setVisibility(View.GONE);
    }


    /**
     * Cancels any pending message 5 before posting a new one 10000 ms later, so repeated calls
     * restart the timer instead of stacking timeouts.
     */
    public void showChatControls() {
        Log.INFO(TAG, "");
        cancelControlsTimeout();
        controlsLayout.setVisibility(View.VISIBLE);
        // Non-direct calls show the group controls; direct calls show only the direct controls.
        if (!isDirectCall()) {
            directControlsView.setVisibility(View.GONE);
            groupControlsView.setVisibility(View.VISIBLE);
        } else {
            groupControlsView.setVisibility(View.GONE);
            directControlsView.setVisibility(View.VISIBLE);
        }
        // show controls for 10 seconds
        if (!isFinishing()) {
            messageHandler.sendEmptyMessageDelayed(5, 10000);
        }
    }


    /**
     * Each cancel helper checks messageHandler for null because it may be called before the handler
     * exists. Each one removes only the message numbers it names.
     */
    public void cancelControlsTimeout() {
        Log.INFO(TAG, "");
        if (messageHandler != null) {
            messageHandler.removeMessages(5);
        }
    }


    private void cancelMessages23And24() {
        Log.INFO(TAG, "");
        if (messageHandler != null) {
            messageHandler.removeMessages(24);
            messageHandler.removeMessages(23);
        }
    }


    private void cancelMessage26() {
        Log.INFO(TAG, "");
        if (messageHandler != null) {
            messageHandler.removeMessages(26);
        }
    }


    private void cancelMessage31() {
        Log.INFO(TAG, "");
        if (messageHandler != null) {
            messageHandler.removeMessages(31);
        }
    }


    private void cancelMessage27() {
        Log.INFO(TAG, "");
        if (messageHandler != null) {
            messageHandler.removeMessages(27);
        }
    }


    private void cancelMessage28() {
        Log.INFO(TAG, "");
        if (messageHandler != null) {
            messageHandler.removeMessages(28);
        }
    }


    private void cancelMessage29() {
        Log.INFO(TAG, "");
        if (messageHandler != null) {
            messageHandler.removeMessages(29);
        }
    }


    private void cancelMessage4() {
        Log.INFO(TAG, "");
        if (messageHandler != null) {
            messageHandler.removeMessages(4);
        }
    }


    private void cancelMessage30() {
        Log.INFO(TAG, "");
        if (messageHandler != null) {
            messageHandler.removeMessages(30);
        }
    }


    public void cancelMessages18And19() {
        Log.INFO(TAG, "");
        if (messageHandler != null) {
            messageHandler.removeMessages(18);
            messageHandler.removeMessages(19);
        }
    }


    /**
     * The record (snap) button appears only while connected and while the cancel-record button is
     * not visible.
     */
    private void showRecordButton() {
        if (isConnected && cancelRecordButton.getVisibility() != View.VISIBLE) {
            Log.DEBUG(TAG, "Showing record button");
            snapButton.setVisibility(View.VISIBLE);
        } else {
            Log.DEBUG(TAG, "cant show record button");
        }
    }


    /**
     * The buttons are swapped before the request is sent. onMakePublicResult later resets them
     * from isPublicCall.
     */
    private void makeRoomPublic() {
        Log.TRACE(TAG, "");
        makePrivateButton.setVisibility(View.INVISIBLE);
        makePublicButton.setVisibility(View.VISIBLE);
        clientConnection.makePublic();
    }


    private void onPublicRoomChanged() {
    }


    /**
     * Handles the reply to makeRoomPublic. It ignores the reply if the activity is finishing or
     * the call is already public; a successful reply switches the UI, and a failed one shows a
     * dialog.
     */
    public void onMakePublicResult(boolean result) {
        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: resultOfMakeRoomPublic: isPublicCall: " + isPublicCall + " :success : " + result);
        Log.TRACE(TAG, "resultOfMakeRoomPublic(" + result + ")");
        if (isFinishing()) {
            return;
        }
        if (isPublicCall) {
            return;
        }
        if (result) {
            onPrivateToPublicChange();
            onPublicRoomChanged();
        } else {
            String msg = getString(R.string.livecall_make_room_public_error);
            Log.ERROR(TAG, msg);
            UiUtils.showInfoDialog(msg, null, this, null);
        }
        // Re-syncs both buttons with the actual flag, which undoes the optimistic swap from
        // makeRoomPublic when the request failed.
        makePrivateButton.setVisibility(isPublicCall ? View.INVISIBLE : View.VISIBLE);
        makePublicButton.setVisibility(isPublicCall ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Decides the visibility of nonMemberButton, then hides every other call button.
     */
    private void updateCallButtons() {
        Log.TRACE(TAG, "");
        // With YouTube enabled, only moderators see the button and get the current user id pushed
        // to youtubeManager.
        if (youtubeEnabled) {
            if (isModerator) {
                nonMemberButton.setVisibility(View.VISIBLE);
                if (youtubeManager != null) {
                    youtubeManager.setCurrentUserId(CommonUtils.getCurrentUserId());
                }
            } else {
                nonMemberButton.setVisibility(View.GONE);
            }
        } else {
            // This copies addContactButton's visibility before the next line hides it, so swapping
            // the two lines would always hide nonMemberButton.
            nonMemberButton.setVisibility(addContactButton.getVisibility());
        }
        addContactButton.setVisibility(View.GONE);
        youtubeButton.setVisibility(View.GONE);
        flipCameraButton.setVisibility(View.GONE);
        flagLeftButton.setVisibility(View.GONE);
        incomingVideoButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        micButton.setVisibility(View.GONE);
        hangupButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
    }


    /**
     * Switches the screen into public-call mode. The flags are changed first so that
     * updateCallButtons, switchUserListAdapter, setupBottomBar and updateTopBar all see the public
     * state.
     */
    private void onPrivateToPublicChange() {

        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: onPrivateToPublicChange: Start: isPublicCall: " + isPublicCall);
        Log.TRACE(TAG, "");
        isPublicCall = true;
        isPreexistingGroupCall = false;
        chatOpen = false;
        isCallToSelected = false;

        callActive = false;

        // Peer call state is reset only if the activity is not finishing.
        if (!isFinishing()) {
            OncamApplication.getInstance().resetPeerCallState();
        }

        rootLayout.setBackgroundColor(Color.WHITE);

        onVideoInputStateChanged(false);
        onOrientationChange();
        callControls.reset();

        updateCallButtons();
        avatarLayout.setVisibility(View.INVISIBLE);
        inviteButton.setVisibility(View.INVISIBLE);
        oneToOneTopBar.setVisibility(View.GONE);
        inactiveBar.setVisibility(View.VISIBLE);

        switchUserListAdapter();
        setupBottomBar();
        updateTopBar();

        // For non-host users the forward call checkbox is hidden but still gets its listener, so
        // it reacts if it is shown again later.
        if (!isHostCall()) {
            forwardCallCheckBox.setVisibility(View.GONE);
            forwardCallCheckBox.setOnCheckedChangeListener(new ForwardCallCheckListener());
        }

        // While the follow overlay is visible, followers are not notified and the camera preview
        // stays as it is.
        if (!followOverlayVisible) {
            if (isHostCall()) {
                Log.DEBUG(TAG, "notify followers");
                onIncomingReady();
            }

            Log.DEBUG(TAG, "calling hideCapturePreview");
            hideCameraPreview();
            Log.DEBUG(TAG, "calling setCapturePreviewAsOverlay");
        }

        // showChatControls schedules the controls timeout (message 5), and any pending message 27
        // is then withdrawn before the YouTube session starts.
        showChatControls();
        cancelMessage27();

        startYoutubeSession();

        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: onPrivateToPublicChange: End: isPublicCall: " + isPublicCall);
    }

	/*
	 * Runs the live video chat call screen. It resets per-call state, lays out the camera capture, the
	 * video area and the user lists, and manages a compact chat bar fed by a chat fragment.
	 * resetForNewCall is the main path: it clears call flags, resets shared YouTube playback, switches
	 * to landscape geometry, rebuilds the user list adapter and bottom bar, refreshes the titles, then
	 * restarts the YouTube session. Video layout is redone by layoutVideos, which hides each view,
	 * resizes it to the display and shows it again; scheduleVideoLayout reruns it after a delay. The
	 * bottom bar state lives in bottomBarCollapsed, which only setBottomBarState changes.
	 */

	private boolean chatPaused = false;

	private FrameLayout cameraFrame = null;

	// user lists
	private ListView topUserList = null;

	private TwoWayView bottomUserList = null;

	/**
	 * Set to true on each ACTION_DOWN in the bottom bar, and set to false once the touch drags
	 * mainly vertically; touchStart holds the DOWN point used for that test.
	 */
	private boolean touchIsTap = true;

	private Point touchStart = null;

	private TextView bottomBarUsername = null;

	private TextView bottomBarLastMessage = null;

	/**
	 * Starts true and is changed only in setBottomBarState, so any change of bar state has to go
	 * through that method.
	 */
	private boolean bottomBarCollapsed = true;

	private boolean bottomBarPending = false;

	public Button extraButton = null;


	/**
	 * Returns the screen to a fresh one-to-one state. The flags are cleared before the layout
	 * helpers run, because those helpers read isPreexistingGroupCall, callActive and the direct or host call
	 * checks.
	 */
	private void resetForNewCall() {
		Log.TRACE(TAG, "");
		callFlag = true;
		isPublicCall = false;
		isPreexistingGroupCall = false;
		chatOpen = false;
		isCallToSelected = true;
		callActive = false;

		// With YouTube on, playback state is reset for the caller; a non-moderator also releases
		// its own user entry.
		if (youtubeEnabled) {
			youtubeManager.resetForUser(callerId);

			if (!isModerator){
				youtubeManager.releaseUser(CommonUtils.getCurrentUserId());
			}
		}

		// The application-wide peer call reset is skipped while the activity is finishing.
		if (!isFinishing()) {
			OncamApplication.getInstance().resetPeerCallState();
		}
		rootLayout.setBackgroundColor(Color.WHITE);
		// Video input is turned off before onOrientationChange, so the landscape swap of the
		// stored sizes happens before the buttons and layout are updated.
		onVideoInputStateChanged(false);
		onOrientationChange();
		callControls.resetState();
		updateCallButtons();
		avatarLayout.setVisibility(View.INVISIBLE);
		inviteButton.setVisibility(View.INVISIBLE);
		oneToOneTopBar.setVisibility(View.GONE);
		inactiveBar.setVisibility(View.VISIBLE);
		// Must run before updateTopBar, which reads the peer user from userDirectory, so the title
		// comes from the rebuilt list.
		switchUserListAdapter();
		setupBottomBar();
		updateTopBar();
		// The camera preview is hidden only when the follow overlay is not showing.
		if (!followOverlayVisible) {
			Log.DEBUG(TAG, "calling hideCapturePreview");
			hideCameraPreview();
			Log.DEBUG(TAG, "calling setCapturePreviewAsOverlay");
		}
		showChatControls();
		updateCallLayout();
		// For a host call, the first id in the intent's "userids" int array is marked as removed.
		// Missing extras, a missing array or an empty array all throw inside the try; the error is
		// logged and the reset goes on.
		if (isHostCall()) {
			Log.DEBUG(TAG, "Marking user B with '-' icon in userlist");
			try {
				int[] userids = this.getIntent().getExtras().getIntArray(
						"userids");
				if (userDirectory.markUserRemoved(userids[0]))
					Log.DEBUG(TAG,
							"Success marking user B with '-' icon in userlist");
				else
					Log.ERROR(TAG,
							"Error marking user B with '-' icon in userlist");
			} catch (Exception ex) {
				Log.ERROR(TAG,
						"Exception marking user B with '-' icon in userlist");
				ex.printStackTrace();
			}
		}
		cancelMessage27();
		startYoutubeSession();
	}


	/**
	 * Always sets GROUPSINGLE share mode and stops playback, even with YouTube off; the visibility
	 * handling runs only when YouTube is enabled.
	 */
	private void startYoutubeSession() {
		Log.TRACE(TAG, "");
		youtubeManager.setShareMode(YoutubeManager.ShareMode.GROUPSINGLE);
		setPlaybackActive(false);
		if (youtubeEnabled) {
			handleYoutubeVisibilityChange();
		}
	}


	/**
	 * Runs only when the current list is not the top layout. It builds a new list with the top
	 * flag set to true, binds it to both list views, then puts back the users read from the old
	 * list, so the entries survive the swap.
	 */
	private void switchUserListAdapter() {
		if (!userDirectory.isTopLayout()) {
			Log.DEBUG(TAG, "switching userlist adapter from right to top");
			List<UserInfo> users = userDirectory.getUsers();
			userDirectory = new LiveUserListAdapter(this, getHostUserId(),
					isHostCall(), true, bottomUserList);
			topUserList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
			topUserList.setAdapter(userDirectory);
			bottomUserList.setAdapter(userDirectory);
			userDirectory.setUsers(users);
		}
	}


	/**
	 * A group call shows the group name looked up by groupId; otherwise the peer's full name is
	 * shown. A layout pass is then scheduled for 250 ms later.
	 */
	private void updateTopBar() {
		String title;
		if (isPreexistingGroupCall) {
			title = CommonUtils.getPreexistingGroupNameById(this, this.groupId,
					true);
		} else {
			title = UiUtils.getFullName(userDirectory.getPeerUser());
		}
		Log.DEBUG(TAG, "top bar title: " + title);
		subtitleText.setText(title);
		updateTitle();
		scheduleVideoLayout(250L);
	}


	/**
	 * Leaves the text unchanged when callDescription is null; setTitleText shows an empty string
	 * in that case instead.
	 */
	private void updateTitle() {
		final TextView titleView = callDescriptionText;
		if (callDescription != null) {
			titleView.setText(callDescription);
		}
	}


	private void setTitleText(String text) {
		callDescription = text;
		final TextView titleView = callDescriptionText;
		if (callDescription != null) {
			titleView.setText(callDescription);
		} else {
			titleView.setText("");
		}
	}


	/**
	 * Only a non-direct call with YouTube on gets a bottom margin; every other case gets 0.
	 */
	private void updateCommentLayoutMargin() {
		RelativeLayout commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) commentLayout.getLayoutParams();
		if (youtubeEnabled && !isDirectCall()) {
			Point size = new Point();
			Display display = getWindowManager().getDefaultDisplay();
			display.getSize(size);

			float pixels = 0;
			// With exactly five entries the margin is one sixth of the screen width minus 5dp, so
			// 1920 wide gives 320 px less 5dp. With six or more entries pixels stays 0.
			if (!chatEntries.isEmpty() && chatEntries.size() >= 5) {
				if (chatEntries.size() == 5) {
					pixels = size.x / 6f - getResources().getDimension(R.dimen.dimen_5dp);
				}
			} else {
				// With fewer than five entries, take a 1920x1080 display: ratio is about 1.778,
				// 1920 / 6 = 320, and 320 / 1.778 gives 180 px, minus 2dp.
				float ratio = (float) size.x / size.y;
				pixels = size.x / 6f / ratio - getResources().getDimension(R.dimen.dimen_2dp);
			}

			params.bottomMargin = (int) pixels;
		} else {
			params.bottomMargin = 0;
		}
	}


	/**
	 * Anchors the comment layout and does one-time setup of the bottom bar touch handling and its
	 * message list adapter.
	 */
	private void setupBottomBar() {

		if (isDirectCall()) {
			int bottomMargin = (int) getResources().getDimension(R.dimen.dimen_5dp);

			RelativeLayout commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) commentLayout.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.textchatbutton);
			layoutParams.bottomMargin = bottomMargin;
		} else {
			RelativeLayout commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) commentLayout.getLayoutParams();
			// The old ABOVE anchor is removed before the new one is added, so a layout that was
			// anchored to the text chat button moves above the bottom bar.
			layoutParams.removeRule(RelativeLayout.ABOVE);
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottombar);
			layoutParams.bottomMargin = 0;
		}

		if (!chatFragment.isInitialized()) {
			Log.DEBUG(TAG, "initializing bottom bar");
			// ACTION_DOWN records the start point, resets chatInitialized, shows the chat controls
			// and expands the bar. It returns true only for DOWN, which Android needs so this view
			// also gets the MOVE events that follow.
			bottomBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean handled = false;
					UiUtils.logLn("PM : Hud hange bottomBar.setOnTouchListener");
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Log.DEBUG(TAG, "user started touch event in bottom bar");
							touchIsTap = true;
							touchStart = new Point((int) event.getX(), (int) event.getY());
							chatInitialized = false;
							showChatControls();
							expandBottomBar();
							handled = true;
							break;
						case MotionEvent.ACTION_UP:
							break;
						case MotionEvent.ACTION_MOVE:
							// a mainly vertical drag of more than 10px is no longer a tap
							if (touchStart != null) {
								if (touchIsTap) {
									int dist = Math.abs(touchStart.y - (int) event.getY());
									// Example: a DOWN at (100,200) then a MOVE to (105,215) gives
									// a vertical distance of 15, which is over 10 and over the
									// horizontal 5, so the touch is no longer a tap.
									if (dist > 10 && Math.abs(touchStart.y - (int) event.getY()) > Math.abs(touchStart.x - (int) event.getX())) {
										touchIsTap = false;
									}
								}
							}
							break;
					}
					return handled;
				}
			});
			// Returns false so the ListView still gets the touch events and can scroll as usual.
			bottomBarList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					UiUtils.logLn("PM : Hud hange bottomBarList.setOnTouchListener");
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							Log.DEBUG(TAG, "user started touch event in bottom bar list");
							showChatControls();
							expandBottomBar();
							break;
						default:
							break;
					}
					return false;
				}
			});
			// The fragment is initialized before its adapter is read and bound to the list.
			chatFragment.initialize();
			bottomBarList.setAdapter(chatFragment.getAdapter());
			// collapseBottomBar flips the state, and expandBottomBar then forces it to
			// youtubeEnabled, so the bar ends up collapsed exactly when YouTube is enabled.
			collapseBottomBar();
			expandBottomBar();
			showBottomBar(false);
		}
	}


	public void setMessageInput(EditText text) {
		chatFragment.setInputView(text);
	}


	/**
	 * If chat is initialized or the controls are showing, the bar is shown. Otherwise the list
	 * appears only when messages exist and is scrolled to the last one: with 3 messages, index 2
	 * is selected.
	 */
	public void refreshMessageList() {
		if (chatInitialized || chatControls.isShowing()) {
			showBottomBar(true);
		} else {
			int numMessages = chatFragment.getMessageCount();
			Log.DEBUG(TAG, "number of messages: " + numMessages);
			if (numMessages > 0) {
				bottomBarList.setVisibility(View.VISIBLE);
				bottomBarList.setSelection(numMessages - 1);
			} else {
				bottomBarList.setVisibility(View.GONE);
			}
		}
	}


	public void hideMessageList() {
		if (bottomBarList != null) {
			bottomBarList.setVisibility(View.GONE);
		}
	}


	/**
	 * Only shows the bar; it never hides it. The background 0xd8000000 is black at alpha 216 of
	 * 255, about 85% opaque.
	 */
	public void showBottomBar(boolean top) {
		int numMessages = chatFragment.getMessageCount();
		if (top && numMessages > 0) {
			bottomBar.setVisibility(View.VISIBLE);
			bottomBar.setBackgroundColor(OVERLAY_COLOR);
			bottomBarUsername.setVisibility(View.VISIBLE);
			bottomBarLastMessage.setVisibility(View.VISIBLE);
		}
	}


	// toggles the bottom bar between its two states
	private void collapseBottomBar() {
		Log.TRACE(TAG, "");
		// The target is always the opposite of the current state, so setBottomBarState never
		// takes its early-return branch from here.
		boolean expand = !bottomBarCollapsed;
		setBottomBarState(expand, false);
	}


	/**
	 * Returns early only when the state already matches and animate is false; animate true always
	 * reapplies. A non-animated collapse calls expandBottomBar, which re-enters with
	 * youtubeEnabled and animate true, so once the fragment is initialized the final state is
	 * youtubeEnabled and not the requested value.
	 */
	private void setBottomBarState(boolean collapsed, boolean animate) {
		Log.DEBUG(TAG, "setBottomBarState(" + collapsed + ", " + animate + "), isBottomBarCollapsed? " + bottomBarCollapsed);
		if (collapsed == bottomBarCollapsed && !animate) {
			Log.DEBUG(TAG, "bottom bar is already in the desired state");
		} else {
			bottomBarCollapsed = collapsed;

			int bgcolor = Color.TRANSPARENT;
			if (collapsed) {
				if (!animate) {
					expandBottomBar();
				}
				bottomBarLastMessage.setVisibility(View.VISIBLE);
				bottomBarUsername.setVisibility(View.VISIBLE);

				bgcolor = OVERLAY_COLOR;
			}
			refreshBottomBar();
			// The height is 22dp in both states.
			setBottomBarHeight(R.dimen.dimen_22dp, bgcolor);
		}
	}


	/**
	 * Turns the dimension resource into pixels and sets the layout params again so the new height
	 * takes effect.
	 */
	private void setBottomBarHeight(int heightId, int bgcolor) {
		ViewGroup.LayoutParams params = bottomBar.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(heightId);
		Log.DEBUG(TAG, "Resizing bottom bar to " + params.height);
		bottomBar.setLayoutParams(params);
	}


	/**
	 * The list is refreshed first, then the username and the last message line, and then the chat
	 * controls are shown.
	 */
	public void refreshBottomBar() {
		Log.TRACE(TAG, "");
		refreshMessageList();
		updateBottomBarUsername();
		updateLastMessage();

		showChatControls();
	}


	private void updateBottomBarUsername() {
		String username = "";
		String text = "";
		// When collapsed, the bar shows "@sender: " for the last sender, or an empty prefix if
		// there are no messages. When expanded, it always shows the current user's name. The text
		// color follows whichever name was chosen.
		if (bottomBarCollapsed) {
			if (chatFragment.getMessageCount() > 0) {
				username = chatFragment.getLastSenderName();
				text = "@" + username + ": ";
			}
		} else {
			username = OncamApplication.getInstance().getSession().getCurrentUser().getUserName();
			text = "@" + username + ": ";
		}
		Log.DEBUG(TAG, "username is: " + text);
		bottomBarUsername.setText(text);

		bottomBarUsername.setTextColor(chatFragment.getUserColor(username));
	}


	private void updateLastMessage() {
		String text = chatFragment.getLastMessage(this);
		Log.DEBUG(TAG, "last message is: " + text);
		bottomBarLastMessage.setText(text);
	}


	/**
	 * Does nothing until the chat fragment is initialized. The target state is youtubeEnabled, and
	 * animate true makes sure it is applied even if it already matches.
	 */
	private void expandBottomBar() {
		if (chatFragment.isInitialized()) {
			Log.TRACE(TAG, "");
			setBottomBarState(youtubeEnabled, true);
			bottomBarPending = false;
		}
	}


	/**
	 * True only while not recording and while the activity is not finishing.
	 */
	private boolean isChatActive() {
		return !recording && !isFinishing();
	}


	/**
	 * Moves the stored geometry to landscape. If the window was stored as 1080x1920, it becomes
	 * width 1920 and height 1080, and the capture layout size is updated. The videos area is
	 * swapped the same way, and its new size goes to the YouTube manager.
	 */
	private void onOrientationChange() {
		Log.DEBUG(TAG, "onPortraitToLandscapeChange. windowWidth: " + windowWidth
				+ ", windowHeight: " + windowHeight
				+ ", videosAreaWidth: " + videosAreaWidth
				+ ", videosAreaHeight" + videosAreaHeight);

		forcePortrait = false;
		ready = forcePortrait;
		videoCapture.onActivityOrientationChange(true);
		if (windowWidth < windowHeight) {
			int temp = windowHeight;
			windowHeight = windowWidth;
			windowWidth = temp;
			updateCaptureLayoutSize();
		}
		if (videosAreaWidth < videosAreaHeight) {
			setVideosArea(videosAreaHeight, videosAreaWidth);
			youtubeManager.setVideoSize(videosAreaWidth, videosAreaHeight);
		}
		// While the incoming call screen is showing, the activity orientation is left as it is.
		if (followOverlayVisible && backgroundView != null && backgroundView.getVisibility() == View.VISIBLE) {
			Log.DEBUG(TAG, "user is in incoming call screen. Keeping current Activity orientation");
		} else {
			Log.DEBUG(TAG, "changing Activity orientation");
			// With cameraFlag set, the orientation is left to the system; otherwise it is locked
			// to landscape.
			if (cameraFlag) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			// chatPaused is cleared the first time it is seen here, and the camera frame is
			// resized to the full videos area with zero margins.
			if (chatPaused) {
				chatPaused = false;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videosAreaWidth, videosAreaHeight);
				int margin = 0;
				params.setMargins(margin, margin, margin, margin);
				cameraFrame.setLayoutParams(params);
			}
		}

		if (videoCapture != null) {
			// The capture view is sized as the small view and pinned to the bottom right. The
			// avatar layout copies those params so it sits in the same place.
			FrameLayout.LayoutParams captureParams = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();
			captureParams.width = getSmallViewWidth();
			captureParams.height = getSmallViewHeight();
			captureParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

			getFullWidth();
			getFullHeight();
			ViewGroup.MarginLayoutParams avatarParams = (ViewGroup.MarginLayoutParams) avatarLayout.getLayoutParams();
			copyLayoutParams(captureParams, 0, avatarParams);
			avatarLayout.setLayoutParams(avatarParams);
		}

		// Lays out now and again 500 ms later, so sizes that only settle after the orientation
		// change are picked up.
		refreshVideoLayout();
		scheduleVideoLayout(500L);
	}


	public void scheduleVideoLayout(long delay) {
		// The no-argument Handler posts to the calling thread's looper. runOnUiThread then moves
		// the refresh onto the UI thread, where it is skipped if videoCapture is null by then.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (videoCapture != null) {
									refreshVideoLayout();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, delay);
	}


	public void layoutVideos() {
		// The host side of a direct call keeps its current layout while the follow overlay is
		// showing.
		if (followOverlayVisible && isDirectCall() && isHostCall()) {
			return;
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		// Outside direct calls, and without cameraFlag, a portrait size is swapped into landscape,
		// for example 1080x1920 becomes 1920x1080.
		if (!isDirectCall() && width < height && !cameraFlag) {
			int i = width;
			width = height;
			height = i;
		}

		UiUtils.logLn("PG: VideoSize: ************************");
		UiUtils.logLn("PG: VideoSize: videowidth : " + width);
		UiUtils.logLn("PG: VideoSize: videoheight: " + height);

		try {

			// The videos layout, camera frame and capture view are each hidden, resized to the
			// full size with zero margins, invalidated and marked for layout, then made visible
			// again at the end.
			if (videosLayout != null) {
				videosLayout.setVisibility(View.GONE);
				textDrawView.setVisibility(View.GONE);
				ViewGroup.LayoutParams params = videosLayout.getLayoutParams();
				if (params != null) {
					if (params instanceof RelativeLayout.LayoutParams) {
						RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) params;
						relParams.width = width;
						relParams.height = height;
						relParams.setMargins(0, 0, 0, 0);
						videosLayout.setLayoutParams(relParams);
					} else {
						params.width = width;
						params.height = height;
					}
				}
				videosLayout.invalidate();
				videosLayout.postInvalidate();
				videosLayout.forceLayout();
			}

			if (cameraFrame != null) {
				cameraFrame.setVisibility(View.GONE);
				ViewGroup.LayoutParams params = cameraFrame.getLayoutParams();
				if (params != null) {
					if (params instanceof RelativeLayout.LayoutParams) {
						RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) params;
						relParams.width = width;
						relParams.height = height;
						relParams.setMargins(0, 0, 0, 0);
						cameraFrame.setLayoutParams(relParams);
					} else {
						if (params instanceof FrameLayout.LayoutParams) {
							FrameLayout.LayoutParams relParams = (FrameLayout.LayoutParams) params;
							relParams.width = width;
							relParams.height = height;
							relParams.setMargins(0, 0, 0, 0);
							cameraFrame.setLayoutParams(relParams);
						} else {
							params.width = width;
							params.height = height;
						}
					}
				}
				cameraFrame.invalidate();
				cameraFrame.postInvalidate();
				cameraFrame.forceLayout();
			}


			if (videoCapture != null) {
				videoCapture.setVisibility(View.GONE);
				ViewGroup.LayoutParams params = videoCapture.getLayoutParams();
				if (params != null) {
					if (params instanceof RelativeLayout.LayoutParams) {
						RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) params;
						relParams.width = width;
						relParams.height = height;
						relParams.setMargins(0, 0, 0, 0);
						videoCapture.setLayoutParams(relParams);
					} else {
						// For FrameLayout params the capture view is also pinned to the bottom
						// right.
						if (params instanceof FrameLayout.LayoutParams) {
							FrameLayout.LayoutParams relParams = (FrameLayout.LayoutParams) params;
							relParams.width = width;
							relParams.height = height;
							relParams.setMargins(0, 0, 0, 0);
							relParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
							videoCapture.setLayoutParams(relParams);
						} else {
							params.width = width;
							params.height = height;
						}
					}
				}
				videoCapture.invalidate();
				videoCapture.postInvalidate();
				videoCapture.forceLayout();
			}

			// findViewById may return null here, and the resulting exception is caught so the rest
			// of the pass still runs.
			try {
				ViewGroup livechatLayout = (ViewGroup) findViewById(R.id.livechatlayout);
				livechatLayout.invalidate();
				livechatLayout.postInvalidate();
				livechatLayout.forceLayout();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				ViewGroup videosDataLayout = (ViewGroup) findViewById(R.id.videos);
				videosDataLayout.invalidate();
				videosDataLayout.postInvalidate();
				videosDataLayout.forceLayout();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (cameraFrame != null) {
				cameraFrame.invalidate();
				cameraFrame.postInvalidate();
				cameraFrame.forceLayout();
			}

			try {
				// Hiding and then showing the root layout makes it go through layout again with
				// the new sizes.
				rootLayout.setVisibility(View.GONE);
				rootLayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				videosLayout.setVisibility(View.VISIBLE);
				textDrawView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cameraFrame != null) {
				cameraFrame.setVisibility(View.VISIBLE);
			}
			if (videoCapture != null) {
				videoCapture.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Re-lays out the videos only when there is no background view or it is not visible, which
	 * keeps the incoming call screen from being resized.
	 */
	public void refreshVideoLayout() {
		if (backgroundView == null || backgroundView.getVisibility() == View.INVISIBLE || backgroundView.getVisibility() == View.GONE) {
			layoutVideos();
		}
	}


	/**
	 * In embedded mode this reports whether the follow overlay is visible; otherwise it reports
	 * forcePortrait.
	 */
	public boolean isVideoLayoutReady() {
		if (embeddedMode) {
			return followOverlayVisible;
		} else {
			return forcePortrait;
		}
	}

	/*
	 * Runs the live-call screen: it keeps call and UI state in fields and turns toggle events into
	 * button drawables and tags plus calls on ClientConnection, CommonUtils and LiveListController.
	 * Invites pass through clientConnection.updateRoom, and the follow-up work is queued until
	 * onUpdateRoomResult reports back. Follow requests go asynchronously through the application
	 * service and are settled on the UI thread with a counter. YouTube state changes load videos and
	 * re-size the video area, and an OrientationManager drives a rotate hint on five-second delays.
	 */


	private boolean isInviteSent = false;

	private boolean callEnded = false;

	private boolean isLiveVisible = false;


	private boolean captureAttached = false;


	private int dropInUserId = -1;


	private int onlineOfflineStatus = 1;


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

	/**
	 * Keeps setGridState from scheduling message 30 more than once while the flag stays set.
	 */
	private boolean isOverlayRequested = false;

	public Button conferenceButton = null;

	public String currentVideoTitle = null;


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
	 * is fed back through onIncomingLmmdNv, and message 30 is sent to messageHandler after 2000 ms,
	 * only on the first such refresh.
	 */
	private void setGridState(boolean isSingleGrid, boolean doRefresh) {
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
				messageHandler.sendEmptyMessageDelayed(30, 2000L);
			}
		}
	}


	/**
	 * Both buttons get the same drawable (off when muted) and the mute flag as their tag before
	 * CommonUtils applies the mute.
	 */
	private void setMicMuteState(boolean isMicDisabled) {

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
	private void setVideoOnOffState(boolean isVideoMuted) {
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
	private void setLiveListState(boolean isUserListVisible) {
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

		// Same drawable mapping as setLiveListState, but it only refreshes the controller and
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
		// runnable is posted to messageHandler so it runs on a later turn rather than inside this
		// call. On failure the runnable is dropped and the error is shown. Nothing is dequeued
		// once the activity is finishing.
		Log.DEBUG(TAG, "resultOfUpdateRoom(" + isSuccess + ")");

		if (!isFinishing()) {
			Runnable runnable = null;
			if (awaitingGroupMembers) {
				if (isSuccess) {
					Log.DEBUG(TAG, "Success: connection layer accepted the userIds array");
					awaitingGroupMembers = false;

					if (isHostCall() && isPreexistingGroupCall) {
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
					messageHandler.post(runnable);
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
	public void onResult(String videoId, String videoTitle) {
		Log.DEBUG(TAG, "onVideoClick(" + videoId + ", " + videoTitle + ")");
		HashMap<String, String> youtubeStates = new HashMap<String, String>();
		youtubeStates.put("PlayerState", "loading");
		youtubeStates.put("VideoId", videoId);
		youtubeStates.put("from", CommonUtils.getCurrentUserId());
		String ntpTimestamp = CommonUtils.getNtpTimestampString();
		youtubeStates.put("TimeStamp", ntpTimestamp);
		youtubeStates.put("VideoTitle", StringUtils.escapeForXML(videoTitle));
		onYoutubeStatesReceived(youtubeStates);

		youtubeManager.setTimestamp(Double.parseDouble(ntpTimestamp));
		youtubeManager.loadVideo(videoId, videoTitle, sessionId, false);
		YoutubeSession.getInstance().setManager(youtubeManager);
		YoutubeSession.getInstance().start();
		currentVideoId = videoId;

		setTitleText(videoTitle);
	}


	@Override
	public void onComplete() {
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
	public void onYoutubePublishingChange(final boolean isYoutubePublishing) {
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


	public void onYoutubeVisibilityChange(final boolean show) {
		// Repeating the current value does nothing, so handleYoutubeVisibilityChange runs only on
		// a real change.
		if (!isFinishing() && youtubeEnabled != show) {
			Log.DEBUG(TAG, "onYoutubeVisibilityChange(" + show + ")");
			youtubeEnabled = show;
			handleYoutubeVisibilityChange();
		}
	}

	/*
	 * Runs a live call screen and keeps shared YouTube playback in step with other participants. The
	 * join, info and update requests each pick a call id, preferring callId over fallbackCallId, and
	 * pass it with the call type and the shared renderer and listener to the chat fragment.
	 * processYoutubePayload parses one XML payload, drops stale or self-sent messages, and turns its
	 * player state into load, play, pause, seek or close calls on youtubeManager. audioPlaybackReady
	 * links joinCall to the payload handler: a host joining an existing call sets it, and the first
	 * payload carrying a player state clears it. The button and layout methods rearrange controls when
	 * YouTube is enabled or disabled.
	 */
	/**
	 * Registers itself as the click, touch, bitmap, result, landscape and GL error listener, so those
	 * callbacks all run through this one activity instance.
	 */

    GiftHandler giftHandler;

    
    public static String lastCallId;

    public static String lastCallType;

    public static int lastCallFlags;

    private String fallbackCallId = "-1";

    private LinearLayout youtubeTopBarItems = null;

    private Button inviteLeftButton = null;

    private ChatMessageListener callListener = new ChatMessageListener();

;

    /**
     * Resolves the call id in order: callId unless null or "-1", else fallbackCallId under the
     * same test, else "-1". For example, callId "-1" with fallbackCallId "42" joins "42". A
     * pending call rejoins the chat room before the new join request goes out.
     */
    public void joinCall() {
        Log.TRACE(TAG, "");
        String cid = "-1";
        if(callId != null && !callId.equals("-1")) {
            cid = callId;
        } else if(fallbackCallId != null && !fallbackCallId.equals("-1")){
            cid = fallbackCallId;
        }
        if (hasPendingCall) {
            rejoinChatRoom();
        }
        // Only a host arriving through the "isJoiningCall" extra gets the flag set, so that the
        // first player-state payload can restart that host's own video.
        if(isHostCall() && getIntent().getBooleanExtra("isJoiningCall", false)){
            audioPlaybackReady = true;
        }
        chatFragment.joinCall(cid, getHostUserId(), UiUtils.getCallType(isPublicCall, isPreexistingGroupCall, isPpvCall, chatOpen, isCallToSelected), audioPlaybackReady, chatterRenderer,
                callListener);
    }


    /**
     * Uses the same id fallback as joinCall but requests call info, without rejoining and without
     * the audio flag.
     */
    public void requestCallInfo() {
        Log.TRACE(TAG, "");
        String cid = "-1";
        if(callId != null && !callId.equals("-1")) {
            cid = callId;
        } else if(fallbackCallId != null && !fallbackCallId.equals("-1")){
            cid = fallbackCallId;
        }
        chatFragment.requestCallInfo(cid, getHostUserId(), UiUtils.getCallType(isPublicCall, isPreexistingGroupCall, isPpvCall, chatOpen, isCallToSelected), chatterRenderer,
                callListener);
    }


    /**
     * Same id fallback again; only the fragment method differs, asking for a call update.
     */
    public void requestCallUpdate() {
        Log.TRACE(TAG, "");
        String cid = "-1";
        if(callId != null && !callId.equals("-1")) {
            cid = callId;
        }else if(fallbackCallId != null && !fallbackCallId.equals("-1")){
            cid = fallbackCallId;
        }
        chatFragment.requestCallUpdate(cid, getHostUserId(), UiUtils.getCallType(isPublicCall, isPreexistingGroupCall, isPpvCall, chatOpen, isCallToSelected), chatterRenderer,
                callListener);
    }


    /**
     * Direct calls switch playback on and size the player before loading. Other calls switch
     * playback off and load into the default layout. The playbackActive checks keep
     * setPlaybackActive from running when the state wouldn't change.
     */
    private void loadYoutubeVideo(String videoId, String currentTimeStamp, String title) {
        if (isDirectCall()) {

            if(!playbackActive){
                setPlaybackActive(true);
            }

            youtubeManager.setPlayerLayout(900, 500, 100, 0, currentTimeStamp);

        } else {
            if (playbackActive) {
                setPlaybackActive(false);
            }
        }
        youtubeManager.loadVideo(videoId, title, currentTimeStamp, true);
        // A blank or null title falls back to updateTitle, so the header never shows an empty
        // video title.
        if(title != null && title.trim().length()!=0){
            setTitleText(title);
        } else {
            updateTitle();
        }
    }


    private void refreshChatFragment() {
        Log.TRACE(TAG, "");
        chatFragment.refresh();
    }


    /**
     * Ignored when the activity is finishing or when the text has no "<payload" marker. Otherwise
     * every routing decision below rests on the attributes of a single tag.
     */
    private void processYoutubePayload(String payloadInfo) {
        UiUtils.logLn("PG: XML: "+payloadInfo);
        if(!isFinishing()){
            if (payloadInfo != null && payloadInfo.contains("<payload")) {

                String from = null;
                String playerState = null;
                String videoId = null;
                String seekTime = null;

                String xmppMessagesentTime = null;
                String title = "";
                String user = null;
                try {
                    // Attributes are looked up with an empty namespace. If parsing throws, the
                    // values read so far are kept and processing goes on with them; title stays ""
                    // only when no start tag was reached.
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(payloadInfo));
                    int eventType = xpp.getEventType();
                    // only the attributes of the first start tag are read
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            from = xpp.getAttributeValue("", "from");
                            playerState = xpp.getAttributeValue("", "PlayerState");
                            videoId = xpp.getAttributeValue("", "VideoId");
                            seekTime = xpp.getAttributeValue("", "SeekTime");
                            title = xpp.getAttributeValue("", "VideoTitle");
                            xmppMessagesentTime = xpp.getAttributeValue("", "TimeStamp");
                            user = xpp.getAttributeValue("", "Server");
                            break;
                        }
                        eventType = xpp.next();
                    }
                } catch (Exception e) {
                    Log.ERROR(TAG, "Error parsing payload tag");
                    e.printStackTrace();
                }

                //log all the values found in xml payload data
                Log.DEBUG(TAG, "Server value: " + user + ", TimeStamp value: " + xmppMessagesentTime + ", VideoId value: " + videoId + ", from value: " + from + ", PlayerState value: " + playerState + ", VideoTitle value: " + title);

                // This default stays in place when TimeStamp is missing or can't be parsed. It
                // then feeds both the staleness check and the newStartTime comparison below.
                double xmppMessageTimeStampDouble = 9.9999999999E09;
                if (xmppMessagesentTime != null) {
                    try {
                        xmppMessageTimeStampDouble = Double.parseDouble(xmppMessagesentTime);
                    } catch (Exception e) {
                        Log.ERROR(TAG, "cant parse timestamp into double");
                        e.printStackTrace();
                    }
                }

                Log.DEBUG(TAG, "remote timestamp: " + xmppMessageTimeStampDouble + ", initial timestamp: " + initialTimestamp);

                // A payload is dropped only when both conditions hold, so any payload with a
                // Server value always passes. Example: with initialTimestamp 100.0, TimeStamp "50"
                // and no Server, the payload is ignored; the same payload with Server "loadNew" is
                // processed. A TimeStamp of "NaN" fails the >= test and counts as old.
                if (!(xmppMessageTimeStampDouble >= initialTimestamp) && CommonUtils.isEmptyString(user)) {
                    Log.WARNING(TAG, "This payload message is related to previous calls, so ignoring it.");
                } else {
                    Log.DEBUG(TAG, "This payload message is correctly related to this call.");
                    if (!CommonUtils.isEmptyString(playerState)) {


                        // The flag is cleared by the first payload with a player state, whatever
                        // its sender. Only when that payload comes from the current user does it
                        // restart the video and return; any other sender falls through to normal
                        // handling.
                        if (audioPlaybackReady) {
                            audioPlaybackReady = false;
                            if (from != null && from.equals(CommonUtils.getCurrentUserId())) {
                                startYoutubeVideo(videoId, playerState, seekTime);
                                return;
                            }
                        }


                        //ignore messages published to us by ourself
                        if ((from != null) && from.equals(CommonUtils.getCurrentUserId())) {
                            Log.DEBUG(TAG, "This payload message is published by ourselves, so ignoring it.");
                        } else {
                            String currentId = null;
                            UiUtils.logLn("PG: 2500: Pubsub: "+payloadInfo);
                            // This branch decides between senders when a player already exists. A
                            // "loading" payload from a sender other than the current player's
                            // owner replaces it only if it is newer. Start times are compared in
                            // whole milliseconds: 10.5 s becomes 10500 and 12.0 s becomes 12000,
                            // so the second one wins. Older loads from another sender are dropped
                            // by the return.
                            if (youtubeManager !=null && youtubeManager.getPlayer() != null) {
                                currentId = youtubeManager.getCurrentPlayerId();
                                long currentStartTime = (long) (youtubeManager.getStartTime() * 1000.0D);
                                long newStartTime = (long) (xmppMessageTimeStampDouble * 1000.0D);

                                if (currentId != null && !currentId.equals(from)) {
                                    if (playerState.contains("loading")) {
                                        UiUtils.logLn("PG: 2500: loading new video : " +from+" : "+videoId);
                                        if (newStartTime > currentStartTime) {
                                            UiUtils.logLn("PG: 2500: loading new video : " +from+" : "+videoId);
                                            youtubeManager.releasePlayer(currentId);
                                            youtubeManager.setCurrentPlayerId(from);
                                            if(isDirectCall())addContactButton.setVisibility(View.VISIBLE);

                                            loadYoutubeVideo(videoId, from, title);
                                        }
                                        return;
                                    }
                                }

                            }

                            // "loadNew" in the Server attribute is checked before the plain
                            // loading case. Its "closed" state closes that sender's player. Any
                            // other state stores the video info and loads it, provided videoId is
                            // non-blank and not the literal text "null".
                            if (user != null && user.equalsIgnoreCase("loadNew")){


                                if (playerState != null && playerState.equals("closed")) {
                                    if (youtubeManager != null && youtubeManager.getPlayer() != null) {
                                        youtubeManager.closePlayer(from);
                                    }
                                } else if (videoId != null && videoId.trim().length() != 0 && !videoId.trim().equalsIgnoreCase("null")) {

                                    YoutubeVideoInfo youtubeVideoInfo  = new YoutubeVideoInfo();
                                    youtubeVideoInfo.setServer(user);
                                    youtubeVideoInfo.setVideoId(videoId);
                                    youtubeVideoInfo.setFrom(from);
                                    youtubeVideoInfo.setTitle(title);
                                    youtubeVideoInfo.setSeekTime(seekTime);
                                    youtubeVideoInfo.setPlayerState(playerState);

                                    synchronized(youtubeItemsByVideoId) {
                                        youtubeItemsByVideoId.put(from, youtubeVideoInfo);
                                        lastMessageText = from;
                                    }

                                    if(isDirectCall())addContactButton.setVisibility(View.VISIBLE);
                                    loadYoutubeVideo(videoId, from, title);
                                }
                            } else  if (playerState.contains("loading") && videoId != null && videoId.trim().length() != 0) {
                                if (videoId != null && videoId.trim().length() != 0 && !videoId.trim().equalsIgnoreCase("null")) {
                                    if(isDirectCall())addContactButton.setVisibility(View.VISIBLE);
                                    loadYoutubeVideo(videoId, from, title);
                                }
                            } else if (youtubeManager.getPlayer() != null && youtubeManager.getPlayer().isInitialized()) {

                                if (playerState.contains("playing") && videoId != null && videoId.trim().length() != 0) {

                                    if (isDirectCall()) {
                                        if(currentId !=null)from = currentId;
                                    }
                                    // A seek time of "0" or "0.0" just resumes play. Otherwise a
                                    // seek is forced only on large drift: more than 5000 ms ahead
                                    // or more than 15000 ms behind. Example: at 60000 ms, a target
                                    // of 63000 is scheduled; targets of 70000 and 40000 seek right
                                    // away.
                                    if (seekTime != null && seekTime.trim().length() != 0 && !seekTime.equalsIgnoreCase("0") && !seekTime.equalsIgnoreCase("0.0")) {
                                        int newTime = CommonUtils.convertSecsToMillis(seekTime);
                                        int currentTime = youtubeManager.getCurrentTimeMillis(from);
                                        //seek only when appropriate
                                        if(currentTime!=0 && ((newTime-currentTime>5000||(newTime-currentTime<-15000)))) {
                                            youtubeManager.seekTo(from, newTime);
                                            youtubeManager.play(from);
                                        } else if(currentTime==0){ //when playback is just started
                                            youtubeManager.play(from);
                                            youtubeManager.seekTo(from, newTime);
                                        } else {
                                            youtubeManager.scheduleSeek(from, newTime);
                                        }
                                    } else {
                                        youtubeManager.play(from);
                                    }
                                } else if (playerState.contains("paused")) {

                                    String targetId = from;
                                    if (isDirectCall()) {
                                        if(currentId !=null)targetId = currentId;
                                    }
                                    youtubeManager.pause(targetId);
                                } else if (playerState.contains("closed")) {
                                    UiUtils.logLn("PG: 3026: OncamLiveChat: ProcessYTPayload: from: "+from);
                                    if (isDirectCall()) {
                                        if(currentId !=null)from = currentId;

                                    }
                                    // In direct calls a moderator closes the player keyed by
                                    // sessionId, and other users close it by sender or currentId.
                                    // In every case the title is cleared afterwards.
                                    if(isDirectCall()){

                                        if(isModerator){

                                            youtubeManager.closePlayer(sessionId);

                                        } else {
                                            youtubeManager.closePlayer(from);
                                        }


                                    } else {
                                        youtubeManager.closePlayer(from);
                                    }
                                    setTitleText("");

                                } else if (playerState.contains("seeking")) {
                                    String targetId = from;
                                    if (isDirectCall()) {
                                        if(currentId !=null)targetId = currentId;
                                    }
                                    // This branch doesn't check seekTime, so a missing or
                                    // non-numeric value can make the conversion fail. Any
                                    // exception from it is printed and the payload is dropped.
                                    try{
                                        youtubeManager.seekTo(targetId,CommonUtils.convertSecsToMillis(seekTime));
                                    } catch(Exception ex){
                                        CommonUtils.printStackTrace(ex);
                                    }
                                }
                            } else {
                                android.util.Log.v("", "PG: Player not initialized");
                            }
                        }
                    } else {
                        Log.ERROR(TAG, "no player state found in the payload");
                    }
                }
            }
        }
    }

    
    /**
     * Checks only currentVideoId; callId and fallbackCallId play no part in the result.
     */
    public boolean hasCallId() {
        return !CommonUtils.isEmptyString(currentVideoId);
    }


    /**
     * Forward and close are always shown. When YouTube is enabled, the lines after the direct-call
     * block again hide the youtube and incoming buttons, make the flag invisible and show the
     * second controls row. Of that block, only the host flip-camera change survives. When it is
     * disabled, each left button takes the opposite visibility of its partner: youtube against
     * camera, incoming against video, flag and flip against invite. Group and other non-direct
     * calls then hide all three.
     */
    private void updateYoutubeButtons(){
        boolean isYoutubeVisible = youtubeEnabled;
        Log.DEBUG(TAG, "isYoutubeVisible ? "+isYoutubeVisible);
        forwardButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        if(isYoutubeVisible){

            if(isDirectCall()){
                youtubeButton.setVisibility(View.GONE);
                incomingVideoButton.setVisibility(View.GONE);
                flagLeftButton.setVisibility(View.VISIBLE);

            if(isHostCall()){
                flipCameraButton.setVisibility(View.VISIBLE);
            }
            }

            youtubeButton.setVisibility(View.GONE);
            incomingVideoButton.setVisibility(View.GONE);
            flagLeftButton.setVisibility(View.INVISIBLE);
            youtubeTopBarItems.setVisibility(View.VISIBLE);
            setBottomBarState(true, false);
        } else {

            if(!isDirectCall()){
                youtubeTopBarItems.setVisibility(View.VISIBLE);
            }
            youtubeButton.setVisibility(cameraButton.getVisibility()== View.VISIBLE ? View.GONE:View.VISIBLE);
            incomingVideoButton.setVisibility(videoButton.getVisibility()== View.VISIBLE ? View.GONE : View.VISIBLE);

           if(isHostCall()){
               flipCameraButton.setVisibility(inviteLeftButton.getVisibility()== View.VISIBLE ? View.GONE : View.VISIBLE);
            }
            flagLeftButton.setVisibility(inviteLeftButton.getVisibility()== View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

            if(!isDirectCall()){
                youtubeButton.setVisibility(View.GONE);
                incomingVideoButton.setVisibility(View.GONE);
                flagLeftButton.setVisibility(View.GONE);
            }

               titleText.setVisibility(View.VISIBLE);
               subtitleText.setVisibility(View.VISIBLE);
               callDescriptionText.setVisibility(View.VISIBLE);
            setBottomBarState(false, false);
        }
    }


    /**
     * Does nothing while the follow overlay is shown, apart from logging. Otherwise chat controls
     * are shown first, then the YouTube-specific or normal arrangement is applied.
     */
    private void handleYoutubeVisibilityChange() {

        if(followOverlayVisible){
            Log.DEBUG(TAG, "incoming or outgoing screen active");
        } else {
            showChatControls();
            if(youtubeEnabled){
                Log.DEBUG(TAG, "moving or hidding anything that could cover youtube player, to act in accordance with youtube ToS");


                int bottomMargin = 0;


                // Non-direct calls leave full screen through setGridState before the buttons
                // update, so updateYoutubeButtons works on the grid layout.
                if(isDirectCall()){
                    bottomMargin = Math.round(videosAreaHeight/2f);
                } else {
                    if(isFullScreen) setGridState(true, true);
                    updateYoutubeButtons();
                   bottomMargin = getResources().getDimensionPixelSize(com.ixlavio.global.R.dimen.dimen_170dp);
                }

                // Countdown, call controls and both bars are hidden or collapsed while the player
                // is visible. Selecting -1 clears the current selection in both bars.
                countdownText.setVisibility(View.GONE);
                callControls.hideControls();

                bottomBarView.collapse();
                youtubeOverlay.collapse();

                bottomBarView.select(-1);
                youtubeOverlay.select(-1);

            } else {
                Log.DEBUG(TAG, "restoring normal UI now that youtube isnt visible anymore");

                if(!isDirectCall()){
                    updateYoutubeButtons();
                }

                bottomBarView.select(-1);
                youtubeOverlay.select(-1);

            }


            // Runs in both branches after the button and bar states are settled, so the video
            // layout and comment margin are computed from the final visibility.
            layoutVideosForYoutube();

            updateCommentLayoutMargin();
        }
    }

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
	/**
	 * Acts as its own click, touch, bitmap, result, landscape and GL error listener, so objects given
	 * `this` (such as the chat fragment in loadRoom) call back into this activity.
	 */

	private static final int PRIORITY_DEFAULT = 1;

	private View contentView;


	private com.ixlavio.global.ui.controls.CallPanel callPanel = null;

	private com.ixlavio.global.ui.controls.CallOverlay callOverlay = null;

	/**
	 * Created lazily in loadRoom and handed to reqForYuvOfProfilePic as the receiver of the
	 * profile picture request.
	 */
	private YuvCallback yuvCallback;

	public boolean isInviteCall = false;

	public boolean isForwardCall = false;

	private boolean groupInvitePending = false;

	public Button startButton = null;


	CallHelper callHelper;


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
		isPreexistingGroupCall = getIntent().getBooleanExtra("preexisting_group_call",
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
						+ isPreexistingGroupCall);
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
		if (isPreexistingGroupCall) {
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
		hostTopic = getIntent().getStringExtra("host_topic");
		callDuration = getIntent().getIntExtra("host_minutes", -1);
		Log.DEBUG(TAG, "isPPVCall:" + isPpvCall);

		groupId = getIntent().getExtras().getString("groupid", null);
		UiUtils.logLn(
				"PG: LANDSCAPE_BUG: OncamLiveChat: loadRoom: privateGroupId: "
						+ groupId);

		onlineOfflineStatus = getIntent().getIntExtra("onlineofflinestatus", 1);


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
				withPreloaderVideo = getIntent().getBooleanExtra( "display_preloader", false);

				Log.DEBUG(TAG, "withPreloaderVideo: " + withPreloaderVideo);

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

		if (yuvCallback == null) {
			yuvCallback = new YuvCallback();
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
				CommonUtils.reqForYuvOfProfilePic(this, yuvCallback,
						getPeerUserId());
			}
		} else {
			if (isDirectCall()) {
				CommonUtils.reqForYuvOfProfilePic(this, yuvCallback,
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
			if (isPreexistingGroupCall) {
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
					messageHandler.sendEmptyMessageDelayed(28, 25000L);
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
			} else if (isPreexistingGroupCall) {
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
			// Reads the same preexisting_group_call extra that set isPreexistingGroupCall in loadRoom.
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
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: finishLoadingRoom: withPreloaderVideo: " + withPreloaderVideo);
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: finishLoadingRoom: isIncomingOrOutgoingScreenActive: " + followOverlayVisible);
		if (!isDirectCall() && isHostCall()) {
			textDrawView.setCallStarted(true);
		}
		// Title and call details are shown only when neither the preloader nor the call overlay is
		// active; the details are posted to uiHandler to run on a later message loop pass.
		if (!withPreloaderVideo && !followOverlayVisible) {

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
		if (!withPreloaderVideo) {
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
				if (isPreexistingGroupCall) {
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
			messageHandler.sendEmptyMessageDelayed(26, 12000L);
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

	/*
	 * Runs the live video call screen: it handles the moment an incoming or outgoing call is accepted,
	 * rearranges the video, preview and Youtube views, and announces calls to other users by sending
	 * XMPP IQ command packets built from JSON and XML strings. Four flags (isPublicCall, isPreexistingGroupCall,
	 * chatOpen, isCallToSelected) decide through isDirectCall and isGroupOrSelectedCall which layout,
	 * peer lookup and invite path applies. followOverlayVisible guards the one-time acceptance work,
	 * so a repeated accept callback only refreshes state. Announcing a call is gated in
	 * startXmppNotification, which proceeds only after both the connection flag and the readiness flag
	 * set by onIncomingReady or onOutgoingReady are true.
	 */

	private static final int PRIORITY_LOW = 0;

	private static final int PRIORITY_HIGH = 2;

	private static final int RETRY_COUNT = 4;


	private String youtubeVideoUrl;

	private YoutubeFragment youtubeFragment;

	private CustomTextDrawView customTextDrawView;

	private RelativeLayout callBackgroundLayout;

	private View incomingCallView = null;

	private View outgoingCallView = null;

	private FrameLayout videosFrame = null;

	private RelativeLayout videosAreaLayout = null;

	private RelativeLayout backgroundLayout = null;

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
			if (backgroundView != null && backgroundView.getVisibility() == View.VISIBLE) {
				backgroundView.setVisibility(View.GONE);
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
				contentContainer.removeView(youtubeView.getView());
				contentContainer.removeView(cameraFrame);
				videosAreaLayout.addView(cameraFrame);
				ViewGroup.LayoutParams layoutParams = cameraFrame.getLayoutParams();
				layoutParams.width = videosAreaWidth;
				layoutParams.height = videosAreaHeight;
				cameraFrame.setLayoutParams(layoutParams);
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
		if (isDirectCall() || isPublicCall || isPreexistingGroupCall || chatOpen || !isCallToSelected) {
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
			callBackgroundLayout.setBackgroundColor(Color.WHITE);
		} else if (viewsSwapped) {
			Log.DEBUG(TAG, "calling setPlaybackViewLowerRight");
			callBackgroundLayout.setBackgroundColor(Color.BLACK);
		} else {
			Log.DEBUG(TAG, "calling setCapturePreviewLowerRight");
			setCapturePreviewLowerRight();
			callBackgroundLayout.setBackgroundColor(Color.WHITE);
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
		return !isPublicCall && !isPreexistingGroupCall && !chatOpen && !isCallToSelected;
	}


	public boolean isGroupOrSelectedCall() {
		return chatOpen || isPreexistingGroupCall || isCallToSelected;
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
		if (!isActivityPaused) {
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
					"forward_call", new IgnoredResponse());
			sendForwardCallInvite(callId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Callback that ignores every success, bulk and error result, so a forward request is
	 * fire-and-forget.
	 */
	class IgnoredResponse extends IOncamHTTPResponse.Stub {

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
						+ StringUtils.escapeForXML(ytVideoIdFinal) + "'>" + "<value>" + StringUtils.escapeForXML(jsonMessage) + "</value></field>" + "</x>"
						+ "</command>";

				return xmlString;
			}
		};

		IQ.setDefaultXmlns("jabber:client");
		String forwardJID = OncamApplication.getInstance().getSession().getUserInfo().getUserId().toString() + "@forward.chat.example";
		callForward.setTo(forwardJID);
		callForward.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
		Log.INFO(TAG, "IQ message is : " + callForward.toXML());

		UiUtils.logLn("PG: NO_INCOMING: XML: " + callForward.toXML());
		try {
			// With no XMPP connection the invite is dropped without an error; send failures are
			// only printed.
			if (OncamXmppConnection.getInstance().getConnection() != null) {
				OncamXmppConnection.getInstance().getConnection().sendPacket(callForward);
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
		isCallReady = true;
		startXmppNotification();
	}


	private void onOutgoingReady() {
		Log.INFO(TAG, "");
		isCallReady = true;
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

		if (!isConnected || !isCallReady || (isPreexistingGroupCall && awaitingGroupMembers)) {

			Log.DEBUG(TAG, "Cant call start xmpp now. Will do it once all conditions are valid.");
			return;
		}

		Log.DEBUG(TAG, "All conditions met");

		// A group call with no group id cannot be announced, so the call UI is closed and an alert
		// is shown.
		if (isPreexistingGroupCall && groupId == null) {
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
				sendPublicCallInvite(callId, callDescription);
			} else if (isPreexistingGroupCall) {
				startGroupCall(callId, callDescription);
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
						startPrivateGroupCall(callId, callDescription);
					}
				}).start();

			} else if (chatOpen) {
				startPublicCall(callId, callDescription);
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
					xmlString += "<field var='description'><value>" + org.jivesoftware.smack.util.StringUtils.escapeForXML(hostTopic) + "</value></field>";
				}

				String jsonMessage = jsonobject.toString();
				String calltype = "publiccall";

				if (isPpvCall) {
					calltype = "ppvpubliccall";
				}

				xmlString = "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'>" + "<field var='content' type='" + calltype + "' "
						+ "calltype='init' callid='" + callidFinal + "' pn_text='" + org.jivesoftware.smack.util.StringUtils.escapeForXML(pnText) + "'" + getYoutubeVideoParam()
						+ "><value>" + org.jivesoftware.smack.util.StringUtils.escapeForXML(jsonMessage) + "</value></field>" + xmlString + "</x>" + "</command>";

				return xmlString;
			}
		};

		IQ.setDefaultXmlns("jabber:client");
		String forwardJID = OncamApplication.getInstance().getSession().getUserInfo().getUserId().toString() + "@forward.chat.example";
		notifyPublic.setTo(forwardJID);
		notifyPublic.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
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



    public boolean isPayPerView = false;


    // When set, the next invite is sent as a private one.
    private boolean privateInvite = false;


    private void startPublicCall(String callId, final String callDescription) {
        Log.INFO(TAG, "");

        JSONObject jsonObjectDetails = new JSONObject();
        try {
        	jsonObjectDetails.put("token", "onCalltoken");
        	jsonObjectDetails.put("callType", "publiccall");
        	jsonObjectDetails.put("callId", callId);
        	jsonObjectDetails.put("userImage", OncamApplication.getInstance().getSession().getCurrentUser().getProfilePictureUrl());
        	jsonObjectDetails.put("username", OncamApplication.getInstance().getSession().getCurrentUser().getUserName());
        	jsonObjectDetails.put("firstname", OncamApplication.getInstance().getSession().getCurrentUser().getFirstName());
        	jsonObjectDetails.put("lastname", OncamApplication.getInstance().getSession().getCurrentUser().getLastName());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        final JSONObject jsonObject = jsonObjectDetails;

        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
            	String payloadString = jsonObject.toString();
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
        				"<x xmlns='jabber:x:data' type='submit'>" +
        				"<field var='content' type='privategroupcallfav' calltype='init' callid='" + callId + "' pn_text='" + StringUtils.escapeForXML(callDescription) + "'" + getYoutubeVideoParam() +">" +
        				"<value>" + payloadString + "</value>" +
        				"</field>" +
        				"</x>" +
        				"</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(OncamApplication.getInstance().getSession().getCurrentUser()
                .getUserId().toString() + "@calls.xmpp.example");
        iq.setType(IQ.Type.SET);
        iq.setPacketID(Packet.nextID());

        Log.INFO(TAG, "IQ message is : " + iq.toXML());

        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
        try {
            if (OncamXmppConnection.getInstance().sendStartCallXmpp(iq)) {
                UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
            }
            onVideoStopped();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void startPrivateGroupCall(String callId, String description) {
    	if (callEnded) {
    		UiUtils.logLn("[SP][ANDROIDIV-3601] call already ended. Don't send xmpp");
    		
    	} else {
	        UiUtils.logLn("[SP][ANDROIDIV-3601] call is live. send xmpp");
	    	
	        final String callDescription = description; // whatever the user has entered in call description
	        // Every called user ID is added to pendingUserIds.
	
	        Log.INFO(TAG, "");
	
	        JSONObject jsonObjectDetails = new JSONObject();
	        try {
	        	jsonObjectDetails.put("token", "onCalltoken");
	        	jsonObjectDetails.put("callType", "publiccall");
	        	jsonObjectDetails.put("callId", callId);
	        	String collageUrl = OncamApplication.getInstance().getCollageImageURL();
	        	if (collageUrl == null) {
	        		jsonObjectDetails.put("userImage", OncamApplication.getInstance().getSession().getCurrentUser().getProfilePictureUrl());
	        	} else {
	        		jsonObjectDetails.put("userImage", OncamApplication.getInstance().getCollageImageURL());
	        	}
	        	jsonObjectDetails.put("username", OncamApplication.getInstance().getSession().getCurrentUser().getUserName());
	        	jsonObjectDetails.put("firstname", OncamApplication.getInstance().getSession().getCurrentUser().getFirstName());
	        	jsonObjectDetails.put("lastname", OncamApplication.getInstance().getSession().getCurrentUser().getLastName());
	        } catch (JSONException e1) {
	            e1.printStackTrace();
	        }
	
	        final JSONObject jsonObject = jsonObjectDetails;
	        String memberString = null;
	
	        final int[] userIds = this.getIntent().getExtras().getIntArray("userids");
	        if (userIds != null && userIds.length > 0) {
	            memberString = "[";
	
	            for (int i = 0; i < userIds.length; ++i) {
	                String userIdString = Integer.toString(userIds[i]);
	                memberString += "\"" + userIdString + "\"";
	                if (i < userIds.length - 1)
	                    memberString += ",";
	                try {
	                    int userId = Integer.parseInt(userIdString);
	                    if (!pendingUserIds.contains(userId))
	                        pendingUserIds.add(userId);
	                } catch (Exception e) {
	                    // nothing to do. Ignore this userId.
	                }
	            }
	            memberString += "]";
	        }
	
	        final String members = memberString;
	        if (members == null) {
	            Log.ERROR(TAG, "null memberString");
	        } else {
	            IQ iq = new IQ() {
	                @Override
	                public String getChildElementXML() {
	                	String payloadString = jsonObject.toString();
	                    return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
	            				"<x xmlns='jabber:x:data' type='submit'>" +
	            				"<field var='content' type='privategroupcall' calltype='init' callid='" + callId + "' pn_text='" + StringUtils.escapeForXML(callDescription) + "'" + getYoutubeVideoParam() +">" +
	            				"<value>" + payloadString + "</value>" +
	            				"<members>" + members + "</members>" +
	            				"</field>" +
	            				"</x>" +
	            				"</command>";
	                }
	            };
	            IQ.setDefaultXmlns("jabber:client");
	            iq.setTo(OncamApplication.getInstance().getSession().getCurrentUser()
	                    .getUserId().toString() + "@calls.xmpp.example");
	            iq.setType(IQ.Type.SET);
	            iq.setPacketID(Packet.nextID());
	
	            Log.INFO(TAG, "IQ message is : " + iq.toXML());
	
	            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
	            try {
	                if (OncamXmppConnection.getInstance().sendStartCallXmpp(iq)) {
	                    UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
	                }
	                onVideoStopped();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
    	}
    }


    private void joinCall(String callId) {
        Log.INFO(TAG, "");

        String callType = null;
        if (isPreexistingGroupCall) {
            callType = "groupcall";
        }
        else if (chatOpen) {
            callType = "privategroupcallfav";
        }
        else if (isCallToSelected) {
            callType = "privategroupcall";
        }
        else {
            callType = isPublicCall ? "publiccall" : "call";
        }

        final String forwardAttribute = isHostCall() ? "" : "forward='false'";
        final String callTypeCopy = callType;
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                        "<x xmlns='jabber:x:data' type='submit'>" +
                        "<field var='content' type='joincall' calltype='" + callTypeCopy + "' callid='" + callId +  "' hostid='" + getHostUserId() + "' " + forwardAttribute + "><value></value></field>" +
                        "</x>" +
                        "</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo("calls.xmpp.example");
        iq.setType(IQ.Type.SET);
        iq.setPacketID(Packet.nextID());
        Log.INFO(TAG, "IQ message is : " + iq.toXML());

        try {
            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
            if (OncamXmppConnection.getInstance().sendStartCallXmpp(iq)) {
                UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void rejectPrivateCall(int userId, String privateCallId, boolean isDecline, boolean isCall) {
        Log.INFO(TAG, "");

        try {
            sendCallDecline(userId, privateCallId, false, isCall);
        } catch (Exception e) {
            Log.ERROR(TAG, "v4_rejectPrivateCall : RemoteException");
            e.printStackTrace();
        }
    }


    private void sendCallDecline(int userId, String privateCallId, boolean isDecline, boolean isCall) {
        Log.INFO(TAG, "");

        JSONObject jsonDeclineObjectDetails = new JSONObject();
        try {
            jsonDeclineObjectDetails.put("token", "onCallDecline");
            jsonDeclineObjectDetails.put("callType", isCall ? "call" : "private");
            jsonDeclineObjectDetails.put("callId", privateCallId);
            jsonDeclineObjectDetails.put("endcall_mode", isDecline ? "endcall_decline" : "endcall_busy");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject jsonDeclineObject = jsonDeclineObjectDetails;

        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                String payloadString = jsonDeclineObject.toString();

                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                        "<x xmlns='jabber:x:data' type='submit'>" +
                        "<field var='content' type='rejectcall' callid='" + privateCallId + "'>" +
                        "<value>" + payloadString + "</value>" +
                        "</field>" +
                        "</x>" +
                        "</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(userId + "@calls.xmpp.example");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ message : " + iq.toXML());

        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
        try {
            if (OncamXmppConnection.getInstance().getConnection() != null) {
                OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void startGroupCall(String callId, final String callDescription) {
        Log.DEBUG(TAG, "privateCallId is " + callId + ", privateGroupId is " + groupId);

        JSONObject jsonObjectDetails = new JSONObject();
        try {
            jsonObjectDetails.put("token", "onCalltoken");
            jsonObjectDetails.put("callType", "groupcall");
            jsonObjectDetails.put("callId", callId);
            jsonObjectDetails.put("groupid", groupId);
            jsonObjectDetails.put("userImage", OncamApplication.getInstance().getSession().getCurrentUser().getProfilePictureUrl());
            jsonObjectDetails.put("username", OncamApplication.getInstance().getSession().getCurrentUser().getUserName());
            jsonObjectDetails.put("firstname", OncamApplication.getInstance().getSession().getCurrentUser().getFirstName());
            jsonObjectDetails.put("lastname", OncamApplication.getInstance().getSession().getCurrentUser().getLastName());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        final JSONObject jsonObject = jsonObjectDetails;

        final String groupName = CommonUtils.getPreexistingGroupNameById(this, groupId);

        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {

                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                        	"<x xmlns='jabber:x:data' type='submit'>" +
                        		"<field var='content' type='groupcall' calltype='init' callid='" + callId + "' groupname='" + StringUtils.escapeForXML(groupName) + "' pn_text='" + StringUtils.escapeForXML(callDescription) + "'" + getYoutubeVideoParam() + ">" +
                        			"<value>" + StringUtils.escapeForXML(jsonObject.toString()) + "</value>" +
                        		"</field>" +
                        	"</x>" +
                        "</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(groupId + "@calls.xmpp.example");
        iq.setType(IQ.Type.SET);
        iq.setPacketID(Packet.nextID());

        Log.INFO(TAG, "iq message is : " + iq.toXML());

        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
        try {
            if (OncamXmppConnection.getInstance().sendStartCallXmpp(iq)) {
                UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
            }
            onVideoStopped();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Sends one call invite per given user id.
    private void sendCallInvites(int[] userIds) {
        Log.INFO(TAG, "");

        if (userIds != null && userIds.length != 0) {
            textDrawView.setUserIds(userIds);
            String description = hostTopic != null ? hostTopic : "";

            String callType;
            if (!isPrivateCall() && !privateInvite) {
                callType = "public";
            } else if (userIds.length > 1) {
                callType = "public";
            } else {
                callType = "private";
            }

            String inviteType;
            if (!isPrivateCall() && !privateInvite) {
                if (isPublicCall) {
                    if (isPayPerView) {
                        inviteType = "ppvpubliccall";
                    } else {
                        inviteType = "publiccall";
                    }
                } else if (isPreexistingGroupCall) {
                    inviteType = "groupcall";
                } else if (chatOpen) {
                    inviteType = "privategroupcallfav";
                } else if (isCallToSelected) {
                    inviteType = "privategroupcall";
                } else {
                    inviteType = "call";
                }
            } else if (userIds.length > 1) {
                inviteType = "privategroupcall";
            } else {
                inviteType = "call";
            }
            privateInvite = false;

            final JSONObject inviteDetails = new JSONObject();
            try {
                inviteDetails.put("token", "onCalltoken");
                inviteDetails.put("callType", callType);
                inviteDetails.put("invitetype", inviteType);
                inviteDetails.put("callId", callId);
                inviteDetails.put("userImage", OncamApplication.getInstance().getSession().getCurrentUser().getProfilePictureUrl());
                inviteDetails.put("username", OncamApplication.getInstance().getSession().getCurrentUser().getUserName());
                inviteDetails.put("firstname", OncamApplication.getInstance().getSession().getCurrentUser().getFirstName());
                inviteDetails.put("lastname", OncamApplication.getInstance().getSession().getCurrentUser().getLastName());
                inviteDetails.put("groupid", groupId);
            } catch (JSONException e1) {
                Log.ERROR(TAG, "error filling JSON object");
                e1.printStackTrace();
            }

            UiUtils.logLn("PG: NO_INCOMING: XML: CallInvite");

            String videoParam = "";
            if (youtubeManager != null && youtubeManager.getCurrentVideo() != null) {
                String videoId = youtubeManager.getCurrentVideo().getVideoId();
                if (videoId != null) {
                    videoParam = " yt_video_id='" + videoId + "'";
                }
            }

            for (int i = 0; i < userIds.length; i++) {
                final String callTypeCopy = callType;
                final String inviteTypeCopy = inviteType;
                final String descriptionCopy = description;
                final String videoParamCopy = videoParam;
                IQ iq = new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                                "<x xmlns='jabber:x:data' type='submit'>" +
                                "<field var='content' type='callinvite' calltype='" + callTypeCopy + "' invitetype='" + inviteTypeCopy + "' callid='" + OncamLiveChat.this.callId + "' pn_text='" + StringUtils.escapeForXML(descriptionCopy) + "'" + videoParamCopy + ">" +
                                "<value>" + StringUtils.escapeForXML(inviteDetails.toString()) + "</value>" +
                                "</field>" +
                                "</x>" +
                                "</command>";
                    }
                };
                IQ.setDefaultXmlns("jabber:client");
                iq.setType(IQ.Type.SET);
                iq.setTo(userIds[i] + "@calls.xmpp.example");

                Log.INFO(TAG, "CALLINVITEMESSAGE : " + iq.toXML());

                UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
                try {
                    if (OncamXmppConnection.getInstance().getConnection() != null) {
                        OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                        UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
                    }
                } catch (Exception e) {
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
                    e.printStackTrace();
                }
            }
        } else {
            Log.ERROR(TAG, "invalid invitee array");
        }
    }


    private void placeholder() { }

	/*
	 * Starts and ends live video calls from one Android activity. The static helpers check caller
	 * data: the host id is the numeric part before '@' and must not be negative, names must not be
	 * empty, and a private call id must not be "-1". They then pack the data into Intent extras that
	 * the activity reads when it opens. Some helpers start the activity at once, while the builders
	 * return the Intent so a dialog can launch it later. When a call ends,
	 * sendXmppMessageForEndLiveCall uses isPublicCall, isPreexistingGroupCall, chatOpen, callFlag and groupId to
	 * choose a command type and recipient, so these fields must be set before it runs. It then sends a
	 * command IQ over the shared XMPP connection.
	 */
	/**
	 * Receives clicks, touches, bitmap and result callbacks, landscape changes and GL errors. The
	 * public fields below are plain mutable state that other code can set before the end-of-call
	 * message is built.
	 */


    // Tells the server over XMPP that this call has ended; the command sent depends on the call type.
    private void sendXmppMessageForEndLiveCall() {
        // The branch order decides the message: public first, then direct 1:1, then host, and
        // otherwise guest. Each branch builds its own IQ. It is sent only when a connection
        // exists, and send failures are only logged, so this method never throws and does not
        // retry.
        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: sendXmppMessageForEndLiveCall: " + isPublicCall);
        Log.INFO(TAG, "privateCallId is " + callId);

        // One payload object is shared by the active branch. Its toString() is placed inside
        // <value> in the XML. A JSONException is only printed, so the IQ is still sent with
        // whatever keys were added before the failure.
        JSONObject payload = new JSONObject();
        if (isPublicCall) {
            Log.DEBUG(TAG, "host mode, public call");

            try {
                payload.put("token", "onCallEnd");
                payload.put("type", isPpvCall ? "ppvpubliccall" : "publiccall");
                payload.put("type", "publiccall");
                payload.put("callType", "end");
                payload.put("callId", callId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The anonymous IQ supplies only the child XML. It reads callId and payload each time
            // it is serialized, so the logged text and the sent text match as long as neither
            // changes in between.
            IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    StringBuilder messageContent = new StringBuilder();
                    messageContent
                            .append("<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>")
                            .append("<x xmlns='jabber:x:data' type='submit'>")
                    .append("<field var='content' type='")
                            .append(isPpvCall ? "ppvpubliccall" : "publiccall")
                            .append("' calltype='end' callid='")
                            .append(callId)
                    .append("'><value>")
                            .append(payload.toString())
                            .append("</value></field></x></command>");

                    return messageContent.toString();
                }
            };
            // This is called on the IQ class, not on the iq instance, and every branch repeats it
            // before addressing its packet.
            IQ.setDefaultXmlns("jabber:client");
            // Public-call ends go to the current session user's own id, the host in this mode,
            // rather than to a peer.
            iq.setTo(OncamApplication.getInstance().getSession().getUserId() + "@relay.callhub.example");
            // The type is SET because the packet asks the server to execute the command; the
            // priority is fixed at 1 in every branch.
            iq.setType(IQ.Type.SET);
            Log.INFO(TAG, "IQ message : " + iq.toXML());
            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

            try {
                // With no connection, the packet is not sent and nothing else happens; no queueing
                // follows.
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                    UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
                }
            } catch (Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
                e.printStackTrace();
            }

        } else if (isDirectCall()) {
            Log.DEBUG(TAG, "private 1:1 call");
            int hostId = 0;
            try {
                // The peer id is the part of the "userid" extra before '@'. For example, "42@host"
                // becomes 42. A missing "userid" defaults to "-1" and parses to -1. Missing extras
                // or a non-numeric id throw, and the method returns without sending anything.
                hostId = Integer.parseInt(getIntent().getExtras().getString("userid", "-1").split("@")[0]);
            } catch (Exception e) {
                CommonUtils.printStackTrace(e);
                return;
            }

            try {
                payload.put("token", "onCallEnd");
                payload.put("type", "endcall");
                payload.put("callType", "endcall");
                payload.put("callId", callId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    StringBuilder messageContent = new StringBuilder();
                    // A host ends the call with endaction "hostend". Otherwise the receiver's end
                    // carries endaction "receiverend" with forward='true', unlike the guest branch
                    // further down, which sends forward='false'.
                    if (isHostCall()) {
                        messageContent.append("<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>")
                                        .append("<x xmlns='jabber:x:data' type='submit'>")
                                        .append("<field var='content' type='endcall' endaction='hostend' callid='")
                                        .append(callId)
                                        .append("'><value>")
                                        .append(payload.toString())
                                        .append("</value></field></x></command>");
                    } else {
                        messageContent.append("<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>")
                                        .append("<x xmlns='jabber:x:data' type='submit'>")
                                        .append("<field var='content' type='endcall' endaction='receiverend' forward='true' callid='")
                                        .append(callId)
                                        .append("'><value>")
                                        .append(payload.toString())
                                        .append("</value></field></x></command>");
                    }
                    return messageContent.toString();
                }
            };
            IQ.setDefaultXmlns("jabber:client");
            // The direct end goes to the peer id parsed above, not to the session user.
            iq.setTo(hostId + "@relay.callhub.example");
            iq.setType(IQ.Type.SET);
            Log.INFO(TAG, "IQ message : " + iq.toXML());
            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

            try {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                    UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + iq.toXML());
                }
            } catch (Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
                e.printStackTrace();
            }
        } else if (isHostCall())
        {
            // The defaults apply to a plain private group call. endAction and members stay empty
            // strings unless a case below fills them, so they add nothing to the XML.
            String type = "privategroupcall";
            String endAction = "";
            String members = "";
            if (isPreexistingGroupCall) {
                Log.DEBUG(TAG, "host mode, groupcall");
                type = "groupcall";
                // endAction holds a whole attribute with a trailing space, so it joins directly
                // before "hostid=" in the field element.
                endAction = "groupname='" +CommonUtils.getPreexistingGroupNameById(this,groupId) + "' ";
            } else if(chatOpen){

                Log.DEBUG(TAG, "host mode, privategroupcallfav");
                type = "privategroupcallfav";
            }else{
                Log.DEBUG(TAG, "host mode, privategroupcall");
                // Reads the "userids" int array, which startIncomingCall puts in the intent as a
                // single-element list.
                int[] dropInCallList = getIntent().getExtras().getIntArray("userids");
                // Falls back to a one-element list holding the host's own id when callFlag is set
                // or when the extra is null or empty.
                if (callFlag || dropInCallList == null || dropInCallList.length <= 0) {
                    dropInCallList = new int[1];
                    dropInCallList[0] = getHostUserId();
                }
                // Builds a JSON-style array of quoted ids. For example, [12, 34] becomes
                // <members>["12","34"]</members>, with no comma after the last entry.
                members = "<members>[";
                for (int i = 0; i < dropInCallList.length; i++) {
                    members += "\"" + Integer.toString(dropInCallList[i]) + "\"";
                    if (i < dropInCallList.length - 1) {
                        members += ",";
                    }
                }

                members += "]</members>";
            }
            try {
                payload.put("token", "onCallEnd");
                payload.put("type", type);
                payload.put("callType", "end");
                payload.put("callId", callId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // These copies exist because the anonymous IQ can capture only effectively final
            // locals, and type, endAction and members are reassigned above.
            String finalType = type;
            String finalEndAction = endAction;
            String finalMembers = members;
            IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    // The same callId goes into both private_call_id and callid, and hostid is
                    // always the current session user. The members list, when present, sits after
                    // </value> inside the field.
                    return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                                    "<x xmlns='jabber:x:data' type='submit'>" +
                                    "<field var='content' type='" + finalType + "' calltype='end' private_call_id='" + callId + "' callid='" + callId + "' " + finalEndAction + "hostid='" + OncamApplication.getInstance().getSession().getUserId() +
                                    "'><value>" + payload.toString() +
                                    "</value>" + finalMembers +
                                    "</field></x></command>";
                }
            };
            IQ.setDefaultXmlns("jabber:client");
            // A group call with a known groupId goes to the group's address. Every other host case
            // goes to the host's own id.
            if (isPreexistingGroupCall && groupId != null) {
                Log.DEBUG(TAG, "groupId: " + groupId);
                iq.setTo(groupId + "@relay.callhub.example");
            } else {
                iq.setTo(OncamApplication.getInstance().getSession().getUserId() + "@relay.callhub.example");
            }
            iq.setType(IQ.Type.SET);
            Log.INFO(TAG, "IQ message : " + iq.toXML());
            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

            try {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                    UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
                }
            } catch (Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
                e.printStackTrace();
            }

        } else {
            // Guest side of a call already accepted: it tells the host that the receiver left,
            // with forward='false'. It is addressed to getHostUserId().
            Log.DEBUG(TAG, "guest mode, groupcall, already accepted the call");

            try {
                payload.put("token", "onCallEnd");
                payload.put("type", "endcall");
                payload.put("callType", "endcall");
                payload.put("callId", callId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                                    "<x xmlns='jabber:x:data' type='submit'>" +
                                    "<field var='content' type='endcall' endaction='receiverend' forward='false' callid='" + callId + "'>" +
                                    "<value>" + payload.toString() +
                                    "</value></field></x></command>";
                }
            };
            IQ.setDefaultXmlns("jabber:client");
            iq.setTo(getHostUserId() + "@relay.callhub.example");
            iq.setType(IQ.Type.SET);
            Log.INFO(TAG, "IQ message : " + iq.toXML());
            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

            try {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                    UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + iq.toXML());
                }
            } catch (Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns false only when activity is null. True means startActivity was called, not that a
     * call connected. The PPV length goes under "host_minutes", while buildCallIntent stores it
     * under "host_time".
     */
    public static boolean startPpvPublicCall(Activity activity, String bodyText, int minutes, String youtubeVideoId, String youtubeVideoTitle) {
        Log.INFO(TAG, "");
        if (activity == null) {
            Log.ERROR(TAG, "null activity");
            return false;
        }

        // The host extras come from the current session, because the caller is the one hosting the
        // public call.
        activity.startActivity(new Intent(activity, OncamLiveChat.class)
                .putExtra("is_public_call", true)
                .putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId())
                .putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName())
                .putExtra("host_isppv", true)
                .putExtra("host_topic", bodyText)
                .putExtra("youtube_video_id", youtubeVideoId)
                .putExtra("youtube_video_title", youtubeVideoTitle)
                .putExtra("host_minutes", minutes));

        Log.DEBUG(TAG, "success");
        return true;
    }


    /**
     * Same launch as the PPV version but without the PPV extras ("host_isppv", "host_topic",
     * "host_minutes").
     */
    public static boolean startPublicCall(Activity activity, String youtubeVideoId, String youtubeVideoTitle) {
        Log.INFO(TAG, "");
        if (activity == null) {
            Log.ERROR(TAG, "null activity");
            return false;
        }

        activity.startActivity(new Intent(activity, OncamLiveChat.class)
                .putExtra("is_public_call", true)
                .putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId())
                .putExtra("youtube_video_id", youtubeVideoId)
                .putExtra("youtube_video_title", youtubeVideoTitle)
                .putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName()));

        Log.DEBUG(TAG, "success");
        return true;
    }


    /**
     * Checks the peer before launching. The id must parse from the part before '@' (for example,
     * "57@host" gives 57) and must not be negative, the username must not be empty, and
     * canCallPeer must allow it. Each failure returns false without starting anything.
     */
    public static boolean startIncomingCall(Activity activity, int onlineOfflineStatus,
                                            String userId, String userName, String firstName,
                                            String lastName, String imgPath1, String imgPath2,
                                            String youtubeVideoId, String youtubeVideoTitle) {
        Log.INFO(TAG, "");
        if (activity == null) {
            Log.ERROR(TAG, "null activity");
            return false;
        }

        // The single parsed id becomes the "userids" list that the host end branch later turns
        // into <members>.
        int[] dropInCallList = new int[1];
        try {
            dropInCallList[0] = Integer.parseInt(userId.split("@")[0]);
        } catch (Exception e) {
            Log.ERROR(TAG, "invalid userId");
            return false;
        }

        if (dropInCallList[0] < 0) {
            Log.ERROR(TAG, "invalid userId");
            return false;
        }

        if (CommonUtils.isEmptyString(userName)) {
            Log.ERROR(TAG, "invalid username");
            return false;
        }

        // Rejects a peer that canCallPeer refuses, such as one already in a call, so a duplicate
        // call activity is not opened.
        if (!OncamApplication.getInstance().canCallPeer(userName)) {
            Log.WARNING(TAG, "Already in a call with this user or invalid data");
            return false;
        }

        Intent chatIntent = new Intent(activity, OncamLiveChat.class);
        chatIntent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
        chatIntent.putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName());
        chatIntent.putExtra("incoming_or_outgoing_call", true);
        chatIntent.putExtra("userids", dropInCallList);
        chatIntent.putExtra("userid", userId);
        chatIntent.putExtra("username", userName);
        chatIntent.putExtra("firstname", firstName);
        chatIntent.putExtra("lastname", lastName);
        chatIntent.putExtra("userimage1", imgPath1);
        chatIntent.putExtra("userimage2", imgPath2);
        chatIntent.putExtra("force_portrait", true);
        chatIntent.putExtra("onlineofflinestatus", onlineOfflineStatus);
        chatIntent.putExtra("youtube_video_id", youtubeVideoId);
        chatIntent.putExtra("youtube_video_title", youtubeVideoTitle);

        activity.startActivity(chatIntent);
        Log.DEBUG(TAG, "success");

        return true;
    }



    /**
     * Returns null when the context is missing or the host id is invalid; otherwise it returns an
     * unstarted Intent. The parsed int id goes into "host_userId", while the raw string is kept as
     * "userid".
     */
    public static Intent buildCallIntent(Context context, String privateCallId,
                                         String hostText, String hostId,
                                         String hostName, boolean isAutoAccept,
                                         boolean isInviteCall, boolean isForwardCall,
                                         String forwarderId, boolean isPPV,
                                         String serviceText, int minutes,
                                         String screenId, String youtubeVideoId) {

        if (context == null) {
            Log.ERROR(TAG, "null activity");
            return null;
        }

        int iHostId = 0;
        try {
            // Only the text before '@' is parsed. For example, "901@host" gives 901. A null or
            // non-numeric hostId is caught and gives null.
            iHostId = Integer.parseInt(hostId.split("@")[0]);
        } catch (Exception e) {
            Log.ERROR(TAG, "invalid hostId");
            return null;
        }

        if (iHostId < 0) {
            Log.ERROR(TAG, "invalid hostId");
            return null;
        }

        Intent chatIntent = new Intent(context, OncamLiveChat.class);
        // NEW_TASK is added only when the call is not auto-accepted, which lets the Intent be
        // started from a non-Activity context.
        if (!isAutoAccept) {
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        chatIntent.putExtra("is_public_call", true);
        chatIntent.putExtra("host_userId", iHostId);
        chatIntent.putExtra("host_userName", hostName);
        chatIntent.putExtra("incoming_or_outgoing_call", true);
        chatIntent.putExtra("message", hostText);
        chatIntent.putExtra("userid", hostId);
        chatIntent.putExtra("private_call_id", privateCallId);
        chatIntent.putExtra("invite_call", isInviteCall);
        // The forward extras are written only for forward calls, so receivers see them as absent
        // rather than false.
        if (isForwardCall) {
            chatIntent.putExtra("is_forward_call", isForwardCall);
            chatIntent.putExtra("forwarder_id", forwarderId);
        }
        chatIntent.putExtra("auto_accept", isAutoAccept);
        chatIntent.putExtra("youtube_video_id", youtubeVideoId);

        // The PPV extras, including "permission" from screenId, are added only for PPV calls.
        if (isPPV) {
            chatIntent.putExtra("host_isppv", true);
            chatIntent.putExtra("host_topic", serviceText);
            chatIntent.putExtra("host_time", minutes);
            chatIntent.putExtra("permission", screenId);
        }

        return chatIntent;
    }


    /**
     * Thin wrapper: it passes no full name and continueCall false to startCallActivity.
     */
    public static boolean startCall(Context context, String privateCallID, String Text,
                                    String HostID, String HostName, boolean bAutoAccept,
                                    boolean isInviteCall, boolean isForwardCall,
                                    String forwarderId, boolean isPPV, String serviceText,
                                    int minutes, String screenID, String youtubeVideoId) {
        return startCallActivity(context, privateCallID, Text, HostID, HostName, null, bAutoAccept,
                isInviteCall, isForwardCall, forwarderId, isPPV, serviceText, minutes, screenID, false,
                youtubeVideoId);
    }


    /**
     * Builds the Intent with buildCallIntent, adds "fullname" only when one is given, always adds
     * "isJoiningCall", then starts it. Returns false when the build fails.
     */
    public static boolean startCallActivity(Context context, String privateCallId,
                                            String hostText, String hostId,
                                            String hostName, String userFullName,
                                            boolean isAutoAccept, boolean isInviteCall,
                                            boolean isForwardCall, String forwarderId,
                                            boolean isPPV, String serviceText,
                                            int minutes, String screenId, boolean continueCall,
                                            String youtubeVideoId) {
        Log.INFO(TAG, "");

        Intent intent = buildCallIntent(context, privateCallId, hostText, hostId, hostName,
                isAutoAccept, isInviteCall, isForwardCall, forwarderId, isPPV,
                serviceText, minutes, screenId, youtubeVideoId);
        if(intent != null) {
            if (userFullName != null)
                intent.putExtra("fullname", userFullName);
            intent.putExtra("isJoiningCall", continueCall);
            context.startActivity(intent);
            Log.DEBUG(TAG, "success");
            return true;
        }

        return false;
    }




    /**
     * Does not start the call; it hands the built Intent to a call dialog with a message chosen by
     * call kind.
     */
    public static boolean showCallNotification(Context context, String privateCallId,
                                               String messageText, String hostId,
                                               String hostName, boolean isAutoAccept,
                                               boolean isInviteCall, boolean isForwardCall,
                                               String forwarderId, boolean isPPV,
                                               String serviceText, int minutes,
                                               String screenId, String youtubeVideoId) {
        Log.INFO(TAG, "");

        Intent intent = buildCallIntent(context, privateCallId, messageText, hostId, hostName,
                isAutoAccept, isInviteCall, isForwardCall, forwarderId, isPPV,
                serviceText, minutes, screenId, youtubeVideoId);
        if (intent != null) {
            // PPV takes priority over invite for the message, and forward overrides both. For
            // example, a PPV forward call shows the forward message.
            String message = context.getResources().getString(com.ixlavio.global.R.string.is_calling_followers);
            if (isPPV)
                message = context.getResources().getString(com.ixlavio.global.R.string.is_premium_calling_followers);
            else if (isInviteCall)
                message = context.getResources().getString(com.ixlavio.global.R.string.is_invitingyouto_followescall);

            if (isForwardCall)
                message = context.getResources().getString(com.ixlavio.global.R.string.is_forwardcalling_you);

            UiUtils.showCallDialog(context, intent, message, 10);
            Log.DEBUG(TAG, "notify success");

            return true;
        }

        return false;
    }



    /**
     * Unlike buildCallIntent, this does not set "is_public_call", and it forces portrait. It also
     * rejects privateCallID "-1". Returns true once startActivity is called.
     */
    public static boolean startPrivateCall(Context context, String privateCallID, String HostName,
                                           String Text, String HostID, boolean bAutoAccept,
                                           boolean isInviteCall, boolean isForwardCall,
                                           String youtubeVideoId) {
        Log.INFO(TAG, "");
        if (context == null) {
            Log.ERROR(TAG, "null activity");
            return false;
        }

        int hostId = 0;
        try {
            hostId = Integer.parseInt(HostID.split("@")[0]);
        } catch (Exception e) {
            Log.ERROR(TAG, "invalid hostId");
            return false;
        }

        if (hostId < 0) {
            Log.ERROR(TAG, "invalid hostId");
            return false;
        }

        if (privateCallID.equals("-1")) {
            Log.ERROR(TAG, "invalid privateCallId");
            return false;
        }

        Intent chatIntent = new Intent(context, OncamLiveChat.class);
        if (!bAutoAccept) {
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        chatIntent.putExtra("host_userId", hostId);
        chatIntent.putExtra("host_userName", HostName);
        chatIntent.putExtra("private_call_id", privateCallID);
        chatIntent.putExtra("incoming_or_outgoing_call", true);
        chatIntent.putExtra("message", Text);
        chatIntent.putExtra("userid", HostID);
        chatIntent.putExtra("auto_accept", bAutoAccept);
        chatIntent.putExtra("invite_call", isInviteCall);
        chatIntent.putExtra("force_portrait", true);
        chatIntent.putExtra("youtube_video_id", youtubeVideoId);

        context.startActivity(chatIntent);
        Log.DEBUG(TAG, "success");

        return true;
    }


    /**
     * Applies the same checks and extras as startPrivateCall but returns the Intent, or null on
     * failure, instead of starting it.
     */
    public static Intent buildPrivateCallIntent(Context context, String privateCallID, String HostName,
                                           String Text, String HostID, boolean bAutoAccept,
                                           boolean isInviteCall, boolean isForwardCall,
                                           String youtubeVideoId) {
        Log.INFO(TAG, "");
        if (context == null) {
            Log.ERROR(TAG, "null activity");
            return null;
        }

        int hostId = 0;
        try {
            hostId = Integer.parseInt(HostID.split("@")[0]);
        } catch (Exception e) {
            Log.ERROR(TAG, "invalid hostId");
            return null;
        }

        if (hostId < 0) {
            Log.ERROR(TAG, "invalid hostId");
            return null;
        }

        if (privateCallID.equals("-1")) {
            Log.ERROR(TAG, "invalid privateCallId");
            return null;
        }

        Intent chatIntent = new Intent(context, OncamLiveChat.class);
        if (!bAutoAccept) {
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        chatIntent.putExtra("host_userId", hostId);
        chatIntent.putExtra("host_userName", HostName);
        chatIntent.putExtra("private_call_id", privateCallID);
        chatIntent.putExtra("incoming_or_outgoing_call", true);
        chatIntent.putExtra("message", Text);
        chatIntent.putExtra("userid", HostID);
        chatIntent.putExtra("auto_accept", bAutoAccept);
        chatIntent.putExtra("invite_call", isInviteCall);
        chatIntent.putExtra("force_portrait", true);
        chatIntent.putExtra("youtube_video_id", youtubeVideoId);

        Log.DEBUG(TAG, "success");

        return chatIntent;
    }


    /**
     * Matches startCallActivity, including the "fullname" and "isJoiningCall" extras, but returns
     * the Intent unstarted, or null when building fails.
     */
    public static Intent buildJoinableCallIntent(Context context, String privateCallId,
                                                 String hostText, String hostId,
                                                 String hostName, String userFullName,
                                                 boolean isAutoAccept, boolean isInviteCall,
                                                 boolean isForwardCall, String forwarderId,
                                                 boolean isPPV, String serviceText,
                                                 int minutes, String screenId, boolean continueCall,
                                                 String youtubeVideoId) {
        Log.INFO(TAG, "");

        Intent intent = buildCallIntent(context, privateCallId, hostText, hostId, hostName,
                isAutoAccept, isInviteCall, isForwardCall, forwarderId, isPPV,
                serviceText, minutes, screenId, youtubeVideoId);
        if (intent != null) {
            if (userFullName != null)
                intent.putExtra("fullname", userFullName);
            intent.putExtra("isJoiningCall", continueCall);
            Log.DEBUG(TAG, "success");
            return intent;
        }

        return null;
    }



    /**
     * Passes every argument unchanged to createGroupCallIntent and returns its result.
     */
    public static Intent createCallIntent(Context context, String privateCallId, String hostText,
                                          String hostId, String hostName, String userFullName,
                                          boolean isAutoAccept, boolean isInviteCall,
                                          int minutes, String screenId) {
        Log.INFO(TAG, "");
        return createGroupCallIntent(context, privateCallId, hostText, hostId, hostName,
                userFullName, isAutoAccept, isInviteCall, minutes, screenId);
    }

	/*
	 * Launches calls and drop-ins and runs the in-call record button. The static helpers turn a user
	 * id such as "12345@host" into a non-negative number and reject anything else. They then fill an
	 * Intent with string-keyed extras and either return it, show it in a call dialog, or start this
	 * activity, the transparent drop-in activity or the background drop-in service. A paid public call
	 * is handled differently: it sends an XMPP IQ and starts no activity. On the instance side,
	 * onTouch and endRecord share the recording flag and the two upload ids: a press starts a
	 * countdown and the release ends the recording or takes a picture.
	 */
	/**
	 * The call screen activity. It also handles touch on the record button, still-picture callbacks,
	 * video payloads and surface errors through the listener interfaces it implements.
	 */

	
	/**
	 * Builds the intent for a one-to-one call. It returns null, and logs, if the activity is
	 * missing, the user id cannot be parsed or is negative, or the call id is "-1".
	 */
	public static Intent createCallIntent(Context activity, String sessionCallId, String uname,
			String message, String userid, boolean isAutoAccept,
			boolean isInvite, boolean isIncomingPushCall, String youtubeVideoID) {
		
		Log.INFO(TAG, "");
		
		if (null == activity) {
			Log.ERROR(TAG, "null activity");
			return null;
		}
		
		int hostId;
		try {
			// Takes the part before "@" as the numeric id. For example, "12345@host" gives 12345,
			// and "abc@host" throws NumberFormatException. A null userid also throws here, inside
			// the try, so it gives null rather than a crash.
			hostId = Integer.parseInt(userid.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		
		if (hostId < 0) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		if (sessionCallId.equals("-1")){
			Log.ERROR(TAG, "invalid privateCallId");
			return null;
		}
		
		Intent intent = new Intent(activity, OncamLiveChat.class);
		// NEW_TASK lets the intent be started from a non-Activity Context. Auto-accept intents are
		// built without it.
		if (!isAutoAccept) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra("host_userId", hostId);
		intent.putExtra("host_userName", uname);
		intent.putExtra("private_call_id", sessionCallId);
		intent.putExtra("incoming_or_outgoing_call", true);
		intent.putExtra("message", message);
		intent.putExtra("userid", userid);
		intent.putExtra("auto_accept", isAutoAccept);
		intent.putExtra("invite_call", isInvite);
		
		// One-to-one calls always ask for portrait, which the group intent below never does.
		intent.putExtra("force_portrait", true);
		intent.putExtra("youtube_video_id", youtubeVideoID);
		
		Log.DEBUG(TAG, "success");
		return intent;
	}


	/**
	 * Group version of createCallIntent with the same id checks. A call id of "-1" is allowed here
	 * and simply leaves out the private_call_id extra.
	 */
	public static Intent createGroupCallIntent(final Context activity, String privateCallId,
			String uname, String message, String userid, String groupId, boolean isAutoAccept,
			boolean isInvite, int groupDropinType, String youtubeVideoID) {
		if (null == activity) {
			Log.ERROR(TAG, "null activity");
			return null;
		}
		
		int hostId;
		try {
			hostId = Integer.parseInt(userid.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		
		if (hostId < 0) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		
		Intent intent = new Intent(activity, OncamLiveChat.class);
		if (!isAutoAccept) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra("host_userId", hostId);
		intent.putExtra("host_userName", uname);
		if (!privateCallId.equals("-1")) {
			intent.putExtra("private_call_id", privateCallId);
		}
		intent.putExtra("incoming_or_outgoing_call", true);
		intent.putExtra("message", message);
		intent.putExtra("userid", userid);
		intent.putExtra("invite_call", isInvite);
		
		intent.putExtra("youtube_video_id", youtubeVideoID);
		
		// Maps the drop-in type to one boolean extra. 2002 also carries the group id, which is
		// only logged when null, while 2004 and 2005 set a favorites flag. Any other type adds no
		// group extra.
		if (groupDropinType == 2002) {
			intent.putExtra("preexisting_group_call", true);
			
			if (groupId != null) {
				Log.DEBUG(TAG, "groupId: " + groupId);
				
				intent.putExtra("groupid", groupId);
			} else {
				Log.ERROR(TAG, "Null groupId");
			}
		} else if (groupDropinType == 2004) {
			intent.putExtra("public_allfavorite_call", true);
		} else if (groupDropinType == 2005) {
			intent.putExtra("public_selectedfavorite_call", true);
		}
		
		intent.putExtra("auto_accept", isAutoAccept);
		
		return intent;
	}

	
	/**
	 * Shows the incoming group call dialog from a background thread.
	 */
	public static boolean showGroupCallDialog(final Context activity, String privateCallId,
			String uname, String message, String userid, String groupId, boolean isAutoAccept,
			boolean isInvite, int groupDropinType, String youtubeVideoID) {
		
		// The parameters are copied into finals so the anonymous Runnable can capture them.
		final String pickedPrivateCallId = privateCallId;
		final String pickedUName = uname;
		final String pickedMessage = message;
		final String pickedUserid = userid;
		final String pickedGroupId = groupId;
		final boolean pickedIsAutoAccept = isAutoAccept;
		final boolean pickedIsInvite = isInvite;
		final int pickedGroupDropinType = groupDropinType;
		final String pickedYoutubeVideoID = youtubeVideoID;
		
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALL).post(new Runnable() {
			@Override
			public void run() {
				Log.INFO(TAG, "");
				
				Intent intent = createGroupCallIntent(activity, pickedPrivateCallId, pickedUName,
						pickedMessage, pickedUserid, pickedGroupId, pickedIsAutoAccept,
						pickedIsInvite, pickedGroupDropinType, pickedYoutubeVideoID);
				
				// An invalid request is dropped quietly on the worker thread;
				// createGroupCallIntent has already logged why.
				if (intent == null) {
					return;
				}
				
				String msg = "";
				
				// Type 2002 appends the group name when a group id is present, and 2004 uses the
				// favorites text. Every other type shows the dialog with an empty message.
				if (pickedGroupDropinType == 2002) {
					
					if (pickedGroupId != null) {
						msg = activity.getResources().getString(R.string.is_calling) + " "
								+ CommonUtils.getPreexistingGroupNameById(activity, pickedGroupId, true);
					} else {
						msg = activity.getResources().getString(R.string.is_calling);
					}
					
				} else if (pickedGroupDropinType == 2004) {
					msg = activity.getResources().getString(R.string.is_calling_favorites);
				}
				
				UiUtils.showCallDialog(activity, intent, msg, 10);
				
				Log.DEBUG(TAG, "notify success");
			}
		});
		
		return true;
	}


    /**
     * Starts the call screen directly instead of through a dialog. It returns false only when
     * createGroupCallIntent rejected the input.
     */
    public static boolean startGroupCall(Context context, String privateCallId, String uname, String message, String userid, String groupId, boolean isAutoAccept, boolean isInvite, int groupDropinType, String youtubeVideoID)
    {
        Log.INFO(TAG, "");

        Intent intent = createGroupCallIntent(context, privateCallId, uname, message, userid, groupId, isAutoAccept, isInvite, groupDropinType, youtubeVideoID);

        if (intent != null) {
            context.startActivity(intent);
            Log.DEBUG(TAG, "success");
            return true;
        }
        return false;
    }



	/**
	 * Starts this activity as host, using the signed-in user's id and name from the session. An
	 * empty or null guest list is accepted only for type 2002, so a pre-existing group can be
	 * opened with no one admitted yet.
	 */
	public static boolean startGuestCall(Activity activity, String groupId, int []admittedGuests, int groupDropinType, String youtubeVideoID, String youtubeVideoTitle) {
		Log.INFO(TAG, "");
		
		if (null == activity) {
			Log.ERROR(TAG, "null activity");
			return false;
		}
		
		if ((null == admittedGuests) || (admittedGuests.length == 0)) {
			
			if (groupDropinType == 2002) {
				
				Log.DEBUG(TAG, "empty admitted guests array");
			} else {
				
				Log.ERROR(TAG, "invalid admitted guests array");
				return false;
			}
		}
		
		Context context = activity;
		
		// No NEW_TASK flag is added because an Activity is required here as the starting context.
		Intent intent = new Intent(activity, OncamLiveChat.class);
		
		intent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
		intent.putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName());
		
		if (groupDropinType == 2002) {
			if (groupId != null) {
				Log.DEBUG(TAG, "groupId: " + groupId);
				
				intent.putExtra("groupid", groupId);
			} else {
				Log.ERROR(TAG, "Null groupId");
			}
			intent.putExtra("preexisting_group_call", true);
		} else if (groupDropinType == 2004) {
			intent.putExtra("public_allfavorite_call", true);
		} else if (groupDropinType == 2005) {
			intent.putExtra("public_selectedfavorite_call", true);
		}
		
		// The array is passed as-is, so type 2002 may carry null under "userids".
		intent.putExtra("userids", admittedGuests);
		
		intent.putExtra("youtube_video_id", youtubeVideoID);
		intent.putExtra("youtube_video_title", youtubeVideoTitle);
		
		context.startActivity(intent);
		
		Log.DEBUG(TAG, "success");
		
		return true;
	}

	
	/**
	 * start a peer drop-in
	 * 
	 * @return true if successful, false otherwise
	 */
	public static boolean startPeerDropin(Activity activity, boolean guestOnline, String hostId,
			String hostUserName, String hostFirstName, String hostLastName, String imageUrl1, String imageUrl2, boolean popupThumbnailCircle) {
		Log.INFO(TAG, "");
		
		if (null == activity) {
			Log.ERROR(TAG, "null activity");
			return false;
		}
		
		Log.DEBUG(TAG, "is guest online? " + guestOnline);
		
		int peerId;
		try {
			peerId = Integer.parseInt(hostId.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid peerId");
			return false;
		}
		
		if (peerId < 0) {
			Log.ERROR(TAG, "invalid peerId");
			return false;
		}
		
		Context context = activity;
		
		Intent intent = new Intent(activity, OncamDropinTransparentActivity.class);
		
		intent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
		intent.putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName());
		
		// 2008 is the same drop-in type used by startDropinService and createDropinIntent.
		intent.putExtra("dropin_type", 2008);
		intent.putExtra("peer_id", peerId);
		
		intent.putExtra("userid", hostId);
		intent.putExtra("username", hostUserName);
		intent.putExtra("firstname", hostFirstName);
		intent.putExtra("lastname", hostLastName);
		intent.putExtra("userimage1", imageUrl1);
		intent.putExtra("userimage2", imageUrl2);
		
		intent.putExtra("popup_thumbnail_circle", popupThumbnailCircle);
		
		context.startActivity(intent);
		
		Log.DEBUG(TAG, "success");
		
		return true;
	}

	
	/**
	 * Only types 2009, 2010 and 2011 are accepted. 2010 replaces the caller's list with the stored
	 * favorite ids, 2009 sends no list, and 2011 requires the caller's own non-empty list.
	 */
	public static boolean startFavoriteDropin(Activity activity, int groupDropinType, int []admittedGuests) {
		Log.INFO(TAG, "");
		
		if (null == activity) {
			Log.ERROR(TAG, "null activity");
			return false;
		}
		Log.DEBUG(TAG, "groupDropinType? " + groupDropinType);
		
		if (groupDropinType == 2010){
			admittedGuests = OncamXmppConnection.getFavoriteUsersIds(activity);
			
			// An empty favorites list is a user-facing condition, so it shows an info dialog and
			// logs a warning instead of failing silently.
			if ((null == admittedGuests) || (admittedGuests.length == 0)) {
				Log.WARNING(TAG, "invalid admitted guests array");
				UiUtils.showInfoDialog(activity.getString(R.string.favorite_member_list_is_empty), null, activity, null);
				return false;
			}
		} else if (groupDropinType == 2009){
			admittedGuests = null;
		} else if (groupDropinType == 2011){
			if ((null == admittedGuests) || (admittedGuests.length == 0)) {
				Log.ERROR(TAG, "invalid admitted guests array");
				return false;
			}
		} else {
			Log.ERROR(TAG, "invalid groupDropinType");
			return false;
		}
		
		Context context = activity;
			
		Intent intent = new Intent(activity, OncamDropinTransparentActivity.class);
		
		intent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
		intent.putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName());
		
		intent.putExtra("userids", admittedGuests);
		intent.putExtra("dropin_type", groupDropinType);
		
		context.startActivity(intent);
		
		Log.DEBUG(TAG, "success");
		
		return true;
	}

	
	/**
	 * Validates like createDropinIntent and then starts what that intent targets. When the app is
	 * minimized, the service is started with startService; otherwise the transparent activity is
	 * started in a new task.
	 */
	public static boolean startDropinService(Context context, String privateCallId,
			String hostId, String hostUserName, boolean isAppMinimized, String photoUrl, String message, String firstName, String lastName) {
		if (null == context) {
			Log.ERROR(TAG, "null context");
			return false;
		}
		
		Log.DEBUG(TAG, "is app minimized? " + isAppMinimized);
		
		int peerId;
		try {
			peerId = Integer.parseInt(hostId.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid hostId");
			return false;
		}
		
		if (peerId < 0) {
			Log.ERROR(TAG, "invalid hostId");
			return false;
		}
		
		// Unlike createCallIntent, a null call id is rejected here rather than dereferenced.
		if ((null == privateCallId) || (privateCallId.equals("-1"))) {
			Log.ERROR(TAG, "invalid callId");
			return false;
		}
		
		// A null name is replaced with "", so receivers can always read a non-null host_userName.
		if (null == hostUserName) {
			hostUserName = "";
		}
		
		Intent intent;
		
		if (isAppMinimized){
			intent = new Intent(context, OncamBackgroundDropinService.class);
		} else {
			intent = new Intent(context, OncamDropinTransparentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		intent.putExtra("host_userId", peerId);
		intent.putExtra("host_userName", hostUserName);
		intent.putExtra("private_call_id", privateCallId);
		
		intent.putExtra("dropin_type", 2008);
		
		intent.putExtra("photourl", photoUrl);
		intent.putExtra("userid", hostId);
		intent.putExtra("firstname", firstName);
		intent.putExtra("lastname", lastName);
		intent.putExtra("message", message);
		
		if (isAppMinimized){
			context.startService(intent);
		} else {
			context.startActivity(intent);
		}
		
		Log.DEBUG(TAG, "success");
		
		return true;
	}

	
	/**
	 * Same checks and extras as startDropinService, but it returns the intent without starting it,
	 * or null on any failed check. The caller must choose startService or startActivity to match
	 * isAppMinimized.
	 */
	public static Intent createDropinIntent(Context context, String privateCallId,
			String hostId, String hostUserName, boolean isAppMinimized, String photoUrl, String message,
			String firstName, String lastName) {
		if (null == context) {
			Log.ERROR(TAG, "null context");
			return null;
		}
		
		Log.DEBUG(TAG, "is app minimized? " + isAppMinimized);
		
		int peerId;
		try {
			peerId = Integer.parseInt(hostId.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		
		if (peerId < 0) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		
		if ((null == privateCallId) || (privateCallId.equals("-1"))) {
			Log.ERROR(TAG, "invalid callId");
			return null;
		}
		
		if (null == hostUserName) {
			hostUserName = "";
		}
		
		Intent intent;
		
		if (isAppMinimized) {
			intent = new Intent(context, OncamBackgroundDropinService.class);
		} else {
			intent = new Intent(context, OncamDropinTransparentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		intent.putExtra("host_userId", peerId);
		intent.putExtra("host_userName", hostUserName);
		intent.putExtra("private_call_id", privateCallId);
		
		intent.putExtra("dropin_type", 2008);
		
		intent.putExtra("photourl", photoUrl);
		intent.putExtra("userid", hostId);
		intent.putExtra("firstname", firstName);
		intent.putExtra("lastname", lastName);
		intent.putExtra("message", message);
		
		Log.DEBUG(TAG, "success");
		
		return intent;
	}


	/**
	 * Group counterpart of startDropinService. It first rejects any type other than 2009, 2010 or
	 * 2011, then applies the same id, call-id and name checks. It carries no photo, name or
	 * message extras.
	 */
	public static boolean startGroupDropinService(Context context, String privateCallId,
			String hostId, String hostUserName, int groupDropinType, boolean isAppMinimized) {
		if (null == context) {
			Log.ERROR(TAG, "null context");
			return false;
		}
		
		Log.DEBUG(TAG, "groupDropinType? " + groupDropinType + ", is app minimized? " + isAppMinimized);
		
		if ((groupDropinType != 2009) && (groupDropinType != 2010) && (groupDropinType != 2011)) {
			Log.ERROR(TAG, "invalid groupDropinType");
			return false;
		}
		
		int peerId;
		try {
			peerId = Integer.parseInt(hostId.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid hostId");
			return false;
		}
		
		if (peerId < 0) {
			Log.ERROR(TAG, "invalid hostId");
			return false;
		}
		
		if ((null == privateCallId) || (privateCallId.equals("-1"))) {
			Log.ERROR(TAG, "invalid callId");
			return false;
		}
		
		if (null == hostUserName) {
			hostUserName = "";
		}
		
		Intent intent;
		
		if (isAppMinimized){
			intent = new Intent(context, OncamBackgroundDropinService.class);
		} else {
			intent = new Intent(context, OncamDropinTransparentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		intent.putExtra("host_userId", peerId);
		intent.putExtra("host_userName", hostUserName);
		intent.putExtra("private_call_id", privateCallId);
		intent.putExtra("dropin_type", groupDropinType);
		
		if (isAppMinimized){
			context.startService(intent);
		} else {
			context.startActivity(intent);
		}
		
		Log.DEBUG(TAG, "success");
		
		return true;
	}

	
	/**
	 * Shortcut with no full name. For a paid public call, this means lastCallType is recorded as
	 * null.
	 */
	public static boolean startCall(Activity activity, int hostUserId,
			String hostUserName, String message, String privateCallId, String callType, String groupId) {
		return startCallOfType(activity, hostUserId, hostUserName, null,
				message, privateCallId, callType, groupId);
	}

	
	/**
	 * Routes on callType, compared without case. "ppvpubliccall" only asks the server and returns
	 * true without opening a screen, and the four other known types start this activity in joining
	 * mode. A null or unknown type returns false, because equalsIgnoreCase(null) is false for
	 * every branch.
	 */
	public static boolean startCallOfType(Activity context, int hostUserId,
			String hostUserName, String hostFullName, String message, String privateCallId, String callType, String groupId) {
		
		Log.INFO(TAG, "hostUserId:" + hostUserId + ",hostUserName:" + hostUserName + ",hostFullName:"
				+ hostFullName + ",callId:" + privateCallId + ",callType:" + callType
				+ ",privateGroupId:" + groupId);
		
		if (null == context) {
			Log.ERROR(TAG, "null activity");
			return false;
		}
		
		if (hostUserId < 0) {
			Log.ERROR(TAG, "invalid hostUserId");
			return false;
		}
		
		if ("ppvpubliccall".equalsIgnoreCase(callType)){
			lastCallFlags = hostUserId;
			lastCallId = hostUserName;
			lastCallType = hostFullName;
			
			// The result of this check arrives outside this method, which reports success as soon
			// as the packet has been handed off.
			sendPpvPublicCallCheck(privateCallId, hostUserId);
		
		} else {
			Intent intent = new Intent(context, OncamLiveChat.class)
			.putExtra("host_userId", hostUserId)
			.putExtra("host_userName", hostUserName);
			
			intent.putExtra("isJoiningCall", true);
			intent.putExtra("message", message);
			intent.putExtra("private_call_id", privateCallId);
			
			if ("publiccall".equalsIgnoreCase(callType)) {
				intent.putExtra("is_public_call", true);
			} else if ("privategroupcallfav".equalsIgnoreCase(callType)) {
				intent.putExtra("public_allfavorite_call", true);
			} else if ("privategroupcall".equalsIgnoreCase(callType)) {
				intent.putExtra("public_selectedfavorite_call", true);
			} else if ("groupcall".equalsIgnoreCase(callType)) {
				intent.putExtra("preexisting_group_call", true);
				
				if (groupId != null) {
					Log.DEBUG(TAG, "groupId: " + groupId);
					
					intent.putExtra("groupid", groupId);
				} else {
					Log.ERROR(TAG, "Null groupId");
				}
			} else {
				Log.ERROR(TAG, "unexpected call type: " + callType);
				return false;
			}
			context.startActivity(intent);
		}
		
		Log.DEBUG(TAG, "success");
		return true;
	}


	/**
	 * Sends an IQ of type SET that asks the server to check a paid public call. It is
	 * fire-and-forget: with no connection nothing is sent, and a send exception is logged, not
	 * rethrown.
	 */
	public static void sendPpvPublicCallCheck(final String callId, final int hostId) {
		AsyncNetworkThread.getInstance("_xmpp");
		IQ iqMessage = new IQ() {

			@Override
			public String getChildElementXML() {
				// The call id comes from outside, so it is XML-escaped before being put into the
				// attribute. The host id is an int and needs no escaping.
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
				         + "<x xmlns='jabber:x:data' type='submit'>"
				         + "<field var='content' type='joincall' calltype='ppvpubliccall' callid='"
				         + StringUtils.escapeForXML(callId) + "' hostid='" + hostId + "'>"
				         + "<value></value></field></x></command>";
			}

		};

		IQ.setDefaultXmlns("jabber:client");
		iqMessage.setTo("forward.chatweb.example");
		// The sender JID is built from the session user id plus the fixed chat domain.
		iqMessage.setFrom(OncamApplication.getInstance().getSession().getUserId() + "@chatweb.example");
		iqMessage.setType(IQ.Type.SET);
		
		Log.INFO(TAG, "IQ message : " + iqMessage.toXML());
		
		UiUtils.logLn("PG: NO_INCOMING: XML: " + iqMessage.toXML());
		
		try {
			if (OncamXmppConnection.getInstance().getConnection() != null) {
				OncamXmppConnection.getInstance().getConnection().sendPacket(iqMessage);
				UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + iqMessage.toXML());
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iqMessage.getTo());
			e.printStackTrace();
		}
	}


	private static String getInactiveState() {
		return "inactive";
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		UiUtils.logLn("PM : Hud hange this.setOnTouchListener");

		switch (v.getId()) {
			case R.id.recordbtn:
				// Masking removes the pointer-index bits, so multi-touch variants of down and up
				// still match these cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					Log.DEBUG(TAG, "user touched record button");
					// A pending group upload silently blocks a new recording. A pending one-to-one
					// share also tells the user why.
					if (groupUploadId.length() > 0) {
						Log.DEBUG(TAG, "Ignore touch while waiting server notify finish of group video upload");
					} else if (oneToOneUploadId.length() > 0) {
						Log.DEBUG(TAG, "Ignore touch while waiting video share flow to finish");
						UiUtils.showInfoDialog(getString(R.string.recording_pending), null, this, null);
					} else {
						Log.DEBUG(TAG, "Processing touch");
						recording = true;
						// The flag is set before the countdown starts, so a release that comes
						// early still finds a pending record to end.
						startRecordingCountdown(0);
					}
					// the press is consumed so the release reaches this view
					return true;
	
				case MotionEvent.ACTION_UP:
					Log.DEBUG(TAG, "user released record button");
					// After the release is handled, the break falls through to return false, so
					// the up event is not reported as consumed.
					endRecord(false);
					break;
				}
				
				break;
				
		}
		return false;
	}

	
	/**
	 * Ends the press started in onTouch. With cancel true, nothing is stopped or uploaded, but a
	 * video press still resets the progress and the group upload id is cleared even when no record
	 * was pending.
	 */
	private void endRecord(boolean cancel){
		Log.DEBUG(TAG, "endRecord(" + cancel + ")");
		if (recording) {
			recording = false;
			
			// In video mode only one upload id is handled: the group id takes priority, and the
			// one-to-one id is left for a later call.
			if (recordTicks > 1) {
				Log.DEBUG(TAG, "stop recording video");
				if (!cancel) {
					
					if (groupUploadId.length() > 0) {
						Log.DEBUG(TAG, "stopping group recording of uploadId: " + groupUploadId);
						
						groupUploadId = "";
					} else if (oneToOneUploadId.length() > 0) {
						Log.DEBUG(TAG, "stopping one to one recording of uploadId: " + oneToOneUploadId);
						UiUtils.logLn("PG: 2959: endRecord: stopOneToOneRecording");
						
						noOp();
						oneToOneUploadId = "";
					}
				}
				
			} else {
				Log.DEBUG(TAG, "take picture");
				// The picture result comes back through the BitmapCallback this activity
				// implements.
				videoCapture.takePicture(this);
				
				if (youtubeEnabled){
					attachYoutubeFragment();
				}
			}
			// -1 resets the snap button's progress after any pending record, whether video or
			// picture.
			snapButton.setProgress(-1);
		} else {
			Log.DEBUG(TAG, "no pending record");
		}
		
		// Runs even when no record was pending, so a cancel always releases the group-upload block
		// that onTouch checks.
		if (cancel){
			groupUploadId = "";
		}
	}

	/*
	 * Handles snapshot sharing, the recording countdown, shared YouTube state and numeric native
	 * events for the in-call activity. A bitmap arriving in onBitmapLoaded is shown as a preview. One
	 * second later the preview_base view is captured and saved as a scaled JPEG, its path is kept in
	 * pendingRoomJid, and the media scanner is told about it. sendSharedImage later uploads that file
	 * and sends the returned URL over XMPP to the chosen users and rooms. The share popup opens and
	 * closes with Rebound springs, and the sharePopupAnimating flag keeps two of these animations from
	 * running at once.
	 */
	/**
	 * The activity itself is the listener for clicks, touches, loaded bitmaps, results, landscape
	 * changes and GL errors. The fields below are shared between UI callbacks, AsyncTasks and the
	 * network thread.
	 */


  /**
   * Installs a fresh YoutubeThumbnailState on the manager's ThumbnailView, but only when YouTube
   * is enabled and the view exists. Its layout and preview image are filled in by onReady, and
   * only if the view is still added. onBitmapLoaded later reads this state once to place the
   * screenshot preview, then clears it.
   */
  private void attachYoutubeFragment() {
    final ThumbnailView fragment = youtubeManager.getThumbnailView();
    if (youtubeEnabled && fragment != null) {
      youtubeAdapter = new YoutubeThumbnailState();
      fragment.setThumbnailState(youtubeAdapter, new ThumbnailView.OnReadyListener() {
        @Override
        public void onReady() {
          if (fragment != null && fragment.isAdded()) {
            RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) findViewById(R.id.youtube_layout).getLayoutParams();
            RelativeLayout.LayoutParams current = (RelativeLayout.LayoutParams) fragment.getView().getLayoutParams();
            RelativeLayout.LayoutParams thumbnail;
            // With fewer than two participants in a call that is not direct, the thumbnail takes
            // the size and margins of the youtube_layout frame; otherwise it keeps the view's
            // current ones. Example: a group call with one participant id uses the frame, and one
            // with two keeps the current layout.
            if (participantIds.size() < 2 && !isDirectCall()) {
              thumbnail = new RelativeLayout.LayoutParams(frame.width, frame.height);
              thumbnail.leftMargin = frame.leftMargin;
              thumbnail.topMargin = frame.topMargin;
            } else {
              thumbnail = new RelativeLayout.LayoutParams(current.width, current.height);
              thumbnail.leftMargin = current.leftMargin;
              thumbnail.topMargin = current.topMargin;
            }
            // Only width, height and the left and top margins are copied into new params, so
            // layout rules and other margins are not carried over.
            youtubeAdapter.setLayoutParams(thumbnail);
            ImageView image = (ImageView) findViewById(R.id.yt_screenshot_preview);
            // A captured screenshot takes priority over the thumbnail URL, and the URL is loaded
            // asynchronously by Universal Image Loader.
            if (youtubeAdapter.getScreenshot() != null) {
              image.setImageBitmap(youtubeAdapter.getScreenshot());
            } else if (youtubeAdapter.getThumbnailUrl() != null) {
              ImageLoader.getInstance().displayImage(youtubeAdapter.getThumbnailUrl(), image);
            }
          }
        }
      });
    }

  }


  // Intentionally empty.
  private void noOp() {
  }


  /**
   * Drives the record button's progress by rescheduling itself every 100 ms with the count raised
   * by one, for as long as recording is true. The tick with value 2 builds the upload id and
   * stores it as the one-to-one id or the group id. Past 100 ticks, about ten seconds when started
   * from zero, endRecord(false) ends the recording.
   */
  private void startRecordingCountdown(final int seconds) {
    // When recording is false no new callback is posted, so clearing the flag ends the chain at
    // the next tick.
    if (recording) {
      if (seconds == 2) {
        final long recordTime = System.currentTimeMillis();
        String uploadId = callId;

        // For callId "-1", user name u and time t, the id becomes "0" followed by u and t.
        if (uploadId == null || uploadId.equals("-1")) {
          uploadId = "0";
        }
        uploadId += OncamApplication.getInstance().getSession().getCurrentUser().getUserName();
        uploadId += recordTime;

        Log.DEBUG(TAG, "uploadId: " + uploadId);

        // Exactly one of the two id fields receives the new id, and the other is cleared.
        if (isDirectCall()) {
          Log.DEBUG(TAG, "starting one to one video recording");
          groupUploadId = "";
          oneToOneUploadId = uploadId;
        } else {
          Log.DEBUG(TAG, "starting group video recording");
          oneToOneUploadId = "";
          groupUploadId = uploadId;
        }
      }

      if (seconds > 100) {
        Log.DEBUG(TAG, "Max record time reached");
        endRecord(false);
      } else {
        recordTicks = seconds;
        // A Handler created here binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // A progress of -1 resets the button to 0 and ends the chain; any other value lets
            // progress follow the tick and schedules the next one.
            if (snapButton.getProgress() == -1) {
              snapButton.setProgress(0);
            } else {
              snapButton.setProgress(seconds);
              int ticks = seconds + 1;
              startRecordingCountdown(ticks);
            }
          }
        }, 100);
      }
    }
  }

  private int timeoutMillis = 60000;

  /**
   * Its size decides which layout attachYoutubeFragment gives the thumbnail.
   */
  private List<Integer> participantIds = new ArrayList<Integer>();

  public boolean isActive = false;

  private boolean isRingSoundPlaying = false;

  private int[] viewOrder = null;

  private YoutubeThumbnailState youtubeAdapter = null;


  public void setShareActionListener(SharePopupView.ShareActionListener actionListener) {
    // Writes straight into the popup's public field, so sharePopup must already be assigned.
    sharePopup.shareActionListener = actionListener;
  }


  public boolean isSharePopupVisible() {
    return sharePopup.getVisibility() == View.VISIBLE;
  }


  //share 팝업을 보여준다.
  public void showSharePopup() {
    // Does nothing while another popup animation runs, so repeated taps cannot start overlapping
    // springs.
    if (!sharePopupAnimating) {
      showSharePopupButtons();

      sharePopupAnimating = true;
      // Height and top are read once before the spring starts, so every frame positions the popup
      // relative to where it was when opening began.
      final int height = sharePopup.getHeight();
      final float top = sharePopup.getTop();
      // A new spring system is created on each call; the spring starts at 0 and moves toward the
      // end value of 1 set below.
      Spring spring = SpringSystem.create().createSpring();
      spring.addListener(new SimpleSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
          float value = (float) spring.getCurrentValue();
          float scale = value;
          // Values above 1 come from spring overshoot, and squaring them strengthens the bounce:
          // 1.1 becomes 1.21.
          if (value > 1f) {
            scale = value * value;
          }
          // At value 0.5 and height 400 the popup is drawn at half size and placed 100 pixels
          // below its original top, so it grows into place.
          sharePopup.setScaleX(scale);
          sharePopup.setScaleY(scale);
          // scale the popup from the bottom
          sharePopup.setY(top + (1f - value) * height / 2f);
        }

        @Override
        public void onSpringAtRest(Spring spring) {
          sharePopupAnimating = false;

          super.onSpringAtRest(spring);
        }
      });
      // Setting the end value starts the animation toward 1.
      spring.setEndValue(1);
    }
  }


  //선택한 사용자와 그룹에 스냅 이미지를 업로드해 공유하고, 취소 시 팝업을 닫는다.
  public void sendSharedImage(final int msgType, final List<SharePopupView.ShareRecipient> recipients) {
    Log.INFO(TAG, "");

    // Message type 10005 only animates the popup closed; nothing is uploaded.
    if (msgType == 10005) {
      if (!sharePopupAnimating) {
        sharePopupAnimating = true;
        final int height = sharePopup.getHeight();
        Spring spring = SpringSystem.create().createSpring();
        spring.addListener(new SimpleSpringListener() {
          @Override
          public void onSpringUpdate(Spring spring) {
            // As the spring goes from 0 to 1, value falls from 1 to 0 and the popup shrinks. With
            // spring 0.25 and height 400 the scale is 0.75 and y is 50, because this offset has no
            // top term.
            float value = 1 - (float) spring.getCurrentValue();
            float scale = value;
            if (value > 1f) {
              scale = value * value;
            }
            sharePopup.setScaleX(scale);
            sharePopup.setScaleY(scale);
            sharePopup.setY((1f - value) * height / 2f);
          }

          @Override
          public void onSpringAtRest(Spring spring) {
            // Visibility and the flag are reset only once the spring rests, so the popup stays
            // drawn while it shrinks.
            hideSharePopupButtons();
            sharePopupAnimating = false;
            super.onSpringAtRest(spring);
          }

          @Override
          public void onSpringEndStateChange(Spring spring) {
            super.onSpringEndStateChange(spring);
          }
        });
        spring.setEndValue(1);
      }
    } else {
      // Any other type closes the popup at once without animation and goes on to share the
      // snapshot.
      hideSharePopupButtons();
      sharePopupAnimating = false;
      // With no saved snapshot path there is nothing to send, and this branch only logs.
      if (pendingRoomJid == null) {
        Log.INFO(TAG, "mSnapImagePath is null.");
      } else {
        try {
          Log.DEBUG(TAG, "mSnapImagePath is not null.");
          // The File is built before the task starts, so later changes to pendingRoomJid do not
          // affect this upload.
          final File snapFile = new File(pendingRoomJid);
          new AsyncTask<Object, Void, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(Object... args) {
              String snapImageUrl = null;
              try {
                Log.INFO(TAG, "Snap image uploading");
                // A random UUID is sent as the uploaded file's name.
                String uploadFileName = UUID.randomUUID().toString();
                OncamApplication.getInstance().getSession().getUserId();
                String endPoint = HTTPServiceAPI.URL + HTTPServiceAPI.UPLOAD_FILE;
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("file", snapFile);
                params.put("filename", uploadFileName);

                WSFileManager wsFileManager = new WSFileManager();
                // Runs synchronously on the AsyncTask worker thread. Any exception from the upload
                // or from parsing makes the result null, and onPostExecute then sends nothing.
                String response = wsFileManager.uploadFileSync(endPoint, params);

                UploadResponse uploadResponse = new UploadResponse();
                uploadResponse.parse(response);
                Log.INFO(TAG, "Snap image uploaded");
                snapImageUrl = uploadResponse.getFileUrl();
              } catch (Exception e) {
                Log.ERROR(TAG, "Snap image Error : " + e.getMessage());
                OncamApplication.exceptionTrap(e);
                snapImageUrl = null;
              }
              return snapImageUrl;
            }

            @Override
            protected void onPostExecute(String result) {
              if (result != null) {
                if (recipients != null) {
                  // Recipients are split by type. All users share one message sent with msgType,
                  // while each group room gets its own message with type 10004.
                  List<String> jids = new ArrayList<String>();
                  List<String> rooms = new ArrayList<String>();

                  for (SharePopupView.ShareRecipient recipient : recipients) {
                    if (recipient.recipientType == SharePopupView.RecipientType.Group) {
                      rooms.add(recipient.recipientId);
                    } else if (recipient.recipientType == SharePopupView.RecipientType.User) {
                      jids.add(recipient.recipientId);
                    }
                  }

                  // No user message is sent when the user list is empty.
                  if (!jids.isEmpty()) {
                    OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(msgType, jids, "image", result);
                  }

                  for (String room : rooms) {
                    List<String> roomJids = new ArrayList<String>();
                    roomJids.add(room);
                    OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(10004, roomJids, "image", result);
                  }
                } else {
                  // A null recipient list sends one message with msgType and null jids.
                  OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(msgType, null, "image", result);
                }
              }

            }
          }.execute();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * Sends an XMPP chat message with subtype recording to the upload address built from jid, posted
   * on the shared _xmpp network thread. The body is an element named statusMsg that holds
   * uploadid, plus filename and len only when they are not null. Example: status start with id 0u1
   * and nothing else gives <start><uploadid>0u1</uploadid></start>.
   */
  private void sendRecordStatusMessage(final String statusMsg, final int jid, final String uploadId, final String filename, final String timeLen, final String packetId) {
    Log.DEBUG(TAG, "sendXmppMessageForRecordStatus(" + statusMsg + ", " + jid + ", " + uploadId + ", " + filename + ", " + timeLen + ", " + packetId + ")");

    networkThread.post(new AsyncNetworkThread.NetworkTask() {

      @Override
      public Void call() throws Exception {
        @SuppressWarnings("serial")
        org.jivesoftware.smack.packet.Message jabberMsg = new org.jivesoftware.smack.packet.Message(jid + "@upload.chat.example", org.jivesoftware.smack.packet.Message.Type.chat) {
          @Override
          protected synchronized String getExtensionsXML() {
            String xmlString = "<" + statusMsg + ">" + "<" + "uploadid" + ">" + uploadId + "</" + "uploadid" + ">" + ((filename != null) ? ("<filename>" + filename + "</filename>") : "")
                + ((timeLen != null) ? ("<len>" + timeLen + "</len>") : "") + "</" + statusMsg + ">";
            return xmlString;
          }

          @Override
          public String getXmlns() {
            return "";
          }
        };
        jabberMsg.setProperty("subtype", "recording");
        jabberMsg.setFrom(OncamApplication.getInstance().getSession().getUserId() + "@chat.example");
        // set the packet ID to use for match
        if (packetId != null && packetId.length() > 0) {
          jabberMsg.setPacketID(packetId);
        }
        Log.INFO(TAG, "sendXmppMessageForRecordStatus IQ xml : " + jabberMsg.toXML());
        OncamXmppConnection.getInstance().getConnection().sendPacket(jabberMsg);
        return null;
      }

      @Override
      public void onException(Exception e) {
        Log.ERROR(TAG, "sendXmppMessageForRecordStatus Exception thrown while sending xmpp packet.");
        e.printStackTrace();
      }
    });

  }


  /**
   * The open and close buttons swap visibility along with the popup, so only one of them shows at
   * a time; hideSharePopupButtons does the reverse.
   */
  private void showSharePopupButtons() {
    closeShareButton.setVisibility(View.VISIBLE);
    openShareButton.setVisibility(View.INVISIBLE);
    sharePopup.setVisibility(View.VISIBLE);
  }


  private void hideSharePopupButtons() {
    closeShareButton.setVisibility(View.INVISIBLE);
    openShareButton.setVisibility(View.VISIBLE);
    sharePopup.setVisibility(View.INVISIBLE);
  }


  /**
   * A null bitmap only clears the running state. Otherwise the preview is shown through the UI
   * queue, and one second later an AsyncTask captures the preview_base view, saves it and scans
   * the file.
   */
  @Override
  public void onBitmapLoaded(final Bitmap bitmap) {
    clearRunning();
    if (bitmap != null) {
      // View changes are posted to the AsyncNetworkThread queue named UI instead of running on the
      // caller's thread.
      AsyncNetworkThread.getInstance(AsyncNetworkThread.Names.UI).post(new Runnable() {
        @Override
        public void run() {
          Log.DEBUG(TAG, "setting image bitmap");
          recordButtonLayout.setVisibility(View.VISIBLE);
          photoPreviewImage.setVisibility(View.VISIBLE);
          photoPreviewImage.setImageBitmap(bitmap);
          ImageView youtubePicture = (ImageView) findViewById(R.id.yt_screenshot_preview);
          // The YouTube preview is made visible only when the attached state has a screenshot or a
          // thumbnail URL. The state is then used once and cleared, so the next snapshot hides the
          // preview unless attachYoutubeFragment runs again.
          if (youtubeAdapter != null) {
            if (youtubeAdapter.getScreenshot() != null) {
              youtubePicture.setVisibility(View.VISIBLE);
            } else if (youtubeAdapter.getThumbnailUrl() != null) {
              youtubePicture.setVisibility(View.VISIBLE);
            }

            if (youtubeAdapter.getLayoutParams() != null) {
              youtubePicture.setLayoutParams(youtubeAdapter.getLayoutParams());
            }

            youtubeAdapter = null;
          } else {
            youtubePicture.setVisibility(View.GONE);
          }
        }
      });
      // The capture runs one second after the preview updates are posted, giving them time to run
      // before the drawing cache is read.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          AsyncTask<Void, Void, File> snapshotTask = new AsyncTask<Void, Void, File>() {

            File snapFile = null;
            Bitmap snapBitmap = null;

            @Override
            protected File doInBackground(Void... args) {
              return saveSnapshot(args);
            }

            @Override
            protected void onPostExecute(File file) {
              scanSnapshot(file);
            }

            @Override
            protected void onPreExecute() {
              // Runs on the UI thread before doInBackground, so snapBitmap is set before the
              // worker thread uses it.
              View contentView = findViewById(R.id.preview_base);
              contentView.setDrawingCacheEnabled(true);
              snapBitmap = Bitmap.createBitmap(contentView.getDrawingCache());
              contentView.setDrawingCacheEnabled(false);
            }

            protected File saveSnapshot(Void... params) {
              Log.INFO(TAG, "");
              String imagePath = CommonUtils.getPathForSavingImage(OncamLiveChat.this, "MUSTACHE_", ".jpg");
              if (imagePath != null) {
                pendingRoomJid = imagePath;
                snapFile = new File(pendingRoomJid);
                Log.INFO(TAG, "saving image to" + pendingRoomJid);
                FileOutputStream out = null;
                try {
                  int width = snapBitmap.getWidth();
                  int height = snapBitmap.getHeight();
                  int newWidth = width;
                  int newHeight = height;
                  // The long side becomes 1.75 times the short side. A 720x1000 portrait capture
                  // becomes 720x1260, and a 1000x720 landscape capture becomes 1260x720.
                  if (height > width) {
                    newHeight = (int) (newWidth * 1.75f);
                  } else {
                    newWidth = (int) (newHeight * 1.75);
                  }
                  Bitmap bmpSnapNew = null;
                  bmpSnapNew = Bitmap.createScaledBitmap(snapBitmap, newWidth, newHeight, true);
                  out = new FileOutputStream(snapFile);
                  bmpSnapNew.compress(Bitmap.CompressFormat.JPEG, 90, out);
                  out.flush();
                  out.close();
                } catch (Exception e) {
                  pendingRoomJid = null;
                  UiUtils.showSavingPictureErrorToast(OncamLiveChat.this);
                  Log.ERROR(TAG, "IOException during saving bitmap", e);
                }
              }
              // Returns null when no save path could be obtained.
              return snapFile;
            }

            protected void scanSnapshot(File file) {
              if (file == null || file.exists() == false)
                return;
              MediaScannerConnection.scanFile(OncamLiveChat.this, new String[]{file.toString()}, new String[]{"image/jpeg"}, null);
            }
          };
          snapshotTask.execute();

        }
      }, 1000);
    }
  }


  /**
   * Logs each entry, publishes the map through chatterRenderer and saves it under the current
   * callId. Does nothing while the activity is finishing.
   */
  public void onYoutubeStatesReceived(HashMap<String, String> infomations) {
    Log.TRACE(TAG, "");
    if (!isFinishing()) {
      for (Map.Entry<String, String> entry : infomations.entrySet()) {
        Log.INFO("APP_YOUTUBE", entry.getKey() + " : " + entry.getValue());
      }
      chatterRenderer.publishPayload(infomations);
      saveYoutubeState(callId, infomations);
    }
  }


  /**
   * Overwrites the single record kept in the YT preferences, storing VideoId, PlayerState and
   * SeekTime under VIDEO_ID, PLAYER_STATE and SEEK. SEEK is written only when present, so an older
   * value can remain.
   */
  private void saveYoutubeState(String callId, Map<String, String> state) {
    SharedPreferences preferences = getSharedPreferences("YT", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putString("CALL_ID", callId);
    edit.putString("VIDEO_ID", state.get("VideoId"));
    edit.putString("PLAYER_STATE", state.get("PlayerState"));
    String seekTime = state.get("SeekTime");
    if (seekTime != null) {
      try {
        edit.putString("SEEK", seekTime);
      } catch (Exception e) {
      }
    }
    // commit writes synchronously on the calling thread.
    edit.commit();
  }


  /**
   * Reads back the record written by saveYoutubeState. Missing entries come back as null, except
   * SEEK, which defaults to "0.0".
   */
  private Map<String, String> loadYoutubeState() {
    Map<String, String> state = new HashMap<String, String>();
    SharedPreferences preferences = getSharedPreferences("YT", Context.MODE_PRIVATE);
    String callId = preferences.getString("CALL_ID", null);
    String videoId = preferences.getString("VIDEO_ID", null);
    String playerState = preferences.getString("PLAYER_STATE", null);
    String seekTime = preferences.getString("SEEK", "0.0");
    state.put("CALL_ID", callId);
    state.put("VIDEO_ID", videoId);
    state.put("PLAYER_STATE", playerState);
    state.put("SEEK", seekTime);
    return state;
  }


  public void setPlaybackActive(boolean playbackActive) {
    this.playbackActive = playbackActive;
  }


  public boolean isPlaybackActive() {
    return playbackActive;
  }


  /**
   * Uses the part before @ as a numeric account id, so "42@host" looks up account 42. A local part
   * that is not a number, an unknown user or a missing directory all yield an empty string.
   */
  public String getUserPictureUrl(String jid) {
    String userPicture = "";
    try {
      jid = jid.split("@")[0];
      int accountId = Integer.parseInt(jid);
      if (userDirectory != null) {
        UserInfo info = userDirectory.getUserInfo(accountId);
        userPicture = info == null ? "" : info.getProfilePictureUrl();
      }
    } catch (Exception e) {
      CommonUtils.printStackTrace(e);
    }
    return userPicture;
  }


  /**
   * Dispatches on numeric event ids. 0 applies a pending YouTube instruction, and 1 and 2 show and
   * hide the loading indicator. 3 to 5 pass recording start, stop and failure to clientConnection.
   * 200 marks the chat ready and sends message 3 to messageHandler, and 201 marks the first audio
   * frame.
   */
  @Override
  public void onNativeEventReceived(OncamApplication.NativeEvent event) {
    android.util.Log.d(TAG, "onNativeEventReceived " + event);
    if (event.getEventId() == 0) {
      // The pending entry is found by lastMessageText and removed after use, so each instruction
      // is applied at most once.
      if (youtubeItemsByVideoId != null && lastMessageText != null) {
        YoutubeVideoInfo tag = null;
        synchronized (youtubeItemsByVideoId) {
          tag = youtubeItemsByVideoId.get(lastMessageText);
        }
        if (tag != null) {
          String action = tag.getAction();
          tag.getFromUser();
          String videoId = tag.getVideoId();
          tag.getLoadNextIfNoVideo();
          String seekIfVideoIsCached = tag.getSeekIfVideoIsCached();
          String stateIfVideoIsReady = tag.getStateIfVideoIsReady();
          // Playback starts only for a loadNew action whose ready state is playing or seeking;
          // stateIfVideoIsReady must not be null here.
          if (action != null && action.equalsIgnoreCase("loadNew") &&
              (stateIfVideoIsReady.equalsIgnoreCase("playing") || stateIfVideoIsReady.equalsIgnoreCase("seeking"))) {
            youtubeManager.playVideo(videoId);
            // Seeks only in the seeking state with a non-blank, non-zero offset, then plays again.
            // Example: "12" is parsed and turned into "12.0" before convertSecsToMillis.
            if (seekIfVideoIsCached != null && seekIfVideoIsCached.trim().length() != 0 &&
                !seekIfVideoIsCached.equals("0") && !seekIfVideoIsCached.equals("0.0") && stateIfVideoIsReady.equalsIgnoreCase("seeking")) {
              double seekTime = Double.parseDouble(seekIfVideoIsCached);
              seekTime = seekTime + 0.0;
              youtubeManager.seekVideo(videoId, CommonUtils.convertSecsToMillis("" + seekTime));
              youtubeManager.playVideo(videoId);
            }
          }
          synchronized (youtubeItemsByVideoId) {
            youtubeItemsByVideoId.remove(lastMessageText);
          }
        }
      }
    } else if (event.getEventId() == 1) {
      setLoadingVisible(true);
    } else if (event.getEventId() == 2) {
      setLoadingVisible(false);
      UiUtils.logLn("ZK: 2959: OncamLiveChat: onNativeEventReceived: eventStopPrefetchVideo");
    } else if (event.getEventId() == 3) {
      android.util.Log.d("Recorder", "eventRecordingStarted");
      UiUtils.logLn("ZK: 2959: OncamLiveChat: onNativeEventReceived: eventRecordingStarted");
      clientConnection.onRecordingStarted();
    } else if (event.getEventId() == 4) {
      android.util.Log.d("Recorder", "eventRecordingStopped");
      UiUtils.logLn("ZK: 2959: OncamLiveChat: onNativeEventReceived: eventRecordingStopped");
      clientConnection.onRecordingStopped();
    } else if (event.getEventId() == 5) {
      android.util.Log.d("Recorder", "eventRecordingFailed");
      UiUtils.logLn("ZK: 2959: OncamLiveChat: onNativeEventReceived: eventRecordingFailed");
      clientConnection.onRecordingFailed();
    } else if (event.getEventId() == 200) {
      chatReady = true;
      textDrawView.setFirstVideoFrameReceived(true);
      messageHandler.sendEmptyMessage(3);
    } else if (event.getEventId() == 201) {
      firstAudioFrameArrived = true;
    }
  }

	/*
	 * Runs the screen of a live group video call: it switches between a loading view and the video
	 * area, shows one-time coach tips, floats hearts for likes and routes chat-room messages.
	 * Broadcast receivers feed it: one sets a flag when the first audio frame plays, one adds hearts
	 * for likes from other users, and one passes messages for the open chat room either to the chat
	 * fragment or, for gifts, to the gift queue. Coach tips read and write dismissal flags in
	 * preferences and re-align themselves on every global layout pass. A YouTube listener restores the
	 * saved seek position and play state once the player reports it is ready.
	 */

    /**
     * Receives every gift message built by the chat receiver through enqueueGift.
     */
    GiftHandler callStateListener;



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
        if (!isActivityPaused) {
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



    /**
     * Adds a heart for likes received from other users and, on click, adds a heart
     * and sends a like to the current room. If the {@link OncamLiveChat#directControlsView}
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
                if (directControlsView.getVisibility() == View.VISIBLE) {
                    heartLayoutSecondary.addHeart(heartColor);
                } else {
                    heartLayout.addHeart(heartColor);
                }
                showChatControls();
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == directLikeButton.getId()) {
                heartLayoutSecondary.addHeart(heartColor);
            } else if (v.getId() == groupLikeButton.getId()) {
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
            message.setProperty("subtype", "like");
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
                            giftHandler.enqueueGift(conversationMessage);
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
	/**
	 * Activity for a live call. It is registered as the listener for clicks, touches, bitmap and
	 * result callbacks, landscape changes and GL errors, so it receives all of these itself rather
	 * than through separate listener objects.
	 */

    public Button forwardCallButton = null;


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

        // Shows the kept frame once the capture views exist (OncamLiveChat.8 calls it then).
        void onViewsAttached() {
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
                                        // pending message 35 from messageHandler.
                                        messageHandler.removeMessages(35);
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
                            messageHandler.sendEmptyMessageDelayed(29, 25000);
                            inviteGroupMembers(userIdList);
                        }
                    } else {
                        Log.ERROR(TAG, "null member infos");
                    }
                }
            }
        }
    }

	/*
	 * Holds the broadcast receivers and listeners through which the live-chat call screen reacts to
	 * events while a call is open. An incoming-call broadcast either rejects a second call at once,
	 * when an incoming, outgoing or second-call view is already on screen, or builds an overlay. That
	 * overlay's answer button prepares the screen to close and stores an intent for the matching call
	 * kind. End-call broadcasts remove the overlay or close the current call, and an auto-join
	 * broadcast stores a private-call intent and closes the screen when the application allows the
	 * current call to be dropped. Other receivers restore mic and video once a call-start response
	 * arrives and record the first audio playback frame; all of them share the call-id fields, the
	 * overlay reference and the pending intents.
	 */

    public boolean captureEnabled = false;

    public boolean connectionReady = false;

    public int callState = 1;

    public boolean callStarted = false;


    /**
     * Handles "livecall_incoming", "livecall_end" and "livecall_accept" (the called user took this
     * call), matched case-insensitively; the checks are separate ifs, but one action can match
     * only one of them.
     */
    public class LiveVideoIncomingBroadCastReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            UiUtils.logLn("PG: 3278: OncamLiveChat: LiveVideoIncomingBroadCastReciever: onReceive: action: " + action);

            Log.INFO(TAG, "action is " + action);
            if (action.equalsIgnoreCase("livecall_incoming")) {

                boolean isTerminate = intent.getExtras().getBoolean("terminate_call", false) && isHostCall() && isDirectCall();
                Log.DEBUG(TAG, "Live_Video_Incoming_Call broadcast received. isTerminate? " + isTerminate);

                final boolean isPublicCall = intent.getExtras().getBoolean("public_call", false);
                final boolean isPreexistingGroupCall = intent.getExtras().getBoolean("preexisting_group_call", false);
                final boolean isPublicAllFavoriteCall = intent.getExtras().getBoolean("public_allfavorite_call", false);
                final boolean isPublicSelectedFavoriteCall = intent.getExtras().getBoolean("public_selectedfavorite_call", false);
                // True only when none of the four public or group flags is set; for example
                // public_call=true alone gives false.
                final boolean isPrivateCall = (isPublicCall || isPreexistingGroupCall || isPublicAllFavoriteCall || isPublicSelectedFavoriteCall) ? false : true;
                final int callerId = intent.getIntExtra("host_userId",-1);

                // If reading the id throws, the broadcast is logged and dropped and fallbackCallId
                // keeps its previous value.
                try {
                    fallbackCallId = intent.getExtras().getString("private_call_id", "-1");
                }
                catch(Exception ex) {
                    CommonUtils.printStackTrace(ex);
                    Log.DEBUG(TAG, ""+ex.getMessage());
                    return;
                }

                // Ignores a broadcast for the call already open: incoming "57" with callId "57"
                // returns here, while "-1" never counts as a match because it is excluded first.
                if (fallbackCallId != null && !fallbackCallId.equals("-1") && callId != null && fallbackCallId.equals("" + callId)) {
                    Log.DEBUG(TAG, "already in the same call");

                    UiUtils.logLn("PG: 3278: mPrivateCallId and mPrivateSecondCallId are same (mPrivateCallId: " + callId + ", mPrivateSecondCallId: " + fallbackCallId + ")");

                    // already in the same call
                    return;
                }

                // Bundle getters without a default give false for a missing boolean and 0 for a
                // missing int.
                final boolean incomingIsPPVCall = intent.getExtras().getBoolean("host_isppv");
                Log.INFO(TAG, "isPPVCall:" + incomingIsPPVCall);

                final String host_topic = intent.getExtras().getString("host_topic");
                final int host_minutes = intent.getExtras().getInt("host_minutes");
                final String host_permission = intent.getExtras().getString("permission");

                UiUtils.logLn("PG: 3278: OncamLiveChat: LiveVideoIncomingBroadCastReciever: mPrivateSecondCallId: " + fallbackCallId);

                // && binds tighter than ||, so this is true when either the background view or the
                // outgoing-call view is shown; the newcomer is then rejected.
                if (backgroundView != null && backgroundView.isShown() ||
                        (outgoingCallView != null && outgoingCallView.isShown())) {

                    Log.DEBUG(TAG, "in incoming or outgoing screen yet");

                    UiUtils.logLn("PG: 3278: LiveVideoIncomingBroadCastReciever: incomingLayout");

                    rejectPrivateCall(callerId, fallbackCallId, false, isPrivateCall);

                } else if (callInfoView != null && callInfoView.isShown()) {

                    // Only one second-call overlay exists at a time, so a further incoming call is
                    // rejected rather than replacing it.
                    Log.DEBUG(TAG, "already seeing second incoming call View");

                    UiUtils.logLn("PG: 3278: LiveVideoIncomingBroadCastReciever: mLiveVideoIncomingView");

                    rejectPrivateCall(callerId, fallbackCallId, false, isPrivateCall);

                } else {

                    // Stays 0 for public or private calls; the flags are tested in order, so if
                    // both preexisting_group_call and public_allfavorite_call are set the value is
                    // 2002.
                    int group_call_type = 0;
                    if (isPreexistingGroupCall) {
                        group_call_type = 2002;
                    } else if (isPublicAllFavoriteCall) {
                        group_call_type = 2004;
                    } else if (isPublicSelectedFavoriteCall) {
                        group_call_type = 2005;
                    }

                    final String groupid = intent.getExtras().getString("groupid", null);
                    final String userid = intent.getExtras().getString("userid", null);
                    final String message = intent.getExtras().getString("message", null);
                    final String userImageUrl = intent
                            .getExtras().getString("userImage", null);
                    // A missing username becomes "", so hostuserName and the fallback display name
                    // are never null.
                    String userName = intent.getExtras().getString("username", null);
                    if(userName == null){
                        userName = "";
                    }
                    final String firstName = intent.getExtras().getString("firstname", null);
                    final String lastName = intent.getExtras().getString("lastname", null);

                    final boolean isInviteCall = intent.getExtras().getBoolean("invite_call", false);
                    final boolean isForwardCall = intent.getExtras().getBoolean("is_forward_call", false);
                    final String forwarderId = intent.getExtras().getString("forwarder_id");
                    final String streamId = intent.getExtras().getString("youtube_video_id");

                    // put together the first and last name if available
                    String displayName;
                    // Both names present gives "first last"; only one present falls through,
                    // giving "" for a forwarded call or the username otherwise.
                    if (firstName != null && lastName != null) {
                        displayName = firstName + " " + lastName;
                    }
                    else if (isForwardCall) {
                        displayName = "";
                    } else {
                        displayName = userName;
                    }

                    // displayName cannot be null here, so in practice userid and message decide;
                    // missing either only logs an error and shows nothing.
                    if (userid != null && message != null && displayName != null) {

                        final String hostuserName = userName;

                        UiUtils.hideSoftKeyboard(OncamLiveChat.this, getCurrentFocus());

                        Log.DEBUG(TAG, "showing second incoming call View. Host userName: " + hostuserName + ", host xmpp id: " + userid);

                        // put up an overlay to indicate the incoming call
                        callInfoView = new IncomingCallView(OncamLiveChat.this);

                        // message 34 dismisses the incoming call view after the timeout
                        messageHandler.removeMessages(34);
                        // Removing any pending message 34 first leaves a single timeout, restarted
                        // at the full delay for this overlay.
                        messageHandler.sendEmptyMessageDelayed(34, reconnectTimeoutMs);

                        if (displayName != null) {
                            //set the caller image and name
                            int id = UiUtils.getCallingTxtId(isPublicCall, isPreexistingGroupCall, incomingIsPPVCall, isInviteCall, isForwardCall);
                            // The caption text id is picked by UiUtils from the call-kind flags.
                            callInfoView.setCaller(userImageUrl, displayName, id);
                            callInfoView.setCallDetails("" + fallbackCallId, hostuserName, message, userid, groupid, false, isInviteCall, group_call_type, streamId
                                    , isPublicCall, isPreexistingGroupCall, isPublicAllFavoriteCall, isPublicSelectedFavoriteCall);
                            // The id onDestroy re-offers an unanswered private call with.
                            if (isPrivateCall) {
                                privateCallId = fallbackCallId;
                            }

                            // A final copy for capture by the anonymous listeners below.
                            final int final_group_call_type = group_call_type;
                            // The first listener handles ignore, the second handles answer; both
                            // stop ringing before anything else.
                            callInfoView.setButtonListeners(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    callInfoView.stopRinging();

                                    Log.DEBUG(TAG, "User clicked ignore call");

                                    // remove the incoming call view
                                    CommonUtils.animationHideToLeft(callInfoView);

                                    // The overlay is taken out of rootLayout right after the hide
                                    // animation starts, then the call is rejected with the id held
                                    // at click time.
                                    rootLayout.removeView(callInfoView);

                                    rejectPrivateCall(callerId, fallbackCallId, false, isPrivateCall);
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    callInfoView.stopRinging();

                                    Log.DEBUG(TAG, "User clicked answer call");

                                    if(!callAnswered){
                                        callAnswered = true;
                                        // prepareToClose(true) runs before the intent is built;
                                        // the intent is kept in answerIntent rather than started
                                        // here.
                                        prepareToClose(true);
                                        if (isPublicCall) {
                                            hasPendingCallIntent = true;
                                            // The join flag is true for any non-PPV call and, for
                                            // PPV, only when permission is "active"; the ||
                                            // short-circuits, so host_permission is read only for
                                            // PPV calls. A PPV call with any other permission gets
                                            // false.
                                            pendingCallIntent = OncamLiveChat.buildJoinableCallIntent(OncamLiveChat.this, "" + fallbackCallId, message,
                                                    userid, hostuserName, null, !incomingIsPPVCall || host_permission.equals("active"),
                                                    isInviteCall, isForwardCall, forwarderId, incomingIsPPVCall, host_topic, host_minutes, host_permission,
                                                    false, streamId);
                                        } else if(isPreexistingGroupCall || isPublicAllFavoriteCall || isPublicSelectedFavoriteCall){
                                            hasPendingCallIntent = true;
                                            // Preexisting and favorite group calls share one
                                            // builder, told apart by final_group_call_type.
                                            pendingCallIntent = OncamLiveChat.createGroupCallIntent(OncamLiveChat.this, fallbackCallId, hostuserName, message,
                                                    userid,
                                                    groupid,
                                                    true,
                                                    isInviteCall, final_group_call_type, streamId);
                                        } else {
                                            hasPendingCallIntent = true;
                                            // Any call not public and not a group kind is answered
                                            // as a plain call.
                                            pendingCallIntent = OncamLiveChat.createCallIntent(OncamLiveChat.this, fallbackCallId, hostuserName, message,
                                                    userid,
                                                    true,
                                                    isInviteCall,
                                                    false, streamId);
                                        }
                                    }
                                }
                            });
                        } else {
                            // no name to show
                            return;
                        }

                        // The overlay is shown and inserted at the z-position of the top bar, so
                        // it fills rootLayout at that stacking index, then slides in from the
                        // left.
                        callInfoView.show();
                        rootLayout.addView(callInfoView,
                                UiUtils.getZPositionOfView(rootLayout, findViewById(R.id.topbar)),
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT));

                        CommonUtils.animationShowFromLeft(callInfoView);

                    } else {
                        Log.ERROR(TAG, "required data missing");
                    }
                }

            }

            if (action.equalsIgnoreCase("livecall_accept") && callId.equals(intent.getStringExtra("private_call_id"))) {
                onOutgoingCallAccepted();
            }

            if (action.equalsIgnoreCase("livecall_end")) {
                String callTypeString = intent.getExtras().getString("call_type", null);
                String endedCallId = intent.getExtras().getString("private_call_id", null);

                Log.DEBUG(TAG, "current callId is " + callId + " and callId from this endcall xmpp packet is " + endedCallId);

                // Removes the second-call overlay only for call type "publiccall" or "endcall",
                // while it is shown, and when the id equals fallbackCallId; its timeout message is
                // cancelled as well.
                if (callTypeString != null && endedCallId != null && (callTypeString.equals("publiccall") || callTypeString.equals("endcall"))
                        && endedCallId != null && callInfoView != null && callInfoView.isShown() && endedCallId.equals(fallbackCallId + "")) {
                    // remove the incoming call view
                    Log.DEBUG(TAG, "removing second incoming call View");

                    CommonUtils.animationHideToLeft(callInfoView);

                    rootLayout.removeView(callInfoView);
                    messageHandler.removeMessages(34);
                } else if ((!isHostCall()
                        || isDirectCall()) && endedCallId != null && endedCallId.equals("" + callId)) {
                    // Otherwise the open call ends when the id equals callId and the call is
                    // either not a host call or a direct call.
                    Log.DEBUG(TAG, "ending casll due to received endcall xmpp packet");

                    prepareToClose(true);

                    // A non-host user still on the follow overlay gets the dialog rejected instead
                    // of an alert.
                    if (followOverlayVisible && !isHostCall()) {
                        Log.DEBUG(TAG, "not showing CALL ENDED popup because user was in incoming call screen");
                        if (callEndedDialog != null)
                            callEndedDialog.rejectCall2(false, false);
                    } else {
                        Log.DEBUG(TAG, "showing CALL ENDED popup");
                        // Uses the application context for the alert popup.
                        UiUtils.popupAlertActivity(getApplicationContext(),
                                R.string.alert, R.string.end_title);
                    }
                }
            }
        }

    }


    /**
     * Handles "LIVE_CALL_AUTO_JOIN": when the application says the current call may be dropped, it
     * stores a private-call intent and closes the screen.
     */
    public class AutoJoinBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            UiUtils.logLn("PG: 3278: OncamLiveChat: AutoJoinBroadCastReceiver: onReceive: action: " + action);

            if (action.equalsIgnoreCase("LIVE_CALL_AUTO_JOIN")) {

                boolean isTerminate = intent.getExtras().getBoolean("terminate_call", false) && isHostCall() && isDirectCall();
                Log.DEBUG(TAG, "Live_Video_Incoming_Call broadcast received. isTerminate? " + isTerminate);

                final boolean isPublicCall = intent.getExtras().getBoolean("public_call", false);
                final boolean isPreexistingGroupCall = intent.getExtras().getBoolean("preexisting_group_call", false);
                final boolean isPublicAllFavoriteCall = intent.getExtras().getBoolean("public_allfavorite_call", false);
                final boolean isPublicSelectedFavoriteCall = intent.getExtras().getBoolean("public_selectedfavorite_call", false);
                final int callerId = intent.getIntExtra("host_userId",-1);

                try {
                    fallbackCallId = intent.getExtras().getString("private_call_id", "-1");
                } catch (Exception ex) {
                    CommonUtils.printStackTrace(ex);
                    Log.DEBUG(TAG, "" + ex.getMessage());
                    return;
                }


                final String groupid = intent.getExtras().getString("groupid", null);
                final String userid = intent.getExtras().getString("userid", null);
                final String message = intent.getExtras().getString("message", null);
                final String userImageUrl = intent
                        .getExtras().getString("userImage", null);
                String userName = intent.getExtras().getString("username", null);
                if(userName == null){
                    userName = "";
                }
                final String firstName = intent.getExtras().getString("firstname", null);
                final String lastName = intent.getExtras().getString("lastname", null);

                final boolean isInviteCall = intent.getExtras().getBoolean("invite_call", false);
                final boolean isForwardCall = intent.getExtras().getBoolean("is_forward_call", false);
                final String forwarderId = intent.getExtras().getString("forwarder_id");
                final String streamId = intent.getExtras().getString("youtube_video_id");

                // Keeps the part of userid before "@", e.g. "abc@host" gives "abc", and passes it
                // with fallbackCallId to the eligibility check.
                String myname = intent.getExtras().getString("userid", null).split("@")[0];
                if(OncamApplication.getInstance().isEligibleToKillCurrentCall(myname, fallbackCallId)) {

                    UiUtils.logLn("PG: 3278: AutoJoinBroadCastReceiver: Call (" + fallbackCallId + ") is eligible for auto join");

                    // Flags and intent are set before prepareToClose(false), the same order as the
                    // answer path but with false instead of true.
                    autoJoined = true;
                    callAutoMoved = true;
                    // Passes the raw username, possibly "", and not a built display name.
                    autoMoveIntent = OncamLiveChat.buildPrivateCallIntent(OncamLiveChat.this, fallbackCallId, userName, message,
                             userid, true, isInviteCall, false, streamId);

                    prepareToClose(false);
                } else {
                    UiUtils.logLn("PG: 3278: AutoJoinBroadCastReceiver: Call (" + fallbackCallId + ") is not eligible for auto join");
                    return;
                }
            }
        }

    }


    /**
     * Restores user choices once the call-start response arrives: mic tag false means unmute,
     * video tag true means start sending video. Direct calls read micButton and
     * incomingVideoButton, other calls incomingMuteButton and videoButton, and the tags must hold
     * Boolean values.
     */
    private class StartCallResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UiUtils.logLn("PG: NO_INCOMING: StartCallXmppResponseReceiver: onReceive: ");

            if (isDirectCall()) {

                if (micButton.getVisibility() == View.VISIBLE && !(Boolean) micButton.getTag()) {
                    CommonUtils.setMicMuteState(OncamLiveChat.this, false);
                }

                if (incomingVideoButton.getVisibility() == View.VISIBLE && (boolean) incomingVideoButton.getTag()) {
                    // A failure to start video is printed and ignored, so the mic state already
                    // set is kept.
                    try {
                        if(clientConnection != null) {
                            clientConnection.startTransmitVideo();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } else {

                if (incomingMuteButton.getVisibility() == View.VISIBLE && !(Boolean)micButton.getTag()) {
                    CommonUtils.setMicMuteState(OncamLiveChat.this, false);
                }

                if (videoButton.getVisibility() == View.VISIBLE && (boolean) videoButton.getTag()) {
                    try {
                        if(clientConnection != null) {
                            clientConnection.startTransmitVideo();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    }

	/*
	 * Runs a live video call screen that builds a camera capture view and a playback view inside
	 * cameraFrame, then places that frame either in the YouTube content container or in the videos
	 * layout. The frame moves between a full-area layout and a small lower-right inset as sharing
	 * starts and stops. Shared flags such as chatPaused, capturePreviewMode, captureAttached,
	 * cameraSurfaceCreated and connectionSuccessHandled let each layout method skip work already done,
	 * so repeated calls are no-ops. Remote video pauses flow through onVideoInputStateChanged into
	 * updateVideoInputView, which swaps live video for the peer's avatar in one-to-one calls. A share
	 * popup, a disconnect timeout and recovery from GL swap errors complete the screen.
	 */
	/**
	 * One activity serves as the listener for clicks, touches, bitmap and result callbacks, landscape
	 * changes and GL errors, so all of these arrive on the same instance and share its fields.
	 */


    private static final int SHORT_DELAY_MS = 200;


    private static final float FULL_SIZE_RATIO = 1.0F;


    private static final int DEFAULT_MODE = 1;


    private HeartLayout heartLayout1;

    private HeartLayout heartLayout3;


    private Button heartButton1;

    private Button heartButton2;


    private View heartView1;

    private View heartView2;


    private boolean videoLayoutPending;


    private boolean videoFrameReceived = false;


    private boolean cameraOn = false;


    private boolean audioReceiverRegistered = false;


    public boolean isStarted = false;


    public boolean endingCall = false;


    public boolean isEmbedded = false;


    private String selectedUserId = "-1";


    public String targetUserId = "-1";


    public boolean autoAnswer = false;

    public boolean speakerOn = false;

    public boolean microphoneMuted = false;

    public boolean cameraMuted = false;

    public boolean inBackground = false;


    private int reconnectAttempts = 0;


    public boolean initialized = false;


    public Button leftButton = null;


    public Button rightButton = null;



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
     * Sizes rightLayout to 40% of the window width and the full window height. For example,
     * windowWidth 1080 gives 432 pixels, because the int cast truncates.
     */
    private void updateCaptureLayoutSize() {

        // get a hold of the capture area
        RelativeLayout.LayoutParams captureAreaParams = (RelativeLayout.LayoutParams) rightLayout.getLayoutParams();

        // set the width/height
        float w = 0.4f;
        captureAreaParams.width = (int) (windowWidth * w);
        captureAreaParams.height = windowHeight;

        // apply the changes
        rightLayout.setLayoutParams(captureAreaParams);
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
            // The rebuild path destroys the capture and resets cameraSurfaceCreated and capturePreviewMode.
            // Layout methods then wait for the new surface before moving the preview.
            videoCapture.destroy();
            cameraSurfaceCreated = false;

            capturePreviewMode = 1;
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
        if (yuvCallback != null && isOneToOne()) {
            try {
                yuvCallback.onViewsAttached();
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
        return capturePreviewMode == 2 && isOneToOne();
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



    public String getCurrentUserId() {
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
            messageHandler.removeMessages(19);
            messageHandler.sendEmptyMessageDelayed(19, 30000L);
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
        if (capturePreviewMode == 5) {
            Log.DEBUG(TAG, "camera preview already hidden for 1-1 youtube");
        } else {
            // Without a camera surface, capturePreviewMode is left unchanged so a later call can apply mode
            // 5.
            if (!cameraSurfaceCreated) {
                Log.DEBUG(TAG, "camera surface not created");
            } else {

                capturePreviewMode = 5;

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
        if (capturePreviewMode == 2) {
            Log.DEBUG(TAG, "already lower right");
        } else {

            // As in moveToLowerRight, the mode change waits for the camera surface and leaves
            // capturePreviewMode unchanged until then.
            if (!cameraSurfaceCreated) {
                Log.DEBUG(TAG, "camera surface not created");
            } else {

                capturePreviewMode = 2;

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

	/*
	 * Runs the live video call screen. The messageHandler handler receives integer message codes and uses
	 * them to drive the call's UI and lifecycle: first frame, connection drop and restore, host
	 * leaving, group recording, and timeouts. The timers are delayed messages that the handler posts
	 * to itself. Message 4 re-arms every 1000 ms, 27 every 12000 ms and 30 every 2000 ms, and a
	 * connection drop schedules 32 after 30000 ms. The loops share the boolean flags and frame
	 * counters declared here. The FirstAudioFrameReceiver sets firstAudioFrameArrived, which message
	 * 26 later reads alongside chatReady.
	 */


    /**
     * Frame id recorded by the one-second video-input check (message 4). Message 3 seeds it to 1
     * before the first check, so a frame id still at 1 a second later counts as paused input.
     */
    private int	lastFrameCount		= 0;


    private boolean	noVideoInput = false;

    private int selectedPosition = -1;

    private int playbackWidth = 0;

    private int playbackHeight = 0;


    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that builds the activity. Every delayed send and removeMessages call in this class goes
     * through this one instance.
     */
    public Handler messageHandler = new Handler() {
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
				messageHandler.sendEmptyMessageDelayed(4, 1000);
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
			messageHandler.sendEmptyMessageDelayed(4, 1000);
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
		    endRecord(true);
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
		    if (disconnectingFlag && messageHandler != null) {
			messageHandler.removeMessages(32);
		    }
		    disconnectingFlag = false;
		    onConnectionEstablished(false);
		    break;
		case 17:
		    Log.INFO(TAG, "MSG_RECONNECTION_SUCCESS");
		    UiUtils.logLn("PM: 2737 : MSG_RECONNECTION_SUCCESS " + disconnectingFlag);
		    if (disconnectingFlag && messageHandler != null) {
			messageHandler.removeMessages(32);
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
			messageHandler.removeMessages(32);
			messageHandler.sendEmptyMessageDelayed(32, 30000);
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
		    if (messageHandler != null) {
			messageHandler.removeMessages(32);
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

			messageHandler.sendEmptyMessageDelayed(24,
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
		    if(disconnectingFlag && messageHandler != null) {
		    	messageHandler.removeMessages(27);
		    	messageHandler.removeMessages(32);
		    }
		    break;

		case 25:
		    Log.INFO(TAG, "MSG_HOST_IS_OFF");
		    UiUtils.logLn("PG: HOST_IS_OFF: OncamLiveChat: Handler: MSG_HOST_IS_OFF: PART 1");
		    // With chat enabled, the call continues and the chat controller is told the host is
		    // unavailable. Otherwise, with the follow overlay showing, it defers to message 20 for
		    // the failed popup, and without it closes with the host_is_off popup.
		    if (withPreloaderVideo) {
		     chatController.setHostAvailable(false);
		    } else {
			if (!isFinishing()) {
			    if (followOverlayVisible) {
				Log.DEBUG(TAG,
					"showing CALL FAILED popup and closing the call UI");
				messageHandler.sendEmptyMessage(20);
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
				messageHandler.sendEmptyMessage(23);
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
			    messageHandler.sendEmptyMessageDelayed(27, 2 * 6 * 1000);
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
				messageHandler.sendEmptyMessage(23);
			    } else {
				lastFrameId = currentFrameId;
				messageHandler.sendEmptyMessageDelayed(27, 2 * 6 * 1000);
			    }
			} else {
			    Log.DEBUG(TAG, "currentFrameId: " + currentFrameId + ", lastFrameId: "
				    + lastFrameId);
			    if (currentFrameId == lastFrameId) {
				UiUtils.logLn("PG: 2959: OncamLiveChat: UIMsg.MSG_CHECK_NO_AV: currentFrameId == lastFrameId");
				messageHandler.sendEmptyMessage(24);
			    } else {
				lastFrameId = currentFrameId;
				messageHandler.sendEmptyMessageDelayed(27, 2*6*1000);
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
			messageHandler.sendEmptyMessageDelayed(30, 2000);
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
			messageHandler.removeMessages(24);
			messageHandler.sendEmptyMessage(24);

			if (isConnected && endingCall) {
			    if (!new ConnectionDetector().checkConnectionWithFailureMessage()) {
				messageHandler.removeMessages(24);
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
		    if(disconnectingFlag && messageHandler != null) {
		    	messageHandler.removeMessages(27);
		    	messageHandler.removeMessages(32);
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

	/*
	 * Builds and wires the screen for a live video call, whose layout depends on the call's role and
	 * kind. initViews reads flags that must already be set (followOverlayVisible, isPublicCall,
	 * isPpvCall, dropInUserId, forcePortrait, callId) and uses them to choose which ViewStub to
	 * inflate and which controller object wraps it. It also fixes the screen orientation and shows or
	 * hides each control. Almost every button registers the activity itself as click listener, so taps
	 * on them reach this class's handlers. The nested receiver sets a shared flag when the first audio
	 * frame plays, and the nested text handler forwards typed text back into the activity.
	 */
	/**
	 * Implements the click, touch, bitmap, result, landscape and GL error callback interfaces, so
	 * initViews can pass `this` straight to setOnClickListener and setOnTouchListener instead of
	 * creating separate listener objects.
	 */


	private static final int SMALL_STEP = 5;

	private static final int LARGE_STEP = 200;

	private FrameLayout avatarTilesFrame = null;

	private RelativeLayout avatarTilesLayout = null;

	private TextView one2OneTitleText = null;

	private ImageView searchTopIcon = null;

	private TextView followCloseText = null;

	private Button userListGroupCallButton = null;

	private Button publicOffButton = null;

	private Button publicOnButton = null;

	public Button doneButton = null;


	/**
	 * Looks up every view from the current content view, so that layout must already contain all
	 * these ids; findViewById returns null for an absent id, and the following calls on that
	 * result would throw. The mode flags and callId must be set before this runs, because they
	 * decide which stub is inflated and which controls are shown.
	 */
	private void initViews() {
		Log.INFO(TAG, "");
		bindPartViews();
		chatPanelLayout = (RelativeLayout) findViewById(R.id.view_to_disable_event_during_recording);
		preloaderLayout = (RelativeLayout) findViewById(R.id.preloaderlayout);
		bottomLayout = (RelativeLayout) findViewById(R.id.rootlayout);
		rightLayout = (RelativeLayout) findViewById(R.id.rightlayout);
		avatarTilesFrame = new FrameLayout(this);
		avatarTilesLayout = (RelativeLayout) findViewById(R.id.avatar_tiles);
		cameraFrame = new FrameLayout(this);
		videosLayout = (RelativeLayout) findViewById(com.ixlavio.global.R.id.videos);
		giftHandler = new GiftHandler(this);
		giftContainer = (RelativeLayout) findViewById(com.ixlavio.global.R.id.giftViewLayout);
		// The gift fragment is taken from the layout, not created here, and is reloaded right
		// away. A chosen gift is passed to chatFragment, which therefore has to be assigned before
		// the user can pick a gift.
		giftFragment = (OncamGiftFragment) getFragmentManager().findFragmentById(
				com.ixlavio.global.R.id.v4_oncam_gift_fragment);
		giftFragment.reload();
		giftFragment.setGiftSelectedListener(new OncamGiftFragment.GiftSelectedListener() {

			@Override
			public void onGiftSelected(GiftInfo giftInfo) {
				chatFragment.sendGift(giftInfo);
			}
		});
		backgroundLayout = (RelativeLayout) findViewById(com.ixlavio.global.R.id.background);
		// Report dialog built from the report_inappropriate string array. Option indexes are
		// zero-based, but reportInappropriate receives option + 1, so choosing the first entry
		// sends 1 and the third sends 3.
		chatPanel = new com.ixlavio.global.ui.v5.components.OptionsDialog(this, getResources().getStringArray(
				R.array.report_inappropriate));
		chatPanel.setTitle(getResources().getString(R.string.report_inappropriate_title));
		chatPanel.setOptionListener(new com.ixlavio.global.ui.v5.components.OptionsDialog.OptionSelectedListener() {

			@Override
			public void onOptionSelected(int option) {
				// The confirmation dialog is shown after the report call has been issued; its OK
				// button has a null listener, so pressing it only dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(OncamLiveChat.this);
				builder.setMessage(R.string.report_inappropriate_confirmation);
				builder.setPositiveButton(R.string.ok, null);
				reportInappropriate(option + 1);
				builder.show();
			}
		});

		// Session user id stored as a decimal string; for example, user 42 gives "42".
		sessionId = Integer.toString(OncamApplication.getInstance().getSession().getSessionUserId());

		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: isIncomingOrOutgoingScreenActive: "
				+ followOverlayVisible);
		// The notification is looked up by the current callId, and its title becomes the call
		// description only when it is non-null and non-empty. An empty title leaves
		// callDescription as it was.
		NotificationItem notificationItem = OncamApplication.getInstance().getPnMessage(callId);
		if ((notificationItem != null) && (notificationItem.getTitle() != null)
				&& (notificationItem.getTitle().length() != 0)) {
			callDescription = notificationItem.getTitle();
		}
		// This branch builds an incoming or outgoing call screen on top of the preloader;
		// otherwise only the host path below starts the call directly.
		if (followOverlayVisible) {
			// First thing is to kill unnecessary views, i.e. mainlayout and its child
			preloaderLayout.setVisibility(View.GONE);
			// Assumes the preloader layout has at least one child; getChildAt(0) returns null when
			// it has none.
			preloaderLayout.getChildAt(0).setVisibility(View.GONE);
			UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: isPublicCall: " + isPublicCall);
			// A public call shown as an incoming screen is locked to portrait and put in
			// embeddedMode. PPV and non-PPV calls inflate different stubs, and both are wrapped by
			// IncomingCallScreen.
			if (isPublicCall) {
				UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: SCREEN_ORIENTATION_PORTRAIT");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				embeddedMode = true;
				if (isPpvCall) {
					ViewStub stub = (ViewStub) findViewById(com.ixlavio.global.R.id.stub_incoming_public_ppv_no_video);
					// A ViewStub can be inflated only once, because it removes itself from the
					// hierarchy, so each stub id here is inflated at most once per initViews run.
					backgroundView = stub.inflate();
				} else {
					ViewStub stub = (ViewStub) findViewById(com.ixlavio.global.R.id.stub_incoming_group_call);
					backgroundView = stub.inflate();
				}
				activityResultHandler = new com.ixlavio.global.ui.controls.IncomingCallScreen(this, backgroundView,
						isPpvCall);
				// Sets the video area's top margin to dimen_180dp and its other margins to 0. This
				// happens only when its params are RelativeLayout params; with any other parent
				// type the margins are left untouched.
				if (videosLayout != null) {
					if (videosLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
						RelativeLayout.LayoutParams layouParams = (RelativeLayout.LayoutParams) videosLayout.getLayoutParams();
						layouParams.setMargins(0,
								(int) getResources().getDimension(com.ixlavio.global.R.dimen.dimen_180dp), 0, 0);
					}
				}
			} else if (isHostCall()) {
				// A host calling a drop-in user (dropInUserId is not -1) gets the drop-in layout
				// managed by AudioOnlyUi; any other host call gets the standard outgoing layout
				// managed by ControlsView.
				if (dropInUserId != -1) {
					ViewStub stub = (ViewStub) findViewById(com.ixlavio.global.R.id.stub_outgoing_dropin_with_video);
					outgoingCallView = stub.inflate();
					chatOverlay = new AudioOnlyUi(this, outgoingCallView);
				} else {
					ViewStub stub = (ViewStub) findViewById(com.ixlavio.global.R.id.stub_outgoing_with_video);
					outgoingCallView = stub.inflate();
					controlsView = new ControlsView(this, outgoingCallView);
				}
				videosLayout.setVisibility(View.VISIBLE);
				textDrawView.setVisibility(View.VISIBLE);
				if (onlineOfflineStatus == 0) {
				}
			} else {
				// Receiving side: callerId is replaced with the host id, and the screen is locked
				// to portrait. embeddedMode is set only when forcePortrait is false.
				callerId = getHostId();

				UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: (not host) SCREEN_ORIENTATION_PORTRAIT");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (!forcePortrait) {
					embeddedMode = true;
				}
				UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: forcePortrait: " + forcePortrait);

				// One-to-one calls use the private incoming stub. Group calls use the group stub
				// and get the same 180dp top margin on the video area as public calls.
				if (isDirectCall()) {
					ViewStub stub = (ViewStub) findViewById(com.ixlavio.global.R.id.stub_incoming_private_call);
					backgroundView = stub.inflate();
				} else {
					ViewStub stub = (ViewStub) findViewById(com.ixlavio.global.R.id.stub_incoming_group_call);
					backgroundView = stub.inflate();
					if (videosLayout != null) {
						if (videosLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
							RelativeLayout.LayoutParams layouParams = (RelativeLayout.LayoutParams) videosLayout.getLayoutParams();
							layouParams.setMargins(0,
									(int) getResources().getDimension(com.ixlavio.global.R.dimen.dimen_180dp), 0, 0);
						}
					}
				}
				callEndedDialog = new com.ixlavio.global.ui.controls.IncomingPrivateCallScreenLogic(this, backgroundView);
			}
			// Only non-host, non-PPV screens show a video preview. The video id comes from the
			// "youtube_video_id" extra, or from the notification message when that extra is
			// absent. getIntent().getExtras() must be non-null here.
			if (!isHostCall() && !isPpvCall) {
				String incomingCallScreenVideoId = getIntent().getExtras().getString("youtube_video_id", null);
				if (incomingCallScreenVideoId == null && notificationItem != null) {
					incomingCallScreenVideoId = notificationItem.getMessage();
				}
				TextView textView = (TextView) backgroundView.findViewById(R.id.incoming_call_youtube_title);
				UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: incomingCallScreenVideoId: "
						+ incomingCallScreenVideoId);
				if (!CommonUtils.isEmptyString(incomingCallScreenVideoId)) {
					// The extra title is read only for the debug log; the title shown on screen is
					// built from the call id below.
					String youtubeTitle = getIntent().getExtras().getString("youtube_video_title", null);
					Log.DEBUG(TAG, "youtube video id for incoming call screen: " + incomingCallScreenVideoId
							+ ", title: " + youtubeTitle);
					youtubeView = ThumbnailFactory.addThumbnailFragment(R.id.incoming_call_youtube_layout,
							getFragmentManager(), incomingCallScreenVideoId);
					// The title is the call id, or fallbackCallId when callId is null or "-1". For
					// example, callId "57" shows "57", while callId "-1" with fallbackCallId "88"
					// shows "88".
					String title = "";
					if (this.callId != null && !this.callId.equals("-1")) {
						title = title + this.callId;
					} else {
						title = title + this.fallbackCallId;
					}
					UiUtils.setYoutubeTitle(textView, title);

					final ImageView incomingCallThumbnailImageView = (ImageView) backgroundView
							.findViewById(R.id.incoming_call_youtube_thumbnail_image);
					if (incomingCallThumbnailImageView != null) {
						incomingCallThumbnailImageView.setVisibility(View.VISIBLE);

						// For ids that CommonUtils.isYouku accepts, the thumbnail URL is found
						// through ChinaYoutubeSearchTask in thumbnail-only mode. Other ids build
						// the image URL directly from the video id.
						if (CommonUtils.isYouku(incomingCallScreenVideoId)) {
							ChinaYoutubeSearchTask task = new ChinaYoutubeSearchTask(this, false,
									new SearchCallback() {

										@Override
										public void onResult(Object data) {
											// The search result is cast to a list of Item without
											// a check. A null or empty list, or a first item with
											// no ThumbnailURL, leaves the thumbnail view without a
											// background.
											List<? extends Item> items = (List<? extends Item>) data;
											if (items != null && !items.isEmpty()) {
												Item item = items.get(0);
												String url = item.ThumbnailURL;
												if (url != null) {
													ImageLoader.getInstance().loadImage(url,
															CommonUtils.getStandartAvatarOptions(),
															new SimpleImageLoadingListener() {

																@SuppressWarnings("deprecation")
																@Override
																public void onLoadingComplete(String imageUri,
																		View view, final Bitmap bitmap) {
																	// setBackground exists only from API 16
																	// (JELLY_BEAN); older devices use the deprecated
																	// setBackgroundDrawable with the same
																	// BitmapDrawable.
																	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
																		incomingCallThumbnailImageView
																				.setBackground(new BitmapDrawable(
																						getResources(), bitmap));
																	} else {
																		incomingCallThumbnailImageView
																				.setBackgroundDrawable(new BitmapDrawable(
																						getResources(), bitmap));
																	}
																}
															});
												}
											}

										}
									}, incomingCallScreenVideoId, false, null);
							task.setThumbnailOnly(true);
							task.execute();
						} else {

							String url = "http://img.youtube.com/vi/" + incomingCallScreenVideoId + "/0.jpg";
							ImageLoader.getInstance().loadImage(url, CommonUtils.getStandartAvatarOptions(),
									new SimpleImageLoadingListener() {

										@SuppressWarnings("deprecation")
										@Override
										public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
											if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
												incomingCallThumbnailImageView.setBackground(new BitmapDrawable(
														getResources(), bitmap));
											} else {
												incomingCallThumbnailImageView.setBackgroundDrawable(new BitmapDrawable(
														getResources(), bitmap));
											}
										}
									});
						}
					}
					// contentContainer is assigned only when a video id exists; when there is no
					// preview it keeps its previous value.
					contentContainer = (ViewGroup) findViewById(R.id.videos_layout_placeholder);
				} else {
					// Without a video, the call description is shown in the title view instead,
					// but only for group or public calls; one-to-one calls leave that view as it
					// was.
					if (callDescription != null && !isDirectCall()) {
						textView.setVisibility(View.VISIBLE);
						textView.setText(callDescription);
					}
					Log.DEBUG(TAG, "no youtube video id for incoming call screen");
				}
			}
		} else if (isHostCall()) {
			// Without the overlay, a host starts right away: public calls go through
			// onIncomingReady and private ones through onOutgoingReady.
			if (isPublicCall) {
				Log.DEBUG(TAG, "Calling startPublicCall webservice");
				onIncomingReady();
			} else {
				Log.DEBUG(TAG, "Calling startPrivateCall webservice");
				onOutgoingReady();
			}
		}
		// onCallStarted runs only when neither incoming-screen controller was created and the call
		// is a host call that is not forcePortrait, not a call to selected users and not a group
		// call. For example, a host whose overlay was never shown, placing a private one-to-one
		// call, starts here.
		if (activityResultHandler == null && callEndedDialog == null && !forcePortrait && isHostCall()
				&& !isCallToSelected && !isPreexistingGroupCall) {
			onCallStarted();
		}
		// The background container becomes visible only if a background view was inflated and is
		// itself visible; otherwise it keeps its layout visibility.
		if (backgroundView != null && backgroundView.getVisibility() == View.VISIBLE) {
			Log.TRACE(TAG, "background made visible");
			backgroundLayout.setVisibility(View.VISIBLE);
		}
		shareLayout = (ShareLayout) findViewById(R.id.sharelayout);
		shareLayout.setVisibility(View.INVISIBLE);
		shareLayout.optionListener = new ShareLayout.OptionListener() {

			@Override
			public void onOptionSelected(int option) {

				// Option 0 keeps the typed description and option 1 clears it; both finish loading
				// the room, and both release the orientation lock when cameraFlag is set. Option 2
				// pauses chat before preparing to close. Any other value is ignored.
				switch (option) {
				case 0:
					callDescription = shareLayout.getCallDescription();
					Log.DEBUG(TAG, "Call description " + callDescription);
					finishLoadingRoom();
					if (cameraFlag) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
					break;
				case 1:
					callDescription = "";
					Log.DEBUG(TAG, "Call description " + callDescription);
					finishLoadingRoom();
					if (cameraFlag) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
					break;
				case 2:
					setChatPaused(true);
					prepareToClose(true);
					break;
				default:
					break;
				}

			}
		};
		// A host passes 0 to the share layout instead of its own id; everyone else passes the
		// host's user id.
		shareLayout.setHostUserId(isHostCall() ? 0 : getHostUserId());

		followLayout = (RelativeLayout) findViewById(R.id.followlayout);
		followLayout.setVisibility(View.INVISIBLE);
		controlsLayout = (RelativeLayout) findViewById(R.id.hud);
		forwardCallLayout = (RelativeLayout) findViewById(R.id.blurbackground);
		topUserList = (ListView) findViewById(R.id.userlist);
		bottomUserList = (TwoWayView) findViewById(R.id.userlisttop);
		inactiveBar = (RelativeLayout) findViewById(R.id.topbar);
		oneToOneTopBar = (RelativeLayout) findViewById(R.id.one2one_topbar);
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: isOneToOne: " + isDirectCall());
		// One-to-one calls use their own top bar, and all other calls use the shared top bar.
		if (isDirectCall()) {
			oneToOneTopBar.setVisibility(View.VISIBLE);
		} else {
			inactiveBar.setVisibility(View.VISIBLE);
		}
		titleText = (TextView) findViewById(R.id.watching);
		// Shadow with radius 10, zero offset and opaque black, so the glow sits evenly around the
		// text.
		titleText.setShadowLayer(10.0f, 0.0f, 0.0f, 0xff000000);
		subtitleText = (TextView) findViewById(R.id.titletop);
		subtitleText.setShadowLayer(10.0f, 0.0f, 0.0f, 0xff000000);
		one2OneTitleText = (TextView) findViewById(R.id.one2one_titletop);
		one2OneTitleText.setShadowLayer(10.0f, 0.0f, 0.0f, 0xff000000);
		callDescriptionText = (TextView) findViewById(R.id.call_description_text_view);
		callDescriptionText.setShadowLayer(10.0f, 0.0f, 0.0f, 0xff000000);
		youtubeTopBarItems = (LinearLayout) findViewById(R.id.youtube_topbar_items);
		cameraButton = (Button) findViewById(R.id.yttop_youtubeleftbtn);
		cameraButton.setOnClickListener(this);
		nonMemberButton = (Button) findViewById(R.id.yttop_youtubeclosebtn);
		nonMemberButton.setOnClickListener(this);
		inviteLeftButton = (Button) findViewById(R.id.yttop_inviteleftbtn);
		searchTopIcon = (ImageView) findViewById(R.id.searchtop);
		searchTopIcon.setOnClickListener(this);
		bottomBar = (RelativeLayout) findViewById(R.id.bottombar);
		bottomBarList = (ListView) findViewById(R.id.bottombarlist);
		bottomBarUsername = (TextView) findViewById(R.id.bottombarusername);
		bottomBarLastMessage = (TextView) findViewById(R.id.bottombarlastmessage);
		searchEditText = (EditText) findViewById(R.id.live_user_list_search);
		searchLayout = (LinearLayout) findViewById(R.id.live_user_search_panel_base);
		snapButton = (TakeSnapButton) findViewById(R.id.recordbtn);
		snapButton.setVisibility(View.INVISIBLE);
		snapButton.setOnClickListener(this);
		snapButton.setOnTouchListener(this);
		setupGestureListeners();

		cancelRecordButton = (Button) findViewById(R.id.cancelrecordbtn);
		cancelRecordButton.setVisibility(View.INVISIBLE);
		cancelRecordButton.setOnClickListener(this);

		followCloseText = (TextView) findViewById(R.id.followclosebtn);
		followCloseText.setOnClickListener(this);
		confirmFollowText = (TextView) findViewById(R.id.confirmfollowTxt);
		confirmFollowText.setOnClickListener(this);
		followAvatarImage = (RoundedImageView) findViewById(R.id.avatarFollow);
		followNameText = (TextView) findViewById(R.id.nameFollow);
		followProgress = (ProgressBar) findViewById(R.id.oncamlivechat_progressBar_follow);
		followProgress.setVisibility(View.VISIBLE);

		forwardButton = (Button) findViewById(R.id.yttop_donebtn);
		chatButton = (Button) findViewById(R.id.giftButton);
		groupNetworkLossIcon = (ImageView) findViewById(R.id.group_nw_loss_icon);
		nonGroupNetworkLossIcon = (ImageView) findViewById(R.id.non_group_nw_loss_icon);
		forwardButton.setOnClickListener(this);
		chatButton.setOnClickListener(this);
		gridButton = (Button) findViewById(R.id.yttop_single_grid);
		// The grid state is applied before the click listener is attached, so the initial setup
		// does not depend on a click.
		setGridState(true, false);
		gridButton.setOnClickListener(this);
		incomingMuteButton = (Button) findViewById(R.id.yttop_micbtn);
		// The view's tag holds a Boolean, starting at false here, while the video toggles further
		// down start at true.
		incomingMuteButton.setTag(Boolean.valueOf(false));
		muteButton = (Button) findViewById(R.id.yttop_togglecamerabtn);
		muteButton.setOnClickListener(this);
		incomingMuteButton.setOnClickListener(this);
		preferences = new OncamPreferences();
		inviteButton = (Button) findViewById(R.id.sidebaricon);
		// The invite button is hidden, and gets no listener, unless the call is one-to-one.
		if (!isDirectCall()) {
			inviteButton.setVisibility(View.INVISIBLE);
		}
		if (isDirectCall()) {
			inviteButton.setOnClickListener(this);
		}
		liveListButton = (Button) findViewById(R.id.yttop_livelist);
		// The live list starts in its off state before its listener is attached.
		setLiveListState(false);
		liveListButton.setOnClickListener(this);
		doneButton = (Button) findViewById(R.id.donebtn);
		doneButton.setOnClickListener(this);
		micButton = (Button) findViewById(R.id.micbtn);
		micButton.setTag(Boolean.valueOf(false));
		micButton.setOnClickListener(this);

		hangupButton = (Button) findViewById(R.id.togglecamerabtn);
		hangupButton.setOnClickListener(this);
		settingsButton = (Button) findViewById(R.id.textchatbutton);
		settingsButton.setOnClickListener(this);
		youtubeFlagButton = (Button) findViewById(R.id.yttop_flag);
		youtubeFlagButton.setOnClickListener(this);
		userListGroupCallButton = (Button) findViewById(R.id.userlistgroupcallbutton);
		flipCameraButton = (Button) findViewById(R.id.inviteleftbtn);
		flagLeftButton = (Button) findViewById(R.id.flagleftbtn);
		youtubeButton = (Button) findViewById(R.id.youtubeleftbtn);
		youtubeButton.setOnClickListener(this);
		addContactButton = (Button) findViewById(R.id.youtubeclosebtn);
		addContactButton.setOnClickListener(this);
		flagLeftButton.setOnClickListener(this);
		videoButton = (Button) findViewById(R.id.yttop_videoonoff);
		videoButton.setTag(Boolean.valueOf(true));
		videoButton.setOnClickListener(this);
		incomingVideoButton = (Button) findViewById(R.id.videoonoffbtn);
		incomingVideoButton.setTag(Boolean.valueOf(true));
		incomingVideoButton.setOnClickListener(this);

		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: isHostMode: " + isHostCall());

		// The host keeps group-call, flip-camera and invite controls. Every other user loses the
		// host-only buttons, except that one-to-one callers get the YouTube, video and flag
		// buttons back. Their flip-camera button receives a listener but stays GONE, because only
		// the host is made visible further down.
		if (isHostCall()) {
			userListGroupCallButton.setOnClickListener(this);
			flipCameraButton.setOnClickListener(this);
			inviteLeftButton.setOnClickListener(this);
		} else {
			userListGroupCallButton.setVisibility(View.INVISIBLE);
			flipCameraButton.setVisibility(View.GONE);
			flagLeftButton.setVisibility(View.INVISIBLE);
			inviteLeftButton.setVisibility(View.GONE);
			cameraButton.setVisibility(View.GONE);
			videoButton.setVisibility(View.GONE);
			incomingMuteButton.setVisibility(View.GONE);
			muteButton.setVisibility(View.GONE);
			if (!isDirectCall()) {
				youtubeButton.setVisibility(View.GONE);
				incomingVideoButton.setVisibility(View.GONE);
				flagLeftButton.setVisibility(View.INVISIBLE);
			} else if (isDirectCall()) {
				flipCameraButton.setOnClickListener(this);
				youtubeButton.setVisibility(View.VISIBLE);
				incomingVideoButton.setVisibility(View.VISIBLE);
				videosLayout.setVisibility(View.VISIBLE);
				textDrawView.setVisibility(View.VISIBLE);
				flagLeftButton.setVisibility(View.VISIBLE);
			}
		}
		// Group and public calls refresh the call buttons and hide the avatar layout.
		if (!isDirectCall()) {
			updateCallButtons();
			avatarLayout.setVisibility(View.INVISIBLE);
		}
		publicOffButton = (Button) findViewById(R.id.publicoff);
		publicOnButton = (Button) findViewById(R.id.publicon);

		closeButton = (Button) findViewById(R.id.yttop_textchatbutton);
		closeButton.setOnClickListener(this);
		publicOnButton.setVisibility(View.INVISIBLE);
		forwardCallCheckBox = (CheckBox) findViewById(R.id.forwardcall);
		// The forward-call checkbox is shown, and listened to, only for a non-host in a public
		// call; everyone else has it GONE.
		forwardCallCheckBox.setVisibility((!isHostCall() && isPublicCall) ? View.VISIBLE : View.GONE);
		if (!isHostCall() && isPublicCall) {
			forwardCallCheckBox.setOnCheckedChangeListener(new ForwardCallCheckListener());
		}
		countLabel = (TextView) findViewById(R.id.timestamp);

		countdownText = (TextView) findViewById(R.id.youtube_initcall_timer);

		// The capture area is sized before CallControls and the user list adapter are created.
		updateCaptureLayoutSize();
		callControls = new CallControls(this);
		// The adapter gets the host id, the host flag, whether the call is a group or public call,
		// and the horizontal TwoWayView.
		userDirectory = new LiveUserListAdapter(this, getHostUserId(), isHostCall(), !isDirectCall(),
				bottomUserList);
		// One-to-one calls bind the adapter to the vertical list. Other calls bind it to the
		// TwoWayView and refresh the top bar.
		if (isDirectCall()) {
			topUserList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
			topUserList.setAdapter(userDirectory);
			if (isHostCall()) {
				// The host's one-to-one title first uses the "firstname" and "lastname" extras. If
				// either is missing, it searches the cached contacts for section "1", owned by the
				// session user, whose user id equals the peer id, and uses the first match.
				Bundle bundle = getIntent().getExtras();
				String firstname = bundle.getString("firstname");
				String lastname = bundle.getString("lastname");
				String fullname = "";
				if (firstname != null && lastname != null) {
					fullname = firstname + " " + lastname;
				} else {
					String userId = this.getPeerUserId() + "";
					List<UserContact> identifiedUserExistsInContacts = CacheHelper
							.getInstance(this)
							.getUserContactDao()
							.queryBuilder()
							.where(UserContactDao.Properties.Section.eq("1"),
									UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication
											.getInstance().getSession().getUser().getUserId())),
									UserContactDao.Properties.UserId.eq(userId)).list();

					if (identifiedUserExistsInContacts != null && !identifiedUserExistsInContacts.isEmpty()) {

						UserContact userContact = identifiedUserExistsInContacts.get(0);
						firstname = userContact.getFirstName();
						lastname = userContact.getLastName();

					}
					// A name counts only when both parts are non-null. For example, a contact with
					// first name "Ana" and a null last name falls back to the session user's real
					// name.
					if (firstname != null && lastname != null) {
						fullname = firstname + " " + lastname;
					} else {
						fullname = OncamApplication.getInstance().getSession().getUser().getRealname();
					}
				}
				UiUtils.setFullName(one2OneTitleText, fullname);
			} else {
				String fullname = "";
				Bundle bundle = getIntent().getExtras();
				// The receiving side reads the caller's name from the JSON in the "message" extra.
				// It uses firstname plus lastname, formatted by UiUtils.getFullName, when both
				// keys exist, and otherwise uses username. A parse error or a missing key leaves
				// the title empty.
				String callerInfoMessage = bundle.getString("message");
				if (callerInfoMessage != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(callerInfoMessage);
						if (jsonObject.has("firstname") && jsonObject.has("lastname")) {
							String firstname = jsonObject.getString("firstname");
							String lastname = jsonObject.getString("lastname");
							fullname = firstname + " " + lastname;
							fullname = UiUtils.getFullName(fullname);
						} else if (jsonObject.has("username")) {
							fullname = jsonObject.getString("username");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				UiUtils.setFullName(one2OneTitleText, fullname);
			}

		} else {

			bottomUserList.setAdapter(userDirectory);
			updateTopBar();
		}

		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: (for topbar icons) isOneToOne: " + isDirectCall());
		// One-to-one calls set a 1dp bottom bar and show the full button row; the flip-camera
		// button is shown only for the host. Both branches then call setupBottomBar.
		if (isDirectCall()) {

			setBottomBarHeight(R.dimen.dimen_1dp, 0);
			doneButton.setVisibility(View.VISIBLE);

			micButton.setVisibility(View.VISIBLE);

			hangupButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);
			youtubeButton.setVisibility(View.VISIBLE);
			incomingVideoButton.setVisibility(View.VISIBLE);
			flagLeftButton.setVisibility(View.VISIBLE);
			if (isHostCall()) {
				flipCameraButton.setVisibility(View.VISIBLE);
			}
			setupBottomBar();
		} else {

			setupBottomBar();
		}
		// These final steps run on every path, after all the view fields above have been assigned.
		// They create the bottom bar and YouTube search controllers, then set up search, the
		// viewer count, root touch handling, the push token, the invite list, the video views, the
		// avatar tiles and the popups, in that order.
		bottomBarView = new BottomBarView(this);
		youtubeOverlay = new com.ixlavio.global.Youtube.ui.YoutubeSearchController(this);
		setupSearchViews();

		updateViewerCount();
		setupRootTouchListener();
		registerPushToken(this);
		refreshInviteList(true);
		initVideoViews();
		createAvatarTiles();
		bindPopupViews();
	}

	// ---- members the parts call but none of them declares ----

	/** Posts the youtube handler's message 33 (see the teardown in onDestroy); BaseVideoCapture posts 13 on it. */
	public Handler handler = messageHandler;

	/** Receives the "call_action" broadcast: "end" ends the call from outside the screen. */
	class CallActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("end".equals(intent.getStringExtra("action"))) {
				closeCallUI(true);
			}
		}
	}

	/** Counts the recording countdown down once a second on countdownText. */
	class CountdownTask implements Runnable {
		int seconds;
		CountdownTask(int seconds) { this.seconds = seconds; }
		@Override
		public void run() {
			if (countdownText != null && seconds >= 0) {
				countdownText.setText(Integer.toString(seconds--));
				uiHandler.postDelayed(this, INTERVAL_MS);
			}
		}
	}

	/** Callback of a utility job run for the screen. */
	interface UtilsCallback {
	}

	/** Call-type helpers over the screen's flags. */
	class CallHelper {
	}

	// Same as closeCallUI; the parts call it under this name.
	private void closeCallUI2(boolean selfEnded) { closeCallUI(selfEnded); }

	// A one-to-one call is what the parts elsewhere call a direct call.
	private boolean isOneToOne() { return isDirectCall(); }

	private boolean isPrivateCall() { return !isPublicCall; }

	/** The end-of-call message to the other participants goes out over XMPP. */
	private void sendEndCallMessage() { sendXmppMessageForEndLiveCall(); }

	/** Tells the call's relay that this user left: an IQ addressed to the host, as the other call IQs. */
	private void sendEndCallRequest() {
		if (!OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
			return;
		}
		final String xml = "<command xmlns='http://jabber.org/protocol/commands' node='endcall'><x xmlns='jabber:x:data' type='submit'>"
				+ "<field var='content' type='endcall' callid='" + callId + "' userid='" + OncamApplication.getInstance().getSession().getUserId() + "'><value></value></field></x></command>";
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() { return xml; }
		};
		iq.setType(IQ.Type.SET);
		iq.setTo(getHostUserId() + "@relay.callhub.example");
		try {
			OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
		} catch (Exception e) {
			Log.ERROR(TAG, "end call request failed", e);
		}
	}

	private void stopCallTimer() { cancelMessage26(); }
	private void stopStatsTimer() { cancelMessage27(); }
	private void stopReconnectTimer() { cancelMessage28(); }
	private void stopHeartbeat() { cancelMessage29(); }
	private void cancelInviteTimer() { cancelMessage30(); }
	private void cancelAutoHideTimer() { cancelControlsTimeout(); }

	private void hideControlsDelayed(long delayMs) {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() { if (callControls != null) callControls.hideControls(); }
		}, delayMs);
	}

	private void refreshCallControls() { if (callControls != null) callControls.refresh(); }
	private void hideChatControls() { if (callControls != null) callControls.hideControls(); }

	private void releaseAudio() {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
	}

	private void dismissDialogs() {
		for (AlertDialog dialog : new AlertDialog[] { alertDialog, connectionProblemDialog, groupReconnectDialog }) {
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
		}
	}

	private void releaseRenderers() {
		if (cameraPlayback != null) cameraPlayback = null;
		if (customTextDrawView != null) customTextDrawView.reset();
	}

	private void releaseImageLoader() { ImageLoader.getInstance().clearMemoryCache(); }

	private void clearViews() {
		if (videosLayout != null) videosLayout.removeAllViews();
	}

	/** Forgets the finished call: the shared call id and the queued packets. */
	private void clearCallData() {
		currentCallId = "-1";
		pendingMessages.clear();
		pendingRunnables.clear();
	}

	private void cleanUpCall() { releaseCallResources(); }

	/** ended: the call is over; active: the call runs on in the background. */
	private void updateCallState(boolean ended, boolean active) {
		OncamApplication.getInstance().setIsInOncamLiveCall(!ended || active);
		callActive = active;
	}

	private void updateRoomMembers() { refreshInvitableUsers(); }

	private void updateCallLayout() { refreshVideoLayout(); updateCallButtons(); }

	private void updatePreviewBackground() { setCapturePreviewAndBackgroundColorUIState(); }

	private void rejoinCall(String callId) { joinCall(callId); }

	private void startFavoriteCall() { chatOpen = true; }

	private void startYoutubeVideo(String videoId, String playerState, String seekTime) {
		loadYoutubeVideo(videoId, seekTime, currentVideoTitle);
	}

	private boolean callWaiting = false;
	private void setCallWaiting(boolean waiting) { callWaiting = waiting; }

	private void onCallJoined() { Log.DEBUG(TAG, "call joined " + callId); updateCallButtons(); }

	private void onCallStarted() { Log.DEBUG(TAG, "call started " + callId); textDrawView.setCallStarted(true); }

	private int getPreviewWidth() { return getSmallViewWidth(); }
	private int getPreviewHeight() { return getSmallViewHeight(); }

	/** The preview's margin from the lower right corner, a twentieth of the videos area width. */
	private void computePreviewMargin() { previewX = videosAreaWidth / 20; previewY = previewX; }

	private void applyPreviewMargins() {
		if (videoCapture != null && videoCapture.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) videoCapture.getLayoutParams()).setMargins(0, 0, previewX, previewY);
		}
	}

	private boolean captureOverlayMode = false;
	private void setCaptureOverlayMode(boolean overlay) { captureOverlayMode = overlay; }

	/** Swaps which of the two videos is full screen and which is the small one. */
	private void applyViewsSwap() {
		if (isLowerRightMode()) restoreFullScreen(); else moveToLowerRight();
	}

	private void refreshLayout() { refreshVideoLayout(); }

	private void showYoutubeTitle(String title) { if (titleText != null) titleText.setText(title); }

	private void showVideoLoading(boolean show) { if (progressBar != null) progressBar.setVisibility(show ? View.VISIBLE : View.GONE); }

	private void setCapturePreviewLowerRight() { moveToLowerRight(); }

	private String encodeId(String id) { return StringUtils.encodeBase64(id); }

	private void setChatPanelVisible(boolean visible) { setChatPanelHidden(!visible); }

	// Sends the forward-call invite once the backend accepted the forward.
	static void sendForwardCallInvite(OncamLiveChat chat, String callId) { chat.sendForwardCallInvite(callId); }

	private RelativeLayout.LayoutParams createLowerRightPlaybackParams() { return createLowerRightLayoutParams(); }

	private void setPlaybackLayoutParams(RelativeLayout.LayoutParams params) { if (cameraFrame != null) cameraFrame.setLayoutParams(params); }

	private void updateSurfaceViewParams() { if (cameraFrame != null) cameraFrame.requestLayout(); }

	private void refreshVideoLayout(long delayMs) { scheduleVideoLayout(delayMs); }

	private void showNoVideoInput(boolean show) { noVideoInput = show; onVideoInputStateChanged(show); }

	/** The controls hide only while no menu, search or share panel needs them. */
	private boolean shouldHideControls() { return !isMediaPlaying() && (forwardCallLayout == null || forwardCallLayout.getVisibility() != View.VISIBLE); }

	// ---- views the parts read under other names, or that no part binds ----

	/** Binds, before initViews looks up its own views, the fields the parts read for the same views. */
	private void bindPartViews() {
		makePublicButton = (Button) findViewById(R.id.publicon);
		makePrivateButton = (Button) findViewById(R.id.publicoff);
		contentLayout = (RelativeLayout) findViewById(R.id.livechatlayout);
		callBackgroundLayout = contentLayout;
		customTextDrawView = (CustomTextDrawView) findViewById(R.id.videos_text_base);
		videosAreaLayout = (RelativeLayout) findViewById(R.id.videos);
		// The like buttons and the hearts they float: a group call's bar, or a one-to-one call's.
		groupControlsView = findViewById(R.id.livechat_group_controls);
		directControlsView = findViewById(R.id.livechat_direct_controls);
		heartLayout = (HeartLayout) findViewById(R.id.livechat_hearts);
		heartLayoutSecondary = (HeartLayout) findViewById(R.id.livechat_hearts_direct);
		heartLayout2 = heartLayout;
		groupLikeButton = (Button) findViewById(R.id.livechat_like);
		directLikeButton = (Button) findViewById(R.id.livechat_like_direct);
		groupLikeButton.setOnClickListener(heartLikeReceiver);
		directLikeButton.setOnClickListener(heartLikeReceiver);
	}

	// ---- members other classes use under these names ----

	/** Portrait flag BaseVideoCapture sends with each frame and orients the camera by; set beside forcePortrait. */
	public boolean ready = false;

	/** Last flag BaseVideoCapture sends with each frame; false, as the v5 and drop-in senders pass. */
	public boolean isVideoRequest = false;

	/** BaseVideoCapture keeps the camera while the call is active or starting. */
	public boolean isCallActive() { return callActive; }

	/** Starting: the room is loaded (loadRoom made clientConnection) but the call is neither active nor torn down. */
	public boolean isCallStarting() { return clientConnection != null && !callActive && !isCallDestroyed && !isFinishing(); }

	// The call lists start calls under these names; each hands on to the starter of the same arguments.
	public static boolean startOneToOneCall(Activity activity, int onlineOfflineStatus, String userId, String userName, String firstName,
			String lastName, String imgPath1, String imgPath2, String youtubeVideoId, String youtubeVideoTitle) {
		return startIncomingCall(activity, onlineOfflineStatus, userId, userName, firstName, lastName, imgPath1, imgPath2, youtubeVideoId, youtubeVideoTitle);
	}

	public static boolean startCall(Activity activity, int onlineOfflineStatus, String userId, String userName, String firstName,
			String lastName, String imgPath1, String imgPath2, String youtubeVideoId, String youtubeVideoTitle) {
		return startIncomingCall(activity, onlineOfflineStatus, userId, userName, firstName, lastName, imgPath1, imgPath2, youtubeVideoId, youtubeVideoTitle);
	}

	public static boolean startGroupCall(Activity activity, String groupId, int[] admittedGuests, int groupDropinType, String youtubeVideoID, String youtubeVideoTitle) {
		return startGuestCall(activity, groupId, admittedGuests, groupDropinType, youtubeVideoID, youtubeVideoTitle);
	}

	public static boolean startDropIn(Activity activity, boolean guestOnline, String hostId, String hostUserName, String hostFirstName,
			String hostLastName, String imageUrl1, String imageUrl2, boolean popupThumbnailCircle) {
		return startPeerDropin(activity, guestOnline, hostId, hostUserName, hostFirstName, hostLastName, imageUrl1, imageUrl2, popupThumbnailCircle);
	}

	public static boolean startDropInCall(Activity activity, boolean guestOnline, String hostId, String hostUserName, String hostFirstName,
			String hostLastName, String imageUrl1, String imageUrl2, boolean popupThumbnailCircle) {
		return startPeerDropin(activity, guestOnline, hostId, hostUserName, hostFirstName, hostLastName, imageUrl1, imageUrl2, popupThumbnailCircle);
	}

	public static boolean startPrivateGroupDropIn(Activity activity, int groupDropinType, int[] admittedGuests) {
		return startFavoriteDropin(activity, groupDropinType, admittedGuests);
	}

	public static boolean joinLiveCall(Activity activity, int hostUserId, String hostUserName, String message, String privateCallId, String callType, String groupId) {
		return startCall(activity, hostUserId, hostUserName, message, privateCallId, callType, groupId);
	}

	// The screens reach checkPrematureCallEnd under this name.
	public void handlePrematureEnd() { checkPrematureCallEnd(); }

	public boolean isNonPublicCall() { return !isPublicCall; }
}
