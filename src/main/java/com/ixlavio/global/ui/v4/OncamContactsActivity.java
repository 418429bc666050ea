/*
 * Shows the contacts layout with no Up button, and closes on resume whenever the app reports its
 * null state.
 */
package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.os.Bundle;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;

public class OncamContactsActivity extends OncamFragmentBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_oncam_contacts_layout);
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		OncamApplication app = (OncamApplication) getApplication();
		boolean isState = app.isAppNullState();
		
		// The check runs on every resume, not only the first, so returning here in that state also
		// closes the screen.
		if(isState) {
			finish();
		}
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(false);
	}
	
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
}
