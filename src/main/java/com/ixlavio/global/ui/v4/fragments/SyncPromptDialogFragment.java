/*
 * Shows a prompt to sync contacts. OK opens mobile registration; Cancel opens either the new-user
 * sync screen or the main screen, depending on the forceSync argument. Every target starts in a
 * fresh task that clears the back stack. Unlike the other dialogs here, it extends the framework
 * DialogFragment, and onResume restyles both buttons.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v5.activity.OncamMobileRegistrationActivity;
import com.ixlavio.global.ui.v5.activity.OncamNewUserSyncActivity;

public class SyncPromptDialogFragment extends DialogFragment {

	private AlertDialog dialog;
	/**
	 * Argument key for the flag that decides where Cancel leads.
	 */
	private static String ARG_FORCE_SYNC = "forceSync";
	/**
	 * Stores the flag in the arguments so it survives the fragment being recreated.
	 */
	public static SyncPromptDialogFragment newInstance(boolean forceSync)
	{
		SyncPromptDialogFragment fragment = new SyncPromptDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_FORCE_SYNC, forceSync);
		fragment.setArguments(args);
		return fragment;
	}	

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_sync_contact, null))
        // Add action buttons
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   // NEW_TASK with CLEAR_TASK clears the current task, so Back does not return
                	   // to the screens behind the dialog.
                	   startActivity(new Intent(getActivity(), OncamMobileRegistrationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // The dialog is cancelled before the next screen is started.
                       SyncPromptDialogFragment.this.getDialog().cancel();
                       // Missing arguments or a missing key count as true, so only an explicit
                       // false, as from newInstance(false), leads to the main screen.
                       if(getArguments() == null || getArguments().getBoolean(ARG_FORCE_SYNC, true))
                       {
                    	   startActivity(new Intent(getActivity(), OncamNewUserSyncActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                       }
                       else
                       {
                    	   startActivity(new Intent(getActivity(), OncamMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                       }
                   }
               });
        dialog = builder.create();
        return dialog;
    }
    
    @Override
    public void onResume() {
        // The buttons exist only after the dialog is shown in onStart, which comes before
        // onResume.
        Button secondayDialogButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        secondayDialogButton.setTextColor(getResources().getColor(R.color.black));
        secondayDialogButton.setBackgroundColor(getResources().getColor(R.color.white));
        Button secondayDialogButtonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        secondayDialogButtonCancel.setTextColor(getResources().getColor(R.color.black));
        secondayDialogButtonCancel.setBackgroundColor(getResources().getColor(R.color.white));
    	super.onResume();
    }
}
