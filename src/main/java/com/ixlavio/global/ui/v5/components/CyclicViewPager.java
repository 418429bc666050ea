/*
 * A horizontal pager built from three full-size Page frames that cycle. Each page carries a
 * position tag (LEFT, CENTER or RIGHT), and onLayout places the pages one width apart, shifted by
 * offsetX. A finished swipe rotates the tags instead of reordering the children.
 * onInterceptTouchEvent decides whether a gesture may move the pager, skipping touches over
 * comment rows in the bottom bar list, the YouTube layout and the bottom bar of the current
 * OncamGoLive, and passing touches to that activity's video tile manager. On release,
 * settlePosition animates offsetX to the chosen page, then rotates the tags and notifies a
 * PagerCallback.
 */
package com.ixlavio.global.ui.v5.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;

public class CyclicViewPager extends ViewGroup {

	private static final String TAG = CyclicViewPager.class.getSimpleName();
	// Items
	private Page rightPage;
	private Page leftPage;
	private Page centerPage;

	/**
	 * When set, each page is laid out from customTop down to the bottom instead of from 0.
	 */
	private boolean hasCustomTop;
	private int customTop;

	// flags
	private boolean animating = false;
	/**
	 * animating is set on ACTION_DOWN and cleared when a settle finishes. While it is true, the
	 * pager keeps following a drag even after pagerEnabled is turned off.
	 */
	private boolean pagerEnabled = true;

	// Internal
	private int touchSlop;
	private float touchStartX;
	private boolean dragging;
	/**
	 * Horizontal shift of all pages in pixels; a positive value moves them right and reveals the
	 * LEFT page.
	 */
	private float offsetX;
	/**
	 * The pending settle animation, kept so that a new settle can cancel it.
	 */
	private Runnable settle;

	// Callback
	private PagerCallback listener = null;

	/**
	 * Whether the current touch may drive the pager. By default "false"; it
	 * is set on "onInterceptTouchEvent".
	 */
	private boolean touchAllowed = false;

	public CyclicViewPager(Context context) {
		super(context);
		init();
	}

