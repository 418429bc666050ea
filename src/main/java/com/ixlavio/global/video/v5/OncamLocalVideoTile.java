/*
 * A transparent TextureView that acts as one user's video tile, identified and sorted by a user
 * id. A tile built with a user id listens to its own surface. When that surface appears, it hands
 * it to the current camera manager and starts the camera. When the surface is destroyed, a local
 * tile stops the camera and clears the surface. Once a video size is stored, a size change
 * rescales the view's transform so the picture fills the view, with any overflow cropped equally
 * on both sides.
 */
package com.ixlavio.global.video.v5;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.TextureView;

import com.ixlavio.global.util.UiUtils;

import java.util.Random;

public class OncamLocalVideoTile extends TextureView implements TextureView.SurfaceTextureListener, Comparable<OncamLocalVideoTile>
{

    private String username;

    private String fullName;

    /**
     * True by default. onSurfaceTextureDestroyed stops the camera only while this is true.
     */
    private boolean local = true;

    /**
     * This is the sort key used by compareTo.
     */
    private int userId;

    /**
     * Stays 0 until setVideoSize is called. While videoHeight is 0, surface size changes and
     * adjustAspectRatio() do nothing.
     */
    private int videoWidth = 0;

    private int videoHeight = 0;

    public OncamLocalVideoTile(Context context)
    {
        super(context);
    }

    /**
     * Only this constructor makes the view non-opaque and registers the surface callbacks below.
     * Tiles built any other way get no camera start or stop from their surface.
     */
    public OncamLocalVideoTile(Context context, int vUsrId)
    {
        super(context);
        this.userId = vUsrId;

        this.setOpaque(false);
        setSurfaceTextureListener(this);
    }

    public OncamLocalVideoTile(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OncamLocalVideoTile(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Only stores the size. It does not rescale; call adjustAspectRatio() afterwards to apply it
     * to a surface that already exists.
     */
    public void setVideoSize(final int width, final int height)
    {
        videoWidth = width;
        videoHeight = height;
    }

    public Integer getUserId()
    {
        // Returns a new boxed copy, so changing it does not change the tile.
        return new Integer(userId);
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public boolean isLocal()
    {
        return local;
    }

    public void setLocal(boolean local)
    {
        this.local = local;
        if (!this.local)
        {
            Random random = new Random();
        }

    }

    /**
     * Orders tiles by ascending user id. Two tiles with the same id compare as 0.
     */
    @Override
    public int compareTo(@NonNull OncamLocalVideoTile another)
    {
        return new Integer(userId).compareTo(another.userId);
    }

    /**
     * Runs whether or not the tile is local. If no camera manager instance exists, the surface is
     * left unused.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        UiUtils.logLn("PG: 3826: OncamLocalVideoTile: onSurfaceTextureAvailable: hashcode: " + hashCode());

        UiUtils.logLn("PG: NEW_SCHEME: OncamLocalVideoTile: " + userId + " : onSurfaceTextureAvailable: w: " + width + ", h: " + height);
        if (OncamCameraManager.getCurrentInstance() != null)
        {
            OncamCameraManager.getCurrentInstance().setupSurfaceTexture(surface);
            OncamCameraManager.getCurrentInstance().startCamera();
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        UiUtils.logLn("PG: 3826: OncamLocalVideoTile: onSurfaceTextureSizeChanged: hashcode: " + hashCode());
        UiUtils.logLn("PG: NEW_SCHEME: OncamLocalVideoTile: " + userId + " : onSurfaceTextureSizeChanged: w: " + width + ", h: " + height);
        if (videoHeight == 0 || videoHeight == 0)
        {
            // video size not initialized yet, we do nothing
            return;
        }

        adjustAspectRatio(videoHeight, videoWidth);
    }

    public void adjustAspectRatio()
    {
        if (videoHeight == 0 || videoHeight == 0)
        {
            // video size not initialized yet, we do nothing
            return;
        }

        adjustAspectRatio(videoHeight, videoWidth);
    }

    /**
     * Stops the camera before clearing its surface. Returning false tells TextureView not to
     * release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        UiUtils.logLn("PG: 3826: OncamLocalVideoTile: onSurfaceTextureDestroyed: hashcode: " + hashCode());
        UiUtils.logLn("PG: NEW_SCHEME: OncamLocalVideoTile: " + userId + " : onSurfaceTextureDestroyed");
        if (isLocal() && OncamCameraManager.getCurrentInstance() != null)
        {
            OncamCameraManager.getCurrentInstance().stopCamera();
            OncamCameraManager.getCurrentInstance().setupSurfaceTexture(null);
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }

    /**
     * Center-crops the content into the view. Example: 1024x576 content in a 1000x1000 view gives
     * a scaled size of 1777x1000, an x scale of 1.777, a y scale of 1, and cx = (1000-1777)/2 =
     * -388. The picture is shifted left so equal parts hang off each side.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight)
    {

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        Point point = calculate(videoWidth, videoHeight, viewWidth, viewHeight);

        // These are negative whenever the scaled size is larger than the view, and Java integer
        // division rounds them toward zero.
        int cx = (viewWidth - point.x) / 2;
        int cy = (viewHeight - point.y) / 2;

        Matrix matrix = new Matrix();
        getTransform(matrix);
        // The factors are relative to the view size, because the texture is mapped onto the full
        // view bounds before this transform is applied.
        matrix.setScale(
                (float) point.x / viewWidth,
                (float) point.y / viewHeight);
        matrix.postTranslate(cx, cy);
        setTransform(matrix);
    }

    /**
     * Returns the size that keeps the content's ratio while covering the view on both axes.
     * Example: a 576x1024 view with 1000x1000 content gives a ratio of 1 against 0.5625, so the
     * result is (1000/0.5625 = 1777, 1024).
     */
    private Point calculate(float videoWidth, float videoHeight, float viewWidth, float viewHeight)
    {
        Point point = new Point();

        float videoRatio = videoWidth / videoHeight;
        float viewRatio = viewWidth / viewHeight;
        // This is exact float equality, so ratios that differ only slightly take one of the
        // cropping branches. They then produce nearly the view size.
        if (videoRatio == viewRatio)
        {
            point.set((int) viewWidth, (int) viewHeight);
        }
        else if (videoRatio > viewRatio)
        {
            // video wider than view
            point.set((int) (videoRatio * viewHeight), (int) viewHeight);
        }
        else
        {
            point.set((int) viewWidth, (int) (viewWidth / videoRatio));
        }

        return point;
    }
}
