/*
 * Lazily created singleton that forwards pause and resume requests to the DownloadManager
 * singleton.
 */
package com.ixlavio.global.util;

import com.ixlavio.global.downloader.DownloadManager;

/**
 * Used for download resume/pause
 */
public class DownloadController {
    private static DownloadController instance;

    /**
     * Creates the instance on a call that finds the field null.
     */
    public static DownloadController getInstance() {
        if (instance == null) synchronized (DownloadController.class) {
            instance = new DownloadController();
        }
        return instance;
    }

    private DownloadController() {
    }

    /**
     * Each call looks up DownloadManager.getInstance() anew rather than holding a reference.
     */
    public void pauseDownloads() {
        DownloadManager.getInstance().pauseDownloading();
    }

    public void resumeDownloads() {
        DownloadManager.getInstance().resumeDownloading();
    }

    public void onStatusChanged(String status) {

    }

    public void onError(String errorCode) {

    }

    public void onStart() {

    }

    public void onStop() {

    }
}
