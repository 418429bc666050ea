/*
 * Shows a full-screen layout whose resource id comes from the intent's resource extra and closes
 * on any touch of its main view; a missing resource, read as 0, finishes at once.
 */
package com.ixlavio.global.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.ixlavio.global.R;

public class OncamOverlay extends BaseCallActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int resource = getIntent().getIntExtra("resource", 0);
		if (0 != resource) {
			setContentView(resource);
			findViewById(R.id.main).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					finish();
					return true;
				}
			});
		} else {
			finish();
		}
	}
}