	public CyclicViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setRightView(View v) {
		// Fills whichever Page currently holds the RIGHT tag; after a swipe that is a different
		// Page object.
		Page currentPage = findPage(PagePosition.RIGHT);
		currentPage.removeAllViews();
		currentPage.addView(v, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	public void setLeftView(View v) {
		Page currentPage = findPage(PagePosition.LEFT);
		currentPage.removeAllViews();
		currentPage.addView(v, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	public void setCenterView(View v) {
		Page currentPage = findPage(PagePosition.CENTER);
		currentPage.removeAllViews();
		currentPage.addView(v, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	public void setCustomTop(int pHeight, boolean pBooVal) {
		this.hasCustomTop = pBooVal;
		this.customTop = pHeight;
		requestLayout();
	}

	public void setPagerEnable(boolean enable) {
		pagerEnabled = enable;
	}

	/**
	 * NONE is a new Page's tag until init assigns a real one.
	 */
	private enum PagePosition {
		CENTER, LEFT, RIGHT, NONE
	}

	/**
	 * 
	 * Interface to get the Callbacks to adjust in the child pages
	 * 
	 * 
	 */
	public interface PagerCallback {
		/**
		 * direction is the negated swipe direction: -1 after the left page moved to the center, 1
		 * after the right page did. The frames arrive in their new positions.
		 */
		void onPageChanged(int direction, FrameLayout left, FrameLayout center,
				FrameLayout right);

		void onStart(String msg, FrameLayout left, FrameLayout center,
				FrameLayout right);

		void onEnd(String msg, FrameLayout left, FrameLayout center,
				FrameLayout right);
	}

	private void init() {
		initTouchSlop();
		rightPage = new Page(getContext());
		leftPage = new Page(getContext());
		centerPage = new Page(getContext());

		// Child order fixes drawing order, with centerPage added last and drawn on top; rotating
		// the tags does not change this order.
		addView(rightPage, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(leftPage, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(centerPage, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		rightPage.position = PagePosition.RIGHT;
		leftPage.position = PagePosition.LEFT;
		centerPage.position = PagePosition.CENTER;

	}

	/**
	 * Direction 1 moves LEFT to CENTER, CENTER to RIGHT and RIGHT to LEFT, and -1 rotates the
	 * other way. 0 means the drag snapped back, so nothing changes and the listener is not
	 * notified.
	 */
	private void setCurrentPosition(int direction) {
		if (direction == 0) {
			return;
		}

		Page left = findPage(PagePosition.LEFT);
		Page center = findPage(PagePosition.CENTER);
		Page right = findPage(PagePosition.RIGHT);
		if (direction == 1) {
			left.position = PagePosition.CENTER;
			center.position = PagePosition.RIGHT;
			right.position = PagePosition.LEFT;
		} else {
			left.position = PagePosition.RIGHT;
			center.position = PagePosition.LEFT;
			right.position = PagePosition.CENTER;
		}
		requestLayout();

		notifyPageChanged(direction * (-1), findPage(PagePosition.LEFT),
				findPage(PagePosition.CENTER), findPage(PagePosition.RIGHT));

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes as its own size and measures each page with the same specs.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		measureChild(rightPage, widthMeasureSpec, heightMeasureSpec);
		measureChild(leftPage, widthMeasureSpec, heightMeasureSpec);
		measureChild(centerPage, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example: with width 1000 and offsetX 200, LEFT spans -800..200, CENTER 200..1200 and
		// RIGHT 1200..2200.
		layoutPage(findPage(PagePosition.LEFT), -1);
		layoutPage(findPage(PagePosition.CENTER), 0);
		layoutPage(findPage(PagePosition.RIGHT), 1);
	}

	private Page findPage(PagePosition position) {
		// After init the tags are a permutation of LEFT, CENTER and RIGHT, so each of these finds
		// one page; null is returned only for a tag no page holds.
		if (rightPage.position == position) {
			return rightPage;
		} else if (leftPage.position == position) {
			return leftPage;
		} else if (centerPage.position == position) {
			return centerPage;
		}
		return null;
	}

	// ----------------------------------------------
	//
	// Touch Events
	//
	// ----------------------------------------------
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();

		// Up and cancel end any drag and are never intercepted; touchAllowed keeps the value set
		// by the last other event.
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			dragging = false;
			return false;
		}

		// get touched coordinates
		touchAllowed = true;

		// Raw screen coordinates are used because they are compared with getLocationOnScreen of
		// views outside this pager.
		int touchX = (int) ev.getRawX();
		int touchY = (int) ev.getRawY();

		// Looks views up in the current OncamGoLive instance, so that activity must exist while
		// this pager receives touches.
		final ListView bottomBarListView = (ListView) OncamGoLive
				.getInstance2().findViewById(R.id.bottombarlist);

		if (bottomBarListView != null) {

			if (bottomBarListView.getVisibility() == View.VISIBLE) {
				View v = null;
				v = findTouchedView(bottomBarListView, touchX, touchY);
				if (v != null)
					touchAllowed = false;
			}
		}

		if (touchAllowed) {
			RelativeLayout layout = (RelativeLayout) OncamGoLive
					.getInstance2().findViewById(R.id.youtube_layout);

			if (layout != null) {

				if (containsPoint(layout, touchX, touchY))
					touchAllowed = false;

			}
		}
		// ignore touches on the bottom bar
		if (touchAllowed) {
			RelativeLayout layout = (RelativeLayout) OncamGoLive
					.getInstance2().findViewById(R.id.bottombar);

			if (layout != null) {

				if (containsPoint(layout, touchX, touchY))
					touchAllowed = false;

			}
		}
		// Blocked touches go to the video tile manager and leave the pager alone.
		if (!touchAllowed) {
			OncamGoLive.getInstance2().getVideoTileManager().onTouchEvent(ev);
			return false;

		}

		boolean intercept = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = ev.getX();
			dragging = false;
			break;
		// Once horizontal travel exceeds the touch slop, this move and every later move of the
		// gesture are intercepted. Example: with a slop of 16 px, a 17 px move starts the drag.
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				intercept = true;
				break;
			}

			// This local offsetX is the absolute distance from the down point and does not touch
			// the field.
			int offsetX = (int) Math.abs(ev.getX() - touchStartX);
			if (offsetX > touchSlop) {
				dragging = true;
				intercept = true;
			}
			break;
		}
		return intercept;
	}

	// ----------------------------------------------
	//
	// Touch Events
	//
	// ----------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Every event reaches the tile manager first, whether or not the pager moves.
		OncamGoLive.getInstance2().getVideoTileManager().onTouchEvent(ev);
		if (touchAllowed) {
			// When the pager is disabled and no drag is in progress, allowed touches are still
			// consumed but nothing moves.
			if (pagerEnabled || animating) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartX = ev.getX();
					animating = true;
					break;

				case MotionEvent.ACTION_MOVE:
					float x = ev.getX();
					// touchStartX advances on each move, so dx is the step since the last event
					// and offsetX accumulates the whole drag.
					float dx = x - touchStartX;
					touchStartX = x;
					if (canScroll(dx)) {
						offsetX += dx;
					}
					requestLayout();
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					settlePosition();
					break;

				default:
					// Other actions, such as multi-touch pointer events that carry a pointer
					// index, are left unhandled.
					return false;
				}
				return true;
			} else {

				return true;
			}
		} // if:end
		else {
			return false;
		}

	}

	private void layoutPage(View page, int x) {
		if (page == null) {
			return;
		}
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		x = (int) (offsetX + x * width);
		int top = 0;
		int bot = height;
		// customTop applies only to Page children. The bottom stays at the full height, so the
		// page is shorter by customTop.
		if (hasCustomTop) {
			if (page instanceof Page) {
				top = customTop;
				page.layout(x, top, x + width, bot);
			} else {
				page.layout(x, 0, x + width, bot);
			}
		} else {
			page.layout(x, 0, x + width, bot);
		}
	}

	private boolean canScroll(float dx) {
		return true;
	}

	private int getDirection() {
		int width = getMeasuredWidth();
		float percent = offsetX / width;
		// Example: width 1000 and offsetX 350 give 0.35, above 0.3, so direction 1. offsetX -200
		// gives -0.2 and direction 0, a snap back.
		if (Math.abs(percent) > 0.3f) {
			return offsetX > 0 ? 1 : -1;
		}

		return 0;
	}

	private void settlePosition() {
		final int direction = getDirection();
		final float startOffset = offsetX;
		// The target is one width in the drag direction, or 0 when snapping back.
		final float targetOffset = getPageOffset(direction);

		// A settle still running is dropped, so only this one moves offsetX and swaps the tags.
		removeCallbacks(settle);
		post(settle = new Runnable() {

			private float progress = 0f;

			@Override
			public void run() {
				// Each post moves a tenth of the way. After about ten steps offsetX is reset to 0
				// and the tags rotate, so the newly centered page stays at x 0 in the next layout.
				progress += 0.1F;
				offsetX = startOffset + (targetOffset - startOffset) * progress;
				requestLayout();
				if (progress >= 1f) {
					offsetX = 0f;
					animating = false;
					setCurrentPosition(direction);
				} else {
					post(this);
				}
			}
		});
	}

	private float getPageOffset(int direction) {
		return direction * getMeasuredWidth();
	}

	private void initTouchSlop() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void setListener(PagerCallback listener) {
		this.listener = listener;
	}

	private void notifyPageChanged(int direction, FrameLayout left,
			FrameLayout center, FrameLayout right) {
		if (listener != null) {
			listener.onPageChanged(direction, left, center, right);
		}
	}

	public void notifyStart(String msg) {
		if (listener != null) {
			listener.onStart(msg, findPage(PagePosition.LEFT),
					findPage(PagePosition.CENTER), findPage(PagePosition.RIGHT));
		}
	}

	public void notifyEnd(String msg) {
		if (listener != null) {
			listener.onEnd(msg, findPage(PagePosition.LEFT),
					findPage(PagePosition.CENTER), findPage(PagePosition.RIGHT));
		}
	}

	public class Page extends FrameLayout {

		private PagePosition position = PagePosition.NONE;

		public Page(Context context) {
			super(context);
		}

	}// Page:end

	private boolean containsPoint(View v, int x, int y) {
		// Strict bounds exclude edge pixels, and a view that is not VISIBLE never contains the
		// point.
		if (v != null && v.getVisibility() == View.VISIBLE) {
			int[] l = new int[2];
			v.getLocationOnScreen(l);
			int w = v.getWidth();
			int h = v.getHeight();
			int left = l[0];
			int top = l[1];

			if (x > left && x < left + w && y > top && y < top + h) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search for a comment_layout_base view whose screen bounds hold the point. A
	 * match found inside a nested group counts only if it is shown, and a matching view's own
	 * children are not searched.
	 */
	private View findTouchedView(ViewGroup parent, int pX, int pY) {

		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);

			if (v.getId() == R.id.comment_layout_base) {
				int[] l = new int[2];
				v.getLocationOnScreen(l);
				int w = v.getWidth();
				int h = v.getHeight();
				int left = l[0];
				int top = l[1];

				if (pX > left && pX < left + w && pY > top && pY < top + h) {
					return v;
				}
			} else if (v instanceof ViewGroup) {
				v = findTouchedView((ViewGroup) v, pX, pY);
				if (v != null && v.isShown())
					return v;

			}

		}

		return null;
	}

}
