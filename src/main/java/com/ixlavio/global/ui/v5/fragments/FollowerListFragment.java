/*
 * Shows a paged, searchable list of the followers or followings of one user, chosen by the
 * "userId" and "isFollowings" arguments. onCreate builds the helpers, onViewCreated finds the
 * views, and onActivityCreated wires them up and asks the service for the first page through
 * FollowListCallback. Each page the service returns has the signed-in user removed, is posted to
 * the UI thread and is added to allFollowers by applyFollowers. FollowerAdapter then copies either
 * all of allFollowers or only the entries matching the current query into shownFollowers, which is
 * what the list draws. EndlessScrollListener requests further pages as the user nears the end of
 * the list. Tapping a row's toggle flips its follow state at once and sends it to the service, and
 * the flip is undone if the call fails.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

/**
 * Must be given an arguments bundle before it is created, because onCreate calls getArguments()
 * without a null check.
 */
public class FollowerListFragment extends BaseFragment {
	private static final String TAG = AddedMeFragment.class.getSimpleName();

    /**
     * Page numbers start at 1; applyFollowers resets page to this value on a reset, or when a
     * reply arrives while page is still 1.
     */
    private static final int FIRST_PAGE = 1;

    private FollowerAdapter adapter;
    private FollowListCallback followCallback;
    private SearchListener searchListener;

    private DisplayImageOptions imageOptions;
    private CloseClickListener closeClickListener;

    /**
     * Tracks the next page to expect. applyFollowers increments it after each non-empty page and
     * sets it to -1 when a page comes back empty or null. The scroll listener keeps its own
     * pageCount for the numbers it requests.
     */
    private int page = 1;
    private int userId;

    private TextView titleTextView;
    private ListView listView;
    private ProgressBar progressBar;

    private View closeImageView;
    private View backTextView;

    private SearchView searchView;
    private TextView searchTextView;

    public boolean followChanged = false;

    private boolean showFollowings = false;

    /**
     * Holds every follower loaded so far across pages. The list is synchronized, and
     * applyFollowers and filterFollowers also lock on it explicitly, so a clear-and-refill and a
     * copy cannot interleave.
     */
    private List<FollowerInfo> allFollowers = Collections.synchronizedList(new ArrayList<FollowerInfo>());
    /**
     * Holds what the adapter draws: all of allFollowers when the query is null or empty, otherwise
     * only the matches. Only filterFollowers rewrites it.
     */
    private List<FollowerInfo> shownFollowers = new ArrayList<FollowerInfo>();

    /**
     * Holds the last filter given to filterFollowers, with null meaning no filter. applyFollowers
     * reapplies it so a newly loaded page still respects an active search.
     */
    private String query = null;
    /**
     * Holds the text field found inside searchView, or null if none was found, so every use checks
     * for null.
     */
    private EditText searchEditText = null;

