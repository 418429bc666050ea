package com.ixlavio.global.util;

import java.io.File;

/**
 * Upload of a user's image through UploadManager; the callback gets the request id, the status
 * and (on success) the uploaded URL without scheme.
 */
public class ImageUploadTask extends UploadRequest {

    public static final int STATUS_COMPLETED = STATUS_SUCCESS;
    public static final int STATUS_FAILED = UploadRequest.STATUS_FAILED;

    public interface Callback {
        void onResult(String key, int event, Object result);
    }

    private final String userId;

    private ImageUploadTask(String userId, File file) {
        super(file, file.getName());
        this.userId = userId;
    }

    public static ImageUploadTask create(String userId, File file, final Callback callback) {
        ImageUploadTask task = new ImageUploadTask(userId, file);
        task.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String id, int status, Object result) {
                callback.onResult(id, status, result);
            }
        });
        return task;
    }

    public String getUserId() {
        return userId;
    }
}
