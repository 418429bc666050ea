/*
 * Receives Pushy push broadcasts, logs their extras, and passes them to the same PushNotifier path
 * used for GCM. It catches all exceptions, so a bad push cannot crash the receiver.
 */
package com.ixlavio.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlavio.global.util.UiUtils;

public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		UiUtils.printIntentBundle("PG: PUSH: Pushy: ", intent);
        try {
			PushNotifier.getInstance().handlePush(context, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
