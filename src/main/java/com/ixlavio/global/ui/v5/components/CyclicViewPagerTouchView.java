/*
 * A ViewGroup that can hold a CyclicViewPager reference, set only by its third constructor; its
 * onLayout is empty, so it positions none of its children.
 */
package com.ixlavio.global.ui.v5.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CyclicViewPagerTouchView extends ViewGroup {

	private CyclicViewPager pager;

	public CyclicViewPagerTouchView(Context context) {
		super(context);
	}

	public CyclicViewPagerTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CyclicViewPagerTouchView(Context context, CyclicViewPager pager) {
		super(context);
		this.pager = pager;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

}
