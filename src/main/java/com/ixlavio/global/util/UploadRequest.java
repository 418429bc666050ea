package com.ixlavio.global.util;

import com.ixlavio.global.service.http.HTTPServiceAPI;

import java.io.File;
import java.util.UUID;

/**
 * One file to upload through UploadManager: the file, the name it is sent under, where it goes
 * (HTTPServiceAPI.URL + UPLOAD_FILE unless another endpoint is set) and who hears the outcome.
 */
public class UploadRequest {

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    public static final int INITIAL_RETRY_COUNT = 0;
    public static final int DEFAULT_MAX_RETRIES = 3;

    /** Told once per request: STATUS_SUCCESS with the uploaded URL, or STATUS_FAILED with the error text. */
    public interface StatusListener {
        void onStatusChanged(String id, int status, Object result);
    }

    /** Caller-side callback keyed by the uploaded file's name. */
    public interface UploadCallback {
        void onUploadEvent(String fileName, int status, Object result);
    }

    private final String id = UUID.randomUUID().toString();
    private final File file;
    private final String fileName;
    private StatusListener listener;
    private int retryCount = INITIAL_RETRY_COUNT;
    private int maxRetries = DEFAULT_MAX_RETRIES;
    private String endpoint;

    protected UploadRequest(File file, String fileName) {
        this.file = file;
        this.fileName = fileName;
    }

    public static UploadRequest create(File file, final UploadCallback callback) {
        final UploadRequest request = new UploadRequest(file, file.getName());
        request.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String id, int status, Object result) {
                callback.onUploadEvent(request.getFileName(), status, result);
            }
        });
        return request;
    }

    public String getId() { return id; }
    public File getFile() { return file; }
    public String getFileName() { return fileName; }
    public StatusListener getListener() { return listener; }
    public void setListener(StatusListener listener) { this.listener = listener; }
    public int getRetryCount() { return retryCount; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    public int getMaxRetries() { return maxRetries; }

    public String getBaseUrl() {
        return HTTPServiceAPI.URL;
    }

    public String getEndpoint() {
        return endpoint != null ? endpoint : HTTPServiceAPI.UPLOAD_FILE;
    }

    public void setEndpoint(String endpoint) { this.endpoint = endpoint; }
}
