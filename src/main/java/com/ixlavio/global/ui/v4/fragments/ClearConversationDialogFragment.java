/*
 * Shows a yes/no dialog; only yes runs clearConversations, using the application context. That
 * deletes every row of the message table, closes the database helper even when the delete throws,
 * empties the in-memory conversation list, broadcasts the RefreshRecentList action and shows a
 * confirmation toast.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.dataset.MessagesDatabaseHelper;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

/**
 * Asks before clearing the stored text conversations: the local message store and the loaded
 * conversation are emptied and the recent list is told to refresh.
 */
public class ClearConversationDialogFragment extends DialogFragment {

	private static final String TAG = ClearConversationDialogFragment.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.v4_ask_delete_chat_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearConversations(getActivity().getApplicationContext());
					}
				})
				.setNegativeButton(R.string.no, null)
				.create();
	}

	private static void clearConversations(Context context) {
		MessagesDatabaseHelper helper = new MessagesDatabaseHelper(context);
		try {
			// A null where clause and null arguments delete all rows; the count returned is only
			// logged.
			int rows = helper.getWritableDatabase().delete(MessagesDatabaseHelper.TABLE_NAME, null, null);
			Log.DEBUG(TAG, "deleted " + rows + " stored messages");
		} finally {
			helper.close();
		}
		// Runs only after the delete succeeded: a throwing delete leaves through the finally
		// block, so the list, the broadcast and the toast are skipped.
		OncamXmppConnection.getInstance().getConversationList().clear();
		context.sendBroadcast(new Intent("RefreshRecentList"));
		Toast.makeText(context, R.string.v4_confirm_delete_chat_message, Toast.LENGTH_SHORT).show();
	}
}
