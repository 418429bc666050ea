package com.ixlavio.global.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The round record/snap button of the live chat: a progress bar drawn as a ring around the button,
 * filling as the recording (its progress against max) advances.
 */
public class TakeSnapButton extends ProgressBar {

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public TakeSnapButton(Context context) {
		this(context, null);
	}

	public TakeSnapButton(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(0xFFE53935);
		ringPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float inset = ringPaint.getStrokeWidth() / 2;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		float sweep = getMax() > 0 ? 360f * getProgress() / getMax() : 0;
		canvas.drawArc(bounds, -90, sweep, false, ringPaint);
	}
}
