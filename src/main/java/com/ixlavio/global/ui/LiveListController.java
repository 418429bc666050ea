package com.ixlavio.global.ui;

/** Whether the live user list of the call screen shows, as the screen sets it. */
public class LiveListController {

	private static final LiveListController instance = new LiveListController();
	private boolean listVisible = false;

	public static LiveListController getInstance() {
		return instance;
	}

	public void setListVisible(boolean visible) {
		listVisible = visible;
	}

	/** The screen lays its list out itself: no list view is held here to apply the state to. */
	public void refresh() {
	}
}
