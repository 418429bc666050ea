/*
 * Lists the session user's private groups from the contact cache and opens a group's chat when it
 * is tapped. There are buttons to create a group and to join one by pass code above the list. The
 * list reloads on each resume and whenever a FetchedRoomList broadcast arrives while the screen is
 * visible. The rooms and names lists are filled in parallel, so a tapped position indexes both.
 */
package com.ixlavio.global.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.PrivateRoomInfo;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The session user's private groups (contact cache section "2"); tapping one opens its text
 * chat. A new group is made in OncamAddPrivateGroupActivity; another group is joined by its pass
 * code (JoinGroupByPassCodeStepOne).
 */
public class OncamGroupListActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamGroupListActivity.class.getSimpleName();

	/**
	 * Parallel to names: the adapter shows names, and a click uses the same position in rooms.
	 */
	private final List<PrivateRoomInfo> rooms = new ArrayList<PrivateRoomInfo>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PrivateRoomInfo room = rooms.get(position);
				// CLEAR_TOP brings back a chat already on the stack rather than stacking a second
				// copy.
				startActivity(new Intent(OncamGroupListActivity.this, OncamChatRoomActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("roomId", room.roomId)
						.putExtra("roomName", room.name));
			}
		});
		// joining another group takes its pass code
		Button joinByPassCode = new Button(this);
		joinByPassCode.setText(R.string.join_private_group);
		joinByPassCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OncamGroupListActivity.this, JoinGroupByPassCodeStepOne.class));
			}
		});
		// a new group is made in the group editor
		Button create = new Button(this);
		create.setText(R.string.create_an_privategroup);
		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OncamGroupListActivity.this, OncamAddPrivateGroupActivity.class));
			}
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// The create and join buttons sit above the list.
		root.addView(create);
		root.addView(joinByPassCode);
		root.addView(list);
		setContentView(root);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.v4x_groups);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the screen is resumed, so updated room lists are shown only when
		// it is visible; the reload right after it catches changes made while it was paused.
		registerReceiver(roomsReceiver, new IntentFilter("FetchedRoomList"));
		loadGroups();
	}

	@Override
	public void onPause() {
		// Paired with the registration in onResume.
		unregisterReceiver(roomsReceiver);
		super.onPause();
	}

	/** Rooms fetched from the server are kept in the contact cache: the list shows them again. */
	private final BroadcastReceiver roomsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadGroups();
		}
	};

	private void loadGroups() {
		rooms.clear();
		names.clear();
		try {
			// Loads the cache rows in section "2" whose owner is the session user's id; rows of
			// other users are excluded.
			List<UserContact> list = CacheHelper.getInstance(this).getUserContactDao().queryBuilder().where(
					UserContactDao.Properties.Section.eq("2"),
					UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserId()))).list();
			for (UserContact c : list) {
				// Each cached contact row becomes a room, and its name is what the list shows.
				PrivateRoomInfo room = new PrivateRoomInfo(c);
				rooms.add(room);
				names.add(room.name);
			}
		} catch (Exception e) {
			// When the query fails, the lists stay empty and the screen shows no groups.
			Log.ERROR(TAG, "loading groups failed", e);
		}
		// Called even after a failure, so the list never shows rows that were cleared above.
		adapter.notifyDataSetChanged();
	}
}
