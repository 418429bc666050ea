/*
 * The layout is stacked in one FrameLayout built in code. The four page views are created once,
 * kept for the activity's life, and handed to the pager by an adapter that reuses those same
 * instances. Two pieces of state decide what shows: playbackMode and the current page. Together
 * they control the floating button and the swipe lock. selfieFile carries a picture from
 * openCameraMode through onActivityResult and the share popup into shareSelfie, and it survives
 * recreation through the saved state. Receivers and view hooks are paired: created and destroyed
 * in onCreate and onDestroy, resumed and paused in onResume and onPause.
 */
package com.ixlavio.global.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.ui.YoutubeVideoList;
import com.ixlavio.global.network.WSFileManager;
import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.components.SharePopupView;
import com.ixlavio.global.ui.v4.view.ContactListView;
import com.ixlavio.global.ui.v4.view.ExploreView;
import com.ixlavio.global.ui.v4.view.OncamCallsView;
import com.ixlavio.global.ui.v4.view.ProfileView;
import com.ixlavio.global.ui.v4.view.SharePreviewPlayerView;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UploadResponse;
import com.ixlavio.global.util.xmpp.CommandQueueManager;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The v4 home screen: the calls, explore, contacts and profile tab views in a ViewPager with a
 * title strip, a floating "go live" button, and the share preview player the calls view plays
 * received media in. While the explore page shows, the action bar carries the explore view's own
 * tabs (live now, leaderboard). During playback and while the calls view's plus menu is open the
 * pager does not swipe. Camera mode 2 takes a selfie with the front camera and shares it to the
 * contacts and groups picked in the share popup.
 */
