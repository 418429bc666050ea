/*
 * Drives the v4 contacts screens end to end from the main screen's plus menu. The tests cover
 * synced phone contacts listed and narrowed by a search query, a person found by search and
 * followed, and a scanned QR code opening that person's profile. Each test first seeds the device
 * contacts or the stub backend, then reaches the main screen and picks a plus-menu entry by
 * position. It then checks the activity on top and the backend state. The QR test reuses QrTest's
 * static camera helpers to start and feed the scanner.
 */
package com.ixlavio.global.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.ixlavio.global.R;
import com.ixlavio.global.friends.QrTest;
import com.ixlavio.global.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.global.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.global.ui.v4.OncamProfileActivity;
import com.ixlavio.global.ui.v5.activity.QRScanActivity;
import com.ixlavio.global.v4.MainScreenSteps;

import org.junit.Test;

import stubs.liboncam.Backend;

/** The v4 contacts: the phone's contacts once synced, filtered by name; people found by search and followed, or by their QR code. */
public class ContactsV4Test extends MainScreenSteps {

	/**
	 * Opens the plus menu and clicks the entry at position item. The row handed to
	 * performItemClick is built from the adapter rather than taken from the list's children. As
	 * the tests show, 1 opens favourites, 2 the QR scanner and 3 the search.
	 */
	private void plusMenu(int item) {
		tap(R.id.plusMenuImageView);
		ListView items = (ListView) view(R.id.plusMenuItemListView);
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		// Settling lets the chosen activity start before callers check device.current().
		device.settle();
	}

	/**
	 * Depth-first search for the first view of the given type, testing the view itself before its
	 * children. A view that is not a ViewGroup ends the loop at once through the instanceof test
	 * in its condition. Returns null when nothing in the tree matches.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void syncedContactsAreListedAndFiltered() throws Exception {
		device.contacts.add("Dan Fox", "555-333-4444").add("Eve Moss", "eve@mail.test");
		mainScreen();
		plusMenu(1);
		assertTrue(device.current() instanceof OncamContactsFavouritesActivity);
		// The coach mark covers the list on first entry and must be dismissed with its okay button
		// before the list is used.
		assertEquals(View.VISIBLE, view(R.id.coach_mark_layout).getVisibility());
		tap(R.id.button_okay);
		assertEquals(View.GONE, view(R.id.coach_mark_layout_progress).getVisibility());
		ListView list = (ListView) view(android.R.id.list);
		// Both contacts seeded above are listed: Dan Fox and Eve Moss.
		assertEquals(2, list.getAdapter().getCount());
		((SearchView) view(R.id.contact_search_view)).setQuery("eve", false);
		// The query was set with submit false, so it only filters; settling lets the filter apply,
		// and "eve" leaves Eve Moss alone.
		device.settle();
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(withText("Eve Moss") != null);
	}

	@Test
	public void aPersonFoundBySearchIsFollowed() throws Exception {
		mainScreen();
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		plusMenu(3);
		assertTrue(device.current() instanceof OncamContactsSearchActivity);
		// The search field is reached by type from the window's decor view; submitting with true
		// runs the server search for "ray", matching Bob's last name.
		find(device.current().getWindow().getDecorView(), SearchView.class).setQuery("ray", true);
		device.settle();
		assertTrue(withText("Bob Ray") != null);
		// The follow mark is looked up inside the row that holds Bob's name, so the tap follows
		// that person.
		tap(((View) withText("Bob Ray").getParent()).findViewById(R.id.list_item_activity_mark));
		assertTrue(Backend.get().rooms.follows(ann.id, bob.id));
	}

	@Test
	public void aScannedCodeOpensThePersonsProfile() throws Exception {
		mainScreen();
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		plusMenu(2);
		// The scanner must be on top and its camera open before cameraSees can read the preview
		// size and feed a frame.
		assertTrue(device.runUntil(() -> device.current() instanceof QRScanActivity && QrTest.scannerCamera(device) != null, 20000));
		QrTest.cameraSees(device, bob.id);
		assertTrue(device.runUntil(() -> device.current() instanceof OncamProfileActivity && withText("Bob Ray") != null, 20000));
	}
}
