package com.ixlavio.global.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.List;

/**
 * Builds one square picture out of several (participants' avatars): laid out in a grid of
 * near-equal cells, each picture center-cropped into its cell.
 */
public class CollageUtils {
	private static final int SIZE = 480;

	public static Bitmap createCollage(List<Bitmap> bitmaps) {
		Bitmap collage = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(collage);
		canvas.drawColor(Color.BLACK);
		int count = bitmaps == null ? 0 : bitmaps.size();
		if (count == 0) {
			return collage;
		}
		int cols = (int) Math.ceil(Math.sqrt(count));
		int rows = (int) Math.ceil(count / (double) cols);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (int i = 0; i < count; i++) {
			Bitmap b = bitmaps.get(i);
			if (b == null) {
				continue;
			}
			int row = i / cols;
			// the last row's cells share its width when it is not full
			int inRow = row == rows - 1 ? count - row * cols : cols;
			int col = i % cols;
			Rect dst = new Rect(col * SIZE / inRow, row * SIZE / rows, (col + 1) * SIZE / inRow, (row + 1) * SIZE / rows);
			canvas.drawBitmap(b, centerCrop(b, dst.width(), dst.height()), dst, paint);
		}
		return collage;
	}

	/** The part of b with the aspect ratio w:h, centered. */
	static Rect centerCrop(Bitmap b, int w, int h) {
		int bw = b.getWidth(), bh = b.getHeight();
		if ((long) bw * h > (long) bh * w) {
			int cw = (int) ((long) bh * w / h);
			return new Rect((bw - cw) / 2, 0, (bw + cw) / 2, bh);
		}
		int ch = (int) ((long) bw * h / w);
		return new Rect(0, (bh - ch) / 2, bw, (bh + ch) / 2);
	}
}
