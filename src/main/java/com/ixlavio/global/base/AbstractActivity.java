package com.ixlavio.global.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixlavio.global.util.Log;

/**
 * Base for the plain (non-XMPP) activities. Opens the lifecycle callbacks the subclasses
 * override as public and traces each one under the subclass's name.
 */
public abstract class AbstractActivity extends FragmentActivity {

	private final String tag = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(tag, "AbstractActivity.onCreate");
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent() returns the newest intent from here on.
		setIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.TRACE(tag, "AbstractActivity.onActivityResult " + requestCode + " " + resultCode);
	}
}
