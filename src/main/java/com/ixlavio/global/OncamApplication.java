/*
 * Holds process-wide state for the app as an Application singleton: onCreate wires up crash
 * handling, image loading, logging, the native layer, an SNTP clock sync thread and the background
 * service, and the static getInstance/getContext accessors expose that state to the rest of the
 * app. Callers share mutable call bookkeeping here: the peer call state used to settle
 * simultaneous calls, push notification items keyed by id, per-message call states, drop-in and
 * live-call flags that pause or resume downloads, and an animated gift bitmap cache. Values given
 * to the private postEvent overloads are wrapped in NativeEvent objects and dispatched on the main
 * looper to listeners registered by request id. A bound service proxy arrives through the
 * ServiceConnection and moves the AppStateMachine between the bound and idle states, while
 * initForSDK offers a second way to create the singleton without onCreate.
 */
package com.ixlavio.global;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.newrelic.agent.android.NewRelic;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.ixlavio.global.logger.Logger;
import com.ixlavio.global.logger.LoggerFactory;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.service.IOncamServiceCallback;
import com.ixlavio.global.service.MobileClientAPI;
import com.ixlavio.global.service.OncamBackgroundService;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ConnectionDetector;
import com.ixlavio.global.util.DownloadController;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.NotificationItem;
import com.ixlavio.global.util.SntpClient;
import com.ixlavio.global.util.UiUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import me.pushy.sdk.Pushy;

public class OncamApplication extends MultiDexApplication {

	public static final String TAG = OncamApplication.class.getSimpleName();

	/**
	 * Values of peerCallState; canCallPeer, canReceiveCallFromPeer and resetPeerCallState move
	 * between them.
	 */
	private static final int NO_CALL = 0;
	private static final int OUTGOING_CALL = 1;
	private static final int INCOMING_CALL = 2;


	/**
	 * Plain holder for a YUV frame; the fields are filled by CommonUtils.getUserDefaultYUV and are
	 * not checked against each other.
	 */
	public static class YuvFrame{
		public int width;
		public int height;
		public byte[] data;
	}
	/**
	 * Plain holder for an RGB frame, set from CommonUtils.getUserDefaultRGB during onCreate and
	 * read back through getRGB.
	 */
	public static class RgbFrame{
		public int width;
		public int height;
		public byte[] data;
	}
	/**
	 * Pairs an event id with an optional boxed payload; listeners must know from the id which
	 * payload type to cast to.
	 */
	public class NativeEvent {
		private int eventId = -1;
		private Object payload  = null;

		NativeEvent(int i) {
			eventId = i;
			payload = null;
		}
		NativeEvent(int i, int v) {
			eventId = i;
			payload = new Integer(v);
		}

		NativeEvent(int i, long v) {
			eventId = i;
			payload = new Long(v);
		}

		NativeEvent(int i, boolean v) {
			eventId = i;
			payload = new Boolean(v);
		}

		NativeEvent(int i, Object v) {
			eventId = i;
			payload = v;
		}

		/**
		 * The payload becomes a four-element Object[] in the order data, side, layout,
		 * orientation; the image postEvent overload passes width and height into the side and
		 * layout slots.
		 */
		NativeEvent(int i, byte[] data, int side, int layout, float orientation) {
			eventId = i;
			payload = new Object[] { data, side, layout, orientation };
		}

		public int getEventId() {
			return eventId;
		}

		public Object getPayload() {
			return payload;
		}
	}

	public interface NativeEventListener {

		void onNativeEventReceived(NativeEvent event);
	}

	/**
	 * In application mode, which onCreate enables first, this returns the application context;
	 * otherwise it returns the static context stored by initForSDK, which stays null until that
	 * method runs.
	 */
	public static Context getContext() {
		if (OncamClientBridge.isApplicationMode())
			return _instance.getApplicationContext();
		else
			return context;
	}
	
	public static OncamApplication getInstance() {
		return _instance;
	}

	public int getUserId() {
		return 0;
	}
	
	/**
	 * Locks on the class so log writes are serialised; calls made before onCreate creates the
	 * logger are silently dropped.
	 */
	public static void log(int level, CharSequence msg, CharSequence tag) {
		synchronized (OncamApplication.class) {
			if (_logger != null) {
				_logger.write(level, msg, tag);
			}
		}
	}
	
	public static void debugToast(CharSequence message) {
	}

