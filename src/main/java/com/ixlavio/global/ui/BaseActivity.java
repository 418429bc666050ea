package com.ixlavio.global.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixlavio.global.util.Log;

/**
 * Root of the app's plain activities (WindowedActivity and the call screens). It traces the
 * lifecycle and remembers whether the activity is in the foreground.
 */
public class BaseActivity extends FragmentActivity {

	protected final String TAG_BASE = getClass().getSimpleName();
	private boolean foreground = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG_BASE, "onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		foreground = true;
	}

	@Override
	protected void onPause() {
		foreground = false;
		super.onPause();
	}

	/** True between onResume and onPause. */
	public boolean isForeground() {
		return foreground;
	}
}
