/*
 * Connects the camera capture inherited from GLES2VideoCapture to a native OpenGL ES 2 renderer,
 * which is addressed by the long pointer that cameraPlaybackView.getOpenGLPointer() returns. The
 * outer class guards each native call so it runs only when a host activity context is set and the
 * pointer is non-zero. It also forwards bubble and profile-picture requests to that activity. The
 * inner view class creates the native renderer in initGLES2 and draws through it every frame. It
 * also turns touches into native gesture calls and reads back the framebuffer when takePicture has
 * set the capture flag. Teardown in destroy runs in a fixed order: the native local aux context is
 * released on the camera thread while the caller waits, then the view queues destroyOpenGLES2 on
 * the GL thread, and then the Camera is released on the camera thread. Text drawing is a
 * three-step sequence on the GL thread: BeginDrawText, any number of DrawBubbleText calls, and
 * then EndDrawText.
 */
package com.ixlavio.global.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.YuvImage;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.v5.BaseGLSurfaceView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The host contexts dropinContext, liveChatContext and oncamGoLiveContext decide which branches
 * run, and methods test them in the order dropin, then live chat, then go-live.
 */
public class GLES2VideoCaptureAndPlayback extends GLES2VideoCapture  
{
	private YuvImage remote_image = null;
	
	/**
	 * The text bitmap, canvas and paint are created lazily by BeginDrawText and then reused. Width
	 * and height stay at 1 until the first call sets them to the display size.
	 */
	protected Bitmap textBitmap = null;
	protected Canvas textCanvas = null;
	protected Paint textPaint = null;
	protected int textBitmapWidth = 1;
	protected int textBitmapHeight = 1;
	/**
	 * Kept so that captureImage can reach the window service and read the display size.
	 */
	private Context context;
	public GLES2VideoCaptureAndPlayback(Context context, boolean bCaptureFirst, boolean bRecord) 
	{
		super(context, bCaptureFirst, bRecord);
		this.context = context;
		Log.i(TAG, "GLES2VideoCaptureAndPlayback");
	} 
	
	/**
	 * Passes its bRecord argument on as the bCaptureFirst flag of the three-argument constructor,
	 * and passes false as bRecord.
	 */
	public GLES2VideoCaptureAndPlayback(Context context, boolean bRecord)
	{
		this(context, bRecord, false);
	}

	/**
	 * Receives the bitmap from captureImage on the main thread. It stays set across snapshots,
	 * because takePicture only replaces it with a non-null listener.
	 */
	private BitmapCallback cameraSnapListener;
	private void setCameraSnapListener(BitmapCallback listener){
		cameraSnapListener = listener;
	}
	/**
	 * Runs on the camera thread, so the flag check and the preview-size change are ordered with
	 * the other camera work. The preview is set to 320x240 only on the first call after
	 * construction or destroy. Later calls do nothing until destroy clears isRenderingWithOpenGL.
	 */
	@Override
	public void renderingWithOpenGLStarted() 
	{
		cameraThread.post(new AsyncNetworkThread.NetworkTask<Void>()
		{
			@Override
			public Void call() throws Exception 
			{
				Log.i(BaseVideoCapture.TAG, "renderingWithOpenGLStarted"); 
				
				if (!isRenderingWithOpenGL)
				{	
					isRenderingWithOpenGL = true;
					 com.ixlavio.global.util.Log.DEBUG(BaseVideoCapture.TAG, "starting or re-starting capture, now with callback buffers");
					 setPreviewSize(320, 240);
				}
				
				return null;
			}
		});
	}
	/**
	 * The caller blocks until the native local aux context is released on the camera thread, and
	 * only then destroys the playback view. The Camera release is queued on the camera thread and
	 * is not awaited, so this method can return before the camera is freed.
	 */
	@Override
	public void destroy() 
	{
		com.ixlavio.global.util.Log.INFO(TAG, "GLES2VideoCaptureAndPlayback.destroy()      tid=" +  Thread.currentThread().getId());
		
		testSyncrounousReleaseCam();
		
		if (cameraPlaybackView != null)
		{
			com.ixlavio.global.util.Log.DEBUG(TAG, "destroying camera playback view");
			
	    	// done and the monitor of R together form a one-shot handshake between the camera
	    	// thread and the thread calling destroy.
	    	final AtomicBoolean done = new AtomicBoolean(false);

			// Releases the local aux context on the camera thread and wakes up the waiting caller
			Runnable R = new Runnable()
	    	{

				@Override
				public void run() 
				{                 
			        // Inside run, this is the Runnable R itself, so notify wakes the caller that
			        // waits on R below.
			        synchronized (this) 
					{

						com.ixlavio.global.util.Log.INFO(BaseVideoCapture.TAG, "GLES2VideoCaptureAndPlayback.destroy()  C A L L I N G   N A T I V E   releaseLocalAuxContext()  from Camera thread   tid=" +  Thread.currentThread().getId());
						long openGLPointer = cameraPlaybackView.getOpenGLPointer();	
						releaseLocalAuxContext(openGLPointer);
						done.set(true);
						this.notify();
					}

				}
	        };
	        
	        cameraThread.post(R);
			
			synchronized(R)
			{
			    // The loop covers spurious wakeups. It also covers the case where the task
			    // finished before the caller took the lock: done is already true, so the caller
			    // never waits.
			    while(done.get() == false) 
			    {
			        try 
			        {
			            R.wait();
			        } catch (InterruptedException e) 
			        {
			            e.printStackTrace();
			            // On interrupt the caller stops waiting and goes on to destroy the view,
			            // even if the native release has not yet run.
			            break;
			        }
			    }
			}
			
			// This runs after the aux context release has finished, or after an interrupt, so the
			// view's own native teardown is queued second.
			destroyCameraPlaybackView();
			com.ixlavio.global.util.Log.DEBUG(TAG, "destroyed camera playback view");
		}

		com.ixlavio.global.util.Log.DEBUG(TAG, "releasing Camera object");
		cameraThread.post(new AsyncNetworkThread.NetworkTask<Void>()
		{
			@Override
			public Void call() throws Exception 
			{
				com.ixlavio.global.util.Log.INFO(BaseVideoCapture.TAG, "GLES2VideoCaptureAndPlayback.destroy()  D E S T R O Y   C A M E R A   tid=" +  Thread.currentThread().getId());
				// Clearing isRenderingWithOpenGL lets the next renderingWithOpenGLStarted apply
				// the preview size again.
				isPublishing = false;
				isRenderingWithOpenGL = false;
				frame_buffer_size = 0;
				
				ClientConnection.resetGroupDrawModeCameraFrame();

				if (null != mCamera) 
				{
					// The buffered preview callback is cleared before stopPreview, and the camera
					// is released and nulled last, so a second destroy skips this block.
					mCamera.setPreviewCallbackWithBuffer(null);
					mCamera.stopPreview();
		    		mCamera.setPreviewCallback(null);
					mCamera.release();
					mCamera = null;
				}
				return null;
			}
		});	
	}