public class OncamMainActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamMainActivity.class.getSimpleName();

	/**
	 * Page indices must match the order of the pages array and of PAGE_TITLES.
	 */
	public static final int PAGE_CALLS = 0;
	public static final int PAGE_EXPLORE = 1;
	public static final int PAGE_CONTACTS = 2;
	public static final int PAGE_PROFILE = 3;

	/**
	 * Request codes are told apart in onActivityResult. The profile and crop codes are checked
	 * first there, so these two must differ from them.
	 */
	private static final int REQUEST_YOUTUBE_SEARCH = 603;
	private static final int REQUEST_SELFIE = 604;
	private static final int[] PAGE_TITLES = {R.string.v4x_tab_calls, R.string.v4x_tab_explore, R.string.v4x_tab_contacts, R.string.v4x_tab_profile};

	/** A ViewPager whose swiping can be switched off. */
	public static class LockableViewPager extends ViewPager {
		private boolean locked = false;

		public LockableViewPager(Context context) {
			super(context);
		}

		public LockableViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void lockSwipe() {
			locked = true;
		}

		public void unlockSwipe() {
			locked = false;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// While locked, returns false without calling super, so the pager neither steals
			// touches from its children nor drags. The children still receive their touches.
			return !locked && super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return !locked && super.onTouchEvent(ev);
		}
	}

	/**
	 * Its swipe lock is switched by onPlusMenuOpening and onPlusMenuClosing.
	 */
	public LockableViewPager viewPager;

	private OncamCallsView callsView;
	private ExploreView exploreView;
	private ContactListView contactListView;
	private ProfileView profileView;
	private View[] pages;

	private ImageButton floatingButton;
	private SharePreviewPlayerView sharePreviewPlayer;
	private SharePopupView selfieSharePopup;
	private File selfieFile;
	/**
	 * Holds -1 until setDeviceOrientation is called.
	 */
	private int deviceOrientation = -1;
	/**
	 * True between enterPlaybackMode and exitPlaybackMode. While true, the floating button stays
	 * hidden and closing the plus menu leaves the pager locked.
	 */
	private boolean playbackMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera app may run while this activity is destroyed. Restoring the saved path lets
		// onActivityResult still find the picture.
		if (savedInstanceState != null && savedInstanceState.getString("selfieFile") != null) {
			selfieFile = new File(savedInstanceState.getString("selfieFile"));
		}
		// Children are stacked in the order they are added: pager at the bottom, then player,
		// share popup, and the floating button on top.
		FrameLayout root = new FrameLayout(this);
		// The calls view's plus menu grows to this layout's height.
		root.setId(R.id.popupLayout);

		viewPager = new LockableViewPager(this);
		viewPager.setId(R.id.v4x_main_pager);
		// The tab strip is added as a decor child of the pager. TOP gravity places it above the
		// page content.
		PagerTabStrip titleStrip = new PagerTabStrip(this);
		ViewPager.LayoutParams stripParams = new ViewPager.LayoutParams();
		stripParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		stripParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		stripParams.gravity = Gravity.TOP;
		viewPager.addView(titleStrip, stripParams);
		root.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		sharePreviewPlayer = new SharePreviewPlayerView(this);
		sharePreviewPlayer.setVisibility(View.GONE);
		root.addView(sharePreviewPlayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		selfieSharePopup = new SharePopupView(this);
		selfieSharePopup.setBackgroundColor(0xEEFFFFFF);
		// INVISIBLE, unlike GONE, keeps the popup measured and laid out while hidden.
		// onBackPressed tests for VISIBLE to decide whether it is open.
		selfieSharePopup.setVisibility(View.INVISIBLE);
		root.addView(selfieSharePopup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		floatingButton = new ImageButton(this);
		floatingButton.setImageResource(R.drawable.ic_add);
		floatingButton.setContentDescription(getString(R.string.v4x_go_live));
		int margin = (int) (16 * getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
		fabParams.setMargins(margin, margin, margin, margin);
		root.addView(floatingButton, fabParams);
		floatingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes live in a public call.
				OncamLiveChat.startPublicCall(OncamMainActivity.this, null, null);
			}
		});

		setContentView(root);

		callsView = new OncamCallsView(this);
		exploreView = new ExploreView(this);
		contactListView = new ContactListView(this);
		profileView = new ProfileView(this);
		pages = new View[]{callsView, exploreView, contactListView, profileView};

		// With four pages, a limit of four keeps every page attached at once. The adapter's reused
		// instances are therefore added to the pager only once.
		viewPager.setOffscreenPageLimit(pages.length);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page view is also its own key object, so identity comparison is enough.
				return view == object;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(PAGE_TITLES[position]);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same instance is added each time. A view that still had a parent would make
				// addView throw, which is why destroyItem removes it.
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showExploreTabs(position == PAGE_EXPLORE);
				if (position == PAGE_EXPLORE) exploreView.onResumeHook();
				// The floating button shows only on the calls page and outside playback. The
				// contacts list reloads every time its page is selected.
				floatingButton.setVisibility(position == PAGE_CALLS && !playbackMode ? View.VISIBLE : View.GONE);
				if (position == PAGE_CONTACTS) contactListView.refresh();
			}
		});

		selfieSharePopup.initialize();
		selfieSharePopup.shareActionListener = new SharePopupView.ShareActionListener() {
			@Override
			public void onShareAction(int action, List<SharePopupView.ShareRecipient> recipients) {
				// The popup is dismissed for every action. Sharing also needs a non-close action,
				// a selfie file that is still set, and a recipient list.
				selfieSharePopup.dismiss();
				if (action != SharePopupView.ACTION_CLOSE && selfieFile != null && recipients != null) {
					shareSelfie(action, selfieFile, recipients);
				}
			}
		};
		selfieSharePopup.bindListeners();

		// Both receivers registered here are unregistered in onDestroy.
		callsView.registerCallHistoryReceiver();
		registerReceiver(xmppConnectedReceiver, new IntentFilter("xmppConnectedSuccess"));
		CommandQueueManager.getInstance(OncamApplication.getContext()).enqueueCommand(CommandQueueManager.CAUSE_MAIN_ACTIVITY);
	}

	/** Once connected, the calls list and the explore lists are asked for from the server. */
	private final BroadcastReceiver xmppConnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			callsView.refreshDelayed();
			exploreView.onResumeHook();
		}
	};

	/** The explore view's two lists are switched with action bar tabs it listens to. */
	private void showExploreTabs(boolean show) {
		ActionBar actionBar = getSupportActionBar();
		// Checking the current mode stops a repeated selection of the explore page from adding the
		// two tabs again. Leaving the page removes every action bar tab.
		if (show && actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.addTab(actionBar.newTab().setText(R.string.v4_live_now_caption).setTabListener(exploreView));
			actionBar.addTab(actionBar.newTab().setText(R.string.v4_leaderboard_caption).setTabListener(exploreView));
		} else if (!show && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the application reports its null state, the screen closes before any view is
		// touched.
		if (OncamApplication.getInstance().isAppNullState()) {
			finish();
			return;
		}
		callsView.onResumeView();
		// The explore receivers registered here are unregistered in onPause.
		exploreView.registerReceivers();
		exploreView.onResumeHook();
		profileView.onResume();
	}

	@Override
	public void onPause() {
		callsView.onPauseView();
		exploreView.unregisterReceivers();
		profileView.dismissMuteDialogs();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the absolute path is stored, under the same key onCreate reads.
		if (selfieFile != null) outState.putString("selfieFile", selfieFile.getAbsolutePath());
	}

	@Override
	protected void onDestroy() {
		callsView.unregisterCallHistoryReceiver();
		unregisterReceiver(xmppConnectedReceiver);
		profileView.stopMuteControls();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is handled in this order: share popup, then plus menu, then the current page, then
		// the default, which finishes the activity.
		if (selfieSharePopup.getVisibility() == View.VISIBLE) {
			selfieSharePopup.dismiss();
			return;
		}
		if (callsView.isPlusMenuVisible()) {
			callsView.hidePlusMenu();
			return;
		}
		// Each page is cast to BaseView. A page returns true when it has consumed Back itself.
		if (((com.ixlavio.global.ui.v4.base.BaseView) pages[viewPager.getCurrentItem()]).onBackPressed()) return;
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Image capture, pick and crop results belong to the profile page and are forwarded to it.
		if (requestCode == ProfileView.REQUEST_CAPTURE_IMAGE || requestCode == ProfileView.REQUEST_PICK_IMAGE) {
			profileView.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == Crop.REQUEST_CROP) {
			profileView.onCropResult(resultCode, data);
		} else if (requestCode == REQUEST_YOUTUBE_SEARCH && resultCode == RESULT_OK && data != null) {
			// Watch the picked video with friends in a public call.
			OncamLiveChat.startPublicCall(this, data.getStringExtra(YoutubeVideoList.SELECTED_VIDEO_KEY),
					data.getStringExtra(YoutubeVideoList.SELECTED_VIDEO_TITLE_KEY));
		} else if (requestCode == REQUEST_SELFIE) {
			// The file is checked with exists because a camera app can report OK without writing
			// it. Any other outcome clears selfieFile, so an old path is never shared.
			if (resultCode == RESULT_OK && selfieFile != null && selfieFile.exists()) {
				selfieSharePopup.resetSelection();
				selfieSharePopup.setVisibility(View.VISIBLE);
				// The popup was added below the floating button, so it is brought to the front to
				// cover it.
				selfieSharePopup.bringToFront();
			} else {
				selfieFile = null;
			}
		}
	}

	public SharePreviewPlayerView getSharePreviewPlayer() {
		return sharePreviewPlayer;
	}

	public void showFloatingButton() {
		// Only ever shows the button; hideFloatingButton hides it whatever the page or mode.
		if (!playbackMode && viewPager.getCurrentItem() == PAGE_CALLS) floatingButton.setVisibility(View.VISIBLE);
	}

	public void hideFloatingButton() {
		floatingButton.setVisibility(View.GONE);
	}

	/** Media playback takes the whole screen: no tabs, no floating button. */
	public void enterPlaybackMode() {
		playbackMode = true;
		getSupportActionBar().hide();
		hideFloatingButton();
	}

	public void exitPlaybackMode() {
		playbackMode = false;
		// Only the action bar comes back here. The floating button returns on the next
		// showFloatingButton call or page change.
		getSupportActionBar().show();
	}

	public void onPlusMenuOpening() {
		viewPager.lockSwipe();
	}

	public void onPlusMenuClosing() {
		// During playback the pager stays locked even after the menu closes.
		if (!playbackMode) viewPager.unlockSwipe();
	}

	public void setDeviceOrientation(int deviceOrientation) {
		this.deviceOrientation = deviceOrientation;
	}

	/** Joins a live call of any type; a paid public call is first checked with the server. */
	public void startPpvCall(int hostUserId, String callId, String hostUserName, String message, String callType,
			String hostFullName, String groupId) {
		// startCallOfType takes the arguments in its own order: host id, user name, full name,
		// message, call id, type, group.
		OncamLiveChat.startCallOfType(this, hostUserId, hostUserName, hostFullName, message, callId, callType, groupId);
	}

	/** Mode 2 takes a selfie with the front camera, to be shared from the share popup. */
	public void openCameraMode(int mode) {
		Log.DEBUG(TAG, "openCameraMode(" + mode + ")");
		// Returns null when external storage is not available; the cache directory is used
		// instead.
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) dir = getCacheDir();
		// The millisecond timestamp gives each capture its own file name.
		selfieFile = new File(dir, "selfie_" + System.currentTimeMillis() + ".jpg");
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT asks the camera app to write the full-size image to this file instead of
		// returning a thumbnail.
		capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(selfieFile));
		if (mode == 2) capture.putExtra("android.intent.extras.CAMERA_FACING", 1);
		try {
			startActivityForResult(capture, REQUEST_SELFIE);
		} catch (Exception e) {
			Log.ERROR(TAG, "no camera app", e);
			selfieFile = null;
		}
	}

	/** Uploads the picture, then sends it to the users in one message and to each group alone. */
	private void shareSelfie(final int msgType, final File file, final List<SharePopupView.ShareRecipient> recipients) {
		// The upload runs off the UI thread in doInBackground. The XMPP messages are sent on the
		// UI thread in onPostExecute.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... args) {
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("file", file);
					params.put("filename", UUID.randomUUID().toString());
					String response = new WSFileManager().uploadFileSync(HTTPServiceAPI.URL + HTTPServiceAPI.UPLOAD_FILE, params);
					UploadResponse uploadResponse = new UploadResponse();
					uploadResponse.parse(response);
					// Gives the uploaded file's URL. Any exception during upload or parsing gives
					// null instead.
					return uploadResponse.getFileUrl();
				} catch (Exception e) {
					Log.ERROR(TAG, "selfie upload failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String url) {
				if (url == null) {
					Toast.makeText(OncamMainActivity.this, R.string.v4x_share_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				List<String> jids = new ArrayList<String>();
				for (SharePopupView.ShareRecipient r : recipients) {
					// All users go into one list and get a single message of the chosen type. Each
					// group gets its own message of type 10004 with a one-element list. Example:
					// two users and one group lead to two messages.
					if (r.recipientType == SharePopupView.RecipientType.User) {
						jids.add(r.recipientId);
					} else {
						List<String> room = new ArrayList<String>();
						room.add(r.recipientId);
						OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(10004, room, "image", url);
					}
				}
				if (!jids.isEmpty()) {
					OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(msgType, jids, "image", url);
				}
			}
		}.execute();
	}
}
