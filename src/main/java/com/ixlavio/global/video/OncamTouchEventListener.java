package com.ixlavio.global.video;

import android.view.MotionEvent;

/**
 * Receives touches that a parent layout forwards to a video surface (the live chat passes the
 * videos layout's touches to its camera playback view).
 */
public interface OncamTouchEventListener {
	void oncamTouchEvent(MotionEvent event);
}
