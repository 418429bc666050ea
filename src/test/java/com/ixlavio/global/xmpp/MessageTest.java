/*
 * Ann's app and Bob's phone, a second client from phone(), follow each other on the stub server.
 * The test waits until each sees the other online. It then sends a message from the conversation
 * screen and reads it on Bob's phone. Finally Bob sends a poke, and the test checks the app's
 * conversation list and the screen's list adapter.
 */
package com.ixlavio.global.xmpp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.ui.v4.OncamConversationActivity;
import com.ixlavio.global.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import stubs.liboncam.Backend;
import stubs.liboncam.XmppServer;

/** Two signed-in users see each other online and exchange a one-to-one message and a poke ("Hi"). */
public class MessageTest extends XmppTest {

	@Test
	public void friendsSeeEachOtherAndExchangeAMessage() throws Exception {
		Backend.Account ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		// Following both ways puts each user in the other's roster, which the presence waits below
		// rely on.
		XmppServer.follow(ann.id, bob.id, true);
		XmppServer.follow(bob.id, ann.id, true);
		Phone bobsPhone = phone(bob);
		start("RefreshRecentList");
		// Both directions are awaited: the app sees Bob online, and Bob's roster sees Ann
		// available. Sending any earlier would race the presence exchange.
		waitFor(() -> OncamXmppConnection.isUserOnline(String.valueOf(bob.id)));
		waitFor(() -> bobsPhone.connection.getRoster().getPresence(ann.id + "@xmpp.service.example").isAvailable());

		// the contact list opens the conversation with these extras (ContactsListView)
		Activity chat = device.open(new Intent(device.app, OncamConversationActivity.class)
				.putExtra("userid", bob.id + "@chatweb.example").putExtra("firstname", "Bob").putExtra("lastname", "Ray"));
		((EditText) chat.findViewById(R.id.v4_oncam_conversation_input_text)).setText("hello bob");
		chat.findViewById(R.id.v4_oncam_conversation_input_send).performClick();
		// The filter skips any message that has no body.
		Message toBob = (Message) bobsPhone.next(p -> p instanceof Message && ((Message) p).getBody() != null);
		assertEquals("hello bob", toBob.getBody());
		// Only the bare JID is compared; the resource after the slash is cut off.
		assertEquals(ann.id + "@xmpp.service.example", toBob.getFrom().split("/")[0]);

		// Bob answers with a poke, as the app's profile screen sends it
		Message poke = new Message(ann.id + "@messaging.example", Message.Type.chat);
		// The body is the app's own poke string resource, which the app stores as the text "Hi".
		poke.setBody(chat.getString(R.string.v5_iv_other_user_hi_icon));
		bobsPhone.connection.sendPacket(poke);
		// The refresh broadcast names the sender's id in its "from" extra.
		assertEquals(String.valueOf(bob.id), broadcast("RefreshRecentList", i -> i.hasExtra("from")).getStringExtra("from"));
		ConversationMessage last = OncamXmppConnection.getInstance().getConversationList()
				.get(OncamXmppConnection.getInstance().getConversationList().size() - 1);
		assertEquals("Hi", last.getMessage());
		assertEquals(bob.id, last.getFromUserId());
		// Running the looper for 200 ms lets the list catch up. It must then hold 2 rows: the sent
		// message and the poke.
		device.run(200, false);
		assertEquals(2, ((ListView) chat.findViewById(android.R.id.list)).getAdapter().getCount());
	}
}
