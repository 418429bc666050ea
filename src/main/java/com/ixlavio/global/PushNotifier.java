/*
 * Handles push messages from both GCM and Pushy, through GCMIntentService and PushReceiver.
 * handlePush drops pushes when no user is stored or the caller is muted, and a dropin_notf push
 * also triggers a roster refresh broadcast. routeNotification drops repeats by call id, or by
 * caller plus send time when there is no call id. It ignores pushes from the current user and then
 * picks the output for the type. Public calls go to CommonUtils, follows get a per-user
 * notification that opens OncamGoLive, and every other type shares one fixed notification slot.
 */
package com.ixlavio.global;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixlavio.global.model.NotificationInfo;
import com.ixlavio.global.service.MobileClientAPI;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.NotificationBadgeStore;
import com.ixlavio.global.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class PushNotifier {

	private static PushNotifier instance = null;
	private static final String TAG = PushNotifier.class.getSimpleName();

	private PushNotifier() {
	}

	/**
	 * Created lazily on first call.
	 */
	public static PushNotifier getInstance() {
		if (instance == null) {
			synchronized (PushNotifier.class) {
				instance = new PushNotifier();
			}
		}
		return instance;
	}

	public void handlePush(Context context, Intent pushIntent) {
		NotificationBadgeStore notificationBadgeStore = new NotificationBadgeStore(context);
		// only handle pushes while a user is stored (avoid npe)
		if ((notificationBadgeStore.getUser() != null) && (notificationBadgeStore.getUser().getUserId() != null)) {
			// The receive time in seconds is added before NotificationInfo reads the extras, so it
			// becomes part of the parsed info.
			pushIntent.putExtra("received_unix_timestamp", System.currentTimeMillis() / 1000);
			NotificationInfo notifInfo = new NotificationInfo(pushIntent.getExtras());

			try {
				MobileClientAPI clientApi = OncamApplication.getInstance().getSession().getClientApi();
				
				// A null or non-numeric callerId, or a null client API, throws here; the catch
				// only logs, and the push is still processed.
				if (clientApi.isNotificationOffForUser(Integer.valueOf(notifInfo.callerId))) {
					// calling user is in the notification disabled list
					// dont show notification
					return;
				}
			} catch (Exception ex) {
				UiUtils.logLn(TAG + " Noti turn off check error " + ex);
			}
			
			if (null != notifInfo.type) {
				// A dropin_notf push refreshes the roster and then still goes through normal
				// routing below.
				if (notifInfo.type.equalsIgnoreCase("dropin_notf")) {
					Log.i(TAG, "permission for dropin changed. Sending broadcast and refreshing dropin list");
					Intent intent = new Intent("RefreshRosterList");
					intent.putExtra("message", "rosterquery");
					context.sendBroadcast(intent);
				}
			}
			routeNotification(context, pushIntent, notifInfo);
		}
	}

	private void routeNotification(Context context, Intent intent, NotificationInfo notifInfo) {
		if (notifInfo == null || notifInfo.type == null || notifInfo.type.equals("")) {
			Log.e(TAG, "Error: empty GCM type");
			return;
		}

		// When there is no usable call id, such as null, "0", "-1" or non-digits, the key is
		// callerId and send time, for example "42_1000". A message with a key already seen is
		// dropped.
		if (notifInfo.callId == null || notifInfo.callId.trim().equals("0")
				|| notifInfo.callId.trim().equals("-1") || !CommonUtils.isDigit(notifInfo.callId)) {
			// check if the same message has been received or not
			if (OncamApplication.getInstance().isCallIdExist(notifInfo.callerId + "_" + notifInfo.sentUnixTimestamp))
				return;
						
			OncamApplication.getInstance().setGCMMessage(notifInfo.callerId + "_" + notifInfo.sentUnixTimestamp, (byte) 2, notifInfo.msg,
					notifInfo.type);
		} else {
			// A numeric call id is skipped when a GCM of the same type was already received for
			// it.
			if (OncamApplication.getInstance().isGCMReceived(notifInfo.callId, notifInfo.type)) 
				// the gcm has already been received for this callId, so it is not processed again
				return;
		}
		// Marks an already registered call id as received; otherwise it stores the message under
		// the call id. This also runs for the no-call-id branch above.
		if (OncamApplication.getInstance().isCallIdExist(notifInfo.callId, notifInfo.type))
			OncamApplication.getInstance().gcmReceived(notifInfo.callId);
		else
			OncamApplication.getInstance().setGCMMessage(notifInfo.callId, (byte) 2, notifInfo.msg,
					notifInfo.type);
		// display according to the GCM type

		Log.d(TAG, "GCM type is: " + notifInfo.type);
		
		// Pushes without a caller, or from the current user, are not shown; the user id is
		// compared as a string, and it is "0" when the session has no owner.
		if (notifInfo.callerId != null && !notifInfo.callerId.equalsIgnoreCase(""+OncamApplication.getInstance().getSession().getUserIdValue())) {
			if (null != notifInfo.type && ( (notifInfo.type.equalsIgnoreCase("publiccall") || notifInfo.type
					.equalsIgnoreCase("publiccallinvite") ) ) ) 
			{
				Map<String, String> nameObjectList = new HashMap<String, String>();
				nameObjectList.put("userid", "" + notifInfo.callerId);
				nameObjectList.put("username", "" + notifInfo.username);
				nameObjectList.put("callid", "" + notifInfo.callId);
				String stUsername = notifInfo.msg;
				// The display name is the message text before the last occurrence of the localized
				// "is" string; for example, if that string is " is", "Ann is live" gives "Ann".
				// Without a match the username is used.
				if(null != stUsername && stUsername.lastIndexOf(context.getString(R.string.is)) != -1){
					stUsername = stUsername.substring(0,stUsername.lastIndexOf(context.getString(R.string.is)));
				}else{
					stUsername = notifInfo.username;
				}
				nameObjectList.put("fullName", "" + stUsername);
				CommonUtils.notifyActiveUserWhenInBackGround(context, nameObjectList, notifInfo.type);

			}else if(null != notifInfo.type &&  
					notifInfo.type.equalsIgnoreCase("follow")){
				Intent followIntent = new Intent(context, OncamGoLive.class);
				followIntent.putExtra("userid", notifInfo.callerId);
				followIntent.putExtra("username", notifInfo.username);
				followIntent.putExtra("push_notification_clicked", true);
				followIntent.putExtra("type", "follow");
				followIntent.putExtra("gcm_parameter", true);
				
				String stUsername = notifInfo.msg;
				if(null!=stUsername && stUsername.lastIndexOf(context.getString(R.string.is))!=-1){
					stUsername = stUsername.substring(0,stUsername.lastIndexOf(context.getString(R.string.is)));
				}else{
					stUsername = notifInfo.username;
				}
				followIntent.putExtra("fullname", stUsername);
				// 9998 is used only when callerId is null; otherwise the hash of, for example,
				// "42_follow" gives each follower a fixed slot, so repeat follows replace that
				// user's notification.
				int notificationId = 9998;
				if(null != notifInfo.callerId){
					notificationId = (notifInfo.callerId + "_"+ "follow").hashCode();
				}
				String title = context.getString(R.string.oncam_application);
				// The request code is the notification id, so each user's PendingIntent has its own
				// slot. A later follow from the same user replaces that user's extras.
				PendingIntent pendingIntent = android.app.PendingIntent.getActivity(context, notificationId, followIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				showNotification(context, notificationId, pendingIntent , title, notifInfo.msg);
			} else {
				try {
					// Every other type shares id 9998 and an empty Intent with request code 0, so
					// each new one replaces the last.
					int notificationId = 9998;
					String title = context.getString(R.string.oncam_application);
					PendingIntent pendingIntent = android.app.PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
					showNotification(context, notificationId, pendingIntent , title, notifInfo.msg);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		} else {
			UiUtils.logLn("PG: PUSH: no need to process this PN");
		}
	}

	
	/**
	 * The message text is shown both as body and ticker.
	 */
	private void showNotification(Context context, int notificationId, PendingIntent pendingIntent, String title, String message) {
		Log.i(TAG, "showNotify");
			
		try {
			NotificationCompat.Builder builderSimple = new NotificationCompat.Builder(context);
			Notification notification = builderSimple.setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.logo_oncam_notification).setTicker(message).setAutoCancel(true).setContentIntent(pendingIntent).build();
			// Public visibility, default sound and default vibration are set on the built
			// Notification, after the builder has run.
			notification.visibility = Notification.VISIBILITY_PUBLIC;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
			// Posting with an id already shown replaces that notification instead of adding a new
			// one.
			notificationManager.notify(notificationId, notification);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
