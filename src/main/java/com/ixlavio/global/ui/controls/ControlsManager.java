package com.ixlavio.global.ui.controls;

import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.global.util.Log;

import java.lang.ref.WeakReference;

/**
 * Process-wide holder of the container the call screen adds its video views to
 * (R.id.addVideoContainer). The live chat attaches it in onCreate and clears it on release; the
 * drop-in screen reaches the same instance through CallControlsManager.
 */
public class ControlsManager {

	private static final String TAG = ControlsManager.class.getSimpleName();
	private static ControlsManager instance;
	private WeakReference<View> container = new WeakReference<View>(null);

	public static synchronized ControlsManager getInstance() {
		if (instance == null) {
			instance = new ControlsManager();
		}
		return instance;
	}

	public void attachContainer(View view) {
		Log.DEBUG(TAG, "attachContainer " + view);
		container = new WeakReference<View>(view);
	}

	public void attachView(View view) {
		attachContainer(view);
	}

	/** Removes the views added to the container and forgets it. */
	public void clear() {
		View view = container.get();
		if (view instanceof ViewGroup) {
			((ViewGroup) view).removeAllViews();
		}
		container = new WeakReference<View>(null);
	}

	public void release() {
		clear();
	}
}
