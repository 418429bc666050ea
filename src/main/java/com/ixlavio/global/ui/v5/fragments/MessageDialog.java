/*
 * Shows an alert with a caller-supplied message or a generic error text, and runs an optional
 * listener after OK is tapped. setMessage and setOkListener store plain fields that onCreateDialog
 * reads, so both must be called before the dialog is created.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.global.R;
import com.ixlavio.global.util.Log;

/**
 * DialogFragment showing a message with an OK button
 */
public class MessageDialog extends DialogFragment {

    private static final String LOG_TAG = NumberInUseDialogFragment.class.getSimpleName();
    private DialogInterface.OnClickListener okListener;
    private String message;

    public void setOkListener ( DialogInterface.OnClickListener okListener ){
        this.okListener = okListener;
    }

    public void setMessage ( String message ){
        this.message = message;
    }

    public static MessageDialog newInstance() {
        return new MessageDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null message falls back to the error_alert string resource, so a dialog shown without
        // setMessage still has text.
        if ( message != null ){
            builder.setMessage( message );
        }else{
            builder.setMessage( R.string.error_alert );
        }
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.TRACE(LOG_TAG, "User clicked OK");
                        // The dialog is cancelled first, and then the caller's listener gets the
                        // same dialog and button id; a null listener just closes the dialog.
                        getDialog().cancel();
                        if ( okListener != null ) {
                            okListener.onClick(dialog, id);
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
