/*
 * Keeps one shared XMPP connection per process. It builds the connection after applying a server
 * redirect config, connects, logs in, and keeps the roster in step with a people list that other
 * screens read. Incoming packets are turned into Android broadcasts, shared lists and stored
 * preferences. The usual path is connectXmpp or forceConnect, then createConnection and
 * connectWithCredentials. After the socket connects, registerXmppListeners runs; after login,
 * doLogin registers the roster listener, refreshes the people list, starts the HTTP presence ping
 * timer and resumes roster paging. RESULT IQs go to processOncamPacket, which picks a handler by
 * packet class, then by packet id text, then by namespace text in the XML. Sends and roster reads
 * run on the "_xmpp" thread, most broadcasts and list swaps on the MAIN thread, and cache writes
 * on TaskExecutor; the static appContext, which connectWithCredentials sets, must be present
 * before any broadcast.
 */
package com.ixlavio.global.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.AppConstants.GroupSelectionMode;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.OncamCallAction;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.PrivateRoomInfo;
import com.ixlavio.global.model.RoomMemberInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.network.WSCallback;
import com.ixlavio.global.network.WSConfig;
import com.ixlavio.global.network.WSPoolManager;
import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.BaseXmppConnection;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ListBase;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.RedirectConfig;
import com.ixlavio.global.util.TaskExecutor;
import com.ixlavio.global.util.TimeUtils;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.WaitingTimerManager;
import com.ixlavio.global.util.XmppCallSender;
import com.ixlavio.global.usercache.ContactCache;
import com.ixlavio.global.util.xmpp.CommandQueueManager;
import com.ixlavio.global.util.xmpp.RosterPaginationManager;
import com.ixlavio.global.util.xmpp.RosterProfile;
import com.ixlavio.global.util.xmpp.SmackCompat;
import com.ixlavio.global.util.xmpp.XmppMessage;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.CallHistoryPresenceFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.CallHistory;
import org.jivesoftware.smack.packet.CallHistoryPresence;
import org.jivesoftware.smack.packet.CallResponse;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LiveCallMessage;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.OncamSearchPacket;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.PermNotfPacket;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PublicNotificationPacket;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.TopRoom;
import org.jivesoftware.smack.packet.TopUsers;
import org.jivesoftware.smack.packet.VideoMessage;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.commands.AdHocCommand;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.jivesoftware.smackx.packet.AutoRecordingItems;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.DropinBlockFavouritePermission;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.MuteRoomResponse;
import org.jivesoftware.smackx.packet.PPVPermission;
import org.jivesoftware.smackx.packet.PublicCallMuteResponse;
import org.jivesoftware.smackx.packet.RoomMembers;
import org.jivesoftware.smackx.packet.UserActiveResponse;
import org.jivesoftware.smackx.ping.PingListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.provider.AdHocCommandItemsProvider;
import org.jivesoftware.smackx.provider.DropinBlockUnBlockPermissionProvider;
import org.jivesoftware.smackx.provider.PPVPermissionProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements the BaseXmppConnection hooks (getConnection, sendPresence, sendXmppToGetRoster) over
 * a single Smack XMPPConnection field. Each caller reaches it through getInstance, since the
 * constructor is private.
 */
public class XmppManager extends BaseXmppConnection {

    private static final String TAG = XmppManager.class.getSimpleName();
    /**
     * Starting value for xmppHost; applyRedirectConfig may replace xmppHost before each new
     * connection is built, but this constant stays as it is.
     */
    public static final String defaultXmppHost = "xmpp.service.example";
    public static final int xmppPort = 5222;
    /**
     * Created lazily by the synchronized getInstance and never reset in this class, so every
     * caller shares the same connection state and lists.
     */
    private static XmppManager instance;
    /**
     * Application context saved by connectWithCredentials. Every broadcast, preference write and
     * command-queue call below dereferences it, so they depend on at least one connect attempt
     * having started.
     */
    private static Context appContext;
    private String userIdString;

    /**
     * The live Smack connection. It is reused by createConnection while non-null, and only
     * forceConnect sets it back to null so that a fresh one is built.
     */
    private XMPPConnection connection;
    /**
     * Gate for getConnection: true only after connect() succeeds, false after connect or login
     * failures and during forceConnect teardown. It is separate from isLoggedIn, which asks the
     * connection itself.
     */
    private boolean connected;
    /**
     * Roster kept across reconnections. When it still holds entries at the next login, doLogin
     * merges them into the new connection's roster instead of starting empty.
     */
    private Roster roster;
    /**
     * Fixed-rate timer for the HTTP presence ping. It is cancelled and replaced on every
     * successful login, so at most one timer created here stays scheduled.
     */
    private Timer pingTimer;
    private PingCheckTask pingTask = new PingCheckTask();
    /**
     * Ping interval read from Smack's PingManager when listeners are registered; it is only
     * exposed through getPingInterval.
     */
    private int pingInterval;
    private UserInfo userInfo;
    private String loginUser;
    private String loginPassword;
    /**
     * Intent describing a share-to-join request. handleCallHistoryPresence consumes it and sets it
     * to null once a public call with the same callid becomes available.
     */
    private Intent pendingIntent;
    private String pendingHost;
    private String pendingPath;
    private RecordListener callListener;
    private Lifecycle statusListener;
    private ApiClientProvider apiClientProvider;
    private RosterListener rosterListener;

    /**
     * Serial worker for network sends and roster reads, so socket writes and roster building stay
     * off the caller's thread.
     */
    private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");
    private AsyncNetworkThread helperThread = AsyncNetworkThread.getInstance("_xmpphelper");

    private static final int zeroValue = 0x0;
    /**
     * Consecutive HTTP ping failures. A successful "online" reply resets it to 0, and
     * handlePingFailure retries at 1 and asks for a reconnect above 1.
     */
    private int pingFailCount = 0;

    /**
     * Host used for both the XMPP socket and the HTTP ping URL; public and static so the redirect
     * config can replace it for the whole process.
     */
    public static String xmppHost = defaultXmppHost;

    private String roomId;

    private ArrayList<ConversationMessage> conversationMessages = new ArrayList<ConversationMessage>();

    private String pendingText = "";

    private ArrayList<AdHocCommandData.ItemForFeedPost> feedPostItems = new ArrayList<AdHocCommandData.ItemForFeedPost>();

    /**
     * Contacts built from the roster. The list is synchronized per call, so loops over it must
     * hold its lock, as the permission and follow handlers do. It is rebuilt wholesale on the MAIN
     * thread by refreshPeopleInfosAsync.
     */
    private List<PeopleInfo> peopleList = Collections.synchronizedList(new ListBase<PeopleInfo>());
    private List<PeopleInfo> favouritePeople = Collections.synchronizedList(new ListBase<PeopleInfo>());
    private List<PeopleInfo> recentPeople = Collections.synchronizedList(new ListBase<PeopleInfo>());
    private List<PeopleInfo> followingPeople = Collections.synchronizedList(new ListBase<PeopleInfo>());
    private List<PeopleInfo> blockedPeople = Collections.synchronizedList(new ListBase<PeopleInfo>());
    private List<PeopleInfo> hiddenPeople = Collections.synchronizedList(new ListBase<PeopleInfo>());

    /**
     * Keyed by packet id. Filled by sendPacket and emptied as matching RESULT IQs arrive.
     */
    private Map<String, Packet> pendingPackets = Collections.synchronizedMap(new HashMap<String, Packet>());

    /**
     * Items from the last public-permission roster reply; replaced as a whole on the MAIN thread
     * before the matching broadcast is posted.
     */
    private ArrayList<PublicNotificationPacket.Item> publicNotificationItems = new ArrayList<PublicNotificationPacket.Item>();
    /**
     * Items from the last reply whose packet id contains "p_calls_following"; replaced on the MAIN
     * thread by processOncamPacket.
     */
    private ArrayList<RosterPacket.Item> rosterItems = new ArrayList<RosterPacket.Item>();
    private ArrayList<OncamSearchPacket.Item> searchItems = new ArrayList<OncamSearchPacket.Item>();

    private ArrayList<PrivateRoomInfo> privateRooms = new ArrayList<PrivateRoomInfo>();

    private ArrayList<PeopleInfo> peopleCache = new ArrayList<PeopleInfo>();

    private List<TopUsers.Item> topUsers = new ArrayList<TopUsers.Item>();
    private List<TopRoom.Item> topRooms = new ArrayList<TopRoom.Item>();

    /**
     * Members of the room from the last muc#members reply. Unlike the lists above, it is replaced
     * on the packet listener thread, not posted to MAIN.
     */
    private ArrayList<RoomMemberInfo> roomMembers = new ArrayList<RoomMemberInfo>();

    private ArrayList<AdHocCommandData.ItemForHistory> historyItems = new ArrayList<AdHocCommandData.ItemForHistory>();

    private boolean pendingFlag = false;
    public static final Map<String, String> stringMap = new HashMap<>();

    private final Map<String, GroupSelectionMode> groupModes = new HashMap<String, GroupSelectionMode>();
    /**
     * Room ids guarded both by a synchronized set and by the synchronized methods below. The
     * getters hand out copies so callers can loop while other threads add or remove.
     */
    private Set<String> activeRoomIds = Collections.synchronizedSet(new HashSet<String>());
    private Set<String> pendingRoomIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Room local part mapped to the millisecond time of the last MUC invitation addressed to this
     * user, filled by the invitation listener added in doLogin.
     */
    public static final Map<String, Long> lastInviteTimes = new HashMap<String, Long>();
    /**
     * Cleared by wipeLiveRooms at the start of every connect attempt and whenever the connection
     * closes, so entries never outlive one connection.
     */
    public static final Map<String, Object> liveRooms = new HashMap<String, Object>();

    int counter = 0;

    /**
     * The getters below return the live synchronized lists, not copies; callers that iterate must
     * synchronize on the returned list.
     */
    public List<PeopleInfo> getFavouritePeople() {
        return favouritePeople;
    }

    public List<PeopleInfo> getRecentPeople() {
        return recentPeople;
    }

    public List<PeopleInfo> getFollowingPeople() {
        return followingPeople;
    }

    public List<PeopleInfo> getBlockedPeople() {
        return blockedPeople;
    }

    public List<PeopleInfo> getHiddenPeople() {
        return hiddenPeople;
    }

    /**
     * Lazy singleton. The first call runs the constructor, which hands this object to
     * RosterPaginationManager, so pagination is wired as soon as any code asks for the instance.
     */
    public static synchronized XmppManager getInstance() {
        if (instance == null) {
            instance = new XmppManager();
        }
        return instance;
    }

    public static synchronized boolean isInstanceCreated() {
        return instance != null;
    }


    /**
     * Returns null while the connected flag is false, even if a connection object exists. Callers
     * treat null as "not ready yet" and skip sending.
     */
    @Override
    public XMPPConnection getConnection() {
        return connected ? connection : null;
    }

    /**
     * Two separate posts: the available presence goes to the _xmpp thread and is skipped when not
     * logged in, while the "xmppConnectedSuccess" broadcast is posted to MAIN whether or not the
     * presence was sent. Because they run on different threads, their relative order is not fixed.
     */
    @Override
    public void sendPresence() {
        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                if (XmppManager.getInstance().isLoggedIn()) {
                    XmppManager.this.getConnection().sendPacket(new Presence(Presence.Type.available));
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("xmppConnectedSuccess");
                appContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Asks the server for one roster page. The id is assigned before posting so the caller gets it
     * back at once and can match the reply; the actual send happens later on _xmpp and is dropped
     * if not logged in by then. For example, offset 100 produces cursor='100' offset='50'; the
     * page size is fixed at 50.
     */
    @Override
    public String sendXmppToGetRoster(final int offset) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns='jabber:iq:roster' " + "cursor='" + offset + "' " + "offset='" + "50"
                        + "'></query>";
            }
        };
        iq.setType(IQ.Type.GET);
        final String id = Packet.nextID();
        iq.setPacketID(id);
        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                if (XmppManager.getInstance().isLoggedIn()) {
                    XmppManager.getInstance().getConnection().sendPacket(iq);
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
        return id;
    }

