package com.ixlavio.global.ui.v4.view;

/**
 * Events the call screen's views share: the camera flash state's listener. resetShared is called
 * when a new call screen starts; no state is shared yet.
 */
public class ViewEvents {

	public interface FlashStateListener {
		void onFlashStateChanged(boolean on);
	}

	public static void resetShared() {
	}
}
