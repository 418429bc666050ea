/*
 * Asks ContactSyncManager for the device contacts once the activity exists, then rebuilds two
 * parallel lists on the UI thread: rows holds the text shown, addresses the address at the same
 * position. Each of a contact's three address fields is checked on its own. inviteSelected
 * collects the addresses at checked positions, shows an alert when none are checked, and otherwise
 * sends them in one request; on success a toast is shown and the checks are cleared.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.ContactInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.ContactSyncManager;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * E-mail page of the invite screen: the device contacts that have an e-mail address, one row per
 * address, checked to be invited. inviteSelected sends the checked addresses in one invite.
 */
public class EmailInviteFragment extends ListFragment {

	private static final String TAG = EmailInviteFragment.class.getSimpleName();

	/**
	 * Parallel to addresses: the row at index i shows the address at index i, and both must change
	 * together.
	 */
	private final ArrayList<String> rows = new ArrayList<String>();
	private final ArrayList<String> addresses = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, rows);
		setListAdapter(adapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		ContactSyncManager.INSTANCE.loadContacts(new ContactSyncManager.ContactsCallback() {
			@Override
			public void onContactsLoaded(final List<ContactInfo> contacts) {
				// The lists back the adapter, so they are rebuilt only inside the runnable posted
				// to the UI thread.
				AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
					@Override
					public void run() {
						showContacts(contacts);
					}
				});
			}
		}, getActivity());
	}

	private void showContacts(List<ContactInfo> contacts) {
		rows.clear();
		addresses.clear();
		if (contacts != null) {
			for (ContactInfo c : contacts) {
				String name = ((c.firstname == null ? "" : c.firstname) + " " + (c.lastname == null ? "" : c.lastname)).trim();
				for (String email : new String[]{c.email, c.email1, c.email2}) {
					// Each address field that is null, empty or the text "(null)" is skipped, so a
					// contact with two usable addresses yields two rows and one with none yields
					// no row.
					if (email == null || email.length() == 0 || email.equals("(null)")) continue;
					addresses.add(email);
					// With no name the row shows only the address; otherwise the name and the
					// address on two lines.
					rows.add(name.length() > 0 ? name + "\n" + email : email);
				}
			}
		}
		Log.DEBUG(TAG, "addresses: " + addresses.size());
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	public void inviteSelected() {
		ArrayList<String> selected = new ArrayList<String>();
		// Before the view exists nothing can be checked, so the selection stays empty and the
		// alert path is taken.
		if (getView() != null) {
			ListView list = getListView();
			for (int i = 0; i < addresses.size(); i++) {
				// Positions line up with addresses because showContacts adds to both lists in the
				// same step.
				if (list.isItemChecked(i)) selected.add(addresses.get(i));
			}
		}
		if (selected.isEmpty()) {
			if (getActivity() != null) UiUtils.showAlertDialog(getActivity(), R.string.none_selected_contacts);
			return;
		}
		ContactSyncManager.INSTANCE.inviteByEmail(getActivity(), selected.toArray(new String[selected.size()]), new IOncamHTTPResponse.Stub() {
			@Override
			public void onResult(boolean statusOk, HTTPObject response, Bundle params) throws RemoteException {
				// A failed status is only logged; the checks stay as they were.
				if (!statusOk) {
					Log.ERROR(TAG, "invite by e-mail failed");
					return;
				}
				AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
					@Override
					public void run() {
						// The reply can arrive after the fragment has left its activity; then
						// neither the toast nor the reset happens.
						if (getActivity() == null) return;
						Toast.makeText(getActivity(), R.string.invitation_sent_message, Toast.LENGTH_LONG).show();
						resetSelection();
					}
				});
			}

			@Override
			public void onBulkResult(boolean statusOk, HTTPObject[] response, Bundle params) throws RemoteException {
			}

			@Override
			public void onError(ParcelableException e) throws RemoteException {
				Log.ERROR(TAG, "invite by e-mail failed");
				// Errors are handed to the app's exception trap besides being logged.
				OncamApplication.exceptionTrap(e.getException());
			}
		});
	}

	public void resetSelection() {
		// A no-op until the list view exists.
		if (getView() == null) return;
		getListView().clearChoices();
		// Notifying makes the visible rows redraw without their check marks.
		if (adapter != null) adapter.notifyDataSetChanged();
	}
}