    public synchronized void addActiveRoomId(String roomId) {
        activeRoomIds.add(roomId);
    }

    /**
     * Returns a snapshot; an empty set when nothing is active. Later changes to the real set do
     * not show up in it.
     */
    public synchronized Set<String> getActiveRoomIds() {
        CopyOnWriteArraySet<String> copy = new CopyOnWriteArraySet<String>();
        if (!activeRoomIds.isEmpty()) {
            copy.addAll(activeRoomIds);
        }
        return copy;
    }

    public synchronized void removeActiveRoomId(String roomId) {
        activeRoomIds.remove(roomId);
    }

    public synchronized void addPendingRoomId(String roomId) {
        pendingRoomIds.add(roomId);
    }

    /**
     * Same snapshot rule as getActiveRoomIds, returned as a list; the order follows the HashSet
     * iteration order, not insertion order.
     */
    public synchronized List<String> getPendingRoomIds() {
        CopyOnWriteArrayList<String> copy = new CopyOnWriteArrayList<String>();
        if (!pendingRoomIds.isEmpty()) {
            copy.addAll(pendingRoomIds);
        }
        return copy;
    }

    public synchronized void removePendingRoomId(String roomId) {
        pendingRoomIds.remove(roomId);
    }

    public synchronized void clearPendingRoomIds() {
        pendingRoomIds.clear();
    }

