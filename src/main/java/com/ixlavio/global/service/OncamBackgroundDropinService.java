/*
 * On start, it checks the extras, registers the engine listener and the call-end receiver, creates
 * the one-to-one or guest connection, publishes the connection's pointer and goes foreground.
 * While it runs, a listener event does one of three things: it updates the held state (publishing
 * flag, user list, drop-in type, chatter flag) and re-posts the notification, it is forwarded as a
 * broadcast, or it ends the service through close. close records a reason before stopSelf, and
 * onDestroy reads that reason to choose how the connection is destroyed and which extra the final
 * broadcast carries. The connection field marks whether setup happened, so a repeated or rejected
 * start tears nothing down.
 */
package com.ixlavio.global.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.client.ClientDelegate;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;

/**
 * Holds a drop-in call, as guest, while the app is minimized (OncamLiveChat.startDropinService and
 * startGroupDropinService start it with the drop-in extras instead of the transparent activity).
 * It owns the native connection, whose handle the application publishes for the activity's
 * *ServicePointer calls, and an ongoing notification that opens OncamDropinTransparentActivity
 * with from_dropin_service. Engine events reach the activity as local "dropin_service_*"
 * broadcasts; the activity stops the service when it closes. A service that ends on its own
 * (host left, connection failed, host off) says why in the extras of "dropin_service_destroyed".
 */
public class OncamBackgroundDropinService extends Service {
	private static final String TAG = OncamBackgroundDropinService.class.getSimpleName();
	/**
	 * Also the PendingIntent request code, so each refresh replaces the same pending intent.
	 */
	private static final int NOTIFICATION_ID = 2008;
	private static final String CHANNEL_ID = "dropin_service";
	/** onConnectionFailed2/onConnectionDropped2 code for "host is off". */
	private static final int ERROR_HOST_OFF = 2;

	/**
	 * Non-null from a valid start until onDestroy. It blocks a second start and marks what
	 * onDestroy must undo.
	 */
	private ClientConnection connection;
	private Bundle dropinExtras;
	private String callId;
	private int hostUserId;
	/**
	 * 2008 means one-to-one. A room update can change it to 2011, after which every one-to-one
	 * branch takes the group path.
	 */
	private int dropinType;
	/**
	 * This field and the two below are set in listener callbacks and read when the notification
	 * intent is built.
	 */
	private volatile boolean publishing = false;
	private volatile boolean chatter = false;
	private volatile ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
	/** Extra naming why the service ends itself; null when the activity stopped it. */
	private volatile String closeReason;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start while a call is held keeps the current call and ignores the new intent's
		// extras.
		if (connection != null) {
			Log.DEBUG(TAG, "dropin already held: " + callId);
			return START_NOT_STICKY;
		}
		// A null intent or null extras gives an empty Bundle, so the checks below fail and the
		// service stops.
		dropinExtras = (intent != null && intent.getExtras() != null) ? intent.getExtras() : new Bundle();
		callId = dropinExtras.getString("private_call_id");
		hostUserId = dropinExtras.getInt("host_userId", -1);
		// A missing type defaults to one-to-one.
		dropinType = dropinExtras.getInt("dropin_type", 2008);
		if (callId == null || callId.equals("-1") || hostUserId < 0) {
			Log.ERROR(TAG, "invalid dropin extras, callId " + callId + ", host " + hostUserId);
			// Nothing is registered yet, so onDestroy skips teardown. It still cancels the
			// notification and sends dropin_service_destroyed without a reason extra.
			stopSelf();
			return START_NOT_STICKY;
		}
		Log.DEBUG(TAG, "holding dropin " + callId + " of host " + hostUserId + ", type " + dropinType);

		OncamApplication app = OncamApplication.getInstance();
		app.setIsInDropinService(true);
		// The listener and receiver are attached before the connection is created, so events
		// raised during creation reach them.
		ClientDelegate.getInstance().addListener(listener);
		CommonUtils.registerAppReceiver(this, callEndReceiver, new IntentFilter("livecall_end"));

