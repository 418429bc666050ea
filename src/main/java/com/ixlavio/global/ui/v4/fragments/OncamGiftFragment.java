package com.ixlavio.global.ui.v4.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The gift panel of the live chat and the settings screen: a grid of the gifts in the session's
 * gift cache; picking one hands it to the GiftSelectedListener. The panel is shown and hidden
 * through the fragment manager; showBuyPoints opens it on its points header.
 */
public class OncamGiftFragment extends Fragment {

	private static final String TAG = OncamGiftFragment.class.getSimpleName();
	/** Request code of the in-app purchase; its result means the balance changed. */
	public static final int PURCHASE_REQUEST_CODE = 10001;

	public interface GiftSelectedListener {
		void onGiftSelected(GiftInfo giftInfo);
	}

	private final List<GiftInfo> gifts = new ArrayList<GiftInfo>();
	private ArrayAdapter<String> adapter;
	private GiftSelectedListener listener;
	private TextView header;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
		header = new TextView(getActivity());
		header.setTextColor(Color.WHITE);
		root.addView(header);
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(4);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null && position < gifts.size()) {
					listener.onGiftSelected(gifts.get(position));
				}
				hide();
			}
		});
		root.addView(grid);
		fillAdapter();
		return root;
	}

	public void setGiftSelectedListener(GiftSelectedListener listener) {
		this.listener = listener;
	}

	/** Reads the gifts again from the session's gift cache. */
	public void reload() {
		gifts.clear();
		try {
			Collection<GiftInfo> cached = OncamApplication.getInstance().getSession().getGiftCache().getGiftsFromCache();
			if (cached != null) {
				gifts.addAll(cached);
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "gift cache not available", e);
		}
		fillAdapter();
	}

	private void fillAdapter() {
		if (adapter == null) {
			return;
		}
		adapter.clear();
		for (GiftInfo gift : gifts) {
			adapter.add(gift.name + " (" + gift.giftPoints + ")");
		}
		adapter.notifyDataSetChanged();
	}

	private void setShown(boolean shown) {
		if (getFragmentManager() == null) {
			return;
		}
		if (shown) {
			getFragmentManager().beginTransaction().show(this).commitAllowingStateLoss();
		} else {
			getFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
		}
	}

	public void showGifts() {
		if (header != null) {
			header.setText("");
		}
		reload();
		setShown(true);
	}

	public void showBuyPoints() {
		if (header != null) {
			header.setText(R.string.livechat_buy_points);
		}
		setShown(true);
	}

	public void hide() {
		setShown(false);
	}

	/** A finished purchase changes the balance and the gifts that can be sent. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PURCHASE_REQUEST_CODE) {
			reload();
		}
	}
}
