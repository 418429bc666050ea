/*
 * Receives broadcasts and routes each action to one of four flows: uploading pending one-to-one
 * call recordings, registering a remote recording for download, queuing a pending group recording,
 * and finishing a completed download. Uploads run in an AsyncTask, which hands each recording back
 * to the UI thread through publishProgress. Database inserts and download handling run on
 * DbExecutor and go through the cache DAOs. A private-call recording is saved as an unread
 * conversation only once both the self and remote files are on disk. The one-to-one record then
 * ties the upload flow to the download flow, and processCompletedRecording finishes with it.
 */
package com.ixlavio.global.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.OnetoOneCallRecording;
import com.ixlavio.global.model.UnreadConversation;
import com.ixlavio.global.model.VideoRecording;
import com.ixlavio.global.network.WSFileManager;
import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.DownloadDao;
import com.ixlavio.global.usercache.DownloadDto;
import com.ixlavio.global.usercache.VideoRecordingDao;
import com.ixlavio.global.usercache.VideoRecordingDto;
import com.ixlavio.global.video.player.OncamTnumbnailImage;
import com.ixlavio.global.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles upload and download broadcasts of call recordings.
 * 
 */
public class OneToOneRecoringHandler extends BroadcastReceiver {

    /**
     * Action to start upload
     */
    public static final String UPLOAD_ACTION = "ONE_TO_ONE_RECORING_HANDLER_UPLOAD";

    /**
     * Action to start download
     */
    public static final String DOWNLOAD_ACTION = "ONE_TO_ONE_RECORING_HANDLER_DOWNLOAD";
    
     /**
     * Action Download completed
     */
    public static final String DOWNLOAD_COMPLETED_ACTION = "RECORDING_DOWNLOAD_COMPLETED";

    /**
     * Minimum file size in bytes for a recording file to be usable
     */
    public static final long MIN_FILE_SIZE_BYTES = 1000L;

    /**
     * Class Log Tag
     */
    private static final String TAG = OneToOneRecoringHandler.class.getSimpleName();

