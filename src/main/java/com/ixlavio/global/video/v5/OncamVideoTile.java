package com.ixlavio.global.video.v5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.ixlavio.global.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;


/**
 * Remote user's video view, the counterpart of OncamLocalVideoTile. While its surface exists the
 * tile is attached to the native layer, whose tile updater (OncamTilesUpdater) renders each remote
 * stream. Until the first frame the user's picture is drawn into the surface.
 */
public class OncamVideoTile extends TextureView implements TextureView.SurfaceTextureListener {
	private static final String TAG = OncamVideoTile.class.getSimpleName();


	private final int userId;
	private final String pictureUrl;
	private boolean local = false;
	private volatile boolean renderState = true;
	private volatile Surface surface;

	public OncamVideoTile(Context context, int userId, String pictureUrl) {
		super(context);
		this.userId = userId;
		this.pictureUrl = pictureUrl;
		setOpaque(false);
		setSurfaceTextureListener(this);
	}

	public Integer getUserId() {
		return userId;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	/** false stops the updater from rendering into this tile; the surface stays attached. */
	public void setRenderState(boolean state) {
		renderState = state;
	}

	/** Leaves the native layer: the updater no longer renders here and the surface is released. */
	public void detachNative() {
		Log.DEBUG(TAG, "detachNative " + userId);
		Surface s = surface;
		surface = null;
		if (s != null) {
			s.release();
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
		Log.DEBUG(TAG, "attach " + userId + " " + width + "x" + height);
		surface = new Surface(st);
		if (pictureUrl != null && ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().loadImage(pictureUrl, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
					drawPicture(bitmap);
				}
			});
		}
	}

	/**
	 * Draws the picture centre-cropped as the placeholder until video arrives, through a surface of
	 * its own that is released at once, so the native renderer can still connect to the texture
	 * (when it already has, the draw fails and is skipped).
	 */
	private synchronized void drawPicture(Bitmap bitmap) {
		SurfaceTexture st = getSurfaceTexture();
		if (surface == null || st == null || bitmap == null) {
			return;
		}
		Surface s = new Surface(st);
		try {
			Canvas canvas = s.lockCanvas(null);
			try {
				canvas.drawColor(Color.BLACK);
				int w = canvas.getWidth(), h = canvas.getHeight();
				float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
				int cw = (int) (w / scale), ch = (int) (h / scale);
				int cx = (bitmap.getWidth() - cw) / 2, cy = (bitmap.getHeight() - ch) / 2;
				canvas.drawBitmap(bitmap, new Rect(cx, cy, cx + cw, cy + ch), new Rect(0, 0, w, h), null);
			} finally {
				s.unlockCanvasAndPost(canvas);
			}
		} catch (Exception e) {
			Log.DEBUG(TAG, "picture of " + userId + " not drawn: " + e);
		} finally {
			s.release();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
		Log.DEBUG(TAG, "size " + userId + " " + width + "x" + height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
		detachNative();
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture st) {
	}
}
