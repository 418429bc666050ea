/*
 * Draws a circular countdown: a dark filled disc, a full ring as the track, a progress arc and the
 * count in the centre. Callers write the public countValue and elapsedMillis fields and redraw,
 * while setCountValue also records the starting count that scales the arc. onSizeChanged computes
 * the centre, radius and arc bounds, so it must have run before onDraw can draw.
 */
package com.ixlavio.global.ui.v5.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CountingDownStateView extends View {

    private float centerX;
    private float centerY;
    private float radius = 0;
    protected Context context;
    private Paint arcPaint;
    private Paint progressPaint;
    private Paint centerPaint;
    private Paint textPaint;
    private RectF arcBounds;
    protected float strokeWidth = 5;
    /**
     * Shown in the centre; setCountValue also copies it into initialCount, but writing the field
     * directly does not.
     */
    public int countValue = 0;
    private int initialCount = 0;
    /**
     * Time passed since the countdown started, in milliseconds, used only for the arc.
     */
    public float elapsedMillis = 0;
    private boolean playingAutoRecordingVideo;

    public CountingDownStateView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public CountingDownStateView(Context context, int countValue) {
        super(context);
        this.context = context;
        this.countValue = countValue;
        initialCount = countValue;
        initPaints();
    }

    public CountingDownStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    public CountingDownStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initPaints();
    }

    public void setCountValue(int countValue) {
        this.countValue = countValue;
        this.initialCount = countValue;
    }

    public int getCountValue() {
        return this.countValue;
    }

    /**
     * Splits a count of seconds and drops leading zero units. For example, 3725 gives "1:02:05",
     * 90000 gives "1d:01:00:00" and 45 gives "45".
     */
    public String formatTime(long time) {
        long seconds = (time % 60);
        long minutes = ((time / 60) % 60);
        long hours = ((time / 3600) % 24);
        long days = ((time / 3600) / 24);

        if (days > 0) {
            return String.format("%dd:%02d:%02d:%02d", days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else if (minutes > 0) {
            return String.format("%d:%02d", minutes, seconds);
        } else
            return String.format("%d", seconds);
    }

    @Override
    protected void onDraw(Canvas canvas) {


        canvas.drawCircle(centerX, centerY, radius, centerPaint);
        canvas.drawArc(arcBounds, 0, 360, false, arcPaint);
        // The angle is negative, so the arc runs counter-clockwise from the top (-90). For
        // example, with initialCount 10 and elapsedMillis 2500, the sweep is -(10000-2500)*0.036 =
        // -270 degrees, and the arc shrinks to 0 at 10000 ms. With no initial count, no arc is
        // drawn.
        float sweepAngle = initialCount > 0 ? -1 * (initialCount * 1000 - elapsedMillis) * (360.0f / (initialCount * 1000)) : 0;
        canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
        if (this.isPlayingAutoRecording()) {
            // The baseline sits two stroke widths (10 px) below the centre, which moves the
            // centred text down to look vertically centred.
            canvas.drawText("" + formatTime(countValue), centerX, centerY + strokeWidth * 2, textPaint);
        } else {
            canvas.drawText("" + countValue, centerX, centerY + strokeWidth * 2, textPaint);
        }

    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        View parentView = (View) this.getParent();
        parentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int viewWidth = parentView.getMeasuredWidth();
        int viewHeight = parentView.getMeasuredHeight();

        centerX = (float) xNew * 0.5f;
        centerY = (float) yNew * 0.5f;
        radius = xNew < yNew ? xNew * 0.25f : yNew * 0.25f;

        int paddingLeft = this.getPaddingLeft();
        int paddingTop = this.getPaddingTop();
        int paddingRight = this.getPaddingRight();
        int paddingBottom = this.getPaddingBottom();

        // The radius that counts is half the shorter side minus the two paddings on that axis. For
        // a 200x300 view without padding this is 100, and after the stroke is taken off, 95.
        if (centerX < centerY) {
            radius = ((float) centerX - paddingLeft - paddingRight);
        } else {
            radius = ((float) centerY - paddingTop - paddingBottom);
        }

        // Taking off the stroke width keeps the ring inside the view.
        radius -= strokeWidth;

        arcBounds = new RectF(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
        );

    }

    /**
     * The stroke widths are copied from strokeWidth here, so changing the field after construction
     * does not change the rings.
     */
    private void initPaints() {

        int gray = Color.rgb(241, 247, 246);
        int trackColor = Color.rgb(197, 195, 185);
        int dark_gray = Color.rgb(76, 71, 61);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setAntiAlias(true);
        arcPaint.setDither(true);
        arcPaint.setColor(trackColor);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setColor(gray);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setAntiAlias(true);
        centerPaint.setDither(true);
        centerPaint.setColor(dark_gray);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(gray);
        // Paint text size is in pixels, so 28 does not scale with screen density.
        textPaint.setTextSize(28);
        textPaint.setTextAlign(Paint.Align.CENTER);


    }

    public boolean isPlayingAutoRecording() {
        return playingAutoRecordingVideo;
    }

    public void setPlayingAutoRecordingVideo(boolean playingAutoRecordingVideo) {
        this.playingAutoRecordingVideo = playingAutoRecordingVideo;
    }
}
