package com.ixlavio.global.ui.controls;

import android.view.View;

/** A call panel laid over the videos, brought to the front whenever it is shown. */
public class CallOverlay extends CallPanel {

	private final View view;

	public CallOverlay(View view) {
		super(view);
		this.view = view;
	}

	@Override
	public void setShown(boolean shown) {
		super.setShown(shown);
		if (shown) {
			view.bringToFront();
		}
	}
}
