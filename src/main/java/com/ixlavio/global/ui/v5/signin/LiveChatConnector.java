/*
 * Starts creating or joining a live group chat off the calling thread. establishConnection queues
 * a task on the OSPConPoolManager pool. The task checks connectivity, resolves the host's user
 * name when joining someone else's room, and then asks callManager.connection to create a public
 * or private group as host, or a guest connection otherwise. Each failure path shows an alert
 * through showConnectFailure and ends the task.
 */
package com.ixlavio.global.ui.v5.signin;

import android.content.Context;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.network.OSPConPoolManager;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive2;
import com.ixlavio.global.util.ConnectionDetector;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

public class LiveChatConnector {
	
	private static final String TAG = LiveChatConnector.class.getSimpleName();
	
	/**
	 * isLocalHost chooses creating the room versus joining as a guest, and global chooses a public
	 * versus a private group. hiddenInviteeList reaches only the private-group call, and
	 * showInternetPrompt reaches only the guest connection.
	 */
	public static void establishConnection(final CallManager callManager, final String lcdsid, final int hostUserId, final String hostUserName, final boolean isLocalHost, final boolean global, final int profileImageThumbId, final int[] hiddenInviteeList, final boolean showInternetPrompt) {
		UiUtils.logLn("PG: NO_INCOMING: LiveChatLoaderTask: establishConnection: callManager");
		Log.TRACE(TAG, "Trying to establish the connection to the live chat: callManager");
		
		OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("LiveChatLoaderTask:establishConnection") {
			
			@Override
			public void run() {
				UiUtils.logLn("PG: NO_INCOMING: LiveChatLoaderTask: establishConnection: call");
				Log.TRACE(TAG, "call");
				
				// Connectivity is checked inside the task, so it reflects the moment the task runs
				// rather than when it was queued.
				if (!(new ConnectionDetector(OncamApplication.getContext())).checkConnectionWithFailureMessage()) {
					Log.DEBUG(TAG, "This device is not connected to the Internet. Leaving live chat room.");
					showConnectFailure(OncamApplication.getContext());
					return;
				}
				
				// Get User name
				String currentUserName = hostUserName;
				// A guest needs the host's name. If none was passed, it is looked up by hostUserId
				// through the session's user manager, and a missing UserInfo or an empty name ends
				// the task with the failure alert. The local host's name is left unchecked because
				// only the guest branch uses it.
				if (!isLocalHost) {
					// Load host name
					if(currentUserName==null || currentUserName.length()<1){
						Log.ERROR(TAG, "no hostUserName passed");
						// try to get username from the user info
						final UserInfo userInfo = OncamApplication.getInstance().getSession().getUserManager().getUserInfo(hostUserId, true, true);
						if(userInfo == null) {
							Log.ERROR(TAG, "Error getting host UserInfo.");
							showConnectFailure(OncamApplication.getContext());
							return;
						}

						currentUserName = userInfo.getUserName();
						if(currentUserName==null || currentUserName.length()<1){
							Log.ERROR(TAG, "Error getting host UserName.");
							showConnectFailure(OncamApplication.getContext());
							return;
						}
					}
				}
				
				// In one-to-one mode the task ends here without setting up any connection.
				if (!callManager.isOneToOne()) {
					if (isLocalHost) {
						UiUtils.logLn("PG: NO_INCOMING: LiveChatLoaderTask: establishConnection: isOneToOne: false: beforeCreatingConnection");
						if (global){
							callManager.connection.v5CreatePublic(callManager, lcdsid);
						} else{
							callManager.connection.v5CreatePrivateGroup(callManager, lcdsid, hiddenInviteeList);
						}

						// Video transmission is stopped right after the host creates the room, for
						// both public and private groups.
						callManager.connection.stopTransmitVideo();
						
						UiUtils.logLn("PG: NO_INCOMING: LiveChatLoaderTask: establishConnection: isOneToOne: false");
					} else {
						callManager.connection.v5CreateGuestConnectionForGroup(callManager, lcdsid, showInternetPrompt, currentUserName, hostUserId, global, false);
					}
				}
			}
		});
	}
	
	private static void showConnectFailure(final Context context) {
		// An alert is shown only while the live screen (the context, or else the current
		// OncamGoLive2) exists and is not finishing.
		OncamGoLive2 live = context instanceof OncamGoLive2 ? (OncamGoLive2) context : OncamGoLive2.getInstance();
		if (live != null && !live.isFinishing()) {
			UiUtils.popupAlertActivity(context.getApplicationContext(), R.string.alert, R.string.failed_title);
		}
	}

}
