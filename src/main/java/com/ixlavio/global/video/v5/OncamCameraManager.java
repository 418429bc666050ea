/*
 * Drives one Android camera for a live call. It opens a camera of the wanted facing, sets up an
 * NV21 preview on a SurfaceTexture, and passes each preview frame to the CallManager connection
 * while isPublishing is true. Frames arrive in onPreviewFrame through four reusable callback
 * buffers and are copied into one direct ByteBuffer that initBuffer registers with the connection;
 * each buffer is then handed back to the camera. Camera work from startCamera, stopCamera, update,
 * startCapture and the publishing switches is posted to cameraThread. A separate output thread
 * (startOut, video_out, stopOut) drains a frame queue at about one frame per 100 ms and sends each
 * frame with sendVideoFrame.
 */
package com.ixlavio.global.video.v5;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.ui.v5.activity.OncamGoLive2;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.SntpTimeClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * - Setup SurfaceTexture
 * - Startup Camera
 * - Change Config based on App Config
 * - Pause Camera
 * - Resume Camera
 * - Toggle Camera
 * - Stop Camera
 */
public class OncamCameraManager implements Camera.PreviewCallback {

    /**
     * Target preview rate. setPreviewFPS picks the supported rate nearest to it, and startOut
     * resets _mFrameRate to it.
     */
    public static final int CAM_FPS_DEFAULT = 15;
    protected static final int CAM_WIDTH_DEFAULT = 320;
    protected static final int CAM_HEIGHT_DEFAULT = 240;
    /**
     * Number of callback buffers that setPreviewSize allocates and queues. The camera can only
     * deliver a frame into one of these queued buffers.
     */
    protected static final int CAM_MAX_BUFFERS = 4;
    /**
     * Public and mutable. publishingStarted passes this pair to setPreviewSize, which checks for
     * an exact match with it when no size passes its 16:9 test.
     */
    public static int CAM_RES_W = 1280;
    public static int CAM_RES_H = 720;
    protected static final String TAG = OncamCameraManager.class.getSimpleName();
    protected Camera mCamera;
    protected int mCameraIdx;
    /**
     * Named worker that runs every camera task this class posts, including setup, release and the
     * publishing switches.
     */
    protected AsyncNetworkThread cameraThread = AsyncNetworkThread.getInstance("_cameracapture");
    /**
     * Set to true by resetCallData and back to false by openCamera.
     */
    private AtomicBoolean stopRenderAllFrames = new AtomicBoolean(false);
    /**
     * True after publishingStopped or resetCallData, and false after a successful
     * startPreviewProtected. publishingStarted passes it as the refresh flag, so the preview is
     * restarted only when it had been stopped.
     */
    private boolean is_preview_stopped = false;
    /**
     * Rate last applied by setPreviewFPS. It is zero until the first successful set, so the first
     * call writes the parameters.
     */
    protected int currentFPS = 0;
    private long localVideoFrameCount = 0L;
    /**
     * setPreviewSize replaces this as a whole object, so a reader never pairs the width of one
     * size with the height of another.
     */
    protected ThreadSafeDimensions dimensions = new ThreadSafeDimensions(0, 0);
    static long fps_measurment = 0;
    protected int frame_buffer_size = 0;
    /**
     * Frame arrays for the camera, allocated again at the current frame size each time
     * setPreviewSize runs while publishing.
     */
    protected byte[][] frame_buffer = new byte[CAM_MAX_BUFFERS][];
    /**
     * Last constructed instance. getCurrentInstance returns it and release clears it.
     */
    private static OncamCameraManager oncamCameraManager;
    protected boolean isPublishing = false;
    /**
     * Gates both camera start and frame forwarding. When false, startCamera only drops the shared
     * buffer, and onPreviewFrame only returns buffers to the camera.
     */
    private boolean chatter = true;
    protected boolean mIsSntpSync = false;
    /**
     * Stamp of the latest preview frame in microseconds (nanoTime / 1000). postPreviewFrame
     * advances it by 100 for each queued frame, and startPreviewProtected resets it to zero.
     */
    private long videoTimeStamp = 0L;
    protected boolean canPublish;
    private boolean isPortrait = true;
    private int currentZoomLevel;
    /**
     * Direct buffer shared with the connection through initBuffer; each published frame is copied
     * into it before dataBufferChanged. Camera start and stop set it to null, so the next
     * publishing size pass allocates and registers a new one.
     */
    private ByteBuffer dataBuffer;
    protected boolean bFront;
    /**
     * Lets the first published frame start the single SNTP sync.
     */
    protected boolean isFirstFrame = true;
    protected SntpTimeClient mSntp = new SntpTimeClient();
    /**
     * Non-null while an output thread started by startOut is running. stopOut clears it after
     * queuing the stop marker.
     */
    private Thread out_video_thread = null;
    /**
     * Pacing state read by checkFPS. startOut's thread zeroes it before entering video_out.
     */
    private long _mStartCapTime = 0;
    private long _mFpsStatNumber = 0;
    private long _mFpsStatStartTime = 0;
    private int _mFrameRate = CAM_FPS_DEFAULT;
    /**
     * Frames waiting for video_out. take blocks while the queue is empty, and a one-byte buffer
     * tells the loop to end.
     */
    private ArrayBlockingQueue<captured_video_buffer> video_out_queue = new ArrayBlockingQueue<captured_video_buffer>(10);
    /**
     * Buffers that video_out has finished sending. offer drops a buffer without blocking once all
     * twenty slots are full.
     */
    private ArrayBlockingQueue<captured_video_buffer> video_released_queue = new ArrayBlockingQueue<captured_video_buffer>(20);
    /**
     * Size the shared buffer was last allocated for. initBuffer compares against it to skip
     * reallocation.
     */
    private int camera_buffer_size = 0;
    private Context context;
    /**
     * Camera, index and info from the last successful open. It is cleared whenever the camera is
     * released.
     */
    private CameraTuple mCameraTuple;

    private SurfaceTexture surfaceTexture;

    private boolean liveCall;

