package com.ixlavio.global.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.JoinGroupByPassCodeStepTwo;
import com.ixlavio.global.ui.v4.OncamChatRoomActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.xmpp.CommandQueueManager;
import com.ixlavio.global.v4.MainScreenSteps;
import com.ixlavio.global.xmpp.XmppTest;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RoomType;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import stubs.liboncam.Backend;
import stubs.liboncam.XmppServer;

/** Steps of the chat screens: Ann on the main screen, connected, and her friend Bob with his phone. */
public abstract class ChatSteps extends MainScreenSteps {

	protected Backend.Account bob;
	protected XmppTest.Phone bobsPhone;

	@Before
	public void server() {
		assertTrue("prosody must run (apt-get install -y prosody)", XmppServer.start());
	}

	@After
	public void hangUp() {
		if (bobsPhone != null) {
			bobsPhone.connection.disconnect();
		}
	}

	/**
	 * Ann on the main screen with Bob as her friend, Bob's phone on. The friendship is made before
	 * the main screen, which connects Ann, so her roster has it from her login (and her contact
	 * cache, which the friend lists read, soon after).
	 */
	protected OncamMainActivity withBob() throws Exception {
		annSignsUp();
		bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		XmppServer.follow(ann.id, bob.id, true);
		XmppServer.follow(bob.id, ann.id, true);
		OncamMainActivity main = openMainScreen();
		bobsPhone = new XmppTest.Phone(bob);
		CommandQueueManager.getInstance(OncamApplication.getContext()).enqueueCommand(4002);
		waitFor(() -> OncamXmppConnection.isUserOnline(String.valueOf(bob.id)) && inContactCache(ann, bob));
		return main;
	}

	/** Bob makes a private group with this name on his phone; the server gives its pass code. */
	protected String bobsPrivateGroup(final String name) throws Exception {
		String room = name.toLowerCase() + System.currentTimeMillis();
		MultiUserChat muc = new MultiUserChat(bobsPhone.connection, room + "@conference.xmpp.service.example");
		muc.create(String.valueOf(bob.id));
		muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		IQ setPrivate = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='http://jabber.org/protocol/muc#roomtype'><type>private</type><name>" + name + "</name></query>";
			}
		};
		setPrivate.setTo(room + "@conference.xmpp.service.example");
		setPrivate.setType(IQ.Type.SET);
		PacketCollector answer = bobsPhone.connection.createPacketCollector(new PacketIDFilter(setPrivate.getPacketID()));
		bobsPhone.connection.sendPacket(setPrivate);
		return ((RoomType) answer.nextResult(10000)).getPassCode();
	}

	/** Ann joins the group by its pass code from the chats tab and is in its room. */
	protected void joinByPassCode(OncamMainActivity main, String code, String name) {
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_CONTACTS);
		device.settle();
		tap(R.id.text_chats);
		tap(R.id.selectGroupButton);
		tap(withText("Join private group"));
		((EditText) ((ViewGroup) ((ViewGroup) view(android.R.id.content)).getChildAt(0)).getChildAt(0)).setText(code);
		tap(withText("Next"));
		waitFor(() -> device.current() instanceof JoinGroupByPassCodeStepTwo);
		assertEquals(name, text(R.id.group_name));
		tap(R.id.join_group);
		waitFor(() -> device.current() instanceof OncamChatRoomActivity);
	}

	/** Ann holds the chat screen's microphone for three seconds. */
	protected void holdMic() {
		View mic = view(R.id.v4_oncam_conversation_input_recording);
		long down = SystemClock.uptimeMillis();
		mic.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		device.clock(3000);
		mic.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** The list row that shows this text. */
	protected View row(String text) {
		View v = withText(text);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Taps the list row that shows this text. */
	protected void tapRow(String text) {
		View v = row(text);
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
		device.settle();
	}

	/** Runs the device until the condition holds (at most about 20 s). */
	protected void waitFor(BooleanSupplier condition) {
		assertTrue("timed out", device.runUntil(condition, 10000));
	}
}
