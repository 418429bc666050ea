package com.ixlavio.global.chat;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.xmpp.CommandQueueManager;
import com.ixlavio.global.v4.MainScreenSteps;
import com.ixlavio.global.xmpp.XmppTest;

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
	 * the main screen, which connects Ann, so her roster has it from her login.
	 */
	protected OncamMainActivity withBob() throws Exception {
		ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		XmppServer.follow(ann.id, bob.id, true);
		XmppServer.follow(bob.id, ann.id, true);
		OncamMainActivity main = openMainScreen();
		bobsPhone = new XmppTest.Phone(bob);
		CommandQueueManager.getInstance(OncamApplication.getContext()).enqueueCommand(4002);
		waitFor(() -> OncamXmppConnection.isUserOnline(String.valueOf(bob.id)));
		return main;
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
