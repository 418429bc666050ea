/*
 * Hosts the sign-up form fragment and guards leaving it: both back and the custom action bar
 * button go through confirmExit. Leaving is ignored while the fragment's preloader layout is
 * visible. With no saved sign-up info the screen simply finishes. Otherwise a non-cancellable
 * yes/no dialog asks about trying a different account, and yes clears the saved sign-up info
 * before finishing.
 */
package com.ixlavio.global.ui.v5.signin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppActivity;
import com.ixlavio.global.model.SignUpInfo;
import com.ixlavio.global.ui.v5.fragments.OncamSignupFragment;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

public class OncamSignupActivity extends XmppActivity {

	private static final String TAG = OncamSignupActivity.class.getSimpleName();
	
	/**
	 * Found by id in the inflated layout, so the layout must declare it; confirmExit calls getView
	 * on it without a null check.
	 */
	private OncamSignupFragment signupFragment;
	private RelativeLayout preloaderLayout = null;
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.TRACE(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.v5_oncam_signup_layout);
		
		signupFragment = (OncamSignupFragment) getSupportFragmentManager().findFragmentById(R.id.v4_oncam_signup_fragment);
		
		UiUtils.setupCustomActionBar(this, R.string.sign_up, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	public void onBackPressed() {
		confirmExit();
	}
		
	private void confirmExit() {
		View root = signupFragment.getView();
		// The fragment's view is null before it is created or after it is destroyed, and then the
		// preloader check is skipped.
		if (root != null) {
			preloaderLayout = (RelativeLayout)root.findViewById(R.id.preloaderlayout);
			if(preloaderLayout!=null && preloaderLayout.getVisibility() == View.VISIBLE) {
				return;
			}
		}
		
		final AlertDialog dialog = new AlertDialog.Builder(OncamSignupActivity.this).create();

		dialog.setTitle(getString(R.string.do_you_want_to_try_different_account));
		// Neither back nor a touch outside dismisses the dialog, so one of its two buttons must be
		// chosen.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// setButton2 sets the negative button and setButton the positive one.
		dialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				dialog.dismiss();
			}
		});

		dialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				dialog.dismiss();
				SignUpInfo.clearSigupInfo(OncamSignupActivity.this);
				finish();
			}
		});

		// The dialog is built first but shown only when saved sign-up info exists; otherwise the
		// activity finishes without asking.
		if (SignUpInfo.loadSignupInfo(this) == null) {
			finish();
		} else {
			dialog.show();
		}
	}

}
