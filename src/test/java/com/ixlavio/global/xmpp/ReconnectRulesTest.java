package com.ixlavio.global.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.util.xmpp.CommandQueueManager;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

import stubs.liboncam.Backend;
import stubs.liboncam.XmppServer;

/**
 * The reconnect queue's rules while connected: a connect command (a hub opened again) finishes at
 * once as already connected, a cause already queued is not queued twice, and a ping failure
 * within a ping interval of the connect is dropped, and a drop while that runner winds down is not.
 */
public class ReconnectRulesTest extends XmppTest {

	@Test
	public void commandsWhileConnectedLeaveTheConnectionAlone() throws Exception {
		signIn("ann@mail.test", "Ann", "Lee", "xmpp_reconnect");
		XMPPConnection connection = XmppManager.getInstance().getConnection();
		CommandQueueManager queue = CommandQueueManager.getInstance(device.app);

		broadcasts.clear();
		queue.enqueueCommand(CommandQueueManager.CAUSE_MAIN_ACTIVITY);
		queue.enqueueCommand(CommandQueueManager.CAUSE_MAIN_ACTIVITY);
		assertEquals(1, queue.getCommandsSnapshot().size());
		assertEquals(6, broadcast("xmpp_reconnect", i -> i.getBooleanExtra("IsAlreadyConnected", false))
				.getIntExtra("TimerResponse", 0));

		broadcasts.clear();
		queue.enqueueCommand(CommandQueueManager.CAUSE_PING_FAILED);
		device.run(3000, false);
		for (Intent i : broadcasts) {
			assertNull(i.getStringExtra("msg"));
		}
		assertSame(connection, XmppManager.getInstance().getConnection());
	}

	@Test
	public void aDropRightAfterADroppedPingFailureStillReconnects() throws Exception {
		Backend.Account ann = signIn("ann@mail.test", "Ann", "Lee", "xmpp_reconnect");
		XMPPConnection connection = XmppManager.getInstance().getConnection();
		broadcasts.clear();
		CommandQueueManager.getInstance(device.app).enqueueCommand(CommandQueueManager.CAUSE_PING_FAILED);
		device.run(100, false);
		XmppServer.kick(ann.id);
		broadcast("xmpp_reconnect", i -> "ConnectionLost".equals(i.getStringExtra("msg")));
		broadcasts.clear();
		broadcast("xmpp_reconnect", i -> i.getIntExtra("TimerResponse", 0) == 6);
		assertNotSame(connection, XmppManager.getInstance().getConnection());
	}
}
