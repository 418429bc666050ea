/*
 * Shows a titled list dialog of mute options for public calls and sends the tapped item's
 * zero-based index to the target fragment as the result code, with the host activity's intent as
 * data.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.global.R;
import com.ixlavio.global.util.Log;

public class MutePublicCallDialogFragment extends DialogFragment {

    private static final String TAG = MutePublicCallDialogFragment.class.getSimpleName();

    /**
     * Returns a new MutePublicCallDialogFragment instance.
     */
    public static MutePublicCallDialogFragment newInstance() {
        return new MutePublicCallDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.mute_publiccall_dialog_title);
        // Uses the same R.array.dropins_list items as the drop-in dialog, so the indices mean the
        // same options; only the title differs.
        builder.setItems(R.array.dropins_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.TRACE(TAG, "User clicked option " + which + " in the mute dropin pop-up");
                
                // resultCode holds the chosen index rather than RESULT_OK. The data is the
                // activity's existing intent, not a new one.
                getTargetFragment().onActivityResult(getTargetRequestCode(), which,
                        getActivity().getIntent());
            }
        });

        return builder.create();
    }
}