    /**
     * Publishing permission starts on and the facing comes from the saved UI setting. The new
     * object becomes the static current instance, replacing any earlier one.
     */
    public OncamCameraManager(Context context) {
        this.context = context;
        canPublish = true;
        bFront = UiUtils.getCameraFacing();
        oncamCameraManager = this;
        liveCall = true;
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: constructor");
    }

    /**
     * Stores the texture that startCamera binds the preview to. A camera that is already running
     * keeps its old target; update re-points a running preview.
     */
    public void setupSurfaceTexture(SurfaceTexture surfaceTexture) {
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: setupSurfaceTexture: surfaceTexture: "+surfaceTexture);
        this.surfaceTexture = surfaceTexture;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * The camera calls this with one of the buffers queued through addCallbackBuffer. When chatter
     * and isPublishing both hold, the frame is copied into the shared direct buffer, stamped and
     * announced with dataBufferChanged. The connection reads the pixels from the buffer it
     * received through initBuffer, not from this array.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if ( data == null ) {
            UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: onPreviewFrame: invalid camera data");
            return ;
        }

        if (isChatter() && isPublishing) {

            // The buffer is rewound before each copy. put throws if the frame is longer than the
            // capacity initBuffer gave it, which is width*height*3/2 for the current size.
            if ( dataBuffer != null ) {
                dataBuffer.position(0);
                dataBuffer.clear();
                dataBuffer.put(data, 0, data.length);
            }

            // Microseconds from a monotonic clock. The same value is passed as both stamps below.
            videoTimeStamp = System.nanoTime() / 1000;

            // Runs on the first published frame only, since isFirstFrame goes false here. The sync
            // runs on its own thread so the camera callback does not wait on the network, and the
            // result lands in mIsSntpSync.
            if ( isFirstFrame && isPublishing ){

                if ( data != null ) {

                    isFirstFrame = false;
                    final Thread tsnpTime = new Thread() {
                        @Override
                        public void run() {
                            Log.DEBUG(TAG, "getting sntp time");
                            mIsSntpSync = mSntp.sync("cn.pool.ntp.org", 5000);
                            Log.DEBUG(TAG, "sntp time returned " + mIsSntpSync);
                        }
                    };
                    tsnpTime.start();

                    Log.DEBUG(TAG, "Converting the first captured frame to jpeg...");
                    isFirstFrame = false;

                }
            }

            if ( liveCall == true ) {

                // Without a CallManager the frame is only logged; the buffer is still returned
                // below.
                if ( CallManager.getInstance() != null ) {

                    if ( dataBuffer != null ) {
                        CallManager.getInstance().connection.dataBufferChanged(
                                dimensions.width,
                                dimensions.height,
                                isPortrait,
                                videoTimeStamp,
                                videoTimeStamp,
                                bFront,
                                false);
                    }

                } else {
                    UiUtils.logLn("PG: BaseVideoCapture: onPreviewFrame: ***** This should not happen *****");
                }
            }
        }
        // Reached on every path except a null array, including when nothing is forwarded. With
        // setPreviewCallbackWithBuffer the camera delivers frames only into queued buffers, so
        // without this the preview would stall once all four are held.
        camera.addCallbackBuffer(data);
    }

    /**
     * Allocates the direct buffer only when there is none or the frame size changed, then hands it
     * to the connection so both sides use the same memory. Example: 640x480 needs 460800 bytes; a
     * second call with 460800 keeps the buffer and skips initCameraBuffer.
     */
    private void initBuffer(int camera_buffer_size) {

        if ( dataBuffer == null || this.camera_buffer_size != camera_buffer_size) {

            if (dataBuffer != null) {
                dataBuffer.position(0);
                dataBuffer.clear();
                dataBuffer = null;
            }

            dataBuffer = ByteBuffer.allocateDirect(camera_buffer_size);

            this.camera_buffer_size = camera_buffer_size;

            if (CallManager.getInstance() != null) {
                CallManager.getInstance().connection.initCameraBuffer(dataBuffer);
            }
        }
    }

    public boolean isChatter() {
        return chatter;
    }

    /**
     * Every branch stores the given value, so the net effect is an assignment. The next
     * startCamera and every later preview frame read the new value.
     */
    public void setChatter(boolean chatter) {
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: setChatter: chatter: "+chatter);
        if ( chatter == true && this.chatter != chatter ) {
            this.chatter = chatter;
        } else {
            if ( chatter == false && this.chatter != chatter ) {
                this.chatter = chatter;
            } else {
                this.chatter = chatter;
            }
        }
    }

    /**
     * Returns null before any construction and after release.
     */
    public static OncamCameraManager getCurrentInstance() {
        return oncamCameraManager;
    }

