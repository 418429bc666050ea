/*
 * Static helpers for the app's screens; the private constructor means there are no instances. The
 * name helpers build display names from real, first, last and user names, put the family name
 * first for CJK names, and abbreviate other names. The user helpers read pictures and names from
 * the session for the signed-in user and from the contact cache for other users. Profile changes
 * go to the server off the UI thread and end in a broadcast. Settings and call state share one
 * private preferences file reached through prefs(), camera choices live in volatile statics, and
 * toasts pass through runOnMain so any thread can raise them.
 */
package com.ixlavio.global.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixlavio.global.AppConstants;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.DialogActivity;
import com.ixlavio.global.ui.v5.activity.QRScanActivity;
import com.ixlavio.global.ui.v5.fragments.MyQrFragment;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * View and screen helpers: names, keyboard, dialogs and toasts, camera settings, call state kept
 * across reconnection, and small per-user settings kept in the app's preferences.
 */
public final class UiUtils {
	private static final String TAG = "UiUtils";
	/**
	 * Name of the private preferences file that holds every stored setting below; all reads and
	 * writes go through prefs().
	 */
	private static final String PREFS = "oncam_ui";
	/**
	 * Prefix joined to each entry of CALL_STATE_KEYS, giving keys such as "call_state_CALL_ID";
	 * the store, read and reset methods all build their keys this way.
	 */
	private static final String KEY_CALL_STATE = "call_state_";
	/**
	 * The order matters: storeCallState pairs its five arguments with these names by index, so the
	 * host user id goes under HOST_USER_ID and the video title under YT_TITLE.
	 */
	private static final String[] CALL_STATE_KEYS = { "HOST_USER_ID", "HOST_USERNAME", "CALL_ID", "YT_ID", "YT_TITLE" };

	/**
	 * Camera choices are held only in memory for the life of the process and start as front
	 * camera, flash off and zoom 0. They are volatile so that a write on one thread is seen by
	 * readers on other threads.
	 */
	private static volatile boolean cameraFront = true;
	private static volatile boolean flashOn = false;
	private static volatile int currentZoomLevel = 0;

	private UiUtils() {
	}

