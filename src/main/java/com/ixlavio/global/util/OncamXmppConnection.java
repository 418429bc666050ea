/*
 * Keeps one shared instance that sits on XmppManager's connection: connection queries are handed
 * to XmppManager, and forceconnect also attaches two packet listeners to whatever connection
 * results. Incoming messages go through onMessage to ack, recording-event, group or one-to-one
 * handling, and IQ results go through onResult to the top lists, room members, room and
 * conversation history, feed posts, call history and auto recordings. Most outcomes reach the
 * screens as broadcasts, and the one-to-one conversation list changes on the main thread, with the
 * registered observer run right after. Outgoing packets leave through send on the "_xmpp"
 * background thread, and database work runs on DbExecutor.
 */
package com.ixlavio.global.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixlavio.global.AppConstants;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.base.ApiClientProvider;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.PrivateRoomInfo;
import com.ixlavio.global.model.RoomMemberInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.downloader.DownloadManager;
import com.ixlavio.global.service.MobileClientAPI;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.CallHistoryDao;
import com.ixlavio.global.usercache.CallHistoryDto;
import com.ixlavio.global.usercache.ContactCache;
import com.ixlavio.global.usercache.DownloadDao;
import com.ixlavio.global.usercache.DownloadDto;
import com.ixlavio.global.usercache.VideoRecordingDao;
import com.ixlavio.global.usercache.UserDaoUtils;
import com.ixlavio.global.usercache.VideoRecordingDto;
import com.ixlavio.global.util.xmpp.RosterPaginationManager;
import com.ixlavio.global.util.xmpp.XmppMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.CallHistory;
import org.jivesoftware.smack.packet.CallResponse;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.TopRoom;
import org.jivesoftware.smack.packet.TopUsers;
import org.jivesoftware.smack.packet.VideoMessage;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.jivesoftware.smackx.packet.AutoRecordingItems;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.RoomMembers;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application-mode face of the XMPP connection. The connection itself (connect, login,
 * roster, ping, reconnect commands and the call/permission packets) is XmppManager's, so both modes
 * share one connection and one packet dispatch; this class adds what the app's screens use on
 * top: the open conversation, room members and history, feed posts, top lists, call history,
 * recording events between call peers, media messages and auto recordings. Its listeners go on
 * the connection after every forceconnect. Broadcasts go through the application context.
 */
public class OncamXmppConnection extends BaseXmppConnection {

    private static final String TAG = OncamXmppConnection.class.getSimpleName();
    /**
     * Created lazily by getInstance under the class lock, so every caller shares the same lists
     * and listeners.
     */
    private static OncamXmppConnection instance;

    /** Guest list ("id,first,last;…") of a call the user hosts, by call id. */
    public static final Map<String, String> FOR_HOST_TEMP_MEMBER = Collections.synchronizedMap(new HashMap<String, String>());

    /** Recording event elements, sent and read as &lt;recordingstart&gt;&lt;uploadid/&gt;&lt;filename/&gt;&lt;len/&gt;…. */
    private static final Set<String> RECORDING_EVENTS = new HashSet<String>();

    static {
        // The set matches by element name only. An "ack" in the oncam:chat namespace is a message
        // receipt and onMessage catches it earlier, so only a recording ack in oncam:recording, as
        // sendRecordingEvent writes it, gets here.
        Collections.addAll(RECORDING_EVENTS, "recordingstart", "recordingstop", "recordingfail", "ack");
    }

    /**
     * Changed on the main thread (onMainThread) while holding its own lock. getConversationList
     * hands out this same list, not a copy.
     */
    private final ArrayList<ConversationMessage> conversationList = new ArrayList<ConversationMessage>();
    /**
     * A single observer. setConversationObserver replaces it, and when it is null a change
     * triggers no redraw.
     */
    private Runnable conversationObserver;
    /**
     * Replaced as a whole on each RoomMembers answer, so it holds the members of the most recently
     * answered room.
     */
    private final ArrayList<RoomMemberInfo> roomMemberInfos = new ArrayList<RoomMemberInfo>();
    /**
     * Grows with each non-empty grpstorage answer. Nothing in this class clears it.
     */
    private final ArrayList<AdHocCommandData.ItemForHistory> currentRoomHistory = new ArrayList<AdHocCommandData.ItemForHistory>();
    /**
     * Each feeds answer is appended to what is already here, not swapped in for it.
     */
    private final ArrayList<AdHocCommandData.ItemForFeedPost> profilePostList = new ArrayList<AdHocCommandData.ItemForFeedPost>();
    /**
     * Both top lists are cleared and refilled under their own lock in onResult, so a getter's copy
     * holds either the whole previous answer or the whole new one.
     */
    private final List<TopUsers.Item> topUsersList = Collections.synchronizedList(new ArrayList<TopUsers.Item>());
    private final List<TopRoom.Item> topRoomsList = Collections.synchronizedList(new ArrayList<TopRoom.Item>());
    /** Ids of the auto-recording removal requests still waiting for their answer. */
    private final Set<String> pendingRemovals = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Held for callers and read back by getCurrentRoomId. No other code in this class reads it.
     */
    private String currentRoomId;
    private String ytPublisherId;
    /**
     * The connection that already carries this class's two listeners. Comparing against it keeps a
     * second pair from being added when forceconnect ends up with the same connection object.
     */
    private XMPPConnection listenedConnection;
    /**
     * Single named background thread. Every outgoing packet (send), roster removal and room lookup
     * is posted here, so they leave in posting order and off the UI thread.
     */
    private final AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");

    public static synchronized OncamXmppConnection getInstance() {
        // First call creates the instance; the method is synchronized, so two threads cannot
        // create two.
        if (instance == null) {
            instance = new OncamXmppConnection();
        }
        return instance;
    }

    private OncamXmppConnection() {
        super();
    }

    // ---------------------------------------------------------------- connection

    @Override
    public XMPPConnection getConnection() {
        // Can be null before XmppManager has connected. registerListeners, send and the background
        // tasks check for that before using it.
        return XmppManager.getInstance().getConnection();
    }

