package com.ixlavio.global;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;

import java.util.List;

import stubs.liboncam.Backend;

/** Push: registration at the start, then pushes delivered as the device's push services would. */
public class PushTest extends AppTest {

	private Backend.Account ann;

	/** Ann is signed in; the app was started and went to the background (the hub held back). */
	private void startedInBackground() throws Exception {
		ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		device.opens = i -> !i.getComponent().getClassName().equals(OncamGoLive.class.getName());
		device.launch();
	}

	/** GCM delivers a push: the RECEIVE broadcast to the app, with the payload as extras. */
	private void gcm(String... payload) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(device.app.getPackageName())
				.setPackage(device.app.getPackageName());
		for (int i = 0; i < payload.length; i += 2) {
			push.putExtra(payload[i], payload[i + 1]);
		}
		device.broadcast(push, "com.google.android.c2dm.permission.SEND");
	}

	/** Pushy delivers a push: its "pushy.me" broadcast to the app. */
	private void pushy(String... payload) {
		Intent push = new Intent("pushy.me").setPackage(device.app.getPackageName());
		for (int i = 0; i < payload.length; i += 2) {
			push.putExtra(payload[i], payload[i + 1]);
		}
		device.broadcast(push, null);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<Notification> shown() {
		return shadowOf(notificationManager()).getAllNotifications();
	}

	private String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The user taps the notification; returns the activity intent it started. */
	private Intent tap(Notification n) throws Exception {
		n.contentIntent.send();
		device.settle();
		return device.started.get(device.started.size() - 1);
	}

	@Test
	public void theStartRegistersForGcm() throws Exception {
		startedInBackground();
		String token = GCMRegistrar.getRegistrationId(device.app);
		assertTrue(token.length() > 0);
		assertEquals(token, GCMIntentService.registrationId);
	}

	@Test
	public void followPushShowsANotificationThatOpensTheFollower() throws Exception {
		startedInBackground();
		gcm("type", "follow", "callerid", "42", "username", "bob", "msg", "Bob Stone is now following you",
				"sent_unix_timestamp", "1000");
		assertEquals(1, shown().size());
		assertEquals("Bob Stone is now following you", text(shown().get(0)));
		Intent opened = tap(shown().get(0));
		assertEquals(OncamGoLive.class.getName(), opened.getComponent().getClassName());
		assertEquals("42", opened.getStringExtra("userid"));
		assertEquals("Bob Stone", opened.getStringExtra("fullname"));
		assertEquals("follow", opened.getStringExtra("type"));
	}

	@Test
	public void publicCallPushRingsTheIncomingCallScreen() throws Exception {
		startedInBackground();
		gcm("type", "publiccall", "callid", "77", "callerid", "42", "username", "bob", "msg",
				"Bob Stone is calling followers");
		assertEquals("Bob Stone is calling", text(shown().get(0)));
		tap(shown().get(0));
		IncomingCallScreen ringing = (IncomingCallScreen) device.current();
		assertEquals("Bob Stone", ((TextView) ringing.findViewById(R.id.text_caller_name)).getText().toString());
		assertEquals("77", ringing.getIntent().getStringExtra("callid"));

		// with the app in front, an invitation opens the call screen at once, without a notification
		notificationManager().cancelAll();
		gcm("type", "publiccallinvite", "callid", "78", "callerid", "43", "username", "cy", "msg", "Cy Wu is inviting you");
		assertEquals(0, shown().size());
		Intent invite = device.started.get(device.started.size() - 1);
		assertEquals(IncomingCallScreen.class.getName(), invite.getComponent().getClassName());
		assertEquals("Cy Wu", invite.getStringExtra("fullName"));

		// answering Bob's call starts the app again, which takes the call to the hub
		ringing.findViewById(R.id.answer_button).performClick();
		device.settle();
		Intent hub = device.started.get(device.started.size() - 1);
		assertEquals(OncamGoLive.class.getName(), hub.getComponent().getClassName());
		assertEquals("77", hub.getStringExtra("callid"));
		assertEquals("IncomingCallScreen", hub.getStringExtra("source"));
	}

	@Test
	public void otherPushesShowTheirMessageAndADropinChangeRefreshesTheRoster() throws Exception {
		startedInBackground();
		pushy("type", "gift", "callerid", "42", "username", "bob", "msg", "Bob sent you a rose");
		assertEquals("Bob sent you a rose", text(shown().get(0)));

		gcm("type", "dropin_notf", "callerid", "43", "username", "cy", "msg", "Cy lets you drop in");
		Intent refresh = shadowOf(device.app).getBroadcastIntents().stream()
				.filter(i -> "RefreshRosterList".equals(i.getAction())).findFirst().get();
		assertEquals("rosterquery", refresh.getStringExtra("message"));
		assertEquals("Cy lets you drop in", text(shown().get(0)));
	}

	@Test
	public void pushesNobodyShouldSeeAreDropped() throws Exception {
		gcm("type", "follow", "callerid", "42", "username", "bob", "msg", "before anyone signed in");
		startedInBackground();
		// Ann muted Bob (what the switch on his profile does)
		OncamApplication.getInstance().getSession().getNotificationSettings().turnOffNotificationForUser(42);
		gcm("type", "follow", "callerid", "42", "username", "bob", "msg", "Bob Stone is now following you");
		gcm("type", "publiccall", "callid", "77", "callerid", "42", "username", "bob", "msg", "Bob Stone is calling");
		gcm("type", "gift", "callerid", "" + ann.id, "username", "ann", "msg", "from herself");
		gcm("callerid", "43", "username", "cy", "msg", "no type");
		assertEquals(0, shown().size());

		gcm("type", "follow", "callerid", "43", "username", "cy", "msg", "Cy Wu is now following you");
		assertEquals("Cy Wu is now following you", text(shown().get(0)));
	}

	@Test
	public void aRepeatedPushIsShownOnce() throws Exception {
		startedInBackground();
		String[] call = { "type", "publiccall", "callid", "77", "callerid", "42", "username", "bob", "msg", "Bob Stone is calling" };
		gcm(call);
		notificationManager().cancelAll();
		gcm(call);
		assertEquals(0, shown().size());
		// the same call under another type is a new push
		gcm("type", "publiccallinvite", "callid", "77", "callerid", "42", "username", "bob", "msg", "Bob Stone is inviting");
		assertEquals("Bob Stone is inviting you to a call for followers", text(shown().get(0)));

		// without a call id, a push is known by its sender and the time it was sent
		String[] follow = { "type", "follow", "callerid", "43", "username", "cy", "msg", "Cy Wu is now following you",
				"sent_unix_timestamp", "1000" };
		gcm(follow);
		notificationManager().cancelAll();
		gcm(follow);
		assertEquals(0, shown().size());
		follow[follow.length - 1] = "1001";
		gcm(follow);
		assertEquals(1, shown().size());
	}
}
