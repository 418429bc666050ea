/*
 * Checks that buying gift points credits nothing unless the billing stub both pays and the app
 * accepts the purchase. Each test opens the buy-points screen with a known balance through
 * onBuyPointsWith and taps a price button found by buyButton. It then expects the "not completed"
 * alert, the same balance in the Gifts stub and the same count on screen.
 */
package com.ixlavio.global.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.fragments.BuyGiftPointsFragment;

import org.junit.Test;

import stubs.billing.PlayBilling;
import stubs.liboncam.Gifts;

/** Buying gift points through the store's in-app billing. */
public class BuyPointsTest extends LiveTest {

	@Test
	public void aPurchaseTheStoreDoesNotPayForCreditsNothing() throws Exception {
		// The balance of 4 is seeded before the screen opens, so the "4" shown here can only come
		// from the Gifts stub.
		onBuyPointsWith(4);
		assertTrue(device.describe().contains("[text] 4\n"));
		tap(buyButton("$0.99"));
		assertTrue(alerts().contains("Your purchase was not completed. Please try again."));
		assertEquals(4, Gifts.get().balance(ann.id));
	}

	@Test
	public void aPaidPurchaseWhoseSignatureTheAppCannotCheckCreditsNothing() throws Exception {
		onBuyPointsWith(4);
		// Only this flag differs from the first test, yet the balance still stays at 4, so the
		// store paying alone is not enough for a credit.
		PlayBilling.current().paid = true;
		tap(buyButton("$4.99"));
		assertTrue(alerts().contains("Your purchase was not completed. Please try again."));
		assertEquals(4, Gifts.get().balance(ann.id));
		// The screen is checked after the refused purchase too, so it may not count points the
		// server never credited.
		assertTrue(device.describe().contains("[text] 4\n"));
	}

	/** Ann, with this many points, opens buying points from her profile. */
	private void onBuyPointsWith(int points) throws Exception {
		landAsAnn();
		// The balance is set after landing because landAsAnn creates Ann's account, and ann.id
		// exists only from then on.
		Gifts.get().setBalance(ann.id, points);
		// Back closes the go-live list that opens over the hub, so the menu button can be reached.
		back();
		tap(R.id.menuImageView);
		tap(R.id.profileTextView);
		tap(R.id.buyPointsTextView);
		assertTrue(shown() instanceof BuyGiftPointsFragment);
	}

	/**
	 * Only the list's current child views are scanned and the label must match exactly, so a price
	 * scrolled out of view fails as "not on sale".
	 */
	private View buyButton(String price) {
		ListView list = (ListView) shown().getView().findViewById(R.id.giftTopUpListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView button = (TextView) list.getChildAt(i).findViewById(R.id.button);
			if (button.getText().toString().equals(price)) {
				return button;
			}
		}
		throw new AssertionError(price + " not on sale");
	}
}