	/**
	 * Shows a long toast only while CommonUtils reports the app as open; the toast must be created
	 * on the main thread, so calls from other threads are posted to the UI AsyncNetworkThread
	 * instead.
	 */
	public static void alert(final CharSequence message) {
		if(CommonUtils.isAppOpened()) {
			final Runnable runnable = new Runnable(){
				@Override
				public void run() {
					Toast.makeText(getInstance(), message, Toast.LENGTH_LONG)
							.show();
				}
			};
			// Compares thread ids to tell whether this call is already on the main looper's
			// thread.
			if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
				runnable.run();
			} else {
				AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new AsyncNetworkThread.NetworkTask() {
					@Override
					public Object call() throws Exception {
						runnable.run();
						return null;
					}
				});
			}
		}
	}

	/**
	 * Reads versionName from the package manager; if the lookup fails the error goes through
	 * exceptionTrap and an empty string is returned.
	 */
	public final String getVersion() {
		PackageInfo pi = null;
		PackageManager pm = getPackageManager();
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			OncamApplication.exceptionTrap(e);
		}
		if (pi != null) {
			return pi.versionName;
		} else {
			return "";
		}
	}
	
	public final OncamSession getSession() {
		return _session;
	}
	
	public final AppStateMachine getFSM() {
		return _fsm;
	}
	
	public final ServiceConnection getServiceConnection() {
		return _serviceConnection;
	}
	
	/**
	 * Returns null until onServiceConnected stores the proxy and again after onServiceDisconnected
	 * clears it.
	 */
	public final IOncamService getService() {
		return serviceRPC.get();
	}

	/**
	 * Builds a session without a context so the field is never null; onCreate later replaces it
	 * with one built from this application.
	 */
	public OncamApplication() {
		_session = new OncamSession();
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		// Enabled before anything else so getContext returns the application context for all the
		// setup below.
		OncamClientBridge.enableApplicationMode();
		setPushListener();

		UiUtils.logLn("PG: TIMESTAMP: OncamApplication: " + System.nanoTime());

		// Set early so code reached from the rest of onCreate can already use getInstance.
		_instance = this;

		// The exception is printed here and then handed to the previous default handler.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Wraps the existing default handler instead of replacing it, so whatever it did for
		// uncaught exceptions still runs after the stack trace is printed.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				debugToast("Uncaught exception at " + thread + ", exception " + ex);
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, ex);
				}
			}
		});

		// Handler on the main looper used by postEvent to deliver native events; events cannot be
		// dispatched before this line runs.
		main_thread_handler = new Handler(Looper.getMainLooper());

		super.onCreate();
		
		// An agent start failure is logged through exceptionTrap so the rest of startup still
		// runs.
		try {
			NewRelic.withApplicationToken("YOUR_NEW_RELIC_APPLICATION_TOKEN").start(this);
		} catch (Exception e){
			OncamApplication.exceptionTrap(e);
		}

		// ImageLoader must be initialised before any image is loaded; denying multiple cached
		// sizes keeps one in-memory copy per image.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).denyCacheImageMultipleSizesInMemory()
				.build();

		ImageLoader.getInstance().init(config);
		L.disableLogging();

		// Replaces the context-less session from the constructor with one bound to this
		// application.
		_session = new OncamSession(this);

		// From this point log() writes through the logger instead of being a no-op.
		_logger = LoggerFactory.create(0);

		assetManager = this.getAssets();
		// Hands the asset manager to native code, always with the large-screen flag set to true.
		nativeInit(true, assetManager);

        registerActivityLifecycleCallbacks(new AppLifecycleTracker());

		// Tries up to three times to fetch SNTP time, stopping at the first success; each request
		// uses a 30000 ms timeout, so a run that fails every time can block this thread for about
		// 90 seconds.
		Thread _sntpSyncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int counter = 1;
				while (isSntpSync == false && counter <= 3) {
					Log.DEBUG(TAG, "attempt #" + counter + " to get global ntp time");
					// isSntpSync is volatile because it is written here and read by
					// getNtpTimestamp on other threads.
					isSntpSync = sntpClient.requestTime("time.apple.com", 30000);
					counter++;
				}
				if(isSntpSync) {
					Log.DEBUG(TAG, "Successfully retrieved global ntp time");
				} else {
					Log.ERROR(TAG, "Failed to retrieve global ntp time");
				}
			}
		}, "_globalsntp");

		_sntpSyncThread.start();

		// When the session holds no usable user id (blank or "0"), a previously saved UserInfo is
		// loaded; the session keeps its current value if nothing was saved.
		String userId = getSession().getUserInfo().getUserId().toString();
		if(userId == null || userId.trim().length() < 1 || userId.trim().equals("0")) {
			UserInfo clientUserInfo = UiUtils.loadUserInfo(this);
			if(clientUserInfo != null)
				getSession().setUserInfo(clientUserInfo);
		}

		// Keeps rgb unchanged when no default frame is available.
		prepareAndSetRGB();

		// Only starts the service; binding, and thus a non-null getService, happens through the
		// ServiceConnection elsewhere.
		startService(new Intent(this, OncamBackgroundService.class));
	}

	/**
	 * Registers this context with Pushy so push messages can be received.
	 */
	public void setPushListener(){
		Pushy.listen(this);
		UiUtils.logLn("PG: PUSHY_GCM: OncamApplication: listen");
	}

	public IOncamServiceCallback getServiceCallback() {
		return _callback;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();

		Log.WARNING(TAG, "onLowMemory");
		debugToast(getString(R.string.low_memory_alert));
	}
	
	/**
	 * Logs the message and full stack trace at warning level and swallows the exception, so
	 * callers continue after the catch.
	 */
	public static void exceptionTrap(Exception e) {
		final String LABEL = "::Exception Trap ";
		String msg = LABEL + "[" + e.getMessage() + "] " + "STACKTRACE:"
				+ android.util.Log.getStackTraceString(e);
		
		Log.WARNING(TAG, msg);
	}

	/**
	 * Application has no onResume callback, so this runs only when some caller invokes it
	 * explicitly.
	 */
	public void onResume() {
		connectionDetector.checkConnectionWithFailureMessage();
	}
	
	/**
	 * True when any link needed to place or accept a call is missing: the instance, session, user
	 * info, a non-zero user id, or a bound service.
	 */
	public boolean isAppNullState(){
		if(getInstance() == null 
			   || getInstance().getSession() == null
			   || getInstance().getSession().getUserInfo() == null
			   || getInstance().getSession().getUserIdValue() == 0
			   || getInstance().getService() == null){
			return true;
		}
		return false;
	}
	
	/**
	 * On connect the binder is wrapped in the AIDL proxy and the state machine moves to
	 * serviceBoundState; on disconnect the proxy is cleared and the machine returns to idleState,
	 * so getService returns null again.
	 */
	private ServiceConnection newServiceConnection() {
		return new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.DEBUG(TAG, "onServiceDisconnected");
				serviceRPC.set(null);
				Log.DEBUG(TAG, "service unset");
				_fsm.goTo(AppStateMachine.idleState);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.DEBUG(TAG, "onServiceConnected");
				serviceRPC.set(IOncamService.Stub.asInterface(service));
				Log.DEBUG(TAG, "service set");
				_fsm.goTo(AppStateMachine.serviceBoundState);
			}
		};
	}

	private native void nativeInit(boolean isScreenLarge, AssetManager assets);

	/**
	 * Counter kept in step by paired calls to activityCreated and activityDestroyed; it is not
	 * updated by the lifecycle tracker registered in onCreate.
	 */
	public void activityCreated(){
		noOfActivityInStack++;
	}

	public void activityDestroyed(){
		noOfActivityInStack--;
	}

	public int getNoOfActivityInStack() {
		return noOfActivityInStack;
	}

	public boolean isInGoLiveCall() {
		return inGoLiveCall;
	}

	public void setInGoLiveCall(boolean inGoLiveCall) {
		this.inGoLiveCall = inGoLiveCall;
	}

	public String getCollageImageURL() {
		return collageImageURL;
	}

	public void setCollageImageURL(String collageImageURL) {
		this.collageImageURL = collageImageURL;
	}

	public boolean isAppKilledDuringCall() {
		return appKilledDuringCall;
	}

	public void setAppKilledDuringCall(boolean appKilledDuringCall) {
		this.appKilledDuringCall = appKilledDuringCall;
	}

	/**
	 * Adding under an existing key replaces the earlier bitmap list.
	 */
	public void addAnimatedGift(String giftKey, List<Bitmap> giftBitmapList) {
		synchronized (animatedGiftCache) {
			animatedGiftCache.put(giftKey, giftBitmapList);
		}
	}

	public List<Bitmap> getAnimatedGift(String giftKey) {
		synchronized (animatedGiftCache) {
			return animatedGiftCache.get(giftKey);
		}
	}

	/**
	 * Advances the NTP time captured at sync by the elapsed realtime since the reference point;
	 * for example NTP 1,000,000 ms taken at elapsed 5,000 ms and read at elapsed 8,000 ms gives
	 * 1,003,000. Returns 0 until a sync has succeeded.
	 */
	public long getNtpTimestamp(){
		if(isSntpSync){
			return (sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference());
		}
		return 0L;
	}

	/**
	 * The parameter decides the download state: true pauses DownloadController downloads and false
	 * resumes them.
	 */
	public void setDropInRunning(boolean stoppedDownload){
		dropInRunning = stoppedDownload;
		if(stoppedDownload){
			DownloadController.getInstance().pauseDownloads();
		} else {
			DownloadController.getInstance().resumeDownloads();
		}
	}

	public boolean isDropInRunning() {
		return dropInRunning;
	}

	public long getDropinTimerMillisUntilFinished() {
		return dropinTimerMillisUntilFinished;
	}

	public void setDropinTimerMillisUntilFinished(long timerMillisUntilFinished) {
		this.dropinTimerMillisUntilFinished = timerMillisUntilFinished;
	}

	public long getPublicCallTimerMillisUntilFinished() {
		return publicCallTimerMillisUntilFinished;
	}

	public void setPublicCallTimerMillisUntilFinished(long timerMillisUntilFinished) {
		this.publicCallTimerMillisUntilFinished = timerMillisUntilFinished;
	}

	public CountDownTimer getMuteDropinTimer() {
		return muteDropinTimer;
	}

	public void setMuteDropinTimer(CountDownTimer muteDropinTimer) {
		this.muteDropinTimer = muteDropinTimer;
	}

	public CountDownTimer getMutePublicCallTimer() {
		return mutePublicCallTimer;
	}

	public void setMutePublicCallTimer(CountDownTimer mutePublicCallTimer) {
		this.mutePublicCallTimer = mutePublicCallTimer;
	}

	public boolean passedLoginFlow() {
		return passedLoginFlow;
	}

	public void setPassedLoginFlow(boolean passedLoginFlow) {
		this.passedLoginFlow = passedLoginFlow;
	}

	public boolean gotTokenInMainProcess() {
		return gotTokenInMainProcess;
	}

	public void setGotTokenInMainProcess(boolean gotTokenInMainProcess) {
		this.gotTokenInMainProcess = gotTokenInMainProcess;
	}

	public String getPeerUsername() {
		return peerUsername;
	}

	/**
	 * Clearing the peer lets the next canCallPeer to the same user succeed again.
	 */
	public void resetPeerCallState() {
		Log.DEBUG(TAG, "");
		peerUsername = "";
		peerCallState = NO_CALL;
	}

    /**
     * Double-checked creation of the singleton for SDK use; an instance made here is not run
     * through onCreate, so the handler, logger and context-bound session set there keep their
     * constructor values.
     */
    public static void initForSDK(Context context) {
        if (_instance == null){
            synchronized (OncamApplication.class){
                if(_instance == null) {
                    _instance = new OncamApplication();
                    OncamApplication.context = context;
                }
            }
        }
    }

    public void initSDKMobileClient(MobileClientAPI mobileClientAPI){
        sdkMobileClientAPI = mobileClientAPI;
    }

    public MobileClientAPI getSdkMobileClientAPI() {
        return sdkMobileClientAPI;
    }

	/**
	 * Returns the default time zone's ID string, such as "Europe/London", as seen by Calendar.
	 */
	public static String getDeviceTimezone(){
		return Calendar.getInstance().getTimeZone().getID();
	}

	public String getGCMMessage(String gcmNotificationId) {
		synchronized (gcmMessageMap){
			NotificationItem item = gcmMessageMap.get(gcmNotificationId);
			return (item != null) ?item.getTitle():null;
		}
	}

	public boolean resumeCallIfRunning(){
		return false;
	}

	private void saveRGB(){
				
		int[] intArray= new int[rgb.data.length/3];
		for(int i=0;i< (rgb.data.length/3);i++){
		    int R=(rgb.data[i*3] & 0x00FF) ;
		    int G= (rgb.data[i*3 + 1] & 0x00FF) ;
		    int B=(rgb.data[i*3 + 2] & 0x00FF);
		    intArray[i]=Color.rgb(B,G,R);
		}

		Bitmap bitmap = Bitmap.createBitmap(intArray,rgb.width,rgb.height, Bitmap.Config.ARGB_4444); 
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream("/sdcard/rgb.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			if(fos!=null){
				try {
					fos.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	/**
	 * Stores a push item under the call id; type 2 items are marked enabled at once, other types
	 * stay disabled until gcmReceived. An existing item under the same id is replaced.
	 */
	public void setPnMessage(String callId, String title, String msg, byte calltype) {
		NotificationItem item = new NotificationItem();
		item.setTitle(title);
		item.setType(calltype);
		if (calltype == 2){
			item.setEnabled(true);
		}
		item.setMessage(msg);
		synchronized (gcmMessageMap) {
			gcmMessageMap.put(callId, item);
		}
	}

	/**
	 * Same as setPnMessage but records an image URL instead of a message body, in the same map, so
	 * the two methods can overwrite each other's items for the same id.
	 */
	public void setGCMMessage(String gcmNotificationId, byte calltype, String title, String imageURL) {
		NotificationItem item = new NotificationItem();
		item.setTitle(title);
		item.setType(calltype);
		item.setUrl(imageURL);
		if (calltype == 2){
			item.setEnabled(true);
		}
		synchronized (gcmMessageMap) {
			gcmMessageMap.put(gcmNotificationId, item);
		}
	}

	/**
	 * Returns a copy taken under the map lock, so callers can iterate it while the map changes; an
	 * empty map yields an empty list.
	 */
	public List<NotificationItem> getAllGCMMessages() {
		List<NotificationItem> notificationItems = new CopyOnWriteArrayList<NotificationItem>();
		synchronized (gcmMessageMap){
			if(!gcmMessageMap.isEmpty()) {
				notificationItems = new CopyOnWriteArrayList<NotificationItem>(gcmMessageMap.values());
			}
		}
		return notificationItems;
	}

	public NotificationItem getPnMessage(String callId) {
		NotificationItem item = null;
		synchronized (gcmMessageMap) {
			item = gcmMessageMap.get(callId);
		}
		return item;
	}

	/**
	 * Enables an item that was stored disabled; unknown ids are ignored.
	 */
	public void gcmReceived(String gcmNotificationId) {
		synchronized (gcmMessageMap) {
			NotificationItem item = gcmMessageMap.get(gcmNotificationId);
			if (item != null) {
				item.setEnabled(true);
			}
		}
	}

	public void removeGCMMessage(String gcmNotificationId)
	{
		synchronized (gcmMessageMap) {
			gcmMessageMap.remove(gcmNotificationId);
		}
	}

	public boolean isCallIdExist(String gcmNotificationId) {
		boolean isContains = false;
		synchronized (gcmMessageMap) {
			isContains = gcmMessageMap.containsKey(gcmNotificationId);
		}
		return isContains;
	}

	/**
	 * True only when an item exists and its stored type equals calltype.
	 */
	public boolean isCallIdExist(String gcmNotificationId, byte calltype) {
		NotificationItem item;
		synchronized (gcmMessageMap) {
			item = gcmMessageMap.get(gcmNotificationId);
		}
		if (item != null && item.getType() == calltype) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Compares the stored URL case-insensitively; a missing item, a stored null URL or a null
	 * imageURL all give false.
	 */
	public boolean isCallIdExist(String gcmNotificationId, String imageURL) {
		NotificationItem item;
		synchronized (gcmMessageMap) {
			item = gcmMessageMap.get(gcmNotificationId);
		}
		if (item != null && item.getUrl() != null) {
			return (item != null && item.getUrl().equalsIgnoreCase(imageURL));
		} else {
			return false;
		}
	}

	/**
	 * True only when the item exists and has been enabled, either at creation for type 2 or later
	 * by gcmReceived.
	 */
	public boolean isGCMReceived(String gcmNotificationId) {
		NotificationItem item;
		synchronized (gcmMessageMap) {
			item = gcmMessageMap.get(gcmNotificationId);
		}
		if (item != null && item.isEnabled()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Requires both an enabled item and a case-insensitive URL match.
	 */
	public boolean isGCMReceived(String gcmNotificationId, String imageURL) {
		NotificationItem item;
		synchronized (gcmMessageMap) {
			item = gcmMessageMap.get(gcmNotificationId);
		}
		if (item != null && item.getUrl() != null && item.isEnabled()) {
			return (item != null && item.isEnabled() && item.getUrl().equalsIgnoreCase(imageURL));
		} else {
			return false;
		}
	}


	/**
	 * Returns null when no state has been recorded for msgId.
	 */
	public String getCallStateMapFor(String msgId)
	{
    	String callState=null;

    	synchronized(callStateMap){
    		callState=callStateMap.get(msgId);
    	}

    	return callState;
    }

    /**
     * callState must not be null. "livecall_reject" always overwrites; any other state is stored
     * only when none exists yet, so after "accept" then "ended" the map still holds "accept" until
     * a reject replaces it.
     */
    public void setCallStateMapFor(String msgId,String callState)
    {
    	if(callState.equals("livecall_reject")){
    		UiUtils.logLn("PG: SET callState " + msgId + ":" + callState);
    		synchronized (callStateMap) {
    			callStateMap.put(msgId, callState);

    		}
    	}else{
    		UiUtils.logLn("PG: SET callState " + msgId + ":" + callState);
    		synchronized (callStateMap) {
    			String state=callStateMap.get(msgId);
    			if(state==null){
    				callStateMap.put(msgId, callState);
    			}
    		}
    	}
    }
    
    public void removeCallStateMapFor(String msgId)
    {
    	synchronized(callStateMap){
    		callStateMap.remove(msgId);
    	}
    }

	/**
	 * Allows an outgoing call unless the app is not ready, the local username is empty, the
	 * receiver is empty or is the local user, or the receiver is already the tracked peer; on
	 * success the receiver becomes the peer with state OUTGOING, replacing any earlier peer.
	 */
	public boolean canCallPeer(String receiverUsername) {
		if (isAppNullState()) {
			Log.ERROR(TAG, "Invalid app state");
			return false;
		}
		String localUsername = getSession().getUserInfo().getUserName();
		if (localUsername == null || localUsername.length() <= 0) {
			Log.ERROR(TAG, "Invalid localUsername");
			return false;
		}
		Log.DEBUG(TAG, "canCallPeer(" + receiverUsername + "), peerUsername: "
				+ peerUsername + ", local username: " + localUsername);
		if (receiverUsername != null && receiverUsername.length() > 0
				&& !receiverUsername.equals(localUsername)) {
			if (!receiverUsername.equals(peerUsername)) {
				peerUsername = receiverUsername;
				peerCallState = OUTGOING_CALL;
				Log.DEBUG(TAG, "Outgoing call allowed: Local user isnt in call with this receiver");
				return true;
			}
			else {
				Log.WARNING(TAG, "Outgoing call not allowed: Local user is already in call with this receiver");
				return false;
			}
		} else {
			Log.ERROR(TAG, "Invalid receiverUsername");
			return false;
		}
	}

	/**
	 * Settles simultaneous calls between two users. When the caller is the peer we are already
	 * calling, the side whose local username sorts lower (ignoring case) accepts the incoming call
	 * and the other keeps its outgoing one; for example "alice" accepts from "bob" while "bob"
	 * refuses "alice", so both end up in bob's call.
	 */
	public boolean canReceiveCallFromPeer(String callerUsername, boolean isActiveCall) {
		if (isAppNullState()) {
			Log.ERROR(TAG, "Invalid app state");
			return false;
		}
		String localUsername = getSession().getUserInfo().getUserName();
		if (localUsername == null || localUsername.length() <= 0) {
			Log.ERROR(TAG, "Invalid localUsername");
			return false;
		}
		Log.DEBUG(TAG, "canReceiveCallFromPeer(" + callerUsername + ", "
				+ isActiveCall + "), peerUsername: " + peerUsername
				+ ", local username: " + localUsername);
		if (callerUsername != null && callerUsername.length() > 0
				&& !callerUsername.equals(localUsername)) {
			// With the same peer but no outgoing call pending, only an already active call is
			// accepted, treated as the other side reconnecting.
			if (callerUsername.equals(peerUsername)) {
				if (peerCallState == OUTGOING_CALL) {
					if (localUsername.compareToIgnoreCase(callerUsername) < 0) {

						// Active calls leave the peer state alone; only a new incoming call
						// changes it to INCOMING.
						if (!isActiveCall) {
							peerCallState = INCOMING_CALL;
						}
						Log.WARNING(TAG, "Incoming call allowed: terminating current outgoing call");
						return true;
					} else {
						Log.WARNING(TAG, "Incoming call not allowed: current outgoing call will remain active");
						return false;
					}
				} else {
					Log.WARNING(TAG, "Incoming call allowed: other user restarted call due to disconnection");
					return isActiveCall;
				}
			} else {

				// A different caller becomes the tracked peer only for a new call; active calls do
				// not overwrite the current peer.
				if (!isActiveCall) {
					peerUsername = callerUsername;
					peerCallState = INCOMING_CALL;
				}
				Log.DEBUG(TAG, "Incoming call allowed: Local user isnt in call with this caller");
			}
			return true;
		} else {
			Log.ERROR(TAG, "Invalid callerUsername");
			return false;
		}
	}

	/**
	 * True for an active call once canReceiveCallFromPeer has switched the state to INCOMING.
	 */
	public boolean shouldTerminateThisCall(boolean isActiveCall) {
		return (isActiveCall && peerCallState == INCOMING_CALL);
	}
	
	public boolean isInOncamLiveCall(){
		return isInOncamLiveCall;
	}
	
	/**
	 * Entering a live call pauses downloads and leaving resumes them, through the same controller
	 * the drop-in setters use.
	 */
	public void setIsInOncamLiveCall(boolean isInOncamLiveCall) {
		this.isInOncamLiveCall = isInOncamLiveCall;
		if (isInOncamLiveCall == true) {
			DownloadController.getInstance().pauseDownloads();
		}else{
			DownloadController.getInstance().resumeDownloads();
		}
	}

	public String getOncamLiveCallId() {
		return oncamLiveCallId;
	}

	public void setOncamLiveCallId(String oncamLiveCallId) {
		this.oncamLiveCallId = oncamLiveCallId;
	}
	
	public void setLiveCallType(int val) {
		this.liveCallType = val;
	}

	public int getLiveCallType(){
		return liveCallType;
	}

	public void setPeerId(int id){
		this.peerUserId=id;
	}
	public int getPeerUserId(){
		return peerUserId;
	}

	/**
	 * Decides whether the incoming call should replace the current one. Each call id is the user
	 * id followed by a sequence, so removing the user id digits leaves the sequence; if sequences
	 * differ they are compared, otherwise the user ids are. Any parse failure gives false.
	 */
	public boolean isEligibleToKillCurrentCall(String callerUsrID, String callCallID){
		boolean eligible=false;
		try{
			long callerUID=Long.parseLong(callerUsrID);
			long curUID=Long.parseLong(oncamLiveCallId);
			long myCurrentID=OncamApplication.getInstance().getSession().getUserIdValue();

			UiUtils.logLn("PG: 3278: Caller call Id: "+callCallID);
			UiUtils.logLn("PG: 3278: My call     Id: "+curUID);
			UiUtils.logLn("PG: 3278: Caller Id     : "+callerUsrID);
			UiUtils.logLn("PG: 3278: My Id         : "+myCurrentID);
			// replace removes every occurrence of the user id digits, not just a leading one.
			long otherUserSequence=Long.parseLong(callCallID.replace(callerUsrID,""));
			long myCurrentSequence=Long.parseLong((""+curUID).replace(""+myCurrentID,""));

			// compare the call sequences when they differ, otherwise the user ids
			if(myCurrentSequence!=otherUserSequence){
				myCurrentID=myCurrentSequence;
				callerUID=otherUserSequence;
			}

			// For example, caller 99 with call id 993 gives sequence 3, and me 42 with call id 427
			// gives sequence 7, so 3 > 7 is false; with equal sequences 99 > 42 makes the call
			// eligible.
			if(callerUID>myCurrentID){
				eligible=true;
			}else{
				eligible=false;
			}
		}catch (Exception e){
			eligible=false;
			UiUtils.logLn("PG: Unable to decide, Is eligible for auto join");
			e.printStackTrace();
		}
		return eligible;
	}

	/**
	 * Keys are request ids turned into strings; registering the same id again replaces the earlier
	 * listener.
	 */
	private Hashtable<String, NativeEventListener> nativeEventsListeners = new Hashtable<String, NativeEventListener>();

	/**
	 * Callers also lock on these synchronized maps so a read and the write that depends on it form
	 * one step; the map's own mutex is the map itself, so both kinds of locking agree.
	 */
	private Map<String, NotificationItem> gcmMessageMap = Collections
			.synchronizedMap(new HashMap<String, NotificationItem>());
	private Map<String, String> callStateMap = Collections.synchronizedMap(new HashMap<String, String>());


	public void registerNativeLayerEventListener(int requestId, NativeEventListener listener) {
		synchronized (nativeEventsListeners) {
			nativeEventsListeners.put(requestId + "", listener);
			android.util.Log.d(TAG, "APP :: J A V A :: nativeEventsListeners :: registerNativeLayerEventListener "+nativeEventsListeners);
		}
	}

	public void unregisterNativeLayerEventListener(int requestId) {
		
		synchronized (nativeEventsListeners) {
			nativeEventsListeners.remove(requestId + "");
			android.util.Log.d(TAG, "APP :: J A V A :: nativeEventsListeners :: unregisterNativeLayerEventListener "+nativeEventsListeners);
		}
	}

	/**
	 * A target and event id pair of -1 and -1 is treated as a no-op; otherwise the value is boxed
	 * into a NativeEvent and queued for the main thread.
	 */
	private void postEvent(int target, int eventId, long payload) {
		if(target == -1 && eventId == -1){
			return;
		}
        try {
            NativeEvent event = new NativeEvent(eventId, payload);
            UiUtils.logLn("PM : 3177 : postEvent (int, int, long)");

            postEvent(target, event);
        } catch (Exception e) {

            android.util.Log.d(TAG, "J A V A :: Failed to post event for " + target);
        }

	}

	private void postEvent(int target, int eventId, byte[] imageBuffer, int width, int height, float orientation) {
		if(target == -1 && eventId == -1){
			return;
		}
		try {
			NativeEvent event = new NativeEvent(eventId, imageBuffer, width, height, orientation);
			UiUtils.logLn("PM : 3177 : postEvent (int , int , byte[] , int , int , float )");
			postEvent(target, event);
		} catch (Exception e) {
			android.util.Log.d(TAG, "J A V A :: Failed to post event for " + target);
		}

	}

	/**
	 * This overload has no -1 check, so such an event is queued and is delivered only if a
	 * listener is registered under "-1".
	 */
	private void postEvent(int target, int eventId, boolean payload) {
		try {
			android.util.Log.d(TAG, "APP :: J A V A :: postEvent "+" [target = "+target + " id = "+ eventId + "]");
			NativeEvent event = new NativeEvent(eventId, payload);
			postEvent(target, event);
		} catch (Exception e) {
			android.util.Log.d(TAG, "J A V A :: Failed to post event for " + target);
		}

	}

	/**
	 * A -1/-1 pair here carries an error report from the library; a String value is logged and
	 * nothing is dispatched.
	 */
	private void postEvent(int target, int eventId, Object val) {
		try {
			if(target == -1 && eventId == -1){
				if(val!=null && val instanceof String){
					android.util.Log.d(TAG, "Uncought exception from oncam lib. "+val);
				}
				return;
			}
			NativeEvent event = new NativeEvent(eventId, val);
			postEvent(target, event);
		} catch (Exception e) {
			android.util.Log.d(TAG, "J A V A :: Failed to post event for "
					+ target);
		}
	}

	private void postEvent(int target, int eventId, int payload) {
		if(target == -1 && eventId == -1){
			return;
		}
		try {
			NativeEvent event = new NativeEvent(eventId, payload);
			UiUtils.logLn("PM : 3177 : postEvent (int, int, int)");
			postEvent(target, event);
		} catch (Exception e) {
			android.util.Log.d(TAG, "J A V A :: Failed to post event for " + target);
		}

	}

	/**
	 * The listener is looked up when the runnable runs on the main thread, not when it is posted,
	 * so events for an unregistered target are dropped. The call happens outside the lock, so a
	 * listener can register or unregister without waiting on it.
	 */
	private void postEvent(final int target, final NativeEvent event){
		main_thread_handler.post(new Runnable() {
			@Override
			public void run() {

				try {
					NativeEventListener listener = null;
					synchronized (nativeEventsListeners) {
						if (nativeEventsListeners.containsKey(target + "")) {
							listener = nativeEventsListeners.get(target + "");
						}
					}
					if (listener != null) {
						listener.onNativeEventReceived(event);
					}
				} catch (Exception e) {
					e.printStackTrace();
					android.util.Log.d(TAG,
							"APP :: J A V A :: Failed to post event for "
									+ target + ", error = " + e);
				}
			}
		});
	}

	/**
	 * True when any of the three drop-in flags is set.
	 */
	public boolean isInDropin(){
		return (isInDropinService() || isInDropinGuestActivity() || isInDropinHostActivity());
	}

	public boolean isInDropinService() {
		return isInDropinService;
	}

	public boolean isInDropinGuestActivity() {
		return isInDropinGuestActivity;
	}

	public boolean isInDropinHostActivity() {
		return isInDropinHostActivity;
	}

	/**
	 * Each drop-in setter passes only its own flag to setDropInRunning, so the download state
	 * follows the most recent setter call.
	 */
	public void setIsInDropinService(boolean inDropin) {
		this.isInDropinService = inDropin;
		setDropInRunning(inDropin);
	}

	public void setIsInDropinGuestActivity(boolean inDropin){
		this.isInDropinGuestActivity = inDropin;
		setDropInRunning(inDropin);
	}

	public void setIsInDropinHostActivity(boolean inDropin){
		this.isInDropinHostActivity = inDropin;
		setDropInRunning(inDropin);
	}

	public long getDropinServiceConnectionPointer() {
		return dropinServiceConnectionPointer;
	}

	public void setDropinServiceConnectionPointer(long dropinServiceConnectionPointer) {
		this.dropinServiceConnectionPointer = dropinServiceConnectionPointer;
	}

	private boolean appKilledDuringCall;

	private boolean passedLoginFlow = false;	
	/**
	 * These flags are volatile because they are read and written across threads without a lock.
	 */
	private volatile boolean gotTokenInMainProcess = false;
	private boolean inGoLiveCall;
	private String collageImageURL;
	
	private String peerUsername = "";
	private int peerCallState = NO_CALL;

	private boolean isInOncamLiveCall = false;
	private volatile boolean isInDropinService = false;
	private volatile boolean isInDropinGuestActivity = false;
	private volatile boolean isInDropinHostActivity = false;

	private long dropinServiceConnectionPointer = 0;

	private boolean dropInRunning;
	
	private long dropinTimerMillisUntilFinished = 0;

	private CountDownTimer muteDropinTimer;
	private CountDownTimer mutePublicCallTimer;
	private long publicCallTimerMillisUntilFinished = 0;

	private volatile SntpClient sntpClient = new SntpClient();
	private volatile boolean isSntpSync = false;

	private Handler main_thread_handler = null;

	private OncamSession _session = null;
	/**
	 * Field initialisers run before the constructor body, so the detector and callback receive
	 * this before onCreate has set up the rest of the application.
	 */
	private AppStateMachine _fsm = new AppStateMachine();
	private ConnectionDetector connectionDetector = new ConnectionDetector(this);
	private OncamServiceCallback _callback = new OncamServiceCallback(this);
	private ServiceConnection _serviceConnection = newServiceConnection();

	private int noOfActivityInStack = 0;

    private static Context context;
    private static OncamApplication _instance = null;
    private static Logger _logger = null;

    private MobileClientAPI sdkMobileClientAPI;

	public Intent inviteIntent;

	/**
	 * Atomic so the proxy written by the ServiceConnection callbacks is seen at once by callers on
	 * any thread.
	 */
	public AtomicReference<IOncamService> serviceRPC = new AtomicReference<IOncamService>(null);
	
	private String oncamLiveCallId = "-1";
	private int liveCallType = -1;
	private int peerUserId=0;

	private Map<String, List<Bitmap>> animatedGiftCache = Collections.synchronizedMap(new HashMap<String, List<Bitmap>>());

	private void prepareAndSetYuv(){
		YuvFrame frame = CommonUtils.getUserDefaultYUV(this);
		if(frame != null) setYuv(frame);
	}

	/**
	 * Keeps the previous rgb when CommonUtils returns no default frame.
	 */
	private void prepareAndSetRGB(){
		RgbFrame frame = CommonUtils.getUserDefaultRGB(this);
		if(frame != null) setRGB(frame);
	}

	private void setYuv(YuvFrame v) {
		yuv = v;
	}
	
	private void setRGB(RgbFrame v) {
		rgb = v;
	}

	public YuvFrame getYuv() {
		return yuv;
	}
	
	public RgbFrame getRGB() {
		return rgb;
	}

	private YuvFrame yuv;
	private RgbFrame rgb;
	
    private AssetManager assetManager = null;
}
