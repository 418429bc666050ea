/*
 * Lists one user's feed posts. onCreate registers a receiver for the FetchedProfilePostList
 * broadcast, then sends a feeds command IQ for that user on the "_xmpp" network thread. When the
 * broadcast arrives, the receiver empties the connection's shared profile post list under its
 * lock. It keeps this user's entries and appends each one as an optional date line plus the body.
 * onDestroy unregisters the receiver.
 */
package com.ixlavio.global.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.AdHocCommandData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Posts of the user given by "userid" ("firstname"/"lastname" for the title), asked for from the
 * feeds storage (node 'feeds', post_type 'user'); the answer arrives in the connection's profile
 * post list, announced by FetchedProfilePostList.
 */
public class OncamProfilePostListActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamProfilePostListActivity.class.getSimpleName();

	/**
	 * Backs the adapter. Each broadcast appends to it and nothing clears it, so posts from
	 * repeated answers add up.
	 */
	private final List<String> posts = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private int userId;

	private final BroadcastReceiver postReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The list is shared with the connection and cleared after reading, so each post is
			// taken once. Entries with no user id are kept; those of other users are skipped and
			// dropped with the rest.
			List<AdHocCommandData.ItemForFeedPost> items = OncamXmppConnection.getInstance().getProfilePostList();
			synchronized (items) {
				for (AdHocCommandData.ItemForFeedPost p : items) {
					if (p._userid != null && !p._userid.equals(String.valueOf(userId))) continue;
					String when = "";
					try {
						// _ts is read as epoch milliseconds and formatted in the device locale. A
						// null or non-numeric value makes parseLong throw, and the row then has no
						// date line.
						when = DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(p._ts))) + "\n";
					} catch (Exception ignored) {
					}
					posts.add(when + (p._body == null ? "" : p._body));
				}
				items.clear();
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a "userid" extra, the session's current user is shown.
		userId = getIntent().getIntExtra("userid", OncamApplication.getInstance().getSession().getCurrentUserId());
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, posts);
		list.setAdapter(adapter);
		setContentView(list);
		// Registered before the request is sent, so an early answer is not missed.
		registerReceiver(postReceiver, new IntentFilter("FetchedProfilePostList"));
		requestPosts();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String first = getIntent().getStringExtra("firstname");
		String last = getIntent().getStringExtra("lastname");
		// Missing names count as empty and the join is trimmed, so a last name alone gives just
		// that name. With neither name, the title falls back to the generic posts string.
		String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
		getSupportActionBar().setTitle(name.length() > 0 ? name : getString(R.string.v4x_posts));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(postReceiver);
		super.onDestroy();
	}

	private void requestPosts() {
		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='feeds' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'><field var='post_type'><value>user</value></field>"
						+ "<field var='userid'><value>" + userId + "</value></field></x></command>";
			}
		};
		iq.setTo("feeds@storage.messaging.example");
		iq.setType(IQ.Type.GET);
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				} else {
					// Without a connection the request is only logged and never retried, so the
					// list stays empty.
					Log.ERROR(TAG, "no xmpp connection");
				}
				return null;
			}
		});
	}
}
