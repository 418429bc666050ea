/*
 * Lists the users in a live room and filters them by real name. A user with manage rights can
 * invite or remove guests as publishers by tapping a radio icon. RoomState holds the full user
 * list, the ids marked as publishing, the host id and the manage flag; userInfoList is the subset
 * the adapter shows, filled from state.users. The hosting activity pushes data in through
 * updateUsers and updatePublishingUsers, which reset publishing flags from the stored ids and
 * re-sort both lists. Radio taps send invite or remove requests over the CallManager connection
 * and update flags and lists locally at once.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.util.ContactFilter;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.v5.OncamCameraManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewersFragment extends BaseFragment {
    private final static String TAG = ViewersFragment.class.getSimpleName();

    private ImageView closeImageView;

    private ListView listView;
    private DisplayImageOptions displayOptions;
    private ViewersAdapter adapter;

    private SearchView searchView;
    private TextView searchTextView;

    /**
     * Full room data; one instance for the fragment's life, so its lists are changed in place.
     */
    private final RoomState state = new RoomState();

    /**
     * Rows the adapter shows: all of state.users after populateUsers, or the name-filtered subset
     * after a search change.
     */
    private List<UserInfo> userInfoList = new ArrayList<>();

    class CloseClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            // Only the close icon uses this listener; the id check keeps any other view from
            // triggering a back press.
            if (view.getId() == R.id.closeImageView) {
                getActivity().onBackPressed();
            }
        }
    } // CloseClickListener

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.TRACE(TAG, "");
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) {
            // Inflated only when the base class supplies no view.
            root = (ViewGroup) inflater.inflate(R.layout.v5_live_viewers, null);
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "");

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // Built in onCreate so that the update methods and onResume can notify it before the list
        // view exists.
        adapter = new ViewersAdapter(getActivity().getApplicationContext());

    } // onCreate

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up here; onActivityCreated runs after this and attaches the click listener at its
        // end.
        closeImageView = (ImageView) view.findViewById(R.id.closeImageView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.TRACE(TAG, "");
        listView = (ListView) getView().findViewById(R.id.listView);

        searchView = (SearchView) getView().findViewById(R.id.searchView);

        searchTextView = (TextView) getView().findViewById(R.id.searchTextView);

        // Manage rights and the host id come only from an OncamGoLive activity; anywhere else they
        // keep their defaults of false and -1, so every radio icon stays hidden.
        if (getActivity() instanceof OncamGoLive) {
            if (OncamGoLive.getInstance2() != null) {
                state.canManage = OncamGoLive.getInstance2().isChatter();
                state.hostUserId = OncamGoLive.getInstance2().getHostUserId();
            }
        }

        searchView.setOnQueryTextListener(new SearchQueryListener());

        listView.setAdapter(adapter);

        closeImageView.setOnClickListener(new CloseClickListener());
    } // onActivityCreated

    @Override
    public void onResume() {
        Log.TRACE(TAG, "");
        super.onResume();
        adapter.notifyDataSetChanged();

    } // onResume

    @Override
    public void onPause() {
        Log.TRACE(TAG, "");
        super.onPause();
    } // onPause

    @Override
    public boolean handleBackPressed() {
        if (searchView != null) {
            // Clearing the query with submit set refilters through onQueryTextChange with empty
            // text before the base back handling runs.
            searchView.setQuery("", true);
            searchView.clearFocus();
        }
        return super.handleBackPressed();
    }

    @Override
    public void onDestroy() {
        Log.TRACE(TAG, "");
        super.onDestroy();
    }

    @Override
    public int getEnterAnimation() {
        Log.TRACE(TAG, "");
        return R.anim.translate_top_center;
    }

    @Override
    public int getExitAnimation() {
        Log.TRACE(TAG, "");
        return R.anim.translate_center_bottom;
    }

    /**
     * Replaces both lists with the room's user list, then sets each user's publishing flag from
     * the stored selected ids. For example, stored ids [7] turn user 7 on and any other publishing
     * user off. A null room, null list or empty list leaves everything as it was. Any active
     * search filter is dropped, because userInfoList is refilled with every user.
     */
    public void populateUsers(RoomInfo roomInfo) {

        if (roomInfo != null && roomInfo.userlist != null && !roomInfo.userlist.isEmpty()) {

            ArrayList<UserInfo> list = roomInfo.userlist;

            state.users.clear();
            state.users.addAll(list);

            userInfoList.clear();
            // Filled from state.users, so both lists hold the same UserInfo objects and the flag
            // updates below show in both.
            userInfoList.addAll(state.users);

            for (int i = 0; i < state.users.size(); i++) {
                UserInfo user = state.users.get(i);

                if (state.selectedUserIds.contains(user.getUserId().intValue())) {
                    if (!user.getIsPublishing()) {
                        user.setIsPublishing(true);
                    }
                } else {
                    if (user.getIsPublishing()) {
                        user.setIsPublishing(false);
                    }
                }
            }

            // Sorting and redraw happen only while attached; when detached, the lists keep room
            // order until the next sort.
            if (isAdded()) {
                ListSorter.sortUsers(state.users, state.hostUserId);
                ListSorter.sortUsers(userInfoList, state.hostUserId);
                adapter.notifyDataSetChanged();
            }
        }
    } // populateUsers

    /**
     * Sets publishing flags to match the given ids and stores the ids for later populateUsers
     * calls. A null or empty list is ignored, so it neither turns flags off nor replaces the
     * stored ids. needUpdate becomes true only when a flag flips: with ids [3,5], user 3 already
     * on and user 5 off, only user 5 flips.
     */
    public void applySelectedUserIds(List<Integer> selectedUserIds) {

        if (selectedUserIds != null && !selectedUserIds.isEmpty()) {
            boolean needUpdate = false;

            for (int i = 0; i < state.users.size(); i++) {
                UserInfo user = state.users.get(i);

                if (selectedUserIds.contains(user.getUserId().intValue())) {
                    if (!user.getIsPublishing()) {
                        user.setIsPublishing(true);
                        needUpdate = true;
                    }
                } else {
                    if (user.getIsPublishing()) {
                        user.setIsPublishing(false);
                        needUpdate = true;
                    }
                }
            }

            // The ids are stored even when no flag changed, so a later populateUsers applies them
            // to new users.
            state.selectedUserIds.clear();
            state.selectedUserIds.addAll(selectedUserIds);

            // Both lists are re-sorted whenever a flag flipped, but the adapter is notified only
            // while attached.
            if (needUpdate) {
                ListSorter.sortUsers(state.users, state.hostUserId);
                ListSorter.sortUsers(userInfoList, state.hostUserId);
                if (isAdded()) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    } // applySelectedUserIds

    // OncamGoLive reaches populateUsers and applySelectedUserIds under these names.
    public void updateUsers(RoomInfo roomInfo) { populateUsers(roomInfo); }

    public void updatePublishingUsers(List<Integer> publishingUserIds) { applySelectedUserIds(publishingUserIds); }

    private class ViewersAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ViewersAdapter(Context context) {
            Log.TRACE(TAG, "");
            inflater = LayoutInflater.from(context);
        } // ViewersAdapter

        @Override
        public int getCount() {
            // Counts the displayed list, not state.users, so filtered-out users produce no rows.
            return userInfoList.size();
        } // getCount

        @Override
        public Object getItem(int position) {
            return getUser(position);
        } // getItem

        public UserInfo getUser(int position) {
            return userInfoList.get(position);
        } // getUser

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        } // getItemId

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewersViewHolder holder = null;

            // Recycled rows reuse the holder stored in their tag; a new row caches its three child
            // views once.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.v5_item_live_viewers, null);

                holder = new ViewersViewHolder();
                holder.fullNameTextView = (TextView) convertView.findViewById(R.id.fullNameTextView);
                holder.userAvatarImageView = (ImageView) convertView.findViewById(R.id.userAvatarImageView);
                holder.radioImageView = (ImageView) convertView.findViewById(R.id.radioImageView);
                convertView.setTag(holder);
            } else {
                holder = (ViewersViewHolder) convertView.getTag();
            }

            final UserInfo user = getUser(position);

            ImageLoader.getInstance().displayImage(user.getProfilePictureUrl(), holder.userAvatarImageView, displayOptions);

            UiUtils.setFullName(holder.fullNameTextView, user.getRealname());

            // The radio icon is usable only for a managing user and never on the host's own row,
            // where it is hidden and disabled.
            if (state.canManage) {
                if (state.hostUserId == user.getUserId()) {
                    holder.radioImageView.setEnabled(false);
                    holder.radioImageView.setVisibility(View.INVISIBLE);
                } else {
                    holder.radioImageView.setVisibility(View.VISIBLE);
                    holder.radioImageView.setEnabled(true);
                }
            } else {
                holder.radioImageView.setEnabled(false);
                holder.radioImageView.setVisibility(View.INVISIBLE);
            }

            // Selected marks a publisher; the host always counts as selected even though its icon
            // is hidden.
            if (user.getIsPublishing() || (state.hostUserId == user.getUserId())) {
                holder.radioImageView.setSelected(true);
            } else {
                holder.radioImageView.setSelected(false);
            }

            holder.userAvatarImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap on the current user's own avatar does nothing; any other avatar opens
                    // a profile. The friend flag is looked up only over a connected, authenticated
                    // XMPP session and is false otherwise.
                    String userName = OncamApplication.getInstance().getSession().getCurrentUser().getUserName();
                    String tappedUserName =  user.getUserName();
                    if (!userName.equals(tappedUserName)) {
                        boolean isFriend = false;
                        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                            isFriend = OncamXmppConnection.getInstance().isFriend(user.getUserId());
                        }
                        OtherUserProfileFragment2 profileFragment = OtherUserProfileFragment2.newInstance(user.getUserId(), null, null, user.getRealname(), user.getUserName(), user.getProfilePictureUrl(), isFriend);
                        // This fragment is set as the profile's pending fragment before the
                        // profile replaces it in the same container.
                        profileFragment.setPendingFragment(ViewersFragment.this);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.translate_fade_in, R.anim.fade_out);
                        fragmentTransaction.replace(R.id.gotoliveFrameLayout, profileFragment);
                        fragmentTransaction.commit();
                    }
                }
            });
            // Rows are recycled, so a disabled icon must have its listener cleared; otherwise a
            // listener bound to an earlier row's user would stay attached.
            if (holder.radioImageView.isEnabled()) {
                holder.radioImageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Without a CallManager or connection the tap is ignored and no local
                        // state changes.
                        if (getClientConnection() == null) {
                            return;
                        }

                        if (user.getIsPublishing()) {

                            // The remove request goes out first. When a camera manager instance
                            // exists, the user is added to CallManager's pending users. The local
                            // flag, stored ids and order then update at once, without waiting for
                            // the room.
                            getClientConnection().v5RemoveUser(user.getUserName());
                            if (OncamCameraManager.getCurrentInstance() != null) {
                                CallManager.getInstance().addPendingUser(user.getUserName());
                            }
                            user.setIsPublishing(false);
                            state.selectedUserIds.remove(user.getUserId());
                            ListSorter.sortUsers(state.users, state.hostUserId);
                            ListSorter.sortUsers(userInfoList, state.hostUserId);
                            notifyDataSetChanged();
                        } else {
                            // at most six users may publish at once
                            if (getPublishingCount() < 6) {

                                // The check above counts the host and walks state.users, not the
                                // filtered list. With a host and five guests publishing the count
                                // is 6, so the next invite is refused with a toast even if those
                                // users are hidden by a search.
                                getClientConnection().v5InviteUser(user.getUserName());
                                if (OncamCameraManager.getCurrentInstance() != null) {
                                    CallManager.getInstance().removePendingUser(user.getUserName());
                                }
                                user.setIsPublishing(true);
                                // The id is added only if absent, so repeated invites never
                                // duplicate it.
                                if (!state.selectedUserIds.contains(user.getUserId())) state.selectedUserIds.add(user.getUserId());

                                ListSorter.sortUsers(state.users, state.hostUserId);
                                ListSorter.sortUsers(userInfoList, state.hostUserId);
                                notifyDataSetChanged();
                            } else {
                                Toast toast = Toast.makeText(getActivity(), R.string.max_chatters_reached, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    }
                });
            } else {
                holder.radioImageView.setOnClickListener(null);
            }

            return convertView;
        } // getView

        private class ViewersViewHolder {

            private TextView fullNameTextView;

            private ImageView userAvatarImageView;

            private ImageView radioImageView;
        } // ViewersViewHolder

        /**
         * Counts users in state.users whose publishing flag is set, plus the host row; a host and
         * two publishing guests give 3.
         */
        private int getPublishingCount() {
            int count = 0;

            for (int i = 0; i < state.users.size(); i++) {
                if (state.users.get(i).getIsPublishing() || state.hostUserId == state.users.get(i).getUserId()) {
                    count++;
                }
            }

            return count;
        } // getPublishingCount

        private ClientConnection getClientConnection() {
            // Returns null when there is no CallManager instance, otherwise its connection field;
            // the caller treats both as no connection.
            return (CallManager.getInstance() == null) ? null : CallManager.getInstance().connection;
        } // getClientConnection
    } // ViewersAdapter

    /**
     * Room state read by the adapter, the search listener and the update methods.
     */
    private class RoomState {

        private final List<UserInfo> users = new ArrayList<>();

        /**
         * Ids last passed to applySelectedUserIds, also edited by radio taps; populateUsers
         * applies them to fresh user lists.
         */
        private final List<Integer> selectedUserIds = new ArrayList<>();

        /**
         * Stays -1 until set from OncamGoLive in onActivityCreated.
         */
        private int hostUserId = -1;
        /**
         * True only when OncamGoLive reports isChatter; it enables the radio icons.
         */
        private boolean canManage = false;

    } // RoomState

    private class SearchQueryListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // happens on each text change instead.
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String query) {
            // While there are no room users, typing leaves the displayed list untouched.
            if (state != null && state.users != null && state.users.size() != 0) {

                // Lower-cased once per change in the default locale, the same way each real name
                // is lower-cased below.
                final String lowerQuery = query.toLowerCase(Locale.getDefault());

                userInfoList.clear();
                // Rebuilds the displayed list from the full list, so deleting characters widens
                // the result again. The predicate passed in keeps only users with a non-null real
                // name containing the query, so "an" keeps "Dana" and "ANNE".
                userInfoList.addAll(ContactFilter.filter(state.users, query, new ContactFilter.FilterPredicate<UserInfo, String>() {
                    @Override
                    public boolean matches(String type, UserInfo p) {
                        return (p != null) && (p.getRealname() != null)
                                && p.getRealname().toLowerCase(Locale.getDefault()).contains(lowerQuery);
                    }
                }));

                adapter.notifyDataSetChanged();
            }
            return false;
        }
    } // SearchQueryListener
} // ViewersFragment
