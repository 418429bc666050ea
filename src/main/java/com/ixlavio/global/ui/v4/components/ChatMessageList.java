/*
 * Adapter for the participant list of a call. users holds everyone in order with the host first.
 * shown is the subset matching filterText, and it is what the adapter's count, items and rows
 * read. setUsers and filter rebuild shown through applyFilter, which then notifies on the UI
 * thread. removedUsers, chatters and activeSpeaker only change how rows are drawn: the mark after
 * the name and the name's colour.
 */
package com.ixlavio.global.ui.v4.components;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The list of users in a live call or drop-in, host first. It filters by name, marks users who
 * have left (the "-" icon) until the next user list arrives, and marks the chatters (users on
 * camera) and the active speaker from the LMMD list. topLayout tells which of the two list
 * positions the call screen shows it in; listView is the list it is bound to (any AdapterView).
 */
public class ChatMessageList extends BaseAdapter {

	private static final String TAG = ChatMessageList.class.getSimpleName();

	private final Activity activity;
	private final int hostUserId;
	private final boolean isHost;
	private final boolean topLayout;

	/**
	 * Every non-null user from the last setUsers, with the host moved to index 0.
	 */
	private final List<UserInfo> users = new ArrayList<UserInfo>();
	/**
	 * The users passing the current filter, in the order of users. Row positions refer to this
	 * list, not to users.
	 */
	private final List<UserInfo> shown = new ArrayList<UserInfo>();
	private final Set<Integer> removedUsers = new HashSet<Integer>();
	private final Set<Integer> chatters = new HashSet<Integer>();
	/**
	 * User id of the speaker from the last updateChatters, or -1 for none.
	 */
	private int activeSpeaker = -1;
	/**
	 * Stored trimmed and lower-cased; an empty value means no filtering.
	 */
	private String filterText = "";
	private final DisplayImageOptions avatarOptions;

	public ChatMessageList(Activity activity, int hostUserId, boolean isHost, View listView) {
		this(activity, hostUserId, isHost, false, listView);
	}

	public ChatMessageList(Activity activity, int hostUserId, boolean isHost, boolean topLayout, View listView) {
		this.activity = activity;
		this.hostUserId = hostUserId;
		this.isHost = isHost;
		this.topLayout = topLayout;
		// The avatar drawable is shown while loading, for an empty URL and on failure. Images are
		// cached in memory and on disc.
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	public boolean isTopLayout() {
		return topLayout;
	}

	private static boolean isUser(UserInfo u, int userId) {
		// A null user or a null id never matches, so such entries are passed over by every lookup
		// by id.
		Integer id = u == null ? null : u.getUserId();
		return id != null && id.intValue() == userId;
	}

	/** Replaces the users; the host goes first and earlier "left" marks are cleared. */
	public synchronized void setUsers(List<UserInfo> newUsers) {
		users.clear();
		removedUsers.clear();
		if (newUsers != null) {
			for (UserInfo u : newUsers) {
				if (u == null) continue;
				// Inserting at 0 moves the host first: [A, H, B], with H as host, becomes [H, A,
				// B].
				if (isUser(u, hostUserId)) users.add(0, u);
				else users.add(u);
			}
		}
		Log.DEBUG(TAG, "users: " + users.size());
		applyFilter();
	}

	public synchronized List<UserInfo> getUsers() {
		return new ArrayList<UserInfo>(users);
	}

	public synchronized ArrayList<Integer> getUserIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (UserInfo u : users) {
			// Users with a null id are left out, so the result can be shorter than users.
			if (u.getUserId() != null) ids.add(u.getUserId());
		}
		return ids;
	}

	public synchronized UserInfo getUserInfo(int userId) {
		for (UserInfo u : users) {
			if (isUser(u, userId)) return u;
		}
		return null;
	}

	/** Same as getUserInfo. */
	public UserInfo getUserById(int userId) {
		return getUserInfo(userId);
	}

	public boolean hasUser(int userId) {
		return getUserInfo(userId) != null;
	}

	public boolean contains(int userId) {
		return hasUser(userId);
	}

	/** Row of the user among the rows shown, or -1. */
	public synchronized int indexOfUser(int userId) {
		for (int i = 0; i < shown.size(); i++) {
			// Searches shown, so a user hidden by the filter gives -1 even when present in users.
			if (isUser(shown.get(i), userId)) return i;
		}
		return -1;
	}

	public synchronized void removeUserAt(int position) {
		if (position < 0 || position >= shown.size()) return;
		// The position is a row of shown. The same object is then removed from users too, so it
		// stays gone after the filter is reapplied.
		UserInfo u = shown.remove(position);
		users.remove(u);
		notifyDataSetChanged();
	}

	/** Marks a user who has left with the "-" icon; false when the user is not in the list. */
	public synchronized boolean markUserRemoved(int userId) {
		// hasUser searches all users, so a user hidden by the filter can still be marked.
		if (!hasUser(userId)) return false;
		removedUsers.add(userId);
		notifyDataSetChanged();
		return true;
	}

