// Stand-in for com.wang.avi.AVLoadingIndicatorView (the AVLoadingIndicatorView library), which no
// served jar provides. Written from the app's calls only: setIndicator(name) picks the look from
// the indicator's name (Line* = pulsing bars, Ball*/Pulse = pulsing dots, anything else = a
// spinning arc), show() makes it visible and animates it, hide() stops it and hides it.
package com.wang.avi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class AVLoadingIndicatorView extends View {
    private static final int STYLE_DOTS = 0, STYLE_BARS = 1, STYLE_ARC = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int style = STYLE_DOTS;
    private float phase;
    private ValueAnimator animator;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    /**
     * Only three looks stand for every indicator name here: names starting with Line give five
     * bars, Ball names without Rotate or Spin give three dots, and every other name, an unknown
     * one too, gives a rotating arc. The library instead builds and draws the indicator class the
     * name refers to.
     */
    public void setIndicator(String indicatorName) {
        if (indicatorName == null) return;
        if (indicatorName.startsWith("Line")) {
            style = STYLE_BARS;
        } else if (indicatorName.startsWith("Ball") && !indicatorName.contains("Rotate") && !indicatorName.contains("Spin")) {
            style = STYLE_DOTS;
        } else {
            style = STYLE_ARC;
        }
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    phase = (Float) a.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
    }

    public void hide() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (style == STYLE_ARC) {
            float stroke = Math.min(w, h) / 10f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            rect.set(stroke, stroke, w - stroke, h - stroke);
            canvas.drawArc(rect, phase * 360f, 270f, false, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        // Three dots or five bars, each pulsing a step behind its left neighbour.
        int n = style == STYLE_DOTS ? 3 : 5;
        float cell = w / n;
        for (int i = 0; i < n; i++) {
            float s = 0.4f + 0.6f * (float) Math.abs(Math.sin(Math.PI * (phase + i / (float) n)));
            float cx = cell * (i + 0.5f);
            if (style == STYLE_DOTS) {
                canvas.drawCircle(cx, h / 2f, cell * 0.35f * s, paint);
            } else {
                float bh = h * s / 2f;
                canvas.drawRect(cx - cell * 0.25f, h / 2f - bh, cx + cell * 0.25f, h / 2f + bh, paint);
            }
        }
    }
}