	public FollowerListFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.TRACE(TAG, "");
		// The base class may supply the view; only when it returns null is the follow layout
		// inflated here, without attaching it to the container.
		ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		if (root == null) {
			root = (ViewGroup) inflater.inflate(R.layout.v5_fragment_follow, null);
		}
		return root;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "");

        // A missing "userId" reads as 0 and a missing "isFollowings" reads as false, so followers
        // are shown by default.
        userId = getArguments().getInt("userId");
        showFollowings = getArguments().getBoolean("isFollowings");

        // Avatars show the default avatar while loading, for an empty URL and on failure, and they
        // are cached both in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        closeClickListener = new CloseClickListener();

        // Created once and reused for every page request; it holds this fragment only through a
        // weak reference, so pending service replies do not keep the fragment alive.
        followCallback = new FollowListCallback(this);

        searchListener = new SearchListener();

        adapter = new FollowerAdapter(getActivity().getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		Log.TRACE(TAG, "");

        // Relies on onViewCreated having already assigned the views, which it has by this point in
        // the fragment lifecycle.
        titleTextView.setText(getResources().getString(showFollowings ? R.string.following : R.string.followers));
        listView.setAdapter(adapter);

        // Requests page 1 (the initial value of page) without a reset; the reply arrives in
        // FollowListCallback.onBulkResult.
        followCallback.requestFollowers(false, userId, page);

        // The listener starts in its loading state, so it asks for nothing more until the first
        // page has grown the item count.
        listView.setOnScrollListener(new EndlessScrollListener());

        closeImageView.setOnClickListener(closeClickListener);
        backTextView.setOnClickListener(closeClickListener);

        searchView.setOnQueryTextListener(searchListener);

        searchTextView.setOnClickListener(searchListener);

        searchView.setOnSearchClickListener(searchListener);

        searchView.setOnCloseListener(searchListener);
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        listView = (ListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        closeImageView = view.findViewById(R.id.closeImageView);
        backTextView = view.findViewById(R.id.backTextView);

        searchView = (SearchView) view.findViewById(R.id.searchView);
        searchTextView = (TextView) view.findViewById(R.id.searchTextView);
        // Depth-first search for the search view's inner text field, used later to hide the
        // keyboard and clear focus.
        searchEditText = findEditText(searchView);
    }

    /**
     * Returns the view itself if it is an EditText. Otherwise it returns the first EditText found
     * by a depth-first walk of the children in index order, or null if there is none or the view
     * is not a ViewGroup.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sends the follower's current isFollow value, already flipped by the caller, for the
     * signed-in user; success is only logged. When the service reports an error, or the call
     * itself throws RemoteException, and the fragment is still added, it shows an alert and then
     * flips isFollow back on the UI thread. The method is static and captures the fragment through
     * a weak reference, so the pending callback does not keep the fragment alive.
     */
    private static void setFollowState(final FollowerInfo follower, final FollowerListFragment fragment) {
        final WeakReference<FollowerListFragment> fragmentRef = new WeakReference<FollowerListFragment>(fragment);
        Log.INFO(TAG, "");
        try {
            OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getUserId(),
                    follower.user_id, follower.isFollow, new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
                    Log.INFO(TAG, "sendWebServiceForSetFollowState");
                }

                @Override
                public void onError(ParcelableException exception) throws RemoteException {
                    Log.ERROR(TAG, "sendWebServiceForSetFollowState");

                    if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                        fragmentRef.get().showAlertDialog(R.string.failed_updating_follow_state);

                        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                            @Override
                            public void run() {
                                // Rechecked when the runnable runs, because the fragment may have
                                // been removed since it was posted; in that case the flip is not
                                // undone.
                                if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                                    // Undoes the optimistic toggle, for example true back to false
                                    // after a failed follow, and redraws the rows.
                                    follower.isFollow = !follower.isFollow;
                                    fragmentRef.get().adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] arrayOfResult, Bundle bundle) throws RemoteException {
                    Log.INFO(TAG, "sendWebServiceForSetFollowState");
                }


            });
        } catch (RemoteException re) {
            // Reached when the call to the service throws; the recovery is the same as in onError
            // above.
            Log.ERROR(TAG, "");
            re.printStackTrace();

            if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                fragmentRef.get().showAlertDialog(R.string.failed_updating_follow_state);

                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                    @Override
                    public void run() {
                        if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                            follower.isFollow = !follower.isFollow;
                            fragmentRef.get().adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts to the UI thread because it is called from service callbacks. It does nothing if the
     * fragment has no activity, and any exception from show() is swallowed so it does not
     * propagate to the caller.
     */
    private void showAlertDialog(final int messageId) {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Log.TRACE(TAG, "showAlertDialog");

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(messageId);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    try {
                        alertDialog.show();
                    } catch (Exception ignored) {

                    }
                }
            }
        });
    }

    /**
     * Posts to the main looper because it is called from service callbacks. It checks isAdded()
     * when the runnable runs, since the fragment may be detached by then.
     */
    private void hideProgress() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs applyFollowers on the UI thread. If getActivity() is null because the fragment was
     * detached, the resulting exception is passed to exceptionTrap instead of being thrown.
     */
    private void publishFollowers(final boolean isResetPage, final List<FollowerInfo> followers) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyFollowers(isResetPage, followers);
                }
            });
        } catch (Exception e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Runs on the UI thread because it touches the adapter and the search field. Example starting
     * from page 1 with a 20-item reply: the list is cleared, 20 entries are added and page becomes
     * 2. A following 20-item reply appends to give 40 entries, and page becomes 3. An empty reply
     * then sets page to -1.
     */
    private void applyFollowers(final boolean isResetPage, final List<FollowerInfo> followers) {
        synchronized (allFollowers) {
            // A reset, or a reply arriving while page is still 1, replaces the list instead of
            // appending to it.
            if (isResetPage || page == FIRST_PAGE) {
                page = FIRST_PAGE;
                allFollowers.clear();
            }

            // A null list is treated like an empty one: nothing is added and page becomes -1.
            if (followers != null) {
                allFollowers.addAll(followers);
                if (!followers.isEmpty()) {
                    page++;
                } else {
                    page = -1;
                }
            } else {
                page = -1;
            }
        }

        // Rebuilds shownFollowers with the current query so that newly loaded rows appear already
        // filtered, and notifies the list.
        adapter.filterFollowers(query);

        if (searchEditText != null) {
            searchEditText.clearFocus();
        }
    }

    /**
     * Service callback for list requests: onBulkResult carries a page, and onError feeds an empty
     * page through onBulkResult. The fragment is reached through a weak reference and checked for
     * null and isAdded() before each use.
     */
    private static class FollowListCallback extends IOncamHTTPResponse.Stub {

        final WeakReference<FollowerListFragment> fragmentRef;

        FollowListCallback(FollowerListFragment followerListFragment) {
            fragmentRef = new WeakReference<FollowerListFragment>(followerListFragment);
        }

        /**
         * Does nothing if the fragment is gone or not added. Otherwise it shows the progress bar
         * and asks the service for followings or followers depending on showFollowings, passing
         * this object as the callback; if the call throws, the bar is hidden again.
         */
        public void requestFollowers(final boolean isResetPage, final int userId, final int pageNumber) {
            if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                try {
                    fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
                    if (fragmentRef.get().showFollowings) {
                        OncamApplication.getInstance().getService()
                                .getFollowingsList(isResetPage, userId, OncamApplication.getInstance().getSession(),
                                        pageNumber, this);
                    } else {
                        OncamApplication.getInstance().getService().getFollowersList(isResetPage, userId,
                                OncamApplication.getInstance().getSession(), pageNumber, this);
                    }
                } catch (RemoteException e) {
                    fragmentRef.get().progressBar.setVisibility(View.GONE);
                    OncamApplication.exceptionTrap(e);
                }
            }
        }

        /**
         * Single-result replies only hide the progress bar; list data is handled only in
         * onBulkResult.
         */
        public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
            if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                fragmentRef.get().hideProgress();
            }
        }

        /**
         * The first argument is passed on unchanged as isResetPage to applyFollowers.
         */
        public void onBulkResult(boolean isResetPage, HTTPObject[] arrayOfResult, Bundle bundle) throws RemoteException {
            if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                fragmentRef.get().hideProgress();
            }

            // Sized to the reply. A null reply leaves this list empty, which applyFollowers treats
            // as the end of the data (page becomes -1).
            final List<FollowerInfo> temp = new ArrayList<FollowerInfo>(
                    arrayOfResult != null ? arrayOfResult.length : 0);
            if (arrayOfResult != null) {
                for (HTTPObject object : arrayOfResult) {
                    // Every element of the reply must be a FollowerInfo, or this cast throws.
                    FollowerInfo info = (FollowerInfo) object;
                    // Drops the signed-in user's own entry; for example, a reply of 20 that
                    // includes the current user publishes 19.
                    if (info.user_id != OncamApplication.getInstance().getSession().getUserId()) {
                        temp.add(info);
                    }
                }
            }

            // Checked again after the loop because the fragment may have been detached while the
            // reply was being converted.
            if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                fragmentRef.get().publishFollowers(isResetPage, temp);
            }
        }

        /**
         * Hides the progress bar and reports the wrapped exception, then calls onBulkResult with a
         * null array and false. applyFollowers therefore receives an empty list: page becomes -1,
         * and if page was 1 the list is also cleared.
         */
        public void onError(ParcelableException exception) throws RemoteException {
            if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                fragmentRef.get().hideProgress();
            }
            OncamApplication.exceptionTrap(exception.getException());
            onBulkResult(false, null, null);
        }
    }

    /**
     * Shared by the close icon and the back text. Close behaves like the system back button, back
     * replaces the frame layout's content with MyProfileFragment, and any other view id does
     * nothing.
     */
    private class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BaseFragment newFragment = null;
            switch (v.getId()) {
                case R.id.closeImageView:
                    getActivity().onBackPressed();
                    break;

                case R.id.backTextView:
                    newFragment = new MyProfileFragment();
                    break;
            }

            if (newFragment != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
                // Uses replace, so this fragment leaves the container. commit() runs
                // asynchronously and throws if called after the activity has saved its state.
                transaction.replace(R.id.gotoliveFrameLayout, newFragment);
                transaction.commit();
            }
        }
    }

    private class SearchListener implements View.OnClickListener, SearchView.OnCloseListener,
            SearchView.OnQueryTextListener {

        /**
         * When changed is true, refilters the adapter with the query and notifies it again because
         * filterFollowers returns true. Otherwise it hides the soft keyboard and moves focus from
         * the search field to the list, provided the field was found. It always returns true.
         */
        private boolean applySearch(boolean changed, boolean submitted, String query, ResultCallback callback) {
            if (changed) {
                if (adapter.filterFollowers(query)) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (searchEditText != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    searchEditText.clearFocus();
                    listView.requestFocus();
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            applySearch(true, false, query, null);
            // Returning false leaves the SearchView free to perform its default action, such as
            // showing suggestions.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returns true from applySearch, so the SearchView treats the submit as handled and
            // skips its default action.
            return applySearch(false, false, query, null);
        }

        @Override
        public void onClick(View v) {
            // The searchView id arrives through setOnSearchClickListener when its icon is tapped.
            // Tapping searchTextView expands the search view and focuses it. Both hide the hint
            // text.
            switch (v.getId()) {
                case R.id.searchView:
                    searchTextView.setVisibility(View.GONE);
                    break;

                case R.id.searchTextView:
                    searchView.setIconifiedByDefault(true);
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                    searchView.requestFocusFromTouch();
                    searchTextView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public boolean onClose() {
            searchView.clearFocus();
            progressBar.setVisibility(View.GONE);
            searchTextView.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Draws shownFollowers. As an inner class it reads the fragment's lists, imageOptions,
     * searchView and query directly.
     */
    private class FollowerAdapter extends BaseAdapter {

        LayoutInflater inflater;

        FollowerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return shownFollowers.size();
        }

        public Object getItem(int position) {
            return shownFollowers.get(position);
        }

        public long getItemId(int position) {
            // Items have no stable ids, so every row reports 0.
            return 0;
        }

        /**
         * Reuses the recycled view through the ViewHolder stored in its tag. The fields are
         * blanked first so that a recycled row never shows the previous follower's avatar or names
         * while the new avatar loads; a null entry leaves the row blank.
         */
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.v5_item_follow, null);
                holder = new ViewHolder();

                holder.avatarImageView = (ImageView) view.findViewById(R.id.userAvatarImageView);
                holder.fullNameTextView = (TextView) view.findViewById(R.id.fullNameTextView);
                holder.usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);

                holder.radioImageView = (ImageView) view.findViewById(R.id.radioImageView);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.avatarImageView.setImageBitmap(null);
            holder.fullNameTextView.setText(R.string.empty);
            holder.usernameTextView.setText(R.string.empty);

            holder.radioImageView.setVisibility(View.VISIBLE);

            final FollowerInfo follower = (FollowerInfo) getItem(position);
            if (follower != null) {
                holder.radioImageView.setSelected(follower.isFollow);
                ImageLoader.getInstance().displayImage(follower.thumbimage, holder.avatarImageView, imageOptions);
                // Hides the keyboard, then opens this follower's profile in place of this
                // fragment, passing this fragment as the pending one and using the new fragment's
                // own animations.
                holder.avatarImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.TRACE(TAG, "onClick");
                        UiUtils.hideSoftKeyboard(OncamApplication.getContext(), searchView);
                        OtherUserProfileFragment2 newFragment = OtherUserProfileFragment2
                                .newInstance(follower.id, null, null, follower.name, follower.username,
                                            follower.thumbimage, follower.isFollow);
                        newFragment.setPendingFragment(FollowerListFragment.this);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(newFragment.getEnterAnimation(),
                                newFragment.getExitAnimation());
                        transaction.replace(R.id.gotoliveFrameLayout, newFragment);
                        transaction.commit();
                    }
                });
                // The change is shown before the request is sent; setFollowState flips it back if
                // the request fails. followChanged records that at least one toggle happened.
                holder.radioImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        followChanged = true;
                        follower.isFollow = !follower.isFollow;
                        notifyDataSetChanged();
                        setFollowState(follower, FollowerListFragment.this);
                    }
                });
                UiUtils.setFullName(holder.fullNameTextView, follower.name);
                holder.usernameTextView.setText("@" + follower.username);
            }
            return view;
        }

        class ViewHolder {
            ImageView avatarImageView;

            TextView fullNameTextView;
            TextView usernameTextView;

            ImageView radioImageView;
        }

        /**
         * A null or empty query copies every loaded follower. Otherwise it keeps those whose name
         * or username contains the query, compared in lower case for the default locale; for
         * example, "An" keeps "Anna" and "diana" but not "Bob". It stores the query for later
         * pages, notifies the list and always returns true. It locks shownFollowers before
         * allFollowers, and any new code that locks both should keep that order.
         */
        private boolean filterFollowers(final String query) {
            if (query == null || query.length() == 0) {
                synchronized (shownFollowers) {
                    shownFollowers.clear();
                    synchronized (allFollowers) {
                        shownFollowers.addAll(allFollowers);
                    }
                }
            } else {
                synchronized (shownFollowers) {
                    shownFollowers.clear();
                    synchronized (allFollowers) {
                        final String lowerQuery = query.toLowerCase(Locale.getDefault());
                        shownFollowers.addAll(ContactFilter.filter(allFollowers, query,
                                new ContactFilter.FilterPredicate<FollowerInfo, String>() {
                            @Override
                            public boolean matches(String filter, FollowerInfo object) {
                                // Matches when the lower-cased name or username contains
                                // lowerQuery; for example, username "JohnDoe" matches "doe".
                                return object != null
                                        && (object.name.toLowerCase(Locale.getDefault()).contains(lowerQuery)
                                        || object.username.toLowerCase(Locale.getDefault()).contains(lowerQuery));
                            }
                        }));
                    }
                }
            }

            FollowerListFragment.this.query = query;

            notifyDataSetChanged();
            return true;
        }
    }

    /**
     * Asks for the next page when the end of the list comes within visibleThreshold rows of the
     * last visible row, then waits for the item count to grow before it may ask again.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener {

        // minimum number of items before the next load is triggered
        private int visibleThreshold = 8 * 2;

        // current number of pages loaded from the server
        private int pageCount = 0;

        // remember what the total items were for the last load
        private int lastItemCount = 0;

        // set to true when first load happens to prevent loading when data is
        // just being downloaded.
        private boolean loading = true;

        public EndlessScrollListener() {

        }

        /**
         * Lets a caller set its own threshold; this fragment uses the no-argument constructor and
         * so the default of 16.
         */
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // a load probably occurred in another thread and the
            // total item count changed so we know that when we're not loading
            // we completed and updated the page count.
            if (loading) {
                // When the first page arrives the count grows from 0, loading clears and pageCount
                // becomes 1. If a request adds no items the count never grows, so loading stays
                // true and no further page is requested.
                if (totalItemCount > lastItemCount) {
                    loading = false;
                    lastItemCount = totalItemCount;
                    pageCount++;
                }
            }
            // Example with 40 items, 10 visible and a threshold of 16: the next page is requested
            // once firstVisibleItem reaches 14, since 40 - 10 = 30 <= 14 + 16. After the first
            // load, pageCount is 1, so page 2 is requested.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // more stuff to download so trigger another query
                followCallback.requestFollowers(false, userId, pageCount + 1);
                loading = true;
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
