package com.ixlavio.global.ui.v5.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of page dots, one per item in its own colour, centred in the view. The current page's dot
 * is drawn larger; with animate the highlight slides from the previous page to the new one.
 */
public class DotIndicator extends View {
	private static final long ANIMATION_MS = 250;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Integer> colors = new ArrayList<Integer>();
	private int currentPage = 0;
	/** Highlight position in pages; between two pages while animating. */
	private float position = 0f;
	private ValueAnimator animator;

	public DotIndicator(Context context) {
		super(context);
	}

	public DotIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getNumberOfItems() {
		return colors.size();
	}

	/** One dot per colour; the current page is kept when it still exists, else reset to 0. */
	public void setNumberOfItems(List<Integer> itemColors) {
		colors.clear();
		if (itemColors != null) {
			colors.addAll(itemColors);
		}
		if (currentPage >= colors.size()) {
			currentPage = 0;
		}
		cancelAnimation();
		position = currentPage;
		invalidate();
	}

	public void setCurrentPage(int page, boolean animate) {
		if (page < 0 || page >= colors.size()) {
			return;
		}
		cancelAnimation();
		currentPage = page;
		if (animate && position != page) {
			animator = ValueAnimator.ofFloat(position, page);
			animator.setDuration(ANIMATION_MS);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator a) {
					position = (Float) a.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		} else {
			position = page;
			invalidate();
		}
	}

	private void cancelAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelAnimation();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = colors.size();
		if (count == 0) {
			return;
		}
		float radius = Math.min(getHeight() / 4f, getResources().getDisplayMetrics().density * 3f);
		float spacing = radius * 4f;
		float startX = (getWidth() - spacing * (count - 1)) / 2f;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			// The dot grows with its closeness to the highlight: 1.6x on the page, 1x a page away.
			float nearness = Math.max(0f, 1f - Math.abs(position - i));
			paint.setColor(colors.get(i));
			paint.setAlpha(nearness > 0f ? 255 : 140);
			canvas.drawCircle(startX + i * spacing, cy, radius * (1f + 0.6f * nearness), paint);
		}
	}
}
