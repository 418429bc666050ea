/*
 * Drives the sign-in screens through the steps inherited from SignInSteps against the stub
 * Backend, and checks which screens the app starts, which dialog text shows and what ends up in
 * PreferenceStore. Most tests first seed the backend through ann, often call stopAt so the run
 * ends where the app would open a held-back screen, then sign in, sign up or just launch. They
 * then inspect device.started, the current activity or the backend's records. Timeouts are tested
 * by moving the device clock forward, not by waiting in real time.
 */
package com.ixlavio.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.ui.v4.OncamIntroAgreementActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v4.OncamSettingsActivity;
import com.ixlavio.global.ui.v5.activity.OncamEmailLoginActivity;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.activity.OncamMobileRegistrationActivity;
import com.ixlavio.global.ui.v5.activity.OncamNewUserSyncActivity;
import com.ixlavio.global.ui.v5.signin.OncamIntroSlidesActivity;
import com.ixlavio.global.ui.v5.signin.OncamLoginActivity;
import com.ixlavio.global.ui.v5.signin.OncamSignupActivity;
import com.ixlavio.global.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.liboncam.Backend;

/** Signing in with e-mail and password, signing up, the returning user, password recovery, log out. */
public class SignInTest extends SignInSteps {

	/**
	 * Creates the account the sign-in tests use, storing its password as hash("secret1"). With
	 * phone true it also gets a registered number, and that alone decides whether signing in
	 * reaches OncamGoLive or asks for the number, as the two tests below show.
	 */
	private Backend.Account ann(boolean phone) throws Exception {
		Backend.Account a = Backend.get().createAccount("ann@mail.test", hash("secret1"), "Ann", "Lee");
		if (phone) {
			a.phone = "15551234567";
			a.phoneRegistered = true;
		}
		return a;
	}

	@Test
	public void newUserChoosesEmailSignIn() {
		device.launch();
		tap(R.id.v4_oncam_signin_with_email_button);
		assertTrue(device.current() instanceof OncamEmailLoginActivity);
	}

	/**
	 * In China the app goes straight to e-mail sign-in, which first shows the China Mobile
	 * instructions; skip, enabled after 5 s, hides them. Pushy registers past its permission check.
	 */
	@Test
	public void facebookSignInThatNeverConnectsEndsInTheConnectionProblemPopup() {
		device.launch();
		// The exit watch is armed before the tap, so the exit the app makes once the connection
		// times out is recorded in Device.exitStatus.
		device.watchExit();
		tap(R.id.v4_oncam_signin_with_facebook_button);
		assertEquals(View.VISIBLE, view(R.id.preloaderlayout).getVisibility());
		// Moving the clock 30000 ms lets the Facebook attempt run out while the preloader is
		// showing; the app is then expected to have exited with status 0.
		device.clock(30000);
		assertEquals(Integer.valueOf(0), Device.exitStatus);
		// the system starts the app again
		device = new Device().launch();
		// The new Device stands for the restarted app, and the connection-problem popup must be
		// the dialog on top of its first screen.
		assertEquals(device.app.getString(R.string.popup_connection_problem), dialogText());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chinaLocaleGoesStraightToEmailSignIn() {
		// Clearing the log first means the manifest check at the end sees only messages from this
		// launch.
		ShadowLog.clear();
		device.launch();
		assertNotNull(startedFor(OncamLoginActivity.class));
		assertTrue(device.current() instanceof OncamEmailLoginActivity);
		View instructions = view(R.id.cm_base_layout);
		// runUntil gives the instructions up to 10000 ms to appear; the clock then moves 5000 ms
		// so that skip is enabled before it is tapped.
		assertTrue(device.runUntil(instructions::isShown, 10000));
		device.clock(5000);
		tap(R.id.skip);
		assertFalse(instructions.isShown());
		// Any log line saying a component is missing from AndroidManifest fails the test, and the
		// line itself becomes the failure message.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg != null && item.msg.contains("is missing from your AndroidManifest"));
		}
	}

	@Test
	public void signInWithVerifiedPhoneReachesTheHub() throws Exception {
		Backend.Account a = ann(true);
		// The hub is held back, so its intent is recorded in device.started and the test ends
		// there.
		stopAt(OncamGoLive.class);
		signIn("ann@mail.test", "secret1");
		assertNotNull(startedFor(OncamGoLive.class));
		// The default -1 can never be an account id here, so the assertion only passes if sign-in
		// stored this account's id.
		assertEquals(a.id, new PreferenceStore().getInt("signedInByEmailUserId", -1));
		// The default true makes the assertion fail unless sign-in actually wrote false for this
		// flag.
		assertFalse(new PreferenceStore().getBoolean("inMiddleOfMobileSync", true));
	}

