package com.ixlavio.global.ui.v4.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The gift panel of the live chat and the settings screen: a grid of the gifts in the session's
 * gift cache, which showGifts refreshes from the server; a picked gift is paid for with the
 * user's gift points (v4_sendGifts) and then handed to the GiftSelectedListener, or refused with
 * a low balance. The panel is shown and hidden through the fragment manager; showBuyPoints opens
 * it on its points header.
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
				if (position < gifts.size()) {
					send(gifts.get(position));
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

	/** Pays for the gift from the user's points; once paid, the listener sends it. */
	private void send(final GiftInfo gift) {
		final Activity activity = getActivity();
		try {
			OncamApplication.getInstance().getService().v4_sendGifts(OncamApplication.getInstance().getSession().getSessionToken(),
					String.valueOf(gift.item_id), OncamXmppConnection.getInstance().getCurrentRoomId(), new Response() {
						@Override
						public void onResult(boolean success, HTTPObject object, final Bundle data) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (data.getInt("GiftBalance") != -1) {
										CommonUtils.setGiftPointsBalance(data.getInt("GiftBalance"));
									}
									if (listener != null) {
										listener.onGiftSelected(gift);
									}
								}
							});
						}

						@Override
						public void onError(ParcelableException exception) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, R.string.low_gift_balance, Toast.LENGTH_LONG).show();
								}
							});
						}
					});
		} catch (RemoteException e) {
			Log.ERROR(TAG, "sending the gift failed", e);
		}
	}

	/** Fetches the gifts on offer into the session's gift cache, and lists them. */
	private void fetch() {
		final Activity activity = getActivity();
		try {
			OncamApplication.getInstance().getService().v4_getGifts(OncamApplication.getInstance().getSession().getSessionToken(),
					new Response() {
						@Override
						public void onBulkResult(boolean success, HTTPObject[] objects, Bundle data) {
							Set<GiftInfo> offered = new HashSet<GiftInfo>();
							for (HTTPObject object : objects) {
								offered.add((GiftInfo) object);
							}
							OncamApplication.getInstance().getSession().getGiftCache().updateGiftCache(offered);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									reload();
								}
							});
						}
					});
		} catch (RemoteException e) {
			Log.ERROR(TAG, "fetching the gifts failed", e);
		}
	}

	/** An answer whose unused callbacks do nothing. */
	private static class Response extends IOncamHTTPResponse.Stub {
		@Override
		public void onResult(boolean success, HTTPObject object, Bundle data) {
		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] objects, Bundle data) {
		}

		@Override
		public void onError(ParcelableException exception) {
		}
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
		fetch();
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
