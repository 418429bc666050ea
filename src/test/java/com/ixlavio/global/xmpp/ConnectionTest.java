/*
 * Signs in through signIn, which also collects the named broadcasts. The test then checks the
 * connection's full JID and waits for the broadcasts that mark a finished connect. After
 * XmppServer.kick drops the session, it expects ConnectionLost and a second finished connect on a
 * new connection object.
 */
package com.ixlavio.global.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ixlavio.global.base.XmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

import stubs.liboncam.Backend;
import stubs.liboncam.XmppServer;

/** Keep connected: the signed-in user logs in from the start, and the app reconnects after a drop. */
public class ConnectionTest extends XmppTest {

	@Test
	public void signedInUserConnectsAndReconnectsAfterTheServerDropsIt() throws Exception {
		Backend.Account ann = signIn("ann@mail.test", "Ann", "Lee", "xmpp_reconnect", "xmppConnectedSuccess");
		XMPPConnection first = XmppManager.getInstance().getConnection();
		assertEquals(ann.id + "@xmpp.service.example/AND_" + ann.id + "_" + XmppManager.getInstance().getImei(), first.getUser());
		broadcast("xmpp_reconnect", i -> i.getIntExtra("TimerResponse", 0) == 6);
		broadcast("xmppConnectedSuccess");

		// The list is cleared so that the waits below only match broadcasts sent after the kick.
		broadcasts.clear();
		XmppServer.kick(ann.id);
		broadcast("xmpp_reconnect", i -> "ConnectionLost".equals(i.getStringExtra("msg")));
		broadcast("xmpp_reconnect", i -> i.getIntExtra("TimerResponse", 0) == 6);
		// The reconnect must build a fresh connection object rather than reuse the dropped one.
		assertNotSame(first, XmppManager.getInstance().getConnection());
		assertTrue(XmppManager.getInstance().isLoggedIn());
		broadcast("xmppConnectedSuccess");
	}
}
