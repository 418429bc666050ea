/*
 * Turns an incoming push-message intent into an Android status-bar notification. handleIntent
 * stops unless a user is stored. It stamps the receipt time, wraps the extras in a
 * NotificationInfo and drops messages from muted callers. routeNotification then drops duplicates
 * through the application-wide message store and picks a show method by message type and app
 * state. Each show method builds the intent to open, wraps it in a PendingIntent and hands it to
 * postNotification, which builds and posts the notification. The notification id comes from
 * info.notificationId or, if that is -1, from the caller id.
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
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.OncamProfileActivity;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.NotificationBadgeStore;
import com.ixlavio.global.util.UiUtils;

/**
 * Singleton with no fields beyond the instance, so every caller shares the same stateless helper;
 * use getInstance rather than the private constructor.
 */
public class NotificationHelper {

	/**
	 * Created lazily by getInstance on first use and kept for the life of the process.
	 */
	private static NotificationHelper instance;
	/**
	 * Log lines from this helper carry GCMIntentService's simple name as their tag, so they appear
	 * alongside that service's output.
	 */
	private static final String logTag = GCMIntentService.class.getSimpleName();

	private NotificationHelper() {
	};

	/**
	 * Creates the helper on the first call and returns the same object on every later call.
	 */
	public static NotificationHelper getInstance() {
		if (instance == null) {
			synchronized (NotificationHelper.class) {
				instance = new NotificationHelper();
			}
		}
		return instance;
	}

	/**
	 * Entry point for a received push intent. It modifies the passed intent by adding a timestamp
	 * extra, and that same intent is later copied into the notification's target intent.
	 */
	public void handleIntent(Context context, Intent intent) {

		// Only handle notifications when a user is stored

		NotificationBadgeStore mNotificationBadgeStore = new NotificationBadgeStore(
				context);

		// A null user or a null user id both end processing here, before the intent is touched or
		// any message is recorded in the application store.
		if (mNotificationBadgeStore.getUser() == null
				|| mNotificationBadgeStore.getUser().getUserId() == null)
			return;

		// over-ride the limited intent with app-specific data
		// ----------------------------------------------------------
		intent.putExtra("received_unix_timestamp",
				(System.currentTimeMillis() / 1000L));

		// reformat intent into an object
		// ------------------------------------------------------------------
		NotificationInfo info = new NotificationInfo(intent.getExtras());

		// if notification off for that user
		// ------------------------------------------------------------------
		boolean notificationOff = false;
		// A null or non-numeric caller id makes Integer.valueOf throw. The catch below leaves
		// notificationOff false, so the message is still handled.
		try {
			notificationOff = OncamApplication
					.getInstance()
					.getSession()
					.getNotificationPreferences()
					.isNotificationOffForUser(Integer.valueOf(info.callerId));
		} catch (Exception ingnore) {
			UiUtils.logLn(logTag + " Noti turn off check error " + ingnore);
		}

		// Returning before routeNotification means a muted caller's message is never recorded in
		// the duplicate store, so it is not remembered as seen.
		if (notificationOff == true) {
			return;
		}

		// A type of dropin_notf first refreshes the roster, then is routed like every other type.
		// Receivers match on the "RefreshRosterList" action and the "rosterquery" message, so
		// these strings must stay in step with them.
		if (info.type != null && info.type.equalsIgnoreCase("dropin_notf")) {
			Log.i(logTag, "permission for dropin changed. Sending broadcast and refreshing dropin list");
			Intent nIntent = new Intent("RefreshRosterList");
			nIntent.putExtra("message", "rosterquery");
			context.sendBroadcast(nIntent);
		}
		// Every type that got past the mute check reaches routing, including dropin_notf after its
		// broadcast.
		routeNotification(context, intent, info);
	}
	


