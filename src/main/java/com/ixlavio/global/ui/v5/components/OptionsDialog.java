package com.ixlavio.global.ui.v5.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixlavio.global.R;
import com.ixlavio.global.util.Log;

/**
 * Builds a list dialog of string options and reports the picked index to an
 * OptionSelectedListener.
 */
public class OptionsDialog
{
	private OptionSelectedListener listener;
	private final String TAG = OptionsDialog.class.getSimpleName();
	private String[] items;
	private Context context;
	private String title;
	
	public OptionsDialog(Context context, String[] items)
	{
		this.context = context;
		this.items = items;
	}
	
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setOptionListener(OptionSelectedListener listener)
	{
		this.listener = listener;
	}

	/**
   * Builds the dialog listing the options.
   * @return the builder of the dialog.
   */
  public AlertDialog.Builder buildDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(this.title);
      
      //Generate the cancel button
      builder.setPositiveButton(R.string.cancel, null);
      
      //List the options
      builder.setItems(this.items, new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int which)
                      {
                      	Log.TRACE(TAG, "User clicked option " + which + " in the pop-up");
                      	// which is the zero-based index into items. A listener must be set before
                      	// an option is picked.
                      	listener.onOptionSelected(which);
                        dialog.dismiss();
                      }
                    });
      // Returned unshown so callers can adjust it before create or show.
      return builder;
  }
  
  public interface OptionSelectedListener
  {
  	/**
  	 * Fired when the user clicks one of the options
  	 */
  	public void onOptionSelected(int optionNumber);
  }
}
