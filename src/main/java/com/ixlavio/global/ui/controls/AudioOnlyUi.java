package com.ixlavio.global.ui.controls;

import android.view.View;

import com.ixlavio.global.ui.OncamLiveChat;

/**
 * The overlay over the outgoing call view while no video is flowing yet: it stays up until the
 * camera surface exists and the first remote frame arrived, then video counts as enabled.
 */
public class AudioOnlyUi {

	private final OncamLiveChat liveChat;
	private View view;
	private boolean visible = true;
	private boolean surfaceCreated = false;
	private boolean firstFrame = false;

	public AudioOnlyUi(OncamLiveChat liveChat, View view) {
		this.liveChat = liveChat;
		this.view = view;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		refresh();
	}

	/** The overlay shows while it is wanted and video is not enabled yet. */
	public void refresh() {
		if (view != null) {
			view.setVisibility(visible && !isVideoEnabled() ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isVideoEnabled() {
		return surfaceCreated && firstFrame;
	}

	public void onCameraSurfaceCreated() {
		surfaceCreated = true;
		refresh();
	}

	public void onFirstFrame() {
		firstFrame = true;
		refresh();
	}

	public void release() {
		view = null;
	}
}
