/*
 * Plays a one-to-one chat between Ann in the app and Bob's phone, a test XMPP client, reached
 * through the contacts tab. Ann's texts and voice note are read off Bob's connection. Bob's
 * replies are sent as packets to Ann's address and awaited in the conversation list. The
 * conversation is then reopened to show it comes back from the server, a message is deleted, and
 * it is reopened again to show the deletion held.
 */
package com.ixlavio.global.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.ui.v4.OncamMainActivity;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;

/** A one-to-one conversation, from the contacts tab. */
public class ConversationTest extends ChatSteps {

	@Test
	public void annAndBobTalk() throws Exception {
		OncamMainActivity main = withBob();
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_CONTACTS);
		device.settle();
		tap(R.id.text_chats);
		tapRow("Bob Ray");
		((EditText) view(R.id.v4_oncam_conversation_input_text)).setText("hello bob");
		tap(R.id.v4_oncam_conversation_input_send);
		// next returns the first packet Bob's phone gets that matches; requiring a body skips
		// bodiless messages such as chat states.
		Message toBob = (Message) bobsPhone.next(p -> p instanceof Message && ((Message) p).getBody() != null);
		assertEquals("hello bob", toBob.getBody());

		// a text just sent shows sent once the server has it, and can be deleted at once
		((EditText) view(R.id.v4_oncam_conversation_input_text)).setText("oops");
		tap(R.id.v4_oncam_conversation_input_send);
		// Deletion is tried only after the row's sending spinner hides, which marks the server as
		// having the message.
		waitFor(() -> !row("oops").findViewById(R.id.progressBarSending).isShown());
		row("oops").performLongClick();
		// A long click selects the row; the top bar then offers deletion, which the positive
		// dialog button confirms.
		tap(R.id.selected_top_bar);
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(withText("oops") == null);

		// Bob addresses Ann by her user id at the chat service's domain.
		Message reply = new Message(ann.id + "@xmpp.service.example", Message.Type.chat);
		reply.setBody("hi ann");
		bobsPhone.connection.sendPacket(reply);
		ListView list = (ListView) view(android.R.id.list);
		// Two rows remain: "hello bob" and Bob's "hi ann", since "oops" was deleted.
		waitFor(() -> list.getAdapter().getCount() == 2);

		// Ann holds the microphone for three seconds
		holdMic();
		// A voice note is told apart by its "subtype" property being "audio"; its body is JSON
		// holding the upload's url.
		Message voice = (Message) bobsPhone.next(p -> p instanceof Message && "audio".equals(((Message) p).getProperty("subtype")));
		JSONObject note = new JSONObject(voice.getBody());
		// The uploaded file is keyed by the url's last path segment; the recording Ann sent is
		// expected to be 2000 bytes.
		assertEquals(2000, files.get(note.getString("url").replaceAll(".*/", "")).length);

		// Bob's voice note comes and is fetched
		Message bobsNote = new Message(ann.id + "@xmpp.service.example", Message.Type.chat);
		// files.put stores Bob's 3000-byte note and returns its url; the duration travels as the
		// string "4".
		bobsNote.setBody(new JSONObject().put("url", files.put("bob.m4a", new byte[3000])).put("duration", "4").toString());
		bobsNote.setProperty("subtype", "audio");
		bobsPhone.connection.sendPacket(bobsNote);
		// Rows are the two texts, Ann's note and Bob's note at index 3, which must also finish
		// downloading.
		waitFor(() -> list.getAdapter().getCount() == 4 && ((ConversationMessage) list.getAdapter().getItem(3)).isDownloaded());

		// opened again, the conversation is the server's; Ann deletes her text
		device.current().finish();
		device.settle();
		tapRow("Bob Ray");
		ListView again = (ListView) view(android.R.id.list);
		// A fresh list after reopening must again reach four rows.
		waitFor(() -> again.getAdapter().getCount() == 4);
		row("hello bob").performLongClick();
		tap(R.id.selected_top_bar);
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		// Deleting "hello bob" leaves three rows at once.
		assertEquals(3, again.getAdapter().getCount());
		device.current().finish();
		device.settle();
		tapRow("Bob Ray");
		ListView third = (ListView) view(android.R.id.list);
		// A third opening shows the deletion was kept: three rows, with neither "hello bob" nor
		// "oops".
		waitFor(() -> third.getAdapter().getCount() == 3);
		assertTrue(withText("hi ann") != null && withText("hello bob") == null && withText("oops") == null);
	}
}
