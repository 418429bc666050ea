package com.ixlavio.global.ui.v4.view;

/**
 * Layout state the call screen's views share; resetShared is called when a new call screen
 * starts. No layout state is shared yet.
 */
public class LayoutHelper {

	public static synchronized void resetShared() {
	}
}
