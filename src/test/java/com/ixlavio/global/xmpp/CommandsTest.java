package com.ixlavio.global.xmpp;

import static org.junit.Assert.assertEquals;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.util.XmppCallSender;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;

import stubs.liboncam.Backend;
import stubs.liboncam.XmppServer;

/**
 * The app's ad-hoc commands through the server: a friend's public call (node checkdropincall)
 * reaches the app, the app accepts it, its end comes as livecall_end and the call is in the
 * history the calls tab asks for; a drop-in grant (node perm)
 * changes the friend's permission and is broadcast.
 */
public class CommandsTest extends XmppTest {

	@Test
	public void callAndPermissionCommandsReachTheApp() throws Exception {
		Backend.Account ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		XmppServer.follow(ann.id, bob.id, true);
		XmppServer.follow(bob.id, ann.id, true);
		Phone bobsPhone = phone(bob);
		start("livecall_end", "RefreshProfilePermission", "VideoCallHistory");

		// Bob starts a public call, as XmppCallSender.sendStartPublicCall sends it
		IQ callStart = command(bob.id + "@forward.xmpp.example", "checkdropincall",
				"<field var='content' type='publiccall' calltype='init' callid='c1'><value>{}</value></field>");
		bobsPhone.connection.sendPacket(callStart);
		assertEquals(IQ.Type.RESULT, ((IQ) bobsPhone.next(p -> callStart.getPacketID().equals(p.getPacketID()))).getType());
		waitFor(() -> "livecall_incoming".equals(OncamApplication.getInstance().getCallStateMapFor("c1")));

		XmppCallSender.acceptCall("c1", bob.id);
		IQ accepted = (IQ) bobsPhone.next(p -> p instanceof IQ && p.toXML().contains("acceptcall"));
		assertEquals(ann.id + "@xmpp.service.example", accepted.getFrom().split("/")[0]);

		bobsPhone.connection.sendPacket(command(bob.id + "@forward.xmpp.example", "checkdropincall",
				"<field var='content' type='publiccall' calltype='end' callid='c1'><value>{}</value></field>"));
		assertEquals("c1", broadcast("livecall_end").getStringExtra("private_call_id"));
		XmppCallSender.getInstance().requestCallHistory();
		assertEquals(1, broadcast("VideoCallHistory").getIntExtra("insert", 0));

		// Bob lets Ann drop in on him
		PeopleInfo bobInList = XmppManager.getInstance().getPeopleList().get(0);
		assertEquals("0", bobInList.dropin);
		bobsPhone.connection.sendPacket(command(ann.id + "@perm.chatweb.example", "perm",
				"<field var='perm'><value>p_dropin</value></field><field var='value'><value>1</value></field>"));
		broadcast("RefreshProfilePermission");
		assertEquals("2", bobInList.dropin);
	}
}
