package com.ixlavio.global.ui.controls;

/** The drop-in screen's name for the shared ControlsManager. */
public final class CallControlsManager {
	public static ControlsManager getInstance() {
		return ControlsManager.getInstance();
	}
}