	/**
	 * Each call uses the application context, so the result does not depend on the life of any
	 * activity.
	 */
	private static SharedPreferences prefs() {
		return OncamApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Runs r at once when the caller is already on the main thread; otherwise r is posted to the
	 * main looper, and the method returns before r has run.
	 */
	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	// ---- log -------------------------------------------------------------------------------

	public static void logLn(String msg) {
		Log.DEBUG(TAG, msg);
	}

	/**
	 * Writes one log line per key, each with prefix in front; a null bundle writes a single line
	 * instead.
	 */
	public static void printBundle(String prefix, Bundle bundle) {
		if (bundle == null) {
			logLn(prefix + "null bundle");
			return;
		}
		for (String key : bundle.keySet()) {
			logLn(prefix + key + " = " + bundle.get(key));
		}
	}

	/**
	 * Logs the action first, then the extras through printBundle, which also handles an intent
	 * that has no extras.
	 */
	public static void printIntentBundle(String prefix, Intent intent) {
		if (intent == null) {
			logLn(prefix + "null intent");
			return;
		}
		logLn(prefix + "action = " + intent.getAction());
		printBundle(prefix, intent.getExtras());
	}

	// ---- names -----------------------------------------------------------------------------

	/** True when the text holds Chinese, Japanese or Korean characters. */
	public static boolean isCJK(String text) {
		if (text == null) {
			return false;
		}
		// The loop steps by code point rather than by char, so a character outside the basic plane
		// is tested whole; i advances by 1 or 2 through charCount.
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			// The Unicode script decides the result, and the first Han, Hiragana, Katakana or
			// Hangul character returns true. Digits and punctuation belong to other scripts and
			// never count.
			Character.UnicodeScript s = Character.UnicodeScript.of(cp);
			if (s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
					|| s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	/** Each word starting with a capital letter: "john smith" gives "John Smith". */
	public static String firstLatterCapital(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		// start is true for the first char and after any whitespace, so "anne-marie o'neil" gives
		// "Anne-marie O'neil". Letters that are already capitals are left as they are.
		boolean start = true;
		for (char c : text.toCharArray()) {
			sb.append(start ? Character.toUpperCase(c) : c);
			start = Character.isWhitespace(c);
		}
		return sb.toString();
	}

	/** The name trimmed, single-spaced and capitalized; "" for null. */
	public static String getFullName(String fullName) {
		if (fullName == null) {
			return "";
		}
		// Trims the name, then collapses each run of whitespace into one space before
		// capitalizing: "  john   smith " gives "John Smith".
		return firstLatterCapital(fullName.trim().replaceAll("\\s+", " "));
	}

	/** The user's real name, else first and last name, else user name. */
	public static String getFullName(UserInfo user) {
		if (user == null) {
			return "";
		}
		// A stored real name wins. Only when it is empty are the first and last names joined, and
		// only when that join is empty is the user name returned, trimmed but not capitalized.
		if (!TextUtils.isEmpty(user.getRealname())) {
			return getFullName(user.getRealname());
		}
		String name = getLocalizedFullName(user.getFirstName(), user.getLastName());
		return name.length() > 0 ? getFullName(name) : emptyIfNull(user.getUserName());
	}

	/**
	 * null and the literal text "null", in any letter case, both count as missing; any other text
	 * comes back trimmed.
	 */
	private static String emptyIfNull(String s) {
		return s == null || s.equalsIgnoreCase("null") ? "" : s.trim();
	}

	/** CJK names are family name first with no space; others are "first last". */
	public static String getLocalizedFullName(String firstName, String lastName) {
		String first = emptyIfNull(firstName), last = emptyIfNull(lastName);
		// If either part holds CJK characters, the family name comes first with no space.
		// Otherwise "John" and "Smith" give "John Smith", and trim removes the stray space when
		// one part is missing.
		if (isCJK(first) || isCJK(last)) {
			return last + first;
		}
		return (first + " " + last).trim();
	}

	public static String getLocalizedFullName(String fullName) {
		// Collapsing the whitespace leaves single gaps, so lastIndexOf finds the gap before the
		// last word.
		String name = emptyIfNull(fullName).replaceAll("\\s+", " ");
		int space = name.lastIndexOf(' ');
		// A CJK name with a space has its last word moved to the front and the remaining spaces
		// removed, so "X Y" becomes "YX". A name without a space, and any non-CJK name, is
		// returned collapsed but otherwise unchanged.
		if (isCJK(name) && space > 0) {
			return name.substring(space + 1) + name.substring(0, space).replace(" ", "");
		}
		return name;
	}

	/** "John Smith" gives "John S."; CJK and one-word names are kept whole. */
	public static String abbreviateFullName(String fullName) {
		// The name is localized first, so a CJK name arrives already reordered and is then
		// returned untouched.
		String name = getLocalizedFullName(fullName);
		int space = name.lastIndexOf(' ');
		// The name is returned whole when it is CJK, when it has no space, or when nothing follows
		// its last space.
		if (isCJK(name) || space < 0 || space == name.length() - 1) {
			return name;
		}
		// Keeps everything before the last space and adds the capitalized first letter of the last
		// word plus a dot: "mary ann lee" gives "mary ann L.". The earlier words are not
		// capitalized here.
		return name.substring(0, space) + " " + name.substring(space + 1, space + 2).toUpperCase() + ".";
	}

	/**
	 * Joins the first and last names in CJK-aware order and then abbreviates, so for a non-CJK
	 * name the last name is the part that gets shortened.
	 */
	public static String abbreviateFullName(String firstName, String lastName) {
		return abbreviateFullName(getLocalizedFullName(firstName, lastName));
	}

	public static void setFullName(TextView view, String fullName) {
		if (view != null) {
			view.setText(getLocalizedFullName(fullName));
		}
	}

	public static void setFullName(TextView view, String firstName, String lastName) {
		if (view != null) {
			view.setText(getLocalizedFullName(firstName, lastName));
		}
	}

	/** Shows "@name", or nothing for an empty name. */
	public static void setUserName(TextView view, String userName) {
		// An empty or null name clears the view instead of showing a bare "@".
		if (view != null) {
			view.setText(TextUtils.isEmpty(userName) ? "" : "@" + userName);
		}
	}

	/**
	 * Makes a long title scroll on one line. A marquee limit of -1 repeats without end, and
	 * setSelected(true) is needed because a marquee only moves on a selected or focused view.
	 */
	public static void setYoutubeTitle(TextView view, String title) {
		view.setText(title);
		view.setSingleLine(true);
		view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		view.setMarqueeRepeatLimit(-1);
		view.setSelected(true);
	}

	/** "123@host/resource" gives "123". */
	public static String getUserIdFromJid(String jid) {
		if (jid == null) {
			return null;
		}
		// Returns everything before the first '@'. A jid with no '@' comes back unchanged, and
		// null stays null.
		int at = jid.indexOf('@');
		return at < 0 ? jid : jid.substring(0, at);
	}

	/**
	 * Replaces only the last match: ("a.b.c", ".", "-") gives "a.b-c". Null text, null target or
	 * no match returns text unchanged.
	 */
	public static String replaceLast(String text, String target, String replacement) {
		int i = text == null || target == null ? -1 : text.lastIndexOf(target);
		return i < 0 ? text : text.substring(0, i) + replacement + text.substring(i + target.length());
	}

	/** 75 gives "01:15", 3725 "01:02:05", more than a day "1:01:02:05". */
	public static String convertSecondsToDdHMmSs(long seconds) {
		// Splits the seconds into parts. For example, 90061 gives d = 1, h = 1, m = 1 and s = 1,
		// printed as "1:01:01:01". The day count is not padded with zeros.
		long s = seconds % 60, m = (seconds / 60) % 60, h = (seconds / 3600) % 24, d = seconds / 86400;
		if (d > 0) {
			return String.format("%d:%02d:%02d:%02d", d, h, m, s);
		}
		// Under an hour only minutes and seconds show, so 59 gives "00:59".
		return h > 0 ? String.format("%02d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
	}

	public static String getTimezone() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getDisplayName() + " (" + tz.getID() + ")";
	}

	/** A server error token ("ERROR: ...") as text for the user. */
	public static String getTranslatedWSMessage(String token) {
		// Strips a leading "ERROR" together with an optional colon or dash and the spaces around
		// it: "ERROR: Email already registered" leaves "Email already registered".
		String msg = token == null ? "" : token.replaceFirst("^ERROR\\s*[:\\-]?\\s*", "").trim();
		String lower = msg.toLowerCase();
		Context ctx = OncamApplication.getContext();
		// Any message containing "in use", "already" or "exist" maps to the in-use text, except
		// that "not exist" and "n't exist" do not count. So the example above gives
		// popup_number_in_use, while "User does not exist" is shown as it is.
		if (lower.contains("in use") || lower.contains("already") || (lower.contains("exist")
				&& !lower.contains("not exist") && !lower.contains("n't exist"))) {
			return ctx.getString(R.string.popup_number_in_use);
		}
		// A null token, an empty token, or a token that was only the prefix falls back to the
		// generic error text.
		return msg.length() > 0 ? msg : ctx.getString(R.string.error_alert);
	}

	// ---- users -----------------------------------------------------------------------------

	private static UserContact findContact(int userId) {
		// Matches the user id, stored as text, and requires the signed-in user as the contact
		// owner, so each account sees only its own cached contacts. The first match is used, and
		// any failure is logged and treated as not found.
		try {
			List<UserContact> found = CacheHelper.getInstance(OncamApplication.getContext()).getUserContactDao()
					.queryBuilder().where(UserContactDao.Properties.UserId.eq("" + userId),
							UserContactDao.Properties.ContactOwner.eq(CommonUtils.getCurrentUserId()))
					.list();
			return found == null || found.isEmpty() ? null : found.get(0);
		} catch (Exception e) {
			Log.ERROR(TAG, "contact lookup failed", e);
			return null;
		}
	}

	/** The user's picture url: the session's for the signed-in user, else from the contact cache. */
	public static String getProfileImageUrl(int userId) {
		// The signed-in user's picture is read from the session rather than the cache, and the
		// result is null when the session has no user info.
		if (userId == CommonUtils.getCurrentUserIdInt()) {
			UserInfo me = OncamApplication.getInstance().getSession().getUserInfo();
			return me == null ? null : me.getProfilePictureUrl();
		}
		UserContact c = findContact(userId);
		if (c == null) {
			return null;
		}
		// url1 is preferred; when it is empty, url2 is returned, which may itself be empty or
		// null.
		return TextUtils.isEmpty(c.getUrl1()) ? c.getUrl2() : c.getUrl1();
	}

	/** The user's full name from the contact cache, or null when the user is not known. */
	public static String getUserInfoFullName(int userId, Context context) {
		UserContact c = findContact(userId);
		if (c == null) {
			return null;
		}
		// A stored full name is reordered through getLocalizedFullName(String); without one, the
		// first and last names are joined in CJK-aware order.
		return TextUtils.isEmpty(c.getFullName()) ? getLocalizedFullName(c.getFirstName(), c.getLastName())
				: getLocalizedFullName(c.getFullName());
	}

	public static void loadImage(int userId, Context context, ImageView view) {
		// The url comes from getProfileImageUrl and may be null for a user the cache does not
		// hold.
		ImageLoader.getInstance().displayImage(getProfileImageUrl(userId), view);
	}

	public static void loadImage(int userId, Context context, ImageView view, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(getProfileImageUrl(userId), view, options);
	}

	public static void loadRoundedImage(int userId, Context context, ImageView view, DisplayImageOptions options,
			ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(getProfileImageUrl(userId), view, options, listener);
	}

	/** The signed-in user kept in the app's preferences, or null. */
	public static UserInfo loadUserInfo(Context context) {
		return new NotificationBadgeStore(context).getUserInfo();
	}

	/** Changes the signed-in user's profile on the server, then in the session; "profile_updated" follows. */
	public static void updateProfileAsync(final String userName, final String firstName, final String lastName,
			final String location, final String shortBio) {
		// The server call runs on the "_netsvc" background thread, so the session has not changed
		// yet when this method returns.
		AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
			@Override
			public void run() {
				OncamSession session = OncamApplication.getInstance().getSession();
				try {
					// user id, user name, first name, last name, location, short bio, token, device id
					session.getClientApi().updateProfileInfo(session.getUserIdValue(), userName, firstName, lastName,
							location, shortBio, session.getToken(), session.getDeviceId());
					// The session's user info changes only after the server call returns without
					// throwing. It is then saved to the store so that a later loadUserInfo sees
					// it, and realname is rebuilt in CJK-aware order.
					UserInfo me = session.getUserInfo();
					me.setUserName(userName);
					me.setFirstName(firstName);
					me.setLastName(lastName);
					me.setRealname(getLocalizedFullName(firstName, lastName));
					me.location = location;
					me.shortBio = shortBio;
					new NotificationBadgeStore(OncamApplication.getContext()).update(me);
				} catch (Exception e) {
					Log.ERROR(TAG, "profile update failed", e);
					showToast(OncamApplication.getContext(), R.string.utils_profile_update_failed);
				}
				// Sent after success and failure alike, so listeners should read the profile again
				// rather than assume it changed.
				OncamApplication.getContext().sendBroadcast(new Intent("profile_updated"));
			}
		});
	}

	/** Uploads the picture as the user's avatar; "profile_picture_updated" follows either way. */
	public static void uploadProfileAvatar(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Compresses to JPEG at quality 25 into memory; only the compressed bytes are uploaded.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 25, bos);
		final Context ctx = OncamApplication.getContext();
		try {
			OncamApplication.getInstance().getService().v4_uploadCustomerProfileImage(true,
					OncamApplication.getInstance().getSession(), bos.toByteArray(), null, new IOncamHTTPResponse.Stub() {
						@Override
						public void onResult(boolean success, HTTPObject response, Bundle params) throws RemoteException {
							// The new url arrives in params under "newUrl". Missing params give
							// null and a missing key gives "", and both count as failure below.
							final String newUrl = params == null ? null : params.getString("newUrl", "");
							// The stub's callback may run on a binder thread, so the session
							// change, the store write and the toast are moved to the main thread.
							runOnMain(new Runnable() {
								@Override
								public void run() {
									// With a url, the picture is set in the session, passed to
									// XmppCallSender.sendProfileImage and saved in the store, in
									// that order.
									if (!TextUtils.isEmpty(newUrl)) {
										OncamApplication.getInstance().getSession().getUserInfo().setProfilePictureUrl(newUrl);
										XmppCallSender.getInstance().sendProfileImage(newUrl);
										new NotificationBadgeStore(ctx).updateProfileImage(newUrl);
										showToast(ctx, R.string.profile_image_updated);
									} else {
										showToast(ctx, R.string.utils_profile_update_failed);
									}
									// Sent in both outcomes, so listeners hear about every attempt
									// that finishes.
									ctx.sendBroadcast(new Intent("profile_picture_updated"));
								}
							});
						}

						@Override
						public void onBulkResult(boolean success, HTTPObject[] results, Bundle params) throws RemoteException {
						}

						@Override
						public void onError(ParcelableException e) throws RemoteException {
							// In the error path the toast and broadcast run on the callback's own
							// thread; showToast moves the toast to the main thread itself.
							Log.ERROR(TAG, "avatar upload failed", e.getException());
							showToast(ctx, R.string.utils_profile_update_failed);
							ctx.sendBroadcast(new Intent("profile_picture_updated"));
						}
					});
		} catch (Exception e) {
			// If the upload cannot even be started, the failure is only logged: no toast is shown,
			// but the broadcast still goes out.
			Log.ERROR(TAG, "avatar upload failed", e);
			ctx.sendBroadcast(new Intent("profile_picture_updated"));
		}
	}

