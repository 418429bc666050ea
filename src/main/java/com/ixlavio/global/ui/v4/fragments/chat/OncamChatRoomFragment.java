/*
 * Shows one group chat room over an XMPP multi-user chat: it renders the conversation, sends text
 * and voice messages, shows who is typing, and lets the user delete or copy selected messages.
 * Every view of the conversation reads the in-memory list `messages`, which the inner adapter
 * draws row by row. Sent messages, live messages, storage acknowledgements and room history are
 * all merged into that list, with duplicates caught by message id, and for history also by
 * timestamp. Each send is posted to `networkThread` and needs `groupChat`, which `joinChatRoom`
 * creates on every resume. Deletes go out as an ad-hoc command IQ built from the user's own
 * selected messages.
 */
package com.ixlavio.global.ui.v4.fragments.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.RoomMemberInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v4.OncamChatRoomActivity;
import com.ixlavio.global.ui.v4.components.RoundedBitmapDrawable;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.ChatAudioController;
import com.ixlavio.global.util.XmppCallSender;
import com.ixlavio.global.util.TimeUtils;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.json.JSONObject;

public class OncamChatRoomFragment extends AudioChatBaseFragment {
	private static final String LOG_TAG = OncamChatRoomFragment.class.getSimpleName();
	private OncamChatRoomActivity chatActivity;
	private DisplayImageOptions avatarOptions;
	/**
	 * Room handle that `joinChatRoom` assigns on the network thread; each send task checks it for
	 * null because it stays unset until a join has run.
	 */
	private MultiUserChat groupChat;

	/**
	 * Set to true by `sendTextMessage` once a non-empty text goes out; nothing in this class sets
	 * it back to false.
	 */
	public boolean messageSent = false;
	/**
	 * Maps each composing sender (the intent's "from" extra) to the value shown for them (the
	 * "from_id" extra). Because the map is synchronized, each single put, remove or clear call is
	 * atomic.
	 */
	private Map<String, Object> typingUsers = Collections.synchronizedMap(new HashMap<String, Object>());
	/**
	 * Backing list for `MessageAdapter`. Sent and live messages are appended at the end, and
	 * `loadRoomHistory` re-sorts the whole list with `ListSorter` after merging history.
	 */
	private ArrayList<ConversationMessage> messages = new ArrayList<ConversationMessage>();

