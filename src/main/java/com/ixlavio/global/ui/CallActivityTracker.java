package com.ixlavio.global.ui;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Remembers the call screen in the foreground, so others can reach or avoid it. */
public class CallActivityTracker {

	private static final CallActivityTracker instance = new CallActivityTracker();
	private WeakReference<Activity> current = new WeakReference<Activity>(null);

	public static CallActivityTracker getInstance() {
		return instance;
	}

	public synchronized void register(Activity activity) {
		current = new WeakReference<Activity>(activity);
	}

	public synchronized void unregister() {
		current = new WeakReference<Activity>(null);
	}
}
