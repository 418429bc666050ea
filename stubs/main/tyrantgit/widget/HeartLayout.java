// Stand-in for tyrantgit.widget.HeartLayout (the "HeartLayout" widget library), which no served
// jar provides. Written from the app's calls only: addHeart(color) and addStream(text) make a heart
// or a short text float up from the bottom centre of the layout, sway and fade out.
package tyrantgit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class HeartLayout extends RelativeLayout {
    private static final long LIFE_MS = 3000;

    private static class Floater {
        final long start = SystemClock.uptimeMillis();
        final int color;
        final String text;
        final float sway;
        final float phase;

        Floater(int color, String text, float sway, float phase) {
            this.color = color;
            this.text = text;
            this.sway = sway;
            this.phase = phase;
        }
    }

    private final List<Floater> floaters = new ArrayList<Floater>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();
    private final Random random = new Random();

    public HeartLayout(Context context) {
        this(context, null);
    }

    public HeartLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Each heart is only recorded here and painted straight onto this layout's canvas in
     * dispatchDraw, with no child view. The library instead adds a heart image view as a child for
     * each call and animates it along a path.
     */
    public void addHeart(int color) {
        add(new Floater(color, null, random.nextFloat() * 0.6f + 0.2f, random.nextFloat() * 6.28f));
    }

    public void addStream(String text) {
        add(new Floater(0xFFFFFFFF, text, 0.1f, 0f));
    }

    private void add(Floater f) {
        synchronized (floaters) {
            floaters.add(f);
        }
        postInvalidateOnAnimation();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float size = 14 * density;
        long now = SystemClock.uptimeMillis();
        boolean alive = false;
        synchronized (floaters) {
            for (Iterator<Floater> it = floaters.iterator(); it.hasNext(); ) {
                Floater f = it.next();
                float t = (now - f.start) / (float) LIFE_MS;
                if (t >= 1f) {
                    it.remove();
                    continue;
                }
                alive = true;
                float x = getWidth() / 2f + (float) Math.sin(f.phase + t * 6.28f) * f.sway * getWidth() / 4f;
                float y = getHeight() - size - t * (getHeight() - 2 * size);
                paint.setColor(f.color);
                paint.setAlpha((int) (255 * (1f - t)));
                if (f.text != null) {
                    paint.setTextSize(size * 1.4f);
                    canvas.drawText(f.text, x, y, paint);
                } else {
                    drawHeart(canvas, x, y, size * (0.6f + 0.4f * Math.min(1f, t * 5f)));
                }
            }
        }
        if (alive) {
            postInvalidateOnAnimation();
        }
    }

    /** A heart of width 2r centred on (cx, cy): two arcs on top, a point below. */
    private void drawHeart(Canvas canvas, float cx, float cy, float r) {
        heart.reset();
        heart.moveTo(cx, cy + r);
        heart.cubicTo(cx - 2 * r, cy - 0.2f * r, cx - r, cy - 1.5f * r, cx, cy - 0.5f * r);
        heart.cubicTo(cx + r, cy - 1.5f * r, cx + 2 * r, cy - 0.2f * r, cx, cy + r);
        heart.close();
        canvas.drawPath(heart, paint);
    }
}
