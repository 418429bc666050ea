/*
 * Image view that zooms with a pinch. A ScaleGestureDetector multiplies a running scale factor,
 * kept between 1 and 5. onDraw scales the canvas by that factor around the top-left corner before
 * the superclass draws, then restores the canvas.
 */
package com.ixlavio.global.util;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomableImageView extends RoundedImageView
{
    private static float MIN_SCALE = 1f;
    private static float MAX_SCALE = 5f;

    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;

    public ZoomableImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        scaleDetector.onTouchEvent(ev);
        // Returning true claims every touch, so the detector receives each gesture from start to
        // end.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // save and restore keep the scale from leaking into later drawing on the same canvas.
        canvas.save();
        canvas.scale(scale, scale);
        super.onDraw(canvas);
        canvas.restore();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            scale *= detector.getScaleFactor();
            // The clamp keeps the factor in range: 4 × 1.5 gives 6, which becomes 5, and 1 × 0.8
            // gives 0.8, which becomes 1.
            scale = Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE));
            invalidate();
            return true;
        }
    }
}
