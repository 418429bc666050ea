/*
 * Shows contacts in a checkable list with a first-letter index and sends invitations to the chosen
 * phone numbers. onActivityCreated picks a user id, builds the ContactsAdapter and asks
 * ContactSyncManager for contacts. The load callback fills the adapter's full list and letter
 * index, then reapplies the current query to rebuild the shown list. Ticking a row adds that
 * contact's mobile number, or its home number if it has no mobile, to selectedPhones.
 * inviteSelected sends those numbers as a JSON array through the application service, and
 * InviteResultCallback closes the progress dialog on the UI thread and finishes the activity on
 * success.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.ContactInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.ContactFilter;
import com.ixlavio.global.util.ContactSyncManager;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;

public class InviteContactsFragment extends MeasuredListFragment implements SearchView.OnQueryTextListener, SearchHandler {

    private static final String TAG = InviteContactsFragment.class.getSimpleName();

    /**
     * Only results carrying this request code are acted on in onActivityResult; any other code is
     * just passed to the superclass.
     */
    private static final int INVITE_REQUEST_CODE = 10029;

    /**
     * Built in onCreate and used by every getView call, so rows show the avatar drawable while
     * loading, for an empty URI and on failure, with images cached in memory and on disk.
     */
    private DisplayImageOptions avatarOptions;

    private ContactDataSet dataSet = ContactDataSet.create(OncamApplication.getInstance());
    private ContactsAdapter adapter = null;

    private SearchView searchView = null;

    private int selectedPosition = -1;

    /**
     * Assigned in onCreateView and hidden by the load callback whether or not the load returned
     * contacts.
     */
    private ProgressBar progressBar;

    public InviteContactsFragment() {
    }

    /**
     * Switches a button between a grey "invited" look with grey text and a blue "invite" look with
     * white text.
     */
    private void setInviteButtonState(boolean isInvited, TextView btnView) {

        if (isInvited) {
            btnView.setBackgroundResource(R.drawable.btn_circular_grey);
            btnView.setText(R.string.invited);
            btnView.setTextColor(getResources().getColor(R.color.text_gray));
        } else {
            btnView.setBackgroundResource(R.drawable.btn_circular_blue);
            btnView.setText(R.string.invite);
            btnView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case INVITE_REQUEST_CODE:
                // 10023 invites by e-mail, any other result except 10024 by SMS
                if (resultCode == 10024 || data == null) break;

                // A result without an intent carries no contact and is ignored like 10024.
                String selectedContact = data.getStringExtra("InviteUserData");

                if (resultCode == 10023) {
                    inviteByEmail(new String[]{ selectedContact });
                } else {
                    inviteByContacts(new String[]{ selectedContact });
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is registered but kept hidden until showOptionsMenu makes it visible.
        setHasOptionsMenu(true);
        this.setMenuVisibility(false);
        avatarOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading( R.drawable.avatar)
        .showImageForEmptyUri(R.drawable.avatar)
        .showImageOnFail( R.drawable.avatar) 
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first non-null bundle wins, checked as saved state, then fragment arguments, then
        // the activity's intent extras. For example, a saved state without a userId key hides the
        // fragment arguments entirely, and getInt then falls back to the session's user id.
        Bundle arguments = savedInstanceState;
        if (arguments == null) {
            arguments = this.getArguments();
        }
        if (arguments == null) {
            arguments = this.getActivity().getIntent().getExtras();
        }

        // The adapter must exist before loadContacts runs, because the load callback writes
        // straight into its lists and index.
        adapter = new ContactsAdapter(dataSet,
                arguments != null ? arguments.getInt("userId", OncamApplication.getInstance().getSession().getUserId()) : OncamApplication.getInstance().getSession().getUserId());
        // The view already exists at this point, so MeasuredListFragment.setAdapter hands the
        // adapter to the list at once instead of only storing it.
        setAdapter(adapter);

        loadContacts(arguments != null ? arguments.getInt("userId", OncamApplication.getInstance().getSession().getUserId()) : OncamApplication.getInstance().getSession().getUserId());
    }

    private void configureSearchView(SearchView mSearchView) {
        // Reaches the SearchView's inner EditText by its platform id name, then restyles it as
        // black text on a light holo background with a search action on the keyboard.
        int searchSrcTextId = mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        EditText searchEditText = (EditText) mSearchView.findViewById(searchSrcTextId);

        mSearchView.setBackgroundResource(android.R.color.transparent);
        searchEditText.setTextColor(getResources().getColor(R.color.black));
        searchEditText.setBackgroundResource(R.drawable.edit_text_holo_light);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the progress bar is kept so the load callback can hide it.
        View view = inflater.inflate(R.layout.v4_oncam_contacts_fragment, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        return view;
    }

    /**
     * Sends the contacts as JSON array text together with the SMS message, and
     * InviteResultCallback handles the reply. Exceptions are printed and the progress dialog is
     * dismissed.
     */
    public void inviteByContacts(String[] contacts) {

        // JSONArray.put(int, Object) can throw JSONException, which the catch below handles
        // together with any failure of the service call. For example, two numbers "a" and "b" are
        // sent as the text ["a","b"].
        try {
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < contacts.length; ++i) {
                jsonArray.put(i, contacts[i]);
            }

            OncamApplication.getInstance().getService().inviteByContacts(
                    OncamApplication.getInstance().getSession(),
                    jsonArray.toString(),
                    getString(R.string.invitation_sms_message),
                    new InviteResultCallback());

        } catch (Exception e) {
            e.printStackTrace();
            // The dialog is closed here only when the request could not be sent; otherwise
            // InviteResultCallback closes it.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }
    
    /**
     * Same as inviteByContacts, but uses the e-mail service call and the e-mail message text.
     */
    public void inviteByEmail(String[] contacts) {

        // Within this class it is reached only from onActivityResult, which opens no progress
        // dialog, so a failure is only printed.
        try {
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < contacts.length; ++i) {
                jsonArray.put(i, contacts[i]);
            }

            OncamApplication.getInstance().getService().inviteByEmail(
                    OncamApplication.getInstance().getSession(),
                    jsonArray.toString(),
                    getString(R.string.invitation_email_message),
                    new InviteResultCallback());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Created only by inviteSelected, so every dismissal checks for null and isShowing, because
     * the onActivityResult path sends invites without one.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds phone number strings, not contacts: the mobile number when the contact has one,
     * otherwise the home number.
     */
    private ArrayList<String> selectedPhones = new ArrayList<String>();

    /**
     * With nothing selected, an alert is shown if the fragment is attached and no request is sent.
     * Otherwise a progress dialog that ignores outside touches stays up until the callback or the
     * failure path closes it.
     */
    public void inviteSelected() {

        ArrayList<String> selected = selectedPhones;

        // Copying to an array fixes the request's contents, so ticks made after this point do not
        // change what is sent.
        String[] contacts = selected
                .toArray(new String[selected.size()]);

        if (contacts.length == 0) {
            if (getActivity() != null) {
                UiUtils.showAlertDialog(
                        getActivity(),
                        R.string.none_selected_contacts);
            }
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getResources().getString(
                    R.string.loading));
            progressDialog.show();

            inviteByContacts(contacts);
        }
    }

    /**
     * Service replies go through this Stub, and every UI change is posted to the UI thread through
     * AsyncNetworkThread rather than run on the calling thread.
     */
    private class InviteResultCallback extends IOncamHTTPResponse.Stub {

        @Override
        public void onResult(final boolean statusOk, final HTTPObject response, final Bundle optParams) throws RemoteException {

            com.ixlavio.global.util.Log.TRACE(TAG, "onResult");
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                public void run() {
                    com.ixlavio.global.util.Log.TRACE(TAG, "run");
                    if (progressDialog != null
                            && progressDialog.isShowing())
                        progressDialog.dismiss();

                    // The activity may be gone by the time the runnable runs, hence the null
                    // check. A reply with statusOk false only closes the dialog and leaves the
                    // screen open.
                    if (getActivity() != null && statusOk) {
                        Toast.makeText(
                                getActivity(),
                                R.string.invitation_sent_message,
                                Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            });
        }

        @Override
        public void onBulkResult(final boolean statusOk, final HTTPObject[] response, final Bundle optParams) throws RemoteException {

        }

        @Override
        public void onError(ParcelableException e) throws RemoteException {
            // Errors are printed, handed to exceptionTrap, and then only the progress dialog is
            // closed; no message is shown and the activity stays open.
            com.ixlavio.global.util.Log.ERROR(TAG, "onError");
            e.getException().printStackTrace();
            OncamApplication.exceptionTrap(e.getException());
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                public void run() {
                    if (progressDialog != null
                            && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Only resetSelection ever sets this flag, and it is never cleared here. Once set, each
     * contact is marked selected and its number added the first time its row is bound after the
     * reset. Contacts that are never displayed are not added.
     */
    private boolean resetRequested;

    /**
     * Uses identity rather than equals, so each ContactInfo object is applied once per reset even
     * if two contacts compare equal. resetSelection clears it so the next reset applies to every
     * row again.
     */
    private final Set<ContactInfo> resetApplied = Collections.newSetFromMap(new IdentityHashMap<ContactInfo, Boolean>());

    /**
     * Clearing selectedPhones and then notifying makes the list rebind its visible rows, and
     * getView re-adds their numbers. Requires the adapter, so it must not run before
     * onActivityCreated.
     */
    public void resetSelection() {
        this.resetRequested = true;
        resetApplied.clear();
        selectedPhones.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * On text changes the adapter is refiltered and redrawn. On submit nothing is refiltered; the
     * keyboard is hidden and focus moves to the list, but only when searchView is set. Both paths
     * return true, and the listener argument is not called.
     */
    @Override
    public boolean search(boolean isOnText, boolean isNewQueryFacet,
            String query, SearchCompleteListener listener) {
        if (isOnText) {
            if (adapter.filterByQuery(query)) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (searchView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
                getListView().requestFocus();
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // apply filter for the adapter
        search(true, false, query, null);
        // Returning false lets the SearchView perform its default action for a text change.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns search's true, so the SearchView treats the submit as handled and skips its
        // default action.
        return search(false, false, query, null);
    }

    /**
     * Reverses the hidden menu state set in onCreate.
     */
    public void showOptionsMenu() {
        setHasOptionsMenu(true);
        this.setMenuVisibility(true);
    }

    /**
     * contacts holds the full load and filteredContacts the rows on screen, and each list is read
     * under its own lock. filterByQuery takes the filteredContacts lock before the contacts lock.
     */
    class ContactsAdapter extends ContactDataSet.BaseDataSetAdapter<ContactInfo> implements
            SectionIndexer {

        final ContactDataSet dataSet;
        final int userId;
        /**
         * Stays null until the first non-null load fills it from sectionIndex's keys.
         */
        private String[] sectionTitles = null;
        /**
         * Maps an upper-cased first letter to the first position where it occurs. sectionTitles
         * follows the map's alphabetical order.
         */
        Map<String, Integer> sectionIndex = new TreeMap<String, Integer>();
        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
        List<ContactInfo> filteredContacts = new ArrayList<ContactInfo>();
        List<Integer> sectionStarts = new ArrayList<Integer>();

        /**
         * The last query passed to filterByQuery, reapplied after each load so a new contact list
         * stays filtered.
         */
        String query = null;

        public ContactsAdapter(ContactDataSet dataSet, int userId) {
            super();
            this.dataSet = dataSet;
            this.userId = userId;
        }

        @Override
        public int getDisplayModeCount() {
            return 1;
        }

        @Override
        public int getItemTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            synchronized (filteredContacts) {
                return filteredContacts.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (filteredContacts) {
                return filteredContacts == null ? null
                        : filteredContacts.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so the same contact gets a different id when the filter
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.v4_invite_contact_list_element, null);
            }

            ImageView avatar = (ImageView) view.findViewById(R.id.list_item_avatar);    
            CheckBox invite = (CheckBox) view.findViewById(R.id.invite_button);
            TextView label = (TextView) view.findViewById(R.id.list_item_text);

            // A recycled row is reset to the default avatar and an empty label first, so it never
            // shows the previous contact while the new image loads.
            avatar.setImageResource(R.drawable.avatar);
            label.setText(R.string.empty);

            ContactInfo data = (ContactInfo) getItem(position);

            // resetApplied.add returns true only the first time a given contact is bound after a
            // reset, and the contains checks keep its number from being added twice. For example,
            // after a reset, binding contact X with mobile "m" selects X and gives selectedPhones
            // = [m]; binding X again adds nothing.
            if (resetRequested && resetApplied.add(data)) {
                data.setSelected(true);
                if (data.isMobilePhoneExist()) {
                    if (!selectedPhones.contains(data.mobilePhone1))
                        selectedPhones.add(data.mobilePhone1);
                } else if (!selectedPhones.contains(data.homePhone1))
                    selectedPhones.add(data.homePhone1);
            }

            // detach the recycled view's listener so setChecked does not change another contact
            invite.setOnCheckedChangeListener(null);
            invite.setChecked(data.isSelected());

            final ContactInfo contact = data;

            if (contact != null) {
                avatar.setTag(contact);
                if (contact.photoUri != null) {
                    ImageLoader.getInstance().displayImage(
                            contact.photoUri, avatar, avatarOptions);
                }

                UiUtils.setFullName(label, contact.firstname,
                        contact.lastname);
            }

            // The selected flag is kept on the contact, so a recycled row restores its tick
            // through setChecked above. Unticking removes only the first matching number from
            // selectedPhones.
            invite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {

                    contact.setSelected(isChecked);

                    if (isChecked) {
                        if (contact.isMobilePhoneExist())
                            selectedPhones.add(contact.mobilePhone1);
                        else
                            selectedPhones.add(contact.homePhone1);
                    } else {
                        if (contact.isMobilePhoneExist())
                            selectedPhones.remove(contact.mobilePhone1);
                        else
                            selectedPhones.remove(contact.homePhone1);
                    }
                }
            });

            return view;
        }

        @Override
        public int getPositionForSection(int section) {
            // Searches the filtered rows, not sectionIndex, for the first row whose first-name
            // letter, upper-cased, equals the title. A section past the last title, or a letter no
            // longer shown, gives the last row, which is -1 when the list is empty. For example,
            // with titles ["A","B"] and no B-names left after filtering, section 1 gives
            // getCount() - 1.
            if (section >= sectionTitles.length) {
                return getCount() - 1;
            }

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
        public int getSectionForPosition(int arg0) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sectionTitles;
        }

        @Override
        public void onDataLoaded(int totalCount, ContactInfo[] loaded,
                Object... optParams) {

        }

        @Override
        public void onDataError(Exception e) {

        }

        @Override
        public boolean close() {
            return false;
        }

        /**
         * A null or empty query copies every contact. Any other query keeps contacts whose first
         * or last name contains it, ignoring case in the default locale; null contacts are
         * dropped. For example, "an" keeps both "Anna" and someone whose last name is "Brandt". It
         * always returns true, so search always redraws the list.
         */
        public boolean filterByQuery(String query) {
            if (query == null || query.length() == 0) {
                synchronized (filteredContacts) {
                    filteredContacts.clear();
                    synchronized (contacts) {
                        filteredContacts.addAll(contacts);
                    }
                }
            } else {
                synchronized (filteredContacts) {
                    filteredContacts.clear();
                    synchronized (contacts) {
                        final String lowerQuery = query
                                .toLowerCase(Locale.getDefault());
                        filteredContacts.addAll(ContactFilter
                                .filter(contacts,
                                        query,
                                        new ContactFilter.FilterPredicate<ContactInfo, String>() {
                                            @Override
                                            public boolean matches(
                                                    String extra,
                                                    ContactInfo c) {
                                                if (c == null)
                                                    return false;
                                                return (c.firstname != null && c.firstname
                                                        .toLowerCase(
                                                                Locale.getDefault())
                                                        .contains(lowerQuery))
                                                        || (c.lastname != null && c.lastname
                                                                .toLowerCase(
                                                                        Locale.getDefault())
                                                                .contains(
                                                                        lowerQuery));
                                            }
                                        }));
                    }
                }
            }

            this.query = query;
            return true;
        }
    }

    /**
     * On a null result the progress bar is still hidden and the previous lists are kept. Otherwise
     * the full list is replaced and the index rebuilt, keeping the first position of each
     * upper-cased first letter and skipping rows whose name throws. For example, names bob, Bea,
     * al give {"A"=2, "B"=0}, and TreeMap order makes the titles ["A","B"].
     */
    private void loadContacts(int userId) {

        Log.DEBUG(TAG, "Started loading contacts");

        ContactSyncManager.INSTANCE.loadContacts(new ContactSyncManager.ContactsCallback() {

            @Override
            public void onContactsLoaded(List<ContactInfo> result) {

                Log.DEBUG(TAG, "Finished loading contacts");
                progressBar.setVisibility(View.GONE);

                if (result == null) {
                    Log.ERROR(TAG, "null result");
                } else {
                    adapter.contacts.clear();
                    adapter.contacts.addAll(result);
                    adapter.sectionIndex.clear();
                    /* For index list */
                    if (result != null) {
                        for (int i = 0; i < result.size(); i++) {
                            String s = "";
                            ContactInfo c = null;
                            try {
                                c = result.get(i);
                                s = c.firstname.substring(0, 1).toUpperCase();
                            } catch (Exception e) {
                                continue;
                            }
                            if (!adapter.sectionIndex.containsKey(s)) {
                                adapter.sectionIndex.put(s, i);
                            }
                        }
                    }

                    /* For index list */
                    adapter.sectionTitles = adapter.sectionIndex.keySet()
                            .toArray(
                                    new String[adapter.sectionIndex.size()]);
                    // Reapplying the remembered query rebuilds filteredContacts from the new data
                    // before the list is redrawn.
                    adapter.filterByQuery(adapter.query);
                    adapter.notifyDataSetChanged();
                }
            }
        }, getActivity());
    }
}