		connection = new ClientConnection();
		if (isOneToOne()) {
			connection.createDropinOrPrivateOneToOne(this, callId, hostUserId);
		} else {
			OncamDropinTransparentActivity.sendAcceptCall(callId, hostUserId);
			// The guest joins under the signed-in user's id as text.
			connection.createGuest(this, callId, String.valueOf(app.getSession().getUserId()), hostUserId, false);
		}
		// Published after creation; onDestroy resets it to 0 once the connection is destroyed.
		app.setDropinServiceConnectionPointer(connection.getConnectionPointer(false));
		// updateNotification also calls startForeground.
		updateNotification();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.DEBUG(TAG, "onDestroy, reason " + closeReason);
		ClientDelegate.getInstance().removeListener(listener);
		// The receiver and the connection exist only after a valid start, so both are released
		// under this check.
		if (connection != null) {
			try {
				unregisterReceiver(callEndReceiver);
			} catch (IllegalArgumentException e) {
				// not registered
			}
			// The flag is true only when the activity stopped the service, and false when close
			// supplied a reason.
			connection.destroy(closeReason == null);
			OncamApplication.getInstance().setDropinServiceConnectionPointer(0);
			OncamApplication.getInstance().setIsInDropinService(false);
			connection = null;
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		Intent destroyed = new Intent("dropin_service_destroyed");
		if (closeReason != null) {
			// The reason itself is the extra key: close("dropin_service_closed_host_left") yields
			// the extra dropin_service_closed_host_left = true.
			destroyed.putExtra(closeReason, true);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(destroyed);
		super.onDestroy();
	}

	private boolean isOneToOne() {
		return dropinType == 2008;
	}

	private void close(String reason) {
		Log.DEBUG(TAG, "closing: " + reason);
		// Set before stopSelf so that onDestroy sees it.
		closeReason = reason;
		stopSelf();
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** What the notification opens: the drop-in screen, taking over this service's call and state. */
	private Intent buildActivityIntent() {
		Intent intent = new Intent(this, OncamDropinTransparentActivity.class);
		// dropin_type is put after the original extras so that a switch to group overrides the
		// starting type.
		intent.putExtras(dropinExtras);
		intent.putExtra("dropin_type", dropinType);
		intent.putExtra("from_dropin_service", true);
		// Carries the latest publishing flag and user list to the activity.
		intent.putExtra("dropin_service_is_publishing", publishing);
		intent.putParcelableArrayListExtra("dropin_service_new_userlist", userList);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Posts, or refreshes with the current state, the ongoing notification; it is the foreground
	 * notification, so the system keeps the service (and the call it holds) while the app is away.
	 */
	private void updateNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist only from Android O, and creating one again with the same id does not add
		// a second.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.oncam_application), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// FLAG_UPDATE_CURRENT swaps in the new extras on each refresh, so the notification opens
		// with the current state.
		PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID, buildActivityIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.logo_oncam_notification)
				.setContentTitle(getString(R.string.oncam_application))
				.setContentText(getString(R.string.noti_dropin_in_progress))
				.setOngoing(true)
				.setContentIntent(open);
		// Called on every refresh; reusing the same id replaces the posted notification.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/** The host ended this call. */
	private final BroadcastReceiver callEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only an end for this call's id closes the service.
			if (OncamDropinTransparentActivity.isEndCallForCallId(callId, intent)) {
				close("dropin_service_closed_host_left");
			}
		}
	};

