/*
 * Lets a caller receive a Bitmap once it has been loaded.
 */
package com.ixlavio.global.callbacks;

import android.graphics.Bitmap;

public interface BitmapCallback {
	void onBitmapLoaded(Bitmap bitmap);
}
