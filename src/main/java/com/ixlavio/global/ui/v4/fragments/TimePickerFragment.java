/*
 * Lets the user pick a time, starting at the current time and following the device's 12- or
 * 24-hour setting. The picked time goes back to the target fragment through onActivityResult as an
 * HH:mm string. A target fragment must be set before a time is picked.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.ixlavio.global.ui.v4.OncamEditEventActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment 
							 	implements TimePickerDialog.OnTimeSetListener {
	
	public static final String TIME_FORMAT = "HH:mm";
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	int year, month, day;
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        
        // Combines today's date with the picked time. %2d pads with spaces, so 9 and 5 become " 9"
        // and " 5"; parsing and reformatting with TIME_FORMAT turns that into 09:05.
        String dateTimeString = String.format("%2d", month+1) +  "/" + 
        						String.format("%2d", day) +     "/" +
        						year + " " +
        						String.format("%2d", hourOfDay )+  ":" +
        						String.format("%2d", minute );
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
        
        Date date = null;
        try {
			date = sdf.parse(dateTimeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
        sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        // The intent is never started; it only carries the "time" extra with RESULT_OK and the
        // target request code.
        Intent intent = new Intent(this.getActivity(), OncamEditEventActivity.class);
        intent.putExtra("time", sdf.format(date ));
        Fragment targetFragment = getTargetFragment();
        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
