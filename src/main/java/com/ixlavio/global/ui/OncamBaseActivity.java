package com.ixlavio.global.ui;

import android.os.Bundle;

/**
 * Base of the activities that need the running application.
 */
public class OncamBaseActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
