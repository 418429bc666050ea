/*
 * Lists the users grouped under one notification type, loaded page by page with 25 rows per
 * request from the app's service, and lets the user toggle one action per row. For type 115 the
 * toggle sets a follow state through setFollowState; for the other types it sends a permission as
 * an XMPP IQ. Service callbacks post their work to the UI thread and reach the fragment only
 * through a WeakReference, checking isAdded before touching it. Each toggle flips mIsSelected at
 * once and flips it back on an error callback, or on a "ProfilePermissionUpdated" broadcast whose
 * status is "failed". That receiver is registered only between onResume and onPause.
 * Pull-to-refresh clears the rows and starts again at page 1, and InfiniteScrollListener asks for
 * the following pages.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.AggregatedNotificationType;
import com.ixlavio.global.model.AggregatedUserData;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.components.PullToRefreshBase;
import com.ixlavio.global.ui.v5.components.PullToRefreshListView;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class NotiTypeOncamFragment extends BaseFragment {

    private static final String logTag = NotiTypeOncamFragment.class
            .getSimpleName();
    //@f:off
    private TextView titleTextView;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private View closeImageView, backTextView, progressLayout;
    //@f:on
    private BaseFragment backFragment;
    private HeaderClickListener clickListener;
    private NotificationAdapter adapter;
    private DisplayImageOptions avatarDisplayOptions;

    /**
     * Holds rows from every page loaded so far. The adapter reads it directly, and only a
     * pull-to-refresh clears it.
     */
    private ArrayList<AggregatedUserData> users = new ArrayList<AggregatedUserData>();

    /**
     * Notification type code, 115 by default. It picks the request key, the title, whether the
     * action icon is shown, whether follow or permission logic runs, and the permission name and
     * value.
     */
    private int notification = 115;
    /**
     * Page number, starting at 1, that fetchUsers sends. The scroll listener increments it and a
     * refresh resets it.
     */
    private int page = 1;

    /**
     * Stays -1 until a row's action icon is first tapped; the revert paths skip the revert while
     * it is -1.
     */
    private int selectedPosition = -1;
    /**
     * The user whose toggle was last tapped; the broadcast receiver flips this user back when a
     * permission update fails.
     */
    private AggregatedUserData selectedUser;
    private FollowedBroadCastReceiver followedReceiver;

    public void setPendingFragment(NotificationOncamFragment fragment) {
        backFragment = fragment;
    }

    /**
     * Should be called before onActivityCreated, because that method reads the type for the first
     * fetch, the mark-as-read call and the title.
     */
    public void setNotificationType(int type) {
        this.notification = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(logTag, "");

        followedReceiver = new FollowedBroadCastReceiver();

        clickListener = new HeaderClickListener();
        adapter = new NotificationAdapter();

        avatarDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.TRACE(logTag, "");

        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container,
                savedInstanceState);
        if (view == null) {
            view = (ViewGroup) inflater.inflate(
                    R.layout.v5_fragment_notification_type, null);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.TRACE(logTag, "");

        titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        closeImageView = view.findViewById(R.id.closeImageView);
        backTextView = view.findViewById(R.id.backTextView);
        progressLayout = view.findViewById(R.id.progressBarLayout);

        refreshListView = (PullToRefreshListView) view
                .findViewById(R.id.refresh_list);
        // The adapter and the scroll listener go on the inner ListView, not on the pull-to-refresh
        // wrapper.
        listView = (ListView) refreshListView.getRefreshableView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.TRACE(logTag, "");

        refreshListView.setOnRefreshListener(new PullToRefreshBase.RefreshListener() {

            @Override
            public void onRefresh() {
                // The list is cleared and the adapter notified so the old rows vanish at once. A
                // fresh InfiniteScrollListener is set so its previousTotal and loading state start
                // over; the old one would keep the larger total and hold back loading.
                users.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                listView.setOnScrollListener(new InfiniteScrollListener());
                fetchUsers(NotiTypeOncamFragment.this);
            }
        });

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new InfiniteScrollListener());
        closeImageView.setOnClickListener(clickListener);
        backTextView.setOnClickListener(clickListener);

        // This instance is passed to other fragments as their back target, so it can be shown
        // again with rows still loaded; fetching only when the list is empty avoids loading page 1
        // twice.
        if (users.isEmpty()) {
            progressLayout.setVisibility(View.VISIBLE);
            // Fetch the users one time when we first create.
            fetchUsers(this);
        }

        // Only type 115 marks its notifications as read, under the "NEW_FOLLOWERS" key.
        if (notification == 115) {
            CommonUtils
                    .markNotificationAsRead(
                            OncamApplication.getContext(),
                            "NEW_FOLLOWERS");
        }

        titleTextView.setText(getTitleResId(notification));
    }

    @Override
    public void onResume() {
        Log.TRACE(logTag, "");
        super.onResume();

        // Paired with the unregister in onPause, so permission results are handled only while this
        // fragment is resumed.
        getActivity().registerReceiver(followedReceiver,
                new IntentFilter("ProfilePermissionUpdated"));
    }

    @Override
    public void onPause() {
        Log.TRACE(logTag, "");
        getActivity().unregisterReceiver(followedReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.TRACE(logTag, "");
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed2() {
        // Swaps the back fragment in with its own animations, then drops the reference so a second
        // back press goes only to the base class. The return value always comes from super.
        if (backFragment != null) {
            FragmentTransaction transaction = getActivity()
                    .getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    backFragment.getEnterAnimation(),
                    backFragment.getExitAnimation());
            transaction.replace(R.id.gotoliveFrameLayout, backFragment);
            transaction.commit();
            backFragment = null;
        }
        return super.onBackPressed2();
    }

    public void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Static, and holds the fragment only through a WeakReference, so a pending service callback
     * does not keep a removed fragment alive. It reads page and notification when it is called, so
     * callers set those first.
     */
    private static void fetchUsers(NotiTypeOncamFragment baseFragment) {
        final WeakReference<NotiTypeOncamFragment> weakFragment = new WeakReference<NotiTypeOncamFragment>(
                baseFragment);
        Log.INFO(logTag, "");

        IOncamHTTPResponse.Stub packetCallback = new IOncamHTTPResponse.Stub() {
            @Override
            public void onResult(final boolean status, final HTTPObject packet,
                    Bundle bundle) throws RemoteException {
                Log.INFO(logTag, "Aggregated list was retrieved.");
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (weakFragment.get() != null
                                        && weakFragment.get().isAdded()) {

                                    // When the packet is null or its list is empty, nothing is
                                    // added, but the refresh indicator and progress are still
                                    // cleared below.
                                    AggregatedNotificationType aggregatedList = (AggregatedNotificationType) packet;
                                    if (aggregatedList != null
                                            && aggregatedList.userList != null
                                            && aggregatedList.userList.size() > 0) {
                                        // For the follow type, mIsSelected is seeded from the
                                        // server's follow flag so the action icon shows the
                                        // current state before any tap.
                                        if (weakFragment.get().notification == 115) {
                                            for (int index = 0; index < aggregatedList.userList
                                                    .size(); index++) {
                                                aggregatedList.userList
                                                        .get(index).mIsSelected = aggregatedList.userList
                                                                .get(index).follow;
                                            }
                                        }
                                        // New rows are appended and then updateList sorts the
                                        // whole list, so a later page's rows can land among
                                        // earlier ones instead of at the end.
                                        weakFragment.get().users
                                                .addAll(aggregatedList.userList);
                                        weakFragment.get().updateList();
                                    }

                                    // Runs whether or not rows arrived, so the spinner and
                                    // progress never wait for a second callback.
                                    weakFragment.get().stopRefresh();
                                    weakFragment.get().hideProgress();
                                }
                            }
                        });
            }

            @Override
            public void onError(ParcelableException exception)
                    throws RemoteException {
                Log.ERROR(logTag, "Error retrieving aggregated list.");
                // The exception is handed to the app's trap on the binder thread; only the UI
                // cleanup is posted.
                OncamApplication.exceptionTrap(exception.getException());
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (weakFragment.get() != null
                                        && weakFragment.get().isAdded()) {

                                    weakFragment.get().stopRefresh();
                                    weakFragment.get().hideProgress();
                                }
                            }
                        });
            }

            @Override
            public void onBulkResult(boolean status, HTTPObject[] packets,
                    Bundle bundle) throws RemoteException {
                // A bulk result adds no rows here; it only ends the refresh and hides progress.
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (weakFragment.get() != null
                                        && weakFragment.get().isAdded()) {

                                    weakFragment.get().stopRefresh();
                                    weakFragment.get().hideProgress();
                                }
                            }
                        });
            }
        };

        try {
            // Arguments are the session id, the type key from getNotificationKey, the current page
            // and a page size of 25.
            OncamApplication
                    .getInstance()
                    .getService()
                    .v4_getAggregatedNotificationsByNotificationType(
                            OncamApplication.getInstance().getSession().getSessionId(),
                            baseFragment
                                    .getNotificationKey(baseFragment.notification),
                            baseFragment.page, 25,
                            packetCallback);
        } catch (RemoteException e) {
            // These catches run on the calling thread, which for each caller in this class
            // (onActivityCreated, onRefresh, onScroll) is the UI thread, so the views are touched
            // directly without posting.
            OncamApplication.exceptionTrap(e);
            baseFragment.stopRefresh();
            baseFragment.hideProgress();
        } catch (Exception e) {
            OncamApplication.exceptionTrap(e);
            baseFragment.stopRefresh();
            baseFragment.hideProgress();
        }
    }

    /**
     * Maps the type code to the request key; for example 112 gives "grant_txt", and any code not
     * listed falls back to "pn_follow".
     */
    private String getNotificationKey(int notificaton) {
        String type = "pn_follow";
        switch (notificaton) {
        case 111:
            type = "request_dropin";
            break;
        case 112:
            type = "grant_txt";
            break;
        case 113:
            type = "grant_txt_priv";
            break;
        case 114:
            type = "grant_txt_priv_dropin";
            break;
        case 115:
            type = "pn_follow";
            break;
        }
        return type;
    }

    private void updateList() {
        Log.INFO(logTag, "");
        // Sorting happens before the notify so the list shows the merged, sorted order in one
        // pass.
        ListSorter.sortAggregatedUsers(users);
        adapter.notifyDataSetChanged();
    }

    private void stopRefresh() {
        // refreshListView is only set in onViewCreated, so it is null before that.
        if (refreshListView != null) {
            refreshListView.onRefreshComplete();
        }
    }

    private void showErrorDialog(final int messageId) {
        // Always execute method in the UI thread.
        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The dialog needs an activity, so nothing is shown once the fragment is
                        // detached.
                        if (NotiTypeOncamFragment.this.isAdded()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    getActivity());
                            builder.setMessage(messageId);
                            builder.setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Dismiss message when user clicks
                                            // on "OK" button.
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            try {
                                dialog.show();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
    }

    private class NotificationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Count and items come straight from users, so any change to that list must be
            // followed by notifyDataSetChanged on the UI thread.
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder viewHolder = null;
            // The row views are looked up only when a row is inflated and kept in the tag;
            // recycled rows reuse them.
            if (convertView == null) {
                convertView = getLayoutInflater(getArguments()).inflate(
                        R.layout.v5_item_notification_type, null);

                viewHolder = new ViewHolder();
                viewHolder.avatar = (RoundedImageView) convertView
                        .findViewById(R.id.rimg_profile_avatar);
                viewHolder.fullName = (TextView) convertView
                        .findViewById(R.id.txt_fullname);
                viewHolder.username = (TextView) convertView
                        .findViewById(R.id.txt_username);
                viewHolder.actionIcon = (ImageView) convertView
                        .findViewById(R.id.img_action);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final AggregatedUserData user = (AggregatedUserData) getItem(position);
            if (user != null) {
                UiUtils.setFullName(viewHolder.fullName, user.firstname,
                        user.lastname);
                // Shows the username with an "@" prefix, so "user1" becomes "@user1".
                viewHolder.username.setText("@" + user.username);
                // The icon is shown only for the follow type, and its selected state mirrors
                // mIsSelected. For other types it is hidden but still gets the click listener
                // below.
                if (notification == 115) {
                    viewHolder.actionIcon.setSelected(user.mIsSelected);
                    viewHolder.actionIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.actionIcon.setVisibility(View.GONE);
                }

                ImageLoader.getInstance().displayImage(user.image_url,
                        viewHolder.avatar, avatarDisplayOptions);

                // Add event listeners.
                viewHolder.actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the tap and flips the state first so the icon changes at once;
                        // the result paths flip it back on failure. Follow uses the service; every
                        // other type sends the new value as a permission.
                        selectedPosition = position;
                        selectedUser = user;
                        user.mIsSelected = !user.mIsSelected;
                        notifyDataSetChanged();
                        showProgress();
                        if (notification == 115) {
                            updateFollowState(NotiTypeOncamFragment.this, user);
                        } else {
                            sendPermission(position, user.mIsSelected);
                        }
                    }
                });

                // Opens the other user's profile with this fragment as its back target, so going
                // back shows this same instance with its rows.
                viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // open the other profile.
                        BaseFragment profileFragment = OtherUserProfileFragment2
                                .newInstance(user.caller_id, user.firstname,
                                        user.lastname, null, user.username,
                                        user.image_url, false);
                        ((OtherUserProfileFragment2) profileFragment)
                                .setPendingFragment(NotiTypeOncamFragment.this);
                        FragmentTransaction transaction = getActivity()
                                .getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(
                                profileFragment.getEnterAnimation(),
                                profileFragment.getExitAnimation());
                        transaction.replace(R.id.gotoliveFrameLayout,
                                profileFragment);
                        transaction.commit();
                    }
                });
            }

            return convertView;
        }

        class ViewHolder {
            //@f:off
            RoundedImageView avatar;
            TextView fullName;
            TextView username;
            ImageView actionIcon;
            //@f:on
        }
    }

    private class HeaderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.TRACE(logTag, "");
            BaseFragment profileFragment = null;
            switch (v.getId()) {
            case R.id.closeImageView:
                getActivity().onBackPressed();
                break;
            case R.id.backTextView:
                // Uses backFragment when it is set; if it is null, back does nothing here.
                profileFragment = backFragment;
                break;
            }

            if (profileFragment != null) {
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(
                        profileFragment.getEnterAnimation(),
                        profileFragment.getExitAnimation());
                transaction
                        .replace(R.id.gotoliveFrameLayout, profileFragment);
                transaction.commit();
            }
        }
    }

    /**
     * mIsSelected has already been flipped by the click, so the value sent is the requested new
     * follow state. Success only hides progress; error hides progress, shows a dialog and flips
     * the state back.
     */
    private static void updateFollowState(NotiTypeOncamFragment baseFragment,
            AggregatedUserData followedAggregatedData) {
        Log.INFO(logTag, "");
        final WeakReference<NotiTypeOncamFragment> weakFragment = new WeakReference<NotiTypeOncamFragment>(
                baseFragment);
        final AggregatedUserData aggregatedData = followedAggregatedData;
        try {
            OncamApplication
                    .getInstance()
                    .getService()
                    .setFollowState(
                            OncamApplication.getInstance().getSession().getUserId(),
                            followedAggregatedData.caller_id,
                            followedAggregatedData.mIsSelected,
                            new IOncamHTTPResponse.Stub() {
                                @Override
                                public void onResult(boolean status,
                                        HTTPObject packet, Bundle parameters)
                                        throws RemoteException {
                                    Log.INFO(logTag,
                                            "sendWebServiceForSetFollowState");
                                    AsyncNetworkThread
                                            .getInstance(AsyncNetworkThread.AsyncThreadType.UI)
                                            .post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (weakFragment.get() != null
                                                            && weakFragment
                                                                    .get()
                                                                    .isAdded()) {
                                                        weakFragment.get()
                                                                .hideProgress();
                                                    }
                                                }
                                            });
                                }

                                @Override
                                public void onError(ParcelableException exception)
                                        throws RemoteException {
                                    Log.ERROR(logTag,
                                            "sendWebServiceForSetFollowState");
                                    AsyncNetworkThread
                                            .getInstance(AsyncNetworkThread.AsyncThreadType.UI)
                                            .post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (weakFragment.get() != null
                                                            && weakFragment
                                                                    .get()
                                                                    .isAdded()) {
                                                        weakFragment.get()
                                                                .hideProgress();
                                                        weakFragment
                                                                .get()
                                                                .showErrorDialog(
                                                                        R.string.failed_updating_follow_state);
                                                        // Revert follow state.
                                                        if (weakFragment
                                                                .get().selectedPosition != -1) {
                                                            // Flips the captured user rather than selectedUser,
                                                            // so the row whose request failed is the one
                                                            // reverted even if another row was tapped since.
                                                            aggregatedData.mIsSelected = !aggregatedData.mIsSelected;
                                                            weakFragment.get().adapter
                                                                    .notifyDataSetChanged();
                                                        }
                                                    }
                                                }
                                            });
                                }

                                @Override
                                public void onBulkResult(boolean status,
                                        HTTPObject[] packet, Bundle parameters)
                                        throws RemoteException {
                                    Log.INFO(logTag,
                                            "sendWebServiceForSetFollowState");
                                }
                            });

        } catch (RemoteException e) {
            // Handles a synchronous RemoteException on the calling thread, the UI thread from the
            // click, doing the same cleanup and revert as onError.
            Log.ERROR(logTag, "");
            e.printStackTrace();

            // Revert follow state.
            baseFragment.hideProgress();
            baseFragment.showErrorDialog(R.string.failed_updating_follow_state);
            if (baseFragment.selectedPosition != -1) {
                followedAggregatedData.mIsSelected = !followedAggregatedData.mIsSelected;
                baseFragment.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Method sends the permission to OtherUser without changing follow state.
     */
    private void sendPermission(final int which,
            final boolean enablePermission) {
        Log.INFO(logTag, "");
        // Builds an ad-hoc command whose fields carry the permission name and value. For example,
        // type 112 enabled gives "p_priv_chat" and "1"; type 114 disabled gives
        // "p_dropin,p_priv_call" and "0,0".
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='perm'><value>"
                        + getPermissionName(notification)
                        + "</value></field><field var='value'><value>"
                        + getPermissionValue(notification, enablePermission)
                        + "</value></field></x></command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        // The recipient is built from the caller_id of the row at position which, looked up in
        // users when this method runs.
        iq.setTo(users.get(which).caller_id + "@perm.chatweb.example");
        iq.setType(IQ.Type.SET);
        Log.INFO(logTag, "IQ xml : " + iq.toXML());

        // Sent on the "_xmpp" network thread. If there is no connection, no packet goes out; on
        // this path the progress shown by the click is hidden only by the ProfilePermissionUpdated
        // receiver.
        AsyncNetworkThread.getInstance("_xmpp").post(
                new AsyncNetworkThread.NetworkTask() {
                    @Override
                    public Object call() throws Exception {
                        if (OncamXmppConnection.getInstance().getConnection() != null) {
                            OncamXmppConnection.getInstance().getConnection()
                                    .sendPacket(iq);
                        }
                        return null;
                    }
                });
    }

    private String getPermissionName(int notification) {
        String permissionName = "";
        switch (notification) {
        case 115:
            permissionName = "follow";
            break;
        case 111:
            permissionName = "p_dropin";
            break;
        case 112:
            permissionName = "p_priv_chat";
            break;
        case 113:
            permissionName = "p_priv_call";
            break;
        case 114:
            permissionName = "p_dropin,p_priv_call";
            break;
        }
        return permissionName;
    }

    /**
     * Gives one value per name in the matching getPermissionName result, so type 114 gets two
     * comma-separated values to match its two names.
     */
    private String getPermissionValue(int notification,
            boolean enablePermission) {
        String permissionValue = "";
        switch (notification) {
        case 115:
        case 111:
        case 112:
        case 113:
            permissionValue = enablePermission ? "1" : "0";
            break;
        case 114:
            permissionValue = enablePermission ? "1,1" : "0,0";
            break;
        }
        return permissionValue;
    }

    private int getTitleResId(int type) {
        // The follow title is the default, so it covers both 115 and any code not listed.
        int resId = R.string.notification_type_pn_follow;
        switch (type) {
        case 111:
            resId = R.string.notification_type_request_dropin;
            break;
        case 112:
            resId = R.string.notification_type_priv_txt;
            break;
        case 113:
            resId = R.string.notification_type_txt_privcall;
            break;
        case 114:
            resId = R.string.notification_type_txt_privcall_dropin;
            break;
        }

        return resId;
    }

    public class FollowedBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.INFO(logTag, "FollowedBroadCastReceiver : action : " + action);

            // On every permission result, progress is hidden first. A missing status extra counts
            // as "failed", and a failure shows a dialog and posts the revert of selectedUser.
            if (action.equals("ProfilePermissionUpdated")) {
                // Always hide progress.
                hideProgress();

                Bundle b = intent.getExtras();
                String status = b.getString("status", "failed");
                if (status.equals("failed")) {
                    showErrorDialog(R.string.failed_granting_permission);
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Revert follow state of the aggregated
                                    // data.
                                    if (selectedPosition != -1 && selectedUser != null) {
                                        selectedUser.mIsSelected = !selectedUser.mIsSelected;
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                }
            }
        }
    }

    public class InfiniteScrollListener implements AbsListView.OnScrollListener {
        /**
         * Fetch again once the rows left below the visible ones are no more than threshold.
         */
        private int threshold = 25;
        private int previousTotal = 0;
        private boolean loading = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // The flag starts true and is cleared only when the row count grows past
            // previousTotal, so a page that adds no rows leaves it set and no more fetches follow.
            // Example: page 1 brings 25 rows, so previousTotal becomes 25 and loading is cleared.
            // With 10 rows visible and the first at 0, 25 - 10 = 15 is at most 0 + 25, so page 2
            // is requested at once and loading is set again.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            if (!loading
                    && (totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold)) {
                Log.INFO(logTag, "");
                // Load the next page.
                page++;
                fetchUsers(NotiTypeOncamFragment.this);
                loading = true;
            }
        }
    }
}
