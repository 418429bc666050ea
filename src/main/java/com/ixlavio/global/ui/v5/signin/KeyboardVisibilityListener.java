/*
 * Detects the soft keyboard appearing or disappearing by comparing the root view's height with the
 * visible window frame on each global layout pass. The isKeyboardShown flag makes each transition
 * get reported once to the optional KeyboardCallback.
 */
package com.ixlavio.global.ui.v5.signin;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	public interface KeyboardCallback {
		public void onKeyboardShown();
		public void onKeyboardHidden();
	}
	
	private View rootView;
	private boolean isKeyboardShown;
	private KeyboardCallback callback;
	
	@SuppressWarnings("unused")
	private KeyboardVisibilityListener() {
		
	}
	
	public KeyboardVisibilityListener(View rootView, KeyboardCallback callback) {
		super();
		this.rootView = rootView;
		this.callback = callback;
	}
	
	/**
	 * Without a callback, transitions are still tracked but nothing is reported.
	 */
	public KeyboardVisibilityListener(View rootView) {
		super();
		this.rootView = rootView;
	}

	@Override
	public void onGlobalLayout() {
		final int heightDiffThreshold = 100;
		
		Rect r = new Rect();
		
		rootView.getWindowVisibleDisplayFrame(r);
		// Example: root height 1920 and a visible frame 1100 tall give 820, above the 100 px
		// threshold, so the keyboard counts as shown; a difference of exactly 100 changes neither
		// state.
		int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
		
		if (!isKeyboardShown && heightDiff > heightDiffThreshold) {
			isKeyboardShown = true;
			notifyKeyboardShown();
		} else if (isKeyboardShown && heightDiff < heightDiffThreshold) {
			isKeyboardShown = false;
			notifyKeyboardHidden();
		}
	}
	
	/**
	 * Exceptions thrown by the callback are caught and dropped, so they never reach
	 * onGlobalLayout.
	 */
	protected void notifyKeyboardShown() {
		if(callback != null) {
			try {
				callback.onKeyboardShown();
			} catch (Exception e) {
				// Do Nothing...
			}
		}
	}

	protected void notifyKeyboardHidden() {
		if(callback != null) {
			try {
				callback.onKeyboardHidden();
			} catch (Exception e) {
				// Do Nothing...
			}
		}
	}

}
