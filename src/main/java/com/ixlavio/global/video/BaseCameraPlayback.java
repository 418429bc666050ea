/*
 * Base GL surface view for a camera preview. Its touch, orientation, user-id and destroy hooks do
 * nothing beyond a trace log, so subclasses override them. It keeps a native renderer handle in
 * openGLPointer, where zero means none, and a lock that subclasses hold around native GL calls.
 */
package com.ixlavio.global.video;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ixlavio.global.util.Log;
import com.ixlavio.global.video.v5.BaseGLSurfaceView;

public class BaseCameraPlayback extends BaseGLSurfaceView implements SurfaceHolder.Callback, OncamTouchEventListener {
	protected final Object lock = new Object();
	/**
	 * Volatile, so when the GL thread writes zero here, other threads calling getOpenGLPointer see
	 * it.
	 */
	protected volatile long openGLPointer = 0;
	protected boolean isDestroyed = false;

	public BaseCameraPlayback(Context context) {
		super(context);

	}

	public long getOpenGLPointer() {
		return openGLPointer;
	}

	public void initUserIds() {
	}
	@Override
	public void oncamTouchEvent(MotionEvent e) {
	}
	public void updateOrientation(int nextRotation) {
	}
	public void destroy() {
		Log.TRACE("BaseCameraPlayback", "BaseCameraPlayback.destroy()");
	}
}
