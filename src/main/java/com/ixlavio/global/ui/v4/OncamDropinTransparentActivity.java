/*
 * Runs a live video drop-in session on screen, either as host or as guest, for one-to-one calls
 * and for followers, favorites and private-group calls. onCreate compares the intent's host id
 * with the session user to pick host or guest mode, reads the drop-in type, builds panels, video
 * surfaces and receivers, and then connectToDropin either opens a ChatController or, when a
 * background service already holds the call, fakes a connection-success message. Progress reaches
 * the integer-keyed uiHandler from local broadcasts, native frame events and delayed timers, and
 * it drives connection success and drops, host-left handling, a/v liveness checks and the
 * start-call timeout. XMPP ad-hoc command packets that announce, accept, join, invite and end
 * calls are built here and sent on the shared "_xmpp" network thread. All teardown goes through
 * closeConnection, which the cleanupDone flag keeps to a single run whether it is reached from
 * endDropin, closeUI, onPause while finishing or onDestroy.
 */
package com.ixlavio.global.ui.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.service.OncamBackgroundDropinService;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.controls.BottomBarView;
import com.ixlavio.global.ui.controls.CallControlsManager;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.controls.GuestDropinPanel;
import com.ixlavio.global.ui.controls.HostDropinPanel;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.components.ScreenStateMonitor;
import com.ixlavio.global.ui.v4.view.SharePreviewPlayerView;
import com.ixlavio.global.ui.v5.components.OptionsDialog;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.GLES2VideoCaptureAndPlayback;
import com.ixlavio.global.video.VideoRenderFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;
import org.webrtc.voiceengine.WebRtcAudioRecord;

import tyrantgit.widget.HeartLayout;

