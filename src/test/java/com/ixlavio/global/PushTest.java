/*
 * Feeds pushes to the app as GCM or Pushy would, as broadcasts whose extras are the payload, and
 * checks what each push leaves behind: notifications, activities started when one is tapped, and
 * records on the stub Backend. Payloads are written as flat key/value lists that deliver turns
 * into intent extras. startedInBackground signs Ann in and keeps the hub from opening, so pushes
 * arrive with the app out of view. Tests that then tap a notification first let every intent open
 * again. shown finds a notification by its exact text, and tap fires its content intent and
 * returns the activity intent that followed.
 */
package com.ixlavio.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.global.ui.v5.activity.IncomingCallScreen;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.fragments.OtherUserProfileFragment2;
import com.ixlavio.global.util.AsyncNetworkThread;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.liboncam.Backend;

/** Push: registration at the start, then pushes delivered as the device's push services would. */
public class PushTest extends AppTest {

	/**
	 * Set by startedInBackground or the token test; pushesNobodyShouldSeeAreDropped uses its id as
	 * the sender of a push to herself.
	 */
	private Backend.Account ann;

	/** Ann is signed in; the app was started and went to the background (the hub held back). */
	private void startedInBackground() throws Exception {
		ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		// The predicate is checked against each intent's component class name, so every intent it
		// sees must name a component.
		device.opens = i -> !i.getComponent().getClassName().equals(OncamGoLive.class.getName());
		device.launch();
	}

