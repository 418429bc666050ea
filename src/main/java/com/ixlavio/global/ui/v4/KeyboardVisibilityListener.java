package com.ixlavio.global.ui.v4;

import android.view.View;

/**
 * The live chat's name for the keyboard watcher in ui.v5.signin: the same listener, with the
 * callback under the name Callback.
 */
public class KeyboardVisibilityListener extends com.ixlavio.global.ui.v5.signin.KeyboardVisibilityListener {

	public interface Callback extends KeyboardCallback {
	}

	public KeyboardVisibilityListener(View rootView, Callback callback) {
		super(rootView, callback);
	}
}
