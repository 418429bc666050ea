/*
 * Runs the text chat of a live call. It creates or joins an XMPP multi-user room whose name comes
 * from the owner id and room type, shows the room's messages in a ListView through the inner
 * MessageAdapter, and sends text, gifts and delete requests. Joining runs on worker threads
 * started by createGroupAndJoin, joinGroup or uiHandler, and joinRoom re-posts itself through
 * uiHandler after a delay until it succeeds, the chat is left, or stopChat runs. The joined, left
 * and stopped flags gate each send and join, and leaveRoom ends in resetState, which clears them
 * so the same instance can join again. Own messages are listed at once and later matched by
 * message id when their echo reaches onMessageReceived, which fills in the timestamp that row
 * selection and deletion need.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.components.PayloadSubscriber;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.XmppCallSender;
import com.ixlavio.global.util.xmpp.PacketItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;

/**
 * Custom Dialog to create a fragment which contains a visual list of chat
 * messages
 * 
 */
@SuppressLint("ValidFragment")
public class OncamLiveChatDialogFragment extends BaseFragment {

    private static final String TAG = OncamLiveChatDialogFragment.class.getSimpleName();

    /**
     * Packed color ints for user names. Index 0 is kept for the highlighted user. Indices 1 to 5
     * are handed out in turn by addMessageToList, and index 5 also colors every name in bottom-bar
     * mode.
     */
    private static final int[] USER_COLORS = {-12748041, -1131725, -2679904, -4896268, -1163714, -3421237};

    /**
     * Set only through setActivity. It is used solely as the sender of the room-joined broadcast,
     * so while it is null that broadcast is skipped.
     */
    private Activity activity;

    /**
     * Kept so that scheduleJoin and retryJoin, which start from handler messages with no
     * arguments, can subscribe, unsubscribe and join with the callbacks given to the last
     * createGroupAndJoin or joinGroup call.
     */
    private com.ixlavio.global.ui.v5.components.TileState listener;

    private com.ixlavio.global.ui.v5.components.TileState.PayloadCallback completionListener;

    /**
     * Milliseconds before MSG_JOIN_ROOM is posted again while the connection is not ready or the
     * room object cannot be built.
     */
    public static final int SEND_DELAY = 1000;

    /**
     * Milliseconds before MSG_RETRY_JOIN reruns joinRoom after a failed or deferred join.
     */
    public static final int RETRY_DELAY = 1000;

    /**
     * "-1" until createGroupAndJoin or joinGroup stores the live user id passed to it.
     */
    private String selectedUserId = "-1";

    private AlertDialog dialog;

    public String getSelectedUserId() {
        return selectedUserId;
    }

    public void setSelectedUserId(String selectedUserId) {
        this.selectedUserId = selectedUserId;

    }

    public ListView getChatListView() {
        return chatListView;
    }

    /**
     * Builds a local record of a gift message from the session user and sends the gift URL to the
     * room as a JSON body with subtype "gift". It returns that record only when sendMessage
     * returned without throwing. It returns null for a missing or empty image URL, after leaving,
     * before joining, or on any exception. The record is handed back to the caller and is not
     * added to the adapter here.
     */
    public ConversationMessage sendGift(GiftInfo giftInfo) {

        ConversationMessage sentMsg = null;

        if (giftInfo != null && giftInfo.image_url != null && !giftInfo.image_url.isEmpty()) {
            ConversationMessage chatMsg = new ConversationMessage();
            chatMsg.setFromUserId(OncamApplication.getInstance().getSession().getCurrentUserId());
            chatMsg.setMessage(giftInfo.image_url);
            chatMsg.setDate(new Date());
            chatMsg.setUserFullName(UiUtils.abbreviateFullName(
                    OncamApplication.getInstance().getSession().getCurrentUser().getFirstName(), OncamApplication
                            .getInstance().getSession().getCurrentUser().getLastName()));
            chatMsg.setUserName(OncamApplication.getInstance().getSession().getCurrentUser().getUserName());
            chatMsg.setSubtype("gift");
            chatMsg.setMsgId(CommonUtils.generateUniqueMsgId());
            try {

                // These checks come after the record is built, so a gift sent before the join
                // finishes, or after leaving, is dropped with only a warning in the log.
                if (left) {
                    Log.WARNING(TAG, "already left");
                    return null;
                }

                if (!joined) {
                    Log.WARNING(TAG, "isnt joined");
                    return null;
                }

                // The body looks like {"giftURL":"<url>","callId":"<id>"}, with the call id read
                // from OncamGoLive at send time.
                JSONObject joChat = new JSONObject();
                joChat.put("giftURL", giftInfo.image_url);
                joChat.put("callId", OncamGoLive.getInstance2().getCallId());
                String chatJsonMsg = joChat.toString();

                org.jivesoftware.smack.packet.Message xmppChatMessage = chatRoom.createMessage();
                // The packet id is set to the local message id, so the echo can be matched by id
                // in onMessageReceived, as with text messages.
                xmppChatMessage.setPacketID(chatMsg.getMsgId());
                xmppChatMessage.setBody(chatJsonMsg);
                OncamPacketUtils.setSubtype(xmppChatMessage, "gift");
                chatRoom.sendMessage(xmppChatMessage);
                sentMsg = chatMsg;
            } catch (Exception e) {

                UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift send xmpp exception (1) -:- e ==> " + e);

            }

        }

        return sentMsg;
    }

    /**
     * Wraps a gift in an IQ set that carries an ad-hoc command (node checkdropincall) whose
     * data-form field holds a complete message stanza. The IQ is addressed to the current user's
     * id on the forward service. It is sent only while the connection is connected and
     * authenticated, and otherwise it is dropped without a retry or an error.
     */
    public void sendGiftForward(final GiftInfo giftInfo) {

        final String packetId = Packet.nextID();

        IQ forwardGift = new IQ() {

            // Built once, when the anonymous IQ is created, so the message id stays fixed for this
            // packet. Only the image URL goes through escapeForXML, and the call id is put in as
            // it is.
            String messageXml = "<message id=\"" + CommonUtils.generateUniqueMsgId()
                    + "\" subtype=\"live_call_message\" ><body type='gift' callid = '"
                    + OncamGoLive.getInstance2().getCallId() + "'>" + StringUtils.escapeForXML(giftInfo.image_url)
                    + "</body></message>";

            @Override
            public String getChildElementXML() {

                // The call id is read again from OncamGoLive each time the XML is rendered, both
                // here and inside messageXml.
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
                        + "<x xmlns='jabber:x:data' type='submit'>"
                        + "<field var='content' type='forward_route' callid='"
                        + OncamGoLive.getInstance2().getCallId() + "' >" + messageXml + "</field></x></command>";
            }
        };

        IQ.setDefaultXmlns("jabber:client");

        forwardGift.setTo(OncamApplication.getInstance().getSession().getCurrentUser().getUserId().toString()
                + "@forward.chat.example");
        forwardGift.setType(IQ.Type.SET);
        PacketItem.setPriority(forwardGift, 1);
        forwardGift.setPacketID(packetId);

        UiUtils.logLn("PG: FORWARD_SERVICE: Iq: " + forwardGift.toXML());

        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
            OncamXmppConnection.getInstance().getConnection().sendPacket(forwardGift);
        }

    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    /**
     * Maps the room types "call" and "privategroupcall", compared without case, to
     * "privatesession", and keeps any other value as it is. For example, "PrivateGroupCall" with
     * owner 42 gives the room name live_call_42_privatesession. A null roomType throws here.
     */
    private void updateRoomType(String roomType) {
        if (roomType.equalsIgnoreCase("call") || roomType.equalsIgnoreCase("privategroupcall")) {
            this.roomType = PRIVATE_SESSION_TYPE;
            return;
        }

        this.roomType = roomType;
    }

