package com.ixlavio.global.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Base64;

import com.ixlavio.global.model.UserInfo;

/**
 * Keeps the signed-in user (a UserInfo, stored as its parcel bytes) in the app's preferences, so
 * the splash can restore it at start and push handling can tell whether anyone is signed in.
 */
public class NotificationBadgeStore {
	private static final String TAG = "NotificationBadgeStore";
	private static final String PREFS = "notification_badge_store";
	private static final String KEY_USER = "user_info";

	private final SharedPreferences prefs;

	public NotificationBadgeStore(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The stored user, or null when none is stored (or it can no longer be read). */
	public UserInfo getUserInfo() {
		String data = prefs.getString(KEY_USER, null);
		if (data == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			return UserInfo.CREATOR.createFromParcel(parcel);
		} catch (RuntimeException e) {
			Log.ERROR(TAG, "stored user unreadable", e);
			return null;
		} finally {
			parcel.recycle();
		}
	}

	public UserInfo getUser() {
		return getUserInfo();
	}

	/** Stores the user; null removes the stored one. */
	public void update(UserInfo userInfo) {
		if (userInfo == null) {
			prefs.edit().remove(KEY_USER).commit();
			return;
		}
		Parcel parcel = Parcel.obtain();
		try {
			userInfo.writeToParcel(parcel, 0);
			prefs.edit().putString(KEY_USER, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).commit();
		} finally {
			parcel.recycle();
		}
	}

	/** Changes the stored user's profile picture to url. */
	public void updateProfileImage(String url) {
		UserInfo userInfo = getUserInfo();
		if (userInfo != null) {
			userInfo.setProfilePictureUrl(url);
			update(userInfo);
		}
	}
}
