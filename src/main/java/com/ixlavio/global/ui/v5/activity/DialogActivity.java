/*
 * Shows a single alert dialog whose title and message come from the intent extras named by the two
 * constants. The dialog can only be closed with its OK button, which also finishes the activity. A
 * later intent delivered to the same instance updates the dialog text in place, and onDestroy
 * dismisses the dialog if it is still showing.
 */
package com.ixlavio.global.ui.v5.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

public class DialogActivity extends Activity {

	/**
	 * Intent extra keys that callers use to pass the dialog's title and message.
	 */
	public static final String TITLE_EXTRA = "Dialog_Title";
	public static final String MESSAGE_EXTRA = "Dialog_msg"; 
	
	private static final String TAG = DialogActivity.class.getSimpleName();

    AlertDialog dialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		String title = getIntent().getStringExtra(TITLE_EXTRA);
		String msg = getIntent().getStringExtra(MESSAGE_EXTRA);

		UiUtils.logLn("PM: 3351 : DialogActivity " + title + " : " + msg);
		

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The title is optional; the message is set even when its extra is missing.
		if (null != title) 
		{
			builder.setTitle(title);
		}

		builder.setMessage(msg);
		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
                Log.TRACE(TAG, "User clicked OK in the dialog");
                try 
                {
                    // Failures while cancelling are ignored so the activity still finishes.
                    dialog.cancel();
                }
                catch (Exception ex)
                {
                	
                }
				UiUtils.finishActivity(DialogActivity.this);
			}
		});
		dialog = builder.create();
		// Back presses and touches outside the dialog are both disabled, leaving the OK button as
		// the only way to close it.
		dialog.setCancelable(false);		
		dialog.setCanceledOnTouchOutside(false);
		// If showing the dialog throws, the error is ignored and the activity stays open without a
		// visible dialog.
		try 
        {
			dialog.show();
		}
		catch (Exception ex)
		{
			
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a still-visible dialog before the activity is torn down, then clears the
		// reference.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {

			}
		}
		dialog = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		
		String title = intent.getStringExtra(TITLE_EXTRA);
		String msg = intent.getStringExtra(MESSAGE_EXTRA);

		UiUtils.logLn("PM: 3351 : DialogActivity onNewIntent " + title + " : " + msg);
		

		// The text is updated only when a dialog exists and both the title and message extras are
		// present; otherwise the new intent changes nothing.
		if (dialog != null && title != null && msg != null) {
			try {
				dialog.setTitle(title);
				dialog.setMessage(msg);
			} catch (Exception exception) {

			}
		}		
	}
}