    /**
     * What codes uiHandler receives. JOIN_ROOM leads to scheduleJoin and RETRY_JOIN to retryJoin,
     * and stopChat removes all three codes from the queue.
     */
    public static final class HandlerMessages {

        public static final int MSG_JOIN_ROOM = 1234;

        public static final int MSG_SYNC_ROOM = 1235;

        public static final int MSG_RETRY_JOIN = 1236;
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the fragment. Both handled cases start new threads or only post again, so no
     * network call runs on that looper.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {

            case HandlerMessages.MSG_JOIN_ROOM:
                scheduleJoin();
                break;

            case HandlerMessages.MSG_RETRY_JOIN:
                retryJoin();
                break;

            default:
                break;
            }

        }
    };

    /**
     * Created by the worker threads in createGroupAndJoin and scheduleJoin, used for joining and
     * sending, and set to null by resetState.
     */
    private MultiUserChat chatRoom;

    private static final String TEMPORARY_ROOM_TYPE = "temporaryroom";

    private static final String PRIVATE_SESSION_TYPE = "privatesession";

    /**
     * Volatile because worker threads read it through getRoomName while callers on other threads
     * update it.
     */
    private volatile String roomType;

    /**
     * Compared with the session user id to choose the owner path (create the room, record it,
     * subscribe) or the guest path.
     */
    private volatile int ownerId;

    /**
     * An empty string means no user is highlighted. The setter turns null into "", and the
     * comparison with message names ignores case.
     */
    private String highlightedUserName = "";

    // for scrolling list behavior
    private Point touchDownPoint = null;

    /**
     * Reset to true on every ACTION_DOWN and set to false by the first clearly vertical move, so
     * the keyboard check runs at most once per gesture.
     */
    private boolean listScrollable = true;

    /**
     * Timestamp of the own message picked by long-press. "0" means nothing is picked. getView uses
     * it for the highlight and the delete dialog uses it to choose what to remove.
     */
    private String selectedTimestamp = "0";

    /**
     * When true, joinRoom returns before doing anything. stopChat sets it and resetState clears
     * it.
     */
    private boolean stopped = false;

    /**
     * Sets stopped and drops every queued join, sync and retry message. A joinRoom already running
     * on a thread only notices this if it has not yet passed its stopped check.
     */
    public void stopChat() {

        stopped = true;
        uiHandler.removeMessages(HandlerMessages.MSG_JOIN_ROOM);
        uiHandler.removeMessages(HandlerMessages.MSG_SYNC_ROOM);
        uiHandler.removeMessages(HandlerMessages.MSG_RETRY_JOIN);

    }

    public interface StringCallback {

        public void onResult(String result);
    }

    /**
     * Uses the plain constructor and passes no argument bundle. Everything the fragment needs
     * arrives through the setters and join methods.
     */
    public static OncamLiveChatDialogFragment newInstance() {
        return new OncamLiveChatDialogFragment();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the adapter made in the constructor, so it exists before any view is created.
     */
    public MessageAdapter getChatAdapter() {
        return chatAdapter;
    }

    public boolean isBottomBarMode() {
        return chatAdapter.isBottomBar();
    }

    public void enableBottomBarLayout() {
        chatAdapter.switchToBottomBar();
    }

    public int getMessageCount() {
        return chatAdapter.messages.size();
    }

    /**
     * Returns "" for an empty list, otherwise the user name stored on the newest message.
     */
    public String getLastUserName() {
        ConversationMessage lastMessage = getLastMessage();
        return lastMessage == null ? "" : lastMessage.getUserName();
    }

    /**
     * Gift messages keep their image URL as text, so this returns the localized gift string for
     * them instead. It returns "" when there are no messages.
     */
    public String getLastMessageText(Context context) {
        ConversationMessage lastMessage = getLastMessage();

        if (lastMessage == null) {
            return "";
        }

        return lastMessage.getSubtype() != null && lastMessage.getSubtype().equals("gift") ? context.getResources()
                .getString(R.string.gift) : lastMessage.getMessage();
    }

    /**
     * The newest message is the last element, because addMessageToList only appends. The result is
     * null when the list is empty.
     */
    private ConversationMessage getLastMessage() {

        int messageCount = getMessageCount();
        ConversationMessage lastMessage = null;

        if (messageCount > 0) {
            lastMessage = chatAdapter.messages.get(messageCount - 1);
        }

        return lastMessage;
    }

    public void setHighlightedUserName(String userName) {
        highlightedUserName = userName == null ? "" : userName;
    }

    public boolean hasHighlightedUser() {
        return highlightedUserName != null && highlightedUserName.length() > 0;
    }

    /**
     * Starts at 1 so that index 0 stays free for the highlighted user. After each assignment it
     * advances and wraps from 6 back to 1.
     */
    private int colorIndex = 1;

    /**
     * Fixes a color for each non-empty, non-highlighted user name the first time it is listed.
     * Keys are case-sensitive.
     */
    private HashMap<String, Integer> userColorMap = new HashMap<String, Integer>();

    /**
     * Checks in this order: an empty or null name gets the color that would be handed out next;
     * the highlighted name gets index 0; a mapped name gets its stored color; any other name also
     * gets the next color, without storing it. For example, after three distinct names colorIndex
     * is 4, so an unknown name gets USER_COLORS[4].
     */
    public int getUserColor(String userName) {

        if (userName == null || userName.length() <= 0) {
            return USER_COLORS[colorIndex];
        }

        if (userName.equalsIgnoreCase(highlightedUserName)) {
            return USER_COLORS[0];
        }

        if (userColorMap.containsKey(userName)) {
            return userColorMap.get(userName);
        }

        return USER_COLORS[colorIndex];
    }

    private DisplayImageOptions basicOptions;

    private DisplayImageOptions roundedOptions;

    /**
     * Builds basicOptions: the avatar drawable for loading, empty URI and failure, with memory and
     * disk caching.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        basicOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar).cacheInMemory(true)
                .cacheOnDisc(true).build();

    }

    /**
     * Wires the views from the fragment layout: the input field, the send button, the chat list
     * with the shared adapter and a touch listener, and the top bar that deletes the selected
     * message. Enter, D-pad center and the send button all lead to sendTextMessage.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        inputText = (EditText) view.findViewById(R.id.v4_oncam_conversation_input_text);

        // Tags hold resource ids, which other code can read from the view.
        inputText.setTag(R.string.type_message);

        ImageView sendButton = (ImageView) view.findViewById(R.id.v4_oncam_conversation_input_send);

        sendButton.setTag(R.drawable.ic_action_send);

        chatListView = (ListView) view.findViewById(R.id.list_chat);

        selectedTopBar = (RelativeLayout) view.findViewById(R.id.selected_top_bar);

        List<PeopleInfo> listPeopleInfo = OncamXmppConnection.getInstance().getPeopleInfos();
        PeopleInfo peopleInfo = null;

        if (listPeopleInfo != null && listPeopleInfo.size() > 0) {
            peopleInfo = listPeopleInfo.get(0);
        }

        if (peopleInfo == null) {
            Log.DEBUG(TAG, "null info");
        }

        // The adapter already holds any messages added before the view existed, so they show as
        // soon as it is attached.
        chatListView.setAdapter(chatAdapter);

        setupListTouchListener(chatListView);

        // The top bar is shown by a long-press on one of the user's own timestamped messages.
        // Tapping it asks before deleting every row with that timestamp.
        selectedTopBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.DEBUG(TAG, "User clicked to delete message of timestamp " + selectedTimestamp);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(R.string.v4_ask_delete_chat_message);

                builder.setPositiveButton(R.string.v4_confirm_delete_chat_message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.TRACE(TAG, "User clicked Delete in the popup");
                                // The delete request is only queued on the network thread, and the
                                // rows are removed locally right away, without waiting for the
                                // server.
                                sendDeleteMessageIq(selectedTimestamp);
                                chatAdapter.removeMessagesByTimestamp(selectedTimestamp);
                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.TRACE(TAG, "User clicked Cancel in the popup");
                        dialog.cancel();
                    }
                });

                Log.DEBUG(TAG, "Creating AlertDialog");
                final AlertDialog dialog = builder.create();
                // Neither back nor a touch outside closes the dialog, so only the two buttons can
                // dismiss it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                Log.DEBUG(TAG, "displaying delete message dialog");

                // Any exception from show is ignored, so the dialog does not appear and nothing is
                // logged.
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        });

        inputText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        sendTextMessage(inputText);
                        // Returning true consumes the key-down, so no newline reaches the field.
                        // Key-up events fall through and return false.
                        return true;

                    default:
                        break;
                    }
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendTextMessage(inputText);
            }
        });
    }

    /**
     * Builds roundedOptions with a corner radius taken from a dimension resource and stretches
     * images to the view size. It reads the current user id once, for the adapter's own-message
     * layout, and creates the adapter. All of this runs at construction, before onCreate.
     */
    public OncamLiveChatDialogFragment() {

        int imageCornerRadius = (int) OncamApplication.getInstance().getResources().getDimension(R.dimen.dimen_10dp);
        roundedOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(imageCornerRadius)).build();
        currentUserId = CommonUtils.getCurrentUserIdInt();
        chatAdapter = new MessageAdapter();

    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses a view from BaseFragment when it returns one, and otherwise inflates
        // dialog_live_chat with no parent.
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        root = root == null ? (ViewGroup) inflater.inflate(R.layout.dialog_live_chat, null) : root;

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public int getEnterAnimation() {

        Log.TRACE(TAG, "");

        return R.anim.translate_top_down;
    }

    @Override
    public int getExitAnimation() {

        Log.TRACE(TAG, "");

        return R.anim.translate_bottom_up;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the callbacks, autoJoin and owner id, maps the room type, then does the rest on a new
     * thread because the MUC calls block. The thread returns if already joined or left. It builds
     * the room object, subscribes when autoJoin is set, and, as owner, creates and configures the
     * room unless UiUtils already reports it. A guest subscribes before joining, and every path
     * that gets this far ends in joinRoom.
     */
    public void createGroupAndJoin(final String liveUserid, final int ownerId, String roomType, boolean autoJoin,
            final com.ixlavio.global.ui.v5.components.TileState listener,
            final com.ixlavio.global.ui.v5.components.TileState.PayloadCallback completionListener) {

        UiUtils.logLn("PG: OncamLiveChatDialogFragment: createGroupByXMPP");
        Log.DEBUG(TAG, "createGroupByXMPP(" + ownerId + ", " + roomType + ")");

        this.listener = listener;
        this.completionListener = completionListener;

        this.autoJoin = autoJoin;
        this.ownerId = ownerId;

        setSelectedUserId(liveUserid);

        updateRoomType(roomType);

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    if (joined) {
                        Log.WARNING(TAG, "already joined");
                        return;
                    }

                    if (left) {
                        Log.WARNING(TAG, "already left");
                        return;
                    }

                    String roomName = getRoomName();
                    // The room name is cached here because sendTextMessage, makeRoomPublic and
                    // sendDeleteMessageIq build their addresses from this field rather than from
                    // getRoomName.
                    OncamLiveChatDialogFragment.this.roomName = roomName;
                    chatRoom = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), roomName
                            + "@conference.chat.example");
                    Log.DEBUG(TAG, "room name is " + roomName);

                    if (OncamLiveChatDialogFragment.this.autoJoin) {
                        subscribeRoomPath(listener, completionListener);
                    }

                    if (ownerId == OncamApplication.getInstance().getSession().getCurrentUserId()) {
                        Log.DEBUG(TAG, "creating the room...");

                        // joinRoom records the room name with setLiveCallRoom after an owner join,
                        // so this check skips creating a room this client already set up.
                        if (!UiUtils.isLiveCallRoomExist(getRoomName())) {

                            try {

                                // Creates the room with the user id as nickname. Sending an empty
                                // submit form first accepts the server defaults, as XEP-0045 does
                                // for an instant room, and the configuration is then fetched and
                                // sent again.
                                chatRoom.create(String.valueOf(OncamApplication.getInstance().getSession()
                                        .getCurrentUserId()));
                                chatRoom.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));

                                Form originalForm = chatRoom.getConfigurationForm();
                                Form answerForm = originalForm.createAnswerForm();

                                // Copies the default answer of every visible field that has a
                                // variable into the answer form, so only the persistent-room flag
                                // below differs from the defaults.
                                for (Iterator<FormField> fields = originalForm.getFields(); fields.hasNext();) {
                                    FormField field = fields.next();

                                    if (!FormField.TYPE_HIDDEN.equals(field.getType())
                                            && (field.getVariable() != null)) {
                                        answerForm.setDefaultAnswer(field.getVariable());
                                    }
                                }

                                answerForm.setAnswer("muc#roomconfig_persistentroom", true);

                                chatRoom.sendConfigurationForm(answerForm);

                                // Sent after the configuration form, so the type change goes to a
                                // room that now exists.
                                makeRoomPublic(roomName);
                            } catch (Exception e) {

                                // An exception whose message contains "Missing acknowledge of room
                                // creation" is logged as the room already existing, and any other
                                // exception as an error. In both cases the thread continues to
                                // joinRoom.
                                if (e.getMessage() != null
                                        && e.getMessage().contains("Missing acknowledge of room creation")) {
                                    Log.DEBUG(TAG,
                                            "this room already exists: "
                                                    + e.getMessage());
                                } else {
                                    Log.ERROR(TAG, "createGroupByXMPP : Exception when creating the room: "
                                            + e.getMessage());
                                }

                                e.printStackTrace();
                            }

                        }

                    }

                    // Guests subscribe to the room path before joining. Owners subscribe inside
                    // joinRoom, unless autoJoin already subscribed them above.
                    if (ownerId != OncamApplication.getInstance().getSession().getCurrentUserId()) {

                        subscribeRoomPath(listener, completionListener);
                    }

                    joinRoom(listener, completionListener);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Removes queued join and retry messages so at most one attempt is pending. While connected, a
     * new thread rebuilds the room object from the current owner and type, drops the path
     * subscription and calls joinRoom. While not connected, or if building the room object throws,
     * it posts MSG_JOIN_ROOM again after SEND_DELAY, so it polls about once a second until
     * connected or until stopChat.
     */
    private void scheduleJoin() {

        uiHandler.removeMessages(HandlerMessages.MSG_JOIN_ROOM);
        uiHandler.removeMessages(HandlerMessages.MSG_RETRY_JOIN);

        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        String roomName = getRoomName();
                        OncamLiveChatDialogFragment.this.roomName = roomName;
                        chatRoom = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), roomName
                                + "@conference.chat.example");
                        Log.DEBUG(TAG, "room name is " + roomName);

                    } catch (Exception e) {
                        uiHandler.sendEmptyMessageDelayed(HandlerMessages.MSG_JOIN_ROOM, SEND_DELAY);
                        e.printStackTrace();
                        return;
                    }

                    // The subscription is dropped before joining. joinRoom subscribes again only
                    // for the owner, and on its second branch only when autoJoin is false.
                    unsubscribeRoomPath(listener, completionListener);
                    joinRoom(listener, completionListener);
                }

            }).start();

        } else {
            uiHandler.sendEmptyMessageDelayed(HandlerMessages.MSG_JOIN_ROOM, SEND_DELAY);
        }
    }

    /**
     * Reruns joinRoom on a new thread with the stored callbacks and the room object already built.
     * joinRoom's own checks decide whether anything happens.
     */
    private void retryJoin() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                joinRoom(listener, completionListener);
            }
        }).start();
    }

    /**
     * Stores the callbacks, owner, live user id and room type and clears joined and left, so a
     * join can run again on the same instance. autoJoin keeps its earlier value. While connected
     * it calls scheduleJoin at once, which starts its own thread; otherwise it posts the join
     * message after SEND_DELAY.
     */
    public void joinGroup(String liveUserid, int ownerId, String roomType,
            com.ixlavio.global.ui.v5.components.TileState listener,
            com.ixlavio.global.ui.v5.components.TileState.PayloadCallback completionListener) {

        this.listener = listener;
        this.completionListener = completionListener;

        Log.DEBUG(TAG, "createGroupByXMPP(" + ownerId + ", " + roomType + ")");
        this.ownerId = ownerId;

        setSelectedUserId(liveUserid);

        updateRoomType(roomType);

        joined = false;
        left = false;

        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
            scheduleJoin();
        } else {
            uiHandler.sendEmptyMessageDelayed(HandlerMessages.MSG_JOIN_ROOM, SEND_DELAY);
        }
    }

    /**
     * When the room object reports it is still joined, only the room-joined broadcast is resent
     * and the arguments are ignored. Otherwise it runs the full joinGroup path.
     */
    public void rejoinGroup(String liveUserid, int ownerId, String roomType,
            com.ixlavio.global.ui.v5.components.TileState listener,
            com.ixlavio.global.ui.v5.components.TileState.PayloadCallback completionListener) {

        if (chatRoom != null && chatRoom.isJoined()) {
            sendRoomJoinedBroadcast();
        } else {
            joinGroup(liveUserid, ownerId, roomType, listener, completionListener);
        }
    }

    /**
     * The path is "/home/" plus the room name, for example /home/live_call_42_publiccall.
     */
    private void subscribeRoomPath(com.ixlavio.global.ui.v5.components.TileState listener,
            com.ixlavio.global.ui.v5.components.TileState.PayloadCallback completionListener) {

        listener.subscribe("/home/" + getRoomName(), completionListener);
    }

    private void unsubscribeRoomPath(com.ixlavio.global.ui.v5.components.TileState listener,
            com.ixlavio.global.ui.v5.components.TileState.PayloadCallback completionListener) {

        listener.unsubscribe("/home/" + getRoomName(), completionListener);
    }

    /**
     * Checks left, joined and stopped in that order, then takes one of two branches. An owner
     * whose room is already recorded skips the MUC join: it sets the current room, subscribes and
     * marks the chat joined, or retries after RETRY_DELAY while disconnected. Otherwise it joins
     * the MUC if needed, records the room for an owner, sets the current room and marks the chat
     * joined. Any exception schedules MSG_RETRY_JOIN, so retries continue without limit until a
     * join succeeds, the chat is left, or stopChat runs.
     */
    private void joinRoom(com.ixlavio.global.ui.v5.components.TileState listener,
            com.ixlavio.global.ui.v5.components.TileState.PayloadCallback completionListener) {

        if (left) {
            Log.DEBUG(TAG, "already left");
            return;
        }

        if (joined) {
            Log.WARNING(TAG, "already joined");
            return;
        }

        if (stopped) {
            return;
        }

        Log.DEBUG(TAG, "joining the room...");

        try {

            if (ownerId == OncamApplication.getInstance().getSession().getCurrentUserId()
                    && UiUtils.isLiveCallRoomExist(getRoomName())) {

                OncamXmppConnection.getInstance().setCurrentRoomId(roomName);

                if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                    subscribeRoomPath(listener, completionListener);
                    joined = true;

                    // For a call restored by CallManager, the call room is also created or joined
                    // through XmppCallSender before the broadcast.
                    if (CallManager.getInstance() != null && CallManager.getInstance().isRestoredCall()) {
                        XmppCallSender.getInstance().createOrJoinLiveCallRoom();
                    }

                    sendRoomJoinedBroadcast();
                } else {
                    uiHandler.sendEmptyMessageDelayed(HandlerMessages.MSG_RETRY_JOIN, RETRY_DELAY);
                }

            } else {

                if (!chatRoom.isJoined()) {
                    // The nickname is the session user id, the same one used when the owner
                    // created the room.
                    chatRoom.join(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUserId()));

                    if (ownerId == OncamApplication.getInstance().getSession().getCurrentUserId() && !autoJoin) {
                        subscribeRoomPath(listener, completionListener);
                    }
                } else if (ownerId == OncamApplication.getInstance().getSession().getCurrentUserId()) {

                    if (!autoJoin) {
                        subscribeRoomPath(listener, completionListener);
                    }
                }

                if (ownerId == OncamApplication.getInstance().getSession().getCurrentUserId()) {
                    UiUtils.setLiveCallRoom(getRoomName());
                }

                // Set on both branches before joined becomes true, so code reacting to the
                // broadcast sees the current room id.
                OncamXmppConnection.getInstance().setCurrentRoomId(roomName);

                joined = true;
                Log.DEBUG(TAG, "joined the room");

                sendRoomJoinedBroadcast();
            }

        } catch (Exception e) {
            Log.ERROR(TAG, "joinRoom : Exception when joining the room");
            e.printStackTrace();
            uiHandler.sendEmptyMessageDelayed(HandlerMessages.MSG_RETRY_JOIN, RETRY_DELAY);
        }
    }

    /**
     * Sends an "xmpp_reconnect" broadcast with msg "RoomJoined" from the stored activity. It is
     * skipped while setActivity has not been called.
     */
    private void sendRoomJoinedBroadcast() {

        if (activity != null) {
            Intent oncamReconnectIntent = new Intent("xmpp_reconnect");
            oncamReconnectIntent.putExtra("msg", "RoomJoined");
            activity.sendBroadcast(oncamReconnectIntent);
        }
    }

    /**
     * Sends an IQ set to the room's conference address, from the connection's user, that marks the
     * room public with read-write permission for participants and viewers. The IQ is sent without
     * waiting for a reply, and any exception is only logged.
     */
    private void makeRoomPublic(String roomName) {

        Log.TRACE(TAG, "");

        IQ makeRoomPublicIq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns='http://jabber.org/protocol/muc#roomtype'><room type=\"public\"><permission on_participant=\"rw\" on_viewer=\"rw\"/></room></query>";
            }
        };

        try {
            String from = OncamXmppConnection.getInstance().getConnection().getUser();
            makeRoomPublicIq.setFrom(from);
            makeRoomPublicIq.setTo(roomName + "@conference.chat.example");

            makeRoomPublicIq.setType(IQ.Type.SET);
            PacketItem.setPriority(makeRoomPublicIq, 0);
            Log.INFO(TAG, "publicRoomIq.toXML() : " + makeRoomPublicIq.toXML());
            android.util.Log.v("", "sendMakeRoomPublicXmpp : " + makeRoomPublicIq.toXML());
            OncamXmppConnection.getInstance().getConnection().sendPacket(makeRoomPublicIq);
            Log.DEBUG(TAG, "sent publicRoomIq");
        } catch (Exception e) {
            Log.ERROR(TAG, "sendMakeRoomPublicXmpp : Exception");
            e.printStackTrace();
        }
    }

    /**
     * Built from the live fields, for example owner 42 with type "privatesession" gives
     * live_call_42_privatesession. After resetState it gives live_call_0_publiccall.
     */
    public String getRoomName() {
        return "live_call_" + ownerId + "_" + roomType;
    }

    private String roomName;

    private EditText inputText;

    private MessageAdapter chatAdapter = null;

    private ListView chatListView;

    /**
     * The delete IQ is posted to this thread, so its network send runs off the caller's thread.
     */
    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");

    private RelativeLayout selectedTopBar;

    /**
     * Read by worker threads and the UI alike. Joining sets it, and resetState or joinGroup clears
     * it.
     */
    private boolean joined = false;

    /**
     * Set by leaveRoom and then cleared again by its resetState. While true, joins and sends stop
     * early.
     */
    private boolean left = false;

    /**
     * When true, createGroupAndJoin subscribes before joining, and joinRoom then skips the owner's
     * own subscribe on its second branch.
     */
    private boolean autoJoin = false;

    /**
     * On ACTION_DOWN it records the touch point. On the first move whose vertical distance is over
     * 10 pixels and larger than the horizontal one, it stops checking for this gesture and hides
     * the keyboard if the finger moved down. For example, a press at (100,200) moved to (105,230)
     * hides it, while a move to (105,150) does not. It returns false, so the ListView still
     * handles scrolling.
     */
    private void setupListTouchListener(View v) {

        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    listScrollable = true;

                    touchDownPoint = new Point((int) event.getX(), (int) event.getY());

                    break;

                case MotionEvent.ACTION_MOVE:

                    if (touchDownPoint != null && listScrollable) {

                        if (Math.abs(touchDownPoint.y - (int) event.getY()) > 10
                                && Math.abs(touchDownPoint.y - (int) event.getY()) > Math.abs(touchDownPoint.x
                                        - (int) event.getX())) {

                            listScrollable = false;

                            // scroll down the list, close keyboard
                            if (touchDownPoint.y - (int) event.getY() <= 0) {

                                InputMethodManager inputManager = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                                inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                            }

                        }
                    }

                    break;
                }

                return false;
            }
        });
    }

    /**
     * Public entry to buildConversationMessage. It returns null for an empty user id and throws
     * NumberFormatException for a non-numeric one.
     */
    public ConversationMessage createConversationMessage(String fromUserId, String msgText, String timestamp,
            String msgId) {
        return buildConversationMessage(fromUserId, msgText, timestamp, msgId);
    }

    // OncamGoLive reaches createConversationMessage and onMessageReceived under these names; an own
    // message is the echo of one already listed, as onMessageReceived's own flag.
    public ConversationMessage createGiftMessage(String fromUserId, String msgText, String timestamp, String msgId) {
        return createConversationMessage(fromUserId, msgText, timestamp, msgId);
    }

    /**
     * Delegates unchanged, so the own-echo matching and the color assignment of onMessageReceived
     * apply.
     */
    public void addTextMessage(String fromUserId, String msgText, String timestamp, boolean own, String msgId,
            String subType) {
        onMessageReceived(fromUserId, msgText, timestamp, own, msgId, subType);
    }

    /**
     * Returns null for a null or empty sender. A timestamp that does not parse counts as 0. The
     * sender id must be numeric, or Integer.valueOf throws. Names come from the first PeopleInfo
     * whose JID user part equals the id, then from CallManager's user info. If neither matches,
     * both the user name and the full name stay the id itself, for example "42". The people list
     * from the connection must not be null here.
     */
    private ConversationMessage buildConversationMessage(String fromUserId, String msgText, String timestamp,
            String msgId) throws NumberFormatException {

        Log.TRACE(TAG, "");

        if (fromUserId == null || fromUserId.equals("")) {
            Log.ERROR(TAG, "Error: invalid userId");
            return null;
        }

        long msgTimestamp = 0;

        try {
            msgTimestamp = Long.parseLong(timestamp);
        } catch (Exception e) {
        }

        ConversationMessage message = new ConversationMessage();
        // The timestamp is divided by 1000 before it becomes a Date, so a timestamp of 5000000
        // gives a Date 5000 milliseconds after the epoch.
        message.setDate(new Date(msgTimestamp / 1000));
        message.setTimestamp(timestamp);
        message.setFromUserId(Integer.valueOf(fromUserId));
        message.setMessage(msgText);
        message.setMsgId(msgId);

        String userName = fromUserId;
        String userFullName = fromUserId;

        Boolean found = false;

        List<PeopleInfo> listPeopleInfo = OncamXmppConnection.getInstance().getPeopleInfos();

        for (int i = 0; i < listPeopleInfo.size(); i++) {

            PeopleInfo peopleInfo = listPeopleInfo.get(i);

            if (UiUtils.getUserIdFromJid(peopleInfo.userid).equals(fromUserId)) {

                userName = peopleInfo.username;
                userFullName = UiUtils.abbreviateFullName(peopleInfo.firstName, peopleInfo.lastName);

                found = true;
                break;
            }
        }

        if (!found) {
            UserInfo userinfo = null;

            if (CallManager.getInstance() != null) {
                userinfo = CallManager.getInstance().findUserInfo(Integer.valueOf(fromUserId));
            }

            if (userinfo != null) {
                userName = userinfo.getUserName();
                userFullName = userinfo.getRealname();
            }
        }

        message.setUserName(userName);
        message.setUserFullName(userFullName);

        return message;
    }

    /**
     * Read once in the constructor. The adapter compares senders with it to pick the device-owner
     * avatar layout.
     */
    private int currentUserId = 0;

    /**
     * Reads and clears the input first, so a blank entry is dropped but the field is still
     * emptied. The local entry is listed before the left and joined checks, so it stays in the
     * list whatever happens to the send. It has no timestamp yet, so it cannot be selected for
     * deletion until its echo supplies one. The body is {"msg":...,"callId":...} with subtype
     * "text".
     */
    public void sendTextMessage(EditText messageTxt) {

        // The address uses the cached roomName field and is only used in the log line below.
        String to = roomName + "@conference.chat.example";
        String msgText = messageTxt.getEditableText().toString();
        messageTxt.setText("");

        if (msgText == null || msgText.trim().length() == 0) {
            return;
        }

        ConversationMessage chatMsg = new ConversationMessage();
        chatMsg.setFromUserId(OncamApplication.getInstance().getSession().getCurrentUserId());
        chatMsg.setMessage(msgText);
        chatMsg.setDate(new Date());
        chatMsg.setUserFullName(UiUtils.abbreviateFullName(OncamApplication.getInstance().getSession()
                .getCurrentUser().getFirstName(), OncamApplication.getInstance().getSession().getCurrentUser()
                .getLastName()));
        chatMsg.setUserName(OncamApplication.getInstance().getSession().getCurrentUser().getUserName());
        chatMsg.setMsgId(CommonUtils.generateUniqueMsgId());

        addMessageToList(chatMsg);

        Log.INFO(TAG, "Sending text " + msgText + " to " + to);

        try {

            if (left) {
                Log.WARNING(TAG, "already left");
                return;
            }

            if (!joined) {
                Log.WARNING(TAG, "isnt joined");
                return;
            }

            org.jivesoftware.smack.packet.Message xmppChatMessage = chatRoom.createMessage();
            // The packet id equals the local message id, so an incoming copy with own set can find
            // this entry by id and fill in its timestamp.
            xmppChatMessage.setPacketID(chatMsg.getMsgId());

            JSONObject joChat = new JSONObject();
            joChat.put("msg", msgText);
            joChat.put("callId", OncamGoLive.getInstance2().getCallId());
            String chatJsonMsg = joChat.toString();

            xmppChatMessage.setBody(chatJsonMsg);
            OncamPacketUtils.setSubtype(xmppChatMessage, "text");

            chatRoom.sendMessage(xmppChatMessage);
            android.util.Log.i("joinPrese sent", xmppChatMessage.toXML());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onMessageReceived(final String fromUserId, final String msgText, String timestamp, boolean own,
            String msgId, String subType) {

        Log.TRACE(TAG, "");

        // With own set, this only updates a message already in the list: it sets the timestamp on
        // the first match. A match is a non-empty equal message id, or else equal text whose
        // timestamp is null or already equal. With no match nothing is added.
        if (own) {

            for (int i = 0; i < chatAdapter.messages.size(); i++) {

                if ((msgId != null) && chatAdapter.messages.get(i).getMsgId() != null
                        && !"".equals(chatAdapter.messages.get(i).getMsgId()) && !"".equals(msgId)
                        && msgId.equalsIgnoreCase(chatAdapter.messages.get(i).getMsgId())) {
                    chatAdapter.messages.get(i).setTimestamp(timestamp);
                    chatAdapter.notifyDataSetChanged();
                    Log.DEBUG(TAG, "refreshed text chat list");
                    return;
                } else if (msgText != null && msgText.equals(chatAdapter.messages.get(i).getMessage())

                        && ((chatAdapter.messages.get(i).getTimestamp() == null) || chatAdapter.messages.get(i)
                                .getTimestamp().equals(timestamp))) {

                    chatAdapter.messages.get(i).setTimestamp(timestamp);
                    chatAdapter.notifyDataSetChanged();
                    Log.DEBUG(TAG, "refreshed text chat list");
                    return;
                }
            }

            return;
        }

        // A sender that buildConversationMessage rejects gives null, setSubtype then throws, and
        // the catch leaves chatMsg null, so addMessageToList only logs it. This method changes the
        // adapter list and notifies it on the calling thread.
        ConversationMessage chatMsg = null;

        try {
            chatMsg = buildConversationMessage(fromUserId, msgText, timestamp, msgId);
            chatMsg.setSubtype(subType);
        } catch (Exception e) {
            Log.ERROR(TAG, "cant get conversation message");
            e.printStackTrace();
        }

        addMessageToList(chatMsg);

    }

    /**
     * Gives a new non-empty, non-highlighted user name the color at colorIndex and then advances
     * the index. For example, at index 5 the name gets USER_COLORS[5] and the index wraps to 1
     * because 6 equals the array length. The message is appended and the list refreshed, and a
     * null message is only logged.
     */
    private void addMessageToList(ConversationMessage chatMsg) {

        if (chatMsg != null) {

            String userName = chatMsg.getUserName();
            userName = userName == null ? "" : userName;

            if (userName.length() > 0 && !userName.equalsIgnoreCase(highlightedUserName)
                    && !userColorMap.containsKey(userName)) {
                userColorMap.put(userName, USER_COLORS[colorIndex]);

                if (++colorIndex == USER_COLORS.length) {
                    colorIndex = 1;
                }
            }

            chatAdapter.messages.add(chatMsg);
            chatAdapter.notifyDataSetChanged();
            Log.DEBUG(TAG, "added message of user " + userName + " into list");
        } else {
            Log.ERROR(TAG, "message is null");
        }

    }

    /**
     * On a new thread it returns early if already left, otherwise sets left and leaves the MUC.
     * The finally block runs on every path, the early return included, so each call ends in
     * resetState, which clears left again.
     */
    public void leaveRoom() {

        Log.DEBUG(TAG, "");

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    if (!joined) {
                        Log.DEBUG(TAG, "isnt joined");
                    }

                    if (left) {
                        Log.WARNING(TAG, "already left");
                        return;
                    }

                    left = true;

                    // The room is left only when an OncamGoLive instance exists and is not a
                    // chatter. In other cases only the local state is reset.
                    if (OncamGoLive.getInstance2() != null && !OncamGoLive.getInstance2().isChatter()) {
                        if (chatRoom != null) {
                            Log.DEBUG(TAG, "leaving... (is joined? " + chatRoom.isJoined() + ")");
                            chatRoom.leave();
                            Log.DEBUG(TAG, "left");
                        } else {
                            Log.DEBUG(TAG, "isnt joined");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    resetState();
                }
            }
        }).start();

    }

    /**
     * Called from leaveRoom's worker thread, so the message list is cleared through a post to the
     * main looper, and that clear runs after the field resets below. The fields go back to their
     * starting values, except roomType, which becomes "publiccall". Clearing left and stopped lets
     * a later createGroupAndJoin or joinGroup join again.
     */
    private void resetState() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                clearMessages();
            }
        });
        stopChat();

        chatRoom = null;
        ownerId = 0;
        roomType = "publiccall";
        roomName = "";
        highlightedUserName = "";
        joined = false;
        left = false;
        stopped = false;
        listScrollable = true;
        selectedTimestamp = "0";
    }

    /**
     * Inner adapter over the fragment's message list. It reads the fragment's selection, user ids
     * and image options. All rows use one layout mode at a time, either chat bubbles or the
     * compact bottom bar.
     */
    public class MessageAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_BOTTOM_BAR = 0;

        private static final int VIEW_TYPE_CHAT = 1;

        private int layoutType = VIEW_TYPE_CHAT;

        /**
         * Public and changed directly by the fragment. Every change is followed by
         * notifyDataSetChanged.
         */
        public ArrayList<ConversationMessage> messages = new ArrayList<ConversationMessage>();

        MessageAdapter() {
        }

        public boolean isBottomBar() {
            return layoutType == VIEW_TYPE_BOTTOM_BAR;
        }

        /**
         * Every later row uses the bottom-bar layout, and the notify call makes the list rebuild
         * the rows already shown.
         */
        public void switchToBottomBar() {
            Log.DEBUG(TAG, "switching layout type to bottom bar");
            layoutType = VIEW_TYPE_BOTTOM_BAR;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return layoutType;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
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
         * Rows are not clickable or selectable by the ListView itself. Selection goes through the
         * long-click listener set in getView.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Inflates the layout for the current mode, chooses the avatar view, and sets the text. In
         * bottom-bar mode it adds "name: " in USER_COLORS[5]. In chat mode it adds the full name,
         * the selection highlight, the long-press handler, the bubble side, the time and a day
         * header.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            boolean bottomBar = getItemViewType(position) == VIEW_TYPE_BOTTOM_BAR;

            if (convertView == null) {
                if (bottomBar) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.v4_text_chat_item_for_live_call_bottom_bar_change, null);
                } else {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.v4_basic_live_chat_message_container, null);
                }
            }

            final ConversationMessage message = (ConversationMessage) getItem(position);

            TextView msgText = (TextView) convertView.findViewById(R.id.v4_chat_message_text);
            TextView activeUserTxt = (TextView) convertView.findViewById(R.id.v4_chat_user_txt);

            ImageView dp = null;
            // Only inside a ListView whose id is chatListView do the user's own messages get the
            // device-owner avatar and the left spacer. In any other parent, every row uses the
            // other-user avatar and the right spacer.
            if (parent.getId() == R.id.chatListView) {
                if (message.getFromUserId() == currentUserId) {
                    dp = (ImageView) convertView.findViewById(R.id.device_owner_user_dp);
                    convertView.findViewById(R.id.device_owner_user_dp).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.user_dp).setVisibility(View.GONE);
                    convertView.findViewById(R.id.leftView).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.rightView).setVisibility(View.GONE);

                } else {
                    dp = (ImageView) convertView.findViewById(R.id.user_dp);
                    convertView.findViewById(R.id.device_owner_user_dp).setVisibility(View.GONE);
                    convertView.findViewById(R.id.user_dp).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.leftView).setVisibility(View.GONE);
                    convertView.findViewById(R.id.rightView).setVisibility(View.VISIBLE);
                }
            } else {
                dp = (ImageView) convertView.findViewById(R.id.user_dp);
                convertView.findViewById(R.id.device_owner_user_dp).setVisibility(View.GONE);
                convertView.findViewById(R.id.user_dp).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.leftView).setVisibility(View.GONE);
                convertView.findViewById(R.id.rightView).setVisibility(View.VISIBLE);

            }

            UiUtils.loadImage(message.getFromUserId(), getActivity(), dp, roundedOptions);

            msgText.setText(message.getMessageText());

            if (bottomBar) {
                activeUserTxt.setText(message.getUserName() + ": ");
                activeUserTxt.setTextColor(USER_COLORS[5]);
            } else {
                UiUtils.setFullName(activeUserTxt, message.getUserFullName());

                final TextView timestampTxt = (TextView) convertView.findViewById(R.id.v4_chat_message_timestamp);
                final View messageInner = convertView.findViewById(R.id.v4_basic_chat_message_inner);
                final ImageView avatarLeft = (ImageView) convertView
                        .findViewById(R.id.v4_basic_chat_message_avatar_left);
                final ImageView avatarRight = (ImageView) convertView
                        .findViewById(R.id.v4_basic_chat_message_avatar_right);

                // Highlights a row only for the user's own message whose timestamp equals the
                // selection, with "0" meaning none. The else branch is needed because recycled
                // views may still carry an earlier highlight.
                if (OncamApplication.getInstance().getSession().getCurrentUserId() == message.getFromUserId()
                        && message.getTimestamp() != null
                        && message.getTimestamp().equals(selectedTimestamp) && !selectedTimestamp.equals("0")) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.lightblue_for_highlight_rows));
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }

                // Only own messages with a timestamp that parses to a positive number become
                // selected. A local message not yet echoed has a null timestamp, fails to parse
                // and stays at 0. Selecting one clears the previous row's highlight, stores the
                // timestamp and shows the delete bar. It always returns true, consuming the
                // long-press.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View chatItem) {

                        Log.DEBUG(TAG, "User long-touched message of timestamp " + message.getTimestamp());

                        long msgTimestamp = 0;

                        if (OncamApplication.getInstance().getSession().getCurrentUserId() != message
                                .getFromUserId()) {
                            Log.DEBUG(TAG, "Not own user's message");
                        } else {

                            try {
                                msgTimestamp = Long.parseLong(message.getTimestamp());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (msgTimestamp <= 0) {
                                Log.DEBUG(TAG, "invalid timestamp");
                            } else {

                                if (selectedView != null) {
                                    selectedView.setBackgroundColor(Color.TRANSPARENT);
                                }

                                selectedTimestamp = message.getTimestamp();
                                chatItem.setBackgroundColor(getResources().getColor(R.color.lightblue_for_highlight_rows));
                                selectedView = chatItem;
                                selectedTopBar.setVisibility(View.VISIBLE);
                            }
                        }
                        return true;
                    }
                });

                // Incoming messages show the right avatar, the right_bubble drawable and right
                // gravity. The user's own messages use the left avatar, the left_bubble drawable
                // and left gravity.
                final boolean incomingMessage = OncamApplication.getInstance().getSession().getCurrentUserId() != message
                        .getFromUserId();

                avatarLeft.setVisibility(incomingMessage ? View.GONE : View.VISIBLE);
                avatarRight.setVisibility(incomingMessage ? View.VISIBLE : View.GONE);

                try {

                    // The left avatar always shows the session user's profile picture. Any
                    // exception goes to the application's exception trap, so the row still
                    // renders.
                    ImageLoader.getInstance().displayImage(
                            OncamApplication.getInstance().getSession().getCurrentUser()
                                    .getProfilePictureUrl(), avatarLeft);

                } catch (Exception e) {
                    OncamApplication.exceptionTrap(e);
                }

                UiUtils.loadImage(message.getFromUserId(), getActivity(), avatarRight);

                int backgroundResourceId = incomingMessage ? R.drawable.right_bubble : R.drawable.left_bubble;
                int gravity = incomingMessage ? Gravity.RIGHT : Gravity.LEFT;

                ((RelativeLayout) convertView.findViewById(R.id.content_view)).setGravity(gravity);

                messageInner.setBackgroundResource(backgroundResourceId);

                // Uses the fragment's resources, so the fragment must be attached while rows are
                // built.
                Locale curLocale = OncamLiveChatDialogFragment.this.getResources().getConfiguration().locale;

                // A 12-hour time with a marker, so 14:05 shows as 02:05 followed by the PM marker.
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", curLocale);

                timestampTxt.setText(timeFormat.format(message.getDate()));

                RelativeLayout dayLayout = (RelativeLayout) convertView
                        .findViewById(R.id.v4_oncam_conversation_top_layout);
                TextView dayTxt = (TextView) dayLayout.findViewById(R.id.chat_lastday_txt);

                // The header shows for the first row and whenever the previous row falls on a
                // different calendar day.
                Date previousDate = position > 0 ? ((ConversationMessage) getItem(position - 1)).getDate() : null;
                // The deprecated Date getters compare year, month and day of month in the default
                // time zone, so two messages on the same local day share one header.
                boolean showDate = previousDate == null || previousDate.getYear() != message.getDate().getYear()
                        || previousDate.getMonth() != message.getDate().getMonth()
                        || previousDate.getDate() != message.getDate().getDate();

                if (showDate) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", curLocale);

                    final String dateText = dateFormat.format(message.getDate());
                    dayLayout.setVisibility(View.VISIBLE);
                    dayTxt.setText(dateText);

                } else {
                    dayLayout.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Searches depth-first, in child order, for a leaf view whose on-screen rectangle contains
         * the screen point (x, y). A hit found inside a nested group is returned only if it is
         * shown, while a direct leaf hit is returned without a visibility check. It returns null
         * when nothing matches.
         */
        @SuppressLint("NewApi")
        private View findViewAt(ViewGroup group, int x, int y) {

            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ViewGroup) {

                    child = findViewAt((ViewGroup) child, x, y);

                    if (child != null && child.isShown()) {
                        return child;
                    }

                } else {

                    int location[] = new int[2];

                    child.getLocationOnScreen(location);

                    Rect bounds = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1]
                            + child.getHeight());

                    if (bounds.contains(x, y)) {
                        return child;
                    }
                }
            }

            return null;
        }

        /**
         * Walks backwards so that removing an item does not shift indices still to be visited, and
         * removes every message with that timestamp. The selection, the highlight and the top bar
         * are always cleared, but the list is notified only when something was removed.
         */
        private void removeMessagesByTimestamp(String timestamp) {

            Log.TRACE(TAG, "removeMessage" + "(" + timestamp + ")");

            int i = messages.size() - 1;

            boolean removedItem = false;

            for (; i >= 0; i--) {
                final ConversationMessage message = messages.get(i);

                if (message.getTimestamp() != null && message.getTimestamp().equals(timestamp)) {
                    Log.DEBUG(TAG, "removed message at index " + i);
                    removedItem = true;
                    messages.remove(i);
                }
            }

            if (selectedView != null) {
                selectedView.setBackgroundColor(Color.TRANSPARENT);
            }

            selectedTimestamp = "0";
            selectedView = null;
            selectedTopBar.setVisibility(View.GONE);

            if (removedItem) {
                notifyDataSetChanged();
            }
        }

    }

    /**
     * The row view last highlighted by a long-press. It is cleared to transparent when another row
     * is picked or messages are removed.
     */
    private View selectedView = null;

    /**
     * Changes the adapter and notifies it, so it must run on the main thread, which is why
     * resetState posts it.
     */
    public void clearMessages() {
        chatAdapter.messages.clear();
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Builds an IQ set carrying a grpstorage delete command with the timestamp in a data-form
     * field, addressed to the room's storage service. It returns early if setting the address
     * throws. The send runs on networkThread, where left and joined are checked again at send
     * time, and it is skipped while the connection is null. Exceptions are only logged through
     * onException.
     */
    private void sendDeleteMessageIq(final String timestamp) {

        Log.INFO(TAG, "sendXmppMessageForDeleteMessage" + "(" + timestamp + ")");

        final IQ deleteMessageIq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='grpstorage' action='delete'><x xmlns='jabber:x:data' type='submit'><field var='timestamp'><value>"
                        + timestamp + "</value></field></x></command>";
            }
        };

        IQ.setDefaultXmlns("jabber:client");

        try {
            deleteMessageIq.setTo(roomName + "@storage.chat.example");
        } catch (Exception e) {
            Log.ERROR(TAG, "Error setting 'to' field");
            e.printStackTrace();
            return;
        }

        deleteMessageIq.setType(IQ.Type.SET);
        Log.INFO(TAG, "iq message is : " + deleteMessageIq.toXML());

        networkThread.post(new AsyncNetworkThread.NetworkTask() {

            @Override
            public Object call() throws Exception {
                return sendIqPacket();
            }

            public Void sendIqPacket() throws Exception {

                if ((left)) {
                    Log.WARNING(TAG, "already left");
                } else if (!joined) {
                    Log.WARNING(TAG, "isnt joined");
                } else {

                    if (OncamXmppConnection.getInstance().getConnection() != null) {
                        OncamXmppConnection.getInstance().getConnection().sendPacket(deleteMessageIq);
                    }
                }

                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Drops the PayloadSubscriber subscription when the fragment is destroyed, after the base
        // class cleanup.
        PayloadSubscriber.getInstance().unsubscribe();
    }
}
