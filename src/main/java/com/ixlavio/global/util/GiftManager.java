/*
 * Downloads zipped animation frames from a URL and extracts them under the gift root directory. It
 * decodes the frame images in file-name order and plays them as a looping AnimationDrawable on an
 * ImageView. showGift animates at once when the extracted folder already holds files; otherwise it
 * shows a placeholder icon, downloads, and animates when the download completes. Decoded frame
 * lists are cached in the application object, keyed by gift URL, so frames are decoded from disk
 * only on a cache miss. A separate single-thread priority executor runs PriorityTask jobs handed
 * to execute.
 */
package com.ixlavio.global.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.downloader.OncamZipDownloader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

public class GiftManager {

    private static volatile GiftManager instance = null;

    /**
     * Double-checked locking on a volatile field, so only one instance is ever published.
     */
    public static GiftManager getInstance() {
        if (instance == null) {
            synchronized (GiftManager.class) {
                if (instance == null) {
                    instance = new GiftManager();
                }
            }
        }
        return instance;
    }

    /**
     * With core and maximum size both 1 and an unbounded queue, tasks run one at a time. The pool
     * never grows, and the rejection handler, which only logs and drops the task, is reached only
     * after shutdown.
     */
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    /**
     * Orders queued tasks by compareTo, smallest first; anything placed in it must be a
     * PriorityTask or the cast in compareTo fails.
     */
    private PriorityBlockingQueue<Runnable> taskQueue = new PriorityBlockingQueue<Runnable>();

    //hide the default constructor so that this class can not be instantiated
    private GiftManager() {
    }

    public abstract static class PriorityTask implements Comparable, Runnable {
        private int priority = 10;
        /**
         * A random UUID plus the creation time; it is only read by getTaskId and toString.
         */
        private String taskId = "gift_" + UUID.randomUUID().toString() + "_" + System.currentTimeMillis();

        @Override
        public int compareTo(Object o) {
            PriorityTask that = (PriorityTask) o;
            return this.comparePriority(that);
        }

        public int getPriority() {
            return priority;
        }


        public String getTaskId() {
            return taskId;
        }

        /**
         * Ascending order, so a task with priority 5 leaves the queue before one with 10. Every
         * task here has priority 10, and the queue does not keep submission order among equal
         * elements.
         */
        public int comparePriority(PriorityTask that) {
            return new Integer(getPriority()).compareTo(new Integer(that.getPriority()));
        }


        @Override
        public String toString() {
            return "DBTask{" +
                    "priority=" + priority +
                    ", id='" + taskId + '\'' +
                    '}';
        }
    }


    /**
     * When no worker exists yet, the first task goes straight to a new worker without entering the
     * queue.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            KEEP_ALIVE_TIME, KEEP_ALIVE_UNIT, taskQueue, new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            UiUtils.logLn("PG: DBThread: rejectedExecution: ");
        }
    }
    ){

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            UiUtils.logLn("PG: DBThread: beforeExecute: ");
        }

        // Because tasks arrive through execute rather than submit, t is the exception thrown out
        // of run, if any.
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if(t != null)
                UiUtils.logLn("PG: DBThread: afterExecute: exception");
            UiUtils.logLn("PG: DBThread: afterExecute: ");
        }
    };

    public void execute(PriorityTask runnable) {
        if (runnable != null) {
            this.executor.execute(runnable);
        }
    }


    /**
     * Takes the text from the last dot to the end, trims it, and compares it case-insensitively.
     * "a/b.ZIP " gives ".ZIP", which is true; "a.zip?x=1" gives ".zip?x=1", which is false. With
     * no dot, substring(-1) throws, the extension stays empty, and the result is false; null is
     * also false.
     */
    public boolean isZipFile(String url){
        boolean isZipFile;
        String extension = "";
        if (url != null) {
            try {
                extension = url.substring(url.lastIndexOf("."), url.length()).trim();
            }
            catch (Exception e){
            }
        }

        if (".zip".equalsIgnoreCase(extension)) {
            isZipFile = true;
        } else {
            isZipFile = false;
        }
        return isZipFile;
    }