	public static void onBlocked(final boolean success, final String name) {
		// The name fills the string's format argument, and a null name shows as empty.
		showToast(OncamApplication.getContext(), OncamApplication.getContext().getString(
				success ? R.string.utils_user_blocked : R.string.utils_user_block_failed, emptyIfNull(name)));
	}

	public static void onUnblocked(final boolean success, final String name) {
		showToast(OncamApplication.getContext(), OncamApplication.getContext().getString(
				success ? R.string.utils_user_unblocked : R.string.utils_user_unblock_failed, emptyIfNull(name)));
	}

	// ---- stored settings -------------------------------------------------------------------

	public static String getMyCountryCode() {
		// Returns null until saveMyCountryCode has run. Every setter here uses commit(), so each
		// write is finished before it returns.
		return prefs().getString("my_country_code", null);
	}

	public static void saveMyCountryCode(String code) {
		prefs().edit().putString("my_country_code", code).commit();
	}

	public static String getMyMobileNumber() {
		return prefs().getString("my_mobile_number", null);
	}

	public static void saveMobileNumber(String number) {
		prefs().edit().putString("my_mobile_number", number).commit();
	}

	public static boolean getChinaMobileInstructionFlag() {
		return prefs().getBoolean("china_mobile_instruction", false);
	}

