/*
 * Entry screen for signing in. Depending on the loggedIn intent extra, it shows
 * ExistingUserFragment or starts a sign-in path, using one layout placeholder with a different tag
 * for each fragment. For a user who is not logged in, it first stores inMiddleOfMobileSync as
 * true. In a China locale it then forwards to OncamEmailLoginActivity in a fresh task and
 * finishes; otherwise it shows FacebookLoginFragment. Activity results are forwarded to that
 * fragment, found by its tag.
 */
package com.ixlavio.global.ui.v5.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppActivity;
import com.ixlavio.global.ui.v5.activity.OncamEmailLoginActivity;
import com.ixlavio.global.ui.v5.fragments.FacebookLoginFragment;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.PreferenceStore;

public class OncamLoginActivity extends XmppActivity {

	private static final String TAG = OncamLoginActivity.class.getSimpleName();
	
	/**
	 * onActivityResult looks fragments up by these tags; the existing-user fragment has its own
	 * tag so the Facebook lookup never finds it.
	 */
	private static final String LOGIN_TAG= "login";
	private static final String EXISTING_TAG = "existing";
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.TRACE(TAG, "onCreate");
        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.v4_oncam_signin_layout);
		
		boolean loggedIn = getIntent().getBooleanExtra("loggedIn", false);
		if(loggedIn) {
			Log.DEBUG(TAG, "User is already logged in. Moving him to the Exsiting User Screen");
			final ExistingUserFragment existingUserFragment = new ExistingUserFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.v4_oncam_signin_layout_placeholder, existingUserFragment, EXISTING_TAG).commit();
		} else {
			Log.DEBUG(TAG, "User is not logged in. Moving him to the Login Screen");
			new PreferenceStore().edit().putBoolean("inMiddleOfMobileSync", true).commit();
			
			if (CommonUtils.isChinaLocale(this)) {
				final Intent intent = new Intent(getApplication(), OncamEmailLoginActivity.class);
				// CLEAR_TASK with NEW_TASK clears the current task before the email login starts,
				// and finish() also removes this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			} else {
				final FacebookLoginFragment fbFragment = new FacebookLoginFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.v4_oncam_signin_layout_placeholder, fbFragment, LOGIN_TAG).commit();
			}
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	Log.TRACE(TAG, "");
		// The cast treats any fragment tagged LOGIN_TAG as a FacebookLoginFragment. After the
		// existing-user or China-locale path the lookup returns null, so the result is only
		// logged.
		FacebookLoginFragment fbView = (FacebookLoginFragment)getSupportFragmentManager().findFragmentByTag(LOGIN_TAG);
		if (fbView!=null) {
			Log.DEBUG(TAG, "calling onActivityResult in fb api");
			fbView.propagateActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.DEBUG(TAG, "no active fb handler");
		}
    }
	
}
