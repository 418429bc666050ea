/*
 * Bob's phone creates a MUC room, accepting the default configuration, and posts one message
 * before the app joins. The app's room screen is then opened on that room. The test checks the
 * history and member broadcasts along with the OncamXmppConnection lists they fill. It then sends
 * a message each way: Bob to the room, and the screen's input to Bob's phone.
 */
package com.ixlavio.global.xmpp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.OncamChatRoomActivity;
import com.ixlavio.global.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;

import stubs.liboncam.Backend;

/** A room (MUC): the room screen gets the members and stored messages, the new ones, and sends to the room. */
public class RoomTest extends XmppTest {

	@Test
	public void roomMessagesGoBothWaysAndAreStored() throws Exception {
		storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		Phone bobsPhone = phone(bob);
		// the server keeps rooms between runs: a new room each run
		String team = "team" + System.currentTimeMillis();
		MultiUserChat room = new MultiUserChat(bobsPhone.connection, team + "@conference.xmpp.service.example");
		// Bob's id is used as his room nickname. Submitting an empty form accepts the default
		// configuration, which unlocks the new room.
		room.create(String.valueOf(bob.id));
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		// The message is sent before the app joins, so it can only reach the app as stored room
		// history.
		room.sendMessage("first");
		start("chatRoomFilter", "FetchedRoomHistory", "FetchedRoomMemberList");

		// the group list opens the room with these extras (OncamGroupListActivity)
		Activity screen = device.open(new Intent(device.app, OncamChatRoomActivity.class)
				.putExtra("roomId", team).putExtra("roomName", "Team"));
		// The history broadcast names the room by its bare name, without the conference domain.
		assertEquals(team, broadcast("FetchedRoomHistory").getStringExtra("roomId"));
		assertEquals("first", OncamXmppConnection.getInstance().getCurrentRoomHistory().get(0)._body);
		// A history entry's _name is the sender's room nickname, which is Bob's id.
		assertEquals(String.valueOf(bob.id), OncamXmppConnection.getInstance().getCurrentRoomHistory().get(0)._name);
		broadcast("FetchedRoomMemberList");
		// The member entry carries Bob's id as jid, his owner affiliation and the first name from
		// his account.
		assertEquals(String.valueOf(bob.id), OncamXmppConnection.getInstance().getRoomMemberInfos().get(0).jid);
		assertEquals("owner", OncamXmppConnection.getInstance().getRoomMemberInfos().get(0).affiliation);
		assertEquals("Bob", OncamXmppConnection.getInstance().getRoomMemberInfos().get(0).firstname);

		// The live message must wait until both Bob and the app are in the room (2 occupants), or
		// the app could miss it.
		waitFor(() -> room.getOccupantsCount() == 2);
		room.sendMessage("hello room");
		// The room broadcast carries the text in newGroupMessage and the sender's id in
		// groupchatsentId.
		Intent got = broadcast("chatRoomFilter", i -> "hello room".equals(i.getStringExtra("newGroupMessage")));
		assertEquals(team, got.getStringExtra("roomId"));
		assertEquals(String.valueOf(bob.id), got.getStringExtra("groupchatsentId"));

		((EditText) screen.findViewById(R.id.v4_oncam_conversation_input_text)).setText("hi all");
		screen.findViewById(R.id.v4_oncam_conversation_input_send).performClick();
		Message toRoom = (Message) bobsPhone.next(p -> p instanceof Message && "hi all".equals(((Message) p).getBody()));
		// The screen sends to the room as a groupchat message.
		assertEquals(Message.Type.groupchat, toRoom.getType());
	}
}