	/**
	 * Deduplicates the message, records it in the application store, then decides whether to show
	 * anything. A notification is posted only when the app is opened and the type is dropin_notf
	 * or missed_call, matched case-insensitively. In the closed and minimized states the method
	 * only logs.
	 */
	private void routeNotification(Context context, Intent intent,
			NotificationInfo info) {

		// A null or empty type skips deduplication and recording entirely and only logs an error.
		if (info != null && info.type != null && !info.type.equals("")) {

			// only take this notification if we havent seen it before
			// -------------------------------------------------------------------------

			if (info.callId != null && !info.callId.trim().equals("0")
					&& !info.callId.trim().equals("-1")
					&& CommonUtils.isDigit(info.callId)) {

				// A numeric call id other than 0 or -1 is deduplicated by the id itself: if the
				// store already marks it received, the message is dropped.
				if (OncamApplication.getInstance().isGCMReceived(info.callId)) {
					return;
				}
			} else {

				// Without a usable call id, the key is callerId joined to the sent timestamp. For
				// example, callerId "42" and sent timestamp "1000" give "42_1000". The first
				// sighting stores it, and a repeat returns here.
				if (OncamApplication
						.getInstance()
						.isCallIdExist(
								info.callerId + "_" + info.sentUnixTimestamp)) {
					return;
				} else {
					OncamApplication.getInstance().setGCMMessage(
							info.callerId + "_" + info.sentUnixTimestamp,
							(byte) 2, info.msg, info.type);

				}
			}

			// Runs for both branches above. A known call id is marked received, and an unknown one
			// is stored, so the next copy with the same numeric id is caught at the isGCMReceived
			// check.
			if (OncamApplication.getInstance().isCallIdExist(info.callId)) {
				OncamApplication.getInstance().gcmReceived(info.callId);
			} else {
				OncamApplication.getInstance().setGCMMessage(info.callId,
						(byte) 2, info.msg, info.type);
			}

			// figure out the route based on type found here:
			// ------------------------------------------------------------------
			Log.d(logTag, "GCM type is: " + info.type);

			// Three app states are told apart: opened, closed and otherwise minimized. Only the
			// opened state can post a notification from here.
			if (CommonUtils.isAppOpened()) {
				Log.d(logTag, "app is opened");
				if (info.type
						.equalsIgnoreCase("dropin_notf")) {
					showDropinNotify(context, intent, info);
				} else if (info.type
						.equalsIgnoreCase("missed_call")) {
					showMissedCallNotify(context, intent, info);
				}
			} else if (CommonUtils.isAppClosed(context)) {
				Log.d(logTag, "app is closed");
			} else {
				Log.d(logTag, "app is minimized");
			}
		} else {
			Log.e(logTag, "Error: empty GCM type");
		}
	}

	/**
	 * Builds the tap target for a missed call. When the app is closed, the target is the launcher
	 * activity carrying the raw push extras. Otherwise it is OncamLiveChat, preloaded with host
	 * and caller details. Any exception is caught and printed, so a failure posts nothing.
	 */
	private void showMissedCallNotify(Context context, Intent pushMsg,
			NotificationInfo info) {

		try {

			Log.i(logTag, "showTypeMissedCallNotify");

			Intent goToIntent = null;

			// Both checks must agree that the app is not opened and is closed. Every other state
			// takes the OncamLiveChat branch.
			if (!CommonUtils.isAppOpened() && CommonUtils.isAppClosed(context)) {
				// Set the notification to open the launcher activity
				goToIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				goToIntent.putExtra("gcm_parameter", true);

				goToIntent.putExtra("push_notification_clicked", true);

				goToIntent.putExtras(pushMsg);

			} else {

				// Set the notification to open the private call activity
				goToIntent = new Intent(context, OncamLiveChat.class);

				goToIntent
						.putExtra("host_userId", OncamApplication.getInstance()
								.getSession().getUserId());
				goToIntent
						.putExtra("host_userName", OncamApplication
								.getInstance().getSession().getUser().getUserName());

				goToIntent.putExtra("incoming_or_outgoing_call", true);

				// parse host_userIds
				// ---------------------------------------------------------------------
				try {
					// The caller id must parse as an int. If it does not, the method returns
					// before any PendingIntent or notification is created.
					goToIntent.putExtra("userids",
							new int[] { Integer.parseInt(info.callerId) });
				} catch (Exception e) {
					Log.e(logTag, "Error parsing callerId");
					e.printStackTrace();

					return;
				}

				// The chat user id is the caller id with a fixed domain suffix, so OncamLiveChat
				// receives both the numeric id and this string form.
				goToIntent.putExtra("userid", info.callerId
						+ "@chatweb.example");
				goToIntent.putExtra("username", info.username);

				// Splits the full name on single spaces. "First" gives firstname "First" and an
				// empty lastname. "First Second" gives "First" and "Second". "First Second Third"
				// gives "First" and "Second", so any third word is dropped. A null name gives two
				// empty strings.
				if (info.fullname == null || !info.fullname.contains(" ")
						|| info.fullname.split(" ").length <= 1) {

					goToIntent.putExtra("firstname",
							info.fullname == null ? "" : info.fullname);

					goToIntent.putExtra("lastname", "");

				} else {
					goToIntent.putExtra("firstname", info.fullname.split(" ")[0]);
					goToIntent.putExtra("lastname", info.fullname.split(" ")[1]);
				}

				goToIntent.putExtra("userimage1", UiUtils
						.getProfileImageUrl(Integer.parseInt(info.callerId)));
				goToIntent.putExtra("userimage2", UiUtils
						.getProfileImageUrl(Integer.parseInt(info.callerId)));
				goToIntent.putExtra("force_portrait", true);
				goToIntent.putExtra("onlineofflinestatus", false);
				goToIntent.putExtra("push_notification_clicked", true);

			}

			// Request code 0 with FLAG_UPDATE_CURRENT means a later PendingIntent for an equal
			// target intent reuses this one and replaces its extras. Taps on older notifications
			// of this kind then open the newest data.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					goToIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			postNotification(context, info, goToIntent, contentIntent);

		} catch (Exception e) {
			CommonUtils.printStackTrace(e);
		}
	}

