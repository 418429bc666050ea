/*
 * Checks where a launch leads: a new user reaches the login screen through the splash, a stored
 * user goes to the hub with the launch intent's notification extras, and a pending sign-up flag
 * opens sign-up. The tests set preferences or a stored user before launching, hold back the target
 * screen with device.opens, and then look up the intents recorded in device.started.
 */
package com.ixlavio.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.ixlavio.global.ui.OncamSplash;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.signin.OncamLoginActivity;
import com.ixlavio.global.ui.v5.signin.OncamSignupActivity;
import com.ixlavio.global.util.PreferenceStore;

import org.junit.Test;

/** The start: splash, backend bound, then the screen the state machine picks. */
public class StartTest extends AppTest {

	/**
	 * Returns the first intent started for the class, or null if there is none.
	 */
	private Intent startedFor(Class<?> cls) {
		for (Intent i : device.started) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void newUserReachesTheLoginScreen() {
		device.launch();
		assertTrue(device.current() instanceof OncamLoginActivity);
		// The splash must have been started with loginAttempt set to true.
		assertTrue(startedFor(OncamSplash.class).getBooleanExtra("loginAttempt", false));
		Button facebook = (Button) device.current().findViewById(R.id.v4_oncam_signin_with_facebook_button);
		assertEquals("Sign in with Facebook", facebook.getText().toString());
		// The default true makes this fail unless the login screen's intent carries loggedIn
		// explicitly set to false.
		assertFalse(device.current().getIntent().getBooleanExtra("loggedIn", true));
	}

	@Test
	public void storedUserGoesToTheHubWithTheNotificationExtras() throws Exception {
		storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		device.opens = i -> !i.getComponent().getClassName().equals(OncamGoLive.class.getName());
		// The launch intent is built by hand so that it carries notification extras; gcm_parameter
		// must come through on the hub's intent.
		device.open(device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName())
				.putExtra("gcm_parameter", "follow").putExtra("source", "profile"));
		device.settle();
		Intent hub = startedFor(OncamGoLive.class);
		assertTrue(hub.getBooleanExtra("loggedIn", false));
		assertEquals("follow", hub.getStringExtra("gcm_parameter"));
		assertEquals(null, startedFor(OncamLoginActivity.class));
	}

	@Test
	public void signUpAttemptOpensTheSignUpScreenOnce() {
		// The flag is set before launch and must read false afterwards, so the sign-up screen
		// opens once and is not reopened on the next start.
		new PreferenceStore().edit().putBoolean("signupAttempt", true).commit();
		device.opens = i -> !i.getComponent().getClassName().equals(OncamSignupActivity.class.getName());
		device.launch();
		assertTrue(startedFor(OncamSignupActivity.class) != null);
		assertFalse(new PreferenceStore().getBoolean("signupAttempt", true));
	}
}
