/*
 * Signs Ann in and verifies her phone through an SMS code. On the find-your-friends screen it
 * checks that contacts matching users were followed automatically and that a contact without an
 * account can be invited by SMS. Bob matches by his registered number and Carl by his e-mail
 * written in other letter case; Dan has no account. The final tap must start OncamGoLive, where
 * stopAt holds the run.
 */
package com.ixlavio.global.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.SignInSteps;
import com.ixlavio.global.ui.v5.activity.FindYourFriendsActivity;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.liboncam.Backend;
import stubs.liboncam.Social;

/** Finding friends among the phone's contacts after registering the phone, and inviting a contact. */
public class ContactsTest extends SignInSteps {

	/**
	 * The five code-digit fields, filled one character each in order; the loop indexes this array
	 * by digit position, so the code may have at most five digits.
	 */
	private static final int[] DIGITS = { R.id.et_phone_digit_one, R.id.et_phone_digit_two,
			R.id.et_phone_digit_three, R.id.et_phone_digit_four, R.id.et_phone_digit_five };

	@Test
	public void findsFriendsAmongTheContactsAndInvitesOneBySms() throws Exception {
		Backend.Account ann = Backend.get().createAccount("ann@mail.test", hash("secret1"), "Ann", "Lee");
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		// Bob's account holds the number with country code 1, while his contact entry has the
		// local form "(555) 111-2222".
		bob.phone = "15551112222";
		bob.phoneRegistered = true;
		Backend.Account carl = Backend.get().createAccount("carl@mail.test", hash("pw"), "Carl", "Poe");
		device.contacts.add("Dan Fox", "555-333-4444").add("Bob Ray", "(555) 111-2222").add("Carl P", "Carl@Mail.test");
		stopAt(OncamGoLive.class);
		signIn("ann@mail.test", "secret1");
		type(R.id.edit_phone_number, "5551234567");
		tap(R.id.button_done);
		// A dialog confirms the number before the code is sent.
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		// The code is read from the SMS sent to Ann's number with country code 1 prepended.
		String code = smsCode("15551234567");
		for (int i = 0; i < code.length(); i++) {
			type(DIGITS[i], code.substring(i, i + 1));
		}
		tap(R.id.button_verify_code);
		// Two dialogs follow verification and both are accepted before the friends screen is
		// checked.
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(device.current() instanceof FindYourFriendsActivity);
		// Bob by his number in the country's local form, Carl by his e-mail: Ann follows them now.
		assertTrue(Backend.get().rooms.follows(ann.id, bob.id));
		assertTrue(Backend.get().rooms.follows(ann.id, carl.id));
		// Bob gets exactly one follow notification from Ann.
		assertEquals(1, Social.get().aggregated(bob.id, "pn_follow", 1, 25).userList.size());

		tap(R.id.ask_for_permission_button);
		// Only rows showing invite text count; names show as first name plus last initial, in this
		// order.
		assertEquals(java.util.Arrays.asList("Bob R.", "Carl P.", "Dan F."), names());
		ListView list = (ListView) view(R.id.contactlist_view);
		// Dan's row is child 4 of the laid-out list, so the index depends on the rows above him.
		View dan = list.getChildAt(4);
		list.performItemClick(dan, 4, 4);
		device.settle();
		AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
		// The invite dialog lists Dan's number reduced to digits.
		assertEquals("5553334444", invite.getListView().getAdapter().getItem(0));
		invite.getListView().performItemClick(null, 0, 0);
		device.settle();
		// The last started intent is the SMS to Dan's cleaned number.
		Intent sms = device.started.get(device.started.size() - 1);
		assertEquals("5553334444", sms.getStringExtra("address"));
		// Dan's row now reads Invited.
		assertEquals("Invited", ((TextView) list.getChildAt(4).findViewById(R.id.v5_invite_txt)).getText().toString());
		tap(R.id.next_button);
		assertTrue(startedFor(OncamGoLive.class) != null);
	}

	/** The contacts' names the list shows, in order. */
	private List<String> names() {
		// Rows without invite text, or where it is hidden, are skipped.
		ListView list = (ListView) view(R.id.contactlist_view);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v5Invite = list.getChildAt(i).findViewById(R.id.v5_invite_txt);
			if (v5Invite != null && v5Invite.getVisibility() == View.VISIBLE) {
				names.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_text)).getText().toString());
			}
		}
		return names;
	}
}
