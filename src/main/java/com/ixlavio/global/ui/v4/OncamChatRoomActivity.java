package com.ixlavio.global.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.model.RoomMemberInfo;
import com.ixlavio.global.ui.v4.fragments.chat.OncamChatRoomFragment;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;

/**
 * Text chat of a private group, shown by OncamChatRoomFragment. The room is the "roomId" extra
 * ("roomName" is its title). Room messages, chat states, the room's stored history (asked for
 * page by page from roomId@storage.chatweb.example) and its member list arrive as XMPP
 * broadcasts and are handed to the fragment.
 */
public class OncamChatRoomActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamChatRoomActivity.class.getSimpleName();

	public String roomId;
	private OncamChatRoomFragment chatFragment;

	private final BroadcastReceiver roomReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("chatRoomFilter".equals(action)) {
				if (!roomId.equals(intent.getStringExtra("roomId"))) return;
				chatFragment.updateMessage(intent.getStringExtra("groupchatsentId"),
						intent.getStringExtra("newGroupMessage"),
						intent.getStringExtra("newGroupMessage_Timestamp"),
						intent.getStringExtra("newGroupMessage_url"),
						intent.getStringExtra("newGroupMessage_duration"),
						intent.getBooleanExtra("newGroupMessage_downloaded", false),
						intent.getBooleanExtra("newGroupMessage_own", false),
						intent.getStringExtra("newGroupMessage_msgId"));
			} else if ("GroupChatStateAlarm".equals(action)) {
				chatFragment.handleChatState(intent);
			} else if ("FetchedRoomHistory".equals(action)) {
				chatFragment.loadRoomHistory();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		roomId = getIntent().getStringExtra("roomId");
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.v4x_fragment_container);
		setContentView(container);
		chatFragment = (OncamChatRoomFragment) getSupportFragmentManager().findFragmentById(R.id.v4x_fragment_container);
		if (chatFragment == null) {
			chatFragment = new OncamChatRoomFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.v4x_fragment_container, chatFragment).commit();
		}

		OncamXmppConnection.getInstance().setCurrentRoomId(roomId);
		OncamXmppConnection.getInstance().getCurrentRoomHistory().clear();
		IntentFilter filter = new IntentFilter("chatRoomFilter");
		filter.addAction("GroupChatStateAlarm");
		filter.addAction("FetchedRoomHistory");
		registerReceiver(roomReceiver, filter);

		OncamXmppConnection.getInstance().sendXmppMessageForFetchingRoomMemberList(roomId);
		requestHistory(null);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The fragment's views exist once the activity has started.
		chatFragment.attachTouchListener(findViewById(R.id.v4x_fragment_container));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String title = getIntent().getStringExtra("roomName");
		if (title != null) getSupportActionBar().setTitle(title);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(roomReceiver);
		super.onDestroy();
	}

	/** First name of a room member, or the id when the member is unknown. */
	public String getMemberFullName(int userId) {
		ArrayList<RoomMemberInfo> members = OncamXmppConnection.getInstance().getRoomMemberInfos();
		for (RoomMemberInfo info : members) {
			if (info.jid != null && info.jid.split("@")[0].equals(String.valueOf(userId))) {
				String name = ((info.firstname == null ? "" : info.firstname) + " " + (info.lastname == null ? "" : info.lastname)).trim();
				return name.length() > 0 ? name : info.username;
			}
		}
		return String.valueOf(userId);
	}

	/**
	 * Asks the room storage for the page of messages older than startFrom (a time in ms), or for
	 * the newest page when null. The answer fills the connection's room history and arrives as
	 * FetchedRoomHistory.
	 */
	public void requestHistory(String startFrom) {
		final String fields = "<field var='roomid'><value>" + roomId + "</value></field>"
				+ (startFrom == null ? "" : "<field var='timestamp'><value>" + startFrom + "</value></field>");
		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='grpstorage' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'>" + fields + "</x></command>";
			}
		};
		iq.setTo(roomId + "@storage.chatweb.example");
		iq.setType(IQ.Type.GET);
		Log.DEBUG(TAG, "requestHistory(" + startFrom + ")");
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}
				return null;
			}
		});
	}
}
