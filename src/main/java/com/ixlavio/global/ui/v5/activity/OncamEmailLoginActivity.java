/*
 * Shows a title-less layout and adds the sign-in fragment under a fixed tag, but only when none is
 * attached, so a re-created activity does not stack a second copy. A new intent sent to the
 * running activity replaces the one getIntent() returns.
 */
package com.ixlavio.global.ui.v5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppActivity;
import com.ixlavio.global.ui.v5.fragments.SignInWithEmailFragment;
import com.ixlavio.global.util.Log;

/**
 * Sign-in with email and password; hosts SignInWithEmailFragment.
 */
public class OncamEmailLoginActivity extends XmppActivity {

	private static final String TAG = OncamEmailLoginActivity.class.getSimpleName();
	private static final String LOGIN_TAG = "emailLogin";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
		// This must come before setContentView. Requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.oncam_email_login_activity);

		// After a re-creation the fragment manager has restored the fragment already.
		if (getSupportFragmentManager().findFragmentByTag(LOGIN_TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.v5ui_fragment_host, new SignInWithEmailFragment(), LOGIN_TAG).commit();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent() calls then read the newer intent's extras.
		setIntent(intent);
	}
}