    private void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Delegates to SmackCompat because the connection class gives no direct "connecting" state;
     * false when no connection has been built.
     */
    public boolean isConnecting() {
        return connection != null && SmackCompat.isConnecting(connection);
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * True only when the object exists, the socket is up and authentication finished. It does not
     * read the connected flag that getConnection uses.
     */
    public boolean isLoggedIn() {
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    public String getUserIdString() {
        return userIdString;
    }

    public void setUserIdString(String userIdString) {
        this.userIdString = userIdString;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public List<PeopleInfo> getPeopleList() {
        return peopleList;
    }

    public ArrayList<PeopleInfo> getPeopleCache() {
        return peopleCache;
    }

    public ArrayList<PrivateRoomInfo> getPrivateRooms() {
        return privateRooms;
    }

    public ArrayList<RoomMemberInfo> getRoomMembers() {
        return roomMembers;
    }

    public void clearRoomMembers() {
        roomMembers.clear();
    }

    public ArrayList<AdHocCommandData.ItemForHistory> getHistoryItems() {
        return historyItems;
    }

    public void clearHistoryItems() {
        historyItems.clear();
    }

    public void setLoginUser(String loginUser) {
        this.loginUser = loginUser;
    }

    public String getLoginUser() {
        return loginUser;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public ArrayList<PublicNotificationPacket.Item> getPublicNotificationItems() {
        return this.publicNotificationItems;
    }

    public ArrayList<RosterPacket.Item> getRosterItems() {
        return this.rosterItems;
    }

    public ArrayList<OncamSearchPacket.Item> getSearchItems() {
        return this.searchItems;
    }

    public void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public boolean isPendingFlag() {
        return pendingFlag;
    }

    private Roster getRoster() {
        return roster;
    }

    public ArrayList<ConversationMessage> getConversationMessages() {
        return conversationMessages;
    }

    public ArrayList<AdHocCommandData.ItemForFeedPost> getFeedPostItems() {
        return this.feedPostItems;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Runs once via getInstance; registering with RosterPaginationManager here means paging can
     * call back before any connection exists.
     */
    private XmppManager() {
        super();
        RosterPaginationManager.getInstance().setConnection(this);
    }

    /**
     * The three synchronized helpers wrap pendingPackets so a lookup followed by removal in
     * processOncamPacket sees a consistent map.
     */
    private synchronized void putPendingPacket(String id, Packet p) {
        pendingPackets.put(id, p);
    }

    private synchronized Packet getPendingPacket(String id) {
        return pendingPackets.get(id);
    }

    private synchronized void removePendingPacket(String id) {
        pendingPackets.remove(id);
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setCallListener(RecordListener listener) {
        callListener = listener;
    }

    public void setStatusListener(Lifecycle listener) {
        statusListener = listener;
    }

    public void setApiClientProvider(ApiClientProvider provider) {
        apiClientProvider = provider;
    }

    public RecordListener getCallListener() {
        return callListener;
    }

    /**
     * HTTP presence check that runs on the MAIN thread. It posts JSON with the user id, an empty
     * pass field and a timestamp request id to /presence on port 443 of xmppHost. A reply whose
     * "status" is "online" (trimmed, any case) resets the failure count; any other reply, a parse
     * error or a setup error counts as one failure and goes through handlePingFailure.
     */
    private void sendHttpPing() {

        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    String userId = userInfo == null ? null : userInfo.getUserId().toString();
                    // A missing, blank or "0" user id counts as a failure without any request.
                    // Here the handler runs before the increment, so from a count of 0 it does
                    // nothing and the count becomes 1.
                    if (userId == null || userId.trim().length() < 1 || userId.trim().equals("0")) {
                        handlePingFailure();
                        pingFailCount++;
                        return;
                    } else {
                        params.put("userid", userId + "");
                        params.put("pass", "");
                        params.put("requestId", "" + System.currentTimeMillis());
                    }
                    // The URL is rebuilt on every ping from the static host, so a redirect applied
                    // by a later connection is picked up without restarting the timer.
                    final WSConfig wsConfig = new WSConfig("https://" + XmppManager.xmppHost + ":443", "/presence");
                    wsConfig.setMethod("post");
                    wsConfig.setContentType(WSConfig.ContentType.APPLICATION_JSON);
                    WSPoolManager.getInstance().execute(appContext, wsConfig, params, new WSCallback() {

                        @Override
                        public void onResult(Context context, String result) {
                            try {
                                UiUtils.logLn("PG: HTTP_XMPP_PING: response: " + result);
                                ObjectMapper mapper = new ObjectMapper();
                                // The body is read as a plain map; non-JSON text throws into the
                                // catch below and is counted as a failure.
                                Map<String, Object> jsonMap = mapper.readValue(result, Map.class);
                                Object statusObj = jsonMap.get("status");
                                // Example: {"status":" Online "} trims and matches, so the count
                                // goes back to 0; {"status":"away"} or a missing status adds one
                                // failure.
                                if (statusObj != null && statusObj.toString().trim().equalsIgnoreCase("online")) {
                                    pingFailCount = 0;
                                } else {
                                    pingFailCount++;
                                    handlePingFailure();
                                }
                            } catch (Exception e) {
                                pingFailCount++;
                                handlePingFailure();
                                UiUtils.logLn("PG: HTTP_XMPP_PING: exception: " + e);
                            }
                        }
                    });
                } catch (Exception e) {
                    pingFailCount++;
                    handlePingFailure();
                    e.printStackTrace();
                    UiUtils.logLn("PG: HTTP_XMPP_PING: exp: " + e);
                }
            }
        });
    }

    /**
     * Called when the HTTP presence ping fails: retries once, then requests a reconnection.
     */
    private void handlePingFailure() {
        if (pingFailCount == 1) {
            sendHttpPing();
            return;
        } else if (pingFailCount > 1) {
            pingFailCount = 0;
            CommandQueueManager.getInstance(appContext).enqueueCommand(CommandQueueManager.CAUSE_PING_FAILED);
            return;
        }
    }

    /**
     * Empties the static live-room map and tells the status listener. The listener is told only
     * when appContext is set, so a wipe before the first connect attempt only clears the map.
     */
    private void wipeLiveRooms() {
        liveRooms.clear();
        UiUtils.logLn("PG: TIMESTAMP: OncamXmppConnection: wipeLiveRoomsList " + System.nanoTime());
        Log.TRACE(TAG, "");
        if (appContext == null) {
            Log.ERROR(TAG, "PG: wipeLiveRoomsList: mContext is null, This should not happen");
        } else if (statusListener != null) {
            statusListener.onLiveRoomsWiped();
        }
    }

    /**
     * One instance is created per registerXmppListeners call and kept in connectionListener, so
     * forceConnect and connectWithCredentials can detach it from the old connection before another
     * is added.
     */
    private class ConnectionStateListener implements ConnectionListener {

        /**
         * Enqueues the command in both branches; the "xmppDisconnected" broadcast is added only
         * while the app is open.
         */
        private void reportDisconnect(int commandId) {
            Log.TRACE(TAG, "");

            if (CommonUtils.isAppOpened()) {
                CommandQueueManager.getInstance(appContext).enqueueCommand(commandId);
                Intent intent = new Intent("xmppDisconnected");
                appContext.sendBroadcast(intent);
            } else {
                CommandQueueManager.getInstance(appContext).enqueueCommand(commandId);
            }
        }

        @Override
        public void connectionClosed() {
            Log.DEBUG(TAG, "xmpp connection closed");
            // A normal close enqueues a different command id from the close-on-error path below,
            // and both then clear the live rooms.
            reportDisconnect(4004);
            wipeLiveRooms();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.ERROR(TAG, "xmpp connection closed on error: " + e.getMessage());
            e.printStackTrace();
            reportDisconnect(4005);
            wipeLiveRooms();
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log.DEBUG(TAG, "xmpp reconnecting in " + String.valueOf(seconds) + "s");
        }

        /**
         * After Smack's own reconnection succeeds, the app is told through "xmppReconnected" and
         * notification id 0 is hidden; no roster refresh is started here.
         */
        @Override
        public void reconnectionSuccessful() {
            UiUtils.logLn("xmpp reconnection successful");
            Intent intent = new Intent("xmppReconnected");
            appContext.sendBroadcast(intent);
            // hide no connection notification
            UiUtils.hideNotification(appContext, 0);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.ERROR(TAG, "xmpp reconnection failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only successful XMPP pings produce an "xmpp_socket_ping" broadcast, posted to MAIN; failed
     * pings are ignored here because the HTTP ping timer handles failures.
     */
    private class PingResponseListener implements PingListener {

        @Override
        public void pingFailed(long timeSinceResponse) {
        }

        @Override
        public void pingSuccess(long timeSinceResponse) {
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("xmpp_socket_ping");
                    intent.putExtra("ping_response", "success");
                    appContext.sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Runs on the Timer thread every 27 seconds after login. It skips the HTTP ping while the
     * command queue has a pending or active command, so no ping failure is added while a queued
     * command is still being handled.
     */
    private class PingCheckTask extends TimerTask {

        @Override
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            if (!CommandQueueManager.getInstance(appContext).hasPendingOrActive()) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                sendHttpPing();
            }
        }
    }

    /**
     * Kept as fields so the exact listener objects can be unregistered from the old connection or
     * ping manager before new ones are attached.
     */
    private PingResponseListener pingListener = null;
    private ConnectionStateListener connectionListener = null;

    /**
     * Drops the current connection and connects again from scratch. Listeners are detached first,
     * the flag is cleared, the socket is closed and the fields are set to null. Then
     * createConnection builds a new object, which also re-applies the redirect config because the
     * field is null. It is synchronized with connectXmpp so the two cannot interleave.
     */
    public synchronized void forceConnect(Context context) {
        UiUtils.logLn("RTM: forceconnect : start");
        if (connection != null) {
            // Remove Connection Listener from old connection
            if (connectionListener != null) {
                connection.removeConnectionListener(connectionListener);
            }

            // Remove PingListener from old ping manager
            if (pingListener != null) {
                PingManager.getInstanceFor(connection).unregisterPingListener(pingListener);
            }

            setConnected(false);
            // The field must become null before createConnection, which otherwise returns the
            // existing object instead of building a new one.
            connection.disconnect();
            connection = null;
            pingListener = null;
            connectionListener = null;
        }

        XMPPConnection newInstance = createConnection();
        UiUtils.logLn("RTM: Get connection Instance : " + newInstance);
        connectWithCredentials(context, newInstance);
    }

    /**
     * Gentle connect: it reuses the existing connection object if there is one and starts
     * connecting only when it is neither connected nor in the middle of connecting. The local
     * variable holds the same object as the field.
     */
    public synchronized void connectXmpp(Context context) {
        Log.TRACE(TAG, "connectXmpp");

        XMPPConnection connection = createConnection();

        if (!connection.isConnected() && !SmackCompat.isConnecting(connection)) {
            connectWithCredentials(context, connection);
        } else {
            Log.DEBUG(TAG, "Already connected or connecting right now");
            Log.TRACE(TAG, "connectXmpp end");
        }
    }

    /**
     * Validates the credentials taken from userInfo, connects the socket, registers listeners and
     * IQ providers, then logs in through doLogin. With bad credentials it returns after only a log
     * line: no command is queued and no failure is broadcast.
     */
    public synchronized void connectWithCredentials(Context context, XMPPConnection connection) {
        appContext = context.getApplicationContext();

        wipeLiveRooms();

        Log.DEBUG(TAG, "Establishing xmpp connection");

        String username = userInfo == null ? null : userInfo.getUserId().toString();
        String password = userInfo == null ? null : userInfo.getJabberPassword();

        UiUtils.logLn("PG: XMPP: OncamApplication-UserInfo: Username: " + username + ": Password: "
                + (password == null ? null : "***"));

        // Example: user id "0", a blank id or a blank password stops here before any network
        // activity; a null userInfo gives null for both and also stops.
        if (username == null 
                || username.trim().length() < 1 
                || username.trim().equals("0")
                || password == null 
                || password.trim().length() < 1) {
            
            UiUtils.logLn("PG: XMPP: Unable to connect due to bad credentials (connectCommon): " + "username: " + username
                    + " : " + "password: " + (password == null ? null : "***"));
            return;
        }
        try {
            // registerXmppListeners adds new listeners each time, so the previous connection
            // listener and the app's packet listeners are removed first; otherwise a reused
            // connection would deliver each packet to duplicate handlers.
            if (connectionListener != null) {
                connection.removeConnectionListener(connectionListener);
            }
            SmackCompat.removeAppPacketListeners(connection);
            // Listeners are registered only after connect() succeeds; a failed connect leaves none
            // attached from this attempt.
            connection.connect();
            setConnected(true);
            registerXmppListeners(connection);
            Log.INFO(TAG, "Connected to " + connection.getHost());
        } catch (XMPPException e) {
            e.printStackTrace();
            WaitingTimerManager.getInstance().cancel(4);
            CommandQueueManager.getInstance(appContext).enqueueCommand(CommandQueueManager.CAUSE_CONNECT_EXCEPTION);

            Intent intent = new Intent("xmppConnectionFailed");
            appContext.sendBroadcast(intent);

            setConnected(false);
            Log.ERROR(TAG, "Failed to connect to " + connection.getHost());
            Log.ERROR(TAG, e.toString());
            Log.TRACE(TAG, "connectXmpp end");
            return;
        }

        // These providers make replies in these namespaces parse into AdHocCommandData,
        // PPVPermission and DropinBlockFavouritePermission objects, which processOncamPacket later
        // casts to; without them those casts would fail.
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider("command", "http://jabber.org/protocol/commands", new AdHocCommandItemsProvider());
        pm.addIQProvider("query", "ejabberd:iq:ppvcallhost", new PPVPermissionProvider());
        pm.addIQProvider("query", "dropin_call_mute", new DropinBlockUnBlockPermissionProvider());

        String imei = getImei();

        UiUtils.logLn("PG: SdkXmppConnection: connectCommon: imei       : " + imei);
        // Resource string built from the user id and device id. For example, user 42 on a device
        // whose id is "abc" logs in as resource "AND_42_abc".
        String resource = "AND_" + username + "_" + imei;

        doLogin(appContext, connection, username, password, resource);
    }

    /**
     * Uses the telephony device id, falling back to the secure ANDROID_ID setting when that is
     * null or empty. It reads OncamApplication's context, not appContext, so it works before any
     * connect.
     */
    public String getImei() {
        TelephonyManager mngr = (TelephonyManager) OncamApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        if (mngr != null) {
            imei = mngr.getDeviceId();
        }
        if (imei == null || imei.length() == 0) {
            imei = Settings.Secure.getString(OncamApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei;
    }

    /**
     * Logs in, when not already authenticated, with PLAIN preferred, then joins or creates the
     * live-call room and attaches a roster. After success it starts the roster listener, the
     * people refresh, the ping timer, roster paging, the invitation listener and pending tasks, in
     * that order. Any exception clears the connected flag, cancels waiting timer 4 and queues
     * CAUSE_LOGIN_EXCEPTION.
     */
    private void doLogin(Context context, XMPPConnection connection, String username, String password, String resource) {
        try {
            if (username != null && username.trim().length() >= 1 
                    && !username.trim().equals("0") && password != null
                    && password.trim().length() >= 1) {

                Log.INFO(TAG, "Username: " + username + " : " + "Password: ***");

                // Index 0 puts PLAIN first among Smack's SASL mechanisms, so it is tried before
                // any others the server offers.
                SASLAuthentication.supportSASLMechanism("PLAIN", 0);
                if (!connection.isAuthenticated()) {
                    connection.login(username, password, resource);
                }

                Log.INFO(TAG, "Logged in as " + connection.getUser());

                XmppCallSender.getInstance().createOrJoinLiveCallRoom();
                boolean dataAvailable = false;

                // A roster kept from an earlier connection counts as having data only when its
                // entry map is non-empty.
                if (roster != null) {
                    if (!SmackCompat.getEntriesMap(roster).isEmpty()) {
                        dataAvailable = true;
                    }
                }
                if (dataAvailable) {
                    WaitingTimerManager.getInstance().setAllStatuses(4, 4);
                    // Reconnect path: the new connection's roster is set to accept every
                    // subscription, a reverse roster is requested, and the old entries are merged
                    // in before the field is replaced, so the people list is not empty while the
                    // server reply is pending.
                    Roster newRoster = connection.getRoster();
                    newRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);

                    SmackCompat.requestReverseRoster(connection);

                    SmackCompat.updateRoster(newRoster, roster);
                    roster = newRoster;
                } else {
                    WaitingTimerManager.getInstance().setAllStatuses(4, 4);
                    roster = connection.getRoster();
                    roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
                }
            } else {
                // A second credential check, reached only if doLogin is called with values
                // connectWithCredentials would have rejected; it stops the current queued command
                // instead of queuing a retry.
                UiUtils.logLn("PG: XMPP: Unable to login due to bad credentials (doLogin): " + "username: " + username + " : " + "password: "
                        + (password == null ? null : "***"));

                CommandQueueManager.getInstance(appContext).stopCurrentCommand();
                return;
            }
        } catch (XMPPException e) {
            e.printStackTrace();
            Log.ERROR(TAG, "Failed to log in as " + username);
            Log.ERROR(TAG, e.toString());
            setConnected(false);
            WaitingTimerManager.getInstance().cancel(4);
            CommandQueueManager.getInstance(context).enqueueCommand(CommandQueueManager.CAUSE_LOGIN_EXCEPTION);
            Log.TRACE(TAG, "connectXmpp end");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.ERROR(TAG, "Failed to log in as " + username);
            Log.ERROR(TAG, e.toString());
            setConnected(false);
            WaitingTimerManager.getInstance().cancel(4);
            CommandQueueManager.getInstance(context).enqueueCommand(CommandQueueManager.CAUSE_LOGIN_EXCEPTION);
            Log.TRACE(TAG, "connectXmpp end");
            return;
        }

        // The status listener's stop() runs only after a successful login; failed logins returned
        // above.
        if (statusListener != null) {
            statusListener.stop();
        }

        registerRosterListener();
        // the roster that the login loaded may have come before this listener: read it once now
        refreshPeopleInfosAsync(false);

        UiUtils.hideNotification(appContext, 0);

        // Cancel timer
        if (pingTimer != null) {
            try {
                pingTimer.cancel();
            } catch (Exception ex) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: unable to cancel timer: " + ex);
            }
        }
        // periodic HTTP presence ping
        pingTimer = new Timer();
        pingTask = new PingCheckTask();
        // A first ping at once (delay 0), then every 27,000 ms at a fixed rate.
        pingTimer.scheduleAtFixedRate(pingTask, 0, 27000);

        RosterPaginationManager.getInstance().checkForRoster();

        // Records when an invitation addressed to this user arrives. The invitee is the local part
        // of the To address, and the time is stored under the room's local part, as the comment
        // below says.
        MultiUserChat.addInvitationListener(connection, new InvitationListener() {

            @Override
            public void invitationReceived(Connection conn,
                    String room, String inviter, String reason, String roomPassword,
                    Message message) {

                UiUtils.logLn("PM: 2867 : addInvitationListener invitationReceived " + message.toXML());

                if (message != null &&
                        message.getTo() != null &&
                        message.getFrom() != null
                        ) {
                    // The room is the local part of the "from" address.
                    String invitee = message.getTo().split("@")[0];
                    // Compares with endsWith on the current user's id; userInfo must be set here,
                    // which holds after a login that passed the credential checks.
                    if (invitee.endsWith("" + XmppManager.this.userInfo.getUserId())) {
                        String inviteRoom = message.getFrom().split("@")[0];
                        lastInviteTimes.put(inviteRoom, System.currentTimeMillis());
                    }
                }
            }

        });

        Log.TRACE(TAG, "connectXmpp end");

        // Last step of a successful login: paused roster paging resumes on the helper thread.
        runPendingXmppTasks();
    }

    /**
     * The work is posted to the helper thread, so the "end" log line on the caller's thread can
     * print before resumeIfPaused runs.
     */
    public void runPendingXmppTasks() {

        UiUtils.logLn("PM: 3454 : doPendingXmppTask start");
        
        helperThread.post(new Runnable() {
            @Override
            public void run() {
            	
            	UiUtils.logLn("PM: 3454 : doPendingXmppTask mXmppHelperThread post start");
            	
                RosterPaginationManager.getInstance().resumeIfPaused();
                
                UiUtils.logLn("PM: 3454 : doPendingXmppTask mXmppHelperThread post end");
            }
        });
        
        UiUtils.logLn("PM: 3454 : doPendingXmppTask end");

    }

	/**
	 * Attaches one listener to the current roster, removing the one set before. It does nothing
	 * while no roster exists, so it must run after doLogin has assigned one. Deleted entries are
	 * only logged here; the people list loses contacts through removePeer.
	 */
	public void registerRosterListener() {
		// listeners
        if(getRoster() != null){
        	
        	if (rosterListener != null) {
        		getRoster().removeRosterListener(rosterListener);
        	}
        	rosterListener = new RosterListener() {
        		
                @Override
                public void entriesAdded(Collection<String> addresses) {
                	UiUtils.logLn("PM: RosterListener entriesAdded"+addresses);
                    refreshPeopleInfosAsync(false);
                }

                @Override
                public void entriesDeleted(Collection<String> addresses) {
                	UiUtils.logLn("PM: RosterListener entriesDeleted"+addresses);
                }

                @Override
                public void entriesUpdated(Collection<String> addresses) {
                	
                    UiUtils.logLn("PM: RosterListener entriesUpdated" + addresses);
                    
                    // Empty or null updates keep allPresent true and lead only to a cache write.
                    // Example: an update for "5@host" when a person with userid "5@host" exists
                    // only persists the list, while an unknown "9@host" triggers a full rebuild so
                    // the new contact appears.
                    boolean allPresent = true;
                    	
                	if(addresses != null && !addresses.isEmpty()){

                		for(String userId : addresses){
                			
                			allPresent = allPresent && hasPeer(userId);
                		}
	                	
                	}
                	
                	UiUtils.logLn("PM: RosterListener entriesUpdated mPeopleContainsAllUser = " + allPresent);
                	
                	if(allPresent){
                		
                        notifyPeopleChanged();
                		
                	}else{
                	
                		refreshPeopleInfosAsync(false);
                		
                	}
                	
                }

                @Override
                public void presenceChanged(Presence presence) {
                    UiUtils.logLn("PM: RosterListener presenceChanged");
                    Log.DEBUG(TAG, "Presence changed: " + presence.getFrom() + " " + presence);
                    // Passes null for the presence, so the local part of the sender is the id that
                    // updateOnlineStatus matches.
                    updateOnlineStatus(null, presence.getFrom().split("@")[0], presence.isAvailable());
                }
            };
            getRoster().addRosterListener(rosterListener);
        }
	}
	
	/**
	 * Linear scan comparing the full stored userid (the roster JID) exactly, not just its local
	 * part.
	 */
	private boolean hasPeer(String userId){
		
		boolean found = false;

    	for (int i = 0; i < peopleList.size(); i++)
    	{
    		if (peopleList.get(i).userid.equals(userId))
    		{
    			found = true;
    			break;
    		}
    	}
    	
    	return found;
	}
	
	/**
	 * Builds the full JID from a numeric id with the fixed service domain, because hasPeer
	 * compares whole JIDs; for example 42 becomes "42@" plus that domain.
	 */
	public boolean isUserInPeopleList(int hostId) {

		String calleeId = hostId +"";
		String calleeJid = calleeId+"@xmpp.service.example";
	
		return hasPeer(calleeJid);
    }


    public void refreshPeopleInfos() {
        UiUtils.logLn("PM: mPeopleInfoList refreshPeopleInfos size " + peopleList.size());

        refreshPeopleInfosAsync(false);
    }

    /**
     * Builds the people list on _xmpp from the cached roster when it has entries, otherwise from
     * the connection's roster, and skips everything while getConnection is null. The swap into
     * peopleList, the online flags, the cache write and the optional permission broadcast then run
     * together on MAIN.
     */
    private void refreshPeopleInfosAsync(boolean sendbroadcast) {
        final boolean notifyPermissions = sendbroadcast;
        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
                if (getConnection() != null) {
                        Log.DEBUG(TAG, "refreshPeopleInfos(" + notifyPermissions + ")");
                        Roster myRoster;
                        if (roster != null && roster.getEntryCount() != 0) {
                            myRoster = roster;
                        } else {
                            myRoster = connection.getRoster();
                        }
                        final ArrayList<PeopleInfo> peopleInfos = buildPeopleInfos(myRoster, false);
                        Log.DEBUG(TAG, "fetched people lists in background");
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.DEBUG(TAG, "peopleInfos data changed");

                                // Contents are replaced rather than the list object, so every
                                // holder of the reference from getPeopleList sees the new rows.
                                peopleList.clear();
                                peopleList.addAll(peopleInfos);
                                // online as the roster's presence says now; a list built earlier does not know
                                for (PeopleInfo pi : peopleInfos) {
                                    pi.onlineOfflinestatus = myRoster.getPresence(pi.userid).isAvailable() ? 1 : 0;
                                }

                                UiUtils.logLn("PM: mPeopleInfoList refreshPeopleInfos(boolean) size " + peopleList.size());

                                notifyPeopleChanged();
                                Log.DEBUG(TAG, "mPeopleInfoList rows: " + peopleList.size());
                                if (notifyPermissions) {
                                    sendProfilePermissionBroadcast();
                                }
                            }
                        });
                    }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown in _xmpp thread.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Takes a shallow copy on the caller's thread and writes it to ContactCache on TaskExecutor.
     * Later changes to the list do not alter what is stored, but the PeopleInfo objects themselves
     * are shared.
     */
    private void notifyPeopleChanged() {
        Log.TRACE(TAG, "");
        final ArrayList<PeopleInfo> friends = new ArrayList<PeopleInfo>(peopleList);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ContactCache.getInstance(appContext).storeFriends(friends);
            }
        });
    }