	/**
	 * Paging is delegated to the host activity, starting at `startFrom`; the cast means this
	 * fragment must be hosted by `OncamChatRoomActivity`.
	 */
	@Override
	protected void loadOlderMessages(String startFrom) {
		((OncamChatRoomActivity) getActivity()).requestHistory(startFrom);
	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes show in the adapter after
	 * the next `notifyDataSetChanged`.
	 */
	@Override
	public ArrayList<ConversationMessage> getMessages() {
		return messages;
	}

	@Override
	protected ChatAdapter createAdapter() {
		return new MessageAdapter();
	}

	/**
	 * Stamps outgoing messages built by the base class with the signed-in user's abbreviated name,
	 * taken from the session's user info.
	 */
	@Override
	protected void initOutgoingMessage(ConversationMessage message) {
		message.setUserFullName(UiUtils.abbreviateFullName(OncamApplication.getInstance().getSession().getUserInfo().getFirstName(), OncamApplication.getInstance().getSession().getUserInfo().getLastName()));
	}

	/**
	 * The room id serves as the multi-user chat room name and as the prefix of the storage address
	 * in `sendDeleteRequest`. It relies on `chatActivity`, which is set in `onCreate`.
	 */
	@Override
	protected String getRecipientId() {
		return chatActivity.roomId;
	}

	/**
	 * Sends an audio message whose body is the JSON text, marked with the "audio" subtype. The
	 * local message's id is reused as the packet id, so a later storage acknowledgement can match
	 * it in `updateMessage` through `chatMsgId`.
	 */
	@Override
	protected void sendAudioMessageJson(final ConversationMessage message, final JSONObject json) {
		networkThread.post(new AsyncNetworkThread.NetworkTask() {

			@Override
			public Object call() throws Exception {
				return sendPacket();
			}

			public Void sendPacket() throws Exception {
				// Sending needs both the room and a live connection; if either is missing, only an
				// error is logged and the message is not sent.
				if (groupChat != null && OncamXmppConnection.getInstance().getConnection() != null) {
					Message xmpp = groupChat.createMessage();
					xmpp.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
					// An empty id is not copied, so the packet keeps the id that `createMessage`
					// gave it.
					if (!"".equals(message.getMsgId())) {
						xmpp.setPacketID(message.getMsgId());
					}
					xmpp.setBody(json.toString());
					OncamPacketUtils.setSubtype(xmpp, "audio");
					Log.INFO(LOG_TAG, xmpp.toXML());
					if (groupChat != null) {
						android.util.Log.i("Chat " + xmpp.getTo(), xmpp.toXML());
						groupChat.sendMessage(xmpp);
					}
				} else {
					Log.ERROR(LOG_TAG, "no connection to group text chat room");
				}
				return null;
			}

			// Failures are only logged; nothing here retries the send or marks the message as
			// failed.
			@Override
			public void onException(Exception ex) {
				Log.ERROR(LOG_TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Forgets every typing user and hides the typing line. `statusText` is null until
	 * `onCreateView` has run, hence the check.
	 */
	public void animateBucket() {
		typingUsers.clear();

		if (statusText != null) {
			statusText.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the "is typing" line from a chat-state broadcast. A sender is recorded only when the
	 * state is composing, the intent's "groupid" is contained in this room's id, and "from_id" is
	 * present. Any other state, such as paused, removes that sender. The recorded values are then
	 * joined into a sentence for `statusText`.
	 */
	public void handleChatState(Intent intent) {
		String to = intent.getStringExtra("from_id");
		String groupId = intent.getStringExtra("groupid");

		if (intent != null && intent.hasExtra("from") && intent.hasExtra("ChatState")) {
			String from = intent.getStringExtra("from");
			ChatState chatState = ChatState.valueOf(intent.getStringExtra("ChatState"));

			// `contains` is a substring test on the room id, not an equality check.
			if (groupId != null && getRecipientId().contains(groupId) && (chatState == ChatState.composing) && to != null) {
				typingUsers.put(from, to);
			} else {
				typingUsers.remove(from);
			}

			if (typingUsers.isEmpty()) {
				statusText.setVisibility(View.GONE);
			} else {
				try {
					// The values ("from_id"), not the keys, are what get displayed.
					Object[] keys = typingUsers.values().toArray();
					ArrayList<Object> chatUsersList;

					// At most ten names are listed. The singular or plural wording below is chosen
					// from the full count, not from the shortened list.
					if (keys.length > 10) {
						Object[] temp = Arrays.copyOf(keys, 10);
						chatUsersList = new ArrayList<Object>(Arrays.asList(temp));
					} else {
						chatUsersList = new ArrayList<Object>(Arrays.asList(keys));
					}

					String lstValues = chatUsersList.toString();
					// Strips the brackets from `ArrayList.toString`: for example "[Ann, Bo]"
					// becomes "Ann, Bo".
					lstValues = lstValues.substring(1, lstValues.length() - 1);

					if (keys.length == 1) {
						statusText.setText(getString(com.ixlavio.global.R.string.chat_is_typing, lstValues));
					} else {
						// With two or more names, the joined text, the comma and a space plus the
						// localized "and" are passed to `UiUtils.replaceLast` before being
						// inserted into the plural string.
						lstValues = UiUtils.replaceLast(lstValues, ",", " " + getString(com.ixlavio.global.R.string.and));
						statusText.setText(getString(com.ixlavio.global.R.string.chat_are_typing, lstValues));
					}

					statusText.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			statusText.setVisibility(View.GONE);
		}
	}

	/**
	 * Same sending path as `sendAudioMessageJson` and also marked "audio", but the packet keeps
	 * the id generated by `createMessage`, so no local message id is attached.
	 */
	@Override
	protected void sendToXmpp(final JSONObject json) {
		networkThread.post(new AsyncNetworkThread.NetworkTask() {

			@Override
			public Object call() throws Exception {
				return sendPacket();
			}

			public Void sendPacket() throws Exception {
				if (groupChat != null && OncamXmppConnection.getInstance().getConnection() != null) {
					Message xmpp = groupChat.createMessage();
					xmpp.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
					xmpp.setBody(json.toString());
					OncamPacketUtils.setSubtype(xmpp, "audio");

					Log.INFO(LOG_TAG, xmpp.toXML());
					if (groupChat != null) {
						android.util.Log.i("Chat " + xmpp.getTo(), xmpp.toXML());
						groupChat.sendMessage(xmpp);
					}
				} else {
					Log.ERROR(LOG_TAG, "no connection to group text chat room");
				}
				return null;
			}

			@Override
			public void onException(Exception ex) {
				Log.ERROR(LOG_TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Caches the host activity for later lookups of room id and member names. It also builds the
	 * avatar options used by every row: the placeholder avatar is shown while loading, for an
	 * empty URI and on failure, and results are cached in memory and on disk. Finally it enables
	 * the shared `ChatAudioController`.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		chatActivity = (OncamChatRoomActivity) getActivity();

		int px = (int) getResources().getDimension(com.ixlavio.global.R.dimen.dimen_8dp);
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(com.ixlavio.global.R.drawable.avatar).showImageForEmptyUri(com.ixlavio.global.R.drawable.avatar).showImageOnFail(com.ixlavio.global.R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).build();
		ChatAudioController.getInstance().setEnabled(true);

	}

	/**
	 * Hands the root view, input and attach button to the base class's emoji popup setup. It must
	 * run after `onCreateView`, which assigns those fields.
	 */
	public void attachTouchListener(View view) {
		setupEmojiPopup(view, messageInput, attachButton);
	}

	/**
	 * Pauses the shared `ChatAudioController` whenever the fragment leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		ChatAudioController.getInstance().pause();
	}

	/**
	 * Inflates the room layout and fills the base-class view fields used by recording, playback
	 * and selection. It then wires the listeners for deleting, emoji, sending, hold-to-record and
	 * send/mic switching.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.ixlavio.global.R.layout.v4_oncam_chatroom_fragment, null);

		messageInput = (EmojiconEditText) view.findViewById(com.ixlavio.global.R.id.v4_oncam_conversation_input_text);
		messageInput.setTag(R.string.type_message);

		sendButton = (ImageView) view.findViewById(com.ixlavio.global.R.id.v4_oncam_conversation_input_send);
		sendButton.setTag(R.drawable.ic_action_send);

		attachButton = (ImageView) view.findViewById(com.ixlavio.global.R.id.v4_oncam_conversation_input_smiley);

		micButton = (ImageView) view.findViewById(com.ixlavio.global.R.id.v4_oncam_conversation_input_recording);
		micButton.setTag(R.drawable.ic_voice);

		recordArea = view.findViewById(com.ixlavio.global.R.id.v4_oncam_conversation_input_record_rel);
		recordLayout = (RelativeLayout) view.findViewById(com.ixlavio.global.R.id.relative_audio_recording);
		recordTimer = (Chronometer) view.findViewById(com.ixlavio.global.R.id.chronometer_txt);
		timerText = (TextView) view.findViewById(com.ixlavio.global.R.id.recording_cancel);

		overlay = view.findViewById(com.ixlavio.global.R.id.view_bucket_part);
		micOverlay = (ImageView) view.findViewById(com.ixlavio.global.R.id.v4_oncam_conversation_input_record_anim);
		bucketLid = (ImageView) view.findViewById(com.ixlavio.global.R.id.img_bucket_lid);
		micAppIcon = (ImageView) view.findViewById(com.ixlavio.global.R.id.img_bucket_body);

		selectionBar = (RelativeLayout)view.findViewById(R.id.selected_top_bar);
        statusText = (TextView) view.findViewById(R.id.txt_chat_state);

		// Tapping the selection bar asks for confirmation before deleting the selected messages.
		selectionBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(LOG_TAG, "User clicked to delete message of timestamp " + lastMessageId);

				AlertDialog.Builder alert = new AlertDialog.Builder(chatActivity);
				alert.setMessage(R.string.v4_ask_delete_chat_message);

				alert.setPositiveButton(R.string.v4_confirm_delete_chat_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.TRACE(LOG_TAG, "User clicked Delete in the popup");

						String messageList = "";
						int deletedMessages = 0;
						// Only messages sent by the signed-in user are removed and reported to the
						// server. Other selected messages stay in the list, although the selection
						// is cleared for all of them.
						for (String key : selectedMessages.keySet()) {
							ConversationMessage message = selectedMessages.get(key);
							if (message.getFromUserId() == OncamApplication.getInstance().getSession().getUserId()) {
								deletedMessages++;

								// Each own message adds a "messageid" field and/or a "timestamp"
								// field, skipping blank values. For example, id "m1" with
								// timestamp "1700" adds two fields.
								if (message.getMsgId() != null && !message.getMsgId().trim().isEmpty()) {
									messageList += "<field var='messageid'><value>" + message.getMsgId() + "</value></field>";
								}

								if (message.getTimestamp() != null && !message.getTimestamp().trim().isEmpty()) {
									messageList += "<field var='timestamp'><value>" + message.getTimestamp() + "</value></field>";
								}

								// Rows are removed locally right away, before any reply from the
								// server.
								adapter.removeMessageByTimestampOrId(key);
							}
						}
						// The IQ is sent only when at least one field was built, so a selection
						// with no own messages sends nothing.
						if (!messageList.isEmpty()) {
							sendDeleteRequest(messageList);
						}
						selectedMessages.clear();
						selectionBar.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();

						dialog.cancel();
					}
				});

				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.TRACE(LOG_TAG, "User clicked Cancel in the popup");
						selectedMessages.clear();
						adapter.notifyDataSetChanged();
						selectionBar.setVisibility(View.GONE);
						dialog.cancel();
					}
				});

				Log.DEBUG(LOG_TAG, "Creating AlertDialog");
				AlertDialog del = alert.create();
				// The dialog cannot be dismissed by back or an outside touch, so one of the two
				// buttons must run, and both of them clear the selection.
				del.setCancelable(false);
				del.setCanceledOnTouchOutside(false);

				Log.DEBUG(LOG_TAG, "displaying delete message dialog");

				// Any exception from `show()` is ignored, and the selection stays as it was.
				try {
					del.show();
				} catch (Exception e) {
				}
			}
		});

		// Toggles the emoji popup. If it is showing, the popup is dismissed. If the keyboard is
		// already open, the popup is shown at the bottom at once. Otherwise the input takes focus,
		// the popup is queued with `showAtBottomPending`, and the soft keyboard is requested.
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emojiconsPopup != null) {
					if (!emojiconsPopup.isShowing()) {
						if (emojiconsPopup.isKeyBoardOpen()) {
							emojiconsPopup.showAtBottom();
							setIconResource(attachButton, R.drawable.ic_add);
						} else {
							messageInput.setFocusableInTouchMode(true);
							messageInput.requestFocus();
							emojiconsPopup.showAtBottomPending();
							final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
							setIconResource(attachButton, R.drawable.ic_add);
						}
					} else {
						emojiconsPopup.dismiss();
					}
				}
			}
		});

		// Enter or D-pad center on key-down sends the text. Returning true consumes the key, so no
		// newline reaches the input.
		messageInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							sendTextMessage();
							return true;
						default:
							break;
					}
				}

				return false;
			}
		});

		// `sendTextMessage` empties the input, so the mic button is shown again in place of send.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTextMessage();

				micButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.GONE);
			}
		});

		// The views are measured before layout to get the record area's natural width, which then
		// serves as the swipe distance that cancels a recording.
		recordArea.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		timerText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		final int width = recordArea.getMeasuredWidth();

		// Hold-to-record. Pressing starts a recording to a new file and starts the timer. Moving
		// slides the cancel hint with the finger. Releasing either cancels, when the horizontal
		// swipe reached `width`, or stops and sends. Unhandled actions return false so the event
		// is not consumed.
		micButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				float y = event.getY();
				int distanceX, distanceY;
				boolean ret = true;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						timerText.setTranslationX(0);
						touchStartX = event.getX();
						touchStartY = event.getY();

						pendingPath = getVoiceFilePath();
						showPlaybackPanel();
						vibrated = false;
						vibrate();
						startRecording(pendingPath);

						recordTimer.setBase(SystemClock.elapsedRealtime());
						recordTimer.start();
						break;
					case MotionEvent.ACTION_MOVE:
						distanceX = (int) (touchStartX - x);
						// Moves of one pixel or less are ignored, so small finger jitter does not
						// shift the hint.
						if (distanceX > 1 || distanceX < -1) {
							timerText.setTranslationX(-distanceX);
						}
						break;
					case MotionEvent.ACTION_UP:
						timerText.setTranslationX(0);
						distanceX = Math.abs((int) (touchStartX - x));
						distanceY = Math.abs((int) (touchStartY - y));

						if (distanceX >= width) {		// swiped far enough: cancel the recording
							stopRecording();
							recordTimer.stop();

							hideRecordPanel(true);
							return true;
						} else {
							vibrated = false;
							vibrate();
							resetRecordUi();
							stopRecording();

							// Whole seconds since the timer base set on press. Only recordings
							// longer than one second are sent: 1.9 s truncates to 1 and is
							// dropped, while 2.3 s becomes 2 and is sent.
							int duration = (int) ((SystemClock.elapsedRealtime() - recordTimer.getBase()) / 1000);
							recordTimer.stop();

							if (duration > 1) {
								sendAudioMessage(pendingPath, duration + "");
							}
						}

						break;
					default:
						ret = false;
						break;
				}

				return ret;
			}
		});

		// Swaps the mic and send buttons depending on whether the trimmed text is empty. Non-blank
		// text also notifies `ChatAudioController.onTyping`.
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ChatState chatState =  ChatState.composing;
				if (messageInput.getText() != null && (!messageInput.getText().toString().trim().equalsIgnoreCase(""))) {
					micButton.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);

					chatState = ChatState.composing;
					ChatAudioController.getInstance().onTyping();
				} else {
					micButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);

					chatState = ChatState.paused;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		return view;
	}

	/**
	 * Rejoining on every resume replaces `groupChat` with a new instance each time.
	 */
	public void resumeChatRoom() {
		joinChatRoom();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeChatRoom();
	}

	/**
	 * On the network thread, builds the multi-user chat for this room's conference address and
	 * asks `XmppCallSender` to join the room. With no connection, nothing happens and `groupChat`
	 * keeps its previous value.
	 */
	public void joinChatRoom() {
		networkThread.post(new AsyncNetworkThread.NetworkTask() {

			@Override
			public Object call() throws Exception {
				return join();
			}

			public Void join() throws Exception {
				UiUtils.logLn("ChatRoom: muChat");
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					// The room address is the room id plus the conference domain; the assignment
					// replaces any earlier room handle.
					groupChat = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), getRecipientId() + "@conference.chatweb.example");
					XmppCallSender.getInstance().joinGroupChat(getRecipientId());
				}

				return null;
			}

			@Override
			public void onException(Exception ex) {
				Log.ERROR(LOG_TAG, "Exception thrown in _xmpp thread.");
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Trims the input and clears it before the empty check, so whitespace-only input is discarded.
	 * The message is shown locally first with a generated id, and that id becomes the packet id,
	 * so a storage acknowledgement can later match it by `chatMsgId`.
	 */
	private void sendTextMessage() {
		final String recipientId = getRecipientId();
		final String text = messageInput.getEditableText().toString().trim();
		messageInput.setText("");

		if (text == null || text.length() == 0) {
			return;
		}
		messageSent = true;

		final ConversationMessage message = new ConversationMessage();
		message.setFromUserId(OncamApplication.getInstance().getSession().getUserId());
		message.setMsgId(CommonUtils.generateUniqueMsgId());
		message.setUserFullName(UiUtils.abbreviateFullName(OncamApplication.getInstance().getSession().getUserInfo().getFirstName(), OncamApplication.getInstance().getSession().getUserInfo().getLastName()));
		message.setMessage(text);
		message.setDate(new Date());

		messages.add(message);
		// Scrolls to the end so the new message is visible.
		getListView().smoothScrollToPosition(messages.size());
		adapter.notifyDataSetChanged();
		Log.INFO(LOG_TAG, "Sending text " + text + " : to " + recipientId);

		networkThread.post(new AsyncNetworkThread.NetworkTask() {

			@Override
			public Object call() throws Exception {
				return sendPacket();
			}

			public Void sendPacket() throws Exception {
				// Without a room or connection, the message stays displayed locally but no packet
				// is sent.
				if (groupChat == null || OncamXmppConnection.getInstance().getConnection() == null) {
					return null;
				} else {
					Message xmpp = groupChat.createMessage();
					xmpp.setPacketID(message.getMsgId());
					xmpp.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
					xmpp.setBody(text);

					if (groupChat != null) {
						android.util.Log.i("Chat " + xmpp.getTo(), xmpp.toXML());
						groupChat.sendMessage(xmpp);
					}
				}
				return null;
			}

			@Override
			public void onException(Exception ex) {
				Log.ERROR(LOG_TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
			}
		});

		ChatAudioController.getInstance().onMessageSent();
	}

	/**
	 * Handles either a storage acknowledgement or a new incoming message, depending on
	 * `isStorage`. An acknowledgement only sets the timestamp on the first matching existing
	 * message. A new message is built and appended unless its id is already in the list.
	 */
	public void updateMessage(String senderId, String content, String timestamp, String url, String duration, boolean isDownload, boolean isStorage, String chatMsgId) {
		if (isStorage) {
			for (int i = 0; i < messages.size(); i++) {
				// For each message, the checks run in this order: an id match (case-insensitive,
				// non-empty on both sides); else, if `url` is given, an audio message with that
				// url; else the same text with no timestamp yet or the same timestamp. When `url`
				// is non-null, the text check is never tried.
				if (chatMsgId != null && messages.get(i).getMsgId() != null && !"".equals(messages.get(i).getMsgId()) && !"".equals(chatMsgId) && messages.get(i).getMsgId().equalsIgnoreCase(chatMsgId)) {
					messages.get(i).setTimestamp(timestamp);
					adapter.notifyDataSetChanged();
					break;
				} else if (url != null) {
					if (messages.get(i).getSubtype() != null && messages.get(i).getSubtype().equals("audio") && url.equals(messages.get(i).mMediaMessage.url)) {
						messages.get(i).setTimestamp(timestamp);
						adapter.notifyDataSetChanged();
						break;
					}
				} else if (content != null && content.equals(messages.get(i).getMessage()) && (messages.get(i).getTimestamp() == null || messages.get(i).getTimestamp().equals(timestamp))) {
					messages.get(i).setTimestamp(timestamp);
					adapter.notifyDataSetChanged();
					break;
				}
			}
			ListView listView = getListView();
			listView.smoothScrollToPosition(messages.size());
		} else {
			ConversationMessage message = buildMessage(senderId, content, timestamp, url, duration, isDownload, chatMsgId);
			// Auto-scroll happens only if the user was at the bottom. For example, with 20
			// messages and the last visible position 19, `lvindex` is 20. After the append the
			// size is 21, so 20 == 21-1 and the list scrolls. For a duplicate nothing is added, 20
			// != 19, and the view stays where it is.
			int 				lvindex = getListView().getLastVisiblePosition() + 1;

			if (message != null) {
				boolean found = false;
				for (int i = 0; i < messages.size(); i++) {
					if (chatMsgId != null && messages.get(i).getMsgId() != null && !"".equals(messages.get(i).getMsgId()) && !"".equals(chatMsgId) && messages.get(i).getMsgId().equalsIgnoreCase(chatMsgId)) {
						found = true;
						break;
					}
				}

				if (!found) {
					messages.add(message);
					adapter.notifyDataSetChanged();
				}
			}

			if (lvindex == messages.size() - 1) {
				getListView().smoothScrollToPosition(messages.size());
			}
		}
	}

	/**
	 * Merges the connection's current room history into `messages`, re-sorts the list, and clears
	 * `isLoadingHistory`. It is synchronized so two history loads on this fragment cannot
	 * interleave their merges.
	 */
	public synchronized void loadRoomHistory() {
		Log.TRACE(LOG_TAG, "");
		ArrayList<AdHocCommandData.ItemForHistory> history = OncamXmppConnection.getInstance().getCurrentRoomHistory();
		final int pageSize = 10;

		boolean isStale = false;
		for (int i = 0; i < history.size(); i++) {
			boolean isDownload = false;
			String audioTime = null;
			String url = null;
			AdHocCommandData.ItemForHistory item = history.get(i);

			// For audio items, the body is JSON holding "url" and "duration". The downloaded flag
			// is true when the file already exists in the audio directory.
			if (item._stype != null && item._stype.equalsIgnoreCase("audio")) {
				try {
					JSONObject json = new JSONObject(item._body);
					url = json.getString("url");
					audioTime = json.getString("duration");
				} catch (Exception e) {
					e.printStackTrace();
				}

				String fileName = CommonUtils.getFileNameFromUrl(url);
				isDownload = CommonUtils.isDownloadedMediaFile(CommonUtils.getAudioFileDirPath(), fileName);
			}

			ConversationMessage message = buildMessage(item._name, item._body, item._timestamp, url, audioTime, isDownload, item._msgID);
			if (message != null) {
				boolean found = false;
				// An item is skipped if its id matches an existing one (case-insensitive,
				// non-empty on both sides) or if its numeric timestamp equals an existing one.
				// `toMillis` on a millisecond unit returns the value unchanged, so this is a plain
				// numeric comparison.
				for (int j = 0; j < messages.size(); j++) {
					if (messages.get(j).getMsgId() != null && !"".equals(messages.get(j).getMsgId()) && !"".equals(message.getMsgId()) && messages.get(j).getMsgId().equalsIgnoreCase(message.getMsgId())) {
						found = true;
						break;
					}

					// a message with the same timestamp is already in the list
					if (messages.get(j).getTimestamp() != null && TimeUnit.MILLISECONDS.toMillis(Long.parseLong(messages.get(j).getTimestamp())) == TimeUnit.MILLISECONDS.toMillis(Long.parseLong(message.getTimestamp()))) {
						found = true;
						break;
					}
				}

				if (!found) {
					messages.add(message);
					isStale = true;
				}
			}
		}

		ListSorter.sortMessages(messages);

		if (isStale) {
			adapter.notifyDataSetChanged();
			// The list is positioned at the remainder of the size modulo the page size of 10, or
			// at 10 when the size divides evenly: 23 messages give index 3, and 30 give index 10.
			int slidePos = messages.size() % pageSize == 0 ? pageSize : messages.size() % pageSize;
			getListView().setSelection(slidePos);
		}

		isLoadingHistory = false;
	}

	/**
	 * Asks the adapter to remove the given ids for the given read count, only when the list is
	 * non-empty and `reads` is positive. Any selection is then dropped and the list redrawn.
	 * Exceptions are printed, not rethrown.
	 */
	public void updateMessageStates(ArrayList<String> msgIdList, int reads) {
		if (msgIdList != null && !msgIdList.isEmpty() && reads > 0) {
			try {
				adapter.removeMessagesFromUser(msgIdList, reads);
				if (!selectedMessages.isEmpty()) {
					selectedMessages.clear();
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same guard pattern as above, delegating to `removeMessageFromUser` with a sender id and a
	 * positive count.
	 */
	public void updateMessageStatus(String userId, int messageCount) {
		if (userId != null && messageCount > 0) {
			try {
				adapter.removeMessageFromUser(userId, messageCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns raw fields into a message, or returns null when the sender is empty or not an integer.
	 * An unparsable timestamp falls back to 0, which yields the epoch date.
	 */
	private ConversationMessage buildMessage(String senderId, String content, String timestamp, String url, String duration, boolean isDownload, String msgId) {
		ConversationMessage message = null;

		if (senderId == null || senderId.equals("")) {
			Log.ERROR(LOG_TAG, "Error: invalid userId");
		} else {
			long localTimestamp = 0;
			try {
				localTimestamp = Long.parseLong(timestamp);
			} catch (Exception ex) {
			}

			message = new ConversationMessage();
			// The timestamp is divided by 1000 before becoming milliseconds, so it is read as a
			// value in units of a thousandth of a millisecond: "1700000000000000" becomes
			// 1700000000000 ms.
			message.setDate(new Date(localTimestamp / 1000L));
			message.setTimestamp(timestamp);
			message.setMsgId(msgId);
			try {
				message.setFromUserId(Integer.valueOf(senderId));
			} catch (Exception ex) {
				CommonUtils.printStackTrace(ex);
				return null;
			}
			message.setUserName(senderId);
			// A non-null url makes this an audio message with empty text. The duration defaults to
			// "0" and playback starts at position 0.
			if (url != null) {
				message.setMessage("");
				message.setSubtype("audio");
				message.mMediaMessage.url = url;
				message.mMediaMessage.duration = duration == null ? "0" : duration;
				message.setDownloaded(isDownload);
				message.setAudioPlayPosition(0);
			} else {
				message.setMessage(content);
			}
			// The display name comes from the activity's member list, looked up by the numeric
			// sender id stored as the user name.
			message.setUserFullName(chatActivity.getMemberFullName(CommonUtils.toInt(message.getUserName())));
		}

		return message;
	}

	/**
	 * Builds an ad-hoc command IQ of type set, with node "grpstorage" and action "delete",
	 * wrapping the given data-form fields. It is addressed to the room's storage address and sent
	 * on the network thread only if a connection exists.
	 */
	private void sendDeleteRequest(final String content) {
		Log.INFO(LOG_TAG, "sendXmppMessageForDeleteMessage(" + content + ")");
		final IQ update = new IQ() {

			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='grpstorage' action='delete'><x xmlns='jabber:x:data' type='submit'>" + content + "</x></command>";
			}
		};
		// `setDefaultXmlns` is static, so it applies to every IQ afterwards, not just this one.
		IQ.setDefaultXmlns("jabber:client");
		// If the address cannot be set, the request is abandoned; the caller has already removed
		// the rows locally.
		try {
			update.setTo(getRecipientId() + "@storage.chatweb.example");
		} catch (Exception e) {
			Log.ERROR(LOG_TAG, "Error setting 'to' field");
			e.printStackTrace();
			return;
		}
		update.setType(IQ.Type.SET);
		Log.INFO(LOG_TAG, "iq message is : " + update.toXML());

		networkThread.post(new AsyncNetworkThread.NetworkTask() {

			@Override
			public Object call() throws Exception {
				return sendPacket();
			}

			public Void sendPacket() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(update);
				}
				return null;
			}

			@Override
			public void onException(Exception ex) {
				Log.ERROR(LOG_TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Clears the displayed list and the connection's cached room history, so a later
	 * `loadRoomHistory` has nothing to merge back. The adapter is redrawn only if it exists.
	 */
	public void clearChatHistory() {
		messages.clear();
		OncamXmppConnection.getInstance().getCurrentRoomHistory().clear();
		getMessages().clear();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Copies the selected text messages to the clipboard in sorted order and shows a toast with
	 * the copied count. Audio messages, whose subtype is set, are skipped. Each sender's id is
	 * replaced by the first name of the member whose jid equals that id, or kept as the number
	 * when no member matches.
	 */
	@Override
	protected void onSelectionCleared() {
		if (selectedMessages.isEmpty()) {
			Log.ERROR(LOG_TAG, "Chat: copyToClipboard : no messages selected");
		} else {
			ArrayList<ConversationMessage> sortedMessages = new ArrayList<ConversationMessage>();
			sortedMessages.addAll(selectedMessages.values());
			String allMessages = "";
			int copiedCount = 0;

			if (!sortedMessages.isEmpty()) {
				ArrayList<RoomMemberInfo> members = OncamXmppConnection.getInstance().getRoomMemberInfos();

				ListSorter.sortMessages(sortedMessages);

				for (ConversationMessage message : sortedMessages) {
					if (message.getSubtype() == null) {
						copiedCount++;
						String who = "" + message.getFromUserId();
						for (int i = 0; i < members.size(); i++) {
							RoomMemberInfo info = members.get(i);
							if (info.jid.equals(who)) {
								who = info.firstname;
								break;
							}
						}

						if (!allMessages.trim().isEmpty()) {
							allMessages += "\n";
						}

						// The format depends on how many messages were selected, not how many were
						// copied. One text message plus one audio message gives a size of 2, so
						// the single copied line still gets the "[MMM dd hh:mm aa]" prefix.
						if (sortedMessages.size() == 1) {
							allMessages += who + ":" + message.getMessageText();
						} else {
							allMessages += "[" + TimeUtils.formatTime(message.getDate().getTime(), "MMM dd hh:mm aa") + "] " + who + ":" + message.getMessageText();
						}
					}
				}
			}

			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText("ChatMessages", allMessages);
				clipboard.setPrimaryClip(clip);
				UiUtils.showToast(getActivity(), "" + copiedCount + " ", R.string.chat_number_message_copied);
			}
		}
	}

	/**
	 * Renders `messages` directly; item ids are simply the positions.
	 */
	class MessageAdapter extends ChatAdapter {

		MessageAdapter() {
			super(OncamChatRoomFragment.this);
		}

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

		/**
		 * Binds one row, reusing `convertView` when given. It sets the highlight, avatar side,
		 * bubble and gravity, the text or audio controls, the day header and the sender name.
		 * `loadState` records the last position drawn.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			loadState = position;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(com.ixlavio.global.R.layout.v4_basic_chat_message_container, null);
			}

			TextView message = ((TextView) convertView.findViewById(com.ixlavio.global.R.id.v4_chat_message_text));
			TextView timestamp = ((TextView) convertView.findViewById(com.ixlavio.global.R.id.v4_chat_message_timestamp));
			View text = convertView.findViewById(com.ixlavio.global.R.id.v4_basic_chat_message_inner);
			final ImageView leftAvatar = ((ImageView) convertView.findViewById(com.ixlavio.global.R.id.v4_basic_chat_message_avatar_left));
			final ImageView rightAvatar = ((ImageView) convertView.findViewById(com.ixlavio.global.R.id.v4_basic_chat_message_avatar_right));
			LinearLayout layoutText = (LinearLayout) convertView.findViewById(R.id.layout_text);
			LinearLayout layoutAudio = (LinearLayout) convertView.findViewById(R.id.layout_audio);
			final ImageView playIcon = (ImageView) convertView.findViewById(R.id.button_play);
			final TextView textDuration = (TextView) convertView.findViewById(R.id.txt_seek);
			final SeekBar seekAudio = (SeekBar) convertView.findViewById(R.id.seekbar_audio);
			final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
			final TextView username = (TextView) convertView.findViewById(R.id.v4_chat_user_txt);

			final ConversationMessage item = (ConversationMessage) getItem(position);
			boolean isSelected = selectedMessages.isEmpty()? false : isMessageSelected(item);

			// Only the user's own selected messages get the highlight; other selected rows stay
			// transparent.
			if (OncamApplication.getInstance().getSession().getUserId() == item.getFromUserId() && isSelected) {
				convertView.setBackgroundColor(getResources().getColor(R.color.lightblue_for_highlight_rows));
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			if (OncamApplication.getInstance().getSession().getUserId() == item.getFromUserId()) {
				leftAvatar.setVisibility(View.VISIBLE);
				rightAvatar.setVisibility(View.GONE);
				// Own messages show the avatar on the left view, others on the right view; both
				// load the avatar image for the message's sender id.
				UiUtils.loadRoundedImage(item.getFromUserId(), getActivity(), leftAvatar, avatarOptions, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage != null) {
							// The corner radius is derived from the larger side d as (sqrt(2)*d/2
							// - d/2)/2. For d = 100: (70.71 - 50) / 2 = 10.35, truncated to 10.
							int diameter = (loadedImage.getWidth() > loadedImage.getHeight() ? loadedImage.getWidth() : loadedImage.getHeight());
							int cornerRadius = (int)((((Math.sqrt(2) * diameter/2)-diameter/2)/2));
							leftAvatar.setImageDrawable(new RoundedBitmapDrawable(loadedImage, diameter, diameter, cornerRadius, 0,null));
						} else {
							Drawable d = getResources().getDrawable(R.drawable.avatar);
							// The fallback sizes the placeholder from its intrinsic width or
							// minimum height, whichever is larger. The cast requires the avatar
							// resource to be a bitmap drawable.
							int diameter = (d.getIntrinsicWidth() > d.getMinimumHeight() ? d.getIntrinsicWidth() : d.getMinimumHeight());
							int cornerRadius = (int)((((Math.sqrt(2) * diameter/2)-diameter/2)/2));
							leftAvatar.setImageDrawable(new RoundedBitmapDrawable(((BitmapDrawable) d).getBitmap(), diameter, diameter,cornerRadius,0, null));
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			} else {
				rightAvatar.setVisibility(View.VISIBLE);
				leftAvatar.setVisibility(View.GONE);
				UiUtils.loadRoundedImage(item.getFromUserId(), getActivity(), rightAvatar, avatarOptions, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage != null) {
							int diameter = (loadedImage.getWidth() > loadedImage.getHeight() ? loadedImage.getWidth() : loadedImage.getHeight());
							int cornerRadius = (int)((((Math.sqrt(2) * diameter/2)-diameter/2)/2));
							rightAvatar.setImageDrawable(new RoundedBitmapDrawable(loadedImage, diameter, diameter, cornerRadius, 0,null));
						} else {
							Drawable d = getResources().getDrawable(R.drawable.avatar);
							int diameter = (d.getIntrinsicWidth() > d.getMinimumHeight() ? d.getIntrinsicWidth() : d.getMinimumHeight());
							int cornerRadius = (int)((((Math.sqrt(2) * diameter/2)-diameter/2)/2));
							rightAvatar.setImageDrawable(new RoundedBitmapDrawable(((BitmapDrawable) d).getBitmap(), diameter, diameter,cornerRadius,0, null));
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}

			// A plain tap toggles selection only while a selection is already active.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.DEBUG(LOG_TAG, "User single-touched message of timestamp " + item.getTimestamp());

					if (!selectedMessages.isEmpty()) {
						Log.DEBUG(LOG_TAG, "User initated multi selection ");
						toggleMessageSelection(v, item);
					}

				}
			});

			// A long press starts a selection when none exists. Returning true consumes the event,
			// so the click listener does not also fire.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Log.DEBUG(LOG_TAG, "User long-touched message of timestamp " + item.getTimestamp());

					if (selectedMessages.isEmpty()) {
						toggleMessageSelection(v, item);
					}
					return true;
				}
			});

			if (item.getSubtype() != null && item.getSubtype().equalsIgnoreCase("audio")) {
				layoutText.setVisibility(View.GONE);
				layoutAudio.setVisibility(View.VISIBLE);
				// Until the file is downloaded, a spinner replaces the play controls. A background
				// download starts only when the file is not already on disk, and on success the
				// item is marked downloaded and the list is redrawn.
				if (item.isDownloaded()) {
					progressBar.setVisibility(View.GONE);
					seekAudio.setVisibility(View.VISIBLE);
					textDuration.setVisibility(View.VISIBLE);
					playIcon.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					seekAudio.setVisibility(View.INVISIBLE);
					textDuration.setVisibility(View.INVISIBLE);
					playIcon.setVisibility(View.INVISIBLE);

					final String fileName = CommonUtils.getFileNameFromUrl(item.mMediaMessage.url);
					final String dirPath = CommonUtils.getAudioFileDirPath();
					if (item.mMediaMessage.url != null) {
						if (!CommonUtils.isDownloadedMediaFile(dirPath, fileName)) {
							new AsyncTask<Object, Object, Object>() {
								@Override
								protected Object doInBackground(Object... params) {
									CommonUtils.downloadFileByUrl(item.mMediaMessage.url, dirPath);
									return CommonUtils.isDownloadedMediaFile(dirPath, fileName);
								}

								@Override
								protected void onPostExecute(Object result) {
									if (Boolean.TRUE.equals(result)) {
										item.setDownloaded(true);
										adapter.notifyDataSetChanged();
									}
								}
							}.execute();
						}
					}
				}
				// The url is stored as a tag on each playback view.
				playIcon.setTag(item.mMediaMessage.url);
				seekAudio.setTag(item.mMediaMessage.url);
				textDuration.setTag(item.mMediaMessage.url);
				updateSeekUi(item, seekAudio, textDuration);
				// Binds the shared "current" playback views to this row when it holds the playing
				// message. If this recycled row was current but now shows a different message, the
				// binding is cleared so stale views are not updated.
				if (currentMessage != null && (item.mMediaMessage.url != null && item.mMediaMessage.url.equals(currentMessage.mMediaMessage.url))) {
					currentPlayIcon = playIcon;
					currentSeekBar = seekAudio;
					currentDurationText = textDuration;
				} else if (currentPlayIcon != null && currentPlayIcon.equals(playIcon)) {
					currentPlayIcon = null;
					currentSeekBar = null;
					currentDurationText = null;
				}

				// Only the current row shows the pause icon, and only while the player is playing.
				if (player != null && player.isPlaying()) {
					if (currentPlayIcon != null && currentPlayIcon.equals(playIcon)) {
						playIcon.setImageResource(R.drawable.ic_pause);
					} else {
						playIcon.setImageResource(R.drawable.ic_play);
					}
				} else {
					playIcon.setImageResource(R.drawable.ic_play);
				}

				playIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The message is read from the list at tap time by position, not from the
						// `item` captured when the row was bound.
						togglePlayback(messages.get(position), playIcon, seekAudio, textDuration);
					}
				});

				seekAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && player != null) {
							if (currentPlayIcon != null && currentPlayIcon.equals(playIcon)) {
								if (player.isPlaying()) {
									// Dragging the bar of the current, playing row seeks the
									// player. On the current row while paused, the player's
									// position and the bar value are stored on the item. On any
									// other row, the bar value is converted to milliseconds, so 7
									// becomes 7000.
									int position = computeSeekPositionAt(item, progress, seekAudio);
									player.seekTo(position);
								} else {
									item.setAudioPlayPosition(player.getCurrentPosition());
									item.setSeekBarPosition(progress);
								}
							} else {
								// This row's bar counts the declared duration in seconds.
								item.setAudioPlayPosition(progress * 1000);
								item.setSeekBarPosition(progress);
							}
						}
					}
				});
			} else {
				layoutText.setVisibility(View.VISIBLE);
				layoutAudio.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}

			// `depadding` is 1 for other users' messages (left bubble, left gravity) and 0 for the
			// user's own messages (right bubble, right gravity).
			int depadding = OncamApplication.getInstance().getSession().getUserId() != item.getFromUserId() ? 1 : 0;

			int backgroundId = depadding != 0 ? R.drawable.left_bubble : R.drawable.right_bubble;
			int gravity = depadding != 0 ? Gravity.LEFT : Gravity.RIGHT;

			RelativeLayout relContentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			relContentView.setGravity(gravity);
			text.setBackgroundResource(backgroundId);

			message.setText(item.getMessageText());
			timestamp.setText(TimeUtils.formatTime(item.getDate().getTime(), "hh:mm aa"));

			LinearLayout topLayout = (LinearLayout) convertView.findViewById(R.id.v4_oncam_conversation_top_layout);
			TextView txtDate = (TextView) topLayout.findViewById(R.id.chat_lastday_txt);
			// A date header is shown on the first row and wherever the calendar day differs from
			// the previous row's.
			boolean showDay = position > 0 ? !TimeUtils.formatTime(item.getDate().getTime(), "yyyyMMdd").equals(TimeUtils.formatTime(((ConversationMessage) getItem(position - 1)).getDate().getTime(), "yyyyMMdd"))
					: true;

			if (showDay) {
				final String formattedDate = TimeUtils.formatTime(item.getDate().getTime(), "MMM d, yyyy");
				topLayout.setVisibility(View.VISIBLE);
				txtDate.setText(formattedDate);
			} else {
				topLayout.setVisibility(View.GONE);
			}

			// The row is tagged with its item so the asynchronous name lookup can tell whether the
			// recycled view still shows the same message.
			username.setTag(R.id.v4_chat_user_txt, item);
			if (CommonUtils.isEmptyString(item.getUserFullName())) {
				item.setUserFullName(chatActivity.getMemberFullName(CommonUtils.toInt(item.getUserName())));
			}

			if (item.getUserFullName() != null && !item.getUserFullName().equals("")) {
				UiUtils.setFullName(username, item.getUserFullName());
			} else {
				username.setText(item.getUserName());

				// With no known full name and a non-zero numeric id, the profile is fetched. The
				// result is applied through a UI-thread task that stores the abbreviated name on
				// the item and updates the label only if the tag still points to that item.
				final int userId = CommonUtils.toInt(item.getUserName());
				if (userId != 0) {
					try {
						OncamApplication.getInstance().getService().getProfileUserInfo(false, userId, new IOncamHTTPResponse.Stub() {
							@Override
							public void onResult(boolean success, final HTTPObject object, Bundle data) throws RemoteException {
								AsyncNetworkThread.NetworkTask task = new AsyncNetworkThread.NetworkTask() {
									@Override
									public Object call() throws Exception {
										Log.TRACE(LOG_TAG, "State_SyncUserInfo : call()");

										UserInfo info = (UserInfo) object;
										item.setUserFullName(UiUtils.abbreviateFullName(info.getFirstName(), info.getLastName()));
										if (username.getTag(R.id.v4_chat_user_txt) == item) {
											UiUtils.setFullName(username, item.getUserFullName());
										}

										return null;
									}

								};

								AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(task);
							}

							@Override
							public void onError(ParcelableException error) throws RemoteException {
								Log.ERROR(LOG_TAG, "getProfileUserInfo : onError");
								error.getException().printStackTrace();
							}

							@Override
							public void onBulkResult(boolean success, HTTPObject[] object, Bundle data) throws RemoteException {
								Log.TRACE(LOG_TAG, "getProfileUserInfo : onBulkResult");
							}
						});
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}

			return convertView;
		}
	};
}
