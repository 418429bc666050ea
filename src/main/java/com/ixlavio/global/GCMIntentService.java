/*
 * Receives GCM callbacks through the GCM library's base intent service. It stores the current
 * registration id in a static field for the rest of the app. It hands each incoming message to
 * PushNotifier, which does all filtering and display.
 */
package com.ixlavio.global;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixlavio.global.util.UiUtils;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = GCMIntentService.class.getSimpleName();
	
	/**
	 * Static so other code can read the latest id without a reference to the service; it goes back
	 * to "" after unregistering.
	 */
	public static String registrationId = "";
	boolean isRegistered = false;
	Context selfContext;

	public GCMIntentService() {
		// The sender id passed to the base class decides which sender this service registers for.
		super("YOUR_GCM_SENDER_ID");
		selfContext = this;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		GCMIntentService.registrationId = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		GCMIntentService.registrationId = "";
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The extras are logged before handling, so the raw push is visible even if PushNotifier
		// later drops it.
		UiUtils.printIntentBundle("PG: PUSH: GCM: ", intent);
		
		PushNotifier.getInstance().handlePush(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// The base class decides whether the error is retried; this override only adds logging.
		return super.onRecoverableError(context, errorId);
	}

}
