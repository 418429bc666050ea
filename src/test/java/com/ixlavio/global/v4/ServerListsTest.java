/*
 * Checks the main screen's server-backed lists against the stub XMPP server, with other users
 * acting as plain smack clients. Those clients start or invite to public calls through
 * callCommand, follow Ann, or grant her drop-in. The test then reads the explore tab's live rooms
 * and leaderboard, the calls tab's history, and the friends listed on the drop-in and public-call
 * notification screens. Server answers arrive asynchronously, so waitFor advances the device clock
 * in 100 ms steps, up to 200 times (20 s), until a condition holds. Rows are built through the
 * adapters' getView so that their text fields can be read.
 */
package com.ixlavio.global.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.OncamDropinsActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v4.fragments.toplists.TopListFragment;
import com.ixlavio.global.ui.v4.fragments.toplists.TopRoomsFragment;
import com.ixlavio.global.ui.v4.fragments.toplists.TopUsersFragment;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.TopRoom;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.liboncam.Backend;
import stubs.liboncam.XmppServer;

/**
 * The v4 main screen's lists the XMPP server answers: once the user who just signed up is
 * connected, the explore tab's live rooms and leaderboard, and the calls tab's call history.
 */
public class ServerListsTest extends MainScreenSteps {

	@Test
	public void exploreListsLiveRoomsAndTheLeaderboard() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		// The call id carries System.nanoTime() so that roomRow finds this run's call among
		// earlier runs' live calls.
		String call = "top" + System.nanoTime();
		callCommand(phone(bob), bob.id + "@forward.xmpp.example", "type='publiccall' calltype='init' callid='" + call + "'");
		// Opened only after Bob's call has started, so the first room list can include it.
		OncamMainActivity main = connectedMainScreen();
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_EXPLORE);
		device.settle();
		ListView rooms = list(TopRoomsFragment.class);
		// Waits until the list has an adapter and that adapter holds this call's row.
		waitFor(() -> rooms.getAdapter() != null && roomRow(rooms, call) != null);
		assertEquals("Bob Ray", text(roomRow(rooms, call), R.id.txt_fullname));
		// Only Bob is in the room, so the member text starts with "1 ".
		assertTrue(text(roomRow(rooms, call), R.id.txt_members).startsWith("1 "));
		// joining Bob's room opens the live call screen on his call
		device.opens = i -> false;
		tap(roomRow(rooms, call).findViewById(R.id.btn_join));
		// Joining passes the call id and marks the call as public.
		Intent join = startedFor(OncamLiveChat.class);
		assertEquals(call, join.getStringExtra("private_call_id"));
		assertTrue(join.getBooleanExtra("is_public_call", false));

		ListView users = list(TopUsersFragment.class);
		assertTrue(users.getAdapter().getCount() >= 2);
		View first = users.getAdapter().getView(0, null, users);
		assertEquals("1", text(first, R.id.txt_place));
		// Starting from Long.MAX_VALUE lets the first row pass. Each row's views number (first
		// word, commas removed) must not exceed the one before it.
		long views = Long.MAX_VALUE;
		for (int i = 0; i < users.getAdapter().getCount(); i++) {
			long v = Long.parseLong(text(users.getAdapter().getView(i, null, users), R.id.txt_views).split(" ")[0].replace(",", ""));
			assertTrue("ranked by views", v <= views);
			views = v;
		}

		// back on Live now from the leaderboard, the rooms are asked for again behind a progress dialog
		ActionBar bar = main.getSupportActionBar();
		// Going to the leaderboard and back to Live reloads the rooms; the latest dialog must be a
		// progress dialog, and the test waits until it hides.
		bar.selectTab(bar.getTabAt(1));
		device.settle();
		bar.selectTab(bar.getTabAt(0));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void callsTabListsTheCallsFromTheServersHistory() throws Exception {
		annSignsUp();
		// Bob, then Cy, each starts a public call and invites Ann to it.
		for (String name : new String[]{"Bob", "Cy"}) {
			Backend.Account friend = Backend.get().createAccount(name + "@mail.test", hash("pw"), name, "Ray");
			XMPPConnection phone = phone(friend);
			String call = "h" + System.nanoTime();
			callCommand(phone, friend.id + "@forward.xmpp.example", "type='publiccall' calltype='init' callid='" + call + "'");
			callCommand(phone, ann.id + "@forward.xmpp.example",
					"type='callinvite' calltype='public' invitetype='publiccall' callid='" + call + "'");
		}
		OncamMainActivity main = openMainScreen();
		waitFor(() -> XmppManager.getInstance().isLoggedIn());
		ExpandableListView calls = callsList(main);
		// Waits for both calls to arrive as groups in the history.
		waitFor(() -> calls.getExpandableListAdapter().getGroupCount() == 2);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			// Each group row's name is collected, and its time text must read hh:mm followed by AM
			// or PM.
			View row = calls.getExpandableListAdapter().getGroupView(i, false, null, calls);
			names.add(text(row, R.id.txt_fullname));
			// a call of today shows its clock time
			assertTrue(text(row, R.id.txt_time), text(row, R.id.txt_time).matches("\\d\\d:\\d\\d [AP]M"));
		}
		// Cy's call, sent later, is listed first.
		assertEquals(Arrays.asList("Cy Ray", "Bob Ray"), names);
		assertEquals(View.GONE, view(R.id.noCallHistoryView).getVisibility());
	}

	@Test
	public void dropInAndPublicCallScreensListTheServersFriends() throws Exception {
		annSignsUp();
		XMPPConnection bobsPhone = null;
		for (String name : new String[]{"Bob", "Cy"}) {
			Backend.Account friend = Backend.get().createAccount(name + "@mail.test", hash("pw"), name, "Ray");
			// Ann and each friend follow each other. Only Bob gets a connected phone, set on the
			// first pass and kept after.
			XmppServer.follow(ann.id, friend.id, true);
			XmppServer.follow(friend.id, ann.id, true);
			bobsPhone = bobsPhone == null ? phone(friend) : bobsPhone;
		}
		// Bob lets Ann drop in on him
		openMainScreenWithDropInFrom(bobsPhone);

		tap(R.id.plusMenuImageView);
		ListView items = (ListView) view(R.id.plusMenuItemListView);
		// Item 5 of the plus menu opens the drop-ins screen.
		items.performItemClick(items.getAdapter().getView(5, null, items), 5, 5);
		device.settle();
		OncamDropinsActivity dropIns = (OncamDropinsActivity) device.current();
		// The first tab is empty; on the second, Bob, who granted drop-in, is the only name.
		assertEquals(0, shownNames().size());
		dropIns.getSupportActionBar().selectTab(dropIns.getSupportActionBar().getTabAt(1));
		assertEquals(Arrays.asList("Bob Ray"), shownNames());
		// Finishing the drop-ins screen returns to the main screen.
		device.current().finish();
		device.settle();

		((OncamMainActivity) device.current()).viewPager.setCurrentItem(OncamMainActivity.PAGE_PROFILE);
		tap(R.id.settingsProfileOption);
		// The public-call notification settings list both mutual friends.
		tap(R.id.v4_oncam_settings_public_call_notifications);
		waitFor(() -> shownNames().size() == 2);
		assertTrue(shownNames().containsAll(Arrays.asList("Bob Ray", "Cy Ray")));
	}

	/** The names the shown plain list holds. */
	private List<String> shownNames() {
		// Reads the content view's first child as the list and takes each item's String.valueOf.
		ListView list = (ListView) ((android.view.ViewGroup) device.current().findViewById(android.R.id.content)).getChildAt(0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(String.valueOf(list.getItemAtPosition(i)));
		}
		return names;
	}

	private OncamMainActivity connectedMainScreen() throws Exception {
		OncamMainActivity main = mainScreen();
		// After login, runs the device clock a further 1.5 s before returning.
		waitFor(() -> XmppManager.getInstance().isLoggedIn());
		device.run(1500, false);
		return main;
	}

	private ListView list(Class<? extends TopListFragment> cls) {
		// Searches the main activity's support fragments for one of the given class and returns
		// its list. If none is shown, the test fails naming that class.
		for (Fragment f : ((OncamMainActivity) device.current()).getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return (ListView) f.getView().findViewById(R.id.list);
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not shown");
	}

	/** The live-now row of this call (the server lists the live calls of earlier runs too). */
	private static View roomRow(ListView list, String call) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches rows by call id and returns a freshly built row view, or null if the call is
			// not listed.
			if (call.equals(((TopRoom.Item) list.getAdapter().getItem(i)).getCallId())) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void waitFor(BooleanSupplier condition) {
		// Polls up to 200 times, advancing 100 ms each round, then fails with "timed out" if the
		// condition still does not hold.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			device.run(100, false);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
