/*
 * Captures camera frames and previews them through an OpenGL ES 2 view backed by a native
 * renderer. Camera work, such as starting GL-based capture and releasing the camera, is posted to
 * cameraThread. Visibility changes run on the drop-in activity's UI thread. Native GL calls run on
 * the GL thread under the view's lock. The inner GLES2CameraPlayback owns the native handle from
 * its construction until destroy queues the release on the GL thread, and its renderer draws the
 * current yuvData at the capture dimensions.
 */
package com.ixlavio.global.video;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixlavio.global.R;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.video.v5.BaseGLSurfaceView;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES2VideoCapture extends BaseVideoCapture {
	
	protected GLES2CameraPlayback cameraPlaybackView = null;
	
	/**
	 * The two-argument constructor passes false for adjustPreviewSize.
	 */
	public GLES2VideoCapture(Context context, boolean isFront, boolean adjustPreviewSize) {
		super(context, isFront, adjustPreviewSize);
	}
	
	public GLES2VideoCapture(Context context, boolean isFront) {
		this(context, isFront, false);
	}
	
	@Override
	public void renderingWithOpenGLStarted() {
		// Runs on cameraThread, the same thread that clears the flag in destroy. Later calls do
		// nothing until destroy resets isRenderingWithOpenGL.
		cameraThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception {
				Log.i(BaseVideoCapture.TAG, "renderingWithOpenGLStarted");
				if (isRenderingWithOpenGL == false) {
					isRenderingWithOpenGL = true;
					
					com.ixlavio.global.util.Log.DEBUG(BaseVideoCapture.TAG, "starting or re-starting capture, now with callback buffers");
					// The preview size is fixed at 320 by 240 each time GL rendering starts.
					setPreviewSize(320, 240);
				}
				
				return null;
			}
		});
	}
	
	@Override
	public void destroy() {
		Log.i(TAG, "GLES2VideoCapture.destroy()      tid=" + Thread.currentThread().getId());
		// destroy returns before any of this runs; the camera is released only when cameraThread
		// executes the task.
		cameraThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception {
				com.ixlavio.global.util.Log.TRACE(BaseVideoCapture.TAG, "destroy");
				isPublishing = false;
				isRenderingWithOpenGL = false;
				// Clearing isRenderingWithOpenGL lets a later renderingWithOpenGLStarted set the
				// preview size again.
				frame_buffer_size = 0;
				
				ClientConnection.resetGroupDrawModeCameraFrame();
				
				// The null check and the reset to null make a second destroy leave the camera
				// alone.
				if (mCamera != null) {
					mCamera.stopPreview();
					mCamera.setPreviewCallback(null);
					mCamera.release();
					mCamera = null;
				}
				return null;
			}
		});
	}
	
	@Override
	public BaseCameraPlayback initCameraPlaybackView() {
		// The view is built with the drop-in context and starts hidden; onFirstOpenGLFrame makes
		// it visible.
		cameraPlaybackView = new GLES2CameraPlayback(dropinContext);
		cameraPlaybackView.setVisibility(View.GONE);
		return cameraPlaybackView;
	}
	
	@Override
	public void onFirstOpenGLFrame() {
		// With no drop-in context the preview is never shown. The check inside the Runnable skips
		// the change if the activity is finishing by the time it runs.
		if (dropinContext != null) {
			dropinContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!dropinContext.isFinishing()) {
						// Shown only while invites are not allowed, the same condition under which
						// onDrawFrame draws.
						if (cameraPlaybackView != null && !dropinContext.isInviteAllowed()) {
							cameraPlaybackView.setVisibility(View.VISIBLE);
							Log.i(TAG, "showing capture preview with opengl");
						} else {
							Log.i(TAG, "no need to show capture preview with opengl");
						}
					}
				}
			});
		}
	}
	
	@Override
	public boolean isCameraPlaybackViewActive() {
		// Active only means a view object exists, not that it is visible.
		return cameraPlaybackView != null;
	}
	
	@Override
	public void destroyCameraPlaybackView() {
		// Hides the view, queues the native release, then drops the reference so
		// isCameraPlaybackViewActive turns false; a second call does nothing.
		if (cameraPlaybackView != null) {
			cameraPlaybackView.setVisibility(View.GONE);
			cameraPlaybackView.destroy();
			cameraPlaybackView = null;
			com.ixlavio.global.util.Log.DEBUG(TAG, "destroyed cameraPlaybackView");
		}
	}
	
	/**
	 * createOpenGLES2 returns the handle that the other natives take; Java code treats zero as no
	 * renderer.
	 */
	protected native long createOpenGLES2(int render_mode, int runMode, int imageDebugType);
	protected native int drawVideoFrame(byte[] data, long renderer, int vW, int vH, int devW, int devH, boolean reverX, boolean reverY, float x0, float y0);
	protected native int onGLSurfaceChanged(long renderer, boolean createText);
	protected native int onGLSurfaceRecreated(long renderer);
	protected native int destroyOpenGLES2(long renderer);
	
	/**
	 * Sizes the buffer from available() and reads until it is full or read returns 0 or -1; for
	 * example, with 1000 available, reads of 600 and 400 end at off 1000. A stream that ends early
	 * leaves trailing zeros. Any failure, including a missing resource, returns null.
	 */
	@Override
	public byte[] loadRawResource(int id)
	{
		byte[] result = null;
		try
		{
			InputStream is = this.getContext().getResources().openRawResource(id);

			try
			{
				result = new byte[is.available()];
				int off = 0;
				int n;
				while (off < result.length && (n = is.read(result, off, result.length - off)) > 0) {
					off += n;
				}
			}
			catch (IOException e)
			{
				Log.i("mygame", e.toString());
				result = null;
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					Log.i("mygame", e.toString());
				}
			}
		}
		catch (Exception e)
		{
			Log.i("mygame", "raw resource not found.");
			result = null;
		}

		return result;
	}
	
	 public static String StaticGetUserProfilePicURL(String uid){
	    	// Uses the OncamLiveChat singleton and returns an empty string when there is none.
	    	if (null != OncamLiveChat.getInstance() ) {
	    		return OncamLiveChat.getInstance().getUserPictureUrl(uid);
	    	}
	    	return "";
	    }
	
	public void setbFront(boolean _bFront){
		this.bFront = _bFront;
	}
	 /**
	  * An inner, non-static class, so it reaches the outer object's natives, yuvData, dimensions
	  * and dropinContext.
	  */
	 protected class GLES2CameraPlayback extends BaseCameraPlayback {
			public GLES2CameraPlayback(Context context){
				super(context);
				com.ixlavio.global.util.Log.TRACE(BaseVideoCapture.TAG, "CameraPlayback");
				initGLES2();
				
				setWillNotDraw(false);
				requestFocus();
				setFocusableInTouchMode(true);
			}
			
			public void initGLES2() {
				Log.i(BaseVideoCapture.TAG, "GLES2CameraPlayback.initGLES2()  ");
				this.setEGLContextClientVersion(2);
				int render_mode = VideoRenderFactory.GetVideoRenderMode(this.getContext());
				// The native handle is created before the renderer is set, using the render mode
				// from VideoRenderFactory and passing the drawable id as imageDebugType.
				openGLPointer = createOpenGLES2(render_mode, 0, R.drawable.ic_user);
				// 8 bits each for RGBA, a 16-bit depth buffer and no stencil, matching the
				// RGBA_8888 surface format.
				this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
				this.getHolder().setFormat(PixelFormat.RGBA_8888);
				this.setRenderer(new OpenGLES2Renderer());
			}

			/**
			 * isDestroyed makes repeated destroy calls do nothing.
			 */
			@Override public void destroy() {
				if (isDestroyed == false) {
					destroyWithGLThread();
					isDestroyed = true;
				}
			}
			public void destroyWithGLThread() {
				if (openGLPointer != 0) {
					// The release is queued to the GL thread because the GL context is current
					// there. The handle is checked again when the event runs and then zeroed, so
					// later draws skip native calls.
					queueEvent(new Runnable() {
						@Override public void run() {
							Log.i(BaseVideoCapture.TAG, "GLES2CameraPlayback.destroy()   calling native destroyOpenGLES2()  from OpenGL thread   tid=" + Thread.currentThread().getId());
							if (openGLPointer != 0) {
								destroyOpenGLES2(openGLPointer);
								openGLPointer = 0;
							}
						}
					});
				}
			}
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				super.surfaceDestroyed(holder);
				Log.i(BaseVideoCapture.TAG, "GLES2CameraPlayback surfaceDestroyed");
			}
			
			protected class OpenGLES2Renderer implements BaseGLSurfaceView.Renderer {
				private static final String TAG = "GLES2CameraPlayback";
				
				/**
				 * False only until the first onSurfaceCreated. Any later call means the surface
				 * was recreated, so the native renderer is told to rebuild.
				 */
				private boolean recreating = false;
				
				public OpenGLES2Renderer() {}
				@Override
				public void onSurfaceCreated(GL10 unused, EGLConfig config) {
					if (recreating) {
						Log.i(TAG, "recreating this GL surface that had been destroyed");
						synchronized (lock) {
							onGLSurfaceRecreated(openGLPointer);
						}
					} else {
						Log.i(TAG, "creating this GL surface for the first time");
						recreating = true;
					}
				}
				@Override
				public void onSurfaceChanged(GL10 unused, int width, int height) {
					Log.i(TAG, "GLES2CameraPlayback.OpenGLES2Renderer onSurfaceChanged");
					GLES20.glViewport(0, 0, width, height);

					// Each native call here holds the same lock.
					synchronized (lock) {
						onGLSurfaceChanged(openGLPointer, true);
					}
			    }
				@Override
			    public void onDrawFrame(GL10 unused) {
						synchronized (lock) {
							// Draws only with a live handle and while invites are not allowed. The
							// call passes the view size, true for both reverse flags and zero
							// offsets; a negative result is logged and the frame is skipped.
							if (openGLPointer != 0 && false == dropinContext.isInviteAllowed()) {
								if (drawVideoFrame(yuvData, openGLPointer, dimensions.width, dimensions.height, getWidth(), getHeight(), true, true, 0, 0) < 0) {
									com.ixlavio.global.util.Log.ERROR(TAG, "Error rendering the Camera video frame with OpenGL");
								}
							}
						}
			    }
			}
		}
}
