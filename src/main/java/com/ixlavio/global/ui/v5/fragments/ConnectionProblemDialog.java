/*
 * Shows a one-button alert telling the user about a connection problem; tapping OK logs the tap
 * and cancels the dialog.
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
 * DialogFragment reporting a connection problem
 */
public class ConnectionProblemDialog extends DialogFragment {

    private static final String LOG_TAG = ConnectionProblemDialog.class.getSimpleName();

    /**
     * The dialog takes no arguments, so a fresh instance is all a caller needs before showing it.
     */
    public static ConnectionProblemDialog newInstance() {
        return new ConnectionProblemDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.popup_connection_problem)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.TRACE(LOG_TAG, "User clicked OK");
                        // Cancelling through the fragment's own dialog closes it the same way as
                        // pressing back would.
                        getDialog().cancel();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
