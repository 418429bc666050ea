/*
 * Shows the camera preview in a TextureView and, for calls, takes NV21 preview frames from
 * android.hardware.Camera, draws them locally and passes them to a call connection picked from the
 * hosting Context: live chat, go-live or drop-in, with any other Context treated as preview only.
 * Camera work (open, release, size, rate, flash, zoom, picture) is posted to cameraThread, while
 * onSurfaceTextureAvailable, setChatter and the size and capture calls decide when the camera
 * opens. Preview frames go from onPreviewFrame through sendVideo, which throttles them with
 * checkFPS and swaps buffers with a release pool, into video_out_queue; the out_video thread
 * spaces them 66 ms apart and postPreviewFrame stamps and sends them. The chatter flag,
 * isPublishing and isRenderingWithOpenGL are shared across these threads and gate both camera
 * opening and frame delivery.
 */
package com.ixlavio.global.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.ThumbnailUtils;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v4.components.ComponentConstants;
import com.ixlavio.global.ui.v4.view.ViewEvents;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.SntpClient;
import com.ixlavio.global.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own surface-texture listener, preview-frame callback, JPEG callback and orientation
 * listener, so the camera and the TextureView call straight back into this object; of the
 * SurfaceHolder callbacks, surfaceCreated does nothing and surfaceDestroyed releases the camera
 * like onSurfaceTextureDestroyed.
 */
