/*
 * Shows the signed-in user's followers as a paged list that can be searched, with an avatar, a
 * name, a username and a follow toggle on each row. onCreate builds the callback, the adapter and
 * the listeners. onViewCreated finds the views, and onActivityCreated wires them up and asks the
 * service for the first page. Service results reach FollowersCallback, which drops the user's own
 * entry and hands the page to appendFollowers on the UI thread. appendFollowers stores it in
 * allFollowers and reruns the current search, which copies the matching entries into
 * filteredFollowers, the list the adapter draws. Tapping a row's toggle flips that follower's
 * state in place and sends it through setFollowState, which flips it back if the request fails.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.FollowerInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.signin.ResultCallback;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.ContactFilter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AddedMeFragment extends BaseFragment
{
	private static final String TAG = AddedMeFragment.class.getSimpleName();
	/**
	 * Paging starts at 1; page is reset to this value whenever appendFollowers clears the list.
	 */
	private static final int FIRST_PAGE = 1;

	private ListView listView;
	private ProgressBar progressBar;
	private View closeImageView;
	private View backTextView;
	private SearchView searchView;
	private TextView searchTextView;

	private NavigationClickListener navigationListener;
	private FollowersCallback followersCallback;
	private SearchListener searchListener;
	private FollowerAdapter adapter;
	/**
	 * Next page expected by appendFollowers; it becomes -1 once a null or empty page arrives. The
	 * scroll listener keeps its own count and does not read this field.
	 */
	private int page = FIRST_PAGE;
	private int currentUserId;

	/**
	 * Set to true on any tap of a follow toggle; nothing in this class sets it back to false.
	 */
	public boolean followChanged = false;

	/**
	 * Every follower loaded so far. appendFollowers and filterFollowers also lock it explicitly
	 * around their compound updates.
	 */
	private List<FollowerInfo> allFollowers = Collections.synchronizedList(new ArrayList<FollowerInfo>());
	/**
	 * The entries the adapter shows, rebuilt from allFollowers by each filterFollowers call.
	 */
	private List<FollowerInfo> filteredFollowers = new ArrayList<>();

	/**
	 * Shows the avatar drawable while loading, for an empty URI and on failure, with memory and
	 * disk caching on.
	 */
	private DisplayImageOptions imageOptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.TRACE(TAG, "");
		ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		// Falls back to inflating the layout itself when the base class supplies no view.
		if (root == null)
		{
			root = (ViewGroup) inflater.inflate(R.layout.v5_fragment_added_me, null);
		}
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "");
		imageOptions =
			new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).build();
		// Read once, so every page request made from this fragment uses the user id present at
		// creation.
		currentUserId = OncamApplication.getInstance().getSession().getUserId();
		navigationListener = new NavigationClickListener();
		followersCallback = new FollowersCallback(this);
		searchListener = new SearchListener();
		adapter = new FollowerAdapter(getActivity().getApplicationContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.TRACE(TAG, "");

		// The adapter is attached before the first request, so the first results land in a list
		// that is already showing.
		listView.setAdapter(adapter);
		followersCallback.requestFollowers(false, currentUserId, page);
		// Uses the default threshold of 16 rows.
		listView.setOnScrollListener(new InfiniteScrollListener());
		listView.setDivider(null);
		listView.setDividerHeight(0);
		closeImageView.setOnClickListener(navigationListener);
		backTextView.setOnClickListener(navigationListener);

		searchView.setOnQueryTextListener(searchListener);
		searchTextView.setOnClickListener(searchListener);
		searchView.setOnSearchClickListener(searchListener);
		searchView.setOnCloseListener(searchListener);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.listView);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		closeImageView = view.findViewById(R.id.closeImageView);
		backTextView = view.findViewById(R.id.backTextView);
		searchView = (SearchView) view.findViewById(R.id.searchView);
		searchTextView = (TextView) view.findViewById(R.id.searchTextView);

	}

	/**
	 * Static and holding only a weak reference, so a pending service callback does not keep a
	 * closed fragment alive. Each step checks that the fragment still exists and is added.
	 */
	private static class FollowersCallback extends IOncamHTTPResponse.Stub
	{
		final WeakReference<AddedMeFragment> outerRef;

		FollowersCallback(AddedMeFragment fragment)
		{
			outerRef = new WeakReference<>(fragment);
		}

		/**
		 * Shows the progress bar and passes this object to the service as the response. It does
		 * nothing once the fragment is gone, and a RemoteException hides the bar again.
		 */
		public void requestFollowers(boolean isFirstPage, int uid, int page)
		{
			if (outerRef.get() != null && outerRef.get().isAdded())
			{
				try
				{
					outerRef.get().progressBar.setVisibility(View.VISIBLE);

					OncamApplication.getInstance().getService()
						.getFollowersList(isFirstPage, uid, OncamApplication.getInstance().getSession(), page, this);
				}
				catch (RemoteException e)
				{
					outerRef.get().progressBar.setVisibility(View.GONE);
					OncamApplication.exceptionTrap(e);
				}
			}
		}

		/**
		 * Single-object results carry no follower list here, so only the progress bar is hidden.
		 */
		@Override
		public void onResult(boolean isLiveEvent, HTTPObject object, Bundle extras) throws RemoteException
		{
			if (outerRef.get() != null && outerRef.get().isAdded())
			{
				outerRef.get().hideProgressBar();
			}
		}

		/**
		 * May run off the UI thread, which is why both the progress bar and the list update are
		 * posted to the main thread, through hideProgressBar and onFollowersLoaded.
		 */
		@Override
		public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extras) throws RemoteException
		{
			if (outerRef.get() != null && outerRef.get().isAdded())
			{
				outerRef.get().hideProgressBar();
			}

			// A null array yields an empty list, which appendFollowers treats as the last page.
			List<FollowerInfo> followers = new ArrayList<>(objects != null ? objects.length : 0);
			if (objects != null)
			{
				for (HTTPObject object : objects)
				{
					// Assumes every object is a FollowerInfo; any other type throws
					// ClassCastException.
					FollowerInfo follower = (FollowerInfo) object;
					// Leaves out the signed-in user's own entry by comparing against the session
					// id on each item.
					if (follower.user_id != OncamApplication.getInstance().getSession().getUserId())
					{
						followers.add(follower);
					}
				}
			}
			if (outerRef.get() != null && outerRef.get().isAdded())
			{
				// A successful result replaces the whole list: with 10 followers, appendFollowers
				// clears allFollowers, adds those 10 and sets page to 2. A failed result only
				// appends.
				outerRef.get().onFollowersLoaded(success, followers);
			}
		}

		@Override
		public void onError(ParcelableException e) throws RemoteException
		{
			if (outerRef.get() != null && outerRef.get().isAdded())
			{
				outerRef.get().hideProgressBar();
			}

			OncamApplication.exceptionTrap(e.getException());
			// Reuses the bulk path with failure and no objects, so an error ends paging: the empty
			// list sets page to -1.
			onBulkResult(false, null, null);
		}
	}

	/**
	 * Inner, not static, so it can read filteredFollowers and imageOptions straight from the
	 * fragment.
	 */
	private class FollowerAdapter extends BaseAdapter
	{
		LayoutInflater inflater;

		FollowerAdapter(Context ctx)
		{
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount()
		{
			return filteredFollowers.size();
		}

		@Override
		public Object getItem(int i)
		{
			return filteredFollowers.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		/**
		 * Reuses rows through a ViewHolder stored in each row's tag.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup)
		{
			ViewHolder holder;
			if (view == null)
			{
				view = inflater.inflate(R.layout.v5_item_follow, null);
				holder = new ViewHolder();
				holder.avatarView = (ImageView) view.findViewById(R.id.userAvatarImageView);
				holder.fullNameView = (TextView) view.findViewById(R.id.fullNameTextView);
				holder.usernameView = (TextView) view.findViewById(R.id.usernameTextView);
				holder.radioView = (ImageView) view.findViewById(R.id.radioImageView);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			// A reused row is blanked first, so the previous follower's avatar and text don't show
			// while the new image loads.
			holder.avatarView.setImageBitmap(null);
			holder.fullNameView.setText(R.string.empty);
			holder.usernameView.setText(R.string.empty);
			holder.radioView.setVisibility(View.VISIBLE);

			final FollowerInfo follower = (FollowerInfo) getItem(position);
			if (follower != null)
			{
				holder.radioView.setSelected(follower.isFollow);
				ImageLoader.getInstance().displayImage(follower.thumbimage, holder.avatarView, imageOptions);
				// Opens the follower's profile in place of this fragment, passing the fields the
				// list already holds and this fragment as the pending one.
				holder.avatarView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Log.TRACE(TAG, "onClick");
						FragmentTransaction transaction;
						OtherUserProfileFragment2 fragment =
							OtherUserProfileFragment2.newInstance(follower.id, null, null, follower.name, follower.username, follower.thumbimage, follower.isFollow);
						fragment.setPendingFragment(AddedMeFragment.this);

						transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.translate_fade_in, R.anim.fade_out);

						transaction.replace(R.id.gotoliveFrameLayout, fragment);
						transaction.commit();
					}
				});

				holder.radioView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The toggle is optimistic: the row flips and redraws first, then the new
						// state is sent. setFollowState flips it back if the request fails.
						followChanged = true;
						follower.isFollow = !follower.isFollow;
						notifyDataSetChanged();
						setFollowState(follower, AddedMeFragment.this);
					}
				});

				UiUtils.setFullName(holder.fullNameView, follower.name);
				// Prefixes the username with "@".
				holder.usernameView.setText("@" + follower.username);
			}

			return view;
		}

		class ViewHolder
		{
			ImageView avatarView;
			TextView fullNameView;
			TextView usernameView;
			ImageView radioView;
		}

		/**
		 * An empty or null query copies every follower. Otherwise it keeps those whose name or
		 * username contains the query, case-insensitively in the default locale: "AN" matches the
		 * name "Joanna". Both branches take the filteredFollowers lock before the allFollowers
		 * lock. The query is saved so later page loads reapply the same filter. It always returns
		 * true.
		 */
		private boolean filterFollowers(String query)
		{
			if (query == null || query.length() == 0)
			{
				synchronized (filteredFollowers)
				{
					filteredFollowers.clear();
					synchronized (allFollowers)
					{
						filteredFollowers.addAll(allFollowers);
					}
				}
			}
			else
			{
				synchronized (filteredFollowers)
				{
					filteredFollowers.clear();
					synchronized (allFollowers)
					{
						final String lowerQuery = query.toLowerCase(Locale.getDefault());
						filteredFollowers.addAll(ContactFilter
							.filter(allFollowers, query, new ContactFilter.FilterPredicate<FollowerInfo, String>()
							{
								@Override
								public boolean matches(String filter, FollowerInfo val)
								{
									// The predicate ignores its filter argument and uses
									// lowerQuery captured above. name and username must be
									// non-null or this throws.
									return val != null &&
										(
											val.name.toLowerCase(Locale.getDefault()).contains(lowerQuery)
												|| val.username.toLowerCase(Locale.getDefault())
												.contains(lowerQuery)
										);
								}
							}));
					}
				}
			}
			searchQuery = query;
			notifyDataSetChanged();

			return true;
		}
	}

	/**
	 * Last query applied; null until the user searches. appendFollowers passes it back to
	 * filterFollowers.
	 */
	private String searchQuery = null;

	/**
	 * Asks for the next page as the user nears the end of the list. With 20 rows, 8 visible and
	 * the threshold at 16, the first call that sees 20 rows sets lastTotal to 20 and pageCount to
	 * 1. Since 20 - 8 <= 0 + 16, it requests page 2 and sets readyToLoad back. Later calls ask for
	 * nothing more until the row count grows past 20.
	 */
	private class InfiniteScrollListener implements AbsListView.OnScrollListener
	{
		/**
		 * How many rows before the end of the list trigger the next request.
		 */
		private int threshold = 16;
		private int pageCount = 0;
		private int lastTotal = 0;
		private boolean readyToLoad = true;

		public InfiniteScrollListener()
		{
		}

		public InfiniteScrollListener(int threshold)
		{
			this.threshold = threshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// detect end of a page
			if (readyToLoad && totalItemCount > lastTotal)
			{
				// page end
				readyToLoad = false;
				lastTotal = totalItemCount;
				pageCount++;
			}

			// next page completing
			if (!readyToLoad && (totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold))
			{
				// The page number comes from this listener's count, not from the fragment's page
				// field.
				followersCallback.requestFollowers(false, currentUserId, pageCount + 1);
				readyToLoad = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView absListView, int i)
		{
		}
	}

	/**
	 * Moves the update onto the UI thread. If the activity is gone, the resulting exception is
	 * caught and reported through exceptionTrap instead of crashing the binder thread.
	 */
	private void onFollowersLoaded(final boolean isFirstPage, final List<FollowerInfo> followers)
	{
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					appendFollowers(isFirstPage, followers);
				}
			});
		}
		catch (Exception ex)
		{
			OncamApplication.exceptionTrap(ex);
		}
	}

	/**
	 * Called only on the UI thread. A null or empty list sets page to -1; a non-empty one adds its
	 * entries and advances page by one.
	 */
	private void appendFollowers(boolean isFirstPage, List<FollowerInfo> followers)
	{
		synchronized (allFollowers)
		{
			// The initial request passes isFirstPage false, so page == FIRST_PAGE is what clears
			// the list on the first load. success from onBulkResult arrives here as isFirstPage.
			if (isFirstPage || page == FIRST_PAGE)
			{
				page = FIRST_PAGE;
				allFollowers.clear();
			}
			if (followers != null)
			{
				allFollowers.addAll(followers);
				if (!followers.isEmpty())
				{
					page++;
				}
				else
				{
					// no more pages
					page = -1;
				}
			}
			else
			{
				// no more pages
				page = -1;
			}
		}

		// Reapplies the saved query so new rows follow the current search and the list redraws.
		adapter.filterFollowers(searchQuery);

		if (searchView != null)
		{
			searchView.clearFocus();
		}
	}

	/**
	 * Posted to the UI thread and skipped when the fragment has no activity. Any exception thrown
	 * by show is swallowed so a failed dialog doesn't crash the app.
	 */
	private void showErrorDialog(final int msgResId)
	{
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (getActivity() != null)
				{
					Log.TRACE(TAG, "showAlertDialog");
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(msgResId);
					builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = builder.create();
					try
					{
						alertDialog.show();
					}
					catch (Exception e)
					{
					}
				}
			}
		});
	}

	/**
	 * Static with a weak reference so the request doesn't hold the fragment. It sends the already
	 * flipped isFollow for follower.user_id. The result callbacks only log; both failure paths
	 * show the dialog and post a revert.
	 */
	private static void setFollowState(final FollowerInfo follower, final AddedMeFragment fragment)
	{
		final WeakReference<AddedMeFragment> fragmentRef = new WeakReference<>(fragment);

		Log.INFO(TAG, "");
		try
		{

			OncamApplication.getInstance().getService().
				setFollowState(OncamApplication.getInstance().getSession().getUserId(), follower.user_id,
					follower.isFollow, new IOncamHTTPResponse.Stub()
					{
						@Override
						public void onResult(boolean isLiveEvent, HTTPObject object, Bundle extras) throws RemoteException
						{
							Log.INFO(TAG, "sendWebServiceForSetFollowState");
						}

						@Override
						public void onError(ParcelableException e) throws RemoteException
						{
							Log.ERROR(TAG, "sendWebServiceForSetFollowState");
							// The revert runs only while the fragment is added. Otherwise the
							// flipped value stays in the follower object.
							if (fragmentRef.get() != null && fragmentRef.get().isAdded())
							{
								fragmentRef.get().showErrorDialog(R.string.failed_updating_follow_state);
								AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable()
								{
									@Override
									public void run()
									{
										if (fragmentRef.get() != null && fragmentRef.get().isAdded())
										{
											// revert the follow state into the list of followers
											follower.isFollow = !follower.isFollow;
											// refresh the listView
											fragmentRef.get().adapter.notifyDataSetChanged();
										}
									}
								});
							}

						}

						@Override
						public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extras)
							throws RemoteException
						{
							Log.INFO(TAG, "sendWebServiceForSetFollowState");
						}
					});
		}
		catch (RemoteException e)
		{
			Log.ERROR(TAG, "");
			e.printStackTrace();
			if (fragmentRef.get() != null && fragmentRef.get().isAdded())
			{
				fragmentRef.get().showErrorDialog(R.string.failed_updating_follow_state);
				AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable()
				{
					@Override
					public void run()
					{
						if (fragmentRef.get() != null && fragmentRef.get().isAdded())
						{
							// revert the follow state into the list of followers
							follower.isFollow = !follower.isFollow;
							// refresh the listView
							fragmentRef.get().adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * Hides the soft keyboard first in every case. Close hands off to the activity's back
	 * handling; back replaces this fragment with FriendMenuFragment using fade animations.
	 */
	private class NavigationClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			BaseFragment replaceFragment = null;
			UiUtils.hideSoftKeyboard(OncamApplication.getContext(), searchView);
			switch (v.getId())
			{
				case R.id.closeImageView:
					getActivity().onBackPressed();
					break;

				case R.id.backTextView:
					replaceFragment = new FriendMenuFragment();
					break;

			}
			if (replaceFragment != null)
			{
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				if (replaceFragment instanceof FriendMenuFragment)
				{
					transaction.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
				}
				else
				{
					transaction.setCustomAnimations(replaceFragment.getEnterAnimation(), replaceFragment.getExitAnimation());
				}
				transaction.replace(R.id.gotoliveFrameLayout, replaceFragment);
				transaction.commit();
			}
		}
	}

	/**
	 * Handles search box clicks, query text and close for this fragment's search view.
	 */
	private class SearchListener implements View.OnClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener
	{
		/**
		 * A text change refilters the list; a submit hides the keyboard and moves focus from the
		 * search view to the list. forceHide and callback are not read.
		 */
		private boolean handleQuery(boolean onTextChange, boolean forceHide, String query, final ResultCallback callback)
		{
			if (onTextChange)
			{
				if (adapter.filterFollowers(query))
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (searchView != null)
			{
				UiUtils.hideSoftKeyboard(OncamApplication.getContext(), searchView);
				searchView.clearFocus();
				listView.requestFocus();
			}

			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText)
		{
			handleQuery(true, false, newText, null);
			// Returning false leaves the SearchView free to do its default work, such as showing
			// suggestions.
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query)
		{
			// Returns true so the SearchView treats the submit as handled.
			return handleQuery(false, false, query, null);
		}

		@Override
		public void onClick(View v)
		{
			// A search icon click hides the placeholder text. A tap on the placeholder expands the
			// search view, moves focus into it and then hides the placeholder.
			switch (v.getId())
			{
				case R.id.searchView:
				{
					searchTextView.setVisibility(View.GONE);
					break;
				}

				case R.id.searchTextView:
				{
					searchView.setIconifiedByDefault(true);
					// float the focus to the searchView
					searchView.setFocusable(true);

					// expand the search view so the focus can really move into it
					searchView.setIconified(false);

					// request focus
					searchView.requestFocusFromTouch();

					searchTextView.setVisibility(View.GONE);

					break;
				}
			}
		}

		/**
		 * Brings back the placeholder and hides the progress bar. Returning false lets the
		 * SearchView clear and collapse itself as usual.
		 */
		@Override
		public boolean onClose()
		{
			searchView.clearFocus();
			progressBar.setVisibility(View.GONE);
			searchTextView.setVisibility(View.VISIBLE);
			return false;
		}
	}

	/**
	 * Posted to the main looper so binder callbacks can call it. isAdded is checked when the post
	 * runs, because the fragment may detach in between.
	 */
	private void hideProgressBar()
	{
		(new Handler(Looper.getMainLooper())).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (isAdded())
				{
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}
}
