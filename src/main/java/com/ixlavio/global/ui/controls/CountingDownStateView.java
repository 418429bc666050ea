/*
 * Draws a circular countdown: a filled disc, a full track ring, a progress arc that shrinks as
 * elapsedMillis grows, and the count in the centre. Callers set the start through the int
 * constructor or setCountValue, then update the public countValue and elapsedMillis and request
 * redraws themselves, because nothing in the view invalidates itself. The drawing geometry is
 * built in onSizeChanged, so onDraw depends on a size change having already created rectF. With
 * the auto-recording flag set, the count is shown as a clock string; otherwise it is shown as a
 * plain number.
 */
package com.ixlavio.global.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CountingDownStateView extends View {
	private float radius = 0;
	private float centerX;
	private float centerY;
	private Paint trackPaint;
	private Paint progressPaint;
	private Paint fillPaint;
	private Paint textPaint;
	protected Context context;
	private RectF rectF;
	protected float mStrokeWidth = 5;
	public int countValue = 0;
	/**
	 * Total count in seconds: onDraw multiplies it by 1000 to compare with elapsedMillis. Only the
	 * int constructor and setCountValue set it.
	 */
	private int initialCount = 0;
	public float elapsedMillis = 0;
	private boolean playingAutoRecordingVideo;

	public CountingDownStateView(Context context) 
	{
		super(context);
		this.context = context;
		initPaints();
	}
	
	public CountingDownStateView(Context context, int timerValue) 
	{
		super(context);
		this.context = context;
		countValue = timerValue;
		initialCount = timerValue;
		initPaints();
	}
	
	public CountingDownStateView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
		initPaints();
	}

	public CountingDownStateView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.context = context;
		initPaints();
	}
	
	/**
	 * Resets both the shown value and the total the arc measures against.
	 */
	public void setCountValue(int value)
	{
		countValue = value;
		initialCount = value;
	}
	
	public int getCountValue()
	{
		return countValue;
	}
	
	/**
	 * Drops empty leading units. Examples: 45 gives "45", 3725 gives "1:02:05", and 90061 gives
	 * "1d:01:01:01".
	 */
	public String formatTime(long seconds) 
    {
        long remainingSeconds;
        long remainingMinutes;
        long remainingHours;
        long remainingDays;

        remainingSeconds = seconds % 60;
        remainingMinutes = (seconds / 60) % 60;
        remainingHours = ((seconds / 60) / 60) % 24;
        remainingDays = ((seconds / 60) / 60) / 24;

        if ( remainingDays > 0 ) {
            return String.format("%dd:%02d:%02d:%02d", remainingDays, remainingHours, remainingMinutes, remainingSeconds);
        } else if ( remainingHours > 0 ) {
            return String.format("%d:%02d:%02d", remainingHours, remainingMinutes, remainingSeconds);
        } else if ( remainingMinutes > 0 ) {
            return String.format("%d:%02d", remainingMinutes, remainingSeconds);
        } else {
            return String.format("%d", remainingSeconds);
        }
    }

	@Override
	protected void onDraw(Canvas canvas) 
	{
		// draw main circle
		canvas.drawCircle(centerX, centerY, radius, fillPaint);

		// draw track circle
		canvas.drawArc(rectF, 0, 360, false, trackPaint);

		// Remaining fraction times 360; for example, initialCount 10 and elapsedMillis 2500 give
		// 360/10000*7500 = 270 degrees. A zero total draws no arc, which avoids dividing by zero.
		// The negative sweep below runs counter-clockwise from the top.
		float sweepAngle = initialCount > 0 ? (360.0f / (initialCount*1000) * ( (initialCount*1000) - elapsedMillis ) ) : 0;

		// draw progress circle
		canvas.drawArc(rectF, -90, -sweepAngle, false, progressPaint);
		
		
		if (isPlayingAutoRecordingVideo()) 
		{
			// The baseline sits two stroke widths below the centre so the text looks roughly
			// centred.
			canvas.drawText("" + formatTime(countValue), centerX, centerY + (mStrokeWidth*2), textPaint );
		} 
		else 
		{
			canvas.drawText("" + countValue, centerX, centerY + (mStrokeWidth*2), textPaint );
		}
	}
	
	@Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) 
	{
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        
        final View parent = ((View)getParent());
        parent.measure(0, 0);
        final int parentWidth = parent.getMeasuredWidth();
        final int parentHeight = parent.getMeasuredHeight();
        
        centerX = width * 0.5f; 
		centerY = height * 0.5f;
        radius = (width < height) ? (width * 0.25f) : (height * 0.25f);
        
		final int left = getPaddingLeft();
		final int top = getPaddingTop();
		final int right = getPaddingRight();
		final int bottom = getPaddingBottom();

		// The radius is the smaller half-dimension minus both paddings on that axis, then minus
		// the stroke width so the ring stays inside. For example, 200x300 with 10 px padding gives
		// 100-10-10-5 = 75, so the ring spans 25 to 175 across.
		if(centerX < centerY)
			radius = centerX - left - right;
		else
			radius = centerY - top - bottom;

		radius -= mStrokeWidth;

		rectF = new RectF(centerX - radius, centerY - radius,
			centerX + radius, centerY + radius);
    }
	
	private void initPaints()
	{
		int progressColor = Color.rgb(241, 247, 246);
		int trackColor = Color.rgb(197, 195, 185);
		int fillColor = Color.rgb(76, 71, 61);
		
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setAntiAlias(true);
		trackPaint.setDither(true);
		trackPaint.setColor(trackColor);
		trackPaint.setStyle(Paint.Style.STROKE);
		// Paint stroke widths copy mStrokeWidth once here; changing the field later moves the
		// radius and text offset but not the drawn stroke.
		trackPaint.setStrokeWidth(mStrokeWidth);

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setAntiAlias(true);
		progressPaint.setDither(true);
		progressPaint.setColor(progressColor);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(mStrokeWidth);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		fillPaint.setColor(fillColor);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setColor(progressColor);
		// The text size is 28 raw pixels and isn't scaled by screen density.
		textPaint.setTextSize(28f);
		textPaint.setTextAlign(Paint.Align.CENTER);

	}

	public boolean isPlayingAutoRecordingVideo() {
		return playingAutoRecordingVideo;
	}

	public void setPlayingAutoRecordingVideo(boolean playingAutoRecordingVideo) {
		this.playingAutoRecordingVideo = playingAutoRecordingVideo;
	}
}
