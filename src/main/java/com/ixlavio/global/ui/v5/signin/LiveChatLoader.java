/*
 * Drives the start of a live call screen. startLoading hands connection setup to LiveChatConnector
 * and arms a 25-second timer on a Handler of the calling thread. Whichever of onLoadingFinished
 * (or dismiss) and onTimeout runs first sets finished and cancels the timer, so the end is handled
 * once. When the timer fires, a host is told the layout is ready, while a chatter goes through
 * onTimeout, which may start a new call.
 */
package com.ixlavio.global.ui.v5.signin;

import android.content.Context;
import android.os.Handler;
import android.widget.VideoView;

import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive2;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

public class LiveChatLoader {
	
	/**
	 * Delay in milliseconds before the timer runnable posted in startLoading fires.
	 */
	public static final int TIMEOUT_MS = 25000;
	
	private static final boolean DEBUG = false;
	private static final String TAG = LiveChatLoader.class.getSimpleName();
	
	private VideoView videoView = null;
	private Handler handler = null;
	/**
	 * Guards onTimeout and onLoadingFinished so only the first of them acts. cancel leaves this
	 * flag untouched.
	 */
	private boolean finished = false;
	
	private boolean timedOut = false;
	private String productName;
	private String broadcastUrl;
	
	private OncamGoLive2 liveCallActivity;
	
	public LiveChatLoader(OncamGoLive2 liveCallActivity){
		
		Log.DEBUG(TAG, "live call mode");

		this.liveCallActivity = liveCallActivity;
		
		init(this.liveCallActivity);
		prepare(liveCallActivity);
	}
	
	private void init(Context context) {
	}

	private void prepare(Context context) {
	}

	public void startLoading(String lcdsid, int hostUserId, String hostUserName, boolean localHost, boolean global, int profileImageThumbId, int[] hiddenInviteeList, boolean showInternetPrompt) {
		
		UiUtils.logLn("PG: NO_INCOMING: LiveChatLoader: startLoading");
		Log.TRACE(TAG, "startLoading");
		
		if(liveCallActivity != null) {
			LiveChatConnector.establishConnection(CallManager.getInstance(), lcdsid, hostUserId, hostUserName, localHost, global, profileImageThumbId, hiddenInviteeList, showInternetPrompt);
		}
		
		// new Handler() binds to the calling thread's Looper, so startLoading must run on a thread
		// that has one, such as the UI thread.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				UiUtils.logLn("PG: NO_INCOMING: LiveChatLoader: startLoading: timeout");
				Log.ERROR(TAG, "Timeout reached before connection is established");
				
				if(timedOut) {
					onTimeout();
				} else {
					if(liveCallActivity != null) {
						// The activity counts as host unless its controller exists and reports
						// chatter, so with no controller it is treated as host.
						boolean isHost = true;
						if((liveCallActivity.getController() != null) && liveCallActivity.getController().isChatter()) {
							isHost = false;
						}
						if(isHost) {
							liveCallActivity.onLayoutReady();
						} else {
							onTimeout();
						}
					}
				}
			}
		}, TIMEOUT_MS);
	}
	
	public void onTimeout() {
		if(!finished) {
			finished = true;
			if(handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			
			stopPlayback();
			
			// A new call is started only for a chatter whose activity exists and is not finishing.
			if (liveCallActivity==null || liveCallActivity.isFinishing() || !liveCallActivity.isChatter()) {
				return;
			}
	    	if (CallManager.getInstance() != null) {
	    		CallManager.getInstance().startNewCall(null);
	    	}
			
		}
	}
	
	public void onLoadingFinished(boolean success) {
		if(!finished) {
			finished = true;
			Log.DEBUG(TAG, "Loading finished. Success = " + success);
			
			if(handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			
			stopPlayback();
		}
	}
	
	/**
	 * Ends the loading once the call is up (OncamGoLive calls it when a user joins); same as
	 * onLoadingFinished, so it also cancels the timeout.
	 */
	public void dismiss(boolean success) {
		onLoadingFinished(success);
	}
	
	private void showResult(boolean success) {
	}
	
	private void stopPlayback() {
		try {
			if(videoView != null) {
				videoView.stopPlayback();
			}
		} catch (Exception e) {
			// Do Nothing.
		}
	}	
	
	/**
	 * Stops the timer and playback without setting finished, so a later onTimeout or
	 * onLoadingFinished still takes effect.
	 */
	public void cancel() {
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		stopPlayback();
	}
	
}
