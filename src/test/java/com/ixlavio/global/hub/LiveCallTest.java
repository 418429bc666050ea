/*
 * Checks how Bob, the app's signed-in user, gets into and out of others' live calls: a shared
 * invite, a share link, a push invite on the incoming call screen, a friend invited over XMPP, the
 * go-live list, swiping and a profile link. Most tests start with annIsLiveAndBobIsStored, so Ann
 * is live on the Backend stub from another device. sharesACallInvite and
 * invitesAFriendFromTheListOverXmpp make Ann the app's user instead. Phones from LiveTest.phone
 * stand for the other users' XMPP side and report what the server relays, while await polls the
 * rooms stub and CallManager.
 */
package com.ixlavio.global.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.IncomingCallScreen;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.fragments.OtherUserProfileFragment2;
import com.ixlavio.global.util.OncamXmppConnection;

import org.junit.Test;

import java.util.Arrays;

import org.jivesoftware.smack.packet.Packet;
import com.ixlavio.global.xmpp.XmppTest;

import stubs.liboncam.Backend;
import stubs.liboncam.Rooms;
import stubs.liboncam.XmppServer;

/** Live calls between users: invites, share links, the incoming call screen, leaving a call. */
public class LiveCallTest extends LiveTest {

	@Test
	public void sharesACallInvite() throws Exception {
		// A messaging activity is registered in the package manager shadow so a text/plain
		// ACTION_SEND resolves to it and the app can aim the share at it.
		ResolveInfo messenger = new ResolveInfo();
		messenger.activityInfo = new ActivityInfo();
		messenger.activityInfo.packageName = "com.android.mms";
		messenger.activityInfo.name = "com.android.mms.Compose";
		messenger.nonLocalizedLabel = "Messages";
		shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
		landAsAnn();
		back();
		tap(R.id.invite_to_join_call_imageView);
		// The chooser is the last intent the device started.
		Intent chooser = device.started.get(device.started.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share intent wrapped in the chooser must target the registered package.
		assertEquals("com.android.mms", share.getPackage());
		// The link's params are the host id, the call id and "ann" joined by underscores; for
		// example, host 7 in call 71234 gives params=7_71234_ann.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				" http://www.share-host.example/invite?params=" + ann.id + "_" + annsRoom().id + "_ann"));
	}

	@Test
	public void aShareLinkJoinsTheCallAndLeavingGoesBackToOnesOwnRoom() throws Exception {
		annIsLiveAndBobIsStored();
		openAnnsShareLink();
		assertTrue(device.current() instanceof OncamGoLive);
		// The stub records one forward per join, in the form guest>host:call:forward_call.
		assertEquals(Arrays.asList(bob.id + ">" + ann.id + ":" + annsCall + ":forward_call"), Backend.get().rooms.forwards);
		// As a guest Bob is not in host mode and does not publish, so Ann stays the only
		// publisher.
		assertFalse(CallManager.getInstance().isHostMode());
		assertEquals(Arrays.asList(ann.id), Backend.get().rooms.room(annsCall).publishers);
		// Disconnecting leaves Ann's call and returns Bob to hosting his own room, leaving one
		// member in her room.
		tap(R.id.disconnect_call_image_view);
		await(() -> Backend.get().rooms.roomOf(bob.id) != null && Backend.get().rooms.roomOf(bob.id).hostId == bob.id);
		assertEquals(1, Backend.get().rooms.room(annsCall).members.size());
	}

	@Test
	public void anInvitedUserAnswersTheIncomingCallScreen() throws Exception {
		annIsLiveAndBobIsStored();
		device.launch();
		// Ann invites Bob: the push service brings him her invitation.
		device.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ixlavio.global")
				.putExtra("type", "publiccallinvite").putExtra("callid", "" + annsCall)
				.putExtra("callerid", "" + ann.id).putExtra("username", "ann").putExtra("msg", "Ann Lee is live"));
		// The broadcast imitates a push message, and the "publiccallinvite" type brings up the
		// incoming call screen with the caller's name.
		await(() -> device.current() instanceof IncomingCallScreen);
		assertTrue(device.describe().contains("Ann Lee"));
		tap(R.id.answer_button);
		await(this::bobIsInAnnsCall);
		assertTrue(device.current() instanceof OncamGoLive);
	}

	@Test
	public void invitesAFriendFromTheListOverXmpp() throws Exception {
		ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		// Following each other makes Ann and Bob friends, so Bob appears in Ann's list.
		XmppServer.follow(ann.id, bob.id, true);
		XmppServer.follow(bob.id, ann.id, true);
		XmppTest.Phone bobsPhone = phone(bob);
		device.launch();
		await(() -> annsRoom() != null && CallManager.getInstance().isCallConnected());
		// the roster brings Bob as a friend (they follow each other); the contact cache lists him
		await(() -> device.describe().contains("Bob Ray") && OncamXmppConnection.getInstance().isConnectedAndAuthenticated());
		// The greeting icon on Bob's row sends the invite over XMPP rather than by push.
		tap(row("Bob Ray").findViewById(R.id.v5_iv_other_user_hi_icon));
		Packet invite = bobsPhone.next(p -> p.toXML().contains("callinvite"));
		// The sender's full JID ends in "/" and a resource, which is cut off before comparing with
		// Ann's bare JID.
		assertEquals(ann.id + "@xmpp.service.example", invite.getFrom().split("/")[0]);
		assertTrue(invite.toXML().contains("callid=\"" + annsRoom().id + "\""));
	}