	@Test
	public void signInWithoutPhoneAsksForTheNumber() throws Exception {
		ann(false);
		stopAt(OncamMobileRegistrationActivity.class);
		signIn("ann@mail.test", "secret1");
		assertNotNull(startedFor(OncamMobileRegistrationActivity.class));
		assertNull(startedFor(OncamGoLive.class));
	}

	@Test
	public void emptyMalformedAndWrongEntriesAreRefused() throws Exception {
		ann(true);
		// Three refusals on the same screen in turn: an empty address gives login_alert, an
		// address without "@" gives invalid_email_id_alert, and a wrong password gives
		// invalid_login_alert.
		signIn("", "secret1");
		assertEquals(device.app.getString(R.string.login_alert), dialogText());
		// Each alert is dismissed with its positive button before the fields are retyped, so that
		// dialog() reports the next alert and not the old one.
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		type(R.id.v4_oncam_signin_with_email_address, "ann.mail.test");
		tap(R.id.v4_oncam_signin_with_email_continue_button);
		assertEquals(device.app.getString(R.string.invalid_email_id_alert), dialogText());
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		type(R.id.v4_oncam_signin_with_email_address, "ann@mail.test");
		type(R.id.v4_oncam_signin_with_email_password, "secret2");
		tap(R.id.v4_oncam_signin_with_email_continue_button);
		assertEquals(device.app.getString(R.string.invalid_login_alert), dialogText());
		// The form must stay visible after the refusal, and the hub must never have been started.
		assertEquals(View.VISIBLE, view(R.id.rootlayout).getVisibility());
		assertNull(startedFor(OncamGoLive.class));
	}

	@Test
	public void signInGivesUpAfterNinetySecondsAndIgnoresTheLateAnswer() throws Exception {
		ann(true);
		// With logins silent the stub never answers, so the only way out is the app's own timeout.
		Backend.get().logins.silent(true);
		signIn("ann@mail.test", "secret1");
		// No dialog at 85000 ms but the popup at 90000 ms pins the timeout between 85 and 90
		// seconds.
		device.clock(85000);
		assertNull(dialog());
		device.clock(5000);
		assertEquals(device.app.getString(R.string.popup_connection_problem), dialogText());
		assertTrue(view(R.id.v4_oncam_signin_with_email_continue_button).isClickable());
		// The held answer is then let through and settle delivers it; the app must neither start
		// the hub nor leave the e-mail sign-in screen.
		Backend.get().logins.silent(false);
		device.settle();
		assertNull(startedFor(OncamGoLive.class));
		assertTrue(device.current() instanceof OncamEmailLoginActivity);
	}

	@Test
	public void signUpCreatesTheAccountAndOffersToLinkIt() throws Exception {
		stopAt(OncamMobileRegistrationActivity.class);
		signUp("Bob", "Ray", "bob@mail.test", "pass22");
		// signUp ends on OncamNewUserSyncActivity, and the backend must hold hash("pass22") for
		// bob, so the password reached the server through the same hash.
		assertNotNull(startedFor(OncamSignupActivity.class));
		assertTrue(device.current() instanceof OncamNewUserSyncActivity);
		assertEquals(hash("pass22"), Backend.get().byEmail("bob@mail.test").passHash);
		tap(R.id.v4_sync_with_mobile_button);
		assertNotNull(startedFor(OncamMobileRegistrationActivity.class));
	}

	@Test
	public void leavingTheLinkChoiceAsksOnceMoreThenOpensTheMainScreen() throws Exception {
		stopAt(OncamGoLive.class);
		signUp("Bob", "Ray", "bob@mail.test", "pass22");
		// Back on the link choice opens a dialog but must not leave the screen; its negative
		// button goes on unlinked to the main screen, where the session carries the signed-up
		// first name.
		device.current().onBackPressed();
		device.settle();
		assertNotNull(dialog());
		assertTrue(device.current() instanceof OncamNewUserSyncActivity);
		tapDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(device.current() instanceof OncamMainActivity);
		assertEquals("Bob", OncamApplication.getInstance().getSession().getUserInfo().getFirstName());
	}

