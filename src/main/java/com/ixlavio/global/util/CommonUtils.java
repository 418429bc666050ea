/*
 * Static helpers that screens and services call directly. They read the signed-in user and session
 * from the application object and keep a few process-wide values in static fields: the cached
 * token, the China-form decision, the backend's secret-section switch, the default country's index
 * and a message counter. Per-user numbers are kept in default shared preferences. setUpConfig
 * rewrites host fields on other classes, so readers of those hosts see new values only after it
 * has run, and getUsIndexIsoItem means something only after readIsoList. Avatar pictures become
 * I420 or NV21 frames through evenSized and toI420, and every notification goes through
 * postNotification and its single channel.
 */
package com.ixlavio.global.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ixlavio.global.AppLifecycleTracker;
import com.ixlavio.global.BuildInfo;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.ChinaYoutubeSearchTask;
import com.ixlavio.global.Youtube.VideoSearchTask;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.country.Country;
import com.ixlavio.global.country.CountryDatabase;
import com.ixlavio.global.model.NotificationInfo;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.model.PrivateRoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.ui.v5.activity.IncomingCallScreen;
import com.ixlavio.global.usercache.CacheHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * App-wide helpers: the signed-in user, media folders and files, bitmaps and avatar frames,
 * background notifications, stored counters, validation, locale and the backend configuration.
 */
public final class CommonUtils {
	private static final String TAG = "CommonUtils";

	/** Called with the YUV (I420) frame of a user's picture. */
	public interface CommonCallback {
		void onComplete(byte[] yuv, int width, int height);
	}

	public static final String Regex_Format_Email = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$";
	/**
	 * An optional leading '+' and 7 to 15 digits, nothing else; isValidPhoneNumber strips spaces,
	 * hyphens and parentheses before matching.
	 */
	public static final String Regex_Format_Phone = "^\\+?[0-9]{7,15}$";

	/**
	 * Serves as both the notification id and the PendingIntent request code, so each background
	 * notification replaces the previous one.
	 */
	private static final int ONGOING_BG_NOTIFICATION_ID = 1001;
	private static final String CHANNEL_ID = "oncam";
	/**
	 * Shared by the whole process; it keeps two message ids made by the same user in the same
	 * millisecond different.
	 */
	private static final AtomicInteger msgCounter = new AtomicInteger();
	/**
	 * Written by readIsoList and read by getUsIndexIsoItem; it stays 0 until a country list has
	 * been read.
	 */
	private static volatile int usIndex = 0;
	/**
	 * Null means not decided yet; once isChinaLocaleToKeep sets it, it keeps that value for the
	 * rest of the process.
	 */
	private static volatile Boolean chinaLocaleToKeep;
	/**
	 * Stays true unless setUpConfig reads a configuration whose "secret" value is false.
	 */
	private static volatile boolean secretSectionEnabled = true;
	/**
	 * Only a non-empty token from the server replaces it, so a failed or empty reply keeps the
	 * previous one.
	 */
	private static volatile String mainProcessToken;

	private CommonUtils() {
	}

