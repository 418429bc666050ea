/*
 * Walks the app's phone-number screens under Robolectric with the driving helpers inherited from
 * SignInSteps (type, tap, tapDialog, dialogText, startedFor) against the stub Backend, which holds
 * the accounts and the SMS codes it sends. Each test seeds accounts, drives the screens, then
 * checks both the visible outcome (dialog text, current activity, started intents) and the state
 * left behind on the Backend.Account objects and in PreferenceStore. enterNumber and enterCode
 * bundle the steps the tests share, and enterCode depends on DIGITS listing the code fields in
 * order.
 */
package com.ixlavio.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlavio.global.country.Country;
import com.ixlavio.global.ui.OncamPhoneVerification;
import com.ixlavio.global.ui.v4.OncamContactsActivity;
import com.ixlavio.global.ui.v4.OncamSettingsActivity;
import com.ixlavio.global.ui.v5.activity.FindYourFriendsActivity;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.activity.OncamMobileRegistrationActivity;
import com.ixlavio.global.ui.v5.activity.OncamTokenValidation;
import com.ixlavio.global.ui.v5.activity.OncamVerificationCodeActivity;
import com.ixlavio.global.util.PreferenceStore;

import org.junit.Test;

import stubs.liboncam.Backend;

/** Registering a phone number with the SMS code the server sends, and signing in by SMS. */
public class PhoneTest extends SignInSteps {

	/**
	 * The code fields in screen order; enterCode puts character i into DIGITS[i], so any code it
	 * types must be at most five characters or the loop runs past this array.
	 */
	private static final int[] DIGITS = { R.id.et_phone_digit_one, R.id.et_phone_digit_two,
			R.id.et_phone_digit_three, R.id.et_phone_digit_four, R.id.et_phone_digit_five };

	/**
	 * The password is stored as hash("secret1") while signIn types the plain "secret1". The
	 * returned object is the one the backend updates, so tests can read phone and phoneRegistered
	 * from it after the flow.
	 */
	private Backend.Account ann() throws Exception {
		return Backend.get().createAccount("ann@mail.test", hash("secret1"), "Ann", "Lee");
	}

	/** On the number screen: types the number, taps Done and confirms it. */
	private void enterNumber(String number) {
		type(R.id.edit_phone_number, number);
		tap(R.id.button_done);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
	}

	private void enterCode(String code) {
		// Each digit goes into its own field, e.g. "40213" puts "4" in the first field and "3" in
		// the fifth.
		for (int i = 0; i < code.length(); i++) {
			type(DIGITS[i], code.substring(i, i + 1));
		}
		tap(R.id.button_verify_code);
	}