    /**
     * Matching is by local part, and only the first match is updated. When a presence is given it
     * overrides userId. A null or empty id is ignored.
     */
    private void updateOnlineStatus(Presence presence, String userId, boolean online) {
        if (presence != null) {
            userId = presence.getFrom().split("@")[0];
        }
        if (userId == null || userId.isEmpty()) {
            return;
        }
        for (int i = 0; i < peopleList.size(); i++) {
            // Example: a stored userid "5@host" has local part "5", so an update for "5" sets
            // onlineOfflinestatus to 1 or 0 on that person only.
            if (peopleList.get(i).userid.split("@")[0].equals(userId)) {
                peopleList.get(i).onlineOfflinestatus = online ? 1 : 0;
                return;
            }
        }
    }

    /**
     * Only entries whose subscription type is "both" become people, and each profile field comes
     * from RosterProfile. The local part must be numeric: a non-numeric one throws
     * NumberFormatException, which leaves this method and reaches the calling task's onException,
     * so that refresh publishes nothing. The result is sorted by ListSorter before it is returned.
     */
    private ArrayList<PeopleInfo> buildPeopleInfos(Roster roster, boolean dropinUP) {
        ArrayList<PeopleInfo> people = new ArrayList<PeopleInfo>();
        if (roster != null) {
            // the live entries: smack 3.2.1's getEntries() keeps a changed contact's old entry
            Collection<RosterEntry> rosterEntries = new CopyOnWriteArrayList<>(SmackCompat.getEntriesMap(roster).values());
            for (RosterEntry entry : rosterEntries) {
                if (entry.getType() != null && entry.getType() == RosterPacket.ItemType.both) {
                    PeopleInfo pi = new PeopleInfo();
                    pi.id = Integer.parseInt(entry.getUser().split("@")[0]);
                    pi.userid = entry.getUser();
                    pi.username = entry.getName();
                    pi.setFromMe(RosterProfile.of(entry).getFromMe());
                    pi.setFromRoster(RosterProfile.of(entry).getFromRoster());
                    pi.setLastContacted(TimeUtils.parseUnixTime(RosterProfile.of(entry).getLastContacted()));
                    pi.setUrl1(RosterProfile.of(entry).getUrl1());
                    pi.setUrl2(RosterProfile.of(entry).getUrl2());
                    pi.setFirstName(RosterProfile.of(entry).getFirstName());
                    pi.setLastName(RosterProfile.of(entry).getLastName());
                    pi.setSubscription(entry.getType().toString());
                    pi.setFollow(RosterProfile.of(entry).getFollow());
                    pi.privCall = RosterProfile.of(entry).getPrivCall();
                    pi.dropin = RosterProfile.of(entry).getDropin();
                    people.add(pi);
                }
            }
            Log.DEBUG(TAG, "rows: " + people.size());
            ListSorter.sortPeople(people);
        }
        return people;
    }

    /**
     * Broadcasts a request to refresh profile permissions.
     */

    public void sendProfilePermissionBroadcast() {
        Log.DEBUG(TAG, "sending profile permission broadcast");
        Intent intent = new Intent("RefreshProfilePermission");
        appContext.sendBroadcast(intent);
    }


