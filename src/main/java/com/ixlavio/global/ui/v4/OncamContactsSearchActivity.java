/*
 * Runs a people search screen that shows matching users in a paged list and lets the user follow
 * or unfollow each one. A query submitted through the action bar search view resets the page
 * counter and calls loadListData, and the scroll listener asks for further pages as the list nears
 * its end. Service callbacks arrive off the UI thread, so every change to peopleList is posted to
 * the UI thread. The adapter reads that list under its lock. Follow taps flip the row's flag at
 * once and call the service; the flag is flipped back if the call fails. A successful call then
 * sends a permission request over XMPP, and a broadcast receiver applies follow changes made
 * elsewhere.
 */
package com.ixlavio.global.ui.v4;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.PeopleCategory;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class OncamContactsSearchActivity extends OncamFragmentBaseActivity
        implements SearchView.OnQueryTextListener {

    private final static String TAG = OncamContactsSearchActivity.class
            .getSimpleName();

    private DisplayImageOptions avatarOptions;

    private ListView listView;

    private ProgressBar loadingIndicator;

    private PaginationScrollListener scrollListener;

    private PeopleAdapter adapter;

    /**
     * One-based page index sent with each search request; set back to 1 by onQueryTextSubmit and
     * raised by the scroll listener.
     */
    private int pageNumber = 1;

    /**
     * Search text last submitted; every later page request reuses it until a new query is
     * submitted.
     */
    private String query = "";

    /**
     * Backing list for the adapter and the object locked when the list is read or filled; entries
     * are unique by id because containsPerson is checked before each add.
     */
    private ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();

    private SearchView searchView = null;

    private FollowChangeReceiver receiver = new FollowChangeReceiver();

    /**
     * Sets isFollow on every entry whose username matches, so the follow icon reflects a change
     * broadcast from another screen. A username that is not in the list leaves the list as it is.
     */
    private void updateFollowState(String username, boolean isFollow) {
        adapter.notifyDataSetChanged();

        int idx = 0;
        for (PeopleInfo pi : peopleList) {
            if (pi.username.equals(username)) {
                peopleList.get(idx).isFollow = isFollow;
            }
            idx++;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.INFO(TAG, "");

        setContentView(R.layout.v4_base_listview);

        avatarOptions =
                new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.avatar)
                        .showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar)
                        .cacheInMemory(true).cacheOnDisc(true).build();

        listView = (ListView) findViewById(R.id.list);

        scrollListener = new PaginationScrollListener();
        listView.setOnScrollListener(scrollListener);

        adapter = new PeopleAdapter();
        listView.setAdapter(adapter);

        // The receiver listens for the "UpdateContactsSearchResult" action and stays registered
        // until onDestroy unregisters it.
        registerReceiver(receiver, new IntentFilter(
                "UpdateContactsSearchResult"));

        loadingIndicator = (ProgressBar) findViewById(R.id.content_loader);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.INFO(TAG, "");
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any exception from unregistering is swallowed, so teardown still completes if the
        // receiver is not registered.
        try {
            unregisterReceiver(receiver);
        } catch (Exception iae) {

        }
    }

    /**
     * Posted to the UI thread so the service callbacks, which run on other threads, can call it
     * directly; hideLoading works the same way.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            public void run() {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            public void run() {
                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        Log.INFO(TAG, "");
        super.onResume();

        // When the application reports its null state, the screen closes before any search can
        // run.
        if (((OncamApplication) this.getApplication()).isAppNullState()) {
            finish(); // do not proceed. Go back...
        }
    }

    @Override
    public void onPause() {
        Log.INFO(TAG, "");
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.INFO(TAG, "");

        getSupportMenuInflater().inflate(R.menu.search_menu, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // searchView must be set before the initial query below is submitted, because
        // onQueryTextSubmit and the avatar click handler use it to hide the keyboard.
        searchView =
                (SearchView) menu.findItem(R.id.search_menu_item)
                    .getActionView();
        searchView
                .setSearchableInfo(searchManager
                        .getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            // Reads the intent-data column of the tapped suggestion row and runs it as a submitted
            // query. On any exception it returns false, which leaves the click to the search
            // view's default handling.
            @Override
            public boolean onSuggestionClick(int position) {
                boolean res = false;
                try {
                    Cursor cursor =
                            searchView.getSuggestionsAdapter().getCursor();
                    cursor.moveToPosition(position);
                    String s =
                            cursor.getString(cursor
                                    .getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
                    onQueryTextSubmit(s);
                    res = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return res;
            }
        });
        
        // Expands the search view and gives it focus, so the keyboard is ready when the screen
        // opens.
        searchView.requestFocus();
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();

        // A non-empty "search_string" extra is placed in the search view with submit set to true,
        // so onQueryTextSubmit starts the first search at once.
        String initQuery =
                getIntent().getStringExtra("search_string");
        if (initQuery != null && initQuery.length() > 0) {
            Log.DEBUG(TAG, "Activity started with initial query: " + initQuery);
            searchView.setQuery(initQuery, true);
        } else {
            Log.DEBUG(TAG, "Activity started without initial query");
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.INFO(TAG, "");

        // Returns true for every item, so no other handler sees the selection; only the home
        // button does anything, and it closes the screen.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }

    private class PeopleAdapter extends BaseAdapter {
        /**
         * Reads under the peopleList lock because the list is filled from a posted UI runnable
         * while the adapter is being queried.
         */
        @Override
        public int getCount() {
            int cnt = 0;
            synchronized (peopleList) {
                cnt = peopleList.size();
            }
            return cnt;
        }

        @Override
        public Object getItem(int position) {
            Object o = null;
            synchronized (peopleList) {
                o = peopleList.get(position);
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses a ViewHolder stored in the view tag, so recycled rows skip the findViewById
         * lookups. Both click listeners are set again on every call because a recycled row may
         * have shown another person.
         */
        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v =
                        LayoutInflater.from(OncamContactsSearchActivity.this)
                                .inflate(
                                        R.layout.v4_basic_follower_list_element,
                                        null);
                holder = new ViewHolder();

                holder.avatar =
                        (ImageView) v.findViewById(R.id.list_item_avatar);
                holder.name = (TextView) v.findViewById(R.id.list_item_text);
                holder.username =
                        (TextView) v
                                .findViewById(R.id.list_item_text_username);
                holder.activityMark =
                        (ImageView) v
                                .findViewById(R.id.list_item_activity_mark);
                holder.bottomLine =
                        (ImageView) v.findViewById(R.id.list_bottomline);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The bottom divider is hidden on every row, whether the row is new or recycled.
            holder.bottomLine.setVisibility(View.GONE);

            final PeopleInfo info = (PeopleInfo) getItem(position);
            if (info != null) {
                UiUtils.setFullName(holder.name, info.name);
                holder.username.setText("@" + info.username);

                // The selected state and the icon both come from isFollow, so a row shows its
                // follow state again each time it is rebound.
                holder.activityMark.setSelected(info.isFollow);

                holder.activityMark
                        .setImageResource(info.isFollow ? R.drawable.ic_following
                                : R.drawable.ic_follow);

                ImageLoader.getInstance().displayImage(info.image,
                        holder.avatar, avatarOptions);

                // Flips the flag before the server is called, so the icon changes at once.
                // onFollowClicked sends this new value and flips it back if the request fails.
                holder.activityMark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        info.isFollow = !info.isFollow;
                        notifyDataSetChanged();

                        onFollowClicked(view, position);
                    }
                });
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the second URL when the first is null or empty, and passes it to
                        // the profile screen as the photo URL.
                        String url = info.getUrl1();
                        if (url == null || url.isEmpty() || url.equals("")) {
                            url = info.getUrl2();
                        }
                        if (searchView != null) {
                            UiUtils.hideSoftKeyboard(
                                    OncamContactsSearchActivity.this,
                                    searchView);
                            searchView.clearFocus();
                        }
                        // CLEAR_TOP reuses a profile activity already in the task stack instead of
                        // stacking another copy on top of it.
                        Intent intent =
                                new Intent(OncamContactsSearchActivity.this,
                                        OncamProfileActivity.class)
                                        .addFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        .putExtra("userid",
                                                info.id)
                                        .putExtra(
                                                "username",
                                                info.username)
                                        .putExtra(
                                                "firstname",
                                                info.firstName)
                                        .putExtra(
                                                "lastname",
                                                info.lastName)
                                        .putExtra("photourl",
                                                url);
                        startActivity(intent);

                    }
                });
            }
            return v;
        }

        class ViewHolder {
            ImageView avatar;
            TextView name;
            TextView username;
            ImageView activityMark;
            ImageView bottomLine;
        }
    }

    /**
     * Loads the next page when the last visible item is within threshold rows of the end. Example:
     * 40 items, 10 visible and first visible 16 gives 40 - 10 = 30, which is at most 15 + 16 = 31,
     * so page pageNumber + 1 is requested.
     */
    public class PaginationScrollListener implements AbsListView.OnScrollListener {
        private int threshold = 15; //15 Items
        private int lastTotal = 0;
        /**
         * Starts true, so no page is requested until the first results raise totalItemCount above
         * lastTotal.
         */
        private boolean loading = true;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // If it's still loading, we check to see if the dataset count has
            // changed, if so we conclude it has finished loading and remember
            // the total item count.
            if (loading && totalItemCount > lastTotal) {
                // A larger item count than last time means the pending page has arrived, so paging
                // is enabled again and the new total is recorded.
                loading = false;
                lastTotal = totalItemCount;
            }

            // If it isn't currently loading, we check to see if we have breached
            // the visibleThreshold and need to reload more data.
            // If we do need to reload some more data, we load the next page.
            if (loading == false
                    && totalItemCount - visibleItemCount <= threshold
                            + firstVisibleItem) {
                Log.INFO(TAG, "");
                ++pageNumber;
                loadListData(false);
                // Stays set until the list grows, so further scroll events do not ask for the same
                // page again; a response that adds no rows leaves paging blocked.
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * Reads the "follow" flag, which defaults to false, and the "username" extra; a broadcast
     * without a username is ignored.
     */
    private class FollowChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UiUtils.logLn("PG: 2943: OncamContactsSearchActivity: RefreshBroadcastReceiver: onReceive");
            boolean isFollow = intent.getBooleanExtra("follow", false);
            String username = intent.getStringExtra("username");
            if (username != null) {
                updateFollowState(username, isFollow);
            }
        }
    }

    /**
     * Requests one page of people for the current query and pageNumber. The remove flag is passed
     * straight to the service: true for a new query and false for a page loaded by scrolling.
     */
    private void loadListData(boolean remove) {
        Log.INFO(TAG, "");
        try {
            showLoading();

            OncamApplication.getInstance().getService()
                    .v4_findPeopleToList(remove,
                            OncamApplication.getInstance().getSession(),
                            query, pageNumber, new IOncamHTTPResponse.Stub() {

                        @Override
                        public void onResult(boolean cache,
                                HTTPObject result, Bundle args)
                                throws RemoteException {
                            Log.INFO(TAG, "loadListData : onResult");

                            // The callback runs outside the UI thread, so results are copied into
                            // a final local list here and merged later on the UI thread.
                            final List<PeopleInfo> onResultObject = new ArrayList<PeopleInfo>();

                            PeopleCategory category;
                            if (result != null) {
                                category = (PeopleCategory) result;
                                if (category.peopleinfolist != null) {
                                    onResultObject.addAll(category.peopleinfolist);
                                    // Removes the signed-in user from the page before it is
                                    // merged.
                                    removeSelf(onResultObject);
                                }
                            }

                            final boolean onResultCache = cache;

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    hideLoading();

                                    synchronized (peopleList) {
                                        // A cached response or the first page replaces the list;
                                        // any other page is appended. Example: page 3 from the
                                        // network adds its rows after the existing ones.
                                        if (onResultCache || pageNumber == 1) {
                                            peopleList.clear();
                                        }
                                        if (onResultObject != null) {
                                            for (PeopleInfo item : onResultObject) {
                                                // Skips people already listed, compared by id, so
                                                // pages that overlap do not produce duplicate rows.
                                                if (!containsPerson(item)) {
                                                    peopleList.add(item);
                                                }
                                            }
                                        }
                                    }

                                    refreshList();
                                }
                            });
                        }

                        @Override
                        public void onError(
                                ParcelableException exception)
                                throws RemoteException {

                            Log.ERROR(TAG, "loadListData : onError");

                            hideLoading();
                            // Reuses the result path with no data. On page 1 this clears the list
                            // and refreshes it empty; on later pages nothing changes.
                            onResult(false, null, null);
                        }

                        @Override
                        public void onBulkResult(boolean cache,
                                HTTPObject[] results, Bundle args)
                                throws RemoteException {
                            Log.INFO(TAG,
                                    "loadListData : onBulkResult");

                            // Bulk results are not merged; the callback only hides the loader.
                            hideLoading();
                        }

                    });
        } catch (RemoteException e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    /**
     * Linear scan by id; the caller holds the peopleList lock while it runs.
     */
    private boolean containsPerson(PeopleInfo info) {
        for (PeopleInfo pi : peopleList) {
            if (pi.id == info.id) {
                return true;
            }
        }
        return false;
    }

    // Remove the currently logged in user from the result set
    private void removeSelf(List<PeopleInfo> results) {
        // Compares the session user id, turned into a string, with each entry's id. The loop stops
        // right after the removal, so the list is never changed while its iterator is still in
        // use.
        for (PeopleInfo yo : results) {
            if (String.valueOf(OncamApplication.getInstance().getSession()
                    .getUserId()).equals(yo.getId())) {
                results.remove(yo);
                break;
            }
        }
    }

    private void refreshList() {
        Log.INFO(TAG, "");
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds an ad-hoc command IQ of type get that asks for the "forward" permission type and
     * addresses it to the given user's id on the permission service. It then sends the IQ and a
     * roster request on the "_xmpp" network thread.
     */
    private void sendPermissionRequest(final int userId) {
        Log.INFO(TAG, "");

        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return
                        "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='get'>"
                                + "<x xmlns='jabber:x:data' type='submit'>"
                                + "<field var='perm_type'>"
                                + "<value>forward</value>"
                                + "</field>" + "</x>" + "</command>";
            }
        };
        // Sets the default namespace used when the IQ is serialised, before toXML is logged and
        // before the packet is sent.
        IQ.setDefaultXmlns("jabber:client");

        iq.setTo(userId
                + "@perm.chatweb.example");
        iq.setType(IQ.Type.GET);

        Log.INFO(TAG, "IQ xml : " + iq.toXML());

        AsyncNetworkThread.getInstance("_xmpp")
                .post(new AsyncNetworkThread.NetworkTask() {
                    @Override
                    public Object call() throws Exception {
                        return sendPacketAndRoster();
                    }

                    public Void sendPacketAndRoster() throws Exception {
                        // Sends nothing when there is no XMPP connection. A failure during sending
                        // reaches onException, where it is only logged.
                        if (OncamXmppConnection.getInstance().getConnection() != null) {
                            OncamXmppConnection
                                    .getInstance()
                                    .getConnection()
                                    .sendPacket(iq);
                            // Request the user's roster
                            OncamXmppConnection.getInstance()
                                    .sendXmppToGetUserRoster(userId + "");
                        }
                        return null;
                    }

                    @Override
                    public void onException(Exception e) {
                        Log.ERROR(TAG,
                                "Exception thrown while sending xmpp packet.");
                        e.printStackTrace();
                    }
                });
    }

    /**
     * position must still point to the entry whose flag was just flipped in getView, because both
     * this method and the rollback paths look the person up in peopleList by position.
     */
    private void onFollowClicked(View v, final int position) {
        Log.INFO(TAG, "");
        try {
            showLoading();

            final PeopleInfo info = peopleList.get(position);

            // isFollow already holds the new state, so false here means the user has just
            // unfollowed. That contact is removed from the roster and the local people info is
            // refreshed before the server is told.
            if (!(info.isFollow)) {
                // if unfollowed....remove user from roster
                OncamXmppConnection.getInstance().removeUserFromRoster(
                        info.id + "@chatweb.example");
                OncamXmppConnection.getInstance().refreshPeopleInfos();
            }

            OncamApplication.getInstance()
                    .getService()
                    .setFollowState(
                            OncamApplication.getInstance().getSession().getUserId(),
                            info.id, info.isFollow,
                            new IOncamHTTPResponse.Stub() {

                                @Override
                                public void onResult(boolean cache,
                                        HTTPObject result, Bundle args)
                                        throws RemoteException {
                                    // The permission request is posted to the follow-state worker
                                    // thread, which in turn posts the XMPP send to the "_xmpp"
                                    // thread, so the binder callback returns without waiting for
                                    // network work.
                                    AsyncNetworkThread.getInstance(
                                            AsyncNetworkThread.AsyncThreadType.FOLLOW_STATE).post(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    sendPermissionRequest(info.id);

                                                }
                                            });

                                    hideLoading();

                                    Log.INFO(TAG,
                                            "sendWebServiceForSetFollowState : onResult");
                                }

                                @Override
                                public void onError(
                                        ParcelableException exception)
                                        throws RemoteException {
                                    Log.ERROR(TAG,
                                            "sendWebServiceForSetFollowState : onError");

                                    hideLoading();

                                    // Flips the flag back on the UI thread so the row shows its
                                    // state from before the failed request.
                                    runOnUiThread(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    // reset it
                                                    peopleList
                                                            .get(position).isFollow = !(peopleList
                                                            .get(position).isFollow);
                                                    adapter.notifyDataSetChanged();

                                                }
                                            });

                                }

                                @Override
                                public void onBulkResult(boolean cache,
                                        HTTPObject[] results, Bundle args)
                                        throws RemoteException {
                                    Log.INFO(TAG,
                                            "sendWebServiceForSetFollowState : onBulkResult");

                                    hideLoading();
                                }

                            });
        } catch (RemoteException e) {
            Log.ERROR(TAG, "");
            e.printStackTrace();
            hideLoading();

            // A failed service call gets the same rollback as onError, so the icon never shows a
            // follow state that the server did not record.
            runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            // reset it
                            peopleList.get(position).isFollow = !(peopleList
                                    .get(position).isFollow);
                            adapter.notifyDataSetChanged();
                        }
                    });
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the search view's default handling; searches run only
        // on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Hides the keyboard and moves focus to the list, so the results are not covered.
        if (searchView != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
            listView.requestFocus();
        }
        // A new query starts again at page 1 and resets the scroll listener's count, so the next
        // growth of the list enables paging again. The true flag and page 1 make the response
        // replace the old results.
        pageNumber = 1;
        query = newText;
        scrollListener.threshold = 15;
        scrollListener.lastTotal = 0;
        loadListData(true);
        return false;
    }


}
