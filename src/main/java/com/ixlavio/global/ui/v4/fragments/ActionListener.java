/*
 * Single no-argument callback, called when some action happens.
 */
package com.ixlavio.global.ui.v4.fragments;

public interface ActionListener {
	void onAction();
}
