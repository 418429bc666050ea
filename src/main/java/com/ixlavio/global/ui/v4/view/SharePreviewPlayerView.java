/*
 * A full-screen preview that owns one or two file players and a share popup, and turns the popup's
 * close or share action into at most one listener outcome. Static state ties instances together: a
 * weak set of every instance for releaseAll, and the single instance on screen, which
 * showDualPreview interrupts before it takes over. Each run of the preview gets a session number,
 * and upload callbacks check it so a result from an earlier run is dropped. end() is the common
 * teardown: it takes the listener away before anyone calls it, so a later close, share or
 * interrupt finds null and does nothing.
 */
package com.ixlavio.global.ui.v4.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixlavio.global.ui.v4.components.SharePopupView;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UploadManager;
import com.ixlavio.global.util.UploadRequest;
import com.ixlavio.global.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Plays a recorded media file (or two, side by side) over the screen with a share popup under it.
 * Sending shares it: a file without a URL is uploaded first, then the listener gets the URL(s),
 * the message duration in seconds and the size in MB. Cancel, a failed upload or another call
 * screen starting (resetShared) end the preview; the listener always hears how it ended.
 */
public class SharePreviewPlayerView extends FrameLayout implements SharePopupView.ShareActionListener {

    private static final String TAG = SharePreviewPlayerView.class.getSimpleName();

    public interface SharePreviewListener {
        /**
         * recipients is null when the user closed the popup, and is the chosen list when a share
         * ended with no URL at all. toDelete is null unless deleteWhenDone was set.
         */
        void onShareCancelled(int messageDuration, List<SharePopupView.ShareRecipient> recipients, File toDelete);

        /**
         * mediaSize is in MB, or -1 when the file is null or no longer exists.
         */
        void onMediaShared(int messageDuration, List<SharePopupView.ShareRecipient> recipients, File toDelete,
                String mediaUrl, float mediaSize);

        void onDualMediaShared(int messageDuration, List<SharePopupView.ShareRecipient> recipients,
                File file1, String mediaUrl1, float mediaSize1, File file2, String mediaUrl2, float mediaSize2);

        /** The preview closed (after a share or a cancel). */
        void onClosed();

        /** The preview was ended from outside before the user decided. */
        void onInterrupted();
    }

    /**
     * Every view constructed, held weakly so the set does not keep a view alive. The constructor
     * and releaseAll both lock the set itself.
     */
    private static final Set<SharePreviewPlayerView> INSTANCES =
            Collections.newSetFromMap(new WeakHashMap<SharePreviewPlayerView, Boolean>());
    /**
     * The preview now on screen. showDualPreview interrupts any other holder, so at most one view
     * holds it. It is not guarded by a lock.
     */
    private static SharePreviewPlayerView showing;

    /**
     * Upload results are posted here so that done() always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout players;
    private final SharePopupView popup;
    private OncamVideoFilePlayer player1, player2;
    private SharePreviewListener listener;
    private File file1, file2;
    private String url1, url2;
    private boolean deleteWhenDone;
    /**
     * Set while a share upload runs so that further taps cannot start a second upload. It is
     * cleared by end() and by showDualPreview.
     */
    private boolean busy;
    /**
     * Incremented by each showDualPreview. For example, a share starts in session 3, then a new
     * preview makes it 4, so the late URL for 3 is ignored.
     */
    private int session;

    public SharePreviewPlayerView(Context context) {
        this(context, null);
    }

