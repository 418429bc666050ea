/*
 * Hosts the crop-photo layout under an overlaying action bar titled for cropping, with no Up
 * button; the intent and menu overrides only defer to the base class.
 */
package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.global.R;

public class OncamCanvasActivity extends OncamFragmentBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the feature request.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.v4_oncam_canvas_screen_layout);
	
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setTitle(getString(R.string.title_crop_photo));
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
