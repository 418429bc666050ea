package com.ixlavio.global.ui.v5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppActivity;
import com.ixlavio.global.ui.v4.fragments.OncamMobileRegistrationFragment;
import com.ixlavio.global.util.Log;

/**
 * Mobile number registration; hosts OncamMobileRegistrationFragment. A signed-in user may skip
 * it through the action bar's Skip item, which the fragment hides while a request runs. In the
 * SMS login flow ("LoginViaSMS" extra) there is no account yet, so there is no Skip.
 */
public class OncamMobileRegistrationActivity extends XmppActivity {

	private static final String TAG = OncamMobileRegistrationActivity.class.getSimpleName();
	private static final String REGISTRATION_TAG = "mobileRegistration";

	/** null until the options menu is built, and in the SMS login flow. */
	public MenuItem skipMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
		setContentView(R.layout.oncam_mobile_registration_activity);

		if (getSupportFragmentManager().findFragmentByTag(REGISTRATION_TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.v5ui_fragment_host, new OncamMobileRegistrationFragment(), REGISTRATION_TAG)
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!getIntent().hasExtra("LoginViaSMS")) {
			skipMenuItem = menu.add(Menu.NONE, R.id.skip, Menu.NONE, R.string.v5ui_skip);
			skipMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.skip) {
			Log.DEBUG(TAG, "User skipped mobile registration");
			startActivity(new Intent(this, OncamGoLive.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
