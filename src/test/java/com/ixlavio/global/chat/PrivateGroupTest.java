package com.ixlavio.global.chat;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.JoinGroupByPassCodeStepTwo;
import com.ixlavio.global.ui.v4.OncamChatRoomActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RoomType;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;

/** Bob's private group, which Ann joins by its pass code and talks in. */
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
}
