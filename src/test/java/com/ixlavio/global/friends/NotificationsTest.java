/*
 * Tests per-friend notification settings reached from Ann's profile. The ghost toggle updates the
 * server's ghost list and the client's cached copy, and the mute toggle blocks or unblocks the
 * friend. Dan, whom Ann blocked, is listed first with mute already checked, ahead of her friends
 * Bob and Carl.
 */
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

import org.junit.Test;

import java.util.Arrays;

import stubs.liboncam.Backend;
import stubs.liboncam.Explore;
import stubs.liboncam.Social;

/** Notification settings per friend (ghost, mute = block) and the blocked list. */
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
		// Three rows are expected: the blocked Dan plus friends Bob and Carl.
		await(() -> list.getCount() == 3);
		idle();
		assertEquals("Dan Fox", name(list.getChildAt(0)));
		assertTrue(((ToggleButton) list.getChildAt(0).findViewById(R.id.mute_toggle_button)).isChecked());

		View bobsRow = row(list, "Bob Ray"), carlsRow = row(list, "Carl Poe");
		tap(bobsRow.findViewById(R.id.ghost_toggle_button));
		tap(carlsRow.findViewById(R.id.mute_toggle_button));
		// Muting is a block, so Carl appears in Ann's blocked list.
		await(() -> Explore.get().blocked(ann.id).contains(carl.id));
		// The server keeps Ann's ghosts as one string, here Bob's id alone.
		assertEquals(String.valueOf(bob.id), Social.get().ghosts(ann.id));
		assertEquals(Arrays.asList(String.valueOf(bob.id)), OncamApplication.getInstance().getSession().getClientApi().getGhostListFromCache());
		// Unmuting the blocked first row unblocks Dan.
		tap(list.getChildAt(0).findViewById(R.id.mute_toggle_button));
		await(() -> !Explore.get().blocked(ann.id).contains(dan.id));
		// Ghosting Bob does not block him.
		assertFalse(Explore.get().blocked(ann.id).contains(bob.id));
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.fullNameTextView)).getText().toString();
	}

	/**
	 * Searches only the list's laid-out children and fails the test with an AssertionError when no
	 * row has the name.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name(list.getChildAt(i)).equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
