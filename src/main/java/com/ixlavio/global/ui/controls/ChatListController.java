package com.ixlavio.global.ui.controls;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixlavio.global.ui.OncamLiveChat;

/**
 * Shows the call's chat messages in a list: show makes the list visible, refresh tells the
 * adapter the messages changed and scrolls to the newest one.
 */
public class ChatListController {

	private final OncamLiveChat liveChat;
	private final ListView listView;

	public ChatListController(OncamLiveChat liveChat, ListView listView) {
		this.liveChat = liveChat;
		this.listView = listView;
	}

	public boolean isShowing() {
		return listView != null && listView.getVisibility() == View.VISIBLE && listView.getParent() != null;
	}

	public void show() {
		if (listView != null) {
			listView.setVisibility(View.VISIBLE);
			refresh();
		}
	}

	public void refresh() {
		if (listView == null || listView.getAdapter() == null) {
			return;
		}
		if (listView.getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
		listView.setSelection(listView.getAdapter().getCount() - 1);
	}
}
