package com.ixlavio.global.ui;

import android.view.View;

import java.lang.ref.WeakReference;

/** Whether the live user list of the call screen shows; refresh applies it to the list view. */
public class LiveListController {

	private static final LiveListController instance = new LiveListController();
	private WeakReference<View> listView = new WeakReference<View>(null);
	private boolean listVisible = false;

	public static LiveListController getInstance() {
		return instance;
	}

	public void setListView(View view) {
		listView = new WeakReference<View>(view);
	}

	public void setListVisible(boolean visible) {
		listVisible = visible;
	}

	public boolean isListVisible() {
		return listVisible;
	}

	public void refresh() {
		View view = listView.get();
		if (view != null) {
			view.setVisibility(listVisible ? View.VISIBLE : View.GONE);
		}
	}
}
