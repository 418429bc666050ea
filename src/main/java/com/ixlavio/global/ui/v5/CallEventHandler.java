/*
 * Relays events from the client delegate to a CallManager for as long as its listener is
 * registered: start adds the listener to the shared ClientDelegate and stop removes it, so the two
 * calls should be paired. Most callbacks become numeric message codes queued on
 * callManager.handler, and the choice of code can depend on a flag, an error code or a result
 * code. Room info updates, stream scale changes and LMMD lists are instead handed to CallManager
 * methods on the CALLBACK async thread. The remaining callbacks only write a debug log.
 */
package com.ixlavio.global.ui.v5;

import com.ixlavio.global.client.ClientDelegate;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;

public class CallEventHandler 
{
	private static final String TAG = CallEventHandler.class.getSimpleName();
    
    /**
     * Set once by the constructor and read by the listener each time a callback arrives, not when
     * the listener is built.
     */
    private CallManager callManager;
    
	public CallEventHandler(
    		  CallManager callManager) 
	{						
		this.callManager = callManager;    		
	}			
			
	/**
	 * Registers the shared listener field, so events only arrive between this call and stop.
	 */
	public void start() {
    	
		ClientDelegate.getInstance().addListener(listener);								
	}
    
	public void stop() {
    	
		ClientDelegate.getInstance().removeListener(listener);				
	}
	
	// Forwards client callbacks to the call manager's handler as message codes
	private ClientDelegate.ClientListener listener = new ClientDelegate.ClientListener() {
			
		// Does the update on the CALLBACK thread rather than on the thread that delivered the
		// callback, and logs an error instead if no manager is set.
		@Override
		public void onRoomInfoUpdated2(RoomInfo roomInfo) 
		{
			Log.DEBUG(TAG, "callback::onRoomInfoUpdated");			    
			
			// The parameter is copied into a final local so the anonymous Runnable below can
			// capture it.
			final RoomInfo r = roomInfo;
			
			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {

				@Override
				public void run() {
					
					if (callManager != null)
					{
						
						callManager.updateRoomInfo(r);
					}				
					else 
					{
						
						Log.ERROR(TAG, "callback::onRoomInfoUpdated: callManager should not be null");
					}								
				}				
			});					
		}
				
		// Invite and kick results are only logged; the result code does not reach the manager.
		@Override
		public void onUserInviteResult(int resultCode, UserInfo userInfo) {
			
			Log.DEBUG(TAG, "callback:resultOfUserInvite: " + resultCode);	
		}
				
		@Override
		public void onUserKickResult(int resultCode, UserInfo userInfo) {
			
			Log.DEBUG(TAG, "callback:resultOfUserKick: " + resultCode);									
		}
		
		@Override
		public void onConnectionEstablished2(boolean hasPublisher) {
			
			Log.DEBUG(TAG, "callback:onConnectionEstablished: " + hasPublisher);
			
			// The publisher flag picks between two codes: true sends 17 and false sends 16.
			if (hasPublisher)
			{
				
				callManager.handler.sendEmptyMessage(17);
			}
			else
			{
				
				callManager.handler.sendEmptyMessage(16);
			}
		}