	public static void setChinaMobileInstructionFlag(boolean flag) {
		prefs().edit().putBoolean("china_mobile_instruction", flag).commit();
	}

	public static boolean isOwnerInGhostMode() {
		// The signed-in user's id is part of the key, so each account reads its own flag; the flag
		// is false until it is set.
		return prefs().getBoolean("owner_ghost_mode_" + CommonUtils.getCurrentUserId(), false);
	}

	public static void setOwnerGhostMode(boolean ghost) {
		prefs().edit().putBoolean("owner_ghost_mode_" + CommonUtils.getCurrentUserId(), ghost).commit();
	}

	/** Rooms the user created for live calls, so they are created once. */
	public static boolean isLiveCallRoomExist(String room) {
		// A null room is never reported as present.
		return room != null && prefs().getStringSet("live_call_rooms", new HashSet<String>()).contains(room);
	}

	public static void setLiveCallRoom(String room) {
		// The stored set is copied before adding to it, because the set returned by getStringSet
		// must not be modified. Adding a room that is already stored changes nothing.
		Set<String> rooms = new HashSet<String>(prefs().getStringSet("live_call_rooms", new HashSet<String>()));
		rooms.add(room);
		prefs().edit().putStringSet("live_call_rooms", rooms).commit();
	}

	/** The host's call (and its YouTube video), kept so a reconnection can resume it. */
	public static void storeCallState(String hostUserId, String hostUserName, String callId, String ytId, String ytTitle) {
		String[] values = { hostUserId, hostUserName, callId, ytId, ytTitle };
		SharedPreferences.Editor e = prefs().edit();
		for (int i = 0; i < values.length; i++) {
			// A null value removes its key, so no field from an earlier call survives; all five
			// changes are committed together.
			if (values[i] == null) {
				e.remove(KEY_CALL_STATE + CALL_STATE_KEYS[i]);
			} else {
				e.putString(KEY_CALL_STATE + CALL_STATE_KEYS[i], values[i]);
			}
		}
		e.commit();
	}

