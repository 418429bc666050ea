package com.ixlavio.global.chat;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.JoinGroupByPassCodeStepTwo;
import com.ixlavio.global.ui.v4.OncamChatRoomActivity;
import com.ixlavio.global.ui.v4.OncamGroupListActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RoomType;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.Test;
import org.robolectric.Shadows;

/** Private groups: Bob's, which Ann joins by its pass code and talks in; Ann's, made with Bob. */
public class PrivateGroupTest extends ChatSteps {

	@Test
	public void annJoinsByPassCodeAndTalks() throws Exception {
		OncamMainActivity main = withBob();
		String room = "hikers" + System.currentTimeMillis();
		MultiUserChat muc = new MultiUserChat(bobsPhone.connection, room + "@conference.xmpp.service.example");
		muc.create(String.valueOf(bob.id));
		muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		IQ setPrivate = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='http://jabber.org/protocol/muc#roomtype'><type>private</type><name>Hikers</name></query>";
			}
		};
		setPrivate.setTo(room + "@conference.xmpp.service.example");
		setPrivate.setType(IQ.Type.SET);
		PacketCollector answer = bobsPhone.connection.createPacketCollector(new PacketIDFilter(setPrivate.getPacketID()));
		bobsPhone.connection.sendPacket(setPrivate);
		String code = ((RoomType) answer.nextResult(5000)).getPassCode();

		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_CONTACTS);
		device.settle();
		tap(R.id.text_chats);
		tap(R.id.selectGroupButton);
		tap(withText("Join private group"));
		((EditText) ((ViewGroup) ((ViewGroup) view(android.R.id.content)).getChildAt(0)).getChildAt(0)).setText(code);
		tap(withText("Next"));
		waitFor(() -> device.current() instanceof JoinGroupByPassCodeStepTwo);
		assertEquals("Hikers", text(R.id.group_name));
		tap(R.id.join_group);
		waitFor(() -> device.current() instanceof OncamChatRoomActivity);

		((EditText) view(R.id.v4_oncam_conversation_input_text)).setText("hello hikers");
		tap(R.id.v4_oncam_conversation_input_send);
		Message said = (Message) bobsPhone.next(p -> p instanceof Message && "hello hikers".equals(((Message) p).getBody()));
		assertEquals(Message.Type.groupchat, said.getType());
	}

	@Test
	public void annCreatesAGroupWithBob() throws Exception {
		OncamMainActivity main = withBob();
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_CONTACTS);
		device.settle();
		tap(R.id.text_chats);
		tap(R.id.selectGroupButton);
		tap(withText("Create a private group"));
		ViewGroup editor = (ViewGroup) ((ViewGroup) view(R.id.v4_privategroup_editor_fragment)).getChildAt(0);
		((EditText) editor.getChildAt(0)).setText("Climbers");
		tapRow("Bob Ray");
		Shadows.shadowOf(device.current()).clickMenuItem(R.id.send_event);
		waitFor(() -> device.current() instanceof OncamGroupListActivity);
		Message invite = (Message) bobsPhone.next(p -> p instanceof Message && p.getExtension("x", "http://jabber.org/protocol/muc#user") != null);
		assertEquals("Climbers", ((MUCUser) invite.getExtension("x", "http://jabber.org/protocol/muc#user")).getInvite().getReason());
		waitFor(() -> withText("Climbers") != null);
	}
}