public class BaseVideoCapture extends ViewGroup implements PictureCallback, PreviewCallback, SurfaceHolder.Callback,
        TextureView.SurfaceTextureListener, OrientationManager.OrientationChangeListener {

    protected static final String TAG = VideoCapture.class.getSimpleName();

    // default width / height

    protected static final int CAM_WIDTH_DEFAULT = 320;
    protected static final int CAM_HEIGHT_DEFAULT = 240;
    // Default frame rate of calls
    public static final int CAM_FPS_DEFAULT = 15;
    // Maximum number of buffers we need
    protected static final int CAM_MAX_BUFFERS = 4;

    /**
     * Index passed to Camera.open for the open camera; onPictureTaken reads that camera's
     * CameraInfo again through this index.
     */
    protected int mCameraIdx;
    protected Camera mCamera;
    /**
     * Camera, index and CameraInfo of the open camera, or null once released; drawLocalVideo reads
     * info.orientation from it for each frame it draws.
     */
    protected CameraTuple mCameraTuple;

    /**
     * Requested facing; after an open it is overwritten with the facing actually opened, because
     * openCamera can fall back to another camera, and toggleCamera flips it before reopening.
     */
    protected boolean bFront;
    /**
     * Size that publishingStarted requests for go-live calls; setPreviewSize still picks 640x480
     * over it whenever the camera lists 640x480.
     */
    public static int CAM_RES_W = 640;
    public static int CAM_RES_H = 480;

    static long fps_measurment = 0L;

    /**
     * Camera calls in this class are posted as tasks to this thread instead of running on the
     * caller's thread; the open, release, size, rate, flash, zoom and picture paths all go through
     * it.
     */
    protected AsyncNetworkThread cameraThread = AsyncNetworkThread.getInstance("_cameracapture");

    protected TextureView mSurfaceView;

    /**
     * Set by StopRenderingVideoFrames and resetCallData and cleared by openCamera, so
     * canLoadFrames is true from each camera open until the next release or stop request.
     */
    private AtomicBoolean stopRenderAllFrames = new AtomicBoolean(false);

    public boolean canLoadFrames() {
        return !stopRenderAllFrames.get();
    }


    public void StopRenderingVideoFrames() {
        stopRenderAllFrames.set(true);
    }

    /**
     * Immutable width and height pair; the whole object is replaced on each size change, so a
     * reader never pairs a width from one size with a height from another.
     */
    protected class ThreadSafeDimensions {
        public final int width;
        public final int height;

        ThreadSafeDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Starts at 0x0 and is set only by setPreviewSize after the camera parameters are saved;
     * onPreviewFrame, save and the send paths use it as the geometry of the NV21 data.
     */
    protected ThreadSafeDimensions dimensions = new ThreadSafeDimensions(0, 0);

    /**
     * Callback buffers handed to the camera; setPreviewSize refills all CAM_MAX_BUFFERS slots with
     * arrays of frame_buffer_size bytes each time it runs while publishing or rendering.
     */
    protected byte[][] frame_buffer = new byte[CAM_MAX_BUFFERS][];
    protected int frame_buffer_size = 0;

    /**
     * Last frame rate applied successfully; it starts at 0 so the first setPreviewFPS call always
     * writes a rate, and it stays unchanged when setParameters throws, so a later call with the
     * same rate tries again.
     */
    protected int currentFPS = 0;

    /**
     * Set by publishingStarted and cleared by publishingStopped, both on cameraThread; together
     * with isRenderingWithOpenGL it decides whether setPreviewSize adds callback buffers and
     * whether onPreviewFrame forwards frames.
     */
    protected boolean isPublishing = false;

    /**
     * Set when the camera opens for a live chat or go-live call, so the preview size set right
     * after installs frame buffers before publishing starts; no line in this class sets it back to
     * false.
     */
    protected boolean isRenderingWithOpenGL = false;

    /**
     * Assigned false after the first published frame and never set back in this class, so the JPEG
     * snapshot in onPreviewFrame is made once per instance.
     */
    protected  boolean isFirstFrame = true;
    protected boolean isFirstOpenGLFrame = true;
    /**
     * At most one of these three is set by the constructor, from the type of the Context; all
     * three stay null for a preview-only capture.
     */
    protected OncamLiveChat liveChatContext;
    protected OncamGoLive oncamGoLiveContext;
    protected OncamDropinTransparentActivity dropinContext;

    /**
     * canPublish is true for live chat, go-live and drop-in hosts; liveCall is true only for live
     * chat and go-live, and picks which connection receives frames and how onLayout places the
     * TextureView.
     */
    protected boolean canPublish;
    protected boolean liveCall;


    public BaseVideoCapture(Context context, boolean bFront) {
        this(context, bFront, false);
    }

    public boolean isChatter() {
        return chatter;
    }

    /**
     * Opens the camera when chatter turns on and releases it when chatter turns off, but only
     * while the host has no call or drop-in active or starting; during a call only the flag
     * changes. chatter is assigned before onSurfaceTextureAvailable runs because that method
     * refuses to open the camera for a hosted capture while chatter is false. Setting the value it
     * already has only reassigns it.
     */
    public void setChatter(boolean atChat) {
        if (atChat && this.chatter != atChat) {
            chatter = atChat;
            if (liveChatContext != null) {
                if (!liveChatContext.isCallActive() && !liveChatContext.isCallStarting()) {
                    // mSurfaceView is still null while the constructor runs, so a setChatter(true)
                    // made from there only records the flag, and the camera opens later when the
                    // texture becomes available.
                    if (mSurfaceView != null) {
                        onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);
                    }
                }
            } else if (dropinContext != null) {
                if (!dropinContext.isDropinActive() && !dropinContext.isDropinStarting()) {
                    if (mSurfaceView != null) {
                        onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);
                    }
                }
            } else if (oncamGoLiveContext != null) {
                if (!oncamGoLiveContext.isLiveActive()) {
                    if (mSurfaceView != null) {
                        onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);
                    }
                }
            }

        } else if (atChat == false && this.chatter != atChat) {
            chatter = atChat;

            if (liveChatContext != null) {
                if (!liveChatContext.isCallActive() && !liveChatContext.isCallStarting()) {
                    // The release is posted to cameraThread; with no host context none of these
                    // three branches runs, so a preview-only capture is not released here.
                    testSyncrounousReleaseCam();
                }
            } else if (dropinContext != null) {
                if (!dropinContext.isDropinActive() && !dropinContext.isDropinStarting()) {
                    testSyncrounousReleaseCam();
                }
            } else if (oncamGoLiveContext != null) {
                if (!oncamGoLiveContext.isLiveActive()) {
                    testSyncrounousReleaseCam();
                }
            }

        } else {
            chatter = atChat;
        }
    }

    private boolean chatter;

    public Point getOptimalSize() {
        return optimalSize;
    }
    private Point optimalSize;

    private long localVideoFrameCount = 0;

    /**
     * Opens the camera for the current bFront and starts the preview; setChatter, setPreviewSize,
     * toggleCamera, startCapturing and unfreezeCameraPreview also call it to reopen, passing 0 for
     * width and height, which this method never reads. The opening itself runs on cameraThread, so
     * this method returns before the camera is open.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Restarting the count makes video_out again hold back the first 10 frames unless a call
        // is starting or active.
        localVideoFrameCount = 0;

        // With any host context the camera opens only while chatter is true; a preview-only
        // capture has no such gate.
        if (liveChatContext != null) {

            if (!isChatter()) {
                UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: onSurfaceTextureAvailable: liveChatContext: not allowed to open camera");
                return;
            }

        } else if (oncamGoLiveContext != null) {

            if (!isChatter()) {
                UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: onSurfaceTextureAvailable: oncamGoLiveContext: not allowed to open camera");
                return;
            }

        } else if (dropinContext != null) {

            if (!isChatter()) {
                UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: onSurfaceTextureAvailable: dropinContext: not allowed to open camera");
                return;
            }

        }


        // Orientation tracking is switched on here and off in the destroy callbacks, with
        // orientationManagerEnabled stopping a second enable.
        if (orientationManager != null && !orientationManagerEnabled) {
            orientationManager.enable();
            orientationManagerEnabled = true;
        }


        android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         O P E N I N G   C A M E R A  ");

        // Set only on the IOException path of setPreviewTexture inside the posted task, so the
        // check after post reads whatever that task has written by then.
        final AtomicBoolean done = new AtomicBoolean(false);

        Runnable oper = new Runnable() {

            @Override
            public void run() {
                // A camera still held means the earlier open was not released; it is left as it is
                // instead of being opened a second time.
                if (mCamera != null) {
                    android.util.Log.i(TAG, "surfaceCreated called with non null camera");
                } else {
                    try {

                        CameraTuple cam_tuple;
                        // openCamera returns null only when no camera at all could be opened; the
                        // task then stops without touching mCamera.
                        if (bFront) {
                            cam_tuple = openCamera(CameraInfo.CAMERA_FACING_FRONT);
                            android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         O P E N I N G   C A M E R A   I S  F R O N T  [ " + cam_tuple + "]");
                            if (cam_tuple == null) {
                                android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         O P E N I N G   C A M E R A   I S  F R O N T   [ " + cam_tuple + "] failed");
                                return;
                            }

                            mCamera = cam_tuple.cam;
                            mCameraIdx = cam_tuple.idx;
                            mCameraTuple = cam_tuple;

                        } else {
                            cam_tuple = openCamera(CameraInfo.CAMERA_FACING_BACK);
                            if (cam_tuple == null) {
                                android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         O P E N I N G   C A M E R A   I S  B A C K  [ " + cam_tuple + "] failed");
                                return;
                            }
                            mCamera = cam_tuple.cam;
                            mCameraIdx = cam_tuple.idx;
                            mCameraTuple = cam_tuple;
                        }

                        // openCamera may fall back to the other facing; frames carry the one opened.
                        bFront = cam_tuple.info.facing == CameraInfo.CAMERA_FACING_FRONT;

                        if (mCamera == null) {
                            android.util.Log.i(TAG, "Creating new Camera failed");
                        }

                        if (mCamera != null) {

                            // Display orientation 0 is applied for go-live once it is ready, for
                            // preview-only captures, and for live chat once it is ready; drop-in
                            // skips it.
                            if (oncamGoLiveContext != null) {
                                if (oncamGoLiveContext.ready) {
                                    setOrientation(false);
                                }
                            }
                            else if (!canPublish || (liveCall && liveChatContext.ready)) {
                                setOrientation(false);
                            }

                            // The zoom level that zoomIn and zoomOut stored in UiUtils is read
                            // back and applied to the new camera.
                            currentZoomLevel = UiUtils.getCurrentZoomLevel();

                            UiUtils.setCameraZoom(mCamera, currentZoomLevel);

                            // Drop-in asks for 320x240 and the others for the preferred video
                            // preview size or the first supported size, but setPreviewSize applies
                            // 640x480 whenever the camera has it. restartPreview is false throughout
                            // because the preview has not started yet.
                            if (dropinContext == null) {

                                Parameters camBaseParams = mCamera.getParameters();
                                Size previewSize = camBaseParams.getPreferredPreviewSizeForVideo();

                                if(previewSize == null) {

                                    Parameters params = mCamera.getParameters();

                                    setPreviewSize(params.getSupportedPreviewSizes().get(0).width,
                                            params.getSupportedPreviewSizes().get(0).height, false);

                                } else {
                                    setPreviewSize(previewSize.width, previewSize.height, false);
                                }

                            } else {

                                setPreviewSize(CAM_WIDTH_DEFAULT, CAM_HEIGHT_DEFAULT, false);

                            }

                            // Flash is set on each open from the state UiUtils.isFlashOn reports.
                            UiUtils.flashOnOff(context,mCamera, UiUtils.isFlashOn());

                        }



                        // These run even when no camera opened, and both do nothing with a null
                        // mCamera. With restartPreview false they change parameters without
                        // stopping or starting the preview; setPreviewFPS picks the supported rate
                        // nearest 15 and setPreviewFormat accepts only NV21.
                        setPreviewFPS(CAM_FPS_DEFAULT, false);
                        setPreviewFormat(ImageFormat.NV21, false);
                    } catch (RuntimeException e) {
                        android.util.Log.i(TAG, e.getMessage());
                        e.printStackTrace();
                    } catch (Exception e){
                        android.util.Log.i(TAG, e.getMessage());
                        e.printStackTrace();
                    }

                    // The preview must be bound to the TextureView's SurfaceTexture before
                    // startPreview; when binding fails the camera is released and cleared so a
                    // later open starts from scratch.
                    if (mCamera != null) {
                        try {
                            mCamera.setPreviewTexture(surface);
                        } catch (IOException e) {
                            android.util.Log.i(TAG, e.getMessage());
                            mCamera.release();
                            mCamera = null;
                            mCameraTuple = null;
                            done.set(true);
                            synchronized (this) {
                                this.notify();
                            }
                            return;
                        } catch(Exception e){
                            android.util.Log.i(TAG, e.getMessage());
                            mCamera.release();
                            mCamera = null;
                            mCameraTuple = null;
                            return;
                        }

                        // Preview-only captures start the preview at once; call hosts notify their
                        // handler first and, for live chat and go-live, set the preview size a
                        // second time.
                        if (canPublish) {
                            if (liveChatContext != null) {
                                // isRenderingWithOpenGL is set before this second setPreviewSize
                                // so that, unlike the earlier call made on a first open while it
                                // was still false, this one allocates the callback buffers and
                                // installs onPreviewFrame; restartPreview stays false and
                                // startCapture starts the preview.
                                isRenderingWithOpenGL = true;
                                liveChatContext.handler.sendEmptyMessage(13);

                                try {
                                    Size previewSize = null;
                                    try {
                                        previewSize = mCamera.getParameters().getPreferredPreviewSizeForVideo();
                                        if(previewSize == null) {

                                            Parameters params = mCamera.getParameters();

                                            setPreviewSize(params.getSupportedPreviewSizes().get(0).width,
                                                    params.getSupportedPreviewSizes().get(0).height, false);

                                        } else {
                                            setPreviewSize(previewSize.width, previewSize.height, false);
                                        }

                                        try {
                                            startCapture();
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }

                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                } catch (Exception e1) {

                                    e1.printStackTrace();
                                }

                            } else if (oncamGoLiveContext != null) {
                                // Same sequence as live chat, with the handler taken from
                                // CallManager when an instance exists; the size and start calls
                                // run even when it does not.
                                isRenderingWithOpenGL = true;
                                if (CallManager.getInstance() != null) {
                                    CallManager.getInstance().handler
                                            .sendEmptyMessage(13);

                                }

                                try {
                                    Size previewSize = null;
                                    try {

                                        previewSize = mCamera.getParameters().getPreferredPreviewSizeForVideo();

                                        if(previewSize == null) {

                                            Parameters params = mCamera.getParameters();

                                            setPreviewSize(params.getSupportedPreviewSizes().get(0).width,
                                                    params.getSupportedPreviewSizes().get(0).height, false);

                                        } else {
                                            setPreviewSize(previewSize.width, previewSize.height, false);
                                        }

                                        try {
                                            startCapture();
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }

                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (dropinContext != null) {
                                // Drop-in leaves isRenderingWithOpenGL unchanged and only notifies
                                // its handler and starts the preview.
                                dropinContext.uiHandler
                                        .sendEmptyMessage(13);

                                try {
                                    startCapture();
                                } catch (Exception e1) {

                                    e1.printStackTrace();
                                }
                            }
                        } else {
                            startCapture();
                        }
                    }
                }
            }
        };

        // The task runs on cameraThread; everything below runs on the caller's thread without
        // waiting for it.
        cameraThread.post(oper);

        if (done.get()) {
            android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         T H E   C A M E R A   I S   O P E N ");


        } else {
            android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         T H E   C A M E R A   I S    N O T   O P E N ");
        }

        SetCameraIsFront(bFront);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Releases the camera when the TextureView's surface goes away, after switching orientation
     * tracking off.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (orientationManager != null) {
            orientationManager.disable();
            orientationManagerEnabled = false;
        }

        Log.TRACE(TAG, "surfaceDestroyed");


        testSyncrounousReleaseCam();

        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private OrientationManager orientationManager;

    /**
     * -1 until the first orientation callback; onPictureTaken handles front-camera shots one way
     * for 0 and another way for every other value, including -1.
     */
    private int deviceOrientation = -1;

    public synchronized int getDeviceOrientation() {
        return deviceOrientation;
    }

    /**
     * Synchronized together with getDeviceOrientation; the value is also forwarded to the host
     * when the host is the main activity.
     */
    public synchronized void setDeviceOrientation(int deviceOrientation) {
        this.deviceOrientation = deviceOrientation;

        UiUtils.logLn("PG: OUTGOINGCALL: onOrientationChanged: " + this.deviceOrientation);
        if (context instanceof OncamMainActivity) {
            OncamMainActivity mainActivity = (OncamMainActivity) context;
            mainActivity.setDeviceOrientation(deviceOrientation);
        }
    }

    @Override
    public void onOrientationChanged(int deviceOrientation) {
        // Repeated callbacks with the same orientation are dropped, so the log and the activity
        // see only changes.
        if(this.deviceOrientation != deviceOrientation){
            setDeviceOrientation(deviceOrientation);
        }
    }


    /**
     * Groups what openCamera returns: the open Camera, its index and its CameraInfo.
     */
    public class CameraTuple {
        Camera cam;
        int idx;
        CameraInfo info;
    }

    private Context context;


    /**
     * The host type decides the mode: live chat and go-live publish as live calls, drop-in
     * publishes without liveCall, and any other Context gives preview only. The camera is not
     * opened here; it opens from onSurfaceTextureAvailable once the TextureView has a surface.
     */
    public BaseVideoCapture(Context context, boolean bFront, boolean mIsPublicCall) {

        // The view is built on the application context, while this.context keeps the given one
        // because every mode check and cast below is made on it.
        super(context.getApplicationContext());

        this.context = context;

        firstframe = 0;
        // The manager reports to onOrientationChanged through the listener set below, and stays
        // disabled until a surface is available.
        orientationManager = new OrientationManager(context);

        // Set orientation listener
        orientationManager.setOrientationListener(this);

        Log.DEBUG(TAG, "Creating new camera " + (bFront ? "front " : "back ") + "facing capture");

        this.bFront = bFront;
        this.mIsPublicCall = mIsPublicCall;
        if (context instanceof OncamLiveChat) {

            Log.DEBUG(TAG, "live call mode");

            liveChatContext = (OncamLiveChat) context;

            canPublish = true;
            liveCall = true;

            // An already active call marks this capture as chatter now; mSurfaceView is still
            // null, so setChatter does not open the camera from here.
            if (liveChatContext.isCallActive()) {
                setChatter(true);
            }

        } else if (context instanceof OncamGoLive) {

            Log.DEBUG(TAG, "live call mode");

            oncamGoLiveContext = (OncamGoLive) context;
            orientationManager.setLandscapeListener(oncamGoLiveContext);
            canPublish = true;
            liveCall = true;

            if (oncamGoLiveContext.isLiveActive()) {
                setChatter(true);
            }

        } else if (context instanceof OncamDropinTransparentActivity) {

            Log.DEBUG(TAG, "dropin mode");

            dropinContext = (OncamDropinTransparentActivity) context;

            canPublish = true;
            liveCall = false;

        } else {

            Log.DEBUG(TAG, "intended for preview only mode");

            canPublish = false;
            liveCall = false;

        }

        // The TextureView is the only child; onLayout places it and this object listens for its
        // surface.
        mSurfaceView = new TextureView(context);
        if (liveCall) {
            Log.DEBUG(TAG, "setZOrderMediaOverlay");
        } else {
            Log.DEBUG(TAG, "dont setZOrderMediaOverlay");
        }


        addView(mSurfaceView);

        mSurfaceView.setBackgroundColor(Color.BLACK);
        mSurfaceView.setSurfaceTextureListener(this);

    }


    /**
     * Tries every camera with the wanted facing first, then every camera of any facing, and
     * returns the first one Camera.open accepts; a camera that throws is skipped. Returns null
     * when the device reports no camera or none opens. Example: asking for the front camera on a
     * device whose only cameras face back yields camera 0 from the second loop.
     */
    protected CameraTuple openCamera(int face_idx) throws RuntimeException {

        // A new open re-enables the frame loading that a previous release turned off.
        stopRenderAllFrames.set(false);
        firstframe = 2;

        // find the desired camera

        int face_num = Camera.getNumberOfCameras();
        CameraTuple tp = null;
        CameraInfo info = new CameraInfo();

        android.util.Log.i(TAG, "Device has " + face_num + " camera(s).");

        // One CameraInfo instance is refilled for each index, so the tuple's info describes the
        // returned camera because the method returns right after filling it.
        for (int idx = 0; idx < face_num; idx++) {
            Camera.getCameraInfo(idx, info);
            if (info.facing == face_idx) {
                try {
                    tp = new CameraTuple();
                    android.util.Log.i(TAG, "Trying to open camera with facing specified...");
                    tp.cam = Camera.open(idx);
                    tp.idx = idx;
                    tp.info = info;
                } catch (RuntimeException e) {
                    android.util.Log.i(TAG, e.getMessage());
                    e.printStackTrace();
                    tp = null;
                }

                if (tp != null && tp.cam != null) {
                    android.util.Log.i(TAG, "Success opening camera with facing specified.");
                    return tp;
                }
            }
        }

        // no camera matching the facing was opened, try any camera
        android.util.Log.i(TAG, "No camera with facing specified was found. Trying to open any available camera...");
        // This pass also retries cameras of the wanted facing that already failed in the loop
        // above.
        for (int n = 0; n < face_num; n++) {
            try {
                Camera.getCameraInfo(n, info);
                tp = new CameraTuple();
                tp.cam = Camera.open(n);
                tp.idx = n;
                tp.info = info;
            } catch (RuntimeException e) {
                e.printStackTrace();
                android.util.Log.i(TAG, e.getMessage());
                tp = null;
            } catch (Exception e){
                e.printStackTrace();
                android.util.Log.i(TAG, e.getMessage());
                tp = null;
            }

            if (tp != null && tp.cam != null) {
                android.util.Log.i(TAG, "Success opening available camera.");
                return tp;
            }
        }
        android.util.Log.i(TAG, "Could not open any camera.");
        // tp is null here: either no camera exists or the last attempt failed and cleared it.
        return tp;
    }

    public boolean getCameraFacing() {
        return bFront;
    }

    /**
     * Marks publishing on cameraThread; a call while already publishing changes nothing. For
     * go-live with a CallManager the preview size is applied again so the callback buffers are
     * added now that isPublishing is true, restarting the preview only when it had been marked
     * stopped.
     */
    public void publishingStarted() {
        AsyncNetworkThread.NetworkTask<Void> r = new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {

                Log.TRACE(TAG, "publishingStarted");
                if (!isPublishing) {
                    isPublishing = true;

                    if (oncamGoLiveContext != null) {
                        if (CallManager.getInstance() != null) {
                            setPreviewSize(CAM_RES_W, CAM_RES_H, is_preview_stopped);

                        } else {
                            UiUtils.logLn("PG: BaseVideoCapture: drawLocalVideo: This should not happen");

                        }
                    }
                }

                return null;
            }

            @Override
            public void onException(Exception e) throws RuntimeException {
                e.printStackTrace();
            }

        };

        cameraThread.post(r);

    }

    public void renderingWithOpenGLStarted() {

    }

    public void onIncomingCallAccepted() {

    }

    public void onOutgoingCallAccepted() {

    }


    /**
     * Convenience overload that passes restartPreview as true.
     */
    protected void setPreviewSize(int width, int height) throws RuntimeException {
        setPreviewSize(width, height, true);
    }

    /**
     * Configures 640x480, whatever width and height are passed, unless the camera lacks 640x480;
     * then it configures width x height. Callback buffers are added,
     * and the preview restarted, only while publishing or rendering with OpenGL, so with
     * restartPreview true and neither flag set the preview stays stopped.
     */
    protected void setPreviewSize(int width, int height, boolean restartPreview) throws RuntimeException {
        if (mCamera != null) {

            Parameters camBaseParams = null;
            try {
                // get camera parameters
                camBaseParams = mCamera.getParameters();
                if(camBaseParams == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                // The returns in the try run only after this block, so a camera whose parameters
                // came back null or could not be read is released and then reopened, both through
                // tasks posted to cameraThread.
                if (camBaseParams == null) {
                    // parameters could not be read, reopen the camera
                    testSyncrounousReleaseCam();
                    onSurfaceTextureAvailable(this.mSurfaceView.getSurfaceTexture(), 0, 0);
                }
            }

            if (camBaseParams != null) {

                UiUtils.logLn("AB: VIDEO_ISSUE: BaseVideoCapture: isChatter: "+isChatter());
                // The loop scans every supported size and any 640x480 entry overrides the request;
                // for example a request for 1280x720 on a camera listing 640x480 ends as 640x480.
                int capW = width, capH = height;
                for (Size s : camBaseParams.getSupportedPreviewSizes()) {
                    if (s.width == 640 && s.height == 480) { capW = 640; capH = 480; }
                }
                UiUtils.logLn("AB: VIDEO_ISSUE: BaseVideoCapture: setPreviewSize: w: "+capW+": h: "+capH);
                // set preview size; the requested size is used only without 640x480
                camBaseParams.setPreviewSize(capW, capH);

                if (restartPreview) {
                    // stop preview
                    mCamera.stopPreview();
                }

                // save changes
                mCamera.setParameters(camBaseParams);

                // save new values
                dimensions = new ThreadSafeDimensions(capW, capH);

                // Example: 640x480 NV21 needs 640 * 480 * 3 / 2 = 460800 bytes, the full luma
                // plane plus quarter-size interleaved chroma, and four such buffers are queued.
                if (isPublishing || isRenderingWithOpenGL) {
                    // size of a single NV21 frame
                    int required_size = capW * capH * 3 / 2;

                    android.util.Log.i(TAG, "frame_buffer_size = " + frame_buffer_size + ". required_size = "
                            + required_size);

                    android.util.Log.i(TAG, "Adding callback buffers.");
                    frame_buffer_size = required_size;

                    for (int i = 0; i < CAM_MAX_BUFFERS; i++) {
                        frame_buffer[i] = new byte[frame_buffer_size];
                        mCamera.addCallbackBuffer(frame_buffer[i]);
                    }

                    // set preview callback
                    mCamera.setPreviewCallbackWithBuffer(this);

                    if (restartPreview) {
                        // start preview
                        startPreviewProtected();
                    }
                }


                // Only the main activity host records the optimal size and stretches the
                // TextureView to the capture size; other hosts keep their layout.
                if (context instanceof OncamMainActivity) {
                    optimalSize = new Point(capW, capH);
                    updateTextureViewSize(capW, capH);
                }

                android.util.Log.i(TAG,
                        "camera capture WxH parameters updated to " + capW + "x" + capH);
            }
        }

    }

    /**
     * Builds a scale and a translation for the TextureView from the screen size and the capture
     * aspect, and applies them on the UI thread only for the main activity host. Example: screen
     * 1080x1920 and video 640x480 give aspect 1.333; 1080 * 1.333 = 1440 is not above 1920, so
     * height stays 1920, width becomes 1920 / 1.333 = 1440 and xoff = (1080 - 1440) / 2 = -180, so
     * the view is scaled 1.333 by 1 and shifted 180 px left.
     */
    private void updateTextureViewSize(int videoWidth, int videoHeight) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int viewWidth = metrics.widthPixels;
        int viewHeight = metrics.heightPixels;
        double aspectRatio = (double)videoWidth / videoHeight;

        int newWidth, newHeight;
        if (viewHeight < (int)(viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int)(viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight;
            newWidth = (int)(viewHeight / aspectRatio);
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;

        Matrix txform = new Matrix();
        mSurfaceView.getTransform(txform);
        // setScale replaces whatever getTransform read, so the result depends only on the values
        // computed here.
        txform.setScale((float)newWidth / viewWidth, (float)newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);

        if(context instanceof OncamMainActivity) {
            final OncamMainActivity oncamMainActivity = (OncamMainActivity) context;
            oncamMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSurfaceView.setTransform(txform);
                }
            });
        }

    }

    /**
     * One queued frame: buffer holds NV21 data, timestamp is filled in milliseconds by
     * postPreviewFrame and pts is the capture time in microseconds from System.nanoTime.
     */
    class captured_video_buffer{
        byte buffer[] = null;
        long timestamp = 0;
        long pts = 0;
    }


    /**
     * Starts the out_video thread if none exists, except for the main activity host, which never
     * gets one and always gets false. The thread resets the frame statistics and sets the target
     * rate to 10 before releasing the latch, and the caller waits up to 2 seconds for that reset.
     * Returns true when the thread already existed or was started.
     */
    synchronized boolean startOut() {
        boolean ok = false;
        if (!(context instanceof OncamMainActivity)) {
            try {
                if (out_video_thread == null) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    out_video_thread = new Thread("out_video") {
                        @Override
                        public void run() {
                            _mStartCapTime = 0;
                            _mFpsStatNumber = 0;
                            _mFpsStatStartTime = 0;
                            _mFrameRate = 10;
                            latch.countDown();
                            video_out();
                        }
                    };
                    out_video_thread.start();
                    latch.await(2, TimeUnit.SECONDS);
                }
                ok = true;
            } catch (Exception e) {
            }
        }
        return ok;
    }

    /**
     * Frames waiting for the output thread; sendVideo trims it to the newest frame after each
     * successful offer, and stopOut puts its one-byte stop marker here.
     */
    private ArrayBlockingQueue<captured_video_buffer> video_out_queue = new ArrayBlockingQueue<captured_video_buffer>(10);

    /**
     * Buffers the output thread has finished with, up to 20; sendVideo takes them back for reuse,
     * and offer drops any beyond that.
     */
    private ArrayBlockingQueue<captured_video_buffer> video_released_queue = new ArrayBlockingQueue<captured_video_buffer>(20);
    private long videoTimeStamp = 0;
    private long _mStartCapTime = 0;
    private long _mFpsStatNumber = 0;
    private long _mFpsStatStartTime = 0;
    private int _mFrameRate = CAM_FPS_DEFAULT;

    /**
     * Loop of the out_video thread: takes frames in order, spaces them at least 66 ms apart, about
     * 15 per second, forwards them through postPreviewFrame and returns each buffer to the release
     * pool. It ends on the one-byte buffer from stopOut, or on any exception, including an
     * interrupt while waiting in take.
     */
    void video_out() {
        try {
            long previousTime = 0;
            while (video_out_queue != null) {
                captured_video_buffer cvb = video_out_queue.take();
                // A one-byte buffer is the stop marker that stopOut puts in.
                if (cvb == null || cvb.buffer.length == 1) {
                    return;
                }
                if (previousTime == 0) {
                    previousTime = System.currentTimeMillis();
                } else {
                    long newTime = System.currentTimeMillis() - previousTime;
                    // Example: a frame arriving 40 ms after the previous one sleeps 26 ms; a gap
                    // of 0, or of 66 ms or more, sends at once.
                    if (newTime < 66 && newTime > 0) {
                        try {
                            Thread.sleep(66 - newTime);
                        } catch (Exception e) {
                        }
                    }
                    previousTime = System.currentTimeMillis();
                }

                // For the first 10 frames after the count was reset, a frame is sent only while a
                // call or drop-in is starting or active or go-live is live; skipped frames still
                // count, and from the 11th frame on every frame is sent.
                if (localVideoFrameCount < 10) {

                    localVideoFrameCount++;

                    if (liveChatContext != null && (liveChatContext.isCallStarting() || liveChatContext.isCallActive())) {

                        postPreviewFrame(cvb, null);
                    } else if (dropinContext != null && (dropinContext.isDropinStarting() || dropinContext.isDropinActive())) {

                        postPreviewFrame(cvb, null);
                    } else if (oncamGoLiveContext != null && oncamGoLiveContext.isLiveActive()) {
                        postPreviewFrame(cvb, null);
                    }

                } else {

                    postPreviewFrame(cvb, null);

                }

                // The buffer goes back to the pool whether or not it was sent.
                video_released_queue.offer(cvb);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a frame on the local video through the host's connection: go-live through CallManager,
     * live chat through its client connection, and drop-in only when not starting and chatter is
     * on; a preview-only capture draws nothing here.
     */
    void drawLocalVideo(byte[] frame) {

        if (liveCall) {
            if (oncamGoLiveContext != null) {
                if (CallManager.getInstance() != null) {
                    CallManager.getInstance().connection.drawVideoFrame(frame, dimensions.width,
                            dimensions.height, bFront, mCameraTuple.info.orientation);

                } else {
                    UiUtils.logLn("PG: BaseVideoCapture: drawLocalVideo: This should not happen");

                }
            } else {

                liveChatContext.clientConnection.drawVideoFrame(frame, dimensions.width, dimensions.height,
                        bFront, mCameraTuple.info.orientation);
            }

        } else if (dropinContext != null && !dropinContext.isDropinStarting() && isChatter()) {
            dropinContext.clientConnection.drawVideoFrame(frame, dimensions.width, dimensions.height, bFront,
                    mCameraTuple.info.orientation);
        }

    }

    /**
     * Called from onPreviewFrame with a filled camera buffer; it draws the frame locally and, when
     * checkFPS lets it through, queues that very buffer for output. It returns another array of
     * the same length, taken from the release pool or newly allocated, for onPreviewFrame to give
     * back to the camera, so the camera keeps the same number of buffers while the output thread
     * holds the filled one.
     */
    byte[] sendVideo(final byte[] buffer, long timestamp, long pts) {

        captured_video_buffer cvb = video_released_queue.poll();
        // A pooled buffer is used only if its length matches the frame; on a mismatch the whole
        // pool is dropped so buffers of another size are not polled again one by one.
        if (cvb == null || cvb.buffer == null || cvb.buffer.length != buffer.length) {
            if (cvb != null && cvb.buffer != null && cvb.buffer.length != buffer.length) {
                // reset, because the buffer size changed
                video_released_queue.clear();
            }
            cvb = new captured_video_buffer();
            cvb.buffer = new byte[buffer.length];
        }

        byte[] rwBuffer = cvb.buffer;
        drawLocalVideo(buffer);
        // A frame rejected by checkFPS is drawn but not queued; its array is not kept, and the
        // camera receives rwBuffer in its place.
        if (checkFPS()) {
            if (video_out_queue.size() > 10) {
                android.util.Log.d(TAG, "Out length = " + video_out_queue.size() + ", released = " + video_released_queue.size());
                video_out_queue.clear();
            }


            // cvb now carries the camera's array, while its former array, rwBuffer, goes back to
            // the camera.
            cvb.buffer = buffer;
            cvb.timestamp = timestamp;
            cvb.pts = pts;
            // After a successful offer the queue is emptied and refilled with this frame alone, so
            // older frames still waiting are dropped in favour of the newest.
            if (video_out_queue.offer(cvb)) {
                video_out_queue.clear();
                video_out_queue.offer(cvb);
            }

        }

        return rwBuffer;
    }


    private boolean is_preview_stopped = false;
    private Thread out_video_thread = null;
    /**
     * Stops the output thread by clearing its queue and putting the one-byte marker; clearing the
     * reference lets the next startOut create a new thread. It does not wait for the old thread to
     * finish.
     */
    synchronized void stopOut() {


        try {

            if (out_video_thread != null) {
                video_out_queue.clear();
                // a one byte buffer stops the output thread
                captured_video_buffer cvb = new captured_video_buffer();
                cvb.buffer = new byte[1];
                video_out_queue.put(cvb);
                out_video_thread = null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Starts or restarts the preview after making sure the output thread exists; an exception is
     * only logged. onPictureTaken calls it because the camera stops its preview after taking a
     * picture.
     */
    protected void startPreviewProtected() {
        try {

            startOut();
            // start preview
            mCamera.startPreview();
            is_preview_stopped = false;

        } catch (Exception e) {
            android.util.Log.i(TAG, "Exception in startPreview");
            e.printStackTrace();
        }
    }


    /**
     * Rounds the rate up before applying it, so 14.2 becomes 15, and applies it on cameraThread
     * with a preview restart.
     */
    public void adaptFPS(final float Fps) {
        AsyncNetworkThread.NetworkTask<Void> r = new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {
                Log.TRACE(TAG, "adaptFps(" + Fps + ")");
                setPreviewFPS((int) Math.ceil(Fps));

                return null;
            }
        };

        cameraThread.post(r);
    }

    protected void setPreviewFPS(int fps) throws RuntimeException {
        setPreviewFPS(fps, true);
    }

    /**
     * Applies the supported rate that findNearestNumber picks for fps, only when it differs from
     * currentFPS. Example: supported 15, 24 and 30 with a request of 20 gives 24. With
     * restartPreview the preview is stopped before and restarted after; the frame callback is
     * bound again either way.
     */
    protected void setPreviewFPS(int fps, boolean restartPreview) throws RuntimeException {
        if (mCamera != null) {


            Log.TRACE(TAG, "setPreviewFPS(" + fps + ")");

            Parameters camParams = mCamera.getParameters();

            // get supported preview frame rates
            List<Integer> supportedFramerates = camParams.getSupportedPreviewFrameRates();

            Log.DEBUG(TAG, "Camera supports " + supportedFramerates.size() + " different fps:");

            for (int i = 0; i < supportedFramerates.size(); i++) {
                Log.DEBUG(TAG, "Supported fps #" + i + ": " + supportedFramerates.get(i));
            }

            // set nearest value to
            int nearest = findNearestNumber(fps, supportedFramerates);
            Log.DEBUG(TAG, "Nearest preview value to defined FPS value is: " + nearest);

            // continue only if new fps value is differrent than current one
            if (nearest != currentFPS) {
                Log.DEBUG(TAG, "Setting new camera capture fps. New fps is " + nearest + ". Previous fps was "
                        + currentFPS);

                camParams.setPreviewFrameRate(nearest);

                if (restartPreview) {
                    // stop preview
                    mCamera.stopPreview();
                }

                // A failed setParameters is logged, and the callback binding and the restart below
                // still run.
                boolean result = true;

                // save changes
                try {
                    mCamera.setParameters(camParams);
                } catch (RuntimeException e) {
                    result = false;
                    Log.ERROR(TAG, "Error setting new camera capture fps to " + nearest + ". Error msg: "
                            + e.getMessage());
                }

                // set preview callback
                mCamera.setPreviewCallbackWithBuffer(this);

                if (restartPreview) {
                    // start preview
                    startPreviewProtected();
                }

                if (result) {
                    currentFPS = nearest;
                    Log.DEBUG(TAG, "New camera capture fps set to " + nearest + " successfully.");
                } else {
                    Log.DEBUG(TAG, "Couldn't set new camera capture fps. Using previous or default fps value now.");
                }
            } else {
                Log.DEBUG(TAG, "No need to set new camera capture fps because new fps value (" + nearest
                        + ") is equal to previous (" + currentFPS + ").");
            }
        } else {
            Log.DEBUG(TAG, "tried to set preview fps with null camera");
        }
    }

    protected void setPreviewFormat(int format) throws RuntimeException {
        setPreviewFormat(format, true);
    }

    /**
     * Sets NV21 as the preview format; any other format throws RuntimeException, but only when a
     * camera is open, since with none the method returns without checking.
     */
    protected void setPreviewFormat(int format, boolean restartPreview) throws RuntimeException {
        if (mCamera != null) {

            Log.TRACE(TAG, "setPreviewFormat");

            if (format != ImageFormat.NV21)
                throw new RuntimeException("Formats other than NV21 are not currently supported");

            Parameters camParams = mCamera.getParameters();

            camParams.setPreviewFormat(format);

            Log.INFO(TAG, "Set preview format to " + format);

            if (restartPreview) {
                // stop preview
                mCamera.stopPreview();
            }

            // save changes
            mCamera.setParameters(camParams);

            // set preview callback
            mCamera.setPreviewCallbackWithBuffer(this);

            if (restartPreview) {
                // start preview
                startPreviewProtected();
            }

        }
    }

    /**
     * Starts the preview on cameraThread; with no camera it only logs.
     */
    public void startCapture() {

        AsyncNetworkThread.NetworkTask<Void> r = new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {
                Log.TRACE(TAG, "startCapture");
                if (mCamera == null) {
                    android.util.Log.i(TAG, "tried to start capture with null camera");
                } else {
                    startPreviewProtected();
                }


                return null;
            }
        };

        cameraThread.post(r);
    }

    /**
     * The display orientation is applied on cameraThread: landscape maps to 90 degrees and
     * portrait to 0.
     */
    public void onActivityOrientationChange(boolean is_landscape) {
        Log.TRACE(TAG, "onActivityOrientationChange(" + is_landscape + ")");
        final boolean isLandscape = is_landscape;

        AsyncNetworkThread.NetworkTask<Void> r = new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {
                setOrientation(isLandscape);
                return null;
            }
        };

        cameraThread.post(r);
    }

    /**
     * Rotates only what the preview displays; the byte arrays delivered to onPreviewFrame keep the
     * sensor orientation.
     */
    protected void setOrientation(boolean isLandscape) {
        if (mCamera != null) {
            Log.DEBUG(TAG, "setting display orientation for " + (isLandscape ? "landscape" : "portrait") + " Activity");

            mCamera.setDisplayOrientation((isLandscape ? 90 : 0));
        } else {
            Log.DEBUG(TAG, "tried to set camera orientation with null camera");
        }
    }

    /**
     * Takes exactly the size offered by the parent, whatever the measure mode, and does not
     * measure the child.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

    }

    /**
     * Places the TextureView only when the bounds change: full size for preview-only, a 1x1 pixel
     * at the bottom-right for live calls, and a 1x1 pixel at the centre for drop-in.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            if (getChildCount() > 0) {
                View view = getChildAt(0);
                int aw = r - l;
                int ah = b - t;


                if (!canPublish) {
                    view.layout(0, 0, aw, ah);
                } else if (liveCall) {
                    view.layout(aw - 1, ah - 1, aw, ah);
                } else {

                    // calculate even middle point
                    int mw = aw / 2;
                    // Example: a 1080x1920 view gives mw 540 and mh 960, so the child spans
                    // 540,960 to 541,961; the +1 is capped at the edge, so a zero-size view gives
                    // 0,0 to 0,0.
                    int mh = ah / 2;
                    int mew = mw + 1 <= aw ? mw + 1 : aw;
                    int meh = mh + 1 <= ah ? mh + 1 : ah;

                    // lay out the TextureView instance in the middle of the Video
                    // Capture
                    view.layout(mw, mh, mew, meh);
                }

            }

        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }



    /**
     * Ends frame delivery for the current camera: restarts the first-10-frames count, stops frame
     * loading, marks the preview stopped so publishingStarted will restart it, and stops the
     * output thread.
     */
    public void resetCallData(){
        localVideoFrameCount = 0;

        android.util.Log.i(TAG, "R E L E A S I N G   resetCallData");

        stopRenderAllFrames.set(true);

        is_preview_stopped = true;

        stopOut();

    }

    /**
     * Posts the release to cameraThread and returns without waiting, so the log line at the end
     * runs before the camera is released. The preview callbacks are cleared around stopPreview
     * before release, and resetCallData runs even when no camera was open.
     */
    public void testSyncrounousReleaseCam() {

        android.util.Log.i(TAG, "R E L E A S I N G   Camera object");

        Runnable oper = new Runnable() {

            @Override
            public void run() {
                android.util.Log.i(TAG, "BaseVideoCapture.testDestroyCam()    RELEASE    C A M E R A   tid="
                        + Thread.currentThread().getId());
                try {
                    try {
                        if (mCamera != null) {

                            mCamera.setPreviewCallbackWithBuffer(null);

                            mCamera.stopPreview();

                            mCamera.setPreviewCallback(null);

                            mCamera.release();
                            mCamera = null;
                            mCameraTuple = null;

                            UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: testSyncrounousReleaseCam: camera released");

                        }



                        resetCallData();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                    throw e;
                }

                android.util.Log.i(TAG, "BaseVideoCapture.testDestroyCam()  D O N E  RELEASE   C A M E R A   tid="
                        + Thread.currentThread().getId());
            }
        };

        cameraThread.post(oper);

        android.util.Log.i(TAG, "        THE CAMERA IS      R E L E A S S E D    Camera object");

    }

    /**
     * Same release path as onSurfaceTextureDestroyed, including switching orientation tracking
     * off.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        if (orientationManager != null) {
            orientationManager.disable();
            orientationManagerEnabled = false;
        }

        Log.TRACE(TAG, "surfaceDestroyed");


        testSyncrounousReleaseCam();
    }

    /*
     * Need to call back to this when done processing a frame otherwise it will
     * starve the processing.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Frames are forwarded only while chatter is on and either publishing or rendering is
        // active; otherwise the buffer goes straight back to the camera.
        if (isChatter() && (isPublishing || isRenderingWithOpenGL)) {
            // Capture time in microseconds, used as the frame's pts.
            long ct = System.nanoTime()/1000;

            // First published frame: an NTP query starts on its own thread with a 5 second
            // timeout, and the frame is compressed to a quality-50 JPEG and sent Base64-encoded to
            // the host's connection; when compression fails an empty string is passed instead.
            if (isFirstFrame && isPublishing  && data != null) {

                new Thread() {
                    @Override
                    public void run() {
                        Log.DEBUG(TAG, "getting sntp time");
                        mIsSntpSync = mSntp.requestTime("cn.pool.ntp.org", 5000);
                        Log.DEBUG(TAG, "sntp time returned " + mIsSntpSync);
                    }
                }.start();

                Log.DEBUG(TAG, "Converting the first captured frame to jpeg...");

                isFirstFrame = false;

                YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, dimensions.width, dimensions.height, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                String encodedImage = "";

                Rect rect = new Rect(0, 0, dimensions.width, dimensions.height);

                if (yuvimage.compressToJpeg(rect, 50, baos)) {
                    byte[] jpegByteArray = baos.toByteArray();
                    encodedImage = Base64.encodeToString(jpegByteArray, Base64.DEFAULT);
                    Log.DEBUG(TAG, "Success converting the first captured frame to jpeg");
                } else {
                    Log.ERROR(TAG, "Error converting the first captured frame to jpeg");
                }
                // Live calls go to the go-live or live chat connection; otherwise the drop-in
                // connection is used, through its service variant when the drop-in host's
                // fromDropinService flag is set.
                if (liveCall) {
                    if (oncamGoLiveContext != null) {
                        if (CallManager.getInstance() != null) {
                            CallManager.getInstance().connection.saveFirstVideoFrame(encodedImage);
                        } else {
                            UiUtils.logLn("PG: BaseVideoCapture: onPreviewFrame: ***** This should not happen *****");
                        }
                    } else {
                        liveChatContext.clientConnection.saveFirstVideoFrame(encodedImage);
                    }
                } else {
                    if (dropinContext.fromDropinService) {
                        dropinContext.clientConnection.saveFirstVideoFrameServicePointer(encodedImage);
                    } else {
                        dropinContext.clientConnection.saveFirstVideoFrame(encodedImage);

                    }
                }

            }

            // data now refers to the array sendVideo hands back, not to the frame just filled.
            data = sendVideo(data,videoTimeStamp, ct);

        }

        // Returning an array on every path keeps the camera supplied with callback buffers; when
        // frames are not forwarded it is the same array that was just delivered.
        camera.addCallbackBuffer(data);

    }

    /**
     * Runs on the out_video thread for each frame video_out forwards; it stamps the frame, passes
     * it to the live call or drop-in connection, logs negative results, and calls
     * onFirstOpenGLFrame once after the first frame handled. Any exception is printed and the
     * frame is dropped.
     */
    public void postPreviewFrame(captured_video_buffer cvb, Camera camera) {
        try {

            if (isPublishing || isRenderingWithOpenGL && cvb != null && cvb.buffer != null) {
                // After a successful NTP query the clock is rebased once to NTP time plus the time
                // elapsed since the NTP reference; without one it starts from the system clock.
                if (mIsSntpSync) {
                    videoTimeStamp = mSntp.getNtpTime() + SystemClock.elapsedRealtime() - mSntp.getNtpTimeReference();
                    mIsSntpSync = false;
                } else if (videoTimeStamp==0) {
                    videoTimeStamp = System.currentTimeMillis();
                }

                // Timestamps advance by a fixed 66 ms per frame, not by the real gap between
                // captures; a base of 1000 gives 1066, then 1132 and so on.
                videoTimeStamp += 66;
                cvb.timestamp = videoTimeStamp;

                if (liveCall) {
                    if (oncamGoLiveContext != null) {
                        if (CallManager.getInstance() != null) {
                            int ec = CallManager.getInstance().connection.sendVideoFrame(cvb.buffer,
                                    dimensions.width, dimensions.height, oncamGoLiveContext.ready, cvb.pts, cvb.timestamp, bFront, false
                            );
                            if (ec < 0) {
                                android.util.Log.e("SEND_VIDEO", "SEND :: Java :: send failed");
                            }
                        } else {
                            UiUtils.logLn("PG: BaseVideoCapture: onPreviewFrame: ***** This should not happen *****");

                        }
                    } else {
                        int ec = liveChatContext.clientConnection.sendVideoFrame(cvb.buffer, dimensions.width,
                                dimensions.height, liveChatContext.ready, cvb.pts,
                                cvb.timestamp, bFront, liveChatContext.isVideoRequest);
                        if (ec < 0) {
                            android.util.Log.e("SEND_VIDEO", "SEND :: Java :: send failed");
                        }
                    }
                } else {
                    // Drop-in sends only while publishing; the ready flag is passed as true on
                    // both drop-in paths.
                    if (isPublishing) {

                        if (dropinContext.fromDropinService) {
                            int ec = dropinContext.clientConnection.sendVideoFrameServicePointer(cvb.buffer,
                                    dimensions.width, dimensions.height, true, cvb.pts,
                                    cvb.timestamp, bFront, false);
                            if (ec < 0) {
                                Log.ERROR(TAG, "Error handling the Camera video frame");
                            }
                        } else {
                            int ec = dropinContext.clientConnection.sendDroppinVideoFrame(cvb.buffer, dimensions.width,
                                    dimensions.height, true, cvb.pts,
                                    cvb.timestamp, bFront, false);
                            if (ec < 0) {
                                Log.ERROR(TAG, "Error handling the Camera video frame");
                            }
                        }

                    }


                }

                if (isFirstOpenGLFrame) {
                    isFirstOpenGLFrame = false;
                    onFirstOpenGLFrame();

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Log.TRACE(TAG, "surfaceChanged");

    }

    /**
     * Decides whether a frame fits the target _mFrameRate over the current window: it counts
     * accepted frames since _mStartCapTime and rejects one that would run ahead of the rate by 0.3
     * of a frame or more. The window restarts every 10 seconds.
     */
    boolean checkFPS() {
        long timeNow = System.currentTimeMillis();
        double timePerFrame = 1000.0 / _mFrameRate;
        double realTimePerFrame = timeNow - _mStartCapTime;

        // Example: at 10 fps a frame lasts 100 ms; 250 ms into the window with 3 frames accepted,
        // 2.5 + 0.3 = 2.8 <= 3, so the frame is skipped, while at 300 ms 3.3 > 3 lets it pass. The
        // first call after startOut sees start times of 0, so it passes and the restart below sets
        // both start times to now.
        if (realTimePerFrame / timePerFrame + 0.3 <= _mFpsStatNumber) {
            // skip the frame when it comes ahead of the target frame rate
            return false;
        }

        _mFpsStatNumber++;

        double rateSoFar = _mFpsStatNumber / (realTimePerFrame / 1000.0);

        if (timeNow - _mFpsStatStartTime > 10000) {

            //Update the start capture time
            _mStartCapTime = timeNow;
            //Reset the fpsStatisticNumberOfContinuesSendingPackets value
            _mFpsStatNumber = 0;

            //Renew the fps statistics starting time
            _mFpsStatStartTime = timeNow;

        }

        return true;
    }

    /**
     * Keeps a copy of the frame in yuvData, so later writes to the caller's array do not change
     * it.
     */
    public void renderLocalVideoFrame(byte[] data) {

        yuvData = data.clone();

    }

    /**
     * Stops publishing on cameraThread: clears isPublishing and the buffer size, marks the preview
     * stopped and detaches both preview callbacks around stopPreview, while the camera stays open.
     */
    public void publishingStopped() {

        AsyncNetworkThread.NetworkTask<Void> r = new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {
                Log.TRACE(TAG, "publishingStopped");
                isPublishing = false;
                frame_buffer_size = 0;

                if (mCamera == null) {
                    Log.DEBUG(TAG, "tried to stop preview with null camera");
                } else {
                    is_preview_stopped = true;
                    mCamera.setPreviewCallbackWithBuffer(null);
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                }

                return null;
            }
        };

        cameraThread.post(r);
    }

    /**
     * Reopens the camera through the surface-available path, which leaves a camera that is still
     * held as it is.
     */
    public void unfreezeCameraPreview() {

        Log.TRACE(TAG, "" + ComponentConstants.VIDEO_CALL_DISPLAY);

        onSurfaceTextureAvailable(this.mSurfaceView.getSurfaceTexture(), 0, 0);

    }

    public void destroy() {
        Log.TRACE(TAG, "BaseVideoCapture.destroy()");

    }

    /**
     * Returns the smallest value in the list that is at least num, the largest value when all are
     * smaller, and -1 for an empty list; sorting works on a copy, so the caller's order is kept.
     * Example: [30, 15, 24] with num 20 sorts to [15, 24, 30] and returns 24; with num 40 it
     * returns 30.
     */
    protected static int findNearestNumber(int num, List<Integer> list) {
        int i = 0;
        int of = -1;
        Integer[] glist = list.toArray(new Integer[list.size()]);

        Arrays.sort(glist);

        for (i = 0; i < list.size(); i++) {
            if (glist[i] >= num) {
                of = glist[i];
                break;
            } else {
                of = glist[i];
            }
        }
        return of;
    }

    protected BitmapCallback snapListener;

    protected void setSnapListener(BitmapCallback snapListener) {
        Log.TRACE(TAG, "");
        this.snapListener = snapListener;
    }

    /**
     * On cameraThread, sets the picture size to the preferred video preview size, or to the first
     * supported preview size when there is none, then autofocuses and takes the picture from the
     * focus callback. The result arrives in onPictureTaken; a missing camera or an exception
     * outside the picture-size step reports a null bitmap.
     */
    public void takePicture(final BitmapCallback listener) {

        AsyncNetworkThread.NetworkTask<Void> r = new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {
                try {
                    Log.TRACE(TAG, "taking picture");

                    // The first listener registered stays in place; the listener of a later call
                    // is ignored while snapListener is set.
                    if (snapListener == null) {
                        setSnapListener(listener);
                    }

                    if (mCamera == null) {
                        Log.DEBUG(TAG, "tried to take picture with null camera");

                        if (snapListener != null) {
                            snapListener.onBitmapLoaded(null);

                        }
                    } else {

                        Camera.Parameters params = null;


                        params = mCamera.getParameters();
                        try {
                            Camera.Size size = params.getPreferredPreviewSizeForVideo();
                            if(size == null) {
                                params.setPictureSize(params.getSupportedPreviewSizes().get(0).width,
                                        params.getSupportedPreviewSizes().get(0).height );

                            } else {
                                params.setPictureSize(size.width, size.height);
                            }
                            mCamera.setParameters(params);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // the picture is taken once auto focus completes
                        mCamera.autoFocus(mAutoFocusCallback);

                    }
                } catch (Exception e) {
                    if (snapListener != null) {
                        snapListener.onBitmapLoaded(null);

                    }
                    Log.ERROR(TAG, "takePicture " + e);
                }
                return null;
            }

        };

        cameraThread.post(r);
    }

    /**
     * The picture is taken whether focusing succeeded or not; onPictureTaken receives the JPEG
     * because this object is passed as the JPEG callback.
     */
    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try{
                mCamera.takePicture(null, null, BaseVideoCapture.this);
            }catch (Exception e){
                if (snapListener != null) {snapListener.onBitmapLoaded(null);}}
        }
    };

    public void toggledestroy() {

    }

    /**
     * Switches between torch and off on cameraThread; the listener hears of the new state only
     * when setParameters did not throw.
     */
    public void flashOnOff(final boolean on, final ViewEvents.FlashStateListener listener) {

        AsyncNetworkThread.NetworkTask<Void> r = new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {
                if (mCamera == null) {
                    Log.DEBUG(TAG, "tried to take picture with null camera");
                } else {
                    Camera.Parameters params = null;

                    params = mCamera.getParameters();
                    if (params != null) {
                        try {
                            if (on) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                mCamera.setParameters(params);
                            } else {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                mCamera.setParameters(params);
                            }
                            if (listener != null) {
                                listener.onFlashStateChanged(on);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }
        };

        cameraThread.post(r);

    }

    /**
     * Keeps enable and disable of orientationManager paired across repeated surface callbacks.
     */
    private boolean orientationManagerEnabled = false;



    /**
     * Raises the zoom by one step up to the camera's maximum, smoothly where supported and
     * otherwise through setZoom, then stores the zoom the camera reports through UiUtils for the
     * next open.
     */
    public void zoomIn() {

        AsyncNetworkThread.NetworkTask<Void> r = new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {
                if (mCamera == null) {
                    Log.DEBUG(TAG, "tried to take picture with null camera");
                } else {
                    Camera.Parameters params = null;
                    params = mCamera.getParameters();
                    if (params != null) {
                        maxZoomLevel = params.getMaxZoom();
                        if (params.isZoomSupported() && params.isSmoothZoomSupported()) {

                            if (currentZoomLevel < maxZoomLevel) {
                                currentZoomLevel++;
                                try{
                                    mCamera.startSmoothZoom(currentZoomLevel);}
                                catch(Exception e){

                                }
                            }

                        } else if (params.isZoomSupported() && !params.isSmoothZoomSupported()) {
                            if (currentZoomLevel < maxZoomLevel) {

                                currentZoomLevel++;
                                params.setZoom(currentZoomLevel);
                                try {
                                    mCamera.setParameters(params);
                                } catch(Exception e){

                                }
                            }

                        }

                        UiUtils.setCurrentZoomLevel(mCamera.getParameters().getZoom());

                    }
                }
                return null;
            }
        };

        cameraThread.post(r);

    }

    /**
     * Lowers the zoom by one step, never below 0, in the same way as zoomIn, and stores the
     * reported zoom the same way.
     */
    public void zoomOut() {

        AsyncNetworkThread.NetworkTask<Void> r = new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {
                if (mCamera == null) {
                    Log.DEBUG(TAG, "tried to take picture with null camera");
                } else {
                    Camera.Parameters params = null;
                    params = mCamera.getParameters();
                    if (params != null) {
                        if (params.isZoomSupported() && params.isSmoothZoomSupported()) {

                            if (currentZoomLevel > 0) {
                                currentZoomLevel--;
                                try {
                                    mCamera.startSmoothZoom(currentZoomLevel);
                                } catch (Exception e){

                                }
                            }

                        } else if (params.isZoomSupported() && !params.isSmoothZoomSupported()) {
                            if (currentZoomLevel > 0) {

                                currentZoomLevel--;
                                params.setZoom(currentZoomLevel);
                                try {
                                    mCamera.setParameters(params);
                                } catch (Exception e){

                                }
                            }

                        }

                        UiUtils.setCurrentZoomLevel(mCamera.getParameters().getZoom());

                    }
                }
                return null;
            }
        };

        cameraThread.post(r);

    }

    /**
     * Zoom step tracked here and seeded from UiUtils on each open; maxZoomLevel is refreshed from
     * the parameters in zoomIn.
     */
    private int currentZoomLevel = 0;
    private int maxZoomLevel = 0;

    /**
     * Writes one NV21 frame as a quality-90 JPEG, named by the current time in milliseconds, into
     * the video directory, creating it if needed; data is read with the current dimensions, and
     * any error is only printed.
     */
    public void save(byte[] data) {

        try {
            YuvImage image = new YuvImage(data, ImageFormat.NV21, dimensions.width, dimensions.height, null);
            String videoPath = CommonUtils.getVideoFileDirPath();

            File outputDir = new File(videoPath);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            FileOutputStream filecon = new FileOutputStream(
                    new File(outputDir, System.currentTimeMillis() + ".jpg"));
            try {
                image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 90, filecon);
            } finally {
                filecon.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    protected int firstframe = 0;

    /**
     * Decodes the JPEG, rotates it by the camera's mounting angle plus a display rotation, mirrors
     * front-camera shots and fits them to the screen, hands the bitmap to snapListener and
     * restarts the preview.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Log.TRACE(TAG, "onPictureTaken");

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIdx, info);

        Log.INFO(TAG, "camera orientation:" + info.orientation);

        // 90 degrees unless the capture is preview-only or a live call whose host is ready, in
        // which case 0; drop-in keeps 90. Example: a back camera mounted at 90 with rotation 0
        // turns the picture by 90 degrees.
        int display_rotation = 90;

        if (oncamGoLiveContext != null) {

            if (!canPublish || (liveCall && oncamGoLiveContext.ready)) {
                display_rotation = 0;

            }

        } else {
            if (!canPublish || (liveCall && liveChatContext.ready)) {
                display_rotation = 0;
            }

        }

        Log.INFO(TAG, "display rotation:" + display_rotation);

        // Front camera: with device orientation 0 the bitmap is rotated and then mirrored; with
        // any other value it is mirrored and then rotated by 180 plus the mounting angle.
        if (bFront) {
            if (deviceOrientation == 0) {
                bitmap = CommonUtils.rotateBitmap(bitmap, display_rotation + info.orientation);
                bitmap = CommonUtils.flipBitmap(bitmap);
            } else {
                bitmap = CommonUtils.flipBitmap(bitmap);
                bitmap = CommonUtils.rotateBitmap(bitmap, 180 + info.orientation);
            }
            bitmap = getScaledBitmap(bitmap);
        } else {
            bitmap = CommonUtils.rotateBitmap(bitmap, display_rotation + info.orientation);
        }



        if (snapListener != null) {
            snapListener.onBitmapLoaded(bitmap);
        }

        startPreviewProtected();
    }

    /**
     * Crops to the screen's aspect and scales to its pixel size; OPTIONS_RECYCLE_INPUT recycles
     * the source bitmap, so only the returned one may be used.
     */
    private Bitmap getScaledBitmap(Bitmap bitmap) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();


        return ThumbnailUtils.extractThumbnail(bitmap, metrics.widthPixels, metrics.heightPixels, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Null in this class, so the pause and resume methods do nothing unless a subclass sets it.
     */
    protected BaseCameraPlayback cameraPlaybackView = null;

    public BaseCameraPlayback initCameraPlaybackView() {
        return null;
    }

    public void onFirstOpenGLFrame() {
    }

    public void destroyCameraPlaybackView() {

    }

    public void pauseCameraPlaybackView() {
        if (cameraPlaybackView != null) {
            cameraPlaybackView.onPause();

            Log.DEBUG(TAG, "paused cameraPlaybackView");
        }
    }

    public void resumeCameraPlaybackView() {
        if (cameraPlaybackView != null) {
            cameraPlaybackView.onResume();

            Log.DEBUG(TAG, "resumed cameraPlaybackView");
        }
    }

    public boolean isCameraPlaybackViewActive() {
        return cameraPlaybackView != null;

    }

    public void requestRenderRemoteFrame() {
    }

    public void setRemoteImage(byte[] data, int width, int height) {
    }

    protected volatile byte[] yuvData = new byte[0];

    /**
     * Reads a raw resource fully into an array sized by available(); returns null when reading
     * throws an IOException or when opening the resource fails.
     */
    public byte[] loadRawResource(int resourceId) {

        try {
            byte[] buffer;

            InputStream in;

            in = this.getContext().getResources().openRawResource(resourceId);

            try {
                buffer = new byte[in.available()];
                int off = 0;
                int n;
                // read can return fewer bytes than asked, so the loop continues until the array is
                // full or the stream ends.
                while (off < buffer.length && (n = in.read(buffer, off, buffer.length - off)) > 0) {
                    off += n;
                }
            } catch (IOException e) {

                android.util.Log.i("mytag", e.toString());

                buffer = null;

            } finally {

                try {
                    in.close();
                } catch (IOException e) {

                    android.util.Log.i("mytag", e.toString());
                }
            }

            return buffer;

        } catch (Exception e) {
            android.util.Log.i("mytag", "raw resource not found.");
            return null;
        }

    }

    /**
     * Posts a release, flips the requested facing and reopens; the open still falls back to
     * another camera if the new facing cannot be opened.
     */
    public void toggleCamera() {

        testSyncrounousReleaseCam();
        bFront = !bFront;
        onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);

        SetCameraIsFront(bFront);
    }

    public void stopCapturing() {

        testSyncrounousReleaseCam();
    }

    public void startCapturing() {
        onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);
    }

    /**
     * Hooks left empty here; SetCameraIsFront is called with bFront after each open request and
     * after each toggle.
     */
    public void SetCameraIsFront(boolean front) {
    }

    public void SetCaptureOrientation(int orientation) {
    }

    /**
     * mIsSntpSync is set by the first-frame NTP thread and consumed by postPreviewFrame; mSntp
     * keeps the NTP time and its reference for that rebase.
     */
    protected boolean mIsSntpSync = false;
    protected boolean mIsPublicCall = false;
    protected SntpClient mSntp = new SntpClient();
}