	/** Keys HOST_USER_ID, HOST_USERNAME, CALL_ID, YT_ID, YT_TITLE; null when no call is stored. */
	public static Map<String, String> getLastCallState() {
		SharedPreferences p = prefs();
		// HOST_USER_ID alone decides whether a call is stored: a store made with a null host id
		// reads back as no call, even if other fields were kept.
		if (!p.contains(KEY_CALL_STATE + "HOST_USER_ID")) {
			return null;
		}
		// The map always holds all five keys, with null for any field that was not stored.
		Map<String, String> state = new HashMap<String, String>();
		for (String key : CALL_STATE_KEYS) {
			state.put(key, p.getString(KEY_CALL_STATE + key, null));
		}
		return state;
	}

	public static void resetCallState() {
		// Removes all five keys in one commit, after which getLastCallState returns null.
		SharedPreferences.Editor e = prefs().edit();
		for (String key : CALL_STATE_KEYS) {
			e.remove(KEY_CALL_STATE + key);
		}
		e.commit();
	}

	// ---- camera ----------------------------------------------------------------------------

	/** True for the front camera. */
	public static boolean getCameraFacing() {
		// Returns the remembered choice only; nothing here checks which camera is actually open.
		return cameraFront;
	}

	public static void setCameraFacing(boolean front) {
		cameraFront = front;
	}

	public static int getCurrentZoomLevel() {
		return currentZoomLevel;
	}

	public static void setCurrentZoomLevel(int zoom) {
		// Only records the level; setCameraZoom is what applies a level to a camera.
		currentZoomLevel = zoom;
	}

	public static void setCameraZoom(Camera camera, int zoom) {
		if (camera == null) {
			return;
		}
		Camera.Parameters p = camera.getParameters();
		if (p != null && p.isZoomSupported()) {
			// The level is clamped to the range 0 to getMaxZoom(): with a maximum of 30, 45
			// becomes 30 and -5 becomes 0. currentZoomLevel is not updated here.
			p.setZoom(Math.max(0, Math.min(zoom, p.getMaxZoom())));
			camera.setParameters(p);
		}
	}

	public static boolean isFlashOn() {
		return flashOn;
	}

	/** Turns the torch on or off and remembers the choice for the next camera opened. */
	public static void flashOnOff(Context context, Camera camera, boolean on) {
		// The choice is stored before the camera check, so it is kept even when no camera is open
		// yet.
		flashOn = on;
		if (camera == null) {
			return;
		}
		Camera.Parameters p = camera.getParameters();
		List<String> modes = p == null ? null : p.getSupportedFlashModes();
		String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		// The mode is applied only when the camera lists it; a camera that reports no flash modes
		// is left as it is.
		if (modes != null && modes.contains(mode)) {
			p.setFlashMode(mode);
			camera.setParameters(p);
		}
	}

	// ---- views and keyboard ----------------------------------------------------------------

	public static int dpToPx(Context context, int dp) {
		return DimenUtils.dpToPx(context, dp);
	}