    /**
     * Attaches the connection, ping and packet listeners for one connection. The connection
     * listener is not removed here, so callers detach the old one first, as connectWithCredentials
     * does. The ping listener is swapped for a new one. RESULT IQs go to processOncamPacket and
     * ERROR IQs to handleErrorIq, and the other listeners handle live-call messages, call-history
     * presences and QR group joins.
     */
    public void registerXmppListeners(XMPPConnection connection) {

        Log.TRACE(TAG, "");

        // listeners

        if (connection != null) {
            Log.DEBUG(TAG, "adding xmpp listeners");

            connectionListener = new ConnectionStateListener();
            connection.addConnectionListener(connectionListener);

            PingManager pingManager = PingManager.getInstanceFor(connection);
            // Register the ping listener
            if (pingListener != null) {
                pingManager.unregisterPingListener(pingListener);
            }
            pingListener = new PingResponseListener();
            pingManager.registerPingListener(pingListener);

            pingInterval = pingManager.getPingIntervall();

            connection.addPacketListener(new PacketListener() {

                @Override
                public void processPacket(Packet packet) {

                    Log.DEBUG(TAG, packet.toXML());

                    processOncamPacket(packet);

                    if (packet.getPacketID().equals("v3")) {
                        Log.DEBUG(TAG, packet.toXML());
                    }
                }
            }, new IQTypeFilter(IQ.Type.RESULT));
            connection.addPacketListener(new PacketListener() {

                @Override
                public void processPacket(Packet packet) {

                    Log.DEBUG(TAG, packet.toXML());
                    handleErrorIq(packet);
                    if (packet.getPacketID().equals("v3")) {
                        Log.DEBUG(TAG, packet.toXML());
                    }
                }
            }, new IQTypeFilter(IQ.Type.ERROR));

            connection.addPacketListener(new PacketListener() {

                @Override
                public void processPacket(Packet packet) {
                    Log.ERROR(TAG, packet.toXML());
                }
            }, new MessageTypeFilter(Message.Type.error));
            connection.addPacketListener(new PacketListener() {

                @Override
                public void processPacket(Packet packet) {

                    UiUtils.logLn("PM: media.xmpp.service.example : " + packet.toXML());
                }
            }, new PacketFilter() {

                @Override
                public boolean accept(Packet packet) {

                    // Serializes every packet to XML to look for the media host, so this logging
                    // filter runs for all traffic; VideoMessage packets match regardless of
                    // content.
                    return packet.toXML().contains("media.xmpp.service.example") || packet instanceof VideoMessage;
                }
            });


        } else {
            Log.ERROR(TAG, "null xmpp connection object");
        }

        if (connection != null) {
	        connection.addPacketListener(new PacketListener() {
	
	            @Override
	            public void processPacket(Packet packet) {
	            	UiUtils.logLn("smack: PacketId: "+packet.getPacketID());
	
	            	LiveCallMessage msg = LiveCallMessage.from(packet);
	            	
	            	// Live-call messages whose sender's local part equals the current user id are
	            	// skipped, so the app ignores its own echoes.
	            	if(msg != null && !CommonUtils.getCurrentUserId().equals(msg.getFrom().split("@")[0])){
	            		handleLiveCallMessage(msg);
	            	}
	            }
	        }, new PacketFilter() {
	
	            @Override
	            public boolean accept(Packet packet) {
	            	
	                return LiveCallMessage.from(packet) != null;
	            }
	        });
	
	        MessageTypeFilter typeFilterChat = new MessageTypeFilter(Message.Type.chat);
	
	        connection.addPacketListener(new PacketListener() {
	
	            @Override
	            public void processPacket(Packet packet) {
	            }
	        }, typeFilterChat);
	
	        MessageTypeFilter typeFilterHeadile = new MessageTypeFilter(Message.Type.headline);
	
	        connection.addPacketListener(new PacketListener() {
	
	            @Override
	            public void processPacket(Packet packet) {
	
	                Message message = (Message) packet;
	
	                if (XmppMessage.getSubtype(message) != null) {
	                    if (XmppMessage.getSubtype(message).equals("logout")) {
	                    }
	                }
	            }
	        }, typeFilterHeadile);
	
	        // ACTIVE ONLINE STATUS
	        MessageTypeFilter typeFilterHeadile2 = new MessageTypeFilter(Message.Type.headline);
	
	        connection.addPacketListener(new PacketListener() {
	
	            @Override
	            public void processPacket(Packet packet) {
	
	                Message message = (Message) packet;
	
	                if (XmppMessage.getSubtype(message) != null) {
	                    if (XmppMessage.getSubtype(message).equals("active") && message.getBody() != null) {
	                        HashMap<String, String> hm = XmppCallSender.getInstance().parseUserInfoXml(message.getBody());
	                        hm.put("userid", message.getFrom().split("@")[0]);
	                    }
	                }
	            }
	        }, typeFilterHeadile2);
	
	        MessageTypeFilter typeFilterGroupChat = new MessageTypeFilter(Message.Type.groupchat);
	
	        connection.addPacketListener(new PacketListener() {
	
	            @Override
	            public void processPacket(Packet packet) {
	            }
	        }, typeFilterGroupChat);
	
	        MessageTypeFilter typeFrdNetwkFeed = new MessageTypeFilter(Message.Type.headline);
	
	        connection.addPacketListener(new PacketListener() {
	
	            @Override
	            public void processPacket(Packet packet) {
	            }
	        }, typeFrdNetwkFeed);
	
	        connection.addPacketListener(new PacketListener() {
	
	            @Override
	            public void processPacket(Packet packet) {
	
	                Log.DEBUG(TAG, packet.toXML());
	                // The try keeps parse errors in call-history presences from reaching Smack's
	                // listener thread.
	                try{
	                	handleCallHistoryPresence(packet);
	                }catch(Exception ex){
	                	ex.printStackTrace();
	                	CommonUtils.printStackTrace(ex);
	                }
	            }
	        }, new CallHistoryPresenceFilter());
	
	
	        connection.addPacketListener(new PacketListener() {
	
	            @Override
	            public void processPacket(Packet packet) {
	                String fromName = StringUtils.parseName(packet.getFrom());
	                if (fromName != null && TextUtils.isDigitsOnly(fromName)) {
	                }
	            }
	        }, new PacketFilter() {
	
	            @Override
	            public boolean accept(Packet packet) {
	                boolean returnValue = false;
	                if (packet instanceof Presence) {
	                    Presence presence = (Presence) packet;
	                    if (Presence.Type.unavailable.equals(presence.getType())) {
	                        returnValue = true;
	                    }
	                }
	
	                return returnValue;
	            }
	        });
	
	        // When a presence carries the qr_pass_success extension and its MUC item has the
	        // affiliation "member", a "QRGroupJoined" broadcast is sent with the room id.
	        connection.addPacketListener(new PacketListener() {
	
	            @Override
	            public void processPacket(Packet packet) {
	                try {
	                    PacketExtension ext = packet.getExtension("qr_pass_success", "jabber:client");
	                    if (ext != null) {
	                        MUCUser user = (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
	                        if (user != null && user.getItem() != null) {
	                            if (user.getItem().getAffiliation() != null) {
	                                if (user.getItem().getAffiliation().equalsIgnoreCase("member")) {
	                                    String fromId = ((Presence) packet).getFrom();
	                                    // Example: from "room9@muc.<domain>/nick" gives room id
	                                    // "room9". A sender outside that MUC domain makes indexOf
	                                    // return -1, substring throws, and the Throwable catch
	                                    // below absorbs it.
	                                    int index = fromId.indexOf("@muc.xmpp.service.example");
	                                    final String roomId = fromId.substring(0, index);
	                                    final Intent intent = new Intent("QRGroupJoined");
	                                    intent.putExtra("qr_invite", "qr_join_success");
	                                    intent.putExtra("roomid", roomId);
	                                    appContext.sendBroadcast(intent);
	                                }
	                            }
	                        }
	                    }
	                } catch (Throwable t) {
	                    t.printStackTrace();
	                }
	            }
	        }, new PacketFilter() {
	
	            @Override
	            public boolean accept(Packet packet) {
	                boolean result = false;
	                if (packet instanceof Presence) {
	                    Presence p = (Presence) packet;
	                    packet.getExtensions();
	                    PacketExtension pext = p.getExtension("qr_pass_success", "jabber:client");
	                    result = pext != null;
	                }
	                return result;
	            }
	        });
        }
    }

    /**
     * Parses on the listener thread but does the work on TaskExecutor. Only the call type
     * "publiccall" (any case) is handled: a StringRecord is built from the host fields, with the
     * priority parsed from the numeric host id. An available presence adds the record and may fire
     * a pending share-to-join; any other presence type updates the record. Exceptions, including a
     * non-numeric host id, are caught and printed.
     */
    private void handleCallHistoryPresence(Packet packet) {

        UiUtils.logLn("PM: CallHistoryPresencePacket : " + packet.toXML());
        
        final CallHistoryPresence callHistory = CallHistoryPresence.from(packet);
        
        TaskExecutor.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
		        try{
		            StringRecord r;
		        	if(callHistory.calltype.equalsIgnoreCase("publiccall")){
		        	    r = new StringRecord();
		                r.setLabel(callHistory.host_username);
		                r.setSummary(callHistory.host_firstname);
		                r.setDetail(callHistory.host_lastname);
		                r.setExtra(callHistory.callid);
		                r.setPriority(Integer.parseInt(callHistory.host));
		                    
		        	if(callHistory.presenceType == Presence.Type.available){
		        		if(callListener != null){
		        			callListener.onRecordAdded(r);
		        		}
		        		try{
		        			if(pendingIntent != null){
		        		        String userid = pendingIntent.getStringExtra("userid");
		        		        String username = pendingIntent.getStringExtra("username");
		        		        final String callid = pendingIntent.getStringExtra("callid");
		        		    	// The pending share intent is consumed only when userid, username
		        		    	// and callid are all present and the callid equals this call's id;
		        		    	// it is cleared before the broadcast so it fires once.
		        		    	if(userid != null && username != null && callid != null && callid.equals(callHistory.callid)){
		        		    		pendingIntent = null;
		        		    		final String finalUserid = userid;
		        		    		final String finalUsername = username;
		            				AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
		        						
		        						@Override
		        						public void run() {
		        							try{
		        								Intent intent = new Intent("share_to_join_call");
		    		        		        	intent.putExtra("userid", finalUserid);
		    		        		        	intent.putExtra("username", finalUsername);
		    		        					intent.putExtra("callid", callid);
		    		        					appContext.sendBroadcast(intent);
		        							}catch(Exception ex){}
		        						}
		        					});
		        		    	}
		        			}
		        		}catch(Exception ex){
		        			ex.printStackTrace();
		        		}
		        	}else{
		        		if(callListener != null){
		        			callListener.onRecordUpdated(r);
		        		}
		        	}
		        	}
		        }catch (Exception e) {
		                e.printStackTrace();
		        }
			}
		});

    }

    /**
     * Handles every RESULT IQ in three stages. First, a reply to a packet sent through sendPacket
     * triggers "StartCallXmpp". Second, known classes and packet-id substrings are matched and may
     * return early. Third, the XML is parsed into an OncamCallAction and a handler is chosen by
     * the first namespace substring found, so the order of the checks below decides which branch
     * wins when several strings appear.
     */
    private void processOncamPacket(Packet packet) {

        Log.INFO(TAG, "");

        String xmlMsg = packet.toXML();

        UiUtils.logLn("processOncamPacket : xmlMsg " + xmlMsg);

        String id = packet.getPacketID();

        // A reply to a packet sent through sendPacket triggers "StartCallXmpp" once. The id is
        // removed, so a second reply with the same id does nothing.
        if (id != null && getPendingPacket(id) != null) {
            removePendingPacket(id);
                final Intent intent = new Intent("StartCallXmpp");
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
                	@Override
					public void run() {
                		appContext.sendBroadcast(intent);
                	}
                });
        }

        // AutoRecordingItems skips the id checks and goes straight to action parsing and the
        // namespace branches.
        if (packet instanceof AutoRecordingItems) {
            // handled by the namespace checks below
        } else if (packet instanceof CallResponse) {
            UiUtils.logLn("PG: XMPP: CALL SUCCESSFULLY PLACED: callId: " + ((CallResponse) packet).getCallId());
        } else if (packet instanceof CallHistory) {
            CallHistory callHistory = (CallHistory) packet;
            return;
        } else if (packet instanceof TopRoom) {
            return;
        } else if (packet instanceof TopUsers) {
            return;
        } else if (id.contains("p_calls_following")) {
        	
            android.util.Log.i("publicperm", xmlMsg);
            
            // Assumes that a packet whose id contains "p_calls_following" is a RosterPacket. The
            // item swap is posted before the broadcast, and the broadcast carries both the packet
            // id and the raw XML.
            final RosterPacket rosterPacket = (RosterPacket) packet;
            
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
				
				@Override
				public void run() {
					rosterItems.clear();
		            rosterItems.addAll(rosterPacket.getRosterItems());
				}
			});
            
            final Intent intent = new Intent("publicNotificationData");
            intent.putExtra("publicdataset_id", packet.getPacketID());
            intent.putExtra("data", xmlMsg);
            
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
            	@Override
				public void run() {
            		appContext.sendBroadcast(intent);
            	}
            });

            return;

        } else if (id.contains("MeGranted")) {

            return;
        } else if (id.contains("MeNonGranted")) {

            return;
        } else if (id.contains("ThemGranted")) {

            return;
        } else if (id.contains("ThemNonGranted")) {

            return;
        } else if (id.contains("RequestPending")) {

            return;
        }

        // Parsing can have a side effect: an "applestatus" field broadcasts "payment_response"
        // while the parse is still running.
        OncamCallAction action = parseCallAction(xmlMsg);

        if (xmlMsg.contains("jabber:iq:favoriterooms")) {

            UiUtils.logLn("\n\n Favorite Rooms List: \n\n");

        }

        if (xmlMsg.contains("http://jabber.org/protocol/muc#rooms")) {

            if (packet.getPacketID() == null) {

            }

        } else if (xmlMsg.contains("http://jabber.org/protocol/commands")) {

            // The cast depends on the AdHocCommandItemsProvider registered in
            // connectWithCredentials. Only the "checkdropincall" node is handled, and a completed
            // status means the call was placed, so nothing more is done.
            AdHocCommandData ahcid = (AdHocCommandData) packet;
            UiUtils.logLn("PG: SdkXmppConnection: processOncamPacket: 0");
            if (ahcid.getNode().equals("checkdropincall")) {
                UiUtils.logLn("PG: SdkXmppConnection: processOncamPacket: 1");
                try {
                    if (ahcid.getStatus() != null && ahcid.getStatus() == AdHocCommand.Status.completed) {
                        UiUtils.logLn("PG: CALL_SUCCESSFULLY_PLACED");
                        return;
                    }
                    if (OncamApplication.getInstance().isInDropin()) {

                        Log.DEBUG(TAG, "User is in dropin");
                    }


                    // The call state is set to "livecall_incoming" for every non-completed command
                    // before the type is checked; a later branch such as endcall can overwrite it.
                    OncamApplication.getInstance().setCallStateMapFor(action.getCallId(), "livecall_incoming");
                    if(action.getCallId() != null){
                        OncamApplication.getInstance().setPnMessage(action.getCallId(), action.getPnText(), action.getYoutubeVideoId(), (byte)1);
                    }
                    // A missing type attribute leaves getType() null, which throws inside this
                    // try; the catch below logs it and no branch runs.
                    if (action.getType().equalsIgnoreCase("dropin")) {
                        Log.DEBUG(TAG, "type is dropin");
                    } else if (action.getType().equalsIgnoreCase("dropin_state")) {
                        Log.DEBUG(TAG, "type is dropin_state");
                        String mic_state = "", speaker_state = "";
                        // The content text must be JSON; mic and speaker default to empty strings
                        // when their keys are absent, and both are broadcast either way.
                        JSONObject jObj = new JSONObject(action.getMessage());
                        Log.DEBUG(TAG, "Parsing dropin_state");
                        if (jObj.has("mic")) {
                            Log.DEBUG(TAG, "has mic");
                            mic_state = jObj.getString("mic");
                            Log.DEBUG(TAG, "mic: " + mic_state);
                        }
                        if (jObj.has("speaker")) {
                            Log.DEBUG(TAG, "has speaker");
                            speaker_state = jObj.getString("speaker");
                            Log.DEBUG(TAG, "speaker: " + speaker_state);
                        }
                        final Intent intent = new Intent("dropinstate");
                        intent.putExtra("dropin_mic", mic_state);
                        intent.putExtra("dropin_speaker", speaker_state);
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
                        	@Override
							public void run() {
                        		appContext.sendBroadcast(intent);
                        	}
                        });
                        Log.DEBUG(TAG, "broadcast sent: mic:" + mic_state + ",speaker:" + speaker_state);
                    } else if (action.getType().equalsIgnoreCase("call")) {
                        Log.DEBUG(TAG, "type is call");
                    } else if (action.getType().equalsIgnoreCase("privategroupcallfav")) {
                        Log.DEBUG(TAG, "type is privategroupcallfav");
                    } else if (action.getType().equalsIgnoreCase("privategroupcall")) {
                        Log.DEBUG(TAG, "type is privategroupcall");
                    } else if (action.getType().equalsIgnoreCase("publiccall")) {
                        Log.DEBUG(TAG, "type is publiccall");
                        if (action.getCallType().equals("init")) {
                            UiUtils.logLn("PG: SdkXmppConnection: processOncamPacket: 2");
                            Log.DEBUG(TAG, "calltype is init");
                            // Example: the sender "42@host/res" gives the caller id "42", while
                            // the full address is passed on as the push value.
                            String from = action.getFrom().split("@")[0];
                            String message = action.getMessage();
                            String push = action.getFrom();
                            String privateCallId = action.getCallId();
                            String id_yt_video = action.getYoutubeVideoId();
                            if (privateCallId != null && !privateCallId.equals("")) {
                                // No user name is passed, so broadcastIncomingCall takes the name
                                // from the message JSON; the call is marked as not an invite, not
                                // forwarded and not pay-per-view.
                                startIncomingCall(message, push, from, privateCallId, null, false, false, false, "",
                                        0, "",id_yt_video);
                            } else {
                                Log.ERROR(TAG, "ERROR: empty privateCallId");
                            }
                        } else if (action.getCallType().equals("end")) {
                            Log.DEBUG(TAG, "calltype is end");
                            UiUtils.logLn("PG: SdkXmppConnection: processOncamPacket: 3");
                            handleCallEnd(action);
                        }
                    } else if (action.getType().equalsIgnoreCase("ppvpubliccall")) {
                        Log.DEBUG(TAG, "type is ppvpubliccall");
                    } else if (action.getType().equalsIgnoreCase("joincall")) {
                        // Paid or free is chosen by whether the packet carries an error element.
                        // This broadcast is sent directly on the packet thread, not posted to MAIN
                        // like the others.
                        if (action.getCallType().equals("ppvpubliccall")) {
                            Intent intent;
                            Log.TRACE(TAG, "JoinPpv packet:" + packet.toXML());
                            if (packet.getError() != null) {
                                intent = new Intent("joinPpvPaid");
                            } else {
                                intent = new Intent("joinPpvForFree");
                            }
                            intent.putExtra("call_id", action.getCallId());
                            intent.putExtra("ppvDuration", action.getPPVDuration());
                            intent.putExtra("ppvDescription", action.getPPVTopic());
                            appContext.sendBroadcast(intent);
                        }
                    } else if (action.getType().equalsIgnoreCase("forwardcall")) {
                        Log.DEBUG(TAG, "type is forwardcall");
			    } else if (action.getType().equalsIgnoreCase("groupcall")) {
                        Log.DEBUG(TAG, "type is groupcall");
                    } else if (action.getType().equalsIgnoreCase("acceptcall")) {
                        Log.DEBUG(TAG, "type is acceptcall");
                        final Intent intent = new Intent("livecall_accept");
                        intent.putExtra("private_call_id", action.getCallId());
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
                        	@Override
							public void run() {
                        		appContext.sendBroadcast(intent);
                        	}
                        });
                    } else if (action.getType().equalsIgnoreCase("rejectcall")) {
                        Log.DEBUG(TAG, "type is rejectcall");
                    } else if (action.getType().equalsIgnoreCase("noanswer")) {
                        Log.DEBUG(TAG, "type is noanswer");
                    } else if (action.getType().equalsIgnoreCase("endcall")) {
                        Log.DEBUG(TAG, "type is endcall, endaction is " + action.getEndAction() + ", forward is " + action.getForward());
                        // An endcall only changes the stored call state; no broadcast is sent from
                        // this branch.
                        OncamApplication.getInstance().setCallStateMapFor(action.getCallId(), "livecall_reject");
                    } else if (action.getType().equalsIgnoreCase("callinvite")) {
                        Log.DEBUG(TAG, "type is callinvite");
                    } else if (action.getType().equalsIgnoreCase("dropinfollowers")) {
                        Log.DEBUG(TAG, "type is dropinfollowers");
                    } else if (action.getType().equalsIgnoreCase("dropinfavorites")) {
                        Log.DEBUG(TAG, "type is dropinfavorites");
                    } else if (action.getType().equalsIgnoreCase("dropinprivategroup")) {
                        Log.DEBUG(TAG, "type is dropinprivategroup");
                    }
                    Log.DEBUG(TAG, "End document");
                } catch (Exception e) {
                    Log.ERROR(TAG, "Exception parsing checkdropincall xmpp node");
                    e.printStackTrace();
                }
            }
        } else if (xmlMsg.contains("http://jabber.org/protocol/muc#owner")) {

            // A muc#owner reply that carries a DataForm produces nothing. One without a form is
            // reported as "privateRoomAdded" with the packet id.
            boolean hasDataForm = false;
            if (packet instanceof MUCOwner) {
                MUCOwner muc = (MUCOwner) packet;
                Iterator<PacketExtension> iter = muc.getExtensions().iterator();
                while (iter.hasNext()) {
                    PacketExtension pe = iter.next();
                    if (pe instanceof DataForm) {
                        hasDataForm = true;
                        break;
                    }
                }
            }

            if (hasDataForm) {

            } else {
                final Intent i = new Intent("privateRoomAdded");
                // the room editor knows its configuration by this id (OncamAddPrivateGroupActivity)
                i.putExtra("GroupAddPendingId", packet.getPacketID());
                appContext.sendBroadcast(i);
            }

        } else if (xmlMsg.contains("http://jabber.org/protocol/muc#roomtype")) {

            // The room id is the local part of the sender, taken with Smack's parseName.
            final Intent i = new Intent("privateRoomSetPrivate");
            i.putExtra("PrivateSetPendingId", packet.getPacketID());
            i.putExtra("Room_Id", StringUtils.parseName(packet.getFrom()));
            appContext.sendBroadcast(i);

        } else if (xmlMsg.contains("http://jabber.org/protocol/muc#members")) {

            // Cast to RoomMembers, whose items are copied into RoomMemberInfo objects. The jid
            // keeps only its local part, and jids without "@" leave pi.jid unset. The shared
            // roomMembers list is replaced at the end.
            RoomMembers rooMembers = (RoomMembers) packet;
            Iterator<RoomMembers.Item> it = rooMembers.getItems();

            List<RoomMembers.Item> items = Lists.newArrayList(it);

            ArrayList<RoomMemberInfo> roomMemberInfoList = new ArrayList<RoomMemberInfo>();

            for (int i = 0; i < items.size(); i++) {

                android.util.Log.i("iq room", items.get(i)._firstname);

                RoomMemberInfo pi = new RoomMemberInfo();

                String jid = items.get(i)._jid;

                if (jid.contains("@")) {
                    pi.jid = jid.split("@")[0];
                }

                pi.affiliation = items.get(i)._affiliation;
                pi.firstname = items.get(i)._firstname;
                pi.lastname = items.get(i)._lastname;
                pi.username = items.get(i)._username;
                pi.url1 = items.get(i)._url1;
                pi.url2 = items.get(i)._url2;

                roomMemberInfoList.add(pi);
            }

            roomMembers.clear();
            roomMembers.addAll(roomMemberInfoList);
            Log.DEBUG(TAG, "rows: " + roomMemberInfoList.size());

        } else if (xmlMsg.contains("http://jabber.org/protocol/muc#admin")) {

            final Intent intent = new Intent("MemberRoleChanged");

        } else if (xmlMsg.contains("http://jabber.org/protocol/muc#self")) {

        } else if (xmlMsg.contains("http://jabber.org/protocol/muc#mute")) {

            // The cast relies on the mute response being parsed as MuteRoomResponse; its type and
            // value strings go out unchanged in the broadcast.
            MuteRoomResponse res = (MuteRoomResponse) packet;

            final Intent intent = new Intent("MuteRoomChanged");
            intent.putExtra("mute_type", res.typeStr);
            intent.putExtra("mute_value", res.valueStr);
            appContext.sendBroadcast(intent);

        } else if (xmlMsg.contains("http://jabber.org/protocol/muc#create")) {
            // Successful room creation is reported here; creation errors reach the same broadcast
            // through handleErrorIq.
            broadcastRoomCreated(packet);
        } else if (xmlMsg.contains("http://jabber.org/protocol/lastactive")) {

            UserActiveResponse res = (UserActiveResponse) packet;

            if (res.getIsSetResponse()) {
            }

        } else if (xmlMsg.contains("jabber:iq:roster:sum")) {

            UiUtils.logLn("roster count" + xmlMsg);

            parseRosterCount(xmlMsg);

        } else if (xmlMsg.contains("jabber:iq:publicperm:roster")) {

            android.util.Log.i("publicperm", xmlMsg);
            
            
            // The items are swapped into publicNotificationItems on MAIN before the
            // "publicNotificationData" broadcast is posted; unlike the p_calls_following path, no
            // raw XML is attached.
            final PublicNotificationPacket publicNotificationPacket = (PublicNotificationPacket) packet;
            
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
				
				@Override
				public void run() {
					publicNotificationItems.clear();
		            publicNotificationItems.addAll(publicNotificationPacket.getRosterItems());
				}
			});
            

            final Intent intent = new Intent("publicNotificationData");
            intent.putExtra("publicdataset_id", packet.getPacketID());
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
                    @Override
					public void run() {
                    	appContext.sendBroadcast(intent);
                    }
            });

        } else if (xmlMsg.contains("public_call_mute")) {
            // The reply shape is checked in order: a success field first, then a failure with
            // description, then a fetched mute value with timestamp. A reply matching none of
            // these broadcasts nothing.
            final PublicCallMuteResponse res = (PublicCallMuteResponse) packet;
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
            	@Override
				public void run() {
            		Intent intent = null;
                    if (res.successStr != null) {
                        intent = new Intent("Updating_PublicCallMute");
                        intent.putExtra("success", "success");
                    } else if (res.failedStr != null && res.descStr != null) {
                        intent = new Intent("Updating_PublicCallMute");
                        intent.putExtra("failed", "failed");
                        intent.putExtra("desc", res.descStr);
                    } else if (res.muteStr != null && res.tsStr != null) {
                        intent = new Intent("Fetched_PublicCallMute");
                        intent.putExtra("mute", "mute");
                        intent.putExtra("ts", res.tsStr);
                    }
                    if (intent != null) {
                        appContext.sendBroadcast(intent);
                    }
            	}
            });

        } else if (xmlMsg.contains("perm_notf")) {
            // Only the first notification item decides the branch. For non-follow items, changes
            // apply only when the current user is neither granted drop-in nor has a received
            // request, and when the recipient's local part does not end with the sender's.
            if (packet instanceof PermNotfPacket) {
                String currentUserId = CommonUtils.getCurrentUserId();
                PermNotfPacket res = (PermNotfPacket) packet;
                PermNotfPacket.Notf notf = res.getPermNotfItems().get(0);

                if (notf.type.equals("p_follow")) {
                    handleFollowNotification((PermNotfPacket) packet);
                } else {
	                if (!res.isGrantedDropinToThisUser(currentUserId) && !res.isReceivedRequestDropin(currentUserId)) {
	                    if (res.getPermNotfItems() != null && !res.getPermNotfItems().isEmpty()) {
	                        String to = res.getTo().split("@")[0];
	                        String from = res.getFrom().split("@")[0];
	                        if (to != null && from != null && !to.endsWith(from)) {
								if(notf.type.equals("p_priv_call")){
									// Iterating a synchronized list needs its own lock, which also
									// keeps a concurrent rebuild from swapping the rows mid-loop.
									synchronized (peopleList) {
									for (PeopleInfo pi : peopleList) {
									if (pi.userid != null && pi.userid.split("@")[0].equals(from)) {
										// The privCall code maps in pairs: "0" or "2" become "0"
										// when the toggle is "0" and "2" otherwise, and "1" or "3"
										// become "1" or "3" the same way. Example: privCall "1"
										// with toggle "1" becomes "3".
										if (pi.privCall.equals("0") || pi.privCall.equals("2")) {
											pi.privCall = notf.toggle.equals("0") ? "0":"2";
										}
										else if (pi.privCall.equals("1") || pi.privCall.equals("3")) {
											pi.privCall = notf.toggle.equals("0") ? "1":"3";
										}
										break;
									}
									}
									}
								}
								else if(notf.type.equals("p_dropin")){
									updateDropinPermission(from,res);
								}
	                        }
	                    }
	                }
                }
            }

            // Posted for every packet that reaches this branch, whether or not it was a
            // PermNotfPacket or changed anything.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {

				@Override
				public void run() {
					sendProfilePermissionBroadcast();
				}
			});
        } else if (xmlMsg.contains("secret_roster")) {
            

        } else if (xmlMsg.contains("oncam:search")) {


        } else if (xmlMsg.contains("ejabberd:iq:ppvcallhost")) {
            try {
                PPVPermission perm = (PPVPermission) packet;
                // Boolean.parseBoolean gives true only for "true" in any case, so any other value
                // stores false. commit() writes synchronously on the packet thread.
                SharedPreferences preferences = appContext.getSharedPreferences("ppv_permission", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("is_ppv_call_allowed", Boolean.parseBoolean(perm.getValue()));
                editor.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (xmlMsg.contains("dropin_call_mute")) {
            DropinBlockFavouritePermission perm = (DropinBlockFavouritePermission) packet;
            // Stored in the default preferences with apply(), which writes in the background,
            // unlike the commit() in the branch above.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            editor.putBoolean("BLOCK_DROPIN_NONFAVS", perm.getFavourite());
            editor.apply();

        } else {
            handleUnknownAction(action);
        }
    }

    /**
     * Marks the call as rejected, cancels the ongoing notification whose id is the call id's
     * hashCode, and posts "livecall_end" with the lower-cased type. Example: call id "abc" gives
     * notification id 96354. The call id must be non-null, because both hashCode and the log need
     * it.
     */
    private void handleCallEnd(OncamCallAction action) {
        Log.DEBUG(TAG, "CallType: " + action.getType().toLowerCase() + ", callId: " + action.getCallId());
        final Intent intent = new Intent("livecall_end");
        OncamApplication.getInstance().setCallStateMapFor(action.getCallId(), "livecall_reject");
        intent.putExtra("call_type", action.getType().toLowerCase());
        intent.putExtra("private_call_id", action.getCallId());
        CommonUtils.cancelOngoingBGNotification(appContext, action.getCallId().hashCode());
        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
        	@Override
			public void run() {
        		appContext.sendBroadcast(intent);
        	}
        });
    }

    private void handleUnknownAction(OncamCallAction action) {
        if (action.getType() == null && action.getMessage() != null) {
            if (action.getMessage().equals("drop-in-call value has been updated")) {
            }
        }
        Log.DEBUG(TAG, "End document");
    }

    /**
     * Static entry point that catches every exception from dispatching, so a malformed message
     * cannot break the packet listener that called it. A null caller id is only logged.
     */
    public static void startIncomingCall(String message, String push, String from, String privateCallId,
                                         String userName, boolean isInviteCall, boolean isForward,
                                         boolean ppv_call, String ppv_topic, int ppv_time,
                                         String permission, String id_yt_video) {
        Log.TRACE(TAG, "");

        if (from == null) {
            Log.ERROR(TAG, "null callerId");
        } else {
            try {
                dispatchIncomingCall(message, push, from, privateCallId, userName, isInviteCall, isForward,
                        ppv_call, ppv_topic, ppv_time, permission,id_yt_video);
            } catch (NumberFormatException nfe) {
                Log.ERROR(TAG, "NumberFormatException");
                nfe.printStackTrace();
            } catch (Exception ex) {
                Log.ERROR(TAG, "Exception");
                ex.printStackTrace();
            }
        }
    }

    private static void dispatchIncomingCall(final String message, final String push,
                                             String from, final String privateCallId, String userName,
                                             boolean isInviteCall, boolean isForward,
                                             boolean ppv_call, String ppv_topic, int ppv_time,
                                             String permission, String id_yt_video) {
        // The forwarder id is read only when isForward is true; otherwise it is ignored.
        Log.TRACE(TAG, "");
        // The argument order changes here: "from" becomes forwarder_id.
        broadcastIncomingCall(message, push, privateCallId, userName, isInviteCall, isForward, from,
                ppv_call, ppv_topic, ppv_time, permission, id_yt_video);
    }

    /**
     * The name comes first from userName; otherwise from the message JSON, using
     * "value_hostUsername" for forwards and "username" for others. If neither applies it stays
     * empty. The broadcast is sent only when the screen is unlocked and either the live chat
     * activity is open or a live call is running; otherwise the call is dropped here. The message
     * must be JSON, and a parse error is caught and printed.
     */
    private static void broadcastIncomingCall(final String message, final String push, final String privateCallId,
                                              String userName,
                                              final boolean isInviteCall, final boolean isForward,
                                              final String forwarder_id, final boolean ppv_call, final String ppv_topic,
                                              final int ppv_time, final String permission, final String id_yt_video) {
        try {
            String name = "";
            if(userName != null && userName.length() > 0 ) {
                Log.DEBUG(TAG, "GCMusername passed");
                name = userName;
            }
            else {
                JSONObject jObj = new JSONObject(message);
                if (isForward) {
                    if (jObj.has("value_hostUsername")) {
                        Log.DEBUG(TAG, "has Value_hostUsername");
                        name = jObj.getString("value_hostUsername");
                    }
                } else {
                    if (jObj.has("username")) {
                        Log.DEBUG(TAG, "has username");
                        name = jObj.getString("username");
                    }
                }
            }

            if (name == null) {
                name = "";
            }
            Log.DEBUG(TAG, "username: " + name);
            if (!CommonUtils.isScreenLocked(appContext)) {
                if (CommonUtils.isActivityOpened(appContext, "OncamLiveChat")
                        || OncamApplication.getInstance().isInOncamLiveCall()) {
                    String userImage = null;
                    JSONObject jObj = new JSONObject(message);
                    if (jObj.has("userImage")) {
                        userImage = jObj.getString("userImage");
                    }
                    final Intent intent = new Intent("livecall_incoming");
                    intent.putExtra("liveVideoIncoming", true);
                    intent.putExtra("public_call", true);
                    
                    intent.putExtra("message", message);
                    
                    intent.putExtra("userid", push);
                    
                    // The host id comes from the local part of the push address through
                    // CommonUtils.toInt; for example "42@host" gives 42.
                    intent.putExtra("host_userId", CommonUtils.toInt(push.split("@")[0]));
                    
                    intent.putExtra("invite_call", isInviteCall);

                    if (isForward) {
                        intent.putExtra("is_forward_call", isForward);
                        intent.putExtra("forwarder_id", forwarder_id);
                    }
                    if (userImage != null) {
                        intent.putExtra("userImage", userImage);
                    }
                    intent.putExtra("username", name);
                    intent.putExtra("private_call_id", privateCallId);
                    intent.putExtra("youtube_video_id", id_yt_video);
                    if (jObj.has("firstname")) {
                        intent.putExtra("firstname", jObj.getString("firstname"));
                    }
                    if (jObj.has("lastname")) {
                        intent.putExtra("lastname", jObj.getString("lastname"));
                    }

                    // The pay-per-view extras, including the permission, are added only for PPV
                    // calls, so receivers must treat them as optional.
                    if(ppv_call){
                        intent.putExtra("host_isppv", true);
                        intent.putExtra("host_topic", ppv_topic);
                        intent.putExtra("host_time", ppv_time);

                        intent.putExtra("permission", permission);
                    }
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
                    	@Override
						public void run() {
                    		appContext.sendBroadcast(intent);
                    	}
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks the XML events: an iq start tag records the id, and a count start tag marks the next
     * text event to be read as an integer. For example, "<count>12</count>" gives 12. Text that is
     * not a number resets the count to 0, and any parser error ends the walk with only a log line.
     */
    private void parseRosterCount(String xmlMsg) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xmlMsg));
            int eventType = xpp.getEventType();

            String id = null;

            int count = 0;
            boolean foundCount = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                String tagName = xpp.getName();

                if (eventType == XmlPullParser.START_TAG) {
                    if ("iq".equalsIgnoreCase(tagName)) {
                        id = xpp.getAttributeValue("", "id");
                    } else if ("count".equalsIgnoreCase(tagName)) {
                        foundCount = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (foundCount) {
                        try {
                            count = Integer.parseInt(xpp.getText());
                            foundCount = false;
                        } catch (Exception ex) {
                            android.util.Log.e(TAG, "exception in roster count", ex);
                            count = 0;
                            foundCount = false;
                        }
                    }
                }

                eventType = xpp.next();
            }
        } catch (Exception ex) {
            Log.ERROR(TAG, "xml parsing error in roster count");
        }
    }

    /**
     * Error IQs lead to a broadcast only for room creation; every other error IQ is logged by the
     * caller and dropped.
     */
    private void handleErrorIq(Packet packet) {

        String xmlMsg = packet.toXML();

        UiUtils.logLn("processOncamPacket : xmlMsg " + xmlMsg);

        if (xmlMsg.contains("http://jabber.org/protocol/muc#create")) {

            broadcastRoomCreated(packet);
        }
    }

    /**
     * The "return" extra holds the IQ type as text, such as "result" for a success or "error" for
     * the error path; a missing type is reported as "error".
     */
    private void broadcastRoomCreated(Packet packet) {

        IQ packetIq = (IQ) packet;

        final Intent i = new Intent("privateRoomCreated");
        if (packetIq.getType() != null) {
            i.putExtra("return", packetIq.getType().toString());
        } else {
            i.putExtra("return", "error");
        }
        appContext.sendBroadcast(i);

    }

    private void handleLiveCallMessage(LiveCallMessage message) {
    	if(message != null){
    		String userid = message.getFrom().split("@")[0];
    		String type = message.getSubtype();
    		String body = message.getBody();
    	}
	}
    
    /**
     * Applies a drop-in notification to the first person whose local part matches. A "2" in
     * fromRoster or fromMe is reset to "0", and the drop-in code is remapped in the same pairs as
     * privCall. For example, "0" with toggle "1" becomes "2". Every change is mirrored to the
     * roster entry when one exists, so a later rebuild from the roster keeps it.
     */
    private void updateDropinPermission(String fromId,PermNotfPacket notfPacket){
		
    	PermNotfPacket.Notf notf = notfPacket.getPermNotfItems().get(0);
    	
    	synchronized (peopleList) {
    	for (PeopleInfo pi : peopleList) {

    		if (pi.userid != null && pi.userid.split("@")[0].equals(fromId)) {

    			RosterEntry entry = roster.getEntry(pi.userid);
    			
    			if(pi.getFromRoster().equals("2")){
    				pi.setFromRoster("0");
    				
    				if(entry != null){
    					RosterProfile.of(entry).setFromRoster("0");
    				}
    			}
    			
    			if(pi.getFromMe().equals("2")){
    				pi.setFromMe("0");
    				
    				if(entry != null){
    					RosterProfile.of(entry).setFromMe("0");
    				}
    			}
    			
    			if (pi.dropin.equals("0") || pi.dropin.equals("2")) {
    				pi.dropin = notf.toggle.equals("0") ? "0":"2";
    			}
    			else if (pi.dropin.equals("1") || pi.dropin.equals("3")) {
    				pi.dropin = notf.toggle.equals("0") ? "1":"3";
    			}
    			
    			// copy the value to the roster entry
    			if (entry != null) {
    				RosterProfile.of(entry).setDropin(pi.dropin);
    			}
    			
    			break;
    		}
    	}
    	}
    }

	/**
	 * Works out the other party and whether this user is now followed. If followed, it asks the
	 * server for that user's roster row, updates the follow toggle and marks them online. If not,
	 * it removes the peer locally and broadcasts "GotNewFollower". Either way the people list is
	 * then persisted.
	 */
	private void handleFollowNotification(PermNotfPacket notfPacket) {
        if(notfPacket != null) {
            String to = notfPacket.getTo();
            String from = notfPacket.getFrom();
            String toNumber = to.split("@")[0];
            String fromNumber = from.split("@")[0];
            String from2Number = from.split("@")[0];
            PermNotfPacket.Notf notf = notfPacket.getPermNotfItems().get(0);
            String currentUserNumber = CommonUtils.getCurrentUserId();

            boolean isThisUserFollowed = notfPacket.isFollowedThisUser(currentUserNumber);

            // When the notification was sent by the current user, the other party is notf.user and
            // "followed" is derived from the toggle. Example: toggle "3" counts as followed, while
            // "0" removes the peer.
            if (fromNumber.equals(String.valueOf(userInfo.getUserId()))) {
                // sent by the current user: the other party is notf.user
                from = notf.user + "@xmpp.service.example";
                isThisUserFollowed = notf.type != null && notf.type.equals("p_follow")
                        && notf.toggle != null && (notf.toggle.equals("1") || notf.toggle.equals("3"));
            }

            if (isThisUserFollowed) {
                String user = from.split("@")[0];
                // send a roster query and fetch the updated roster for that
                // user
                sendRosterQuery(user);
                // only update the follow toggle value
                synchronized (peopleList) {
                for (PeopleInfo entry : peopleList) {
                    String entryUser = entry.userid.split("@")[0];
                    if (entryUser.equals(user)) {
                        entry.follow = notf.toggle;
                        break;
                    }
                }
                }

                updateOnlineStatus(null, user, true);
            } else {
                // delete entry from roster, and from mPeopleInfoList

                removePeer(from);
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
                	@Override
					public void run() {
                		Intent intent = new Intent("GotNewFollower");
                		appContext.sendBroadcast(intent);
                	}
                });

            }

            UiUtils.logLn("PM: mPeopleInfoList updateUserPremission size " + peopleList.size());

            notifyPeopleChanged();

            try{
            	if (notf.toggle != null && (notf.toggle.equals("1") || notf.toggle.equals("3"))) {
            	}
            }catch(Exception ex){
            	ex.printStackTrace();
            }

        }
    }

    /**
     * Sends a roster GET for a single user, with the user value escaped for XML; for example "a&b"
     * is sent as "a&amp;b". The send runs later on _xmpp and is skipped if getConnection is null
     * by then.
     */
    public void sendRosterQuery(final String userId) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                StringBuilder buf = new StringBuilder();
                buf.append("<query xmlns='jabber:iq:roster' ").append("user='" + StringUtils.escapeForXML(userId) + "'/>");
                return buf.toString();
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setType(IQ.Type.GET);
        Log.INFO(TAG, "IQ message : " + iq.toXML());
        
        xmppThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Object call() throws Exception {
            	if(XmppManager.getInstance().getConnection() != null){
                	XmppManager.getInstance().getConnection().sendPacket(iq);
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

    /**
     * Removes the roster entry from the unfiled list and entry map that SmackCompat exposes,
     * swallowing any error. Then it removes the first people-list row whose local part matches.
     * Only local structures are changed here; nothing is sent to the server.
     */
    public void removePeer(String from) {
        String number = from.split("@")[0];
        try {
            RosterEntry entryFrom = roster.getEntry(from);
            if (entryFrom != null) {
                List<RosterEntry> entries = SmackCompat.getUnfiledEntryList(roster);
                if (entries != null && !entries.isEmpty()) {
                    if (entries.contains(entryFrom)) {
                        entries.remove(entryFrom);
                    }
                }
            }
            Map<String, RosterEntry> entriesMap = SmackCompat.getEntriesMap(roster);
            if (entriesMap != null) {
                entriesMap.remove(from);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        int index = -1;
        for (int i = 0; i < peopleList.size(); i++) {
            if (peopleList.get(i).userid.split("@")[0].equals(number)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            peopleList.remove(index);
        }
    }


    /**
     * Reads the IQ attributes, the content field's attributes and the text of named fields into a
     * new OncamCallAction. It returns that object even after a parse error, with whatever fields
     * were set before the error.
     */
    private OncamCallAction parseCallAction(String xml) {
        Log.INFO(TAG, "");

        OncamCallAction action = new OncamCallAction();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();

            // lastTagName stays set until the next field starts, so every text event up to then is
            // stored for that field and the last one wins.
            String lastTagName = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    String name = xpp.getName();
                    if (name.equalsIgnoreCase("iq")) {

                        String id = xpp.getAttributeValue("", "id");
                        String to = xpp.getAttributeValue("", "to");
                        String from = xpp.getAttributeValue("", "from");
                        String msgType = xpp.getAttributeValue("", "type");

                        action.setId(id);
                        action.setTo(to);
                        action.setFrom(from);
                        action.setMsgType(msgType);

                    } else if (name.equalsIgnoreCase("field")) {
                        String fieldName;
                        if (xpp.getAttributeCount() > 0) {
                            String var = xpp.getAttributeValue("", "var");

                            if (var.equalsIgnoreCase("content")) {

                                fieldName = "content";
                                lastTagName = fieldName;

                                String type = xpp.getAttributeValue("", "type");
                                String callType = xpp.getAttributeValue("", "calltype");
                                String hostId = xpp.getAttributeValue("", "hostid");
                                String privateCallId = xpp.getAttributeValue("", "callid");
                                String inviteType = xpp.getAttributeValue("", "invitetype");
                                String endAction = xpp.getAttributeValue("", "endaction");
                                String forward = xpp.getAttributeValue("", "forward");
                                String youtubeVideoId = xpp.getAttributeValue("", "yt_video_id");
                                String pnMessage = xpp.getAttributeValue("", "pn_text");

                                action.setType(type);
                                action.setCallType(callType);
                                action.setInviteType(inviteType);
                                action.setHostId(hostId);
                                action.setCallId(privateCallId);
                                action.setEndAction(endAction);
                                action.setForward(forward);
                                action.setYoutubeVideoId(youtubeVideoId);
                                action.setPnText(pnMessage);
                            } else {
                                fieldName = xpp.getAttributeValue("", "var");
                                lastTagName = fieldName;
                            }
                        }
                    } else if (name.equalsIgnoreCase("value")) {
                        String value = xpp.getText();
                    } else if (name.equalsIgnoreCase("token")) {
                        // nextText moves the parser past the token's text, so that text is not
                        // seen again as a separate TEXT event.
                        String token = xpp.nextText();
                        action.setToken(token);
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    String xmlText = xpp.getText();
                    if (lastTagName.equalsIgnoreCase("content")) {
                        action.setMessage(xmlText);
                    } else if (lastTagName.equalsIgnoreCase("start_time")) {
                        // A non-numeric start_time or duration throws into the outer catch, which
                        // ends the whole parse, so later fields stay unset.
                        action.setPPVStartTime(Long.parseLong(xmlText));
                    } else if (lastTagName.equalsIgnoreCase("duration")) {
                        action.setPPVDuration(Integer.parseInt(xmlText));
                    } else if (lastTagName.equalsIgnoreCase("description")) {
                        action.setPPVDescription(xmlText);
                    } else if (lastTagName.equalsIgnoreCase("grant_permission")) {
                        action.setPPVPermission(xmlText);
                    } else if (lastTagName.equalsIgnoreCase("applestatus")) {
                        Log.DEBUG(TAG, "received payment response, value=" + xmlText);
                        Intent paymentResIntent = new Intent("payment_response");
                        // The success extra is added only for "1"; any other value still sends
                        // "payment_response", just without the flag.
                        if (xmlText.equals("1")) {
                            paymentResIntent.putExtra("is_ppv_payment_successful", true);
                        }
                        appContext.sendBroadcast(paymentResIntent);
                    }
                }

                eventType = xpp.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.ERROR(TAG, "xml parsing error");
        }
        return action;
    }

    /**
     * Sends on the caller's thread and records the packet by id, so that its RESULT reply triggers
     * "StartCallXmpp" once in processOncamPacket. When not logged in, nothing is sent or recorded
     * and the method returns false.
     */
    public boolean sendPacket(Packet packet) {
        boolean retVal =  false;
        if (isLoggedIn()) {
            getConnection().sendPacket(packet);
            putPendingPacket(packet.getPacketID() , packet);
            retVal =   true;
        }
        return retVal;
    }

    /**
     * Builds a new connection only when the field is null, applying the redirect first so xmppHost
     * may change. TLS is required, the roster is not loaded at login, and no automatic presence is
     * sent; sendPresence sends it instead.
     */
    private XMPPConnection createConnection() {
        if (connection == null) {
            applyRedirectConfig();
            ConnectionConfiguration config = new ConnectionConfiguration(
                    xmppHost, xmppPort, "xmpp.service.example");
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            config.setRosterLoadedAtLogin(false);
            config.setSendPresence(false);
            connection = new XMPPConnection(config);
        }

        return connection;
    }

    /**
     * Fetches the server config for the device's time-zone id and overrides the HTTP endpoints and
     * xmppHost with every non-blank value found. The call is synchronous on the caller's thread.
     * Any failure is printed and leaves the earlier values in place, as does a missing API client
     * or an empty response.
     */
    public void applyRedirectConfig() {
        try {
            // redirect settings from server
            
            Calendar calendar = Calendar.getInstance();
            
            String timezoneId =  calendar.getTimeZone().getID();
            
            UiUtils.logLn("PG: Redirect: timezoneId: "+timezoneId);
            if(apiClientProvider != null && apiClientProvider.getApiClient() != null) {
				String response = apiClientProvider.getApiClient().getConfig(timezoneId);
	
	            UiUtils.logLn("PG: Redirect: config: " + response);
	            
	            if(response != null && response.trim().length() != 0){
	            	
	                ObjectMapper objectMapper = new ObjectMapper();
	                RedirectConfig redirectConfig = objectMapper.readValue(response, RedirectConfig.class);
	                if(redirectConfig != null){
	                	String xmpp = redirectConfig.getXmpp();
	                	String ws = redirectConfig.getWs();
	                	String api = redirectConfig.getApi();
	                	String osp = redirectConfig.getOsp();
	                	String baseUrl = redirectConfig.getBase_url();
	                	
	                	UiUtils.logLn("PG: Redirect: xmpp    : "+xmpp);
	                	UiUtils.logLn("PG: Redirect: ws      : "+ws);
	                	UiUtils.logLn("PG: Redirect: wsApi   : "+api);
	                	UiUtils.logLn("PG: Redirect: osp     : "+osp);
	                	UiUtils.logLn("PG: Redirect: baseURL : "+baseUrl);
	                	
	                	if(ws != null && ws.trim().length() != 0){
	                		HTTPServiceAPI.URL = ws;
	                	}
						if(baseUrl != null && baseUrl.trim().length() != 0){
		                	HTTPServiceAPI.DOWNLOAD_URL = baseUrl;
		                	HTTPServiceAPI.BASE_URL = baseUrl;
	                	}
	                	if(api != null){
	                		// The API URL is checked only for null, not blank. For example,
	                		// ".../mservice/index" becomes ".../passwordrecovery".
	                		HTTPServiceAPI.PASSWORD_RECOVERY_URL = api.replace("mservice/index", "passwordrecovery");
	                	}
	                	if(xmpp != null && xmpp.trim().length() != 0){
	                		xmppHost = xmpp.trim().replace("https://","").replace("http://","").trim();
	                	}
	                }
	            }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }
}
