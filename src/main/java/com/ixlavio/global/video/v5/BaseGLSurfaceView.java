package com.ixlavio.global.video.v5;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.ixlavio.global.util.Log;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView base of the camera and playback surfaces. A renderer set with a GLErrorListener
 * is watched for a lost EGL context: GLSurfaceView rebuilds the context after a failed swap and
 * calls onSurfaceCreated again although the surface was neither destroyed nor paused; the listener
 * then gets EGL_CONTEXT_LOST (on the GL thread) and may rebuild the view and call restore().
 */
public class BaseGLSurfaceView extends GLSurfaceView {
	private static final String TAG = BaseGLSurfaceView.class.getSimpleName();

	private GLErrorListener errorListener;
	/** Set once onSurfaceCreated has run; a later call is expected only after a pause or a lost surface. */
	private volatile boolean surfaceCreated = false;
	private volatile boolean recreateExpected = false;

	public BaseGLSurfaceView(Context context) {
		super(context);
	}

	public BaseGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRenderer(final Renderer renderer, GLErrorListener listener) {
		errorListener = listener;
		super.setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				if (surfaceCreated && !recreateExpected && errorListener != null) {
					Log.ERROR(TAG, "EGL context lost while the surface was shown");
					errorListener.onSwapError(EGL11.EGL_CONTEXT_LOST);
				}
				surfaceCreated = true;
				recreateExpected = false;
				renderer.onSurfaceCreated(gl, config);
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				renderer.onSurfaceChanged(gl, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				renderer.onDrawFrame(gl);
			}
		});
	}

	/** Restarts rendering after the view was taken out of its parent and added back. */
	public void restore() {
		Log.DEBUG(TAG, "restore");
		recreateExpected = true;
		onResume();
		requestRender();
	}

	@Override
	public void onPause() {
		recreateExpected = true;
		super.onPause();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		recreateExpected = true;
		super.surfaceDestroyed(holder);
	}
}
