/*
 * Shows the device's contacts as a searchable, letter-indexed list where the user can queue
 * contacts for SMS or email invites and can start a contact sync from a coach mark. On activity
 * creation the adapter is built and ContactSyncManager.loadContacts fills allContacts, builds the
 * section titles and reapplies the last search into filteredContacts, which is what the list
 * actually shows. Tapping a row's invite button only queues that contact in phoneContacts or
 * emailContacts; sendInvites starts the SMS batch first, and onActivityResult marks the returned
 * batch as invited and then starts the email batch. The sync runs on a named background thread and
 * reports back on the UI thread, bringing the coach mark back if it fails.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.ContactInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.ContactFilter;
import com.ixlavio.global.util.ContactSyncManager;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class OncamContactsFragment extends MeasuredListFragment implements SearchView.OnQueryTextListener, SearchHandler {

    private static final String TAG = OncamContactsFragment.class.getSimpleName();

    private ProgressBar progressBar;
    /**
     * Shared background thread fetched by name; syncContacts posts its work here so the sync stays
     * off the UI thread.
     */
    private final AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_syncctc");

    /**
     * Created in onActivityCreated and null before that, which is why search checks it before
     * filtering.
     */
    private ContactsAdapter contactsAdapter = null;

    /**
     * Singleton handed to the adapter; the contacts themselves are fetched through
     * ContactSyncManager in loadContacts.
     */
    private ContactDataSet contactsDataset = ContactDataSet.getInstance(OncamApplication.getInstance());

    /**
     * Assigned in onViewCreated; search and clearSearch skip their keyboard and focus work while
     * it is still null.
     */
    private SearchView searchView = null;

    private DisplayImageOptions imageOptions;

    /**
     * Shown when the host has never synced contacts; OKAY hides it and shows
     * coachMarkProgressLayout while syncContacts runs, and showSyncError shows it again so the
     * user can retry.
     */
    private RelativeLayout coachMarkLayout;
    private RelativeLayout coachMarkProgressLayout;
    private Button scanQrButton;
    private TextView okayButton;
    private TextView privacyPolicyText;

    /**
     * Row position read by InviteResultCallback.onResult; while it stays negative the callback
     * returns without marking any contact.
     */
    private int selectedPosition = -1;
    /**
     * Contacts queued for an SMS invite by a row's invite button; emptied when the SMS result
     * reaches onActivityResult.
     */
    private List<ContactInfo> phoneContacts = new ArrayList<ContactInfo>();
    /**
     * Contacts queued for an email invite, used only for contacts with no mobile or home phone;
     * emptied when the email result arrives.
     */
    private List<ContactInfo> emailContacts = new ArrayList<ContactInfo>();

    /**
     * Sets both looks explicitly, grey 'invited' or blue 'invite', because getView reuses rows
     * that may still carry the previous contact's styling.
     */
    private void setInviteButtonState(boolean invited, TextView inviteTextView) {
        if (invited) {
            inviteTextView.setBackgroundResource(R.drawable.btn_circular_grey);
            inviteTextView.setText(R.string.invited);
            inviteTextView.setTextColor(getResources().getColor(R.color.text_gray));
        } else {
            inviteTextView.setBackgroundResource(R.drawable.btn_circular_blue);
            inviteTextView.setText(R.string.invite);
            inviteTextView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.TRACE(TAG, "");

        switch (requestCode) {
            case 1: // SMS invites sent
                // Marking them selected makes getView show the invited label and disable their
                // invite buttons.
                for (ContactInfo contactInfo : phoneContacts) {
                    contactInfo.setSelected(true);
                }
                // Cleared before the email step so a later sendInvites does not resend these
                // numbers.
                phoneContacts.clear();
                // sendInvites starts only the SMS batch when both kinds are queued, so the pending
                // email batch is started here once SMS returns.
                if (!emailContacts.isEmpty()) {
                    sendEmailInvites();
                }
                contactsAdapter.notifyDataSetChanged();
                break;
            case 2: // email invites sent
                for (ContactInfo contactInfo : emailContacts) {
                    contactInfo.setSelected(true);
                }
                emailContacts.clear();
                contactsAdapter.notifyDataSetChanged();
                break;
            case 10029:
                // Passed on with an InviteResultCallback, whose onResult marks the row at
                // selectedPosition.
                ContactSyncManager.INSTANCE.handleInviteResult(getActivity(), new InviteResultCallback(), resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Menu participation is turned on but kept hidden; onViewCreated then turns it off
        // entirely through hideOptionsMenu until showOptionsMenu is called.
        setHasOptionsMenu(true);
        setMenuVisibility(false);

        // The avatar drawable is shown while loading, for an empty URI and on failure, and images
        // are cached in memory and on disk so scrolled-back rows do not refetch.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar).cacheInMemory(true)
                .cacheOnDisc(true).build();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.TRACE(TAG, "");

        // Source order for userId: saved state, then fragment arguments, then the activity's
        // intent extras. If none has it, the value from getSession().getUserId() is used.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (args == null) {
            args = getActivity().getIntent().getExtras();
        }

        // The same userId lookup is done twice, once for the adapter and once for the load below;
        // both follow the source order in the comment above.
        contactsAdapter = new ContactsAdapter(contactsDataset, args == null ? OncamApplication.getInstance().getSession().getUserId() :
                args.getInt("userId", OncamApplication.getInstance().getSession().getUserId()));
        setAdapter(contactsAdapter);

        int userId = args == null ? OncamApplication.getInstance().getSession().getUserId() :
                args.getInt("userId", OncamApplication.getInstance().getSession().getUserId());
        // Starts the asynchronous load; progressBar stays visible until the callback runs.
        loadContacts(userId);

        // okayButton and the other views here were found in onCreateView, which runs before
        // onActivityCreated, so they are already set.
        okayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "User clicked 'OKAY' button");
                coachMarkLayout.setVisibility(View.GONE);
                coachMarkProgressLayout.setVisibility(View.VISIBLE);
                // The progress layout stays up until syncContacts posts either the success dialog
                // or showSyncError.
                syncContacts();
            }
        });

        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.TRACE(TAG, "User clicked 'Privacy Policy' text");
                // Opens the privacy policy address from string resources in whichever app handles
                // ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_privacy)));
                startActivity(browserIntent);
            }
        });

        // Coach mark
        if (getActivity() instanceof OncamContactsFavouritesActivity) {
            // The coach mark is forced visible only in OncamContactsFavouritesActivity and only
            // before a first sync; otherwise this code leaves its visibility as inflated.
            if (ContactSyncManager.hasSyncedContacts()) {
                Log.DEBUG(TAG, "user have already synced contacts");
            } else {
                Log.DEBUG(TAG, "user didnt sync contacts yet");
                coachMarkLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from XML are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.v4_oncam_contacts_fragment, null);

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        coachMarkLayout = (RelativeLayout) v.findViewById(R.id.coach_mark_layout);
        coachMarkProgressLayout = (RelativeLayout) v.findViewById(R.id.coach_mark_layout_progress);
        okayButton = (TextView) v.findViewById(R.id.button_okay);
        privacyPolicyText = (TextView) v.findViewById(R.id.bottom_text3);
        scanQrButton = (Button) v.findViewById(R.id.scan_qr_code);
        scanQrButton.setOnClickListener(new ScanQrClickListener());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The search view sits in the fragment's own layout and is bound to the hosting activity's
        // searchable configuration.
        searchView = (SearchView) view.findViewById(R.id.contact_search_view);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);

        // Undoes the menu enabling from onCreate; showOptionsMenu turns it back on.
        hideOptionsMenu();
        // searchTextView acts as a placeholder over the collapsed search view: tapping it opens
        // the search, it is hidden while search is open, and onClose shows it again.
        getView().findViewById(R.id.searchTextView).setOnClickListener(new SearchClickListener());

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().findViewById(R.id.searchTextView).setVisibility(View.GONE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchView.clearFocus();
                getView().findViewById(R.id.searchTextView).setVisibility(View.VISIBLE);
                // Returning false lets SearchView carry on with its default close handling after
                // this listener.
                return false;
            }
        });
    }

    @Override
    public boolean search(boolean showSoftKeyboard, boolean showOptionsOnExit, String query, SearchCompleteListener listener) {
        if (showSoftKeyboard) {                   // filter
            // filterContacts always returns true, so any non-null adapter refreshes the list here.
            if (contactsAdapter != null && contactsAdapter.filterContacts(query)) {
                contactsAdapter.notifyDataSetChanged();
            }
        } else {                                // exit search
            if (searchView != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
                // Focus moves to the list so the search field does not keep it after the keyboard
                // closes.
                getListView().requestFocus();
            }
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.TRACE(TAG, "");
        super.onCreateOptionsMenu(menu, inflater);
        // Shows the first item of the menu built by the superclass, so that menu must hold at
        // least one item.
        menu.getItem(0).setVisible(true);
    }

    /**
     * Starts at most one channel per call: SMS when any phone contact is queued, otherwise email.
     * When both are queued, the email batch follows from onActivityResult once the SMS screen
     * returns.
     */
    public void sendInvites() {
	    /*
         * Phone contacts invites
	     */
        if (!phoneContacts.isEmpty()) {
            sendSmsInvites();
	    /*
         * Email contacts invites
	     */
        } else if (!emailContacts.isEmpty()) {
            sendEmailInvites();
        }
    }

    /**
     * Picks one address per queued contact, preferring email, then email1, then email2; for
     * example a contact with only email2 set contributes email2. A contact with none leaves a null
     * slot, so the array length always equals emailContacts.size().
     */
    public void sendEmailInvites() {
        if (!emailContacts.isEmpty()) {
            String[] emails = new String[emailContacts.size()];
            int i = 0;
            for (ContactInfo contactInfo : emailContacts) {
                String email = null;
                if (contactInfo.email != null) {
                    email = contactInfo.email;
                } else if (contactInfo.email1 != null) {
                    email = contactInfo.email1;
                } else if (contactInfo.email2 != null) {
                    email = contactInfo.email2;
                }
                emails[i++] = email;
            }
            ContactSyncManager.INSTANCE.inviteByEmailForResult(getActivity(), emails);
        }
    }

    /**
     * Picks one number per queued contact in the order mobilePhone1, mobilePhone2, homePhone1,
     * homePhone2; a contact with none of them leaves a null slot in the array.
     */
    public void sendSmsInvites() {
        if (!phoneContacts.isEmpty()) {
            String[] phones = new String[phoneContacts.size()];
            int i = 0;
            for (ContactInfo contactInfo : phoneContacts) {
                String phone = null;
                if (contactInfo.mobilePhone1 != null) {
                    phone = contactInfo.mobilePhone1;
                } else if (contactInfo.mobilePhone2 != null) {
                    phone = contactInfo.mobilePhone2;
                } else if (contactInfo.homePhone1 != null) {
                    phone = contactInfo.homePhone1;
                } else if (contactInfo.homePhone2 != null) {
                    phone = contactInfo.homePhone2;
                }
                phones[i++] = phone;
            }
            // Unlike the email path, this call also receives an InviteResultCallback.
            ContactSyncManager.INSTANCE.inviteBySmsForResult(getActivity(), phones, new InviteResultCallback());
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        search(true, false, query, null);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return search(false, false, query, null);
    }

    public void showOptionsMenu() {
        setHasOptionsMenu(true);
        setMenuVisibility(true);
    }

    public void hideOptionsMenu() {
        setHasOptionsMenu(false);
        setMenuVisibility(false);
    }

    /**
     * Backs the list with filteredContacts, a copy of allContacts narrowed by the last query, and
     * indexes it by the upper-cased first letter of first names for fast scrolling. filterContacts
     * locks filteredContacts before allContacts.
     */
    class ContactsAdapter extends BaseAdapter implements SectionIndexer {

        /**
         * Sorted initials taken from sectionPositions' keys by the load callback; null until the
         * first load finishes.
         */
        private String[] sectionTitles = null;
        /**
         * First index in allContacts for each upper-cased initial; a TreeMap, so keySet yields the
         * titles in sorted order.
         */
        Map<String, Integer> sectionPositions = new TreeMap<String, Integer>();
        List<ContactInfo> allContacts = new ArrayList<ContactInfo>();
        List<ContactInfo> filteredContacts = new ArrayList<ContactInfo>();
        /**
         * Contacts whose user_id appears here are styled as invited in getView even when they are
         * not selected.
         */
        List<Integer> invitedUserIds = new ArrayList<Integer>();
        /**
         * Kept so a reload can reapply the current search; null or empty means no filter.
         */
        String lastFilter = null;
        final int userId;
        final ContactDataSet dataset;

        public ContactsAdapter(ContactDataSet dataset, int userId) {
            this.dataset = dataset;
            this.userId = userId;
        }

        @Override
        public int getCount() {
            // Locked so the count stays consistent while filterContacts clears and refills the
            // list.
            synchronized (filteredContacts) {
                return filteredContacts.size();
            }
        }

        @Override
        public Object getItem(int pos) {
            synchronized (filteredContacts) {
                // pos must be below getCount, otherwise get throws.
                return filteredContacts == null ? null : filteredContacts.get(pos);
            }
        }

        @Override
        public long getItemId(int pos) {
            // The row position is the id, so ids shift whenever the filter changes.
            return pos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.v4_contact_list_element, null);
            }

            final ImageView avatarView = (ImageView) v.findViewById(R.id.list_item_avatar);
            final TextView inviteTextView = (TextView) v.findViewById(R.id.txt_invite);
            final TextView nameView = (TextView) v.findViewById(R.id.list_item_text);
            final TextView inviteButton = (TextView) v.findViewById(R.id.invite_button);

            // Every part of the row is reset first because convertView may still show the previous
            // contact's image, name or label.
            inviteTextView.setVisibility(View.GONE);
            avatarView.setImageResource(R.drawable.avatar);
            nameView.setText(R.string.empty);

            final ContactInfo contact = (ContactInfo) getItem(position);
            if (contact != null) {
                avatarView.setTag(contact);

                if (contact.photoUri != null) {
                    // Loads asynchronously into avatarView using the placeholders in imageOptions;
                    // with no URI the reset avatar stays.
                    ImageLoader.getInstance().displayImage(contact.photoUri, avatarView, imageOptions);
                }
                UiUtils.setFullName(nameView, contact.firstname, contact.lastname);
                // A contact reads as invited when its invite was sent (selected) or when its
                // user_id is in invitedUserIds.
                boolean invited = contact.isSelected() || invitedUserIds.contains(contact.user_id);
                setInviteButtonState(invited, inviteTextView);
                inviteTextView.setTag(position);
                // The label only becomes visible for selected contacts; a match in invitedUserIds
                // alone styles it but leaves it hidden.
                if (contact.isSelected()) {
                    inviteTextView.setVisibility(View.VISIBLE);
                }
                // Disabled once invited so the same contact cannot be queued again.
                inviteButton.setEnabled(!contact.isSelected());

                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Queues only contacts that are neither invited nor already queued; a
                        // phone number wins over email, and a contact with neither is ignored.
                        // Nothing is sent and the row is not refreshed here; sendInvites does the
                        // sending.
                        if (!contact.isSelected() && !phoneContacts.contains(contact) && !emailContacts.contains(contact)) {
                            if (contact.isMobilePhoneExist() || contact.isHomePhoneExist()) {
                                phoneContacts.add(contact);
                            } else if (contact.isEmailExist()) {
                                emailContacts.add(contact);
                            }
                        }
                    }
                });
            } else {
                // A null contact gets the plain 'invite' look and no label click handler.
                setInviteButtonState(false, inviteTextView);
                inviteTextView.setOnClickListener(null);
            }
            return v;
        }

        @Override
        public int getPositionForSection(int section) {
            if (section >= sectionTitles.length) {
                return getCount() - 1;
            }
            // sectionPositions holds positions in allContacts; rows are filteredContacts.
            String title = sectionTitles[section];
            synchronized (filteredContacts) {
                for (int i = 0; i < filteredContacts.size(); i++) {
                    ContactInfo c = filteredContacts.get(i);
                    if (c != null && c.firstname != null && c.firstname.length() > 0
                            && c.firstname.substring(0, 1).toUpperCase().equals(title)) {
                        return i;
                    }
                }
            }
            return getCount() - 1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every row reports section 0.
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sectionTitles;
        }

        /**
         * Rebuilds filteredContacts from allContacts. A null or empty query copies everything;
         * otherwise it keeps contacts whose first or last name contains the query, ignoring case
         * in the default locale. For example "an" keeps Anna and Dan but drops Bob. It always
         * returns true.
         */
        public boolean filterContacts(String query) {
            if (query == null || query.length() == 0) {    // clear filter
                synchronized (filteredContacts) {
                    filteredContacts.clear();
                    synchronized (allContacts) {
                        filteredContacts.addAll(allContacts);
                    }
                }
            } else {
                // Lower-cased once outside the predicate, which compares against this value rather
                // than its filter argument.
                final String lower = query.toLowerCase(Locale.getDefault());
                synchronized (filteredContacts) {
                    filteredContacts.clear();
                    synchronized (allContacts) {
                        filteredContacts.addAll(ContactFilter.filter(allContacts, query,
                                new ContactFilter.FilterPredicate<ContactInfo, String>() {
                                    @Override
                                    public boolean matches(String filter, ContactInfo item) {
                                        return item != null
                                                && ((item.firstname != null && item.firstname.toLowerCase(Locale.getDefault()).contains(lower))
                                                || (item.lastname != null && item.lastname.toLowerCase(Locale.getDefault()).contains(lower)));
                                    }
                                }
                        ));
                    }

                }
            }
            // Stored even when empty, so the load callback reapplies exactly what the user last
            // typed.
            lastFilter = query;
            return true;
        }
    }

    class SearchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Expands and focuses the search view as though its icon had been tapped, then hides
            // the placeholder.
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
            getView().findViewById(R.id.searchTextView).setVisibility(View.GONE);
        }

    }

    /**
     * The callback replaces allContacts, recomputes the section indexes and reapplies lastFilter
     * before refreshing, so a search typed during loading still applies to the new data.
     */
    private void loadContacts(final int userId) {
        ContactSyncManager.INSTANCE.loadContacts(new ContactSyncManager.ContactsCallback() {
            @Override
            public void onContactsLoaded(List<ContactInfo> result) {
                Log.DEBUG(TAG, "Finished loading contacts");
                // Hidden even for a null result, so a failed load leaves an empty list without a
                // spinner.
                progressBar.setVisibility(View.GONE);
                if (result == null) {
                    Log.ERROR(TAG, "null result");
                    return;
                }

                contactsAdapter.allContacts.clear();
                contactsAdapter.allContacts.addAll(result);

                contactsAdapter.sectionPositions.clear();
                // Iterate on all contacts
                if (result != null) {
                    for (int i = 0; i < result.size(); i++) {
                        try {
                            // A null or empty first name throws here and is skipped by the catch,
                            // so that contact adds no section. Only the first index per letter is
                            // kept: Anna at 0, adam at 1 and Ben at 2 give A->0 and B->2.
                            String firstLetter = result.get(i).firstname.substring(0, 1);
                            firstLetter = firstLetter.toUpperCase();
                            if (!contactsAdapter.sectionPositions.containsKey(firstLetter)) {
                                contactsAdapter.sectionPositions.put(firstLetter, i);
                            }
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
                // Titles come out in the TreeMap's sorted order, for example [A, B].
                contactsAdapter.sectionTitles = contactsAdapter.sectionPositions.keySet().toArray(new String[contactsAdapter.sectionPositions.size()]);

                // Reapplies the last search to the new contacts; with no search this copies the
                // whole list.
                contactsAdapter.filterContacts(contactsAdapter.lastFilter);
                contactsAdapter.notifyDataSetChanged();
            }
        }, getActivity());
    }

    /**
     * Runs ContactSyncManager.syncContactsAsync on networkThread. On success it posts a success
     * dialog and hides both coach-mark layouts on the UI thread; any exception goes to
     * showSyncError instead.
     */
    private void syncContacts() {
        Log.TRACE(TAG, "");
        networkThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
                Log.TRACE(TAG, "call");

                try {
                    // If this throws, the success post below is skipped and the catch blocks take
                    // over.
                    ContactSyncManager.syncContactsAsync(getActivity());
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {

                        @Override
                        public void run() {
                            Log.DEBUG(TAG, "run");
                            // The fragment may be detached by the time this runs; the dialog needs
                            // an activity, but the layouts are hidden either way.
                            if (getActivity() != null) {
                                UiUtils.showInfoDialog(getString(R.string.mobile_sync_contacts_success), null, getActivity(), null);
                            }
                            coachMarkLayout.setVisibility(View.GONE);
                            coachMarkProgressLayout.setVisibility(View.GONE);
                        }
                    });
                } catch (JSONException e) {
                    Log.ERROR(TAG, "JSONException while syncing contacts");
                    showSyncError(e);
                } catch (Exception e) {
                    Log.ERROR(TAG, "Exception while syncing contacts");
                    showSyncError(e);
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "onException while syncing contacts");
                showSyncError(e);
            }
        });
    }

    /**
     * Posts to the UI thread. It shows the coach mark again so OKAY can retry, hides the progress
     * layout, shows an error dialog if still attached and hands e to
     * OncamApplication.exceptionTrap.
     */
    private void showSyncError(final Exception e) {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
            @Override
            public void run() {
                Log.ERROR(TAG, "Error syncing phone contacts.");
                coachMarkLayout.setVisibility(View.VISIBLE);
                coachMarkProgressLayout.setVisibility(View.GONE);
                if (getActivity() != null) {
                    UiUtils.showInfoDialog(getString(R.string.mobile_sync_contacts_error), null, getActivity(), null);
                }

                e.printStackTrace();
                OncamApplication.exceptionTrap(e);
            }
        });
    }

    /**
     * Callback for invite
     */
    private class InviteResultCallback extends IOncamHTTPResponse.Stub {
        @Override
        public void onResult(boolean result, final HTTPObject object, Bundle data) throws RemoteException {
            Log.TRACE(TAG, "onResult");
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                @Override
                public void run() {
                    Log.TRACE(TAG, "run");
                    // Otherwise the contact at that position in the current filtered list is
                    // marked invited, whatever the value of result.
                    if (selectedPosition < 0) {
                        return;
                    }
                    ContactInfo contact = (ContactInfo) contactsAdapter.getItem(selectedPosition);
                    contact.setSelected(true);
                    contactsAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onBulkResult(boolean result, HTTPObject[] objects, Bundle data) throws RemoteException {
        }

        @Override
        public void onError(ParcelableException e) throws RemoteException {
            Log.ERROR(TAG, "onError");
            e.getException().printStackTrace();
            OncamApplication.exceptionTrap(e.getException());
        }
    }

    class ScanQrClickListener implements View.OnClickListener {
        public void onClick(View v) {
            UiUtils.openScanQRCodeScreen(getActivity());
        }
    }


    /**
     * Hides the keyboard, empties the query without submitting it and drops focus. If there was
     * text, the change fires onQueryTextChange with the empty query, which restores the full list.
     */
    public void clearSearch() {
        if (searchView != null) {
            UiUtils.hideSoftKeyboard(getActivity(), searchView);
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
    }
}
