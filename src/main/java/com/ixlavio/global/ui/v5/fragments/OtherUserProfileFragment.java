/*
 * Shows another user's profile tile with an avatar, names and actions to mute that user's
 * notifications, follow or unfollow them, remove their video from a call, or open settings once
 * their block state is known. A factory method sets the profile fields directly. onCreate reads
 * the per-user mute setting and builds the image options, onViewCreated binds the views, and
 * onActivityCreated draws them through updateViews, which loadProfile also calls after a fresh
 * profile arrives. Clicks go through one shared listener to confirmation dialogs or service
 * requests, and service callbacks are posted back to the UI thread before they touch views. A
 * follow change is drawn first and flipped back if the request fails.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.BlockedUserData;
import com.ixlavio.global.model.BlockedUserInfo;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;

/**
 * State lives in plain fields set by the factory methods and setters, and onCreate already reads
 * userId, so these fields must be set before the fragment is created.
 */
public class OtherUserProfileFragment extends BaseFragment {

    private static final String TAG = OtherUserProfileFragment.class.getSimpleName();

    private ImageView avatarImage;

    private TextView fullNameText;

    private TextView userNameText;

    private ImageView settingsIcon;

    private ImageView notiIcon;

    private TextView notiMsgText;

    private ImageView friendsIcon;

    private TextView friendsMsgText;

    private ImageView removeVideoIcon;

    private TextView removeVideoMsgText;

    private int userId;

    private String firstName;

    private String lastName;

    private String fullName;

    private String userName;

    private String profilePicture;

    private boolean isFriend;

    /**
     * Fragment to put into the main frame on the next back press; handleBackPressed uses it once
     * and then clears it.
     */
    private BaseFragment pendingFragment;

    private DisplayImageOptions displayOptions;

    /**
     * True when notifications from userId are muted. It is read from the session in onCreate and
     * flipped by toggleNotification together with the stored setting.
     */
    private boolean notificationOff;

    /**
     * One TileOptionsListener instance serves all five clickable views and tells them apart by
     * view id.
     */
    private View.OnClickListener clickListener;

    private ProgressBar progressBar;

    RelativeLayout addFriendLayout;

    RelativeLayout removeVideoLayout;

    RelativeLayout muteNotificationLayout;

    /**
     * Worker looked up by key; sendHiMessage posts the XMPP send to it so the network write runs
     * off the UI thread.
     */
    protected AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");

    private AsyncNetworkThread messageThread = AsyncNetworkThread.getInstance("_xmpp");

    /**
     * Only the eight-argument factory sets this. In every other case it stays false and
     * onViewCreated hides the remove-video row.
     */
    private boolean showRemoveVideo;

    /**
     * Full factory: copies every profile field, including whether the remove-video row is shown.
     */
    public static OtherUserProfileFragment newInstance(int userId, String firstName, String lastName, String fullName,
            String userName, String profilePicture, boolean isFriend, boolean showRemoveVideo) {
        OtherUserProfileFragment fragment = new OtherUserProfileFragment();
        fragment.userId = userId;
        fragment.firstName = firstName;
        fragment.lastName = lastName;
        fragment.fullName = fullName;
        fragment.userName = userName;
        fragment.profilePicture = profilePicture;
        fragment.isFriend = isFriend;
        fragment.showRemoveVideo = showRemoveVideo;
        return fragment;
    }

    /**
     * Same as the full factory except that showRemoveVideo keeps its default false, so the
     * remove-video row is hidden.
     */
    public static OtherUserProfileFragment newInstance(int userId, String firstName, String lastName, String fullName,
            String userName, String profilePicture, boolean isFriend) {
        OtherUserProfileFragment fragment = new OtherUserProfileFragment();
        fragment.userId = userId;
        fragment.firstName = firstName;
        fragment.lastName = lastName;
        fragment.fullName = fullName;
        fragment.userName = userName;
        fragment.profilePicture = profilePicture;
        fragment.isFriend = isFriend;
        return fragment;
    }

    /**
     * For when only the id is known. Every text field is an empty string, so the default avatar
     * and blank names show until loadProfile replaces them, and isFriend false hides the settings
     * icon and the mute row.
     */
    public static OtherUserProfileFragment newInstance(int userId) {
        OtherUserProfileFragment fragment = new OtherUserProfileFragment();
        fragment.userId = userId;
        fragment.firstName = "";
        fragment.lastName = "";
        fragment.fullName = "";
        fragment.userName = "";
        fragment.profilePicture = "";
        fragment.isFriend = false;
        return fragment;
    }

