/*
 * Coordinates one live video call at a time for the go-live screen. It starts the user's own call
 * as host, joins another user's call as guest, tears calls down through the native
 * ClientConnection, and keeps a swipeable pager of live call ids in step. User actions and pager
 * swipes lead into startNewCall or joinCall; these destroy the current call and, in the destroy
 * completion, reset state, set the host fields and call loadRoom to start loading on background
 * threads. Numbered messages on the public handler drive the connection-success, drop-timeout and
 * media-stall timers, and can restart the own call. Room updates and tile layouts arrive through
 * updateRoomInfo and onLmmdnvReceived, which update tiles, mic state and invitations and pass the
 * results to the activity.
 */
package com.ixlavio.global.ui.v5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamClientBridge;
import com.ixlavio.global.R;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.v5.activity.OncamGoLive2;
import com.ixlavio.global.ui.v5.components.CyclicViewPager;
import com.ixlavio.global.ui.v5.signin.LiveChatLoader;
import com.ixlavio.global.ui.v5.view.DotIndicator;
import com.ixlavio.global.ui.v5.view.SwipeVideoView;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ConnectionDetector;
import com.ixlavio.global.util.ListBase;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.VideoTile;
import com.ixlavio.global.util.XmppCallSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.Packet;

public class CallManager {
	
	private static final String TAG = CallManager.class.getSimpleName();
	
	/**
	 * Native event ids matched in CallEventListener: 0 and 1 are ignored, 2 is only logged, and 3
	 * to 5 pass recording state on to the connection.
	 */
	private static final int EVENT_NOOP = 0;
	/**
	 * Used only as the key for registering and unregistering the event listener with the
	 * application; it is unrelated to the event ids despite sharing the value 0.
	 */
	private static final int NATIVE_LISTENER_ID = 0;
	private static final int EVENT_NOOP_SECONDARY = 1;
	private static final int EVENT_STOP_PREFETCH_VIDEO = 2;
	private static final int EVENT_RECORDING_STARTED = 3;
	private static final int EVENT_RECORDING_STOPPED = 4;
	private static final int EVENT_RECORDING_FAILED = 5; 
	
	/**
	 * Event ids that set the first-frame flags, which handler message 26 reads 20 seconds after
	 * connecting.
	 */
	private static final int EVENT_FIRST_VIDEO_INPUT_FRAME = 200;
	private static final int EVENT_FIRST_AUDIO_INPUT_FRAME = 201;
	
	public static final int TIMEOUT_MS = 1000;
	
	/**
	 * Set by initialize and cleared by release, so getInstance returns null before construction
	 * and after release; constructing another manager replaces it.
	 */
	private static CallManager instance;
	
	private OncamGoLive2 activity;

	private RoomInfo roomInfo;
	
	private boolean connected = false;
	
	private boolean ospDisconnected = false;
	
	/**
	 * Frame id baseline for the per-second input check in message 4.
	 */
	private int lastFrameCount = 0;
	
	/**
	 * Baseline frame id sampled by message 26 and compared by message 27 every 12 seconds to
	 * detect a stalled stream; 0 means it has not been sampled yet.
	 */
	private int lastFrameId = 0;
	
	private boolean gotFirstVideoFrame = false;
	
	private boolean gotFirstAudioFrame = false;
	
	private boolean micOn;
	
	private boolean noVideoInput = false;
	
	private boolean connectionEstablished = false;
	
	/**
	 * True while the 30-second drop timer (message 19) runs; isCallConnected reports false during
	 * this window, and message 19 ends the call only if the flag is still true.
	 */
	public boolean disconnectTimerActive = false;
	
	private boolean startCallSent = false;
	
	private boolean publishingStarted = false;

	/**
	 * Current video layout, replaced as a whole in onLmmdnvReceived only when the layout changes;
	 * isChatter and inviteMissingUsers read it.
	 */
	private List<VideoTile> tiles = new ArrayList<VideoTile>();
	
	private boolean cameraReady = false;
	
	private boolean forceAudioOnly = false;
	
	/**
	 * True while the user's own call runs; joinCall sets it false and startOwnCall sets it true
	 * again, while reset leaves it alone.
	 */
	private boolean hostMode = true;
	
	/**
	 * When true, setMicOn leaves the system mic mute state untouched.
	 */
	private boolean audioMuteOverride = false;
	
	public String hostUserName = "";
	
	private int hostUserId = -1;
	
	private boolean publicCall = true;
	
	private boolean connectionRestored = false;
	
	/**
	 * Usernames removed through removeUser; inviteMissingUsers skips them so they are not invited
	 * back. reset clears the set.
	 */
	private Set<String> pendingUserIds = new HashSet<String>();
	
	/**
	 * Counts consecutive stalled readings in message 27; the sixth in a row restarts the own call.
	 */
	private int clncCounter = 0;
	
	/**
	 * Makes updateRoomInfo arm the 20-second media check only once per call; reset clears it.
	 */
	private boolean watcherTimerStarted = false;
	
	private boolean restoredFromState = false;
	
	private boolean callReady = true;
	
	/**
	 * One LiveChatLoader per call id. loadRoom puts it and onCallDestroyed takes it out;
	 * onConnectionSuccess and getCurrentLoader look up the entry for privateCallId.
	 */
	private Map<String, LiveChatLoader> loaders = Collections.synchronizedMap(new HashMap<String, LiveChatLoader>()); 

	/**
	 * Ordered call ids shown by the pager. Index 0 holds selfCallId after loadLiveCalls or
	 * resetLivePager, and neighbours wrap around in getLeftCallId and getRightCallId. The subclass
	 * routes add(String) through addNonNull, so a null id is dropped and add returns false.
	 */
	private List<String> liveCallIds = Collections.synchronizedList( new ListBase<String>(){
		 @Override
		 public boolean add(String object) {
				return addNonNull(object);
		 }
		 
		 public synchronized boolean addNonNull(String object) {
			 if (object != null) {
				 return super.add(object);
			 }
			 else {
				 return false;
			 }
		 }
	});
	
	/**
	 * Null until initLivePager runs; each use in this class checks it for null first.
	 */
	public LivePagerController livePager;
	
	public ClientConnection connection;
	
	
	/**
	 * Outgoing XMPP packets held per key until onXmppConnectionChanged can send them; a key is
	 * either the call id or the call id followed by "_join".
	 */
	private Map<String, Packet> packets = Collections.synchronizedMap(new HashMap<String,Packet>());
	
	/**
	 * Field initializers, including the handler and the list and map wrappers, run before the
	 * constructor body, so initialize can already use them.
	 */
	public CallManager(OncamGoLive2 activity) {
		this.activity = activity;
		initialize();
	}
	
	public void addPendingUser(String username) {
		pendingUserIds.add(username);
	}
	
	public void removePendingUser(String username) {
		pendingUserIds.remove(username);
	}
	
	public boolean isPendingUser(String username) {
		return pendingUserIds.contains(username);
	}
	
	/**
	 * A missing activity counts as finishing, so work guarded by this check stops after release.
	 */
	private boolean isActivityFinishing() {
		return (activity != null) ? activity.isFinishing() : true ;
	}
	
	/**
	 * Holds "-1" until initialize replaces it with a generated id; destroyCall, leaveCall and
	 * message 21 skip their call-id work while it is "-1".
	 */
	private String privateCallId = "" + "-1";


	/**
	 * Returns null when no loader is registered for the current call id, for example before
	 * loadRoom runs or after onCallDestroyed has removed it.
	 */
	public LiveChatLoader getCurrentLoader() {
		UiUtils.logLn("PG: OncamCallManager: getLoader: mPrivateCallId: " + privateCallId + "(" + loaders.containsKey(privateCallId) + ")");
		return loaders.get(privateCallId);
	}