    public boolean isConnectedAndAuthenticated() {
        // Login state is XmppManager's, not tracked here.
        return XmppManager.getInstance().isLoggedIn();
    }

    @Override
    public void sendPresence() {
        XmppManager.getInstance().sendPresence();
    }

    @Override
    public String sendXmppToGetRoster(int offset) {
        return XmppManager.getInstance().sendXmppToGetRoster(offset);
    }

    public int getPingInterval() {
        return XmppManager.getInstance().getPingInterval();
    }

    /**
     * Drops any connection and logs in again with the stored user (UiUtils.loadUserInfo). The XMPP
     * host comes from the backend's config (XmppManager.applyRedirectConfig, asked through the
     * app's MobileClientAPI). Runs on the caller's thread; errors surface as XmppManager's
     * failure commands and broadcasts.
     */
    public synchronized void forceconnect(Context context) {
        XmppManager manager = XmppManager.getInstance();
        // When no user is stored, the manager keeps whatever user it was last given.
        UserInfo user = UiUtils.loadUserInfo(context);
        if (user != null) {
            manager.setUserInfo(user);
        }
        // The provider looks the client up on each call, so it returns null while the application
        // instance is missing rather than caching a stale client.
        manager.setApiClientProvider(new ApiClientProvider() {
            @Override
            public MobileClientAPI getApiClient() {
                return OncamApplication.getInstance() == null ? null
                        : OncamApplication.getInstance().getSdkMobileClientAPI();
            }
        });
        manager.setCallListener(ContactCache.getInstance(context)); // friends' live calls into the cache
        // The same contact cache receives status changes as well as live calls.
        manager.setStatusListener(ContactCache.getInstance(context));
        // Runs synchronously. The connection it leaves behind may be a new object, which is why
        // listeners are registered afterwards and not before.
        manager.forceConnect(context);
        // Must follow forceConnect. A new connection gets fresh listeners, and the same one is
        // skipped by the check in registerListeners.
        registerListeners(manager.getConnection());
    }

