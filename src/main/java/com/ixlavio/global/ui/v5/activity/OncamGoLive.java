/*
 * Runs the live-call screen. It binds the call controls, reacts to the call, tile, room and camera
 * callbacks it overrides, and opens panels by replacing the content of gotoliveFrameLayout. Video
 * sync works through payloads: local actions go out through onYoutubeEvent and the tile state and
 * are saved in the "YT" preferences, while incoming payloads reach onPayload through
 * PayloadListener and drive the player manager. Group chat and gifts arrive as chatRoomFilter
 * broadcasts; text goes to the chat fragment and bottom bar, while gifts are deduplicated,
 * preloaded and queued into GiftContainer2. bindViews, run from onPostCreate, must come before any
 * click, chat or video call, because it creates the chat controller, the gift queue and
 * sessionUserId.
 */
package com.ixlavio.global.ui.v5.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeVideoInfo;
import com.ixlavio.global.Youtube.v5.YoutubeTracker;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.downloader.DownloadManager;
import com.ixlavio.global.downloader.OncamZipDownloader;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.components.ChatOverlay;
import com.ixlavio.global.ui.v5.components.CyclicViewPager;
import com.ixlavio.global.ui.v5.DialogVisibilityTracker;
import com.ixlavio.global.ui.v5.components.TileState;
import com.ixlavio.global.ui.v5.fragments.AddFriendFragment;
import com.ixlavio.global.ui.v5.fragments.AddedMeFragment;
import com.ixlavio.global.ui.v5.fragments.CallSettingsFragment;
import com.ixlavio.global.ui.v5.fragments.FriendMenuFragment;
import com.ixlavio.global.ui.v5.fragments.FriendsFragment;
import com.ixlavio.global.ui.v5.fragments.GiftFragment;
import com.ixlavio.global.ui.v5.fragments.GoLiveFriendsFragment;
import com.ixlavio.global.ui.v5.fragments.MyProfileFragment;
import com.ixlavio.global.ui.v5.fragments.OncamLiveChatDialogFragment;
import com.ixlavio.global.ui.v5.fragments.OtherUserProfileFragment;
import com.ixlavio.global.ui.v5.fragments.OtherUserProfileFragment2;
import com.ixlavio.global.ui.v5.fragments.OtherUserSettingsFragment;
import com.ixlavio.global.ui.v5.fragments.RecordedVideosFragment;
import com.ixlavio.global.ui.v5.fragments.ViewersFragment;
import com.ixlavio.global.ui.v5.fragments.YoutubeSearchFragment;
import com.ixlavio.global.ui.v5.signin.KeyboardVisibilityListener;
import com.ixlavio.global.ui.v5.view.DotIndicator;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ContactSyncManager;
import com.ixlavio.global.util.CountryCodeDetector;
import com.ixlavio.global.util.GiftManager;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.RotationListener;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.VideoTile;
import com.ixlavio.global.util.xmpp.CommandQueueManager;
import com.ixlavio.global.video.v5.OncamCameraManager;
import com.ixlavio.global.video.v5.OncamVideoTileManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.pushy.sdk.Pushy;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OncamGoLive extends OncamGoLive2 implements RotationListener, IWXAPIEventHandler {
	private static final String TAG                          = OncamGoLive.class.getSimpleName();
	private static final int    DEFAULT_ORIENTATION          = Surface.ROTATION_0;
	/**
	 * Message code for debounceHandler; ButtonClickListener schedules it 1500 ms after a tap so
	 * that ignoreClicks is cleared again.
	 */
	final        int    debounceMessageId            = 9691;
	/**
	 * Message code for the exit watchdog in exitHandler; exitCall and exitCallThen post it and
	 * cancel it once the call teardown reports back.
	 */
	final        int    exitMessageId                = 9692;
	/**
	 * Watchdog delay in milliseconds: if destroyAndReleaseCall has not called back within 10
	 * seconds, exitHandler takes over the exit.
	 */
	final        int    exitDelayMs                  = 10000;
	public                    boolean ready                       = true;
	public                    boolean pendingCall                 = false;
	/**
	 * Set by XmppConnectedReceiver on the first xmppConnectedSuccess broadcast and never cleared
	 * here, so contact sync is attempted at most once per activity instance.
	 */
	private                   boolean xmppConnected               = false;
	public CyclicViewPager cyclicViewPager;
	public DotIndicator    dotIndicator;
	/**
	 * Created eagerly, so onRoomInfo and onTilesChanged can feed it user lists before the viewers
	 * panel is ever opened; the click handler reuses this same instance.
	 */
	private ViewersFragment                  friendsFragment            = new ViewersFragment();
	/**
	 * Registered in onResume and unregistered in onPause, so ending the call on INTERNET_RESUMED
	 * only happens while this screen is in the foreground.
	 */
	private InternetResumedReceiver internetReceiver = new InternetResumedReceiver();
	/**
	 * Passed with every group join, so payloads for this call are delivered to onPayload.
	 */
	private PayloadListener         callListener        = new PayloadListener();
	private TextView bottomBarUsername     = null;
	private TextView bottomBarLastMessage  = null;
	private RelativeLayout             goLiveLayout2 ;
	private ChatOverlay                chatInputHelper ;
	private TextView                   viewersTextView;
	private ImageView                  inviteImageView;
	private ImageView                  disconnectImageView;
	private ImageView                  recentImageView;
	private ImageView                  youtubeSearchIcon;
	private ImageView                  virtualGiftImageView;
	private ImageView                  plusImageView;
	private ImageView                  menuImageView;
	private ImageView                  settingImageView;
	private ImageView                  viewersImageView;
	private ImageView                  chatImageView;
	private GoLiveFriendsFragment            liveFragment;
	private RecordedVideosFragment           recordingsFragment;
	private YoutubeSearchFragment            youtubeFragment;
	private CallSettingsFragment             settingsFragment;
	private OncamLiveChatDialogFragment            chatController;
	private RelativeLayout             liveLayout          = null;
	private FrameLayout                rootFrame           = null;
	private RelativeLayout             bottomBar           = null;
	/**
	 * User ids of the tiles from the previous onTilesChanged; comparing this list with the new one
	 * decides which tiles are removed.
	 */
	private List<Integer>              tileUserIds2        = new ArrayList<Integer>();
	private Map<String, YoutubeVideoInfo>       youtubeVideos          = Collections.synchronizedMap(new HashMap<String, YoutubeVideoInfo>());
	private ChatRoomReceiver           chatRoomReceiver    = new ChatRoomReceiver();
	private ListView                   bottomBarList       = null;
	/**
	 * Gift messages seen so far in this activity; ChatRoomReceiver looks each incoming gift up
	 * here, so a repeated broadcast does not animate the same gift twice.
	 */
	private final List<ConversationMessage> conversationMessages = new ArrayList<ConversationMessage>();
	private RelativeLayout             giftViewLayout;
	private ProgressBar                loadingProgressBar;
	private DisplayImageOptions        displayOptions;
	private View                       openFriendsView;
	private AlertDialog                connectionProblemDialog;
	private String                     sessionUserId;
	private IWXAPI                     wxApi;
	/**
	 * Chooses what the exit watchdog does on timeout: true (set by exitCallThen) moves the app
	 * state machine to log-off, false kills the process.
	 */
	private boolean exitAfterCleanup = false;
	/**
	 * Set by the first exitCall or exitCallThen and never cleared, so later exit requests on this
	 * instance are ignored.
	 */
	private boolean exitRequested = false;
	private ProgressBar xmppProgressBar;
	private String pendingCallId;
	/**
	 * True after leaveCall tears the call down on its own initiative; rejoinCall and onCallPause
	 * set it back to false. Read through isAutoLeave.
	 */
	private boolean autoLeave = false;
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	private int pageIndex;
	/**
	 * Debounce flag for ButtonClickListener; while it is true, every button tap is dropped.
	 */
	boolean ignoreClicks = false;

	private FriendTileClickListener friendTileListener;

	private boolean youtubePublishing = false;
	public String  currentVideoId     = null;
	private boolean youtubeVisible = false;
	private boolean payloadPending = false;

	/**
	 * True while chat is in compact mode (a single bottom-bar line with the last message), false
	 * while the scrolling message list is shown instead.
	 */
	private boolean bottomBarHidden = false;
	private boolean showOwnName = true;
	private String lastYoutubeId = "";

	/**
	 * Static handle to the live activity. It is set in onCreate and cleared in releaseResources,
	 * so getInstance2 and getActiveInstance can return null.
	 */
	private static OncamGoLive instance;
	/**
	 * Call type reported by getCallType: the launch intent's action, the ghost-mode marker, or
	 * "NA" when neither applies.
	 */
	private        String      action              = "NA";
	private boolean notFirstCreate = true;

	public boolean isKeyboardVisible() {
		return keyboardVisible;
	}

	/**
	 * Kept up to date by the KeyboardVisibilityListener installed in bindViews; onBackPressed
	 * checks it before anything else.
	 */
	private boolean keyboardVisible = false;
	/**
	 * Set by onNewIntent for joins from the incoming-call screen or a share link; onResume
	 * consumes it once to skip its own rejoin.
	 */
	private boolean fromIncomingCall = false;
	/**
	 * Bound to the thread that creates the activity; its only job is to reopen the buttons once
	 * the debounce message arrives.
	 */
	Handler debounceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case debounceMessageId:
					ignoreClicks = false;
					break;
			}
		}
	};
	/**
	 * Exit watchdog. Receiving exitMessageId means the teardown took longer than exitDelayMs. The
	 * log-off transition is posted to the UI thread, and any exception from the state machine is
	 * only printed.
	 */
	public  Handler        exitHandler  = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case exitMessageId:

					UiUtils.logLn("PG: DESTROY_OSP_FOR_EXIT: OSP destroy timeout exceed so killed the vidchat process");
					// exitCallThen asks for a controlled log-off, while plain exitCall ends the
					// whole process here.
					if(exitAfterCleanup){
						AsyncNetworkThread.getInstance(
								AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
							@Override
							public void run() {
								try {
									OncamApplication.getInstance().getFSM().goTo(
											AppStateMachine.logOffState,new Object[]{ OncamGoLive.this });
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}else
						android.os.Process.killProcess(android.os.Process.myPid());
					break;
			}
		}
	};

	public boolean isYoutubeVisible() {
		return youtubeVisible;
	}

	public RecordedVideosFragment getRecordingsFragment() {
		return this.recordingsFragment;
	}

	/**
	 * Reacts to status intents. Note that setProgressVisible(true) hides the connection spinner
	 * and false shows it. A TimerResponse of 6 on a live activity, unless IsAlreadyConnected is
	 * set, hides the spinner, drops the controller's receivers and calls shutdown. A
	 * ConnectionLost message shows the spinner. A ping_response of "success" calls unsubscribeCall
	 * and hides the spinner.
	 */
	@Override
	public void onIntent(Intent data) {

		if (data != null) {
			String strAction = data.getStringExtra("msg");
			int timerResponse = data.getIntExtra("TimerResponse", -1);
			String responsePong = data.getStringExtra("ping_response");

			if (timerResponse == 6) {
				UiUtils.logLn("PG: XMPP_LOADER_BUG: OncamGoLive: xmppConStatusChanged: ALL_SUCCESS");
				if (!isFinishing()) {
					if (!data.getBooleanExtra("IsAlreadyConnected", false)) {
						setProgressVisible(true);
						getController().unregisterReceivers();
						shutdown();
					}
				}
			} else if (strAction != null
					&& strAction.equalsIgnoreCase("ConnectionLost")) {
				setProgressVisible(false);
			} else if(responsePong != null && responsePong.equals("success")){
				if (!isFinishing()) {
					unsubscribeCall();
				}
				setProgressVisible(true);

			}
		}
	}
	/**
	 * Joins the call's chat group through the chat fragment, passing the call id, host id, tile
	 * state and callListener, so payloads for this call keep flowing into onPayload.
	 */
	public void shutdown(){
		Log.TRACE(TAG, "");
		chatController.joinGroup(getCallId(), getHostUserId(), UiUtils.getCallType(true, false, false, false, false), getTileState(), callListener);
	}
	
	/**
	 * Takes the same arguments as shutdown but goes through rejoinGroup on the chat fragment.
	 */
	public void unsubscribeCall(){
		Log.TRACE(TAG, "");
		chatController.rejoinGroup(getCallId(), getHostUserId(), UiUtils.getCallType(true, false, false, false, false), getTileState(), callListener);
	}

	/**
	 * WeChat SDK callback for requests. It only confirms with a toast, which is posted through the
	 * UI AsyncNetworkThread so that the toast is created on the UI thread.
	 */
	@Override
	public void onReq(BaseReq baseReq) {

		Log.INFO(TAG, "");
		UiUtils.logLn("PG: WeChatPay: OncamGOLive: onReq");

		final OncamGoLive currentContext = this;
		AsyncNetworkThread.getInstance(
				AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(currentContext, "WeChat Pay request sent", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * WeChat SDK response callback. Every response gets a toast; only pay responses
	 * (COMMAND_PAY_BY_WX) also open a dialog that shows the raw errCode appended to its text. The
	 * dialog is built and shown directly, so this callback must arrive on the UI thread.
	 */
	@Override
	public void onResp(BaseResp baseResp) {

		UiUtils.logLn("PG: WeChatPay: OncamGOLive: onReq");

		Log.INFO(TAG, "onPayFinish, errCode = " + baseResp.errCode);
		final OncamGoLive currentContext = this;
		AsyncNetworkThread.getInstance(
				AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(currentContext, "WeChat Pay response received", Toast.LENGTH_SHORT).show();
			}
		});

		if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("WeChat");
			builder.setMessage("WeChat Pay" + String.valueOf(baseResp.errCode));
			builder.show();
		}
	}

	public int getPageIndex() {
		return pageIndex;
	}


	/**
	 * Sends v4_callForwarding with false and "forward_call" for this host, session user and call.
	 * The result callbacks are empty; only exceptions thrown while sending are printed.
	 */
	@Override
	public void onVideoStop() {
		try {
			OncamApplication.getInstance().getService().v4_callForwarding(false,
					OncamApplication.getInstance().getSession(), getHostUserId(), OncamApplication.getInstance()
							.getSession().getUserId(), getCallId(), "forward_call", new IOncamHTTPResponse.Stub() {
						@Override
						public void onResult(boolean isSuccess, HTTPObject data, Bundle extras) throws RemoteException {

						}

						@Override
						public void onBulkResult(boolean isSuccess, HTTPObject[] objects, Bundle extras) throws RemoteException {

						}

						@Override
						public void onError(ParcelableException e) throws RemoteException {

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Once video runs, the spinner goes away and the controls depend on the role: the host gets
	 * the invite button and no disconnect button, a guest gets the reverse. INVISIBLE keeps the
	 * invite button's space in the layout, while GONE frees the disconnect button's space.
	 */
	@Override
	public void onVideoStart() {
		loadingProgressBar.setVisibility(View.GONE);

		if (isOwner()) {
			inviteImageView.setVisibility(View.VISIBLE);
			viewersImageView.setImageResource(R.drawable.v5_ic_users);
			disconnectImageView.setVisibility(View.GONE);
		}
		else {
			inviteImageView.setVisibility(View.INVISIBLE);
			viewersImageView.setImageResource(R.drawable.v5_ic_users);
			disconnectImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dismisses the controller's current join or go-live loader on the UI thread. This is skipped
	 * when the activity is finishing or when there is no loader.
	 */
	@Override
	public void onUserJoin() {
		UiUtils.logLn("PG: 3827: OncamGoLive: removeCallJoinOrGoLiveAnimation");
		AsyncNetworkThread.getInstance(
				AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
			@Override
			public void run() {
				UiUtils.logLn("PG: 3827: OncamGoLive: removeCallJoinOrGoLiveAnimation: callId: " + getCallId());
				if(!isFinishing() && getController() != null &&
						getController().getCurrentLoader() != null)
					getController().getCurrentLoader().dismiss(true);
			}
		});
	}

	/**
	 * Guests only: tells the user the room is no longer live, tears the call down through
	 * CallManager, then switches to the live-friends panel. Neither back nor an outside tap
	 * cancels the dialog; its OK button only dismisses it, as AlertDialog buttons do by default.
	 */
	@Override
	public void notifyCallJoin() {

		if (!isOwner()) {
			UiUtils.logLn("PG: 3831: Need to display dialog");
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setOnDismissListener(DialogVisibilityTracker.getInstance());
			dialog.setOnShowListener(DialogVisibilityTracker.getInstance());

			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getString(R.string.this_room_is_no_longer_live));
			dialog.setButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
						                    int which) {
							// Intentionally left blank
						}
					});
			// Keeps the dialog up for at least one second: if the teardown took 300 ms, the panel
			// switch waits 700 ms more; if it took 1500 ms, the switch happens at once.
			final long startTime = System.currentTimeMillis();
			if (CallManager.getInstance() != null) {
				CallManager.getInstance().destroyCall(new Runnable() {
					@Override
					public void run() {
						AsyncNetworkThread.getInstance(
								AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
							@Override
							public void run() {
								long elapsed = System.currentTimeMillis() - startTime;
								long delay = (elapsed >= 1000) ? 0 : 1000 - elapsed;
								dismissAndShowLive(dialog, delay);
							}
						});
					}
				});
			}

			// Shown after the teardown has been requested, which completes asynchronously; without
			// a CallManager, only the OK button dismisses it.
			dialog.show();
		}
	}

	/**
	 * Dismisses the dialog, swallowing any exception from doing so. After delay ms it shows a
	 * refreshed GoLiveFriendsFragment whose header is the host's name. The fragment is created
	 * lazily and kept for reuse by the plus button.
	 */
	private void dismissAndShowLive(Dialog dialog, long delay){
		try {
			if(dialog.isShowing())
				dialog.dismiss();
		} catch (Exception e1) { }

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (liveFragment == null) {
					liveFragment = new GoLiveFriendsFragment();
				}
				liveFragment.requestRefresh();
				liveFragment.setHeaderText(getServerName());
				if (liveFragment != null) {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.setCustomAnimations(
							liveFragment.getEnterAnimation(),
							liveFragment.getExitAnimation());
					transaction.replace(
							R.id.gotoliveFrameLayout, liveFragment);
					transaction.commit();
				}

			}
		}, delay);
	}

	@Override
	public boolean isOneToOne() {
		return getController().isOneToOne();
	}

	/**
	 * Dispatches numeric camera events. Three codes drive the camera manager's capture and
	 * publishing state, two show or hide the video search button, and one clears all tile users
	 * and resets the viewer count to zero. Any other code is ignored.
	 */
	@Override
	public void onCameraEvent(int state) {
		switch (state) {
			case 13:
				getCameraManager().startCapture();
				break;
			case 14:
				getCameraManager().publishingStarted();
				break;
			case 15:
				getCameraManager().publishingStopped();
				break;
			case 36:
				setYoutubeButton(true);
				break;
			case 37:
				setYoutubeButton(false);
				break;
			case 38:
				tileUserIds2.clear();
				viewersTextView.setText(" 0 ");
				break;
			default:
				break;
		}
	}

	/**
	 * Passes room updates to the viewers panel, to the count label and to the tile shadow. The
	 * count is padded with a space on each side, so 4 shows as " 4 ". The shadow is forced off
	 * while the live-friends panel is visible.
	 */
	@Override
	public void onRoomInfo(RoomInfo roomInfo) {
		if (friendsFragment != null) {
			friendsFragment.updateUsers(roomInfo);
		}
		viewersTextView.setText(" " + roomInfo.watcher_count + " ");
		if (getVideoTileManager() != null) {
			if(liveFragment != null && liveFragment.isVisible()){
				getVideoTileManager().toggleShadow(false);
			}else{
				getVideoTileManager().checkShadow();
			}
		}
		updateViewerCount(roomInfo.watcher_count);
	}

	/**
	 * With a count of 0 or 1, the gift and chat buttons are hidden; from 2 on they are shown.
	 * INVISIBLE keeps the toolbar layout stable.
	 */
	public void updateViewerCount(int count){
		if(count < 2){
			virtualGiftImageView.setVisibility(View.INVISIBLE);
			chatImageView.setVisibility(View.INVISIBLE);
		}else{
			virtualGiftImageView.setVisibility(View.VISIBLE);
			chatImageView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Reconciles the on-screen tiles with the new list. For old ids [5, 7] and new tiles for users
	 * 7 and 9, the tile for 5 is removed and tiles are requested for 7 and 9. The new ids then
	 * become the old list for the next call.
	 */
	@Override
	public void onTilesChanged(final List<VideoTile> newTilez) {
		final List<Integer> newTiles = new ArrayList<Integer>();
		// A tile without a user adds no id, so it can neither keep an old tile alive nor create
		// one.
		if (!newTilez.isEmpty()) {
			for (VideoTile tile : newTilez) {
				if (tile.getUser() != null) {
					newTiles.add(tile.getUser().getUserId());
				}
			}
		}

		friendsFragment.updatePublishingUsers(newTiles);

		UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: count(New) : " + newTiles.size());
		UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: oldTiles   : " + tileUserIds2);
		UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: newTiles   : " + newTiles);
		List<Integer> remove = new ArrayList<Integer>(tileUserIds2);

		// userId is an Integer, so this calls List.remove(Object): it drops one matching id, not
		// the element at that index.
		for (Integer userId : newTiles) {
			remove.remove(userId);
		}
		// The local tile is removed when the app owner is not in the new tiles
		if (!isOwner()) {
			// Only guests lose their own tile this way; the host's local tile stays even when the
			// host is absent from the list.
			if (!newTiles.contains(CommonUtils.getCurrentUserIdInt())) {
				UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: tile removed for " + CommonUtils.getCurrentUserIdInt());
				UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: native tile removed because app owner is not chatter");
				remove.add(CommonUtils.getCurrentUserIdInt());
			}
		}

		for (Integer userId : remove) {
			getVideoTileManager().removeVideoTiles(userId);
		}

		// When the user's own id has just entered the tiles and the camera has no surface texture
		// yet, the whole list goes to doExtraAdjustment. In every other case each user in the new
		// list gets createVideoTile, including users who already had a tile.
		if (newTiles.contains(CommonUtils.getCurrentUserIdInt())
				&& !tileUserIds2.contains(CommonUtils.getCurrentUserIdInt())
				&&  OncamCameraManager.getCurrentInstance().getSurfaceTexture() == null ) {

			getVideoTileManager().doExtraAdjustment(newTilez);

		} else {
			for (VideoTile tile : newTilez) {
				if(tile.getUser() != null){
					UserInfo user = tile.getUser();
					getVideoTileManager().createVideoTile(user);
				}
			}
		}

		UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: remove  : " + remove);
		UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: newTiles: " + newTiles);
		// The old list is replaced only after all removals and creations, because the checks above
		// compare against its previous contents.
		tileUserIds2.clear();
		tileUserIds2.addAll(newTiles);
		// A guest who reconnects may resume a video they were sharing; playPendingYoutube decides
		// this from the saved state.
		playPendingYoutube();
	}

	/**
	 * Resumes a video this guest was sharing before a reconnect. It runs only for a guest with the
	 * mic on and no video on screen, and only when the saved state belongs to this call, names the
	 * current user as publisher and is not closed.
	 */
	private void playPendingYoutube(){
		if(isOwner() || !getController().isMicOn() || youtubeVisible) {
			return;
		}else{
			Map<String, String> youtubeState = loadYoutubeState();
			// loadYoutubeState always returns a map with six keys, so this check passes; the call
			// id, publisher and state test below decides whether the video resumes.
			if(youtubeState != null && !youtubeState.isEmpty()){
				final String callId = youtubeState.get("CALL_ID");
				final String videoId = youtubeState.get("VIDEO_ID");
				final String publisher = youtubeState.get("PUBLISHER");
				final String status = youtubeState.get("PLAYER_STATE");
				final String seek = youtubeState.get("SEEK");
				String timeStamp = youtubeState.get("TIMESTAMP");
				// A missing TIMESTAMP counts as 0, which puts it outside the 45-second window
				// below.
				final long startedAt = (timeStamp!=null)?Long.parseLong(timeStamp):0;
				if(getCallId().equals(callId) && CommonUtils.getCurrentUserId().equals(publisher) && status != null && !"closed".equals(status)){
					// Waits 2 s, then checks visibility again. For state saved at T, a run at
					// T+30000 ms replays the video and seeks 500 ms later to the saved position. A
					// run at T+50000 ms is too late, so publishing is stopped instead.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							long timeStamp = System.currentTimeMillis();
							if(!youtubeVisible) {
								if (timeStamp - startedAt <= 45000) {
									playYoutube(videoId, "");
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											int seekTime = 0;
											try {
												// Fractional text such as "12.7" is truncated to 12;
												// text that cannot be parsed leaves 0.
												seekTime = (int)Float.parseFloat(seek);
											} catch (Exception e) { }
											try {
												// Skips the seek if the call changed during the 500
												// ms wait.
												if (callId != null && callId.equals(getCallId())) {
													getYoutubeManager().getPlayerFragment().seekTo(1, seekTime);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}, 500);
								} else {
									getYoutubeManager().stopPublishing(CommonUtils.getCurrentUserId());
								}
							}
						}
					}, 2000);
				}
			}
		}
	}

	/**
	 * The option view takes its size and left and top margins from the tile's layout params, so it
	 * covers the tile exactly. A single FriendTileClickListener is reused, and setUser points it
	 * at each newly pressed user. isChatter, not isOwner, decides which button is shown.
	 */
	public void onTileLayout(RelativeLayout.LayoutParams layoutParams, final UserInfo user){
		// Shows the long-pressed tile's options over it: the host may take it off the stage, a
		// guest may follow its user. The tile hides them again (HIDE_REMOVE_VIDEO/HIDE_ADD_FRIEND).
		if (friendTileListener == null) {
			friendTileListener = new FriendTileClickListener();
		}
		friendTileListener.setUser(user);
		View tileOption = findViewById(R.id.tile_option);
		View addFriend = findViewById(R.id.add_friend);
		View removeVideo = findViewById(R.id.remove_video_tile);
		addFriend.setOnClickListener(friendTileListener);
		removeVideo.setOnClickListener(friendTileListener);
		addFriend.setVisibility(isChatter() ? View.GONE : View.VISIBLE);
		removeVideo.setVisibility(isChatter() ? View.VISIBLE : View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
		params.setMargins(layoutParams.leftMargin, layoutParams.topMargin, 0, 0);
		tileOption.setLayoutParams(params);
		tileOption.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the profile overlay for another user; taps on the current user are ignored. If the
	 * visible overlay already shows this user's profile, nothing is replaced, so a second tap on
	 * the same user leaves the open profile as it is.
	 */
	public void openProfile(UserInfo user){
		if (user.getUserId().intValue() != CommonUtils.getCurrentUserIdInt()) {
			int userId = user.getUserId();
			String userName = user.getUserName();
			String realName = user.getRealname();
			String profileImageUrl = user.getProfilePictureUrl();
			boolean owner = OncamGoLive.getInstance2().isOwner();

			BaseFragment currentFragment = getVisibleFragment();
			boolean flag = false;
			if ((currentFragment != null && currentFragment instanceof OtherUserProfileFragment && userId == ((OtherUserProfileFragment) currentFragment).getUserId())) {
				flag = false;
			} else {
				flag = true;
			}

			if (flag) {
				OtherUserProfileFragment userProfileFragment = OtherUserProfileFragment.newInstance(userId, null,
						null, realName, userName,
						profileImageUrl, true, owner);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.translate_fade_in, R.anim.fade_out);
				transaction.replace(R.id.gotoliveFrameLayout, userProfileFragment);
				transaction.commit();
			}
		}
	}
	/**
	 * Hides the whole option overlay, not only the single button that FriendTileClickListener
	 * hides.
	 */
	public void hideTileOption() {
		findViewById(R.id.tile_option).setVisibility(View.GONE);
	}

	/**
	 * Sets the session user to follow the given user (follow state true). The result is only
	 * logged; nothing in the UI reflects success or failure.
	 */
	private static void followUser(UserInfo user) {
		Log.INFO(TAG, "");
		try {
			OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getUserId(),
					user.getUserId(), true, new IOncamHTTPResponse.Stub() {
						@Override
						public void onResult(boolean isSuccess, HTTPObject data, Bundle extras) throws RemoteException {
							Log.INFO(TAG, "sendWebServiceForSetFollowState : onResult");
						}

						@Override
						public void onBulkResult(boolean isSuccess, HTTPObject[] data, Bundle extras) throws RemoteException {
						}

						@Override
						public void onError(ParcelableException exception) throws RemoteException {
							Log.ERROR(TAG, "sendWebServiceForSetFollowState : onError");
						}
					}
			);
		} catch (RemoteException e) {
			Log.ERROR(TAG, "");
			e.printStackTrace();
		}
	}

	/**
	 * Without app state, the activity closes itself and the state machine reopens the app. Nothing
	 * else is set up in that case, so no receivers are registered, which is why onDestroy
	 * unregisters them inside try blocks. Otherwise it registers the XMPP and chat receivers,
	 * queues the main-activity command, inflates the layout, publishes the static instance and
	 * passes the launch intent to the WeChat API.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notFirstCreate = false;
		UiUtils.logLn("PG: 3826: OncamGolive: onCreate: hashcode: " + hashCode());
		OncamApplication application = (OncamApplication) getApplication();

		if (application.isAppNullState()) {
			finish();
			application.getFSM().goTo(AppStateMachine.reOpenState, new Object[] {});
		} else {
			application.setPassedLoginFlow(true); // the signed-in user reached the hub
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("xmppConnectedSuccess");
			registerReceiver(xmppConnectedReceiver, intentFilter);

			registerReceiver(chatRoomReceiver, new IntentFilter("chatRoomFilter"));

			CommandQueueManager.getInstance(OncamApplication.getContext()).enqueueCommand(CommandQueueManager.CAUSE_MAIN_ACTIVITY);

			// The layout must be set before setVideosLayout looks up R.id.videos.
			setContentView(R.layout.v5_go_live);
			instance = this;
			setVideosLayout((RelativeLayout) findViewById(R.id.videos));

			wxApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER");
			wxApi.handleIntent(getIntent(), this);
		}

	}

	public IWXAPI getWxApi() {
		return wxApi;
	}

	/**
	 * Runs after onCreate, so the views bound here exist. The launch intent then decides the first
	 * screen: recordings, the live-friends panel, a join or profile routed through onNewIntent, or
	 * a new call of the user's own.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		// bindViews installs the click listeners, so it must run before the performClick calls
		// below.
		bindViews();

		Intent intent = getIntent();
		if (intent.getAction() != null) {
			action = intent.getAction();
		}

		if ("com.ixlavio.global.util.Constants.WATCH_RECORDINGS".equals(action)) {
			recentImageView.performClick();
		} else {
			// Ghost mode overrides any other intent action for getCallType.
			if(UiUtils.isOwnerInGhostMode())
				action = "com.ixlavio.global.util.Constants.GHOST_MODE";
			String source = intent.getStringExtra("source");
			// No source means a plain launch, which opens the live-friends panel.
			if (source == null)
				plusImageView.performClick();

			// The marker extra is removed so the same intent is not handled twice. A push, share,
			// profile or incoming-call source is routed through onNewIntent; anything else starts
			// a new call of the user's own.
			if (intent != null && intent.hasExtra("gcm_parameter")) {
				intent.removeExtra("gcm_parameter");
				if (source != null && (source.equalsIgnoreCase("pn") || source.equalsIgnoreCase("share") || source.equalsIgnoreCase("profile")
						|| source.equals("IncomingCallScreen"))) {
					onNewIntent(getIntent());
				} else {
					getController().startNewCall(null);
				}
				handleFollowIntent(intent);

			} else {
				getController().startNewCall(null);

			}
		}

		// Push registration depends on the detected country: "cn" registers with Pushy, and any
		// other value, including null, reads the GCM registration id. A failure leaves an empty
		// token, which registerPushToken logs but never sends.
		new CountryCodeDetector(this, new CountryCodeDetector.CountryCodeListener() {
			@Override
			public void onResult(String networkSimCountryCode, int networkSimOperator, int simOperator) {


				String registrationId = "";

				if (networkSimCountryCode != null && networkSimCountryCode.equalsIgnoreCase("cn")) {
					try {
						registrationId = Pushy.register(OncamApplication.getInstance());
					} catch (Exception e) {
						e.printStackTrace();
						UiUtils.logLn("PG: PUSHY_GCM: OncamMainActivity: Unable to register Pushy pn");
					}
					UiUtils.logLn("PG: PUSHY_GCM: OncamMainActivity: PUSH_TOKEN: PushyToken: OncamXmppConnection: connectCommon: " + maskToken(registrationId));
				} else {
					try {
						registrationId = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
					} catch (Exception e) {
						e.printStackTrace();
						UiUtils.logLn("PG: PUSHY_GCM: OncamMainActivity: Unable to register GCM pn");
					}
					UiUtils.logLn("PG: PUSHY_GCM: OncamMainActivity: PUSH_TOKEN: GCMToken: OncamXmppConnection: connectCommon: " + maskToken(registrationId));
				}
				OncamApplication.getInstance().setPushListener();
				registerPushToken(registrationId);
			}
		}).detect();

		DownloadManager.getInstance();
	}

	private void createPublicRoom(){
		try {
			if(isOwner()) {
				final String roomName = "live_call_"  + getHostUserId();
				MultiUserChat multiUserChat = new MultiUserChat(OncamXmppConnection.getInstance().
						getConnection(), roomName + "@conference.chat-host.example");

				multiUserChat.create(String.valueOf(OncamApplication.getInstance().
						getSession().getUserId()));

				Form form = multiUserChat.getConfigurationForm();

				Form submitForm = form.createAnswerForm();
				Iterator<FormField> fields = form.getFields();
				while (fields.hasNext()) {
					FormField f = fields.next();
					if (!"hidden".equals(f.getType()) && f.getVariable() != null) {
						submitForm.setDefaultAnswer(f.getVariable());
					}
				}

				submitForm.setAnswer("muc#roomconfig_persistentroom" , true);
				submitForm.setAnswer("muc#roomconfig_changesubject" , true);
				submitForm.setAnswer("muc#roomconfig_allowinvites" , true);
				multiUserChat.sendConfigurationForm(submitForm);
				sendPublicRoomIq(roomName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void sendPublicRoomIq(String roomName) {
		Log.TRACE(TAG, "");

		IQ publicRoomIq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='http://jabber.org/protocol/muc#roomtype'><room type=\"public\"><permission on_participant=\"rw\" on_viewer=\"rw\"/></room></query>";
			}
		};
		try {
			publicRoomIq.setFrom(OncamXmppConnection.getInstance().
					getConnection().getUser());
			publicRoomIq.setTo(roomName + "@conference.chat-host.example");
			publicRoomIq.setType(IQ.Type.SET);
			com.ixlavio.global.util.xmpp.PacketItem.setPriority(publicRoomIq, 0);
			Log.INFO(TAG, "publicRoomIq.toXML() : " + publicRoomIq.toXML());
			android.util.Log.v("", "sendMakeRoomPublicXmpp : " + publicRoomIq.toXML());
			OncamXmppConnection.getInstance().
					getConnection().sendPacket(publicRoomIq);

			Log.DEBUG(TAG, "sent publicRoomIq");
		} catch (Exception e) {
			Log.ERROR(TAG, "sendMakeRoomPublicXmpp : " + "Exception");
			e.printStackTrace();
		}
	}

	private static String maskToken(String token) {
		return (token == null || token.trim().length() == 0) ? "<none>" : "<hidden>";
	}

	/**
	 * Sends the push token to the backend for the signed-in user. Nothing happens without a
	 * session, a nonzero user id and the service. pushActive is set before the token is checked,
	 * so it becomes true even when the token turns out empty. The send runs on the "_netsvc"
	 * network thread with the device id, MAC address, make, model and ISO3 locale codes; every
	 * exception is logged.
	 */
	private static void registerPushToken(final String token) {
		try {
			if (OncamApplication.getInstance().getSession() != null && (OncamApplication.getInstance().getSession().getUserId() != 0) && OncamApplication.getInstance().getService() != null) {
				final int userId = OncamApplication.getInstance().getSession().getUserId();

				OncamPreferences preferences = new OncamPreferences();
				preferences.edit().putBoolean("pushActive", true).commit();

				TelephonyManager telephonyManager = (TelephonyManager) OncamApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				final String deviceId = telephonyManager.getDeviceId();
				UiUtils.logLn("PG: Token: " + maskToken(token));
				if (token != null && token.trim().length() != 0) {

					WifiManager wifiManager = (WifiManager) OncamApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wifiManager.getConnectionInfo();
					final String macAddress = info.getMacAddress();

					AsyncNetworkThread.getInstance("_netsvc")
							.post(new Runnable() {
								@Override
								public void run() {
									try {
										OncamApplication.getInstance().getService().v4_registerDevice(userId, token, "Android", Build.MANUFACTURER, Build.MODEL, macAddress,
												Locale.getDefault().getISO3Language(), Locale.getDefault().getISO3Country(), deviceId, new IOncamHTTPResponse.Stub() {
													@Override
													public void onResult(boolean isSuccess, HTTPObject data,
													                     Bundle extras) throws RemoteException {

														// The first successful send fills gcmRegisteredId,
														// and this code never replaces it; a later,
														// different token goes into gcmSecondRegisteredId,
														// overwriting any earlier second token. Sending A,
														// then B, then C leaves A as the first token and C
														// as the second; sending A again only logs.
														OncamPreferences preferences = new OncamPreferences();
														UiUtils.logLn("PG: Token: token successfully sent: " + isSuccess);
														if (isSuccess) {
															if (preferences.getString("gcmRegisteredId", null) == null && token != null) {
																preferences.edit().putBoolean("gcmRegistered", true).commit();
																preferences.edit().putString("gcmRegisteredId", token).commit();
															}

															Log.DEBUG(TAG, "Success registering gcm.");
															String id = preferences.getString("gcmRegisteredId", null);
															UiUtils.logLn("PG: Token: firstToken : " + maskToken(id));
															if (id != null && !token.equals(id)) {
																id = preferences.getString("gcmSecondRegisteredId", null);
																UiUtils.logLn("PG: Token: secondToken: " + maskToken(id));
																if (id != null && id.equals(token)) {
																	UiUtils.logLn("PG: Token: second token already stored");
																} else {
																	preferences.edit().putString("gcmSecondRegisteredId", token).commit();
																	UiUtils.logLn("PG: Token: current token is successfully stored as a second token");
																}
															} else {
																UiUtils.logLn("PG: Token: current token and first token are same");
															}
														} else {
															Log.ERROR(TAG, "Error registering gcm.");
														}
													}

													@Override
													public void onBulkResult(boolean isSuccess, HTTPObject[] data, Bundle extras) throws RemoteException {

													}

													@Override
													public void onError(ParcelableException e) throws RemoteException {
														Log.ERROR(TAG, "Exception thrown while registering gcm.");
														e.getException().printStackTrace();

													}
												});
									} catch (RemoteException e) {
										Log.ERROR(TAG, "Exception thrown while registering gcm.");
										e.printStackTrace();
									}
								}
							});
				} else {
					UiUtils.logLn("OncamApplication: sendPushToken: THIS SHOULD NOT HAPPEN");
				}
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "Exception thrown while registering gcm.");
			e.printStackTrace();
		}
	}


	/**
	 * Receivers of "OncamGoLiveOnActivityResult" get every activity result: RequestCode,
	 * ResultCode, and the result intent under the key "Date".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.INFO(TAG, "");
		UiUtils.logLn("PG: onActivityResult: requestCode: " + requestCode);
		UiUtils.logLn("PG: onActivityResult: resultCode: " + resultCode);
		UiUtils.printIntentBundle("PG: onActivityResult: ", data);
		
		Intent intent = new Intent("OncamGoLiveOnActivityResult");
		intent.putExtra("RequestCode", requestCode);
		intent.putExtra("ResultCode", resultCode);
		intent.putExtra("Date", data);
		sendBroadcast(intent);
		
	}

	/**
	 * Routes intents delivered to the running activity. The source extra is removed first, so a
	 * re-delivered intent is not routed again. Push and incoming-call sources, and share links
	 * after logging, join the given call through CallManager; userid must be numeric or parseInt
	 * throws. A join returns early and skips follow handling; with no CallManager the intent falls
	 * through to it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null) {
			String source = intent.getStringExtra("source");
			intent.removeExtra("source");
			// A call joined from here must not be replaced by onResume's rejoin of the own call.
			if(source != null && (source.equals("IncomingCallScreen") || source.equalsIgnoreCase("share"))){
				fromIncomingCall = true;
			}
			if (source != null && (source.equals("pn") || source.equals("IncomingCallScreen"))) {
				final String userId = intent.getStringExtra("userid");
				String userName = intent.getStringExtra("username");
				String callId = intent.getStringExtra("callid");
				if (CallManager.getInstance() != null) {
					CallManager.getInstance().joinCall(Integer.parseInt(userId), userName, callId);
					return;
				}
			} else if (source != null && source.equalsIgnoreCase("share")) {
				final String userId = intent.getStringExtra("userid");
				String userName = intent.getStringExtra("username");
				String callId = intent.getStringExtra("callid");

				UiUtils.logLn("PG: SMS_JOIN: OncamGoLive: hostid   : " + userId);
				UiUtils.logLn("PG: SMS_JOIN: OncamGoLive: username : " + userName);
				UiUtils.logLn("PG: SMS_JOIN: OncamGoLive: callId   : " + callId);

				if (CallManager.getInstance() != null) {
					CallManager.getInstance().joinCall(Integer.parseInt(userId), userName, callId);
					return;
				}
			} else if(source != null && source.equalsIgnoreCase("profile")){
				openProfileFromIntent(intent);
			}
			handleFollowIntent(intent);

			if(getCallId().equals("-1")) {
			}
		}
	}
	
	/**
	 * Opens the profile for the intent's userid. The extra is removed so the same intent cannot
	 * open it again. Because commit only schedules the transaction, loadProfile is deferred by 500
	 * ms. Whatever the id, a call of the user's own is started if none is active.
	 */
	private void openProfileFromIntent(Intent intent){

		String userId = intent.getStringExtra("userid");
		intent.removeExtra("userid");
		if(userId != null && !userId.isEmpty()) {
			final int id = Integer.parseInt(userId);
			final OtherUserProfileFragment2 fragment = OtherUserProfileFragment2.newInstance(id);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(fragment.getEnterAnimation(), fragment.getExitAnimation());
			transaction.replace(R.id.gotoliveFrameLayout, fragment);
			transaction.commit();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					fragment.loadProfile(id);
				}
			}, 500);
		}

		if(!getController().isCallActive()){
			getController().startNewCall(null);
		}
	}
	
	/**
	 * Only type "follow" has an effect: it opens the profile of userid with the intent's full name
	 * and user name. A missing or non-numeric userid becomes -1 instead of throwing.
	 */
	private void handleFollowIntent(Intent intent){
		if (intent != null) {
			final String hostType = intent.getStringExtra("type");
			if (hostType != null) {
				final String fullName = intent.getStringExtra("fullname");
				final String userId = intent.getStringExtra("userid");
				final String userName = intent.getStringExtra("username");

				int id = -1;
				try {
					id = Integer.parseInt(userId);
				} catch (Exception e) { }
				if (hostType.equalsIgnoreCase("follow")) {
					final OtherUserProfileFragment2 fragment2 = OtherUserProfileFragment2.newInstance(id, null, null,
							fullName, userName, "", false);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(fragment2.getEnterAnimation(), fragment2.getExitAnimation());
					transaction.replace(R.id.gotoliveFrameLayout, fragment2);
					transaction.commit();

				}
			}
		}
	}

	@Override
	public void onRotation(int orientation) {

		UiUtils.logLn("PG: PORTRAIT_MODE: OncamGoLive: onOrientationChange: orientation: " + orientation);
		int autoRotateOn = Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
		if (autoRotateOn == 1) {
		}
	}
	/**
	 * Receives payload XML from the subscriptions set up by the group join calls and passes it to
	 * onPayload.
	 */
	class PayloadListener implements TileState.PayloadCallback{

		@Override
		public void onPayloadReceived(String str) {
			System.out.println("PG: XML: " + str);
			onPayload(str);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		UiUtils.logLn("PG: PORTRAIT_MODE: onConfigurationChanged: Orientation: " + getRotation());
	}

	/**
	 * Current display rotation as a Surface.ROTATION_* constant; used only for logging.
	 */
	private int getRotation() {
		Display displayMngr = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		return displayMngr.getRotation();
	}
	
	/**
	 * Each receiver is unregistered in its own try block, because either may already be gone, for
	 * example after exitCall or when onCreate returned early.
	 */
	@Override
	protected void onDestroy() {
		UiUtils.logLn("PG: 3826: OncamGolive: onDestroy: hashcode: " + hashCode());
		super.onDestroy();
		try {
			unregisterReceiver(chatRoomReceiver);
		} catch (Exception e) {
			Log.ERROR(TAG, "unregisterReceiver : mLiveCallChatBroadCastReciever : " + e.getMessage());
		}
		try {
			unregisterReceiver(xmppConnectedReceiver);
		} catch (Exception e) {
			Log.ERROR(TAG, "unregisterReceiver : xmppConnectedReceiver : " + e.getMessage());
		}
	}

	/**
	 * Ends the call and closes the screen, at most once per instance. It shows the exit loader,
	 * arms the 10-second watchdog and asks the controller to destroy and release the call. When
	 * the controller reports back, the watchdog is cancelled, resources are released and the
	 * activity finishes; if it never reports back, exitHandler kills the process.
	 */
	public void exitCall(){
		if(!exitRequested) {
			exitRequested = true;
			AsyncNetworkThread.getInstance(
					AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
				@Override
				public void run() {
					try {
						// Unregistered first, so a late XMPP connection broadcast cannot start
						// contact sync during the exit.
						unregisterReceiver(xmppConnectedReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
					findViewById(R.id.exit_loader_base).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.exit_text)).setShadowLayer(10, 0, 0, Color.BLACK);
					// Removing pending messages before sending keeps a single watchdog armed.
					exitHandler.removeMessages(exitMessageId);
					exitHandler.sendEmptyMessageDelayed(exitMessageId, exitDelayMs);
					getController().destroyAndReleaseCall(new Runnable() {
						@Override
						public void run() {
							AsyncNetworkThread.getInstance(
									AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
								@Override
								public void run() {
									exitHandler.removeMessages(exitMessageId);
									releaseResources();
									finish();
								}
							});
						}
					});
				}
			});
		}
	}

	/**
	 * Same teardown as exitCall, but on success it runs the callback, which may be null, instead
	 * of finishing the activity. On a watchdog timeout it moves the app to the log-off state
	 * instead of killing the process.
	 */
	public void exitCallThen(final Runnable callback){
		if(!exitRequested) {
			exitRequested = true;
			exitAfterCleanup = true;
			AsyncNetworkThread.getInstance(
					AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
				@Override
				public void run() {
					try {
						unregisterReceiver(xmppConnectedReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
					findViewById(R.id.exit_loader_base).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.exit_text)).setShadowLayer(10, 0, 0, Color.BLACK);
					exitHandler.removeMessages(exitMessageId);
					exitHandler.sendEmptyMessageDelayed(exitMessageId, exitDelayMs);
					getController().destroyAndReleaseCall(new Runnable() {
						@Override
						public void run() {
							AsyncNetworkThread.getInstance(
									AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
								@Override
								public void run() {
									exitHandler.removeMessages(exitMessageId);
									releaseResources();
									if(callback != null)
										callback.run();
								}
							});
						}
					});
				}
			});
		}
	}

	/**
	 * Shows the connection-problem popup. The dialog is built once and kept; later calls only show
	 * it again when it is not already showing, and a failure to show it is ignored.
	 */
	@Override
	public void onLayoutReady() {
		Log.INFO(TAG, "");
		if (!isFinishing()) {
			if (connectionProblemDialog == null) {
				Log.DEBUG(TAG, "showing connection problem popup");

				UiUtils.logLn("PG: VIDCHAT_IS_UNAVAILABLE: OncamLiveChat: showConnectionProblemPopup");
				connectionProblemDialog = UiUtils.showInfoDialog(getString(R.string.popup_connection_problem),
						null,
						this,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.INFO(TAG, "User clicked OK in the info dialog");
								dialog.cancel();
							}
						});
			} else if (!connectionProblemDialog.isShowing()){
				Log.DEBUG(TAG, "showing connection problem popup");
				try {
					connectionProblemDialog.show();
				} catch (Exception e) {
				}
			}
		}
	}

	public int getHostUserId() {
		return getController().getHostUserId();
	}

	public String getServerName() {
		return getController().getHostUserName();
	}

	/**
	 * Returns the host user id as text; the private call id comes from getCallId.
	 */
	public String getCallIdString(){
		return ""+getController().getHostUserId();
	}
	
	public String getSessionUserId() {
		return OncamApplication.getInstance().getSession().getUserInfo().getUserId().toString();
	}
	
	public String getDisplayName() {
		String displayName = "";
		if (CommonUtils.isEmptyString(displayName)) {
			UserInfo userInfo = OncamApplication.getInstance().getSession().getUserInfo();
			displayName = userInfo == null ? "" : userInfo.getRealname();
		}
		return displayName;
	}

	public String getNoneId() {
		return "-1";
	}

	public String getProfilePictureUrl() {
		UserInfo userInfo = OncamApplication.getInstance().getSession().getUserInfo();
		return userInfo == null ? "" : userInfo.getProfilePictureUrl();
	}
	
	/**
	 * Host mode decides the role throughout this class: "owner" means the host of the live call.
	 */
	@Override
	public boolean isOwner() {
		return getController().isHostMode();
	}

	/**
	 * Returns the host's user name; the invite link uses it as its last part.
	 */
	public String getToken() {
		return getController().getHostUserName();
	}

	public String getCallId() {
		return getController().getPrivateCallId();
	}

	/**
	 * Looks up every control, wires them all to one ButtonClickListener, and builds the objects
	 * the rest of the class relies on: the gift queue, the live pager, the swipe detector, the
	 * chat fragment with its input overlay and bottom list, sessionUserId, and the keyboard
	 * listener.
	 */
	private void bindViews() {
		ButtonClickListener clickListener = new ButtonClickListener();
		rootFrame = new FrameLayout(this);
		goLiveLayout2= (RelativeLayout) findViewById(R.id.go_live_layout);
		bottomBar = (RelativeLayout) findViewById(R.id.bottombar);
		bottomBarUsername = (TextView) findViewById(R.id.bottombarusername);
		bottomBarUsername.setShadowLayer(10, 0, 0, Color.BLACK);
		bottomBarLastMessage = (TextView) findViewById(R.id.bottombarlastmessage);
		bottomBarLastMessage.setShadowLayer(10, 0, 0, Color.BLACK);
		openFriendsView = findViewById(R.id.openLiveFriendsView);

		giftViewLayout = (RelativeLayout) findViewById(R.id.giftViewLayout);
		dotIndicator = (DotIndicator) findViewById(R.id.dotIndicator);
		cyclicViewPager = (CyclicViewPager) findViewById(R.id.cyclicViewPager);
		recentImageView = (ImageView) findViewById(R.id.recentImageView);
		disconnectImageView = (ImageView) findViewById(R.id.disconnect_call_image_view);
		plusImageView = (ImageView) findViewById(R.id.plusImageView);
		viewersTextView = (TextView) findViewById(R.id.viewersTextView);
		viewersImageView = (ImageView) findViewById(R.id.viewersImageView);
		menuImageView = (ImageView) findViewById(R.id.menuImageView);
		xmppProgressBar = (ProgressBar) findViewById(R.id.xmppConStatusProgressBar);

		settingImageView = (ImageView) findViewById(R.id.settingImageView);
		loadingProgressBar = (ProgressBar) findViewById(R.id.progress_loading);
		inviteImageView = (ImageView) findViewById(R.id.invite_to_join_call_imageView);
		viewersTextView.setShadowLayer(10, 0, 0, Color.BLACK);
		virtualGiftImageView = (ImageView) findViewById(R.id.virtual_gift_imageView);
		bottomBarList = (ListView) findViewById(R.id.bottombarlist);
		youtubeSearchIcon = (ImageView) findViewById(R.id.youtube_search_icon);
		chatImageView = (ImageView) findViewById(R.id.chatImageView);
		recentImageView.setOnClickListener(clickListener);
		plusImageView.setOnClickListener(clickListener);
		viewersTextView.setOnClickListener(clickListener);
		viewersImageView.setOnClickListener(clickListener);
		menuImageView.setOnClickListener(clickListener);
		settingImageView.setOnClickListener(clickListener);
		disconnectImageView.setOnClickListener(clickListener);
		inviteImageView.setOnClickListener(clickListener);
		virtualGiftImageView.setOnClickListener(clickListener);
		youtubeSearchIcon.setOnClickListener(clickListener);
		chatImageView.setOnClickListener(clickListener);
		bottomBar.setOnClickListener(clickListener);
		// The video search button stays hidden until a camera event shows it.
		youtubeSearchIcon.setVisibility(View.INVISIBLE);

		// GiftContainer2 starts polling its queue from its constructor, so gifts can be queued
		// from this point on.
		giftContainer = new GiftContainer2(this);
		giftViewLayout = (RelativeLayout) findViewById(R.id.giftViewLayout);
		getController().initLivePager(cyclicViewPager, getApplicationContext(), dotIndicator);
		logVideoInit();

		initGestures();

		chatController = OncamLiveChatDialogFragment.newInstance();
		chatController.setActivity(this);
		// The input overlay and the bottom list share the chat fragment's adapter, so a message
		// added once appears in both.
		chatInputHelper = new ChatOverlay(this,  chatController.getChatAdapter());

		chatController.enableBottomBarLayout();
		bottomBarList.setAdapter(chatController.getChatAdapter());

		// Used as the player key when this user starts or closes a video; it must be set before
		// any video method runs.
		sessionUserId = Integer.toString(OncamApplication.getInstance().getSession().getUserId());
		goLiveLayout2.getViewTreeObserver()
				.addOnGlobalLayoutListener(new KeyboardVisibilityListener(goLiveLayout2, new KeyboardVisibilityListener.KeyboardCallback() {
					@Override
					public void onKeyboardShown() {
						keyboardVisible = true;
					}

					@Override
					public void onKeyboardHidden() {
						// When the keyboard goes away, the tile layout is recomputed.
						keyboardVisible = false;
						getVideoTileManager().adjustTile();
					}
				}));
	}

	/**
	 * Posted to the UI thread, so callers on any thread can use it.
	 */
	private void setYoutubeButton(final boolean show) {
		AsyncNetworkThread.getInstance(
				AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
			@Override
			public void run() {
				if (show) {
					youtubeSearchIcon.setVisibility(View.VISIBLE);
				} else {
					youtubeSearchIcon.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Starts sharing a video from this user. If a player is already on screen and this user is not
	 * the one publishing, the request is dropped. Otherwise a loading payload is published and
	 * saved, the player starts at the same NTP timestamp that went into the payload, and tracking
	 * begins. The host also stores the video in its call state, and the tile manager switches to
	 * the video.
	 */
	public void playYoutube(String videoId, String videoTitle) {
		Log.DEBUG(TAG, "onVideoClick(" + videoId + ", " + videoTitle + ")");

		if (getYoutubeManager().getPlayerFragment() != null
				&& getYoutubeManager().getPlayerFragment().isAdded() && !isYoutubePublishing()) {
			UiUtils.logLn("YouTube is already on screen so discarded");
		} else {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("PlayerState", "loading");
			data.put("VideoId", videoId);
			data.put("from", CommonUtils.getCurrentUserId());
			String timestamp = CommonUtils.getNtpTimestampString();
			data.put("TimeStamp", timestamp);
			data.put("VideoTitle", StringUtils.escapeForXML(videoTitle));
			// An existing publisher is first announced as closed, with removeYtUi set to "false"
			// so receivers skip closing their player. This must come before the loading event,
			// because a closed event clears the saved state; in the other order it would wipe the
			// new entry.
			if(getYoutubeManager().getCurrentPublisher() != null){
				String sameVideoId = getYoutubeManager().getCurrentPublisher();
				HashMap<String, String> data2 = new HashMap<String, String>();
				data2.put("PlayerState", "closed");
				data2.put("VideoId", sameVideoId);
				data2.put("from", CommonUtils.getCurrentUserId());
				data2.put("TimeStamp", CommonUtils.getNtpTimestampString());
				data2.put("removeYtUi", "false");
				onYoutubeEvent(data2);
			}
			onYoutubeEvent(data);
			getYoutubeManager().setStartTimestamp(Double.parseDouble(timestamp));
			getYoutubeManager().loadVideo(videoId, videoTitle,
					sessionUserId, false);
			YoutubeTracker.getInstance().track(getYoutubeManager());
			currentVideoId = videoId;

			// Store the player configuration for the host
			if(isOwner()) {
				UiUtils.storeCallState(String.valueOf(getHostUserId()), getServerName(), getCallId(),
						videoId, videoTitle);
			}

			OncamVideoTileManager.getCurrentInstance().publishYouTube();
		}
	}

	/**
	 * Loads videoId locally with a fresh NTP start timestamp and switches the tiles to it. After
	 * 500 ms it seeks to the saved position, but only if the saved state still matches this call
	 * and this video and is not closed.
	 */
	@Override
	public void onStatusChanged(final String videoId, final String state) {
		if(videoId == null || state == null){
			return;
		}
		String timestamp = CommonUtils.getNtpTimestampString();
		getYoutubeManager().setStartTimestamp(Double.parseDouble(timestamp));
		getYoutubeManager().loadVideo(videoId, state, sessionUserId, false);
		YoutubeTracker.getInstance().track(getYoutubeManager());
		currentVideoId = videoId;
		OncamVideoTileManager.getCurrentInstance().publishYouTube();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> youtubeState = loadYoutubeState();
					String seekTime = youtubeState.get("SEEK");
					String playerState = youtubeState.get("PLAYER_STATE");
					if(!"closed".equals(playerState)) {
						int seek = 0;
						try {
							seek = (int)Float.parseFloat(seekTime);
						} catch (Exception e) { }

						String vid = youtubeState.get("VIDEO_ID");
						String cid = youtubeState.get("CALL_ID");
						if (cid != null && cid.equals(getCallId()) && vid != null && vid.equals(videoId)) {
							getYoutubeManager().getPlayerFragment().seekTo(1, seek);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
	}

	/**
	 * Stops this user's own video: the host clears the video from its stored call state, the
	 * player for the session user is closed, and the saved sync state is wiped.
	 */
	public void stopYoutube(){
		if(isOwner())
			UiUtils.storeCallState(String.valueOf(getHostUserId()), getServerName(), getCallId(), null, null);
		if(getYoutubeManager() != null)
			getYoutubeManager().closeVideo(String.valueOf(OncamApplication.getInstance().getSession().getUserId()));
		onUserLeave();
	}

	/**
	 * Plays a video published by another user: the player is keyed by the sender, and the last
	 * flag is true, unlike the local paths, which pass false.
	 */
	private void publishVideo(String videoId, String from, String videoTitle){
		getYoutubeManager().loadVideo(videoId, videoTitle, from, true);
		OncamVideoTileManager.getCurrentInstance().publishYouTube();
	}

	/**
	 * Outgoing half of video sync. CallId is added to the caller's own map, and the map is then
	 * published through the tile state. A closed state clears the saved state; any other state is
	 * saved. Ignored once the activity is finishing.
	 */
	public void onYoutubeEvent(HashMap<String,String> param){
		Log.TRACE(TAG, "");
		if(!isFinishing()) {
			for (Map.Entry<String, String> entry : param.entrySet()) {
				Log.INFO("VIDCHAT_YOUTUBE", entry.getKey() + " : " + entry.getValue());
			}
			param.put("CallId", getCallId());
			getTileState().publishPayload(param);
			if ("closed".equals(param.get("PlayerState"))) {
				onUserLeave();
			} else {
				saveYoutubeState(getCallId(), param);
			}
		}
	}

	/**
	 * Saves the latest outgoing state in the "YT" preferences. TIMESTAMP is the local wall-clock
	 * time at saving, which playPendingYoutube compares against. A map without SeekTime leaves any
	 * earlier SEEK value in place.
	 */
	private void saveYoutubeState(String callId, Map<String, String> data){
		SharedPreferences sharedPreferences = getSharedPreferences("YT", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString("CALL_ID", callId);
		editor.putString("VIDEO_ID", data.get("VideoId"));
		editor.putString("PUBLISHER", data.get("from"));
		editor.putString("PLAYER_STATE", data.get("PlayerState"));
		editor.putString("TIMESTAMP", String.valueOf(System.currentTimeMillis()));
		String seek = data.get("SeekTime");
		if(seek != null){
			try {
				editor.putString("SEEK", seek);
			} catch (Exception e) {

			}
		}
		editor.commit();
	}
	public void onYoutubeSync(String videoId, String playerState, String seekTime){ }

	/**
	 * Clears all saved video sync state; used for closed events and by stopYoutube.
	 */
	@Override
	public void onUserLeave() {
		SharedPreferences sharedPreferences = getSharedPreferences("YT", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Always returns a map with the same six keys. Missing preferences map to null, except SEEK,
	 * which defaults to "0.0".
	 */
	private Map<String, String> loadYoutubeState(){
		Map<String,String> selection = new HashMap<String,String>();
		SharedPreferences sharedPreferences = getSharedPreferences("YT", 0);
		String cid = sharedPreferences.getString("CALL_ID", null);
		String vid = sharedPreferences.getString("VIDEO_ID", null);
		String ps = sharedPreferences.getString("PLAYER_STATE", null);
		String seek = sharedPreferences.getString("SEEK", "0.0");
		String publisher = sharedPreferences.getString("PUBLISHER", null);
		String timestamp = sharedPreferences.getString("TIMESTAMP", null);
		selection.put("CALL_ID", cid);
		selection.put("VIDEO_ID", vid);
		selection.put("PLAYER_STATE", ps);
		selection.put("SEEK", seek);
		selection.put("PUBLISHER", publisher);
		selection.put("TIMESTAMP", timestamp);
		return selection ;
	}

	/**
	 * Updates are dropped while the activity is finishing.
	 */
	public void setYoutubePublishing(boolean youtubePublishing) {
		if(!isFinishing()) {
			Log.DEBUG(TAG, "onYoutubePublishingChange(" + youtubePublishing + ")");
			this.youtubePublishing = youtubePublishing;
		}
	}

	/**
	 * Only real changes trigger work. Hiding the player also hides youtube_layout, and in both
	 * cases the main layout is marked for a new layout pass and a redraw. Ignored while finishing.
	 */
	public void setYoutubeVisible(boolean youtubeVisible) {
		if(!isFinishing()) {
			if (this.youtubeVisible != youtubeVisible) {
				Log.DEBUG(TAG, "onYoutubeVisibilityChange(" + youtubeVisible + ")");
				this.youtubeVisible = youtubeVisible;
				if (!youtubeVisible) {
					findViewById(R.id.youtube_layout).setVisibility(View.GONE);
				}
				goLiveLayout2.requestLayout();
				goLiveLayout2.forceLayout();
				goLiveLayout2.invalidate();
			}
		}
	}

	public OncamLiveChatDialogFragment getChatFragment() {
		return chatController;
	}

	public boolean isYoutubePublishing() {
		return youtubePublishing;
	}

	public RelativeLayout getGoLiveLayout() {
		return goLiveLayout2;
	}

	/**
	 * Creates and joins the call's chat group with the payload listener, but only when XMPP is
	 * connected and authenticated; otherwise nothing is joined here.
	 */
	@Override
	public void onCallStart() {
		Log.TRACE(TAG, "");
		if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
			chatController.createGroupAndJoin(getCallId(), getHostUserId(), UiUtils.getCallType(true, false, false, false, false), false, getTileState(), callListener);
		}
	}
	/**
	 * Resets chat for the next call: the input is cleared and hidden, the bar is hidden with list
	 * mode selected, and all messages are dropped.
	 */
	private void hideChat(){
		if(chatInputHelper != null){
			chatInputHelper.clearInput();
			chatInputHelper.hide();
		}
		bottomBarHidden = false;
		bottomBar.setVisibility(View.INVISIBLE);
		chatController.clearMessages();

	}
	@Override
	public void onCallStop() {
		removeFragments();
		hideChat();
	}
	
	/**
	 * Closes only the per-user and per-call overlays (profiles, user settings, gifts and video
	 * search); the menu, viewers and live-friends panels stay. Each removal slides out toward the
	 * bottom.
	 */
	private void removeFragments() {
		List<BaseFragment> fragmentList = getVisibleFragments();
		if (fragmentList != null && !fragmentList.isEmpty()) {
			for (BaseFragment baseFragment : fragmentList) {
				if (baseFragment instanceof OtherUserProfileFragment || baseFragment instanceof OtherUserProfileFragment2
						|| baseFragment instanceof OtherUserSettingsFragment || baseFragment instanceof GiftFragment
						|| baseFragment instanceof YoutubeSearchFragment) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(baseFragment.getEnterAnimation(),
							R.anim.translate_center_bottom);
					transaction.remove(baseFragment);
					transaction.commit();
				}
			}
		}
	}

	/**
	 * Drops everything tied to the previous call's sync: the search button is hidden, all players
	 * stop, tile subscriptions are cleared and the chat room is left.
	 */
	@Override
	public void onCallResume() {
		Log.TRACE(TAG, "");
		setYoutubeButton(false);
		getYoutubeManager().stopAll();
		getTileState().clearSubscriptions();
		chatController.leaveRoom();
	}

	/**
	 * Incoming half of video sync. Only the attributes of the first payload element are read.
	 * Payloads for other calls, payloads without a player state and payloads sent by this user are
	 * ignored. A new publisher's loading payload replaces the current publisher; loadNew and
	 * loading payloads start playback; and play, pause, close and seek payloads are applied to the
	 * ready player.
	 */
	private void onPayload(String XMLContent){
		UiUtils.logLn("PG: XML: " + XMLContent);

		if (!isFinishing() && XMLContent != null && XMLContent.contains("<payload")) {
			String from = null;
			String server = null;
			String timestamp = null;
			String videoId = null;
			String playerState = null;
			String seekTime = null;
			String videoTitle = "";
			String cid = "";
			String removeYtUi = "";
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(XMLContent));
				boolean startTagFound = false;
				int eventType = xpp.getEventType();
				// The loop stops at the first payload start tag, leaving the parser positioned
				// there so that its attributes can be read.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG && "payload".equals(xpp.getName())) {
						from = xpp.getAttributeValue("", "from");
						startTagFound = true;
						break;
					}
					eventType = xpp.next();
				}
				// All attributes are read from the payload tag (inside the item's entry)
				if (startTagFound) {
					removeYtUi = xpp.getAttributeValue("", "removeYtUi");
					playerState =  xpp.getAttributeValue("", "PlayerState");
					videoId = xpp.getAttributeValue("", "VideoId");
					seekTime = xpp.getAttributeValue("", "SeekTime");
					videoTitle = xpp.getAttributeValue("", "VideoTitle");
					timestamp = xpp.getAttributeValue("", "TimeStamp");
					server = xpp.getAttributeValue("", "Server");
					cid = xpp.getAttributeValue("", "CallId");
				}
			}catch (Exception e){
				Log.ERROR(TAG, "Error parsing payload tag");
				e.printStackTrace();
			}

			Log.DEBUG(TAG, "Server value: " + server + ", " +
					"TimeStamp value: " + timestamp + ", " +
					"VideoId value: " + videoId + ", " +
					"from value: " + from + ", " +
					"PlayerState value: " + playerState + ", " +
					"VideoTitle value: " + videoTitle);

			// Only payloads whose CallId equals this call's private call id are processed; a
			// payload without a CallId attribute yields null and is dropped.
			if(cid != null && cid.equals(getCallId())){
				Log.DEBUG(TAG, "This payload message is correctly related to this call.");

				if(CommonUtils.isEmptyString(playerState)){
					Log.ERROR(TAG, "no player state found in the payload");
				}else{
					if(payloadPending) {
						payloadPending = false;
						if(from != null && from.equals((CommonUtils.getCurrentUserId()))){
							onYoutubeSync(videoId, playerState, seekTime);
							return;
						}
					}

					if(from != null && from.equals((CommonUtils.getCurrentUserId()))){
						Log.DEBUG(TAG, "This payload message is published by ourselves, so ignoring it.");
					} else {
						UiUtils.logLn("PG: 2500: Pubsub: " + XMLContent);
						String currentPublisher;
						// currentPublisher stays null when no player exists, so the one-to-one
						// participant choice below then falls back to the sender.
						if (getYoutubeManager() != null && getYoutubeManager().getPlayerFragment() != null) {
							currentPublisher = getYoutubeManager().getCurrentPublisher();
							// Another user starting a video takes over: the old publisher is
							// detached, the sender is attached and its video is loaded. Nothing
							// else in this payload is processed.
							if (currentPublisher != null && !currentPublisher.equals(from) && playerState.contains("loading")) {
								UiUtils.logLn("PG: 2500: loading new video : " + from + " : " + videoId);
								UiUtils.logLn("PG: 2500: loading new video : " + from + " : " + videoId);
								getYoutubeManager().detachPublisher(currentPublisher);

								getYoutubeManager().attachPublisher(from);

								if(isOneToOne()){
								}
								publishVideo(videoId, from, videoTitle);

								return;
							}
						} else {
							currentPublisher = null;
						}

						// For loadNew payloads, a closed state closes the player only when the
						// sender is the current publisher. A real video id (not blank and not the
						// text "null") is remembered for the sender and played.
						if (server != null && server.equalsIgnoreCase("loadNew")) {
							if (playerState != null && playerState.equals("closed")) {
								String currentVideoId = getYoutubeManager().getCurrentPublisher();
								if (getYoutubeManager() != null && getYoutubeManager().getPlayerFragment() != null && currentVideoId != null && currentVideoId.equals(from)) {
									getYoutubeManager().closeVideo(from);
								}
							} else if (videoId != null && videoId.trim().length() != 0 && !videoId.trim().equalsIgnoreCase("null")) {

								YoutubeVideoInfo youtube = new YoutubeVideoInfo();
								youtube.setServer(server);
								youtube.setVideoId(videoId);
								youtube.setFrom(from);
								youtube.setTitle(videoTitle);
								youtube.setSeekTime(seekTime);
								youtube.setPlayerState(playerState);

								synchronized (youtubeVideos) {
									youtubeVideos.put(from, youtube);
									lastYoutubeId = from;
								}

								if(isOneToOne()){
								}
								publishVideo(videoId, from, videoTitle);
							}
						} else if (playerState.contains("loading") && videoId != null && videoId.trim().length() != 0) {
							if (videoId != null && videoId.trim().length() != 0 && !videoId.trim().equalsIgnoreCase("null")) {
								if(isOneToOne()){
								}
								publishVideo(videoId, from, videoTitle);
							}
						} else if (getYoutubeManager().getPlayerFragment() != null && getYoutubeManager().getPlayerFragment().isPlayerReady()) {
							if (playerState.contains("playing") && videoId != null && videoId.trim().length() != 0) {
								String participant = null;
								// In one-to-one calls, commands go to the current publisher's
								// player; otherwise they go to the sender's.
								if (isOneToOne() && currentPublisher != null) {
									participant = currentPublisher;
								} else {
									participant = from;
								}

								// The seek time in seconds is converted to ms. With a local
								// position of 0, the player plays and then seeks. If the sender is
								// more than 5 s ahead, or more than 15 s behind, it seeks and then
								// plays; a smaller drift goes to syncPosition. A sender at 60000
								// ms against a local 52000 ms seeks, against 58000 ms syncs, and
								// against 80000 ms seeks. A seek time of 0 just plays.
								if (seekTime != null && seekTime.trim().length() != 0 && !seekTime.equalsIgnoreCase("0") && !seekTime.equalsIgnoreCase("0.0")) {
									int time = CommonUtils.convertSecsToMillis(seekTime);
									int currentTime = getYoutubeManager().getPosition(participant);
									if (currentTime != 0 && ((time - currentTime > 5000) || (time - currentTime < -15000))) {
										getYoutubeManager().seek(participant, time);
										getYoutubeManager().play(participant);
									} else if (currentTime == 0) {
										getYoutubeManager().play(participant);
										getYoutubeManager().seek(participant, time);
									} else
										getYoutubeManager().syncPosition(participant, time);
								} else
									getYoutubeManager().play(participant);
							} else if (playerState.contains("paused")) {
								String participant = null;
								if (isOneToOne() && currentPublisher != null) {
									participant = currentPublisher;
								} else {
									participant = from;
								}

								getYoutubeManager().pause(participant);
							} else if (playerState.contains("closed")) {

								UiUtils.logLn("PG: 3026: OncamLiveChat: ProcessYTPayload: from: " + from);
								// A removeYtUi of "false" keeps the player open; any other value,
								// including none, closes it. In a one-to-one call where this user
								// is publishing, this user's own player is closed instead.
								if (!"false".equals(removeYtUi)) {
									String participant = null;
									if (isOneToOne() && currentPublisher != null) {
										participant = currentPublisher;
									} else {
										participant = from;
									}

									if (isOneToOne()) {
										if (youtubePublishing) {
											getYoutubeManager().closeVideo(sessionUserId);
										} else {
											getYoutubeManager().closeVideo(participant);
										}
									} else {
										getYoutubeManager().closeVideo(participant);
									}
								}
							} else if (playerState.contains("seeking")) {

								String participant = null;
								if (isOneToOne() && currentPublisher != null) {
									participant = currentPublisher;
								} else {
									participant = from;
								}

								try {
									getYoutubeManager().seek(participant, CommonUtils.convertSecsToMillis(seekTime));
								} catch (Exception e) {
									CommonUtils.printStackTrace(e);
								}
							}
						} else {
							android.util.Log.v("", "PG: Player not initialized");
						}
					}
				}
			}else{
				Log.WARNING(TAG, "This payload message is related to previous calls, so ignoring it.");
			}
		}
	}

	/**
	 * Returns the static instance: null before onCreate sets it and after releaseResources clears
	 * it.
	 */
	public static OncamGoLive getInstance2() {
		return instance;
	}
	
	public static OncamGoLive getActiveInstance() { return instance; } // alias of getInstance2
	public OncamVideoTileManager getShadowView() { return getVideoTileManager(); } // the tiles own the shadow

	/** A live call connection exists; the camera stays open for it when chatter mode ends. */
	public boolean isLiveActive() {
		return getController() != null && getController().isCallActive();
	}

	/** Release of the call resources; the GL renderer draws nothing while it is active. */
	public static class ResourceRelease {
		private volatile boolean active = false;
		public boolean isActive() {
			return active;
		}
	}
	private final ResourceRelease resourceRelease = new ResourceRelease();
	public ResourceRelease getResourceRelease() {
		return resourceRelease;
	}
	
	/**
	 * The release flag is raised before anything is torn down and is never lowered again on this
	 * instance. After that, receivers are dropped, the controller and camera are released, and the
	 * static instance and chat overlay are cleared.
	 */
	public void releaseResources() {
		resourceRelease.active = true;
		unregisterReceivers();

		if (getController() != null) {
			getController().release();
		}

		if(getCameraManager() != null){
			getCameraManager().stopCamera();
			getCameraManager().release();
		}
		instance = null;
		chatInputHelper = null;
	}

	private void logVideoInit() {
		Log.DEBUG(TAG, "initializing videoCaptureView");
	}

	/**
	 * Hides the message list without changing bottomBarHidden.
	 */
	public void hideBottomList() {
		if(bottomBarList != null)
			bottomBarList.setVisibility(View.GONE);
	}
	public void sendChat(EditText editText){
		chatController.sendTextMessage(editText);
	}
	/**
	 * Switches chat to compact mode: the list is hidden, and the bottom bar shows the last sender
	 * and message.
	 */
	public void onChatOpen(){
		if (bottomBarList != null) {
			bottomBarHidden = true;
			bottomBarList.setVisibility(View.GONE);
		}
		updateBottomBar(true);
		updateBottomUser();
		updateLastMessage();
	}
	private void updateBottomUser(){
		String username;
		String label;
		if(showOwnName){
			if (chatController.getMessageCount() > 0) {
				username = chatController.getLastUserName();
				label = "@" + username + ": ";
			} else {
				username = "";
				label = "";
			}
		}else{
			username = OncamApplication.getInstance().getSession().getUserInfo().getUserName();
			label = "@" + username + ": ";
		}
		Log.DEBUG(TAG, "username is: " + label);
		bottomBarUsername.setText(label);
		bottomBarUsername.setTextColor(chatController.getUserColor(username));
	}
	private void updateLastMessage(){

		String message = chatController.getLastMessageText(this);
		Log.DEBUG(TAG, "last message is: " + message);
		bottomBarLastMessage.setText(message);

	}
	public void onChatRefresh(){
		Log.TRACE(TAG, "");
		scrollChat();
		updateBottomUser();
		updateLastMessage();
	}
	/**
	 * In list mode with the input closed, the list is shown and jumps to the last message, or is
	 * hidden when there are no messages; with 12 messages it selects index 11. In compact mode, or
	 * while the input is open, the bottom bar is refreshed instead.
	 */
	public void scrollChat(){
		if(!bottomBarHidden && !chatInputHelper.isShowing()) {
			int numberOfMessages = chatController.getMessageCount();
			Log.DEBUG(TAG, "number of messages: " + numberOfMessages);
			if (numberOfMessages > 0) {
				bottomBarList.setVisibility(View.VISIBLE);
				bottomBarList.setSelection(numberOfMessages - 1);
			} else {
				bottomBarList.setVisibility(View.GONE);
			}
		}else{
			updateBottomBar(true);
		}
	}
	/**
	 * Acts only when asked to show and there is at least one message. The bar itself is made
	 * visible only in compact mode, while its two texts are always made visible.
	 */
	public void updateBottomBar(boolean toShow){
		int numberOfMessages = chatController.getMessageCount();
		if (toShow && numberOfMessages > 0) {
			if (bottomBarHidden) {
				bottomBar.setVisibility(View.VISIBLE);
			}
			bottomBar.setBackgroundColor(Color.TRANSPARENT);
			bottomBarUsername.setVisibility(View.VISIBLE);
			bottomBarLastMessage.setVisibility(View.VISIBLE);
		}

	}
	/**
	 * Opens the gift picker over the live screen; a picked gift is sent through the chat fragment.
	 */
	public void showGiftPicker(){
		final GiftFragment fragment = new GiftFragment();
		fragment.setListener(new GiftFragment.GiftListener() {
			@Override
			public void onGiftSent(GiftInfo giftItem) {
				UiUtils.logLn("OncamGoLive: onClick: giftItem: " + giftItem);
				chatController.sendGift(giftItem);
			}
		});
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(
				fragment.getEnterAnimation(),
				fragment.getExitAnimation());
		transaction.replace(R.id.gotoliveFrameLayout, fragment);
		transaction.commit();
	}

	/**
	 * Back closes one layer at a time: the keyboard, then the chat input, then the top overlay.
	 * Only when no overlay is visible does it ask whether to exit. Closable friend-list and
	 * own-profile screens go back to the friend menu instead of closing, other closable overlays
	 * slide out, and non-closable ones ignore back.
	 */
	@Override
	public void onBackPressed() {
		if (isKeyboardVisible()) {
			UiUtils.hideSoftKeyboard(this, goLiveLayout2);
		}else if(chatInputHelper != null && chatInputHelper.isShowing()){
			chatInputHelper.hide();
		} else {
			BaseFragment visibleFragment = getVisibleFragment();
			if (visibleFragment != null) {
				if (visibleFragment.isClosable()) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					if(visibleFragment instanceof AddedMeFragment
							|| visibleFragment instanceof AddFriendFragment
							|| visibleFragment instanceof FriendsFragment
							|| visibleFragment instanceof MyProfileFragment){
						BaseFragment menuFragment = new FriendMenuFragment();
						if(menuFragment != null) {
							transaction.setCustomAnimations(
									R.anim.fade_in,
									R.anim.translate_fade_out);
							transaction.replace(R.id.gotoliveFrameLayout, menuFragment);
							transaction.commit();
						}
					}else {
						transaction.setCustomAnimations(
								visibleFragment.getEnterAnimation(),
								R.anim.translate_center_bottom);
						transaction.remove(visibleFragment);
						transaction.commit();
					}
				}

			} else {
				// Open exit call dialog
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setMessage(getString(R.string.do_you_want_to_exit));
				dialog.setButton2(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

				// "Yes" ends the call through exitCall, which finishes the activity once the
				// teardown is done.
				dialog.setButton3(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									exitCall();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

				dialog.show();
			}
		}
	}

	/**
	 * With several visible BaseFragments, the last one in the manager's list is returned; with
	 * none, null.
	 */
	public BaseFragment getVisibleFragment() {
		BaseFragment userInfoFragment = null;
		List<android.support.v4.app.Fragment> fragmentList = getSupportFragmentManager().getFragments();
		if (fragmentList != null) {
			for (android.support.v4.app.Fragment fragment : fragmentList) {
				if (fragment != null && fragment.isVisible() && fragment instanceof BaseFragment) {
					userInfoFragment = (BaseFragment) fragment;
				}
			}
		}
		return userInfoFragment;
	}

	/**
	 * Returns all visible BaseFragments in manager order; the list may be empty but is never null.
	 */
	public List<BaseFragment> getVisibleFragments() {
		List<BaseFragment> userInfoFragment = new ArrayList<BaseFragment>();
		List<android.support.v4.app.Fragment> fragmentList = getSupportFragmentManager().getFragments();
		if (fragmentList != null) {
			for (android.support.v4.app.Fragment fragment : fragmentList) {
				if (fragment != null && fragment.isVisible() && fragment instanceof BaseFragment) {
					userInfoFragment.add((BaseFragment)fragment);
				}
			}
		}
		return userInfoFragment;
	}

	private XmppConnectedReceiver xmppConnectedReceiver = new XmppConnectedReceiver();

	/**
	 * Starts contact sync on the first successful XMPP connection of this activity; later
	 * broadcasts are ignored.
	 */
	private class XmppConnectedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.INFO(TAG, "action : " + action);
			if (action.equals("xmppConnectedSuccess") && !xmppConnected) {
				xmppConnected = true;
				syncContacts();
			}
		}
	}

	/**
	 * Skipped when contacts are already synced. Otherwise the sync runs on the "_syncctc" network
	 * thread, and a success dialog is posted to the UI thread; failures are only logged.
	 */
	private void syncContacts() {
		if (!ContactSyncManager.hasSyncedContacts()) {
			Log.TRACE(TAG, "");
			AsyncNetworkThread.getInstance("_syncctc")
					.post(new AsyncNetworkThread.NetworkTask() {
						@Override
						public Void call() throws Exception {
							Log.TRACE(TAG, "call");
							try {
								ContactSyncManager.syncContactsNow(OncamApplication.getContext());
								AsyncNetworkThread.getInstance(
										AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
									@Override
									public void run() {
										Log.DEBUG(TAG, "run");
										UiUtils.showInfoDialog(getString(R.string.mobile_sync_contacts_success),
												null,
												OncamGoLive.this,
												null);
									}
								});

							} catch (JSONException e) {
								Log.ERROR(TAG, "JSONException while syncing contacts");
							} catch (Exception e) {
								Log.ERROR(TAG, "Exception while syncing contacts");
							}
							return null;
						}

						@Override
						public void onException(Exception ex) {
							Log.ERROR(TAG, "onException while syncing contacts");
						}
					});
		}
	}

	public boolean isAutoLeave() {
		return autoLeave;
	}

	/**
	 * Leaves the call on the app's own initiative. autoLeave stays true until rejoinCall or
	 * onCallPause, and the controller is reset once the call is destroyed.
	 */
	public void leaveCall(){
		autoLeave = true;
		getController().destroyCall(new Runnable() {
			@Override
			public void run() {
				if(getController() != null)
					getController().reset();
			}
		});
	}
	public void rejoinCall(){
		autoLeave = false;
		getController().startNewCall(null);
	}

	@Override
	public void onCallPause(){
		autoLeave = false;
	}
	@Override
	public String getCallType() {
		return action;
	}

	/**
	 * Re-enables the invite button that its click disabled, and shows the XMPP spinner while there
	 * is no connection. Unless this resume follows a join from an incoming call or a share link,
	 * an empty room user list together with a CallManager attached to an activity triggers a
	 * rejoin of the user's own call.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		inviteImageView.setEnabled(true);
		if(!OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
			setProgressVisible(false);
		}
		registerReceiver(internetReceiver, new IntentFilter("INTERNET_RESUMED"));

		if(fromIncomingCall){
			fromIncomingCall = false;
		} else
		if(getController() != null && getController().getRoomInfo() != null && getController().getRoomInfo().userlist != null && getController().getRoomInfo().userlist.isEmpty()
				&& CallManager.getInstance() != null && CallManager.getInstance().getActivity() != null) {

			rejoinCall();
		}

	}

	/**
	 * A host alone in the room (a user list of one) leaves the call when the screen is locked or
	 * when this activity is no longer the one open.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(internetReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(getController() != null && getController().getRoomInfo() != null && getController().getRoomInfo().userlist != null && isOwner() && getController().getRoomInfo().userlist.size() == 1){
			if (CommonUtils.isScreenLocked(OncamApplication.getContext())) {
				leaveCall();
			} else if (! CommonUtils.isActivityOpened(OncamApplication.getContext(),
					OncamGoLive.class.getSimpleName())) {
				leaveCall();
			}
		}
	}

	/**
	 * Inverted flag: true hides the XMPP status spinner and false shows it. No effect before
	 * bindViews or while finishing.
	 */
	private void setProgressVisible(boolean connectionSuccess) {
		if(xmppProgressBar != null && !isFinishing()) {
			if (connectionSuccess) {
				xmppProgressBar.setVisibility(View.GONE);
			} else {
				xmppProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * On INTERNET_RESUMED the controller ends the call if this user is alone in it; ignored while
	 * finishing.
	 */
	private class InternetResumedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!isFinishing() && getController() != null)
				getController().endCallIfAlone();
		}
	}

	/**
	 * Gift display queue driven by its own Handler. It wakes every second, moves one pending gift
	 * to the screen when the gift layout holds fewer than three views, and stops rescheduling once
	 * the activity is finishing. Gifts leave the queue in the order they arrived.
	 */
	private class GiftContainer2 extends Handler{
		final List<ConversationMessage> pendingGifts = new ArrayList<ConversationMessage>();
		LayoutInflater inflater;
		private float giftOffset;
		public GiftContainer2(Context context){
			inflater = LayoutInflater.from(context);
			giftOffset = context.getResources().getDimension(R.dimen.dimen_48dp);
			sendEmptyMessageDelayed(1, 1000);
			// The image options are shared with the image preloading in ChatRoomReceiver, so both
			// use the same cache settings.
			if (displayOptions == null) {
				displayOptions = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.ic_gift)
						.showImageForEmptyUri(R.drawable.ic_gift)
						.showImageOnFail(R.drawable.ic_gift)
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.build();
			}
		}
		@Override
		public void handleMessage(Message msg) {
			if(!isFinishing()) {
				if (!pendingGifts.isEmpty() && giftViewLayout.getChildCount() < 3) {
					final ConversationMessage gift = pendingGifts.remove(0);
					addGiftView(gift);
				}
				sendEmptyMessageDelayed(1, 1000);
			}
		}
		public void enqueue(ConversationMessage item){
			pendingGifts.add(item);
		}
		/**
		 * Animates one gift: a spring grows it into view, then it slides up, fades and is removed.
		 * The sender's name is hidden for the user's own gifts; other gifts show the localized
		 * full name, or "@" plus the user name.
		 */
		private void addGiftView(final ConversationMessage conversationMessage){
			final View giftView = inflater.inflate(R.layout.v4_oncam_gift_item, null);
			final TextView usernameTextView = (TextView) giftView.findViewById(R.id.giftUsernameTextView);
			final ImageView giftImageView = (ImageView) giftView.findViewById(R.id.giftImageView);
			if (conversationMessage.getFromUserId() == OncamApplication.getInstance().getSession().getUserId()) {
				usernameTextView.setVisibility(View.GONE);
			} else {
				usernameTextView.setVisibility(View.VISIBLE);
				if (conversationMessage.getUserFullName() != null) {
					usernameTextView.setText(UiUtils.getLocalizedFullName(conversationMessage.getUserFullName()));
				} else {
					usernameTextView.setText("@" + conversationMessage.getUserName());
				}
			}
			usernameTextView.setShadowLayer(10, 0, 0, Color.BLACK);

			final boolean isZip;
			String message = conversationMessage.getMessage();

			if(message != null) {

				String ext = "";
				try {
					// With no dot, lastIndexOf returns -1 and substring throws, so ext stays empty
					// and the gift is shown as a still image. The finally block assigns isZip on
					// both paths.
					ext = message.substring(message.lastIndexOf("."), message.length()).trim();
				} catch (Exception e) {
				}finally {

					if(ext.equalsIgnoreCase(".zip")) {
						GiftManager.getInstance().loadGiftAnimation(message, giftImageView);
						isZip = true;
					}else{
						ImageLoader.getInstance().displayImage(message, giftImageView, displayOptions);
						isZip = false;
					}
				}

			}else{
				isZip = false;
			}
			giftViewLayout.addView(giftView);
			/**Do necessary setting for animation of gift view*/
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) giftView.getLayoutParams();
			// The view starts six offsets below its final position; with a 100 px offset, it
			// starts 600 px down.
			layoutParams.setMargins(0, (int)giftOffset * 6, 0, 0);
			giftView.setLayoutParams(layoutParams);
			giftView.setAlpha(0);
			// The slide runs from six offsets down to 0. Once the margin falls below one offset,
			// the view fades: with a 100 px offset, a margin of 50 gives alpha 0.5.
			final ValueAnimator slideAnimator = ObjectAnimator.ofInt(new int[]{(int) (giftOffset * 6F), 0});
			slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = (Integer) slideAnimator.getAnimatedValue();
					RelativeLayout.LayoutParams layoutParamsL = (RelativeLayout.LayoutParams) giftView.getLayoutParams();
					layoutParamsL.setMargins(0, value, 0, 0);
					giftView.setLayoutParams(layoutParamsL);
					if(value < giftOffset)
						giftView.setAlpha(value/giftOffset);
				}
			});
			// Animated zip gifts stay on screen for 3 s, still images for 2.5 s.
			if(isZip)
				slideAnimator.setDuration(3000);
			else
				slideAnimator.setDuration(2500);
			slideAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					giftViewLayout.removeView(giftView);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
			// The spring's value goes to 1 and drives scale and alpha together; the slide starts
			// only when the spring comes to rest.
			Spring spring = SpringSystem.create().createSpring();
			spring.addListener(new SimpleSpringListener() {
				@Override
				public void onSpringUpdate(Spring spring) {
					float value = (float)spring.getCurrentValue();
					usernameTextView.setScaleX(value);
					usernameTextView.setScaleY(value);
					giftImageView.setScaleX(value);
					giftImageView.setScaleY(value);
					giftView.setAlpha(value);
				}

				@Override
				public void onSpringAtRest(Spring spring) {
					slideAnimator.start();
				}
			});
			spring.setEndValue(1);
		}
	}

	private GestureDetectorCompat gestureDetectorCompat;

	/**
	 * Only an upward fling over openFriendsView has an effect: it opens the live-friends panel
	 * through the plus button. Every callback returns true; onDown returning true is what lets the
	 * detector receive the rest of the gesture.
	 */
	private void initGestures() {
		gestureDetectorCompat = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {
			private static final int SWIPE_TOUCH_THRESHOLD = 70;
			private static final int SWIPE_VELOCITY_THRESHOLD = 70;
			@Override
			public boolean onDown(MotionEvent motionEvent) {
				return true;
			}
			@Override
			public void onShowPress(MotionEvent motionEvent) {
			}
			@Override
			public boolean onSingleTapUp(MotionEvent motionEvent) {
				return true;
			}
			@Override
			public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
				return true;
			}
			@Override
			public void onLongPress(MotionEvent motionEvent) {
			}
			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
				// The dominant axis decides the direction, and both the distance and the speed
				// must exceed 70 (px and px/s). A fling with dx 30, dy -200 and vy -900 counts as
				// a swipe up.
				float differenceY = event2.getY() - event1.getY();
				float differenceX = event2.getX() - event1.getX();

				if (Math.abs(differenceX) > Math.abs(differenceY)) {

					if (Math.abs(differenceX) > SWIPE_TOUCH_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (differenceX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else {
					if (Math.abs(differenceY) > SWIPE_TOUCH_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (differenceY > 0) {
							onSwipeDown();
						} else {
							onSwipeTop();
						}
					}
				}
				return true;
			}
			private void onSwipeRight() {
			}
			private void onSwipeLeft() {
			}
			private void onSwipeTop() {
				UiUtils.logLn("PM : onSwipeTop");
				plusImageView.performClick();
			}
			private void onSwipeDown() {
			}
		});
		openFriendsView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return gestureDetectorCompat.onTouchEvent(event);
			}
		});
	}

	/**
	 * Handles group chat broadcasts for the current call only. Gift messages are deduplicated,
	 * recorded, and queued for display once their asset is ready; text messages go to the chat
	 * fragment and the bottom bar.
	 */
	private class ChatRoomReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.DEBUG(TAG, "action is: " + action);

			if (action.equalsIgnoreCase("chatRoomFilter")) {

				ConversationMessage message = null;
				String cid = intent.getStringExtra("ChatRoom_Message_CallId");

				if (cid != null && chatController != null && cid.equals(getCallId())) {
					String cbody = intent.getStringExtra("groupchatsentId");
					String cmessage = intent.getStringExtra("newGroupMessage");
					String timestamp = intent.getStringExtra("newGroupMessage_Timestamp");
					String msgid = intent.getStringExtra("newGroupMessage_msgId");
					String msg_subtype = intent.getStringExtra("newGroupMessage_msg_subtype");
					boolean own = intent.getBooleanExtra("newGroupMessage_own", false);
					String bodyType = intent.getStringExtra("ChatRoom_Message_BodyType");

					if (((msg_subtype != null) && msg_subtype.equals("gift"))
							|| (bodyType != null && bodyType.equals("gift"))) {
						try {
							// A gift counts as already seen when its message id matches a
							// non-empty stored id, or when its text matches and the stored
							// timestamp is missing or equal. A match only takes the new timestamp,
							// and the broadcast is dropped.
							for (int i = 0; i < conversationMessages.size(); i++) {
								if (msgid != null && conversationMessages.get(i).getMsgId() != null
										&& !"".equals(conversationMessages.get(i).getMsgId()) && !"".equals(msgid)
										&& msgid.equalsIgnoreCase(conversationMessages.get(i).getMsgId())) {
									message = conversationMessages.get(i);
									message.setTimestamp(timestamp);
									break;
								}
								if (cmessage != null && cmessage.equals(conversationMessages.get(i).getMessage())
										&& (conversationMessages.get(i).getTimestamp() == null
										|| conversationMessages.get(i).getTimestamp().equals(timestamp))) {
									message = conversationMessages.get(i);
									message.setTimestamp(timestamp);
									break;
								}
							}
							if (message != null)
								return;
							/**need to set the subtype as the one who entertains will take action on the basis of subtype*/
							message = chatController.createGiftMessage(cbody, cmessage, timestamp, msgid);
							message.setSubtype(bodyType);

							conversationMessages.add(message);


						} catch (Exception e) {
							Log.ERROR(TAG, "cant get conversation message");
							e.printStackTrace();
						}

						if(message != null){
							String messageContent = message.getMessage();
							if(messageContent != null) {
								// Zip gifts are queued at once when already extracted, otherwise
								// after their download completes; a failed download drops the
								// gift. Other gifts are queued only after the image loader has
								// loaded their picture; a failed load drops them too.
								if(GiftManager.getInstance().isZipFile(messageContent)) {
									if(GiftManager.getInstance().isGiftExtracted(messageContent)) {
										giftContainer.enqueue(message);
									}else{
										final ConversationMessage conversationMessage = message;
										OncamZipDownloader.OnDownloadStatusListener listener = new OncamZipDownloader.OnDownloadStatusListener() {

											@Override
											public void onDownloadStarted() {
												UiUtils.logLn("PG: ANIMATED_GIFT: GiftContainer: OncamZipDownloader.OnDownloadStatusListener: onDownloadStarted");

											}

											@Override
											public void onDownloadCompleted() {

												UiUtils.logLn("PG: ANIMATED_GIFT: GiftContainer: OncamZipDownloader.OnDownloadStatusListener: onDownloadCompleted");
												giftContainer.enqueue(conversationMessage);
											}

											@Override
											public void onDownloadFailed() {
												UiUtils.logLn("PG: ANIMATED_GIFT: GiftContainer: OncamZipDownloader.OnDownloadStatusListener: onDownloadFailed");
											}

											@Override
											public void onDownloadProgress(int status) {
												UiUtils.logLn("PG: ANIMATED_GIFT: GiftContainer: OncamZipDownloader.OnDownloadStatusListener: onDownloadProgress");
											}
										};
										GiftManager.getInstance().downloadGift(messageContent, listener);
									}
								} else {
									final ConversationMessage conversationMessage = message;
									ImageLoader.getInstance().loadImage(messageContent, displayOptions, new ImageLoadingListener() {

										@Override
										public void onLoadingStarted(String imageUri, View view) { }

										@Override
										public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }

										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											giftContainer.enqueue(conversationMessage);
										}

										@Override
										public void onLoadingCancelled(String imageUri, View view) { }
									});
								}
							}
						}
					}else if(((msg_subtype != null) && msg_subtype.equals("text")) || (bodyType != null && bodyType.equals("text"))){
						if(chatController != null) {
							chatController.addTextMessage(cbody, cmessage, timestamp, own, msgid, msg_subtype);
							chatInputHelper.scrollToBottom();
							// In compact mode only the bar's name and text change; in list mode
							// the list scrolls as well.
							if(bottomBarHidden){
								updateBottomUser();
								updateLastMessage();
							}else
								onChatRefresh();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the tile option buttons for the last long-pressed user: add_friend follows them, and
	 * remove_video_tile asks CallManager to remove them by user name. Only the tapped button is
	 * hidden afterwards.
	 */
	private class FriendTileClickListener implements View.OnClickListener {
		private UserInfo user;

		private void setUser(UserInfo user){
			this.user = user;
		}
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.add_friend == id) {
				followUser(user);
			} else if (R.id.remove_video_tile == id && CallManager.getInstance() != null) {
				UiUtils.logLn("PG: TILE_OPTIONS: remove video tile");
				CallManager.getInstance().removeUser(user.getUserName());
			}
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles every toolbar tap. A tap closes the gate for 1500 ms, so a second tap 400 ms later
	 * is dropped and double taps do not stack fragment transactions. Most buttons pick a lazily
	 * created, reused fragment that replaces gotoliveFrameLayout; disconnect, gift and chat act
	 * directly and return.
	 */
	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(!ignoreClicks) {
				ignoreClicks = true;
				debounceHandler.removeMessages(debounceMessageId);
				debounceHandler.sendEmptyMessageDelayed(debounceMessageId, 1500);
				BaseFragment tempFragment = null;

				int id = v.getId();
				if (R.id.menuImageView == id) {
					tempFragment = new FriendMenuFragment();
				} else if (R.id.viewersTextView == id || R.id.viewersImageView == id) {
					if (friendsFragment == null) {
						friendsFragment = new ViewersFragment();
					}
					tempFragment = friendsFragment;
				} else if (R.id.recentImageView == id) {
					if (recordingsFragment == null) {
						recordingsFragment = new RecordedVideosFragment();
					}
					tempFragment = recordingsFragment;
				} else if (R.id.disconnect_call_image_view == id) {

					// Guest leave: the spinner takes the disconnect button's place until the
					// controller reports back.
					loadingProgressBar.setVisibility(View.VISIBLE);
					disconnectImageView.setVisibility(View.GONE);
					getController().leaveCall();
					return;
				} else if (R.id.plusImageView == id) {
					if (liveFragment == null) {
						liveFragment = new GoLiveFriendsFragment();
					}
					liveFragment.setHeaderText(getServerName());
					tempFragment = liveFragment;
				} else if (R.id.settingImageView == id) {
					if (settingsFragment == null) {
						settingsFragment = new CallSettingsFragment();
					}
					tempFragment = settingsFragment;
				} else if (R.id.invite_to_join_call_imageView == id) {

					// Hosts only. The button stays disabled until the next onResume.
					if (isOwner()) {

						inviteImageView.setEnabled(false);
						if (CallManager.getInstance() != null && CallManager.getInstance().isCallConnected()) {

							String inviteText = getString(R.string.v5_live_call_invitation_to_join);
							final String SHARE_URL_PREFIX = "http://www.share-host.example/invite?params=";
							// The invite link carries the host id, the call id and the host user
							// name, joined by underscores.
							String callIdAppendedUrl = SHARE_URL_PREFIX + getHostUserId() + "_" + getCallId() + "_" + getToken();
							inviteText += callIdAppendedUrl;

							UiUtils.logLn("PG: SMS_INVITE: URL: " + callIdAppendedUrl);

							final String inviteFriendsLabel = getString(R.string.invite_anyone_to_join_this_call);
							String inviteTitle = getString(R.string.invitation_to_join_live_call);
							List<Intent> targetedShareIntents = new ArrayList<Intent>();
							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							PackageManager pm = getPackageManager();
							List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

							if (!resInfo.isEmpty()) {
								// Only share targets whose package name contains one of a fixed
								// set of messaging and social app ids are offered.
								for (ResolveInfo info : resInfo) {
									String packageName = info.activityInfo.packageName;
									if (packageName.contains("com.twitter.android")
											|| packageName.contains("com.facebook.katana")
											|| packageName.contains("com.whatsapp")
											|| packageName.contains("com.google.android.apps.plus")
											|| packageName.contains("com.google.android.talk") || packageName.contains("com.slack")
											|| packageName.contains("com.google.android.gm")
											|| packageName.contains("com.facebook.orca") || packageName.contains("com.yahoo.mobile")
											|| packageName.contains("com.skype.raider")
											|| packageName.contains("com.android.mms") || packageName.contains("com.linkedin.android")
											|| packageName.contains("com.google.android.apps.messaging")) {

										Intent targetedShare = new Intent();
										ComponentName comp = new ComponentName(packageName, info.activityInfo.name);
										targetedShare.setComponent(comp);
										targetedShare.putExtra("AppName", info.loadLabel(pm).toString());
										targetedShare.setAction(Intent.ACTION_SEND);
										targetedShare.setType("text/plain");
										targetedShare.putExtra(Intent.EXTRA_TEXT, inviteText);
										targetedShare.putExtra(Intent.EXTRA_SUBJECT, inviteTitle);
										targetedShare.setPackage(packageName);
										targetedShareIntents.add(targetedShare);
									}
								}

								if (!targetedShareIntents.isEmpty()) {
									// Targets are sorted by app label. The first becomes the
									// chooser's main intent and the rest are added as initial
									// intents, so labels A, B and C give a chooser on A with B and
									// C added. If no app handles text sharing at all, nothing is
									// shown.
									Collections.sort(targetedShareIntents, new Comparator<Intent>() {
										@Override
										public int compare(Intent o1, Intent o2) {
											return o1.getStringExtra("AppName").compareTo(o2.getStringExtra("AppName"));
										}
									});

									Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), inviteFriendsLabel);
									chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
									startActivity(chooserIntent);
								} else {
									Toast.makeText(OncamApplication.getContext(), getString(R.string.no_app_to_send_invitation), Toast.LENGTH_LONG).show();
								}
							}
						} else {
							final String unableLabel = getString(R.string.unable_to_send_invitation);
							Toast.makeText(getApplicationContext(), unableLabel, Toast.LENGTH_LONG).show();
						}
					} else {
						// Do nothing since this icon is visible to host only
					}
				} else if (R.id.virtual_gift_imageView == id) {

					showGiftPicker();
					return;
				} else if (R.id.youtube_search_icon == id) {
					// Searching is refused while someone else's video is playing, or while the
					// XMPP spinner shows that the connection is down.
					if (getYoutubeManager()!=null
							&& getYoutubeManager().getPlayerFragment() != null
							&& !isYoutubePublishing()) {
						Toast.makeText(OncamGoLive.this, getString(R.string.another_video_is_already_playing), Toast.LENGTH_SHORT).show();
					} else if(xmppProgressBar.getVisibility() == View.VISIBLE || xmppProgressBar.getVisibility() == View.VISIBLE){
						Toast.makeText(OncamGoLive.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					}
					else {
						if (youtubeFragment == null) {
							youtubeFragment = new YoutubeSearchFragment();
						}
						tempFragment = youtubeFragment;
					}
				} else if (R.id.chatImageView == id) {
					if(chatController != null) {
						chatInputHelper.show();
						return;
					}
				}
				else if(R.id.bottombar == id){
					int msgCount = chatController.getMessageCount();
					if (bottomBarList != null && msgCount > 0) {
						bottomBarHidden = false;
						bottomBar.setVisibility(View.INVISIBLE);
						bottomBarList.setVisibility(View.VISIBLE);
						bottomBarList.setSelection(msgCount - 1);
					}
				}

				if (tempFragment != null) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(
							tempFragment.getEnterAnimation(), tempFragment.getExitAnimation());
					transaction.replace(R.id.gotoliveFrameLayout, tempFragment);
					transaction.commit();
				}
			}
		}
	}

	/**
	 * Created in bindViews; ChatRoomReceiver queues gifts into it.
	 */
	GiftContainer2 giftContainer;

}
