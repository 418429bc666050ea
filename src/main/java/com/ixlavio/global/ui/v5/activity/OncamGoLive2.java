/*
 * Hosts a live video call screen. Outside application mode, onPostCreate builds a videos layout
 * inside go_live_layout and puts a hidden YouTube container in it. It then creates the call
 * controller, camera manager, tile manager and YouTube manager, and registers receivers for
 * call-end, share-to-join and start-call broadcasts. onResume and onPause start and stop the
 * current camera manager instance. onTilesChanged compares each new tile list with the user ids
 * kept from the previous call to remove and create video tiles. On destroy outside application
 * mode, the controller tears the call down, and its completion callback releases everything on the
 * main thread, including the static instance that getInstance returns.
 */
package com.ixlavio.global.ui.v5.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamClientBridge;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.v5.YoutubeManager;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.components.TileState;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.VideoTile;
import com.ixlavio.global.video.v5.OncamCameraManager;
import com.ixlavio.global.video.v5.OncamVideoTileManager;
import com.ixlavio.global.base.NoTitleXmppActivity;
import com.ixlavio.global.base.StringRecord;
import com.ixlavio.global.base.XmppManager;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.voiceengine.WebRtcAudioRecord;

public class OncamGoLive2 extends NoTitleXmppActivity {

	private final static String TAG = OncamGoLive2.class.getSimpleName();

	/**
	 * Most recently created activity, set in onCreate. It is cleared in onDestroy (application
	 * mode, only if it still points to this activity) or by releaseResources after shutdown.
	 */
	private static OncamGoLive2 instance = null;

	private CallManager controller = null;

	private OncamVideoTileManager videoTileManager = null;

	private OncamCameraManager cameraManager = null;

	private YoutubeManager youtubeManager;

	protected int screenWidth = 0;
	protected int youtubeHeight = 0;
	/**
	 * Copied from the controller in initYoutube; isOneToOne reads the controller, not this field.
	 */
	protected boolean oneToOne = true;

	/**
	 * Guards shutdown so that repeated calls request the call teardown only once.
	 */
	private boolean destroyRequested = false;

	private TileState tileState = new TileState();

	private StartCallXmppReceiver startCallReceiver = new StartCallXmppReceiver();
	private CallBroadcastReceiver callReceiver = new CallBroadcastReceiver();

	/**
	 * User ids of the tiles from the previous onTilesChanged call; the next call diffs against it
	 * and then replaces its contents.
	 */
	private List<Integer> tileUserIds = new ArrayList<Integer>();

	private RelativeLayout videosLayout; // base layout
	private RelativeLayout goLiveLayout;
	private RelativeLayout youtubeLayout;

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		instance = this;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		goLiveLayout = (RelativeLayout) findViewById(R.id.go_live_layout);

		// The view tree is built here, before initManagers, because the tile manager is
		// constructed with videosLayout. In application mode videosLayout is whatever
		// setVideosLayout stored earlier.
		if (!OncamClientBridge.isApplicationMode()) {
			videosLayout = new RelativeLayout(this);
			videosLayout.setId(R.id.videos);
			// Index 0 puts this layout first in drawing order, beneath the other children of
			// go_live_layout; the YouTube container is likewise placed beneath later children of
			// videosLayout.
			goLiveLayout.addView(videosLayout, 0);

			// youtube layout
			youtubeLayout = new RelativeLayout(this);
			youtubeLayout.setId(R.id.youtube_layout);
			youtubeLayout.setVisibility(View.GONE);
			videosLayout.addView(youtubeLayout, 0); // base view
		}

		// Managers are created before the receivers are registered, because both receivers read
		// controller when a broadcast arrives.
		initManagers();