	@Test
	public void howToFromSettingsShowsTheIntroSlides() throws Exception {
		stopAt(OncamGoLive.class);
		signUp("Bob", "Ray", "bob@mail.test", "pass22");
		skipLinking();
		tap(R.id.settingsProfileOption);
		tap(R.id.about_text_base);
		// getLatestDialog is used directly because dialog() only returns a showing AlertDialog,
		// and the about popup is searched by view id instead.
		ShadowDialog.getLatestDialog().findViewById(R.id.how_to).performClick();
		device.settle();
		assertTrue(device.current() instanceof OncamIntroSlidesActivity);
		ViewPager pager = (ViewPager) view(R.id.viewpager);
		// Jumps to the last slide, count - 1; with 4 slides that is index 3. There the page
		// indicator must be hidden.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		device.settle();
		assertEquals(View.INVISIBLE, view(R.id.pageIndicatorRadioGroup).getVisibility());
		tap(R.id.buttonLetsGetOn);
		// The slides return to settings without starting the intro agreement, since they were
		// opened from settings.
		assertTrue(device.current() instanceof OncamSettingsActivity);
		assertNull(startedFor(OncamIntroAgreementActivity.class));
	}

	@Test
	public void signUpRefusesMissingFieldsAndATakenEmail() throws Exception {
		ann(false);
		device.launch();
		tap(R.id.v4_oncam_signin_with_email_button);
		tap(R.id.v4_oncam_signup_with_email_now);
		// The last name is left out first to get fill_all_fields; once it is filled in, ann's
		// taken address gets signup_failed.
		type(R.id.v5ui_signup_first_name, "Ann");
		type(R.id.v5ui_signup_email, "ann@mail.test");
		type(R.id.v5ui_signup_password, "other1");
		tap(R.id.v5ui_signup_button);
		assertEquals(device.app.getString(R.string.v5ui_fill_all_fields), dialogText());
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		type(R.id.v5ui_signup_last_name, "Lee");
		tap(R.id.v5ui_signup_button);
		assertEquals(device.app.getString(R.string.v5ui_signup_failed), dialogText());
		assertNull(startedFor(OncamNewUserSyncActivity.class));
		// Only ann's account exists afterwards, so the refused sign-up created nothing.
		assertEquals(1, Backend.get().accounts().size());
	}

	@Test
	public void returningUserIsSignedInAgain() throws Exception {
		Backend.Account a = ann(true);
		// These three preferences stand in for an earlier sign-in by e-mail; the launch must then
		// mark the login screen loggedIn, greet with the stored name and go on to the hub.
		new PreferenceStore().edit().putInt("signedInByEmailUserId", a.id).putString("signedInByEmailName", "Ann Lee")
				.putString("signedInByEmailJabber", a.jabberPassword).commit();
		stopAt(OncamGoLive.class);
		device.launch();
		assertTrue(startedFor(OncamLoginActivity.class).getBooleanExtra("loggedIn", false));
		assertEquals("Continue as Ann Lee", text(R.id.v4_oncam_signin_existing_continue_as));
		assertNotNull(startedFor(OncamGoLive.class));
	}

	@Test
	public void forgotPasswordOpensTheRecoveryPage() {
		device.launch();
		tap(R.id.v4_oncam_signin_with_email_button);
		tap(R.id.v4_oncam_signin_with_email_not_you);
		// The last intent started must open the recovery page, whose address is built from
		// Backend.host and Backend.filePort.
		Intent page = device.started.get(device.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://" + Backend.host + ":" + Backend.filePort + "/passwordrecovery", page.getDataString());
	}

	@Test
	public void logOutSignsOutClearsTheDataAndRelaunches() throws Exception {
		Backend.Account a = ann(false);
		signIn("ann@mail.test", "secret1");
		// Without a phone, signing in ends on mobile registration, where the different-account
		// button logs out.
		assertTrue(device.current() instanceof OncamMobileRegistrationActivity);
		device.watchExit();
		tap(R.id.loginWithDifferentAccount);
		assertEquals(Integer.valueOf(0), Device.exitStatus);
		// The first recorded sign-out must begin with the account id and a space. The stored user
		// id must be gone, and the app must relaunch through a launcher intent with
		// FLAG_ACTIVITY_CLEAR_TASK set.
		assertTrue(Backend.get().logins.signOuts.get(0).startsWith(a.id + " "));
		assertEquals(-1, new PreferenceStore().getInt("signedInByEmailUserId", -1));
		Intent relaunch = device.started.get(device.started.size() - 1);
		assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER)
				&& (relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}
}