	public static int getZPositionOfView(ViewGroup parent, View child) {
		// A view that is not a child gives the child count, which is the index just past the last
		// child.
		int i = parent.indexOfChild(child);
		return i < 0 ? parent.getChildCount() : i;
	}

	/** Places the view within its parent by gravity (FrameLayout, LinearLayout or RelativeLayout parents). */
	public static void setGravity(View view, int gravity) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Frame and Linear parents take the gravity directly. RelativeLayout params have no
		// gravity field, so only the horizontal part is mapped to an align-parent rule.
		if (lp instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) lp).gravity = gravity;
		} else if (lp instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) lp).gravity = gravity;
		} else if (lp instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) lp;
			// Masking keeps only the horizontal bits, so RIGHT | BOTTOM still aligns right.
			// Vertical and centered gravity are ignored here, and earlier rules stay in place.
			if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
				rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
				rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
		}
		// Setting the params again makes the view lay out with the change.
		view.setLayoutParams(lp);
	}

	/**
	 * While the XMPP connection is down the given views are disabled; with hasLossIcon the ids
	 * that name a network-loss icon are shown instead (and hidden again once connected).
	 */
	public static void toggleUIAccToXmppCon(Activity activity, boolean connected, boolean hasLossIcon, int... ids) {
		if (activity != null) {
			// Searches the whole window's decor view, so an id anywhere on the screen is found; an
			// activity with no window does nothing.
			toggle(activity.getWindow() == null ? null : activity.getWindow().getDecorView(), connected, hasLossIcon, ids);
		}
	}

	public static void toggleUIAccToXmppCon(Dialog dialog, boolean connected, boolean hasLossIcon, int... ids) {
		if (dialog != null && dialog.getWindow() != null) {
			toggle(dialog.getWindow().getDecorView(), connected, hasLossIcon, ids);
		}
	}

	private static void toggle(View root, boolean connected, boolean hasLossIcon, int... ids) {
		if (root == null) {
			return;
		}
		for (int id : ids) {
			View v = root.findViewById(id);
			if (v == null) {
				continue;
			}
			// A view counts as a loss icon when its resource entry name contains "loss_icon". Such
			// a view is visible while disconnected and gone once connected. Every other view, and
			// every view when hasLossIcon is false, is enabled only while connected.
			if (hasLossIcon && root.getResources().getResourceEntryName(id).contains("loss_icon")) {
				v.setVisibility(connected ? View.GONE : View.VISIBLE);
			} else {
				v.setEnabled(connected);
			}
		}
	}

	public static void hideSoftKeyboard(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Flags 0 hides the keyboard whether it was shown explicitly or implicitly.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showSoftKeyboardIfNoHardwareKeyboard(Context context, View view) {
		showSoftKeyboardIfNoHardwareKeyboard(context, view, 0);
	}

	/** Shows the soft keyboard for view unless a hardware keyboard is open; flags as InputMethodManager.showSoftInput. */
	public static void showSoftKeyboardIfNoHardwareKeyboard(Context context, View view, int flags) {
		if (context == null || view == null) {
			return;
		}
		Configuration c = context.getResources().getConfiguration();
		// Returns early only when a hardware keyboard is present and open; an absent or closed one
		// lets the soft keyboard show.
		if (c.keyboard != Configuration.KEYBOARD_NOKEYS && c.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			return;
		}
		// Focus is requested first because showSoftInput acts on the view that has input focus.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, flags);
		}
	}

	public static void showSoftKeyboardIfNoHardwareKeyboardImplicit(Context context, View view) {
		// SHOW_IMPLICIT marks the request as not asked for by the user, so the system may hide the
		// keyboard again more readily.
		showSoftKeyboardIfNoHardwareKeyboard(context, view, InputMethodManager.SHOW_IMPLICIT);
	}

	/** A bar with a back button and the title on top of the screen (id v4_custom_action_bar_view). */
	public static void setupCustomActionBar(Activity activity, int titleRes, View.OnClickListener backListener) {
		activity.setTitle(titleRes);
		LinearLayout bar = new LinearLayout(activity);
		bar.setId(R.id.v4_custom_action_bar_view);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		ImageButton back = new ImageButton(activity);
		back.setImageResource(android.R.drawable.ic_menu_revert);
		back.setBackgroundColor(Color.TRANSPARENT);
		back.setOnClickListener(backListener);
		TextView title = new TextView(activity);
		title.setText(titleRes);
		title.setTextSize(18);
		bar.addView(back);
		bar.addView(title);
		// With a platform action bar, the new bar becomes its custom view, the built-in title is
		// hidden, and the method stops there.
		if (activity.getActionBar() != null) {
			activity.getActionBar().setDisplayShowCustomEnabled(true);
			activity.getActionBar().setDisplayShowTitleEnabled(false);
			activity.getActionBar().setCustomView(bar);
			return;
		}
		// Without an action bar, the bar goes at the top of the content. It becomes the first
		// child when the root is a vertical LinearLayout; otherwise it is laid over the top of the
		// content frame and may cover the root's first rows.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View root = content == null ? null : content.getChildAt(0);
		if (root instanceof LinearLayout && ((LinearLayout) root).getOrientation() == LinearLayout.VERTICAL) {
			((LinearLayout) root).addView(bar, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else if (content != null) {
			content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
	}

	// ---- dialogs, toasts, notifications ----------------------------------------------------

	public static void showToast(final Context context, final String text) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The application context keeps the toast from holding on to the caller's
				// activity.
				Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(Context context, int textRes) {
		// The text is resolved on the calling thread before the toast is posted.
		showToast(context, context.getString(textRes));
	}

	/** prefix followed by the text of textRes (e.g. "3 " + "messages copied"). */
	public static void showToast(Context context, String prefix, int textRes) {
		// The prefix goes before the string with no space added, so callers must include their
		// own.
		showToast(context, prefix + context.getString(textRes));
	}

	public static void showRecordingMessage(final Context context, final String text) {
		// The message is also logged as a warning and is shown for the long toast duration.
		Log.WARNING(TAG, text);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showSavingPictureErrorToast(Context context) {
		showToast(context, R.string.utils_saving_picture_failed);
	}

	/** An OK dialog; listener (or dismissing, when null) handles OK. */
	public static AlertDialog showInfoDialog(String message, String title, Context context,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(context).setMessage(message);
		if (title != null) {
			b.setTitle(title);
		}
		// A null listener is replaced by one that simply dismisses the dialog.
		b.setPositiveButton(android.R.string.ok, listener != null ? listener : new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The dialog is already visible when it is returned, so the caller can dismiss it later;
		// context must be able to show a window, such as an activity.
		AlertDialog dialog = b.create();
		dialog.show();
		return dialog;
	}

	public static AlertDialog showAlertDialog(Context context, String message) {
		return showInfoDialog(message, null, context, null);
	}

	public static AlertDialog showAlertDialog(Context context, int messageRes) {
		return showAlertDialog(context, context.getString(messageRes));
	}

	/** OK and Cancel run the given click listeners (with no view). */
	public static AlertDialog showOkCancelDialog(Context context, int messageRes, final View.OnClickListener ok,
			final View.OnClickListener cancel) {
		// The View listeners receive null as their view, so they must not use their argument; with
		// a null listener, the button only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(context).setMessage(messageRes)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (ok != null) {
							ok.onClick(null);
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (cancel != null) {
							cancel.onClick(null);
						}
					}
				}).create();
		dialog.show();
		return dialog;
	}

	/** An alert shown by its own activity, so any context (even a service) can raise it. */
	public static void popupAlertActivity(Context context, int titleRes, int messageRes) {
		Intent i = new Intent(context, DialogActivity.class)
				.putExtra(DialogActivity.TITLE_EXTRA, context.getString(titleRes))
				.putExtra(DialogActivity.MESSAGE_EXTRA, context.getString(messageRes))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// NEW_TASK lets a context that is not an activity start the screen, and SINGLE_TOP reuses
		// the dialog activity when it is already on top.
		context.startActivity(i);
	}

	public static void finishActivity(Activity activity) {
		// An activity that is already finishing is skipped, so repeated calls are harmless.
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}

	/**
	 * Offers an incoming call: on a screen, a dialog whose answer opens callIntent; otherwise a
	 * notification that opens it. Either goes away after timeoutSec unanswered.
	 */
	public static void showCallDialog(final Context context, final Intent callIntent, String message, int timeoutSec) {
		// A live activity gets a dialog; any other context, or an activity that is finishing, gets
		// a notification instead.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
					.setPositiveButton(R.string.utils_answer, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							context.startActivity(callIntent);
						}
					}).setNegativeButton(R.string.utils_ignore, null).create();
			dialog.show();
			// The dialog is dismissed after timeoutSec seconds if it is still showing. The 1000L
			// factor makes the multiplication long, so a large value does not overflow int.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}, timeoutSec * 1000L);
			return;
		}
		// NEW_TASK is required to start an activity from a context that is not an activity; the
		// flag is added to the caller's own intent.
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The intent's hashCode serves as both the notification id and the request code, so the
		// delayed hideNotification removes the same notification.
		final int id = callIntent.hashCode();
		PendingIntent pi = PendingIntent.getActivity(context, id, callIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		CommonUtils.postNotification(context, id, context.getString(R.string.oncam_application), message, pi, false);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				hideNotification(context, id);
			}
		}, timeoutSec * 1000L);
	}

	/** Removes the drop-in chatter permission prompt (dialog fragment and notification) if shown. */
	public static void dismissDropInChatterPermissionDialog(Activity activity) {
		String tag = AppConstants.dropInBgChatterPermission;
		if (activity instanceof FragmentActivity) {
			// Both the support and the platform fragment managers are checked.
			// dismissAllowingStateLoss avoids the exception that a dismiss would throw after state
			// has been saved.
			android.support.v4.app.Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
			if (f instanceof android.support.v4.app.DialogFragment) {
				((android.support.v4.app.DialogFragment) f).dismissAllowingStateLoss();
			}
		}
		android.app.Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
		if (f instanceof android.app.DialogFragment) {
			((android.app.DialogFragment) f).dismissAllowingStateLoss();
		}
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted under this tag with id 0.
		nm.cancel(tag, 0);
	}

	/** While the chat connection is down, a notification (id 0) says so; once up it is removed. */
	public static void displayAppPN(Context context) {
		// Once connected and authenticated, notification 0 is removed; otherwise it is posted
		// again with the connecting text.
		if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
			hideNotification(context, 0);
			return;
		}
		// The package's launch intent opens the app from the notification; when there is none, pi
		// is null.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent pi = open == null ? null : PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		CommonUtils.postNotification(context, 0, context.getString(R.string.oncam_application),
				context.getString(R.string.utils_connecting), pi, true);
	}

	public static void hideNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	// ---- calls -----------------------------------------------------------------------------

	/** The call type the server knows the call by. */
	public static String getCallType(boolean isPublicCall, boolean isGroupCall, boolean isPpvCall, boolean callToAllFavorites,
			boolean isCallToSelected) {
		// When several flags are set, the first true one in this order wins: group, all favorites,
		// selected, public. isPpvCall only matters for a public call, so public plus group gives
		// "groupcall".
		if (isGroupCall) {
			return "groupcall";
		} else if (callToAllFavorites) {
			return "privategroupcallfav";
		} else if (isCallToSelected) {
			return "privategroupcall";
		} else if (isPublicCall) {
			return isPpvCall ? "ppvpubliccall" : "publiccall";
		}
		return "call";
	}

	/** The caption for an incoming call of this kind ("... is calling you"). */
	public static int getCallingTxtId(boolean isPublicCall, boolean isGroupCall, boolean isPpvCall, boolean isInviteCall,
			boolean isForwardCall) {
		// Flags are checked in the order forward, invite, isPpvCall, public, group, and the first
		// true one picks the caption; an invite also depends on isPublicCall.
		if (isForwardCall) {
			return R.string.is_forwardcalling_you;
		} else if (isInviteCall) {
			return isPublicCall ? R.string.is_invitingyouto_followescall : R.string.is_invitingyouto;
		} else if (isPpvCall) {
			return R.string.ppv_is_calling;
		} else if (isPublicCall) {
			return R.string.is_calling_followers;
		} else if (isGroupCall) {
			return R.string.is_groupcalling_you;
		}
		return R.string.is_calling_you;
	}

	/** The "message" extra of a live-call join: the caller's picture. */
	public static String prepareLiveCallXmppMessage(String userImageUrl) {
		try {
			// A null url becomes "", so the key is always present; "{}" is returned only if
			// building the JSON throws.
			return new JSONObject().put("userImage", userImageUrl == null ? "" : userImageUrl).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}

	// ---- QR --------------------------------------------------------------------------------

	/** A QR code of text, colors[0] on colors[1]; null when it can't be encoded. */
	public static Bitmap generateQRBitmapFromString(int width, int height, String text, int[] colors) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// UTF-8 lets non-ASCII text encode, and a margin of 1 keeps a one-module quiet zone
			// around the code.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			// the code stays readable under the logo the QR screen draws over its middle
			hints.put(EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.H);
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
			int w = m.getWidth(), h = m.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Set modules take colors[0] and unset modules take colors[1] as ARGB values,
					// so colors needs at least two entries.
					pixels[y * w + x] = m.get(x, y) ? colors[0] : colors[1];
				}
			}
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			// Any failure, such as empty text or a bad size, is logged and gives null.
			Log.ERROR(TAG, "QR encoding failed", e);
			return null;
		}
	}

	/** Shows a user's QR code screen. */
	public static void openQRDetailsScreen(Activity activity, int userId, String avatarUrl, String displayName) {
		MyQrFragment fragment = new MyQrFragment();
		// The fragment covers the whole content area and is added to the back stack, so Back
		// removes it; activity must be a FragmentActivity.
		fragment.setDataFromId(userId, avatarUrl, displayName);
		((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment).addToBackStack("qr").commit();
	}

	public static void openQRDetailsScreenForAppOwner(Context context) {
		UserInfo me = OncamApplication.getInstance().getSession().getUserInfo();
		// The id, picture and real name all come from the session, which must hold user info;
		// context must be an activity.
		openQRDetailsScreen((Activity) context, CommonUtils.getCurrentUserIdInt(), me.getProfilePictureUrl(),
				me.getRealname());
	}

	public static void openScanQRCodeScreen(Activity activity) {
		// CLEAR_TOP brings an existing scan screen forward and closes the screens above it, rather
		// than opening a second scan screen.
		activity.startActivity(new Intent(activity, QRScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