    private synchronized void registerListeners(final XMPPConnection connection) {
        // A null connection, or one already carrying the listeners, leaves everything as is.
        if (connection == null || connection == listenedConnection) {
            return;
        }
        listenedConnection = connection;
        // Receives every Message. Any exception from the handlers is logged here instead of being
        // thrown into the connection's listener dispatch.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                try {
                    onMessage((Message) packet);
                } catch (Exception e) {
                    Log.ERROR(TAG, "message handling failed: " + e);
                }
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Message;
            }
        });
        // Receives IQs of type RESULT only, so error, get and set IQs never reach onResult.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                try {
                    onResult((IQ) packet);
                } catch (Exception e) {
                    Log.ERROR(TAG, "result handling failed: " + e);
                }
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.RESULT;
            }
        });
    }

    // ---------------------------------------------------------------- incoming

    private void onMessage(Message message) {
        // Error replies are dropped before any extension or body is looked at.
        if (message.getType() == Message.Type.error) {
            return;
        }
        // Checked first: a receipt from the server ends handling here even if the message also has
        // a body.
        PacketExtension ack = message.getExtension("ack", "oncam:chat");
        if (ack instanceof DefaultPacketExtension) {
            onAck(message.getPacketID(), ((DefaultPacketExtension) ack).getValue("timestamp"));
            return;
        }
        // The first extension whose element name is a recording event wins. The remaining
        // extensions and the body are not handled.
        for (PacketExtension ext : message.getExtensions()) {
            if (ext instanceof DefaultPacketExtension && RECORDING_EVENTS.contains(ext.getElementName())) {
                onRecordingEvent(message, (DefaultPacketExtension) ext);
                return;
            }
        }
        // Without a receipt, a recording event or a body, nothing below has data to use.
        if (message.getBody() == null) {
            return;
        }
        String subtype = XmppMessage.getSubtype(message);
        // Group chat goes to onGroupMessage. Chat and normal become conversation messages, and any
        // other type, such as headline, is dropped.
        if (message.getType() == Message.Type.groupchat) {
            onGroupMessage(message, subtype);
        } else if (message.getType() == Message.Type.chat || message.getType() == Message.Type.normal) {
            // These two subtypes are not kept in the conversation list.
            if ("live_call_message".equals(subtype) || "avatar".equals(subtype)) {
                return;
            }
            final ConversationMessage c = new ConversationMessage();
            // User ids are the JID local part parsed as a number: from "1234@host/res" parseName
            // gives "1234" and toInt gives 1234.
            c.setFromUserId(OncamPacketUtils.toInt(StringUtils.parseName(message.getFrom())));
            c.setToUserId(OncamPacketUtils.toInt(StringUtils.parseName(message.getTo())));
            c.setMessage(message.getBody());
            // Date and timestamp are the local receive time. onAck later sets the server's
            // timestamp on messages this user sent.
            c.setDate(new Date());
            c.setMsgId(message.getPacketID());
            c.setSubtype(subtype);
            c.setTimestamp(String.valueOf(System.currentTimeMillis()));
            // For an audio message this fills the media url and duration from the JSON body; other
            // subtypes are untouched.
            readAudio(c);
            final String from = StringUtils.parseName(message.getFrom());
            // The message is built on the connection's thread but added on the main thread, then
            // the observer and both broadcasts follow in that order, each carrying the sender's
            // user id.
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (conversationList) {
                        conversationList.add(c);
                    }
                    conversationChanged();
                    broadcast(new Intent("RefreshRecentList").putExtra("from", from));
                    broadcast(new Intent("ConversationMessage").putExtra("from", from));
                }
            });
        }
    }

    /**
     * The server's ack of a one-to-one message this user sent (its packet id): the message is
     * stored ("0", sent), under the server's timestamp, which its selection and delete name.
     */
    private void onAck(final String msgId, final String timestamp) {
        // Every listed message with a matching packet id is marked, not only the first one. A null
        // msgId matches none.
        onMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (conversationList) {
                    for (ConversationMessage m : conversationList) {
                        if (msgId != null && msgId.equals(m.getMsgId())) {
                            m.setAck("0");
                            m.setTimestamp(timestamp);
                        }
                    }
                }
                // The observer runs even when no message matched.
                conversationChanged();
            }
        });
    }

    /**
     * The conversation list backs the open conversation's adapter: it changes on the UI thread
     * only, and the observer (the open conversation) redraws in the same step.
     */
    private static void onMainThread(Runnable change) {
        // A new main-looper Handler per call. Posted work runs later, in posting order, never
        // inside the caller.
        new Handler(Looper.getMainLooper()).post(change);
    }

    public void setConversationObserver(Runnable observer) {
        // Called with the open conversation's redraw. Passing null stops redraws.
        conversationObserver = observer;
    }

    private void conversationChanged() {
        // Runs synchronously on the calling thread, which is the main thread for every change
        // posted through onMainThread.
        if (conversationObserver != null) {
            conversationObserver.run();
        }
    }

    /**
     * Stored messages of the open conversation (node 11storage) join its list once each (by
     * message id), in time order.
     */
    private void addConversationHistory(List<AdHocCommandData.ItemForHistory> history) {
        synchronized (conversationList) {
            for (AdHocCommandData.ItemForHistory item : history) {
                // Each history item is compared against the whole list, so the cost is items times
                // list size. An item with a null message id never counts as listed and is always
                // added.
                boolean listed = false;
                for (ConversationMessage m : conversationList) {
                    listed |= item._msgID != null && item._msgID.equals(m.getMsgId());
                }
                if (!listed) {
                    ConversationMessage c = new ConversationMessage();
                    c.setFromUserId(OncamPacketUtils.toInt(item._name));
                    c.setMessage(item._body);
                    c.setMsgId(item._msgID);
                    c.setSubtype(item._stype);
                    c.setTimestamp(item._timestamp);
                    // The date comes from the same millisecond timestamp that sortMessages uses.
                    c.setDate(new Date(OncamPacketUtils.toLong(item._timestamp)));
                    readAudio(c);
                    conversationList.add(c);
                }
            }
            // Sorted once, after every item is added and while still holding the lock, so live and
            // stored messages interleave in one order.
            ListSorter.sortMessages(conversationList);
        }
    }

    /** An audio message's body is JSON: its url and length in seconds go to its media. */
    private static void readAudio(ConversationMessage c) {
        if (!"audio".equals(c.getSubtype())) {
            return;
        }
        try {
            // optString with a null fallback gives null for a missing key, so an absent url or
            // duration leaves that media field null.
            JSONObject json = new JSONObject(c.getMessage());
            c.mMediaMessage.url = json.optString("url", null);
            c.mMediaMessage.duration = json.optString("duration", null);
        } catch (Exception e) {
            Log.ERROR(TAG, "audio message without its JSON: " + c.getMessage());
        }
    }

    /**
     * Peer recording events of a 1:1 call: broadcast as "recordingEventReceived"; an "ack" that
     * names the uploaded file also starts its download (OneToOneRecoringHandler).
     */
    private void onRecordingEvent(Message message, DefaultPacketExtension ext) {
        // Every event field goes into the broadcast. Values missing from the element arrive as
        // null extras.
        Intent intent = new Intent("recordingEventReceived");
        intent.putExtra("recordingEventFrom", StringUtils.parseName(message.getFrom()));
        intent.putExtra("recordingEventPacketid", message.getPacketID());
        intent.putExtra("recordingEventType", ext.getElementName());
        intent.putExtra("recordingEventUploadid", ext.getValue("uploadid"));
        intent.putExtra("recordingEventFilename", ext.getValue("filename"));
        intent.putExtra("recordingEventLen", ext.getValue("len"));
        broadcast(intent);
        String filename = ext.getValue("filename");
        // An ack answering a recordingstart carries no filename (startRecordingACK passes null),
        // so it is only broadcast. An ack from stopRecordingACK names the file and also starts the
        // download.
        if ("ack".equals(ext.getElementName()) && filename != null && filename.length() > 0) {
            Context context = OncamApplication.getContext();
            // Copies every extra of the broadcast into an explicit intent for the handler class,
            // with its download action.
            Intent download = new Intent(intent).setClass(context, OneToOneRecoringHandler.class)
                    .setAction(OneToOneRecoringHandler.DOWNLOAD_ACTION);
            context.sendBroadcast(download);
        }
    }

    private void onGroupMessage(Message message, String subtype) {
        String from = message.getFrom();
        String sender = StringUtils.parseResource(from);
        XMPPConnection connection = getConnection();
        // The local part of this user's own JID, or null without a connection. It is compared with
        // the sender's nickname to flag own messages.
        String me = connection == null ? null : StringUtils.parseName(connection.getUser());
        // A delayed (history) message keeps its original time; otherwise the receive time is used.
        // Either is multiplied by 1000, so 1,000 ms becomes 1,000,000.
        DelayInformation delay = (DelayInformation) message.getExtension("x", "jabber:x:delay");
        // in microseconds, as the server keeps a room message's time
        long time = (delay != null && delay.getStamp() != null ? delay.getStamp().getTime() : System.currentTimeMillis()) * 1000;
        // A live call's message is JSON: the call's id, and the text ("msg") or the gift ("giftURL").
        String body = message.getBody();
        // A like returns before any JSON parsing. Its extras are the room id, this user's id, the
        // sender's nickname and the time.
        if ("like".equals(subtype)) { // a like in a call's room floats a heart on the call screen
            broadcast(new Intent(AppConstants.XmppEvents.liveChatroomHeartLike).putExtra("roomid", StringUtils.parseName(from))
                    .putExtra("userid", me).putExtra("who_send", sender).putExtra("sent", String.valueOf(time)));
            return;
        }
        // All three stay null for a plain-text body or when parsing fails.
        String callId = null, url = null, duration = null;
        // Only a body starting with "{" is parsed. {"callId":"c1","msg":"hi"} gives callId "c1"
        // and body "hi", and {"giftURL":"u"} gives body "u". JSON with neither key keeps the raw
        // JSON string as its body.
        if (body.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(body);
                callId = json.optString("callId", null);
                if ("audio".equals(subtype)) { // a voice note: its upload's url and length
                    url = json.optString("url", null);
                    duration = json.optString("duration", null);
                }
                body = json.has("giftURL") ? json.getString("giftURL") : json.optString("msg", body);
            } catch (JSONException e) {
                // a plain text
            }
        }
        // One "chatRoomFilter" broadcast carries the whole message. The subtype appears twice,
        // under two keys.
        Intent intent = new Intent("chatRoomFilter");
        intent.putExtra("roomId", StringUtils.parseName(from));
        intent.putExtra("ChatRoom_Message_CallId", callId);
        intent.putExtra("groupchatsentId", sender);
        intent.putExtra("newGroupMessage", body);
        intent.putExtra("newGroupMessage_Timestamp", String.valueOf(time));
        intent.putExtra("newGroupMessage_msgId", message.getPacketID());
        intent.putExtra("newGroupMessage_url", url);
        intent.putExtra("newGroupMessage_duration", duration);
        intent.putExtra("newGroupMessage_msg_subtype", subtype);
        intent.putExtra("ChatRoom_Message_BodyType", subtype);
        // Own messages are those whose room nickname equals this user's JID local part. A null
        // sender is never own.
        intent.putExtra("newGroupMessage_own", sender != null && sender.equals(me));
        broadcast(intent);
    }

    private void onResult(IQ iq) {
        // The IQ subclasses come from the connection's providers. Dispatch is by class, and any
        // other result is ignored.
        if (iq instanceof TopUsers) {
            // Clear and refill happen under the list's own lock, the same lock getTopUsersList
            // copies under.
            synchronized (topUsersList) {
                topUsersList.clear();
                topUsersList.addAll(((TopUsers) iq).getItems());
            }
            broadcast(new Intent("topUsers"));
        } else if (iq instanceof TopRoom) {
            synchronized (topRoomsList) {
                topRoomsList.clear();
                topRoomsList.addAll(((TopRoom) iq).getItems());
            }
            broadcast(new Intent("topRooms"));
        } else if (iq instanceof CallHistory) {
            // Saving and the "VideoCallHistory" broadcast happen on DbExecutor.
            storeCallHistory(((CallHistory) iq).getItems());
        } else if (iq instanceof RoomMembers) {
            // The new list is built without the lock and swapped in under it, so readers never see
            // a partly filled list.
            ArrayList<RoomMemberInfo> members = new ArrayList<RoomMemberInfo>();
            for (Iterator<RoomMembers.Item> it = ((RoomMembers) iq).getItems(); it.hasNext(); ) {
                RoomMembers.Item item = it.next();
                RoomMemberInfo info = new RoomMemberInfo();
                // Member ids are reduced to the JID local part, e.g. "1234@host" gives "1234".
                info.jid = StringUtils.parseName(item._jid);
                info.affiliation = item._affiliation;
                info.username = item._username;
                info.firstname = item._firstname;
                info.lastname = item._lastname;
                info.url1 = item._url1;
                info.url2 = item._url2;
                members.add(info);
            }
            synchronized (roomMemberInfos) {
                roomMemberInfos.clear();
                roomMemberInfos.addAll(members);
            }
            // Carries the answer's packet id along with the notice that the list was replaced.
            broadcast(new Intent("FetchedRoomMemberList").putExtra("fetchRoomMemberPacketid", iq.getPacketID()));
        } else if (iq instanceof AdHocCommandData) {
            AdHocCommandData data = (AdHocCommandData) iq;
            if ("feeds".equals(data.getNode())) {
                synchronized (profilePostList) {
                    profilePostList.addAll(data.getFeedPosts());
                }
                broadcast(new Intent("FetchedProfilePostList"));
            } else if ("grpstorage".equals(data.getNode()) && !data.getHistory().isEmpty()) {
                synchronized (currentRoomHistory) {
                    currentRoomHistory.addAll(data.getHistory());
                }
                broadcast(new Intent("FetchedRoomHistory").putExtra("roomId", StringUtils.parseName(iq.getFrom())));
            } else if ("11storage".equals(data.getNode())) {
                final List<AdHocCommandData.ItemForHistory> history = data.getHistory();
                final String from = StringUtils.parseName(iq.getFrom());
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        addConversationHistory(history);
                        conversationChanged();
                        broadcast(new Intent("ConversationFetchedHistory").putExtra("from", from));
                    }
                });
            } else if ("qrgroup".equals(data.getNode())) {
                // Without a form the answer is "QRGroupInvalid" with no extras. Otherwise each
                // field's variable becomes an extra holding its first value, or "" when the field
                // has no value.
                Intent found = new Intent(data.getForm() == null ? "QRGroupInvalid" : "QRGroupJoinedList");
                for (Iterator<FormField> it = data.getForm() == null ? null : data.getForm().getFields(); it != null && it.hasNext(); ) {
                    FormField field = it.next();
                    found.putExtra(field.getVariable(), field.getValues().hasNext() ? field.getValues().next() : "");
                }
                broadcast(found);
            }
        } else if (iq instanceof AutoRecordingItems) {
            // remove returns true only when this answer's id was recorded by
            // removeAutoRecordingFromServer. Either way, the answer's items are passed to
            // queueAutoRecordings.
            if (pendingRemovals.remove(iq.getPacketID())) {
                broadcast(new Intent("AutoRecordingDeletionCompleted"));
            }
            queueAutoRecordings(((AutoRecordingItems) iq).getItems());
        } else if (iq instanceof CallResponse) {
            // Carries the call id and status of the server's answer to a call command.
            broadcast(new Intent("call_response").putExtra("call_id", ((CallResponse) iq).getCallId())
                    .putExtra("status", ((CallResponse) iq).getStatus()));
        }
    }

    // ---------------------------------------------------------------- lists

    /** The messages of the open 1:1 conversation, incoming ones appended as they arrive. */
    public ArrayList<ConversationMessage> getConversationList() {
        // The live list, not a copy. It changes on the main thread under its own lock.
        return conversationList;
    }

    public ArrayList<RoomMemberInfo> getRoomMemberInfos() {
        // The live list. onResult replaces its contents under its lock on the connection's thread.
        return roomMemberInfos;
    }

    public ArrayList<AdHocCommandData.ItemForHistory> getCurrentRoomHistory() {
        // The live list. grpstorage answers append to it under its lock.
        return currentRoomHistory;
    }

    public ArrayList<AdHocCommandData.ItemForFeedPost> getProfilePostList() {
        // The live list. feeds answers append to it under its lock.
        return profilePostList;
    }

    /** A copy of the last top-users answer ("topUsers" broadcast). */
    public List<TopUsers.Item> getTopUsersList() {
        synchronized (topUsersList) {
            // The copy is taken under the list's lock, so it holds one complete answer.
            return new ArrayList<TopUsers.Item>(topUsersList);
        }
    }

    /** A copy of the last top-rooms answer ("topRooms" broadcast). */
    public List<TopRoom.Item> getTopRoomsList() {
        synchronized (topRoomsList) {
            return new ArrayList<TopRoom.Item>(topRoomsList);
        }
    }

    /** The roster contacts (subscription both), kept by XmppManager. */
    public List<PeopleInfo> getPeopleInfos() {
        // Callers that iterate this list lock on it, as isFriend, isUserOnline and
        // getFavoriteUsersIds do.
        return XmppManager.getInstance().getPeopleList();
    }

    public void refreshPeopleInfos() {
        XmppManager.getInstance().refreshPeopleInfos();
    }

    public boolean isFriend(int userId) {
        // Holds the people list's lock while scanning. The first contact whose numeric id equals
        // userId gives true.
        synchronized (getPeopleInfos()) {
            for (PeopleInfo p : getPeopleInfos()) {
                if (p.id == userId) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when a contact with that user name (or id) is online. */
    public static boolean isUserOnline(String userName) {
        // A null name is never online.
        if (userName == null) {
            return false;
        }
        List<PeopleInfo> people = XmppManager.getInstance().getPeopleList();
        synchronized (people) {
            for (PeopleInfo p : people) {
                // Matches by username ignoring case, or by the exact local part of the contact's
                // JID. The first contact that matches decides, and status 1 counts as online.
                boolean same = userName.equalsIgnoreCase(p.username)
                        || (p.userid != null && userName.equals(StringUtils.parseName(p.userid)));
                if (same) {
                    return p.onlineOfflinestatus == 1;
                }
            }
        }
        return false;
    }

    /**
     * The user ids of the contacts the user may drop in on (their drop-in setting "1" or "3"),
     * for a favourites drop-in.
     */
    public static int[] getFavoriteUsersIds(Activity activity) {
        List<Integer> ids = new ArrayList<Integer>();
        List<PeopleInfo> people = XmppManager.getInstance().getPeopleList();
        synchronized (people) {
            for (PeopleInfo p : people) {
                // The drop-in setting is judged by OncamPacketUtils.isOn. Contacts that pass are
                // kept in roster order.
                if (OncamPacketUtils.isOn(p.dropin)) {
                    ids.add(p.id);
                }
            }
        }
        // Unboxed into a plain array of the same length and order. No match gives an empty array,
        // not null.
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    public String getCurrentRoomId() {
        return currentRoomId;
    }

    public void setCurrentRoomId(String currentRoomId) {
        this.currentRoomId = currentRoomId;
    }

    /** The user whose YouTube video the call is showing, or null. */
    public void setYtPublisherId(String ytPublisherId) {
        this.ytPublisherId = ytPublisherId;
    }

    // ---------------------------------------------------------------- roster

    /** Removes the contact on the server and from the local lists. */
    public void removeUserFromRoster(final String jid) {
        // The server removal runs later on the "_xmpp" thread. Without an authenticated connection
        // nothing is removed on the server.
        xmppThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
                XMPPConnection connection = getConnection();
                if (connection != null && connection.isAuthenticated()) {
                    Roster roster = connection.getRoster();
                    RosterEntry entry = roster.getEntry(jid);
                    if (entry == null) {
                        // Fallback when the given JID is not in the roster as written: its local
                        // part plus the service name, so "1234" or "1234@other/r" becomes
                        // "1234@<service>".
                        entry = roster.getEntry(StringUtils.parseName(jid) + "@" + connection.getServiceName());
                    }
                    if (entry != null) {
                        roster.removeEntry(entry);
                    }
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "removeUserFromRoster " + jid + ": " + e.getMessage());
            }
        });
        // Runs at once on the caller's thread, so the local list loses the peer before the posted
        // server removal has run or even if it fails.
        XmppManager.getInstance().removePeer(jid);
    }

    /** Asks the server for one contact's roster item (after a follow). */
    public void sendXmppToGetUserRoster(String userId) {
        // The answer is handled by XmppManager, not by this class's listeners.
        XmppManager.getInstance().sendRosterQuery(userId);
    }

    // ---------------------------------------------------------------- calls

    /** Sends a call command; its RESULT broadcasts "StartCallXmpp". False when not logged in. */
    public boolean sendStartCallXmpp(Packet packet) {
        // Returns XmppManager's result directly and does not go through this class's send thread.
        return XmppManager.getInstance().sendPacket(packet);
    }

    /** Tells the caller (callFrom, a JID or user id) that the drop-in call was rejected. */
    public void sendRejectDropInCallToWebServer(final String callId, final String callFrom) {
        // The call id is XML-escaped in both places it appears, the callid attribute and the JSON
        // value inside the field.
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
                        + "<x xmlns='jabber:x:data' type='submit'><field var='content' type='rejectcall' calltype='dropin' callid='"
                        + StringUtils.escapeForXML(callId) + "'><value>{\"token\":\"rejectcall\",\"callId\":\""
                        + StringUtils.escapeForXML(callId) + "\"}</value></field></x></command>";
            }
        };
        iq.setType(IQ.Type.SET);
        send(iq, new Addressee() {
            public String to(String domain) {
                // Uses the part of callFrom before "@": "1234@host/r" and a bare "1234" both
                // become "1234@forward.<domain>".
                return callFrom.split("@")[0] + "@forward." + domain;
            }
        });
    }

    /** Asks for the first page of the call history again after a call ended. */
    public void callEndCallHistory() {
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                // Fixed first page of 25 entries. The answer returns as a CallHistory result and
                // goes through storeCallHistory.
                return "<callhistory xmlns='" + CallHistory.NAMESPACE + "' limit='25' offset='0'/>";
            }
        };
        iq.setType(IQ.Type.GET);
        // A null addressee sends to the service domain itself.
        send(iq, null);
    }

    // ---------------------------------------------------------------- rooms

    public void sendXmppMessageForFetchingRoomMemberList(final String groupId) {
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                // The answer returns as RoomMembers and replaces roomMemberInfos.
                return "<query xmlns='" + RoomMembers.NAMESPACE + "'/>";
            }
        };
        iq.setType(IQ.Type.GET);
        send(iq, new Addressee() {
            public String to(String domain) {
                // For groupId "g1" this gives "g1@conference.<domain>".
                return groupId + "@conference." + domain;
            }
        });
    }

    /** Reads each room's disco info and updates XmppManager's private-room list ("FetchedRoomList"). */
    public void fetchRoomInfoByIds(final List<String> roomIds) {
        xmppThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
                XMPPConnection connection = getConnection();
                if (connection == null) {
                    return null;
                }
                // The list is shared with XmppManager and is locked only while one room's entry is
                // edited, not during the network calls.
                ArrayList<PrivateRoomInfo> rooms = XmppManager.getInstance().getPrivateRooms();
                for (String id : roomIds) {
                    RoomInfo info;
                    String name;
                    try {
                        // Two round trips per room: the MUC room info, then a disco query for the
                        // identity.
                        info = MultiUserChat.getRoomInfo(connection, id + "@conference." + connection.getServiceName());
                        // the room's name is its identity's
                        Iterator<DiscoverInfo.Identity> identities = ServiceDiscoveryManager.getInstanceFor(connection)
                                .discoverInfo(id + "@conference." + connection.getServiceName()).getIdentities();
                        name = identities.hasNext() ? identities.next().getName() : null;
                    } catch (Exception e) {
                        Log.ERROR(TAG, "fetchRoomInfoByIds " + id + ": " + e.getMessage());
                        continue;
                    }
                    synchronized (rooms) {
                        PrivateRoomInfo room = null;
                        // The loop does not stop at a match, so of several entries with this id
                        // the last one is updated.
                        for (PrivateRoomInfo r : rooms) {
                            if (id.equals(r.roomId)) {
                                room = r;
                            }
                        }
                        if (room == null) {
                            room = new PrivateRoomInfo();
                            room.roomId = id;
                            rooms.add(room);
                        }
                        // Subject first, then the identity name, then the description, each used
                        // only when not empty. An empty subject with identity "Team" gives "Team".
                        room.name = info.getSubject() != null && info.getSubject().length() > 0 ? info.getSubject()
                                : name != null && name.length() > 0 ? name : info.getDescription();
                        // A room counts as live while it has at least one occupant.
                        room.isLive = info.getOccupantsCount() > 0;
                        // Each room is stored as soon as it is updated, before the remaining rooms
                        // are read.
                        UserDaoUtils.getInstance(OncamApplication.getContext()).storeGroup(room);
                    }
                }
                // Sent once after all rooms, even when every lookup failed.
                broadcast(new Intent("FetchedRoomList"));
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "fetchRoomInfoByIds: " + e.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------- media

    /**
     * Shares an uploaded image with users or a room (msgType 10004) through the server's media
     * service: one message to media.&lt;domain&gt; whose body is the URL; properties subtype
     * (mediaType), msgType and recipients (comma separated; absent: the user's followers).
     */
    public void sendXmppMessageForSendMediaImageMessage(int msgType, List<String> jids, String mediaType, String url) {
        final XmppMessage message = new XmppMessage();
        message.setType(Message.Type.chat);
        // The body is the uploaded image's URL itself; the media service reads the rest from the
        // properties.
        message.setBody(url);
        message.setSubtype(mediaType);
        message.setProperty("msgType", msgType);
        if (jids != null) {
            // join(["12","34"]) gives "12,34". A null list leaves the property out.
            message.setProperty("recipients", join(jids));
        }
        send(message, new Addressee() {
            public String to(String domain) {
                return "media." + domain;
            }
        });
    }

    /** Shares an uploaded clip the same way, as a VideoMessage. */
    public void sendXmppMessageForSendMediaVideoMessage(boolean snap, int duration, List<String> ids, String mediaUrl,
            float size, int msgType) {
        // Created with no recipient. send sets "to" to media.<domain> on the background thread.
        final VideoMessage message = new VideoMessage(null, Message.Type.chat, mediaUrl, duration, size, msgType, snap);
        if (ids != null) {
            message.setProperty("recipients", join(ids));
        }
        send(message, new Addressee() {
            public String to(String domain) {
                return "media." + domain;
            }
        });
    }

    /** Removes the sender's shared media from the user's recents on the server. */
    public void removeSnapMediaFromRecent(final String senderId) {
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                // The sender id is XML-escaped into the remove element's attribute.
                return "<query xmlns='oncam:recent:media'><remove sender='" + StringUtils.escapeForXML(senderId) + "'/></query>";
            }
        };
        iq.setType(IQ.Type.SET);
        send(iq, null);
    }

    // ---------------------------------------------------------------- recordings

    public void startRecording(String uploadId, int userId) {
        // Start, stop and fail carry no filename, length or packet id, so each message gets its
        // own new packet id.
        sendRecordingEvent("recordingstart", userId, uploadId, null, null, null);
    }

    public void stopRecording(String uploadId, int userId) {
        sendRecordingEvent("recordingstop", userId, uploadId, null, null, null);
    }

    public void recordingfail(String uploadId, int userId) {
        sendRecordingEvent("recordingfail", userId, uploadId, null, null, null);
    }

    /** Answers a peer's recordingstart, reusing its packet id. */
    public void startRecordingACK(String uploadId, int userId, String packetId) {
        // Sending the ack under the request's packet id lets the peer pair the answer with its
        // request.
        sendRecordingEvent("ack", userId, uploadId, null, null, packetId);
    }

    /** Tells the peer the recording was uploaded as fileName (len in seconds); reuses packetId. */
    public void stopRecordingACK(String packetId, String uploadId, int userId, String fileName, String len) {
        // Unlike startRecordingACK, this ack names the file, so the receiving onRecordingEvent
        // also starts the download.
        sendRecordingEvent("ack", userId, uploadId, fileName, len, packetId);
    }

    /**
     * A chat message to the peer with subtype "recording" and the event element, e.g.
     * &lt;recordingstop xmlns='oncam:recording'&gt;&lt;uploadid&gt;…&lt;/uploadid&gt;&lt;/recordingstop&gt;.
     */
    private void sendRecordingEvent(String event, final int userId, String uploadId, String fileName, String len,
            String packetId) {
        final XmppMessage message = new XmppMessage();
        message.setType(Message.Type.chat);
        message.setSubtype("recording");
        DefaultPacketExtension ext = new DefaultPacketExtension(event, "oncam:recording");
        // A null upload id is sent as an empty element, so uploadid is always present.
        ext.setValue("uploadid", uploadId == null ? "" : uploadId);
        if (fileName != null) {
            ext.setValue("filename", fileName);
        }
        if (len != null) {
            ext.setValue("len", len);
        }
        message.addExtension(ext);
        // A null or empty packet id keeps the id the message was created with.
        if (packetId != null && packetId.length() > 0) {
            message.setPacketID(packetId);
        }
        send(message, new Addressee() {
            public String to(String domain) {
                // Addressed to the peer's bare JID: user 42 gives "42@<domain>".
                return userId + "@" + domain;
            }
        });
    }

    /** Asks the server for the user's waiting auto recordings; the answer queues their download. */
    public void fatchAutoRecording(boolean notify) {
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                // The answer returns as AutoRecordingItems, and onResult passes its items to
                // queueAutoRecordings.
                return "<query xmlns='" + AutoRecordingItems.NAMESPACE + "'/>";
            }
        };
        iq.setType(IQ.Type.GET);
        send(iq, null);
    }

    /** Deletes auto recordings (by call id) on the server; "AutoRecordingDeletionCompleted" follows. */
    public void removeAutoRecordingFromServer(final List<String> callIds) {
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                // One remove element per call id, its callid attribute written by
                // OncamPacketUtils.attr. An empty list gives a query with no remove elements.
                StringBuilder buf = new StringBuilder("<query xmlns='" + AutoRecordingItems.NAMESPACE + "'>");
                for (String id : callIds) {
                    OncamPacketUtils.attr(buf.append("<remove"), "callid", id).append("/>");
                }
                return buf.append("</query>").toString();
            }
        };
        iq.setType(IQ.Type.SET);
        // The id is recorded before sending, so even an answer that arrives immediately finds it
        // and triggers the completion broadcast.
        pendingRemovals.add(iq.getPacketID());
        send(iq, null);
    }

    /**
     * Starts the downloads of the user's recordings of the given type ("auto",
     * "manual_group_recording", "manual_private_call_recording") that are still "queued": each
     * gets a download row under the recording's id and goes to DownloadManager, whose
     * RECORDING_DOWNLOAD_COMPLETED broadcast OneToOneRecoringHandler then handles.
     */
    public void recordingQueuing(final String type) {
        // Runs on DbExecutor, so the database queries stay off the caller's thread.
        DbExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rows are keyed by the session's user id, so each account on the device sees
                    // only its own recordings and downloads.
                    String owner = currentOwner();
                    CacheHelper cache = CacheHelper.getInstance(OncamApplication.getContext());
                    VideoRecordingDao recordings = cache.getVideoRecordingDao();
                    DownloadDao downloads = cache.getDownloadDao();
                    // Created first: on creation it queues the stored unfinished rows itself.
                    DownloadManager downloadManager = DownloadManager.getInstance();
                    for (VideoRecordingDto rec : recordings.queryBuilder().where(VideoRecordingDao.Properties.owner.eq(owner),
                            VideoRecordingDao.Properties.type.eq(type), VideoRecordingDao.Properties.status.eq("queued")).list()) {
                        // An existing download row for this recording and owner is reused instead
                        // of adding a second one.
                        DownloadDto dto = downloads.queryBuilder().where(DownloadDao.Properties.Download_Id.eq(rec.getId()),
                                DownloadDao.Properties.Owner.eq(owner)).unique();
                        if (dto == null) {
                            // A new row starts with zero for both progress counters and status
                            // "queued".
                            dto = new DownloadDto(null, rec.getId(), owner, rec.getFilesRemote(), rec.getFilesLocal(), 0L, 0L,
                                    "queued", System.currentTimeMillis());
                            downloads.insert(dto);
                        }
                        // Marked before the download is posted, so a later recordingQueuing call
                        // no longer selects this recording as queued.
                        rec.setStatus("downloading");
                        recordings.update(rec);
                        downloadManager.postDownload(dto);
                    }
                } catch (Exception e) {
                    // A failure ends the remaining loop. Recordings already marked keep their
                    // "downloading" status.
                    Log.ERROR(TAG, "recordingQueuing " + type + ": " + e);
                }
            }
        });
    }

    /** Stores the server's waiting auto recordings not known yet and queues their download. */
    private void queueAutoRecordings(final List<AutoRecordingItems.Item> items) {
        DbExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String owner = currentOwner();
                    VideoRecordingDao recordings = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
                    // Files go under the app's external files directory in "recordings", created
                    // on first use.
                    File dir = new File(OncamApplication.getContext().getExternalFilesDir(null), "recordings");
                    dir.mkdirs();
                    int added = 0;
                    for (AutoRecordingItems.Item item : items) {
                        // The row id joins call id and owner: call "c9" for user 42 gives "c9_42".
                        // This lets two accounts keep the same call separately.
                        String id = item.callId + "_" + owner;
                        // Items without a URL, and calls already stored for this owner, are
                        // skipped, so repeated answers add nothing twice.
                        if (item.url == null || recordings.queryBuilder().where(VideoRecordingDao.Properties.id.eq(id)).unique() != null) {
                            continue;
                        }
                        // The local file takes the URL's last path segment: ".../rec/a1.mp4" gives
                        // "a1.mp4".
                        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
                        recordings.insert(new VideoRecordingDto(id, owner, "auto", "queued", item.callId, item.hostId, item.url,
                                new File(dir, name).getPath(), OncamPacketUtils.toLong(item.timestamp),
                                OncamPacketUtils.toLong(item.len)));
                        added++;
                    }
                    // Posted to DbExecutor from inside its own task, so the queuing runs after
                    // this insert task finishes. Nothing new means no queuing.
                    if (added > 0) {
                        recordingQueuing("auto");
                    }
                } catch (Exception e) {
                    Log.ERROR(TAG, "auto recordings: " + e);
                }
            }
        });
    }

    /**
     * Saves a page of call history for the user (a call already stored is updated) and
     * broadcasts "VideoCallHistory" with the number of new rows in "insert". An empty page tells
     * nothing: the calls view, while it shows no call, answers each broadcast by asking again.
     */
    private void storeCallHistory(final List<CallHistory.Item> items) {
        // An empty page sends no broadcast.
        if (items.isEmpty()) {
            return;
        }
        DbExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int inserted = 0;
                try {
                    String owner = currentOwner();
                    CallHistoryDao dao = CacheHelper.getInstance(OncamApplication.getContext()).getCallHistoryDao();
                    for (CallHistory.Item item : items) {
                        // A call is identified by owner and call id. When rows exist, the first
                        // one is updated in place.
                        List<CallHistoryDto> known = dao.queryBuilder().where(CallHistoryDao.Properties.ContactOwner_H.eq(owner),
                                CallHistoryDao.Properties.Callid_H.eq(item.callid)).list();
                        CallHistoryDto dto = known.isEmpty() ? new CallHistoryDto() : known.get(0);
                        // Members are stored as a JSON text array such as
                        // [{"userid":..,"firstname":..,"lastname":..}].
                        JSONArray members = new JSONArray();
                        for (CallHistory.Item.GroupMember m : item.membersList) {
                            members.put(new JSONObject().put("userid", m.userId).put("firstname", m.firstname)
                                    .put("lastname", m.lastname));
                        }
                        dto.setContactOwner(owner);
                        dto.setCallHistoryCallid(item.callid);
                        dto.setUser(item.user);
                        dto.setTimestamp(OncamPacketUtils.toLong(item.timestamp));
                        dto.setCalltype(item.calltype);
                        dto.setCallstatus(item.callstatus);
                        dto.setUsername(item.username);
                        dto.setFirstname(item.firstname);
                        dto.setLastname(item.lastname);
                        dto.setUrl(item.url);
                        dto.setGroupname(item.groupname);
                        dto.setMembers(members.toString());
                        // Only new rows are counted, so a page holding only known calls reports
                        // insert 0.
                        if (known.isEmpty()) {
                            dao.insert(dto);
                            inserted++;
                        } else {
                            dao.update(dto);
                        }
                    }
                } catch (Exception e) {
                    // A failure stops the rest of the page. The broadcast below still goes out
                    // with the count so far.
                    Log.ERROR(TAG, "call history: " + e);
                }
                // Sent after the loop whether it finished or not, marked as a background refresh.
                broadcast(new Intent("VideoCallHistory").putExtra("insert", inserted).putExtra("isBGRefresh", true));
            }
        });
    }

    private static String currentOwner() {
        // The owner key used by every table row written here: the session's user id as text.
        return String.valueOf(OncamApplication.getInstance().getSession().getUserId());
    }

    // ---------------------------------------------------------------- notifications

    /** Raises the counter stored under key (default preferences) and broadcasts action. */
    public void increaseNotificationSquareValue(String key, String action) {
        Context context = OncamApplication.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Locking on the class keeps two concurrent increases in this process from reading the
        // same old value. commit writes synchronously, so a stored 3 is 4 before the broadcast.
        synchronized (OncamXmppConnection.class) {
            prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();
        }
        broadcast(new Intent(action));
    }

    public void sendUnreadMessageNotiBroadcast() {
        // Only a signal: no counter or preference changes here.
        broadcast(new Intent("GotNewUnreadConversation"));
    }

    // ---------------------------------------------------------------- helpers

    private interface Addressee {
        /**
         * Builds the destination JID from the connection's service name, which is known only at
         * send time.
         */
        String to(String domain);
    }

    /** Sends on the "_xmpp" thread when logged in; the address is made from the service name. */
    private void send(final Packet packet, final Addressee addressee) {
        // Packets are posted to the "_xmpp" thread and leave in posting order.
        xmppThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
                XMPPConnection connection = getConnection();
                // Without an authenticated connection the packet is logged and dropped, not kept
                // for later.
                if (connection == null || !connection.isAuthenticated()) {
                    Log.WARNING(TAG, "not logged in, dropped: " + packet.toXML());
                    return null;
                }
                // The address is built from the connection current at send time. A null addressee
                // sends to the bare service name.
                packet.setTo(addressee != null ? addressee.to(connection.getServiceName()) : connection.getServiceName());
                connection.sendPacket(packet);
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet: " + e.getMessage());
            }
        });
    }

    private static String join(List<String> ids) {
        StringBuilder buf = new StringBuilder();
        for (String id : ids) {
            // Comma only between ids: ["1","2","3"] gives "1,2,3", and an empty list gives "".
            buf.append(buf.length() == 0 ? "" : ",").append(id);
        }
        return buf.toString();
    }

    private static void broadcast(Intent intent) {
        Context context = OncamApplication.getContext();
        // Without an application context the broadcast is skipped without any log.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }
}