    public SharePreviewPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        players = new LinearLayout(context);
        players.setOrientation(LinearLayout.HORIZONTAL);
        addView(players, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        popup = new SharePopupView(context);
        // Added after the players row, so it is drawn over the bottom of the video.
        addView(popup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        setVisibility(View.GONE);
        synchronized (INSTANCES) {
            INSTANCES.add(this);
        }
    }

    /** deleteWhenDone: the caller gets the file back as toDelete once the preview ends. */
    public void showPreview(File file, String mediaUrl, boolean deleteWhenDone, SharePreviewListener listener) {
        showDualPreview(file, mediaUrl, null, null, deleteWhenDone, listener);
    }

    public void showDualPreview(File file1, String mediaUrl1, File file2, String mediaUrl2, boolean deleteWhenDone,
            SharePreviewListener listener) {
        // The other view's listener hears onInterrupted before this view claims the shared slot.
        if (showing != null && showing != this) showing.interrupt();
        // Makes any upload still running for this view's previous run stale.
        session++;
        closePlayers();
        this.file1 = file1;
        this.file2 = file2;
        this.url1 = mediaUrl1;
        this.url2 = mediaUrl2;
        this.deleteWhenDone = deleteWhenDone;
        this.listener = listener;
        busy = false;
        // Each player gets weight 1 with zero width, so one file fills the row and two files get
        // half each.
        player1 = addPlayer(file1);
        if (file2 != null) player2 = addPlayer(file2);
        popup.initialize();
        popup.bindListeners();
        popup.resetSelection();
        // Routes the popup's close and share actions to onShareAction.
        popup.shareActionListener = this;
        popup.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        showing = this;
    }

    public boolean isShowing() {
        // Both checks are needed: end() clears the slot and hides the view, but resetShared clears
        // only the slot.
        return showing == this && getVisibility() == View.VISIBLE;
    }

    @Override
    public void onShareAction(int action, final List<SharePopupView.ShareRecipient> recipients) {
        // This ignores taps while an upload runs and after the preview has already ended.
        if (busy || listener == null) return;
        if (action == SharePopupView.ACTION_CLOSE) {
            // end() runs first, so the listener sees the preview already hidden. A close passes
            // null recipients.
            SharePreviewListener l = end();
            l.onShareCancelled(duration(), null, toDelete(file1));
            l.onClosed();
            return;
        }
        if (action != SharePopupView.ACTION_SHARE) return;
        busy = true;
        // The session is captured now, so each callback can tell whether the preview was replaced
        // meanwhile.
        final int id = session;
        upload(file1, url1, new Uploaded() {
            @Override
            public void done(final String first) {
                if (id != session) return;
                // A failed first upload skips the second one and ends as a cancel, because both
                // URLs are null.
                if (file2 == null || first == null) {
                    finishShare(recipients, first, null);
                    return;
                }
                upload(file2, url2, new Uploaded() {
                    @Override
                    public void done(String second) {
                        if (id != session) return;
                        finishShare(recipients, first, second);
                    }
                });
            }
        });
    }

    /**
     * Picks the outcome from the URLs. Both null gives onShareCancelled with the recipients. No
     * second file gives onMediaShared. Otherwise onDualMediaShared is called even when the second
     * URL is null. The files and the duration are read before end() closes the players.
     */
    private void finishShare(List<SharePopupView.ShareRecipient> recipients, String first, String second) {
        if (listener == null) return;
        File f1 = file1, f2 = file2;
        int duration = duration();
        SharePreviewListener l = end();
        if (first == null && second == null) {
            l.onShareCancelled(duration, recipients, toDelete(f1));
        } else if (f2 == null) {
            l.onMediaShared(duration, recipients, toDelete(f1), first, sizeMb(f1));
        } else {
            l.onDualMediaShared(duration, recipients, toDelete(f1), first, sizeMb(f1), toDelete(f2), second, sizeMb(f2));
        }
        l.onClosed();
    }

    /** Ends this preview from outside; the listener hears onInterrupted. */
    public void interrupt() {
        // A preview that already ended has no listener, so a repeat call is a no-op.
        if (listener == null) return;
        end().onInterrupted();
    }

    /** Stops and frees the players and hides the preview without telling the listener. */
    public void release() {
        // The listener is dropped first, so no later callback reaches the caller.
        listener = null;
        closePlayers();
        setVisibility(View.GONE);
        if (showing == this) showing = null;
    }

    /** A new call screen starts: a preview still open is interrupted. */
    public static void resetShared() {
        SharePreviewPlayerView s = showing;
        // The slot is cleared before interrupt(), so it is empty even if this view has no listener
        // and interrupt() returns early.
        showing = null;
        if (s != null) s.interrupt();
    }

    /** Frees every preview's players. */
    public static void releaseAll() {
        SharePreviewPlayerView[] all;
        synchronized (INSTANCES) {
            // The set is copied under the lock and release() runs outside it.
            all = INSTANCES.toArray(new SharePreviewPlayerView[0]);
        }
        for (SharePreviewPlayerView v : all) v.release();
    }

    private interface Uploaded {
        void done(String url);
    }

    /** Hands back url, or uploads file and hands back its URL (null on failure), on the main thread. */
    private void upload(File file, String url, final Uploaded then) {
        // An existing URL is passed back unchanged. A null or missing file reports null at once,
        // on the calling thread.
        if (url != null || file == null || !file.exists()) {
            then.done(url);
            return;
        }
        UploadRequest request = UploadRequest.create(file, new UploadRequest.UploadCallback() {
            @Override
            public void onUploadEvent(String fileName, final int status, final Object result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        then.done(status == UploadRequest.STATUS_SUCCESS && result != null ? "http://" + result : null);
                    }
                });
            }
        });
        try {
            // If enqueue throws, null is reported synchronously, so the share ends as a cancel.
            UploadManager.getInstance().enqueue(request);
        } catch (Exception e) {
            Log.ERROR(TAG, "upload of " + file + " not started: " + e);
            then.done(null);
        }
    }

    /**
     * The listener is captured and nulled first. Every caller checks that it is non-null before
     * calling here.
     */
    private SharePreviewListener end() {
        SharePreviewListener l = listener;
        listener = null;
        busy = false;
        closePlayers();
        popup.dismiss();
        setVisibility(View.GONE);
        if (showing == this) showing = null;
        return l;
    }

    private OncamVideoFilePlayer addPlayer(File file) {
        OncamVideoFilePlayer p = new OncamVideoFilePlayer(getContext(), file.getAbsolutePath(), false);
        players.addView(p.getPlayerView(), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return p;
    }

    private void closePlayers() {
        // Each player is stopped, then released. Afterwards both fields are nulled and the row is
        // emptied for the next show.
        for (OncamVideoFilePlayer p : new OncamVideoFilePlayer[]{player1, player2}) {
            if (p != null) {
                p.stopPlayer();
                p.releasePlayer();
            }
        }
        player1 = null;
        player2 = null;
        players.removeAllViews();
    }

    /** Whole seconds of the longer file, at least 1. */
    private int duration() {
        // For example, files of 4.2 s and 3.9 s give 4.2, which rounds up to 5. With no files, or
        // zero durations, the result is 1.
        float d = Math.max(file1 == null ? 0 : OncamVideoFilePlayer.getPlaybackDuration(file1.getAbsolutePath()),
                file2 == null ? 0 : OncamVideoFilePlayer.getPlaybackDuration(file2.getAbsolutePath()));
        return Math.max(1, (int) Math.ceil(d));
    }

    private File toDelete(File f) {
        return deleteWhenDone ? f : null;
    }

    private static float sizeMb(File f) {
        // For example, 5,242,880 bytes give 5.0.
        return f == null || !f.exists() ? -1 : f.length() / (1024f * 1024f);
    }
}