	/**
	 * Synchronized with removeLiveCallId, so the duplicate check, stale purge and insert act as
	 * one step on this manager. Older ids that begin with the same username are purged first, so
	 * each user keeps a single page. The pager refresh is posted to the main looper because pager
	 * views belong to the UI thread.
	 */
	public synchronized void addLiveCallId(String username,final String callId) {
		UiUtils.logLn("PM : SwipeVideoView addLiveCallId    --------------------" );
		UiUtils.logLn("PM : SwipeVideoView addLiveCallId P callId=" + callId + " allLiveCallId=" + liveCallIds );
		if (callId == null || liveCallIds.contains(callId)) {
			return;
		}

		removeStaleLiveCalls(username,callId);

		// Position 1 places the new call right after the own entry at index 0; for example [self,
		// A] plus B gives [self, B, A]. The list is expected to hold selfCallId already.
		int time = 1;
		liveCallIds.add(time, callId);
		UiUtils.logLn("PM : SwipeVideoView addLiveCallId A callId=" + callId + " allLiveCallId=" + liveCallIds );

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (livePager != null) {
					livePager.addLiveCallPage(callId);	
				}
			}
		});
	}
	
	/**
	 * When the id is not listed, only stale ids with the username prefix are purged and no page
	 * update is posted. When it is listed, the id is removed and the pager is told on the main
	 * looper to end that page.
	 */
	public synchronized void removeLiveCallId( String username,final String callId) {
		UiUtils.logLn("PM : SwipeVideoView removeLiveCallId --------------------" );
		UiUtils.logLn("PM : SwipeVideoView removeLiveCallId P callId=" + callId + " allLiveCallId=" + liveCallIds );
		if (!liveCallIds.contains(callId)) {
			removeStaleLiveCalls(username,callId);
		}

		if (liveCallIds.contains(callId)) {
			liveCallIds.remove(callId);
			UiUtils.logLn("PM : SwipeVideoView removeLiveCallId A callId=" + callId + " allLiveCallId=" + liveCallIds );

			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (livePager != null) {
						livePager.removeLiveCallPage(callId);
					}
				}
			});
		}

	}
	
	/**
	 * Returns 0 before the first room update or when the room has no user list.
	 */
	public int getUserCount() {
		if (roomInfo != null && roomInfo.userlist != null) {
			return roomInfo.userlist.size();
		}else {
			return 0;
		}
	}
	
	/**
	 * The prefix match is case-sensitive and the keep test is case-insensitive; for example,
	 * username "42" with callId "42_b" removes "42_a" but keeps "42_B". Matching ids are collected
	 * first and removed in one call so the list is not changed while it is being iterated.
	 */
	private void removeStaleLiveCalls(String username,String callId) {
		List<String> staleIds = new ArrayList<String>();
		for(String id:liveCallIds) {
			if(id.startsWith(username) && !(callId.equalsIgnoreCase(id))) {
				staleIds.add(id);
			}

		}
		if (!staleIds.isEmpty()) {
			liveCallIds.removeAll(staleIds);
		}
	} 
	
	/**
	 * A second put for the same groupId replaces the packet held earlier.
	 */
	public void putPacket(String groupId,Packet packet) {
		packets.put(groupId, packet);
	}
	
	public void removePacket(String groupId) {
		packets.remove(groupId);
	}
	
	public void clearPackets() {
		packets.clear();
	}
	
	public Packet getPacket(String groupId) {
		return packets.get(groupId);
	}

    /**
     * Reads the signed-in user from the session to preset the host identity, so the session must
     * already hold user info. The listener is registered under NATIVE_LISTENER_ID, the same key
     * release uses to unregister it.
     */
    public void initialize() {
    	UiUtils.logLn("PG: SDK: OncamCallManager: init: 0");
        
    	UserInfo userInfo = OncamApplication.getInstance().getSession().getUserInfo();
		hostUserId = userInfo.getUserId();
		hostUserName = userInfo.getUserName();
    	this.privateCallId = CommonUtils.generateUniqueCallId(true);
    	
    	eventListener = new CallEventListener();
        OncamApplication.getInstance().registerNativeLayerEventListener(NATIVE_LISTENER_ID, eventListener);
        
    	connection = new ClientConnection();

    	instance = this;
    	
    	UiUtils.logLn("PG: SDK: OncamCallManager: init: 1");
    }
	
	public void registerReceivers() {
    	UiUtils.logLn("PG: SDK: OncamCallManager: registerReceiver: 0");
    	
        UiUtils.logLn("PG: SDK: OncamCallManager: registerReceiver: 3");
	}

	// Counterpart of registerReceivers, which registers none at present.
	public void unregisterReceivers() {
		UiUtils.logLn("PG: SDK: OncamCallManager: unregisterReceivers");
	}

	/** A native call connection exists (created and not yet destroyed). */
	public boolean isCallActive() {
		// A pointer value of 0 from getConnectionPointer(false) counts as no native call.
		return connection != null && connection.getConnectionPointer(false) != 0;
	}

	/** A guest whose own tile is in the current layout, i.e. who publishes into another's call. */
	public boolean isChatter() {
		// A host is never a chatter; a guest counts as one once onLmmdnvReceived has placed a tile
		// carrying the session's user id.
		if (hostMode) {
			return false;
		}
		int self = OncamApplication.getInstance().getSession().getUserId();
		for (VideoTile tile : tiles) {
			if (tile.getUserInfo() != null && tile.getUserInfo().getUserId() == self) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The user is marked pending after the native removal, so inviteMissingUsers does not invite
	 * them again on the next room update.
	 */
	public void removeUser(String username) {
		connection.v5RemoveUser(username);
		addPendingUser(username);
	}
	
	/**
	 * Restarts the own call only when nobody watches, or no room is known, and isCallConnected is
	 * false; for example, watcher_count 0 while the drop timer runs.
	 */
	public void endCallIfAlone() {
		if ((roomInfo == null || roomInfo.watcher_count == 0) && !isCallConnected()) {
			startNewCall(null);
		}
	}
    
    /**
     * Only the native listener is unregistered here; the connection is not destroyed. Clearing
     * activity and instance makes activity-guarded paths skip UI work and makes getInstance return
     * null.
     */
    public void release() {
    	UiUtils.logLn("PG: SDK: OncamCallManager: release: unregisterReceiver: 0");
		
        OncamApplication.getInstance().unregisterNativeLayerEventListener(NATIVE_LISTENER_ID);
        
    	UiUtils.logLn("PG: SDK: OncamCallManager: release: unregisterReceiver: 1");
        
        activity = null;
        instance = null;
    }
    
    /**
     * Returns the per-call flags, counters, tile list and room user data to their start values,
     * and cancels the join check (41) plus the timers handled in cancelTimers. Host identity,
     * privateCallId, hostMode and micOn are left for the caller; joinCall and startOwnCall set
     * them right after calling this.
     */
    public void reset() {
		restoredFromState = false;
		callReady = true;
    	tiles.clear();
		if (roomInfo != null) {
			roomInfo.watcher_count = 0;
			if (roomInfo.userlist != null) {
				roomInfo.userlist.clear();
			}
		}
    	clncCounter = 0;
    	connected = false;
    	ospDisconnected = false;
		lastFrameCount = 0;
		lastFrameId = 0;
		gotFirstVideoFrame = false;
		gotFirstAudioFrame = false;
		noVideoInput = false;
    	connectionEstablished = false;
		disconnectTimerActive = false;
		startCallSent = false;
		publishingStarted = false;
		connectionRestored = false;
		pendingUserIds.clear();
		watcherTimerStarted = false;
		handler.removeMessages(41);
		cancelTimers();
    }
	
    public boolean isCallReady() {
    	return callReady;
    }
    
	public boolean isRestoredCall() {
		return restoredFromState;
	}
	
	/**
	 * Removes pending messages 26, 19, 4, 24, 27, 30 and 39: the media checks, drop timeout,
	 * restart after host left, reconnect and the periodic checks. Messages 41 and 32 are not
	 * removed here.
	 */
	public void cancelTimers() {
		handler.removeMessages(26);
		handler.removeMessages(19);
		handler.removeMessages(4);
		handler.removeMessages(24);
		handler.removeMessages(27);
		handler.removeMessages(30);
		handler.removeMessages(39);
	}

	public static CallManager getInstance() {
		return instance;
	}
	
	public OncamGoLive2 getActivity() {
		return activity;
	}
	
	public boolean isMicOn() {
		return micOn;
	}
	
	public boolean isHostMode() {
		return hostMode;
	}
	
	public String getHostUserName() {
		return hostUserName;
	}
	
	public String getPrivateCallId() {
		return privateCallId;
	}
	
	
	public int getHostUserId() {
		return hostUserId;
	}
	
	/**
	 * Building the controller loads live calls from the cache at once and fills the three pager
	 * views, so liveCallIds is rebuilt on each call of this method.
	 */
	public void initLivePager(CyclicViewPager pager, Context context, DotIndicator indicator) {
		livePager = new LivePagerController(context, pager, indicator);
	}
	
	/**
	 * Keeps only the own live (and, as a guest, the joined call) in the pager list.
	 */
	public void resetLivePager() {
		// As guest the list becomes [self, joined call]; as host it is only [self]. The pager is
		// re-centred on the main looper and stays locked until onConnectionSuccess enables it
		// again.
		final String callId = privateCallId;
		liveCallIds.clear();
		liveCallIds.add(selfCallId);
		if (!isHostMode()) {
			liveCallIds.add(callId);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (livePager != null) {
					livePager.pager.notifyStart(isHostMode() ? selfCallId : callId);
					livePager.pager.setPagerEnable(false);
				}
			}
		});
	}
	
	 /**
	  * Created in initialize and registered with the application under NATIVE_LISTENER_ID.
	  */
	 private CallEventListener eventListener;
	 
	 /**
	  * Pager id of the user's own page; the pager code compares call ids against it to decide
	  * which page shows the own view.
	  */
	 public String selfCallId = "-1";
	 
	
	    /**
	     * Drives a three-view cyclic pager over liveCallIds. A swipe reports the new centre, which
	     * joinLiveCallFromDb then joins; start and end notifications redraw the left, centre and
	     * right views from the list.
	     */
	    public class LivePagerController implements CyclicViewPager.PagerCallback{
	    	private CyclicViewPager pager;
	    	/**
	    	 * Takes its initial value from selfCallId when the controller is built.
	    	 */
	    	private String currentCallId = selfCallId;
	    	private Context context;
	    	private DotIndicator indicator;
	    	
	    	public LivePagerController(Context context,CyclicViewPager pager,DotIndicator indicator) {
	    		this.context = context;
	    		this.pager = pager; 
	    		this.indicator = indicator;
	    		// Each frame holds one SwipeVideoView as its first child, which getPageView relies
	    		// on.
	    		SwipeVideoView leftView  =  new SwipeVideoView(context);
	    		SwipeVideoView centreView =  new SwipeVideoView(context);
	    		SwipeVideoView rightView  =  new SwipeVideoView(context); 
	    		
	    		pager.setLeftView(leftView);
	    		pager.setCenterView(centreView);
	    		pager.setRightView(rightView);
	    		pager.setListener(this);
	    		
	    		loadLiveCalls();
	    		
	    		updatePager(selfCallId,leftView, centreView,rightView);		
	    	}

			/**
			 * After a swipe, the centre view's call id becomes current and is joined; on the own
			 * page the own call is restarted instead.
			 */
			@Override
			public void onPageChanged(int currentPosition,FrameLayout leftView, FrameLayout centreView,FrameLayout rightView) {
				
				UiUtils.logLn("PG: OncamCallManager: CyclicPagerListener: onPositionChange: allLiveCallId: " + String.valueOf(liveCallIds));
				
				UiUtils.logLn("PG: OncamCallManager: CyclicPagerListener: onPositionChange: before swipe: currentPointCallId: " + currentCallId);
				
				@SuppressWarnings("unused")
				SwipeVideoView leftSwipeView = getPageView(leftView);
				SwipeVideoView centerSwipeView = getPageView(centreView);
				@SuppressWarnings("unused")
				SwipeVideoView rightSwipeView = getPageView(rightView);
				
				String callId = centerSwipeView.getCallid();
				UiUtils.logLn("PM : CyclicPagerListener onPositionChange " + currentPosition + " selected callid=" + callId);
				
				this.currentCallId = callId;
				
				UiUtils.logLn("PM : CyclicPagerListener onPositionChange " + currentPosition + " after arrengment callid=" + currentCallId);
				
				UiUtils.logLn("PG: OncamCallManager: CyclicPagerListener: onPositionChange: after swipe: currentPointCallId: " + currentCallId);
				
				joinLiveCallFromDb(currentCallId);
			}

			/**
			 * Called when the pager starts on callId: that id becomes current and all three views
			 * are refilled around it.
			 */
			@Override
			public void onStart(String callId,FrameLayout leftView, FrameLayout centreView,FrameLayout rightView) {
				SwipeVideoView leftSwipeView = getPageView(leftView);
				SwipeVideoView centerSwipeView = getPageView(centreView);
				SwipeVideoView rightSwipeView = getPageView(rightView);
				
				this.currentCallId = callId;
				refreshPagerViews(currentCallId, leftSwipeView,centerSwipeView,rightSwipeView);
			}

			/**
			 * Called when a page ends. If the ended call is the current centre, the own page is
			 * centred instead; otherwise the current centre is kept.
			 */
			@Override
			public void onEnd(String callId,FrameLayout leftView, FrameLayout centreView,FrameLayout rightView) {
				
				SwipeVideoView leftSwipeView = getPageView(leftView);
				SwipeVideoView centerSwipeView = getPageView(centreView);
				SwipeVideoView rightSwipeView = getPageView(rightView);
				
				refreshPagerCenter(callId, leftSwipeView,centerSwipeView,rightSwipeView);
			}


			
			/**
			 * Looks the call up among the signed-in owner's cached live contacts by user id and
			 * joins the first match as guest, passing the contact's host id, username and call id;
			 * the hostId must parse as an int. A null id or the own id restarts the own call
			 * instead.
			 */
			private void joinLiveCallFromDb(String callId) {
				if (callId != null && !callId.equalsIgnoreCase(selfCallId)) {
					UserContactDao userContactDao = CacheHelper.getInstance(OncamApplication.getContext()).getUserContactDao();
					List<UserContact> recentLiveContact = userContactDao.queryBuilder().where(UserContactDao.Properties.Section.eq("0"),UserContactDao.Properties.IsLive.eq(1),UserContactDao.Properties.UserId.eq(callId),UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId()))).list();
					Iterator<UserContact> it = recentLiveContact.iterator();
					if (it.hasNext()) {
						UserContact contact  = it.next();
						PeopleInfo info = new PeopleInfo(contact);
						UiUtils.logLn("PM : CyclicPagerListener : join call using PeopleInfo = " + info );
						// getInstance is null after release; in that case the swipe joins nothing.
						if (CallManager.getInstance() != null) {
							CallManager.getInstance().joinCall(Integer.parseInt(info.hostId), info.username,info.callId);
						}
					}
					UiUtils.logLn("PM : CyclicPagerListener : no live found in db callId = " + callId );
				}else {
					//default view or my view of live
					CallManager.this.startNewCall(null);
				}
			}
		
			private SwipeVideoView getPageView(FrameLayout frame) {
				return (SwipeVideoView)frame.getChildAt(0);
			}

			private void refreshPagerViews(String centerCallId,final SwipeVideoView leftView, SwipeVideoView centerView, SwipeVideoView rightView) {
				updatePager(centerCallId,leftView, centerView, rightView);
			}
			
			private void refreshPagerCenter(String callId,SwipeVideoView leftView, SwipeVideoView centerView, SwipeVideoView rightView) {
				String _callId = this.currentCallId;
				if (this.currentCallId != null && callId != null && this.currentCallId.equals(callId)) {
					_callId = selfCallId;
				}
				updatePager(_callId,leftView, centerView, rightView);
			}
			
			/**
			 * A single id disables swiping and shows the own call in the centre; two or more
			 * enable swiping with wrap-around neighbours. For example, [self, A] centred on A has
			 * self on both sides. The dot indicator is rebuilt only when its count no longer
			 * matches the list, and it highlights currentCallId when that id is listed.
			 */
			private void updatePager(String centerCallId,SwipeVideoView leftView, SwipeVideoView centerView, SwipeVideoView rightView) {
				UiUtils.logLn("PM : SwipeVideoView updatePager *************");
				UiUtils.logLn("PM : SwipeVideoView updatePager allLiveCallId=" + String.valueOf(liveCallIds));
				UiUtils.logLn("PM : SwipeVideoView updatePager centerCallId=" + centerCallId);
				// An empty list only disables swiping and leaves the views as they are.
				if (liveCallIds.isEmpty()) {
					pager.setPagerEnable(false);
				}else if(liveCallIds.size() == 1) {
					pager.setPagerEnable(false);
					centerView.setData(selfCallId,true);
				}else {
					pager.setPagerEnable(true);
					
					UiUtils.logLn("PM : SwipeVideoView updatePager centerCallId=" + centerCallId);
					centerView.setData(centerCallId, centerCallId.equalsIgnoreCase(selfCallId));
					
					String leftCallId = getLeftCallId(centerCallId);
					UiUtils.logLn("PM : SwipeVideoView updatePager leftCallId=" + leftCallId);
					leftView.setData(leftCallId, leftCallId.equalsIgnoreCase(selfCallId));
					
					String rightCallId = getRightCallId(centerCallId);
					UiUtils.logLn("PM : SwipeVideoView updatePager rightCallId=" + rightCallId);
					rightView.setData(rightCallId,(rightCallId.equalsIgnoreCase(selfCallId))?true:false);
					
				}
				
				
				if (indicator.getNumberOfItems() != liveCallIds.size()) {
					List<Integer> colorList = getPageColors();
					indicator.setNumberOfItems(colorList);
				}
				
				int position = liveCallIds.indexOf(currentCallId);
				if (position != -1) {
					indicator.setCurrentPage(position, true);
				}
			}
			
			// opaque color derived from each call id
			private List<Integer> getPageColors() {
				// % binds tighter than &, and & tighter than |, so the hash remainder is masked to
				// 24 bits and alpha 0xFF is added. A negative remainder still gives a valid
				// colour: -5 becomes 0xFFFFFB, then 0xFFFFFFFB.
				List<Integer> colors = new ArrayList<Integer>();
				for(String id:liveCallIds) {
					colors.add(id.hashCode() % 0x00FFFFFF & 0xFFFFFF | 0xFF000000);
				}
				return colors;
			}
			
			/**
			 * Index 0 and an unlisted id (index -1) both wrap to the last entry; in [self, A, B],
			 * the left of self is B and the left of B is A.
			 */
			private  String getLeftCallId(String callId) {
				String leftCallId = null;
				int indexOfLeft = liveCallIds.indexOf(callId);
				if (indexOfLeft <= 0) {
					indexOfLeft = liveCallIds.size() - 1;
					leftCallId = liveCallIds.get(indexOfLeft);
				}else {
					leftCallId = liveCallIds.get(--indexOfLeft);
				}
				return leftCallId;
			}
			
			/**
			 * The last index wraps to 0, and an unlisted id (index -1) also yields index 0; in
			 * [self, A, B], the right of B is self and the right of self is A.
			 */
			private  String getRightCallId(String callId) {
				String rightCallId = null;
				int indexOfRight = liveCallIds.indexOf(callId);
				if (indexOfRight >= liveCallIds.size() - 1) {
					indexOfRight = 0;
					rightCallId = liveCallIds.get(indexOfRight);
				}else {
					rightCallId = liveCallIds.get(++indexOfRight);
				}
				return rightCallId;
			}
			
			/**
			 * Rebuilds the list as selfCallId followed by the signed-in owner's cached live
			 * contacts, leaving out those whose moderator is the current user. Contacts are
			 * de-duplicated by user id before ListSorter orders them, and call ids already present
			 * are skipped, so each id appears once.
			 */
			private void loadLiveCalls() {
				liveCallIds.clear();
				liveCallIds.add(selfCallId);
				
				UserContactDao userContactDao = CacheHelper.getInstance(OncamApplication.getContext()).getUserContactDao();
				
				Set<String> processedSet = new HashSet<String>();
				
				List<UserContact> recentLiveList = userContactDao.queryBuilder().where(UserContactDao.Properties.Section.eq("0"),UserContactDao.Properties.IsLive.eq(1),UserContactDao.Properties.ModeratorId.notEq(CommonUtils.getCurrentUserId()),UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId()))).list();
				if (recentLiveList != null) {
					
					ArrayList<PeopleInfo> callsList = new ArrayList<PeopleInfo>();
					for(UserContact contact:recentLiveList) {
						if (!processedSet.contains(""+contact.getUserId())) {
							processedSet.add(""+contact.getUserId());
							callsList.add(new PeopleInfo(contact));
						}
					}
					
					ListSorter.sort(callsList);
					
					for(PeopleInfo info:callsList) {
						if (!liveCallIds.contains(info.callId)) {
							if (info != null && info.callId != null) {
								liveCallIds.add(info.callId);
							}
						}
					}
				} else {
					Log.DEBUG(TAG, "null recentLiveList");
				}
			}
			
			/**
			 * Restarts the pager on the current centre, so the newly listed call shows up as a
			 * neighbour while the user stays on the same page.
			 */
			public void addLiveCallPage(String callId) {
				String centerCallId = currentCallId;
				pager.notifyStart(centerCallId);
			}
			
			public void removeLiveCallPage(String callId) {
				pager.notifyEnd(callId);
			}
	    }
	
	 
	  /**
	   * Receives native-layer events once initialize has registered it. Recording events are
	   * passed to the connection, and the first-frame events set the flags that message 26 checks.
	   */
	  private class CallEventListener implements OncamApplication.NativeEventListener {

			@Override
			public void onNativeEventReceived(OncamApplication.NativeEvent event) {
				android.util.Log.d(TAG, "onNativeEventReceived " + event);
				// Ids not matched by any branch fall through and are ignored.
				if (event.getEventId() == EVENT_NOOP || event.getEventId() == EVENT_NOOP_SECONDARY ) {
					// nothing to do for these events
				}else if (event.getEventId() == EVENT_STOP_PREFETCH_VIDEO ) {
					UiUtils.logLn("PG: 2959: OncamLiveChat: onNativeEventReceived: eventStopPrefetchVideo");
				}else if(event.getEventId() == EVENT_RECORDING_STARTED) {
					android.util.Log.d("Recorder", "eventRecordingStarted");
					UiUtils.logLn("PG: 2959: OncamLiveChat: onNativeEventReceived: eventRecordingStarted");
					connection.onRecordingStarted();
				}else if( event.getEventId() == EVENT_RECORDING_STOPPED) {
					android.util.Log.d("Recorder", "eventRecordingStopped");
					UiUtils.logLn("PG: 2959: OncamLiveChat: onNativeEventReceived: eventRecordingStopped");
					connection.onRecordingStopped();
				}else if( event.getEventId() == EVENT_RECORDING_FAILED) {
					android.util.Log.d("Recorder", "eventRecordingFailed");
					UiUtils.logLn("PG: 2959: OncamLiveChat: onNativeEventReceived: eventRecordingFailed");
					connection.onRecordingFailed();
				}else if(event.getEventId() == EVENT_FIRST_VIDEO_INPUT_FRAME) {
					UiUtils.logLn("OncamCallManager: onNativeEventReceived: gotFirstVideoInputFrame");
					gotFirstVideoFrame = true;
				}else if( event.getEventId() == EVENT_FIRST_AUDIO_INPUT_FRAME) {
					UiUtils.logLn("OncamCallManager: onNativeEventReceived: gotFirstAudioInputFrame");
					gotFirstAudioFrame = true;
				}  
				
			}
	      }

	
	  /**
	   * The activity, while present, always gets the mic event. The system mute follows micOn only
	   * when the audio mute override is off.
	   */
	  private void setMicOn(boolean micOn) {
		  // Passes one of two camera-event codes to the activity, for on and off. When the
		  // override is off, the system mute is set to the opposite of micOn, so micOn false mutes
		  // the mic.
		  this.micOn = micOn;
		  if (activity != null) {
			  if(micOn)
				  activity.onCameraEvent(36);
			  else
				  activity.onCameraEvent(37);
		  }
		  
		  
		  if(isAudioMuted()) {
			  
		  }else {
			  if(micOn) {
				  CommonUtils.setMicMuteState(OncamApplication.getContext(),false);  
			  }else {
				  CommonUtils.setMicMuteState(OncamApplication.getContext(),true);
			  }
			  
		}
	  }
	  
	/**
	 * 
	 * @return the current audio mute override state.  If true, then automatic muting on join is disabled
	 */
	public boolean isAudioMuted() {
		return audioMuteOverride;
	}
	
	/**
	 * Sets the audio mute override state.  
	 * 
	 * @param b Set to true to disable audio muting.  Set to false to enable automatic muting when joining other chatters' lives
	 */
	public void setAudioMuted(boolean b) {
		audioMuteOverride = b;
	}
	
	/**
	 * Takes the part before '@' as a numeric user id and returns that user's picture URL from the
	 * current room. It returns an empty string when userId is null or does not parse (the
	 * exception is caught and logged), when the room has no users, when the user is absent, or
	 * when their URL is null.
	 */
	public String getProfilePictureUrl(final String userId) {
		String url = "";
		try {
			String uid = (userId.split("@")[0]);
			int userIdInt = Integer.parseInt(uid);
			if (roomInfo != null && roomInfo.userlist != null && !roomInfo.userlist.isEmpty()) {
				for (UserInfo userInfo : roomInfo.userlist) {
					if (userInfo.getUserId() == userIdInt) {
						if (userInfo.getProfilePictureUrl() != null) {
							url = userInfo.getProfilePictureUrl();
						}else {
							url = "";
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			CommonUtils.printStackTrace(e);
		}
		return url;
	}
	  
			/**
			 * Tears down the current call; when the connection's destroy completes,
			 * onCallDestroyed runs and then callback. The activity's onCallStop runs on the shared
			 * background thread with its errors swallowed. Saved call state is released and, for a
			 * host with a real call id, the end-public-call message is sent; both happen only
			 * while the native pointer is nonzero, and before the destroy request. With no
			 * connection nothing happens and callback is not run.
			 */
			public void destroyCall(final Runnable callback) {

			if (connection != null) {

				Runnable r = new Runnable() {
								
					@Override
					public void run() {
						onCallDestroyed();
						if (callback != null) {
							callback.run();
						}
					}
				};
					
				AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.DEFAULT).post(new Runnable() {
					
					@Override
					public void run() {
						if (activity != null) {
							try {
								activity.onCallStop();
							} catch (Exception e) {
								// ignore
							}
						}
					}
				});
				// Drops held XMPP packets so none of them is sent for the ended call on a later
				// connection change.
				clearPackets();
				
				if(connection != null && connection.getConnectionPointer(false)!=0) releaseCallState();
				
				if(hostMode && !privateCallId.equals("-1") && connection != null && connection.getConnectionPointer(false)!=0)	XmppCallSender.getInstance().sendEndPublicCall(privateCallId);
			
				
				connection.v5Destroy(r,true);	
			}
		}
		
		
		/**
		 * Same sequence as destroyCall but without the activity's onCallStop, ending through
		 * v5DestroyDueToCLNC; restartCallAsHost uses it.
		 */
		public void destroyCallDueToClnc(final Runnable callback) {

			if (connection != null) {
								
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						onCallDestroyed();
						if (callback != null) {
							callback.run();
						}
					}
				};
				
				clearPackets();
				
				if(connection != null && connection.getConnectionPointer(false)!=0) releaseCallState();
				
				if(hostMode && !privateCallId.equals("-1") && connection != null && connection.getConnectionPointer(false)!=0)	XmppCallSender.getInstance().sendEndPublicCall(privateCallId);
					
				connection.v5DestroyDueToCLNC(r,true);	
			}
		}
		
		/**
		 * Posts cleanup to the background thread. The current call's loader is finished as
		 * unsuccessful, cancelled and removed, timers are cancelled, the tile manager is
		 * reinitialised if the activity is live, and one more camera event is sent. The in-call
		 * flag is cleared at once on the calling thread, while privateCallId is read only when the
		 * posted task runs.
		 */
		private void onCallDestroyed() {
			
			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.DEFAULT).post(new Runnable() {
				
				@Override
				public void run() {
					UiUtils.logLn("PG: OncamCallManager: destroyOSP: mPrivateCallId: " + privateCallId + "(" + loaders.containsKey(privateCallId) + ")");
					final LiveChatLoader loader = loaders.get(privateCallId);
					if (loader != null) {
						loader.onLoadingFinished(false);
						loader.cancel();
						loaders.remove(privateCallId);
					}

					 cancelTimers();
					 if (activity != null && !activity.isFinishing() && activity.getVideoTileManager() != null) {
						 activity.getVideoTileManager().reInit(true);
					 }
					 
					if(activity != null) activity.onCameraEvent(38);
					
				}
			});

			OncamApplication.getInstance().setInGoLiveCall(false);
		}


		/**
		 * Same preparation as destroyCallDueToClnc, ending through v5DestroyAndRelease; the
		 * completion runs onCallDestroyed and then callback.
		 */
		public void destroyAndReleaseCall(final Runnable callback) {

			if (connection != null) {
							
				clearPackets();
				
				if(connection != null && connection.getConnectionPointer(false)!=0) releaseCallState();
				
				if(hostMode && !privateCallId.equals("-1") && connection != null && connection.getConnectionPointer(false)!=0)	XmppCallSender.getInstance().sendEndPublicCall(privateCallId);
					
				connection.v5DestroyAndRelease(new Runnable() {
					
					@Override
					public void run() {
						onCallDestroyed();
						if (callback != null) {
							callback.run();
						}
					}
				},true);	
			}
		}
		
		/**
		 * Needs a live activity. It resumes the activity and resets the call state kept by
		 * UiUtils, the same store that onConnectionSuccess writes and reads.
		 */
		private void releaseCallState() {
			activity.onCallResume();
			UiUtils.resetCallState();
		}
		
		/**
		 * The new own call starts from destroyCall's completion, after the old call has been
		 * destroyed; with no connection, nothing restarts.
		 */
		public void startNewCall(final String callIdFinal) {
				destroyCall(new Runnable() {
					
					@Override
					public void run() {
						startOwnCall(callIdFinal);
					}
				});
		}
		
		/**
		 * Ignores a null id or the call already in progress. The pager moves to the target and is
		 * locked before teardown. Guest state is applied only in the destroy completion, after
		 * reset, so values left by the old call are cleared first.
		 */
		public void joinCall(final int hostId, final String hostName, final String callId) {
			if (callId == null || callId.equals(privateCallId)) {
				UiUtils.logLn("PG: OncamCallManager: joinCall: no need to join same call");
				return;
			}

			if (livePager != null) {
				livePager.pager.notifyStart(callId);
				livePager.pager.setPagerEnable(false);
			}
	
			destroyCall(new Runnable() {
				
				@Override
				public void run() {
					reset();
					hostUserId = hostId;
					hostUserName = hostName;
					privateCallId = callId;
					hostMode = false;
					// Guards the join animation: onLmmdnvReceived removes message 41 and clears
					// the animation as soon as a layout arrives; otherwise case 41 clears it after
					// 6 seconds.
					handler.sendEmptyMessageDelayed(41, 6000);
					if (activity != null && !activity.isFinishing()) {
						loadRoom(true);
						activity.onCallStart();
					}
				}
			});
		}
		
		/**
		 * Works in three hops. On the default background thread it marks the app as in a live call
		 * and registers a new loader under privateCallId. On the "_netsvc" thread it fetches
		 * configuration, by setUpConfig in application mode or by the SDK client's getConfig
		 * otherwise. In finally it posts startLoading back to the default thread, so loading
		 * starts even when the fetch throws. hostJoined is true for joinCall and false for
		 * startOwnCall.
		 */
		private void loadRoom(final boolean hostJoined) {
			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.DEFAULT).post(new Runnable() {

				@Override
				public void run() {
					
					OncamApplication.getInstance().setInGoLiveCall(true);

					final LiveChatLoader loader = new LiveChatLoader(activity);

					loaders.put(privateCallId, loader);
					UiUtils.logLn("PG: OncamCallManager: finishLoadingRoom: mPrivateCallId: " + privateCallId + "(" + loaders.containsKey(privateCallId) + ")");

					AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
						
						@Override
						public void run() {
							if (OncamClientBridge.isApplicationMode()) {
								try {
									CommonUtils.setUpConfig();
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.DEFAULT).post(new Runnable() {
										public void run() {
											// Host fields and privateCallId are read when this
											// runs, not when loadRoom was called.
											loader.startLoading(privateCallId, hostUserId, hostUserName, isHostMode(), true, -1, null, hostJoined);
										}
									});
								}
							}else{
								try {
									OncamApplication.getInstance().getSdkMobileClientAPI().getConfig(CommonUtils.getTimeZone());
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.DEFAULT).post(new Runnable() {
										public void run() {
											loader.startLoading(privateCallId, hostUserId, hostUserName, isHostMode(), true, -1, null, hostJoined);
										}
									});
								}
							}
						}
					});
					
				}
			});
		}
		
		/**
		 * Host only, run 1.5 seconds later on the calling thread's looper, which new Handler()
		 * requires to exist. If XMPP is connected and authenticated, a held start-call packet for
		 * privateCallId is sent and dropped, then the held join packet if the connection was
		 * restored. If neither went out and the room has watchers, a fresh join-call is sent
		 * instead.
		 */
		public void onXmppConnectionChanged() {
			
			if(hostMode) {		
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {	
						try {					
							boolean answerSentForHost = false;
							
							if(OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
								
								if(getPacket(privateCallId) != null) {
									UiUtils.logLn("PG: XMPP_LOADER_BUG: OncamCallManager: xmppConStateChanged: start call xmpp");
									XmppCallSender.getInstance().sendPacket(getPacket(privateCallId));
									removePacket(privateCallId);
									answerSentForHost = true;
								}
								
								if(connectionRestored) {
									connectionRestored = false;
									UiUtils.logLn("PG: XMPP_LOADER_BUG: OncamCallManager: xmppConStateChanged: joincall call xmpp");
									XmppCallSender.getInstance().sendPacket(getPacket(privateCallId + "_" + "join"));
									removePacket(privateCallId + "_" + "join");
									answerSentForHost = true;
								}
								
								if(!answerSentForHost && isHostMode() && roomInfo != null && roomInfo.watcher_count!=0) {
									XmppCallSender.getInstance().sendJoinCall(privateCallId, isHostMode(),hostUserId);
								}
								
							}else {
								UiUtils.logLn("PG: XMPP_LOADER_BUG: OncamCallManager: xmppConStateChanged: not able to send start call xmpp and join call xmpp");
							}
	
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}, 1500);
			}
		}
		
		/**
		 * Removes the joined call's page and locks the pager, then restarts the own call; the page
		 * step is skipped while the call id is still "-1".
		 */
		public void leaveCall() {
			if(livePager != null && !privateCallId.equalsIgnoreCase("-1")) {
				livePager.removeLiveCallPage(privateCallId);
				livePager.pager.setPagerEnable(false);
			}
			startNewCall(null);
		}



	
	public void onScaleChanged(float scaleRatio) {
	}
		
	/**
	 * Does nothing once the activity is finishing or released; otherwise it ends the current call
	 * by restarting the own one. triggeredByUser only affects the log.
	 */
	public void prepareToCloseCallUI(boolean triggeredByUser) {
		
		UiUtils.logLn("PG: OncamGoLive: prepareToCloseCallUI: isSelfEnded: " + triggeredByUser);
		
		if(!isActivityFinishing()) {
			UiUtils.logLn("PG: OncamGoLive: prepareToCloseCallUI: eligible to start new call");
			startNewCall(null);
		} 
	
	}
	
	/**
	 * Used by the host-left and stall paths of the handler: it destroys the call through the CLNC
	 * path, then starts a fresh own call with a new id.
	 */
	public void restartCallAsHost() {
		destroyCallDueToClnc(new Runnable() {
			@Override
			public void run() {
				startOwnCall(null);
			}
		});
	}
	
	/**
	 * Rebuilds host state from the session after reset. Only a null callId generates a new
	 * privateCallId; a non-null one leaves the current id in place. The override is cleared before
	 * setMicOn(true), so setMicOn also unmutes the system mic. The activity is paused and then
	 * started before loadRoom(false) begins loading; if the activity is gone, only the state
	 * changes.
	 */
	private void startOwnCall(String callId) {

		UserInfo userInfo = OncamApplication.getInstance().getSession().getUserInfo();
		
		reset();
		hostUserId = userInfo.getUserId();
		hostUserName = userInfo.getUserName();
		if(callId == null) {
			privateCallId = CommonUtils.generateUniqueCallId(true);	
		}
		hostMode = true;
		
		setAudioMuted(false);
		CommonUtils.setMicMuteState(OncamApplication.getContext(),false);
		setMicOn(true);
		
		if (activity != null && !activity.isFinishing()) {
			activity.onCallPause();
			activity.onCallStart();
			loadRoom(false);
		}
	}
	
	public void closeCallUI(boolean triggeredByUser) {
		UiUtils.logLn("PG: OncamGoLive: closeCallUI: isSelfEnded: " + triggeredByUser);
		prepareToCloseCallUI(triggeredByUser);
	}
	
	/**
	 * Allowed only when connected, public and hosting; otherwise a toast explains that inviting is
	 * not possible. Invites go out over XMPP, and a poke message with the current time is stored
	 * for each user.
	 */
	public void inviteUsers(int[] users) {
		Log.TRACE(TAG, "");
		if (connected && publicCall && isHostMode()) {
			Log.DEBUG(TAG, "inviting " + users.length + " users");
			sendInvites(users);
			if (users != null && users.length != 0) {
				for (int user : users) {
					long time = System.currentTimeMillis();
					OncamApplication.getInstance().getSession().getMessageStore().saveOutgoingPoke(user+"@chatweb.example", "Hi", time);
				}
			}
		}
		else {
			UiUtils.showToast(OncamApplication.getContext(), OncamApplication.getContext().getResources().getString(R.string.you_cant_invite_for_this_call) );
		}
		
	}

	/**
	 * Returns false during the 30-second drop window even though connected is still true.
	 */
	public boolean isCallConnected() {
		return connected && !disconnectTimerActive;
	}

	private void sendInvites(int[] users) {
		Log.DEBUG(TAG, "inviteUsers array size: " + users.length);
		XmppCallSender.getInstance().sendCallInvites(privateCallId, users);
	}
	
	/* native event handling */
	
	public void onLmmdnvReceived(ArrayList<LMMD> chattersInfo,boolean isPipVIew) {
		
		// Maps each chatter's tile from the sender's frame onto the screen in landscape terms.
		// Entries with non-positive size, negative offset or user id 0 are skipped, and tiles are
		// clamped to the screen and shifted back inside it. Only a layout that differs from the
		// current one replaces tiles and reaches onTilesChanged. If message 41 is still pending,
		// it is cancelled and the join animation is removed.
		if (isActivityFinishing()) {
			Log.DEBUG(TAG, "ignoring lmmdnv");
			return;
		}
		List<VideoTile> chatterTiles = new ArrayList<VideoTile>();
		
		UiUtils.logLn("");
		
		UiUtils.logLn("lmmdnv values for chatters: " + chattersInfo.size());
		
		for (int index = 0; index < chattersInfo.size(); index++) {
			int userID = chattersInfo.get(index).uid;
			int originalWidth = chattersInfo.get(index).ow;
			int originalHeight = chattersInfo.get(index).oh;
			int tx = chattersInfo.get(index).tx;
			int ty = chattersInfo.get(index).ty;
			int tw = chattersInfo.get(index).tw;
			int th = chattersInfo.get(index).th;
			int nv = chattersInfo.get(index).nv;
			int active = chattersInfo.get(index).active;
			
			if (originalWidth <= 0 || originalHeight <= 0 || 
					tx < 0 || ty < 0 || tw <= 0 || th <= 0 ) {
				
				UiUtils.logLn("***** Invalid tiles ***** : uid: " + userID + ", ow: " + originalWidth + ", oh: " + originalHeight + ", tx: " + tx + ", ty: " + ty + ", tw: " + tw + ", th: " + th + ", nv: " + nv);
				
				continue;
			}
			
			DisplayMetrics metrics = OncamApplication.getContext().getResources().getDisplayMetrics();
			int viewWidth = metrics.widthPixels;
			int viewHeight = metrics.heightPixels;
			
			// Uses the longer screen side as the width, so scaling assumes landscape whatever the
			// current orientation.
			if (viewWidth <= viewHeight) {
				int temp = viewWidth;
				viewWidth = viewHeight;
				viewHeight = temp;
			}
			
			
			// Example: a 1080x1920 screen becomes 1920x1080. With ow 640 and oh 360 both factors
			// are 3.0, so tw 320, th 180, tx 320 and ty 0 give a 960x540 tile at left 960, top 0.
			final float widthScaleFactor  = ((float)viewWidth)/originalWidth ;
			final float heightScaleFactor = ((float)viewHeight)/originalHeight ;
			
			Log.DEBUG(TAG, "widthScaleFactor: " + widthScaleFactor + ", heightScaleFactor: " + heightScaleFactor);
			
			int width  = Math.round(tw*widthScaleFactor);
			int height = Math.round(th*heightScaleFactor);
			int marginLeft = Math.round(tx*widthScaleFactor);
			int marginTop = Math.round(ty*heightScaleFactor);
			
			if (width > viewWidth)
				width = viewWidth;
			
			if (width <= 0)
				width = 1;
			
			if (height > viewHeight)
				height = viewHeight;
			if (height <= 0)
				height = 1;
			
			// Pulls an overflowing tile back inside. With tx 400 in the example above, left is
			// 1200, and 1200 plus 960 exceeds 1920 by 240, so left becomes 960.
			if (marginLeft + width  > viewWidth) {
				marginLeft -= ((marginLeft + width) - viewWidth);
			}
			
			if (marginLeft < 0) {
				marginLeft = 0;
			}
			
			if (marginTop + height > viewHeight) {
				marginTop -= ((marginTop + height) - viewHeight);
			}
			
			if (marginTop < 0) {
				marginTop = 0;
			}
			Log.DEBUG(TAG, "uid: " + userID + ", width: " + width + ", height: " + height + ", marginLeft: " + marginLeft + ", marginTop: " + marginTop);
			UiUtils.logLn("PG: 3520: uid: " + userID + ", nv: " + nv + ", width: " + width + ", height: " + height + ", marginLeft: " + marginLeft + ", marginTop: " + marginTop);
			
			if(userID != 0) {
				UserInfo ui = findUserInfo(userID);
				
				
				// Users not yet in the room info get a placeholder with empty names so their tile
				// can still be built.
				if(ui == null) {
					UiUtils.logLn("" + userID + " does not exist in OSP room info, so preparing new object, We may receive later by osp");
					ui = new UserInfo();
					ui.setUserId(userID);
					ui.setFirstName("");
					ui.setLastName("");
					ui.setUserName("");
					ui.setRealname("");
				}
				
				VideoTile tile = new VideoTile(ui,width,height, marginLeft, marginTop,nv);
				chatterTiles.add(tile);
			
			}else {
				UiUtils.logLn("Unable to create tile due to invalid userId (" + userID + ")");
			}
		}

	
		// Comparing first means onTilesChanged and the activity are not notified again for a
		// repeated identical layout.
		if (!VideoTile.isSameLayout(tiles, chatterTiles)) {
			tiles.size();chatterTiles.size();
	        tiles.clear();
	        tiles.addAll(chatterTiles);
			onTilesChanged(tiles);
		}
		
		if(handler.hasMessages(41)) {
			handler.removeMessages(41);
			removeJoinAnimation();
		}
	}
	
    /**
     * Linear search of the current room's users; returns null when there is no room, no user list
     * or no match.
     */
    public UserInfo findUserInfo(int userId) {
    	
    	if(roomInfo!=null) {
    		List<UserInfo> userInfoList = roomInfo.userlist;
    		if(userInfoList != null) {
    			for(UserInfo ui: userInfoList) {
    				if(ui.getUserId().intValue() == userId) {
    					return ui;
    				}
    			}		
    		}
    	}
		return null;
	}

	/**
	 * As guest, the mic is on exactly when the user's own tile is in the layout and off otherwise;
	 * the host's mic is not changed here. The activity must be present.
	 */
	private void onTilesChanged(List<VideoTile> chatterTiles) {
		
		UiUtils.logLn("OncamCallManager: onTilesChanged: numberOfChatter: " + chatterTiles.size());
		
		List<Integer> currentChatters = new ArrayList<Integer>();
		
		boolean selfFound = false;
		for (VideoTile videoTile : chatterTiles) {
			if(videoTile.getUserInfo() != null) {
				
				int userId = videoTile.getUserInfo().getUserId();
				currentChatters.add(userId);
				
				if(userId == OncamApplication.getInstance().getSession().getUserId())
					selfFound = true;
			}
		}
		
		if (!isHostMode()) {
			if (selfFound) {
				setMicOn(true);
			}else {
				setMicOn(false);
			}
		}
		
		activity.onTilesChanged(chatterTiles);
	}

	
	
	public RoomInfo getRoomInfo() {
		return roomInfo;
	}
	
	/**
	 * A null room is ignored, and a room without a user list is stored but nothing else happens. A
	 * host alone in the room in application mode, with the screen locked or the live activity not
	 * open, ends the call and resets. The first update with more than one watcher arms the
	 * 20-second media check once. The later steps notify the activity, invite users when hosting
	 * and set the live call type.
	 */
	public void updateRoomInfo(RoomInfo roomInfo) {
		UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: updateRoomInfo: Start: isPublicCall: " + publicCall);
		if (roomInfo == null) {
			Log.ERROR(TAG, "updateRoomInfo: null RoomInfo");
			return;
		}
		
		this.roomInfo = roomInfo;
		Log.DEBUG(TAG, "updateRoomInfo: is public: " + this.roomInfo.isPublic + ", is one-to-one: " + this.roomInfo.isOneToOne);

		if (roomInfo.userlist == null ) {
			UiUtils.logLn("PG: ROBIN: ****** DANGER ******* ");
			Log.ERROR(TAG, "null userlist");
			return;
		} else {
			
			// host alone in the room while the live screen is not visible: end the call
			if(isHostMode() && roomInfo.userlist.size()==1 &&  OncamClientBridge.isApplicationMode()) {
				
				if(CommonUtils.isScreenLocked(OncamApplication.getContext()) || !CommonUtils.isActivityOpened(OncamApplication.getContext(),"com.ixlavio.global.ui.v5.activity.OncamGoLive")) {
				
					destroyCall(new Runnable() {
						@Override
						public void run() {
							reset();
						}
					});	
				}
			}
			
			for (UserInfo userInfo : roomInfo.userlist) {
				UiUtils.logLn("PG: OncamCallManager: updateRoomInfo: userInfo: username: " + userInfo.getUserName());
			}
			
			// A host with at least one watcher and a guest in a room with at least two watchers
			// both report the join to the activity; only the host also clears the join animation
			// here.
			if(isHostMode() && roomInfo.watcher_count > 0) {
				UiUtils.logLn("PG: 3827: OncamCallManager: updateRoomInfo: removeCallJoinOrGoLiveAnimation called for host: 0");
				if(activity != null  && !activity.isFinishing()) {
					UiUtils.logLn("PG: 3827: OncamCallManager: updateRoomInfo: removeCallJoinOrGoLiveAnimation called for host: 1");
					activity.onUserJoin();
					removeJoinAnimation();
				}
				
			}
			
			
			
			if(!isHostMode() && roomInfo.watcher_count > 1) {
				UiUtils.logLn("PG: 3827: OncamCallManager: updateRoomInfo: removeCallJoinOrGoLiveAnimation called for guest: 0");
				if(activity != null  && !activity.isFinishing()) {
					UiUtils.logLn("PG: 3827: OncamCallManager: updateRoomInfo: removeCallJoinOrGoLiveAnimation called for guest: 1");
					activity.onUserJoin();
				}
				
			}
			
			if(!watcherTimerStarted && roomInfo.watcher_count > 1) {
				watcherTimerStarted = true;
				
				handler.removeMessages(27);
				handler.removeMessages(26);
				handler.sendEmptyMessageDelayed(26, 20000);
			}
			
		
			activity.onRoomInfo(roomInfo);
		
			if (isHostMode()) {
				inviteMissingUsers();
			}
			
			UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: updateRoomInfo: End: isPublicCall: " + publicCall);
			
			// Because isOneToOne returns false, the type is always set to -1.
			if(isOneToOne()) {
				OncamApplication.getInstance().setLiveCallType(2001);
			}else {
				OncamApplication.getInstance().setLiveCallType(-1);
			}
		}
	}
	
	/**
	 * Invites room users that have no video tile yet, up to six participants in total.
	 */
	
	public void inviteMissingUsers() {
		// Example: with 4 tiled users and a room listing 5 others who are neither host nor
		// pending, the first two are invited, the count reaches 6 and the loop stops. Invited
		// users are not marked pending here.
		final int maxTotalUsers = 6;

		List<String> currentlyConnectedUsers = new ArrayList<String>();
		if(tiles != null && !tiles.isEmpty()) {
			for(VideoTile tile: tiles) {
				UserInfo info = tile.getUserInfo();
				if (info != null) {
					currentlyConnectedUsers.add(String.valueOf(info.getUserId()));
				}
			}
		}
		
		if (currentlyConnectedUsers.size() < maxTotalUsers) {
			List<UserInfo> userlist = roomInfo.userlist;
			int nextUsersCount = currentlyConnectedUsers.size();
			for (UserInfo userInfo : userlist) {
				String userId = String.valueOf(userInfo.getUserId());
				if (!currentlyConnectedUsers.contains(userId) && !userId.equals(String.valueOf(hostUserId)) && !getInstance().isPendingUser(userInfo.getUserName())) {
					connection.v5InviteUser(userInfo.getUserName());
					nextUsersCount++;
				}
				if (nextUsersCount == maxTotalUsers)
					break;
			}
		}
	}
	
	public boolean isOneToOne() {
		// calls are always handled as group calls here
		return false;
	}
	
	/**
	 * Requires that loadRoom registered a loader for privateCallId. On reconnection, stored call
	 * state, if any, replaces the host id, name and call id and supplies the status fields. As
	 * host, the call state is stored and the start or join is announced over XMPP; as guest, the
	 * call is accepted. Guests arm the 20-second media check here; hosts arm it in updateRoomInfo.
	 */
	private void onConnectionSuccess(boolean reconnection) {
		Log.DEBUG(TAG, "The connection to the live chat was established");
		
		UiUtils.logLn("PG: NO_INCOMING: OncamLiveChat: connectionSuccess");

		UiUtils.logLn("PG: OncamCallManager: connectionSuccess: mPrivateCallId: " + privateCallId + "(" + loaders.containsKey(privateCallId) + ")");
		final LiveChatLoader loader = loaders.get(privateCallId);
		loader.onLoadingFinished(true);

		connected = true;
		
		String ytId = null, ytTitle = null;
		
		restoredFromState = false;
		
		if(reconnection) {
			Map<String, String> mCallStatus = UiUtils.getLastCallState();
			
			if (mCallStatus != null && !mCallStatus.isEmpty()) {
				// HOST_USER_ID must hold a number, because Integer.parseInt throws otherwise.
				hostUserId = Integer.parseInt(mCallStatus.get("HOST_USER_ID"));
				hostUserName = mCallStatus.get("HOST_USERNAME");
				privateCallId = mCallStatus.get("CALL_ID");
				ytId = mCallStatus.get("YT_ID");
				ytTitle = mCallStatus.get("YT_TITLE");
				restoredFromState = true;
			}
		}
		
		if (hostMode) {
			UiUtils.storeCallState(String.valueOf(hostUserId), hostUserName, getPrivateCallId(), ytId, ytTitle);
			// A ghost-mode call starts with the flag set to true whether or not it was restored.
			// Otherwise a restored call re-announces a join and restores its status, and a new one
			// starts a public call.
			if(activity != null && ("com.ixlavio.global.util.Constants.GHOST_MODE".equals(activity.getCallType())|| UiUtils.isOwnerInGhostMode())) {
				 XmppCallSender.getInstance().sendStartPublicCall(true,privateCallId);
			 }
			else {
				 if(restoredFromState) {
					XmppCallSender.getInstance().sendJoinCall(privateCallId, true, hostUserId);
					if(ytId != null && ytTitle != null) activity.onStatusChanged(ytId, ytTitle);
				 }else {
					XmppCallSender.getInstance().sendStartPublicCall(false,privateCallId);
				 }
			}
		} else {
			XmppCallSender.getInstance().acceptCall(privateCallId, hostUserId);
		}
		
		if(isHostMode()) {
			OncamApplication.getContext().sendBroadcast(new Intent("User_Call_Join_success").putExtra("callId", privateCallId));
		}
		
		activity.onVideoStart();
			
		
		if(livePager != null && livePager.pager != null) {
			livePager.pager.setPagerEnable(true);
		}
		
		// Only a guest's first connection outside ghost mode calls onVideoStop; reconnections and
		// hosts skip it.
		if(activity != null && !reconnection && !isHostMode() && !"com.ixlavio.global.util.Constants.GHOST_MODE".equals(activity.getCallType())) {
			UiUtils.logLn("PG: OncamCallManager: calling ws for call forwarding");
			activity.onVideoStop();
		}else {
			UiUtils.logLn("PG: OncamCallManager: no need to call callForwarding ws: isReconnection: " + reconnection + ", isHostMode: " + isHostMode() + ", launchMode: " + (activity == null ? "oncamGoLive is null" : activity.getCallType()));
		}
		
		if(!isHostMode()) {
			UiUtils.logLn("PG: 3827: OncamCallManager: connectionSuccess: For guest needs to check media just after OSP connection success");
			handler.removeMessages(27);
			handler.removeMessages(26);
			handler.sendEmptyMessageDelayed(26, 20000);
		}
	}
	
	/**
	 *Remove join animation 
	 */
	
	public void removeJoinAnimation() {
		// Posted to the background thread. If the activity is still set, it broadcasts join
		// success for the current call id and re-centres the pager on the own page (host) or the
		// joined call (guest).
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.DEFAULT).post(new Runnable() {
			
			@Override
			public void run() {
				
				UiUtils.logLn("PG: 3827: OncamGoLive: removeCallJoinOrGoLiveAnimation: callId: " + getPrivateCallId());
				
				if(activity != null) {
					activity.sendBroadcast(new Intent("User_Call_Join_success").putExtra("callId", getPrivateCallId()));
					
					if(livePager != null && livePager.pager != null) {
						livePager.pager.notifyStart(isHostMode() ? selfCallId : privateCallId);
					}
				}
			}
		});
	}

	/**
	 * For group calls, connectionEstablished records whether this was a reconnection. The
	 * disconnect timers are cleared after success handling, and on the first join of someone
	 * else's call the system mic starts muted.
	 */
	private void onConnectionEstablished(boolean reconnection) {
		
		Log.TRACE(TAG, "connectionEstablished("+reconnection+")");
		
		if (!isOneToOne()) {
			connectionEstablished = reconnection;
		}
		
		onConnectionSuccess(reconnection);
		resetConnectionState();
		
		// set the mic state when first joining someone else's call
		if (!reconnection && !hostMode) {
			
			if(isOneToOne()) {
				CommonUtils.setMicMuteState(OncamApplication.getContext(),false);  
			}else {
				CommonUtils.setMicMuteState(OncamApplication.getContext(),true);
			}
			
		}
	}
	
	/**
	* Starts the disconnect event timer
	*/
	private void startDisconnectTimer() {
		// Runs once per drop: a further drop while the timer is active does not restart the 30
		// seconds.
		if (!disconnectTimerActive) {
			Log.DEBUG(TAG, "starting disconnect timeout counter");
		disconnectTimerActive = true;
		handler.removeMessages(19);
		handler.sendEmptyMessageDelayed(19, 30*1000);
		}
	}
	
	/**
	 * Removes queued drop (18) and drop-timeout (19) messages, but leaves disconnectTimerActive
	 * for resetConnectionState to clear.
	 */
	public void cancelDisconnectTimer() {
		Log.INFO(TAG, "");
		if (handler != null) {
			handler.removeMessages(18);
			handler.removeMessages(19);
		}
	}
	
	/**
	* Cancels the disconnect timers and clears the disconnect flag
	*/
	private void resetConnectionState() {
		Log.TRACE(TAG, "");
		
		cancelDisconnectTimer();
		
		disconnectTimerActive = false;
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs the manager, and that thread must have one. Several cases schedule themselves or
	 * each other and so form the call's timers; cancelTimers and reset remove most of them.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				
				// Shows a dialog whose OK button only logs.
				case 0: {
					Log.INFO(TAG, "MSG_KICKED");
					
					AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(R.string.kicked).create();  
			        alertDialog.setTitle(R.string.kicked_dialog_title);  
			        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",  
			                new DialogInterface.OnClickListener() {  
			                    public void onClick(DialogInterface dialog, int which) {  
			                        Log.INFO(TAG, "User clicked OK in the 'you were kicked' dialog");
			                    }  
			                });  
			        alertDialog.show();
					break;
				}
					
				// Invitation dialog; both buttons only close it.
				case 1: {
					Log.INFO(TAG, "MSG_INVITED");
					
					AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(R.string.invited).create();  
			        alertDialog.setTitle(R.string.invited_dialog_title);  
			        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "ACCEPT",  
			                new DialogInterface.OnClickListener() {  
			                    public void onClick(DialogInterface dialog, int which) {  
			                    }  
			                });  
			        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "REJECT",  
			                new DialogInterface.OnClickListener() {  
			                    public void onClick(DialogInterface dialog, int which) {  
			                    }  
			                });  
			        alertDialog.show();
					break;
				}
					
				// Sets the video-frame flag read by message 26, unless the activity is finishing.
				case 3: {
					Log.INFO(TAG, "MSG_FIRST_PLAYBACK_FRAME_READY");
					if (isActivityFinishing()) {
						Log.DEBUG(TAG, "ignore, Activity finishing");
						break;
					}
					gotFirstVideoFrame = true;
					break;
				}

				// Per-second video input check that runs and reschedules only while isOneToOne()
				// is true; it tracks frame ids in lastFrameCount.
				case 4: {
					if (isOneToOne() && !isActivityFinishing()) {
						int currentFrameCount = connection.getFrameId();
						Log.DEBUG(TAG, "MSG_CHECK_VIDEO_INPUT: lastFrameCount: " + lastFrameCount + ", currentFrameCount: " + currentFrameCount + ", noVideoInput: " + noVideoInput);
						if (lastFrameCount == currentFrameCount) {
							if (!noVideoInput) {
								Log.DEBUG(TAG, "video input paused");
								
							}
						}
						else {
							if (noVideoInput) {
								Log.DEBUG(TAG, "video input resumed");
							}
							lastFrameCount = currentFrameCount;
						}
						
						handler.sendEmptyMessageDelayed(4, 1000);
					}
					break;
				}
					
				case 5: {
					Log.INFO(TAG, "MSG_HIDE_OVERLAY_BUTTONS");
					break;
				}

				case 6: {
					Log.INFO(TAG, "MSG_GROUP_RECORDING_STARTED_SUCCESSFULLY");
					break;
				}
					
				case 7: {
					Log.INFO(TAG, "MSG_GROUP_RECORDING_UPLOADED_SUCCESSFULLY");
					break;
				}
					
				case 8: {
					Log.INFO(TAG, "MSG_GROUP_RECORDING_COMMAND_FAILED");
					break;
				}
					
				case 9: {
					Log.INFO(TAG, "MSG_GROUP_RECORDING_STARTED_IN_ROOM");
					break;
				}
					
				case 10: {
					Log.INFO(TAG, "MSG_GROUP_RECORDING_UPLOADED_IN_ROOM");
					break;
				}
					
				// Needs the activity for both the string and the dialog.
				case 11: {
					Log.INFO(TAG, "MSG_GROUP_RECORDING_CANCELED_IN_ROOM");
					UiUtils.showInfoDialog(activity.getString(R.string.recording_cancelled), null, activity, null);
					break;
				}
					
				case 12: {
					Log.INFO(TAG, "MSG_LOADED_LOCAL_USER_SETTINGS");
					break;
				}
					
				// Once the camera surface exists, publishing is resumed if it had already started,
				// for example after returning to the foreground; otherwise a host is asked to
				// start it.
				case 13: {
					Log.INFO(TAG, "MSG_CAMERA_SURFACE_CREATED");
					cameraReady  = true;
					if (publishingStarted) {
						Log.DEBUG(TAG, "Ensuring video publishing is started, as user may have come from minimized to foreground state.");
						activity.onCameraEvent(14);
						
					} else {
						if (isHostMode()) {
							activity.onCameraEvent(13);
						}
					}					
					break;
				}
					
				// Records that publishing started, so a later surface creation (13) resumes it.
				case 14: {
					Log.INFO(TAG, "MSG_PUBLISHING_STARTED");
					activity.onCameraEvent(14);
					publishingStarted = true;
					break;
				}
					
				// Only guests handle a stop; for a host, publishingStarted stays true.
				case 15: {
					Log.INFO(TAG, "MSG_PUBLISHING_STOPPED");
					if (!isHostMode()) {
						activity.onCameraEvent(15);
						publishingStarted = false;
					}
					break;
				}
					
				// A successful connection cancels the pending disconnect check (32) if the link
				// was down, then runs the shared establish path as a first connection; case 17
				// does the same as a reconnection.
				case 16: {
					UiUtils.logLn("PG: NO_INCOMING: OncamLiveChat: MSG_CONNECTION_SUCCESS");
					
					Log.INFO(TAG, "MSG_CONNECTION_SUCCESS");
					
					if (ospDisconnected && handler != null) {
						handler.removeMessages(32);
					}
					
					ospDisconnected  = false;

					onConnectionEstablished(false);
					break;
				}
					
				case 17: {
					Log.INFO(TAG, "MSG_RECONNECTION_SUCCESS");
					UiUtils.logLn("PM: 2737 : " + "MSG_RECONNECTION_SUCCESS" + " " + ospDisconnected);
					
					if (ospDisconnected && handler != null) {
						handler.removeMessages(32);
					}
					
					ospDisconnected  = false;

					onConnectionEstablished(true);
					break;
				}
					
				// Arms the 30-second timeout only for a call that is already connected; the
				// disconnected flag is set either way, which cases 24, 32 and 33 read.
				case 18: {
					Log.INFO(TAG, "MSG_CONNECTION_DROPPED");
					UiUtils.logLn("PM: 2737 : " + "MSG_CONNECTION_DROPPED" + " " + ospDisconnected);
					connectionRestored = false;
					if (connected) {
						startDisconnectTimer();
					}
					ospDisconnected  = true;
					break;
				}
					
				// Ends the call only if no restore or reconnection cleared disconnectTimerActive
				// during the 30 seconds.
				case 19: {
					Log.INFO(TAG, "MSG_CONNECTION_DROPPED_TIMEOUT");
					if (disconnectTimerActive) {
						Log.ERROR(TAG, "Disconnect timeout completed. Ending the call");
						prepareToCloseCallUI(true);
						UiUtils.logLn("PG: ONCAM_IS_UNAVAILABLE: OncamLiveChat: MSG_CONNECTION_DROPPED_TIMEOUT");
						UiUtils.popupAlertActivity(OncamApplication.getContext(), R.string.alert, R.string.popup_connection_problem);
					}
					break;
				}
					
				// A failed connection restarts the own call while the activity is live and shows
				// an alert.
				case 20: {
					Log.INFO(TAG, "MSG_CONNECTION_FAILED");
					closeCallUI(false);
					UiUtils.popupAlertActivity(OncamApplication.getContext(), R.string.alert, R.string.failed_title);
					break;
				}
					
				// Marks the connection as restored so that onXmppConnectionChanged sends the held
				// join packet. A host with a real call id (not empty, "0" or "-1") announces a
				// join at once. Pending check 32 and the drop timers are then cleared.
				case 21: {
					connectionRestored = true;
					
					if(isHostMode()) {
						UiUtils.logLn("PG: OSP-311: OncamLiveChat: MSG_CONNECTION_RESTORED: "  );
						if(privateCallId != null && privateCallId.trim().length() !=0 && !privateCallId.trim().equals("0") && !privateCallId.trim().equals("-1")) {
							UiUtils.logLn("PG: OSP-311: OncamLivceChat: MSG_CONNECTION_RESTORED: sending join call xmpp" );
							XmppCallSender.getInstance().sendJoinCall(privateCallId, isHostMode(),hostUserId);
						}
					}
					
					Log.INFO(TAG, "MSG_CONNECTION_RESTORED");
					
					if (handler != null) {
						handler.removeMessages(32);
					}
					
					resetConnectionState();
					
					break;
				}
					
				case 22: {
					Log.INFO(TAG, "MSG_HOST_ENTERED");
					break;
				}
					
				// For group calls, shows a notice and schedules message 24, which restarts the own
				// call after 60 seconds unless cancelTimers runs first.
				case 23: {
					Log.INFO(TAG, "MSG_HOST_LEFT");
					
					if (isOneToOne()) {
						if (!isActivityFinishing()) {
							Log.DEBUG(TAG, "The other user got non-intentional disconnect from this one to one call. Ending the call and showing popup to the user.");
							
							restartCallAsHost();
							
							UiUtils.logLn("PG: 2959: OncamLiveChat: MSG_HOST_LEFT");
							
							UiUtils.popupAlertActivity(OncamApplication.getContext(), R.string.alert, R.string.popup_caller_lost_connection);
						}
					}else {
						Log.DEBUG(TAG, "The host user left this public/group call. Starting 5 mins counter and showing popup to the user.");
						UiUtils.showInfoDialog(OncamApplication.getContext().getString(R.string.popup_host_left), null, activity, null);
						handler.sendEmptyMessageDelayed(24, 60 * 1000);
					}				
					break;
				}
					
				// Leaves the call by restarting as host and alerts the user; if the link is down,
				// it also drops the stall check and the disconnect check.
				case 24:{
					
					UiUtils.logLn("PG: 2729: " + "MSG_FIVE_MINUTES_PASSED_AFTER_HOST_LEFT");
					
					Log.INFO(TAG, "MSG_FIVE_MINUTES_PASSED_AFTER_HOST_LEFT");
					
					restartCallAsHost();
					
					UiUtils.logLn("PG: 2959: OncamLiveChat: MSG_FIVE_MINUTES_PASSED_AFTER_HOST_LEFT");

					UiUtils.popupAlertActivity(OncamApplication.getContext(), R.string.alert, R.string.popup_caller_lost_connection);
					
					if (ospDisconnected && handler != null) {
						handler.removeMessages(27);
						handler.removeMessages(32);
					}
					break;
				}
					
				case 25: {
					Log.INFO(TAG, "MSG_HOST_IS_OFF");
					
					UiUtils.logLn("PG: HOST_IS_OFF: OncamLiveChat: Handler: MSG_HOST_IS_OFF: PART 1");

					
					break;
				}
				
				// Fires 6 seconds after joinCall when no layout arrived in time.
				case 41: {
					// guest: join notification check
					if (!isHostMode()) {
						removeJoinAnimation();
					}
					break;
				}
					
				// Runs 20 seconds after a guest connects or after the first update showing more
				// than one watcher. If the first-audio flag never arrived but frames are counting
				// up from a zero baseline, both flags are set. With A/V, the current frame id
				// becomes the baseline and the 12-second stall check (27) starts. Without A/V, a
				// host ends the call and alerts the user, while a guest stays in the call.
				case 26: {
					Log.INFO(TAG, "MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED");
					
					if (isActivityFinishing()) {
						break;
					}
					
					if(!gotFirstAudioFrame) {
						
						UiUtils.logLn("PG: NATIVE_FLAG_ISSUE: 30 sec left and gotFirstAudioInputFrame did not set true");
						
						int frameId = connection.getFrameId();
						
						if(lastFrameId == 0 && frameId > 0) {
							UiUtils.logLn("PG: NATIVE_FLAG_ISSUE: need to set gotFirstAudioInputFrame=true because receiving frames");
							gotFirstAudioFrame = true;
							gotFirstVideoFrame = true;
						}
					}
					
					if (gotFirstVideoFrame || gotFirstAudioFrame) {
						Log.DEBUG(TAG, "there is a/v input 30 seconds after connection established (or after other user accepted)");
						
						UiUtils.logLn("PG: 2729: MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED: after other user accepted");
						
						/* calling connection.getFrameId() to set lastFrameId for FrameId Change detection */
						lastFrameId= connection.getFrameId();
						
						UiUtils.logLn("PG: 2729: MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED: isOneToOne ("+isOneToOne()+") : lastFrameId: " + lastFrameId);
						
						if(activity != null) {
							UiUtils.logLn("PG: 3827: OncamCallManager: updateRoomInfo: removeCallJoinOrGoLiveAnimation called: MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED");
						}
						
						handler.sendEmptyMessageDelayed(27, 12 * 1000);
					} else {
						Log.ERROR(TAG, "No a/v input 30 seconds after connection established (or after other user accepted)");
		
						if (isHostMode() && !isOneToOne()) {
							// end call
							Log.DEBUG(TAG, "Ending the call");
							
							closeCallUI(true);
							UiUtils.logLn("PG: ONCAM_IS_UNAVAILABLE: OncamLiveChat: MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED");
							UiUtils.popupAlertActivity(OncamApplication.getContext(), R.string.alert, R.string.popup_connection_problem);
						}
						else if (isOneToOne()) {
							handler.sendEmptyMessage(23);
						}
					}
					break;
				}
					
				// Group path: an unchanged frame id counts as a stall, schedules the next check in
				// 12 seconds and asks for a reconnect (39); the sixth stall in a row sends 24
				// instead, which restarts the call. Any change resets the counter, stores the new
				// baseline and reschedules. Example: with a baseline of 500, two checks that both
				// read 500 leave clncCounter at 2 after two reconnect requests.
				case 27: {
					
					Log.INFO(TAG, "MSG_CHECK_NO_AV");
					
					if (isActivityFinishing()) {
						break;
					}
					
					int currentFrameId = connection.getFrameId();
					
					UiUtils.logLn("PG: 2729: MSG_CHECK_NO_AV");
					UiUtils.logLn("PG: 2729: currentFrameId: " + currentFrameId + ", lastFrameId: " + lastFrameId);
					
					if(isOneToOne()) {
						Log.DEBUG(TAG, "currentFrameId: " + currentFrameId + ", lastFrameId: " + lastFrameId);
						if (currentFrameId == lastFrameId) {
							handler.sendEmptyMessage(23);
						}
						else {
							lastFrameId = currentFrameId;
							handler.sendEmptyMessageDelayed(27, 12 * 1000);
						}
					}else {
						
						Log.DEBUG(TAG, "currentFrameId: " + currentFrameId + ", lastFrameId: " + lastFrameId);
						
						if (currentFrameId == lastFrameId) {
							
							UiUtils.logLn("PG: 2959: OncamLiveChat: MSG_CHECK_NO_AV: currentFrameId == lastFrameId");
							
							
							
							clncCounter++;
							if(clncCounter > 5) {
								handler.removeMessages(39);
								handler.sendEmptyMessage(24);	
							}else {
								handler.removeMessages(27);
								handler.sendEmptyMessageDelayed(27, 12 * 1000);
								handler.sendEmptyMessage(39);
							}
						}
						else {		
							clncCounter = 0;
							lastFrameId = currentFrameId;
							handler.removeMessages(39);
							handler.removeMessages(27);
							handler.sendEmptyMessageDelayed(27, 12 * 1000);
						}
					}
					break;
				}
					
				case 28: {
					Log.INFO(TAG, "MSG_10_SECS_AFTER_FETCHED_GROUP_MEMBERS");
					break;
				}
					
				case 29: {
					Log.INFO(TAG, "MSG_TIMEOUT_AFTER_FETCHED_GROUP_MEMBERS");
					break;
				}
				
				// Re-posts itself every 2 seconds while the activity is alive, and only logs.
				case 30: {
					Log.INFO(TAG, "MSG_LMMDNV_PIP_CHECK");
					
					if (isActivityFinishing()) {
						break;
					}
					
					Log.DEBUG(TAG, "is pip group draw mode ? ");
					handler.sendEmptyMessageDelayed(30, 2 * 1000);
					break;
				}
				
				// If the start-call packet has not been marked as sent by the timeout, publishing
				// falls back to audio only and forceAudioOnly is set.
				case 31: {
					Log.INFO(TAG, "MSG_START_XMPP_TIMEOUT");
					
					if (isActivityFinishing()) {
						break;
					}
					
					if (startCallSent) {
						Log.DEBUG(TAG, "startcall xmpp packet succesfully sent within the timeout");
					}else {
						Log.DEBUG(TAG, "timoeut reached and startcall xmpp packet not yet sent");
						connection.forceAudioOnlyPublishing(0);
						forceAudioOnly = true;
					}
					break;
				}
				
				// While the link is down, sends 24 at once to restart the call; if the drop timer
				// is still running and ConnectionDetector reports failure, 24 is removed again.
				// Because 24 is queued on this same looper, removing it within this handleMessage
				// call cancels it before it runs.
				case 32: {
					UiUtils.logLn("PG: 2959: OncamLiveChat: OSP_CON_CHECK: isOSPDisconnected: " + ospDisconnected);
					
					if (ospDisconnected ) {
						
						handler.removeMessages(24);
						
						handler.sendEmptyMessage(24);	
						
						if (connected && disconnectTimerActive) { 
							ConnectionDetector cd = new ConnectionDetector();
							if(!cd.checkConnectionWithFailureMessage()) {
								handler.removeMessages(24);
							}
						}
					}
					break;
				}
				
				// Shows the end alert; if the link is down, it also stops the stall and disconnect
				// checks.
				case 33: {
					UiUtils.logLn("PM: 2737 : " + msg.what);
										
					UiUtils.popupAlertActivity(OncamApplication.getContext(), R.string.alert, R.string.end_title);
					
					if (ospDisconnected && handler != null) {
						handler.removeMessages(27);
						handler.removeMessages(32);
					}
					break;
				}
				
				case 35: {
					UiUtils.logLn("PG: 2959: OncamLiveChat: remoteRecordingStop: MSG_REMOTE_REC_TIMEOUT");
					
					break;
				}
				
				// Asks the connection to reconnect while the activity is alive; message 27 sends
				// this on each stalled reading up to the fifth.
				case 39: {
					UiUtils.logLn("MSG_MANUAL_OSP_RECONNECT: " + "clnc_counter: " + clncCounter);
					
					if(activity != null && !activity.isFinishing()) {
						connection.v5Reconnect();
					}
				
					break;
				}
				
				case 40: {
					UiUtils.logLn("PG: 3831: MSG_OSP_ROOM_DESTROYED");
					
					if(activity != null && !activity.isFinishing()) {
						activity.notifyCallJoin();
					}
				
					break;
				}
				
				default:
					break;
			}
		}

	};
	
}