		// Of the adapted-stream values, only scale is passed on, and it is delivered on the
		// CALLBACK thread.
		@Override
		public void onStreamAdapted2(boolean isLocal, final float scale,
				final int width, final int height, final float bitrate) 
		{
			Log.DEBUG(TAG, "callback:onStreamAdapted: " + scale);
			
			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {

				@Override
				public void run() 
				{

					if (callManager != null) 
					{

						callManager.onScaleChanged(scale);
					} 
					else 
					{

						Log.ERROR(TAG, "callback:onStreamAdapted: callManager should not be null");
					}
				}
			});
		}
		
		@Override
		public void onConnectionFailed2(int errorCode, String error) {
			
			Log.DEBUG(TAG, "callback:onConnectionFailed: " + errorCode + " " + error);
			
			// Error code 2 maps to message 25, and any other failure code maps to message 20.
			if ( errorCode == 2 ) //Host is OFF.
			{
				
				UiUtils.logLn("PG: HOST_IS_OFF: LiveChatListener: onConnectionFailed: error : " + errorCode + " : description : " + error);	
				callManager.handler.sendEmptyMessage(25);
			}
			else 
			{
				callManager.handler.sendEmptyMessage(20);
			}						
		}
		
		// Maps the drop error code to a message: 2 gives 25, 5 or -5 gives 40, and anything else
		// schedules message 18 one second later.
		@Override
		public void onConnectionDropped2(int errorCode, String error) {
			
			UiUtils.logLn("PG: 2729: ClientDelegate.IDelegateListener: onConnectionDropped: error: "+ errorCode +" : description: "+error);
			
			Log.DEBUG(TAG, "callback:onConnectionDropped: " + errorCode + " " + error);
			
			if ( errorCode == 2 ) //Host is OFF.
			{
				UiUtils.logLn("PG: HOST_IS_OFF: LiveChatListener: onConnectionDropped: error : " + errorCode + " : description : " + error);	
				callManager.handler.sendEmptyMessage(25);
			}
			else if ( errorCode == 5 || errorCode == -5 )
			{
				callManager.handler.sendEmptyMessage(40);								
			}
			else 
			{
				// Removing any pending 18 before re-queueing it collapses repeated drops into one
				// message. For example, drops at 0 ms and 600 ms produce a single 18 at about 1600
				// ms, because each drop restarts the one-second wait.
				callManager.handler.removeMessages(18);
				callManager.handler.sendEmptyMessageDelayed(18, 1000);				
			}						
		}
		
		@Override
		public void onConnectionRestored2() {
			
			Log.DEBUG(TAG, "callback:onConnectionRestored");
			
			callManager.handler.sendEmptyMessage(21);
		}		
		
		@Override
		public void onIncomingUserPause2(String username) 
		{			
			Log.DEBUG(TAG, "callback:onIncomingUserPause: " + username);				
		}
		
		@Override
		public void onIncomingUserUnpause2(String username) {
			
			Log.DEBUG(TAG, "callback:onIncomingUserUnpause: " + username);									
		}		

		// Publishing start and stop map to codes 14 and 15.
		@Override
		public void onPublishingStarted2() {
			
			Log.DEBUG(TAG, "callback:onPublishingStarted");
			
			callManager.handler.sendEmptyMessage(14);
		}

		@Override
		public void onPublishingStopped2() {
			
			Log.DEBUG(TAG, "callback:onPublishingStopped");		
			
			callManager.handler.sendEmptyMessage(15);
		}

		// Recording started, stopped and cancelled map to codes 9, 10 and 11.
		@Override
		public void onRecordingStarted2() {
			
			Log.DEBUG(TAG, "callback:onRecordingStarted");
						
			callManager.handler.sendEmptyMessage(9);			
		}

		@Override
		public void onRecordingStopped2() {
			
			Log.DEBUG(TAG, "callback:onRecordingStopped");
			
			callManager.handler.sendEmptyMessage(10);			
		}
		
		@Override
		public void onRecordingCancelled2() {
			
			Log.DEBUG(TAG, "callback:onRecordingCancelled");
			
			callManager.handler.sendEmptyMessage(11);			
		}
		
		// A result of 0 sends 6. Any other value sends the shared code 8, which the stop and
		// cancel results also use.
		@Override
		public void onStartRecordingResult(int resultCode) 
		{
			Log.DEBUG(TAG, "callback:resultOfStartRecording: " + resultCode);
			
			if (resultCode == 0)
			{
				callManager.handler.sendEmptyMessage(6);
			}
			else
			{	                    
				callManager.handler.sendEmptyMessage(8);
			}			      					
		}

		@Override
		public void onStopRecordingResult(int resultCode) 
		{
			Log.DEBUG(TAG, "callback:resultOfStopRecording: " + resultCode);
			
			if (resultCode == 0)
			{
				callManager.handler.sendEmptyMessage(7);
			}
			else
			{	 		
				callManager.handler.sendEmptyMessage(8);
			}			
		}	
		
		// A successful cancel (result 0) queues nothing; only a nonzero result sends 8.
		@Override
		public void onCancelRecordingResult(int resultCode) 
		{							
			Log.DEBUG(TAG, "callback:resultOfCancelRecording: " + resultCode);
						
			if (resultCode != 0)
			{	 		
				callManager.handler.sendEmptyMessage(8);											
			}							
		}
	
		@Override
		public void onPlaybackStarted2() 
		{
			Log.DEBUG(TAG, "callback:onPlaybackStarted");

			callManager.handler.sendEmptyMessage(2);
		}
		
		
		@Override
		public void onMetaDataReceived() 
		{
			Log.DEBUG(TAG, "callback:callDelegateSetReceivedMetaData");
		}
		

		// Playback stopped, incoming kick and invite, and the audio and video pause and resume
		// callbacks below only log.
		@Override
		public void onPlaybackStopped2() 
		{		
			Log.DEBUG(TAG, "callback:onPlaybackStopped");			
		}		
		
		@Override
		public void onIncomingKick2() 
		{
			Log.DEBUG(TAG, "callback:onIncomingKick");						
		}
		
		@Override
		public void onIncomingInvite2() 
		{
			Log.DEBUG(TAG, "callback:onIncomingInvite");						
		}		
		
		@Override
		public void onVideoInputPaused2() {
			
			Log.DEBUG(TAG, "callback:onVideoInputPaused");
		}

		@Override
		public void onVideoInputResumed2() 
		{				
			Log.DEBUG(TAG, "callback:onVideoInputResumed");			
		}

		@Override
		public void onAudioInputPaused2() {
			
			Log.DEBUG(TAG, "callback:onAudioInputPaused");												
		}

		@Override
		public void onAudioInputResumed2() 
		{
			Log.DEBUG(TAG, "callback:onAudioInputResumed");			
		}
		
		// This variant of the LMMD callback only logs its six integers.
		@Override
		public void onIncomingLmmd2(int duration, int category, int increment, int someUserId, int somePublisherId, int someIndex)
		{
			Log.DEBUG(TAG, "callback:onIncomingLmmd: " +
					duration + " " + category + " " + increment
					+ " " + someUserId + " " + somePublisherId + " " + someIndex);
		}		
		
		// Passes the list to the manager on the CALLBACK thread, always with false as the second
		// argument.
		@Override
		public void onIncomingLmmdNv2(final ArrayList<LMMD> lmmds)
		{
			Log.DEBUG(TAG, "callback:onIncomingLmmdNv");
			
			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
				
				@Override
				public void run() {
					
					if (callManager != null)
					{
						
						callManager.onLmmdnvReceived(lmmds, false);
					}
					else 
					{
						
						Log.ERROR(TAG, "callback:onIncomingLmmdNv: callManager should not be null");							
					}	
				}
			});						
		}

		@Override
		public void onHostEntered2() 
		{
			Log.DEBUG(TAG, "callback:onHostEntered");
			
			callManager.handler.sendEmptyMessage(22);					    
		}


		// A delay of 0 queues message 23 at the current time, behind messages already due, just as
		// an immediate send would.
		@Override
		public void onHostLeft2() 
		{
			Log.DEBUG(TAG, "callback:onHostLeft");
			
			callManager.handler.sendEmptyMessageDelayed(23, 0);
		}		

		// The visibility, public-room, title and room-update results are only logged.
		@Override
		public void onMakeVisibleResult(int resultCode) {
			
			Log.DEBUG(TAG, "callback:resultOfMakeVisible: " + resultCode);																				    
		}

		@Override
		public void onMakeRoomPublicResult(int resultCode) {
			
			Log.DEBUG(TAG, "callback:resultOfMakeRoomPublic: " + resultCode);						
		}

		@Override
		public void onSetRoomTitleResult(int resultCode) {
			
			Log.DEBUG(TAG, "callback:resultOfSetRoomTitle: " + resultCode);						
		}

		@Override
		public void onUpdateRoomResult(int resultCode) {
			
			Log.DEBUG(TAG, "callback:resultOfUpdateRoom: " + resultCode);			
		}		
	};	
}