    /**
     * Tells the output thread to finish. Pending frames are discarded, then a one-byte marker is
     * queued, which video_out treats as the end signal.
     */
    synchronized void stopOut() {

        try {

            if (out_video_thread != null) {

                // Clearing first leaves room for the marker, so put does not wait behind up to ten
                // queued frames.
                video_out_queue.clear();
                captured_video_buffer buf = new captured_video_buffer();
                buf.buffer = new byte[1];
                video_out_queue.put(buf);
                out_video_thread = null;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Starts the output thread only if none is running, then waits up to two seconds for it to
     * reset the pacing counters. It returns false only when the start or the wait throws; a
     * timed-out wait still returns true.
     */
    synchronized boolean startOut() {
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: startOut");
        boolean bRet = true;

        try {

            if (out_video_thread == null) {

                // The latch counts down after the counters are reset, so unless the wait times
                // out, the caller sees fresh values on return.
                final CountDownLatch latch = new CountDownLatch(1);
                out_video_thread = new Thread("out_video") {
                    public void run() {

                        _mStartCapTime = 0;
                        _mFpsStatNumber = 0;
                        _mFpsStatStartTime = 0;
                        _mFrameRate = CAM_FPS_DEFAULT;
                        latch.countDown();
                        video_out();
                    }
                };

                out_video_thread.start();
                latch.await(2, TimeUnit.SECONDS);
            }

        } catch (Exception e) {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Runs on the output thread until a marker arrives or an exception ends it, including an
     * interrupt during take.
     */
    void video_out() {

        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: video_out");

        long start = 0;

        try {
            while (video_out_queue != null) {

                captured_video_buffer buffer;
                buffer = video_out_queue.take();

                // a null or one-byte buffer ends the output loop
                if (buffer == null || buffer.buffer.length == 1) {
                    return;
                }

                // The first frame goes out at once. A later frame that comes less than 100 ms
                // after the previous pacing point waits out the rest: 40 ms elapsed gives a 60 ms
                // sleep. An elapsed time of 0 is not delayed.
                if (start == 0) {

                    start = System.currentTimeMillis();

                } else {

                    long cur = System.currentTimeMillis();
                    long elapse = cur - start;

                    if (elapse < 100 && elapse > 0) {
                        try {
                            Thread.sleep(100 - elapse);
                        } catch (Exception e) {
                        }
                    }
                    start = System.currentTimeMillis();
                }

                postPreviewFrame(buffer, null);

                // After sending, the buffer moves to the released queue, or is dropped when that
                // queue is full.
                video_released_queue.offer(buffer);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sends one queued frame through the connection while publishing; the camera argument is not
     * read. Each call advances videoTimeStamp by 100, so frames sent back to back get stamps 100
     * apart, counting on from the last preview stamp.
     */
    public void postPreviewFrame(captured_video_buffer _p, Camera camera) {

        try {

            if (isPublishing == true && _p != null && _p.buffer != null) {

                videoTimeStamp += 100;
                _p.timestamp = videoTimeStamp;

                if ( liveCall == true ) {

                    if ( CallManager.getInstance() != null ) {

                        long start = System.currentTimeMillis();

                        // A negative result is logged as a failure and the frame is not retried.
                        if (CallManager.getInstance().connection.sendVideoFrame(_p.buffer,
                                dimensions.width,
                                dimensions.height,
                                isPortrait,
                                _p.pts,
                                _p.timestamp,
                                bFront,
                                false) >= 0) {
                        } else {
                            android.util.Log.e("SEND_VIDEO", "SEND :: Java :: send failed");
                        }

                        // Logs how long the send call took, in milliseconds.
                        UiUtils.logLn("PG: BaseVideoCapture: sendVideoFrame " + (System.currentTimeMillis() - start) + " ms");

                    } else {
                        UiUtils.logLn("PG: BaseVideoCapture: onPreviewFrame: ***** This should not happen *****");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Approves a frame when the count approved so far is below the elapsed time divided by the
     * frame interval, plus a 0.3 grace. At 15 fps the interval is 66.67 ms, so after 1000 ms the
     * quotient is 15 and frames are approved while the count is 15 or less, which is 16 frames.
     */
    boolean checkFPS() {

        long now = System.currentTimeMillis();
        double interval = 1000.0 / _mFrameRate;
        long _pastTime = now - _mStartCapTime;
        double fps_time_pass = _pastTime / interval;
        boolean ret = false;

        if (fps_time_pass + 0.3 > _mFpsStatNumber) { // grace 0.3
            _mFpsStatNumber++;

            // Logged only. The division is in doubles, so zero elapsed time gives infinity rather
            // than an exception.
            double currentFPS = _mFpsStatNumber / (_pastTime / 1000.0);
            android.util.Log.d(TAG, "Video capture APPROVED , requested " + _mFrameRate + " stat = " + _mFpsStatNumber + " fps = " + currentFPS);

            // reset the frame count
            if (now - _mFpsStatStartTime > 10000) {
                _mStartCapTime = now;
                _mFpsStatNumber = 0;
                _mFpsStatStartTime = now;
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Returns the frame array unchanged; pst and timestamp are not read.
     */
    byte[] sendVideo(byte[] frame, long pst, long timestamp) {

        return frame;
    }

    /**
     * Opens and starts the camera on cameraThread, but only when a SurfaceTexture has been
     * supplied and chatter is on. The frame counter is reset in either case.
     */
    public void startCamera() {

        UiUtils.logLn("PG: 3826: OncamCameraManager: startCamera: 0");

        localVideoFrameCount = 0L;

        if (surfaceTexture != null && isChatter() ) {

            UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: startCamera");

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    UiUtils.logLn("PG: 3826: OncamCameraManager: startCamera: 2");

                    // A camera that is already open is left as it is, so a second start without a
                    // stop changes nothing.
                    if (mCamera != null) {

                        UiUtils.logLn("PG: 3826: OncamCameraManager: startCamera: 3");
                        android.util.Log.i(TAG, "surfaceCreated called with non null camera");
                    } else {

                        UiUtils.logLn("PG: 3826: OncamCameraManager: startCamera: 4");

                        // Set to null so the next setPreviewSize run while publishing allocates
                        // and registers a new shared buffer.
                        dataBuffer = null;

                        CameraTuple tuple = null;

                        try {

                            // openCamera may fall back to a camera of the other facing. bFront
                            // is then set to the facing actually opened, which every frame carries.
                            if (bFront) {

                                /**
                                 * Open the Camera ...
                                 */

                                tuple = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                                android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         O P E N I N G   C A M E R A   I S  F R O N T  [ " + tuple + "]");

                                // A null tuple means no camera of any facing could be opened. The
                                // task ends with mCamera still null.
                                if (tuple == null) {
                                    android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         O P E N I N G   C A M E R A   I S  F R O N T   [ " + tuple + "] failed");
                                    return;

                                } else {
                                    mCamera = tuple.cam;
                                    mCameraIdx = tuple.idx;
                                    mCameraTuple = tuple;
                                }

                            } else {

                                tuple = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);

                                if (tuple == null) {
                                    android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         O P E N I N G   C A M E R A   I S  B A C K  [ " + tuple + "] failed");
                                    return;
                                } else {
                                    mCamera = tuple.cam;
                                    mCameraIdx = tuple.idx;
                                    mCameraTuple = tuple;
                                }
                            }

                            bFront = tuple.info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

                            if (mCamera == null) {
                                android.util.Log.i(TAG, "Creating new Camera failed");
                            }

                            if (mCamera != null) {

                                // Always portrait here, so the display is rotated 90 degrees.
                                setOrientation(false);

                                currentZoomLevel = UiUtils.getCurrentZoomLevel();
                                UiUtils.setCameraZoom(mCamera, currentZoomLevel);

                                Camera.Size previewSize = null;
                                /**
                                 * Camera Preview Size
                                 */
                                previewSize = mCamera.getParameters().getPreferredPreviewSizeForVideo();
                                // Without a preferred video size, the first supported size is
                                // passed instead. setPreviewSize only logs these values; its own
                                // search decides the capture size.
                                if (previewSize == null) {
                                    Camera.Parameters parameters = mCamera.getParameters();
                                    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                                    setPreviewSize(sizes.get(0).width, sizes.get(0).height, false);
                                } else {
                                    setPreviewSize(previewSize.width, previewSize.height, false);
                                }

                                UiUtils.flashOnOff(context, mCamera, UiUtils.isFlashOn() );
                            }

                            // Both calls run even when no camera opened; each does nothing without
                            // a camera.
                            setPreviewFPS(CAM_FPS_DEFAULT, false);
                            // NV21 is the only format setPreviewFormat accepts. The call also
                            // registers this object as the buffered preview callback.
                            setPreviewFormat(ImageFormat.NV21, false);

                        } catch (RuntimeException e) {

                            // Any setup failure is logged and swallowed, and the code below still
                            // binds whatever camera was opened.
                            android.util.Log.i(TAG, e.getMessage());
                            e.printStackTrace();

                        } catch (Exception e) {

                            android.util.Log.i(TAG, e.getMessage());
                            e.printStackTrace();
                        }

                        if (mCamera != null) {
                            try {
                                // If the texture cannot be attached, the camera is released at
                                // once rather than kept open with no preview target.
                                mCamera.setPreviewTexture(surfaceTexture);
                            } catch (IOException ioe) {
                                android.util.Log.i(TAG, ioe.getMessage());
                                mCamera.release();
                                mCamera = null;
                                mCameraTuple = null;
                                return;
                            } catch (Exception e) {
                                android.util.Log.i(TAG, e.getMessage());
                                mCamera.release();
                                mCamera = null;
                                mCameraTuple = null;
                                return;
                            }

                            // With publishing allowed, the CallManager handler gets message 13 and
                            // the size is chosen again. startCapture posts another task to the
                            // same thread, so the preview starts only after this task ends.
                            if (canPublish) {

                                if (CallManager.getInstance() != null) {
                                    CallManager.getInstance().handler.sendEmptyMessage(13);
                                }

                                try {

                                    Camera.Size previewSize = null;
                                    previewSize = mCamera.getParameters().getPreferredPreviewSizeForVideo();
                                    if (previewSize == null) {
                                        Camera.Parameters parameters = mCamera.getParameters();
                                        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                                        setPreviewSize(sizes.get(0).width, sizes.get(0).height, false);
                                    } else {
                                        setPreviewSize(previewSize.width, previewSize.height, false);
                                    }

                                    try {
                                        startCapture();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Without publishing permission the preview starts at once, with
                                // no second size pass.
                                startCapture();
                            }
                        }
                    }
                }
            };

            // All of the above runs later on cameraThread; startCamera itself returns at once.
            cameraThread.post(runnable);

        } else {

            UiUtils.logLn("PG: 3826: OncamCameraManager: startCamera: 1");

            // The buffer is dropped here too, so a later successful start allocates a fresh one.
            dataBuffer = null;
            UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: startCamera: not eligible to open camera: chatter: "+isChatter()+": surfaceHolder: "+surfaceTexture);
        }
    }

    /**
     * Applies the preview format and registers this object as the buffered callback. Only NV21 is
     * accepted; any other value throws. With reStart the preview is stopped around the parameter
     * change and restarted through startPreviewProtected. Without a camera nothing happens.
     */
    protected void setPreviewFormat(int format, boolean reStart) throws RuntimeException {
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: setPreviewFormat");
        if (mCamera != null) {
            Log.TRACE(TAG, "setPreviewFormat");
            if (format == ImageFormat.NV21) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewFormat(format);
                Log.INFO(TAG, "Set preview format to " + format);

                if (reStart) {
                    mCamera.stopPreview();
                }

                mCamera.setParameters(parameters);
                mCamera.setPreviewCallbackWithBuffer(this);

                if (reStart) {
                    startPreviewProtected();
                }
            } else {
                throw new RuntimeException("Formats other than NV21 are not currently supported");
            }
        }
    }

    /**
     * Release and reopen are both posted to cameraThread, and the flipped facing is read when the
     * open task runs. openCamera may still fall back to the other facing and then reset bFront. If
     * no texture is set or chatter is off, the camera stays released.
     */
    public void toggleCamera() {
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: toggleCamera");

        stopCamera();

        bFront = !bFront;

        startCamera();
    }

    /**
     * The release runs later on cameraThread, so the log line after the post runs before the
     * camera is actually released.
     */
    public void stopCamera() {

        UiUtils.logLn("PG: 3826: OncamCameraManager: stopCamera: 0");

        android.util.Log.i(TAG, "R E L E A S I N G   Camera object");
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: stopCamera");

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                UiUtils.logLn("PG: 3826: OncamCameraManager: stopCamera: 1");
                android.util.Log.i(TAG, "BaseVideoCapture.testDestroyCam()    RELEASE    C A M E R A   tid=" + Thread.currentThread().getId());
                try {

                    if (mCamera != null) {

                        // The buffered callback is removed before the preview stops, so no more
                        // frames reach onPreviewFrame. The camera is then released and every
                        // reference to it is cleared.
                        mCamera.setPreviewCallbackWithBuffer(null);
                        mCamera.stopPreview();
                        mCamera.setPreviewCallback(null);
                        mCamera.release();

                        mCamera = null;
                        mCameraTuple = null;

                        dataBuffer = null;

                        UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: testSyncrounousReleaseCam: camera released");
                    }

                    // Runs even when no camera was open, and marks the preview as stopped.
                    resetCallData();

                } catch (Exception e) {

                    e.printStackTrace();

                }
                android.util.Log.i(TAG, "BaseVideoCapture.testDestroyCam()  D O N E  RELEASE   C A M E R A   tid=" + Thread.currentThread().getId());
            }
        };

        cameraThread.post(runnable);
        android.util.Log.i(TAG, "        THE CAMERA IS      R E L E A S S E D    Camera object");
    }

    /**
     * Moves a running preview onto a new SurfaceTexture by stopping it, attaching the texture and
     * starting it again. Width and height are not read, and the parameters are written back
     * unchanged. The surfaceTexture field is not updated, so a later startCamera uses the texture
     * from setupSurfaceTexture.
     */
    public void update(final SurfaceTexture surfaceTexture, int width, int height) {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (mCamera != null) {

                    try {

                        mCamera.stopPreview();
                        mCamera.setPreviewTexture(surfaceTexture);

                        Camera.Parameters parameters = mCamera.getParameters();

                        mCamera.setParameters(parameters);
                        mCamera.startPreview();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        cameraThread.post(runnable);
    }
    /**
     * Finds the largest size that fits inside w by h after turning each candidate: for video
     * recording, landscape sizes become portrait; otherwise portrait sizes become landscape.
     * Example: recording with w=720, h=1280 and sizes 1280x720 and 1920x1080 gives 720x1280 (fits)
     * and 1080x1920 (skipped), so 720x1280 is returned. Returns null for a null or empty list or
     * when nothing fits.
     */
    public Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, boolean isVideoRecording ){

        Size optimalSize = null;

        if (sizes != null && !sizes.isEmpty()) {

            // Largest fitting dimensions found so far
            int prevWidth = Integer.MIN_VALUE;
            int prevHeight = Integer.MIN_VALUE;

            for (Camera.Size size : sizes) {

                boolean bPortrait = size.height > size.width;
                // Dimensions for valid size
                int s_width;
                int s_height;

                s_width = size.width;
                s_height = size.height;

                if ( isVideoRecording == true ) {

                    if ( bPortrait == false ) {
                        s_width = size.height;
                        s_height = size.width;
                    }
                } else {

                    if ( bPortrait == true ) {
                        s_width = size.height;
                        s_height = size.width;
                    }
                }

                // Skip sizes larger than requested
                if (s_width > w || s_height > h) {
                    continue;
                }

                // Calculate width and height of new preview
                if (s_width > prevWidth && s_height > prevHeight) {

                    prevWidth = s_width;
                    prevHeight = s_height;
                }
            }

            // If we were unable to find a valid size then something has gone seriously wrong
            if (prevHeight == Integer.MIN_VALUE || prevWidth == Integer.MIN_VALUE) {
                optimalSize = null;
            } else {
                optimalSize = new Size(prevWidth, prevHeight);
            }
        }

        return optimalSize;
    }

    /**
     * Zeroes the frame counter, raises stopRenderAllFrames and records the preview as stopped. The
     * camera itself is not touched here.
     */
    public void resetCallData() {

        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: resetCallData");

        localVideoFrameCount = 0L;

        android.util.Log.i(TAG, "R E L E A S I N G   resetCallData");
        stopRenderAllFrames.set(true);
        is_preview_stopped = true;
    }

    /**
     * Zeroes the timestamp so stamps restart with the new preview, then starts the preview. On the
     * UI thread it asks the local video tile, if the screen, the tile manager and the tile all
     * exist, to fit its aspect ratio. Any exception, including one from a null camera, is logged,
     * and is_preview_stopped keeps its old value.
     */
    protected void startPreviewProtected() {

        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: startPreviewProtected");

        try {

            videoTimeStamp = 0;
            mCamera.startPreview();

            is_preview_stopped = false;

            final Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    if ( OncamGoLive2.getInstance() != null ){

                        if ( OncamGoLive2.getInstance().getVideoTileManager() != null ) {

                            if ( OncamGoLive2.getInstance().getVideoTileManager().getLocalVideoTile() != null ) {

                                OncamGoLive2.getInstance().getVideoTileManager().getLocalVideoTile().adjustAspectRatio();
                            }
                        }
                    }
                }
            };
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(runnable);

        } catch (Exception e) {
            android.util.Log.i(TAG, "Exception in startPreview");
            e.printStackTrace();
        }
    }
    /**
     * Posts the preview start to cameraThread, behind tasks already queued there. If the camera
     * was released in the meantime, the task only logs.
     */
    public void startCapture() {

        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: startCapture");
        cameraThread.post(new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {
                Log.TRACE(TAG, "startCapture");
                if (mCamera == null) {
                    android.util.Log.i(TAG, "tried to start capture with null camera");
                    return null;
                }
                startPreviewProtected();

                return null;
            }
        });
    }

      /**
       * Sets the rotation of the on-screen preview only: 0 degrees for a landscape activity, 90
       * for portrait. The frame bytes passed to the callback are not rotated.
       */
      protected void setOrientation(boolean isLandscape) {
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: setOrientation: isLandscape: "+isLandscape);
        if (mCamera == null) {
            Log.DEBUG(TAG, "tried to set camera orientation with null camera");
            return;
        }
        Log.DEBUG(TAG, "setting display orientation for " + (isLandscape ? "landscape" : "portrait") + " Activity");
        mCamera.setDisplayOrientation(isLandscape ? 0 : 90);
    }

    /**
     * Makes two passes over the camera indices: first only cameras of the requested facing, then,
     * if none opened, any camera in index order. The first camera that opens wins; one that throws
     * on open, for example because another client holds it, is skipped. Returns null when nothing
     * opens, including on a device with no cameras.
     */
    private CameraTuple openCamera(int facingOfCamera) throws RuntimeException {

        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: openCamera: facingOfCamera: "+facingOfCamera);

        // Clears the flag that resetCallData sets.
        stopRenderAllFrames.set(false);

        CameraTuple tuple = null;
        int numberOfCameras = Camera.getNumberOfCameras();
        // One CameraInfo object is reused for every query and stored in the tuple, so it holds the
        // info of the last index queried. Both loops stop right after a successful open, which
        // leaves it describing the opened camera.
        Camera.CameraInfo orientation = new Camera.CameraInfo();

        android.util.Log.i(TAG, "Device has " + numberOfCameras + " camera(s).");

        for (int i = 0; i < numberOfCameras; i++) {

            Camera.getCameraInfo(i, orientation);

            if (orientation.facing == facingOfCamera) {

                try {
                    tuple = new CameraTuple();

                    android.util.Log.i(TAG, "Trying to open camera with facing specified...");
                    tuple.cam = Camera.open(i);
                    tuple.idx = i;
                    tuple.info = orientation;

                } catch (RuntimeException e) {
                    android.util.Log.i(TAG, e.getMessage());
                    e.printStackTrace();
                    tuple = null;
                }

                if (tuple != null && tuple.cam != null) {
                    android.util.Log.i(TAG, "Success opening camera with facing specified.");
                    break;
                }
            }
        }

        if (tuple == null || tuple.cam == null) {
            android.util.Log.i(TAG, "No camera with facing specified was found. Trying to open any available camera...");

            for (int i = 0; i < numberOfCameras; i++) {
                try {
                    Camera.getCameraInfo(i, orientation);

                    tuple = new CameraTuple();
                    tuple.cam = Camera.open(i);
                    tuple.idx = i;
                    tuple.info = orientation;

                } catch (RuntimeException e) {
                    e.printStackTrace();
                    android.util.Log.i(TAG, e.getMessage());
                    tuple = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    android.util.Log.i(TAG, e.getMessage());
                    tuple = null;
                }

                if (tuple != null && tuple.cam != null) {
                    android.util.Log.i(TAG, "Success opening available camera.");
                    break;
                }
            }

            if (tuple == null || tuple.cam == null) {
                android.util.Log.i(TAG, "Could not open any camera.");
            }
        }

        return tuple;
    }

    /**
     * Picks the supported rate nearest to CAM_FPS_DEFAULT (the fps argument is not read) and
     * applies it only when it differs from currentFPS. Example: supported rates 10, 24 and 30 give
     * 24, and a repeat call with the same camera finds 24 equal to currentFPS and writes nothing.
     */
    protected void setPreviewFPS(int fps, boolean refreshOnFPSChange) throws RuntimeException {
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: setPreviewFPS");

        if (mCamera == null) {
            Log.DEBUG(TAG, "tried to set preview fps with null camera");
            return;
        }
        Log.TRACE(TAG, "setPreviewFPS(" + CAM_FPS_DEFAULT + ")");

        boolean fpsSet;

        Camera.Parameters params = mCamera.getParameters();
        List<Integer> fpsArray = params.getSupportedPreviewFrameRates();

        Log.DEBUG(TAG, "Camera supports " + fpsArray.size() + " different fps:");

        for (int i = 0; i < fpsArray.size(); i++) {
            Log.DEBUG(TAG, "Supported fps #" + i + ": " + fpsArray.get(i));
        }

        int expectedPreviewFPS = CAM_FPS_DEFAULT;
        int nearestValue = findNearestNumber(expectedPreviewFPS, fpsArray);

        Log.DEBUG(TAG, "Nearest preview value to defined FPS value is: " + nearestValue);

        if (nearestValue != currentFPS) {

            Log.DEBUG(TAG, "Setting new camera capture fps. New fps is " + nearestValue + ". Previous fps was " + currentFPS);

            fpsSet = true;

            params.setPreviewFrameRate(nearestValue);

            if (refreshOnFPSChange) {
                mCamera.stopPreview();
            }

            try {
                // If setParameters is rejected, currentFPS is left unchanged, so the next call
                // tries the same value again.
                mCamera.setParameters(params);
            } catch (RuntimeException e) {
                Log.ERROR(TAG, "Error setting new camera capture fps to " + nearestValue + ". Error msg: " + e.getMessage());
                fpsSet = false;
            }

            // Re-registered after every parameter change. With refreshOnFPSChange the preview is
            // stopped before the change and restarted after it.
            mCamera.setPreviewCallbackWithBuffer(this);

            if (refreshOnFPSChange) {
                startPreviewProtected();
            }

            if (fpsSet) {
                currentFPS = nearestValue;
                Log.DEBUG(TAG, "New camera capture fps set to " + nearestValue + " successfully.");
            } else {
                Log.DEBUG(TAG, "Couldn't set new camera capture fps. Using previous or default fps value now.");
            }

        } else {
            Log.DEBUG(TAG, "No need to set new camera capture fps because new fps value (" + nearestValue + ") is equal to previous (" + currentFPS + ").");
        }
    }

    /**
     * Returns the smallest value at or above expected, or the largest value when all are below it,
     * and -1 for an empty list. Example: expected 15 with 30, 10, 24 sorts to 10, 24, 30 and
     * returns 24; with 7 and 10 it returns 10. The sort works on an array copy, so the list keeps
     * its order.
     */
    protected static int findNearestNumber(int expected, List<Integer> myList) {

        int nearestValue = -1;

        Integer[] theArray = myList.toArray(new Integer[myList.size()]);

        Arrays.sort(theArray);  // numerical order, not alphabetical

        for (int i = 0; i < myList.size(); i++) {

            if (theArray[i] >= expected) {
                nearestValue = theArray[i];
                break;
            } else {
                nearestValue = theArray[i]; // nearest by default
            }
        }
        return nearestValue;
    }

    /**
     * Only clears the static instance; the camera is not released here.
     */
    public void release(){
        oncamCameraManager = null;
    }

    /**
     * Immutable width and height pair returned by getOptimalPreviewSize.
     */
    public class Size {

        private int width;
        private int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * One frame in the output queue; a buffer of length one is the stop marker. pts is passed to
     * sendVideoFrame as it is, and postPreviewFrame sets timestamp.
     */
    class captured_video_buffer {
        byte[] buffer = null;
        long timestamp = 0;
        long pts = 0;
    }

    /**
     * The final fields let onPreviewFrame read width and height from one object, which
     * setPreviewSize swaps in whole.
     */
    protected class ThreadSafeDimensions {
        public final int width;
        public final int height;

        ThreadSafeDimensions(int w, int h) {
            this.width = w;
            this.height = h;
        }
    }

    /**
     * Result of openCamera: the opened camera, its index and its info.
     */
    public class CameraTuple {

        Camera cam = null;
        int idx = 0;
        Camera.CameraInfo info = null;
    }

    /**
     * Looks for a size whose width-to-height ratio is within 0.10 of the requested height/width,
     * taking the one with the nearest height. If no size matches the ratio, it takes the nearest
     * height among all sizes. Example: a request of 720 by 1280 gives about 1.78, so 1280x720
     * (1.78) passes and 640x480 (1.33) is skipped. Returns null for a null list.
     */
    private Camera.Size optimalPreviewSize(List<Camera.Size> cameraSizeList, int width, int height) {

        final double CONTRAST_ASPECT_RATIO = 0.10;
        double ratio = (double) height / width;
        double minDiff = Double.MAX_VALUE;

        Camera.Size optimalSize = null;

        if (cameraSizeList == null) {
            return null;
        }

        for (Camera.Size size : cameraSizeList) {
            if (Math.abs(((double) size.width / size.height) - ratio) > CONTRAST_ASPECT_RATIO) {
                continue;
            }

            if (Math.abs(size.height - height) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }

        if (optimalSize == null) {

            minDiff = Double.MAX_VALUE;

            for (Camera.Size size : cameraSizeList) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Helper functions.
     */

    protected void setPreviewSize(int w, int h, boolean refreshOnSizeChange) throws RuntimeException {
        // Picks and applies the capture size; w and h appear only in the log. The result is
        // 640x480 when supported, else the largest 16:9 candidate, else CAM_RES_W by CAM_RES_H
        // when supported, else the narrowest supported size. While publishing, it also allocates
        // the callback buffers and the shared buffer for that size.
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: setPreviewSize");

        if (mCamera != null) {

            android.util.Log.i(TAG, "Setting Camera preview size to " + w + "x" + h);

            Camera.Parameters parameters = null;
            try {

                parameters = mCamera.getParameters();

            } catch (Exception ioe) {
                ioe.printStackTrace();
            } finally {
                // If the parameters cannot be read, a camera release is posted to cameraThread.
                if (parameters == null) {
                    stopCamera();
                }
            }

            List<Camera.Size> smallSupportedSizes = parameters.getSupportedPreviewSizes();
            android.util.Log.i(TAG, "Camera supports " + smallSupportedSizes.size() + " different preview sizes:");

            int smallestWidth = smallSupportedSizes.get(0).width;
            int smallestIndex = 0;
            boolean videoSizeSupported = false;
            // assigned once in each branch below, read by the tile size runnable
            int w1;
            int h1;
            Camera.Size s0 = null;

            for (int i = 0; i < smallSupportedSizes.size(); i++) {

                int w0 = smallSupportedSizes.get(i).width;
                int h0 = smallSupportedSizes.get(i).height;
                android.util.Log.i(TAG, "Supported preview size #" + i + ": " + w0 + "x" + h0);
                float r = (float) w0 / h0;

                // A size counts as 16:9 here when its float ratio leaves no remainder modulo
                // 1.7777778f. Of those, the one with the largest area becomes s0: if 1280x720 and
                // 1920x1080 both pass, 1920x1080 wins with 2073600 pixels against 921600.
                if (r % 1.7777778f == 0) {

                    UiUtils.logLn("PG: BaseVideoCapture: setPreviewSize: 16:9 (available): w0=" + w0 + ": h0=" + h0);
                    Camera.Size s = smallSupportedSizes.get(i);

                    if ((s0 == null) || (s0.width * s0.height < s.width * s.height)) {
                        s0 = s;
                    }
                }
            }

            if (s0 != null) {

                w1 = s0.width;
                h1 = s0.height;

                // The local tile is told the 16:9 size here, and the block further down posts the
                // final capture size afterwards. When 640x480 is supported, that is the later
                // update the tile gets.
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {

                    @Override
                    public void run() {

                        if ( OncamGoLive2.getInstance() != null ){

                            if ( OncamGoLive2.getInstance().getVideoTileManager() != null ) {

                                if ( OncamGoLive2.getInstance().getVideoTileManager().getLocalVideoTile() != null ) {
                                    OncamGoLive2.getInstance().getVideoTileManager().getLocalVideoTile().setVideoSize(w1, h1);
                                }
                            }
                        }
                    }
                });

                videoSizeSupported = true;
                UiUtils.logLn("PG: NEW_SCHEME: BaseVideoCapture: setPreviewSize: 16:9 (best): w0=" + w1 + ": h0=" + h1);

            } else {

                // With no 16:9 candidate, the fixed CAM_RES pair is checked for an exact match
                // while the narrowest width is tracked as the last fallback; on a tie the earlier
                // index is kept.
                w1 = CAM_RES_W;
                h1 = CAM_RES_H;
                UiUtils.logLn("PG: BaseVideoCapture: setPreviewSize: 16:9 not found: w0=" + w1 + ": h0=" + h1);
                smallestWidth = smallSupportedSizes.get(0).width;
                smallestIndex = 0;
                videoSizeSupported = false;

                for (int i = 0; i < smallSupportedSizes.size(); i++) {

                    int w0 = smallSupportedSizes.get(i).width;
                    int h0 = smallSupportedSizes.get(i).height;
                    android.util.Log.i(TAG, "Supported preview size #" + i + ": " + w0 + "x" + h0);

                    if (w0 < smallestWidth) {
                        smallestWidth = w0;
                        smallestIndex = i;
                    }

                    if (w0 == w1 && h0 == h1) {
                        videoSizeSupported = true;
                    }
                }
            }

            // This branch only logs; the fallback size is chosen below.
            if (!videoSizeSupported) {
                android.util.Log.i(TAG, "Camera does not support the specified size (" + w1 + "x" + h1 + ")");
                int smallestW = smallSupportedSizes.get(smallestIndex).width;
                int smallestH = smallSupportedSizes.get(smallestIndex).height;
                android.util.Log.i(TAG, "Setting Camera preview size to " + smallestW + "x" + smallestH);
            }

            // 640x480 stays the capture size; only a camera without it gets the chosen size.
            boolean vgaSupported = false;
            for (Camera.Size s : smallSupportedSizes) {
                if (s.width == 640 && s.height == 480) vgaSupported = true;
            }
            final int capW = vgaSupported ? 640 : videoSizeSupported ? w1 : smallSupportedSizes.get(smallestIndex).width;
            final int capH = vgaSupported ? 480 : videoSizeSupported ? h1 : smallSupportedSizes.get(smallestIndex).height;

            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {

                @Override
                public void run() {

                    if ( OncamGoLive2.getInstance() != null ){

                        if ( OncamGoLive2.getInstance().getVideoTileManager() != null ) {

                            if ( OncamGoLive2.getInstance().getVideoTileManager().getLocalVideoTile() != null ) {

                                OncamGoLive2.getInstance().getVideoTileManager().getLocalVideoTile().setVideoSize(capW, capH);
                            }
                        }
                    }
                }
            });

            // the capture size is 640x480, or the chosen supported size when the camera lacks it
            UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: setPreviewSize: w: "+capW+": h: "+capH);
            parameters.setPreviewSize(capW, capH);

            // The preview is stopped whenever a refresh is asked for, but the matching restart
            // below happens only while publishing.
            if (refreshOnSizeChange) {
                mCamera.stopPreview();
            }

            mCamera.setParameters(parameters);
            dimensions = new ThreadSafeDimensions(capW, capH); // onPreviewFrame uses w and h so make this class atomic

            if (isPublishing) {

                // NV21 holds 12 bits per pixel, so a frame takes width*height*3/2 bytes; 640x480
                // needs 460800.
                int required_size = capW * capH * 3 / 2;

                android.util.Log.i(TAG, "frame_buffer_size = " + frame_buffer_size + ". required_size = " + required_size);

                android.util.Log.i(TAG, "Adding callback buffers.");

                frame_buffer_size = required_size;

                final int FRAME_BUFFERS = CAM_MAX_BUFFERS;

                // Each pass allocates new arrays at the current size and queues them with the
                // camera, replacing the references kept in frame_buffer.
                for (int i = 0; i < FRAME_BUFFERS; i++) {
                    frame_buffer[i] = new byte[frame_buffer_size];
                    mCamera.addCallbackBuffer(frame_buffer[i]);
                }

                mCamera.setPreviewCallbackWithBuffer(this);

                // The shared buffer is reallocated and re-registered only when the size differs
                // from the last one.
                initBuffer(required_size);

                // The preview restart sits inside the publishing branch, so it happens only while
                // publishing.
                if (refreshOnSizeChange) {
                    startPreviewProtected();
                }
            }

            android.util.Log.i(TAG, "camera capture WxH parameters updated to " + capW + "x" + capH);
        }
    }

    /**
     * Stops forwarding and the preview on cameraThread. The camera stays open with its texture
     * attached, so publishingStarted can restart the preview.
     */
    public void publishingStopped() {
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: publishingStopped");
        final AsyncNetworkThread.NetworkTask<Void> task = new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
                Log.TRACE(TAG, "publishingStopped");
                // Cleared before the null-camera check, so publishing is off even when there is no
                // camera.
                isPublishing = false;

                frame_buffer_size = 0;

                if (mCamera == null) {
                    Log.DEBUG(TAG, "tried to stop preview with null camera");
                    return null;
                }
                is_preview_stopped = true;
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                return null;
            }
        };
        cameraThread.post(task);
    }

    /**
     * A second call while publishing returns without doing anything. Otherwise it turns publishing
     * on and runs setPreviewSize again so the callback buffers and the shared buffer exist.
     * is_preview_stopped is the refresh flag, so the preview restarts only if it had been stopped.
     * Without a CallManager, isPublishing is still set but no buffers are queued.
     */
    public void publishingStarted() {
        UiUtils.logLn("PG: NEW_SCHEME: OncamCameraManager: publishingStarted");

        final AsyncNetworkThread.NetworkTask<Void> task = new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
                Log.TRACE(TAG, "publishingStarted");
                if (isPublishing) {
                    return null;
                }
                isPublishing = true;

                if ( CallManager.getInstance() != null ) {
                    setPreviewSize(CAM_RES_W, CAM_RES_H, is_preview_stopped);
                } else {
                    UiUtils.logLn("PG: BaseVideoCapture: drawLocalVideo: This should not happen");
                }

                return null;
            }

            @Override
            public void onException(Exception e) throws RuntimeException {
                e.printStackTrace();
            }
        };

        cameraThread.post(task);
    }

    /**
     * Starts the activity from the fragment on the UI thread, after a hop through cameraThread
     * that queues it behind earlier camera tasks. The fragment is held weakly and must still be
     * added when the UI task runs. The result comes back with request code 2017.
     */
    public void openQRScreen(final BaseFragment fragment, final Intent intent) {

        final WeakReference weakReference = new WeakReference(fragment);

        final AsyncNetworkThread.NetworkTask<Void> task = new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {

                final Runnable runnable = new Runnable() {

                    @Override
                    public void run() {

                        if ( weakReference.get() != null && ((BaseFragment)weakReference.get()).isAdded() ) {
                            ((BaseFragment)weakReference.get()).startActivityForResult(intent, 2017);
                        }
                    }
                };
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(runnable);

                return null;
            }

            @Override
            public void onException(Exception e) throws RuntimeException {
                e.printStackTrace();
            }
        };

        cameraThread.post(task);
    }
}
