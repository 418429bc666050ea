/*
 * Takes Ann through sign-up to the v4 main screen and checks what that screen offers: its four
 * pager pages, the plus menu, the stream score screen, and the action-bar tabs shown on the
 * explore page. Each test starts from mainScreen() in MainScreenSteps, which signs Ann up and
 * cancels the link prompt. The tests call device.settle() after each page change or click, before
 * checking the result.
 */
package com.ixlavio.global.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.OncamDropinsActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v4.OncamStreamScoreActivity;
import com.ixlavio.global.ui.v5.activity.OncamMobileRegistrationActivity;

import org.junit.Test;

/** The v4 main screen: reached from the link-account prompt, its tabs, the calls tab. */
public class MainScreenTest extends MainScreenSteps {

	@Test
	public void cancellingTheLinkPromptOpensTheMainScreenOnItsEmptyCallsTab() throws Exception {
		OncamMainActivity main = mainScreen();
		// The screen opens on the calls page, and with no call history its empty view is shown.
		assertEquals(4, main.viewPager.getAdapter().getCount());
		assertEquals("Profile", main.viewPager.getAdapter().getPageTitle(OncamMainActivity.PAGE_PROFILE));
		assertEquals(OncamMainActivity.PAGE_CALLS, main.viewPager.getCurrentItem());
		assertEquals(View.VISIBLE, view(R.id.noCallHistoryView).getVisibility());
		// No mobile registration screen is started on this path.
		assertEquals(null, startedFor(OncamMobileRegistrationActivity.class));
	}

	@Test
	public void plusMenuOffersItsSevenItemsAndOpensDropIns() throws Exception {
		mainScreen();
		tap(R.id.plusMenuImageView);
		assertEquals(View.VISIBLE, view(R.id.plusMenuLayout).getVisibility());
		ListView items = (ListView) view(R.id.plusMenuItemListView);
		assertEquals(7, items.getAdapter().getCount());
		// Position 5 of the seven items is the drop-in entry; its row is built here so the test
		// can read its title and pass it to performItemClick.
		View dropIn = items.getAdapter().getView(5, null, items);
		assertEquals("Drop in on friends", ((TextView) dropIn.findViewById(R.id.title)).getText().toString());
		device.opens = i -> false;
		// The click records an intent for the drop-ins screen and hides the plus menu.
		items.performItemClick(dropIn, 5, 5);
		device.settle();
		assertTrue(startedFor(OncamDropinsActivity.class) != null);
		assertEquals(View.GONE, view(R.id.plusMenuLayout).getVisibility());
	}

	@Test
	public void streamPointsOpenTheStreamScore() throws Exception {
		mainScreen();
		tap(R.id.plusMenuStreamLayout);
		assertTrue(device.current() instanceof OncamStreamScoreActivity);
		// A new user's score screen shows a 0 somewhere in its text.
		assertTrue(device.describe().contains("0"));
	}

	@Test
	public void exploreTabSwitchesItsListsWithActionBarTabs() throws Exception {
		OncamMainActivity main = mainScreen();
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_EXPLORE);
		device.settle();
		// The explore page adds two action-bar tabs, and selecting the second moves the inner
		// drop-in pager to page 1. Moving to the profile page removes the tabs again.
		assertEquals(2, main.getSupportActionBar().getTabCount());
		assertEquals("Leaderboard", main.getSupportActionBar().getTabAt(1).getText().toString());
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		device.settle();
		assertEquals(1, ((android.support.v4.view.ViewPager) view(R.id.oncam_dropin_pager)).getCurrentItem());
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_PROFILE);
		device.settle();
		assertEquals(0, main.getSupportActionBar().getTabCount());
	}
}
