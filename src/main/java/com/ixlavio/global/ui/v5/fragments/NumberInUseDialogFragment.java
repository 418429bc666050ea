/*
 * Builds a one-button alert saying a number is already in use. Its OK button cancels the dialog
 * and then forwards the click to the listener given through setOnOkListener, if one was set.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.global.R;
import com.ixlavio.global.util.Log;

public class NumberInUseDialogFragment extends DialogFragment {
    private final static String tag = NumberInUseDialogFragment.class.getSimpleName();

    /**
     * This field is not kept in the arguments, so it is null again after the system recreates the
     * fragment, and OK then only cancels.
     */
    private DialogInterface.OnClickListener okListener;

    public void setOnOkListener(final DialogInterface.OnClickListener listener) {
        okListener = listener;
    }

    public static NumberInUseDialogFragment newInstance() {
        return new NumberInUseDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.popup_number_in_use);
        builder.setNeutralButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Log.TRACE(tag, "User clicked OK");
                // The dialog is cancelled before the callback runs, so the listener is called
                // while the dialog is already closing.
                NumberInUseDialogFragment.this.getDialog().cancel();
                if (okListener != null) {
                    okListener.onClick(dialog, which);
                }
            }
        });

        return builder.create();
    }
}
