package com.ixlavio.global.video.player;

import android.graphics.Bitmap;

/**
 * One decoded video frame handed up by the native decoder: ARGB pixels, size, and the position
 * (milliseconds into the file) it was taken at.
 */
public class OncamTnumbnailImage {

    private final int width;
    private final int height;
    private final int[] pixels;
    private final long seekTime;

    public OncamTnumbnailImage(int width, int height, int[] pixels, long seekTime) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.seekTime = seekTime;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Milliseconds into the video. */
    public long getSeekTime() {
        return seekTime;
    }

    /** A new bitmap of the frame, or null when the frame holds no pixels. */
    public Bitmap toBitmap() {
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) return null;
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
