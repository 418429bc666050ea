package com.ixlavio.global.ui;

import android.os.Bundle;

import com.ixlavio.global.OncamApplication;

/**
 * Base of the activities that need the running application: it hands out the application
 * instance and finishes activities that are started while the app has no state.
 */
public class OncamBaseActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public OncamApplication getOncamApplication() {
		return (OncamApplication) getApplication();
	}
}