    /**
     * Expects the layout root/<base>/<base>/, holding at least one entry, where base is the file
     * name without its last extension; "…/hearts.zip" is checked at root/hearts/hearts. A name
     * with no dot throws inside the try and yields false.
     */
    public boolean isGiftExtracted(String gift){
        boolean exist = false;
        if(gift != null){
            try {
                File rootDir = CommonUtils.getGiftZipRootDirPath();
                String name = FilenameUtils.getName(gift);
                String extractedDirName = name.substring(0, name.lastIndexOf("."));
                File extractedFileDirectory = new File(rootDir, extractedDirName);
                File actualExtractedFile = new File(extractedFileDirectory, extractedDirName);
                if(actualExtractedFile.exists() && actualExtractedFile.isDirectory()){
                    File[] imageFiles = actualExtractedFile.listFiles();
                    if(imageFiles != null && imageFiles.length != 0){
                        exist = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return exist;
    }

    /**
     * Makes two posts. On the UI thread it shows the first cached frame, or the placeholder when
     * nothing is cached. On the "_netsvc" thread it fills the cache from disk if needed, builds
     * the animation at 50 ms a frame (20 frames loop once a second), and posts it back to become
     * the view's background.
     */
    public void loadGiftAnimation(final String gift, final ImageView imageView){
        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
            @Override
            public void run() {
                if (imageView != null) {

                    imageView.setBackgroundColor(Color.TRANSPARENT);

                    Bitmap defaultImage = null;
                    List<Bitmap> giftFramesList = OncamApplication.getInstance().getAnimatedGift(gift);
                    if (giftFramesList == null || giftFramesList.isEmpty()) {
                        imageView.setImageResource(R.drawable.ic_gift);
                    }
                    else {
                        defaultImage = giftFramesList.get(0);
                        if (defaultImage != null) {
                            imageView.setImageBitmap(defaultImage);
                        }
                    }
                }
            }
        });

        AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
            // Held as a field of the runnable so that the finally block and the nested UI runnable
            // can both read it.
            AnimationDrawable animation = null;

            @Override
            public void run() {
                try {
                    List<Bitmap> giftFramesList = OncamApplication.getInstance().getAnimatedGift(gift);
                    // Only non-empty lists are cached, so a gift that decoded nothing is read from
                    // disk again on the next call.
                    if(giftFramesList == null || giftFramesList.isEmpty()) {
                        giftFramesList = loadFrames(gift);
                        if (giftFramesList != null && !giftFramesList.isEmpty()) {
                            OncamApplication.getInstance().addAnimatedGift(gift, giftFramesList);
                        }
                    }
                    if (giftFramesList != null && !giftFramesList.isEmpty()) {
                        animation = new AnimationDrawable();
                        animation.setOneShot(false);
                        for (Bitmap frame:giftFramesList) {
                            BitmapDrawable drawableFrame = new BitmapDrawable(frame);
                            animation.addFrame(drawableFrame, 50);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when loading threw; an animation is posted only if one was built.
                    if (imageView != null && animation != null) {
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                            @Override
                            public void run() {
                                if (imageView != null) {
                                    // Clears the foreground image so the animated background is
                                    // not covered by the frame set earlier.
                                    imageView.setImageResource(android.R.color.transparent);
                                    imageView.setBackground(animation);
                                    animation.start();
                                }
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Takes the zip name from the URL path and does nothing, firing no callback, when the frames
     * are already extracted. Otherwise it deletes any old zip, creates the extraction folder, and
     * downloads with unzipping on and the zip kept. onDownloadCompleted reaches the caller only
     * after the frames are decoded and cached on a background thread, and then on the UI thread. A
     * malformed URL or a name with no dot is caught here and no callback fires.
     */
    public void downloadGift(final String gift, final OncamZipDownloader.OnDownloadStatusListener listener) {
        try {
            URL url = new URL(gift);
            String path = url.getPath();
            String name = FilenameUtils.getName(path);
            File rootFile = CommonUtils.getGiftZipRootDirPath();
            File giftFile = new File(rootFile, name);
            UiUtils.logLn("PG: ANIMATED_GIFT: GiftContainer: OncamZipDownloader.OnDownloadStatusListener: file to be downloaded: " + giftFile);



            if(!isGiftExtracted(gift)){
                if(giftFile.exists()){
                    giftFile.delete();
                }
                String saveFilePath = giftFile.getAbsolutePath();
                File giftExtractionDir = new File(rootFile, name.substring(0, name.lastIndexOf(".")));
                if(!giftExtractionDir.exists()){
                    giftExtractionDir.mkdirs();
                }
                String giftExtractionDirPath = giftExtractionDir.getAbsolutePath();
                final OncamZipDownloader.DownloadRequest requester = new OncamZipDownloader.DownloadRequest(gift, saveFilePath);
                requester.setUnzipEnabled(true);
                requester.setDeleteZipAfterExtraction(false);
                requester.setExtractDirPath(giftExtractionDirPath);
                // Started, progress and failure callbacks are forwarded on whatever thread the
                // downloader calls them from.
                OncamZipDownloader.FileDownloader.create(requester, new OncamZipDownloader.OnDownloadStatusListener() {

                    @Override
                    public void onDownloadStarted() {
                        if(listener != null){
                            listener.onDownloadStarted();
                        }
                    }

                    @Override
                    public void onDownloadCompleted() {
                        //Load the frames from the extracted folder and cache them for animation
                        AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
                            @Override
                            public void run() {
                                List<Bitmap> framesList = loadFrames(gift);
                                if(framesList != null && !framesList.isEmpty()){
                                    OncamApplication.getInstance().addAnimatedGift(gift, framesList);
                                }
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(listener != null){
                                            listener.onDownloadCompleted();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onDownloadFailed() {
                        if(listener != null){
                            listener.onDownloadFailed();
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        if(listener != null){
                            listener.onProgress(progress);
                        }
                    }
                }).start(OncamApplication.getContext());
            }else{
                UiUtils.logLn("PG: ANIMATED_GIFT: GiftContainer: OncamZipDownloader.OnDownloadStatusListener: file already exist: " + giftFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In the download branch imageView must be non-null, since it is used directly. After the
     * download, loadGiftAnimation finds the frames that downloadGift already cached.
     */
    public void showGift(final String url, final ImageView imageView){
        if(isGiftExtracted(url)){
            loadGiftAnimation(url, imageView);
        }else{
            imageView.setImageResource(R.drawable.ic_gift);
            downloadGift(url, new OncamZipDownloader.OnDownloadStatusListener() {
                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onDownloadCompleted() {
                    if(imageView != null){
                        loadGiftAnimation(url, imageView);
                    }
                }

                @Override
                public void onDownloadFailed() {

                }

                @Override
                public void onProgress(int downloadPercent) {

                }
            });
        }
    }

    /**
     * Decodes every entry in the inner extracted folder, sorted as absolute-path strings;
     * "frame10.png" sorts before "frame2.png", so frame names need zero padding to play in order.
     * A file BitmapFactory cannot decode adds null to the list. Any failure returns the list built
     * so far, never null.
     */
    public List<Bitmap> loadFrames(String gift){
        List<Bitmap> giftFramesList = new ArrayList<>();
        try {
            URL url = new URL(gift);
            String path = url.getPath();
            String name = FilenameUtils.getName(path);
            File rootFile = CommonUtils.getGiftZipRootDirPath();
            File giftExtractionDir = new File(rootFile, name.substring(0, name.lastIndexOf(".")));
            File actualExtractedFile = new File(giftExtractionDir, name.substring(0, name.lastIndexOf(".")));
            if(!actualExtractedFile.exists()){
                //do nothing
            }else{
                File[] imageFiles = actualExtractedFile.listFiles();
                if(imageFiles != null && imageFiles.length != 0){
                    // Collects absolute paths so that the sort works on full path strings; index
                    // always equals iterator.
                    String[] frameFiles = new String[imageFiles.length];
                    int length = imageFiles.length;
                    int index = 0;
                    for(int iterator = 0; iterator < length; iterator++){
                        frameFiles[index] = imageFiles[iterator].getAbsolutePath();
                        index ++;
                    }
                    Arrays.sort(frameFiles);
                    for (String imageFilePath:frameFiles) {
                        Bitmap frame = BitmapFactory.decodeFile(imageFilePath);
                        giftFramesList.add(frame);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return giftFramesList;
    }
}
