/*
 * Drives a live video chat screen. It reacts to room state updates by deciding whether the host is
 * present, switching the UI between private, group and public modes, and refreshing the member
 * list, top bar and invite favorites. Controls, the follow popup and the record button are shown
 * and hidden directly on their views, while delayed UI actions are posted as numbered messages on
 * uiHandler2 and withdrawn by the small cancel helpers. Network results arrive on binder callback
 * threads and reach the UI thread through runOnUiThread or uiHandler2 messages. updateRoomInfo is
 * the central entry point, and the roomInfo it stores is later read by refreshInviteList.
 */
package com.ixlavio.global.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.controls.BottomBarView;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.CountryCodeDetector;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.video.BaseCameraPlayback;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import me.pushy.sdk.Pushy;

/**
 * Also serves as its own click, touch, bitmap, result, landscape and GL error listener, so those
 * callbacks all run against the mode flags and views held in the fields below.
 */
public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener,
        BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {

    static final String TAG = OncamLiveChat.class.getSimpleName();
    private static final int DELAY_SECONDS = 5;

    /**
     * Set to true by onPrivateToPublicChange. updateRoomInfo compares it with RoomInfo.isPublic
     * and treats a change from public back to private as an error, leaving the UI unchanged.
     */
    public boolean isPublicCall = false;
    /**
     * Selects the group-member branch in refreshInviteList. It is cleared when the call turns
     * public.
     */
    public boolean isGroupCall2 = false;
    public boolean chatOpen = false;
    public boolean isCallToSelected = false;


    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    private static final int MSG_NONE = 0;

    private static final int RETRY_DELAY_MS = 200;
    private static final int MAX_RECONNECT_ATTEMPTS = 3;

    // -------------------------------------------------------------------------
    // STATIC fields
    // -------------------------------------------------------------------------

    private static boolean callAnswered = false;

    // -------------------------------------------------------------------------
    // Live components
    // -------------------------------------------------------------------------

    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
    /**
     * Starts at -1 until a host user id is assigned.
     */
    private int hostUserId = -1;
    /**
     * Last non-null RoomInfo passed to updateRoomInfo. refreshInviteList uses its userlist to drop
     * people already in the room from the favorites offered for invitation.
     */
    private RoomInfo roomInfo;
    private boolean callLocked = false;
    private int retryCount = 0;
    private int lastFrameId = 0;
    private boolean chatReady = false;
    private boolean firstAudioFrameArrived = false;
    private boolean liveCallEnded = false;
    private boolean recordingAllowed = false;
    private boolean recording = false;
    private String groupUploadId = "";
    private String oneToOneUploadId = "";
    private int callMode;
    private int callDuration = -1;
    private String callDescription = "";
    private String callTitle;
    private CustomTextDrawView textDrawView;
    /**
     * Holds the current room members. updateRoomInfo replaces its contents through setUsers, and
     * the top bar, text overlay and chat fragment read from it afterwards.
     */
    public ChatMessageList userDirectory = null;
    private BottomBarView bottomBarView = null;

    private DisplayImageOptions avatarDisplayOptions;

    private BaseCameraPlayback cameraPlayback;
    private Thread workerThread;
    private List<Runnable> pendingRunnables = new ArrayList<>();
    /**
     * User ids still awaited in a host call. updateRoomInfo removes each one as soon as
     * userDirectory reports that user.
     */
    private List<Integer> pendingUserIds = new ArrayList<>();
    private Settings settings = null;
    private ChatController chatController = null;
    /**
     * Decides how updateRoomInfo reacts to the first host check. When the host is present it
     * triggers onConnectionSuccess; when the host is absent it unpauses chatController and returns
     * early.
     */
    public boolean chatEnabled2 = false;
    public ClientConnection clientConnection = null;
    public boolean isConnected = false;
    private boolean callActive = false;
    /**
     * Starts true and is cleared the first time a RoomInfo arrives with a non-empty userlist whose
     * first entry is non-null, so the host on/off check runs once.
     */
    private boolean chatEnabled = true;
    private boolean connectionSuccessHandled = false;
    public boolean embeddedMode = false;
    public boolean followOverlayVisible = false;
    private boolean callAccepted = false;
    public CallControls callControls = null;
    /**
     * Key used to look up chatter ids in the session's chat cache.
     */
    public String callId = "-1";
    /**
     * When null, refreshInviteList cannot fetch the group member list and falls back to
     * updateRoomMembers.
     */
    private String groupId = null;
    /**
     * Mirrors the last doesAFollowB result for the user shown in the follow popup.
     */
    private boolean isFollowing = false;

    private View privateControlsView;
    private View bottomDividerView;
    private View avatarLayout;
    private ChatBarFragment chatFragment;
    private RelativeLayout rootLayout;
    private RelativeLayout mainLayout2;
    public RelativeLayout topLayout = null;
    public RelativeLayout centerLayout = null;
    public RelativeLayout bottomLayout = null;
    private RelativeLayout followLayout = null;
    private RelativeLayout controlsLayout = null;
    public RelativeLayout forwardCallLayout = null;
    private RelativeLayout inactiveBar = null;
    private Button nonMemberButton = null;
    private TextView confirmFollowText = null;
    private RoundedImageView followAvatarImage = null;
    private TextView followNameText = null;
    private ProgressBar followProgress = null;
    public TakeSnapButton snapButton = null;
    public Button cancelRecordButton = null;
    public Button inviteButton = null;
    private Button flipCameraButton = null;
    private Button youtubeButton = null;
    private Button flagLeftButton = null;
    private Button addContactButton = null;
    private Button makePublicButton = null;
    private Button makePrivateButton = null;
    private Button incomingVideoButton = null;
    private CheckBox forwardCallCheckBox = null;
    public Button recordButton = null;
    private Button micButton = null;
    private Button hangupButton = null;
    private Button settingsButton = null;
    private boolean youtubeEnabled = false;
    private boolean isModerator = false;


    /**
     * Sets firstAudioFrameArrived when it receives the "first_audio_playback_frame_arrived"
     * action. Any other action is only traced.
     */
    private class FirstAudioFrameReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "onReceive action: " + intent.getAction());
            if (intent.getAction().equals("first_audio_playback_frame_arrived")) {
                Log.DEBUG(TAG, "First audio playback frame arrived");
                firstAudioFrameArrived = true;
            }
        }

    }

    /**
     * Refreshes the room state and the user adapter's room member list from the given RoomInfo.
     **/
    public void updateRoomInfo(RoomInfo info) {

        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: updateRoomInfo: Start: isPublicCall: " + isPublicCall);

        // A null RoomInfo returns before roomInfo is overwritten, so the previous room state stays
        // in effect.
        if (info == null) {
            Log.ERROR(TAG, "updateRoomInfo: null RoomInfo");
            return;
        }

        // Stored before any branch runs, so refreshInviteList and every later call in this method
        // already see the new room.
        roomInfo = info;

        Log.DEBUG(TAG, "updateRoomInfo: is public: " + info.isPublic + ", is one-to-one: " + info.isOneToOne);

        // Host presence and mode-change checks apply only when this device is not the host. The
        // host skips straight to the user list refresh.
        if (!isHostCall()) {
            if (chatEnabled && (info.userlist != null) && (info.userlist.size() > 0)
                    && (info.userlist.get(0) != null)) {
                // it's the first time that RoomInfo is received with valid userlist
                // check if host is on or off
                Log.DEBUG(TAG,
                        "Its the first time that RoomInfo is received with valid userlist. Checking for host on/off");
                Log.DEBUG(TAG, "First user in list is " + info.userlist.get(0).getUserName() + " (userId = "
                        + info.userlist.get(0).getUserId() + ", getIsHost: " + info.userlist.get(0).getIsHost() + ")");

                // Cleared before the host decision so later RoomInfo updates skip this block, even
                // when the early return below is taken.
                chatEnabled = false;

                // the host is on if the first user is flagged as host or is the host user itself
                if (info.userlist.get(0).getIsHost() || (info.userlist.get(0).getUserId().intValue() == getHostUserId())) {
                    Log.DEBUG(TAG, "Host is on");
                    if (chatEnabled2) {
                        onConnectionSuccess();
                    }
                } else {
                    Log.DEBUG(TAG, "Host is off");

                    if (chatEnabled2) {
                        chatController.setPaused(false);
                        // This early return also skips the public/private checks and the whole
                        // user list refresh below for this update.
                        return;
                    } else {
                        // onCallAccepted is not triggered while the follow overlay is visible.
                        if (!followOverlayVisible) {
                            UiUtils.logLn("PG: HOST_IS_OFF: OncamLiveChat: updateRoomInfo:");
                            onCallAccepted();
                        }
                    }
                }
            } else if (chatEnabled) { // then info.userlist==null
                Log.DEBUG(TAG, "UserInfo received without userlist");
            }

            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: updateRoomInfo: isPublicCall: " + isPublicCall);
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: updateRoomInfo: info.isPublic: " + info.isPublic);

            // Only a private-to-public change alters the UI. If the local flag is public and the
            // room reports private, the change is just logged.
            if (isPublicCall != info.isPublic) {
                // if call goes from private to public, switch UI to public mode

                Log.DEBUG(TAG, "Public/Private state changed to " + (info.isPublic ? "Public" : "Private"));

                if (info.isPublic) {
                    onPrivateToPublicChange();
                } else {
                    Log.ERROR(TAG, "ERROR: public call can't become private.");
                }
            } else if (!isPublicCall && isDirectCall() != info.isOneToOne) {
                // if public/private flag did not change but call goes from one-to-one to private or vice versa,
                // change UI only in case switch from OneToOne to PrivateGroup
                Log.DEBUG(TAG, "Private/PrivateGroup state changed to " + (info.isOneToOne ? "OneToOne" : "PrivateGroup"));
                if (!info.isOneToOne) {
                    resetForNewCall();
                } else {
                    Log.ERROR(TAG, "ERROR: private group call can't become one-to-one call.");
                }
            }
        }

        if (info.userlist == null) {
            UiUtils.logLn("PG: MADAN: ****** DANGER ******* ");
            Log.ERROR(TAG, "null userlist");
        } else {
            Log.DEBUG(TAG,
                    "current number of users: " + userDirectory.getCount() + "; new number of users: " + info.userlist.size());
            if (isDirectCall() && userDirectory.getCount() >= 2 && info.userlist.size() < 2) {
            }

            // The new list must be set before textDrawView.refresh and userDirectory.getUserIds,
            // so both read the updated members.
            userDirectory.setUsers(info.userlist);

            textDrawView.refresh();

            // User ids are handed to chatFragment only until it reports ready. After that,
            // membership changes are not pushed from here.
            if (!chatFragment.isReady()) {
                chatFragment.setUserIds(userDirectory.getUserIds());
            }

            if (!isDirectCall()) {
                updateTopBar();
            }

            if (isHostCall()) {
                // remove pending userIds that the user list reports
                ListIterator<Integer> it = pendingUserIds.listIterator();
                while (it.hasNext()) {
                    int userId = it.next();
                    boolean removed = userDirectory.hasUser(userId);
                    if (removed) {
                        it.remove();
                    }
                }

                // Chatter ids come from the chat cache for callId as strings. Each is parsed as an
                // int, and any entry that fails to parse or parses to 0 is skipped.
                if (isCallToSelected) {
                    List<String> allChatters = OncamApplication.getInstance().getSession().getChatCache()
                            .getChattersFromCache(callId);
                    if (allChatters != null && !allChatters.isEmpty()) {
                        for (String chatter : allChatters) {
                            int userId = 0;
                            try {
                                userId = Integer.parseInt(chatter);
                            } catch (Exception e) {
                                // not a numeric user id
                            }
                            if (userId != 0) {
                                userDirectory.hasUser(userId);
                            }
                        }
                    }
                }

            }

            // The registry reset and favorites refresh run on every update that has a userlist.
            // Passing false means a group call takes the updateRoomMembers path instead of an XMPP
            // fetch.
            com.ixlavio.global.ui.LiveCallRegistry.getInstance().reset();
            refreshInviteList(false);
            UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: updateRoomInfo: End: isPublicCall: " + isPublicCall);

            // The application's live call type follows the current direct-call state: 2001 for
            // direct calls and -1 otherwise.
            if (isDirectCall()) {
                OncamApplication.getInstance().setLiveCallType(2001);
            } else {
                OncamApplication.getInstance().setLiveCallType(-1);
            }

        }
    }

    private YoutubeManager youtubeManager;

    /**
     * Static, holding the activity only through a WeakReference. The country detection and the
     * HTTP callback therefore do not keep the activity alive, and their result is dropped if it
     * has already been collected.
     */
    private static void registerPushToken(OncamLiveChat callee) {
        Log.INFO(TAG, "");

        final WeakReference<OncamLiveChat> chatRef = new WeakReference<>(callee);

        new CountryCodeDetector(OncamApplication.getInstance(), new CountryCodeDetector.CountryCodeListener() {
            @Override
            public void onResult(String code, int networkOrSim, int activity) {
                String pushToken = "";
                // A country code of "cn" (case-insensitive) selects Pushy; every other code,
                // including null, selects the GCM registration id. If registration throws, the
                // token stays "" and is still sent to the server.
                if (code != null && code.equalsIgnoreCase("cn")) {
                    try {
                        pushToken = Pushy.register(OncamApplication.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UiUtils.logLn("PG: PUSHY_GCM: unable to register Pushy");
                    }
                    // Only whether the token is empty is logged; the token value itself is never
                    // written out.
                    UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamLiveChat: "
                            + (pushToken == null || pushToken.isEmpty() ? "<empty>" : "<redacted>"));
                } else {
                    try {
                        pushToken = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UiUtils.logLn("PG: PUSHY_GCM: unable to GCM");
                    }
                    UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamLiveChat: "
                            + (pushToken == null || pushToken.isEmpty() ? "<empty>" : "<redacted>"));
                }

                OncamApplication app = OncamApplication.getInstance();
                OncamSession session = app.getSession();
                String uuid = session.getDeviceId();

                try {
                    // Sends the push token along with the profile settings request. The result is
                    // stored on the activity, and message 12 is posted to uiHandler2 so the rest
                    // of the handling happens on the UI thread. The object is cast to Settings.
                    app.getService().getProfileSettings(true, session, session.getUserIdValue(), uuid, pushToken, new IOncamHTTPResponse.Stub() {
                        @Override
                        public void onResult(boolean success, HTTPObject object, Bundle result) throws RemoteException {
                            if (chatRef.get() != null) {
                                chatRef.get().settings = (Settings) object;
                                chatRef.get().uiHandler2.sendEmptyMessage(12);
                            }
                        }

                        @Override
                        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle bundle) throws RemoteException {

                        }

                        @Override
                        public void onError(ParcelableException e) throws RemoteException {
                            Log.ERROR(TAG, "Error loading user Settings. Some of the live chat room features will not be enabled.");
                            e.getException().printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Group calls either request the member list over XMPP or fall back to updateRoomMembers, then
     * return. Other calls build the favorites bar from cached contacts owned by the current user.
     */
    private void refreshInviteList(boolean addHost) {
        Log.INFO(TAG, "");
        if (isGroupCall2) {
            // The XMPP fetch needs both a known groupId and addHost. updateRoomInfo passes false,
            // so on room updates this always takes the updateRoomMembers branch.
            if (groupId != null && addHost) {
                Log.DEBUG(TAG, "fetching group member list for groupId " + groupId);
                OncamXmppConnection.getInstance().sendXmppMessageForFetchingRoomMemberList(groupId);
            } else {
                Log.ERROR(TAG, "groupId is null");
                updateRoomMembers();
            }
            return;
        } else {
            try {
                UserContactDao contactDao = CacheHelper.getInstance(this).getUserContactDao();

                // A HashSet merges contacts that appear in both sections. Removing room members
                // relies on UserInfo equality.
                Set<UserInfo> peopleInfos = new HashSet<>();

                // Section "0" contacts that have a moderator id are skipped. Section "1" contacts
                // below are all kept.
                List<UserContact> contacts2 = contactDao.queryBuilder().where(
                        UserContactDao.Properties.Section.eq("0"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
                        .list();
                if (contacts2 != null) {
                    for (UserContact contact : contacts2) {
                        if (contact.getModeratorId() != null) {
                            continue;
                        }
                        peopleInfos.add(new UserInfo(contact));
                    }
                } else {
                    Log.DEBUG(TAG, "null peopleInfos");
                }

                List<UserContact> contacts3 = contactDao.queryBuilder().where(
                        UserContactDao.Properties.Section.eq("1"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
                        .list();
                if (contacts3 != null) {
                    for (UserContact contact : contacts3) {
                        peopleInfos.add(new UserInfo(contact));
                    }
                } else {
                    Log.DEBUG(TAG, "null peopleInfos");
                }

                // People already in the room are dropped so they are not offered as invitees. For
                // example, favorites {A, B, C} with room members {B} leave {A, C}.
                if (roomInfo != null && roomInfo.userlist != null) {
                    for (UserInfo info : roomInfo.userlist) {
                        peopleInfos.remove(info);
                    }
                }

                List<UserInfo> infos = new ArrayList<>();

                if (peopleInfos != null && !peopleInfos.isEmpty()) {
                    infos.addAll(peopleInfos);
                }

                bottomBarView.setFavorites(infos);

            } catch (Exception e) {
                Log.ERROR(TAG,
                        "Error loading user favorites. The user will not be able to invite his favorite contacts to this call.");
                e.printStackTrace();
            }
        }
    }


    /**
     * The popup opens at once with a progress spinner, and the follow state is filled in later,
     * when doesAFollowB answers on a binder thread.
     */
    public void showFollowPopup(final UserInfo user) {
        Log.DEBUG(TAG, "Displaying follow/unfollow popup of user " + user.getUserName() + " (userId: "
                + user.getUserId() + ")");

        // init popup view
        followAvatarImage.setImageResource(R.drawable.avatar);
        ImageLoader.getInstance().displayImage(user.getProfilePictureUrl(), followAvatarImage, avatarDisplayOptions);
        followNameText.setText(user.getUserName());
        followProgress.setVisibility(View.VISIBLE);
        confirmFollowText.setVisibility(View.GONE);
        // set the user id as view's tag
        followLayout.setTag(user.getUserId());

        followLayout.setVisibility(View.VISIBLE);
        callControls.attachView(followLayout);

        // fetch if A follows B
        Log.INFO(TAG, "calling isFollow webservice for user " + user.getUserName() + " (userId: " + user.getUserId() + ")");
        try {
            // The shown user's id is passed first and the current user's id second. The response
            // arrives off the UI thread, hence the runOnUiThread in both callbacks.
            OncamApplication.getInstance().getService().doesAFollowB(user.getUserId(), OncamApplication.getInstance().getSession().getUserIdValue(), new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(final boolean success, HTTPObject responseBody, Bundle bundle) throws RemoteException {
                    Log.DEBUG(TAG, "isFollow webservice for user " + user.getUserName() + " (userId: " + user.getUserId() + ") returned " + success);
                    // update followButton state using the service result
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateFollowButton(success);
                            isFollowing = success;
                            followProgress.setVisibility(View.GONE);
                            confirmFollowText.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] objects, Bundle bundle) throws RemoteException {

                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    Log.ERROR(TAG, "Error calling isFollow webservice for user " + user.getUserName() + " (userId: " + user.getUserId() + "). The follow/unfollow popup will be closed.");
                    e.getException().printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideFollowPopup();
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * clearAnimation stops any running animation before the layout is hidden. INVISIBLE keeps the
     * follow layout's space in the layout, and the forward call layout is hidden along with it.
     */
    private void hideFollowPopup() {
        Log.INFO(TAG, "");
        followLayout.clearAnimation();
        followLayout.setVisibility(View.INVISIBLE);
        forwardCallLayout.setVisibility(View.GONE);
    }

    /**
     * Cancels any pending message 5 before posting a new one 10000 ms later, so repeated calls
     * restart the timer instead of stacking timeouts.
     */
    public void showChatControls() {
        Log.INFO(TAG, "");
        cancelControlsTimeout();
        controlsLayout.setVisibility(View.VISIBLE);
        // Non-direct calls show the private controls; direct calls show only the divider.
        if (!isDirectCall()) {
            bottomDividerView.setVisibility(View.GONE);
            privateControlsView.setVisibility(View.VISIBLE);
        } else {
            privateControlsView.setVisibility(View.GONE);
            bottomDividerView.setVisibility(View.VISIBLE);
        }
        // show controls for 10 seconds
        if (!isFinishing()) {
            uiHandler2.sendEmptyMessageDelayed(5, 10000);
        }
    }

    /**
     * Each cancel helper checks uiHandler2 for null because it may be called before the handler
     * exists. Each one removes only the message numbers it names.
     */
    public void cancelControlsTimeout() {
        Log.INFO(TAG, "");
        if (uiHandler2 != null) {
            uiHandler2.removeMessages(5);
        }
    }

    private void cancelMessages23And24() {
        Log.INFO(TAG, "");
        if (uiHandler2 != null) {
            uiHandler2.removeMessages(24);
            uiHandler2.removeMessages(23);
        }
    }

    private void cancelMessage26() {
        Log.INFO(TAG, "");
        if (uiHandler2 != null) {
            uiHandler2.removeMessages(26);
        }
    }

    private void cancelMessage31() {
        Log.INFO(TAG, "");
        if (uiHandler2 != null) {
            uiHandler2.removeMessages(31);
        }
    }

    private void cancelMessage27() {
        Log.INFO(TAG, "");
        if (uiHandler2 != null) {
            uiHandler2.removeMessages(27);
        }
    }

    private void cancelMessage28() {
        Log.INFO(TAG, "");
        if (uiHandler2 != null) {
            uiHandler2.removeMessages(28);
        }
    }

    private void cancelMessage29() {
        Log.INFO(TAG, "");
        if (uiHandler2 != null) {
            uiHandler2.removeMessages(29);
        }
    }

    private void cancelMessage4() {
        Log.INFO(TAG, "");
        if (uiHandler2 != null) {
            uiHandler2.removeMessages(4);
        }
    }

    private void cancelMessage30() {
        Log.INFO(TAG, "");
        if (uiHandler2 != null) {
            uiHandler2.removeMessages(30);
        }
    }

    public void cancelMessages18And19() {
        Log.INFO(TAG, "");
        if (uiHandler2 != null) {
            uiHandler2.removeMessages(18);
            uiHandler2.removeMessages(19);
        }
    }

    /**
     * The record (snap) button appears only while connected and while the cancel-record button is
     * not visible.
     */
    private void showRecordButton() {
        if (isConnected && cancelRecordButton.getVisibility() != View.VISIBLE) {
            Log.DEBUG(TAG, "Showing record button");
            snapButton.setVisibility(View.VISIBLE);
        } else {
            Log.DEBUG(TAG, "cant show record button");
        }
    }

    /**
     * The buttons are swapped before the request is sent. onMakePublicResult later resets them
     * from isPublicCall.
     */
    private void makeRoomPublic() {
        Log.TRACE(TAG, "");
        makePrivateButton.setVisibility(View.INVISIBLE);
        makePublicButton.setVisibility(View.VISIBLE);
        clientConnection.makePublic();
    }

    private void onPublicRoomChanged() {
    }

    /**
     * Handles the reply to makeRoomPublic. It ignores the reply if the activity is finishing or
     * the call is already public; a successful reply switches the UI, and a failed one shows a
     * dialog.
     */
    public void onMakePublicResult(boolean result) {
        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: resultOfMakeRoomPublic: isPublicCall: " + isPublicCall + " :success : " + result);
        Log.TRACE(TAG, "resultOfMakeRoomPublic(" + result + ")");
        if (isFinishing()) {
            return;
        }
        if (isPublicCall) {
            return;
        }
        if (result) {
            onPrivateToPublicChange();
            onPublicRoomChanged();
        } else {
            String msg = getString(R.string.livecall_make_room_public_error);
            Log.ERROR(TAG, msg);
            UiUtils.showInfoDialog(msg, null, this, null);
        }
        // Re-syncs both buttons with the actual flag, which undoes the optimistic swap from
        // makeRoomPublic when the request failed.
        makePrivateButton.setVisibility(isPublicCall ? View.INVISIBLE : View.VISIBLE);
        makePublicButton.setVisibility(isPublicCall ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Decides the visibility of nonMemberButton, then hides every other call button.
     */
    private void updateCallButtons() {
        Log.TRACE(TAG, "");
        // With YouTube enabled, only moderators see the button and get the current user id pushed
        // to youtubeManager.
        if (youtubeEnabled) {
            if (isModerator) {
                nonMemberButton.setVisibility(View.VISIBLE);
                if (youtubeManager != null) {
                    youtubeManager.setCurrentUserId(CommonUtils.getCurrentUserId());
                }
            } else {
                nonMemberButton.setVisibility(View.GONE);
            }
        } else {
            // This copies addContactButton's visibility before the next line hides it, so swapping
            // the two lines would always hide nonMemberButton.
            nonMemberButton.setVisibility(addContactButton.getVisibility());
        }
        addContactButton.setVisibility(View.GONE);
        youtubeButton.setVisibility(View.GONE);
        flipCameraButton.setVisibility(View.GONE);
        flagLeftButton.setVisibility(View.GONE);
        incomingVideoButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);
        micButton.setVisibility(View.GONE);
        hangupButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
    }

    /**
     * Switches the screen into public-call mode. The flags are changed first so that
     * updateCallButtons, switchUserListAdapter, setupBottomBar and updateTopBar all see the public
     * state.
     */
    private void onPrivateToPublicChange() {

        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: onPrivateToPublicChange: Start: isPublicCall: " + isPublicCall);
        Log.TRACE(TAG, "");
        isPublicCall = true;
        isGroupCall2 = false;
        chatOpen = false;
        isCallToSelected = false;

        callActive = false;

        // Peer call state is reset only if the activity is not finishing.
        if (!isFinishing()) {
            OncamApplication.getInstance().resetPeerCallState();
        }

        rootLayout.setBackgroundColor(Color.WHITE);

        onVideoInputStateChanged(false);
        onOrientationChange();
        callControls.reset();

        updateCallButtons();
        avatarLayout.setVisibility(View.INVISIBLE);
        inviteButton.setVisibility(View.INVISIBLE);
        mainLayout2.setVisibility(View.GONE);
        inactiveBar.setVisibility(View.VISIBLE);

        switchUserListAdapter();
        setupBottomBar();
        updateTopBar();

        // For non-host users the forward call checkbox is hidden but still gets its listener, so
        // it reacts if it is shown again later.
        if (!isHostCall()) {
            forwardCallCheckBox.setVisibility(View.GONE);
            forwardCallCheckBox.setOnCheckedChangeListener(new ForwardCallCheckListener());
        }

        // While the follow overlay is visible, followers are not notified and the camera preview
        // stays as it is.
        if (!followOverlayVisible) {
            if (isHostCall()) {
                Log.DEBUG(TAG, "notify followers");
                onIncomingReady();
            }

            Log.DEBUG(TAG, "calling hideCapturePreview");
            hideCameraPreview();
            Log.DEBUG(TAG, "calling setCapturePreviewAsOverlay");
        }

        // showChatControls schedules the controls timeout (message 5), and any pending message 27
        // is then withdrawn before the YouTube session starts.
        showChatControls();
        cancelMessage27();

        startYoutubeSession();

        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: onPrivateToPublicChange: End: isPublicCall: " + isPublicCall);
    }

    /**
     * Reacts only when the box becomes checked, and disables it on the spot so a second change
     * cannot start the flow again.
     */
    class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                buttonView.setEnabled(false);
                // Acts only for the forward call checkbox and only while forwardCallLayout is not
                // already visible.
                if (R.id.forwardcall == buttonView.getId() && forwardCallLayout.getVisibility() != View.VISIBLE) {
                    Log.INFO(TAG, "Forward call button clicked");
                    showChatControls();
                    // The "firstForwardCall" preference defaults to true, so the first forward
                    // shows an introductory dialog. Later forwards call enableForwardCall
                    // directly.
                    if (preferences.getBoolean("firstForwardCall", true)) {
                        showFirstForwardCallDialog();
                    } else {
                        enableForwardCall();
                    }
                }
            }
        }
    }

}