	public boolean markUserWithRemoveIcon(int userId) {
		return markUserRemoved(userId);
	}

	/** Takes the chatters and the active speaker from the call's LMMD list. */
	public synchronized void updateChatters(List<LMMD> lmmdList) {
		chatters.clear();
		activeSpeaker = -1;
		if (lmmdList != null) {
			for (LMMD l : lmmdList) {
				if (l == null || l.uid < 0) continue;
				// nv 0 makes the user a chatter. When several entries have active set, the last
				// one becomes the speaker. Entries with a negative uid are ignored.
				if (l.nv == 0) chatters.add(l.uid);
				if (l.active != 0) activeSpeaker = l.uid;
			}
		}
		notifyDataSetChanged();
	}

	/** The first user who is not the session user (the other side of a 1:1 call). */
	public synchronized UserInfo getPeerUser() {
		int me = OncamApplication.getInstance().getSession().getUserId();
		for (UserInfo u : users) {
			// A user with a null id never matches the session id, so such a user can be returned
			// as the peer.
			if (!isUser(u, me)) return u;
		}
		return null;
	}

	public String getAvatarUri() {
		UserInfo peer = getPeerUser();
		return peer == null ? null : peer.getProfilePictureUrl();
	}

	/** Names of the users, comma separated, host first. */
	public synchronized String getTitle() {
		StringBuilder sb = new StringBuilder();
		for (UserInfo u : users) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(nameOf(u));
		}
		return sb.toString();
	}

	public void filter(String text) {
		synchronized (this) {
			// Only the field is set under the lock; applyFilter takes the lock again itself.
			filterText = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
		}
		applyFilter();
	}

	public void filterUsers(String text) {
		filter(text);
	}

	private void applyFilter() {
		synchronized (this) {
			shown.clear();
			for (UserInfo u : users) {
				// A user is shown when the filter is empty, or when it appears in the display name
				// or the username, ignoring case. For example, filter "ann" keeps a user named
				// "Joanna Lee".
				if (filterText.length() == 0 || nameOf(u).toLowerCase(Locale.getDefault()).contains(filterText)
						|| (u.getUserName() != null && u.getUserName().toLowerCase(Locale.getDefault()).contains(filterText))) {
					shown.add(u);
				}
			}
		}
		// The notification is posted to the UI thread, so a rebuild started from any thread is
		// announced there. Without an activity, shown changes but the list is not told.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	private static String nameOf(UserInfo u) {
		if (u == null) return "";
		String first = u.getFirstName() == null ? "" : u.getFirstName();
		String last = u.getLastName() == null ? "" : u.getLastName();
		String name = (first + " " + last).trim();
		// Fallback order is first and last name, then realname, then username; if all are missing
		// the name stays empty.
		if (name.length() == 0 && u.getRealname() != null) name = u.getRealname();
		if (name.length() == 0 && u.getUserName() != null) name = u.getUserName();
		return name;
	}

	@Override
	public synchronized int getCount() {
		return shown.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return position >= 0 && position < shown.size() ? shown.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		UserInfo u = (UserInfo) getItem(position);
		// The user id serves as a stable row id; a row without an id uses its position.
		return u == null || u.getUserId() == null ? position : u.getUserId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		if (convertView == null) {
			LinearLayout row = new LinearLayout(parent.getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// Rows are built in code. The holder kept in the tag lets a recycled row skip the
			// rebuild.
			int pad = dp(parent, 6);
			row.setPadding(pad, pad, pad, pad);
			holder = new RowHolder();
			holder.avatar = new ImageView(parent.getContext());
			row.addView(holder.avatar, new LinearLayout.LayoutParams(dp(parent, 36), dp(parent, 36)));
			holder.name = new TextView(parent.getContext());
			holder.name.setPadding(pad, 0, pad, 0);
			row.addView(holder.name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			holder.mark = new TextView(parent.getContext());
			row.addView(holder.mark, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (RowHolder) convertView.getTag();
		}
		UserInfo u = (UserInfo) getItem(position);
		if (u == null) return convertView;
		int uid = u.getUserId() == null ? -1 : u.getUserId();
		holder.name.setText(nameOf(u));
		holder.name.setTextColor(uid == activeSpeaker ? Color.rgb(0x33, 0x99, 0xff) : Color.WHITE);
		ImageLoader.getInstance().displayImage(u.getProfilePictureUrl(), holder.avatar, avatarOptions);
		// Each row gets one mark, by priority: a user who has left shows "-" even if host or
		// chatter, then the host gets the star, then chatters get the dot.
		String mark = removedUsers.contains(uid) ? "-" : uid == hostUserId ? "\u2605" : chatters.contains(uid) ? "\u25CF" : "";
		holder.mark.setText(mark);
		return convertView;
	}

	private static int dp(View v, int value) {
		// Converts dp to pixels using the screen density, truncated: 36 dp at density 1.5 gives 54
		// px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, v.getResources().getDisplayMetrics());
	}

	private static class RowHolder {
		ImageView avatar;
		TextView name;
		TextView mark;
	}
}
