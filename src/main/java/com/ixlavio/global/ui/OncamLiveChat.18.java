/*
 * Launches calls and drop-ins and runs the in-call record button. The static helpers turn a user
 * id such as "12345@host" into a non-negative number and reject anything else. They then fill an
 * Intent with string-keyed extras and either return it, show it in a call dialog, or start this
 * activity, the transparent drop-in activity or the background drop-in service. A paid public call
 * is handled differently: it sends an XMPP IQ and starts no activity. On the instance side,
 * onTouch and endRecord2 share the recording flag and the two upload ids: a press starts a
 * countdown and the release ends the recording or takes a picture.
 */
package com.ixlavio.global.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.service.OncamBackgroundDropinService;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The call screen activity. It also handles touch on the record button, still-picture callbacks,
 * video payloads and surface errors through the listener interfaces it implements.
 */
public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {
	
	/** TAG for logging */
	final static String TAG = OncamLiveChat.class.getSimpleName();
	
	/**
	 * Used in endRecord2 to take a picture, so it must be set before the record button can be
	 * released in picture mode.
	 */
	public BaseVideoCapture videoCapture = null;
	/**
	 * Picks the branch in endRecord2: values above 1 stop a video recording, and anything else
	 * takes a still picture.
	 */
	private int callMode;
	
	/**
	 * Set on a record-button press that was accepted and cleared in endRecord2. This means a
	 * release or cancel acts at most once per press.
	 */
	private boolean recording = false;
	
	/** used to track uploadId for group recording */
	private String groupUploadId = "";
	
	/** used to track uploadId for one to one recording */
	private String oneToOneUploadId = "";
	
	public boolean isPublicCall = false;
	
	private boolean awaitingGroupMembers = false;
	private boolean groupInvitePending = false;
	
	/**
	 * Guest user ids for this call, or null when none have been given.
	 */
	private int []admittedGuestIds = null;
	
	public TakeSnapButton snapButton = null;
	public Button actionButton = null;
	
	/**
	 * The three lastCall fields are static and hold the arguments of the most recent paid public
	 * call request, recorded in startCallOfType before the server check is sent. Each new request
	 * overwrites them.
	 */
	public static String lastCallId;
	public static int lastCallFlags;
	public static String lastCallType;
			
	/**
	 * When true, taking a picture in endRecord2 also attaches the video fragment.
	 */
	private boolean youtubeEnabled = false;
	
	/**
	 * Reacts only when the toggle becomes checked. It disables the toggle first, so the user
	 * cannot check it twice while the forward flow is starting.
	 */
	class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked){
				// The disable happens for any checked button passed here, before the id test
				// below.
				buttonView.setEnabled(false);
				int id = buttonView.getId();
				// The layout check skips the flow if the forward controls are already showing, so
				// a repeat event does not restart it.
				if (R.id.forwardcall == id && forwardCallLayout.getVisibility() != View.VISIBLE){
					Log.INFO(TAG, "Forward call button clicked");
					showChatControls();
					
					// A missing preference counts as true, so a fresh install always gets the
					// first-time dialog.
					if (preferences.getBoolean("firstForwardCall", true)){
						// show dialog for first time forward call
						showFirstForwardCallDialog();
					} else {
						// anything but first forward call
						enableForwardCall();
					}
				}
			}
		}
	}
	
	/**
	 * Forwards each pub-sub payload as-is to processYoutubePayload.
	 */
	class YoutubePayloadHandler implements PubSubHelper.PayloadListener {
		@Override
		public void onPayload(String payload) {
			processYoutubePayload(payload);
		}
	}
	
	/**
	 * Sets the inherited firstAudioFrameArrived flag once the audio engine broadcasts that
	 * playback started. Any other action that reaches it is only logged.
	 */
	private class FirstAudioFrameReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.TRACE(	TAG, "onReceive action: " + intent.getAction());
			if (intent.getAction().equals("first_audio_playback_frame_arrived")) {
				Log.DEBUG(TAG, "First audio playback frame arrived");
				firstAudioFrameArrived = true;
			}
		}
	}
	
	/**
	 * Builds the intent for a one-to-one call. It returns null, and logs, if the activity is
	 * missing, the user id cannot be parsed or is negative, or the call id is "-1".
	 */
	public static Intent createCallIntent(Context activity, String sessionCallId, String uname,
			String message, String userid, boolean isAutoAccept,
			boolean isInvite, boolean isIncomingPushCall, String youtubeVideoID) {
		
		Log.INFO(TAG, "");
		
		if (null == activity) {
			Log.ERROR(TAG, "null activity");
			return null;
		}
		
		int hostId;
		try {
			// Takes the part before "@" as the numeric id. For example, "12345@host" gives 12345,
			// and "abc@host" throws NumberFormatException. A null userid also throws here, inside
			// the try, so it gives null rather than a crash.
			hostId = Integer.parseInt(userid.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		
		if (hostId < 0) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		if (sessionCallId.equals("-1")){
			Log.ERROR(TAG, "invalid privateCallId");
			return null;
		}
		
		Intent intent = new Intent(activity, OncamLiveChat.class);
		// NEW_TASK lets the intent be started from a non-Activity Context. Auto-accept intents are
		// built without it.
		if (!isAutoAccept) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra("host_userId", hostId);
		intent.putExtra("host_userName", uname);
		intent.putExtra("private_call_id", sessionCallId);
		intent.putExtra("incoming_or_outgoing_call", true);
		intent.putExtra("message", message);
		intent.putExtra("userid", userid);
		intent.putExtra("auto_accept", isAutoAccept);
		intent.putExtra("invite_call", isInvite);
		
		// One-to-one calls always ask for portrait, which the group intent below never does.
		intent.putExtra("force_portrait", true);
		intent.putExtra("youtube_video_id", youtubeVideoID);
		
		Log.DEBUG(TAG, "success");
		return intent;
	}

	/**
	 * Group version of createCallIntent with the same id checks. A call id of "-1" is allowed here
	 * and simply leaves out the private_call_id extra.
	 */
	public static Intent createGroupCallIntent(final Context activity, String privateCallId,
			String uname, String message, String userid, String groupId, boolean isAutoAccept,
			boolean isInvite, int groupDropinType, String youtubeVideoID) {
		if (null == activity) {
			Log.ERROR(TAG, "null activity");
			return null;
		}
		
		int hostId;
		try {
			hostId = Integer.parseInt(userid.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		
		if (hostId < 0) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		
		Intent intent = new Intent(activity, OncamLiveChat.class);
		if (!isAutoAccept) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra("host_userId", hostId);
		intent.putExtra("host_userName", uname);
		if (!privateCallId.equals("-1")) {
			intent.putExtra("private_call_id", privateCallId);
		}
		intent.putExtra("incoming_or_outgoing_call", true);
		intent.putExtra("message", message);
		intent.putExtra("userid", userid);
		intent.putExtra("invite_call", isInvite);
		
		intent.putExtra("youtube_video_id", youtubeVideoID);
		
		// Maps the drop-in type to one boolean extra. 2002 also carries the group id, which is
		// only logged when null, while 2004 and 2005 set a favorites flag. Any other type adds no
		// group extra.
		if (groupDropinType == 2002) {
			intent.putExtra("preexisting_group_call", true);
			
			if (groupId != null) {
				Log.DEBUG(TAG, "groupId: " + groupId);
				
				intent.putExtra("groupid", groupId);
			} else {
				Log.ERROR(TAG, "Null groupId");
			}
		} else if (groupDropinType == 2004) {
			intent.putExtra("public_allfavorite_call", true);
		} else if (groupDropinType == 2005) {
			intent.putExtra("public_selectedfavorite_call", true);
		}
		
		intent.putExtra("auto_accept", isAutoAccept);
		
		return intent;
	}
	
	/**
	 * Shows the incoming group call dialog from a background thread.
	 */
	public static boolean showGroupCallDialog(final Context activity, String privateCallId,
			String uname, String message, String userid, String groupId, boolean isAutoAccept,
			boolean isInvite, int groupDropinType, String youtubeVideoID) {
		
		// The parameters are copied into finals so the anonymous Runnable can capture them.
		final String pickedPrivateCallId = privateCallId;
		final String pickedUName = uname;
		final String pickedMessage = message;
		final String pickedUserid = userid;
		final String pickedGroupId = groupId;
		final boolean pickedIsAutoAccept = isAutoAccept;
		final boolean pickedIsInvite = isInvite;
		final int pickedGroupDropinType = groupDropinType;
		final String pickedYoutubeVideoID = youtubeVideoID;
		
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALL).post(new Runnable() {
			@Override
			public void run() {
				Log.INFO(TAG, "");
				
				Intent intent = createGroupCallIntent(activity, pickedPrivateCallId, pickedUName,
						pickedMessage, pickedUserid, pickedGroupId, pickedIsAutoAccept,
						pickedIsInvite, pickedGroupDropinType, pickedYoutubeVideoID);
				
				// An invalid request is dropped quietly on the worker thread;
				// createGroupCallIntent has already logged why.
				if (intent == null) {
					return;
				}
				
				String msg = "";
				
				// Type 2002 appends the group name when a group id is present, and 2004 uses the
				// favorites text. Every other type shows the dialog with an empty message.
				if (pickedGroupDropinType == 2002) {
					
					if (pickedGroupId != null) {
						msg = activity.getResources().getString(R.string.is_calling) + " "
								+ CommonUtils.getPreexistingGroupNameById(activity, pickedGroupId, true);
					} else {
						msg = activity.getResources().getString(R.string.is_calling);
					}
					
				} else if (pickedGroupDropinType == 2004) {
					msg = activity.getResources().getString(R.string.is_calling_favorites);
				}
				
				UiUtils.showCallDialog(activity, intent, msg, 10);
				
				Log.DEBUG(TAG, "notify success");
			}
		});
		
		return true;
	}

    /**
     * Starts the call screen directly instead of through a dialog. It returns false only when
     * createGroupCallIntent rejected the input.
     */
    public static boolean startGroupCall(Context context, String privateCallId, String uname, String message, String userid, String groupId, boolean isAutoAccept, boolean isInvite, int groupDropinType, String youtubeVideoID)
    {
        Log.INFO(TAG, "");

        Intent intent = createGroupCallIntent(context, privateCallId, uname, message, userid, groupId, isAutoAccept, isInvite, groupDropinType, youtubeVideoID);

        if (intent != null) {
            context.startActivity(intent);
            Log.DEBUG(TAG, "success");
            return true;
        }
        return false;
    }


	/**
	 * Starts this activity as host, using the signed-in user's id and name from the session. An
	 * empty or null guest list is accepted only for type 2002, so a pre-existing group can be
	 * opened with no one admitted yet.
	 */
	public static boolean startGuestCall(Activity activity, String groupId, int []admittedGuests, int groupDropinType, String youtubeVideoID, String youtubeVideoTitle) {
		Log.INFO(TAG, "");
		
		if (null == activity) {
			Log.ERROR(TAG, "null activity");
			return false;
		}
		
		if ((null == admittedGuests) || (admittedGuests.length == 0)) {
			
			if (groupDropinType == 2002) {
				
				Log.DEBUG(TAG, "empty admitted guests array");
			} else {
				
				Log.ERROR(TAG, "invalid admitted guests array");
				return false;
			}
		}
		
		Context context = activity;
		
		// No NEW_TASK flag is added because an Activity is required here as the starting context.
		Intent intent = new Intent(activity, OncamLiveChat.class);
		
		intent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
		intent.putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName());
		
		if (groupDropinType == 2002) {
			if (groupId != null) {
				Log.DEBUG(TAG, "groupId: " + groupId);
				
				intent.putExtra("groupid", groupId);
			} else {
				Log.ERROR(TAG, "Null groupId");
			}
			intent.putExtra("preexisting_group_call", true);
		} else if (groupDropinType == 2004) {
			intent.putExtra("public_allfavorite_call", true);
		} else if (groupDropinType == 2005) {
			intent.putExtra("public_selectedfavorite_call", true);
		}
		
		// The array is passed as-is, so type 2002 may carry null under "userids".
		intent.putExtra("userids", admittedGuests);
		
		intent.putExtra("youtube_video_id", youtubeVideoID);
		intent.putExtra("youtube_video_title", youtubeVideoTitle);
		
		context.startActivity(intent);
		
		Log.DEBUG(TAG, "success");
		
		return true;
	}
	
	/**
	 * start a peer drop-in
	 * 
	 * @return true if successful, false otherwise
	 */
	public static boolean startPeerDropin(Activity activity, boolean guestOnline, String hostId,
			String hostUserName, String hostFirstName, String hostLastName, String imageUrl1, String imageUrl2, boolean popupThumbnailCircle) {
		Log.INFO(TAG, "");
		
		if (null == activity) {
			Log.ERROR(TAG, "null activity");
			return false;
		}
		
		Log.DEBUG(TAG, "is guest online? " + guestOnline);
		
		int peerId;
		try {
			peerId = Integer.parseInt(hostId.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid peerId");
			return false;
		}
		
		if (peerId < 0) {
			Log.ERROR(TAG, "invalid peerId");
			return false;
		}
		
		Context context = activity;
		
		Intent intent = new Intent(activity, OncamDropinTransparentActivity.class);
		
		intent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
		intent.putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName());
		
		// 2008 is the same drop-in type used by startDropinService and createDropinIntent.
		intent.putExtra("dropin_type", 2008);
		intent.putExtra("peer_id", peerId);
		
		intent.putExtra("userid", hostId);
		intent.putExtra("username", hostUserName);
		intent.putExtra("firstname", hostFirstName);
		intent.putExtra("lastname", hostLastName);
		intent.putExtra("userimage1", imageUrl1);
		intent.putExtra("userimage2", imageUrl2);
		
		intent.putExtra("popup_thumbnail_circle", popupThumbnailCircle);
		
		context.startActivity(intent);
		
		Log.DEBUG(TAG, "success");
		
		return true;
	}
	
	/**
	 * Only types 2009, 2010 and 2011 are accepted. 2010 replaces the caller's list with the stored
	 * favorite ids, 2009 sends no list, and 2011 requires the caller's own non-empty list.
	 */
	public static boolean startFavoriteDropin(Activity activity, int groupDropinType, int []admittedGuests) {
		Log.INFO(TAG, "");
		
		if (null == activity) {
			Log.ERROR(TAG, "null activity");
			return false;
		}
		Log.DEBUG(TAG, "groupDropinType? " + groupDropinType);
		
		if (groupDropinType == 2010){
			admittedGuests = OncamXmppConnection.getFavoriteUsersIds(activity);
			
			// An empty favorites list is a user-facing condition, so it shows an info dialog and
			// logs a warning instead of failing silently.
			if ((null == admittedGuests) || (admittedGuests.length == 0)) {
				Log.WARNING(TAG, "invalid admitted guests array");
				UiUtils.showInfoDialog(activity.getString(R.string.favorite_member_list_is_empty), null, activity, null);
				return false;
			}
		} else if (groupDropinType == 2009){
			admittedGuests = null;
		} else if (groupDropinType == 2011){
			if ((null == admittedGuests) || (admittedGuests.length == 0)) {
				Log.ERROR(TAG, "invalid admitted guests array");
				return false;
			}
		} else {
			Log.ERROR(TAG, "invalid groupDropinType");
			return false;
		}
		
		Context context = activity;
			
		Intent intent = new Intent(activity, OncamDropinTransparentActivity.class);
		
		intent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
		intent.putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName());
		
		intent.putExtra("userids", admittedGuests);
		intent.putExtra("dropin_type", groupDropinType);
		
		context.startActivity(intent);
		
		Log.DEBUG(TAG, "success");
		
		return true;
	}
	
	/**
	 * Validates like createDropinIntent and then starts what that intent targets. When the app is
	 * minimized, the service is started with startService; otherwise the transparent activity is
	 * started in a new task.
	 */
	public static boolean startDropinService(Context context, String privateCallId,
			String hostId, String hostUserName, boolean isAppMinimized, String photoUrl, String message, String firstName, String lastName) {
		if (null == context) {
			Log.ERROR(TAG, "null context");
			return false;
		}
		
		Log.DEBUG(TAG, "is app minimized? " + isAppMinimized);
		
		int peerId;
		try {
			peerId = Integer.parseInt(hostId.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid hostId");
			return false;
		}
		
		if (peerId < 0) {
			Log.ERROR(TAG, "invalid hostId");
			return false;
		}
		
		// Unlike createCallIntent, a null call id is rejected here rather than dereferenced.
		if ((null == privateCallId) || (privateCallId.equals("-1"))) {
			Log.ERROR(TAG, "invalid callId");
			return false;
		}
		
		// A null name is replaced with "", so receivers can always read a non-null host_userName.
		if (null == hostUserName) {
			hostUserName = "";
		}
		
		Intent intent;
		
		if (isAppMinimized){
			intent = new Intent(context, OncamBackgroundDropinService.class);
		} else {
			intent = new Intent(context, OncamDropinTransparentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		intent.putExtra("host_userId", peerId);
		intent.putExtra("host_userName", hostUserName);
		intent.putExtra("private_call_id", privateCallId);
		
		intent.putExtra("dropin_type", 2008);
		
		intent.putExtra("photourl", photoUrl);
		intent.putExtra("userid", hostId);
		intent.putExtra("firstname", firstName);
		intent.putExtra("lastname", lastName);
		intent.putExtra("message", message);
		
		if (isAppMinimized){
			context.startService(intent);
		} else {
			context.startActivity(intent);
		}
		
		Log.DEBUG(TAG, "success");
		
		return true;
	}
	
	/**
	 * Same checks and extras as startDropinService, but it returns the intent without starting it,
	 * or null on any failed check. The caller must choose startService or startActivity to match
	 * isAppMinimized.
	 */
	public static Intent createDropinIntent(Context context, String privateCallId,
			String hostId, String hostUserName, boolean isAppMinimized, String photoUrl, String message,
			String firstName, String lastName) {
		if (null == context) {
			Log.ERROR(TAG, "null context");
			return null;
		}
		
		Log.DEBUG(TAG, "is app minimized? " + isAppMinimized);
		
		int peerId;
		try {
			peerId = Integer.parseInt(hostId.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		
		if (peerId < 0) {
			Log.ERROR(TAG, "invalid hostId");
			return null;
		}
		
		if ((null == privateCallId) || (privateCallId.equals("-1"))) {
			Log.ERROR(TAG, "invalid callId");
			return null;
		}
		
		if (null == hostUserName) {
			hostUserName = "";
		}
		
		Intent intent;
		
		if (isAppMinimized) {
			intent = new Intent(context, OncamBackgroundDropinService.class);
		} else {
			intent = new Intent(context, OncamDropinTransparentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		intent.putExtra("host_userId", peerId);
		intent.putExtra("host_userName", hostUserName);
		intent.putExtra("private_call_id", privateCallId);
		
		intent.putExtra("dropin_type", 2008);
		
		intent.putExtra("photourl", photoUrl);
		intent.putExtra("userid", hostId);
		intent.putExtra("firstname", firstName);
		intent.putExtra("lastname", lastName);
		intent.putExtra("message", message);
		
		Log.DEBUG(TAG, "success");
		
		return intent;
	}

	/**
	 * Group counterpart of startDropinService. It first rejects any type other than 2009, 2010 or
	 * 2011, then applies the same id, call-id and name checks. It carries no photo, name or
	 * message extras.
	 */
	public static boolean startGroupDropinService(Context context, String privateCallId,
			String hostId, String hostUserName, int groupDropinType, boolean isAppMinimized) {
		if (null == context) {
			Log.ERROR(TAG, "null context");
			return false;
		}
		
		Log.DEBUG(TAG, "groupDropinType? " + groupDropinType + ", is app minimized? " + isAppMinimized);
		
		if ((groupDropinType != 2009) && (groupDropinType != 2010) && (groupDropinType != 2011)) {
			Log.ERROR(TAG, "invalid groupDropinType");
			return false;
		}
		
		int peerId;
		try {
			peerId = Integer.parseInt(hostId.split("@")[0]);
		} catch (Exception e) {
			Log.ERROR(TAG, "invalid hostId");
			return false;
		}
		
		if (peerId < 0) {
			Log.ERROR(TAG, "invalid hostId");
			return false;
		}
		
		if ((null == privateCallId) || (privateCallId.equals("-1"))) {
			Log.ERROR(TAG, "invalid callId");
			return false;
		}
		
		if (null == hostUserName) {
			hostUserName = "";
		}
		
		Intent intent;
		
		if (isAppMinimized){
			intent = new Intent(context, OncamBackgroundDropinService.class);
		} else {
			intent = new Intent(context, OncamDropinTransparentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		intent.putExtra("host_userId", peerId);
		intent.putExtra("host_userName", hostUserName);
		intent.putExtra("private_call_id", privateCallId);
		intent.putExtra("dropin_type", groupDropinType);
		
		if (isAppMinimized){
			context.startService(intent);
		} else {
			context.startActivity(intent);
		}
		
		Log.DEBUG(TAG, "success");
		
		return true;
	}
	
	/**
	 * Shortcut with no full name. For a paid public call, this means lastCallType is recorded as
	 * null.
	 */
	public static boolean startCall(Activity activity, int hostUserId,
			String hostUserName, String message, String privateCallId, String callType, String groupId) {
		return startCallOfType(activity, hostUserId, hostUserName, null,
				message, privateCallId, callType, groupId);
	}
	
	/**
	 * Routes on callType, compared without case. "ppvpubliccall" only asks the server and returns
	 * true without opening a screen, and the four other known types start this activity in joining
	 * mode. A null or unknown type returns false, because equalsIgnoreCase(null) is false for
	 * every branch.
	 */
	public static boolean startCallOfType(Activity context, int hostUserId,
			String hostUserName, String hostFullName, String message, String privateCallId, String callType, String groupId) {
		
		Log.INFO(TAG, "hostUserId:" + hostUserId + ",hostUserName:" + hostUserName + ",hostFullName:"
				+ hostFullName + ",callId:" + privateCallId + ",callType:" + callType
				+ ",privateGroupId:" + groupId);
		
		if (null == context) {
			Log.ERROR(TAG, "null activity");
			return false;
		}
		
		if (hostUserId < 0) {
			Log.ERROR(TAG, "invalid hostUserId");
			return false;
		}
		
		if ("ppvpubliccall".equalsIgnoreCase(callType)){
			lastCallFlags = hostUserId;
			lastCallId = hostUserName;
			lastCallType = hostFullName;
			
			// The result of this check arrives outside this method, which reports success as soon
			// as the packet has been handed off.
			sendPpvPublicCallCheck(privateCallId, hostUserId);
		
		} else {
			Intent intent = new Intent(context, OncamLiveChat.class)
			.putExtra("host_userId", hostUserId)
			.putExtra("host_userName", hostUserName);
			
			intent.putExtra("isJoiningCall", true);
			intent.putExtra("message", message);
			intent.putExtra("private_call_id", privateCallId);
			
			if ("publiccall".equalsIgnoreCase(callType)) {
				intent.putExtra("is_public_call", true);
			} else if ("privategroupcallfav".equalsIgnoreCase(callType)) {
				intent.putExtra("public_allfavorite_call", true);
			} else if ("privategroupcall".equalsIgnoreCase(callType)) {
				intent.putExtra("public_selectedfavorite_call", true);
			} else if ("groupcall".equalsIgnoreCase(callType)) {
				intent.putExtra("preexisting_group_call", true);
				
				if (groupId != null) {
					Log.DEBUG(TAG, "groupId: " + groupId);
					
					intent.putExtra("groupid", groupId);
				} else {
					Log.ERROR(TAG, "Null groupId");
				}
			} else {
				Log.ERROR(TAG, "unexpected call type: " + callType);
				return false;
			}
			context.startActivity(intent);
		}
		
		Log.DEBUG(TAG, "success");
		return true;
	}

	/**
	 * Sends an IQ of type SET that asks the server to check a paid public call. It is
	 * fire-and-forget: with no connection nothing is sent, and a send exception is logged, not
	 * rethrown.
	 */
	public static void sendPpvPublicCallCheck(final String callId, final int hostId) {
		AsyncNetworkThread.getInstance("_xmpp");
		IQ iqMessage = new IQ() {

			@Override
			public String getChildElementXML() {
				// The call id comes from outside, so it is XML-escaped before being put into the
				// attribute. The host id is an int and needs no escaping.
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
				         + "<x xmlns='jabber:x:data' type='submit'>"
				         + "<field var='content' type='joincall' calltype='ppvpubliccall' callid='"
				         + StringUtils.escapeForXML(callId) + "' hostid='" + hostId + "'>"
				         + "<value></value></field></x></command>";
			}

		};

		IQ.setDefaultXmlns("jabber:client");
		iqMessage.setTo("forward.chatweb.example");
		// The sender JID is built from the session user id plus the fixed chat domain.
		iqMessage.setFrom(OncamApplication.getInstance().getSession().getUserId() + "@chatweb.example");
		iqMessage.setType(IQ.Type.SET);
		
		Log.INFO(TAG, "IQ message : " + iqMessage.toXML());
		
		UiUtils.logLn("PG: NO_INCOMING: XML: " + iqMessage.toXML());
		
		try {
			if (OncamXmppConnection.getInstance().getConnection() != null) {
				OncamXmppConnection.getInstance().getConnection().sendPacket(iqMessage);
				UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + iqMessage.toXML());
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iqMessage.getTo());
			e.printStackTrace();
		}
	}

	private static String getInactiveState() {
		return "inactive";
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		UiUtils.logLn("PM : Hud hange this.setOnTouchListener");

		switch (v.getId()) {
			case R.id.recordbtn:
				// Masking removes the pointer-index bits, so multi-touch variants of down and up
				// still match these cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					Log.DEBUG(TAG, "user touched record button");
					// A pending group upload silently blocks a new recording. A pending one-to-one
					// share also tells the user why.
					if (groupUploadId.length() > 0) {
						Log.DEBUG(TAG, "Ignore touch while waiting server notify finish of group video upload");
					} else if (oneToOneUploadId.length() > 0) {
						Log.DEBUG(TAG, "Ignore touch while waiting video share flow to finish");
						UiUtils.showInfoDialog(getString(R.string.recording_pending), null, this, null);
					} else {
						Log.DEBUG(TAG, "Processing touch");
						recording = true;
						// The flag is set before the countdown starts, so a release that comes
						// early still finds a pending record to end.
						startRecordingCountdown(0);
					}
					// the press is consumed so the release reaches this view
					return true;
	
				case MotionEvent.ACTION_UP:
					Log.DEBUG(TAG, "user released record button");
					// After the release is handled, the break falls through to return false, so
					// the up event is not reported as consumed.
					endRecord2(false);
					break;
				}
				
				break;
				
		}
		return false;
	}
	
	/**
	 * Ends the press started in onTouch. With cancel true, nothing is stopped or uploaded, but a
	 * video press still resets the progress and the group upload id is cleared even when no record
	 * was pending.
	 */
	private void endRecord2(boolean cancel){
		Log.DEBUG(TAG, "endRecord(" + cancel + ")");
		if (recording) {
			recording = false;
			
			// In video mode only one upload id is handled: the group id takes priority, and the
			// one-to-one id is left for a later call.
			if (callMode > 1) {
				Log.DEBUG(TAG, "stop recording video");
				if (!cancel) {
					
					if (groupUploadId.length() > 0) {
						Log.DEBUG(TAG, "stopping group recording of uploadId: " + groupUploadId);
						
						groupUploadId = "";
					} else if (oneToOneUploadId.length() > 0) {
						Log.DEBUG(TAG, "stopping one to one recording of uploadId: " + oneToOneUploadId);
						UiUtils.logLn("PG: 2959: endRecord: stopOneToOneRecording");
						
						noOp();
						oneToOneUploadId = "";
					}
				}
				
			} else {
				Log.DEBUG(TAG, "take picture");
				// The picture result comes back through the BitmapCallback this activity
				// implements.
				videoCapture.takePicture(this);
				
				if (youtubeEnabled){
					attachYoutubeFragment();
				}
			}
			// -1 resets the snap button's progress after any pending record, whether video or
			// picture.
			snapButton.setProgress(-1);
		} else {
			Log.DEBUG(TAG, "no pending record");
		}
		
		// Runs even when no record was pending, so a cancel always releases the group-upload block
		// that onTouch checks.
		if (cancel){
			groupUploadId = "";
		}
	}
	
}
