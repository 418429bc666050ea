/*
 * Shows a list dialog of share options whose items depend on whether the user is the own user.
 * Only ownUser survives recreation through the saved bundle, so the listener has to be set again
 * afterwards. Any tap dismisses the dialog.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.global.R;

public class ShareDialogFragment extends DialogFragment {
    
	public interface ShareListener {
		void onShare();
	}
	/**
	 * Picks between the two item arrays; set it before the dialog is created.
	 */
	private boolean ownUser = false;
	
	public void setOwnUser( boolean ownUser ) {
		this.ownUser = ownUser;
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putBoolean( "ownUser", ownUser );
	}
	
	private ShareListener listener;
    
	public void setListener( ShareListener listener ) {
		this.listener = listener;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        if( savedInstanceState != null ) {
        	// The saved value wins over the current field, which keeps its value when the key is
        	// absent.
        	ownUser = savedInstanceState.getBoolean( "ownUser", ownUser );
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(ownUser ? R.array.ownuser_share_array : R.array.user_share_array, new DialogInterface.OnClickListener() {
        	
		public void onClick(DialogInterface dialog, int which) {
               // For the own user no item does anything; otherwise only index 0 calls onShare, and
               // only if a listener is set.
               if( !ownUser ) {
	            // The 'which' argument contains the index position
	            // of the selected item
            	switch( which ) {
        		case 0:
        			if( listener != null ) {
        				listener.onShare();
        			}
        			break;
        		}
               }
               dismiss();
           }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
