package com.ixlavio.global.ui.controls;

import android.view.View;

/** A panel of the call screen that is shown or hidden as a whole. */
public class CallPanel {

	private final View view;

	public CallPanel(View view) {
		this.view = view;
	}

	public void setShown(boolean shown) {
		view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public boolean isShown() {
		return view.getVisibility() == View.VISIBLE;
	}
}
