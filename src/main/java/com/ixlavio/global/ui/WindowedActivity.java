/*
 * Runs BaseActivity's creation and then requests a window without a title bar; content must be set
 * only after this request.
 */
package com.ixlavio.global.ui;

import android.os.Bundle;
import android.view.Window;

public class WindowedActivity extends BaseActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
