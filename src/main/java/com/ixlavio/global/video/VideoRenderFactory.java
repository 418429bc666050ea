package com.ixlavio.global.video;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.ixlavio.global.util.Log;

/**
 * Chooses the native renderer's mode and builds the capture view that also plays back the call.
 */
public class VideoRenderFactory {
	private static final String TAG = VideoRenderFactory.class.getSimpleName();

	/** Render modes passed to the native createOpenGLES2: the OpenGL ES major version in use. */
	public static final int RENDER_MODE_GLES2 = 2;
	public static final int RENDER_MODE_GLES3 = 3;

	private static int renderMode = 0;

	/**
	 * GLES3 when the device reports OpenGL ES 3.0 or later, GLES2 otherwise (also when the
	 * version cannot be read). The answer is worked out once and kept.
	 */
	public static synchronized int GetVideoRenderMode(Context context) {
		if (renderMode == 0) {
			int glEsVersion = 0;
			try {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				ConfigurationInfo info = am != null ? am.getDeviceConfigurationInfo() : null;
				if (info != null) {
					glEsVersion = info.reqGlEsVersion;
				}
			} catch (Exception e) {
				Log.ERROR(TAG, "unable to read the OpenGL ES version", e);
			}
			renderMode = (glEsVersion >= 0x30000) ? RENDER_MODE_GLES3 : RENDER_MODE_GLES2;
			Log.DEBUG(TAG, "glEsVersion 0x" + Integer.toHexString(glEsVersion) + ", render mode " + renderMode);
		}
		return renderMode;
	}

	/**
	 * The capture view for a call or drop-in screen: it captures the camera (front when bFront)
	 * and renders local and remote video through the native GLES2 renderer.
	 */
	public static BaseVideoCapture createVideoCaptureAndPlayback(Context context, boolean bFront) {
		Log.DEBUG(TAG, "createVideoCaptureAndPlayback front=" + bFront + ", mode " + GetVideoRenderMode(context));
		return new GLES2VideoCaptureAndPlayback(context, bFront);
	}
}
