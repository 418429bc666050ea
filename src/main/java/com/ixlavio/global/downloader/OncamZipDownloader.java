/*
 * Fetches one URL over HTTP into a file on a background thread, can then extract that file as a
 * zip into a folder, and reports each stage to a listener on the main thread. A DownloadRequest
 * holds the URL, the save path and the extraction options, and FileDownloader.create pairs it with
 * a listener. start runs the downloader on a new thread, where run posts a start event, calls
 * download and, if unzipping is on, unzip, then posts completion. Any exception instead deletes
 * the saved file and posts failure. cancel sets a volatile flag that the download loop checks
 * after each read.
 */
package com.ixlavio.global.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixlavio.global.util.UiUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads one file (a gift's zip) on its own thread and, when asked, unzips it into a folder.
 * The listener hears start, progress (percent), completion and failure on the main thread.
 */
public class OncamZipDownloader {

    /**
     * Buffer size in bytes for both the network copy and the zip extraction; one read of at most
     * this many bytes passes between two cancel checks.
     */
    private static final int BUFFER_SIZE = 10 * 1024;

    /** Download status callbacks; progress arrives through onProgress, which by default hands it to onDownloadProgress. */
    public static abstract class OnDownloadStatusListener {
        public abstract void onDownloadStarted();

        public abstract void onDownloadCompleted();

        public abstract void onDownloadFailed();

        /**
         * Called on the main thread for each new percent; overriding this replaces the forwarding
         * to onDownloadProgress.
         */
        public void onProgress(int progress) {
            onDownloadProgress(progress);
        }

        public void onDownloadProgress(int progress) {
        }
    }

    /** What to fetch, where to save it and whether/where to extract it. */
    public static class DownloadRequest {
        private final String url;
        private final String saveFilePath;
        private boolean unzipEnabled;
        /**
         * On by default, so an extracted zip is removed unless the caller turns this off.
         */
        private boolean deleteZipAfterExtraction = true;
        private String extractDirPath;

        public DownloadRequest(String url, String saveFilePath) {
            this.url = url;
            this.saveFilePath = saveFilePath;
        }

        public String getUrl() { return url; }
        public String getSaveFilePath() { return saveFilePath; }
        public boolean isUnzipEnabled() { return unzipEnabled; }
        public void setUnzipEnabled(boolean unzipEnabled) { this.unzipEnabled = unzipEnabled; }
        public boolean isDeleteZipAfterExtraction() { return deleteZipAfterExtraction; }
        public void setDeleteZipAfterExtraction(boolean delete) { this.deleteZipAfterExtraction = delete; }

        /** Defaults to the zip's folder. */
        public String getExtractDirPath() {
            // When saveFilePath has no folder part, getParent returns null.
            return extractDirPath != null ? extractDirPath : new File(saveFilePath).getParent();
        }

        public void setExtractDirPath(String extractDirPath) { this.extractDirPath = extractDirPath; }
    }

    /** Runs one DownloadRequest. */
    public static class FileDownloader implements Runnable {
        private final DownloadRequest request;
        private final OnDownloadStatusListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * volatile because cancel is called from another thread than run, which reads the flag in
         * the download loop.
         */
        private volatile boolean cancelled;

        private FileDownloader(DownloadRequest request, OnDownloadStatusListener listener) {
            this.request = request;
            this.listener = listener;
        }

        public static FileDownloader create(DownloadRequest request, OnDownloadStatusListener listener) {
            return new FileDownloader(request, listener);
        }

        public void start(Context context) {
            // Each call starts a new thread named zip-download that runs this same object.
            new Thread(this, "zip-download").start();
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Code 0 means started, so the listener hears it before any network work begins.
            post(0, 0);
            File zip = new File(request.getSaveFilePath());
            try {
                download(zip);
                if (request.isUnzipEnabled()) {
                    unzip(zip, new File(request.getExtractDirPath()));
                    // The zip is deleted only after a successful extraction; without unzipping,
                    // the downloaded file stays at saveFilePath.
                    if (request.isDeleteZipAfterExtraction()) zip.delete();
                }
                post(2, 100);
            } catch (Exception e) {
                UiUtils.logLn("PG: OncamZipDownloader: " + request.getUrl() + " failed: " + e);
                // Removes whatever was written, including a fully downloaded zip whose extraction
                // threw, so no partial file stays at saveFilePath.
                zip.delete();
                post(3, 0);
            }
        }

        private void download(File zip) throws IOException {
            // getParentFile is null for a bare file name, and then no folder is made.
            if (zip.getParentFile() != null) zip.getParentFile().mkdirs();
            HttpURLConnection con = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            try {
                int code = con.getResponseCode();
                // Any status outside 200 to 299 fails: for example 404 / 100 is 4, so this throws
                // and run reports failure.
                if (code / 100 != 2) throw new IOException("HTTP " + code);
                // getContentLength is -1 when the server sends no length; total then stays
                // non-positive and every percent is 0, so no progress is posted.
                long total = con.getContentLength();
                InputStream in = new BufferedInputStream(con.getInputStream());
                OutputStream out = new FileOutputStream(zip);
                try {
                    byte[] buf = new byte[BUFFER_SIZE];
                    long done = 0;
                    int n, lastPercent = 0;
                    while ((n = in.read(buf)) != -1) {
                        // Checked only after a read returns, so a cancel takes effect once the
                        // next chunk arrives; the IOException sends run to its failure path.
                        if (cancelled) throw new IOException("cancelled");
                        out.write(buf, 0, n);
                        done += n;
                        // Example: with total 50000 and 10240 bytes done, 1024000 / 50000 gives
                        // 20. done is a long, so done * 100 stays exact for large files.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // Posts only when the percent rises, so at most 100 progress events reach
                        // the main thread however many chunks arrive.
                        if (percent > lastPercent) {
                            lastPercent = percent;
                            post(1, percent);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                con.disconnect();
            }
        }

        private void unzip(File zip, File dir) throws IOException {
            dir.mkdirs();
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    File f = new File(dir, entry.getName());
                    // Both paths are canonical, so ".." parts are resolved before the comparison.
                    String base = dir.getCanonicalPath();
                    String target = f.getCanonicalPath();
                    // The added separator stops a sibling such as /data/out2 passing for base
                    // /data/out. An entry like ../x resolves outside base and throws, which fails
                    // the whole request.
                    if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                        throw new IOException("Zip entry outside target folder: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    // Creates parent folders for files whose folder entries come later in the zip
                    // or are absent.
                    f.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(f);
                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, so the
                        // loop copies this entry only.
                        int n;
                        while ((n = zin.read(buf)) != -1) out.write(buf, 0, n);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zin.close();
            }
        }

        /** what: 0 started, 1 progress, 2 completed, 3 failed. */
        private void post(final int what, final int percent) {
            // With no listener, nothing is posted.
            if (listener == null) return;
            // The handler is bound to the main looper, so callbacks run on the main thread in the
            // order they were posted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (what) {
                        case 0: listener.onDownloadStarted(); break;
                        case 1: listener.onProgress(percent); break;
                        case 2: listener.onDownloadCompleted(); break;
                        // Covers 3 and any other value.
                        default: listener.onDownloadFailed(); break;
                    }
                }
            });
        }
    }
}
