/*
 * Runs the screen of a live call, hooking Android lifecycle callbacks, broadcast receivers and key
 * events into call setup and teardown. Every lifecycle override does its call handling only while
 * uiDisabled is false. Closing goes through closeCallUI or prepareToClose into
 * releaseCallResources and then finish. releaseCallResources sends end-of-call requests and frees
 * media, and its main body runs once because of isCallDestroyed. onDestroy runs the release path
 * again and then starts at most one queued follow-up call intent. A background task builds a
 * collage of participant pictures, shows it on the UI thread and uploads it.
 */
package com.ixlavio.global.ui;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeSession;
import com.ixlavio.global.Youtube.ui.YoutubeManager;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.ui.controls.AudioOnlyUi;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.controls.ControlsManager;
import com.ixlavio.global.ui.controls.ControlsView;
import com.ixlavio.global.ui.controls.IncomingCallScreen;
import com.ixlavio.global.ui.controls.IncomingPrivateCallScreenLogic;
import com.ixlavio.global.ui.v4.IncomingCallView;
import com.ixlavio.global.ui.v4.components.ComponentConstants;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.ui.v4.components.ShareLayout;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.ui.v4.fragments.OncamGiftFragment;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CollageUtils;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.DbExecutor;
import com.ixlavio.global.util.ImageUploadTask;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.UploadManager;
import com.ixlavio.global.video.BaseCameraPlayback;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * Listens to clicks, touches, bitmap and result callbacks, landscape changes and GL errors. Much
 * of the state below is read by several lifecycle methods, so a flag changed in one place changes
 * how later teardown behaves.
 */
