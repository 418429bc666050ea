/*
 * Offers photo sources in a list dialog: the gallery, the camera and, optionally, removal of the
 * current picture. Gallery and camera start activities for result with request codes 55 and 56.
 * Removal calls the host activity's Callback.onDone. setShowRemoveOption controls the removal
 * entry, and the choice is kept across recreation through the saved state.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;

import com.ixlavio.global.R;
import com.ixlavio.global.callbacks.Callback;

import java.io.File;

public class PhotoPickerDialogFragment extends DialogFragment {

    private boolean showRemoveOption = true;
    /**
     * Must be called before the dialog is created; onSaveInstanceState keeps the value if the
     * fragment is recreated.
     */
    public void setShowRemoveOption(boolean showRemove) {
        showRemoveOption = showRemove;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showRemoveOption", showRemoveOption);
    }

    /**
     * which is the row's position in the shown list, so when removal is hidden only 0 and 1 can
     * occur.
     */
    private DialogInterface.OnClickListener optionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            // photo gallery
            case 0: {
                Intent photoPicker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 55 marks a gallery pick.
                startActivityForResult(photoPicker, 55);
                break;
            }
            // photo camera
            case 1: {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image to temp.jpg at the root of external storage,
                // replacing any earlier file of that name. Request code 56 marks a camera capture.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                startActivityForResult(cameraIntent, 56);
                break;
            }
            // photo removal
            case 2: {
                ((Callback) getActivity()).onDone();
                break;
            }
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved flag wins over the current field, which serves only as the default.
            showRemoveOption = savedInstanceState.getBoolean("showRemoveOption", showRemoveOption);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.group_picture);
        // The first two entries must be gallery and camera, in that order, to match the cases in
        // optionListener.
        String[] options = getResources().getStringArray(R.array.photo_option_array);

        if (showRemoveOption) {
            builder.setItems(options, optionListener);
        } else {
            builder.setItems(new String[] { options[0], options[1] }, optionListener);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
