package com.ixlavio.global.ui.v5.fragments;

/**
 * The invite popup for one contact (see InviteContactDialogFragment); its listener type is the
 * one ContactsFragment's adapter implements and ContactSyncManager.showContactPopup accepts.
 */
public class ContactPopupFragment extends InviteContactDialogFragment {

	public interface ActivityResultListener extends InviteContactDialogFragment.InviteListener {
	}
}
