package com.ixlavio.global.xmpp;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixlavio.global.AppTest;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.util.xmpp.CommandQueueManager;
import com.ixlavio.global.util.xmpp.RosterPaginationManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.liboncam.Backend;
import stubs.liboncam.XmppServer;

/**
 * Base of the XMPP tests: the stand-in server (prosody, started by stubs/prosody/start.sh), a
 * signed-in user whose app connects from the start, and phones: other users' devices, plain smack
 * clients (the app's connection classes are singletons, one per process).
 */
public abstract class XmppTest extends AppTest {

	/** The app's broadcasts, in order. */
	protected final List<Intent> broadcasts = new ArrayList<>();
	private final List<Phone> phones = new ArrayList<>();

	@Before
	public void server() {
		assertTrue("prosody must run (apt-get install -y prosody)", XmppServer.start());
	}

	@After
	public void hangUp() {
		for (Phone p : phones) {
			p.connection.disconnect();
		}
	}

	/**
	 * A stored user launches the app and is connected. The hub (OncamGoLive) is another issue's
	 * and does not open yet: the device holds it back and the test does its XMPP step, the 4002
	 * command its onCreate queues.
	 */
	protected Backend.Account signIn(String email, String first, String last, String... actions) throws Exception {
		Backend.Account me = storedUser(email, "secret1", first, last);
		start(actions);
		return me;
	}

	/** The stored user launches the app and is connected (see signIn). */
	protected void start(String... actions) {
		device.opens = i -> !i.getComponent().getClassName().equals(OncamGoLive.class.getName());
		device.launch();
		listen(actions);
		CommandQueueManager.getInstance(OncamApplication.getContext()).enqueueCommand(4002);
		waitFor(() -> XmppManager.getInstance().isLoggedIn() && RosterPaginationManager.getInstance().isRosterReady());
	}

	/** Records the app's broadcasts of these actions. */
	protected void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String a : actions) {
			filter.addAction(a);
		}
		device.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The latest broadcast of the action that matches, waiting for it. */
	protected Intent broadcast(String action, Predicate<Intent> matching) {
		waitFor(() -> last(action, matching) != null);
		return last(action, matching);
	}

	protected Intent broadcast(String action) {
		return broadcast(action, i -> true);
	}

	private Intent last(String action, Predicate<Intent> matching) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(action) && matching.test(broadcasts.get(i))) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	/** Runs the device until the condition holds (at most 20 s). */
	protected void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			device.run(100, false);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** An ad-hoc command (XEP-0050 execute) with these form fields, as the app's XmppCallSender sends them. */
	public static IQ command(String to, final String node, final String fields) {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='" + node + "' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'>" + fields + "</x></command>";
			}
		};
		iq.setType(IQ.Type.SET);
		iq.setTo(to);
		return iq;
	}

	/** Another user's phone, signed in and available. */
	protected Phone phone(Backend.Account user) throws Exception {
		Phone p = new Phone(user);
		phones.add(p);
		return p;
	}

	public static final class Phone {
		public final XMPPConnection connection;
		private final PacketCollector inbox;

		public Phone(Backend.Account user) throws Exception {
			ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "xmpp.service.example");
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			connection = new XMPPConnection(config);
			connection.connect();
			inbox = connection.createPacketCollector(p -> true);
			connection.login(String.valueOf(user.id), user.jabberPassword, "phone");
		}

		/** The next packet that matches, waiting up to 10 s. */
		public Packet next(PacketFilter filter) {
			long end = System.currentTimeMillis() + 10000;
			for (Packet p; (p = inbox.nextResult(Math.max(1, end - System.currentTimeMillis()))) != null; ) {
				if (filter.accept(p)) {
					return p;
				}
			}
			throw new AssertionError("no packet");
		}
	}
}
