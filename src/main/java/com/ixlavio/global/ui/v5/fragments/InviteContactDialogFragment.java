/*
 * Builds a one-tap invite chooser that lists a contact's usable phone number and email plus a
 * Cancel row, and reports the tapped row's label and request code. addInviteOptions fills the
 * options list from a ContactInfo, onAttach appends the Cancel row once resources are reachable,
 * and onCreateDialog turns the list into dialog items in that order. Callers must fill the options
 * before the fragment is attached, since the Cancel row is only added on an attach that follows
 * addInviteOptions. A tap goes to the listener if one is set, otherwise to the target fragment's
 * onActivityResult.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.global.R;
import com.ixlavio.global.model.ContactInfo;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.List;

public class InviteContactDialogFragment extends DialogFragment {
    private static final String TAG = InviteContactDialogFragment.class.getSimpleName();

    /**
     * These codes are passed as the result code of the chosen option, telling the receiver whether
     * a phone number, an email or Cancel was picked.
     */
    public static final int REQUEST_PHONE = 10022;
    public static final int REQUEST_EMAIL = 10023;
    public static final int REQUEST_CANCEL = 10024;
    public static final String EXTRA_INVITE_USER_DATA = "InviteUserData";
    private String phoneNumber;
    private String email;
    private boolean phoneAdded = false;
    private boolean emailAdded;
    private int emailIndex;
    private InviteListener listener;
    /**
     * Rows in display order; each addInviteOptions call clears them, and the click handler indexes
     * them by the tapped position.
     */
    private List<InviteOption> options = new ArrayList<>();
    /**
     * Set by addInviteOptions and cleared by onAttach, so Cancel is appended once per fill and
     * after the contact rows.
     */
    private boolean cancelOptionPending;

    public void setListener(InviteListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when at least one phone or email row was added. Example: a valid mobile and an
     * email give [mobile, email, Cancel]; no email, no mobile and a valid home phone give [home,
     * Cancel]; nothing usable returns false, and only Cancel follows on attach.
     */
    public boolean addInviteOptions(ContactInfo selectedContactFromCache) {
        options.clear();
        phoneAdded = false;
        boolean valid = false;
        if(selectedContactFromCache.isMobilePhoneExist()) {
            // Dashes, brackets and spaces are stripped only for validation; the row shows the
            // number as stored.
            if(CommonUtils.isValidPhoneNumber(selectedContactFromCache.mobilePhone1.replaceAll("[-)( ]", ""))) {
                addPhoneOption(selectedContactFromCache.mobilePhone1);
                valid  = true;
            }
        } else {
            phoneAdded = false;
        }

        // The literal text "(null)" is treated like a missing email.
        if((selectedContactFromCache.email != null) && (!selectedContactFromCache.email.equals("(null)")) && (selectedContactFromCache.email.length() > 0)) {
            emailAdded = true;
            email = selectedContactFromCache.email;
            InviteOption option = new InviteOption(email, REQUEST_EMAIL);
            options.add(option);
            valid = true;
        } else {
            emailAdded = false;
            // The home phone is a fallback used only when there is no email and no valid mobile
            // row; unlike the mobile number, it is validated without stripping separators.
            if (!phoneAdded && selectedContactFromCache.isHomePhoneExist()){
                if(CommonUtils.isValidPhoneNumber(selectedContactFromCache.homePhone1)){
                    addPhoneOption(selectedContactFromCache.homePhone1);
                    valid = true;
                }
            }
        }
        cancelOptionPending = true;
        return valid;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(cancelOptionPending) {
            // This runs here rather than in addInviteOptions because getResources needs the
            // fragment attached to an activity.
            InviteOption option = new InviteOption(getResources().getString(R.string.invite_contact_cancel), REQUEST_CANCEL);
            options.add(option);
            cancelOptionPending = false;
        }
    }

    private void addPhoneOption(String number) {
        phoneAdded = true;
        phoneNumber = number;
        InviteOption option = new InviteOption(phoneNumber, REQUEST_PHONE);
        options.add(option);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.invite_contact_dialog_title);

        CharSequence items[] = new CharSequence[options.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = options.get(i).label;
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.TRACE(TAG, "User clicked option " + which + " in the pop-up");
                // The label is written onto the hosting activity's own intent, which is then
                // handed on as the result data.
                Intent data = getActivity().getIntent();
                data.putExtra(EXTRA_INVITE_USER_DATA, options.get(which).label);

                if(listener == null) {
                    // Without a listener, the request code given with setTargetFragment comes back
                    // as the request code and the option's code comes back as the result code.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), options.get(which).requestCode, data);
                } else {
                    listener.onInviteSelected(options.get(which).requestCode, data);
                }

            }
        });

        return builder.create();
    }

    /**
     * Pairs the text shown in the dialog with the code reported when that row is tapped.
     */
    class InviteOption {
        public String label;
        public int requestCode;

        public InviteOption(String optionLabel, int request) {
            label = optionLabel;
            requestCode = request;
        }
    }

    public interface InviteListener {
        public void onInviteSelected(int requestCode, Intent data);
    }
}
