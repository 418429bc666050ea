package com.ixlavio.global.ui.v4.view;

import android.graphics.Point;

/**
 * Holds the video area size measured by the current call screen, so views laid out later use
 * the same size; resetShared forgets it when a new call screen starts.
 */
public class LayoutHelper {

	private static final Point videoArea = new Point();

	public static synchronized void setVideoArea(int width, int height) {
		videoArea.set(width, height);
	}

	public static synchronized Point getVideoArea() {
		return new Point(videoArea);
	}

	public static synchronized void resetShared() {
		videoArea.set(0, 0);
	}
}
