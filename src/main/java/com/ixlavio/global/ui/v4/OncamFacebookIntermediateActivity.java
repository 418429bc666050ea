/*
 * Clears the stored email sign-in identity, so only the Facebook identity remains signed in. It
 * then starts the next screen with flags that replace the whole task. Which screen depends on
 * ExistingUserFragment's mobile-sync state. The activity does no other work and waits for no
 * result.
 */
package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.activity.OncamMobileRegistrationActivity;
import com.ixlavio.global.ui.v5.signin.ExistingUserFragment;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.PreferenceStore;

/**
 * Clears the email sign-in preferences and moves a Facebook-signed-in user on
 * to mobile registration or the landing page.
 */
public class OncamFacebookIntermediateActivity extends
		OncamFragmentBaseActivity
{

	private static final String TAG = OncamFacebookIntermediateActivity.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");

		// setup screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v4_oncam_signin_fb_intermediate_layout);
		
		// Reset email user preferences
		PreferenceStore sp = new PreferenceStore();
		// An id of -1 and empty name and jabber strings mark that no user is signed in by email;
		// each value is written with its own edit and commit.
		sp.edit().putInt("signedInByEmailUserId", -1).commit();
		sp.edit().putString("signedInByEmailName", "").commit();
		sp.edit().putString("signedInByEmailJabber", "").commit();

		if (ExistingUserFragment.isInMobileSync())
		{
			Log.DEBUG(TAG, "User was in middle of mobile sync.");
			// NEW_TASK together with CLEAR_TASK clears the existing task, so the registration
			// screen becomes its root and Back cannot return here or to earlier sign-in screens.
			startActivity(new Intent(this, OncamMobileRegistrationActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK));
		} else
		{
			Log.DEBUG(TAG, "User wasn't in middle of mobile sync.");
			Intent intent;
			
			intent = new Intent(this, OncamGoLive.class);
			// The same task-clearing flags as the registration branch make the landing page the
			// new root of the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			Log.DEBUG(TAG, "Moving user to the landing page.");
			startActivity(intent);
		}
	}
}
