package com.ixlavio.global.util;

/**
 * The app's log: one method per level over android.util.Log, each line tagged with the app's tag.
 * TRACE is the most verbose level (android VERBOSE).
 */
public final class Log {
	private static final String APP_TAG = "Oncam";

	private Log() {
	}

	private static String tag(String tag) {
		return tag == null || tag.length() == 0 ? APP_TAG : APP_TAG + "/" + tag;
	}

	private static String msg(Object msg) {
		return msg == null ? "(null)" : msg.toString();
	}

	public static void TRACE(String tag, Object msg) {
		android.util.Log.v(tag(tag), msg(msg));
	}

	public static void DEBUG(String tag, Object msg) {
		android.util.Log.d(tag(tag), msg(msg));
	}

	public static void INFO(String tag, Object msg) {
		android.util.Log.i(tag(tag), msg(msg));
	}

	public static void WARNING(String tag, Object msg) {
		android.util.Log.w(tag(tag), msg(msg));
	}

	public static void WARNING(String tag, Object msg, Throwable t) {
		android.util.Log.w(tag(tag), msg(msg), t);
	}

	public static void ERROR(String tag, Object msg) {
		android.util.Log.e(tag(tag), msg(msg));
	}

	public static void ERROR(String tag, Object msg, Throwable t) {
		android.util.Log.e(tag(tag), msg(msg), t);
	}
}
