/*
 * Offers two rows, and only the first, when a listener is set, reports anything; every other click
 * just closes the popup.
 */
package com.ixlavio.global.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.controls.MuteDropinsControl;

/**
 * Popup shown while something is muted: "Turn back on" (MuteDropinsControl.UNMUTE) or cancel.
 * The chosen index goes to the item listener; the listener dismisses.
 */
public class MuteOptionsPopup extends Dialog {

	public interface PopupItemListener {
		void onMuteItemSelected(int index);
	}

	private PopupItemListener itemListener;

	public MuteOptionsPopup(Context context) {
		super(context);
		// Row order matters: row 0 is matched by position below, so inserting a row before it
		// would change what is reported.
		String[] labels = {context.getString(R.string.v4x_mute_turn_back_on), context.getString(R.string.v4x_cancel)};
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0 && itemListener != null) {
					// The reported index is UNMUTE, the value MuteDropinsControl.setMute reads as
					// turning the mute off, not the row position 0.
					itemListener.onMuteItemSelected(MuteDropinsControl.UNMUTE);
				} else {
					// Cancel, or row 0 with no listener, closes the popup without reporting
					// anything.
					dismiss();
				}
			}
		});
		setContentView(list);
		setCanceledOnTouchOutside(true);
	}

	public void setItemListener(PopupItemListener listener) {
		this.itemListener = listener;
	}
}
