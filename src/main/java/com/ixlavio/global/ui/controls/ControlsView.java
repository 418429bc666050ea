package com.ixlavio.global.ui.controls;

import android.view.View;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.OncamLiveChat;

/**
 * The outgoing-call panel inflated from the live chat's stub: it shows while the call connects
 * and goes away once connected or dismissed.
 */
public class ControlsView {

	private final OncamLiveChat liveChat;
	private View view;
	private boolean connected = false;

	public ControlsView(OncamLiveChat liveChat, View view) {
		this.liveChat = liveChat;
		this.view = view;
		View cancel = view.findViewById(R.id.cancel);
		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss(true);
					ControlsView.this.liveChat.prepareToClose(true);
				}
			});
		}
		view.setVisibility(View.VISIBLE);
	}

	public void onConnected() {
		connected = true;
		dismiss();
	}

	/** Shows the panel again after the activity resumed, unless the call connected meanwhile. */
	public void resume() {
		if (view != null && !connected) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void dismiss() {
		dismiss(false);
	}

	/** Hides the panel; animated only changes whether it fades, the result is the same. */
	public void dismiss(boolean animated) {
		if (view == null) {
			return;
		}
		if (animated) {
			view.animate().alpha(0f).setDuration(200).start();
		}
		view.setVisibility(View.GONE);
	}

	public void release() {
		dismiss();
		view = null;
	}
}
