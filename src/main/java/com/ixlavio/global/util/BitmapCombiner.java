package com.ixlavio.global.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.List;

/**
 * Puts bitmaps side by side, left to right, each scaled to the tallest one's height: the
 * thumbnail of a one-on-one recording shows both participants' frames.
 */
public class BitmapCombiner {

    private BitmapCombiner() {
    }

    public static Bitmap combine(List<Bitmap> bitmaps) {
        if (bitmaps == null || bitmaps.isEmpty()) throw new IllegalArgumentException("no bitmaps to combine");
        int height = 0;
        for (Bitmap b : bitmaps) height = Math.max(height, b.getHeight());
        int width = 0;
        for (Bitmap b : bitmaps) width += scaledWidth(b, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int left = 0;
        for (Bitmap b : bitmaps) {
            int w = scaledWidth(b, height);
            canvas.drawBitmap(b, null, new Rect(left, 0, left + w, height), paint);
            left += w;
        }
        return result;
    }

    private static int scaledWidth(Bitmap b, int height) {
        return Math.max(1, Math.round(b.getWidth() * (float) height / b.getHeight()));
    }
}
