/*
 * Fetches a ranked list over XMPP and shows it in a ListView, leaving the request packet, the item
 * source and the row adapter to subclasses. sendRequest posts only the packet send to the network
 * thread. loadData is a separate call that reads the items and attaches a new adapter over the
 * shared items field.
 */
package com.ixlavio.global.ui.v4.fragments.toplists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.fragments.BaseFragment;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

import java.util.List;

import org.jivesoftware.smack.packet.Packet;

public abstract class TopListFragment<T> extends BaseFragment {

	private static final String TAG = TopListFragment.class.getSimpleName();
	
	protected ListView listView;
	protected List<T> items;
	protected DisplayImageOptions imageOptions;
	protected AsyncNetworkThread networkThread;

	public boolean loaded;
	
	{
		// Set in an initializer, so sendRequest works even before onCreateView has run.
		networkThread = AsyncNetworkThread.getInstance("_xmpp");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar)
			.showImageForEmptyUri(R.drawable.avatar)
			.showImageOnFail(R.drawable.avatar)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		View view = inflater.inflate(R.layout.v4_base_listview, container, false);
		// listView is set only here, so calling loadData before onCreateView throws
		// NullPointerException.
		listView = (ListView) view.findViewById(R.id.list);
		return view;
	}
	
	public void sendRequest() {
		Log.TRACE(TAG, "");
		final Packet packet = buildRequest();
		networkThread.post(new AsyncNetworkThread.NetworkTask() {
			
			@Override
			public Object call() throws Exception {
				return send();
			}
			
			@Override
			public void onException(Exception exception) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				exception.printStackTrace();
			}
			
			public Void send() throws Exception {
				// With no connection the packet is dropped without any error; onException sees
				// only failures thrown by sendPacket.
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
				}
				return null;
			}
		});
	}
	
	public void loadData() {
		Log.TRACE(TAG, "");
		// Set before fetching, so it stays true even if fetchItems or setAdapter throws.
		loaded = true;
		items = fetchItems();
		listView.setAdapter(createAdapter());
	}
	
	protected abstract Packet buildRequest();
	protected abstract List<T> fetchItems();
	protected abstract TopListAdapter createAdapter();

	protected abstract class TopListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// fetchItems must not return null, or every adapter call throws.
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are positions, so they are not stable across reloads.
			return position;
		}
	}
}
