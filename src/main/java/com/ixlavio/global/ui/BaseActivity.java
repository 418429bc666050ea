package com.ixlavio.global.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixlavio.global.util.Log;

/**
 * Root of the app's plain activities (WindowedActivity and the call screens). It traces the
 * activity's creation.
 */
public class BaseActivity extends FragmentActivity {

	protected final String TAG_BASE = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG_BASE, "onCreate");
	}
}
