package com.ixlavio.global.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.AggregatedNotificationType;

import org.junit.Test;

import java.util.Arrays;

import stubs.liboncam.Backend;
import stubs.liboncam.Explore;
import stubs.liboncam.Social;

/** Notification settings per friend (ghost, mute = block), the blocked list, and notifications grouped by type. */
public class NotificationsTest extends FriendSteps {

	@Test
	public void ghostsFromOneFriendAndMutesAnotherWithTheBlockedFirst() throws Exception {
		onTheHub();
		Backend.Account dan = Backend.get().createAccount("dan@mail.test", hash("pw"), "Dan", "Fox");
		Explore.get().block(ann.id, dan.id, true);
		friendInCache(bob);
		friendInCache(carl);
		openMenu(R.id.profileTextView);
		tap(R.id.notificationTextView);
		ListView list = (ListView) shown().getView().findViewById(R.id.listView);
		await(() -> list.getCount() == 3);
		idle();
		assertEquals("Dan Fox", name(list.getChildAt(0)));
		assertTrue(((ToggleButton) list.getChildAt(0).findViewById(R.id.mute_toggle_button)).isChecked());

		View bobsRow = row(list, "Bob Ray"), carlsRow = row(list, "Carl Poe");
		tap(bobsRow.findViewById(R.id.ghost_toggle_button));
		tap(carlsRow.findViewById(R.id.mute_toggle_button));
		await(() -> Explore.get().blocked(ann.id).contains(carl.id));
		assertEquals(String.valueOf(bob.id), Social.get().ghosts(ann.id));
		assertEquals(Arrays.asList(String.valueOf(bob.id)), OncamApplication.getInstance().getSession().getClientApi().getGhostListFromCache());
		tap(list.getChildAt(0).findViewById(R.id.mute_toggle_button));
		await(() -> !Explore.get().blocked(ann.id).contains(dan.id));
		assertFalse(Explore.get().blocked(ann.id).contains(bob.id));
	}

	@Test
	public void notificationsAreGroupedBySenderNewestFirstWithoutTheBlocked() throws Exception {
		Backend.Account ann = Backend.get().createAccount("ann@mail.test", hash("pw"), "Ann", "Lee");
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		Backend.Account carl = Backend.get().createAccount("carl@mail.test", hash("pw"), "Carl", "Poe");
		Backend.Account dan = Backend.get().createAccount("dan@mail.test", hash("pw"), "Dan", "Fox");
		Social s = Social.get();
		s.notify(ann.id, bob.id, "request_dropin");
		s.notify(ann.id, carl.id, "request_dropin");
		s.notify(ann.id, dan.id, "request_dropin");
		s.notify(ann.id, bob.id, "request_dropin");
		s.notify(ann.id, carl.id, "grant_txt");
		s.follow(ann.id, bob.id, true);
		Explore.get().block(ann.id, dan.id, true);
		AggregatedNotificationType dropins = s.aggregated(ann.id, "request_dropin", 1, 1);
		assertEquals(2, dropins.totalCount);
		assertTrue(dropins.showMore);
		assertEquals(bob.id, dropins.userList.get(0).caller_id);
		assertTrue(dropins.userList.get(0).follow);
		assertEquals(carl.id, s.aggregated(ann.id, "request_dropin", 2, 1).userList.get(0).caller_id);
		assertEquals(1, s.aggregated(ann.id, "grant_txt", 1, 25).totalCount);
		// Ann's follow told Bob
		assertEquals(ann.id, s.aggregated(bob.id, "pn_follow", 1, 25).userList.get(0).caller_id);
		assertEquals(5, s.unread(ann.id));
		s.markAllRead(ann.id);
		assertEquals(0, s.unread(ann.id));
		assertEquals(1, s.unread(bob.id));
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.fullNameTextView)).getText().toString();
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name(list.getChildAt(i)).equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
