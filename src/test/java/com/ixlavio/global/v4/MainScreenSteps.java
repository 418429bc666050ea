package com.ixlavio.global.v4;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.SignInSteps;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v4.view.OncamCallsView;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.util.xmpp.RosterPaginationManager;
import com.ixlavio.global.xmpp.XmppTest;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.After;

import java.util.ArrayList;
import java.util.List;

import stubs.liboncam.Backend;
import stubs.liboncam.XmppServer;

/** Steps of the v4 main screen and the screens it opens, as a user takes them. */
public abstract class MainScreenSteps extends SignInSteps {

	protected Backend.Account ann;
	private final List<XMPPConnection> phones = new ArrayList<>();

	@After
	public void disconnectPhones() {
		for (XMPPConnection c : phones) {
			c.disconnect();
		}
	}

	/**
	 * Another user's device: a plain smack client, signed in, whose inbox the test can read; it
	 * goes off after the test.
	 */
	protected XmppTest.Phone phoneWithInbox(Backend.Account user) throws Exception {
		assertTrue(XmppServer.start());
		XmppTest.Phone p = new XmppTest.Phone(user);
		phones.add(p.connection);
		return p;
	}

	protected XMPPConnection phone(Backend.Account user) throws Exception {
		return phoneWithInbox(user).connection;
	}

	/** Sends the IQ from a phone and waits for the server's answer. */
	protected static void ask(XMPPConnection from, IQ iq) {
		PacketCollector answer = from.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		from.sendPacket(iq);
		assertTrue(answer.nextResult(10000) != null);
		answer.cancel();
	}

	/** The calls tab's list of the server's call history. */
	protected static ExpandableListView callsList(OncamMainActivity main) {
		for (int i = 0; i < main.viewPager.getChildCount(); i++) {
			if (main.viewPager.getChildAt(i) instanceof OncamCallsView) {
				return (ExpandableListView) main.viewPager.getChildAt(i).findViewById(R.id.list);
			}
		}
		return null;
	}

	/** A call-signalling command, as XmppCallSender sends them; waits for the server's answer. */
	protected static void callCommand(XMPPConnection from, String to, final String content) {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'><field var='content' " + content + "><value>{}</value></field></x></command>";
			}
		};
		iq.setType(IQ.Type.SET);
		iq.setTo(to);
		ask(from, iq);
	}

	/**
	 * A friend lets Ann (at the link-account choice) drop in on them from their phone; then Ann
	 * opens the main screen and is connected, the permission in her roster.
	 */
	protected OncamMainActivity openMainScreenWithDropInFrom(XMPPConnection friendsPhone) throws Exception {
		IQ grant = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'><x xmlns='jabber:x:data' type='submit'>"
						+ "<field var='perm'><value>p_dropin</value></field><field var='value'><value>1</value></field></x></command>";
			}
		};
		grant.setType(IQ.Type.SET);
		grant.setTo(ann.id + "@perm.chatweb.example");
		ask(friendsPhone, grant);
		OncamMainActivity main = openMainScreen();
		assertTrue(device.runUntil(() -> XmppManager.getInstance().isLoggedIn()
				&& RosterPaginationManager.getInstance().isRosterReady()
				&& new ArrayList<>(XmppManager.getInstance().getPeopleList()).stream().anyMatch(p -> "2".equals(p.dropin)), 20000));
		return main;
	}

	/**
	 * Ann signs up through the screens and stops at the link-account choice that the sign-up ends
	 * on; her account is on the server from here, for the test's other users to act on.
	 */
	protected void annSignsUp() {
		stopAt(OncamGoLive.class);
		signUp("Ann", "Lee", "ann@mail.test", "secret1");
		ann = Backend.get().byEmail("ann@mail.test");
	}

	/** From the link-account choice, Back asks once more and Cancel opens the main screen. */
	protected OncamMainActivity openMainScreen() {
		skipLinking();
		return (OncamMainActivity) device.current();
	}

	/** Ann, just signed up through the screens, on the main screen. */
	protected OncamMainActivity mainScreen() {
		annSignsUp();
		return openMainScreen();
	}

	/** The shown view whose text this is. */
	protected View withText(String text) {
		return withText(device.current().getWindow().getDecorView(), text);
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected void tap(View v) {
		v.performClick();
		device.settle();
	}
}