    /**
     * The setters change only fields and redraw nothing. A userId set after onCreate does not
     * reread notificationOff.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; child views are looked up in onViewCreated.
        return inflater.inflate(R.layout.v5_fragment_remote_tile_user_profile, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        OncamApplication oncamApplication = (OncamApplication) getActivity().getApplication();

        // When the application reports its null state, the hosting activity is closed. Nothing
        // else in this method follows the finish call.
        if (oncamApplication.isAppNullState()) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs userId already set, which each factory method does. The muted state is read once
        // here, not on every resume.
        notificationOff = OncamApplication.getInstance().getSession().getNotificationSettings().isNotificationOffForUser(userId);

        // Null or empty URLs and failed loads fall back to the default avatar drawable. Loaded
        // images are cached in memory and on disk, which is why loadAvatar can clear both caches.
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).build();

        clickListener = new TileOptionsListener();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) view.findViewById(R.id.v5_pb_progress);
        avatarImage = ((ImageView) view.findViewById(R.id.v5_iv_other_user_profile_avatar));
        settingsIcon = (ImageView) view.findViewById(R.id.v5_tv_other_user_settings);
        notiIcon = (ImageView) view.findViewById(R.id.v5_iv_other_user_noti_icon);
        friendsIcon = (ImageView) view.findViewById(R.id.v5_iv_other_user_friends_icon);
        removeVideoIcon = (ImageView) view.findViewById(R.id.v5_iv_remove_video_icon);

        fullNameText = (TextView) view.findViewById(R.id.v5_other_user_fullname);
        userNameText = (TextView) view.findViewById(R.id.v5_other_user_username);

        notiMsgText = (TextView) view.findViewById(R.id.v5_tv_other_user_noti_msg);
        friendsMsgText = (TextView) view.findViewById(R.id.v5_tv_other_user_friends_msg);
        removeVideoMsgText = (TextView) view.findViewById(R.id.v5_iv_remove_video_msg);

        muteNotificationLayout = (RelativeLayout) view.findViewById(R.id.muteNotificationBase);
        addFriendLayout = (RelativeLayout) view.findViewById(R.id.addFriendBase);
        removeVideoLayout = (RelativeLayout) view.findViewById(R.id.removeVideoBase);

        // The row's visibility is set each time the views are created, from the flag chosen when
        // the fragment was built.
        if (!showRemoveVideo) {
            removeVideoLayout.setVisibility(View.GONE);
        } else {
            removeVideoLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First draw from the fields set by the factory. Views and listeners are ready only after
        // this call.
        updateViews();
    }

    /**
     * Replaces the dialog frame with the settings fragment and passes it the block state found by
     * loadBlockState. The animations come from the new fragment's own getters.
     */
    private void showTileFragment(boolean isBlocked) {

        BaseFragment fragment = OtherUserSettingsFragment.newInstance(userId, isBlocked, userName);
        FragmentTransaction fTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fTransaction.setCustomAnimations(fragment.getEnterAnimation(), fragment.getExitAnimation());
        fTransaction.replace(R.id.gotoliveDialogFrameLayout, fragment);
        fTransaction.commit();
    }

    /**
     * Writes the opposite setting to the session first, then flips the local flag and redraws the
     * icon and text. Example: muted (true) calls turnOn, the flag becomes false, the icon becomes
     * selected and the "on" text shows.
     */
    private void toggleNotification() {

        if (notificationOff) {
            OncamApplication.getInstance().getSession().getNotificationSettings().turnOnNotificationForUser(userId);
        } else {
            OncamApplication.getInstance().getSession().getNotificationSettings().turnOffNotificationForUser(userId);
        }

        notificationOff = (notificationOff) ? false : true;
        // The icon is selected when notifications are on, the reverse of the flag.
        notiIcon.setSelected(!notificationOff);
        notiMsgText.setText((notificationOff) ? getResources().getString(R.string.v5_tv_other_user_noti_msg_off) : getResources()
                .getString(R.string.v5_tv_other_user_noti_msg_on));

    }

    /**
     * Asks before toggling. The message follows the current state, so a muted user gets the enable
     * question. The name prefers a non-empty fullName and otherwise falls back to first and last
     * name.
     */
    private void confirmNotificationChange() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        String localizedFullName = "";

