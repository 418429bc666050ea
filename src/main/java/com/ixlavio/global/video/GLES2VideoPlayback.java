/*
 * Shows received video in an OpenGL ES 2 view by passing a native renderer handle to a client
 * connection on every draw. The constructor creates the native renderer, and destroy queues its
 * release on the GL thread. Draws go to the live-chat or drop-in connection according to the mode
 * the base class chose. The manual flag makes the draw right after each resize only reset itself.
 * The static thisobj refers to the most recently built instance.
 */
package com.ixlavio.global.video;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.util.Log;

import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.video.v5.BaseGLSurfaceView;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES2VideoPlayback extends BaseVideoPlayback {
	/**
	 * Set by each constructor and null before the first one, so StaticGetUserProfilePicURL may
	 * only be called once an instance exists.
	 */
	public static GLES2VideoPlayback thisobj = null;

	private static final String TAG = GLES2VideoPlayback.class.getSimpleName();
	/**
	 * Native renderer handle; zero means none, and both destroy and drawing check it.
	 */
	public long openGLPointer = 0;

	public GLES2VideoPlayback(Context context)
	{
		super(context);
		thisobj = this;

		Log.i(TAG, "GLES2VideoPlayback");

		initGLES2();
		setWillNotDraw(false);
		requestFocus();
		setFocusableInTouchMode(true);

		if (false == liveCall)
		{
			com.ixlavio.global.util.Log.DEBUG(TAG, "setZOrderMediaOverlay");

		} else {
			com.ixlavio.global.util.Log.DEBUG(TAG, "dont setZOrderMediaOverlay");
		}
	}

	private void initGLES2() {
		this.setEGLContextClientVersion(2);
		// liveCall and liveChatContext are already set by the superclass constructor. embeddedMode
		// comes from the live chat only in live-call mode and is false otherwise.
		openGLPointer = createOpenGLES2(VideoRenderFactory.GetVideoRenderMode(this.getContext()), 0, liveCall ? liveChatContext.embeddedMode : false, R.drawable.ic_user);

		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		this.getHolder().setFormat(PixelFormat.RGBA_8888);
		this.setRenderer(new OpenGLES2Renderer());
	}

	@Override
	public void destroy() {
		// isDestroyed turns repeated calls into no-ops.
		if (isDestroyed == false) {
			destroyWithGLThread();
			isDestroyed = true;
		}
	}
	public void destroyWithGLThread() {
		if (openGLPointer != 0) {
			// Queued so the native release runs on the GL thread with its context current; zeroing
			// afterwards stops onDrawFrame from using the handle.
			queueEvent(new Runnable() {
				@Override public void run() {
					if (openGLPointer != 0) {
						destroyOpenGLES2(openGLPointer);
						openGLPointer = 0;
					}
				}
			});
		}
	}

	//========================================================================================================================
	// NATIVE FUNCTIONS
	//========================================================================================================================
	private native long createOpenGLES2(int render_mode, int runMode, boolean embeddedMode, int imageDebugType);
	private native int onGLSurfaceRecreated(long renderer);
	private native int onGLSurfaceChanged(long renderer, boolean createText);
	private native int destroyOpenGLES2(long renderer);

	//========================================================================================================================
	// load raw resource
	//========================================================================================================================
	public byte[] loadRawResource(int id)
	{
		byte[] result = null;
		try
		{
			// Same loader as in the capture class: a short stream leaves trailing zeros, and any
			// failure returns null.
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
				Log.i("mytag", e.toString());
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
					Log.i("mytag", e.toString());
				}
			}
		}
		catch (Exception e)
		{
			Log.i("mytag", "raw resource not found.");
			result = null;
		}

		return result;
	}
	//========================================================================================================================
	// get user profile picture url
	//========================================================================================================================
    public String GetUserProfilePicURL(String uid){
    	// Instance lookup: an empty string when not in live-call mode.
    	if (null != liveChatContext) {
    		return liveChatContext.getUserPictureUrl(uid);
    	}
    	return "";
    }
    
    public static String StaticGetUserProfilePicURL(String uid){
    	if (null != thisobj.liveChatContext) {
    		return thisobj.liveChatContext.getUserPictureUrl(uid);
    	}
    	return "";
    }
	

	//========================================================================================================================
	// OPENGLES2 RENDERER; this will be called on the openGlThread
	//========================================================================================================================
	private class OpenGLES2Renderer implements BaseGLSurfaceView.Renderer {
		private static final String TAG = "GLES2VideoPlayback";

		/**
		 * False only for the first surface creation; later calls ask the native side to rebuild
		 * the lost surface.
		 */
		private boolean recreating = false;

		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			Log.i(TAG, "GLES2VideoPlayback.OpenGLES2Renderer onSurfaceCreated");

			if (recreating) {
				Log.i(TAG, "recreating this GL surface that had been destroyed");
				onGLSurfaceRecreated(openGLPointer);
			} else {
				Log.i(TAG, "creating this GL surface for the first time");
				recreating = true;
			}
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height)
		{
			Log.i(TAG, "GLES2VideoPlayback.OpenGLES2Renderer onSurfaceChanged");

			GLES20.glViewport(0, 0, width, height);

			// In live-call mode the native resize hook is skipped, but manual is cleared in both
			// modes.
			if (false == liveCall)
				onGLSurfaceChanged(openGLPointer, true);
			// The next onDrawFrame takes the else branch: it only logs and sets manual back, so
			// one frame after each resize draws nothing.
			manual = false;
		}

		@Override
		public void onDrawFrame(GL10 unused) {
			if (manual) {
				if (openGLPointer != 0) {
					// Defaults to the full view with zero offsets.
					int renderWidth = getWidth();
					int renderHeight = getHeight();
					float offsetx = 0;
					float offsety = 0;

					if (liveCall) {
						// the youtube manager exists only in live call mode
						YoutubeManager ym = liveChatContext.getYoutubeManager();
						// When a YouTube fragment is attached, the render area shrinks to the
						// manager's size and is offset by the leftover height; for example, a view
						// 1920 tall with render height 1080 gives offsety 840.
						if (null != ym && null != ym.getFragment() && ym.getFragment().isAdded()) {
							renderWidth = ym.getRenderWidth();
							renderHeight = ym.getRenderHeight();
							offsety = getHeight() - renderHeight;
						}

						// Live-call mode passes the layout-ready flag and false; drop-in mode
						// passes true for both flags.
						liveChatContext.clientConnection.recvVideoFrame(openGLPointer, renderWidth, renderHeight, liveChatContext.isVideoLayoutReady(), false, offsetx, offsety);
					} else {
						// Drop-in started from the service uses the service-pointer variant of the
						// receive call.
						if (dropinContext.fromDropinService) {
							dropinContext.clientConnection.recvVideoFrameServicePointer(openGLPointer, renderWidth, renderHeight, true, true, offsetx, offsety);
						} else {
							dropinContext.clientConnection.recvVideoFrame(openGLPointer, renderWidth, renderHeight, true, true, offsetx, offsety);
						}
					}
				}
			} else {
				com.ixlavio.global.util.Log.DEBUG(TAG, "onDrawFrame called automatically");
				manual = true;
			}
		}
	}
}
