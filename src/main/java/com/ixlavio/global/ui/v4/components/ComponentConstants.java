/*
 * Holds two log prefixes and a per-instance watcher of ACTION_USER_PRESENT. attach registers the
 * receiver on an activity, the receiver calls the unlock listener, and detach unregisters it. The
 * attached flag makes repeated attach or detach calls do nothing.
 */
package com.ixlavio.global.ui.v4.components;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixlavio.global.util.Log;

/**
 * Log prefixes of the call display, and a watcher of the device being unlocked while a call screen
 * is attached (the camera preview must then be restarted, see OncamLiveChat.onCreate).
 */
public class ComponentConstants {

	public static final String LOG_PREFIX = "[SCREEN_UNLOCK] ";
	public static final String VIDEO_CALL_DISPLAY = "[VIDEO_CALL_DISPLAY] ";
	private static final String TAG = ComponentConstants.class.getSimpleName();

	public interface UnlockListener {
		void onUnlocked();
	}

	private UnlockListener unlockListener;
	private boolean attached = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With no listener set, the broadcast is ignored. The listener can be set before or
			// after attach.
			if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && unlockListener != null) {
				unlockListener.onUnlocked();
			}
		}
	};

	public void setUnlockListener(UnlockListener listener) {
		unlockListener = listener;
	}

	public void attach(Activity activity) {
		if (!attached) {
			activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
			attached = true;
		}
	}

	/**
	 * Must be given the activity passed to attach. Any other one makes unregisterReceiver throw
	 * IllegalArgumentException, which is only logged, and the flag is reset anyway.
	 */
	public void detach(Activity activity) {
		if (attached) {
			try {
				activity.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				Log.WARNING(TAG, "receiver was not registered");
			}
			attached = false;
		}
	}
}
