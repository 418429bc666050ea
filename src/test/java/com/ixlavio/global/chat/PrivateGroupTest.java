/*
 * Covers private group chat in two tests. In the first, Ann joins Bob's group by its pass code,
 * sends a message and gets Bob's reply, and the conversation's day headers are checked. In the
 * second, Ann creates a group with Bob, and the invitation reaching Bob's phone is checked. Bob's
 * phone reads what Ann sends and replies to the room's bare address.
 */
package com.ixlavio.global.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.OncamGroupListActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.Test;
import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Private groups: Bob's, which Ann joins by its pass code and talks in; Ann's, made with Bob. */
public class PrivateGroupTest extends ChatSteps {

	@Test
	public void annJoinsByPassCodeAndTalks() throws Exception {
		OncamMainActivity main = withBob();
		String code = bobsPrivateGroup("Hikers");
		joinByPassCode(main, code, "Hikers");

		((EditText) view(R.id.v4_oncam_conversation_input_text)).setText("hello hikers");
		tap(R.id.v4_oncam_conversation_input_send);
		Message said = (Message) bobsPhone.next(p -> p instanceof Message && "hello hikers".equals(((Message) p).getBody()));
		// Group messages go out with the groupchat type rather than chat.
		assertEquals(Message.Type.groupchat, said.getType());

		// parseBareAddress drops the resource from the sender's room address, so Bob's reply goes
		// to the room itself.
		Message answer = new Message(StringUtils.parseBareAddress(said.getFrom()), Message.Type.groupchat);
		answer.setBody("me, at six");
		bobsPhone.connection.sendPacket(answer);
		waitFor(() -> withText("me, at six") != null);
		// both messages are of today: one day header, today's date
		ListView list = (ListView) row("me, at six").getParent();
		List<String> days = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View day = list.getChildAt(i).findViewById(R.id.v4_oncam_conversation_top_layout);
			// A row shows its day header only when it opens a new day, so two messages from today
			// give one header.
			if (day.getVisibility() == View.VISIBLE) {
				days.add(((TextView) day.findViewById(R.id.chat_lastday_txt)).getText().toString());
			}
		}
		// The pattern "MMM d, yyyy" uses the default locale, so the one header must read as
		// today's abbreviated month, day and four-digit year.
		assertEquals(Arrays.asList(new SimpleDateFormat("MMM d, yyyy").format(new Date())), days);
	}

	@Test
	public void annCreatesAGroupWithBob() throws Exception {
		OncamMainActivity main = withBob();
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_CONTACTS);
		device.settle();
		tap(R.id.text_chats);
		tap(R.id.selectGroupButton);
		tap(withText("Create a private group"));
		// The editor fragment's first child holds the group name field as its own first child.
		ViewGroup editor = (ViewGroup) ((ViewGroup) view(R.id.v4_privategroup_editor_fragment)).getChildAt(0);
		((EditText) editor.getChildAt(0)).setText("Climbers");
		tapRow("Bob Ray");
		// The send_event menu item submits the new group with its name and chosen member.
		Shadows.shadowOf(device.current()).clickMenuItem(R.id.send_event);
		waitFor(() -> device.current() instanceof OncamGroupListActivity);
		// The invitation is the message carrying the MUC user extension; its reason holds the
		// group's name.
		Message invite = (Message) bobsPhone.next(p -> p instanceof Message && p.getExtension("x", "http://jabber.org/protocol/muc#user") != null);
		assertEquals("Climbers", ((MUCUser) invite.getExtension("x", "http://jabber.org/protocol/muc#user")).getInvite().getReason());
		// The group list must show the new group once created.
		waitFor(() -> withText("Climbers") != null);
	}
}
