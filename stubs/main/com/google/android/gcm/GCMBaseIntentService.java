// Stand-in for com.google.android.gcm.GCMBaseIntentService (the GCM client library), which no
// served jar provides. An IntentService that turns the push service's intents (REGISTRATION from
// GCMRegistrar.register, RECEIVE from GCMBroadcastReceiver) into the app's callbacks. Written from
// the app's subclass (GCMIntentService) only.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
	private static final String TAG = "GCMBaseIntentService";
	private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds == null ? "" : android.text.TextUtils.join(",", senderIds)));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** Return true to let the registration be retried. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				String old = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, old);
			} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// In the GCM library, a true result here schedules a registration retry with
				// backoff. This stub only logs, and nothing is retried.
				if (onRecoverableError(context, error)) {
					Log.d(TAG, "recoverable error, registration may be retried");
				}
			} else {
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				int count = 0;
				try {
					count = total == null ? 0 : Integer.parseInt(total);
				} catch (NumberFormatException e) {
					Log.w(TAG, "bad total_deleted: " + total);
				}
				onDeletedMessages(context, count);
			} else {
				onMessage(context, intent);
			}
		}
	}
}
