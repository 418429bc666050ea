/*
 * Hosts a one-to-one text conversation. onCreate reads the contact from the intent, creates or
 * reuses the conversation fragment and points it at that contact. It then registers for chat
 * states, installs the observer that redraws on conversation changes, empties the shared
 * conversation list and asks for the newest history page. The observer is held only while the
 * screen is resumed: onPause removes it and onResume puts it back and redraws, so changes made
 * while paused still appear. History requests go out on the shared "_xmpp" network thread.
 */
package com.ixlavio.global.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.fragments.chat.OncamConversationFragment;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.IQ;

/**
 * One-to-one text conversation, shown by OncamConversationFragment. The contact is the "userid"
 * extra (a JID) with "firstname"/"lastname"/"username" for its name. New messages and the stored
 * history (asked for page by page from the contact's storage address) arrive in the connection's
 * conversation list, which redraws this screen as it changes; chat states arrive by ChatStateAlarm.
 */
public class OncamConversationActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamConversationActivity.class.getSimpleName();

	public String recipientJid;
	public String contactName;
	private OncamConversationFragment conversationFragment;
	/**
	 * Kept in a field so that onResume can install the same observer again after onPause has
	 * removed it.
	 */
	private Runnable conversationObserver;

	/**
	 * Every broadcast this receiver gets goes to the fragment, because its filter has only the
	 * ChatStateAlarm action.
	 */
	private final BroadcastReceiver conversationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			conversationFragment.onChatStateReceived(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readContact(getIntent());
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.v4x_fragment_container);
		setContentView(container);
		conversationFragment = (OncamConversationFragment) getSupportFragmentManager().findFragmentById(R.id.v4x_fragment_container);
		if (conversationFragment == null) {
			conversationFragment = new OncamConversationFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.v4x_fragment_container, conversationFragment).commit();
		}
		// Runs after readContact, so the fragment gets the normalised JID.
		conversationFragment.setRecipient(recipientJid);

		registerReceiver(conversationReceiver, new IntentFilter("ChatStateAlarm"));
		conversationObserver = new Runnable() {
			@Override
			public void run() {
				conversationFragment.refreshMessages();
			}
		};
		OncamXmppConnection.getInstance().setConversationObserver(conversationObserver);

		// Clearing the shared list first means messages from a conversation opened earlier do not
		// show here before the newest page arrives.
		OncamXmppConnection.getInstance().getConversationList().clear();
		loadMessageHistory(null);
	}

	private void readContact(Intent intent) {
		recipientJid = intent.getStringExtra("userid");
		// A bare user id such as "42" gets the default chat domain appended, so later code can
		// always split it on "@".
		if (recipientJid != null && !recipientJid.contains("@")) recipientJid = recipientJid + "@chatweb.example";
		String first = intent.getStringExtra("firstname");
		String last = intent.getStringExtra("lastname");
		contactName = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
		// When neither name part is given, the username extra is used instead, and it can be null.
		if (contactName.length() == 0) contactName = intent.getStringExtra("username");
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The fragment's views exist once the activity has started.
		conversationFragment.attachTouchListener(findViewById(R.id.v4x_fragment_container));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(contactName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		OncamXmppConnection.getInstance().setConversationObserver(conversationObserver);
		conversationFragment.refreshMessages();
	}

	@Override
	protected void onPause() {
		// Removing the observer stops the connection from redrawing a screen that is no longer in
		// front.
		OncamXmppConnection.getInstance().setConversationObserver(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(conversationReceiver);
		super.onDestroy();
	}

	/**
	 * Asks the contact's message storage for the page of messages older than timestamp (ms), or
	 * for the newest page when null.
	 */
	public void loadMessageHistory(String timestamp) {
		// The "with" field names the contact; the "timestamp" field is added only when paging back
		// from an older message.
		final String fields = "<field var='with'><value>" + recipientJid + "</value></field>"
				+ (timestamp == null ? "" : "<field var='timestamp'><value>" + timestamp + "</value></field>");
		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='11storage' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'>" + fields + "</x></command>";
			}
		};
		// The storage address uses only the local part of the JID, so "42@domain" gives "42" at
		// the storage host.
		iq.setTo(recipientJid.split("@")[0] + "@storage.chatweb.example");
		iq.setType(IQ.Type.GET);
		Log.DEBUG(TAG, "loadMessageHistory(" + timestamp + ")");
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception {
				// When there is no connection at that moment, the request is not sent and nothing
				// else happens.
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}
				return null;
			}
		});
	}
}
