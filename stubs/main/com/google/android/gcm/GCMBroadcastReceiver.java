// Stand-in for com.google.android.gcm.GCMBroadcastReceiver (the GCM client library), which no
// served jar provides; the app's manifest declares it for the push service's RECEIVE and
// REGISTRATION intents. It hands each one to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
