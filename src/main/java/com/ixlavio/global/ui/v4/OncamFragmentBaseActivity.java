/*
 * Base of the v4 activities. It traces creation and resume under the subclass's name, makes
 * getIntent return the latest intent, and closes the activity when the action bar home button is
 * pressed.
 */
package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.global.util.Log;

/**
 * Base of the v4 activities with a Sherlock action bar. The home button closes the activity.
 */
public class OncamFragmentBaseActivity extends SherlockFragmentActivity {

	/**
	 * Taken from the runtime class, so the trace names the subclass rather than this base.
	 */
	private final String tag = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(tag, "onCreate");
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Subclasses that read getIntent() later see the extras of the newest intent.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.TRACE(tag, "onResume");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
