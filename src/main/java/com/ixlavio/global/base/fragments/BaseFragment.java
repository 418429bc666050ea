package com.ixlavio.global.base.fragments;

import android.os.Bundle;

import com.ixlavio.global.util.Log;

/**
 * Base of the sign-in flow fragments. Keeps the back/animation hooks of the app's base fragment
 * and traces the lifecycle steps the subclasses extend.
 */
public class BaseFragment extends com.ixlavio.global.base.BaseFragment {

	protected final String baseTag = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(baseTag, "onCreate");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.TRACE(baseTag, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.TRACE(baseTag, "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.TRACE(baseTag, "onDestroy");
	}
}