	/** GCM delivers a push: the RECEIVE broadcast to the app, with the payload as extras. */
	private void gcm(String... payload) {
		// The package category and the SEND sender permission are what a GCM RECEIVE broadcast
		// carries.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(device.app.getPackageName()),
				"com.google.android.c2dm.permission.SEND", payload);
	}

	/** Pushy delivers a push: its "pushy.me" broadcast to the app. */
	private void pushy(String... payload) {
		deliver(new Intent("pushy.me"), null, payload);
	}

	private void deliver(Intent push, String senderPermission, String... payload) {
		push.setPackage(device.app.getPackageName());
		// The payload alternates key and value, e.g. ("type", "follow") becomes the extra
		// type=follow; an odd count throws at payload[i + 1].
		for (int i = 0; i < payload.length; i += 2) {
			push.putExtra(payload[i], payload[i + 1]);
		}
		device.broadcast(push, senderPermission);
	}

	private void clearNotifications() {
		((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/** The notification showing this text, or null. */
	private Notification shown(String text) {
		NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Concatenating with "" turns a missing text into "null" instead of throwing, so a
			// notification without text is skipped.
			if (text.equals("" + n.extras.getCharSequence(Notification.EXTRA_TEXT))) {
				return n;
			}
		}
		return null;
	}

	private Intent lastStarted() {
		// Throws when nothing has been started yet.
		return device.started.get(device.started.size() - 1);
	}

	/** The user taps the notification; returns the activity intent it started. */
	private Intent tap(Notification n) throws Exception {
		n.contentIntent.send();
		// Settling lets the activity the pending intent starts be recorded before it is read.
		device.settle();
		return lastStarted();
	}

	/**
	 * The hub sends the device's push token, also on a loaded device whose country lookup (the
	 * splash registers for push after it, and the hub reads the token after its own) runs late.
	 */
	@Test
	public void theHubSendsThePushTokenToTheServer() throws Exception {
		ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		// A task on the "_country" thread waits on this latch, so the country lookup stays
		// unfinished for the whole launch and ends only after it, as on a slow device.
		CountDownLatch loaded = new CountDownLatch(1);
		AsyncNetworkThread.getInstance("_country").post(() -> {
			try {
				loaded.await(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		device.launch();
		// Released only after launch returns; the 60 second limit keeps the blocked thread from
		// hanging the run if this is never reached.
		loaded.countDown();
		device.settle();
		assertTrue(device.current() instanceof OncamGoLive);
		// The server must hold exactly one token for Ann, the device's GCM registration id.
		assertEquals(java.util.Arrays.asList(GCMRegistrar.getRegistrationId(device.app)), Backend.get().push.tokens(ann.id));
	}

	@Test
	public void followPushOpensTheFollowersProfileOnTheHubAndIsMarkedRead() throws Exception {
		startedInBackground();
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("x"), "Bob", "Stone");
		gcm("type", "follow", "callerid", "" + bob.id, "username", "bob", "msg", "Bob Stone is now following you",
				"sent_unix_timestamp", "1000");
		// From here on the hub may open, so tapping the notification can bring it up.
		device.opens = i -> true;
		Intent opened = tap(shown("Bob Stone is now following you"));
		assertEquals(OncamGoLive.class.getName(), opened.getComponent().getClassName());
		// The profile fragment loads after the hub is up, so the test waits for it with 5000 as
		// the limit.
		assertTrue(device.runUntil(() -> ((OncamGoLive) device.current()).getSupportFragmentManager()
				.findFragmentById(R.id.gotoliveFrameLayout) instanceof OtherUserProfileFragment2, 5000));
		// The screen description is the failure message, so a miss shows what was on screen.
		assertTrue(device.describe(), device.describe().contains("Bob Stone"));
		// Opening the push marks it read on the server under this device's token.
		assertEquals(java.util.Arrays.asList(GCMRegistrar.getRegistrationId(device.app)), Backend.get().push.markedRead());
	}

	@Test
	public void eachFollowPushOpensItsOwnFollowersProfile() throws Exception {
		startedInBackground();
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("x"), "Bob", "Stone");
		Backend.Account cy = Backend.get().createAccount("cy@mail.test", hash("x"), "Cy", "Wu");
		gcm("type", "follow", "callerid", "" + bob.id, "username", "bob", "msg", "Bob Stone is now following you",
				"sent_unix_timestamp", "1000");
		gcm("type", "follow", "callerid", "" + cy.id, "username", "cy", "msg", "Cy Wu is now following you",
				"sent_unix_timestamp", "1001");
		device.opens = i -> true;
		Intent opened = tap(shown("Bob Stone is now following you"));
		// Two follow notifications are shown; tapping Bob's carries Bob's id, not that of the
		// later push from Cy.
		assertEquals("" + bob.id, opened.getStringExtra("userid"));
		assertTrue(device.runUntil(() -> ((OncamGoLive) device.current()).getSupportFragmentManager()
				.findFragmentById(R.id.gotoliveFrameLayout) instanceof OtherUserProfileFragment2, 5000));
		assertTrue(device.describe(), device.describe().contains("Bob Stone"));
	}

	@Test
	public void publicCallPushRingsTheIncomingCallScreen() throws Exception {
		startedInBackground();
		gcm("type", "publiccall", "callid", "77", "callerid", "42", "username", "bob", "msg",
				"Bob Stone is calling followers");
		// The text is matched exactly and differs from the msg extra, so the notification text is
		// built by the app, not copied.
		tap(shown("Bob Stone is calling"));
		IncomingCallScreen ringing = (IncomingCallScreen) device.current();
		assertEquals("Bob Stone", ((TextView) ringing.findViewById(R.id.text_caller_name)).getText().toString());
		assertEquals("77", ringing.getIntent().getStringExtra("callid"));

		// with the app in front, an invitation opens the call screen at once, without a notification
		gcm("type", "publiccallinvite", "callid", "78", "callerid", "43", "username", "cy", "msg", "Cy Wu is inviting you");
		// The exact invite text is absent, so no notification was posted; the call screen was
		// started directly instead.
		assertNull(shown("Cy Wu is inviting you to a call for followers"));
		assertEquals(IncomingCallScreen.class.getName(), lastStarted().getComponent().getClassName());
		assertEquals("Cy Wu", lastStarted().getStringExtra("fullName"));

		// answering Bob's call starts the app again, which takes the call to the hub
		ringing.findViewById(R.id.answer_button).performClick();
		device.settle();
		assertEquals(OncamGoLive.class.getName(), lastStarted().getComponent().getClassName());
		assertEquals("77", lastStarted().getStringExtra("callid"));
		assertEquals("IncomingCallScreen", lastStarted().getStringExtra("source"));
	}

	@Test
	public void otherPushesShowTheirMessageAndADropinChangeRefreshesTheRoster() throws Exception {
		startedInBackground();
		// The Pushy route has no sender permission.
		pushy("type", "gift", "callerid", "42", "username", "bob", "msg", "Bob sent you a rose");
		assertNotNull(shown("Bob sent you a rose"));

		gcm("type", "dropin_notf", "callerid", "43", "username", "cy", "msg", "Cy lets you drop in");
		// The dropin push must broadcast RefreshRosterList; get() fails the test when no such
		// broadcast was sent.
		Intent refresh = shadowOf(device.app).getBroadcastIntents().stream()
				.filter(i -> "RefreshRosterList".equals(i.getAction())).findFirst().get();
		assertEquals("rosterquery", refresh.getStringExtra("message"));
		assertNotNull(shown("Cy lets you drop in"));
	}

	@Test
	public void pushesNobodyShouldSeeAreDropped() throws Exception {
		// Sent while nobody is signed in.
		gcm("type", "gift", "callerid", "42", "username", "bob", "msg", "before anyone signed in");
		startedInBackground();
		// Ann muted Bob (what the switch on his profile does)
		OncamApplication.getInstance().getSession().getNotificationSettings().turnOffNotificationForUser(42);
		// From here on every push but the last comes from the muted sender 42, is sent by Ann to
		// herself, or has no type, and none may show.
		gcm("type", "follow", "callerid", "42", "username", "bob", "msg", "Bob Stone is now following you");
		gcm("type", "publiccall", "callid", "77", "callerid", "42", "username", "bob", "msg", "Bob Stone is calling");
		gcm("type", "gift", "callerid", "" + ann.id, "username", "ann", "msg", "from herself");
		gcm("callerid", "43", "username", "cy", "msg", "without a type");
		for (String text : new String[] { "before anyone signed in", "Bob Stone is now following you", "Bob Stone is calling",
				"from herself", "without a type" }) {
			assertNull(text, shown(text));
		}
		// An unmuted sender with a valid type still gets through after the drops.
		gcm("type", "follow", "callerid", "43", "username", "cy", "msg", "Cy Wu is now following you");
		assertNotNull(shown("Cy Wu is now following you"));
	}

	@Test
	public void aRepeatedPushIsShownOnce() throws Exception {
		startedInBackground();
		String[] call = { "type", "publiccall", "callid", "77", "callerid", "42", "username", "bob", "msg", "Bob Stone is calling" };
		gcm(call);
		// Clearing the first notification means a second one could only come from the repeat.
		clearNotifications();
		gcm(call);
		assertNull(shown("Bob Stone is calling"));
		// the same call under another type is a new push
		gcm("type", "publiccallinvite", "callid", "77", "callerid", "42", "username", "bob", "msg", "Bob Stone is inviting");
		assertNotNull(shown("Bob Stone is inviting you to a call for followers"));

		// without a call id, a push is known by its sender and the time it was sent
		String[] follow = { "type", "follow", "callerid", "43", "username", "cy", "msg", "Cy Wu is now following you",
				"sent_unix_timestamp", "1000" };
		gcm(follow);
		clearNotifications();
		gcm(follow);
		assertNull(shown("Cy Wu is now following you"));
		// Only the send time changes, from 1000 to 1001, and that alone makes it a new push.
		follow[follow.length - 1] = "1001";
		gcm(follow);
		assertNotNull(shown("Cy Wu is now following you"));
	}
}
