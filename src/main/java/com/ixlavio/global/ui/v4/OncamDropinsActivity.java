/*
 * Lists the contacts who take part in drop-in, one action bar tab for each direction. Each refresh
 * copies the connection's people list and keeps the entries whose numeric dropin value has the bit
 * of the current tab. The shown and names lists are filled in parallel, so a list position indexes
 * both. Refresh runs on resume and whenever a tab is selected.
 */
package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.ixlavio.global.R;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.util.OncamXmppConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-in permissions with the user's contacts, in two tabs: the contacts who may drop in on the
 * user (the user's own switch, dropin "1"/"3") and those the user may drop in on (their switch,
 * "2"/"3"); "start_in_dropin_on_them" opens the second. Tapping a contact opens the profile,
 * where the permissions are changed.
 */
public class OncamDropinsActivity extends OncamFragmentBaseActivity implements ActionBar.TabListener {

	private final List<PeopleInfo> shown = new ArrayList<PeopleInfo>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	/**
	 * 0 means the first tab, which shows contacts who may drop in on the user; 1 means the second,
	 * which shows those the user may drop in on.
	 */
	private int tab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(OncamDropinsActivity.this, OncamProfileActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("userid", shown.get(position).id));
			}
		});
		setContentView(list);
		// Only records the starting tab here, because the tabs are created later in onPostCreate.
		tab = getIntent().getBooleanExtra("start_in_dropin_on_them", false) ? 1 : 0;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int start = tab;
		actionBar.addTab(actionBar.newTab().setText(R.string.v4x_drop_in_on_me).setTabListener(this), start == 0);
		actionBar.addTab(actionBar.newTab().setText(R.string.v4x_drop_in_on_them).setTabListener(this), start == 1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only switches to the second tab; an intent without the extra leaves the current tab as
		// it is.
		if (intent.getBooleanExtra("start_in_dropin_on_them", false)) getSupportActionBar().setSelectedNavigationItem(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		shown.clear();
		names.clear();
		// Tab 0 tests bit 1 and tab 1 tests bit 2. For example, "3" shows on both tabs, "2" only
		// on the second, and "0" on neither.
		int bit = tab == 0 ? 1 : 2;
		// Iterates over a copy, so changes the connection makes to its list during the loop do not
		// affect this one.
		for (PeopleInfo p : new ArrayList<PeopleInfo>(OncamXmppConnection.getInstance().getPeopleInfos())) {
			int dropin;
			try {
				dropin = Integer.parseInt(p.dropin);
			} catch (Exception e) {
				// A dropin value that is missing or not a number leaves that person out of both
				// tabs.
				continue;
			}
			if ((dropin & bit) != 0) {
				shown.add(p);
				names.add(((p.getFirstName() == null ? "" : p.getFirstName()) + " " + (p.getLastName() == null ? "" : p.getLastName())).trim());
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTabSelected(ActionBar.Tab t, FragmentTransaction ft) {
		tab = t.getPosition();
		// The guard keeps refresh from running before the adapter has been created.
		if (adapter != null) refresh();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab t, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab t, FragmentTransaction ft) {
	}
}
