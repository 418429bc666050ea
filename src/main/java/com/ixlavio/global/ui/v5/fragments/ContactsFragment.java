/*
 * Shows a two-section contact list: phone contacts the user can invite, then the user's friends
 * read from the local contact cache. On each resume, reload() rebuilds both lists and, if contacts
 * were never synced, posts a sync to a background network thread. A "contacts_retrieved" broadcast
 * later triggers a fresh load of phone contacts. ContactsAdapter maps list positions onto the two
 * sections through sectionStart(). ItemClickListener, the adapter and InviteResponseCallback share
 * the selected contact, so an invite result marks the contact that was tapped.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.ContactInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.ContactSyncManager;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Lists are owned by the fragment and read directly by the inner adapter and listeners, so any
 * change to them must be followed by adapter.notifyDataSetChanged() on the main thread.
 */
public class ContactsFragment extends BaseFragment {

    private ContactsFragment.ItemClickListener itemClickListener;
    /**
     * Shared named worker thread that runs the contact sync off the UI thread.
     */
    private AsyncNetworkThread networkThread;

    private static final String TAG = ContactsFragment.class.getSimpleName();

    private View closeView;
    private View backView;
    private ListView listView;
    private ContactsAdapter adapter;

    /**
     * These are section indices, not list positions; real row positions come from
     * ContactsAdapter.sectionStart(). headerCount is the number of sections, and
     * sectionStart(headerCount) is one past the last row. They are also used as switch case
     * labels, so they must stay compile-time constants.
     */
    private final int friendsHeaderPosition = 1;
    private final int inviteHeaderPosition = 0;
    private final int headerCount = 2;

    private ArrayList<PeopleInfo> friends = new ArrayList<PeopleInfo>();
    /**
     * Rows of the invite section; filled as a copy of phoneContacts whenever contacts load.
     */
    private ArrayList<ContactInfo> displayedContacts = new ArrayList<ContactInfo>();
    private ArrayList<ContactInfo> phoneContacts = new ArrayList<ContactInfo>();

    /**
     * When false, the rows of that section stay in the list but render with their content hidden.
     */
    private boolean friendsExpanded = true;
    private boolean invitesExpanded = true;

    private ContactsRetrievedReceiver receiver;
    private DisplayImageOptions imageOptions;
    private NavigationClickListener clickListener;

    public ContactsFragment() {

        // Runs at construction, so the thread exists before onResume can post a sync to it.
        networkThread = AsyncNetworkThread.getInstance("_syncctc");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        Log.TRACE(TAG, "");

        // The base class may supply the view; the contacts layout is inflated only when it returns
        // null.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = (ViewGroup) inflater.inflate(R.layout.v5_fragment_contacts, null);
        }
        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.TRACE(TAG, "");