		// receivers
		registerAppReceiver(callReceiver, new IntentFilter(
				"livecall_end"));//with private call id
		// The same callReceiver instance is registered for two actions and tells them apart by the
		// intent action in onReceive.
		registerAppReceiver(callReceiver, new IntentFilter(
				"share_to_join_call"));
		registerAppReceiver(startCallReceiver, new IntentFilter(
				"StartCallXmpp"));

	}

	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists from API 33; with it, or before it with this app's signature
		// permission, only broadcasts sent from this app are delivered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, CommonUtils.APP_BROADCAST_PERMISSION, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The camera restarts only when a controller exists and reports the mic as on. Any
			// exception is printed and kept from propagating out of onResume.
			if (getController() != null) {
				if (OncamCameraManager.getCurrentInstance() != null) {
					if (getController().isMicOn()) {
						OncamCameraManager.getCurrentInstance().startCamera();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (OncamCameraManager.getCurrentInstance() != null)
				OncamCameraManager.getCurrentInstance().stopCamera();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Receivers are unregistered before super.onDestroy. releaseResources later unregisters
		// them again, and the exception this raises stays inside unregisterReceivers' try blocks,
		// where it is only printed.
		unregisterReceivers();
		super.onDestroy();
		WebRtcAudioRecord.unregisterMuteBroadcastReceiver();
		if (!OncamClientBridge.isApplicationMode()) {
			shutdown();
		} else if (instance == this) {
			instance = null;
		}
	}

	public final void setVideosLayout(RelativeLayout videosLayout) {
		this.videosLayout = videosLayout;
	}

	// ===============================================================
	// / INTERNAL METHODS
	// ===============================================================

	private void initManagers() {

		// Controller comes first because initYoutube calls isOneToOne, which reads it.
		controller = new CallManager(this);
		cameraManager = new OncamCameraManager(getApplicationContext());

		videoTileManager = new OncamVideoTileManager(getApplicationContext(),
				videosLayout);

		initYoutube();

	}

	private void initYoutube() {
		Log.TRACE(TAG, "");
		// Builds the manager once; later calls keep the existing one.
		if (youtubeManager == null) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// YouTube view size is the full display width in pixels by the height UiUtils derives
			// from dimen_170dp.
			screenWidth = displaymetrics.widthPixels;
			youtubeHeight = UiUtils.dpToPx(OncamApplication.getContext(),
					R.dimen.dimen_170dp);

			youtubeManager = new YoutubeManager(this,
					"YOUR_YOUTUBE_API_KEY", R.id.youtube_layout,
					screenWidth, youtubeHeight);
			// Registers the current session id, as a string, with the YouTube manager.
			youtubeManager.addSession(String.valueOf(OncamApplication
					.getInstance().getSession().getId()));

			// Copies the controller's one-to-one flag into oneToOne, then picks ONETOONE or
			// GROUPSINGLE from the same flag.
			setOneToOne(isOneToOne());

			if (isOneToOne()) {
				youtubeManager.setMode(YoutubeManager.PeerMode.ONETOONE);
			} else {
				youtubeManager.setMode(YoutubeManager.PeerMode.GROUPSINGLE);
			}
		}

	}

	public void setOneToOne(boolean val) {
		oneToOne = val;
	}

	public boolean isOneToOne() {
		// Reads the controller directly, so it only works after initManagers and before
		// releaseResources.
		return controller.isOneToOne();
	}

	public void onIntent(Intent intent) {
	}

	public void onCallStart() {
	}

	public void onCallStop() {

	}

	public void onVideoStart() {

	}

	public void onVideoStop() {

	}

	public String getCallType() {
		return "NA";

	}

	public void onCallResume() {

	}

	public void onCallPause() {

	}

	public YoutubeManager getYoutubeManager() {
		return youtubeManager;
	}

	public TileState getTileState() {
		return tileState;
	}

	public CallManager getController() {
		return controller;
	}

	public OncamCameraManager getCameraManager() {
		return cameraManager;
	}

	public OncamVideoTileManager getVideoTileManager() {
		return videoTileManager;
	}

	public void onLayoutReady() {

	}

	/**
	 * Same host-mode test as isOwner but without a null check, so it needs controller to be set.
	 */
	public boolean isChatter() {
		return controller.isHostMode();
	}

	public boolean isOwner() { return controller != null && controller.isHostMode(); } // the session user hosts the call (OncamGoLive overrides)

	public void onUserJoin() {

	}

	public void notifyCallJoin() {
		// Sent only outside application mode and only when the XMPP manager and its call listener
		// exist. The record carries the private call id as extra and the host user id in the
		// priority field.
		if (!OncamClientBridge.isApplicationMode()) {
			if (XmppManager.getInstance() != null
					&& XmppManager.getInstance().getCallListener() != null) {

				StringRecord notification = new StringRecord();
				notification.setLabel(controller.getHostUserName()); // username
																		// as
																		// label
				notification.setExtra(controller.getPrivateCallId());
				notification.setPriority(controller.getHostUserId());
				XmppManager.getInstance().getCallListener()
						.onCallJoined(notification);
			}
		}

	}

	public void onUserLeave() {

	}

	public void onStatusChanged(String activityId, String status) {

	}

	public void onRoomInfo(RoomInfo roomInfo) {

	}

	public void onTilesChanged(final List<VideoTile> newTiles) {

		// Tiles without user info are skipped here and below, so they neither keep nor create a
		// tile.
		final List<Integer> newTilesUserId = new ArrayList<Integer>();

		if (!newTiles.isEmpty()) {
			for (VideoTile videoTile : newTiles) {
				if (videoTile.getUserInfo() != null)
					newTilesUserId.add(videoTile.getUserInfo().getUserId());
			}
		}

		UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: count(New) : "
				+ newTilesUserId.size());
		UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: oldTiles   : "
				+ tileUserIds);
		UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: newTiles   : "
				+ newTilesUserId);

		// Working On: onTilesChanged 1.- Calculate differences 2.- Remove tiles
		// from TileManager
		final List<Integer> removeTileList = new ArrayList<Integer>(tileUserIds);

		for (Integer newId : newTilesUserId) {
			// remove receives an Integer, so this is remove(Object): it deletes the first equal
			// id, not an index, and other copies of a duplicated old id remain.
			removeTileList.remove(newId);
		}

		// if app owner is not chatter and this tile does not contain
		// CurrentUser native tile must be removed.
		if (!isChatter() && !newTilesUserId.contains(CommonUtils.getCurrentUserIdInt())) {
			
			UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: tile removed for " + CommonUtils.getCurrentUserIdInt());
			UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: native tile removed because app owner is not chatter");
			
			// Continuing the example, a non-host whose own id 3 is missing from the new tiles ends
			// with [5, 3] to remove.
			removeTileList.add(CommonUtils.getCurrentUserIdInt());
		}

		// remove tiles if those are removed from layout
		for (Integer tileId : removeTileList) {
			videoTileManager.removeVideoTiles(tileId);
		}

		// Working On: onTilesChanged 3.- Create tile for the new video stream
		// on the parent

		if (!(newTilesUserId.contains(CommonUtils.getCurrentUserIdInt())
				&& !tileUserIds.contains(CommonUtils.getCurrentUserIdInt()) && OncamCameraManager
					.getCurrentInstance().getSurfaceTexture() == null)) {
			// This branch runs unless the current user has just entered the tile list and the
			// camera has no surface texture yet; in that one case doExtraAdjustment takes the list
			// instead. The camera instance is queried only when the first two conditions hold.
			// createVideoTile is called for every new tile with user info, including tiles that
			// already existed.
			for (VideoTile videoTile : newTiles) {
				if (videoTile.getUserInfo() != null) {
					videoTileManager.createVideoTile(videoTile.getUserInfo());
				}
			}
		} else {
			videoTileManager.doExtraAdjustment(newTiles);
		}

		UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: remove  : "
				+ removeTileList);
		UiUtils.logLn("PG: NEW_SCHEME: OncamGolive: onTilesChanged: newTiles: "
				+ newTilesUserId);

		// Contents are replaced in place, not the list object, so tileUserIds stays the baseline
		// for the next diff.
		tileUserIds.clear();
		tileUserIds.addAll(newTilesUserId);
	}

	public static OncamGoLive2 getInstance() {
		return instance;
	}

	public void onCameraEvent(int cameraState) {
		// Only states 13, 14 and 15 reach the camera manager; any other value is ignored.
		switch (cameraState) {
		case 13:
			cameraManager.startCapture();
			break;
		case 14:
			cameraManager.publishingStarted();

			break;
		case 15:
			cameraManager.publishingStopped();
			break;
		}
	}

	private void releaseResources() {

		unregisterReceivers();

		if (controller != null) {
			controller.release();
		}

		if (cameraManager != null) {
			cameraManager.stopCamera();
			cameraManager.release();

		}
		// All three references and the static instance are dropped, so getInstance, getController,
		// getCameraManager and getVideoTileManager return null afterwards.
		controller = null;

		cameraManager = null;
		videoTileManager = null;
		instance = null;

	}

	/**
	 * teardown routine the application
	 */
	private final void shutdown() {
		// With no controller, nothing is released and the instance stays set.
		if (!destroyRequested) {
			destroyRequested = true;
			if (controller != null) {
				controller.destroyAndReleaseCall(new Runnable() {

					@Override
					public void run() {

						// The callback's thread is not fixed by this code, so the release is
						// posted to the main looper and runs on the main thread.
						Handler mainHandler = new Handler(
								Looper.getMainLooper());

						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {

								releaseResources();
							}
						};
						mainHandler.post(myRunnable);
					}
				});
			}
		}
	}// shutdown


	public void unregisterReceivers() {
		try {
			UiUtils.logLn("PG: SDK: OncamCall: unregisterReceiver: 0");
			// Each unregister has its own try, so failing to remove one receiver does not stop
			// removal of the other.
			unregisterReceiver(callReceiver);
			UiUtils.logLn("PG: SDK: OncamCall: unregisterReceiver: 1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(startCallReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Oncam Call Receiver
	private class CallBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			UiUtils.logLn("PG: SDK: OncamCallManager: CallBroadCastReciever: onReceive: 0");
			String action = intent.getAction();

			// Acts only when the broadcast's private call id equals this call's. In application
			// mode a new call starts; otherwise the XMPP call listener gets onCallEnded with the
			// same fields notifyCallJoin sends.
			if (action.equalsIgnoreCase("livecall_end")) {
				String privateCallId = intent
						.getStringExtra("private_call_id");
				if (privateCallId != null
						&& privateCallId.equals(controller.getPrivateCallId())) {
					if (OncamClientBridge.isApplicationMode()) {
						controller.startNewCall(null);
					} else {
						if (XmppManager.getInstance() != null
								&& XmppManager.getInstance().getCallListener() != null) {

							StringRecord notification = new StringRecord();
							notification.setLabel(controller.getHostUserName()); // username
																					// as
																					// label
							notification.setExtra(controller.getPrivateCallId());
							notification
									.setPriority(controller.getHostUserId());
							XmppManager.getInstance().getCallListener()
									.onCallEnded(notification);
						}
					}

				}
			} else if (action
					.equalsIgnoreCase("share_to_join_call")) {
				String parentUserIdStr = intent.getStringExtra("userid");
				String parentUserName = intent.getStringExtra("username");
				String parentCallId = intent.getStringExtra("callid");
				// Only a host joins the shared call. A missing or non-numeric userid makes
				// parseInt throw, which is printed and skips the join.
				if (isChatter()) {
					try {
						int parentUserId = Integer.parseInt(parentUserIdStr);
						controller.joinCall(parentUserId, parentUserName,
								parentCallId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

		}

	}

	private class StartCallXmppReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			UiUtils.logLn("PG: NO_INCOMING: StartCallXmppResponseReceiver: onReceive: ");
			// Applies only to a host while a controller exists.
			if (controller != null) {
				if (controller.isHostMode()) {
					// apply the current audio mute state to the mic
					if (controller.isAudioMuted()) {
						CommonUtils.setMicMuteState(
								OncamApplication.getContext(), true);
					} else {
						CommonUtils.setMicMuteState(
								OncamApplication.getContext(), false);
					}
					try {
						// Video transmission starts only if the controller has a connection;
						// failures are printed and swallowed.
						if (controller.connection != null) {
							controller.connection
									.startTransmitVideo();

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

}