	private final ClientDelegate.ClientListener listener = new ClientDelegate.ClientListener() {
		@Override
		public void onConnectionEstablished2(boolean isReconnection) {
			// The first connect sends nothing; only reconnections are reported.
			if (isReconnection) {
				broadcast(new Intent("dropin_service_conn_restored"));
			}
		}

		@Override
		public void onConnectionDropped2(int code, String reason) {
			// Host off ends a one-to-one drop-in but only informs the activity in a group. Any
			// other code is reported as a dropped connection.
			if (code == ERROR_HOST_OFF) {
				if (isOneToOne()) {
					close("dropin_service_closed_host_is_off");
				} else {
					broadcast(new Intent("dropin_service_host_is_off"));
				}
			} else {
				broadcast(new Intent("dropin_service_conn_dropped"));
			}
		}

		@Override
		public void onConnectionFailed2(int code, String reason) {
			// Any failure ends the service. Code 2 picks the host-off reason, and every other code
			// picks the connection-failed one.
			close(code == ERROR_HOST_OFF ? "dropin_service_closed_host_is_off" : "dropin_service_closed_connection_failed");
		}

		@Override
		public void onConnectionRestored2() {
			broadcast(new Intent("dropin_service_conn_restored"));
		}

		@Override
		public void onPublishingStarted2() {
			// The flag changes before updateNotification so that the refreshed intent carries it.
			publishing = true;
			updateNotification();
			broadcast(new Intent("dropin_service_publishing_started"));
		}

		@Override
		public void onPublishingStopped2() {
			publishing = false;
			updateNotification();
			broadcast(new Intent("dropin_service_publishing_stopped"));
		}

		@Override
		public void onHostEntered2() {
			broadcast(new Intent("dropin_service_host_entered"));
		}

		@Override
		public void onHostLeft2() {
			// In one-to-one, the other user leaving ends the call; in a group, the activity is
			// told.
			if (isOneToOne()) {
				close("dropin_service_closed_other_user_disconnected");
			} else {
				broadcast(new Intent("dropin_service_host_disconnected"));
			}
		}

		@Override
		public void onRoomInfoUpdated2(RoomInfo roomInfo) {
			if (roomInfo == null) {
				return;
			}
			// Runs once: after dropinType becomes 2011, isOneToOne is false for all later events.
			if (isOneToOne() && !roomInfo.isOneToOne) {
				dropinType = 2011;
				broadcast(new Intent("dropin_service_switched_to_group"));
			}
			// Replaced by a fresh copy and not modified in place; a null list becomes empty.
			userList = roomInfo.userlist != null ? new ArrayList<UserInfo>(roomInfo.userlist) : new ArrayList<UserInfo>();
			updateNotification();
			broadcast(new Intent("dropin_service_userlist_updated").putParcelableArrayListExtra("dropin_service_new_userlist", userList));
		}

		@Override
		public void onStreamAdapted2(boolean forceKeyFrame, float fps, int videoBitrate, int audioBitrate, float packetLoss) {
			broadcast(new Intent("dropin_service_fps_adapted").putExtra("dropin_service_new_fps", fps));
		}

		/** The own user is a chatter while the layout has a tile for them. */
		@Override
		public void onIncomingLmmdNv2(ArrayList<LMMD> lmmdNv) {
			// Example: tiles for uids 5 and 9 with self 9 give true.
			int self = OncamApplication.getInstance().getSession().getUserId();
			boolean isChatter = false;
			if (lmmdNv != null) {
				for (LMMD lmmd : lmmdNv) {
					isChatter |= lmmd.uid == self;
				}
			}
			// Broadcast only on a change, as a package-scoped system broadcast rather than a local
			// one.
			if (isChatter != chatter) {
				chatter = isChatter;
				sendBroadcast(new Intent("dropin_service_chatter").setPackage(getPackageName()).putExtra("isChatter", isChatter));
			}
		}

		// Not used by the drop-in screen.
		@Override public void onPlaybackStarted2() {}
		@Override public void onPlaybackStopped2() {}
		@Override public void onVideoInputPaused2() {}
		@Override public void onVideoInputResumed2() {}
		@Override public void onAudioInputPaused2() {}
		@Override public void onAudioInputResumed2() {}
		@Override public void onIncomingUserPause2(String username) {}
		@Override public void onIncomingUserUnpause2(String username) {}
		@Override public void onIncomingInvite2() {}
		@Override public void onIncomingKick2() {}
		@Override public void onRecordingStarted2() {}
		@Override public void onRecordingStopped2() {}
		@Override public void onRecordingCancelled2() {}
		@Override public void onIncomingLmmd2(int videoWidth, int videoHeight, int pointOffsetX, int pointOffsetY, int pointWidth, int pointHeight) {}
		@Override public void onMakeRoomPublicResult(int answer) {}
		@Override public void onUpdateRoomResult(int answer) {}
		@Override public void onSetRoomTitleResult(int answer) {}
		@Override public void onMakeVisibleResult(int answer) {}
		@Override public void onUserInviteResult(int answer, UserInfo userInfo) {}
		@Override public void onUserKickResult(int answer, UserInfo userInfo) {}
		@Override public void onStartRecordingResult(int answer) {}
		@Override public void onStopRecordingResult(int answer) {}
		@Override public void onCancelRecordingResult(int answer) {}
		@Override public void onMetaDataReceived() {}
	};
}
