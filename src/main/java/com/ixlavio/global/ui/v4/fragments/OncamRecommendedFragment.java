/*
 * Lists recommended users one page at a time, each row with avatar, name, handle and a follow
 * toggle. The constructor builds a synchronized list behind an AtomicReference. onActivityCreated
 * asks for the first page, and ScrollLoader asks for later pages as the user scrolls near the end.
 * RecommendedUsersResponse gathers each reply, and addUsersOnUiThread passes it to applyUsers,
 * which updates the list and the page counter while holding a lock on usersRef. Tapping a follow
 * icon shows a progress dialog and calls setFollowState; FollowResponse then updates the user and
 * the icon on the UI thread.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.RecommendedUserData;
import com.ixlavio.global.model.RecommendedUserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v4.OncamRecommendedUsersActivity;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class OncamRecommendedFragment extends MeasuredListFragment {

    private static final int FIRST_PAGE = 1;
    /**
     * Next page number as tracked by applyUsers. FIRST_PAGE makes the next apply clear the list,
     * and -1 marks an empty or missing reply. Scroll requests use ScrollLoader's own pageIndex,
     * not this field.
     */
    protected int page = FIRST_PAGE;
    /**
     * One dialog is shared by all rows. Each tap replaces it, and FollowResponse dismisses
     * whichever one is current.
     */
    private ProgressDialog progressDialog;
    protected int userId;
    protected UserAdapter adapter;
    protected List<RecommendedUserInfo> users;
    /**
     * The adapter reads the list through this reference, and applyUsers locks on it, so list
     * updates and adapter reads go through one object.
     */
    protected AtomicReference<List<RecommendedUserInfo>> usersRef;
    protected RecommendedUsersResponse responseHandler;
    protected AsyncNetworkThread networkThread;
    private DisplayImageOptions options;

    public OncamRecommendedFragment() {
        // Reads the session when the fragment is constructed, so the application session must
        // already exist.
        userId = OncamApplication.getInstance().getSession().getUserIdValue();
        adapter = new UserAdapter();
        users = Collections.synchronizedList(new ArrayList<RecommendedUserInfo>());
        usersRef = new AtomicReference<List<RecommendedUserInfo>>(users);
        responseHandler = new RecommendedUsersResponse();
        networkThread = AsyncNetworkThread.getInstance("_netsvc");
    }

    /**
     * If the fragment is detached, getActivity() returns null; the resulting exception goes to
     * exceptionTrap and those users are not applied.
     */
    public void addUsersOnUiThread(final boolean reset, final List<RecommendedUserInfo> users) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyUsers(reset, users);
                }
            });
        } catch (Exception e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * A reset, or a page still at FIRST_PAGE, empties the list before appending. Example: page 1
     * returns 20 users, so the list holds 20 and page becomes 2. RecommendedUsersResponse passes
     * false as reset.
     */
    protected void applyUsers(final boolean reset, final List<RecommendedUserInfo> users) {
        synchronized (usersRef) {
            // After an empty reply page is -1, not FIRST_PAGE, so later replies append. A
            // non-empty reply then moves page from -1 to 0.
            if (reset || page == FIRST_PAGE) {
                page = FIRST_PAGE;
                usersRef.get().clear();
            }
            if (null != users) {
                usersRef.get().addAll(users);
                if (users.isEmpty()) page = -1;
                else page++;
            } else {
                // A null list comes from the RemoteException path; nothing is added and paging is
                // marked as ended.
                page = -1;
            }
        }
        // Called outside the lock. It runs on the UI thread because applyUsers is reached through
        // runOnUiThread.
        adapter.notifyDataSetChanged();

        // Hides the host's loading view after every apply, including empty and failed ones. The
        // host must be an OncamRecommendedUsersActivity or the cast throws.
        if (null != getActivity()) {
            ((OncamRecommendedUsersActivity) getActivity()).loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The avatar drawable stands in while loading, for an empty URI and on failure. Images are
        // cached both in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    /**
     * The userId argument is not sent; the request identifies the user by the session. A
     * RemoteException is printed and handled as an empty result.
     */
    protected void requestRecommendedUsers(boolean append, int userId, int page) {
        try {
            // The append flag and page number are forwarded unchanged, and the reply arrives on
            // responseHandler.
            OncamApplication.getInstance().getService().v4_getRecommendedUsers(append, OncamApplication.getInstance().getSession(), page, responseHandler);
        } catch (RemoteException e) {
            e.printStackTrace();
            addUsersOnUiThread(false, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle data = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (null == data)
            data = getActivity().getIntent().getExtras();

        getListView().setDivider(getResources().getDrawable(R.drawable.transperent_color));
        setAdapter(adapter);
        // The first request uses the field page, which is FIRST_PAGE at construction. The scroll
        // listener is attached only after this request.
        requestRecommendedUsers(false, userId, page);
        getListView().setOnScrollListener(new ScrollLoader());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Every call reads through usersRef, so the adapter sees the list as applyUsers last left it.
     * getItemId returns 0 for every row.
     */
    class UserAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return usersRef.get().size();
        }

        @Override
        public Object getItem(int position) {
            return usersRef.get().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Boolean isFollow;
            // Inflates a row only when there is no recycled view to reuse.
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_basic_follower_list_element, null);
            }
            ImageView profileView = (ImageView) convertView.findViewById(R.id.list_item_avatar);
            TextView nameView = (TextView) convertView.findViewById(R.id.list_item_text);
            TextView userNameTxt = (TextView) convertView.findViewById(R.id.list_item_text_username);
            final ImageView followIcon = (ImageView) convertView.findViewById(R.id.list_item_activity_mark);


            // Clears a recycled row so it does not show the previous user while the new avatar
            // loads.
            profileView.setImageBitmap(null);
            nameView.setText(R.string.empty);
            userNameTxt.setText(R.string.empty);
            followIcon.setVisibility(View.VISIBLE);
            final RecommendedUserInfo user = (RecommendedUserInfo) getItem(position);

            // A status of "Follow" in any letter case means not yet following; any other value
            // counts as following. For example, "unfollow" gives true.
            if (user.follow_status.equalsIgnoreCase("Follow"))
                isFollow = false;
            else {
                isFollow = true;
            }
            // The tag holds the current state, and changeImageForFollow draws the icon from it.
            followIcon.setTag(isFollow);
            Boolean isFollowing = (Boolean) followIcon.getTag();
            CommonUtils.changeImageForFollow(getActivity(), isFollowing, followIcon);
            if (null != user) {
                profileView.setTag(user);
                ImageLoader.getInstance().displayImage(user.profile_image, profileView, options);
                followIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        System.out.print(user.follow_status);
                        Log.d("isfollow", "" + user.follow_status);
                        boolean isfollow;

                        // Recomputes the state from follow_status at tap time, not from the tag,
                        // so it reflects any update FollowResponse has made.
                        if (user.follow_status.equalsIgnoreCase("Follow"))
                            isfollow = false;
                        else {
                            isfollow = true;
                        }
                        followIcon.setTag(isfollow);
                        // The requested state is the opposite of the current one
                        boolean followRequested = !isfollow;
                        // Shows the requested state before the server answers.
                        CommonUtils.changeImageForFollow(getActivity(), followRequested, followIcon);

                        try {

                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(getResources().getString(R.string.please_wait));
                            progressDialog.show();
                            // Sends the session user's id, the tapped user's id and the requested
                            // state. FollowResponse keeps the user, state and icon to apply once
                            // the reply comes back.
                            OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getUserIdValue(), user.id, followRequested, new FollowResponse(user, followRequested, followIcon, position));
                        } catch (RemoteException e) {
                            // No request was sent, so the dialog is closed here.
                            progressDialog.dismiss();
                            OncamApplication.exceptionTrap(e);
                        }

                        // Redraws rows at once; getView then takes each icon from follow_status,
                        // which changes only when FollowResponse reports success.
                        adapter.notifyDataSetChanged();
                    }
                });

                UiUtils.setFullName(nameView, user.name);
                userNameTxt.setText("@" + user.username);
            }

            return convertView;
        }
    }

    /**
     * Copies the reply into a new list and hands it to addUsersOnUiThread. The success flag is not
     * checked; a null object or a null list gives an empty list, which applyUsers treats as the
     * end of paging.
     */
    private class RecommendedUsersResponse extends IOncamHTTPResponse.Stub {
        @Override
        public void onResult(boolean success, HTTPObject object, Bundle extras) throws RemoteException {
            final List<RecommendedUserInfo> users = new ArrayList<RecommendedUserInfo>();
            if (null != object) {
                RecommendedUserData data = (RecommendedUserData) object;
                if (null != data.recommendeduserinfolist) users.addAll(data.recommendeduserinfolist);
            }
            addUsersOnUiThread(false, users);
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] object, Bundle extras) throws RemoteException {
        }

        @Override
        public void onError(ParcelableException exception) throws RemoteException {
            OncamApplication.exceptionTrap(exception.getException());
            // An error becomes an empty result, so paging stops and the loading view is hidden.
            onResult(false, null, null);
        }
    }

    /**
     * Holds what was requested at tap time so the reply can be applied to the right user and icon.
     */
    private class FollowResponse extends IOncamHTTPResponse.Stub {
        RecommendedUserInfo user;
        boolean following;
        ImageView followIcon;
        int position;

        public FollowResponse(RecommendedUserInfo user, boolean following, ImageView followIcon, int position) {
            this.user = user;
            this.following = following;
            this.followIcon = followIcon;
            this.position = position;
        }

        @Override
        public void onResult(final boolean success, HTTPObject object, Bundle extras) throws RemoteException {
            // Runs on the UI thread whether or not the request succeeded. On success it applies the
            // requested state to the icon and the user.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                    CommonUtils.changeImageForFollow(getActivity(), following, followIcon);
                    followIcon.setTag(following);
                    // Updates the user captured at tap time.
                    RecommendedUserInfo rUser = user;

                    // Writes lowercase status values; getView compares ignoring case, so "follow"
                    // still reads as not following.
                    if (following == true) {
                        rUser.follow_status = "unfollow";
                    } else if (following == false) {
                        rUser.follow_status = "follow";
                    }
                    }
                    // Runs even on failure, so the progress dialog never stays open after a reply.
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] object, Bundle extras) throws RemoteException {
        }

        @Override
        public void onError(ParcelableException exception) throws RemoteException {
            OncamApplication.exceptionTrap(exception.getException());
            // Handled as a failed result, which closes the progress dialog and redraws rows from
            // the unchanged status.
            onResult(false, null, null);
        }
    }

    /**
     * Counts pages by watching totalItemCount grow, and asks for the next page once the visible
     * window comes within prefetchDistance rows of the end. The default distance is 15.
     */
    public class ScrollLoader implements AbsListView.OnScrollListener {
        private int prefetchDistance;
        private int pageIndex;
        private int maxItemCount;
        private boolean canLoad;

        public ScrollLoader() {
            super();

            prefetchDistance = 15;
            pageIndex = 0;
            maxItemCount = 0;
            canLoad = true;

        }

        public ScrollLoader(int prefetchDistance) {
            super();
            this.prefetchDistance = prefetchDistance;
            pageIndex = 0;
            maxItemCount = 0;
            canLoad = true;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // If it's loaded, increment the page index and reset
            if (canLoad && (totalItemCount > maxItemCount)) {
                canLoad = false;
                maxItemCount = totalItemCount;
                pageIndex++;
            }

            // If there are more items to load (item count may be variable)
            if (!canLoad) {
                // If there is remaining prefetch items to be loaded

                if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + prefetchDistance)) {
                    // Passes append false regardless of how many pages are already shown.
                    requestRecommendedUsers(false, userId, pageIndex + 1);
                    canLoad = true;
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

}
