package com.ixlavio.global.ui.v4.fragments;

import android.app.DialogFragment;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The text chat of a live call: it joins the call's chat room, keeps the room's messages for the
 * bottom bar and the message list, sends what is typed in the input view and the gifts picked,
 * and connects the call's pub/sub node whose payloads go to the given callback.
 */
public class ChatBarFragment extends DialogFragment {

	private static final String TAG = ChatBarFragment.class.getSimpleName();
	public static final String ROOM_DOMAIN = "@conference.chat.example";

	private final List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
	private final List<Integer> userIds = new ArrayList<Integer>();
	private final AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");
	private OncamLiveChat listener;
	private ListView messageList;
	private BaseAdapter adapter;
	private EditText inputView;
	private volatile MultiUserChat room;
	private Object pendingJoin;
	private String roomId;
	private String hostName;
	private boolean initialized = false;
	private boolean ready = false;

	public static ChatBarFragment newInstance() {
		return new ChatBarFragment();
	}

	public void setListener(OncamLiveChat liveChat) {
		listener = liveChat;
		messageList = new ListView(liveChat);
		messageList.setAdapter(getAdapter());
	}

	/** The list the call's chat lines are shown in (created with the listener). */
	public ListView getMessageList() {
		return messageList;
	}

	public ListAdapter getAdapter() {
		if (adapter == null) {
			adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return messages.size();
				}

				@Override
				public Object getItem(int position) {
					return messages.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView line = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
					ConversationMessage message = messages.get(position);
					line.setTextColor(getUserColor(message.getUserName()));
					line.setText(message.getUserFullName() + ": " + message.getMessage());
					return line;
				}
			};
		}
		return adapter;
	}

	public void initialize() {
		initialized = true;
		refresh();
	}

	public boolean isInitialized() {
		return initialized;
	}

	/** Ready once the room's member ids are known. */
	public boolean isReady() {
		return ready;
	}

	public void setUserIds(ArrayList<Integer> ids) {
		userIds.clear();
		if (ids != null) {
			userIds.addAll(ids);
		}
		ready = !userIds.isEmpty();
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getRoomId() {
		return roomId;
	}

	public int getMessageCount() {
		return messages.size();
	}

	public String getLastSenderName() {
		return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getUserFullName();
	}

	/** The text of the newest line; a gift shows as the gift's name. */
	public String getLastMessage(OncamLiveChat liveChat) {
		if (messages.isEmpty()) {
			return "";
		}
		ConversationMessage last = messages.get(messages.size() - 1);
		return "gift".equals(last.getSubtype()) ? "\uD83C\uDF81 " + last.getMessage() : last.getMessage();
	}

	/** A stable colour per user name, so each sender keeps one colour in the list. */
	public int getUserColor(String userName) {
		if (userName == null) {
			return Color.WHITE;
		}
		float[] hsv = { Math.abs(userName.hashCode()) % 360, 0.5f, 1f };
		return Color.HSVToColor(hsv);
	}

	/** Sends the typed text to the room when the keyboard's send key is pressed. */
	public void setInputView(EditText input) {
		inputView = input;
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
					String text = v.getText().toString().trim();
					if (text.length() > 0) {
						sendMessage(text, null);
						v.setText("");
					}
					return true;
				}
				return false;
			}
		});
	}

	public ConversationMessage createMessage(String sender, String body, String time, ChatMessageList users, String msgId) {
		ConversationMessage message = new ConversationMessage();
		int senderId = -1;
		try {
			senderId = Integer.parseInt(sender.split("@")[0]);
		} catch (Exception e) {
			Log.WARNING(TAG, "sender is not a user id: " + sender);
		}
		message.setFromUserId(senderId);
		message.setMessage(body);
		message.setTimestamp(time);
		message.setMsgId(msgId);
		message.setDate(new Date());
		UserInfo user = users != null && senderId >= 0 ? users.getUserInfo(senderId) : null;
		message.setUserName(user != null ? user.getUserName() : sender);
		message.setUserFullName(user != null && user.getRealname() != null ? user.getRealname() : message.getUserName());
		return message;
	}

	/** Adds a line unless a line with the same message id is already there. */
	public void addMessage(String sender, String body, String time, boolean own, ChatMessageList users, String msgId, String subtype) {
		if (msgId != null && msgId.length() > 0) {
			for (ConversationMessage message : messages) {
				if (msgId.equals(message.getMsgId())) {
					return;
				}
			}
		}
		ConversationMessage message = createMessage(sender, body, time, users, msgId);
		message.setSubtype(subtype);
		messages.add(message);
		refresh();
	}

	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void sendGift(GiftInfo gift) {
		sendMessage(gift.name, gift);
	}

	private void sendMessage(final String text, final GiftInfo gift) {
		final MultiUserChat chat = room;
		if (chat == null) {
			Log.WARNING(TAG, "not in a chat room");
			return;
		}
		xmppThread.post(new Runnable() {
			@Override
			public void run() {
				try {
					Message message = chat.createMessage();
					message.setBody(text);
					if (gift != null) {
						message.setProperty("subtype", "gift");
						message.setProperty("gift_id", gift.item_id);
						message.setProperty("gift_points", gift.giftPoints);
					}
					chat.sendMessage(message);
				} catch (Exception e) {
					Log.ERROR(TAG, "sending to " + roomId + " failed", e);
				}
			}
		});
	}

	/**
	 * Joins the chat room of call callId under the user's id (the current room, where likes and
	 * gifts go), and connects the call's pub/sub node so its payloads reach callback. callType and
	 * audioReady travel with the join for the log.
	 */
	public void joinCall(final String callId, int hostUserId, String callType, boolean audioReady, PubSubHelper pubSub,
			PubSubHelper.PayloadCallback callback) {
		Log.DEBUG(TAG, "joinCall " + callId + " host " + hostUserId + " type " + callType + " audioReady " + audioReady);
		roomId = callId;
		OncamXmppConnection.getInstance().setCurrentRoomId(callId);
		final Object token = new Object();
		final MultiUserChat previous;
		synchronized (this) {
			pendingJoin = token;
			previous = room;
			room = null;
		}
		xmppThread.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (previous != null && previous.isJoined()) {
						previous.leave();
					}
					MultiUserChat chat = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), callId + ROOM_DOMAIN);
					chat.join(String.valueOf(OncamApplication.getInstance().getSession().getUserId()));
					synchronized (ChatBarFragment.this) {
						if (pendingJoin == token) {
							room = chat;
							return;
						}
					}
					chat.leave();
				} catch (Exception e) {
					Log.ERROR(TAG, "joining room " + callId + " failed", e);
				}
			}
		});
		if (pubSub != null) {
			pubSub.connectNodeWithRetry(callId, callback);
		}
	}

	/** Rejoins the room, which makes the server send the room's state again, and the node. */
	public void requestCallInfo(String callId, int hostUserId, String callType, PubSubHelper pubSub,
			PubSubHelper.PayloadCallback callback) {
		joinCall(callId, hostUserId, callType, false, pubSub, callback);
	}

	/** Connects the call's node again; the room itself is kept. */
	public void requestCallUpdate(String callId, int hostUserId, String callType, PubSubHelper pubSub,
			PubSubHelper.PayloadCallback callback) {
		roomId = callId;
		if (pubSub != null) {
			pubSub.connectNodeWithRetry(callId, callback);
		}
	}

	/** Leaves the room and forgets the messages. */
	public void release() {
		final MultiUserChat chat;
		synchronized (this) {
			chat = room;
			room = null;
			pendingJoin = null;
		}
		if (chat != null) {
			xmppThread.post(new Runnable() {
				@Override
				public void run() {
					try {
						chat.leave();
					} catch (Exception e) {
						Log.WARNING(TAG, "leave failed: " + e);
					}
				}
			});
		}
		messages.clear();
		refresh();
		initialized = false;
	}
}