	@Test
	public void registerAndVerifyTheNumber() throws Exception {
		Backend.Account a = ann();
		stopAt(FindYourFriendsActivity.class);
		signIn("ann@mail.test", "secret1");
		// The country spinner starts on United States, which gives the number the 1 prefix seen
		// below.
		Country country = (Country) ((Spinner) view(R.id.text_country)).getSelectedItem();
		assertEquals("United States", country.getName());
		type(R.id.edit_phone_number, "5551234567");
		tap(R.id.button_done);
		// The confirm dialog shows the full number: "5551234567" with United States becomes
		// "15551234567", the same key smsCode uses and the value later stored in a.phone.
		assertEquals("15551234567", ((TextView) dialog().findViewById(R.id.text_number)).getText().toString());
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(device.current() instanceof OncamVerificationCodeActivity);
		enterCode(smsCode("15551234567"));
		assertEquals(device.app.getString(R.string.phone_reg_success), dialogText());
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(device.app.getString(R.string.contact_import_perm), dialogText());
		// Declining the contact import still has to lead on to FindYourFriendsActivity.
		tapDialog(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(startedFor(FindYourFriendsActivity.class));
		assertEquals("15551234567", a.phone);
		assertTrue(a.phoneRegistered);
		// The default is true, so this passes only if the app stored false under the key.
		assertFalse(new PreferenceStore().getBoolean("inMiddleOfMobileSync", true));
	}

	@Test
	public void verifyThePhoneFromSettingsThenTheContactsOpen() throws Exception {
		// The "us" network country is what makes the verification screen show United States below.
		shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
		stopAt(OncamGoLive.class, OncamContactsActivity.class);
		signUp("Bob", "Ray", "bob@mail.test", "pass22");
		skipLinking();
		tap(R.id.settingsProfileOption);
		tap(R.id.tell_a_friend_text);
		assertEquals(device.app.getString(R.string.mobile_verification_prompt), dialogText());
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(device.current() instanceof OncamPhoneVerification);
		assertEquals("United States", text(R.id.Country));
		type(R.id.phnumber, "5557654321");
		tap(R.id.ok);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(device.current() instanceof OncamTokenValidation);
		// On this screen the code goes into one input field rather than the five DIGITS fields.
		type(R.id.v5ui_token_input, smsCode("15557654321"));
		tap(R.id.v5ui_token_verify);
		assertTrue(device.current() instanceof OncamSettingsActivity);
		assertNotNull(startedFor(OncamContactsActivity.class));
		assertTrue(Backend.get().byEmail("bob@mail.test").phoneRegistered);
	}

	@Test
	public void aWrongCodeIsRefused() throws Exception {
		Backend.Account a = ann();
		signIn("ann@mail.test", "secret1");
		enterNumber("5551234567");
		String code = smsCode("15551234567");
		// Always picks a code that differs from the real one in its first digit: a code starting
		// with 9 gets "11111", any other gets "99999".
		enterCode(code.startsWith("9") ? "11111" : "99999");
		assertEquals(device.app.getString(R.string.oncam_invalidmobiletoken), dialogText());
		assertFalse(a.phoneRegistered);
		assertTrue(device.current() instanceof OncamVerificationCodeActivity);
	}

	@Test
	public void anEmptyOrTakenNumberIsRefused() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		// Bob already owns this number and has it registered, so Ann's attempt with it must be
		// refused as in use.
		bob.phone = "15551234567";
		bob.phoneRegistered = true;
		ann();
		signIn("ann@mail.test", "secret1");
		// Done with the number field still empty.
		tap(R.id.button_done);
		assertEquals(device.app.getString(R.string.popup_please_enter_number), dialogText());
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		enterNumber("5551234567");
		assertEquals(device.app.getString(R.string.popup_number_in_use), dialogText());
		assertNull(startedFor(OncamVerificationCodeActivity.class));
		// No SMS went out for the refused number.
		assertTrue(Backend.get().logins.outbox.isEmpty());
	}

	@Test
	public void signInBySmsReachesTheHub() throws Exception {
		Backend.Account a = ann();
		a.phone = "15551234567";
		a.phoneRegistered = true;
		stopAt(OncamGoLive.class);
		device.launch();
		tap(R.id.v4_oncam_signin_with_email_button);
		tap(R.id.v5_login_via_sms);
		// The SMS sign-in route opens the number screen with the LoginViaSMS extra set.
		assertTrue(device.current().getIntent().getBooleanExtra("LoginViaSMS", false));
		enterNumber("5551234567");
		enterCode(smsCode("15551234567"));
		assertNotNull(startedFor(OncamGoLive.class));
		// The default of -1 can't equal a real account id, so this checks that Ann's id was
		// stored.
		assertEquals(a.id, new PreferenceStore().getInt("signedInByEmailUserId", -1));
	}

	@Test
	public void signInBySmsNeedsAKnownNumber() throws Exception {
		device.launch();
		tap(R.id.v4_oncam_signin_with_email_button);
		tap(R.id.v5_login_via_sms);
		enterNumber("5550000000");
		// The refusal is compared as a literal text, not as a string resource.
		assertEquals("User with this phone number is not found", dialogText());
		assertTrue(device.current() instanceof OncamMobileRegistrationActivity);
		assertNull(startedFor(OncamVerificationCodeActivity.class));
	}
}