	/**
	 * Builds the view for the first non-null context, checked in the order dropin, live chat,
	 * go-live. If none is set, cameraPlaybackView is left as it was, which may be null, and that
	 * value is returned.
	 */
	@Override
	public BaseCameraPlayback initCameraPlaybackView() 
	{
		if (dropinContext != null)
		{
			cameraPlaybackView = new GLES2CameraCaptureAndPlayback(dropinContext);
		}
		else if (liveChatContext != null)
		{
			cameraPlaybackView = new GLES2CameraCaptureAndPlayback(liveChatContext);
		}
		
		else if (oncamGoLiveContext != null)
		{
			cameraPlaybackView = new GLES2CameraCaptureAndPlayback(oncamGoLiveContext);
		}
		
		else
		{
			 Log.i(TAG, "GLES2VideoCaptureAndPlayback.initCameraPlaybackView   E R R O R   N O     A C T I V I T Y     N O   C O N T E X T ");
		}
		if (cameraPlaybackView != null)
		{
			cameraPlaybackView.setVisibility(GLSurfaceView.VISIBLE);
		}
		return cameraPlaybackView;
	}

	/**
	 * Makes the view visible on the UI thread for the dropin and the live-chat activity. Each one
	 * is skipped if that activity is finishing, and both run if both contexts are set. The camera
	 * facing is then pushed to the native renderer.
	 */
	@Override
	public void onFirstOpenGLFrame() 
	{
		Log.i(TAG, "GLES2VideoCaptureAndPlayback.onFirstOpenGLFrame ");

		if (dropinContext != null)
		{
			dropinContext.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					if (!dropinContext.isFinishing())
					{
						if (cameraPlaybackView != null)
						{
							cameraPlaybackView.setVisibility(GLSurfaceView.VISIBLE);
							Log.i(BaseVideoCapture.TAG, "showing capture preview with opengl");
						}
						else
						{
							Log.i(BaseVideoCapture.TAG, "no need to show capture preview with opengl");
						}
					}
				}
			});
		}
		
		if (liveChatContext != null)
		{
			liveChatContext.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					if (!liveChatContext.isFinishing())
					{
						if (cameraPlaybackView != null)
						{
							cameraPlaybackView.setVisibility(GLSurfaceView.VISIBLE);
							Log.i(BaseVideoCapture.TAG, "showing capture preview with opengl");
						}
						else
						{
							Log.i(BaseVideoCapture.TAG, "no need to show capture preview with opengl");
						}
					}
				}
			});
		}
		SetCameraIsFront(bFront);

	}
	/**
	 * Safe to call repeatedly: after the first call cameraPlaybackView is null and nothing
	 * happens.
	 */
	@Override
	public void destroyCameraPlaybackView() 
	{
		Log.i(TAG, "GLES2VideoCaptureAndPlayback.destroyCameraPlaybackView ");
		if (cameraPlaybackView != null) 
		{
			cameraPlaybackView.destroy();
			cameraPlaybackView.setVisibility(GLSurfaceView.GONE);
			cameraPlaybackView = null;
		    com.ixlavio.global.util.Log.DEBUG(TAG, "destroyed cameraPlaybackView");
		}
	}
	
    /**
     * The dropin activity is asked first and the live-chat activity second. With neither set the
     * result is the empty string.
     */
    public String GetUserProfilePicURL(String UserID)
    {
    	
		if(dropinContext != null)
		{
			
			return dropinContext.getProfilePictureUrl(UserID);
		}
		else if(liveChatContext != null)
		{
			return liveChatContext.getUserPictureUrl(UserID);
		}
		else
		{
			return "";
		}
    }
    

    /**
     * Same lookup as GetUserProfilePicURL, but through the CallManager and OncamLiveChat
     * singletons, so it needs no instance.
     */
    public static String StaticGetUserProfilePicURL(String UserID)
    {
    	
		if(CallManager.getInstance() != null)
		{
			
			return CallManager.getInstance().getProfilePictureUrl(UserID);
		}
		else if(OncamLiveChat.getInstance() != null)
		{
			return OncamLiveChat.getInstance().getUserPictureUrl(UserID);
		}
		else
		{
			return "";
		}
    }

    /**
     * Each of the bubble and kick methods below forwards to the dropin activity and does nothing
     * when dropinContext is null.
     */
    public void OnStartDraggingBubble(boolean Incoming, String UserId)
    {
    	if(dropinContext != null)
    	{
			dropinContext.onStartDraggingBubble(Incoming, UserId);
    	}
    	
    }
    
    public void OnEndDraggingBubble()
    {
    	if(dropinContext != null)
    	{
			dropinContext.onEndDraggingBubble();
    	}
    }
    
    /**
     * Returns the activity's decline-highlight result, or false when there is no dropin activity.
     */
    public boolean OnDragBubble(float x, float y, float radius, boolean Incoming, String UserId)
    {
    	if(dropinContext != null)
    	{
			return dropinContext.updateDeclineHighlight(x, y, radius, Incoming, UserId);
    	}
    	
    	return false;
    }

	public void OnRemoveBubble(float x, float y, float radius, boolean Incoming, String UserId)
	{
		if(dropinContext != null)
		{
			dropinContext.onBubbleReleased(x, y, radius, Incoming, UserId);
		}
	}

	public void KickChatter(String UserId)
	{
		if(dropinContext != null)
		{
			dropinContext.removeInvitedUser(UserId);
		}
	}

	/**
	 * Must run before DrawBubbleText and EndDrawText, because it creates the bitmap, canvas and
	 * paint and clears the bitmap to fully transparent on each call. The bitmap size is fixed at
	 * the first call; later changes in display size do not resize it.
	 */
	public void BeginDrawText()
	{
		Context context = getContext();
		if(textBitmap == null)
		{
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			textBitmapWidth = displayMetrics.widthPixels;
			textBitmapHeight = displayMetrics.heightPixels;

			textBitmap = Bitmap.createBitmap(textBitmapWidth, textBitmapHeight, Bitmap.Config.ARGB_8888);
		}

		if(textCanvas == null)
		{
			// translate(width, 0) followed by scale(-1, 1) mirrors the canvas horizontally, so a
			// point drawn at x lands at column width - x. With a width of 1080, x = 100 lands at
			// column 980.
			textCanvas = new Canvas(textBitmap);
			textCanvas.translate(textBitmapWidth, 0);
			textCanvas.scale(-1, 1);
		}

		textBitmap.eraseColor(0x00000000);

		if(textPaint == null)
		{
			// The paint draws white, anti-aliased text at size 30 and centres it horizontally on
			// the given x.
			textPaint = new Paint();
			textPaint.setTextSize(30);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setAntiAlias(true);
			textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		}
	}

	/**
	 * Uploads the text bitmap as level 0 of whatever texture is currently bound to GL_TEXTURE_2D.
	 * It needs a current GL context and a prior BeginDrawText; otherwise textBitmap is still null.
	 */
	public void EndDrawText()
	{
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textBitmap, 0);
	}

	/**
	 * Maps x and y from the range -size to +size onto 0 to size by halving (size + coord). With a
	 * width of 1080, x = 0 gives 540 and x = -1080 gives 0. The mirrored canvas then flips the
	 * column. The baseline is moved 0.3 × radius below the centre, so radius 100 adds 30 pixels.
	 */
	public void DrawBubbleText(float x, float y, float radius, String text)
	{
		textCanvas.drawText(text, 0.5f * (textBitmapWidth + x), 0.5f * (textBitmapHeight + y) + 0.3f * radius, textPaint);
	}

	public void DrawLmmdText(String s)
	{
		Log.i(TAG, "DrawLmmdText " + s);
	}
	
	/**
	 * Draws nothing until a view exists and its native renderer has been created, which means a
	 * non-zero pointer. dimensions supplies the camera frame size that the native loader needs to
	 * read bytes.
	 */
	@Override
	@Deprecated
	public void renderLocalVideoFrame(byte[] bytes)
	{
		if (cameraPlaybackView == null) 
		{
			return;
		}
		
		long openGLPointer = cameraPlaybackView.getOpenGLPointer();
		if (openGLPointer == 0) 
		{
			return;
		}
		
		loadLocalVideoFrame(bytes, openGLPointer, dimensions.width, dimensions.height);
	}
	
	/**
	 * Unlike most methods here, this one does not check the pointer for zero before calling into
	 * native code.
	 */
	@Override
	public void setRemoteImage(byte[] remote_image, int width, int height) 
	{
		if (cameraPlaybackView != null) 
		{
			UiUtils.logLn("PG: YUV: GLES2VideoCaptureAndPlayback: setRemoteImage: success");
			
			long openGLPointer = cameraPlaybackView.getOpenGLPointer();
			updateRemoteUserPicture(openGLPointer, remote_image, width, height);
		} 
		else 
		{
			UiUtils.logLn("PG: YUV: GLES2VideoCaptureAndPlayback: setRemoteImage: failed");
		}
	}
	
	protected native int loadLocalVideoFrame(byte[] bytes, long ptr, int camFormatWidth, int camFormatHeight);

	/**
	 * For dropin, the connection pointer depends on fromDropinService. Live chat always asks with
	 * false. A remote frame is loaded only when both pointers are non-zero. If both contexts are
	 * set, both branches run.
	 */
	@Override
	public void requestRenderRemoteFrame() 
	{
		if (cameraPlaybackView != null)
		{
			if (dropinContext != null)
			{
				long ptr = dropinContext.clientConnection.getConnectionPointer(dropinContext.fromDropinService);
				long openGLPointer = cameraPlaybackView.getOpenGLPointer();
				
				if (openGLPointer != 0 && ptr != 0) 
				{
					loadRemoteVideoFrame(openGLPointer, ptr);
				}
			}

			if (liveChatContext != null)
			{
				long ptr = liveChatContext.clientConnection.getConnectionPointer(false);
				long openGLPointer = cameraPlaybackView.getOpenGLPointer();
				
				if (openGLPointer == 0 || ptr == 0) 
				{
					return;
				}
				loadRemoteVideoFrame(openGLPointer, ptr);
			}
		}
	}

	/**
	 * Only the live-chat flow forwards call acceptance. A zero pointer means the native renderer
	 * does not exist yet, and the event is dropped.
	 */
	@Override
	public void onIncomingCallAccepted() 
	{
		if (liveChatContext != null)
		{
			long openGLPointer = cameraPlaybackView.getOpenGLPointer();
			
			if (openGLPointer == 0) 
			{
				return;
			}
			onIncCallAccepted(openGLPointer);
		}
	}

	@Override
	public void onOutgoingCallAccepted() 
	{
		Log.i(TAG, "GLES2VideoCaptureAndPlayback onOutgoingCallAccepted()   \n");
		if (liveChatContext != null)
		{
			long openGLPointer = cameraPlaybackView.getOpenGLPointer();
			
			if (openGLPointer == 0) 
			{
				return;
			}
			onOutgoingCallAccepted(openGLPointer);
		}
	}

	/**
	 * Silently does nothing without a view or a created native renderer.
	 */
	public void inviteDropin() 
	{
		if (cameraPlaybackView != null) 
		{
			long openGLPointer = cameraPlaybackView.getOpenGLPointer();
			if (openGLPointer != 0) 
			{
				inviteDropin(openGLPointer);
			}
		}
	}

	/**
	 * Set by takePicture and consumed on the GL thread by the next onDrawFrame that is not blocked
	 * by an active go-live resource release.
	 */
	private boolean capture=false;
	@Override
	public void takePicture(BitmapCallback cameraSnapListener){
		if (cameraSnapListener!=null){
			setCameraSnapListener(cameraSnapListener);
		}
		capture=true;
	}

    private static File snappedFile = null;

	private native void setCameraIsFront(long ptr, boolean isFront);

	/**
	 * Applies only when a live-chat or dropin context is present and the native renderer exists.
	 * onFirstOpenGLFrame and initGLES2 call this with bFront.
	 */
	@Override
	public void SetCameraIsFront(boolean isFront)
	{
		if (liveChatContext != null || dropinContext != null) 
		{
			if (cameraPlaybackView != null)
			{
				long openGLPointer = cameraPlaybackView.getOpenGLPointer();
				if (openGLPointer != 0) 
				{
					setCameraIsFront(openGLPointer, isFront);
				}
			}
		}
	}
	private native void setCaptureOrientation(long ptr, int orientation);
	/**
	 * Applies only in live chat. After setting the orientation it also requests a screen capture
	 * to test_capture.png in the image directory with orientation 0, and that request is dropped
	 * if another capture is still pending.
	 */
	@Override
	public void SetCaptureOrientation(int orientation)
	{
		if (liveChatContext != null) 
		{
			if (cameraPlaybackView != null)
			{
				long openGLPointer = cameraPlaybackView.getOpenGLPointer();
				if (openGLPointer != 0) 
				{
					setCaptureOrientation(openGLPointer, orientation);
				}		
				CaptureScreen(CommonUtils.getImageFileDirPath() + "/test_capture.png", 0);
			}
		}
	}
	private void testDirectory()
	{
		String filename = null;
		try{
			String path=CommonUtils.getImageFileDirPath();
			File imagePath = new File(path);
			if(!imagePath.exists()) imagePath.mkdirs();
			File file = new File(path,System.currentTimeMillis()+".jpg");
			filename = file.getAbsolutePath();
			Log.d(TAG, "testDirectory " + filename);
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Static, so it is shared by all instances. CaptureScreen sets it and CaptureScreenCompleted
	 * clears it, and while it is true further capture requests are ignored.
	 */
	static boolean mbDoingScreenCapture = false;
	public native void setBackgroundAlpha(long ptr, float alpha);
	public void SetBackgroundAlpha(float alpha)
	{
		if (liveChatContext != null) 
		{
			long openGLPointer = cameraPlaybackView.getOpenGLPointer();	
			if (openGLPointer != 0) 
			{
				setBackgroundAlpha(openGLPointer, alpha);
			}
		}
	}
	/**
	 * Only one capture may be pending at a time. The flag is set before the native call, so
	 * CaptureScreenCompleted must run before any later capture can proceed. Exceptions are printed
	 * and swallowed.
	 */
	public void CaptureScreen(String PathAndFilename, int Orientation)
	{
		if (liveChatContext != null) 
		{
			try {
				long openGLPointer = cameraPlaybackView.getOpenGLPointer();
				if (openGLPointer != 0 && mbDoingScreenCapture == false) {
					mbDoingScreenCapture = true;
					captureScreen(openGLPointer, PathAndFilename, Orientation);
				}
			}
			catch(Exception e){e.printStackTrace();}
		}
	}
	/**
	 * Static, so it needs no instance; it reopens the gate for the next CaptureScreen.
	 */
	public static void CaptureScreenCompleted(boolean success) 
	{
		Log.d(TAG, "CaptureScreenCompleted  " +success);
		mbDoingScreenCapture = false;
	}

	private static void prepareBitmap() {}

    @Override
    protected void onDetachedFromWindow()
    {
    	super.onDetachedFromWindow();
    }
    
	private static int flagActionDown = 0;
    /**
     * These native gesture entry points receive the renderer pointer and either one position or an
     * array of x,y pairs with a pair count.
     */
    private native boolean nativeMoveSingleTouch(long ptr, float posX, float posY);
    private native boolean nativeBeginSingleTouch(long ptr, float posX, float posY);
    private native boolean nativeMoveMultiTouch(long longSteamViewPtr, float[] iFloatArrayTouch, int iCount);
    private native boolean nativeBeginMultiTouch(long longSteamViewPtr, float[] iFloatArrayTouch, int iCount);
    private native boolean nativeTileMove(long longSteamViewPtr, int ActionType, float[] iFloatArrayTouch, int iCount);
    private native boolean nativeEndTouch(long ptr);
    
    
	/**
	 * Most of these native methods take the renderer pointer as their first argument to pick the
	 * native instance. updateDeviceOrientation is the exception.
	 */
	protected native int releaseLocalAuxContext(long ptr);
	protected native int releaseRemoteAuxContext(long ptr);
	private native void captureScreen(long ptr, String PathAndFilename, int Orientation);
	protected native int loadRemoteVideoFrame(long ptr, long connPtr);
	protected native int updateAndRender(long ptr, int w, int h, boolean isPlayActivated, boolean isPictureInPictureActivated, float movX, float movY);
	protected native int setUserIds(long ptr, String HostUserName, String HostId, String UserName, String RealName, String UserId, String UserPictureUrl);
	protected native void onIncCallAccepted(long ptr);
    protected native void onOutgoingCallAccepted(long ptr);
    protected native int inviteDropin(long ptr);
    protected native void updateDeviceOrientation(int orientation);
    protected native void updateRemoteUserPicture(long ptr, byte[] remote_image, int width, int height);
    /**
     * The GLSurfaceView-based playback view. It owns openGLPointer from initGLES2 until its
     * destroy queues destroyOpenGLES2, and it turns touches into native gesture calls.
     */
    public class GLES2CameraCaptureAndPlayback extends GLES2CameraPlayback implements OncamTouchEventListener
    {
 		private static final int INVALID_POINTER_ID = -1;

 		/**
 		 * mPosX and mPosY add up the single-touch drag deltas, and mLastTouchX and mLastTouchY
 		 * hold the previous position.
 		 */
 		private float mPosX;
 		private float mPosY;

 		private float mLastTouchX;
 		private float mLastTouchY;

 		private int mActivePointerId = INVALID_POINTER_ID;
 		private int mPreviousNumPointerCount = 0;

 		/**
 		 * Holds x,y pairs for native touch calls. Only the first four floats, two pairs, are
 		 * filled and sent with a count of 2.
 		 */
 		private float[] mFloatArrayMultiTouch = new float[8];

 		public GLES2CameraCaptureAndPlayback(Context context)
 		{
 			super(context);
 		}

	    /* inits OpenGL with a default picture to start with */
	    private void initWithUserDefaultImage(long ptr)
	    {
	        // If the application has no usable default YUV frame (null, empty, or zero width or
	        // height), the native renderer keeps its own starting picture and only a log line is
	        // written.
	        OncamApplication.YuvFrame yuv = OncamApplication.getInstance().getYuv();
	        if (null == yuv || null == yuv.data || 0 == yuv.data.length || 0 == yuv.width || 0 == yuv.height)
	        {
		        UiUtils.logLn("PG: YUV: Unable to set user default picture during initialisation");
	        }
	        else
	        {
		        updateRemoteUserPicture(ptr, yuv.data, yuv.width, yuv.height);

		    }
	    }

 		    /**
 		     * The native renderer is created before the renderer is set, so GL callbacks already
 		     * see a non-zero openGLPointer. isHost comes from the activity type: isHost for
 		     * dropin, isChatter for go-live and isHostCall for live chat. Any exception during
 		     * this falls back to false. User IDs are pushed last, once the pointer exists.
 		     */
 		    @Override
 		    public void initGLES2()
 		    {
				Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initGLES2()  C A L L I N G   N A T I V E   createOpenGLES2 from  thread   tid=" +  Thread.currentThread().getId());

 		    	setEGLContextClientVersion(2);

 				boolean isHost = false;
 				Context ctx = getContext(); 
 				final int renderMode = VideoRenderFactory.GetVideoRenderMode(ctx);
 				try {
 					if (ctx instanceof OncamDropinTransparentActivity) 
 					{
 						isHost = ((OncamDropinTransparentActivity) ctx).isHost();
 					}
 					else if (ctx instanceof OncamGoLive)
 					{
 						isHost = ((OncamGoLive) ctx).isChatter();
 					}
 					else if (ctx instanceof OncamLiveChat)
 					{
 						isHost = ((OncamLiveChat) ctx).isHostCall();
 					}
 				}
 				catch(Exception e)
 				{
 					e.printStackTrace();
 					isHost = false;
 				}
 				// The render mode, the host flag as 1 or 0, and the ic_user drawable resource id
 				// are passed to the native creator.
 				openGLPointer = createOpenGLES2(renderMode, isHost?1:0, R.drawable.ic_user);
                 UiUtils.logLn("PG: YUV: GLES2VideoCaptureAndPlayback: initGLES2: OpenGL pointer initialised: openGLPointer: " + openGLPointer);
 				initWithUserDefaultImage(openGLPointer);
 				

 		    	// Asks for an 8-bit RGBA configuration with a 16-bit depth buffer and no stencil.
 		    	// The second setFormat call leaves the surface TRANSLUCENT, which lets views
 		    	// behind it show through.
 		    	setEGLConfigChooser(8, 8, 8, 8, 16, 0);
 		        getHolder().setFormat(PixelFormat.RGBA_8888);
 		        getHolder().setFormat(PixelFormat.TRANSLUCENT);
 		        // Only the live-chat activity is passed as a renderer listener; in every other
 		        // case null is passed.
 		        OncamLiveChat listener = null;
				if(liveChatContext != null)
				{
					listener = liveChatContext;
				}
				else if(oncamGoLiveContext != null)
				{
				}
 		        setRenderer(new OpenGLES2CaptureAndPlaybackRenderer(), listener);

                // Continuous mode makes onDrawFrame run every frame, which drives both native
                // rendering and pending snapshots.
                setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
 		        SetCameraIsFront(bFront);
 		        initUserIds();
 		    }
 		    
 		   @Override
 		    public void updateOrientation(final int orientation)
 		    {
 		    	    		    	
 		    }
 		  
 		  
		/**
		 * Each present context pushes its own IDs on its own, in the order dropin, live chat,
		 * go-live, so when several are set the last call wins in the native code. No IDs are sent
		 * while openGLPointer is 0.
		 */
		@Override
		public void initUserIds() 
		{
			String HostUserName = null;
			String HostId = null;
			String UserId = null;
			String UserName = null;
			String UserRealName = null;
			String UserPictureUrl = null;

			if (dropinContext != null)
			{				
				HostUserName = dropinContext.getHostUserName();
				HostId = dropinContext.getHostIdString();
				UserId = dropinContext.getSelfUserId();
				UserName = dropinContext.getPeerName();
				UserRealName = dropinContext.getPeerIdString();
				UserPictureUrl = dropinContext.getPeerProfileUrl();
				
				if ( openGLPointer != 0)
				{
					Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()   SETTING IDS FOR BUBBLES  ID=" + HostId + "  JID=" + UserRealName + "   NAME=" + UserName + "    URL=" + UserPictureUrl);
					setUserIds(openGLPointer, HostUserName, HostId, UserId, UserName, UserRealName, UserPictureUrl);
				}
				else
				{
					Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()  E R R O R   T H E   openGLPointer IS  0  " );
				}
			}
			else
			{
				Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()  E R R O R   T H E   dropinContext IS  NULL  " );
			}

			if(liveChatContext != null)
			{
				HostUserName = liveChatContext.getHostUserName();
				HostId = liveChatContext.getHostId();
				UserId = liveChatContext.getCurrentUserId();
				UserName = liveChatContext.getUserRealName();
				UserRealName = liveChatContext.getSelectedUserIdString();
				UserPictureUrl = liveChatContext.getEncodedUserId();

				if ( openGLPointer != 0)
				{
					Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()   SETTING IDS FOR TILES  ID=" + HostId + "  JID=" + UserRealName + "   NAME=" + UserName + "    URL=" + UserPictureUrl);
					setUserIds(openGLPointer, HostUserName, HostId, UserId, UserName, UserRealName, UserPictureUrl);
				}
				else
				{
					Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()  E R R O R   T H E   openGLPointer IS  0  " );
				}
			}
			else
			{
				Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()  E R R O R   T H E   dropinContext IS  NULL  " );
			}


			if(oncamGoLiveContext != null)
			{
				HostUserName = oncamGoLiveContext.getServerName();
				HostId = oncamGoLiveContext.getCallIdString();
				UserId = oncamGoLiveContext.getSessionUserId();
				UserName = oncamGoLiveContext.getDisplayName();
				UserRealName = oncamGoLiveContext.getNoneId();
				UserPictureUrl = oncamGoLiveContext.getProfilePictureUrl();

				if ( openGLPointer != 0)
				{
					Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()   SETTING IDS FOR TILES  ID=" + HostId + "  JID=" + UserRealName + "   NAME=" + UserName + "    URL=" + UserPictureUrl);
					setUserIds(openGLPointer, HostUserName, HostId, UserId, UserName, UserRealName, UserPictureUrl);
				}
				else
				{
					Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()  E R R O R   T H E   openGLPointer IS  0  " );
				}
			}
			else
			{
				Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()  E R R O R   T H E   dropinContext IS  NULL  " );
			}



		}
 		  
		/**
		 * isDestroyed is set at once, so onDrawFrame stops rendering before the queued native
		 * teardown runs. Later calls do nothing.
		 */
		@Override
 		public void destroy()
 		{ 
			Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.destroy()    D E S T R O Y    tid=" +  Thread.currentThread().getId());
			
			if(!isDestroyed)
			{
				// the native OpenGL resources are released on the GL thread
				if(openGLPointer != 0)
				{
					queueEvent(new Runnable()
					{
						@Override
						public void run() 
						{
			 		    	// Checked again on the GL thread so the native object is destroyed
			 		    	// only once and the pointer is zeroed on the thread that renders with
			 		    	// it.
			 		    	if(openGLPointer != 0)
			 		    	{
								Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.destroy()  C A L L I N G   N A T I V E   destroyOpenGLES2()  from OpenGL thread   tid=" +  Thread.currentThread().getId());
			 		    		destroyOpenGLES2(openGLPointer);
			 		    		openGLPointer = 0;
			 		    	}
						}
					});
				}
				
				isDestroyed = true;
			}		
 		}
 	    @Override
 	    public void surfaceDestroyed(SurfaceHolder holder) 
 	    {
 	    	super.surfaceDestroyed(holder);
			Log.i(BaseVideoCapture.TAG, "GLES2CameraPlayback surfaceDestroyed");
 	    }
 	    
 	    
		/**
		 * The first onSurfaceCreated only records that creation happened, because initGLES2
		 * already built the native renderer. Every later call means the surface was lost and
		 * rebuilt, and the native code is told through onGLSurfaceRecreated.
		 */
		private class OpenGLES2CaptureAndPlaybackRenderer implements BaseGLSurfaceView.Renderer 
		{
			private final static String TAG = "GLES2CameraPlayback";			
			private boolean recreating = false;

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) 
			{
                Log.i(TAG, "GLES2CameraCaptureAndPlayback.OpenGLES2Renderer onSurfaceCreated");
				if(recreating)
				{
                    Log.i(TAG, "recreating this GL surface that had been destroyed");
					onGLSurfaceRecreated(openGLPointer);
				}
				else
				{
                    Log.i(TAG, "creating this GL surface for the first time");
					recreating = true;
				}
			}

			/**
			 * These stay at 0 until the first onSurfaceChanged, and onDrawFrame skips native
			 * rendering until then.
			 */
			private int _width = 0;
			private int _height = 0;

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) 
			{
                Log.i(TAG, "GLES2CameraCaptureAndPlayback.OpenGLES2Renderer onSurfaceChanged");

				_width = width;
				_height = height;

				GLES20.glViewport(0, 0, _width, _height);
				// The viewport is set before the native change notification so the renderer sees
				// the new full-surface viewport.
				onGLSurfaceChanged(openGLPointer, true);
			}

			@Override
			public void onDrawFrame(GL10 gl) 
			{
				// Nothing is drawn or captured while an OncamGoLive instance exists whose
				// getResourceRelease() is active.
				if(OncamGoLive.getInstance2() == null
						|| OncamGoLive.getInstance2().getResourceRelease() == null
						|| !OncamGoLive.getInstance2().getResourceRelease().isActive())
				{
					// skip rendering once destroyed or while the surface has no size
					if(openGLPointer != 0 && isDestroyed == false && _width != 0 && _height != 0)
					{
						// A negative result from native rendering is only logged, and the frame
						// loop continues.
						if (updateAndRender(openGLPointer, _width, _height, true, true, 0.0f, 0.0f) < 0)  
						{
							com.ixlavio.global.util.Log.ERROR(TAG, "OpenGLES2CaptureAndPlaybackRenderer.onDrawFrame()  Error rendering with OpenGL");
						}
					}

					// The snapshot is taken after rendering in the same frame, so it reads what
					// was just drawn. The flag is cleared first so that each request produces
					// exactly one capture.
					if (capture) {
						capture = false;
						captureImage(gl);
					}
				}
			}
		}

		/**
		 * Reads a display-sized RGBA block from the current framebuffer, four bytes per pixel, and
		 * views it as ints in native byte order. It then writes those ints into an RGB_565 bitmap
		 * flipped upright and swaps red and blue in place. Any failure yields a null bitmap, which
		 * the listener still receives on the main thread.
		 */
		private void captureImage(GL10 gl) {
			Bitmap result = null;
			try {
				Display mDisplay = ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				mDisplay.getMetrics(dm);
				int mWidth = dm.widthPixels;
				int mHeight = dm.heightPixels;
				int b[] = new int[mWidth * mHeight];
				ByteBuffer bb = ByteBuffer.allocateDirect(4 * mWidth * mHeight);
				bb.order(ByteOrder.nativeOrder());
				gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
				bb.asIntBuffer().get(b);
				result = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
				// the negative stride turns the bottom-up rows read from OpenGL upright
				result.setPixels(b, mWidth * (mHeight - 1), -mWidth, 0, 0, mWidth, mHeight);
				short[] pixs = new short[mWidth * mHeight];
				ShortBuffer sb = ShortBuffer.wrap(pixs);
				result.copyPixelsToBuffer(sb);
				// swap the red and blue channels of each RGB_565 pixel
				for (int i = 0; i < pixs.length; i++) {
					short s = pixs[i];
					// The low five bits move to the top and the top five move to the bottom. For
					// example 0xF800 (red only) becomes 0x001F, and the six green bits in 0x07E0
					// stay where they are.
					pixs[i] = (short) (((s & 0x001f) << 11) | (s & 0x07e0) | ((s & 0xf800) >> 11));
				}
				// The buffer position is at the end after copyPixelsToBuffer, so rewind is needed
				// before copying the pixels back.
				sb.rewind();
				result.copyPixelsFromBuffer(sb);
			}
			catch (Exception e){
				e.printStackTrace();
				result = null;
			}

			if (cameraSnapListener!=null) {
				final Bitmap captured = result;
				// The callback is posted to the main looper because this method runs on the GL
				// thread.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						cameraSnapListener.onBitmapLoaded(captured);
					}
				});
			}
		}

		private float getRawX(MotionEvent event, int pointerIndex)
		{
			// This offsets the given pointer's view X by the primary pointer's raw X minus its
			// view X.
			return (event.getRawX() - event.getX()) + event.getX(pointerIndex);
		}

		private float getRawY(MotionEvent event, int pointerIndex)
		{
			return (event.getRawY() - event.getY()) + event.getY(pointerIndex);
		}

		/**
		 * Used only in a live-chat direct call. It sends the view coordinates as a single pair,
		 * with flag 1 for ACTION_UP and 0 for every other action, including down, move and cancel.
		 */
		@Override
		public void oncamTouchEvent(MotionEvent event)
		{
			if(liveChatContext != null && liveChatContext.isDirectCall())
			{
				float x_diff = event.getX();
				float y_diff = event.getY();

				mFloatArrayMultiTouch[0] = x_diff;
				mFloatArrayMultiTouch[1] = y_diff;

				int action = event.getActionMasked();
				int ActionFlag = 0;
				if(action == MotionEvent.ACTION_UP)
				{
					ActionFlag = 1;
				}

				nativeTileMove(openGLPointer, ActionFlag, mFloatArrayMultiTouch, 2);
			}
		}
 		/**
 		 * Returns the last native result, or false without consuming the event when live chat is
 		 * active or the dropin activity has a message pending.
 		 */
 		@Override
 		public boolean onTouchEvent(MotionEvent event) 
 		{
 			boolean bReturn = false;
 			
 	      	final int action = event.getAction();     	      	        
 			final int pointerCount = event.getPointerCount();
 		              	      	        
 			float x_diff;
 			float y_diff;
 			
 	     		if(liveChatContext != null)
 	     		{
 	     			bReturn = false;
 	     		}
 	     		else if(dropinContext != null && dropinContext.isMessagePending())
				{
					bReturn = false;
				}
 	      		else
 	      		{		

 	      			// if two or more fingers pressed			
 	      			if(pointerCount >= 2)
 	      			{		
 	      				// Moving from one finger to two ends the single-touch gesture before any
 	      				// multi-touch call.
 	      				if (mPreviousNumPointerCount == 1)
					    {
 	      					Log.i(BaseVideoCapture.TAG, "ONCAM110 GLES2CameraCaptureAndPlayback   nativeEndTouch()  ");
 	      					bReturn = nativeEndTouch(openGLPointer);
 	      				}
 	      		
 	      				try
 	      				{
 	      					// Multi-touch uses screen-based coordinates from getRawX and getRawY
 	      					// and only pointers 0 and 1, so a third finger is ignored.
 	      					final float xF1 = getRawX(event, 0);
 	      					final float yF1 = getRawY(event, 0); 	

 	      					final float xF2 = getRawX(event, 1);
 	      					final float yF2 = getRawY(event, 1);
 	      				
 	      					mFloatArrayMultiTouch[0] = xF1;
 	      					mFloatArrayMultiTouch[1] = yF1;
 	      					mFloatArrayMultiTouch[2] = xF2;
 	      					mFloatArrayMultiTouch[3] = yF2;

 	      					// Multi Touch Start
 	      					if( action==MotionEvent.ACTION_POINTER_2_DOWN || action==MotionEvent.ACTION_POINTER_DOWN  || action==MotionEvent.ACTION_DOWN )
 	      					{
 	      						// action comes from getAction(), so it still carries the pointer
 	      						// index. A second finger going down arrives as
 	      						// ACTION_POINTER_2_DOWN, and ACTION_POINTER_UP matches only when
 	      						// pointer index 0 lifts. Any other lift is ended by the
 	      						// single-touch branch once the pointer count drops to one.
 	      						Log.i(BaseVideoCapture.TAG, "ONCAM110 GLES2CameraCaptureAndPlayback   nativeBeginMultiTouch()  ");
 	      						bReturn = nativeBeginMultiTouch(openGLPointer, mFloatArrayMultiTouch, 2);
 	      					}					
 				          		// Multi Touch Move
 	      					if( action==MotionEvent.ACTION_MOVE)
 	      					{
 	      						Log.i(BaseVideoCapture.TAG, "ONCAM111 GLES2CameraCaptureAndPlayback   nativeMoveMultiTouch()  ");
 	      						bReturn = nativeMoveMultiTouch(openGLPointer, mFloatArrayMultiTouch, 2);
 	      					}			
 				          		// Multi Touch Stop
 	      					if( action ==MotionEvent.ACTION_POINTER_UP )
 	      					{
 	      						Log.i(BaseVideoCapture.TAG, "ONCAM112 GLES2CameraCaptureAndPlayback   nativeEndTouch()  ");
 	      						bReturn = nativeEndTouch(openGLPointer);
 	      					}
 	   			         			                			
 	      					if( action ==MotionEvent.ACTION_CANCEL)
 	      					{
 	      						Log.i(BaseVideoCapture.TAG, "ONCAM 113 GLES2CameraCaptureAndPlayback   nativeEndTouch()  ");
 	      						bReturn = nativeEndTouch(openGLPointer);
 	      					}
 	      				}
 	      				catch (Exception e)
 	      				{
 	      					// The finally block still runs after this return, so
 	      					// mPreviousNumPointerCount ends up as pointerCount, not 0.
 	      					e.printStackTrace();
 	      					bReturn = nativeEndTouch(openGLPointer);
 	      					mPreviousNumPointerCount = 0;
						    return false;
 	      				}
 	      	    		finally
 	      	    		{
 	      	        		// Records the count so the next event can detect a change between one
 	      	        		// and two or more fingers.
 	      	        		mPreviousNumPointerCount = pointerCount;
 	      	      	}        	
 	      			}
 	      			// One touch touched
 	      			else
 	      			{
 	      				// Going from several fingers to one ends the multi-touch gesture first.
 	      				// The single-touch switch below then handles the current action.
 	      				if (mPreviousNumPointerCount > 1) 
 	      				{    
 	      					Log.i(BaseVideoCapture.TAG, "ONCAM114 GLES2CameraCaptureAndPlayback   nativeEndTouch()  mPreviousNumPointerCount > 1");
 	      					bReturn = nativeEndTouch(openGLPointer);
 	      				}
 	           	
 	      				switch (action) 
 	      				{
 	      				case MotionEvent.ACTION_DOWN: 
 	      				{	
 	      					// Single Touch Start 	  
 	      					final float x = event.getX();
 	      	                // Single touch uses view-relative coordinates, unlike the raw
 	      	                // coordinates sent for multi-touch.
 	      	                final float y = event.getY();				
 	      					mLastTouchX = x;
 	      					mLastTouchY = y;
 	      					
 	      					Log.i(BaseVideoCapture.TAG, "ONCAM115 GLES2CameraCaptureAndPlayback  nativeBeginSingleTouch()   ");
 	      					bReturn = nativeBeginSingleTouch(openGLPointer, mLastTouchX, mLastTouchY);	
 	      				}
 	      				break;

 	      				case MotionEvent.ACTION_UP: 
 	      				{
 	      					mActivePointerId = INVALID_POINTER_ID;		
 				          		// Single Touch Stop 
 	      					Log.i(BaseVideoCapture.TAG, "ONCAM117 GLES2CameraCaptureAndPlayback   nativeEndTouch()  ");
 	      					bReturn = nativeEndTouch(openGLPointer);
 	   					}
 	      				break;

 			            	case MotionEvent.ACTION_MOVE:
 			            	{  
 			            		final float x = event.getX();
 			                    final float y = event.getY();	                    

 			                    // The deltas only add up into mPosX and mPosY. The native move
 			                    // call receives the new absolute position, not the delta.
 			                    x_diff = x - mLastTouchX;
 			                    y_diff = y - mLastTouchY;
 			                    
 		               			mPosX += x_diff;    
 		               			mPosY += y_diff; 
 			                   		
 			                    mLastTouchX = x;
 			                    mLastTouchY = y;                    
 			                 
 			                    Log.i(BaseVideoCapture.TAG, "ONCAM116 GLES2CameraCaptureAndPlayback   nativeMoveSingleTouch()  ");
 			                    bReturn = nativeMoveSingleTouch(openGLPointer, mLastTouchX, mLastTouchY);		                    
         					}          		
 		            		break;
 			            
 		            		case MotionEvent.ACTION_CANCEL: 
 		            		{
 		                        mActivePointerId = INVALID_POINTER_ID;				            	
 							          		 // Active Touch Stop 
 		            			Log.i(BaseVideoCapture.TAG, "ONCAM118 GLES2CameraCaptureAndPlayback   nativeEndTouch()  ");
 		            			bReturn = nativeEndTouch(openGLPointer);					          		             	
 		   					}
 		            		break;								         			            	
 						}
 	      				
 	      				// Updated here as well, so a later second finger is compared against a
 	      				// count of 1.
 	      				mPreviousNumPointerCount = pointerCount;
 	      			}
 	      		}

 			return bReturn;
 		}
 	}
            
}
