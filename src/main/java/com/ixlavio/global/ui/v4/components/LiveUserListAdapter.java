package com.ixlavio.global.ui.v4.components;

import android.app.Activity;

import org.lucasr.twowayview.TwoWayView;

/**
 * The call's user list shown in the horizontal TwoWayView of the live chat: the same list as
 * ChatMessageList, bound by the caller to the TwoWayView instead of a ListView.
 */
public class LiveUserListAdapter extends ChatMessageList {

	public LiveUserListAdapter(Activity activity, int hostUserId, boolean isHost, boolean topLayout, TwoWayView listView) {
		super(activity, hostUserId, isHost, topLayout, null);
	}
}
