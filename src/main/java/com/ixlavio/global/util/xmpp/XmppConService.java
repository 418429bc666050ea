/*
 * Started service that makes one connection attempt per start on the "_xmpp" network thread,
 * through XmppManager outside application mode or OncamXmppConnection inside it. A failed attempt
 * enqueues CAUSE_CONNECT_EXCEPTION with the command queue manager, which feeds the reconnect loop
 * again.
 */
package com.ixlavio.global.util.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.OncamClientBridge;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;

public class XmppConService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		AsyncNetworkThread.getInstance("_xmpp").post(
				new Runnable() {

					@Override
					public void run() {

						if (!OncamClientBridge.isApplicationMode()) {
							try {
								XmppManager.getInstance().forceConnect(
										XmppConService.this);
							} catch (Exception e) {
								e.printStackTrace();
								CommandQueueManager.getInstance(
										XmppConService.this).enqueueCommand(
										CommandQueueManager.CAUSE_CONNECT_EXCEPTION);
							}
						} else {
							try {
								OncamXmppConnection.getInstance().forceconnect(
										XmppConService.this);
							} catch (Exception e) {
								e.printStackTrace();
								CommandQueueManager.getInstance(
										XmppConService.this).enqueueCommand(
										CommandQueueManager.CAUSE_CONNECT_EXCEPTION);

							} finally {

								// Runs in application mode whether or not the connection attempt
								// threw.
								UiUtils.displayAppPN(XmppConService.this);
							}
						}
					}
				});

		// The system does not recreate the service after killing it, so restarts depend on callers
		// such as restartXmpp.
		return START_NOT_STICKY;
	}

}
