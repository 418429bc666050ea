/*
 * Shows which contacts may reach the user with public calls and lets the user change it. onCreate
 * registers for the publicNotificationData broadcast and sends the roster query. The receiver
 * rebuilds two parallel lists, items and the display names at the same index, and sets each row's
 * check from pubCall. A tap writes the new state into the item and sends a permission command to
 * that contact. Every packet goes out on the "_xmpp" thread through send.
 */
package com.ixlavio.global.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PublicNotificationPacket;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts whose public calls the user is told about: the server's public-call roster
 * (jabber:iq:publicperm:roster, answered as the publicNotificationData broadcast), one check box
 * per contact. Ticking or unticking sends the contact the p_pub_call permission.
 */
public class OncamPublicCallNotificationsActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamPublicCallNotificationsActivity.class.getSimpleName();

	/**
	 * Kept index-aligned with names: row i of the list is items.get(i).
	 */
	private final List<PublicNotificationPacket.Item> items = new ArrayList<PublicNotificationPacket.Item>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ListView list;

	private final BroadcastReceiver rosterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			items.clear();
			names.clear();
			items.addAll(XmppManager.getInstance().getPublicNotificationItems());
			for (PublicNotificationPacket.Item item : items) {
				String name = ((item.firstname == null ? "" : item.firstname) + " " + (item.lastname == null ? "" : item.lastname)).trim();
				// The display name is the first and last name trimmed, or the username when both
				// are missing.
				names.add(name.length() > 0 ? name : item.username);
			}
			adapter.notifyDataSetChanged();
			// Check states are set after notifyDataSetChanged, one per row, from pubCall "1". Any
			// other value, null included, leaves the row unchecked.
			for (int i = 0; i < items.size(); i++) list.setItemChecked(i, "1".equals(items.get(i).pubCall));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		// In multiple-choice mode the ListView toggles a row's check before onItemClick runs, so
		// isItemChecked there already gives the new state.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PublicNotificationPacket.Item item = items.get(position);
				boolean allow = list.isItemChecked(position);
				// The local item is updated at once. If the send later fails, the tick and pubCall
				// keep the new value.
				item.pubCall = allow ? "1" : "0";
				// parseName takes the part of the JID before '@'; for example "name@host/res"
				// gives "name". That becomes the local part of the permission address.
				sendPermission(StringUtils.parseName(item.jid), allow);
			}
		});
		setContentView(list);
		registerReceiver(rosterReceiver, new IntentFilter("publicNotificationData"));
		// The roster query goes out after the receiver is registered, so its answer is caught.
		send(new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='jabber:iq:publicperm:roster'/>";
			}
		});
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.allow_public_calls_from);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(rosterReceiver);
		super.onDestroy();
	}

	private void sendPermission(String userId, final boolean allow) {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'><field var='perm'><value>p_pub_call</value></field>"
						+ "<field var='value'><value>" + (allow ? "1" : "0") + "</value></field></x></command>";
			}
		};
		iq.setTo(userId + "@perm.chatweb.example");
		iq.setType(IQ.Type.SET);
		send(iq);
	}

	private void send(final Packet packet) {
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
				} else {
					// With no connection the packet is dropped after logging, and nothing retries
					// it.
					Log.ERROR(TAG, "no xmpp connection");
				}
				return null;
			}
		});
	}
}
