/*
 * Builds a one-column list dialog whose rows map back to mute index codes through a parallel list,
 * so a caller receives a fixed code rather than a row position, whatever rows are shown.
 */
package com.ixlavio.global.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixlavio.global.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog listing the mute periods of R.array.dropins_list (indexes 0..3). With
 * withFavouriteOptions it also offers blocking (index 6) or allowing (index 7) drop-ins from
 * non-favourites. The chosen index goes to the item listener; the listener dismisses.
 */
public class MuteOptionsDialog extends Dialog {

	public static final int BLOCK_NON_FAVOURITES = 6;
	public static final int ALLOW_NON_FAVOURITES = 7;

	public interface MuteItemListener {
		void onMuteItemSelected(int index);
	}

	private MuteItemListener itemListener;
	/**
	 * Parallel to the adapter's labels: entry n is the index reported when row n is clicked.
	 */
	private final List<Integer> indexes = new ArrayList<Integer>();

	public MuteOptionsDialog(Context context) {
		this(context, false);
	}

	public MuteOptionsDialog(Context context, boolean withFavouriteOptions) {
		super(context);
		List<String> labels = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.dropins_list)));
		// Each array row reports its own position, so the array's order decides which period each
		// index stands for.
		for (int i = 0; i < labels.size(); i++) indexes.add(i);
		// The extra rows go after the array's rows but report 6 and 7, not their positions; with a
		// four-entry array, rows 4 and 5 report 6 and 7.
		if (withFavouriteOptions) {
			labels.add(context.getString(R.string.v4x_block_nonfavs));
			indexes.add(BLOCK_NON_FAVOURITES);
			labels.add(context.getString(R.string.v4x_allow_nonfavs));
			indexes.add(ALLOW_NON_FAVOURITES);
		}
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemListener != null) {
					itemListener.onMuteItemSelected(indexes.get(position));
				} else {
					// Without a listener, a click only closes the dialog.
					dismiss();
				}
			}
		});
		setContentView(list);
		setCanceledOnTouchOutside(true);
	}

	public void setItemListener(MuteItemListener listener) {
		this.itemListener = listener;
	}
}