	@Test
	public void aShareLinkOpenedOnTheHubJoinsTheCall() throws Exception {
		annIsLiveAndBobIsStored();
		device.launch();
		// Bob's own room is up on the hub when he opens the link Ann shared.
		await(() -> Backend.get().rooms.roomOf(bob.id) != null && CallManager.getInstance().isCallConnected());
		openAnnsShareLink();
		assertEquals(2, Backend.get().rooms.room(annsCall).members.size());
	}

	@Test
	public void aGuestFollowsTheHostFromHerTile() throws Exception {
		annIsLiveAndBobIsStored();
		openAnnsShareLink();
		// Ann alone is on the stage, so her tile fills the screen: Bob long-presses it.
		View screen = hub().getWindow().getDecorView();
		// A third of the way down the screen lands on Ann's tile, which fills the screen.
		float x = screen.getWidth() / 2f, y = screen.getHeight() / 3f;
		long down = SystemClock.uptimeMillis();
		hub().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding the press for 800 ms of device time between down and up makes it a long press.
		device.run(800, false);
		hub().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// As a guest Bob is not offered the option to remove the tile.
		assertFalse(hub().findViewById(R.id.remove_video_tile).isShown());
		tap(R.id.add_friend);
		// Add friend records in the stub that Bob follows Ann.
		assertTrue(Backend.get().rooms.follows(bob.id, ann.id));
	}

	@Test
	public void joinsAFriendsLiveCallFromTheGoLiveList() throws Exception {
		annIsLiveAndBobIsStored();
		device.launch();
		await(() -> CallManager.getInstance().isCallConnected());
		// Ann's phone reports her call as live over XMPP, which puts her in Bob's go-live list
		// under "Join live call".
		bobFollowsLive(ann, annsCall);
		await(() -> device.describe().contains("[text] Join live call\n  [text] Ann L.\n  [text] Join"));
		ListView list = (ListView) hub().findViewById(R.id.listView);
		// Position 2 is taken to be Ann's row in the list as awaited above, so a change in the
		// list's order breaks this click.
		list.performItemClick(list.getChildAt(2), 2, 2);
		await(this::bobIsInAnnsCall);
	}

	@Test
	public void aFriendsCallLeavesTheLiveListWhenItEnds() throws Exception {
		annIsLiveAndBobIsStored();
		device.launch();
		await(() -> CallManager.getInstance().isCallConnected());
		XmppTest.Phone annsPhone = bobFollowsLive(ann, annsCall);
		await(() -> device.describe().contains("[text] Join live call\n  [text] Ann L."));
		// An end command for the same call id moves Ann from the live section to "Recently
		// together".
		annsPhone.connection.sendPacket(XmppTest.command(ann.id + "@forward.xmpp.example", "checkdropincall",
				"<field var='content' type='publiccall' calltype='end' callid='" + annsCall + "'><value>{}</value></field>"));
		await(() -> device.describe().contains("[text] Join live call\n  [text] Recently together"));
	}

	@Test
	public void swipesBetweenLiveCallsAndWrapsAroundToOnesOwn() throws Exception {
		annIsLiveAndBobIsStored();
		Backend.Account carl = Backend.get().createAccount("carl@mail.test", hash("secret3"), "Carl", "Poe");
		// Carl goes live too, so there are two friends' calls to swipe through.
		long carlsCall = isLive(carl);
		device.launch();
		await(() -> CallManager.getInstance().isCallConnected());
		bobFollowsLive(ann, annsCall);
		bobFollowsLive(carl, carlsCall);
		await(() -> device.describe().contains("Carl P."));
		// Back closes the list so that the swipes reach the hub itself.
		back();
		java.util.Set<Long> visited = new java.util.HashSet<>();
		for (int i = 0; i < 2; i++) {
			swipeLeft();
			// Each swipe must land Bob as a connected guest, and CallManager's call id must match
			// the room the stub puts him in.
			await(() -> !CallManager.getInstance().isHostMode() && CallManager.getInstance().isCallConnected());
			Rooms.Room room = Backend.get().rooms.roomOf(bob.id);
			assertEquals(room.id, Long.parseLong(CallManager.getInstance().getPrivateCallId()));
			visited.add(room.id);
		}
		// Two swipes visit each of the two calls once, in either order, as the set allows.
		assertEquals(new java.util.HashSet<>(Arrays.asList(annsCall, carlsCall)), visited);
		// A third swipe wraps around to Bob's own room, where he hosts again.
		swipeLeft();
		await(() -> Backend.get().rooms.roomOf(bob.id) != null && Backend.get().rooms.roomOf(bob.id).hostId == bob.id);
		assertTrue(CallManager.getInstance().isHostMode());
	}

	@Test
	public void aProfileLinkOpensTheProfileOverOnesOwnRoom() throws Exception {
		annIsLiveAndBobIsStored();
		// A link whose params hold only a user id opens that user's profile while Bob's own room
		// starts beneath it.
		device.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/invite?params=" + ann.id)));
		device.settle();
		await(() -> Backend.get().rooms.roomOf(bob.id) != null && Backend.get().rooms.roomOf(bob.id).hostId == bob.id);
		assertTrue(shown() instanceof OtherUserProfileFragment2);
	}
}