public class OncamDropinTransparentActivity
    extends SherlockFragmentActivity
    implements OncamApplication.NativeEventListener, BottomBarView.Host {

	private static final String TAG = OncamDropinTransparentActivity.class.getSimpleName();
	private static final int EVENT_VIDEO_RENDERED = 200;
	/**
	 * Native event ids that onNativeEventReceived compares against: 200 sets videoFrameReceived
	 * and posts message 3, and 201 sets audioFrameReceived for the a/v liveness check.
	 */
	private static final int EVENT_VIDEO_FRAME = 200;
	private static final int EVENT_AUDIO_FRAME = 201;
	/**
	 * Key used both to register and to unregister this activity as the application's native-layer
	 * listener.
	 */
	private static final int EVENT_NONE = 0;
	private Button flagIconButton;
	private TextView declineText;

	/**
	 * True when the intent's host id equals the session user's id. It is fixed in onCreate and
	 * selects host or guest behaviour throughout.
	 */
	public boolean isHostMode;

	private CommonUtils.CommonCallback yuvCallback;

	/**
	 * Registered in onResume for "livecall_new_dropin_request_check" and unregistered in onPause.
	 * It decides what to do with a new drop-in request that arrives while this one is running:
	 * hand over to it, or reject it.
	 */
	public class DropinCallBroadCastReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String privateCallId = intent.getExtras().getString("Private_Call_Id");
            String hostName = intent.getExtras().getString("host_userName");
            String userId = intent.getExtras().getString("host_userId");
            String firstName = intent.getExtras().getString("FirstName");
            String lastName = intent.getExtras().getString("LastName");
            String message = intent.getExtras().getString("Message");
            int dropintype = intent.getExtras().getInt("DropinType", -1);
            String callFrom = intent.getExtras().getString("callFrom");

            // Strips the caller's user id out of each call id and parses the rest as a number. For
            // example, an incoming "77123" with user id "77" gives 123. When both numbers are
            // equal, the two user ids are compared instead, so the tie still resolves one way.
            long incomingCallId = Long.parseLong(privateCallId.replace(userId, ""));
            long localCallId = Long.parseLong(callId.replace("" + hostUserId, ""));

            if (localCallId == incomingCallId) {
                incomingCallId = Long.parseLong(userId);
                localCallId = hostUserId;
            }

            // Only a one-to-one request from the same peer with the lower number wins. For
            // example, incoming 100 against local 200 ends this call and queues the new one.
            // Because onDestroy runs on the main thread only after this receiver returns,
            // assigning pendingIntent after endDropin still reaches the handover there.
            if (dropintype == 2008 && isOneToOne()
                    && (getPeerUserId() == Integer.parseInt(userId)) && (incomingCallId < localCallId)) {

                endedByOther = true;
                startPendingActivity = true;
                OncamDropinTransparentActivity.this.endDropin(false);
                pendingIntent =
                    OncamLiveChat.createDropinIntent(context, privateCallId, userId, hostName,
                        !CommonUtils.isAppOpened(), null, message, firstName, lastName);

            } else {
                // Every other request is refused through a reject request that carries the
                // caller's call id and origin.
                OncamXmppConnection.getInstance().sendRejectDropInCallToWebServer(privateCallId,
                    callFrom);
            }
        }

    }

	/**
	 * A single named network thread, so XMPP packets leave the UI thread in posting order. The
	 * static senders look up the same "_xmpp" instance.
	 */
	private AsyncNetworkThread              xmppThread = AsyncNetworkThread.getInstance("_xmpp");
	public String                           callId;
	public ClientConnection                 clientConnection = new ClientConnection();

	private RoomInfo                        roomInfo;

	private int                             hostUserId;
	/**
	 * Read from the intent, and rewritten to 2011 by switchToGroupDropin. The is* predicates map
	 * 2008 to one-to-one, 2009 to followers, 2010 to favorites and 2011 to private group.
	 */
	private volatile int                    dropinType;

	private ImageView                       declineButton;
	private BottomBarView                   inviteLayout               = null;

	/**
	 * Set once a one-to-one call turns into a group. sendEndCallIq then lists only the host as a
	 * member.
	 */
	private boolean                         groupCallStarted           = false;
	/**
	 * Set when a room update succeeds on a one-to-one call, and read and cleared by the next
	 * sendInviteXmpp.
	 */
	private boolean                         privateGroupSwitched       = false;
	/**
	 * A FIFO of invite actions waiting for updateRoom results. Each onUpdateRoomResult call
	 * consumes the oldest entry.
	 */
	private List<Runnable>                  pendingInviteRunnables     = new ArrayList<Runnable>();
	/**
	 * Ids the host has invited that are not yet in the user list. updateUserList marks each one
	 * with a remove icon and drops it once the adapter confirms it.
	 */
	private List<Integer>                   pendingInviteIds           = new ArrayList<Integer>();
	/**
	 * The start-call timeout (message 31) forces audio-only publishing when startCallSent is still
	 * false, and onStartCallSent restores audio and video when audioOnlyForced is set.
	 */
	private boolean                         startCallSent              = false;
	private boolean                         audioOnlyForced            = false;

    /**
     * Tracks whether video is being published. It is seeded from the service intent, set and
     * cleared by messages 14 and 15, and read by message 13 to resume publishing after the surface
     * returns.
     */
    private boolean                         publishingActive           = false;

	private AbsoluteLayout                  rootLayout                 = null;
	private RelativeLayout                  topBar                     = null;
	private TextView                        watchingText               = null;
	private TextView                        titleText                  = null;
	private EditText                        searchEdit                 = null;
	private FrameLayout						cameraContainer            = null;
	private RelativeLayout                  videosLayout               = null;
	private HeartLayout						heartLayout;
	public ChatMessageList                  userListAdapter = null;
	private ScreenStateMonitor              screenStateMonitor = new ScreenStateMonitor();

	private BaseVideoCapture                         videoCapture;
	private Thread                                   workerThread;

	/**
	 * connected becomes true on the first established connection. disconnecting is true while a
	 * drop timeout is pending, and it also changes the arguments closeConnection passes to
	 * destroy.
	 */
	public boolean connected = false;
	private boolean reconnecting = false;
	public boolean disconnecting = false;
	private boolean messagePending;

	private int frameCheckCount = 0;
	private int lastFrameId = 0;

	private AlertDialog connProblemDLG;
	private AlertDialog hostOffDlg;
	private HostDropinPanel hostPanel;
	private GuestDropinPanel guestPanel;

	/**
	 * Synchronized, because the flag gates onBubbleReleased and is cleared by messageHandler, so
	 * at most one delayed bubble message is queued at a time.
	 */
	public synchronized boolean isMessagePending() {
        return messagePending;
    }

    public synchronized void setMessagePending(boolean messagePending) {
        this.messagePending = messagePending;
    }

	public HeartLayout getHeartLayout() {
		return heartLayout;
	}

	public boolean isHost() {
	    return isHostMode;
	}

	/** Connecting: connectToDropin has run (or the service holds the call) and no connection yet. */
	public boolean isDropinStarting() {
	    return !connected && (connector != null || fromDropinService) && !isFinishing();
	}

	public boolean isDropinActive() {
	    return connected;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Each early return below still finishes through closeUI or showFailureAndClose, so the
		// activity never stays open half set up.
		super.onCreate(savedInstanceState);

		Log.TRACE(TAG, "onCreate");

		UiUtils.dismissDropInChatterPermissionDialog(this);

		// Refuses to start while the application already marks a drop-in activity or a live call.
		// cleanupDone is set first so that closeConnection inside closeUI does nothing and leaves
		// the other session's application flags untouched.
		if (isDropinForbidden()) {
			cleanupDone = true;
			Log.DEBUG(TAG, "finishing because dropin is forbidden");
			closeUI(false);
			return;
		}
		((OncamApplication) getApplication()).registerNativeLayerEventListener(EVENT_NONE, this);
		nativeListenerRegistered = true;

		// Shared preview and frame caches are emptied so nothing from an earlier session is shown
		// in this one.
		com.ixlavio.global.ui.v4.view.VideoPreviewCache.clear();
		com.ixlavio.global.ui.v4.view.SharePreviewPlayerView.releaseAll();
	    com.ixlavio.global.ui.v4.view.ShareFrameCache.clear();

		// A missing extra leaves -1, and the check that follows the panel setup ends the activity
		// on any negative id.
		hostUserId = getIntent().getIntExtra("host_userId", -1);

		isHostMode = (hostUserId == OncamApplication.getInstance().getSession().getUserId());

		Log.DEBUG(TAG, "isHostMode:" + isHostMode);

		// A host creates its own call id, while a guest reads it from the intent further down.
		// These application flags are what isDropinForbidden tests and what closeConnection
		// clears.
		if (isHostMode) {
		    callId = CommonUtils.generateUniqueCallId(true);
		    OncamApplication.getInstance().setIsInDropinHostActivity(true);
		} else {
		    OncamApplication.getInstance().setIsInDropinGuestActivity(true);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.v4_oncam_dropin_transparent_layout);
		// Volume keys control the voice-call stream. Speaker and microphone start muted, and
		// onConnectionEstablished unmutes the microphone for one-to-one calls and for hosts.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		CommonUtils.setSpeakerMuteState(this, true);

		// The call controls are attached here and released in onDestroy.
		CallControlsManager.getInstance().attachView(findViewById(R.id.addVideoContainer));

		rootLayout = (AbsoluteLayout) findViewById(R.id.rootlayout);
		final Button inviteBtn = (Button) findViewById(R.id.inviteleftbtn);
		topBar = (RelativeLayout) findViewById(R.id.topbar);
		TwoWayView userList = (TwoWayView) findViewById(R.id.userlisttop);
		watchingText = (TextView) findViewById(R.id.watching);
		titleText = (TextView) findViewById(R.id.titletop);
		ImageView searchIcon = (ImageView) findViewById(R.id.searchtop);
		searchEdit = (EditText) findViewById(R.id.userlistsearch);

		declineText = (TextView) findViewById(R.id.decline_text);
		declineButton = (ImageView) findViewById(R.id.decline_button);
		flagIconButton = (Button) findViewById(R.id.flag_icon_btn);
		flagIconButton.setOnClickListener(new FlagButtonClickListener());

		// Only guests get the flag button, which leads to reporting or blocking the host.
		if (!isHostMode) {
		    flagIconButton.setVisibility(View.VISIBLE);
		}

		Button toggleCameraButton = (Button) findViewById(R.id.togglecamerabtn);
		toggleCameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.DEBUG(TAG, "toggle camera button clicked");
				toggleCamera();
			}
		});

		// After the device unlocks, the camera preview is unfrozen by hand, but only while the
		// activity is resumed and the video layout is visible. Otherwise the surface callback is
		// left to run when the view returns.
		screenStateMonitor.addUnlockListener(new ScreenStateMonitor.UnlockListener() {
			@Override
			public void onUnlocked() {
				Log.TRACE(TAG, "" + ScreenStateMonitor.TAG);
				if (!activityPaused && videoCapture != null && videosLayout.getVisibility() == View.VISIBLE) {
					Log.DEBUG(TAG, ScreenStateMonitor.TAG + "Device was unlocked and there is a visible surface. Force calling surfaceCreated as an workaround for the known android OS internal bug");
					videoCapture.unfreezeCameraPreview();
				} else {
					Log.DEBUG(TAG, ScreenStateMonitor.TAG + "Ignore, no visible surface. surfaceCreated will be called automatically when visible");
				}
			}
		});
		screenStateMonitor.register(this);

		// With no extra the session is treated as one-to-one.
		dropinType = getIntent().getIntExtra("dropin_type", 2008);
		Log.DEBUG(TAG, "callType: " + dropinType);

		CommonUtils.setMicMuteState(this, true);

		// The bottom bar exists in every mode, but only hosts of one-to-one or private-group calls
		// get an invite button that opens it.
		inviteLayout = new BottomBarView(OncamDropinTransparentActivity.this);

		if (isHostMode && (isOneToOne() || isPrivateGroupDropin())) {
			inviteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Invites wait until the call is connected and, for one-to-one calls, until
					// the host panel allows them. isInviteAllowed reads hostPanel directly.
					if (!connected || (isOneToOne() && !isInviteAllowed())) {
						Toast.makeText(OncamDropinTransparentActivity.this, getString(R.string.please_wait_call_is_connecting), Toast.LENGTH_LONG).show();
						return;
					}
					Log.INFO(TAG, "button to show invite layout clicked");

					// The invite list is rebuilt before each opening, so it reflects current
					// contacts and current room members.
					if (inviteLayout.isShown() == false) {
						loadInviteUsers();
						inviteLayout.show();
					} else {
						Log.DEBUG(TAG, "already opened");
					}
				}
			});
		} else {
			inviteBtn.setVisibility(View.INVISIBLE);
		}

		boolean isLiveCalling = false;
		// When the service already runs the call, this activity only mirrors its state. Each
		// service action below is turned into a uiHandler message by DropinServiceReceiver.
		fromDropinService = getIntent().getBooleanExtra("from_dropin_service", false);
		if (fromDropinService) {
		    Log.DEBUG(TAG, "dropin background service active");

		    publishingActive = getIntent().getBooleanExtra("dropin_service_is_publishing", false);

		    // All eleven service actions go to one receiver instance that branches on the action,
		    // and closeConnection unregisters it in a single call.
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_destroyed"));
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_conn_dropped"));
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_conn_restored"));
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_fps_adapted"));
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_host_is_off"));
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_host_disconnected"));
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_host_entered"));
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_userlist_updated"));
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_publishing_started"));
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_publishing_stopped"));
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("dropin_service_switched_to_group"));
		} else {
		    Log.DEBUG(TAG, "no dropin background service active");
		    // Without the service, the same receiver listens only for the first audio frame, which
		    // counts as a/v input in the liveness check.
		    LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this).registerReceiver(dropinServiceReceiver, new IntentFilter("first_audio_playback_frame_arrived"));

		    // One-to-one panels exist only without the service. A host sets up and then starts its
		    // panel. A guest first checks for an ongoing call, which cancels this drop-in further
		    // down, then starts and initialises its panel.
		    if (isOneToOne()) {
		    	if (isHostMode) {
		            hostPanel = new HostDropinPanel(this, getIntent().getExtras());
		            hostPanel.setup();
		    		hostPanel.start();
		    	} else {
		    		isLiveCalling = CommonUtils.isUserInCall(OncamDropinTransparentActivity.this);
		    		guestPanel = new GuestDropinPanel(this, getIntent().getExtras());
		    		guestPanel.start();
		    		guestPanel.init();
		    	}
		    }
		}
		if (hostUserId < 0) {
			Log.ERROR(TAG, "Unable to get host_userId");
			showFailureAndClose(R.string.failed_title, false);
			return;
		}

		// Guests that run the call themselves listen app-wide for "livecall_end".
		// DropinServiceReceiver ends a group drop-in only when the broadcast's call id matches
		// this one.
		if (!isHostMode && !fromDropinService) {
		    liveCallEndReceiver = new DropinServiceReceiver();
		    CommonUtils.registerAppReceiver(this, liveCallEndReceiver, new IntentFilter("livecall_end"));
		}

		if (isOneToOne()) {
            Log.DEBUG(TAG, "starting 1:1 dropin as " + (isHostMode ? "host" : "guest"));
		} else {

		    // Group drop-ins show the top bar with the user list and watcher count.
		    topBar.setVisibility(View.VISIBLE);

		    if (isFollowersDropin()) {
		        Log.DEBUG(TAG, "starting followers dropin as " + (isHostMode ? "host" : "guest"));
		        if (isHostMode) {
		            // Followers, favorites and private-group hosts all set the same conditionsMet
		            // flag. The announcement packet goes out only once the connection is also up.
		            markFollowersReady();
		        }

		    } else if (isFavoritesDropin()) {
		        Log.DEBUG(TAG, "starting favorites dropin as " + (isHostMode ? "host" : "guest"));
		        if (isHostMode) {
		            markFavoritesReady();
		        }

		    } else if (isPrivateGroupDropin()) {
		        Log.DEBUG(TAG, "starting selected users dropin as " + (isHostMode ? "host" : "guest"));
		        if (isHostMode) {
		            markFavoritesReady();
                }

		    }
		}

		// A guest gets one stream point, and a "+1" heart is shown 2000 ms later if the layout
		// exists. A failure here is only logged and does not stop the join.
		try {
		    if (!isHostMode) {
		        UserInfo userInfo = OncamApplication.getInstance().getSession().getUserInfo();
		        CommonUtils.updateStreamPoints(1, hostUserId, userInfo.getUserId(), "" + dropinType);

		        new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	if (heartLayout != null) {
		            		heartLayout.addStream("+1");
		            	}
		            }
		        }, 2000);
		    }
		} catch (Exception e2) {
		    Log.ERROR(TAG, "Exception thrown while set point.");
		}

		if (!isHostMode) {
		    callId = getIntent().getStringExtra("private_call_id");
		    // A guest without a usable call id, either null or "-1", cannot join and is closed
		    // without a popup.
		    if (callId == null || callId.equals("-1")) {
		        Log.ERROR(TAG, "invalid callId");
		        showFailureAndClose(R.string.failed_title, false);
		        return;
		    }

		    Log.DEBUG(TAG, "callId is " + callId);

		    // Group guests joining directly tell the host they accepted. One-to-one guests and
		    // sessions run by the service skip this.
		    if (!fromDropinService && !isOneToOne()) {
		        sendAcceptCall(callId, hostUserId);
		    }
		}

		// The adapter needs the host id and mode. A service session seeds it with the user list
		// carried in the intent.
		userListAdapter = new ChatMessageList(OncamDropinTransparentActivity.this, hostUserId, isHostMode, userList);
		userList.setAdapter(userListAdapter);

		if (fromDropinService) {
		    updateUserList(getUserListFromIntent(getIntent()));
		}

		updateWatchingCount();
		updateTitle();

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.INFO(TAG, "search top icon clicked");

                //show search
                searchEdit.setFocusable(true);
                searchEdit.setFocusableInTouchMode(true);
                searchEdit.requestFocus();
                searchEdit.setText("");
                InputMethodManager  imm = (InputMethodManager)OncamDropinTransparentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, 0);
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action filters the list. Other actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    userListAdapter.filterUsers(searchEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });

		// The video surfaces are created before the profile-picture request, whose callback draws
		// into videoCapture.
		initVideoSurfaces();

		if (yuvCallback == null) {
	    	yuvCallback = new YuvCallback();
	    }
	    UiUtils.logLn("PG: YUV: OncamDropinTransparentActivity: yuv request");
	    // One-to-one calls ask for the other user's profile picture as a YUV image, which
	    // YuvCallback shows as the remote picture. Group calls request none.
	    if (isHostMode) {
	    	if (isOneToOne())
	    		CommonUtils.reqForYuvOfProfilePic(this, yuvCallback, getPeerUserId());
	    } else {
	    	if (isOneToOne()) {
	    		int hostId = Integer.parseInt(getHostIdString());
	    		CommonUtils.reqForYuvOfProfilePic(this, yuvCallback, hostId);
	    	}
	    }

		// A guest already in a call is cancelled at once, so the panel is told it failed and the
		// UI closes. Otherwise the connection starts.
		if (isLiveCalling) {
	        Log.DEBUG(TAG, "canceling");
	        guestPanel.setState(false, false);
		    closeUI(false);
	    } else {
	        Log.DEBUG(TAG, "connecting");
	        connectToDropin();
	    }

	 	// Report options are zero-based in the dialog, but the category sent is one-based. For
	 	// example, the first option reports category 1, and the confirmation is shown at once
	 	// without waiting for the reply.
	 	reportDialog = new OptionsDialog(this,
	            getResources().getStringArray(R.array.report_inappropriate));
	    reportDialog.setTitle(getResources().getString(R.string.report_inappropriate_title));
	    reportDialog.setOptionListener(new OptionsDialog.OptionSelectedListener() {

	            @Override
	            public void onOptionSelected(int option) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(
	                        OncamDropinTransparentActivity.this);
	                builder.setMessage(R.string.report_inappropriate_confirmation);
	                builder.setPositiveButton(R.string.ok, null);
	                reportInappropriate(option + 1);
	                builder.show();

	            }
	        });

		// Announces the start of a drop-in. closeConnection later sends "livecall_dropin_end"
		// unless the other side ended the call.
		if (!isLiveCalling) {
			sendBroadcast(new Intent("livecall_dropin"));
		}

		// The chatter receiver exists only with the service, and onDestroy unregisters it under
		// the same condition.
		if (fromDropinService) {
		    registerReceiver(chatterReceiver, new IntentFilter("dropin_service_chatter"));
		}
	}

	/**
	 * Sends the report through the application service with the current session. The reply is only
	 * logged, errors are passed to exceptionTrap, and call failures are caught and printed.
	 */
	private void reportInappropriate(int category_type) {
	    Log.INFO(TAG, "");
	    try {
	        OncamApplication.getInstance().getService().reportInappropriate(OncamApplication.getInstance().getSession(), category_type,
	                new IOncamHTTPResponse.Stub() {

	                    @Override
	                    public void onResult(boolean success, HTTPObject res,
	                            Bundle headers) throws RemoteException {
	                        Log.INFO(TAG, "SendInappropriate : onResult");
	                    }

	                    @Override
	                    public void onBulkResult(boolean success, HTTPObject[] res,
	                            Bundle headers) throws RemoteException {
	                    }

	                    @Override
	                    public void onError(ParcelableException ex) throws RemoteException {
	                        Log.ERROR(TAG, "SendInappropriate : onError");
	                        OncamApplication.exceptionTrap(ex.getException());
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

	/**
	 * Needs a positive id and an authenticated XMPP connection, and otherwise shows a
	 * no-connection toast. It first revokes the "p_dropin" permission with value 0, then asks the
	 * service to block the user. Any result, successful or not, ends the drop-in on the main
	 * thread.
	 */
	private void blockUser(final int userId2Block) {
		if (userId2Block > 0 && OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
			sendPermissionCommand("" + userId2Block, "p_dropin", false);
			IOncamHTTPResponse.Stub callback = new IOncamHTTPResponse.Stub() {

				@Override
				public void onError(ParcelableException arg0) throws RemoteException {
					OncamApplication.exceptionTrap(arg0.getException());
					AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}

				@Override
				public void onBulkResult(boolean arg0, HTTPObject[] arg1, Bundle arg2) throws RemoteException {
				}

				@Override
				public void onResult(boolean isSuccess, HTTPObject arg1, Bundle arg2) throws RemoteException {
					AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
						@Override
						public void run() {
							endDropin(false);
						}
					});
				}
			};
			try {
				OncamApplication.getInstance().getService().v4_blockUser(true, OncamApplication.getInstance().getSession(), userId2Block, callback);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds an ad-hoc "perm" command IQ of type SET that carries the permission name and "1" or
	 * "0" from permRequestType, addressed to the user id on the access service. Sending is
	 * deferred to xmppThread and skipped when no connection exists.
	 */
	public void sendPermissionCommand(final String to, final String perm, final boolean permRequestType){

        Log.INFO(TAG, "");

        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
            	return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>" +
            		"<x xmlns='jabber:x:data' type='submit'>" +
					"<field var='perm'><value>" + perm + "</value></field>" +
					"<field var='value'><value>" +( permRequestType? "1" : "0") + "</value></field>" +
					"</x>" +
					"</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");

        iq.setTo(to + "@access.xmpp.example");
        iq.setType(IQ.Type.SET);
        Log.INFO(TAG, "IQ xml : " + iq.toXML());

        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
            	if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

	/**
	 * Builds the camera container inside the videos layout. The capture view is created by the
	 * factory with the stored camera facing. One-to-one users and hosts start as chatters, while
	 * group guests wait until the LMMD list names them.
	 */
	private void initVideoSurfaces() {
		Log.DEBUG(TAG, "Initializing video surfaces layout");

		cameraContainer = new FrameLayout(this);

		videosLayout = (RelativeLayout) this.findViewById(R.id.videos);

		videoCapture = VideoRenderFactory.createVideoCaptureAndPlayback(OncamDropinTransparentActivity.this,
					UiUtils.getCameraFacing());

		if (isOneToOne() || isHostMode) {
		    videoCapture.setChatter(true);
		}

		cameraContainer.addView(videoCapture);
		videosLayout.addView(cameraContainer);
		videosLayout.setVisibility(View.VISIBLE);

		// The playback view is added after the container is attached. Message 13 adds it again
		// when the camera surface is recreated and the view is no longer active.
		cameraContainer.addView(videoCapture.initCameraPlaybackView());
	}

	/**
	 * Rebuilds the invite candidates from cached contacts owned by the session user: section "0"
	 * contacts without a moderator id, and all section "1" contacts, each kept only when its
	 * drop-in value is "2" or "3". A HashSet merges duplicates across the two sections, and users
	 * already in the room are removed. On any exception the bar stays reset and the error is
	 * logged.
	 */
	private void loadInviteUsers() {
		Log.TRACE(TAG, "");

		inviteLayout.reset();

		try {
            Set<UserInfo> dropinUsers = new HashSet<UserInfo>();

			UserContactDao userContactDao = CacheHelper.getInstance(this).getUserContactDao();
			List<UserContact> peopleInfos = userContactDao.queryBuilder().where(
					UserContactDao.Properties.Section.eq("0"),
					UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserId()))).list();

			 if (peopleInfos != null) {
				 for (UserContact peopleInfo : peopleInfos) {
			            //exclude guest
			            if (peopleInfo.getModeratorId() != null) {
			                continue;
			            }
			            if (peopleInfo.getDropin()!=null&&(peopleInfo.getDropin().equals("2")||peopleInfo.getDropin().equals("3"))) {
			            	dropinUsers.add(new UserInfo(peopleInfo));
						}
				}
			 } else {
				 Log.DEBUG(TAG, "null peopleInfos");
			 }

			peopleInfos = userContactDao.queryBuilder().where(
					UserContactDao.Properties.Section.eq("1"),
					UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserId()))).list();

			 if (peopleInfos != null) {
				 for (UserContact peopleInfo : peopleInfos) {
			            if (peopleInfo.getDropin()!=null&&(peopleInfo.getDropin().equals("2")||peopleInfo.getDropin().equals("3"))) {
			            	dropinUsers.add(new UserInfo(peopleInfo));
						}
				}
			 } else {
				 Log.DEBUG(TAG, "null peopleInfos");
			 }

            //remove existing room users
            if (roomInfo != null) {
                Iterator<UserInfo> it = roomInfo.userlist.iterator();
                while(it.hasNext()) {
                    UserInfo user = it.next();
                    dropinUsers.remove(user);
                }
            }

            ArrayList<UserInfo> usersList = new ArrayList<UserInfo>();
            // An empty candidate set still results in setUsers being called with an empty list.
            if (dropinUsers != null && !dropinUsers.isEmpty()){
                usersList.addAll(dropinUsers);
            }
            inviteLayout.setUsers(usersList);
        } catch (Exception e) {
            Log.ERROR(TAG, "Error loading invite users list");
            e.printStackTrace();
        }
	}

	/**
	 * Back does nothing here, so the call ends only through the decline drop, the panels, or the
	 * close paths.
	 */
	@Override
	public void onBackPressed() {
	    // prevent dropin window from closing when back button is pressed
	}

	/**
	 * True while the application already has a drop-in activity in host or guest mode, or a live
	 * call.
	 */
	private boolean isDropinForbidden() {
		OncamApplication app = OncamApplication.getInstance();
		return app.isInDropinGuestActivity() || app.isInDropinHostActivity() || app.isInOncamLiveCall();
	}

	/**
	 * cleanupDone keeps closeConnection to one run. selfEnded decides whether end packets are
	 * sent, and closing stops closeUI from running twice.
	 */
	private boolean cleanupDone = false;
	private boolean nativeListenerRegistered = false;
	private volatile boolean selfEnded = false;
    private boolean closing = false;
    /**
     * startPendingActivity and pendingIntent hand the screen over to an incoming drop-in in
     * onDestroy. endedByOther suppresses end packets and the end broadcast.
     */
    private boolean startPendingActivity = false;
    private Intent pendingIntent = null;
    private boolean endedByOther = false;


	public String getSelfUserId() {

      return OncamApplication.getInstance().getSession().getUserInfo().getUserId().toString();
    }

    public String getHostIdString() {
		return "" + hostUserId;
	}

	public String getHostUserName() {
		    return getIntent().getStringExtra("host_userName");
	}

	/**
	 * Takes the name from the host panel or from the guest panel's extras. When that is empty, it
	 * falls back to the user list, and it returns "" for an unknown user.
	 */
	public String getPeerName() {
	    String name = "";
	    if (hostPanel != null) {
	        name = hostPanel.getPeerName();
    	} else if (guestPanel != null) {
    		name = GuestDropinPanel.getPeerName(getIntent().getExtras());
    	}
	    if (CommonUtils.isEmptyString(name)) {
	        UserInfo user = userListAdapter.getUserById(getPeerUserId());
	        if (user == null) { name = ""; }
	        else {name = user.getRealname(); }
	    }

	    return name;
	}

	public String getPeerIdString() {
		return Integer.toString(getPeerUserId());
	}

    /**
     * A host panel supplies its picture URL, or its fallback when the URL is null or empty.
     * Without a host panel, the URL comes from the user list.
     */
    public String getPeerProfileUrl() {
        String userId = Integer.toString(getPeerUserId());
        String picUrl = "";

        if (hostPanel != null) {
            picUrl = hostPanel.getPictureUrl();
            if (picUrl == null || picUrl.length() <= 0) {
                picUrl = hostPanel.getFallbackPictureUrl();
            }
        } else {
            picUrl = getProfilePictureUrl(userId);
        }
        return picUrl;
    }

	/**
	 * Accepts a bare id or "id@domain" and parses the part before "@", so "42@x" looks up user 42.
	 * An unknown user or a parse failure gives "".
	 */
	public String getProfilePictureUrl(String userIdStr) {

		String profilePicUrl = "";
		try {
			int userId = Integer.parseInt(userIdStr.split("@")[0]);

			UserInfo user = userListAdapter.getUserById(userId);
			if (user == null) profilePicUrl = "";
			else profilePicUrl = user.getProfilePictureUrl();
		}
		catch (Exception e){
			CommonUtils.printStackTrace(e);
			profilePicUrl = "";
		}
		return profilePicUrl;

	}

	/**
	 * The decline target appears for any drag by the host. A guest sees it only when dragging the
	 * host's bubble or its own.
	 */
	public void onStartDraggingBubble(boolean b_host, String userId) {

	    android.util.Log.i(TAG, "onStartDraggingBubble");

	    boolean b_show = true;
	    if (!isHostMode) {
	        String id = getSelfUserId();
	        if (!b_host && !id.equals(userId)) {
	            b_show = false;
	        }
	    }

		if (b_show) {
			declineButton.setVisibility(View.VISIBLE);
		}
	}

	public void onEndDraggingBubble() {
	    android.util.Log.i(TAG, "onEndDraggingBubble");
	    declineButton.setVisibility(View.GONE);
	}

	/**
	 * The bubble is treated as a square around its centre. For example, centre (100, 200) with
	 * radius 30 gives the rect (70, 170, 130, 230). Any overlap with the decline button's hit rect
	 * swaps in the highlighted drawable and returns true. Bubbles a guest may not drop return
	 * false and leave the button unchanged.
	 */
	public boolean updateDeclineHighlight(float centerX, float centerY, float radius, boolean b_host, String userId) {

	    boolean overDecline = false;

	    Rect declineRect = new Rect();
	    declineButton.getHitRect(declineRect);

	    Rect bubbleRect = new Rect();
	    bubbleRect.set(
	            Math.round(centerX - radius),
	            Math.round(centerY - radius),
	            Math.round(centerX + radius),
	            Math.round(centerY + radius)
	            );

        if (!isHostMode) {
            String id = getSelfUserId();
            if (!b_host && !id.equals(userId)) {
                return overDecline;
            }
        }

        if (Rect.intersects(declineRect, bubbleRect)) {
            declineButton.setBackgroundResource(R.drawable.ic_cancel_drop_in);
            overDecline = true;
        } else {
            declineButton.setBackgroundResource(R.drawable.call_decline);
        }

	    return overDecline;
	}

	public void onDroppedOnDecline() {
	    endDropin(true);
	}

	/**
	 * Handled by messageHandler, not uiHandler, so the uiHandler cleanup in closeConnection does
	 * not remove it.
	 */
	private final int MSG_DELAYED_BUBBLE = 999999;

	/**
	 * Created on the main thread during construction, so drops are handled there. It clears the
	 * pending flag before acting, which allows the next release to be queued.
	 */
	private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {

            case MSG_DELAYED_BUBBLE:
                Bundle gotBundle = msg.getData();
                boolean b_host = gotBundle.getBoolean("HOST", false);
                String userId = gotBundle.getString("UID", "");
                setMessagePending(false);
                handleBubbleDrop(b_host, userId);
                break;

            default:
                break;
            }

        }
    };

    /**
     * In one-to-one calls, a service session ends at once, while otherwise the host or guest panel
     * decides. In groups, dropping one's own bubble ends the call, a host dropping someone else
     * removes them from the list, and a guest dropping the host's bubble ends the call. A
     * non-numeric id is caught and logged.
     */
    private void handleBubbleDrop(boolean b_host, String userId) {

        if (isOneToOne()) {

            Log.DEBUG(TAG, "Dragged to X");
            if (fromDropinService) {
            	onDroppedOnDecline();
            }else{
            	if (isHostMode) {
                	hostPanel.setState(false, true);
                } else {
                	guestPanel.onDragToDecline(true);
                }
            }

        } else {
            try{
                int peerId = Integer.parseInt(userId);
                String selfuserid = getSelfUserId();
                if (selfuserid.equals(userId)) {

                    if (isHostMode) {
                        onDroppedOnDecline();
                    } else {
                        onDroppedOnDecline();
                    }

                } else if (isHostMode) {
                    int index = userListAdapter.indexOfUser(peerId);
                    if (index >= 0) {
                        userListAdapter.removeUserAt(index);
                    }
                } else if (b_host) {
                    onDroppedOnDecline();
                }
            }
            catch (Exception e){
                CommonUtils.printStackTrace(e);
            }
        }

    }

	/**
	 * The first release sets messagePending and queues the drop 100 ms later. Further releases
	 * before that message is handled return without queueing.
	 */
	public void onBubbleReleased(float centerX, float centerY, float radius, boolean b_host, String userId) {

	    if (isMessagePending() == false) {
            setMessagePending(true);
        }
        else return;


        Message msg = Message.obtain(messageHandler, MSG_DELAYED_BUBBLE);
        Bundle bundle = new Bundle();
        bundle.putBoolean("HOST", b_host);
        bundle.putString("UID", userId);
        msg.setData(bundle);
        messageHandler.sendMessageDelayed(msg, 100);

	}

	public void removeInvitedUser(String userIdWithDomain) {
        try{
            if (isHostMode && !isOneToOne()) {
                int userId = Integer.parseInt(userIdWithDomain.split("@")[0]);

                int position = userListAdapter.indexOfUser(userId);
                if (position >= 0) {
                    userListAdapter.removeUserAt(position);
                }
            }
        }
        catch (Exception e){
            CommonUtils.printStackTrace(e);
        }

	}

	/**
	 * With the service, message 16 plays the role of a connection success. Otherwise a
	 * ChatController is created, which also makes isDropinStarting true, and it connects with
	 * arguments that depend on the mode.
	 */
	private void connectToDropin() {
		if (fromDropinService) {
			// the background service already holds the connection
			uiHandler.sendEmptyMessage(16);
			uiHandler.sendEmptyMessage(2);
		} else {
			connector = new ChatController(OncamDropinTransparentActivity.this);

			if (isOneToOne()) {
				if (isHostMode) {
					// A one-to-one host connects with its own id and name and the peer's id, while
					// a guest uses the host id and name held by its panel.
					connector.connect(callId, hostUserId, getHostUserName(), true, false, getPeerUserId(), null, true);
				} else {
					connector.connect(callId, guestPanel.hostId, guestPanel.hostName, false, false, -1, null, true);
				}
			} else {
				// Group calls pass the host mode, whether the session is a followers drop-in, and
				// the invited ids.
				connector.connect(callId, hostUserId, getHostUserName(), isHostMode, isFollowersDropin(), -1, getInviteUserIds(), true);
			}
		}
	}

	/**
	 * Runs on every success message, including reconnections. It starts the a/v counter, marks the
	 * session connected, and lets each mode react.
	 */
	private void onConnectionEstablished() {

	    Log.DEBUG(TAG, "The connection to the dropin was established");

	    if (connector != null) {
			connector.setConnecting(true);
			startAvCheckCounter();
		}

		this.connected = true;

		if (isHostMode) {
		    if (isOneToOne()) {
		        // 1:1 call
		        if (hostPanel != null) {
		            hostPanel.onConnected();
		        }
		    } else {
		        // group call
		        notifyReceiversIfReady();
		    }
		    startStartCallTimeout();
		} else {
		    // A guest running its own call makes its client connection visible. A one-to-one guest
		    // updates its panel, and a reconnecting group guest re-sends joincall.
		    if (!fromDropinService) {
		        clientConnection.makeVisible();
		        if (isOneToOne()) {
		        	guestPanel.setState(true, true);
		        } else if (this.reconnecting) {
		            Log.DEBUG(TAG, "Local user is guest and he is reconnecting");
		            sendJoinCall(callId);
		        }
		    }
		}

		// The microphone that onCreate muted is opened only for one-to-one users and hosts. Group
		// guests stay muted until setChatter opens it.
		if (isOneToOne() || isHost()) {
			CommonUtils.setMicMuteState(this, false);
		}
	}

	/**
	 * Only group sessions record reconnecting, which changes what notifyReceiversIfReady and
	 * onConnectionEstablished send. Any success also hides the host-off popup and cancels pending
	 * drop timers.
	 */
	private void onConnectionStateChanged(boolean reconnecting) {
        Log.TRACE(TAG,"connectionEstablished("+reconnecting+")");
        if (!isOneToOne()) {
        	this.reconnecting = reconnecting;
        }
        onConnectionEstablished();
        hideHostOffPopup();

        onConnectionRecovered();

    }

	public boolean isInviteAllowed() {
		return hostPanel.inviteAllowed;
	}

	public void onClientConnected() {
	    Log.TRACE(TAG, "");
	    startAvCheckCounter();
	}

	public void onMicStateReceived(boolean muted) {
		Log.DEBUG(TAG, "onXmppMicStateReceived("+muted+")");
    }

    /**
     * The first call for a one-to-one host only sets counterDeferred. The next call, from
     * onClientConnected or from message 3 on the first remote frame, schedules message 26 in 12000
     * ms. Every other mode schedules it on the first call.
     */
    private boolean counterDeferred = false;
    private void startAvCheckCounter() {
        if (isOneToOne() && isHostMode && !counterDeferred) {
	        // for 1:1 host, wait until both receiver and client are connected
	        Log.DEBUG(TAG, "Will start the 20 seconds counter once client connection established and receiver connected");
	        counterDeferred = true;
	    } else {
        	Log.DEBUG(TAG, "All requirements met. Starting the 20 secs counter now");
        	uiHandler.sendEmptyMessageDelayed(26, 12000);
	    }
    }

    /**
     * Gives the host 15000 ms to send its start-call packet before message 31 forces audio-only
     * publishing. Group hosts that are reconnecting skip it.
     */
    private void startStartCallTimeout() {
        if (isFinishing()) {
            return;
        }
        if (isOneToOne() || !this.reconnecting) {
            Log.TRACE(TAG, "");
            uiHandler.sendEmptyMessageDelayed(31, 15000);
        }
    }

    /**
     * Called from xmppThread, so the work is moved to the UI thread. It records the send, restores
     * audio and video publishing if the timeout forced audio only, and cancels the pending
     * timeout.
     */
    public void onStartCallSent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    Log.DEBUG(TAG, "this host client successfully sent the startcall xmpp packet now");
                    startCallSent = true;
                    if (audioOnlyForced) {
                        Log.DEBUG(TAG, "restoring normal publishing mode");
                        clientConnection.forceAudioVideoPublishing();
                        audioOnlyForced = false;
                    }
                    removeStartXmppTimeout();
                }
            }
        });
    }

    public synchronized void requestRemoteFrame(){
    	videoCapture.requestRenderRemoteFrame();

    }

    private void toggleCamera(){
    	videoCapture.toggleCamera();
    }

    private boolean activityPaused;
    /**
     * In the null application state the activity closes. Otherwise it registers the drop-in
     * request receiver, which onPause removes, resumes the camera view, and clears the background
     * notification that onPause posts.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.TRACE(TAG, "");
        activityPaused = false;

        if (((OncamApplication) getApplication()).isAppNullState()) {
            Log.ERROR(TAG, "app in null state");
            closeUI(false);
        } else {
        	CommonUtils.registerAppReceiver(this, callReceiver, new IntentFilter("livecall_new_dropin_request_check"));
        	videoCapture.resumeCameraPlaybackView();
            CommonUtils.cancelOngoingBGNotification(this);
        }
    }

    /**
     * When finishing, the connection is closed here while the camera view is already paused.
     * Unregistering is wrapped because onResume may have closed before registering.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.TRACE(TAG, "");
        activityPaused = true;

		if (videoCapture != null) videoCapture.pauseCameraPlaybackView();
		if (isFinishing()) {
			Log.DEBUG(TAG, "Activity being destroyed, so closing client connection before OpenGL's onPause.");
			closeConnection();
		}
		try {
			unregisterReceiver(callReceiver);
		}catch (Exception e){
        }

        // A background notification is posted on every pause, and onResume and onDestroy cancel
        // it.
        CommonUtils.notifyWhenInBackGround(this, getString(R.string.oncam_application),
	                getString(R.string.noti_dropin_in_progress),
	                getString(R.string.noti_dropin_in_progress));
    }

    /**
     * closeConnection does nothing if cleanup already ran. In the handover branch, the new drop-in
     * opens as an activity when the app is open and as a service otherwise.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.TRACE(TAG, "onDestroy");
        closeConnection();
		CallControlsManager.getInstance().release();

		if (startPendingActivity && pendingIntent != null) {
			startPendingActivity = false;
			if (nativeListenerRegistered) {
				((OncamApplication)getApplication()).unregisterNativeLayerEventListener(EVENT_NONE);
			}
			if (fromDropinService) {
				try{
					unregisterReceiver(chatterReceiver);
				}catch (Exception e){}
			}
			if (CommonUtils.isAppOpened()) {
				startActivity(pendingIntent);
			} else {
				startService(pendingIntent);
			}
		} else {
		    if (nativeListenerRegistered) {
		        ((OncamApplication)getApplication()).unregisterNativeLayerEventListener(EVENT_NONE);
		    }

            if (fromDropinService) {
            	try{
            		unregisterReceiver(chatterReceiver);
            	}catch (Exception e){}

            }
            CommonUtils.cancelOngoingBGNotification(this);
		}
	}

    /**
     * The mute receiver and camera facing are reset on every call, while the rest runs only once.
     * That part returns audio to normal mode, destroys the capture view, and unregisters the
     * broadcast receivers.
     */
    private void closeConnection() {
		WebRtcAudioRecord.unregisterMuteBroadcastReceiver();
    	UiUtils.setCameraFacing(true);
    	if (!cleanupDone) {
            Log.DEBUG(TAG, "destroy(); Disconnection? " + disconnecting);
            UiUtils.logLn("PG: ");

            AudioManager audioManager = ((AudioManager) OncamDropinTransparentActivity.this
                    .getSystemService(Context.AUDIO_SERVICE));
            audioManager.setMode(AudioManager.MODE_NORMAL);

			UiUtils.dismissDropInChatterPermissionDialog(this);
            if (videoCapture != null) {
            	Log.DEBUG(TAG, "Destroying videoCaptureView");
            	videoCapture.destroy();
            	Log.DEBUG(TAG, "Destroyed videoCaptureView");
            }

            try {
                LocalBroadcastManager.getInstance(OncamDropinTransparentActivity.this)
                    .unregisterReceiver(dropinServiceReceiver);

                if (liveCallEndReceiver != null) {
                    unregisterReceiver(liveCallEndReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With the service, the client connection is only marked inactive and the service is
            // stopped.
            if (fromDropinService) {
                clientConnection.setInactive();
                Intent stopIntent = new Intent(OncamDropinTransparentActivity.this,
                        OncamBackgroundDropinService.class);
                stopService(stopIntent);
            } else {
                if (isOneToOne()) {
                    // One-to-one calls pass true to destroy unless a drop timeout is running, then
                    // close their panel.
                    clientConnection.destroy(!disconnecting);
                    if (isHostMode) {
                        hostPanel.close(true);
                    } else {
                        guestPanel.close(true);
                    }
                } else {
                	// Group guests always pass true, and hosts pass true unless a drop timeout is
                	// running. End packets are sent only when the user ended the call.
                	clientConnection.destroy(!isHostMode || !disconnecting);
                	if (selfEnded) {
	                	Log.DEBUG(TAG, "calling webservices/xmpps for end of dropin if not ending from disconnection");
	                    if (isHostMode) {
	                        // A host sends the group end packet unless the connection dropped or
	                        // the other side ended the call. A guest sends endcall to the host
	                        // unless the other side ended it.
	                        if (!disconnecting && !endedByOther) {
	                            Log.DEBUG(TAG, "host mode, end of " + getDropinTypeName());
	                            logHostEndCall();
	                            sendEndCallIq();
	                        }
	                    } else {
	                        Log.DEBUG(TAG, "guest mode, end of " + getDropinTypeName());
	                        if (!endedByOther) {
		                        sendEndCall(callId, hostUserId);
		                    }
	                    }
                	} else {
                		Log.WARNING(TAG, "isSelfEnded boolean is false");
                	}

                }
            }


            if (connector != null) {
				connector.setConnecting(false);
				connector.disconnect();
            }
            if (!endedByOther) {
				sendBroadcast(new Intent("livecall_dropin_end"));
			}
            // All delayed timers are removed so that no message can fire on a finished activity.
            // messageHandler's bubble message is left queued.
            removeHostLeftMessages();
            removeAvCheckMessages();
            removeStartXmppTimeout();
            removeNoAvCheckMessage();
            removeMiscMessages();
            removeConnectionProblemMessages();

            screenStateMonitor.unregister(this);

            if (isHostMode) {
                OncamApplication.getInstance().setIsInDropinHostActivity(false);
            } else {
                OncamApplication.getInstance().setIsInDropinGuestActivity(false);
            }

            // After this point repeated calls skip the cleanup, but they still unregister the mute
            // receiver and reset camera facing.
            cleanupDone = true;
            OncamXmppConnection.getInstance().callEndCallHistory();
        }
    }



    /**
     * Dispatches on the tapped view's tag. A view with no tag neither dismisses the dialog nor
     * acts, and a known tag dismisses it first.
     */
    class FlagDialogClickListener implements View.OnClickListener{
        Dialog dialog;
        FlagDialogClickListener(Dialog d){
            dialog = d;
        }
        @Override
        public void onClick(View v) {
            Object data = v.getTag();

            if (data != null) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (data.toString().equals("REPORT_ABUSE")) {
                    if (reportDialog != null) {
                        reportDialog.buildDialog().show();
                    }
                } else if (data.toString().equals("BLOCK_USER")) {
                    // The flag dialog always targets the host.
                    blockUser(hostUserId);
                } else if (data.toString().equals("SETTINGS_CANCEL")) {
                    // consume the click event
                }
            }
        }
    }

    /**
     * Opens an untitled, cancellable dialog at the bottom. After show, its window is set to full
     * width, wrapped height and a transparent background, then the three option views get
     * listeners.
     */
    class FlagButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {


            Dialog dialog = new Dialog(OncamDropinTransparentActivity.this,
                    R.style.CustomDialog) {
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setAttributes(lp);

            dialog.setContentView(R.layout.dropin_flag_dialog_layout);

            TextView reportAbuseText = (TextView) dialog.findViewById(R.id.report_abuse);
            TextView blockUserText = (TextView) dialog.findViewById(R.id.block_user);
            TextView cancelText = (TextView) dialog.findViewById(R.id.cancel);

            reportAbuseText.setOnClickListener(new FlagDialogClickListener(dialog));
            blockUserText.setOnClickListener(new FlagDialogClickListener(dialog));
            cancelText.setOnClickListener(new FlagDialogClickListener(dialog));

        }
    }


    /**
     * A null RoomInfo is ignored and the previous one stays stored. Guests also compare the room's
     * mode with their own before the user list is refreshed.
     */
    public void updateRoomInfo(final RoomInfo roomInfo) {

        Log.INFO(TAG, "");
        if (roomInfo == null) {
            Log.ERROR(TAG, "updateRoomInfo: null RoomInfo");
            return;
        }

        this.roomInfo = roomInfo;

        Log.DEBUG(TAG, "updateRoomInfo: is public: " + roomInfo.isPublic + ", is one-to-one: "
                + roomInfo.isOneToOne);

        if (!isHostMode) {

            // Only the first RoomInfo with a non-empty list is checked. If its first user is
            // neither flagged as host nor has the host's id, a group guest treats the host as off.
            if (firstRoomInfo && roomInfo.userlist != null && roomInfo.userlist.size() > 0 && roomInfo.userlist.get(0) != null) {
                Log.DEBUG(TAG, "Its the first time that RoomInfo is received with valid userlist. Checking for host on/off");
                Log.DEBUG(TAG, "First user in list is " + roomInfo.userlist.get(0).getUserName() + " (userId = " + roomInfo.userlist.get(0).getUserId() + ", getIsHost: " + roomInfo.userlist.get(0).getIsHost() + ")");
                firstRoomInfo = false;
                if (!roomInfo.userlist.get(0).getIsHost() && roomInfo.userlist.get(0).getUserId().intValue() != hostUserId) {
                    Log.WARNING(TAG, "Host is off");
                    if (!isOneToOne()) {
                        onHostOff();
                    }
                } else {
                    Log.DEBUG(TAG, "Host is on");
                }
            } else if (firstRoomInfo) {
                Log.DEBUG(TAG, "UserInfo received without userlist");
            }

            // The followers/public mode is never changed here, and a mismatch is only logged. A
            // private one-to-one room becoming a group switches this activity, while the reverse
            // is only logged.
            if (isFollowersDropin() != roomInfo.isPublic) {
                Log.ERROR(TAG, "ERROR: Public/Private state changed to " + (roomInfo.isPublic ? "Public" : "Private"));
            } else if (!isFollowersDropin() && (isOneToOne() != roomInfo.isOneToOne)) {
                Log.DEBUG(TAG, "Private/PrivateGroup state changed to " + (roomInfo.isOneToOne ? "OneToOne" : "PrivateGroup"));
                if (!roomInfo.isOneToOne) {
                    switchToGroupDropin();
                } else {
                    Log.ERROR(TAG, "ERROR: private group dropin can't become one-to-one dropin.");
                }
            }
        }
        updateUserList(roomInfo.userlist);
        // An open invite bar is reloaded so new room members drop out of the candidates.
        if (inviteLayout != null) {
	        if (inviteLayout.isShown()) {
	        	loadInviteUsers();
	        }
        }

    }

    public void onIncomingLmmd4(int uid, int version, int tcpCount, int udpCount, int udpServerPort, int myIPAddress, boolean restricted) {

        Log.DEBUG(TAG, "onIncomingLmmd("+uid+ ", "+version+", "+tcpCount+", "+udpCount+", "+udpServerPort+", "+myIPAddress+", "+restricted+")");

        if (isFinishing()) return;

        // Returns at once for non-positive ids, version, port or address, or for negative counts.
        if (uid <= 0 || version <= 0 || tcpCount < 0 || udpCount< 0 || udpServerPort <= 0 || myIPAddress <= 0)  {
            return;
		}
        if (!isOneToOne()) {

        }
    }

    /**
     * For group dropins on a guest's device: marks the local user as chatter when its id is in the LMMD list
     */
    public void onLmmdReceived(ArrayList<LMMD> lmmds, boolean restricted){
		if (isFinishing()){
			Log.DEBUG(TAG, "ignoring lmmdnv");
			return;
        }

        if (isOneToOne() || isHost()) {
        	return;
        }

            // A null or empty list leaves found false, so setChatter(false) mutes the microphone.
            boolean found = false;
            if (lmmds != null && !lmmds.isEmpty()) {
            	for (LMMD lmmd: lmmds) {

					if (lmmd.uid == CommonUtils.getCurrentUserIdInt()) {
						found = true;
						break;
					}
				}

            }
            setChatter(found);
    }

    /**
     * Acts only on a change. Becoming a chatter unmutes the microphone and stopping mutes it.
     */
    private void setChatter(boolean chatter){
        if (videoCapture != null && videoCapture.isChatter() != chatter) {
            CommonUtils.setMicMuteState(this, !chatter);
            videoCapture.setChatter(chatter);
        }
    }

    /**
     * A null list keeps the current one. The watcher count is not refreshed here.
     */
    private void updateUserList(List<UserInfo> newUserList) {
	    if (newUserList == null) {
	        Log.ERROR(TAG, "null userlist");
	        return;
	    }

	    Log.DEBUG(TAG, "current number of users: " + userListAdapter.getCount() + "; new number of users: " + newUserList.size());
		userListAdapter.setUsers(newUserList);

	    updateTitle();
	    if (isHostMode) {
	        // A one-to-one host refreshes its panel once the list shows more than one user.
	        if (isOneToOne() && (userListAdapter.getCount() > 1)) {
	            hostPanel.refreshLayout();
	        }
	        // Each pending invitee is removed from the pending list once the adapter reports it
	        // was marked with the remove icon.
	        ListIterator<Integer> it = pendingInviteIds.listIterator();
	        while(it.hasNext()) {
	            int userId = it.next();
	            if (userListAdapter.markUserWithRemoveIcon(userId)) {
	                it.remove();
	            }
	        }
	    }
	}

	/**
     * Update live users count in top bar
     */
    public void updateWatchingCount() {
        Log.INFO(TAG, "");
        int usersCount = userListAdapter.getCount();
        // The count never reads 0, since the local user is always present. More than two users on
        // a one-to-one call means others joined, so the screen switches to the group layout. For
        // example, a count of 3 triggers the switch.
        if (usersCount == 0) {
            usersCount = 1;// never show 0 users
        }

        String userCount = CommonUtils.getAbbreviatedNumber(usersCount);

        Log.DEBUG(TAG, "Number of live users = " + userCount);
        watchingText.setText(getString(R.string.livecall_watching) + " " + userCount);

        if (usersCount > 2 && isOneToOne()) {
            Log.DEBUG(TAG, "client detected that the private 1:1 dropin became private group dropin");
            switchToGroupDropin();
        }
    }

    /**
     * Groups use the adapter's title. A one-to-one host uses the peer name, and a one-to-one guest
     * uses the intent's first and last name, falling back to the adapter title if either is
     * missing.
     */
    private void updateTitle() {

        String title = userListAdapter.getTitle();
        if (!isOneToOne()) {
            Log.DEBUG(TAG, "top bar title: " + title);
            titleText.setText(title);
        } else {

            if (isHostMode) {
                String fullName = getPeerName();
                titleText.setText(fullName);
            } else {
                String firstname = getIntent().getStringExtra("firstname");
                String lastname = getIntent().getStringExtra("lastname");
                if (firstname != null && lastname != null) {
                    String fullName = firstname + " " + lastname;
                    titleText.setText(fullName);
                } else {
                    titleText.setText(title);
                }
            }
        }

    }

    /**
     * Sends the invites, then has the host remember ids that are neither pending nor listed, so
     * updateUserList can mark them when they appear.
     */
    private void inviteUserIds(int[] userIdArray) {
        Log.DEBUG(TAG, "inviteUsers array size: " + userIdArray.length);
        sendInviteXmpp(userIdArray);

        if (isHostMode) {
            for (int i = 0; i < userIdArray.length; i++) {
                int userId = userIdArray[i];
                if (!pendingInviteIds.contains(userId) && !userListAdapter.hasUser(userId)) {
                    pendingInviteIds.add(userId);
                }
            }
        }
    }

    /**
     * A connected followers drop-in invites at once with no room update. Otherwise the
     * short-circuit calls updateRoom only when the call is connected and, for one-to-one calls,
     * invites are allowed. A false result from any check shows the error.
     */
    public void inviteUsers(final int[] userIdArray) {
        Log.TRACE(TAG, "");

        if (connected && isFollowersDropin()) {
            Log.DEBUG(TAG, "inviting " + userIdArray.length + " users");
            inviteUserIds(userIdArray);
        } else if (!connected || (isOneToOne() && !isInviteAllowed()) || !clientConnection.updateRoom(userIdArray)) {
            showInviteError();
        } else {
            Log.DEBUG(TAG, "updateRoom returned without error. Waiting result delegate.");
            // A successful request queues the actual invite until onUpdateRoomResult reports the
            // outcome.
            pendingInviteRunnables.add(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
	                	Log.DEBUG(TAG, "inviting " + userIdArray.length + " users");

	                	inviteUserIds(userIdArray);
                    }
                }
            });
        }
    }

    private void showInviteError() {
        String message = getString(R.string.livecall_favorites_invite_error);
        Log.ERROR(TAG, message);
        UiUtils.showInfoDialog(message, null, OncamDropinTransparentActivity.this, null);
    }

    /**
     * Results are matched to queued invites in order. On success, a one-to-one call first becomes
     * a group with privateGroupSwitched set, so the posted invite picks its type from the invitee
     * count. On failure, the invite is dropped and an error is shown.
     */
    public void onUpdateRoomResult(boolean success) {
        Log.DEBUG(TAG, "resultOfUpdateRoom(" + success + ")");
        if (isFinishing()) {
            return;
        }

        if (pendingInviteRunnables.size() <= 0) {
            Log.ERROR(TAG, "Runnables List shouldn't be empty");
            return;
        }
        Log.DEBUG(TAG, "Runnables List is filled");
        Runnable runnable = pendingInviteRunnables.remove(0);

        if (success) {
            if (isOneToOne()) {
                Log.DEBUG(TAG, "client detected that the private 1:1 dropin became private group dropin");
                this.privateGroupSwitched = true;
                switchToGroupDropin();
            }
            uiHandler.post(runnable);
        } else {
            this.showInviteError();
        }
    }

    /**
     * Sends one "callinvite" command per invitee, each carrying the caller's profile as
     * XML-escaped JSON. A failure for one user is logged and the loop continues.
     */
    private void sendInviteXmpp(final int[] userIdArray) {

        Log.INFO(TAG, "");

        if (userIdArray == null || userIdArray.length == 0) {
            Log.ERROR(TAG, "invalid invitee array");
            return;
        }

        final String inviteType;

        // For a one-to-one call, or right after switching from one, a single invitee gets "dropin"
        // and several get "dropinprivategroup". Groups always use "dropinprivategroup".
        if (isOneToOne() || this.privateGroupSwitched) {
            if (userIdArray.length > 1) {
                inviteType = "dropinprivategroup";
            } else {
                inviteType = "dropin";
            }
        } else {
            inviteType = "dropinprivategroup";
        }

        // The switch flag affects only this invite round.
        this.privateGroupSwitched = false;

        final JSONObject json = new JSONObject();
        try {
            json.put("token", "onCalltoken");
            json.put("invitetype", inviteType);
            json.put("callType", inviteType);
            json.put("callId", callId);
            json.put("userImage",
                    OncamApplication.getInstance().getSession().getUserInfo().getProfilePictureUrl());
            json.put("username",
                    OncamApplication.getInstance().getSession().getUserInfo().getUserName());
            json.put("firstname",
                    OncamApplication.getInstance().getSession().getUserInfo().getFirstName());
            json.put("lastname",
                    OncamApplication.getInstance().getSession().getUserInfo().getLastName());

        } catch (JSONException e) {
            Log.ERROR(TAG, "error filling JSON object");
            e.printStackTrace();
        }

        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                for (int i = 0; i < userIdArray.length; i++) {
                    final int USER_ID = userIdArray[i];

                    IQ iq = new IQ() {
                        @Override
                        public String getChildElementXML() {
                            return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                                    "<x xmlns='jabber:x:data' type='submit'>" +
                                    "<field var='content' type='callinvite' invitetype='" + inviteType + "' callid='" + callId + "'><value>" + org.jivesoftware.smack.util.StringUtils.escapeForXML(json.toString()) + "</value></field>" +
                                    "</x>" +
                                    "</command>";
                        }

                    };
                    IQ.setDefaultXmlns("jabber:client");

                    iq.setType(IQ.Type.SET);
                    iq.setTo(USER_ID + "@relay.xmpp.example");

                    Log.INFO(TAG, "CALLINVITEMESSAGE : " + iq.toXML());

                    try {
                        if (OncamXmppConnection.getInstance().getConnection() != null) {
                            OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                        }
                    } catch (Exception e) {
                        Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
                        e.printStackTrace();
                    }

                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

	/**
	 * Set by markFollowersReady or markFavoritesReady. notifyReceiversIfReady sends the group
	 * announcement only when it and connected are both true.
	 */
	private boolean conditionsMet = false;

	/**
	 * Turns a one-to-one session into a private group. A host's capture view must be the GLES2
	 * implementation for the inviteDropin cast to succeed.
	 */
	private void switchToGroupDropin() {

	    Log.TRACE(TAG, "");

	    if (isFinishing()) {
            return;
        }

	    if(isHostMode){
	    	((GLES2VideoCaptureAndPlayback) videoCapture).inviteDropin();
	    }
	    // The peer id is read before the type changes, because getPeerUserId reads "peer_id" only
	    // while the call is one-to-one.
	    final int peerId = getPeerUserId();

	    // the dropin is now a private group dropin
	    dropinType = 2011;
	    groupCallStarted = true;
	    reconnecting = false;

	    topBar.setVisibility(View.VISIBLE);
	    updateTitle();

	    if (isHostMode) {
        	Log.DEBUG(TAG, "Marking user B (" + peerId + ") with '-' icon in userlist");

        	try {
        		if (userListAdapter.markUserWithRemoveIcon(peerId)) {
        			Log.DEBUG(TAG, "Success marking user B (" + peerId + ") with '-' icon in userlist");
        		} else {
        			Log.ERROR(TAG, "Error marking user B (" + peerId + ") with '-' icon in userlist");
        		}
        	} catch (Exception e) {
        		Log.ERROR(TAG, "Exception marking user B (" + peerId + ") with '-' icon in userlist");
        		e.printStackTrace();
        	}
        }

        // Stops the no-a/v polling, which would otherwise treat a stalled frame id as a lost peer.
        removeNoAvCheckMessage();

	    // The one-to-one panel is closed with false and then released, since group mode no longer
	    // uses it.
	    if (guestPanel != null) {
	    	guestPanel.close(false);
	    	guestPanel = null;
	    }else if (hostPanel != null) {
	    	hostPanel.close(false);
	    	hostPanel = null;
	    }
	}

    /**
     * A one-to-one host reads "peer_id", defaulting to 0. A group host takes the first invited id
     * and keeps -1 if the array is missing or empty. A guest always returns the host id.
     */
    private int getPeerUserId() {

        int peerUserId = -1;
        if (isHostMode) {
            if (isOneToOne()) {
                peerUserId = getIntent().getIntExtra("peer_id", 0);
            } else {
                try{
                    peerUserId = getInviteUserIds()[0];
                }
                catch (Exception e){
                    Log.ERROR(TAG, "Exception getting id of other user");
                    e.printStackTrace();
                }
            }
        } else {
            peerUserId = hostUserId;
        }

        return peerUserId;

    }

	/**
	 * Returns null when the intent has no "userids" array.
	 */
	private int[] getInviteUserIds() {
		return getIntent().getExtras().getIntArray("userids");
	}

    /**
     * Returns null when the extra is missing or unreadable, and updateUserList ignores null.
     */
    private ArrayList<UserInfo> getUserListFromIntent(Intent intent) {

        ArrayList<UserInfo> userList = null;

        try {
            userList = intent.getParcelableArrayListExtra("dropin_service_new_userlist");
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception getting userlist from Intent");
            e.printStackTrace();
        }

        return userList;

    }


    public boolean isOneToOne() {
		return (dropinType == 2008);
	}

    private boolean isFollowersDropin() {
        return (dropinType == 2009);
    }

    private boolean isFavoritesDropin() {
        return (dropinType == 2010);
    }

    public boolean isPrivateGroupDropin() {
        return (dropinType == 2011);
    }

	public void adaptFps(float newFps) {
		videoCapture.adaptFPS(newFps);
	}

	/**
	 * Only the first drop starts the 30000 ms timer. When it fires as message 19 while
	 * disconnecting is still set, the call ends with the connection-problem popup.
	 */
	private void startDisconnectTimeout() {
	    if (!disconnecting) {
	        Log.DEBUG(TAG, "starting disconnect timeout counter");
	        disconnecting = true;
	        uiHandler.sendEmptyMessageDelayed(19, 30000);
	    }
	}

	/**
	 * Cancels the drop timers and the host-left timers and clears disconnecting, so a pending
	 * message 19 no longer ends the call.
	 */
	private void onConnectionRecovered() {
	    Log.TRACE(TAG, "");
	    removeConnectionProblemMessages();
	    disconnecting = false;
	}

    /**
     * True until a guest receives its first RoomInfo with a non-empty user list.
     */
    private boolean firstRoomInfo = true;
	private void onHostOff() {
	}

	private void hideHostOffPopup() {
		if (hostOffDlg != null && hostOffDlg.isShowing()) {
			Log.DEBUG(TAG, "Hiding host is off popup");
			try {
			    hostOffDlg.cancel();
			} catch (Exception e) {
			    // ignore
			}
		}
	}

	/**
	 * A single dialog is created once and shown again only when it is hidden, so repeated problems
	 * do not stack popups.
	 */
	public void showConnectionProblemPopup() {
        Log.TRACE(TAG, "showConnectionProblemPopup");
        if (!isFinishing()) {
            if (connProblemDLG == null) {
                Log.DEBUG(TAG, "showing connection problem popup");
                connProblemDLG = UiUtils.showInfoDialog(getString(R.string.popup_connection_problem), null,
                		OncamDropinTransparentActivity.this, null);
            } else if (!connProblemDLG.isShowing()) {
                Log.DEBUG(TAG, "showing connection problem popup");
                try {
                	connProblemDLG.show();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }



	/**
	 * selfEnded is set before closeConnection because it decides whether end packets are sent.
	 * closing blocks a later closeUI from repeating the work, and any exception is printed.
	 */
	public void endDropin(boolean isSelfEnded) {

		try {
	    	selfEnded = isSelfEnded;
			closing = true;
			closeConnection();
			finish();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	}

    /**
     * @param isSelfEnded : will be true if the end was self initiated
     */
    public synchronized void closeUI(boolean isSelfEnded) {

    	// Rendering stops on every call. The rest runs once, and only while the activity is not
    	// already finishing.
    	android.util.Log.i(TAG, "  C L O S E   U I   ");
    	try {
    		if (videoCapture != null) videoCapture.StopRenderingVideoFrames();
    	} catch (Exception e) {}


        if (!closing && !isFinishing()) {

        	Log.DEBUG(TAG, "closeUI(" + isSelfEnded + ")");
            selfEnded = isSelfEnded;
            closing = true;

            // The camera is released synchronously before cleanup destroys the capture view.
            if(videoCapture!=null)videoCapture.testSyncrounousReleaseCam();


            closeConnection();

            finish();
        }
    }

    /**
     * showPopup also serves as the selfEnded flag, so a popup failure sends end packets and a
     * silent failure does not. The alert is raised after finishing, through the application
     * context.
     */
    public void showFailureAndClose(int formattedStringId, boolean showPopup) {
        Log.TRACE(TAG, "");
        endDropin(showPopup);
        if (showPopup) {
            UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert, formattedStringId);
        }
    }

    /**
     * Each helper removes one group of uiHandler timers: 4 for misc, 18 and 19 for connection
     * drops (also clearing host-left), 24 and 23 for host left, 26 for the a/v check, 31 for the
     * start-call timeout, and 27 for the no-a/v polling.
     */
    private void removeMiscMessages() {
        Log.INFO(TAG, "");
        if (uiHandler != null) {
            uiHandler.removeMessages(4);
        }
    }

    private void removeConnectionProblemMessages() {
        Log.TRACE(TAG, "removeConnProblemMsgs");
        if (uiHandler != null) {
            uiHandler.removeMessages(18);
            uiHandler.removeMessages(19);
        }
        removeHostLeftMessages();
    }

    private void removeHostLeftMessages() {
        Log.INFO(TAG, "");
        if (uiHandler != null) {
            uiHandler.removeMessages(24);
            uiHandler.removeMessages(23);
        }
    }

    private void removeAvCheckMessages() {
        Log.INFO(TAG, "");
        if (uiHandler != null) {
            uiHandler.removeMessages(26);
        }
    }

    private void removeStartXmppTimeout() {
        Log.INFO(TAG, "");
        if (uiHandler != null) {
            uiHandler.removeMessages(31);
        }
    }

    private void removeNoAvCheckMessage() {
        Log.INFO(TAG, "");
        if (uiHandler != null) {
            uiHandler.removeMessages(27);
        }
    }

    /**
     * Only the call id decides the result. call_type is logged but not compared.
     */
    public static boolean isEndCallForCallId(String callId, Intent intent) {
        boolean isEndCall = false;
        String exCallType = intent.getExtras().getString("call_type", null);
        String exCallId = intent.getExtras().getString("private_call_id", null);

        Log.DEBUG(TAG, "LiveCall_End broadcast received. callType: " + exCallType + ", callId: " + exCallId + ", current CallId: " + callId);

        if (exCallId != null && exCallId.equals(callId)) {
            Log.DEBUG(TAG, "ending call due to received endcall xmpp packet");
            isEndCall = true;
        } else {
            Log.WARNING(TAG, "callId is different than current callId");
        }

        return isEndCall;
    }

    /**
     * Called from the mark methods in onCreate and again once connected. Whichever call arrives
     * second sends the announcement for the session type. A reconnecting host sends joincall
     * instead of announcing again.
     */
    private void notifyReceiversIfReady() {
        if (isFinishing()) {
            Log.DEBUG(TAG, "already finished");
            return;
        }
        if (!this.connected || !conditionsMet) {
            Log.DEBUG(TAG, "Cant call start xmpp now. Will do it once all conditions are valid.");
            return;
        } else {
            Log.DEBUG(TAG, "All conditions met");
            if (!reconnecting) {
                Log.DEBUG(TAG, "Notifying receivers now");
                if (isFollowersDropin()) {
                    sendFollowersDropinCall(callId);
                } else if (isFavoritesDropin()) {
                    sendFavoritesDropinCall(callId);
                } else if (isPrivateGroupDropin()) {
                    sendPrivateGroupDropinCall(callId);
                }
            } else {
                Log.DEBUG(TAG, "Dont notify receivers because local host user is reconnecting to this call");
                sendJoinCall(callId);
            }
        }
    }

    /**
     * Announces a followers drop-in by sending an "init" command to the host's own relay address
     * with the profile JSON. onStartCallSent runs after the send step and cancels the start-call
     * timeout.
     */
    private void sendFollowersDropinCall(final String callId) {

        final JSONObject json = new JSONObject();
        UserInfo userInfo = OncamApplication.getInstance().getSession().getUserInfo();
        if (userInfo != null) {

            try {
                json.put("userImage", userInfo.getProfilePictureUrl());
                json.put("username", userInfo.getUserName());
                json.put("firstname", userInfo.getFirstName());
                json.put("lastname", userInfo.getLastName());
                json.put("userImage", userInfo.getProfilePictureUrl());
                json.put("callType", "dropinfollowers");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {

                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='dropinfollowers' calltype='init' callid='" + callId + "'><value>"
                        + String.valueOf(json) + "</value></field></x></command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(OncamApplication.getInstance().getSession().getUserId() + "@relay.xmpp.example");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ message is " + iq.toXML());


        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                Log.DEBUG(TAG, "sending xmpp for dropin on followers");
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                Log.DEBUG(TAG, "sent");
                onStartCallSent();
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }



    /**
     * Sets the condition flag and tries to announce, which waits until the connection is up.
     */
    private void markFavoritesReady() {
        Log.INFO(TAG, "");
        conditionsMet = true;
        notifyReceiversIfReady();
    }

    /**
     * Same shape as the followers announcement, with type "dropinfavorites".
     */
    private void sendFavoritesDropinCall(final String callId) {

        final JSONObject json = new JSONObject();
        UserInfo userInfo = OncamApplication.getInstance().getSession().getUserInfo();
        if (userInfo != null) {

            try {
                json.put("userImage", userInfo.getProfilePictureUrl());
                json.put("username", userInfo.getUserName());
                json.put("firstname", userInfo.getFirstName());
                json.put("lastname", userInfo.getLastName());

                json.put("callType", "dropinfavorites");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='dropinfavorites' calltype='init' callid='" + callId + "'><value>"

                        + String.valueOf(json) + "</value></field></x></command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(OncamApplication.getInstance().getSession().getUserId() + "@relay.xmpp.example");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ message is " + iq.toXML());

        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                Log.DEBUG(TAG, "sending xmpp for dropin on favorites");
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                Log.DEBUG(TAG, "sent");
                onStartCallSent();
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }

    /**
     * A private-group announcement also lists the invited ids, so an empty or missing array ends
     * the call with a popup.
     */
    private void sendPrivateGroupDropinCall(final String callId) {

        final JSONObject json = new JSONObject();
        UserInfo userInfo = OncamApplication.getInstance().getSession().getUserInfo();
        if (userInfo != null) {

            try {
                json.put("userImage", userInfo.getProfilePictureUrl());
                json.put("username", userInfo.getUserName());
                json.put("firstname", userInfo.getFirstName());
                json.put("lastname", userInfo.getLastName());

                json.put("callType", "dropinprivategroup");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int[] userIdArray = getInviteUserIds();
        if (userIdArray == null || userIdArray.length <= 0) {
            Log.ERROR(TAG, "invalid admitted guests array");
            showFailureAndClose(R.string.failed_title, true);
            return;
        }

        // Ids are joined with ", ", so [5, 9] becomes "5, 9" inside the members element.
        String members = "";
        for (int i = 0; i < userIdArray.length; i++) {
            members = members + Integer.toString(userIdArray[i]);
            if (i < userIdArray.length - 1) {
                members = members + ", ";
            }
        }

        final String membersValue = members;
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='dropinprivategroup' calltype='init' callid='" + callId + "'><value>"
                        + String.valueOf(json) + "</value>"
                        + "<members>" + membersValue + "</members>"
                        + "</field></x></command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(OncamApplication.getInstance().getSession().getUserId() + "@relay.xmpp.example");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ message is " + iq.toXML());

        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                Log.DEBUG(TAG, "sending xmpp for dropin on selected users");
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                Log.DEBUG(TAG, "sent");
                onStartCallSent();
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }

    private void markFollowersReady() {
        Log.INFO(TAG, "");
        conditionsMet = true;
        notifyReceiversIfReady();
    }

    private void logHostEndCall() {
        Log.INFO(TAG, "");

    }

    /**
     * Builds the host's end packet for group types, sent to the host's own relay address.
     */
    private void sendEndCallIq() {
        final String dropinType = getDropinTypeName();

        String members = "";

        // A started group, or one with no invitees, lists only the host as a member. Otherwise the
        // invitees are listed, so [5, 9] gives "<members>5, 9</members>". Other types send no
        // members element.
        if (isPrivateGroupDropin()) {
            int[] userIdArray = getInviteUserIds();
            if (groupCallStarted || (userIdArray == null || userIdArray.length <= 0)) {
                // Add self user as admitted user
                String member = "<members>" + Integer.toString(hostUserId);
                members = member;

            } else {
                // Add invited users array as admitted users
                members = "<members>";
                for (int i = 0; i < userIdArray.length; i++) {
                    members = members + Integer.toString(userIdArray[i]);
                    if (i < userIdArray.length - 1) {
                        members = members + ", ";
                    }
                }
            }
            members += "</members>";
        }

        final String memberValue = members;
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='" + dropinType + "' calltype='end' callid='" + callId + "'><value>whatever you want to send, put here</value>"
                        + memberValue + "</field>"
                        + "</x>"
                        + "</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(OncamApplication.getInstance().getSession().getUserId() + "@relay.xmpp.example");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ message is " + iq.toXML());


        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                Log.DEBUG(TAG, "sending xmpp for ending group dropin call types");
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

	/**
	 * Sets the frame flags that message 26 reads. Each video event also posts message 3, which can
	 * release a deferred one-to-one counter.
	 */
	@Override
    public void onNativeEventReceived(OncamApplication.NativeEvent event) {
	    if (event.getEventId() == EVENT_VIDEO_FRAME) {
	    	videoFrameReceived = true;
	    	uiHandler.sendEmptyMessage(3);
	    } else if (event.getEventId() == EVENT_AUDIO_FRAME) {
	        audioFrameReceived = true;
	    }
	}

    private boolean videoFrameReceived = false;
	private boolean audioFrameReceived = false;


    public boolean hasVideoFrame() {
        return videoFrameReceived;
    }

	/**
	 * Non-null only when this activity connects by itself, and closeConnection disconnects it.
	 */
	private ChatController connector = null;

	/**
	 * Static, so it can be sent without an activity. It tells the host at its relay address that
	 * the guest accepted the given call.
	 */
	public static void sendAcceptCall(final String callId, int hostId) {

        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {

                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='acceptcall' callid='" + callId + "'><value>whatever you want to send, put here</value></field>"
                        + "</x>"
                        + "</command>";
            }
        };

        IQ.setDefaultXmlns("jabber:client");

        iq.setTo(hostId + "@relay.xmpp.example");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ message is " + iq.toXML());

        AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                Log.DEBUG(TAG, "sending xmpp for accepting group dropin call types");
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends the guest-side end ("receiverend", not forwarded) to the given user, which is the host
     * when called from closeConnection.
     */
    public static void sendEndCall(final String callId, int userId) {
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {

                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='endcall' endaction='receiverend' forward='false' callid='" + callId + "'><value>whatever you want to send, put here</value></field>"
                        + "</x>"
                        + "</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(userId + "@relay.xmpp.example");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ message is " + iq.toXML());

        AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                Log.DEBUG(TAG, "sending xmpp for guest ending group dropin call types");
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

	/**
	 * Tells the host at its relay address that the call was not answered.
	 */
	public static void sendNoAnswer(final String callId, String hostId) {

        final IQ iq = new IQ() {

            @Override
            public String getChildElementXML() {

                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='noanswer' callid='" + callId + "'><value>whatever you want to send, put here</value></field>"
                        + "</x>"
                        + "</command>";
            }

        };

        IQ.setDefaultXmlns("jabber:client");

        iq.setTo(hostId + "@relay.xmpp.example");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ message is " + iq.toXML());


        AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                Log.DEBUG(TAG, "sending xmpp for noanswer group dropin types");
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Sent to the relay service itself rather than to a user, with the host id and group type
     * name. Guests add forward='false' and hosts leave it out.
     */
    private void sendJoinCall(final String callId) {
        Log.INFO(TAG, "");
        final String dropinType = getDropinTypeName();
        final String forwardFalse = isHostMode ? "" : "forward='false'";
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {

                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='" + "joincall" + "' calltype='" + dropinType + "' callid='" + callId + "' hostid='" + hostUserId +  "' " + forwardFalse + "><value></value></field>"
                        + "</x>"
                        + "</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo("relay.xmpp.example");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ message is : " + iq.toXML());


        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                Log.TRACE(TAG, "call()");
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                Log.DEBUG(TAG, "sending iq");
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns "" for one-to-one calls, which have no group type name.
     */
    private String getDropinTypeName() {
        String dropinTypeName = "";
        if (isFollowersDropin()) {
            dropinTypeName = "dropinfollowers";
        } else if (isFavoritesDropin()) {
            dropinTypeName = "dropinfavorites";
        } else if (isPrivateGroupDropin()) {
            dropinTypeName = "dropinprivategroup";
        }
        return dropinTypeName;
    }

    /**
     * Main-thread handler built during construction. Broadcasts, native events and timers all
     * funnel into it, and closeConnection removes its timers.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {

            case 3:
            	Log.INFO(TAG, "MSG_FIRST_PLAYBACK_FRAME_READY");
            	// the other side's first frame: a 1:1 host's deferred a/v counter starts now
            	if (counterDeferred) {
            		onClientConnected();
            	}
                break;

            // When the camera surface is recreated, the playback view is added again if it is not
            // active. A session that was publishing restarts publishing, one-to-one users and
            // hosts start capture, and group guests do neither.
            case 13:
            	Log.INFO(TAG, "MSG_CAMERA_SURFACE_CREATED");
            	if(!videoCapture.isCameraPlaybackViewActive()){
            		cameraContainer.addView(videoCapture.initCameraPlaybackView());
            	}

            	videoCapture.renderingWithOpenGLStarted();

            	if ((isOneToOne() && connected) || publishingActive) {
            		Log.DEBUG(TAG, "Ensuring video publishing is started, as user may have come from minimized to foreground state.");
            		videoCapture.publishingStarted();
            	} else if (isOneToOne() || isHostMode) {
            		videoCapture.startCapture();
            	}
                break;

	        case 14:
	        	Log.INFO(TAG, "MSG_PUBLISHING_STARTED");
	        	videoCapture.publishingStarted();
	        	publishingActive = true;
	            break;

            // Hosts ignore stop messages and keep publishing.
            case 15:
            	Log.INFO(TAG, "MSG_PUBLISHING_STOPPED");
	            if (!isHostMode) {
	                videoCapture.publishingStopped();
	                publishingActive = false;
	            }
	            break;

	        case 16:
	        	Log.INFO(TAG, "MSG_CONNECTION_SUCCESS");
	            onConnectionStateChanged(false);
	            break;

	        case 17:
	        	Log.INFO(TAG, "MSG_RECONNECTION_SUCCESS");
	            onConnectionStateChanged(true);
	            break;

	        // A drop while connected starts the disconnect timeout. Groups also restart the
	        // host-left timer at 30000 ms, and removing it first keeps only one pending.
	        case 18:
	        	Log.INFO(TAG, "MSG_CONNECTION_DROPPED");
	            if (connected) {
	                startDisconnectTimeout();
	            }
	            if (!isOneToOne()) {
	                uiHandler.removeMessages(24);
	                uiHandler.sendEmptyMessageDelayed(24, 30000);
	            }
	            break;

	        case 19:
	        	Log.INFO(TAG, "MSG_CONNECTION_DROPPED_TIMEOUT");
	            if (disconnecting) {
	            	Log.ERROR(TAG, "Disconnect timeout completed. Ending the call");
	                showFailureAndClose(R.string.popup_connection_problem, true);
	            }
	            break;

	        case 20:
	        	Log.INFO(TAG, "MSG_CONNECTION_FAILED");
	            showFailureAndClose(R.string.failed_title, false);
	            break;

	        // A host rejoins only with a usable call id, so null, blank, "0" and "-1" are skipped.
	        // Either way the drop timers are cleared.
	        case 21:
	        	Log.INFO(TAG, "MSG_CONNECTION_RESTORED");
	            if (isHost()) {
					UiUtils.logLn("PG: OSP-311: OncamDropinTransparentActivity: UIMsg.MSG_CONNECTION_RESTORED: ");
					if (callId != null && callId.trim().length() != 0 && !callId.trim().equals("0") && !callId.trim().equals("-1")) {
						UiUtils.logLn("PG: OSP-311: OncamDropinTransparentActivity: UIMsg.MSG_CONNECTION_RESTORED: sending join call xmpp");
						sendJoinCall(callId);
					}
                }
	            onConnectionRecovered();
	            break;

	        case 22:
	        	Log.INFO(TAG, "MSG_HOST_ENTERED");
	            if (!isOneToOne()) {
	                removeHostLeftMessages();
	                hideHostOffPopup();
	            }
	            break;

	        // One-to-one calls end at once with a popup. Group guests are told the host left, and
	        // message 24 ends the call after 60000 ms unless the host returns (message 22) or the
	        // connection recovers.
	        case 23:
	        	Log.INFO(TAG,"MSG_HOST_LEFT");
	            if (!isFinishing()) {

	                if (isOneToOne()) {

	                	Log.DEBUG(TAG, "The other user got non-intentional disconnect from this dropin. Ending the dropin and showing popup to the user.");
	                    showFailureAndClose(R.string.popup_caller_lost_connection, true);
	                } else {
	                	Log.DEBUG(TAG, "The host user left this group dropin. Starting 5 mins counter and showing popup to the user.");
	                    UiUtils.showInfoDialog(getString(R.string.popup_host_left),
	                            null, OncamDropinTransparentActivity.this, null);
	                    uiHandler.sendEmptyMessageDelayed(24, 60000);
	                }
	            }
	            break;

	        case 24:
	        	Log.INFO(TAG, "MSG_FIVE_MINUTES_PASSED_AFTER_HOST_LEFT");
	            showFailureAndClose(R.string.popup_caller_lost_connection, true);
	            break;

	        case 25:
	        	UiUtils.logLn("PG: HOST_IS_OFF: LiveChatListener: DropInHandler: MSG_HOST_IS_OFF");
	        	Log.INFO(TAG, "MSG_HOST_IS_OFF");
	        	if (!isFinishing()) {
	        		Log.DEBUG(TAG, "showing host_is_off popup and closing the call UI");
	        		showFailureAndClose(R.string.host_is_off, false);
	        	}
	        	break;

	        // With any frame received, the current frame id is stored and polling by message 27
	        // starts every 12000 ms. With none, one-to-one calls go the host-left path and group
	        // hosts end, while group guests keep waiting.
	        case 26:
	        	Log.INFO(TAG, "MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED");

	            if (isFinishing()) {
	                return;
	            }
	            if (videoFrameReceived || audioFrameReceived) {
	            	Log.DEBUG(TAG, "there is a/v input 30 seconds after connection established (or after the remote user connected)");
	                lastFrameId = clientConnection.getFrameId();
	                uiHandler.sendEmptyMessageDelayed(27, 12000);
	            } else {
	            	Log.ERROR(TAG, "No a/v input 30 seconds after connection established (or after the remote user connected)");
	                if (isOneToOne()) {
	                	uiHandler.sendEmptyMessage(23);
	                } else if (isHostMode) {
	                	Log.DEBUG(TAG, "Ending the call");
	                    showFailureAndClose(R.string.popup_connection_problem, true);
	                }
	            }
	            break;

	        // An unchanged frame id counts as a lost peer. For example, last 480 and current 480
	        // posts message 23, while a current 520 is stored and checked again 12000 ms later.
	        case 27:
	            Log.INFO(TAG, "MSG_CHECK_NO_AV");
	            UiUtils.logLn("");
	            if (isFinishing()) {
	                return;
	            }
	            int frameId = clientConnection.getFrameId();
	            Log.DEBUG(TAG, "currentFrameId: " + frameId + ", lastFrameId: " + lastFrameId);

	            if (frameId == lastFrameId) {
	            	uiHandler.sendEmptyMessage(23);

	            } else {
	                lastFrameId = frameId;
	                uiHandler.sendEmptyMessageDelayed(27, 12000);
	            }
	            break;

	        // If the start-call packet has not been sent in time, publishing drops to audio only,
	        // and onStartCallSent restores it when the packet finally goes out.
	        case 31:
	            Log.INFO(TAG, "MSG_START_XMPP_TIMEOUT");
	            if (isFinishing()) {
	                return;
	            }
	            if (startCallSent) {
	            	Log.DEBUG(TAG, "startcall xmpp packet succesfully sent within the timeout");
	            } else {
	            	Log.DEBUG(TAG, "timoeut reached and startcall xmpp packet not yet sent");
	            	clientConnection.forceAudioOnlyPublishing(0);
	                audioOnlyForced = true;
	            }
	            break;

	        default:
	            break;
	        }
	    }
	};

	/**
	 * Public so other call code can tell that the service owns the connection.
	 */
	public boolean fromDropinService = false;
	private ChatterReceiver chatterReceiver = new ChatterReceiver();
	private DropinServiceReceiver liveCallEndReceiver = null;
	private DropinServiceReceiver dropinServiceReceiver = new DropinServiceReceiver();
	private DropinCallBroadCastReciever callReceiver = new DropinCallBroadCastReciever();

    private OptionsDialog reportDialog = null;

    /**
     * Holds the last profile image, whose bytes arrive in the parameter named title, and draws it
     * as the remote image. Empty data or a zero dimension is skipped, and drawing errors are
     * printed.
     */
    class YuvCallback implements CommonUtils.CommonCallback{

		@Override
		public void onComplete(byte[] title, int width, int height) {
			yuvData = title;
			this.width = width;
			this.height = height;

			UiUtils.logLn("PG: YUV: OncamDropinTransparentActivity: YUVCallback: onComplete: yuv: "+title+" width: "+width+" height: "+height);

			updateYuv();
		}

		byte[] yuvData;
		int width;
        int height;

        private void updateYuv(){
        	UiUtils.logLn("PG: YUV: OncamDropinTransparentActivity: YUVCallback: updateYUV: ");
        	if (videoCapture != null) {
        		UiUtils.logLn("PG: YUV: OncamDropinTransparentActivity: YUVCallback: updateYUV: yuv: "+yuvData+" width: "+width+" height: "+height);
        		if (yuvData != null && yuvData.length > 0 && width != 0 && height != 0) {
        			try {
						videoCapture.setRemoteImage(yuvData, width, height);
					} catch (Exception e) {
						e.printStackTrace();
					}
        		}

        	}
        }
    }


    /**
     * Turns service and app broadcasts into handler messages or direct calls. For
     * "dropin_service_destroyed", the extras are tested in order: one-to-one peer lost, connection
     * failed, host off, host left, otherwise a plain close.
     */
    private class DropinServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            final String action = arg1.getAction();

            Log.DEBUG(TAG, "onReceive action: " + action);

            if (action.equals("dropin_service_destroyed")) {
                if (isOneToOne() && arg1.getBooleanExtra("dropin_service_closed_other_user_disconnected",false)) {
                    Log.DEBUG(TAG, "the dropin service was destroyed because the other user non-intentionally disconnected from this 1:1 dropin. Ending and showing popup.");
                    uiHandler.sendEmptyMessage(23);
                } else if (arg1.getBooleanExtra("dropin_service_closed_connection_failed", false)) {
                    Log.DEBUG(TAG, "the dropin service was destroyed because the connection failed to be established. Ending and showing popup.");
                    uiHandler.sendEmptyMessage(20);
                } else if (arg1.getBooleanExtra("dropin_service_closed_host_is_off", false)) {
                    Log.DEBUG(TAG, "the dropin service was destroyed because the host was off when local user joined. Ending and showing popup.");
                    uiHandler.sendEmptyMessage(25);
                } else if (arg1.getBooleanExtra("dropin_service_closed_host_left", false)) {
                    Log.DEBUG(TAG, "the dropin service was destroyed because the host ended the call.");
                    closeUI(true);
                } else {
                    Log.DEBUG(TAG, "the dropin service was destroyed");
                    closeUI(true);
                }
            } else if (action.equals("dropin_service_conn_dropped")) {
                Log.DEBUG(TAG, "the dropin service connection dropped");
                uiHandler.sendEmptyMessage(18);
            } else if (action.equals("dropin_service_conn_restored")) {
                Log.DEBUG(TAG, "the dropin service connection restored");
                uiHandler.sendEmptyMessage(21);
            } else if (action.equals("dropin_service_fps_adapted")) {
                Log.DEBUG(TAG, "the dropin service fps adapted");
                float newFps = arg1.getFloatExtra("dropin_service_new_fps", 15.0F);
                adaptFps(newFps);
            } else if (action.equals("dropin_service_host_is_off")) {
                UiUtils.logLn("PG: HOST_IS_OFF: OncamDropinTransparentActivity: OncamConfig.BroadcastReceiverActionData.Dropin_Service_Host_Is_Off");
                Log.DEBUG(TAG, "the dropin service detected host is off");
                if (!isOneToOne()) {
                    onHostOff();
                }
            } else if (action.equals("dropin_service_host_disconnected")) {
                Log.DEBUG(TAG, "the dropin service detected host disconnected");
                uiHandler.sendEmptyMessage(23);
            } else if (action.equals("dropin_service_host_entered")) {
                Log.DEBUG(TAG, "the dropin service detected host entered");
                uiHandler.sendEmptyMessage(22);
            } else if (action.equals("dropin_service_userlist_updated")) {
                Log.DEBUG(TAG, "the dropin service userlist updated");
                ArrayList<UserInfo> userList = getUserListFromIntent(arg1);
                updateUserList(userList);
            } else if (action.equals("dropin_service_publishing_started")) {
                Log.DEBUG(TAG, "the dropin service publishing started");
                uiHandler.sendEmptyMessage(14);
            } else if (action.equals("dropin_service_publishing_stopped")) {
                Log.DEBUG(TAG, "the dropin service publishing stopped");
                uiHandler.sendEmptyMessage(15);
            } else if (action.equals("dropin_service_switched_to_group")) {
                Log.DEBUG(TAG, "the dropin service switched from one to one dropin into group dropin");
                if (isOneToOne()) {
                    switchToGroupDropin();
                }
            } else if (action.equals("first_audio_playback_frame_arrived")) {
                Log.DEBUG(TAG, "First audio playback frame arrived");
                audioFrameReceived = true;

            } else if (!isOneToOne() && action.equals("livecall_end")
                    && isEndCallForCallId(callId, arg1)) {
                endDropin(true);
            }
        }
    }


	/**
	 * Registered only with the service. A chatter change while the activity is finishing is
	 * ignored.
	 */
	class ChatterReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("dropin_service_chatter")) {
				if (!isFinishing()) {
	                boolean isChatter = intent.getBooleanExtra("isChatter", false);
					setChatter(isChatter);
	            }
			}

		}

	}

}
