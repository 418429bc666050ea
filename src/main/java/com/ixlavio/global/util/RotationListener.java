package com.ixlavio.global.util;

/**
 * A screen the camera's OrientationManager reports to (OncamGoLive): onRotation gets every change
 * of the device's orientation (an ActivityInfo.SCREEN_ORIENTATION_* value). Reaching landscape
 * needs no separate action by default, the screen being laid out for either orientation.
 */
public interface RotationListener extends OrientationManager.LandscapeListener {
	void onRotation(int orientation);

	@Override
	default void onLandscape() {
	}
}
