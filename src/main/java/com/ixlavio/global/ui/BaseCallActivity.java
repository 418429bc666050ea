package com.ixlavio.global.ui;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base of the screens shown during a call (the live chat, its overlays and the push prompt): they
 * keep the screen on while showing.
 */
public class BaseCallActivity extends OncamBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
}