	/**
	 * The application context: paths and preferences built from it stay valid whichever screen is
	 * open.
	 */
	private static Context app() {
		return OncamApplication.getContext();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Signature permission (AndroidManifest.xml) that only this app holds. */
	public static final String APP_BROADCAST_PERMISSION = "com.ixlavio.global.permission.APP_BROADCAST";

	/**
	 * Registers a receiver for this app's own broadcasts: from API 33 as not exported, before it
	 * for senders that hold APP_BROADCAST_PERMISSION, so other apps can't reach it.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, APP_BROADCAST_PERMISSION, null);
		}
	}

	// ---- user ------------------------------------------------------------------------------

	/** The signed-in user's id as text ("0" when nobody is signed in). */
	public static String getCurrentUserId() {
		// With no application instance or no session this gives "0".
		return String.valueOf(getCurrentUserIdInt());
	}

	public static int getCurrentUserIdInt() {
		OncamApplication app = OncamApplication.getInstance();
		// A missing application instance or session gives 0, the same value used for nobody signed
		// in.
		if (app == null || app.getSession() == null) {
			return 0;
		}
		return app.getSession().getUserIdValue();
	}

	/** "123@host/resource" or "123" gives 123; -1 when it is not a number. */
	public static int parseUserId(String user) {
		if (user == null) {
			return -1;
		}
		// Only the text before the first '@' is parsed, so the host and resource are ignored: " 42
		// " gives 42 after trimming, "abc@x" and "" give -1.
		int at = user.indexOf('@');
		try {
			return Integer.parseInt((at < 0 ? user : user.substring(0, at)).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Copies the user's own profile details, as the server returned them, into the session user. */
	public static void setUserProfileInfo(OtherUserProfileInfo info) {
		if (info == null) {
			return;
		}
		// The session must exist here. A null field in info keeps the session user's current
		// value.
		UserInfo me = OncamApplication.getInstance().getSession().getUserInfo();
		if (info.userName != null) {
			me.setUserName(info.userName);
		}
		if (info.firstName != null) {
			me.setFirstName(info.firstName);
		}
		if (info.lastName != null) {
			me.setLastName(info.lastName);
		}
		// The full name is rebuilt whenever either part is present.
		if (info.firstName != null || info.lastName != null) {
			me.setRealname(UiUtils.getLocalizedFullName(info.firstName, info.lastName));
		}
		if (info.profilePicture != null) {
			me.setProfilePictureUrl(info.profilePicture);
		}
		if (info.canvasImage != null) {
			me.setCanvasImageUrl(info.canvasImage);
		}
		if (info.location != null) {
			me.location = info.location;
		}
		// the profile screens show the counts kept here
		new PreferenceStore().edit().putInt("key_following", info.followingsCount)
				.putInt("key_followers", info.followersCount).commit();
	}

	/** Fetches a fresh session token in this process (blocking); the cached one unless forced. */
	public static String getTokenInMainProcessSync(boolean force) {
		// Returns the cached token without a network request unless force is set.
		if (!force && mainProcessToken != null) {
			return mainProcessToken;
		}
		OncamSession session = OncamApplication.getInstance().getSession();
		try {
			// A blocking request on the caller's thread that sends the fixed values 1 and
			// "Android" along with the device id.
			String token = session.getClientApi().getToken(1, session.getDeviceId(), "Android");
			if (token != null && token.length() > 0) {
				mainProcessToken = token;
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "token request failed", e);
		}
		// If no request has ever succeeded, the session's own stored token is returned.
		return mainProcessToken != null ? mainProcessToken : session.getToken();
	}

	/** Awards stream points (reason e.g. POINTS_FOR_JOINING_THE_CALL) on the network thread. */
	public static void updateStreamPoints(final int points, final int hostUserId, final int userId, final String reason) {
		// Posted to the named network thread so the caller never waits. The result is only logged,
		// and nothing reports back.
		AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
			@Override
			public void run() {
				try {
					// host id, user id, points, reason
					boolean ok = OncamApplication.getInstance().getSession().getClientApi().setPoints(hostUserId, userId,
							points, reason);
					Log.DEBUG(TAG, "points " + points + " for " + reason + ": " + ok);
				} catch (Exception e) {
					Log.ERROR(TAG, "points update failed", e);
				}
			}
		});
	}

	public static int getGiftPointsBalance() {
		// The key holds the user id, so each account on the device has its own balance. When
		// nobody is signed in the key ends in "_0"; the default is 0.
		return prefs().getInt("gift_points_balance_" + getCurrentUserId(), 0);
	}

	public static void setGiftPointsBalance(int balance) {
		prefs().edit().putInt("gift_points_balance_" + getCurrentUserId(), balance).commit();
	}

	// ---- groups ----------------------------------------------------------------------------

	private static PrivateRoomInfo findGroup(String groupId) {
		// When there is no XMPP manager instance this returns null without creating one.
		if (groupId == null || !XmppManager.isInstanceCreated()) {
			return null;
		}
		List<PrivateRoomInfo> rooms = XmppManager.getInstance().getPrivateRooms();
		// The rooms are copied while the list's monitor is held and the copy is searched; the
		// first room whose roomId equals groupId wins.
		synchronized (rooms) {
			for (PrivateRoomInfo room : new ArrayList<PrivateRoomInfo>(rooms)) {
				if (groupId.equals(room.roomId)) {
					return room;
				}
			}
		}
		return null;
	}

	/** One of the user's groups by id, or null. */
	public static PrivateRoomInfo getPreexistingGroupById(Context context, String groupId) {
		return findGroup(groupId);
	}

	public static String getPreexistingGroupNameById(Context context, String groupId) {
		PrivateRoomInfo room = findGroup(groupId);
		return room == null ? null : room.name;
	}

	/** As getPreexistingGroupNameById; withDefault gives the generic group-call title instead of null. */
	public static String getPreexistingGroupNameById(Context context, String groupId, boolean withDefault) {
		String name = getPreexistingGroupNameById(context, groupId);
		// A null name with withDefault gives the localized group-call title; without withDefault
		// null stays null.
		return name == null && withDefault ? context.getString(R.string.group_call) : name;
	}

	public static String getPreexistingGroupNameByIdThreadSafe(Context context, String groupId) {
		return getPreexistingGroupNameById(context, groupId);
	}

	public static boolean isPreexistingGroupIdThreadSafe(Context context, String groupId) {
		return findGroup(groupId) != null;
	}

	// ---- app state -------------------------------------------------------------------------

	public static boolean isAppOpened() {
		return AppLifecycleTracker.appOpened;
	}

	/** True when none of the app's screens exists. */
	public static boolean isAppClosed(Context context) {
		// A count of zero or below both mean closed.
		return OncamApplication.getInstance().getNoOfActivityInStack() <= 0;
	}

	/** Whether a screen of that class (simple or full name) exists now. */
	public static boolean isActivityOpened(Context context, String activityName) {
		return AppLifecycleTracker.isActivityOpen(activityName);
	}

	public static boolean isScreenLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Locked means the keyguard is showing or the screen is not interactive. A missing service
		// counts as its condition not holding.
		return (km != null && km.isKeyguardLocked()) || (pm != null && !pm.isInteractive());
	}

	/** True while a phone call or one of the app's live calls is going on. */
	public static boolean isUserInCall(Context context) {
		OncamApplication app = OncamApplication.getInstance();
		// The app's own calls are checked first; after that only the audio mode MODE_IN_CALL
		// counts.
		if (app.isInOncamLiveCall() || app.isInGoLiveCall()) {
			return true;
		}
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am != null && am.getMode() == AudioManager.MODE_IN_CALL;
	}

	/** The push was sent at most a minute ago. */
	public static boolean isWithin60SecsGCM(NotificationInfo info) {
		long ntp = OncamApplication.getInstance().getNtpTimestamp();
		// Network time in milliseconds when it is known (positive), otherwise the device clock,
		// converted to whole seconds.
		long now = (ntp > 0 ? ntp : System.currentTimeMillis()) / 1000L;
		// The absolute difference also accepts a send time up to 60 s in the future. With now
		// 1000: sent 950 gives 50, true; sent 930 gives 70, false. A null info is false.
		return info != null && Math.abs(now - info.sentUnixTimestamp) <= 60;
	}

	public static String getAppVersion(Context context) {
		try {
			// The installed versionName; if the package can't be found, the build constant is used
			// instead.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return BuildInfo.VERSION_NAME;
		}
	}

	/**
	 * Result shape: "versionName (versionCode) buildHash sdkTag".
	 */
	public static String getCommitDetails(Context context) {
		return getAppVersion(context) + " (" + BuildInfo.VERSION_CODE + ") " + BuildInfo.BUILD_HASH + " "
				+ BuildInfo.SDK_VERSION_TAG;
	}

	public static void printStackTrace(Throwable t) {
		Log.ERROR(TAG, "exception", t);
	}

	// ---- audio -----------------------------------------------------------------------------

	public static void setMicMuteState(Context context, boolean mute) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			am.setMicrophoneMute(mute);
		}
	}

	/** Mutes (or unmutes) what the call's far side says. */
	public static void setSpeakerMuteState(Context context, boolean mute) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			// Only the voice-call stream is muted or unmuted; flag 0 shows no volume UI.
			am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
		}
	}

	// ---- locale and config -----------------------------------------------------------------

	public static boolean isChinaLocale(Context context) {
		Locale l = context.getResources().getConfiguration().locale;
		// Only Chinese language together with country CN counts, so zh-TW and zh-HK give false;
		// the country is compared ignoring case.
		return l != null && "zh".equals(l.getLanguage()) && "CN".equalsIgnoreCase(l.getCountry());
	}

	/**
	 * Whether the app runs in its China form (Youku, China sign-in, Chinese country names): the
	 * SIM or network is Chinese, or the locale is. Decided once per run, so screens don't change
	 * their form while open.
	 */
	public static boolean isChinaLocaleToKeep(Context context) {
		// Two threads may both see null and compute the value, but they read the same inputs and
		// store the same result.
		if (chinaLocaleToKeep == null) {
			boolean cn = isChinaLocale(context);
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Telephony is asked only when the locale alone didn't already decide China.
			if (!cn && tm != null) {
				try {
					// Either the SIM country or the network country being "cn", in any case, is
					// enough.
					cn = "cn".equalsIgnoreCase(tm.getSimCountryIso()) || "cn".equalsIgnoreCase(tm.getNetworkCountryIso());
				} catch (RuntimeException e) {
					Log.WARNING(TAG, "telephony unavailable: " + e);
				}
			}
			chinaLocaleToKeep = cn;
		}
		return chinaLocaleToKeep;
	}

	public static String getTimeZone() {
		// The default zone's Java time-zone id, sent to the backend by setUpConfig.
		return Calendar.getInstance().getTimeZone().getID();
	}

	/**
	 * Reads the backend configuration for this time zone (MobileClientAPI.getConfig) and points
	 * the app at the hosts it names: web service, download/base url, password recovery, XMPP,
	 * YouTube and Youku search.
	 */
	public static void setUpConfig() {
		try {
			// A blocking server request on the caller's thread, keyed by the device's time-zone
			// id.
			String response = OncamApplication.getInstance().getSession().getClientApi().getConfig(getTimeZone());
			Log.DEBUG(TAG, "config: " + response);
			// A null or blank reply leaves every host and the secret flag as they were.
			if (response == null || response.trim().length() == 0) {
				return;
			}
			// The text is parsed twice: Jackson reads the hosts into RedirectConfig and JSONObject
			// reads "secret" (true when missing). Both parses finish before any field is written,
			// so malformed text changes nothing.
			RedirectConfig config = new ObjectMapper().readValue(response, RedirectConfig.class);
			secretSectionEnabled = new JSONObject(response).optBoolean("secret", true);
			// An empty field in the configuration keeps the current host.
			if (!TextUtils.isEmpty(config.getWs())) {
				HTTPServiceAPI.URL = config.getWs().trim();
			}
			if (!TextUtils.isEmpty(config.getBase_url())) {
				// The download url and the base url both get the same value.
				HTTPServiceAPI.DOWNLOAD_URL = config.getBase_url().trim();
				HTTPServiceAPI.BASE_URL = config.getBase_url().trim();
			}
			if (config.getApi() != null) {
				// The api url becomes the recovery url by replacing its path part:
				// ".../mservice/index" gives ".../passwordrecovery".
				HTTPServiceAPI.PASSWORD_RECOVERY_URL = config.getApi().replace("mservice/index", "passwordrecovery");
			}
			if (!TextUtils.isEmpty(config.getXmpp())) {
				XmppManager.xmppHost = config.getXmpp().trim().replace("https://", "").replace("http://", "").trim();
			}
			if (!TextUtils.isEmpty(config.getYoutube())) {
				VideoSearchTask.rootUrl = config.getYoutube().trim();
			}
			if (!TextUtils.isEmpty(config.getYouku())) {
				ChinaYoutubeSearchTask.rootUrl = config.getYouku().trim();
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "config not applied", e);
		}
	}

	/** The contacts screen's "secret" section, unless the backend configuration turns it off. */
	public static boolean isSecretSectionEnabled() {
		return secretSectionEnabled;
	}

	/** Countries from the iso database, named in Chinese in the China form; remembers the US (or China) row. */
	public static ArrayList<Country> readIsoList(Context context) {
		ArrayList<Country> countries = new ArrayList<Country>();
		// Called for its side effect of making the static CountryDatabase.database available to
		// the query below.
		CountryDatabase.getInstance(context.getApplicationContext());
		boolean cn = isChinaLocaleToKeep(context);
		// The default country is looked up by dial code "86" in the China form and "1" otherwise,
		// compared with both the dial-code and the code column.
		String defaultDialCode = cn ? "86" : "1";
		// Rows come sorted by the name that will be shown, Chinese or not.
		Cursor cursor = CountryDatabase.database.query("iso_code", null, null, null, null, null,
				cn ? "chinese_country_name" : "country_name");
		try {
			// If the Chinese column is absent this is -1, and the name falls back to column 0.
			int zh = cursor.getColumnIndex("chinese_country_name");
			while (cursor.moveToNext()) {
				Country country = new Country();
				// Columns are read by position: 0 name, 1 dial code, 2 code.
				country.setName(cn && zh >= 0 ? cursor.getString(zh) : cursor.getString(0));
				country.setDialCode(cursor.getString(1));
				country.setCode(cursor.getString(2));
				// Each matching row overwrites usIndex, so the last match in sort order wins; with
				// no match the previous value stays.
				if (defaultDialCode.equals(country.getDialCode()) || defaultDialCode.equals(country.getCode())) {
					usIndex = countries.size();
				}
				countries.add(country);
			}
		} finally {
			// The cursor is closed even if reading a row throws.
			cursor.close();
		}
		return countries;
	}

	/** The index, in the last list readIsoList gave, of the default country. */
	public static int getUsIndexIsoItem() {
		return usIndex;
	}

	// ---- ids, time, numbers and text -------------------------------------------------------

	/**
	 * A call id no other call has: user id, time and a random part; it parses as a long (the call
	 * engine takes it as one). Time (the millisecond clock's last seven digits) and random part make
	 * a number of at most nine digits, so after any int user id (ten digits at most) the id still
	 * fits a long, and so does what is left once the user id is removed.
	 */
	public static String generateUniqueCallId(boolean withUserId) {
		// A random value from 0 to 99 taken from the UUID's high bits.
		long random = Math.abs(UUID.randomUUID().getMostSignificantBits()) % 100L;
		// Time part: millis % 10^7 * 100 + random, at most 999999999. Millis ending 1234567 with
		// random 42 gives 123456742; user "57" gives "57123456742". The time part is not
		// zero-padded, so its length varies.
		return (withUserId ? getCurrentUserId() : "") + (System.currentTimeMillis() % 10000000L * 100L + random);
	}

	public static String generateUniqueMsgId() {
		// For example "57_<millis>_3": the counter separates ids made in the same millisecond.
		return getCurrentUserId() + "_" + System.currentTimeMillis() + "_" + msgCounter.incrementAndGet();
	}

	private static double nowSeconds() {
		long ntp = OncamApplication.getInstance().getNtpTimestamp();
		// The same clock choice as isWithin60SecsGCM, but with fractional seconds kept.
		return (ntp > 0 ? ntp : System.currentTimeMillis()) / 1000.0;
	}

	/** Network time now, in seconds. */
	public static String getNtpTimestampString() {
		return String.valueOf(nowSeconds());
	}

	/** Network time, in seconds, at which a video now at positionSeconds started. */
	public static String getNtpTimestampString(double positionSeconds) {
		// With now 1000.0 and position 12.5 the result is "987.5", the moment the video was at its
		// start.
		return String.valueOf(nowSeconds() - positionSeconds);
	}

	public static String convertMillisToSecs(long millis) {
		return String.valueOf(millis / 1000.0);
	}

	public static int convertSecsToMillis(String seconds) {
		try {
			// "1.5" gives 1500 and "0.0004" rounds to 0; null or text that is not a number gives
			// 0.
			return (int) Math.round(Double.parseDouble(seconds.trim()) * 1000.0);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static int convertSecsToMillis(double seconds) {
		return (int) Math.round(seconds * 1000.0);
	}

	/** 999 gives "999", 1500 "1.5K", 2300000 "2.3M". */
	public static String getAbbreviatedNumber(long n) {
		// Negative numbers are always returned as plain digits.
		if (n < 1000) {
			return String.valueOf(n);
		}
		String[] units = { "K", "M", "B" };
		double v = n;
		int u = -1;
		// Division stops at B, so 5000000000000 gives "5000B".
		while (v >= 1000 && u < units.length - 1) {
			v /= 1000;
			u++;
		}
		// At 100 or more the fraction is dropped: 999999 gives v 999.999, "999K". Below that one
		// decimal is kept and a ".0" removed: 1000 gives "1.0", then "1", then "1K"; 1500 gives
		// "1.5K"; 2300000 gives "2.3M".
		String s = v >= 100 ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v).replace(".0", "");
		return s + units[u];
	}

	public static String getHumanReadableInt(long n) {
		return getAbbreviatedNumber(n);
	}

	public static int toInt(String text) {
		try {
			// Trimmed first; null, non-numeric or out-of-int-range text gives 0.
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static boolean isEmptyString(String s) {
		// Whitespace-only text and the literal text "null", in any case, also count as empty.
		return s == null || s.trim().length() == 0 || s.trim().equalsIgnoreCase("null");
	}

	public static boolean isDigit(String s) {
		// An optional minus and any number of digits; there is no length limit, so a matching
		// string may still not fit an int.
		return s != null && s.trim().matches("-?\\d+");
	}

	public static boolean isCheckValidString(String regex, String s) {
		// The regex is compiled on every call and must match the whole trimmed input.
		return s != null && Pattern.compile(regex).matcher(s.trim()).matches();
	}

	public static boolean isValidEmail(String email) {
		return isCheckValidString(Regex_Format_Email, email);
	}

	public static boolean isValidPhoneNumber(String phone) {
		// "+1 (555) 123-4567" becomes "+15551234567", which has 11 digits and so matches.
		return phone != null && isCheckValidString(Regex_Format_Phone, phone.replaceAll("[\\s\\-()]", ""));
	}

	/** A user name: letters, digits, '.', '_' and '-'. */
	public static boolean isValidName(String name) {
		// \p{L} covers letters of any script and \p{N} any digit; spaces fail, and so does the
		// empty string because of '+'.
		return name != null && name.matches("[\\p{L}\\p{N}._\\-]+");
	}

	/** A first or last name: letters, with '-', '\'' and '.' inside. */
	public static boolean isValidFirstLastName(String name) {
		// The first character must be a letter or mark; the pattern also allows a trailing '.',
		// '-' or '\'', so "O'Neil" and "Jr." pass while "-Ann" fails.
		return name != null && name.matches("[\\p{L}\\p{M}][\\p{L}\\p{M}'.\\-]*");
	}

	public static boolean isValidNameLength(String name) {
		// Checks only the trimmed length, 1 to 20 characters; any characters are allowed.
		return name != null && name.trim().length() >= 1 && name.trim().length() <= 20;
	}

	public static String md5(String text) {
		try {
			// The UTF-8 bytes are hashed into a 16-byte digest, written as 32 lowercase hex
			// characters. A null text throws inside the try and comes out as
			// IllegalStateException.
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A Youku video id ("XMzA..."), as opposed to an 11-character YouTube id. */
	public static boolean isYouku(String videoId) {
		// "Xabc" counts as Youku, but an 11-character id from the YouTube alphabet is treated as
		// YouTube even when it starts with X.
		return videoId != null && videoId.startsWith("X") && !videoId.matches("[A-Za-z0-9_\\-]{11}");
	}

	/** The "_"-separated parts of an invitation link's params ("...invite?params=12_345_abc"). */
	public static List<String> extractURIData(String uri) {
		List<String> parts = new ArrayList<String>();
		// The query value comes back decoded, and null when "params" is absent, which gives an
		// empty list.
		String params = Uri.parse(uri).getQueryParameter("params");
		if (params != null) {
			// "12__345" gives [12, 345], because empty pieces are skipped.
			for (String p : params.split("_")) {
				if (p.length() > 0) {
					parts.add(p);
				}
			}
		}
		return parts;
	}

	/** The picture url asking the server for its 128-pixel size. */
	public static String get128URL(String url) {
		if (url == null || url.length() == 0) {
			return url;
		}
		// The size parameter is appended after any existing query: ".../p.jpg" gives
		// ".../p.jpg?size=128".
		return Uri.parse(url).buildUpon().appendQueryParameter("size", "128").build().toString();
	}

	// ---- stored counters -------------------------------------------------------------------

	public static int getAutoRecordCount(Context context, String key) {
		// A key that was never stored reads as 0.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
	}

	public static void decrementAutoRecordCount(Context context, String key) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// The count never drops below 0: a stored 0 stays 0.
		p.edit().putInt(key, Math.max(0, p.getInt(key, 0) - 1)).commit();
	}

	/** Clears the unread count of that notification kind (e.g. NEW_FOLLOWERS). */
	public static void markNotificationAsRead(Context context, String key) {
		// commit writes synchronously before returning.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, 0).commit();
	}

	// ---- files -----------------------------------------------------------------------------

	private static String dir(String name) {
		// Folders live in the app's private files directory and are created on first use; if
		// mkdirs fails this is only logged and the path is still returned.
		File d = new File(app().getFilesDir(), "oncam/" + name);
		if (!d.exists() && !d.mkdirs()) {
			Log.WARNING(TAG, "cannot create " + d);
		}
		return d.getAbsolutePath();
	}

	public static String getVideoFileDirPath() {
		return dir("video");
	}

	public static String getVideoThumbnailFileDirPath() {
		return dir("video_thumbnails");
	}

	public static String getAudioFileDirPath() {
		return dir("audio");
	}

	public static String getImageFileDirPath() {
		return dir("images");
	}

	public static File getGiftZipRootDirPath() {
		return new File(dir("gifts"));
	}

	/** Deletes the app's media folders and everything in them. */
	public static void removeOncamMediaDirs() {
		// The root folder goes too; the next dir call recreates whichever subfolder it needs.
		deleteRecursive(new File(app().getFilesDir(), "oncam"));
	}

	private static void deleteRecursive(File f) {
		File[] children = f.listFiles();
		// Children are deleted first because File.delete fails on a directory that is not empty;
		// listFiles gives null for a plain file.
		if (children != null) {
			for (File c : children) {
				deleteRecursive(c);
			}
		}
		f.delete();
	}

	public static String getAudioFileNameWithTime() {
		// Locale.US keeps the digits ASCII; the milliseconds make names from the same second
		// differ.
		return "audio_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".m4a";
	}

	/** A new file path in the images folder: prefix, time, suffix. */
	public static String getPathForSavingImage(Context context, String prefix, String suffix) {
		return new File(getImageFileDirPath(), prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
				+ suffix).getAbsolutePath();
	}

	public static String getFileNameFromUrl(String url) {
		if (url == null) {
			return null;
		}
		// The last path segment, decoded and without the query; when there is none, the text after
		// the last '/'.
		String path = Uri.parse(url).getLastPathSegment();
		return path != null ? path : url.substring(url.lastIndexOf('/') + 1);
	}

	public static boolean isDownloadedMediaFile(String dirPath, String fileName) {
		if (dirPath == null || fileName == null) {
			return false;
		}
		File f = new File(dirPath, fileName);
		// A zero-length file counts as not downloaded.
		return f.isFile() && f.length() > 0;
	}

	/** A media file, by absolute path or by name in the video folder. */
	public static boolean isMediaExists(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File f = new File(path);
		// A relative name is looked up in the video folder.
		if (!f.isAbsolute()) {
			f = new File(getVideoFileDirPath(), path);
		}
		return f.isFile() && f.length() > 0;
	}

	/** As isMediaExists; type "thumbnail" looks in the thumbnail folder. */
	public static boolean isMediaExists(String path, String type) {
		// Only relative names use the thumbnail folder; an absolute path falls through to the
		// plain check.
		if ("thumbnail".equals(type) && path != null && !new File(path).isAbsolute()) {
			return isDownloadedMediaFile(getVideoThumbnailFileDirPath(), path);
		}
		return isMediaExists(path);
	}

	/** Makes a thumbnail of the (first existing) video in the thumbnail folder; its file name, or null. */
	public static String getVideoThumbnailName(String mediaPath, String mediaPath1) {
		// mediaPath is used when it exists, otherwise mediaPath1, which must exist too.
		String path = mediaPath != null && isMediaExists(mediaPath) ? mediaPath : mediaPath1;
		if (path == null || !isMediaExists(path)) {
			return null;
		}
		File video = new File(path).isAbsolute() ? new File(path) : new File(getVideoFileDirPath(), path);
		// The platform extracts one frame at MINI_KIND size; null when no frame can be read.
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
		if (thumb == null) {
			return null;
		}
		// The name is the video's file name plus ".jpg", so a later call for the same video
		// overwrites the same file.
		String name = video.getName() + ".jpg";
		try (OutputStream out = new FileOutputStream(new File(getVideoThumbnailFileDirPath(), name))) {
			// JPEG at quality 80; the name is returned only if compress reports success.
			return thumb.compress(Bitmap.CompressFormat.JPEG, 80, out) ? name : null;
		} catch (IOException e) {
			Log.ERROR(TAG, "thumbnail not saved", e);
			return null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at end of stream, which ends the loop.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	public static boolean copyFile(String from, String to) {
		// Both streams are closed by try-with-resources, and an existing target file is
		// overwritten.
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			copy(in, out);
			return true;
		} catch (IOException e) {
			Log.ERROR(TAG, "copy failed", e);
			return false;
		}
	}

	/** Downloads the url into dirPath under its file name (blocking); the file, or null. */
	public static File downloadFileByUrl(String fileUrl, String dirPath) {
		File dir = new File(dirPath);
		dir.mkdirs();
		// The target name comes from the url's last path segment.
		File target = new File(dir, getFileNameFromUrl(fileUrl));
		// Data goes into a ".part" file first, so a file with the target name only appears once
		// the download is complete, which is what isDownloadedMediaFile relies on.
		File part = new File(dir, target.getName() + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(fileUrl).openConnection();
			// Connecting and each read give up after 30 seconds.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// Only 2xx status codes continue; anything else returns null and writes no file.
			if (conn.getResponseCode() / 100 != 2) {
				Log.ERROR(TAG, "download " + fileUrl + ": HTTP " + conn.getResponseCode());
				return null;
			}
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				copy(in, out);
			}
			// If the rename fails the result is null and the .part file stays.
			return part.renameTo(target) ? target : null;
		} catch (IOException e) {
			Log.ERROR(TAG, "download " + fileUrl + " failed", e);
			// On an I/O error the partial file is removed.
			part.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Writes the video as Base64 text into out. */
	public static void converVideoToBase64(File video, File out) {
		// NO_WRAP writes one line without breaks. Closing the Base64 stream at the end of the try
		// writes the final padded group.
		try (InputStream in = new FileInputStream(video);
				OutputStream os = new android.util.Base64OutputStream(new FileOutputStream(out), Base64.NO_WRAP)) {
			copy(in, os);
		} catch (IOException e) {
			Log.ERROR(TAG, "base64 conversion failed", e);
			// If an error occurs, the partial output is deleted.
			out.delete();
		}
	}

	public static void clearDownloadDao() {
		CacheHelper.getInstance(app()).getDownloadDao().deleteAll();
	}

	public static void clearVideoRecordingDao() {
		CacheHelper.getInstance(app()).getVideoRecordingDao().deleteAll();
	}

	// ---- bitmaps and frames ----------------------------------------------------------------

	/** Degrees the picture file says it must be turned by (EXIF), 0 when none. */
	public static int getImageOrientation(String path) {
		try {
			// Only the three plain rotations are recognised; mirrored orientations and read errors
			// give 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		// A multiple of 360, including 0 and -360, returns the same instance; any other angle
		// gives a new bitmap.
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		// true turns on filtering so rotations by other angles are smoothed.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/** Mirrored left to right. */
	public static Bitmap flipBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Matrix m = new Matrix();
		// Scaling x by -1 mirrors the picture left to right.
		m.preScale(-1, 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	private static Bitmap evenSized(Bitmap b) {
		// & ~1 clears the lowest bit: 641x481 is cropped from the top left to 640x480, and even
		// sizes return the same bitmap.
		int w = b.getWidth() & ~1, h = b.getHeight() & ~1;
		return w == b.getWidth() && h == b.getHeight() ? b : Bitmap.createBitmap(b, 0, 0, Math.max(w, 2), Math.max(h, 2));
	}

	/** The picture as I420 (Y plane, then U, then V at half size). */
	static byte[] toI420(Bitmap b) {
		// Width and height must both be even: one U and one V sample are written for each even (x,
		// y), which fills exactly the w*h/4 slots of each chroma plane.
		int w = b.getWidth(), h = b.getHeight();
		int[] argb = new int[w * h];
		b.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] out = new byte[w * h * 3 / 2];
		// For 640x480 the U plane starts at 307200, the V plane at 384000, and the buffer holds
		// 460800 bytes.
		int u = w * h, v = u + u / 4;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
				// Integer RGB-to-YUV math scaled by 256 and rounded by adding 128 before the
				// shift. White (255,255,255) gives (220*255+128)>>8 = 219, plus 16 = 235, and both
				// U and V come out as 128.
				out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16);
				// Each 2x2 block takes its chroma from the top-left pixel alone, without
				// averaging.
				if ((y & 1) == 0 && (x & 1) == 0) {
					out[u++] = (byte) clamp(((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
					out[v++] = (byte) clamp(((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
				}
			}
		}
		return out;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	private static Bitmap defaultAvatar(Context context) {
		return evenSized(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar));
	}

	/** The default user picture as an NV21 image. */
	public static YuvImage getDefaultUserPicture(Context context) {
		Bitmap b = defaultAvatar(context);
		byte[] i420 = toI420(b);
		// q is the number of samples in one chroma plane.
		int w = b.getWidth(), h = b.getHeight(), ySize = w * h, q = ySize / 4;
		byte[] nv21 = new byte[i420.length];
		System.arraycopy(i420, 0, nv21, 0, ySize);
		for (int i = 0; i < q; i++) {
			// NV21 stores the chroma interleaved after Y, V first and then U, so they are taken
			// from the I420 V and U planes.
			nv21[ySize + 2 * i] = i420[ySize + q + i];
			nv21[ySize + 2 * i + 1] = i420[ySize + i];
		}
		return new YuvImage(nv21, ImageFormat.NV21, w, h, null);
	}

	public static OncamApplication.YuvFrame getUserDefaultYUV(Context context) {
		Bitmap b = defaultAvatar(context);
		OncamApplication.YuvFrame f = new OncamApplication.YuvFrame();
		f.width = b.getWidth();
		f.height = b.getHeight();
		f.data = toI420(b);
		return f;
	}

	/** The default user picture as RGBA bytes. */
	public static OncamApplication.RgbFrame getUserDefaultRGB(Context context) {
		// Copying to ARGB_8888 guarantees 4 bytes per pixel, which copyPixelsToBuffer writes in R,
		// G, B, A byte order.
		Bitmap b = defaultAvatar(context).copy(Bitmap.Config.ARGB_8888, false);
		OncamApplication.RgbFrame f = new OncamApplication.RgbFrame();
		f.width = b.getWidth();
		f.height = b.getHeight();
		java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(b.getByteCount());
		b.copyPixelsToBuffer(buf);
		f.data = buf.array();
		return f;
	}

	/** Loads the user's profile picture (the default one when there is none) and hands it over as I420. */
	public static void reqForYuvOfProfilePic(final Context context, final CommonCallback callback, final int userId) {
		// The application context is used so the queued work doesn't hold on to a screen.
		final Context ctx = context.getApplicationContext();
		AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
			@Override
			public void run() {
				// The url lookup runs on the network thread; an empty url goes straight to the
				// default picture.
				final String url = UiUtils.getProfileImageUrl(userId);
				if (TextUtils.isEmpty(url)) {
					deliverYuv(defaultAvatar(ctx), callback);
					return;
				}
				// The image load is started from the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						ImageLoader.getInstance().loadImage(url, getStandartAvatarOptions(), new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String uri, View view, final Bitmap bitmap) {
								// A loaded bitmap is converted on the network thread. On a failure
								// the default picture is converted on the thread that reported it,
								// so the callback's thread depends on the path taken.
								AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
									@Override
									public void run() {
										deliverYuv(evenSized(bitmap), callback);
									}
								});
							}

							@Override
							public void onLoadingFailed(String uri, View view, FailReason reason) {
								deliverYuv(defaultAvatar(ctx), callback);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * A null bitmap or callback delivers nothing.
	 */
	private static void deliverYuv(Bitmap b, CommonCallback callback) {
		if (b != null && callback != null) {
			callback.onComplete(toI420(b), b.getWidth(), b.getHeight());
		}
	}

	public static DisplayImageOptions getStandartAvatarOptions() {
		// The same default avatar shows while loading, for an empty url and on failure; results
		// are cached in memory and on disk.
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).build();
	}

	public static void changeImageForFollow(Context context, boolean following, ImageView icon) {
		if (icon != null) {
			icon.setImageResource(following ? R.drawable.ic_following : R.drawable.ic_follow);
		}
	}

	// ---- animations ------------------------------------------------------------------------

	private static void animate(final View view, float fromX, float toX, float fromY, float toY, final boolean show, long ms) {
		if (view == null) {
			return;
		}
		AnimationSet set = new AnimationSet(true);
		// RELATIVE_TO_SELF values are fractions of the view's own size: -1 starts one full width
		// to the left, and 0 is its place in the layout.
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY));
		// A show fades from transparent to opaque while it slides; a hide fades out.
		set.addAnimation(new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0f));
		set.setDuration(ms);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
				// The view is made visible when a show starts, since an invisible view would not
				// show the animation.
				if (show) {
					view.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animation a) {
				if (!show) {
					// After a hide the view becomes GONE, so it no longer takes space in the
					// layout.
					view.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}
		});
		view.startAnimation(set);
	}

	private static final long ANIM_MS = 300;

	public static void animationShowFromLeft(View view) {
		animate(view, -1f, 0f, 0f, 0f, true, ANIM_MS);
	}

	public static void animationHideToLeft(View view) {
		animate(view, 0f, -1f, 0f, 0f, false, ANIM_MS);
	}

	/** speed: duration in tenths of a second. */
	public static void animationShowFromRight(View view, int speed) {
		// speed 3 gives 300 ms.
		animate(view, 1f, 0f, 0f, 0f, true, speed * 100L);
	}

	public static void animationHideToRight(View view, int speed) {
		animate(view, 0f, 1f, 0f, 0f, false, speed * 100L);
	}

	public static void animationShowFromBottom(View view) {
		animate(view, 0f, 0f, 1f, 0f, true, ANIM_MS);
	}

	public static void animationHideToBottom(View view) {
		animate(view, 0f, 0f, 0f, 1f, false, ANIM_MS);
	}

	// ---- notifications ---------------------------------------------------------------------

	static void postNotification(Context context, int id, String title, String text, PendingIntent contentIntent, boolean ongoing) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		// Channels exist from API 26; this one is created on first use with high importance, and
		// later calls reuse it.
		if (Build.VERSION.SDK_INT >= 26) {
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.utils_notification_channel), NotificationManager.IMPORTANCE_HIGH));
			}
			b = new Notification.Builder(context, CHANNEL_ID);
		} else {
			b = new Notification.Builder(context);
		}
		b.setSmallIcon(R.drawable.logo_oncam_notification).setContentTitle(title).setContentText(text).setTicker(text)
				.setOngoing(ongoing).setAutoCancel(!ongoing);
		if (contentIntent != null) {
			b.setContentIntent(contentIntent);
		}
		// Posting with an id that is already showing replaces that notification.
		nm.notify(id, b.build());
	}

	/** While a call runs in the background: an ongoing notification that brings it back. */
	public static void notifyWhenInBackGround(Context context, Intent returnIntent, String title, String text, String ticker) {
		// The caller's intent is copied and not changed; the flags bring an existing screen to the
		// front instead of starting a new one.
		Intent i = new Intent(returnIntent).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (i.getComponent() == null) {
			// With no component set, the intent targets the context's own class.
			i.setClass(context, context.getClass());
		}
		// The fixed request code plus FLAG_UPDATE_CURRENT makes each call replace the extras of
		// the earlier PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(context, ONGOING_BG_NOTIFICATION_ID, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		postNotification(context, ONGOING_BG_NOTIFICATION_ID, title, text, pi, true);
	}

	public static void notifyWhenInBackGround(Activity activity, String title, String text, String ticker) {
		// The notification reopens this same activity.
		notifyWhenInBackGround(activity, new Intent(activity, activity.getClass()), title, text, ticker);
	}

	public static void cancelOngoingBGNotification(Context context) {
		cancelOngoingBGNotification(context, ONGOING_BG_NOTIFICATION_ID);
	}

	public static void cancelOngoingBGNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/**
	 * A public call (or invitation to one) from a followed user: with the app in front its
	 * incoming-call screen opens at once, otherwise a notification (id: the call id's hash)
	 * opens it. details holds userid, username, callid and fullName.
	 */
	public static void notifyActiveUserWhenInBackGround(Context context, Map<String, String> details, String type) {
		// NEW_TASK allows the start from a context that is not an activity. Each entry of details
		// becomes a string extra.
		Intent i = new Intent(context, IncomingCallScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		for (Map.Entry<String, String> e : details.entrySet()) {
			i.putExtra(e.getKey(), e.getValue());
		}
		// While the app is open the incoming-call screen starts at once and no notification is
		// posted.
		if (isAppOpened()) {
			context.startActivity(i);
			return;
		}
		// These extras mark the screen as opened from a push notification.
		i.putExtra("gcm_parameter", true).putExtra("push_notification_clicked", true);
		String callId = details.get("callid");
		// The call id's hash is both the request code and the notification id: a repeat for the
		// same call replaces its notification, different calls get separate ones, and a null call
		// id uses 0.
		int id = callId == null ? 0 : callId.hashCode();
		PendingIntent pi = PendingIntent.getActivity(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Type "publiccallinvite", in any case, picks the invitation text; any other type uses the
		// calling text.
		String text = "publiccallinvite".equalsIgnoreCase(type)
				? details.get("fullName") + " " + context.getString(R.string.is_invitingyouto_followescall)
				: context.getString(R.string.utils_is_calling, details.get("fullName"));
		postNotification(context, id, context.getString(R.string.oncam_application), text, pi, false);
	}
}
