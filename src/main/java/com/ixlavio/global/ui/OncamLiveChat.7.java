/*
 * Builds and wires the screen for a live video call, whose layout depends on the call's role and
 * kind. initViews reads flags that must already be set (followOverlayVisible, isPublicCall,
 * isPpvCall, dropInUserId, forcePortrait, callId) and uses them to choose which ViewStub to
 * inflate and which controller object wraps it. It also fixes the screen orientation and shows or
 * hides each control. Almost every button registers the activity itself as click listener, so taps
 * on them reach this class's handlers. The nested receiver sets a shared flag when the first audio
 * frame plays, and the nested text handler forwards typed text back into the activity.
 */
package com.ixlavio.global.ui;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.ChinaYoutubeSearchTask;
import com.ixlavio.global.Youtube.Item;
import com.ixlavio.global.Youtube.SearchCallback;
import com.ixlavio.global.Youtube.ThumbnailFactory;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.controls.BottomBarView;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.AudioOnlyUi;
import com.ixlavio.global.ui.controls.ControlsView;
import com.ixlavio.global.ui.v4.components.LiveUserListAdapter;
import com.ixlavio.global.ui.v4.components.ShareLayout;
import com.ixlavio.global.ui.v4.components.TextInputView;
import com.ixlavio.global.ui.v4.fragments.OncamGiftFragment;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.NotificationItem;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

import tyrantgit.widget.HeartLayout;

/**
 * Implements the click, touch, bitmap, result, landscape and GL error callback interfaces, so
 * initViews can pass `this` straight to setOnClickListener and setOnTouchListener instead of
 * creating separate listener objects.
 */
