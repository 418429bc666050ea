/*
 * A SurfaceView drives a native file decoder from one HandlerThread: attaching to a window starts
 * the thread and posts openTask, which opens the native handle, sets the clock and posts the tick
 * loop that renders the frame due at each step. The position is never stored while it runs;
 * position() derives it from clockBase plus the time since clockStart, and pause, resume, seek and
 * the drag calls only move those values under the object's lock. The native handle is used only on
 * the worker thread, while listener callbacks are posted to the main thread and read the listener
 * when delivered, so after releasePlayer nothing more is heard.
 */
package com.ixlavio.global.video.player;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixlavio.global.util.Log;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Plays a recorded video file into its own surface. Decoding and drawing are native (liboncam);
 * this side owns the playback clock on a worker thread: it opens the file when the view is
 * attached, starts playing, asks the decoder for the frame due at each tick, reports progress in
 * milliseconds and stops at the end of the file. Seeking shows preview frames through the
 * listener. Listener calls come on the main thread.
 */
public class OncamVideoFilePlayer extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = OncamVideoFilePlayer.class.getSimpleName();
    /**
     * Tick period. Because the position comes from the clock, a late tick renders a later position
     * instead of falling behind.
     */
    private static final long FRAME_INTERVAL_MS = 40;
    /**
     * onProgress is sent at most this often while running: ticks at t, t+40, t+80, t+120 report at
     * t and t+120, so about every third tick.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;

    /** How the file was recorded; picks the decoder's layout (one stream, two side by side, iOS camera). */
    public enum OncamPlayerMode {
        /**
         * nativeOpen receives mode.ordinal(), so reordering these constants changes the layout the
         * decoder picks.
         */
        CameraRecording, OneOnOneRecording, IOSCameraRecording
    }

    public interface OncamVideoFilePlayerListener {
        void onPlayerInitialized(OncamVideoFilePlayer player);

        void onPlayerStarted(OncamVideoFilePlayer player);

        /** Playback reached the end of the file. */
        void onPlayerStopped(OncamVideoFilePlayer player);

        void onPlayerFatalError(OncamVideoFilePlayer player, Exception exception);

        /**
         * Sent once after opening, with the frame at position 0, between onPlayerInitialized and
         * onPlayerStarted, when the decoder returns one.
         */
        void onInitialSeekVideoFrame(OncamTnumbnailImage image);

        /**
         * Preview for the latest seek() target; a target replaced before decoding starts gets no
         * frame.
         */
        void onSeekVideoFrame(OncamTnumbnailImage image);

        /** Milliseconds into the file. */
        void onProgress(long progress);
    }

    private final String filePath;
    private final boolean standalone;
    private final OncamPlayerMode mode;
    /**
     * Passed to nativeOpen, so it only takes effect when set before the view is attached.
     */
    private boolean recorderTypeIOS;
    private OncamVideoFilePlayerListener listener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread workerThread;
    /**
     * Null until attached and again after releasePlayer; methods that find it null only update
     * fields.
     */
    private Handler worker;
    /**
     * Native decoder handle, 0 when none is open.
     */
    private long handle;
    /**
     * Kept even before the decoder opens, so openTask can attach it.
     */
    private Surface surface;
    private OrientationEventListener orientationListener;
    /**
     * Snapped device rotation in degrees (0, 90, 180 or 270), written by the orientation callback
     * and read by tick.
     */
    private volatile int rotation;

    // playback clock (guarded by this)
    private long durationMillis;
    /**
     * Position in ms when clockStart was taken; while paused it is the position itself.
     */
    private long clockBase;
    private long clockStart;
    private boolean playing;
    private boolean paused;
    private boolean seeking;
    private boolean resumeAfterSeek;
    /**
     * Set by stopPlayer; afterwards an attach or a pending openTask does not start playback.
     */
    private boolean stopped;
    private boolean released;
    /**
     * Uptime of the last progress report; used only on the worker thread.
     */
    private long lastProgressAt;

    /** standalone: the player is the whole screen and a tap toggles pause/resume. */
    public OncamVideoFilePlayer(Context context, String filePath, boolean standalone) {
        this(context, filePath, standalone, OncamPlayerMode.CameraRecording);
    }

    public OncamVideoFilePlayer(Context context, String filePath, boolean standalone, OncamPlayerMode mode) {
        super(context);
        this.filePath = filePath;
        this.standalone = standalone;
        this.mode = mode;
        getHolder().addCallback(this);
    }

    public void setOncamVideoFilePlayerListener(OncamVideoFilePlayerListener listener) {
        this.listener = listener;
    }

    public void setRecorderTypeIOS(boolean ios) {
        recorderTypeIOS = ios;
    }

    /** When enabled, the picture follows the device's rotation. */
    public void enableUserOrientation(boolean enable) {
        if (!enable) {
            if (orientationListener != null) orientationListener.disable();
            orientationListener = null;
            rotation = 0;
            return;
        }
        if (orientationListener != null) return;
        orientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Rounds to the nearest quarter turn: 44 gives 89/90 = 0, so 0; 46 gives 91/90 =
                // 1, so 90; 350 gives 395/90 = 4, and 4 % 4 = 0.
                if (degrees != ORIENTATION_UNKNOWN) rotation = ((degrees + 45) / 90 % 4) * 90;
            }
        };
        // Enabled now only when already attached; otherwise onAttachedToWindow enables it.
        if (isAttachedToWindow() && orientationListener.canDetectOrientation()) orientationListener.enable();
    }

    public View getPlayerView() {
        return this;
    }

    public synchronized boolean isPaused() {
        // Also true before opening and after the end or stopPlayer, so a standalone tap then calls
        // resume(), which returns without effect.
        return paused || !playing;
    }

    public synchronized void pause() {
        if (!playing || paused) return;
        // Taken before setting paused, because position() stops adding elapsed time once paused is
        // true.
        clockBase = position();
        paused = true;
    }

    public synchronized void resume() {
        if (!playing || !paused || seeking) return;
        // Restarting clockStart counts elapsed time from now, so the paused span is not added;
        // refused while seeking so a tap during a drag can't restart the clock.
        clockStart = SystemClock.uptimeMillis();
        paused = false;
    }

    /** Holds the clock while the user drags; seek() then only shows preview frames. */
    public synchronized void beginSeek() {
        seeking = true;
        // Recorded before pause() changes the state it reads.
        resumeAfterSeek = playing && !paused;
        pause();
    }

    /** Shows the frame at millis; after endSeek playback continues from there. */
    public void seek(int millis) {
        // Clamps to [0, duration]: with duration 5000, 7000 gives 5000 and -20 gives 0; while the
        // duration is unknown only negatives change.
        final long target = Math.max(0, Math.min(millis, durationMillis > 0 ? durationMillis : millis));
        synchronized (this) {
            // Moves the clock even without beginSeek, so a seek while playing jumps playback there
            // on the next tick.
            clockBase = target;
            clockStart = SystemClock.uptimeMillis();
        }
        if (worker == null) return;
        // A preview still waiting is dropped so only the latest target is decoded.
        worker.removeCallbacks(seekFrameTask);
        seekTarget = target;
        worker.post(seekFrameTask);
    }

    public synchronized void endSeek() {
        seeking = false;
        if (resumeAfterSeek) resume();
        resumeAfterSeek = false;
    }

    /** Drops the decoder's incremental seek position, so the next seek starts from the nearest key frame. */
    public void resetCurrentSeek() {
        if (worker == null) return;
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (handle != 0) nativeResetSeek(handle);
            }
        });
    }

    /** Stops the clock without reporting onPlayerStopped. */
    public synchronized void stopPlayer() {
        // Clearing playing makes any queued tick return at once; removing it only spares the
        // wakeup.
        playing = false;
        paused = false;
        stopped = true;
        if (worker != null) worker.removeCallbacks(tick);
    }

    /** Frees the decoder and the worker thread; the player can't be used afterwards. */
    public void releasePlayer() {
        stopPlayer();
        synchronized (this) {
            released = true;
        }
        // Cleared at once, so callbacks already posted to the main thread find null and are
        // dropped.
        listener = null;
        enableUserOrientation(false);
        if (worker != null) {
            // Queued ticks, previews and surface tasks are dropped before the close is queued, so
            // none of them runs after the handle is freed.
            worker.removeCallbacksAndMessages(null);
            worker.post(new Runnable() {
                @Override
                public void run() {
                    if (handle != 0) nativeClose(handle);
                    handle = 0;
                    workerThread.quit();
                }
            });
            // Later calls then touch only fields; the thread quits itself after closing the
            // decoder.
            worker = null;
        }
    }

    /** Length of the video file in seconds, or -1 when it can't be read. */
    public static float getPlaybackDuration(String path) {
        if (path == null || !new File(path).exists()) return -1;
        return nativeGetPlaybackDuration(path);
    }

    /** The file's first frame, or null. */
    public static OncamTnumbnailImage getThumbnailImage(String path) {
        if (path == null || !new File(path).exists()) return null;
        return nativeGetThumbnailImage(path);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (orientationListener != null && orientationListener.canDetectOrientation()) orientationListener.enable();
        synchronized (this) {
            // A released or stopped player never opens again, and a reattach with a live worker
            // keeps it.
            if (worker != null || released || stopped) return;
        }
        workerThread = new HandlerThread("video-file-player");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        worker.post(openTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (orientationListener != null) orientationListener.disable();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Embedded players leave touches to normal view handling; standalone ones consume every
        // touch and toggle on release.
        if (!standalone) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isPaused()) resume();
            else pause();
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Blocks the caller until the worker has detached the surface from the decoder, since the
        // surface is invalid once this callback returns.
        final Handler w = worker;
        if (w == null) {
            surface = null;
            return;
        }
        final CountDownLatch detached = new CountDownLatch(1);
        boolean posted = w.post(new Runnable() {
            @Override
            public void run() {
                surface = null;
                if (handle != 0) nativeSetSurface(handle, null);
                detached.countDown();
            }
        });
        // post returns false when the worker's looper has quit; waiting then would never end.
        if (!posted) return;
        try {
            detached.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Handing over on the worker orders the surface change with openTask and ticks; before the
     * worker exists the field alone carries it to openTask.
     */
    private void setSurface(final Surface s) {
        final Handler w = worker;
        if (w == null) {
            surface = s;
            return;
        }
        w.post(new Runnable() {
            @Override
            public void run() {
                surface = s;
                if (handle != 0) nativeSetSurface(handle, s);
            }
        });
    }

    private final Runnable openTask = new Runnable() {
        @Override
        public void run() {
            // The slow native open and first decode run before the lock is taken.
            handle = nativeOpen(filePath, mode.ordinal(), recorderTypeIOS);
            if (handle == 0) {
                fatal(new Exception("Cannot open video file " + filePath));
                return;
            }
            long duration = nativeGetDuration(handle);
            // Falls back to the static length in seconds, scaled to ms: 12.5 gives 12500; -1 gives
            // -1000, and the first tick then ends playback since position 0 is already past it.
            if (duration <= 0) duration = (long) (getPlaybackDuration(filePath) * 1000);
            if (surface != null) nativeSetSurface(handle, surface);
            final OncamTnumbnailImage first = nativeDecodeFrame(handle, 0);
            synchronized (OncamVideoFilePlayer.this) {
                // A stop or release during the open wins: the clock never starts, no tick is
                // posted and no callbacks are sent.
                if (released || stopped) return;
                durationMillis = duration;
                clockBase = 0;
                clockStart = SystemClock.uptimeMillis();
                playing = true;
                paused = false;
            }
            Log.DEBUG(TAG, "playing " + filePath + " (" + duration + " ms, " + mode + ")");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OncamVideoFilePlayerListener l = listener;
                    if (l == null) return;
                    l.onPlayerInitialized(OncamVideoFilePlayer.this);
                    if (first != null) l.onInitialSeekVideoFrame(first);
                    l.onPlayerStarted(OncamVideoFilePlayer.this);
                }
            });
            // The first tick is queued right after the start callbacks.
            Handler w = worker;
            if (w != null) w.post(tick);
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long pos;
            boolean running;
            synchronized (OncamVideoFilePlayer.this) {
                if (!playing || released) return;
                running = !paused;
                pos = position();
            }
            boolean more = true;
            // Frames are drawn only with a surface attached, but the clock still advances, so
            // playback keeps time without one.
            if (running && surface != null) more = nativeRenderFrame(handle, pos, rotation);
            // Ends when the clock passes the duration or the decoder reports the stream's end; the
            // final position is capped, e.g. 5030 with duration 5000 reports 5000.
            if (running && (pos >= durationMillis || !more)) {
                synchronized (OncamVideoFilePlayer.this) {
                    playing = false;
                }
                report(Math.min(pos, durationMillis), true);
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (running && now - lastProgressAt >= PROGRESS_INTERVAL_MS) {
                lastProgressAt = now;
                report(pos, false);
            }
            Handler w = worker;
            // Paused ticks keep the loop going at the same rate without drawing, so resume needs
            // no new post.
            if (w != null) w.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    /**
     * Volatile because seek() writes it on the caller's thread and seekFrameTask reads it on the
     * worker.
     */
    private volatile long seekTarget;

    private final Runnable seekFrameTask = new Runnable() {
        @Override
        public void run() {
            if (handle == 0) return;
            final OncamTnumbnailImage image = nativeDecodeFrame(handle, seekTarget);
            if (image == null) return;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OncamVideoFilePlayerListener l = listener;
                    if (l != null) l.onSeekVideoFrame(image);
                }
            });
        }
    };

    /** Must hold the lock. */
    private long position() {
        // Example: clockBase 3000, clockStart 10000, now 10750 gives 3750 while playing; paused it
        // gives 3000.
        if (!playing || paused) return clockBase;
        return clockBase + (SystemClock.uptimeMillis() - clockStart);
    }

    private void report(final long pos, final boolean end) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OncamVideoFilePlayerListener l = listener;
                if (l == null) return;
                l.onProgress(pos);
                // onProgress comes first, so the listener sees the final position before
                // onPlayerStopped.
                if (end) l.onPlayerStopped(OncamVideoFilePlayer.this);
            }
        });
    }

    private void fatal(final Exception e) {
        Log.ERROR(TAG, e.getMessage());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OncamVideoFilePlayerListener l = listener;
                if (l != null) l.onPlayerFatalError(OncamVideoFilePlayer.this, e);
            }
        });
    }

    // liboncam's file decoder
    private static native float nativeGetPlaybackDuration(String path);

    private static native OncamTnumbnailImage nativeGetThumbnailImage(String path);

    /**
     * Returns 0 when the file can't be opened, which openTask reports as a fatal error.
     */
    private native long nativeOpen(String path, int mode, boolean recorderTypeIOS);

    private native long nativeGetDuration(long handle);

    private native void nativeSetSurface(long handle, Surface surface);

    /** Draws the frame due at positionMillis; false at the end of the stream. */
    private native boolean nativeRenderFrame(long handle, long positionMillis, int rotation);

    /**
     * Null when no frame is available; openTask and seekFrameTask then have nothing to show.
     */
    private native OncamTnumbnailImage nativeDecodeFrame(long handle, long positionMillis);

    private native void nativeResetSeek(long handle);

    private native void nativeClose(long handle);
}
