package com.ixlavio.global.ui.v5.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlavio.global.R;

/**
 * Wraps a scrollable view T with a PullToRefreshHeader. Pulling the view past its edge by more
 * than the header's height and letting go starts a refresh: the header stays open with a spinner
 * and the RefreshListener is called; onRefreshComplete closes it again. The attribute ptrMode
 * (0 pull down, 1 pull up) decides which edge is pulled.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Pull direction. */
	public enum a {
		PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH
	}

	public interface RefreshListener {
		void onRefresh();
	}

	// Drag distance is divided by this so the header follows the finger at half speed.
	private static final float FRICTION = 2.0f;
	private static final int SCROLL_DURATION = 200;

	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	private T refreshableView;
	private PullToRefreshHeader header;
	private a mode = a.PULL_DOWN_TO_REFRESH;
	private RefreshListener refreshListener;
	private int state = STATE_PULL;
	private int headerHeight;
	private int touchSlop;
	private float initialMotionY;
	private float lastMotionY;
	private boolean beingDragged;
	private ValueAnimator scrollAnimator;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		if (styled.getInt(R.styleable.PullToRefresh_ptrMode, 0) == 1) {
			mode = a.PULL_UP_TO_REFRESH;
		}
		refreshableView = createRefreshableView(context, attrs);
		header = new PullToRefreshHeader(context, mode, styled);
		styled.recycle();

		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();

		// The header sits outside the visible area, above (pull down) or below (pull up) the view.
		if (mode == a.PULL_DOWN_TO_REFRESH) {
			addView(header, headerParams);
			addView(refreshableView, viewParams);
			setPadding(0, -headerHeight, 0, 0);
		} else {
			addView(refreshableView, viewParams);
			addView(header, headerParams);
			setPadding(0, 0, 0, -headerHeight);
		}
	}

	/** Builds the wrapped view. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** true when the wrapped view shows its first item at the top. */
	protected abstract boolean isReadyForPullDown();

	/** true when the wrapped view shows its last item at the bottom. */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	/** Closes the header after a refresh. */
	public final void onRefreshComplete() {
		if (state != STATE_PULL) {
			state = STATE_PULL;
			beingDragged = false;
			header.showPullState();
			smoothScrollTo(0);
		}
	}

	private boolean isReadyForPull() {
		return mode == a.PULL_DOWN_TO_REFRESH ? isReadyForPullDown() : isReadyForPullUp();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (state == STATE_REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				beingDragged = false;
				if (isReadyForPull()) {
					initialMotionY = lastMotionY = event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isReadyForPull()) {
					float dy = event.getY() - lastMotionY;
					// Only a drag away from the edge (down for pull down, up for pull up) counts.
					if (mode == a.PULL_UP_TO_REFRESH) {
						dy = -dy;
					}
					if (dy > touchSlop) {
						beingDragged = true;
						lastMotionY = event.getY();
					}
				}
				break;
			default:
				break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state == STATE_REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isReadyForPull()) {
					initialMotionY = lastMotionY = event.getY();
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (beingDragged) {
					lastMotionY = event.getY();
					pullEvent();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (beingDragged) {
					beingDragged = false;
					if (state == STATE_RELEASE && refreshListener != null) {
						setRefreshingInternal();
						refreshListener.onRefresh();
					} else {
						state = STATE_PULL;
						header.showPullState();
						smoothScrollTo(0);
					}
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/** Moves the header with the finger and flips between the pull and release states. */
	private void pullEvent() {
		int distance;
		if (mode == a.PULL_DOWN_TO_REFRESH) {
			distance = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
		} else {
			distance = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
		}
		scrollTo(0, distance);
		if (distance != 0) {
			if (state == STATE_PULL && headerHeight < Math.abs(distance)) {
				state = STATE_RELEASE;
				header.showReleaseState();
			} else if (state == STATE_RELEASE && headerHeight >= Math.abs(distance)) {
				state = STATE_PULL;
				header.resetArrow();
			}
		}
	}

	private void setRefreshingInternal() {
		state = STATE_REFRESHING;
		header.showRefreshingState();
		smoothScrollTo(mode == a.PULL_DOWN_TO_REFRESH ? -headerHeight : headerHeight);
	}

	private void smoothScrollTo(int y) {
		if (scrollAnimator != null) {
			scrollAnimator.cancel();
		}
		if (getScrollY() == y) {
			return;
		}
		scrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
		scrollAnimator.setDuration(SCROLL_DURATION);
		scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		scrollAnimator.start();
	}
}