    /**
     * Compares the action against each known string in turn; an action that matches none of them
     * is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        UiUtils.printIntentBundle("OneToOneRecoringHandler: onReceive: ", intent);
        if (intent.getAction().equals(OneToOneRecoringHandler.UPLOAD_ACTION))
            startUpload(context);
        else if (intent.getAction().equals(OneToOneRecoringHandler.DOWNLOAD_ACTION)) {
            startDownload(context, intent);
        }else if (intent.getAction().equals("videoNotificationEventReceived")) {
            // Only one pending notification is fetched per broadcast, so each event queues at most
            // one group recording.
            VideoRecording padingDownloadVideoNotification = OncamApplication.getInstance().getSession().getDbHelper().getPadingDownloadVideoNotification();
            if(padingDownloadVideoNotification != null){
                queueRecordingVideo(context, padingDownloadVideoNotification);
            }
        }
        else if (intent.getAction().equals(OneToOneRecoringHandler.DOWNLOAD_COMPLETED_ACTION)){
            // The id may be null if the extra is absent; it is passed on as is and used as the key
            // for both the download row and the video recording row.
            String downloadId = intent.getStringExtra("downloadId");
            Log.DEBUG(TAG, "downloadId: "+downloadId);
            handleDownloadCompleted(downloadId);
        }
    }

    /**
     * Starts the upload process
     * 
     * @param context
     */
    private void startUpload(final Context context) {
        UiUtils.logLn("PM ONE-TO-ONE Video : startUpload");
        // Raw type because the task is only executed, never read back; context is captured for
        // processCompletedRecording in the UI-thread callbacks.
        @SuppressWarnings("rawtypes")
        AsyncTask uploadConversations = new AsyncTask<Void, OnetoOneCallRecording, Void>() {
            // Filled in onPreExecute and read in doInBackground; AsyncTask runs these in order, so
            // the list is complete before the loop starts.
            final List<OnetoOneCallRecording> pendingRecordings = new ArrayList<OnetoOneCallRecording>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // This database read happens on the thread that calls execute, before any
                // background work.
                List<OnetoOneCallRecording> oneToOneRecordings = OncamApplication.getInstance().getSession().getDbHelper()
                        .getAllOneToOneRecording();
                // With no recordings the background loop does nothing and no progress is
                // published.
                if (!oneToOneRecordings.isEmpty()) {
                    pendingRecordings.addAll(oneToOneRecordings);
                }

            }

            @Override
            protected void onProgressUpdate(OnetoOneCallRecording... values) {
                super.onProgressUpdate(values);
                handleUploadResult(values);
            }

            // For each recording, makes up to three upload attempts and stops early on the first
            // non-null result. Progress is published after the attempts whether or not one
            // succeeded, so handleUploadResult decides success by whether the side's URL was set.
            protected Void doInBackground(Void... params) {
                final String UPLOAD_URL = HTTPServiceAPI.URL + HTTPServiceAPI.UPLOAD_FILE;

                for (OnetoOneCallRecording onetoOneCallRecording : pendingRecordings) {
                    // up to three upload attempts per recording
                    for (int i = 0; i < 3; i++) {
                        try {
                            File fileToBeUploaded = null;
                            // Type 1 uploads the self file and type 2 uploads the remote file,
                            // both resolved by name inside the video directory. Any other type
                            // leaves the file null, so all three attempts pass without doing
                            // anything.
                            if (onetoOneCallRecording.getrType() == 1) {
                                fileToBeUploaded = new File(CommonUtils.getVideoFileDirPath(),
                                        onetoOneCallRecording.getSelfLocalFile().getName());
                            } else if (onetoOneCallRecording.getrType() == 2) {
                                fileToBeUploaded = new File(CommonUtils.getVideoFileDirPath(),
                                        onetoOneCallRecording.getRemoteLocalFile().getName());
                            }

                            // A missing file makes the attempt a no-op, and the loop moves
                            // straight to the next attempt with no delay.
                            if (fileToBeUploaded != null && fileToBeUploaded.exists()) {
                                Map<String, Object> args = new HashMap<String, Object>();
                                args.put("file", fileToBeUploaded);
                                args.put("filename", fileToBeUploaded.getName());
                                WSFileManager fileManager = new WSFileManager();
                                // Blocking upload; this is safe here only because doInBackground
                                // runs off the UI thread.
                                String uploadResponse = fileManager.uploadFileSync(UPLOAD_URL, args);
                                UploadResponse response = new UploadResponse();
                                response.setResponse(uploadResponse);
                                String result = response.getResult();
                                UiUtils.logLn("PM ONE-TO-ONE Video : startUpload " + result);
                                // Success means only that UploadResponse returned a non-null
                                // result. The stored URL is the local file name itself, so
                                // uploading "abc.mp4" stores the URL "abc.mp4".
                                if (result != null) {
                                    if (onetoOneCallRecording.getrType() == 2) {
                                        // Only the self side is marked uploaded here; the remote
                                        // side gets its uploaded flag later in
                                        // handlePrivateCallRecording.
                                        onetoOneCallRecording.getRemoteLocalFile().setUrl(fileToBeUploaded.getName());
                                    } else {
                                        onetoOneCallRecording.getSelfLocalFile().setUrl(fileToBeUploaded.getName());
                                        onetoOneCallRecording.getSelfLocalFile().setUploaded(true);
                                    }
                                    // Ends the retry loop so a recording is uploaded at most once.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // An exception counts as one failed attempt, and the loop retries.
                            UiUtils.logLn("PM ONE-TO-ONE Video : Upload fiald " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    // Exactly one progress update per recording, in list order, which drives
                    // handleUploadResult.
                    publishProgress(onetoOneCallRecording);
                }

                return null;
            }

            // Runs on the UI thread for each published recording. Type 2 sends an acknowledgement
            // with the URL, or a failure notice when the URL is null. Type 1 either stores the URL
            // and tries to finish the recording, or deletes the record when the upload failed.
            protected void handleUploadResult(OnetoOneCallRecording... values) {
                if (values != null && values.length >= 1) {
                    OnetoOneCallRecording onetoOneCallRecording = values[0];
                    if (onetoOneCallRecording.getrType() == 2) {
                        if (onetoOneCallRecording.getRemoteLocalFile().getUrl() != null) {
                            // The literal arguments are passed through unchanged to the XMPP
                            // connection.
                            OncamXmppConnection.getInstance().stopRecordingACK("A2", onetoOneCallRecording.getrId(),
                                    onetoOneCallRecording.getUserId(), onetoOneCallRecording.getRemoteLocalFile()
                                            .getUrl(), "10");

                        } else {
                            OncamXmppConnection.getInstance().recordingfail(onetoOneCallRecording.getrId(),
                                    onetoOneCallRecording.getUserId());

                        }
                    } else if (onetoOneCallRecording.getrType() == 1) {
                        if (onetoOneCallRecording.getSelfLocalFile().getUrl() != null) {
                            // The returned object replaces the local reference. Its remote side is
                            // normally still unknown at this point, so processCompletedRecording
                            // usually returns early, and the final save comes later from
                            // handlePrivateCallRecording.
                            onetoOneCallRecording = OncamApplication.getInstance().getSession().getDbHelper()
                                    .updateLocalOneToOneRecordingUrl(onetoOneCallRecording);

                            processCompletedRecording(onetoOneCallRecording, context);

                        } else {
                            // A failed self upload drops the record, so a later download
                            // completion for it finds nothing in handlePrivateCallRecording.
                            OncamApplication.getInstance().getSession().getDbHelper()
                                    .deleteOneToOneRecording(onetoOneCallRecording.getrId());
                        }
                    }
                }
            }
        };
        uploadConversations.execute(new Void[0]);

    }

    /**
     * Starts the download process.
     * 
     * @param context
     * @param intent
     */
    private void startDownload(final Context context, Intent intent) {
        // Expects an upload id and a remote file name in the intent extras. It attaches the remote
        // name to the stored one-to-one recording and queues one private-call download row for it.
        UiUtils.logLn("PM ONE-TO-ONE Video : startDownload");
        String uploadId = intent.getStringExtra("recordingEventUploadid");
        String remoteFileName = intent
                .getStringExtra("recordingEventFilename");
        // The length extra is read and discarded.
        intent.getStringExtra("recordingEventLen");

        // A null or empty name or id is logged and nothing is queued.
        if (remoteFileName == null || remoteFileName.length() == 0 || uploadId == null || uploadId.length() == 0) {
            UiUtils.logLn("PM ONE-TO-ONE Video : startDownload: Invalid file due to file length");
        } else {
            final OnetoOneCallRecording recording = OncamApplication.getInstance().getSession().getDbHelper()
                    .getOneToOneRecording(uploadId);
            // An unknown upload id is logged only; no row is inserted and no record is created.
            if (recording == null) {
                UiUtils.logLn("PM ONE-TO-ONE Video : startDownload: Not able to find uploadid ");
            } else {
                // The remote side carries only a URL here; its name is set once the download
                // completes. The change is made on the in-memory object that the mapper reads.
                OnetoOneCallRecording.LocalFile remoteLocalFile = new OnetoOneCallRecording.LocalFile();
                remoteLocalFile.setUrl(remoteFileName);
                recording.setRemoteLocalFile(remoteLocalFile);
                // Runs the mapping and insert on DbExecutor rather than the receiving thread.
                DbExecutor.getInstance().execute(new DbExecutor.DbTask() {

                    @Override
                    public void run() {
                        try {
                            VideoRecordingDto videoRecordingDto = VideoRecordingDto.VideoRecordingDtoMapper
                                    .map(recording);
                            VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext())
                                    .getVideoRecordingDao();
                            if (videoRecordingDto != null) {
                                // Deduplicates on id, current user and type, so a repeated
                                // broadcast inserts no second row and sends no second queuing
                                // notice.
                                List<VideoRecordingDto> videoRecordingEntityList = videoRecordingDao
                                        .queryBuilder()
                                        .where(VideoRecordingDao.Properties.id.in(videoRecordingDto.getId()),
                                                VideoRecordingDao.Properties.owner.eq(CommonUtils
                                                        .getCurrentUserId()),
                                                VideoRecordingDao.Properties.type
                                                        .eq("manual_private_call_recording")).list();

                                if (videoRecordingEntityList.isEmpty()) {
                                    videoRecordingDao.insertInTx(videoRecordingDto);
                                    OncamXmppConnection.getInstance().recordingQueuing(
                                            "manual_private_call_recording");
                                }
                            }

                        } catch (Exception e) {
                            // Any failure in mapping or inserting removes the one-to-one record,
                            // so no later step can complete it.
                            e.printStackTrace();
                            // Delete the One To One Recording Object
                            OncamApplication.getInstance().getSession().getDbHelper()
                                    .deleteOneToOneRecording(recording.getrId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Processes a completed one to one recording.
     * 
     * @param onetoOneCallRecording
     */
    private void processCompletedRecording(OnetoOneCallRecording onetoOneCallRecording, final Context context) {
        // Returns silently unless the recording exists, both sides have a URL, and the remote side
        // has a name. This guard is what makes early calls from the upload path a no-op.
        if (onetoOneCallRecording == null || onetoOneCallRecording.getRemoteLocalFile() == null
                || onetoOneCallRecording.getRemoteLocalFile().getUrl() == null
                || onetoOneCallRecording.getSelfLocalFile() == null
                || onetoOneCallRecording.getSelfLocalFile().getUrl() == null
                || onetoOneCallRecording.getRemoteLocalFile().getName() == null
                || onetoOneCallRecording.getSelfLocalFile() == null) {
            return;
        }

        // Preview ready
        String videoFilePath = CommonUtils.getVideoFileDirPath();
        // Both files are looked up by name in the video directory, not by the URLs.
        File localFile = new File(videoFilePath, onetoOneCallRecording.getSelfLocalFile().getName());
        File remoteLocalFile = new File(videoFilePath, onetoOneCallRecording.getRemoteLocalFile().getName());
        UiUtils.logLn("PM ONE-TO-ONE Video : Download Completed : ");
        // Both files must exist and each must be at least MIN_FILE_SIZE_BYTES long; for example, a
        // 999-byte remote file sends the recording to the failure branch.
        if (localFile.exists() && remoteLocalFile.exists() && localFile.length() >= MIN_FILE_SIZE_BYTES
                && remoteLocalFile.length() >= MIN_FILE_SIZE_BYTES) {

            UiUtils.logLn("PM ONE-TO-ONE Video : Download File Ready for Save");
            // Save the recording call
            UnreadConversation unreadConversation = new UnreadConversation();
            // Marked as read, with the save time used as its timestamp.
            unreadConversation.timestamp = System.currentTimeMillis();
            unreadConversation.unreadCount = 0;
            unreadConversation.messageType = "video";
            // Fields without a suffix hold the self side and fields ending in 1 hold the remote
            // side, in the same order used for the thumbnail below.
            unreadConversation.mediaUrl = onetoOneCallRecording.getSelfLocalFile().getUrl();
            unreadConversation.sdCardMediaPath = localFile.getAbsolutePath();
            unreadConversation.mediaUrl1 = onetoOneCallRecording.getRemoteLocalFile().getUrl();
            unreadConversation.sdCardMediaPath1 = remoteLocalFile.getAbsolutePath();
            unreadConversation.senderId = onetoOneCallRecording.callId;
            // The thumbnail combines the first frames of both files and may be null if neither
            // frame can be read.
            unreadConversation.sdCardThumbnailPath = createCombinedThumbnail(localFile.getAbsolutePath(),
                    remoteLocalFile.getAbsolutePath());
            // The order matters: save, then notify listeners, then delete the one-to-one record.
            // The record is removed only after the conversation is stored.
            OncamApplication.getInstance().getSession().getDbHelper().saveUnreadRecentCallMedia(unreadConversation);
            broadcastRecordingCompleted(context);
            OncamApplication.getInstance().getSession().getDbHelper()
                    .deleteOneToOneRecording(onetoOneCallRecording.getrId());

        } else {
            // On failure the record is kept, and the file names, sizes and existence flags are
            // logged and shown to the user.
            UiUtils.logLn("PM ONE-TO-ONE Video : Recording preview failed faild Due to : Local File = "
                    + localFile.getName() + "(" + localFile.length() + "," + localFile.exists() + ")"
                    + ", Remote File = " + remoteLocalFile.getName() + "(" + remoteLocalFile.length()
                    + "," + remoteLocalFile.exists() + ")");
            UiUtils.showRecordingMessage(context, "Recording preview failed faild Due to " + localFile.getName() + "("
                    + localFile.length() + "," + localFile.exists() + ")" + ", Remote File = "
                    + remoteLocalFile.getName() + "(" + remoteLocalFile.length() + "," + remoteLocalFile.exists() + ")");
        }

    }

    /**
     * Marks the pending group recording as downloading with the current time and saves that
     * synchronously. A deduplicated manual_group_recording row is then inserted on DbExecutor.
     */
    private void queueRecordingVideo(final Context context,final VideoRecording recording) {
        recording.isDownloading= 1;
        recording.urlStateStamp= System.currentTimeMillis();
        // Stored before the async task is scheduled, so the flag is already set if another
        // broadcast looks for pending work.
        OncamApplication.getInstance().getSession().getDbHelper().updateRecordingVideo(recording);
        DbExecutor.getInstance().execute(new DbExecutor.DbTask() {

            @Override
            public void run() {
                try {
                    VideoRecordingDto videoRecordingDto = VideoRecordingDto.VideoRecordingDtoMapper
                            .map(recording);
                    VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext())
                            .getVideoRecordingDao();
                    if (videoRecordingDto != null) {
                        List<VideoRecordingDto> videoRecordingEntityList = videoRecordingDao
                                .queryBuilder()
                                .where(VideoRecordingDao.Properties.id.in(videoRecordingDto.getId()),
                                        VideoRecordingDao.Properties.owner.eq(CommonUtils
                                                .getCurrentUserId()),
                                        VideoRecordingDao.Properties.type
                                                .eq("manual_group_recording")).list();

                        // Deduplicates on id, current user and type, so only the first queuing of
                        // an id inserts a row and sends a notice.
                        if (videoRecordingEntityList.isEmpty()) {
                            videoRecordingDao.insertInTx(videoRecordingDto);
                            OncamXmppConnection.getInstance().recordingQueuing(
                                    "manual_group_recording");
                        }
                    }
                    // Delete the pending recording video
                    OncamApplication.getInstance().getSession().getDbHelper().deleteRecordingVideo(recording);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Delete the pending recording video
                    OncamApplication.getInstance().getSession().getDbHelper().deleteRecordingVideo(recording);
                }
            }
            
        });
    }
    
    /**
     * Returns the bare file name of a new PNG in the thumbnail directory, not its full path. It
     * returns null for a null path, an unreadable frame, a null bitmap or any exception, and the
     * logged codes 0 to 3 show which step stopped.
     */
    private String createThumbnail(String file) {
        String thumbnail = null;
        FileOutputStream out = null;
        try {
            if (file == null) {
                UiUtils.logLn("PG: INVALID_AUTO_RECORDING_FILE: " + "getThumbnail: " + 0);
                return null;
            }
            UiUtils.logLn("PG: INVALID_AUTO_RECORDING_FILE: " + "getThumbnail: " + "filesize: " + new File(file).length());

            OncamTnumbnailImage thumbnailImage = OncamVideoFilePlayer.getThumbnailImage(file);

            if (thumbnailImage == null) {
                UiUtils.logLn("PG: INVALID_AUTO_RECORDING_FILE: " + "getThumbnail: " + 1);
                return null;
            }

            Bitmap bmp = thumbnailImage.toBitmap();

            if (bmp == null) {
                UiUtils.logLn("PG: INVALID_AUTO_RECORDING_FILE: " + "getThumbnail: " + 2);
                return null;
            }

            File thumbnailDir = new File(CommonUtils.getVideoThumbnailFileDirPath());
            // The directory is created on demand; if it still cannot be written, the stream
            // constructor throws and the method returns null.
            if (!thumbnailDir.exists())

            thumbnailDir.mkdirs();

            // A System.nanoTime() name keeps each new thumbnail from overwriting earlier ones.
            File thumbNailFile = new File(thumbnailDir, System.nanoTime() + ".png");
            out = new FileOutputStream(thumbNailFile);
            // PNG is lossless, so Android ignores the quality value of 100.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            thumbnail = thumbNailFile.getName();
        } catch (Exception e) {
            UiUtils.logLn("PG: INVALID_AUTO_RECORDING_FILE: " + "getThumbnail: " + 3);
            return null;
        } finally {
            // The finally block closes the stream on every path, including the early return in the
            // catch.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                // closing failure does not affect the result
            }
        }
        return thumbnail;
    }
    /**
     * Builds one thumbnail from the first frame of one or two videos. The first file is required;
     * the second is used only when exactly two paths are given, so any extra paths are ignored. A
     * null or empty argument, or an unreadable first frame, returns null.
     */
    private String createCombinedThumbnail(String... file) {

        String thumbnail = null;
        if (file == null) {
            return thumbnail;
        } else if (file.length == 0) {
            return thumbnail;
        }
        Bitmap combinedBitmap = null;

        FileOutputStream out = null;
        try {
            OncamTnumbnailImage thumbnailImagefirst = OncamVideoFilePlayer
                    .getThumbnailImage(file[0]);

            if (thumbnailImagefirst == null) {
                return thumbnail;
            }

            Bitmap bmpfirst = thumbnailImagefirst.toBitmap();
            Bitmap finalBMP = null;
            // A single path, as from handleGroupRecording, skips this block and yields a
            // single-frame thumbnail.
            if (file.length == 2) {
                OncamTnumbnailImage thumbnailImagesecond = OncamVideoFilePlayer
                        .getThumbnailImage(file[1]);
                if (thumbnailImagesecond != null) {
                    Bitmap bmpsecond = thumbnailImagesecond.toBitmap();
                    if (bmpsecond != null) {
                        ArrayList<Bitmap> combinedObjedts = new ArrayList<Bitmap>();
                        combinedObjedts.add(bmpfirst);
                        combinedObjedts.add(bmpsecond);
                        try {
                            // If combining throws, finalBMP stays null and the first frame is used
                            // on its own.
                            finalBMP = BitmapCombiner.combine(combinedObjedts);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Once combined, the first frame is no longer needed and is recycled to free its pixel
            // memory.
            if (finalBMP != null) {
                bmpfirst.recycle();
                bmpfirst = null;
                combinedBitmap = finalBMP;
            } else {
                combinedBitmap = bmpfirst;
            }

            // Reached when the first frame's bitmap was null and nothing was combined; no file is
            // written.
            if (combinedBitmap == null) {
                return thumbnail;
            }

            File thumbnailDir = new File(CommonUtils.getVideoThumbnailFileDirPath());
            if (!thumbnailDir.exists())

                thumbnailDir.mkdirs();

            // The file is named the same way as in createThumbnail, and only the file name is
            // returned.
            File thumbNailFile = new File(thumbnailDir, System.nanoTime() + ".png");
            out = new FileOutputStream(thumbNailFile);
            combinedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            thumbnail = thumbNailFile.getName();
        } catch (Exception e) {
            // no thumbnail when it cannot be created
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                // closing failure does not affect the result
            }
        }

        return thumbnail;
    }

    
    /**
     * The broadcast action differs from DOWNLOAD_COMPLETED_ACTION, so this receiver's onReceive
     * does not react to its own broadcast.
     */
    private void broadcastRecordingCompleted(Context context){
        Intent downloadCompletedIntent = new Intent("RecordingDownloadCompleted");
        downloadCompletedIntent.putExtra("message", "recording_completed");
        context.sendBroadcast(downloadCompletedIntent);

    }   
    /**
     * Looks up the current user's download row by id and the video recording by the same id, on
     * DbExecutor. Nothing happens if either row is missing. Any exception is only printed,
     * including one from unique() when several rows match.
     */
    private void handleDownloadCompleted(final String downloadId){
        DbExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                try {
                    DownloadDao downloadDao = CacheHelper.getInstance(OncamApplication.getContext()).getDownloadDao();
                    DownloadDto downloadDto = downloadDao.queryBuilder()
                            .where(DownloadDao.Properties.Download_Id.eq(downloadId),DownloadDao.Properties.Owner.eq(CommonUtils.getCurrentUserId()))
                            .unique();
                    
                    if(downloadDto != null){
                        VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
                        VideoRecordingDto videoRecordingDto = videoRecordingDao.queryBuilder().where(VideoRecordingDao.Properties.id.eq(downloadId)).unique();
                        if(videoRecordingDto != null){
                            
                            // For a missing file the download row is removed. Only auto recordings
                            // also ask the server to drop the recording, refetch the list and
                            // notify listeners; other types keep their video row unchanged.
                            if (downloadDto.getDownloadStatus().equalsIgnoreCase("FileNotFound")) {
                                    downloadDao.delete(downloadDto);
                                    if(videoRecordingDto.getType().equals("auto")){
                                        OncamXmppConnection.getInstance().removeAutoRecordingFromServer(Arrays.asList(videoRecordingDto.getCallid()));
                                        OncamXmppConnection.getInstance().fatchAutoRecording(false);
                                        Intent intent = new Intent("AutoRecordingDownloadCompleted");
                                        OncamApplication.getContext().sendBroadcast(intent);
                                    }
                            } else {
                                Log.DEBUG(TAG, "downloadId: "+downloadId);
                                // The status is set to downloaded before dispatch for every type.
                                // The download row is deleted only after a known type's handler
                                // returns, so an unknown type, or a handler that throws, leaves it
                                // in place.
                                videoRecordingDto.setStatus("downloaded");
                                videoRecordingDao.update(videoRecordingDto);
                                if(videoRecordingDto.getType().equals("auto")){
                                    handleAutoRecording(videoRecordingDto);
                                    downloadDao.delete(downloadDto);
                                }else if(videoRecordingDto.getType().equals("manual_group_recording")){
                                    handleGroupRecording(videoRecordingDto);
                                    downloadDao.delete(downloadDto);
                                }else if(videoRecordingDto.getType().equals("manual_private_call_recording")){
                                    handlePrivateCallRecording(videoRecordingDto);
                                    downloadDao.delete(downloadDto);
                                }
                            }

                            
                        }
                        
                    }
                    
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
        
    }
    
    
    
    
    /**
     * Saves an unread auto-recording entry only when a thumbnail exists and the measured duration
     * is valid. In both outcomes it refetches auto recordings and sends the completion broadcast
     * so listeners refresh.
     */
    private void handleAutoRecording(VideoRecordingDto videoRecordingDto){

        Log.DEBUG(TAG, "VideoRecordingDto: "+videoRecordingDto);
        UnreadConversation newUnreadConversation = new UnreadConversation();
        newUnreadConversation.isAutoRecording = 1;
        newUnreadConversation.timestamp = videoRecordingDto.getTimestamp();
        newUnreadConversation.senderId = videoRecordingDto.getCallid();
        newUnreadConversation.mediaUrl = videoRecordingDto.getFilesRemote();
        newUnreadConversation.mediaDuration = videoRecordingDto.getLen()+"";
        // A non-numeric host id throws NumberFormatException here; the caller's catch then skips
        // deleting the download row.
        newUnreadConversation.from = Integer.parseInt(videoRecordingDto.getHostid());
        
        newUnreadConversation.unreadCount = 1;
        newUnreadConversation.messageType = "video";
        newUnreadConversation.deviceType = "";
        newUnreadConversation.sdCardMediaPath = videoRecordingDto.getFilesLocal();
        
        String thumbNail = createThumbnail(videoRecordingDto.getFilesLocal());
        
        
        // A duration of 0 or -1 is treated as an invalid file, as is a missing thumbnail.
        float videoDuration = OncamVideoFilePlayer.getPlaybackDuration(newUnreadConversation.sdCardMediaPath);

        if (thumbNail != null && videoDuration != 0 && videoDuration != -1) {
            newUnreadConversation.sdCardThumbnailPath = thumbNail;
            // Replaces the length copied from the DTO with the duration measured from the local
            // file.
            newUnreadConversation.mediaDuration = String.valueOf(videoDuration);
            OncamApplication.getInstance().getSession().getDbHelper().saveUnreadRecentCallMedia(newUnreadConversation);
            // Raises the new auto-recording counter only for entries that were actually saved.
            OncamXmppConnection.getInstance().increaseNotificationSquareValue("KEY_NEW_REQUESTED_AUTO_RECORD",
                    "GotNewRequestedAutoRecord");
            OncamXmppConnection.getInstance().fatchAutoRecording(false);
            Intent intent = new Intent("AutoRecordingDownloadCompleted");
            OncamApplication.getContext().sendBroadcast(intent);
        } else {
            UiUtils.logLn("PG: INVALID_AUTO_RECORDING_FILE: " + videoRecordingDto.getFilesRemote() + "(" + videoRecordingDto.getFilesLocal() + ")");
            UiUtils.logLn("PG: INVALID_AUTO_RECORDING_FILE: " + "videoDuration: " + videoDuration);
            OncamXmppConnection.getInstance().fatchAutoRecording(false);
            Intent intent = new Intent("AutoRecordingDownloadCompleted");
            OncamApplication.getContext().sendBroadcast(intent);
        }
        
        
        
    }
    /**
     * Saves a group recording as a read video entry with a single-frame thumbnail and notifies
     * listeners. Unlike the auto path, there is no file or duration check, and the timestamp is
     * the save time rather than the recording's.
     */
    private void handleGroupRecording(VideoRecordingDto videoRecordingDto){
        UnreadConversation unreadConversation = new UnreadConversation();
        unreadConversation.timestamp = System.currentTimeMillis();
        unreadConversation.unreadCount = 0;
        unreadConversation.messageType = "video";
        unreadConversation.mediaUrl = videoRecordingDto.getFilesRemote();
        unreadConversation.sdCardMediaPath = videoRecordingDto.getFilesLocal();
        unreadConversation.senderId = videoRecordingDto.getCallid();
        unreadConversation.sdCardThumbnailPath = createCombinedThumbnail(videoRecordingDto.getFilesLocal());
        OncamApplication.getInstance().getSession().getDbHelper()
                .saveUnreadRecentCallMedia(unreadConversation);
        broadcastRecordingCompleted(OncamApplication.getContext());

    }
    private void handlePrivateCallRecording(VideoRecordingDto videoRecordingDto){
        
        // Recovers the upload id by removing "_" plus the current user id; for example, row id
        // "123_45" for user 45 becomes "123". String.replace removes every occurrence of that
        // suffix.
        String uploadId =  videoRecordingDto.getId().replace("_"+CommonUtils.getCurrentUserId(), "");
        OnetoOneCallRecording recording = OncamApplication.getInstance().getSession()
                .getDbHelper().getOneToOneRecording(uploadId);
        
        
        // Without a matching one-to-one record nothing is saved, although the caller still deletes
        // the download row.
        if(recording != null){
            
            OnetoOneCallRecording.LocalFile remoteLocalFile = new OnetoOneCallRecording.LocalFile();
            
            remoteLocalFile.setUrl(videoRecordingDto.getFilesRemote());
            
            recording.setRemoteLocalFile(remoteLocalFile);
            
            // Only the downloaded file's name is kept; processCompletedRecording resolves it
            // inside the video directory.
            recording.getRemoteLocalFile().setName(new File(videoRecordingDto.getFilesLocal()).getName());
            recording.getRemoteLocalFile().setUploaded(true);
            
            // The remote side is stored before the completion check. If the files are not ready,
            // the record keeps its remote details and is not deleted.
            recording = OncamApplication.getInstance()
                    .getSession().getDbHelper()
                    .updateOneToOneRecordingRemoteFile(recording);
                    
                    
            // Saves the conversation only if the self side already has the URL from the earlier
            // upload and both files pass the size check.
            processCompletedRecording(recording, OncamApplication.getContext());

            
      
        }
                
        
        
    }
    
}
