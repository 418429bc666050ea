/*
 * Base activity that listens for XMPP-related broadcasts on behalf of its subclasses.
 * Connection-status broadcasts are registered in onResume and dropped in onPause, so they arrive
 * only between those two calls; the reconnect, ping and logout receivers live from onCreate to
 * onDestroy. Reconnect and ping intents are passed unchanged to OncamGoLive2.onIntent when the
 * running subclass is that activity, and are ignored for any other subclass. Subclasses that
 * override these lifecycle methods must call through to super to keep each registration paired
 * with its unregistration.
 */
package com.ixlavio.global.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixlavio.global.ui.v5.activity.OncamGoLive2;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

public abstract class XmppActivity extends FragmentActivity {

	private final static String TAG = XmppActivity.class.getSimpleName();

	/**
	 * The anonymous receivers capture XmppActivity.this, so each activity instance dispatches only
	 * to itself.
	 */
	private BroadcastReceiver reConnectBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (XmppActivity.this instanceof OncamGoLive2) {
				OncamGoLive2 call = (OncamGoLive2) XmppActivity.this;
				call.onIntent(intent);
			}
		}
	};

	private BroadcastReceiver xmppConnectionStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.TRACE(TAG, "");

			// connection state changes are only traced
			if (intent.getAction().equals("xmppDisconnected")) {
			} else if (intent.getAction().equals("xmppReconnected")) {
			} else if (intent.getAction().equals("xmppConnectionFailed")) {
			}
		}
	};

	private BroadcastReceiver xmppPingBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (XmppActivity.this instanceof OncamGoLive2) {
				OncamGoLive2 call = (OncamGoLive2) XmppActivity.this;
				call.onIntent(intent);
			}
		}
	};

	private BroadcastReceiver logoutBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter broadcast = new IntentFilter();
		broadcast.addAction("xmppDisconnected");
		broadcast.addAction("xmppReconnected");
		broadcast.addAction("xmppConnectionFailed");
		this.registerReceiver(xmppConnectionStatusReceiver, broadcast);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws if the receiver is not currently registered; the failure is
		// only logged, so onPause still completes.
		try {
			this.unregisterReceiver(xmppConnectionStatusReceiver);
		} catch (Exception e) {
			UiUtils.logLn("PG: XMPP: unable to unregister xmppConnectionStatusReceiver: " + e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.registerReceiver(reConnectBroadcastReceiver,
				new IntentFilter("xmpp_reconnect"));

		this.registerReceiver(xmppPingBroadcastReceiver,
				new IntentFilter("xmpp_socket_ping"));
		this.registerReceiver(logoutBroadcast,
				new IntentFilter("xmpp_logout"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each unregister has its own try block so that one failure does not skip the others.
		try {
			this.unregisterReceiver(reConnectBroadcastReceiver);
		} catch (Exception e) {
			UiUtils.logLn("PG: XMPP: unable to unregister reConnectBroadcastReceiver: " + e);
		}
		try {
			this.unregisterReceiver(xmppPingBroadcastReceiver);
		} catch (Exception e) {
			UiUtils.logLn("PG: XMPP: unable to unregister xmppPingBroadcastReceiver: " + e);
		}
		try{
		this.unregisterReceiver(logoutBroadcast);
		}catch(Exception ex){}
	}
}
