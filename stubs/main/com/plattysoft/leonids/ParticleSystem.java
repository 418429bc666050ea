// Stand-in for com.plattysoft.leonids.ParticleSystem (the Leonids particle library), which no
// served jar provides. Written from the app's calls only: bitmaps are emitted from the centre of an
// emitter view at a rate, each flying with a random speed and angle, under a constant
// acceleration and rotating, for a fixed time to live; they are drawn on an overlay view added to
// the parent view given to the constructor. Speeds are in px/ms, accelerations in px/ms^2, angles
// in degrees (0 = right, 90 = down), rotation speed in degrees per second.
package com.plattysoft.leonids;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

    private static class Particle {
        Bitmap bitmap;
        long born;
        float x0, y0, vx, vy, rotationSpeed;
    }

    private final ViewGroup parent;
    private final int maxParticles;
    private final List<Bitmap> bitmaps;
    private final long timeToLive;
    private final Random random = new Random();
    private final List<Particle> particles = new ArrayList<Particle>();

    private float speedMin, speedMax;
    private int angleMin, angleMax;
    private float ax, ay;
    private float rotationSpeed;

    private View overlay;
    private int[] emitterCentre;
    private int perSecond;
    private boolean emitting;
    private long lastEmit;
    private float pending;

    public ParticleSystem(ViewGroup parentView, int maxParticles, List<Bitmap> bitmaps, long timeToLive) {
        this.parent = parentView;
        this.maxParticles = maxParticles;
        this.bitmaps = new ArrayList<Bitmap>(bitmaps);
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.angleMin = minAngle;
        this.angleMax = maxAngle;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        double rad = Math.toRadians(angle);
        ax = (float) (acceleration * Math.cos(rad));
        ay = (float) (acceleration * Math.sin(rad));
        return this;
    }

    public ParticleSystem setRotationSpeed(float degreesPerSecond) {
        rotationSpeed = degreesPerSecond;
        return this;
    }

    /** Starts emitting particlesPerSecond particles from the centre of emitter until stopEmitting. */
    public void emit(View emitter, int particlesPerSecond) {
        int[] p = new int[2], e = new int[2];
        parent.getLocationInWindow(p);
        emitter.getLocationInWindow(e);
        emitterCentre = new int[]{e[0] - p[0] + emitter.getWidth() / 2, e[1] - p[1] + emitter.getHeight() / 2};
        perSecond = particlesPerSecond;
        lastEmit = SystemClock.uptimeMillis();
        emitting = true;
        if (overlay == null) {
            overlay = new View(parent.getContext()) {
                private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                private final Matrix matrix = new Matrix();

                @Override
                protected void onDraw(Canvas canvas) {
                    if (step()) {
                        postInvalidateOnAnimation();
                    }
                    long now = SystemClock.uptimeMillis();
                    synchronized (particles) {
                        for (Particle pt : particles) {
                            float t = now - pt.born;
                            float x = pt.x0 + pt.vx * t + ax * t * t / 2;
                            float y = pt.y0 + pt.vy * t + ay * t * t / 2;
                            matrix.setTranslate(-pt.bitmap.getWidth() / 2f, -pt.bitmap.getHeight() / 2f);
                            matrix.postRotate(pt.rotationSpeed * t / 1000f);
                            matrix.postTranslate(x, y);
                            paint.setAlpha((int) (255 * Math.max(0f, 1f - t / timeToLive)));
                            canvas.drawBitmap(pt.bitmap, matrix, paint);
                        }
                    }
                }
            };
            parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        overlay.postInvalidateOnAnimation();
    }

    /** Emits the particles due since the last frame and drops expired ones; false when all is done. */
    private boolean step() {
        long now = SystemClock.uptimeMillis();
        synchronized (particles) {
            for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
                if (now - it.next().born >= timeToLive) it.remove();
            }
            if (emitting && !bitmaps.isEmpty()) {
                pending += (now - lastEmit) * perSecond / 1000f;
                lastEmit = now;
                while (pending >= 1f) {
                    pending -= 1f;
                    if (particles.size() < maxParticles) particles.add(newParticle(now));
                }
            }
            return emitting || !particles.isEmpty();
        }
    }

    private Particle newParticle(long now) {
        Particle pt = new Particle();
        pt.bitmap = bitmaps.get(random.nextInt(bitmaps.size()));
        pt.born = now;
        pt.x0 = emitterCentre[0];
        pt.y0 = emitterCentre[1];
        float speed = speedMin + random.nextFloat() * (speedMax - speedMin);
        double angle = Math.toRadians(angleMin + random.nextInt(Math.max(1, angleMax - angleMin + 1)));
        pt.vx = (float) (speed * Math.cos(angle));
        pt.vy = (float) (speed * Math.sin(angle));
        pt.rotationSpeed = rotationSpeed;
        return pt;
    }

    /** No new particles; those in flight live out their time. */
    public void stopEmitting() {
        emitting = false;
    }

    /** Stops at once: every particle goes and the overlay is removed. */
    public void cancel() {
        emitting = false;
        synchronized (particles) {
            particles.clear();
        }
        if (overlay != null) {
            parent.removeView(overlay);
            overlay = null;
        }
    }
}