        if (fullName != null && !fullName.isEmpty()) {
            localizedFullName = UiUtils.getLocalizedFullName(fullName);
        } else {
            localizedFullName = UiUtils.getLocalizedFullName(firstName, lastName);
        }
        alertDialogBuilder.setMessage(String.format(Locale.getDefault(), (notificationOff)
                ? getResources().getString(R.string.v5_other_user_confirm_noti_enable)
                : getResources().getString(R.string.v5_other_user_confirm_noti_disable), localizedFullName));
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                toggleNotification();
                dialog.dismiss();
            }

        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Any failure while creating or showing the dialog is caught and ignored, so the click
        // then does nothing.
        try {
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * Works like confirmNotificationChange but for following: a current friend gets the unfriend
     * question, and OK passes control to setFollowState.
     */
    private void confirmFriendChange() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        String localizedFullName = "";

        if (fullName != null && !fullName.isEmpty()) {
            localizedFullName = UiUtils.getLocalizedFullName(fullName);
        } else {
            localizedFullName = UiUtils.getLocalizedFullName(firstName, lastName);
        }
        alertDialogBuilder.setMessage(String.format(Locale.getDefault(), (isFriend)
                ? getResources().getString(R.string.v5_other_user_confirm_unfriend)
                : getResources().getString(R.string.v5_other_user_confirm_friend), localizedFullName));
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setFollowState();
                dialog.dismiss();
            }

        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        try {
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * Redraws every view from the fields. Names prefer first and last name when both are non-null,
     * the reverse of the dialogs, and the name text is left untouched when firstName or lastName
     * is null and fullName is null too. Listeners are attached here, so clicks work only after the
     * first draw.
     */
    private void updateViews() {
        showAvatar(profilePicture);

        if (firstName != null && lastName != null) {
            UiUtils.setFullName(fullNameText, firstName, lastName);
        } else if (fullName != null) {
            UiUtils.setFullName(fullNameText, fullName);
        }
        UiUtils.setUserName(userNameText, userName);
        notiIcon.setSelected(!notificationOff);

        notiMsgText.setText((notificationOff) ? getString(R.string.v5_tv_other_user_noti_msg_off)
                : getString(R.string.v5_tv_other_user_noti_msg_on));

        friendsIcon.setSelected(isFriend);

        // Settings and mute controls appear only for friends. The settings icon becomes INVISIBLE
        // so it keeps its space, while the mute row becomes GONE and collapses. setFollowState
        // and revertFollowState repeat this rule.
        if (isFriend) {
            settingsIcon.setVisibility(View.VISIBLE);
            muteNotificationLayout.setVisibility(View.VISIBLE);
        } else {
            settingsIcon.setVisibility(View.INVISIBLE);
            muteNotificationLayout.setVisibility(View.GONE);
        }

        // Setting the same listener again on a redraw replaces the earlier one, so clicks are not
        // doubled.
        notiIcon.setOnClickListener(clickListener);
        settingsIcon.setOnClickListener(clickListener);
        avatarImage.setOnClickListener(clickListener);
        friendsIcon.setOnClickListener(clickListener);
        removeVideoIcon.setOnClickListener(clickListener);
    }

    /**
     * Posted to the UI thread because the callers include service callbacks on other threads.
     * Nothing is done when the fragment is no longer attached to an activity.
     */
    private void hideProgress() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posted through the activity so the same call works from any thread.
     */
    private void showProgress() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Slide animations returned for transactions that read them from this fragment.
     */
    @Override
    public int getEnterAnimation() {
        Log.TRACE(TAG, "");
        return R.anim.translate_top_down;
    }

    @Override
    public int getExitAnimation() {
        Log.TRACE(TAG, "");
        return R.anim.translate_bottom_up;
    }

    private void showAvatar(String imageUrl) {

        Log.INFO(TAG, "");

        loadAvatar(imageUrl, false);
    }

    /**
     * With clearCache set, the URL's entries are first removed from both caches, so the image is
     * fetched again instead of coming from an old copy. The view is bound with the options built
     * in onCreate, so this must run after onCreate and onViewCreated.
     */
    public void loadAvatar(String imageUrl, boolean clearCache) {

        Log.DEBUG(TAG, "Displaying avatar image from url: " + imageUrl);

        if (clearCache) {
            MemoryCacheUtils.removeFromCache(imageUrl, ImageLoader.getInstance().getMemoryCache());
            DiskCacheUtils.removeFromCache(imageUrl, ImageLoader.getInstance().getDiscCache());

        }

        ImageLoader.getInstance().displayImage(imageUrl, avatarImage, displayOptions);
    }

    /**
     * Fetches the profile for userId and, on success, replaces every profile field and redraws.
     * The progress bar is hidden on the bulk, error and exception paths, and on the result path
     * while the fragment still has an activity.
     */
    public void loadProfile(final int userId) {
        showProgress();
        final WeakReference<OtherUserProfileFragment> fragmentRef = new WeakReference<OtherUserProfileFragment>(this);

        if (fragmentRef != null && fragmentRef.get() != null) {
            final IOncamHTTPResponse.Stub responseHandler = new IOncamHTTPResponse.Stub() {

                @Override
                public void onBulkResult(boolean arg0, HTTPObject[] arg1, Bundle arg2) throws RemoteException {
                    hideProgress();
                    UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: onBulkResult");
                }

                @Override
                public void onError(ParcelableException ex) throws RemoteException {
                    UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: onError");
                    Log.ERROR(TAG, "webservice for profile page returned error");
                    OncamApplication.exceptionTrap(ex.getException());
                    hideProgress();
                }

                @Override
                public void onResult(boolean isSuccess, final HTTPObject result, Bundle arg2) throws RemoteException {
                    UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: onResult");
                    Log.DEBUG(TAG, "webservice for profile page returned success");

                    // The result path touches the fragment only while the reference and its
                    // activity are both still present.
                    if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                        fragmentRef.get().hideProgress();

                        fragmentRef.get().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.TRACE(TAG, "runOnUiThread()");

                                // A null result leaves every field and view as they were.
                                OtherUserProfileInfo profileInfo = ((OtherUserProfileInfo) result);

                                if (profileInfo != null) {
                                    OtherUserProfileFragment.this.userId = userId;
                                    OtherUserProfileFragment.this.firstName = profileInfo.firstName;
                                    OtherUserProfileFragment.this.lastName = profileInfo.lastName;
                                    // fullName is rebuilt from the new first and last name, so the
                                    // dialogs and updateViews show the same name.
                                    OtherUserProfileFragment.this.fullName = UiUtils.getLocalizedFullName(profileInfo.firstName, profileInfo.lastName);
                                    OtherUserProfileFragment.this.userName = profileInfo.userName;
                                    OtherUserProfileFragment.this.profilePicture = profileInfo.profilePicture;
                                    // The follow flag comes from the server, so updateViews shows
                                    // or hides the settings icon and mute row to match it.
                                    OtherUserProfileFragment.this.isFriend = profileInfo.isFollow;

                                    updateViews();
                                }
                            }
                        });
                    }

                }
            };
            try {
                // The service gets both the viewed user's id and the signed-in user's id.
                OncamApplication.getInstance().getService()
                        .v4_getOtherUserProfile(userId, OncamApplication.getInstance().getSession().getUserId(), responseHandler);
            } catch (RemoteException e) {
                UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: Exception");
                Log.ERROR(TAG, "Exception: " + e.getMessage());
                OncamApplication.exceptionTrap(e);

                hideProgress();
            }
        }

    }

    /**
     * Loads the block state of the given user. The onBlockStateResult method is get called with results
     */
    private void loadBlockState(final int userId, final String username) {
        showProgress();
        final WeakReference<OtherUserProfileFragment> fragmentRef = new WeakReference<OtherUserProfileFragment>(this);

        if (fragmentRef != null && fragmentRef.get() != null) {

            try {
                // Passes the signed-in user's id and the viewed username. The reply is checked
                // below for an entry matching this user.
                OncamApplication.getInstance().getService()
                        .v4_getBlockedUnblockedUsersList(true, OncamApplication.getInstance().getSession().getUserId(), 1, username,
                                new IOncamHTTPResponse.Stub() {
                                    @Override
                                    public void onBulkResult(boolean isSuccess, HTTPObject[] result, Bundle data)
                                            throws RemoteException {
                                    }

                                    @Override
                                    public void onError(ParcelableException e) throws RemoteException {
                                        // On error, failure is reported on the UI thread, which
                                        // shows the error toast instead of opening settings. The
                                        // isAdded check drops results that arrive after the
                                        // fragment was removed.
                                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadKeys.UI).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (fragmentRef.get() == null || !fragmentRef.get().isAdded()) {
                                                    return;
                                                }
                                                fragmentRef.get().onBlockStateResult(false, false);
                                            }
                                        });

                                        OncamApplication.exceptionTrap(e.getException());
                                    }

                                    @Override
                                    public void onResult(boolean arg0, HTTPObject httpObject, Bundle responseData)
                                            throws RemoteException {
                                        // Read before posting so the runnable only needs the final
                                        // local.
                                        final BlockedUserData blockedUserData = (BlockedUserData) httpObject;
                                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadKeys.UI).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (fragmentRef.get() == null || !fragmentRef.get().isAdded()) {
                                                    return;
                                                }
                                                boolean isBlocked = false;
                                                // A null response counts as blocked. A list containing
                                                // an entry equal to (userId, username) counts as
                                                // blocked. A null or empty list, or any other list,
                                                // counts as not blocked. The
                                                // equality check depends on BlockedUserInfo.equals.
                                                if (blockedUserData == null) {
                                                    isBlocked = true;
                                                } else {
                                                    ArrayList<BlockedUserInfo> blockedInfoList = blockedUserData.blockedinfolist;
                                                    if (blockedInfoList != null
                                                            && blockedInfoList.contains(new BlockedUserInfo(userId, username))) {
                                                        isBlocked = true;
                                                    } else {
                                                        isBlocked = false;
                                                    }
                                                }
                                                fragmentRef.get().onBlockStateResult(true, isBlocked);
                                            }
                                        });
                                    }
                                });
            } catch (Exception e) {
                // Any failure while starting the request, not only RemoteException, reports
                // failure at once on the calling thread.
                e.printStackTrace();
                onBlockStateResult(false, false);
            }
        }

    }

    /**
     * Callback from the loadBlockState method
     */
    private void onBlockStateResult(boolean success, boolean isBlocked) {
        // Progress is hidden on both outcomes. Success opens the settings fragment with the block
        // flag, and failure shows a long toast.
        hideProgress();
        if (success) {
            showTileFragment(isBlocked);
        } else {
            Toast.makeText(getActivity(), getString(R.string.v5_other_user_info_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the new follow state on screen before the request so the tile responds at once.
     * onResult and onBulkResult leave it as it is, while onError and a RemoteException call
     * revertFollowState, which flips it back once and shows an error. Example: not a friend, OK
     * pressed, isFriend becomes true, the settings icon and mute row appear, and the service is
     * asked to follow; on error both disappear again.
     */
    private void setFollowState() {
        isFriend = !isFriend;
        friendsIcon.setSelected(isFriend);
        if (isFriend) {
            settingsIcon.setVisibility(View.VISIBLE);
            muteNotificationLayout.setVisibility(View.VISIBLE);
        } else {
            settingsIcon.setVisibility(View.INVISIBLE);
            muteNotificationLayout.setVisibility(View.GONE);
        }
        try {
            Log.DEBUG(TAG, "sendWebServiceForSetFollowState(, " + isFriend + ")");
            // Sends the signed-in user's id, the viewed user's id and the new flag.
            OncamApplication.getInstance().getService()
                    .setFollowState(OncamApplication.getInstance().getSession().getUserId(), userId, isFriend, new IOncamHTTPResponse.Stub() {

                        @Override
                        public void onBulkResult(boolean arg0, HTTPObject[] arg1, Bundle arg2) throws RemoteException {

                            Log.INFO(TAG, "sendWebServiceForSetFollowState");

                        }

                        @Override
                        public void onError(ParcelableException arg0) throws RemoteException {
                            arg0.getException().printStackTrace();
                            revertFollowState(R.string.failed_updating_follow_state);
                        }

                        @Override
                        public void onResult(boolean b, HTTPObject object, Bundle data) throws RemoteException {

                        }
                    });
        } catch (RemoteException e) {
            Log.ERROR(TAG, "sendWebServiceForSetFollowState RemoteException");
            e.printStackTrace();
            revertFollowState(R.string.failed_updating_follow_state);
        }
    }

    /**
     * Revert follow state
     * 
     * @param messageId
     */
    private void revertFollowState(final int messageId) {
        // Flips isFriend back and redraws, so it must follow exactly one earlier flip in
        // setFollowState. It is posted to the UI thread because onError arrives on a service
        // thread.
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadKeys.UI).post(new Runnable() {
            @Override
            public void run() {
                showErrorDialog(messageId);
                isFriend = !isFriend;
                friendsIcon.setSelected(isFriend);
                if (isFriend) {
                    settingsIcon.setVisibility(View.VISIBLE);
                    muteNotificationLayout.setVisibility(View.VISIBLE);
                } else {
                    settingsIcon.setVisibility(View.INVISIBLE);
                    muteNotificationLayout.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Show error dialog
     * 
     * @param messageId
     */
    private void showErrorDialog(final int messageId) {
        // Posted to the UI handler so it can be called from any thread. It is skipped once the
        // fragment has no activity, and a failure while showing the dialog is ignored.
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadKeys.UI).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Log.TRACE(TAG, "showAlertDialog");

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(messageId);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    try {
                        dialog.show();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Sends a fixed greeting from string resources as an XMPP chat message and then shows a toast
     * naming the recipient. Nothing is sent when that string is empty.
     */
    private void sendHiMessage() {
        // The recipient is the user id joined to a fixed domain.
        String to = String.valueOf(userId + "@chatweb.example");
        String text = getResources().getString(R.string.v5_iv_other_user_hi_icon);

        if (text == null || text.length() == 0) {
            return;
        }

        // The message goes into the shared conversation list before sending, and its unique id is
        // reused as the packet id, so the list entry and the packet carry the same id.
        ConversationMessage conversationMessage = new ConversationMessage();

        conversationMessage.setFromUserId(OncamApplication.getInstance().getSession().getUserId());
        conversationMessage.setToUserId(CommonUtils.toInt(to));
        conversationMessage.setMessage(text);
        conversationMessage.setDate(new Date());
        conversationMessage.setMsgId(CommonUtils.generateUniqueMsgId());

        OncamXmppConnection.getInstance().getConversationList().add(conversationMessage);

        Log.INFO(TAG, "Sending text " + text + " to " + to);

        final Message msg = new Message(to, Message.Type.chat);
        msg.setBody(text);
        // The sender is set only when a connection exists; the packet is built either way.
        if (OncamXmppConnection.getInstance().getConnection() != null) {
            msg.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
        }
        msg.setPacketID(conversationMessage.getMsgId());

        // The send runs on the worker. An exception thrown from call reaches onException, which
        // shows the failure toast on the UI thread.
        networkThread.post(new AsyncNetworkThread.NetworkTask<Void>() {

            @Override
            public Void call() throws Exception {
                return doSend();
            }

            public Void doSend() throws Exception {
                // The packet is sent only while a connection exists.
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(msg);
                }

                // The toast goes through the UI thread because this code runs on the worker.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String fullname = "";

                        if (fullName != null && !fullName.isEmpty()) {
                            fullname = UiUtils.getLocalizedFullName(fullName);
                        } else {
                            fullname = UiUtils.getLocalizedFullName(firstName, lastName);
                        }
                        Toast.makeText(getActivity(), String.format(Locale.getDefault(), getResources()
                                .getString(R.string.v5_tv_other_user_hi_msg_sent), fullname), Toast.LENGTH_LONG).show();

                    }

                });
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String fullname = "";
                        if (fullName != null && !fullName.isEmpty()) {
                            fullname = UiUtils.getLocalizedFullName(fullName);
                        } else {
                            fullname = UiUtils.getLocalizedFullName(firstName, lastName);
                        }
                        Toast.makeText(getActivity(), String.format(Locale.getDefault(), getResources()
                                .getString(R.string.v5_tv_other_user_hi_msg_send_error), fullname), Toast.LENGTH_LONG).show();

                    }
                });
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        // A pending fragment replaces the main frame once and is then cleared, so a later back
        // press does not reuse it. The back press always goes on to the base class.
        if (pendingFragment != null) {
            FragmentTransaction fTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fTransaction.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
            fTransaction.replace(R.id.gotoliveFrameLayout, pendingFragment);
            fTransaction.commit();

            pendingFragment = null;
        }
        return super.handleBackPressed();
    }

    public void setPendingFragment(BaseFragment fragment) {
        this.pendingFragment = fragment;
    }

    /**
     * Routes clicks by view id. The avatar id is matched but does nothing.
     */
    class TileOptionsListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.v5_iv_other_user_profile_avatar:
                    break;

                case R.id.v5_tv_other_user_settings:
                    // Settings open only after the block state has been loaded.
                    loadBlockState(userId, userName);
                    break;

                case R.id.v5_iv_other_user_noti_icon:
                    confirmNotificationChange();
                    break;

                case R.id.v5_iv_other_user_friends_icon:
                    confirmFriendChange();
                    break;

                case R.id.v5_iv_remove_video_icon:
                    // Removes the user's video from the current call by username, then closes this
                    // tile with a back press while the activity is still running. Nothing happens
                    // when there is no call manager.
                    if (CallManager.getInstance() != null) {
                        UiUtils.logLn("PG: TILE_OPTIONS: remove video tile");
                        CallManager.getInstance().removeUser(userName);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().onBackPressed();
                        }
                    }
                    break;
                default:
                    break;

            }
        }

    }
}
