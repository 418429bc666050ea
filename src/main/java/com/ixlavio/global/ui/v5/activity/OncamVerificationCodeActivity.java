/*
 * Shows a title-less layout and adds the code-entry fragment under a fixed tag, only when no
 * fragment with that tag is attached yet. A new intent delivered to the running activity replaces
 * the stored one, so the fragment reads the latest extras.
 */
package com.ixlavio.global.ui.v5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppActivity;
import com.ixlavio.global.ui.v4.fragments.OncamVerificationCodeFragment;
import com.ixlavio.global.util.Log;

/**
 * Entry of the SMS code; hosts OncamVerificationCodeFragment, which reads the "LoginViaSMS" extra
 * from this activity's intent.
 */
public class OncamVerificationCodeActivity extends XmppActivity {

	private static final String TAG = OncamVerificationCodeActivity.class.getSimpleName();
	private static final String CODE_TAG = "verificationCode";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.oncam_verification_code_activity);

		if (getSupportFragmentManager().findFragmentByTag(CODE_TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.v5ui_fragment_host, new OncamVerificationCodeFragment(), CODE_TAG).commit();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent() would keep returning the intent that first created the
		// activity.
		setIntent(intent);
	}
}
