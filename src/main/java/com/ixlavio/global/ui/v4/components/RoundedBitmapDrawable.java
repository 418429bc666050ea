package com.ixlavio.global.ui.v4.components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to a circle, for chat avatars. The bitmap is scaled to cover the
 * width x height box; the circle is inset by margin pixels from the box, and an optional ring of
 * borderWidth pixels is drawn with borderPaint (no ring when borderPaint is null or the width 0).
 */
public class RoundedBitmapDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final BitmapShader shader;
	private final Bitmap bitmap;
	private final int width;
	private final int height;
	private final int margin;
	private final int borderWidth;
	private final Paint borderPaint;
	private final RectF box = new RectF();

	public RoundedBitmapDrawable(Bitmap bitmap, int width, int height, int margin, int borderWidth, Paint borderPaint) {
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
		this.margin = margin;
		this.borderWidth = borderWidth;
		this.borderPaint = borderPaint;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		if (borderPaint != null) {
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setAntiAlias(true);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		box.set(bounds);
		// Centre-crop: the bitmap's shorter side fills the box.
		float scale = Math.max(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate(box.left + (box.width() - bitmap.getWidth() * scale) / 2f,
				box.top + (box.height() - bitmap.getHeight() * scale) / 2f);
		shader.setLocalMatrix(m);
	}

	@Override
	public void draw(Canvas canvas) {
		float radius = Math.min(box.width(), box.height()) / 2f - margin;
		if (radius <= 0) return;
		canvas.drawCircle(box.centerX(), box.centerY(), radius, paint);
		if (borderPaint != null && borderWidth > 0) {
			canvas.drawCircle(box.centerX(), box.centerY(), radius - borderWidth / 2f, borderPaint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