public class OncamLiveChat extends OncamBaseActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback,
		ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {

	private static final int SMALL_STEP = 5;
	private static final int LARGE_STEP = 200;

	public Button chatButton;

	/**
	 * Reacts only to the "first_audio_playback_frame_arrived" action, and every other action is
	 * just traced. It only ever sets firstAudioFrameArrived to true and never clears it, so once
	 * the first frame has played the flag stays set for the rest of this activity's life.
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
	 * Adapter that lets a TextInputView deliver typed text to the enclosing activity, by calling
	 * onTextEntered on the outer instance with the text unchanged.
	 */
	class TextInputHandler implements TextInputView.OnTextListener {
		@Override
		public void onText(String text) {
			OncamLiveChat.this.onTextEntered(text);
		}
	}

	private RoomInfo roomInfo;
	static final String TAG = OncamLiveChat.class.getSimpleName();
	private View avatarLayout;
	private DisplayImageOptions avatarDisplayOptions;
	private ViewGroup contentContainer;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
	private CustomTextDrawView textDrawView;
	GiftHandler giftHandler;
	private OncamGiftFragment giftFragment;
	private RelativeLayout giftContainer;
	private ChatBarFragment chatFragment;
	private com.ixlavio.global.Youtube.ui.VideoThumbnailFragment youtubeView;
	private HeartLayout heartLayout2;
	private TextView callDescriptionText;
	private String callDescription2;
	private Button dismissButton;
	private ImageView groupNetworkLossIcon;
	private ImageView groupNetworkLossIcon2;
	private OncamPreferences preferences;

	/**
	 * Video info keyed by video id, wrapped with Collections.synchronizedMap so that single get
	 * and put calls from different threads are serialized. Iterating over the map still requires
	 * holding the map's own lock.
	 */
	private Map<String, com.ixlavio.global.Youtube.YoutubeVideoInfo> youtubeItemsByVideoId = Collections
			.synchronizedMap(new HashMap<String, com.ixlavio.global.Youtube.YoutubeVideoInfo>());


	private String sessionId;
	private String lastMessageText = "";
	private boolean connectedFlag = false;
	private boolean cameraFlag = false;
	/**
	 * -1 means no host user id has been assigned yet.
	 */
	private int hostUserId = -1;
	public BaseVideoCapture videoCapture = null;
	private String oneToOneUploadId = "";
	public boolean isPpvCall = false;
	public LiveUserListAdapter userDirectory = null;
	private BottomBarView bottomBarView = null;
	private com.ixlavio.global.Youtube.ui.YoutubeSearchController youtubeOverlay = null;
	private List<Runnable> pendingRunnables = new ArrayList<Runnable>();
	public boolean chatEnabled2 = false;
	public boolean embeddedMode = false;


	private com.ixlavio.global.ui.controls.IncomingCallScreen activityResultHandler = null;
	private com.ixlavio.global.ui.controls.IncomingPrivateCallScreenLogic callEndedDialog = null;
	public ControlsView controlsView = null;
	public AudioOnlyUi chatOverlay = null;
	public CallControls callControls = null;

	/**
	 * -1 means the call is not a drop-in; initViews uses any other value to pick the drop-in
	 * outgoing layout for the host.
	 */
	private int dropInUserId = -1;
	/**
	 * The string "-1" marks an id that is not set. For example, the YouTube title code treats a
	 * callId of "-1" as missing and uses fallbackCallId instead.
	 */
	private String callerId = "-1";
	public String callId = "-1";
	private String fallbackCallId = "-1";
	private String groupId = null;
	private int callMode2 = 1;
	public boolean isPublicCall = false;
	public boolean isGroupCall2 = false;
	public boolean chatOpen = false;
	public boolean isCallToSelected = false;
	public boolean forcePortrait = false;
	public boolean followOverlayVisible = false;
	/**
	 * Static, so the value is shared by every instance of this activity and outlives any single
	 * one of them.
	 */
	private static boolean callAnswered = false;

	public RelativeLayout mainLayout = null;
	private View backgroundView = null;
	private View outgoingCallView = null;
	public RelativeLayout bottomLayout = null;
	public RelativeLayout bottomLayout2 = null;
	private RelativeLayout chatPanelLayout;
	private RelativeLayout mainLayout2;
	private FrameLayout cameraFrame = null;
	private RelativeLayout videosLayout = null;
	private RelativeLayout backgroundLayout = null;
	private FrameLayout avatarTilesFrame = null;
	private RelativeLayout avatarTilesLayout = null;
	public ShareLayout shareLayout = null;
	private RelativeLayout followLayout = null;
	private RelativeLayout controlsLayout = null;
	public RelativeLayout forwardCallLayout = null;
	private ListView topUserList = null;
	private TwoWayView bottomUserList = null;
	private RelativeLayout inactiveBar = null;
	private TextView titleText = null;
	private TextView subtitleText = null;
	private TextView one2OneTitleText = null;
	private LinearLayout controlsLayout2 = null;
	private Button cameraButton = null;
	private Button nonMemberButton = null;
	private Button inviteLeftButton = null;
	private ImageView searchTopIcon = null;
	private RelativeLayout bottomBar = null;
	private ListView bottomBarList = null;
	private TextView bottomBarUsername = null;
	private TextView bottomBarLastMessage = null;
	private EditText searchEditText = null;
	private LinearLayout searchLayout = null;
	private TextView confirmFollowText = null;
	private RoundedImageView followAvatarImage = null;
	private TextView followNameText = null;
	private ProgressBar followProgress = null;
	public TakeSnapButton snapButton = null;
	public Button cancelRecordButton = null;
	private TextView followCloseText = null;
	public Button forwardButton = null;
	private Button gridButton = null;
	private Button incomingMuteButton = null;
	private Button muteButton = null;
	private Button userListGroupCallButton = null;
	private Button flipCameraButton = null;
	private Button youtubeButton = null;
	private Button flagLeftButton = null;
	private Button addContactButton = null;
	private Button publicOffButton = null;
	private Button publicOnButton = null;
	private Button videoButton = null;
	private Button incomingVideoButton = null;
	private CheckBox forwardCallCheckBox = null;
	public TextView countLabel = null;
	private Button closeButton = null;
	private TextView countdownText = null;
	public Button doneButton = null;
	private Button micButton = null;
	private Button hangupButton = null;
	private Button settingsButton = null;
	public Button inviteButton = null;
	private Button youtubeFlagButton = null;
	private com.ixlavio.global.ui.v5.components.OptionsDialog chatPanel = null;
	private Button liveListButton = null;
	private boolean autoJoinPending = false;

	/**
	 * Looks up every view from the current content view, so that layout must already contain all
	 * these ids; findViewById returns null for an absent id, and the following calls on that
	 * result would throw. The mode flags and callId must be set before this runs, because they
	 * decide which stub is inflated and which controls are shown.
	 */
	private void initViews() {
		Log.INFO(TAG, "");
		chatPanelLayout = (RelativeLayout) findViewById(R.id.view_to_disable_event_during_recording);
		mainLayout = (RelativeLayout) findViewById(R.id.preloaderlayout);
		bottomLayout = (RelativeLayout) findViewById(R.id.rootlayout);
		bottomLayout2 = (RelativeLayout) findViewById(R.id.rightlayout);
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
		// zero-based, but reportInappropriate2 receives option + 1, so choosing the first entry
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
				reportInappropriate2(option + 1);
				builder.show();
			}
		});

		// Session user id stored as a decimal string; for example, user 42 gives "42".
		sessionId = Integer.toString(OncamApplication.getInstance().getSession().getSessionUserId());

		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: isIncomingOrOutgoingScreenActive: "
				+ followOverlayVisible);
		// The notification is looked up by the current callId, and its title becomes the call
		// description only when it is non-null and non-empty. An empty title leaves
		// callDescription2 as it was.
		NotificationItem notificationItem = OncamApplication.getInstance().getPnMessage(callId);
		if ((notificationItem != null) && (notificationItem.getTitle() != null)
				&& (notificationItem.getTitle().length() != 0)) {
			callDescription2 = notificationItem.getTitle();
		}
		// This branch builds an incoming or outgoing call screen on top of the preloader;
		// otherwise only the host path below starts the call directly.
		if (followOverlayVisible) {
			// First thing is to kill unnecessary views, i.e. mainlayout and its child
			mainLayout.setVisibility(View.GONE);
			// Assumes the preloader layout has at least one child; getChildAt(0) returns null when
			// it has none.
			mainLayout.getChildAt(0).setVisibility(View.GONE);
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
				if (callMode2 == 0) {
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
					if (callDescription2 != null && !isDirectCall()) {
						textView.setVisibility(View.VISIBLE);
						textView.setText(callDescription2);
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
				&& !isCallToSelected && !isGroupCall2) {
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
					callDescription2 = shareLayout.getCallDescription();
					Log.DEBUG(TAG, "Call description " + callDescription2);
					finishLoadingRoom();
					if (cameraFlag) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
					break;
				case 1:
					callDescription2 = "";
					Log.DEBUG(TAG, "Call description " + callDescription2);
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
		mainLayout2 = (RelativeLayout) findViewById(R.id.one2one_topbar);
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: initViews: isOneToOne: " + isDirectCall());
		// One-to-one calls use their own top bar, and all other calls use the shared top bar.
		if (isDirectCall()) {
			mainLayout2.setVisibility(View.VISIBLE);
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
		controlsLayout2 = (LinearLayout) findViewById(R.id.youtube_topbar_items);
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
		groupNetworkLossIcon2 = (ImageView) findViewById(R.id.non_group_nw_loss_icon);
		forwardButton.setOnClickListener(this);
		chatButton.setOnClickListener(this);
		gridButton = (Button) findViewById(R.id.yttop_single_grid);
		// The grid state is applied before the click listener is attached, so the initial setup
		// does not depend on a click.
		setGridState2(true, false);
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
		setLiveListState2(false);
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
				String pushNotificationNessageString4CallerInfo = bundle.getString("message");
				if (pushNotificationNessageString4CallerInfo != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(pushNotificationNessageString4CallerInfo);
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

}