        // The avatar drawable stands in while loading, for an empty URI and on failure, so friend
        // rows never show a blank image.
        imageOptions =
                new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar)
                        .showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar)
                        .cacheInMemory(true).cacheOnDisc(true).build();

        clickListener = new NavigationClickListener();

        // The adapter must exist before the receiver is registered and before reload(), since both
        // call notifyDataSetChanged on it.
        adapter = new ContactsAdapter(getActivity().getApplicationContext());

        itemClickListener = new ContactsFragment.ItemClickListener();

        receiver = new ContactsRetrievedReceiver();
        // Paired with the unregister in onDestroy; the broadcast refreshes phone contacts once a
        // load finishes elsewhere.
        getActivity().registerReceiver(receiver, new IntentFilter("contacts_retrieved"));

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.TRACE(TAG, "");

        closeView = getView().findViewById(R.id.closeImageView);
        backView = getView().findViewById(R.id.backTextView);

        // Views are looked up here rather than in onCreateView because getView() only returns the
        // inflated view after onCreateView.
        listView = (ListView) getView().findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        closeView.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onResume() {

        Log.TRACE(TAG, "");

        super.onResume();
        // Reloading on every resume picks up friends and contacts changed while the fragment was
        // hidden.
        reload();
    }

    @Override
    public void onPause() {

        Log.TRACE(TAG, "");

        super.onPause();
    }

    @Override
    public void onDestroy() {

        Log.TRACE(TAG, "");

        super.onDestroy();

        try {
            // Exceptions are only printed, so a failed unregister does not stop destruction.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reload() {

        // Friends are loaded first without notifying the adapter; loadPhoneContacts then calls
        // notifyDataSetChanged, which redraws both sections.
        loadFriends();
        syncContacts();
    }

    /** The user's friends on Oncam: section "1" of the contact cache, as FindYourFriendsActivity lists them. */
    private void loadFriends() {
        // Cleared first so repeated reloads do not duplicate friends; the query runs synchronously
        // on the calling thread.
        friends.clear();
        for (UserContact userContact : CacheHelper.getInstance(getActivity()).getUserContactDao().queryBuilder().where(
                UserContactDao.Properties.Section.eq("1"), UserContactDao.Properties.ContactOwner.eq(
                String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId()))).list()) {
            friends.add(new PeopleInfo(userContact));
        }
    }

    private void syncContacts() {
        // Phone contacts are loaded on every call, whether or not a sync is needed.
        loadPhoneContacts();

        if (!ContactSyncManager.hasSyncedContacts()) {
            // The sync is posted only when it has not yet happened; failures are only logged and
            // the list keeps whatever loadPhoneContacts produced.
            networkThread.post(new Runnable() {

                @Override
                public void run() {

                    try {
                        ContactSyncManager.syncContactsAsync(OncamApplication.getContext());
                    } catch (JSONException e) {
                        Log.ERROR(TAG, "JSONException while syncing contacts");
                    } catch (Exception e) {
                        Log.ERROR(TAG, "Exception while syncing contacts");
                    }
                }
            });
        }
    }

    private void loadPhoneContacts() {

        // Both lists are emptied and the adapter notified before the asynchronous load, so stale
        // contacts are not shown while waiting.
        displayedContacts.clear();
        phoneContacts.clear();
        adapter.notifyDataSetChanged();

        ContactSyncManager.INSTANCE.loadContacts(new ContactSyncManager.ContactsCallback() {

            @Override
            public void onContactsLoaded(final List<ContactInfo> phoneContacts) {

                // isAdded() guards against updating a fragment that has been detached by the time
                // the callback fires; on null or detach the lists stay empty from the earlier
                // clear.
                if (phoneContacts != null && isAdded()) {
                    displayedContacts.clear();
                    // The callback parameter shadows the field, so the field is reached through
                    // ContactsFragment.this.
                    ContactsFragment.this.phoneContacts.clear();

                    ContactsFragment.this.phoneContacts.addAll(phoneContacts);
                    // displayedContacts is rebuilt from the freshly filled phoneContacts, so both
                    // hold the same contacts afterwards.
                    displayedContacts.addAll(ContactsFragment.this.phoneContacts);

                    adapter.notifyDataSetChanged();
                } else {
                    Log.DEBUG(TAG, "null phone contacts");
                }
            }
        }, OncamApplication.getContext());
    }

    /**
     * Handles the close image and the back text; any other view id does nothing.
     */
    private class NavigationClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {

            AddFriendFragment fragment = null;

            final int id = v.getId();
            if (id == R.id.closeImageView) {
                // Close leaves the screen through the activity's back handling.
                getActivity().onBackPressed();
            } else if (id == R.id.backTextView) {
                fragment = new AddFriendFragment();
            }

            if (fragment != null) {
                FragmentTransaction ft =
                        getActivity().getSupportFragmentManager().beginTransaction();

                ft.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);

                // Replaces this fragment in the container without adding to the back stack.
                ft.replace(R.id.gotoliveFrameLayout, fragment);
                ft.commit();
            }
        }
    }

    /**
     * Flattens the two sections into one list: invite header at position 0, contacts, friends
     * header, then friends. It also receives the popup's invite result.
     */
    private class ContactsAdapter extends BaseAdapter implements ContactPopupFragment.ActivityResultListener {

        private final LayoutInflater inflater;
        private int selectedPosition;
        private ContactInfo selectedContact;

        public ContactsAdapter(final Context context) {

            inflater = LayoutInflater.from(context);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            // Both headers are always counted, so the minimum is 2; for example 3 contacts and 2
            // friends give 2 + 2 + 3 = 7 rows.
            int count = headerCount; // 2 headers
            if (!friends.isEmpty()) {
                count += friends.size();
            }

            if (!displayedContacts.isEmpty()) {
                count += displayedContacts.size();
            }

            return count;
        }

        @Override
        public Object getItem(final int position) {

            Object item = null;

            // Header positions match neither range and return null. With 3 contacts and 2 friends,
            // sectionStart(1) is 4 and sectionStart(2) is 7, so positions 5 and 6 are friends.
            if (sectionStart(friendsHeaderPosition) < position
                    && friends.size() > 0 && position < sectionStart(headerCount)) {
                // Position 5 gives 5 - (4 + 1) = index 0 in friends.
                int i = position - (sectionStart(friendsHeaderPosition) + 1);
                item = friends.get(i);
            } else
                if (sectionStart(inviteHeaderPosition) < position
                        && displayedContacts.size() > 0 && position < sectionStart(friendsHeaderPosition)) {
                    // sectionStart(0) is 0, so contact rows map to index position - 1; position 1
                    // gives index 0.
                    int i = position - (sectionStart(inviteHeaderPosition) + 1);
                    item = displayedContacts.get(i);
                }

            return item;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View v = convertView;
            final ViewHolder holder;
            // Every row, header or item, uses one layout, and its subviews are cached in a
            // ViewHolder kept in the view tag.
            if (convertView == null) {
                v = inflater.inflate(R.layout.v5_item_contact, null);

                holder = new ViewHolder();

                holder.titleView = (TextView) v.findViewById(R.id.titleTextView);

                holder.callItemView = v.findViewById(R.id.callItemLayout);

                holder.avatarView = (ImageView) v.findViewById(R.id.userAvatarImageView);
                holder.fullNameView = (TextView) v.findViewById(R.id.fullNameTextView);
                holder.radioView = (ImageView) v.findViewById(R.id.radioImageView);
                holder.inviteView = (TextView) v.findViewById(R.id.inviteTextView);
                holder.usernameView = (TextView) v.findViewById(R.id.usernameTextView);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // A recycled view that was hidden is made visible again with full-width, wrap-content
            // list params before reuse.
            if (v.getVisibility() == View.GONE) {
                v.setVisibility(View.VISIBLE);
                v.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Branches are checked in list order, friends header, friends, invite header,
            // contacts, with each range using the same bounds as getItem().
            if (position == sectionStart(friendsHeaderPosition)) {
                showHeaderRow(holder);
                holder.titleView.setText(R.string.friends_on_oncam);
            } else
                if (sectionStart(friendsHeaderPosition) < position
                        && friends.size() > 0 && position < sectionStart(headerCount)) {
                    PeopleInfo peopleInfo = (PeopleInfo) getItem(position);
                    if (peopleInfo != null) {
                        // Each branch sets the visibility of every subview it uses, because a
                        // recycled view may last have shown the other section's row type.
                        showItemRow(holder);

                        holder.inviteView.setVisibility(View.GONE);

                        holder.radioView.setVisibility(View.VISIBLE);
                        holder.avatarView.setVisibility(View.VISIBLE);
                        holder.usernameView.setVisibility(View.VISIBLE);

                        holder.radioView
                        .setBackgroundResource(R.drawable.oncam_popup_checkbox_selector);

                        UiUtils.setFullName(holder.fullNameView, peopleInfo.firstName, peopleInfo.lastName);

                        String url1 = peopleInfo.getUrl1();
                        // An empty or null first URL falls back to the second one; the image
                        // loader then shows the placeholder if that is also empty.
                        if (url1 == null || url1.isEmpty() || url1.equals("")) {
                            url1 = peopleInfo.getUrl2();
                        }

                        ImageLoader.getInstance().displayImage(url1, holder.avatarView, imageOptions);

                        holder.usernameView.setText("@" + peopleInfo.username);

                        holder.radioView.setSelected(isChecked(peopleInfo));

                        // Collapsing hides only the row's content view, leaving a row with nothing
                        // visible.
                        if (friendsExpanded) {
                            holder.callItemView.setVisibility(View.VISIBLE);
                        } else {
                            holder.callItemView.setVisibility(View.GONE);
                        }
                    }
                } else
                    if (position == sectionStart(inviteHeaderPosition)) {
                        showHeaderRow(holder);
                        holder.titleView.setText(R.string.invite_friends);
                    } else
                        if (position > sectionStart(inviteHeaderPosition) && displayedContacts.size() > 0
                        && position < sectionStart(friendsHeaderPosition)) {
                            ContactInfo contact = (ContactInfo) getItem(position);
                            if (contact != null) {
                                showItemRow(holder);

                                holder.radioView.setVisibility(View.GONE);
                                holder.avatarView.setVisibility(View.GONE);
                                holder.usernameView.setVisibility(View.GONE);

                                holder.inviteView.setVisibility(View.VISIBLE);

                                // Contact names are abbreviated, while friend names above use the
                                // full first and last name.
                                UiUtils.setFullName(holder.fullNameView, UiUtils.abbreviateFullName(
                                        contact.firstname, contact.lastname));

                                // The invite button's selected state mirrors the contact's flag,
                                // which InviteResponseCallback sets after a successful invite.
                                if (contact.isSelected()) {
                                    holder.inviteView.setSelected(true);
                                } else {
                                    holder.inviteView.setSelected(false);
                                }

                                // Text colour and label follow that selected state: white
                                // "invited" or dark purple "invite".
                                if (holder.inviteView.isSelected()) {
                                    holder.inviteView.setTextColor(getResources().getColor(
                                            R.color.white));
                                    holder.inviteView.setText(R.string.invited);
                                } else {
                                    holder.inviteView.setTextColor(getResources().getColor(
                                            R.color.dark_purple));
                                    holder.inviteView.setText(R.string.invite);
                                }

                                if (invitesExpanded) {
                                    holder.callItemView.setVisibility(View.VISIBLE);
                                } else {
                                    holder.callItemView.setVisibility(View.GONE);
                                }
                            }
                        }

            return v;
        }

        // Position of a section's header row: the section index plus the sizes of all earlier sections.
        private int sectionStart(final int section) {

            int start = section;
            if (section > 0) {
                // Adds the size of each section before the requested one. With 3 contacts and 2
                // friends: sectionStart(0) = 0, sectionStart(1) = 1 + 3 = 4, sectionStart(2) = 2 +
                // 3 + 2 = 7, which equals getCount().
                for (int i = 0; i < section; i++) {

                    switch (i) {
                        // Section 1 (friends) comes after section 0, so its size only matters for
                        // positions past the friends header.
                        case friendsHeaderPosition:
                            start += friends.size();
                            break;

                        case inviteHeaderPosition:
                            start += displayedContacts.size();
                            break;

                        default:
                            break;
                    }
                }
            }
            return start;
        }

        /**
         * Caches the row's subviews so findViewById runs only when a row is inflated.
         */
        private class ViewHolder {

            private ImageView avatarView;
            private TextView fullNameView;
            private TextView usernameView;
            private ImageView radioView;
            private TextView inviteView;
            private View callItemView;
            private TextView titleView;

        }

        private boolean isChecked(final PeopleInfo peopleInfo) {
            return true;
        }

        /**
         * Header rows show only the title text; item rows show only the content view.
         */
        private void showHeaderRow(final ViewHolder holder) {

            holder.callItemView.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.VISIBLE);
        }

        private void showItemRow(final ViewHolder holder) {

            holder.titleView.setVisibility(View.GONE);
            holder.callItemView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onInviteSelected(final int requestCode, final Intent intent) {

            // Called by the contact popup with the invite's result; the outcome is handled by
            // ContactSyncManager and reported to InviteResponseCallback.
            ContactSyncManager.INSTANCE.handleInviteResult(getActivity(), new InviteResponseCallback(),
                    requestCode, intent);
        }

        /**
         * As a binder stub, its methods may run off the main thread, which is why onResult posts
         * its UI update to the main looper.
         */
        private class InviteResponseCallback extends IOncamHTTPResponse.Stub {

            @Override
            public void onResult(final boolean complete, final HTTPObject response, final Bundle data)
                    throws RemoteException {

                Log.TRACE(TAG, "onResult");

                Log.TRACE(TAG, "run");
                // This relies on selectedContact, which onItemClick sets before showing the
                // popup. The adapter is updated on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        selectedContact.setSelected(true);

                        // Redraws the list so the contact's invite button switches to the invited
                        // state.
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onBulkResult(final boolean complete, final HTTPObject[] response, final Bundle data)
                    throws RemoteException {

            }

            @Override
            public void onError(final ParcelableException exception) throws RemoteException {

                // Errors are logged and passed to the application's exception trap; the contact
                // stays unselected.
                Log.ERROR(TAG, "onError");
                exception.getException().printStackTrace();
                OncamApplication.exceptionTrap(exception.getException());
            }
        }
    }

    /**
     * Tapping a header toggles that section's collapsed state; tapping a contact opens the invite
     * popup.
     */
    private class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {

            Log.TRACE(TAG, "");

            // Uses the same position ranges as getView, so taps match what is drawn.
            if (position == adapter.sectionStart(friendsHeaderPosition)) {
                friendsExpanded = !friendsExpanded;
                adapter.notifyDataSetChanged();
            } else if (adapter.sectionStart(friendsHeaderPosition) < position
                    && friends.size() > 0 && position < adapter.sectionStart(headerCount)) {
                // Friend rows have no click action.
            } else
                if (position == adapter.sectionStart(inviteHeaderPosition)) {
                    invitesExpanded = !invitesExpanded;
                    adapter.notifyDataSetChanged();
                } else
                    if (position > adapter.sectionStart(inviteHeaderPosition) && displayedContacts.size() > 0
                    && position < adapter.sectionStart(friendsHeaderPosition)) {
                        // getItem returns a ContactInfo here because the range check above matches
                        // its contacts branch.
                        final ContactInfo contact = (ContactInfo) adapter.getItem(position);
                        // The tapped position and contact are kept so InviteResponseCallback can
                        // mark the same contact as invited once the request succeeds.
                        adapter.selectedPosition = position;
                        adapter.selectedContact = contact;

                        // The adapter is passed as the popup's result listener, so the invite
                        // result comes back through onInviteSelected.
                        ContactSyncManager.INSTANCE.showContactPopup(getActivity()
                                .getSupportFragmentManager(), adapter, contact);
                    }
        }
    }

    /**
     * Registered in onCreate for the "contacts_retrieved" action.
     */
    private class ContactsRetrievedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.TRACE(TAG, "");

            // Broadcasts that arrive while the fragment is not attached are ignored; the next
            // resume reloads anyway.
            if (isAdded()) {
                loadPhoneContacts();
            }
        }
    }
}
