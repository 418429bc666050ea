// Stand-in for com.crashlytics.android.Crashlytics (crash reporting), which no served jar provides.
// There is no crash-report backend here, so a logged exception goes to the app's log.
package com.crashlytics.android;

import com.ixlavio.global.util.Log;

public class Crashlytics {
	public static void logException(Throwable throwable) {
		Log.ERROR("Crashlytics", "logged exception", throwable);
	}
}
