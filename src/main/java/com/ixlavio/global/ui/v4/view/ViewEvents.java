package com.ixlavio.global.ui.v4.view;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Events the call screen's views share: the camera flash state. resetShared clears the shared
 * state when a new call screen starts.
 */
public class ViewEvents {

	public interface FlashStateListener {
		void onFlashStateChanged(boolean on);
	}

	private static final AtomicBoolean flashOn = new AtomicBoolean(false);

	public static boolean isFlashOn() {
		return flashOn.get();
	}

	public static void setFlashOn(boolean on) {
		flashOn.set(on);
	}

	public static void resetShared() {
		flashOn.set(false);
	}
}
