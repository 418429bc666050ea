/*
 * Shows a date picker that starts at today's date and, once the user picks a date, sends it to the
 * target fragment. The picked date is built as text, parsed with a four-digit-year pattern, then
 * formatted again as DATE_FORMAT and put in a "date" extra with RESULT_OK.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.ixlavio.global.ui.v4.OncamEditEventActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment 
                    implements DatePickerDialog.OnDateSetListener {
	 
	/**
	 * Two-digit-year pattern used for the result extra; for example, 8 August 2009 becomes
	 * "08/08/09".
	 */
	public static final String DATE_FORMAT = "MM/dd/yy"; 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }
    
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		
		// The picker's month is zero-based, hence the +1. "%2d" pads with a space, not a zero, so
		// month index 7 and day 8 in 2009 give " 8/ 8/2009".
		String dateResult = String.format("%2d", month+1) + "/" + String.format("%2d", day) + "/" + year;
		SimpleDateFormat formatedInput = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		Date dateInput = null;
		try
		{
			dateInput = formatedInput.parse(dateResult);
		}
		catch (ParseException e)
		{
			// The exception is only printed, and dateInput keeps its null start value.
			e.printStackTrace();
		}
		SimpleDateFormat formatedOutput = new SimpleDateFormat(DATE_FORMAT, Locale.US); // ex: "08/08/09"
		
	    Intent i = new Intent(getActivity(), OncamEditEventActivity.class);
		i.putExtra("date", formatedOutput.format(dateInput));
		  
		// The Intent only carries the extra. It is handed straight to the target fragment's
		// onActivityResult and is never started, so the caller must have set a target fragment and
		// request code.
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK , i);
	}
}
