/*
 * Runs file downloads on a small thread pool, resuming partial files with HTTP Range requests and
 * saving progress through the download DAO. The singleton constructor queues each stored download
 * of the current user whose status is not "success", and postDownload and postDownloads add new
 * ones unless paused. Each DownloadThread claims its id in the shared activeIds set, checks the
 * URL with a HEAD request, copies the body into the local file from the stored offset, then writes
 * status and offset back to the database. A volatile paused flag, read by each copy loop between
 * chunks, lets pauseDownloading stop running transfers and drop queued ones, and resumeDownloading
 * reloads unfinished rows.
 */
package com.ixlavio.global.downloader;

import android.content.Intent;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.DownloadDao;
import com.ixlavio.global.usercache.DownloadDto;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.UiUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 5;
    private static final long KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private static final int BUFFER_SIZE = 10 * 1024;
    private PriorityBlockingQueue<Runnable> queue;
    private ThreadPoolExecutor executor;
    /**
     * Written by callers and read by worker copy loops without a lock, so volatile makes a pause
     * visible to running transfers at their next chunk.
     */
    private volatile boolean paused;
    private static volatile DownloadManager instance = null;
    /**
     * Ids of downloads whose run has started and not yet finished; guarded by this manager's
     * monitor, which is the same object locked as instance in the public methods.
     */
    private final Set<String> activeIds = new HashSet<String>();

    private DownloadManager() {
        this.paused = false;
        queue = new PriorityBlockingQueue<Runnable>();
        // The work queue is unbounded, so the pool stays at its four core threads and further
        // tasks wait in the queue instead of being rejected.
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_UNIT, queue, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                if (r instanceof DownloadThread) {
                    UiUtils.logLn("PM : OncamDownloadManager : rejectedExecution " + r.toString());
                } else {
                    UiUtils.logLn("PM : OncamDownloadManager : rejectedExecution");
                }
            }
        }) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);

                if (r instanceof DownloadThread) {
                    UiUtils.logLn("PM : OncamDownloadManager : beforeExecute " + r.toString());
                } else {
                    UiUtils.logLn("PM : OncamDownloadManager : beforeExecute");
                }
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                if (t != null) {
                    UiUtils.logLn("PM : OncamDownloadManager : afterExecute : Exception " + t.getMessage());
                } else {
                    if (r instanceof DownloadThread) {
                        UiUtils.logLn("PM : OncamDownloadManager : afterExecute " + r.toString());
                        final DownloadThread thread = ((DownloadThread) r);
                        // Runs on the worker thread after run returns; a task that gave up because
                        // its id was already active ends with status "pause" and sends no
                        // broadcast.
                        if (thread.dto.getDownloadStatus().equals("success")
                                || thread.dto.getDownloadStatus().equals("FileNotFound")) {
                            UiUtils.logLn("PG: DOWNLOAD_ISSUE: status: " +thread.dto.getDownloadStatus()+ ", size: "
                                    + new File(thread.dto.getLocalPath()).length() +", "+thread.dto.getRemoteUrl()+"("+thread.dto.getLocalPath()+")");
                            // The broadcast is handed to a separate thread so the worker is freed
                            // at once; any exception while sending is only printed.
                            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BROADCAST).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction("RECORDING_DOWNLOAD_COMPLETED");
                                        intent.putExtra("downloadId", thread.getDownloadId());
                                        OncamApplication.getContext().sendBroadcast(intent);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        UiUtils.logLn("PM : OncamDownloadManager : afterExecute");
                    }
                }
            }
        };

        // Rows for the current user that are not "success", newest timestamp first, are queued on
        // first use, so the first getInstance call also does database work.
        List<DownloadDto> downloadList = CacheHelper.getInstance(OncamApplication.getContext()).getDownloadDao().queryBuilder()
                .where(DownloadDao.Properties.Owner.eq(CommonUtils.getCurrentUserId()),
                        DownloadDao.Properties.Download_Status.notIn("success"))
                .orderDesc(DownloadDao.Properties.Timestamp).list();
        for (DownloadDto dto : downloadList) {
            executor.execute(new DownloadThread(dto));
        }
    }

    /**
     * Double-checked locking; the volatile field ensures other threads see a fully constructed
     * manager.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public void pauseDownloading() {
        synchronized (instance) {
            if (!paused) {
                paused = true;
                // Clearing drops only tasks that have not started; running tasks stop at their
                // next chunk through the paused flag, and the dropped rows keep a non-success
                // status in the database so resume reloads them.
                executor.getQueue().clear();
                UiUtils.logLn("PM : OncamDownloadManager : pauseDownloading ");
            }
        }
    }

    public void resumeDownloading() {
        synchronized (instance) {
            if (paused) {
                paused = false;
                UiUtils.logLn("PM : OncamDownloadManager : resumeDownloading ");
                // Same query as the constructor; if a row's task is still finishing, a second task
                // for it returns at the activeIds check without touching the database.
                List<DownloadDto> downloadList = CacheHelper.getInstance(OncamApplication.getContext()).getDownloadDao().queryBuilder()
                        .where(DownloadDao.Properties.Owner.eq(CommonUtils.getCurrentUserId()),
                                DownloadDao.Properties.Download_Status.notIn("success"))
                        .orderDesc(DownloadDao.Properties.Timestamp).list();
                for (DownloadDto dto : downloadList) {
                    executor.execute(new DownloadThread(dto));
                }
            }
        }
    }

    public void postDownload(DownloadDto dto) {
        // A dto lacking a URL or local path is ignored, and while paused the task is dropped
        // rather than queued.
        if (dto != null && dto.getRemoteUrl() != null && dto.getLocalPath() != null) {
            synchronized (instance) {
                if (paused) {
                    UiUtils.logLn("PM : OncamDownloadManager : post pause Downloading");
                    return;
                } else {
                    UiUtils.logLn("PM : OncamDownloadManager : post" + dto);
                    executor.execute(new DownloadThread(dto));
                }
            }
        }
    }

    /**
     * Entries missing a URL or path are skipped one by one; a null list throws
     * NullPointerException when not paused.
     */
    public void postDownloads(List<DownloadDto> list) {
        synchronized (instance) {
            if (paused) {
                UiUtils.logLn("PM : OncamDownloadManager : post pause Downloading");
                return;
            } else {
                for (DownloadDto dto : list) {
                    if (dto != null && dto.getRemoteUrl() != null && dto.getLocalPath() != null) {
                        UiUtils.logLn("PM : OncamDownloadManager : post" + dto);
                        executor.execute(new DownloadThread(dto));
                    }
                }
            }
        }
    }

    class DownloadThread implements Comparable<DownloadThread>, Runnable {

        @Override
        public int compareTo(DownloadThread another) {
            return comparePriority(another);
        }

        /**
         * No shown code changes this value, so comparePriority returns 0 for every pair, and
         * PriorityBlockingQueue gives no order among equal elements.
         */
        private int priority = 10;
        private String downloadId;
        private DownloadDto dto;
        private URL url;

        public DownloadThread(DownloadDto dto) {
            this.dto = dto;
            downloadId = dto.getDownloadId();
        }

        public int getPriority() {
            return priority;
        }

        public String getDownloadId() {
            return downloadId;
        }

        @Override
        public void run() {

            BufferedInputStream inputStream = null;
            RandomAccessFile outfile = null;
            HttpURLConnection urlConnection = null;
            // add returns false when another task for the same id is running, so two workers never
            // write the same file at once.
            synchronized (DownloadManager.this) {
                if (!activeIds.add(downloadId)) {
                    dto.setDownloadStatus("pause");
                    return;
                }
            }
            // the following 5 lines ensures the video path exists, if not creates
            try {
                // Makes sure the video directory exists; any failure is ignored and surfaces later
                // when the output file is opened.
                File videoPath = new File(CommonUtils.getVideoFileDirPath());
                if (!videoPath.exists()) {
                    videoPath.mkdirs();
                }
            } catch (Exception e) {
                //Ignore file exception
            }
            try {
                // A HEAD request checks the URL first; any code other than 200 is turned into
                // FileNotFoundException and ends as status "FileNotFound".
                HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(dto.getRemoteUrl()).openConnection();
                httpUrlConnection.setRequestMethod("HEAD");
                int responseCode = httpUrlConnection.getResponseCode();
                if(responseCode != HttpURLConnection.HTTP_OK){
                    UiUtils.logLn("PG: DOWNLOAD_ISSUE: bad response from server so unable to download "+dto.getRemoteUrl());
                    httpUrlConnection.disconnect();
                    throw new FileNotFoundException("File not found");
                }
                httpUrlConnection.disconnect();

                url = new URL(dto.getRemoteUrl());

                urlConnection = (HttpURLConnection) url.openConnection();

                // With stored progress, only the rest is requested; for example offset 5000 and
                // total 20000 send "bytes=5000-20000".
                if (dto.getOffset() != 0) {
                    String value = dto.getOffset() + "-" + dto.getTotalLength();
                    urlConnection.setRequestProperty("Range", "bytes=" + value);
                    UiUtils.logLn("PM : OncamDownloadManager : run : Range : bytes=" + value);
                }
                urlConnection.connect();
                // A 200 instead of 206 means the server ignored the Range header and sends the
                // whole body, so the offset drops to 0, for example from 5000 to 0, and writing
                // restarts at the file's start.
                if (dto.getOffset() != 0 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    dto.setOffset(dto.getOffset() - dto.getOffset());
                }
                // For a fresh or restarted download the total comes from Content-Length, which
                // HttpURLConnection reports as -1 when the header is absent.
                if (dto.getOffset() == 0) {
                    int contentLength = urlConnection.getContentLength();
                    dto.setTotalLength(contentLength);
                    UiUtils.logLn("PM : OncamDownloadManager : run : ContentLength=" + contentLength + " : " + dto);
                }
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                outfile = new RandomAccessFile(dto.getLocalPath(), "rw");

                // Opens read-write without truncating and writes from the saved offset, so earlier
                // bytes of a resumed file stay in place.
                outfile.seek(dto.getOffset());
                byte data[] = new byte[BUFFER_SIZE];
                int count;
                // pause state as last seen by the copy loop
                boolean stoppedByPause;
                // The pause flag is stored before each read, so the loop stops without reading
                // more once paused; each read fills at most BUFFER_SIZE bytes, and offset 0
                // followed by reads of 10240 and 4520 leaves offset 14760.
                while (!(stoppedByPause = getInstance().paused) && ((count = inputStream.read(data, 0, BUFFER_SIZE)) != -1)) {
                    outfile.write(data, 0, count);
                    dto.setOffset(dto.getOffset() + count);
                }
                if (stoppedByPause) {
                    // A pause seen right after the last byte still counts as complete; longValue
                    // compares the numbers, since == on the boxed values would compare references.
                    if (dto.getOffset() != 0 && dto.getOffset().longValue() == dto.getTotalLength().longValue()) {
                        dto.setDownloadStatus("success");
                    } else {
                        dto.setDownloadStatus("pause");
                    }
                } else {
                    // The loop ended because read returned -1, meaning the server sent the whole
                    // body.
                    dto.setDownloadStatus("success");
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Reached from the HEAD check, a 404-style body response, or a local file that
                // cannot be opened; afterExecute broadcasts this status like a success.
                dto.setDownloadStatus("FileNotFound");
            } catch (Exception e) {
                e.printStackTrace();
                // The offset reached so far is kept, and since the status is neither "success" nor
                // "pause" the row is only retried by a later resume or a new manager.
                dto.setDownloadStatus("fail");
                UiUtils.logLn("PM : OncamDownloadManager : run : Exception " + e.getMessage() + " : " + toString());
            } finally {
                if (outfile != null) {
                    try {
                        outfile.close();
                    } catch (IOException ioex) {
                        // empty catch
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioex) {
                        // empty catch
                    }
                }
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Status, offset and total length are saved before the id is released, so a later task
            // for this row starts from the saved progress.
            updateDownload(dto);
            synchronized (DownloadManager.this) {
                activeIds.remove(downloadId);
                // The loop stopped for a pause that has since been lifted, so the same dto, with
                // its advanced offset, is queued again to continue.
                if (!paused && "pause".equals(dto.getDownloadStatus())) {
                    executor.execute(new DownloadThread(dto));
                }
            }
            UiUtils.logLn("PM : OncamDownloadManager : run end " + toString());
        }

        public int comparePriority(DownloadThread another) {
            // Compares the two priorities as integers, so lower values sort first in the queue.
            return new Integer(this.getPriority()).compareTo(another.getPriority());
        }

        @Override
        public String toString() {
            return "DownloadThread{" +
                    "dto=" + dto +
                    ", id='" + downloadId + '\'' +
                    '}';
        }
    }

    /**
     * Database errors are only logged; the in-memory dto keeps its new values either way.
     */
    private void updateDownload(DownloadDto dto) {
        try {
            CacheHelper.getInstance(OncamApplication.getContext()).getDownloadDao().update(dto);
        } catch (Exception e) {
            UiUtils.logLn("PM : OncamDownloadManager : updateStatus : Exception " + e.getMessage() + ", ");
        }
    }
}