	/**
	 * Posts a chat notification that reopens the app through the launcher intent. Each
	 * conversation keeps its own notification slot: keyed by caller for text_message and by call
	 * id for groupchat. Other types keep whatever notificationId the info already holds.
	 */
	private void showChatNotify(Context context, Intent pushMsg,
			NotificationInfo info) {

		// set intent for opening to the app
		// ------------------------------------------------------------------------

		Intent goToIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		goToIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		goToIntent.putExtra("gcm_parameter", true);

		goToIntent.putExtra("push_notification_clicked", true);

		goToIntent.putExtras(pushMsg);

		if (info.type
				.equalsIgnoreCase("text_message")) {
			// The id is String.hashCode of the caller id, so "42" gives 52*31+50 = 1662. The same
			// caller always replaces its previous notification.
			info.notificationId = info.callerId.hashCode();
		}else if(info.type
				.equalsIgnoreCase("groupchat")){
			info.notificationId = info.callId.hashCode();
		}

		/** check for group id exist */
		if(!info.type.equalsIgnoreCase("groupchat")
				|| CommonUtils.isPreexistingGroupIdThreadSafe(context,info.callId)) {
			// Reached for every non-groupchat type and for groupchat only when the group id
			// already exists. The per-conversation id is also used as the request code, so each
			// conversation's PendingIntent keeps its own extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					info.notificationId, goToIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			postNotification(context, info, goToIntent, contentIntent);
		}
	}

	/**
	 * Posts a notification that opens the launcher activity with the push extras. Request code 0
	 * makes it share one PendingIntent with the other code-0 builders.
	 */
	private void showGenericNotify(Context context, Intent pushMsg,
			NotificationInfo info) {

		// set intent for opening to the app
		// ------------------------------------------------------------------------

		Intent goToIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		goToIntent.putExtra("gcm_parameter", true);

		goToIntent.putExtra("push_notification_clicked", true);

		goToIntent.putExtras(pushMsg);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				goToIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		postNotification(context, info, goToIntent, contentIntent);
	}

	/**
	 * Same as the generic builder. The notification id stays whatever NotificationInfo set, and
	 * postNotification falls back to the caller id if that is -1.
	 */
	private void showDropinNotify(Context context, Intent push,
			NotificationInfo info) {

		Intent goToIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		goToIntent.putExtra("gcm_parameter", true);
		goToIntent.putExtra("push_notification_clicked", true);
		goToIntent.putExtras(push);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				goToIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		postNotification(context, info, goToIntent, contentIntent);
	}

