/*
 * Shows the signed-in user's friends from the local contact cache as a searchable list of avatar,
 * full name and @username, and opens a profile or a menu fragment on tap. loadFriends rebuilds the
 * shared people list, first in the constructor and then on query changes, search close and resume.
 * The adapter reads that list directly, so each rebuild must be followed by notifyDataSetChanged.
 * The query field keeps the filter text across a pause, and a delayed task in onResume reopens the
 * search box and reapplies it. Navigation and profile taps replace the content of
 * gotoliveFrameLayout.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.ui.v5.signin.ResultCallback;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendsFragment extends BaseFragment {
	private final static String TAG = FriendsFragment.class.getSimpleName();

    private ListView listView;
    private DisplayImageOptions displayOptions;
    /**
     * Rows the adapter reads; loadFriends clears and refills this same list in place rather than
     * replacing it.
     */
    private ArrayList<PeopleInfo> people;
    private FriendsAdapter adapter;

	private View closeImageView;
	private View backTextView;

	private SearchView searchView;
	private TextView searchTextView;

	private FriendsSearchListener searchListener;
	private NavigationClickListener clickListener;

	/**
	 * Current filter text; when empty the LIKE pattern becomes %%, which matches every non-null
	 * full name.
	 */
	private String query = "";

	public FriendsFragment() {
		people = new ArrayList<PeopleInfo>();

		// The list is loaded before any view exists, so the first layout already has rows; this
		// reads the session's current user, which must therefore be set before the fragment is
		// built.
		loadFriends(query);
	} // FriendsFragment

	/**
	 * Replaces the contents of people with contacts whose Section equals "1", whose FullName
	 * contains the query (LIKE with % on both sides, so "an" matches "Dana"), and whose
	 * ContactOwner equals the current user's id as a string. It does not notify the adapter;
	 * callers do that after it returns.
	 */
	public void loadFriends(String query) {

        UserContactDao contactDao = CacheHelper.getInstance(OncamApplication.getContext()).getUserContactDao();

		// Cleared before the query runs, so if the query returns null the list stays empty instead
		// of keeping old rows.
		people.clear();
        List<UserContact> list = contactDao.queryBuilder().where(UserContactDao.Properties.Section.eq("1"), UserContactDao.Properties.FullName.like("%" + query + "%"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();

        if (list != null) {
            for (UserContact userContact : list) {
                PeopleInfo peopleInfo = new PeopleInfo(userContact);
                people.add(peopleInfo);
            }
        } else {
			Log.DEBUG(TAG, "null peopleInfos");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.TRACE(TAG, "");
		ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		// The base class may supply the root view; the friends layout is inflated only when it
		// returns null.
		if (root == null) {
			root = (ViewGroup) inflater.inflate(R.layout.v5_fragment_my_friends, null);
		}
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "");

		// Avatars show the same placeholder while loading, for an empty URL and on failure, and
		// are cached in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();

		searchListener = new FriendsSearchListener();
		clickListener = new NavigationClickListener();
		// Created here rather than in onActivityCreated, so onResume and the listeners always find
		// a non-null adapter; rows are inflated with the application context.
		adapter = new FriendsAdapter(getActivity().getApplicationContext());
	} // onCreate

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.TRACE(TAG, "");

		closeImageView = getView().findViewById(R.id.closeImageView);
		backTextView = getView().findViewById(R.id.backTextView);

		listView = (ListView) getView().findViewById(R.id.listView);
		// Both calls together remove the row separators.
		listView.setDivider(null);
		listView.setDividerHeight(0);

		searchView = (SearchView) getView().findViewById(R.id.searchView);
		searchTextView = (TextView) getView().findViewById(R.id.searchTextView);

		closeImageView.setOnClickListener(clickListener);
		backTextView.setOnClickListener(clickListener);
		listView.setAdapter(adapter);

		searchView.setOnQueryTextListener(searchListener);
		// One listener handles every search event: tapping the placeholder text, opening the
		// search view, typing and closing.
		searchTextView.setOnClickListener(searchListener);
		searchView.setOnSearchClickListener(searchListener);
		searchView.setOnCloseListener(searchListener);
	} // onActivityCreated

	@Override
	public void onResume() {
		Log.TRACE(TAG, "");
		super.onResume();

		// reload the friend list after a short delay

		final Handler handler = new Handler();
		// Runs one second later and only while the fragment is still attached, because it touches
		// views. When a filter was active, clicking the placeholder reopens the search box before
		// the filtered list is reloaded.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					if (query.length() > 0) {
						searchTextView.performClick();
					}
					loadFriends(query);
					adapter.notifyDataSetChanged();
				}
			}
		}, 1000L);

		// Redraws at once with whatever people already holds, before the delayed reload.
		adapter.notifyDataSetChanged();

	} // onResume

	@Override
	public void onPause() {
		Log.TRACE(TAG, "");
		super.onPause();
	} // onPause

	@Override
	public void onDestroy() {
		Log.TRACE(TAG, "");
		super.onDestroy();
	}

	private class NavigationClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {

			// Keyboard and search focus are dropped before any navigation, whichever view was
			// tapped.
			UiUtils.hideSoftKeyboard(OncamApplication.getContext(), searchView);
			searchView.clearFocus();

			BaseFragment newFragment = null;

			int id = view.getId();

			switch (id) {
			case R.id.closeImageView: {
				// Closing defers to the activity's back handling; no fragment is created, so the
				// transaction block below is skipped.
				getActivity().onBackPressed();
				break;
			}
			case R.id.backTextView: {
				newFragment = new FriendMenuFragment();
				break;
			}
			}

			if (newFragment != null) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				if (newFragment instanceof FriendMenuFragment) {
					// Going back to the menu fades it in while this fragment translates and fades
					// out.
					fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
				} else {
					fragmentTransaction.setCustomAnimations(newFragment.getEnterAnimation(), newFragment.getExitAnimation());
				}
				// No addToBackStack call is made, so this fragment is replaced rather than kept on
				// the back stack.
				fragmentTransaction.replace(R.id.gotoliveFrameLayout, newFragment);
				fragmentTransaction.commit();

			}
		} // onClick
	} // NavigationClickListener

	private class FriendsSearchListener  implements View.OnClickListener, OnCloseListener, OnQueryTextListener {

		@Override
		public boolean onQueryTextChange(String newText) {
			Log.DEBUG(TAG, "onQueryTextChange(" + newText + ")");

			// Trimming makes whitespace-only text count as empty: "  " clears the search, while "
			// ann " filters by "ann".
			String trimmed = newText.trim();

			if (!(trimmed != null && trimmed.isEmpty()) && !trimmed.equals("")) {
				// Non-empty text refilters on every keystroke by reloading from the contact table.
				submitQuery(true, false, trimmed, null);
			} else if (trimmed != null && trimmed.isEmpty()) {
				clearSearch();
			}

			// Returning false leaves the SearchView's default handling in place.
			return false;
		} // onQueryTextChange

		@Override
		public boolean onQueryTextSubmit(String query) {
			Log.DEBUG(TAG, "onQueryTextSubmit(" + query + ")");
			// Submitting stores the raw, untrimmed text and only hides the keyboard; the list
			// already reflects the typed text from onQueryTextChange.
			return submitQuery(false, false, query, null);
		} // onQueryTextSubmit

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.searchTextView: {
				// Expands the search box and gives it focus, then hides the placeholder text that
				// sat in its place.
				searchView.setIconifiedByDefault(true);
				searchView.setFocusable(true);
				searchView.setIconified(false);
				searchView.requestFocusFromTouch();
				searchTextView.setVisibility(View.GONE);
				break;
			}
			case R.id.searchView: {
				// The search view's own open button also hides the placeholder.
				searchTextView.setVisibility(View.GONE);
				break;
			}
			default: {
				break;
			}
			}
		} // onClick

		@Override
		public boolean onClose() {
			// Resets the filter, shows every contact again and restores the placeholder; returning
			// false lets the SearchView carry on with its default close.
			query = "";

			loadFriends(query);
			adapter.notifyDataSetChanged();

			UiUtils.hideSoftKeyboard(OncamApplication.getContext(), searchView);
			searchView.clearFocus();

			searchTextView.setVisibility(View.VISIBLE);
			return false;
		} // onClose

		/**
		 * Stores the text as the fragment's query. When the first flag is true the list is
		 * reloaded with that text; otherwise only the keyboard and focus are dropped. Returns true
		 * in both cases, and onQueryTextSubmit passes that on.
		 */
		private boolean submitQuery(boolean searchFromNetwork, boolean clearExisting, String query, ResultCallback searchResultCallback) {
			Log.DEBUG(TAG, "");

			FriendsFragment.this.query = query;

			if (searchFromNetwork) {
				loadFriends(FriendsFragment.this.query);
				adapter.notifyDataSetChanged();
			} else {
				if (searchView != null) {
					UiUtils.hideSoftKeyboard(OncamApplication.getContext(), searchView);
					searchView.clearFocus();
				}
			}
			return true;
		} // submitQuery

		/**
		 * Works like onClose but leaves the search box open and the placeholder hidden; called
		 * when the typed text becomes empty.
		 */
		public void clearSearch() {
			query = "";
			loadFriends(query);
			adapter.notifyDataSetChanged();

			UiUtils.hideSoftKeyboard(OncamApplication.getContext(), searchView);
			searchView.clearFocus();
		}
	} // FriendsSearchListener

	private class FriendsAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		public FriendsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		} // FriendsAdapter

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		} // notifyDataSetChanged

		@Override
		public int getCount() {
			// Reads the outer people list at call time, so the count follows each loadFriends
			// rebuild once the adapter is notified.
			return people.size();
		} // getCount

		@Override
		public Object getItem(int position) {
			return people.get(position);
		} // getItem

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids are not stable across reloads.
			return position;
		} // getItemId

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FriendViewHolder holder = null;
			// Rows are recycled: a row is inflated and its child views cached in a holder tag only
			// when no convertView is given.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.v5_item_my_friends, null);

				holder = new FriendViewHolder();
				holder.userAvatarImageView = (ImageView) convertView.findViewById(R.id.userAvatarImageView);
				holder.fullNameTextView = (TextView) convertView.findViewById(R.id.fullNameTextView);
				holder.usernameTextView = (TextView) convertView.findViewById(R.id.usernameTextView);

				convertView.setTag(holder);

			} else {
				holder = (FriendViewHolder) convertView.getTag();
			}

			final PeopleInfo person = (PeopleInfo) getItem(position);

			UiUtils.setFullName(holder.fullNameTextView, person.firstName, person.lastName);

			String url1 = person.getUrl1();

			// Falls back to the second URL when the first is null or empty; if both are missing,
			// the image loader shows the placeholder configured in onCreate.
			if (url1 == null || url1.isEmpty() || url1.equals("")) {
				url1 = person.getUrl2();
			}

			ImageLoader.getInstance().displayImage(url1, holder.userAvatarImageView, displayOptions);
			holder.usernameTextView.setText("@" + person.username);

			// The click handler needs an effectively final copy of the chosen URL.
			final String finalUrl = url1;
			holder.userAvatarImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Opens the tapped friend's profile with this fragment set as its pending
					// fragment; from this list the last argument is always true.
					OtherUserProfileFragment2 profileFragment = OtherUserProfileFragment2.newInstance(person.id, null, null, person.name, person.username, finalUrl, true);
					profileFragment.setPendingFragment(FriendsFragment.this);
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fm.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.translate_fade_in, R.anim.fade_out);
					fragmentTransaction.replace(R.id.gotoliveFrameLayout, profileFragment);
					fragmentTransaction.commit();
				}
			});
			return convertView;
		} // getView

		private class FriendViewHolder {
			private ImageView userAvatarImageView;
			private TextView fullNameTextView;
			private TextView usernameTextView;
		} // FriendViewHolder
	} // FriendsAdapter
} // FriendsFragment
