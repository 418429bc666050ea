package com.ixlavio.global.ui.v4.view;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of video preview frames, bounded to 1/16 of the heap. A drop-in
 * screen clears it on start so it begins with the memory free and no preview of an older call.
 */
public final class VideoPreviewCache {
	private static final LruCache<String, Bitmap> cache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};

	private VideoPreviewCache() {
	}

	public static void clear() {
		cache.evictAll();
	}
}
