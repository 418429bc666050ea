/*
 * Runs the live video chat call screen. It resets per-call state, lays out the camera capture, the
 * video area and the user lists, and manages a compact chat bar fed by a chat fragment.
 * resetForNewCall is the main path: it clears call flags, resets shared YouTube playback, switches
 * to landscape geometry, rebuilds the user list adapter and bottom bar, refreshes the titles, then
 * restarts the YouTube session. Video layout is redone by layoutVideos, which hides each view,
 * resizes it to the display and shows it again; scheduleVideoLayout reruns it after a delay. The
 * bottom bar state lives in bottomBarCollapsed, which only setBottomBarState2 changes.
 */
package com.ixlavio.global.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.ui.YoutubeSearchController;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.controls.BottomBarView;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.controls.ChatListController;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.ui.v4.components.ShareLayout;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.VideoTile;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.ArrayList;
import java.util.List;
import org.lucasr.twowayview.TwoWayView;

public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener,
		BitmapCallback, ResultCallback, OrientationManager.LandscapeListener,
		GLErrorListener {
	static final String TAG = OncamLiveChat.class.getSimpleName();
	private static final int RETRY_DELAY_MS = 200;
	private static final int MAX_RECONNECT_ATTEMPTS = 3;
	private static final int DELAY_SECONDS = 5;
	private TextView callDescriptionText;
	private RelativeLayout mainLayout2;
	private CustomTextDrawView textDrawView;
	private String callDescription2;
	private RelativeLayout rootLayout;
	private View avatarLayout;
	private ChatListController chatControls;
	private ChatBarFragment chatFragment;
	private boolean chatInitialized = false;
	private boolean connectedFlag = false;
	private boolean audioPlaybackFlag = false;
	private boolean previewFlag = false;
	private boolean cameraFlag = false;
	private boolean audioPlaybackReady = false;
	public BaseVideoCapture videoCapture = null;
	private int retryCount = 0;
	private boolean recording = false;
	private String oneToOneUploadId = "";
	private int callDuration = -1;
	private String callDescription = "";
	public ChatMessageList userDirectory = null;
	private BottomBarView bottomBarView = null;
	private YoutubeSearchController youtubeOverlay = null;
	private YoutubeManager youtubeManager;
	private List<Runnable> pendingRunnables = new ArrayList<>();
	private List<Integer> pendingUserIds = new ArrayList<>();
	/**
	 * Its size picks the comment layout's bottom margin in updateCommentLayoutMargin: fewer than
	 * five entries, exactly five, or more than five each give a different margin.
	 */
	private List<VideoTile> chatEntries = new ArrayList<>();
	private int messageIndex = 0;
	private Settings settings = null;
	private ChatController chatController = null;
	private boolean callActive = false;
	private boolean chatPaused = false;
	public boolean embeddedMode = false;
	public boolean followOverlayVisible = false;
	public CallControls callControls = null;
	private String callerId = "-1";
	private String groupId = null;
	public boolean isPublicCall = false;
	public boolean isGroupCall2 = false;
	public boolean chatOpen = false;
	public boolean isCallToSelected = false;
	private boolean callFlag = false;
	public boolean forcePortrait = false;
	public int windowWidth = 0;
	private int windowHeight = 0;
	private int videosAreaWidth = 0;
	private int videosAreaHeight = 0;
	public RelativeLayout mainLayout = null;
	private View backgroundView = null;
	private FrameLayout cameraFrame = null;
	private RelativeLayout videosLayout = null;
	public ShareLayout shareLayout = null;
	public RelativeLayout forwardCallLayout = null;
	// user lists
	private ListView topUserList = null;
	private TwoWayView bottomUserList = null;
	private RelativeLayout inactiveBar = null;
	// top bar
	private TextView subtitleText = null;
	private RelativeLayout bottomBar = null;
	/**
	 * Set to true on each ACTION_DOWN in the bottom bar, and set to false once the touch drags
	 * mainly vertically; touchStart holds the DOWN point used for that test.
	 */
	private boolean touchIsTap = true;
	private Point touchStart = null;
	private ListView bottomBarList = null;
	private TextView bottomBarUsername = null;
	private TextView bottomBarLastMessage = null;
	/**
	 * Starts true and is changed only in setBottomBarState2, so any change of bar state has to go
	 * through that method.
	 */
	private boolean bottomBarCollapsed = true;
	private boolean bottomBarPending = false;
	// controls and buttons
	public TakeSnapButton snapButton = null;
	public Button cancelRecordButton = null;
	public Button forwardButton = null;
	public Button inviteButton = null;
	public Button chatButton = null;
	public Button extraButton = null;
	private boolean youtubeEnabled = false;
	private boolean isModerator = false;

	/**
	 * Returns the screen to a fresh one-to-one state. The flags are cleared before the layout
	 * helpers run, because those helpers read isGroupCall2, callActive and the direct or host call
	 * checks.
	 */
	private void resetForNewCall() {
		Log.TRACE(TAG, "");
		callFlag = true;
		isPublicCall = false;
		isGroupCall2 = false;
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
		mainLayout2.setVisibility(View.GONE);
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
			userDirectory = new ChatMessageList(this, getHostUserId(),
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
		if (isGroupCall2) {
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
	 * Leaves the text unchanged when callDescription2 is null; setTitleText shows an empty string
	 * in that case instead.
	 */
	private void updateTitle() {
		final TextView titleView = callDescriptionText;
		if (callDescription2 != null) {
			titleView.setText(callDescription2);
		}
	}

	private void setTitleText(String text) {
		callDescription2 = text;
		final TextView titleView = callDescriptionText;
		if (callDescription2 != null) {
			titleView.setText(callDescription2);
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
			bottomBar.setBackgroundColor(0xd8000000);
			bottomBarUsername.setVisibility(View.VISIBLE);
			bottomBarLastMessage.setVisibility(View.VISIBLE);
		}
	}

	// toggles the bottom bar between its two states
	private void collapseBottomBar() {
		Log.TRACE(TAG, "");
		// The target is always the opposite of the current state, so setBottomBarState2 never
		// takes its early-return branch from here.
		boolean expand = !bottomBarCollapsed;
		setBottomBarState2(expand, false);
	}

	/**
	 * Returns early only when the state already matches and animate is false; animate true always
	 * reapplies. A non-animated collapse calls expandBottomBar, which re-enters with
	 * youtubeEnabled and animate true, so once the fragment is initialized the final state is
	 * youtubeEnabled and not the requested value.
	 */
	private void setBottomBarState2(boolean collapsed, boolean animate) {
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

				bgcolor = 0xd8000000;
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
			setBottomBarState2(youtubeEnabled, true);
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
			FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();
			params2.width = getSmallViewWidth();
			params2.height = getSmallViewHeight();
			params2.gravity = Gravity.BOTTOM | Gravity.RIGHT;

			getFullWidth();
			getFullHeight();
			ViewGroup.MarginLayoutParams params22 = (ViewGroup.MarginLayoutParams) avatarLayout.getLayoutParams();
			copyLayoutParams(params2, 0, params22);
			avatarLayout.setLayoutParams(params22);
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

	/**
	 * Passes every pub/sub payload to processYoutubePayload.
	 */
	class ChatMessageListener implements PubSubHelper.PayloadCallback {
		@Override
		public void onPayload(String payload) {
			processYoutubePayload(payload);
		}
	}

	class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Only a checked change is handled. The button is disabled at once so it cannot start
			// the flow a second time.
			if (checked) {
				button.setEnabled(false);
				if (R.id.forwardcall == button.getId()) {
					if (forwardCallLayout.getVisibility() != View.VISIBLE) {
						Log.INFO(TAG, "Forward call button clicked");
						showChatControls();

						// The "firstForwardCall" preference defaults to true, so the first forward
						// shows a dialog and later ones enable forwarding directly.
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

	private class FirstAudioFrameReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.TRACE(TAG, "onReceive action: " + intent.getAction());
			// Only this action sets firstAudioFrameArrived; any other action is just logged.
			if (intent.getAction().equals("first_audio_playback_frame_arrived")) {
				Log.DEBUG(TAG, "First audio playback frame arrived");
				firstAudioFrameArrived = true;
			}
		}
	}

}
