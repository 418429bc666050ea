package com.ixlavio.global.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Named serial worker threads. Each name (or AsyncThreadType) has one looper thread whose queue
 * runs posted work in order; the UI/MAIN, CALLBACK, CONTACTS_CALLBACK, DEFAULT and PAYLOAD types
 * post to the main looper.
 */
public class AsyncNetworkThread {
	private static final String TAG = "AsyncNetworkThread";

	public enum AsyncThreadType {
		UI, MAIN, UI_THREAD, DEFAULT, BACKGROUND, BROADCAST, CALL, CALLBACK, CLEANUP, CONTACTS_CALLBACK,
		FOLLOW_STATE, PAYLOAD, USER_ACTIONS;

		boolean isMainThread() {
			// CALLBACK, CONTACTS_CALLBACK, DEFAULT and PAYLOAD too: their work (call events, the
			// phone contacts' lists, room payloads, loader results, the call manager's steps)
			// updates views.
			return this == UI || this == MAIN || this == UI_THREAD || this == CALLBACK || this == CONTACTS_CALLBACK
					|| this == DEFAULT || this == PAYLOAD;
		}
	}

	/** Other names callers use for the main-thread types. */
	public static final class ThreadType {
		public static final AsyncThreadType MAIN = AsyncThreadType.MAIN;
		public static final AsyncThreadType UI = AsyncThreadType.UI;
	}

	public static final class ThreadKeys {
		public static final AsyncThreadType MAIN = AsyncThreadType.MAIN;
		public static final AsyncThreadType UI = AsyncThreadType.UI;
	}

	public static final class Names {
		public static final AsyncThreadType UI = AsyncThreadType.UI;
	}

	/**
	 * Work run on the thread: call() runs there; onResult gets its value, onException anything it
	 * throws, both on the same thread.
	 */
	public static abstract class NetworkTask<T> implements Callable<T>, Runnable {
		@Override
		public abstract T call() throws Exception;

		public void onResult(T result) {
		}

		public void onException(Exception e) {
			Log.ERROR(TAG, "task failed", e);
		}

		@Override
		public final void run() {
			T result;
			try {
				result = call();
			} catch (Exception e) {
				onException(e);
				return;
			}
			onResult(result);
		}
	}

	private static final Map<String, AsyncNetworkThread> instances = new HashMap<String, AsyncNetworkThread>();

	private final String name;
	private final Handler handler;

	private AsyncNetworkThread(String name, Looper looper) {
		this.name = name;
		this.handler = new Handler(looper);
	}

	public static AsyncNetworkThread getInstance(AsyncThreadType type) {
		return type.isMainThread() ? getInstance("_" + AsyncThreadType.UI.name(), true)
				: getInstance("_" + type.name().toLowerCase(), false);
	}

	public static AsyncNetworkThread getInstance(String name) {
		return getInstance(name, false);
	}

	private static synchronized AsyncNetworkThread getInstance(String name, boolean mainLooper) {
		AsyncNetworkThread thread = instances.get(name);
		if (thread == null) {
			Looper looper;
			if (mainLooper) {
				looper = Looper.getMainLooper();
			} else {
				HandlerThread ht = new HandlerThread(name);
				ht.start();
				looper = ht.getLooper();
			}
			thread = new AsyncNetworkThread(name, looper);
			instances.put(name, thread);
		}
		return thread;
	}

	public String getName() {
		return name;
	}

	public void post(Runnable runnable) {
		handler.post(runnable);
	}
}
