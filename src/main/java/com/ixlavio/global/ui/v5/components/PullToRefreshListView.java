/*
 * Provides a pull-to-refresh list whose inner ListView is built from the same attributes and given
 * the id android.R.id.list; the pull checks report whether the list is at its top or bottom edge,
 * and an empty list counts as ready in both directions.
 */
package com.ixlavio.global.ui.v5.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * A ListView (id android.R.id.list) with a pull-to-refresh header.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		listView.setId(android.R.id.list);
		return listView;
	}

	/**
	 * Ready when the first row is item 0 and its top has not moved above the top padding. For
	 * example, with paddingTop 8, a first child at top 8 gives true, but at top 2 (scrolled
	 * slightly) it gives false.
	 */
	@Override
	protected boolean isReadyForPullDown() {
		ListView list = getRefreshableView();
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		View first = list.getChildAt(0);
		return list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop();
	}

	/**
	 * Ready when the last adapter item is visible and its bottom sits inside the bottom padding.
	 * For example, with height 800 and no padding, a last child ending at 800 gives true, while
	 * one ending at 820 (partly cut off) gives false.
	 */
	@Override
	protected boolean isReadyForPullUp() {
		ListView list = getRefreshableView();
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() == adapter.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
