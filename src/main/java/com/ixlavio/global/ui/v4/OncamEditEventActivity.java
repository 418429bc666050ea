/*
 * Lets the user pick an event's date and time and returns both to the caller. The activity only
 * hosts EventEditorFragment. Its buttons open the date and time picker dialogs with the fragment
 * as their target, and each picker's result comes back through the fragment's onActivityResult,
 * told apart by the request code. The picked values survive recreation in the saved state, and
 * Done returns them.
 */
package com.ixlavio.global.ui.v4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.fragments.DatePickerFragment;
import com.ixlavio.global.ui.v4.fragments.TimePickerFragment;

/**
 * Picks the date and time of an event with DatePickerFragment and TimePickerFragment, which
 * report to this screen's editor fragment as "date" and "time" extras. Done returns both as the
 * result.
 */
public class OncamEditEventActivity extends OncamFragmentBaseActivity {

	/**
	 * Request codes that tell onActivityResult which picker produced the value it receives.
	 */
	private static final int REQUEST_DATE = 1;
	private static final int REQUEST_TIME = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.v4x_fragment_container);
		setContentView(container);
		if (getSupportFragmentManager().findFragmentById(R.id.v4x_fragment_container) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.v4x_fragment_container, new EventEditorFragment()).commit();
		}
	}

	/** The date and time buttons; each shows the value picked for it. */
	public static class EventEditorFragment extends Fragment {
		/**
		 * Must be public and static so the fragment manager can create it again after recreation.
		 */
		private Button dateButton;
		private Button timeButton;
		private String date;
		private String time;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Restores values picked before the activity was recreated; on a first start both stay
			// null.
			if (savedInstanceState != null) {
				date = savedInstanceState.getString("date");
				time = savedInstanceState.getString("time");
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putString("date", date);
			outState.putString("time", time);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout root = new LinearLayout(getActivity());
			root.setOrientation(LinearLayout.VERTICAL);
			dateButton = new Button(getActivity());
			// A picked value replaces the default label, so the buttons still show the choices
			// after recreation.
			dateButton.setText(date != null ? date : getString(R.string.v4x_date));
			timeButton = new Button(getActivity());
			timeButton.setText(time != null ? time : getString(R.string.v4x_time));
			Button done = new Button(getActivity());
			done.setText(R.string.v4x_done);
			root.addView(dateButton);
			root.addView(timeButton);
			root.addView(done);
			dateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DatePickerFragment picker = new DatePickerFragment();
					// Targeting this fragment routes the picker's result to onActivityResult below
					// with REQUEST_DATE.
					picker.setTargetFragment(EventEditorFragment.this, REQUEST_DATE);
					picker.show(getFragmentManager(), "date");
				}
			});
			timeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TimePickerFragment picker = new TimePickerFragment();
					picker.setTargetFragment(EventEditorFragment.this, REQUEST_TIME);
					picker.show(getFragmentManager(), "time");
				}
			});
			done.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A value the user never picked is returned as a null extra.
					getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("date", date).putExtra("time", time));
					getActivity().finish();
				}
			});
			return root;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A picker that was cancelled, or that returned no data, leaves the current value and
			// label unchanged.
			if (resultCode != Activity.RESULT_OK || data == null) return;
			if (requestCode == REQUEST_DATE) {
				date = data.getStringExtra("date");
				dateButton.setText(date);
			} else if (requestCode == REQUEST_TIME) {
				time = data.getStringExtra("time");
				timeButton.setText(time);
			}
		}
	}
}
