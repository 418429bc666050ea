/*
 * Lists the session user's cached contacts, one row per distinct id, sorted by ListSorter, each
 * row an avatar and a name. contacts holds all loaded entries and shown holds the rows the adapter
 * draws. applyFilter rebuilds shown from contacts, so loading, leaving search and each query
 * change all end there. The filter applies only while searchMode is on and the query is not empty.
 * Tapping a row starts the conversation screen with that contact's details.
 */
package com.ixlavio.global.ui.v4.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.ui.v4.OncamConversationActivity;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The session user's contacts (cache section "1"), sorted by name; tapping one opens the text
 * conversation with that contact. In search mode the rows are filtered by the query typed in the
 * search view this list listens to.
 */
public class ContactsListView extends ListView implements SearchView.OnQueryTextListener {

	private static final String TAG = ContactsListView.class.getSimpleName();

	/**
	 * contacts is everything loaded; shown is the filtered subset, in the same order, that the
	 * adapter reads by position.
	 */
	private final ArrayList<PeopleInfo> contacts = new ArrayList<PeopleInfo>();
	private final ArrayList<PeopleInfo> shown = new ArrayList<PeopleInfo>();
	private final ContactsAdapter adapter = new ContactsAdapter();
	/**
	 * Avatars show the default picture while loading, for an empty URL and on failure, and are
	 * cached in memory and on disc.
	 */
	private final DisplayImageOptions avatarOptions;
	private boolean searchMode = false;
	private String query = "";

	public ContactsListView(Context context) {
		super(context);
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem reads from shown, so the tapped position maps to the filtered row, not
				// to contacts.
				openConversation((PeopleInfo) adapter.getItem(position));
			}
		});
		loadContacts();
	}

	public void setEnableDivider(boolean enable) {
		if (enable) {
			setDivider(new ColorDrawable(0x22000000));
			setDividerHeight(1);
		} else {
			setDivider(null);
			setDividerHeight(0);
		}
	}

	public void enterSearchMode() {
		// Only sets the flag; the rows do not change until a query or reload calls applyFilter.
		searchMode = true;
	}

	public void exitSearchMode() {
		searchMode = false;
		// Clearing the query and refiltering brings back every loaded contact.
		query = "";
		applyFilter();
	}

	/** Reloads the contacts so the search runs over the current cache. */
	public void prepareSearch() {
		loadContacts();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// The query is trimmed and lower-cased in the default locale, as names are when compared,
		// so "  ANA " becomes "ana"; null counts as empty.
		query = newText == null ? "" : newText.trim().toLowerCase(Locale.getDefault());
		applyFilter();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// Submitting filters exactly as typing does.
		return onQueryTextChange(text);
	}

	private void loadContacts() {
		contacts.clear();
		try {
			// A contact whose id was already seen is dropped, keeping the first; ids are compared
			// as strings.
			Set<String> seen = new HashSet<String>();
			List<UserContact> list = CacheHelper.getInstance(getContext()).getUserContactDao().queryBuilder().where(
					UserContactDao.Properties.Section.eq("1"),
					UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserId()))).list();
			for (UserContact c : list) {
				PeopleInfo p = new PeopleInfo(c);
				if (seen.add(String.valueOf(p.getId()))) contacts.add(p);
			}
			// Sorting happens before filtering, so shown keeps the sorted order.
			ListSorter.sort(contacts);
		} catch (Exception e) {
			// After a failure, the contacts read so far stay, possibly unsorted, and applyFilter
			// still runs.
			Log.ERROR(TAG, "loading contacts failed", e);
		}
		applyFilter();
	}

	private void applyFilter() {
		shown.clear();
		for (PeopleInfo p : contacts) {
			// Kept when not searching, when the query is empty, or when the lower-cased full name
			// contains the query anywhere: "ana" matches "Diana Ross".
			if (!searchMode || query.length() == 0 || nameOf(p).toLowerCase(Locale.getDefault()).contains(query)) shown.add(p);
		}
		adapter.notifyDataSetChanged();
	}

	private static String nameOf(PeopleInfo p) {
		return ((p.getFirstName() == null ? "" : p.getFirstName()) + " " + (p.getLastName() == null ? "" : p.getLastName())).trim();
	}

	private void openConversation(PeopleInfo p) {
		if (p == null) return;
		Log.DEBUG(TAG, "open conversation with " + p.getId());
		// The userid extra is the contact id at a fixed server name; both image extras carry the
		// same avatar URL.
		getContext().startActivity(new Intent(getContext(), OncamConversationActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("userid", p.getId() + "@chatweb.example")
				.putExtra("username", p.username)
				.putExtra("firstname", p.getFirstName())
				.putExtra("lastname", p.getLastName())
				.putExtra("userimage1", p.getUrl())
				.putExtra("userimage2", p.getUrl()));
	}

	private class ContactsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Object getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its layout: the image is child 0 and the name is child 1, which
			// the lines below rely on.
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				// Sizes in dp become pixels through the screen density; 8 dp at density 2 gives 16
				// px.
				int pad = (int) (8 * getResources().getDisplayMetrics().density);
				row.setPadding(pad, pad, pad, pad);
				int size = (int) (40 * getResources().getDisplayMetrics().density);
				row.addView(new ImageView(getContext()), new LinearLayout.LayoutParams(size, size));
				TextView name = new TextView(getContext());
				name.setPadding(pad, 0, 0, 0);
				row.addView(name);
			}
			PeopleInfo p = shown.get(position);
			// Each bind loads the avatar again, replacing whatever a recycled row showed.
			ImageLoader.getInstance().displayImage(p.getUrl(), (ImageView) row.getChildAt(0), avatarOptions);
			((TextView) row.getChildAt(1)).setText(nameOf(p));
			return row;
		}
	}
}