	/**
	 * Opens the launcher when the app is closed. Otherwise it opens OncamProfileActivity for the
	 * caller, with an int user id, username, split name and photo URL. As in the missed-call path,
	 * an unparsable caller id returns without posting, and other exceptions are only printed.
	 */
	private void showProfilePermissionNotify(Context context, Intent pushMsg,
			NotificationInfo info) {

		try {

			Log.i(logTag, "showTypeProfilePermissionNotify");

			Intent goToIntent = null;

			if (!CommonUtils.isAppOpened() && CommonUtils.isAppClosed(context)) {
				// Set the notification to open the launcher activity
				goToIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				goToIntent.putExtra("gcm_parameter", true);
				goToIntent.putExtra("push_notification_clicked", true);
				goToIntent.putExtras(pushMsg);

			} else {
				goToIntent = new Intent(context, OncamProfileActivity.class);
				// NEW_TASK is added because the activity is started from a non-activity Context
				// through the PendingIntent.
				goToIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
					goToIntent.putExtra("userid",
							Integer.parseInt(info.callerId));
				} catch (Exception e) {
					Log.e(logTag, "Error parsing callerId");
					e.printStackTrace();

					return;
				}
				goToIntent.putExtra("username", info.username);

				if (info.fullname == null || !info.fullname.contains(" ")
						|| info.fullname.split(" ").length <= 1) {

					goToIntent.putExtra("firstname",
							info.fullname == null ? "" : info.fullname);

					goToIntent.putExtra("lastname", "");

				} else {
					goToIntent.putExtra("firstname", info.fullname.split(" ")[0]);
					goToIntent.putExtra("lastname", info.fullname.split(" ")[1]);
				}

				goToIntent.putExtra("photourl", UiUtils
						.getProfileImageUrl(Integer.parseInt(info.callerId)));
				goToIntent.putExtra("push_notification_clicked", true);
			}

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					goToIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			postNotification(context, info, goToIntent, contentIntent);

		} catch (Exception e) {
			CommonUtils.printStackTrace(e);
		}
	}

	/**
	 * Posts nothing while the app is opened. In the closed and minimized states it opens the
	 * launcher, and the closed case is marked with app_was_closed so the launched activity can
	 * tell the two apart.
	 */
	private void showDropinCallNotify(Context context, Intent pushMsg,
			NotificationInfo info) {

		Log.i(logTag, "showTypeDropinCallNotify");

		if (CommonUtils.isAppOpened()) {
			// dont show anything
			Log.d(logTag, "showTypeDropinCallNotify: app opened: dont show PN");
		} else {
			boolean appClosed = CommonUtils.isAppClosed(context);
			Log.d(logTag, "showTypeDropinCallNotify: app "
					+ (appClosed ? "closed" : "minimized"));

			Intent goToIntent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			goToIntent.putExtra("gcm_parameter", true);
			goToIntent.putExtra("push_notification_clicked", true);
			if (appClosed) {
				goToIntent.putExtra("app_was_closed", true);
			}
			goToIntent.putExtras(pushMsg);

			// Keying by the hash of the call id means repeated pushes for one call replace a
			// single notification. A null call id would throw here, and this method has no catch.
			info.notificationId = info.callId.hashCode();
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					info.notificationId, goToIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			postNotification(context, info, goToIntent, contentIntent);
		}
	}

	/**
	 * Parses the caller id first and returns on failure. When the app is opened or minimized, any
	 * type is posted. When closed, only the four public-call types listed below are posted,
	 * compared case-sensitively.
	 */
	private void showPublicCallNotify(Context context, Intent pushMsg,
			NotificationInfo info) {

		Log.i(logTag, "showTypePublicCallNotify");

		// set host_userId
		// ---------------------------------------------------------------------
		int host_userId;
		try {
			host_userId = Integer.parseInt(info.callerId);
		} catch (Exception e) {
			Log.e(logTag, "Error parsing callerId");
			e.printStackTrace();
			return;
		}

		// A parsed value of -1 is treated like a parse failure and only logged.
		if (host_userId != -1) {
			if (CommonUtils.isAppOpened() || !CommonUtils.isAppClosed(context)) {
				Log.d(logTag,
						"showTypePublicCallNotify: app opened or minimized");
				// Set the notification to open the launcher activity
				Intent goToIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				goToIntent.putExtra("gcm_parameter", true);
				goToIntent.putExtra("push_notification_clicked", true);
				goToIntent.putExtras(pushMsg);

				info.notificationId = info.callId.hashCode();
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, info.notificationId, goToIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				postNotification(context, info, goToIntent, contentIntent);
			} else {
				// Exact, case-sensitive matches, unlike the case-insensitive type checks in
				// routeNotification and showChatNotify.
				if (info.type.equals("public_call")
						|| info.type.equals("publiccall")
						|| info.type
								.equals("publiccallinvite")
						|| info.type
								.equals("forward_call")) {
					Log.d(logTag, "showTypePublicCallNotify: app closed");
					Intent goToIntent = context.getPackageManager()
							.getLaunchIntentForPackage(
									context.getPackageName());
					goToIntent.putExtra("gcm_parameter", true);
					goToIntent.putExtra("push_notification_clicked", true);
					goToIntent.putExtras(pushMsg);

					info.notificationId = info.callId.hashCode();
					PendingIntent contentIntent = PendingIntent.getActivity(
							context, info.notificationId, goToIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					postNotification(context, info, goToIntent, contentIntent);
				}
			}
		} else {
			Log.e(logTag, "Error parsing callerId");
		}
	}

	/**
	 * Same shape as the public-call builder, with a wider list of accepted types for the closed
	 * state. For the three group-call types it may also start the app directly after posting.
	 */
	private void showGroupCallNotify(Context context, Intent pushMsg,
			NotificationInfo info) {

		Log.i(logTag, "showTypeGroupCallNotify");

		// set host_userId
		// ---------------------------------------------------------------------
		int host_userId;
		try {
			host_userId = Integer.parseInt(info.callerId);
		} catch (Exception e) {
			Log.e(logTag, "Error parsing callerId");
			e.printStackTrace();
			return;
		}

		if (host_userId != -1) {
			if (CommonUtils.isAppOpened() || !CommonUtils.isAppClosed(context)) {
				Log.d(logTag,
						"showTypeGroupCallNotify: app opened or minimized");
				// Set the notification to open the launcher activity
				Intent goToIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				goToIntent.putExtra("gcm_parameter", true);
				goToIntent.putExtra("push_notification_clicked", true);
				goToIntent.putExtras(pushMsg);

				info.notificationId = info.callId.hashCode();

				PendingIntent contentIntent = PendingIntent.getActivity(
						context, info.notificationId, goToIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				postNotification(context, info, goToIntent, contentIntent);
			} else {
				Log.d(logTag, "showTypeGroupCallNotify: app closed");
				// Seven accepted types. Any other type with the app closed posts nothing and only
				// leaves the "app closed" log line.
				if (info.type.equals("groupcall")
						|| info.type.equals("privategroupcall")
						|| info.type
								.equals("privategroupcallfav")
						|| info.type
								.equals("favcallinvite")
						|| info.type.equals("egroupinvite")
						|| info.type
								.equals("negroupinvite")
						|| info.type.equals("callinvite")) {

					Intent goToIntent = context.getPackageManager()
							.getLaunchIntentForPackage(
									context.getPackageName());
					goToIntent.putExtra("gcm_parameter", true);
					goToIntent.putExtra("push_notification_clicked", true);
					goToIntent.putExtras(pushMsg);

					info.notificationId = info.callId.hashCode();
					PendingIntent contentIntent = PendingIntent.getActivity(
							context, info.notificationId, goToIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					postNotification(context, info, goToIntent, contentIntent);
					if (info.type.equals("groupcall")
							|| info.type.equals("privategroupcall")
							|| info.type
									.equals("privategroupcallfav")) {
						// Direct launch needs both CommonUtils.isWithin60SecsGCM(info) and an
						// unlocked screen. Otherwise the posted notification is the only result.
						if (CommonUtils.isWithin60SecsGCM(info)
								&& !CommonUtils.isScreenLocked(context)) {
							Log.d(logTag, "swiping within 60 secs");

							// A separate intent from the notification's. It is not given
							// push_notification_clicked here, so only the notification tap carries
							// that flag.
							Intent launchIntent = context
									.getPackageManager()
									.getLaunchIntentForPackage(
											context.getPackageName());
							launchIntent.putExtra("gcm_parameter", true);
							launchIntent.putExtras(pushMsg);
							context.startActivity(launchIntent);
						} else {
							Log.d(logTag,
									"more than 60 secs passed since GCM was sent");
						}
					}
				}
			}
		} else {
			Log.e(logTag, "Error parsing callerId");
		}
	}

	/**
	 * Posts for any type when the app is opened or minimized. When closed, it handles only the
	 * exact type "call". That case can also launch the app, if the 60-second and unlocked-screen
	 * checks pass and no OncamLiveChat activity or live call is already running.
	 */
	private void showPrivateCallNotify(Context context, Intent pushMsg,
			NotificationInfo info) {

		Log.i(logTag, "showTypePrivateCallNotify");

		// set host_userId
		// ---------------------------------------------------------------------
		int host_userId;
		try {
			host_userId = Integer.parseInt(info.callerId);
		} catch (Exception e) {
			Log.e(logTag, "Error parsing callerId");
			e.printStackTrace();
			return;
		}

		if (host_userId != -1) {
			if (CommonUtils.isAppOpened() || !CommonUtils.isAppClosed(context)) {
				Log.d(logTag,
						"showTypePrivateCallNotify: app opened or minimized");
				// Set the notification to open the launcher activity

				Intent goToIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				goToIntent.putExtra("gcm_parameter", true);
				goToIntent.putExtra("push_notification_clicked", true);
				goToIntent.putExtras(pushMsg);

				info.notificationId = info.callId.hashCode();
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, info.notificationId, goToIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				postNotification(context, info, goToIntent, contentIntent);
			} else {
				if (info.type.equals("call")) {
					Log.d(logTag, "showTypePrivateCallNotify: app closed");
					Intent goToIntent = context.getPackageManager()
							.getLaunchIntentForPackage(
									context.getPackageName());
					goToIntent.putExtra("gcm_parameter", true);
					goToIntent.putExtra("push_notification_clicked", true);
					goToIntent.putExtras(pushMsg);

					info.notificationId = info.callId.hashCode();
					PendingIntent contentIntent = PendingIntent.getActivity(
							context, info.notificationId, goToIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					postNotification(context, info, goToIntent, contentIntent);
					if (CommonUtils.isWithin60SecsGCM(info)
							&& !CommonUtils.isScreenLocked(context)) {
						// Skips the automatic launch when a chat screen or live call is active, so
						// an ongoing call is not interrupted. The notification above is still
						// posted.
						if (!CommonUtils
								.isActivityOpened(context,
										OncamLiveChat.class.getSimpleName())
								&& !OncamApplication.getInstance()
										.isInOncamLiveCall()) {
							Log.d(logTag, "swiping within 60 secs");

							Intent launchIntent = context
									.getPackageManager()
									.getLaunchIntentForPackage(
											context.getPackageName());
							launchIntent.putExtra("gcm_parameter", true);
							launchIntent.putExtras(pushMsg);
							context.startActivity(launchIntent);
						}
					} else {
						Log.d(logTag,
								"more than 60 secs passed since GCM was sent");
					}
				}
			}
		} else {
			Log.e(logTag, "Error parsing callerId");
		}
	}

	/**
	 * Builds the notification with the app name as title, the message as text and ticker,
	 * auto-cancel on tap, and the given PendingIntent. goToIntent is accepted but not read here.
	 * Posting with an id already shown replaces that notification instead of adding a new one.
	 */
	private void postNotification(Context context, NotificationInfo info,
			Intent goToIntent, PendingIntent contentIntent) {

		Log.i(logTag, "showNotify");

		// final values
		// ---------------------------------------------------------------------------
		String title = context.getString(R.string.oncam_application);
		String text = info.msg;
		String ticker = info.msg;

		int smallIconRes = R.drawable.logo_oncam_notification;

		Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(title).setContentText(text)
				.setSmallIcon(smallIconRes).setTicker(ticker).setAutoCancel(true)
				.setContentIntent(contentIntent).build();
		// Public visibility lets the full text show on the lock screen. Sound and vibrate are then
		// ORed into the defaults the builder set, so neither replaces the other.
		notification.visibility = Notification.VISIBILITY_PUBLIC;

		// set sound
		notification.defaults |= Notification.DEFAULT_SOUND;

		// set vibrate
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		try {

			// A notificationId of -1 falls back to the numeric caller id. If that does not parse,
			// the exception is caught and logged, and nothing is posted.
			if (info.notificationId != -1) {
				nManager.notify(info.notificationId, notification);
			} else {
				nManager.notify(Integer.parseInt(info.callerId), notification);
			}

		} catch (Exception e) {
			Log.e(logTag, "Error parsing callerId");
			e.printStackTrace();
		}
	}

	/**
	 * Posts a notification that clears activities above the launcher activity and reopens it. The
	 * id is the caller id's hash when one is present. With a null caller id, the existing
	 * notificationId is used for both the request code and the posting id.
	 */
	private void showUserNotify(Context context, Intent pushMsg,
			NotificationInfo info) {

		// set intent for opening to the app
		// ------------------------------------------------------------------------

		Intent goToIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		goToIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		goToIntent.putExtra("gcm_parameter", true);

		goToIntent.putExtra("push_notification_clicked", true);

		goToIntent.putExtras(pushMsg);

		// A null caller id keeps the previous value, which reaches postNotification unchanged.
		if (info.callerId != null)
			info.notificationId = info.callerId.hashCode();

		PendingIntent contentIntent = PendingIntent.getActivity(context,
				info.notificationId, goToIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		postNotification(context, info, goToIntent, contentIntent);
	}
}
