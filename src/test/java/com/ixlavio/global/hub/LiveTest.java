package com.ixlavio.global.hub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.AppTest;
import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.DialogActivity;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.xmpp.XmppTest;

import org.jivesoftware.smack.packet.IQ;
import org.junit.After;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.liboncam.Backend;
import stubs.liboncam.Rooms;
import stubs.liboncam.XmppServer;

/** Base of the live hub's tests: a signed-in user on the hub, and the steps a user takes there. */
public abstract class LiveTest extends AppTest {

	protected Backend.Account ann;
	protected Backend.Account bob;

	/** Ann, signed in, lands on the hub; Bob (another device) joins her room when asked. */
	protected OncamGoLive landAsAnn() throws Exception {
		ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		device.launch();
		await(() -> annsRoom() != null && CallManager.getInstance().isCallConnected());
		return (OncamGoLive) device.current();
	}

	protected Rooms.Room annsRoom() {
		return Backend.get().rooms.roomOf(ann.id);
	}

	protected Backend.Account bobJoins() throws Exception {
		bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		Backend.get().rooms.join(bob.toUserInfo(), annsRoom().id, ann.id, false);
		device.settle();
		return bob;
	}

	protected void tap(int id) {
		tap(device.current().findViewById(id));
	}

	protected void tap(View v) {
		assertTrue(v.isShown());
		v.performClick();
		idle();
	}

	/** Runs the device until the condition holds, at most 20 s (the app's threads and the engine work meanwhile). */
	protected void await(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			device.run(100, false);
		}
		assertTrue(device.describe() + "\nXMPP signed in: " + XmppManager.getInstance().isLoggedIn(), condition.getAsBoolean());
	}

	/** Lets a little time pass while the app's threads and the engine work. */
	protected void idle() {
		device.run(700, false);
	}

	protected void back() {
		device.current().onBackPressed();
		idle();
	}

	/** The row of the shown list whose name is this. */
	protected View row(String name) {
		ListView list = (ListView) shown().getView().findViewById(R.id.listView);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.fullNameTextView);
			if (text != null && text.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	protected Fragment shown() {
		return ((OncamGoLive) device.current()).getSupportFragmentManager().findFragmentById(R.id.gotoliveFrameLayout);
	}

	protected OncamGoLive hub() {
		return (OncamGoLive) device.current();
	}

	protected long annsCall;
	/** The connection of each other user's device, by user id. */
	protected final java.util.Map<Integer, Long> devices = new java.util.HashMap<>();

	/** Ann's device is live in her own room on the server; Bob is the app's signed-in user. */
	protected void annIsLiveAndBobIsStored() throws Exception {
		ann = Backend.get().createAccount("ann@mail.test", hash("secret1"), "Ann", "Lee");
		annsCall = isLive(ann);
		bob = storedUser("bob@mail.test", "secret2", "Bob", "Ray");
	}

	/** The user's device goes live in the user's own room; answers the call id. */
	protected long isLive(Backend.Account host) {
		long callId = Long.parseLong(host.id + "" + System.currentTimeMillis());
		devices.put(host.id, Backend.get().rooms.host(host.toUserInfo(), callId, null, false));
		return callId;
	}

	/** The other users' phones (their XMPP side), signed off after each test. */
	private final java.util.List<XmppTest.Phone> phones = new java.util.ArrayList<>();

	@After
	public void hangUp() {
		for (XmppTest.Phone p : phones) {
			p.connection.disconnect();
		}
	}

	protected XmppTest.Phone phone(Backend.Account user) throws Exception {
		XmppTest.Phone p = new XmppTest.Phone(user);
		phones.add(p);
		return p;
	}

	/** Bob follows a friend whose app then tells the server that the call is live (as CallManager does once connected). */
	protected XmppTest.Phone bobFollowsLive(Backend.Account friend, long callId) throws Exception {
		XmppServer.follow(bob.id, friend.id, true);
		XmppTest.Phone p = phone(friend);
		IQ init = XmppTest.command(friend.id + "@forward.xmpp.example", "checkdropincall",
				"<field var='content' type='publiccall' calltype='init' callid='" + callId + "'><value>{}</value></field>");
		p.connection.sendPacket(init);
		p.next(r -> init.getPacketID().equals(r.getPacketID()));
		return p;
	}

	/** Drags a finger across the screen, from right to left (to the next call). */
	protected void swipeLeft() {
		View screen = hub().getWindow().getDecorView();
		float y = screen.getHeight() / 3f, from = screen.getWidth() * 0.9f, to = screen.getWidth() * 0.1f;
		long down = SystemClock.uptimeMillis();
		hub().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 8; i++) {
			hub().dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, from + (to - from) * i / 8, y, 0));
		}
		hub().dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, to, y, 0));
		idle();
	}

	protected boolean bobIsInAnnsCall() {
		return Backend.get().rooms.roomOf(bob.id) == Backend.get().rooms.room(annsCall)
				&& CallManager.getInstance() != null && CallManager.getInstance().isCallConnected();
	}

	/** Bob taps the link Ann shared, and the app takes him into her call. */
	protected void openAnnsShareLink() {
		device.open(new Intent(Intent.ACTION_VIEW, Uri.parse(
				"http://www.share-host.example/invite?params=" + ann.id + "_" + annsCall + "_ann")));
		device.settle();
		await(this::bobIsInAnnsCall);
	}

	/** Lets ms of the app's time pass at once (its timers fire), then lets its threads catch up. */
	protected void later(long ms) {
		Rooms.drain();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		idle();
	}

	/** The last alert the app raised in its own screen (DialogActivity), or null. */
	protected String lastAlert() {
		String alert = null;
		for (Intent i : device.started) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(DialogActivity.class.getName())) {
				alert = i.getStringExtra(DialogActivity.MESSAGE_EXTRA);
			}
		}
		return alert;
	}

	/** The messages of the alerts (AlertDialog) the app has shown. */
	protected List<String> alerts() {
		List<String> messages = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) {
				messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
			}
		}
		return messages;
	}
}
