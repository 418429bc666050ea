package com.ixlavio.global.ui.controls;

import android.content.Context;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;

/**
 * Opens and closes the native call connection of a call screen (the live chat or the drop-in
 * screen) and keeps the call's connection state: connecting, connected, host available, paused,
 * and the users that may still be invited.
 */
public class ChatController {

	private static final String TAG = ChatController.class.getSimpleName();
	private final Context context;
	private final ClientConnection connection;
	private String callId;
	private int hostUserId = -1;
	private String hostUserName;
	private boolean host;
	private boolean connecting = false;
	private boolean connected = false;
	private boolean active = true;
	private boolean paused = false;
	private boolean hostAvailable = true;
	private final ArrayList<UserInfo> invitableUsers = new ArrayList<UserInfo>();

	public ChatController(OncamLiveChat liveChat) {
		this(liveChat, liveChat.clientConnection);
	}

	public ChatController(OncamDropinTransparentActivity activity) {
		this(activity, activity.clientConnection);
	}

	private ChatController(Context context, ClientConnection connection) {
		this.context = context;
		this.connection = connection;
	}

	/**
	 * Creates the connection for the call: a host opens a public, group (userIds) or one-to-one
	 * (peerId) call; a guest joins the host's one-to-one call (peerId set) or the group. An empty
	 * call id means there is no call to join yet.
	 */
	public void init(String callId, int hostUserId, String hostUserName, boolean isHost, boolean isPublic,
			int peerId, int[] userIds, boolean accepted) {
		this.callId = callId;
		this.hostUserId = hostUserId;
		this.hostUserName = hostUserName;
		this.host = isHost;
		Log.DEBUG(TAG, "init call " + callId + " host " + hostUserId + " isHost " + isHost + " public " + isPublic + " peer " + peerId);
		if (connection == null || callId == null || callId.length() == 0) {
			return;
		}
		String me = String.valueOf(OncamApplication.getInstance().getSession().getUserId());
		if (isHost) {
			if (isPublic) {
				connection.createPublic(context, callId);
			} else if (userIds != null && userIds.length > 1) {
				connection.createPrivateGroup(context, callId, userIds);
			} else if (peerId >= 0) {
				connection.createHostConnectionForOne2One(context, callId, peerId, hostUserName, false);
			} else if (userIds != null && userIds.length == 1) {
				connection.createHostConnectionForOne2One(context, callId, userIds[0], hostUserName, false);
			} else {
				connection.createPrivateGroup(context, callId, userIds);
			}
		} else if (peerId >= 0 || !isPublic && userIds == null) {
			connection.createGuestConnectionForOne2One(context, callId, me, hostUserId);
		} else {
			connection.createGuestConnectionForGroup(context, callId, hostAvailable, me, hostUserId, !accepted, false);
		}
		connecting = true;
	}

	public void connect(String callId, int hostUserId, String hostUserName, boolean isHost, boolean isPublic,
			int peerId, int[] userIds, boolean accepted) {
		init(callId, hostUserId, hostUserName, isHost, isPublic, peerId, userIds, accepted);
	}

	public String getCallId() {
		return callId;
	}

	public boolean isHost() {
		return host;
	}

	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
		if (connected) {
			connecting = false;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setHostAvailable(boolean available) {
		hostAvailable = available;
	}

	public synchronized void setInvitableUsers(ArrayList<UserInfo> users) {
		invitableUsers.clear();
		invitableUsers.addAll(users);
	}

	/** Tears the connection down and tells the other side the call ended. */
	public void disconnect() {
		connecting = false;
		connected = false;
		if (connection != null) {
			connection.destroy(true);
		}
	}

	/** Forgets the call's state; the connection itself is destroyed by its owner. */
	public void release() {
		active = false;
		connecting = false;
		connected = false;
		invitableUsers.clear();
	}
}
