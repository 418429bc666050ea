/*
 * XmppActivity that removes the window title bar; no content view may be set before its onCreate
 * runs.
 */
package com.ixlavio.global.base;

import android.os.Bundle;
import android.view.Window;

public class NoTitleXmppActivity extends XmppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
