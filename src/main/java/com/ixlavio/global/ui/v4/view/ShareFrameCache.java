package com.ixlavio.global.ui.v4.view;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of the frames captured for sharing, bounded to 1/16 of the heap. A drop-in
 * screen clears it on start so it begins with the memory free and no frame of an older call.
 */
public final class ShareFrameCache {
	private static final LruCache<String, Bitmap> cache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};

	private ShareFrameCache() {
	}

	public static void clear() {
		cache.evictAll();
	}
}
