package com.ixlavio.global.ui.controls;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixlavio.global.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bar at the bottom of a call screen listing the users that can be invited (the caller's
 * favorites, or the users the drop-in screen loaded). It is added over the activity's content when
 * shown; a tap on a user invites that user to the call of the screen that shows the bar.
 */
public class BottomBarView {

	/** The call screen that shows the bar, which invites the picked users. */
	public interface Host {
		void inviteUsers(int[] userIds);
	}

	private final Activity activity;
	private final ListView listView;
	private final ArrayAdapter<String> adapter;
	private final List<UserInfo> entries = new ArrayList<UserInfo>();
	/** The listed users by user id. */
	public final Map<Integer, UserInfo> users = new HashMap<Integer, UserInfo>();
	private int selected = -1;
	private boolean expanded = true;

	public BottomBarView(Activity activity) {
		this.activity = activity;
		listView = new ListView(activity);
		listView.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(position);
				((Host) BottomBarView.this.activity).inviteUsers(new int[] { entries.get(position).getUserId() });
				collapse();
			}
		});
	}

	private void fill(List<UserInfo> list) {
		entries.clear();
		users.clear();
		adapter.clear();
		for (UserInfo user : list) {
			entries.add(user);
			users.put(user.getUserId(), user);
			String name = user.getRealname();
			adapter.add(name != null && name.trim().length() > 0 ? name : user.getUserName());
		}
		adapter.notifyDataSetChanged();
		select(-1);
	}

	public void setUsers(ArrayList<UserInfo> list) {
		fill(list);
	}

	public void setFavorites(List<UserInfo> list) {
		fill(list);
	}

	/** Selects the user at index; -1 clears the selection. */
	public void select(int index) {
		selected = index >= 0 && index < entries.size() ? index : -1;
		if (selected < 0) {
			listView.clearChoices();
		} else {
			listView.setItemChecked(selected, true);
		}
		adapter.notifyDataSetChanged();
	}

	public void show() {
		if (listView.getParent() == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			content.addView(listView, params);
		}
		expanded = true;
		listView.setVisibility(View.VISIBLE);
	}

	/** Shows the bar to pick users to invite, with nobody selected. */
	public void showInvite() {
		select(-1);
		show();
	}

	public void collapse() {
		expanded = false;
		listView.setVisibility(View.GONE);
	}

	public boolean isShown() {
		return listView.getParent() != null && listView.getVisibility() == View.VISIBLE;
	}

	public boolean isShowing() {
		return isShown() && expanded;
	}

	/** Hides the bar and empties it. */
	public void reset() {
		collapse();
		fill(new ArrayList<UserInfo>());
		if (listView.getParent() != null) {
			((ViewGroup) listView.getParent()).removeView(listView);
		}
	}
}
