// Stand-in for com.google.android.gcm.GCMRegistrar (the GCM client library), which no served jar
// provides. Push is a device service that is not rebuilt here: register() issues a registration id
// itself and delivers the REGISTRATION intent to the app's GCMIntentService as the device would.
// Written from the app's calls only.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_SENDER = "sender";
	static final String PERMISSION_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException when the device can't receive pushes for this app. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
		PackageInfo info = packageInfo(context, PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(PERMISSION_RECEIVE)) {
			throw new UnsupportedOperationException("Application does not request " + PERMISSION_RECEIVE);
		}
	}

	/**
	 * Throws IllegalStateException unless the manifest declares the app's C2D_MESSAGE permission
	 * and a receiver, guarded by the SEND permission, for both the RECEIVE and REGISTRATION
	 * actions in the app's category.
	 */
	public static void checkManifest(Context context) {
		String pkg = context.getPackageName();
		String permission = pkg + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		for (String action : new String[] { ACTION_RECEIVE, ACTION_REGISTRATION }) {
			Intent intent = new Intent(action).addCategory(pkg).setPackage(pkg);
			List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
			boolean found = false;
			for (ResolveInfo ri : receivers) {
				ActivityInfo ai = ri.activityInfo;
				if (ai != null && PERMISSION_SEND.equals(ai.permission)) {
					found = true;
				}
			}
			if (!found) {
				throw new IllegalStateException("No receiver allowed to receive " + action + " (with permission " + PERMISSION_SEND + ")");
			}
		}
	}

	/** The stored registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	/**
	 * Registers the app for the senders: a new registration id is issued, stored (the device
	 * answers at once, so the app reads it from then on) and delivered, as the REGISTRATION
	 * intent, to the app's GCMIntentService (which calls onRegistered).
	 */
	public static void register(Context context, String... senderIds) {
		byte[] bytes = new byte[105];
		new SecureRandom().nextBytes(bytes);
		String regId = "APA91b" + android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
		setRegistrationId(context, regId);
		Intent intent = new Intent(ACTION_REGISTRATION)
				.setClassName(context, context.getPackageName() + ".GCMIntentService")
				.putExtra(EXTRA_REGISTRATION_ID, regId)
				.putExtra(EXTRA_SENDER, senderIds == null ? "" : android.text.TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId == null ? "" : regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static PackageInfo packageInfo(Context context, int flags) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Package not found: " + context.getPackageName());
		}
	}
}