public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener,
        View.OnTouchListener, BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {
    static final String TAG = OncamLiveChat.class.getSimpleName();
    private static final int RETRY_DELAY_MS = 200, DELAY_SECONDS = 5;
	/**
	 * Static, so it is shared by every instance. finish and onPause reset it to "-1" when the UI
	 * is enabled, the same value used elsewhere here for no call.
	 */
	public static String currentCallId = "-1";

    /**
     * Cancelled in releaseCallResources when it is non-null.
     */
    private CountDownTimer countDownTimer = null;

    private boolean ospSync = false;
    private ComponentConstants chatComponents = new ComponentConstants();
    private boolean firstAudioFrameArrived = false;
    private boolean videoRendererMirrorX = false;
    private boolean callFlag = false;
    private int retryCount = 0, lastFrameId = 0;
    private ChatController chatController = null;
    public boolean isPpvCall = false;
    public int callMode = 1;
    public ShareLayout shareLayout = null;
    /**
     * Set by the first closeCallUI call, so any later call to that method does nothing.
     */
    private boolean isCloseRequested = false;
    private DisplayImageOptions avatarDisplayOptions;
    /**
     * When set, it is counted down once in releaseCallResources, after isCallDestroyed becomes
     * true. Anything waiting on it therefore resumes only after the call is marked destroyed.
     */
    private CountDownLatch endLatch;
    private BaseCameraPlayback cameraPlayback;
    public BaseVideoCapture videoCapture = null;
    private CustomTextDrawView textDrawView;
    public RelativeLayout forwardCallLayout = null, bottomLayout = null, bottomLayout2 = null;
    public Button forwardButton = null;
    private IncomingCallView callInfoView;
    private boolean chatVisible = true, callAccepted = false;
    /**
     * Sticky: closeCallUI and prepareToClose only ever set it to true. releaseCallResources reads
     * it to choose which end-of-call requests and messages to send.
     */
    private boolean isSelfEnded = false;
    public boolean isConnected = false;
    private boolean autoJoined = false;
    /**
     * Set when onResume finds that both users called each other at once. It stops the 1:1
     * end-of-call messages and keeps resetPeerCallState from running during release.
     */
    private boolean isAutoEndedByConflict = false;
    private OrientationManager orientationManager;

    public boolean isGuest = false, isPublicCall = false;
    private boolean liveCallEnded = false;
    private boolean audioOnlyForced = false;
    /**
     * onPause sets isActivityPaused to true and resets cameraSurfaceCreated. onResume clears
     * isActivityPaused again.
     */
    private boolean cameraSurfaceCreated = false, isActivityPaused = false, autoJoinPending = false;

    private ChatBarFragment chatFragment;
    public ClientConnection clientConnection = null;
    public ControlsView controlsView = null;
    public AudioOnlyUi chatOverlay = null;
    /**
     * Incoming-call screen that is accepted, declined and released from onResume, onPause,
     * onBackPressed and releaseCallResources. The null checks before each use show it may be
     * absent.
     */
    private IncomingCallScreen activityResultHandler = null;
    private IncomingPrivateCallScreenLogic callEndedDialog = null;
    public CallControls callControls = null;

    /**
     * These flag and intent pairs are launched from onDestroy in a fixed priority: auto-move
     * first, then conflict, then the pending call intent.
     */
    private boolean hasConflictIntent = false, callAutoMoved = false;
    private Intent conflictIntent = null, autoMoveIntent = null;
    private boolean hasPendingCallIntent;
    private Intent pendingCallIntent = null;
    private Thread workerThread;
    public boolean isDisconnection = false;
    /**
     * Guards the main body of releaseCallResources so it runs only once. onDestroy also reads it
     * to tell the application whether the activity died before the call was released.
     */
    private boolean isCallDestroyed = false;
    public boolean followOverlayVisible = false;
    public String callId = "-1";
    /**
     * Passed as the call id when onDestroy re-offers a private call. callId itself is only used in
     * log lines here.
     */
    private String privateCallId = "-1";
    private  int lastOrientation = -1;
	    
    private OncamGiftFragment giftFragment;

    private LiveCallChatBroadCastReciever liveCallChatReceiver = new LiveCallChatBroadCastReciever();
    private LiveVideoIncomingBroadCastReciever liveVideoIncomingReceiver = new LiveVideoIncomingBroadCastReciever();
    private ConversationBroadCastReciever conversationReceiver = new ConversationBroadCastReciever();
    private AutoJoinBroadCastReceiver autoJoinReceiver = new AutoJoinBroadCastReceiver();

    private CallResponseBroadcastReceiver callResponseReceiver = new CallResponseBroadcastReceiver();
    private StartCallResponseReceiver chatReceiver = new StartCallResponseReceiver();

    private PubSubHelper chatterRenderer = new PubSubHelper();

    /**
     * Set at the start of onDestroy, before its own releaseCallResources call. That makes the
     * release skip clientConnection.destroy for a non-direct host call and send end messages for a
     * direct guest call.
     */
    private boolean appDestroy;

    // While set, the lifecycle callbacks below skip all call handling.
    private boolean uiDisabled = true;

    /**
     * Registered in onResume and unregistered in onPause. Errors from unregistering are swallowed.
     */
    LikeHeartHandler heartLikeReceiver = new LikeHeartHandler();

    /**
     * Registered elsewhere through LocalBroadcastManager and unregistered the same way in
     * releaseCallResources.
     */
    private class FirstAudioFrameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "onReceive action: " + intent.getAction());

            // Only this action sets firstAudioFrameArrived. Any other action is just logged.
            if (intent.getAction().equals("first_audio_playback_frame_arrived")) {
                Log.DEBUG(TAG, "First audio playback frame arrived");

                firstAudioFrameArrived = true;
            }
        }
    }

    private FirstAudioFrameReceiver firstAudioFrameReceiver = new FirstAudioFrameReceiver();

    /**
     * Hands every pub-sub payload to processYoutubePayload unchanged.
     */
    class ChatMessageListener implements PubSubHelper.PayloadCallback {

        @Override
        public void onPayload(String payload) {
            processYoutubePayload(payload);
        }

    }

    /**
     * Reacts only when a switch is turned on. Turning it off does nothing here.
     */
    class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton forwardCallView, boolean isChecked) {
            if (isChecked) {
                // The switch is disabled as soon as it is checked, and this listener never
                // re-enables it, so a second toggle cannot start the flow twice.
                forwardCallView.setEnabled(false);
                // Acts only for the forward-call control, and only while the forward layout is not
                // yet visible.
                if (R.id.forwardcall == forwardCallView.getId() && forwardCallLayout.getVisibility() != View.VISIBLE) {
                    Log.INFO(TAG, "Forward call button clicked");
                    showChatControls();
                    
                    // The preference defaults to true, so on the first forward the dialog is shown
                    // instead of enabling forwarding directly.
                    if (preferences.getBoolean("firstForwardCall", true)) {
                        showFirstForwardCallDialog();
                    } else {
                        enableForwardCall();
                    }
                }
            }
        }
    }

    /**
     * Needs the int array extra "userids". If the array is missing or empty the method returns at
     * once and builds no collage.
     */
    private void buildCollageImage() {
        final int userIds[] = getIntent().getExtras().getIntArray("userids");
        if (userIds == null || userIds.length == 0) {
            return;
        }

        // The query, image loads and file work run as a DbExecutor task, not on the calling
        // thread.
        DbExecutor.getInstance().execute(new DbExecutor.DbTask() {
            @Override
            public void run() {
                String[] userIdArray;
                // At most five ids are queried. For example, eight ids give capacity 5, so only
                // userIds[0] to userIds[4] are used.
                int capacity = (userIds.length > 5) ? 5 : userIds.length;
                userIdArray = new String[capacity];
                for (int i = 0; i < userIdArray.length; i++) {
                    userIdArray[i] = "" + userIds[i];
                }

                // Matches contacts in section "1" that belong to the current user and whose ids
                // are in the capped list. The order of results comes from the query, not from the
                // intent.
                List<UserContact> userContactList = CacheHelper.getInstance(OncamLiveChat.this)
                        .getUserContactDao().queryBuilder()
                        .where(UserContactDao.Properties.Section.eq("1"),
                                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance()
                                        .getSession().getUser().getUserId())),
                                UserContactDao.Properties.UserId.in(Arrays.asList(userIdArray))).list();

                List<String> urlList = new ArrayList<String>();
                String collageTitle = "";
                if(userContactList != null && ! userContactList.isEmpty()) {
                    for(UserContact u : userContactList) {
                        String firstName = u.getFirstName();

                        // Each name is added as "name, " only while the title stays at 50
                        // characters or fewer. For example, a 46-character title plus "Ann, "
                        // would be 51, so the trailing ", " is cut and "..." is added instead.
                        if(((collageTitle + firstName + ", ").length() > 50)) {
                            collageTitle = collageTitle.substring(0, (collageTitle.length() - 2));
                            collageTitle = collageTitle + "...";
                        }
                        else {
                            collageTitle = collageTitle + firstName + ", ";
                        }
                        // A contact with no picture URL still counts toward the title but adds no
                        // image.
                        String userPicUrl = u.getUrl1();
                        if(userPicUrl != null) {
                            urlList.add(userPicUrl);
                        }
                    }

                    // When no truncation happened, this removes the separator left after the last
                    // name.
                    if(collageTitle.endsWith(", ")) {
                        collageTitle = collageTitle.substring(0, (collageTitle.length() - 2));
                    }
                }
                textDrawView.setTitle(collageTitle);
                

                // The local user's own picture is always appended, so the list holds at least one
                // URL before loading starts.
                urlList.add(OncamApplication.getInstance().getSession()
                        .getUser().getProfilePictureUrl());

                if(! urlList.isEmpty()) {
                    UiUtils.logLn("PG: NO_OSP_LM: urlList: " + urlList );

                    int count = urlList.size();
                    // There is one latch count per URL. Each loader counts down whether or not its
                    // bitmap loaded, so await returns once every load has been attempted.
                    final CountDownLatch latch = new CountDownLatch(count);

                    // The map is keyed by the resized URL, so two identical URLs add only one
                    // bitmap to the collage.
                    final Map<String, Bitmap> bitmapHashMap = new HashMap<String, Bitmap>();
                    for(int i = 0; i < urlList.size(); i++) {
                        final String userPicUrl_128 = CommonUtils.get128URL(urlList.get(i));
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // loadImageSync blocks its worker thread. Loading in parallel
                                // threads lets the slowest image, not the sum of all of them,
                                // decide the wait.
                                Bitmap b = ImageLoader.getInstance().loadImageSync(userPicUrl_128, avatarDisplayOptions);
                                if (b != null) {
                                    UiUtils.logLn("PG: NO_OSP_LM: bitmap received for: " + userPicUrl_128);
                                    bitmapHashMap.put(userPicUrl_128, b);
                                }
                                latch.countDown();
                            }
                        });
                        t.start();
                    }
                    try {
                        // Blocks the DbExecutor thread until all loads finish. If interrupted, it
                        // goes on with whatever bitmaps are already in the map.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A collage is built only if at least one picture loaded.
                    if(! bitmapHashMap.isEmpty()) {

                        try {
                            final Bitmap collageBitmap = CollageUtils.createCollage(new ArrayList<Bitmap>(bitmapHashMap.values()));
                            // Drawing is posted to the UI thread and skipped if the activity is
                            // already finishing by then.
                            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(! OncamLiveChat.this.isFinishing()) {
                                        textDrawView.setCollage(getHostUserId(), collageBitmap);
                                    }
                                }
                            });

                            File photoDir = new File(CommonUtils.getImageFileDirPath());
                            if (!photoDir.exists()) {
                                photoDir.mkdirs();
                            }

                            // The file name combines the user id, a random UUID and the current
                            // time in milliseconds, so repeated builds do not overwrite each
                            // other.
                            final File file = new File(photoDir, CommonUtils.getCurrentUserId() + "_" + UUID.randomUUID().toString()
                                    + "_" + System.currentTimeMillis() + ".jpg");
                            FileOutputStream fOutputStream = new FileOutputStream(file);
                            collageBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOutputStream);
                            fOutputStream.close();

                            ImageUploadTask task = null;
                            task = ImageUploadTask.create(CommonUtils.getCurrentUserId(), file, new ImageUploadTask.Callback() {

                                @Override
                                public void onResult(String key, int event, Object result) {
                                    file.delete();
                                    if (event == ImageUploadTask.STATUS_FAILED) {

                                    } else if (event == ImageUploadTask.STATUS_COMPLETED) {
                                        if (result != null) {
                                            String fileUrl = "http://" + result.toString();
                                            UiUtils.logLn("PG: NO_OSP_LM: fileUrl: " + fileUrl);
                                            OncamApplication.getInstance().setCollageImageURL(fileUrl);
                                        }
                                    }
                                }
                            });

                            UploadManager.getInstance().enqueue(task);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void finish() {
        // super.finish runs first, and the resets below happen only when the UI is enabled. The
        // resets clear the static call id, stop the YouTube session and set camera facing back to
        // true.
        super.finish();
	if (!uiDisabled) { 
    	   currentCallId = "-1";
    	   YoutubeSession.getInstance().stop();
    	   UiUtils.setCameraFacing(true);
    	}
    }

    @Override
    protected void onResume()
    {
        super.onResume();
	if (!uiDisabled) { 
    	   // init runs before resume on every resume, so the manager is set up before it is
    	   // resumed.
    	   YoutubeManager.init(this);
    	   YoutubeManager.getInstance().resume();
    	   registerReceiver(heartLikeReceiver, new IntentFilter("live_chatroom_heart_like"));
    	   Log.INFO(TAG, "");

    	   if (((OncamApplication) getApplication()).isAppNullState()) {
    	        Log.ERROR(TAG, "app in null state");
    
    	       // Closes without marking the call self-ended. releaseCallResources then sends end
    	       // messages only in the app-destroy direct-guest case.
    	       closeCallUI(false);
    	    }
       	    else
               {
                isActivityPaused = false;
                if(videoCapture != null)
                {
                    videoCapture.resumeCameraPlaybackView();
                    Log.DEBUG(TAG, "resumed videoCaptureView");
                }
                // With the "auto_accept" intent extra set, a pending incoming screen or dialog is
                // accepted without user input.
                if (activityResultHandler != null && isAutoAccept()) {
                    activityResultHandler.acceptCall();
                }
                if (callEndedDialog != null && isAutoAccept()) {
                    callEndedDialog.accept();
                }
                if(controlsView != null)
                {
                    controlsView.resume();
                }
                if(callControls !=null)
                {
                    callControls.resume();
                }
                                
                // Both users are trying to initiate a call to each other and there is a preference for the other user.
                if(OncamApplication.getInstance().shouldTerminateThisCall(isHostCall() && isDirectCall()))
	        {
        	    // The conflict check receives true only for a direct call hosted by this user.
        	    // Setting the flag before closeCallUI makes the release skip the 1:1 end messages
        	    // and the peer-state reset.
        	    Log.WARNING(TAG, "Both users initiated outgoing call to each other at the same time, and the other user has the preference." );
                    isAutoEndedByConflict = true;
                    closeCallUI(false);
	        }
                
                // Registered on every resume and unregistered in onPause, so the tracker holds
                // this activity only while it is in the foreground.
                CallActivityTracker.getInstance().register(this);
                refreshVideoLayout();
                // The layout is refreshed now and again after 500 ms, so it is recomputed once
                // views have settled.
                scheduleVideoLayout(500L);
                // If the activity is already finishing, for example after closeCallUI above, the
                // heart receiver is dropped at once. Errors from a later second unregister are
                // swallowed.
                if(isFinishing()){
                try{
                unregisterReceiver(heartLikeReceiver);}catch (Exception e) {}
                }
           }
	}
    }
    
    @Override
    public void onBackPressed() {
	Log.INFO(TAG, "");
        if (!uiDisabled) { 
    	   // While an incoming-call overlay is shown, back declines the call and hides the
    	   // overlays instead of leaving the screen.
    	   if(followOverlayVisible) {  // call incoming
    	      if (activityResultHandler != null) {
    	         activityResultHandler.declineCall(false, true);
    	   	}
    	      if (callEndedDialog != null) {
                  callEndedDialog.rejectCall(false, true);
                }
                if (controlsView != null) {
                    controlsView.dismiss(true);
    	   	}
                if (chatOverlay != null) {
                    chatOverlay.setVisible(false);
                }
            }
            else if(forwardCallLayout.getVisibility() != View.VISIBLE) {
    	         // With the forward layout hidden, back goes to the call controls. The default
    	         // back action, finishing the activity, runs only while the forward layout is
    	         // visible.
    	         callControls.handleBackPressed();
    	    }
            else {
                super.onBackPressed();
            }
    	}
    }

    private void closeChatOverlay() {
        // Assumes activityResultHandler is non-null, and its caller checks this first. Clearing
        // the field and the overlay flag afterwards stops later lifecycle steps from touching the
        // released screen.
        activityResultHandler.declineCall(false, true);
        activityResultHandler.releaseResources();
        activityResultHandler = null;
        followOverlayVisible = false;
    }

    @Override
    protected void onStop()
    {
          super.onStop();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (!uiDisabled) { 
    	   currentCallId = "-1";
    	   
     	   if (shareLayout != null) {      	      	
    	      EditText edtLiveStatusMsg = (EditText) shareLayout.findViewById(R.id.call_description);
    	      if (edtLiveStatusMsg != null) {
        	 UiUtils.hideSoftKeyboard(this, edtLiveStatusMsg);
    	      }
    	   }
    	   
    	   YoutubeManager.pause();
    	   
           Log.INFO(TAG, "");
           isActivityPaused = true;
           disableOrientationManager();
           if(videoCapture != null)
           {
               videoCapture.pauseCameraPlaybackView();
           }
           cameraSurfaceCreated = false;
           // callMode goes back to 1 on every pause.
           callMode = 1;
           // Pay-per-view incoming screens are kept open here and are closed later in
           // releaseCallResources.
           if ( activityResultHandler != null && ! isPpvCall ) {
               closeChatOverlay();
           }
           if ( callEndedDialog != null ) {
               // The second argument parses as !isFinishing() || (isSelfEnded && !isDisconnection
               // && !isAutoEndedByConflict && !autoJoined). A pause that is not finishing passes
               // true. A finishing self-ended call also passes true, unless it was a
               // disconnection, a conflict or an auto-join, which pass false.
               callEndedDialog.rejectCall(false, ! isFinishing() || isSelfEnded && ! isDisconnection && ! isAutoEndedByConflict && ! autoJoined );
               callEndedDialog.release();
               callEndedDialog = null;
               followOverlayVisible = false;
           }

           // If the activity is finishing (closed)
           if(isFinishing())
           {
               // When finishing, call resources are released here instead of waiting for
               // onDestroy. isCallDestroyed then limits the later release in onDestroy to its
               // unguarded first steps.
               Log.DEBUG(TAG, "Activity being destroyed, so closing client connection before OpenGL's onPause.");
               releaseCallResources();
           }

           if(videoCapture != null && (activityResultHandler == null || ! activityResultHandler.purchaseInProgress ))
           {
               Log.DEBUG(TAG, "paused videoCaptureView");
           }
           
    	   if (callControls != null) {
    	       callControls.pause();
    	   }
    	   if (heartLikeReceiver != null) { 
                // Matches the registration in onResume. An exception, for example from a receiver
                // that is already unregistered, is ignored.
                try{unregisterReceiver(heartLikeReceiver);}catch(Exception e){}
            }             
    	   CallActivityTracker.getInstance().unregister();
    	}    	
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!uiDisabled) {
            // Set before releaseCallResources below, which reads it to decide on connection
            // teardown and end messages.
            appDestroy = true;
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: onDestroy: isDestroyed: " + isCallDestroyed);
            // If no close path has released the call yet, the application records that the app was
            // killed during a call. Otherwise it clears that record.
            if (!isCallDestroyed) {
                OncamApplication.getInstance().setAppKilledDuringCall(true);
            } else {
                OncamApplication.getInstance().setAppKilledDuringCall(false);
            }
            if (controlsView != null) {
                controlsView.release();
                controlsView = null;
                followOverlayVisible = false;
            }
            ControlsManager.getInstance().clear();
            Log.INFO(TAG, "");
            try {
                unregisterReceiver(autoJoinReceiver);
            } catch (Exception e) {}
            try {
                unregisterReceiver(chatReceiver);
            } catch (Exception e) {}
            if (handler != null) {
                // Removes any queued messages with what 33 so they are not delivered to the
                // destroyed activity.
                handler.removeMessages(33);
            }
            try {
                unregisterReceiver(liveCallChatReceiver);
            } catch (Exception e) {
                Log.ERROR(TAG, "unregisterReceiver : mLiveCallChatBroadCastReciever : " + e.getMessage());
            }
            try {
                unregisterReceiver(liveVideoIncomingReceiver);
            } catch (Exception e) {
                Log.ERROR(TAG, "unregisterReceiver : liveVideoIncomingBroadCastReciever : " + e.getMessage());
            }
            try {
                unregisterReceiver(callResponseReceiver);
            } catch (Exception e) {}
            // Always safe to repeat. After a first run only the unguarded first steps run again.
            releaseCallResources();
            if (videoCapture != null) {
                videoCapture.destroy();
                Log.DEBUG(TAG, "destroyed videoCaptureView");
            }
            sendBroadcast(new Intent("ONE_TO_ONE_RECORING_HANDLER_UPLOAD"));
            // Re-offer the call that was still shown as incoming when the activity went away.
            if (callInfoView != null && callInfoView.getVisibility() == View.VISIBLE) {
                IncomingCallView.CallInfo callInfo = callInfoView.getCallInfo();
                if (callInfo != null) {
                    String liveCallId = callInfo.liveCallId;
                    String peerId = callInfo.peerId;
                    String userName = callInfo.userName;
                    String description = callInfo.description;
                    String pictureUrl = callInfo.pictureUrl;
                    boolean guestListFlag = callInfo.guestList;
                    boolean guestList = callInfo.guestList;
                    int phoneType = callInfo.phoneType;
                    String liveCallType = callInfo.liveCallType;
                    boolean accepted = callInfo.accepted;
                    boolean rejected = callInfo.rejected;
                    boolean expired = callInfo.expired;
                    boolean groupCall = callInfo.groupCall;
                    Context applicationContext = getApplicationContext();
                    // A call offer is re-opened only if it was never accepted, rejected or
                    // expired. The application context is used because this activity is going
                    // away.
                    if (!accepted && !rejected && !expired) {
                        if (groupCall) {
                            // A null live call id becomes "-1" for group calls. Private calls
                            // instead use this activity's privateCallId, not an id from the call
                            // info.
                            startGroupCall(applicationContext, liveCallId == null ? "-1" : liveCallId, peerId, userName,
                                    description, pictureUrl, false, guestList, phoneType, liveCallType);
                        } else {
                            startPrivateCall(applicationContext, privateCallId, peerId, userName, description, false,
                                    guestList, false, liveCallType);
                        }
                    }
                }
            }
            ((OncamApplication) getApplication()).unregisterNativeLayerEventListener(0);
            // Called without a null check, so callControls must be set by the time the UI is
            // enabled.
            callControls.release();
            cleanUpCall();
            // Only one follow-up intent is started, in the order auto-move, then conflict, then
            // pending. Each flag is cleared before starting so it is not reused.
            if (callAutoMoved) {
                callAutoMoved = false;
                if (autoMoveIntent != null) {
                    UiUtils.logLn("PG: 3278: Call auto move detected so dropped previous call (" + callId
                            + ") and started new call (" + autoMoveIntent.getStringExtra("private_call_id") + ")");
                    startActivity(autoMoveIntent);
                }
            } else if (hasConflictIntent) {
                hasConflictIntent = false;
                if (conflictIntent != null) {
                    UiUtils.logLn("PG: 3278: Call conflict detected so dropped previous call (" + callId
                            + ") and started new call (" + conflictIntent.getStringExtra("private_call_id") + ")");
                    startActivity(conflictIntent);
                }
            } else if (hasPendingCallIntent) {
                hasPendingCallIntent = false;
                if (pendingCallIntent != null) {
                    startActivity(pendingCallIntent);
                }
            }
        }
    }

    private void releaseCallResources() {
        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: destroy: isDestroyed: " + isCallDestroyed);
        // Everything before the isCallDestroyed check runs on every call. It stops the timer,
        // unregisters the mute receiver and resets the global live call id, call type, peer id and
        // publisher id.
        stopCallTimer();
        WebRtcAudioRecord.unregisterMuteBroadcastReceiver();
        OncamApplication.getInstance().setOncamLiveCallId("-1");
        OncamApplication.getInstance().setLiveCallType(-1);
        OncamApplication.getInstance().setPeerId(-1);
        OncamXmppConnection.getInstance().setYtPublisherId(null);
        if (!isCallDestroyed) {
            if (giftFragment != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(giftFragment);
                transaction.commit();
            }
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            // The guarded block below runs only once per activity.
            Log.DEBUG(TAG, "destroy(); Disconnection? " + isDisconnection);
            if (activityResultHandler != null && isPpvCall) {
                if (!activityResultHandler.declined) {
                    activityResultHandler.declineCall(false, true);
                }
                activityResultHandler.releaseResources();
                activityResultHandler = null;
                followOverlayVisible = false;
            }
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: destroy: isSelfEnded: " + isSelfEnded);
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: destroy: isDisconnection: " + isDisconnection);
            updateCallState(true, false);
            // destroyReason is false only for a disconnection in a direct call or in a host call,
            // and true otherwise. For example, a direct call that dropped gives false, while a
            // host group call ended by the host gives true.
            boolean destroyReason;
            if (isDirectCall()) {
                if (isDisconnection) {
                    destroyReason = false;
                } else {
                    destroyReason = true;
                }
            } else if (isHostCall() && isDisconnection) {
                destroyReason = false;
            } else {
                destroyReason = true;
            }
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: destroy: OSP destroy reason: " + destroyReason);
            // For a non-direct host call the connection is kept when the activity itself is being
            // destroyed. Every other call type always destroys it.
            if (isHostCall() && !isDirectCall()) {
                if (!appDestroy) {
                    clientConnection.destroy(destroyReason);
                }
            } else {
                clientConnection.destroy(destroyReason);
            }
            if (chatController != null) {
                chatController.setActive(false);
                chatController.release();
            }
            // Decides who reports the end of the call. A public host that was not disconnected
            // sends both the request and the message, while a public guest sends only the request.
            // A group host that was not disconnected, or a guest who had accepted, sends both. A
            // 1:1 call sends both unless it was a disconnection, a conflict or an auto-join.
            if (isSelfEnded) {
                Log.DEBUG(TAG, "calling webservices/xmpps for end of call if not ending from disconnection");
                UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: destroy: isPublicCall: " + isPublicCall);
                if (isPublicCall) {
                    if (isHostCall()) {
                        if (!isDisconnection) {
                            Log.DEBUG(TAG, "host mode, end of public call");
                            sendEndCallRequest();
                            sendEndCallMessage();
                        }
                    } else {
                        sendEndCallRequest();
                    }
                } else if (!isDirectCall()) {
                    if (isHostCall()) {
                        if (!isDisconnection) {
                            Log.DEBUG(TAG, "host mode, end of private group call");
                            sendEndCallRequest();
                            sendEndCallMessage();
                        }
                    } else if (isGuest && callAccepted) {
                        Log.DEBUG(TAG,
                                "guest local user is leaving the private group call after he had already accepted it");
                        sendEndCallRequest();
                        sendEndCallMessage();
                    }
                } else if (!isDisconnection && !isAutoEndedByConflict && !autoJoined) {
                    Log.DEBUG(TAG, "end of 1:1 call");
                    sendEndCallRequest();
                    sendEndCallMessage();
                }
            } else {
                // When the call was not self-ended, end messages go out only if the activity is
                // being destroyed during a direct call in which the local user is not the host.
                if (appDestroy && isDirectCall() && !isHostCall()) {
                    sendEndCallRequest();
                    sendEndCallMessage();
                }
                Log.WARNING(TAG, "isSelfEnded boolean is false");
            }
            if (chatFragment != null) {
                chatFragment.release();
            }
            // Marked destroyed before the latch is counted down, so a waiting thread already sees
            // the flag set.
            isCallDestroyed = true;
            if (endLatch != null) {
                UiUtils.logLn("[SP][ANDROIDIV-3601] reset countdown");
                endLatch.countDown();
            }
            stopStatsTimer();
            stopReconnectTimer();
            stopHeartbeat();
            cancelAutoHideTimer();
            cancelInviteTimer();
            releaseAudio();
            dismissDialogs();
            releaseRenderers();
            releaseImageLoader();
            clearViews();
            disableOrientationManager();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            chatterRenderer.stop();
            try {
                // In a conflict the peer call state is kept for the call that wins. Failures in
                // these application updates are ignored.
                if (isAutoEndedByConflict) {
                    Log.DEBUG(TAG, "auto-ended this call due to call conflict");
                } else {
                    OncamApplication.getInstance().resetPeerCallState();
                }
                OncamApplication.getInstance().setIsInOncamLiveCall(false);
                OncamApplication.getInstance().getSession().getUser().setIsHost(false);
            } catch (Exception e) {}
            try {
                unregisterReceiver(conversationReceiver);
            } catch (Exception e) {}
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(firstAudioFrameReceiver);
            } catch (Exception e) {}
            chatComponents.detach(this);
            if (chatOverlay != null) {
                chatOverlay.setVisible(false);
                chatOverlay.release();
                chatOverlay = null;
                followOverlayVisible = false;
            }
            // Call data is cleared only after every listener and overlay above has been detached.
            clearCallData();
            OncamXmppConnection.getInstance().callEndCallHistory();
        }
    }

    public void prepareToClose( boolean selfEnded )
    {
	   // Unlike closeCallUI, this method has no isCloseRequested guard and is not synchronized. A
	   // repeated call depends on isCallDestroyed to skip the second teardown.
	   if ( ! isCallDestroyed )
	   {
	      UiUtils.logLn("PG: NO_INCOMING: prepareToCloseCallUI: selfEnded: " + selfEnded);
	   }
	   if ( selfEnded )
	      isSelfEnded = true;
	   if ( videoCapture != null )
	   {
	      // The camera is released synchronously only when the capture is in chatter mode.
	      if ( videoCapture.isChatter() )
	      {
	         videoCapture.testSyncrounousReleaseCam();
	      }
	   }
	
	   try {
	      releaseCallResources(); 
	      finish();
	   }
	   catch(Exception e) {
	      
	      e.printStackTrace();
	    }
    }
    
    /**
     * this method will unregister receiver and will close the UI
     */
    public synchronized void closeCallUI( boolean selfEnded )
    {
        // The flag together with synchronized means only the first call, from any thread, releases
        // and finishes. A later call with selfEnded true is ignored.
        if ( !isCloseRequested )
        {
            isCloseRequested = true;
            Log.DEBUG( TAG, "closeCallUI(" + selfEnded + ")" );

            if ( selfEnded )
                isSelfEnded = true;
            if ( videoCapture != null )
            {
               // The camera is always released synchronously here, before the call resources are
               // freed.
               videoCapture.testSyncrounousReleaseCam();
            }

            releaseCallResources();
            finish();
        }
    }

    private boolean isAutoAccept(){
        // Defaults to false when the intent lacks the "auto_accept" extra.
        return getIntent().getBooleanExtra("auto_accept", false);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The volume keys change the voice-call stream and show the system volume UI, and
        // returning true consumes them. Every other key returns false without calling
        // super.onKeyDown.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume
                        (
                                AudioManager.STREAM_VOICE_CALL,
                                AudioManager.ADJUST_RAISE,
                                AudioManager.FLAG_SHOW_UI
                        );
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume
                        (
                                AudioManager.STREAM_VOICE_CALL,
                                AudioManager.ADJUST_LOWER,
                                AudioManager.FLAG_SHOW_UI
                        );
                break;
            default:
                result = false;
        }
        return result;
    }
}
