/*
 * Builds a TextView bar on demand and adds it at the top of the content with addContentView. The
 * bar field and its parent together act as the showing flag. A touch listener drags the bar
 * sideways. On release the bar either snaps back or close() animates it out, then removes it.
 * start() is a no-op while the bar is shown, so onOpened fires once for each bar shown.
 */
package com.ixlavio.global.ui.v5.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.util.Log;

/**
 * A bar laid over the top of an activity's content. start() shows it and reports onOpened;
 * swiping it sideways past a third of its width slides it out and reports onClosed. stop()
 * takes it away without a callback.
 */
public class CallOverlay {

	private static final String TAG = CallOverlay.class.getSimpleName();
	private static final int ANIMATION_MS = 200;

	public interface CallOverlayListener {
		void onOpened();
		void onClosed();
	}

	private final Activity activity;
	private CallOverlayListener listener;
	private TextView bar;
	/**
	 * Raw X of the last ACTION_DOWN. Screen coordinates are used so that translating the bar while
	 * dragging does not move the reference point.
	 */
	private float downX;

	public CallOverlay(Activity activity) {
		this.activity = activity;
	}

	public void setListener(CallOverlayListener listener) {
		this.listener = listener;
	}

	public boolean isShowing() {
		// bar is null after remove(), and a bar removed by other code has no parent.
		return bar != null && bar.getParent() != null;
	}

	public void start() {
		if (isShowing()) {
			return;
		}
		Log.TRACE(TAG, "start");
		bar = new TextView(activity);
		bar.setText(R.string.v5ui_swipe_to_dismiss);
		bar.setTextColor(Color.WHITE);
		bar.setBackgroundColor(0xAA000000);
		bar.setGravity(Gravity.CENTER);
		// For example, 12 dp at density 2.0 becomes 24 px on every side.
		int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
		bar.setPadding(padding, padding, padding, padding);
		bar.setOnTouchListener(new SwipeListener());
		activity.addContentView(bar, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		if (listener != null) {
			listener.onOpened();
		}
	}

	public void stop() {
		Log.TRACE(TAG, "stop");
		remove();
	}

	private void remove() {
		if (isShowing()) {
			((ViewGroup) bar.getParent()).removeView(bar);
		}
		// The field is nulled even when the bar was not attached, so the next start() builds a
		// fresh bar.
		bar = null;
	}

	/** Slides the bar out to the side it was swiped to, then removes it and reports onClosed. */
	private void close(float direction) {
		// The bar being animated is captured, so the end callback can tell whether it was replaced
		// meanwhile.
		final View view = bar;
		view.animate().translationX(direction * view.getWidth()).alpha(0f).setDuration(ANIMATION_MS)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// If stop() or a new start() replaced the bar during the slide, nothing is
						// removed and onClosed is not reported.
						if (bar == view) {
							remove();
							if (listener != null) {
								listener.onClosed();
							}
						}
					}
				});
	}

	private class SwipeListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					return true;
				case MotionEvent.ACTION_MOVE:
					// The bar follows the finger horizontally only.
					v.setTranslationX(event.getRawX() - downX);
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					float dx = event.getRawX() - downX;
					// For example, on a 900 px bar the threshold is 300 px. A dx of -320 calls
					// close(-1), which slides the bar 900 px to the left.
					if (Math.abs(dx) > v.getWidth() / 3f) {
						close(Math.signum(dx));
					} else {
						// The listener is cleared so the view's reused animator does not run a
						// close callback when the snap-back ends.
						v.animate().translationX(0).setDuration(ANIMATION_MS).setListener(null);
					}
					return true;
				default:
					// Other actions are not consumed.
					return false;
			}
		}
	}
}
