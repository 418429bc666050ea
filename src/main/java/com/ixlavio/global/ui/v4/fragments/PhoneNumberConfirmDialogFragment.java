/*
 * Asks the user to confirm a phone number formed by joining the "code" and "phone_number"
 * arguments. Yes stores that joined number as the session's secondary token and requests a mobile
 * token; Edit cancels the dialog. TokenRequestResponse reports success to the target fragment or
 * opens the verification screen. onResume restyles both buttons in black on white.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.OncamVerificationCodeActivity;
import com.ixlavio.global.util.ParcelableException;

public class PhoneNumberConfirmDialogFragment extends DialogFragment {

    /**
     * Kept so onResume can reach the dialog's buttons.
     */
    private AlertDialog dialog;
    private String code;
    private String phoneNumber;
    /**
     * The activity is captured at creation so TokenRequestResponse can start the verification
     * screen when the reply arrives.
     */
    private Context context;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        phoneNumber = getArguments().getString("phone_number");
        // Both values come from the arguments, so the fragment must be created with setArguments
        // carrying "phone_number" and "code".
        code = getArguments().getString("code");
        context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.v4_oncam_dialog_number_confirmation, null);
        TextView phoneNumberView = (TextView) view.findViewById(R.id.text_number);
        // The code and number are joined with no separator; for example, "12" and "3456789"
        // display as "123456789".
        phoneNumberView.setText(code + phoneNumber);
        builder.setView(view)
        // Add action buttons
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        OncamSession session = OncamApplication.getInstance().getSession();
                        // Set before the request because getMobileToken receives the whole
                        // session.
                        session.setSecondaryToken(code + phoneNumber);
                        try {
                            OncamApplication.getInstance().getService()
                                    .getMobileToken(session, new TokenRequestResponse());
                        } catch (Exception e) {
                            // Any failure, including RemoteException, is only trapped, and the
                            // dialog still closes as AlertDialog buttons do by default.
                            OncamApplication.exceptionTrap(e);
                        }
                    }
                }).setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes the dialog without sending a request.
                        PhoneNumberConfirmDialogFragment.this.getDialog().cancel();
                    }
                });

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onResume() {
        // getButton returns the buttons only once the dialog has been shown, which DialogFragment
        // does in onStart before onResume.
        Button secondayDialogButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        secondayDialogButton.setTextColor(getResources().getColor(R.color.black));
        secondayDialogButton.setBackgroundColor(getResources().getColor(R.color.white));
        Button secondayDialogButtonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        secondayDialogButtonCancel.setTextColor(getResources().getColor(R.color.black));
        secondayDialogButtonCancel.setBackgroundColor(getResources().getColor(R.color.white));
        super.onResume();
    }

    /**
     * On success, onResult reports resultCode 111 with an empty intent to the target fragment and
     * onBulkResult opens the verification screen. Errors are only reported.
     */
    private class TokenRequestResponse extends IOncamHTTPResponse.Stub {

        @Override
        public void onResult(boolean success, HTTPObject reason, Bundle extras)
                throws RemoteException {
            if (!success) {
                // A failed reply sends nothing to the target fragment.
                return;
            }
            Intent intent = new Intent();
            // Sends result code 111 to the target fragment, so a target must be set before the
            // dialog is shown.
            getTargetFragment().onActivityResult(getTargetRequestCode(), 111, intent);
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] reason, Bundle extras)
                throws RemoteException {
            if (!success) {
                return;
            }
            // Started from the captured activity context, so no new-task flag is added.
            Intent intent = new Intent(context, OncamVerificationCodeActivity.class);
            context.startActivity(intent);
        }

        @Override
        public void onError(ParcelableException exception) throws RemoteException {
            // Nothing is sent to the target fragment on error.
            exception.getException().printStackTrace();
            OncamApplication.exceptionTrap(exception.getException());
        }
    }
}
