/*
 * Forwards the ACTION_USER_PRESENT broadcast to every UnlockListener added so far. The registered
 * flag turns a repeated register or unregister into a no-op, and both methods are synchronized, so
 * two threads cannot both register the receiver. Listeners sit in a copy-on-write list, so a
 * listener added while onReceive is looping does not disturb that loop.
 */
package com.ixlavio.global.ui.v4.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixlavio.global.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the keyguard unlock broadcast and tells the listeners when the user unlocks the
 * device. register/unregister pair with the host's lifecycle.
 */
public class ScreenStateMonitor extends BroadcastReceiver {

	public static final String TAG = "ScreenStateMonitor: ";

	public interface UnlockListener {
		void onUnlocked();
	}

	private final List<UnlockListener> unlockListeners = new CopyOnWriteArrayList<UnlockListener>();
	private boolean registered = false;

	public void addUnlockListener(UnlockListener listener) {
		// Null and a listener already in the list are ignored, so a listener added twice is still
		// called once per unlock.
		if (listener != null && !unlockListeners.contains(listener)) unlockListeners.add(listener);
	}

	public synchronized void register(Context context) {
		if (registered) return;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(this, filter);
		registered = true;
	}

	public synchronized void unregister(Context context) {
		if (!registered) return;
		// Unregistering a receiver the context does not know throws IllegalArgumentException; it
		// is caught and the flag is still cleared, so a later register starts over.
		try {
			context.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			Log.ERROR(TAG, "receiver was not registered");
		}
		registered = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.DEBUG(TAG, "" + action);
		if (Intent.ACTION_USER_PRESENT.equals(action)) {
			for (UnlockListener l : unlockListeners) l.onUnlocked();
		}
	}
}
