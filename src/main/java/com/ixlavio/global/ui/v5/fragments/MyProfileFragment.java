/*
 * Shows the signed-in user's own profile screen and acts as a menu to related screens. Views are
 * looked up and wired in onActivityCreated, filled from the session, and given follower and
 * following counts read from preferences. A server fetch then runs in the background, and on
 * success it sends a "FollowersAndFollowingRefresh" broadcast; the receiver, registered only
 * between onResume and onPause, re-reads the counts. One listener maps each clicked view to a
 * fragment that replaces the contents of gotoliveFrameLayout. Logout clears stored data on the DB
 * executor, ends any live call, removes media folders, then moves the app state machine to its
 * log-off state.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.DbExecutor;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

public class MyProfileFragment extends BaseFragment
{
    private static final String TAG = MyProfileFragment.class.getSimpleName();
    /**
     * All view fields stay null until onActivityCreated binds them, so no method that touches them
     * may run before that.
     */
    private View closeView;
    private View backView;
    private ProfileClickListener clickListener;
    private ImageView avatarView;
    private ImageView editProfileView;
    private TextView fullNameView;
    private TextView userNameView;
    private TextView followersView;
    private TextView followingView;
    private TextView changePasswordView;
    private TextView notificationView;
    private TextView aboutView;
    private TextView logoutView;
    private TextView qrCodeView;
    private TextView buyPointsView;
    /**
     * Built once in onCreate and reused for every avatar load in this fragment.
     */
    private DisplayImageOptions avatarOptions;
    private LinearLayout followersContainer;
    private LinearLayout followingContainer;

    /**
     * A single instance is kept so that onPause unregisters the same object that onResume
     * registered.
     */
    private RefreshReceiver refreshReceiver = new RefreshReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.TRACE(TAG, "");
        // A view from the base class is used if it gives one; the layout is inflated only when it
        // returns null.
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if(root == null)
        root = (ViewGroup) inflater.inflate(R.layout.v5_fragment_my_profile, null);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "");
        clickListener = new ProfileClickListener();
        // The default avatar drawable is shown both when the URL is empty and when loading fails,
        // and the image is cached in memory and on disk.
        avatarOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true)
                .considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.TRACE(TAG, "");
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the root view.
        closeView = getView().findViewById(R.id.closeImageView);
        backView = getView().findViewById(R.id.backTextView);
        avatarView = (ImageView) getView().findViewById(R.id.userAvatarImageView);
        fullNameView = (TextView) getView().findViewById(R.id.fullNameTextView);
        userNameView = (TextView) getView().findViewById(R.id.userNameTextView);
        followersView = (TextView) getView().findViewById(R.id.followersTextView);
        followingView = (TextView) getView().findViewById(R.id.followingTextView);
        changePasswordView = (TextView) getView().findViewById(R.id.changePasswordTextView);
        notificationView = (TextView) getView().findViewById(R.id.notificationTextView);
        aboutView = (TextView) getView().findViewById(R.id.aboutTextView);
        logoutView = (TextView) getView().findViewById(R.id.logoutTextView);
        qrCodeView = (TextView) getView().findViewById(R.id.myQrCodeTextView);
        buyPointsView = (TextView) getView().findViewById(R.id.buyPointsTextView);
        editProfileView = (ImageView) getView().findViewById(R.id.editProfileImageView);
        followersContainer = (LinearLayout) getView().findViewById(R.id.followers_base_view);
        followingContainer = (LinearLayout) getView().findViewById(R.id.following_base_view);

        // Every clickable entry shares one listener, which tells them apart by view id.
        closeView.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
        followersContainer.setOnClickListener(clickListener);
        followingContainer.setOnClickListener(clickListener);
        changePasswordView.setOnClickListener(clickListener);
        notificationView.setOnClickListener(clickListener);
        aboutView.setOnClickListener(clickListener);
        logoutView.setOnClickListener(clickListener);
        qrCodeView.setOnClickListener(clickListener);
        editProfileView.setOnClickListener(clickListener);
        buyPointsView.setOnClickListener(clickListener);
        // Filling the views here means it repeats each time the view hierarchy is recreated, not
        // only once per fragment instance.
        updateProfileViews();

    }
    @Override
    public void onResume()
    {
        Log.TRACE(TAG, "");
        super.onResume();
        // The receiver is registered only while the activity exists and is not finishing.
        if(getActivity() != null && !getActivity().isFinishing())
        {
           getActivity().registerReceiver(refreshReceiver, new IntentFilter("FollowersAndFollowingRefresh"));
        }
    }

    @Override
    public void onPause()
    {
        Log.TRACE(TAG, "");
        super.onPause();
        if(getActivity() != null)
        {
            try
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, for example when onResume skipped registration. The empty catch
                // keeps onPause from failing in that case.
                getActivity().unregisterReceiver(refreshReceiver);
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void onDestroy()
    {
        Log.TRACE(TAG, "");
        super.onDestroy();
    }

    /**
     * Fills the header from the session's user info, starts the server fetch, and shows the counts
     * stored so far. Updated counts arrive later through the broadcast.
     */
    private void updateProfileViews()
    {
        OncamSession session = OncamApplication.getInstance().getSession();
        // An empty URL or a failed load falls back to the avatar drawable set in avatarOptions.
        ImageLoader.getInstance().displayImage(session.getUserInfo().getProfilePictureUrl(), avatarView, avatarOptions);
        userNameView.setText("@" + session.getUserInfo().getUserName());
        String fullname = session.getUserInfo().getRealname();
        UiUtils.setFullName(fullNameView,fullname);
        // The fetch only starts the request, so showFollowCounts right after it shows the values
        // stored before this fetch.
        fetchProfileFromServer();
        showFollowCounts();

    }

    /**
     * Static, so it touches no view or fragment state. It passes the session user id as both ids,
     * which asks the other-user profile call for the user's own profile.
     */
    private static void fetchProfileFromServer()
    {
        Log.INFO(TAG, "");
        try
        {
            OncamApplication.getInstance()
                    .getService().v4_getOtherUserProfile(OncamApplication.getInstance().getSession().getUserIdValue(), OncamApplication.getInstance().getSession().getUserIdValue(), new IOncamHTTPResponse.Stub()
            {
                @Override
                public void onError(ParcelableException e) throws RemoteException
                {
                    // On error nothing is stored and no broadcast is sent, so the screen keeps its
                    // current values.
                    Log.ERROR(TAG, "webservice for profile page returned error");
                    OncamApplication.exceptionTrap(e.getException());
                }

                @Override
                public void onResult(boolean arg0, final HTTPObject result, Bundle arg2) throws RemoteException
                {
                    Log.DEBUG(TAG, "webservice for profile page returned success");

                    // The broadcast is sent only after setUserProfileInfo returns, so any receiver
                    // runs after the profile info has been stored.
                    final Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            CommonUtils.setUserProfileInfo((OtherUserProfileInfo)result);
                            UiUtils.logLn("JD: ANDROIDIV-3763: MyProfileOncamFragment: getMyProfileInfo: run");
                            // This goes through the application context, so it reaches
                            // RefreshReceiver only while the fragment is resumed. One sent while
                            // paused is not seen here.
                            OncamApplication.getInstance().sendBroadcast(new Intent("FollowersAndFollowingRefresh"));

                        }
                    };


                    // The work is handed to the background thread instead of running inside the
                    // service callback.
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BACKGROUND).post(runnable);
                }

                // Bulk results are not used by this call and are ignored.
                @Override
                public void onBulkResult(boolean value, HTTPObject[] openGraphResults, Bundle parameters) throws RemoteException
                {
                }
            });
        }
        catch(RemoteException e)
        {
            // A RemoteException from the service call is logged and passed to exceptionTrap, and
            // the screen keeps its session values.
            Log.ERROR(TAG, "Exception: " + e.getMessage());
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * The guard matters because the receiver can call this when no usable activity is present. A
     * missing "key_following" or "key_followers" preference shows as "0".
     */
    private void showFollowCounts()
    {
        if(getActivity() != null && !getActivity().isFinishing())
        {
            final OncamPreferences preferences = new OncamPreferences();
            final int followingCount = preferences.getInt("key_following", 0);
            final int followersCount = preferences.getInt("key_followers", 0);
            followingView.setVisibility(View.VISIBLE);
            // The count is turned into a String first, because TextView.setText(int) would treat
            // the int as a resource id.
            followingView.setText("" + followingCount);
            followersView.setVisibility(View.VISIBLE);
            followersView.setText("" + followersCount);
        }
    }
    /**
     * Shows a list dialog whose items come from R.array.logout_options. The position of the tapped
     * item selects the action.
     */
    public void showLogoutDialog(final Activity activity)
    {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setItems(R.array.logout_options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    // Item 0 runs the full logout(), which also clears stored data and media
                    // folders.
                    case 0:
                    {
                        logout();
                        dialog.dismiss();
                        break;
                    }
                    // Item 1 goes to the log-off state without clearing data or removing media
                    // folders. If a live-call instance exists, the call is ended first and the
                    // state change is posted to the background thread.
                    case 1:
                    {
                        dialog.dismiss();
                        OncamGoLive oncamGoLive = OncamGoLive.getInstance2();
                        if(oncamGoLive != null)
                        {
                            oncamGoLive.exitCallThen(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BACKGROUND).post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The activity passed to showLogoutDialog is handed to
                                            // the state machine as its single argument.
                                            OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[]{activity});
                                        }
                                    });
                                }
                            });
                        }
                        else
                        {
                            OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[]{activity});
                        }
                        break;
                    }
                    // Item 2 and any other position just close the dialog.
                    case 2:
                    {
                        dialog.dismiss();
                        break;
                    }
                    default:
                    {
                        dialog.dismiss();
                        break;
                    }
                }
            }
        });
        alertDialog.create().show();
    }

    /**
     * Clearing runs first on the DB executor. The later steps sit in a finally block, so logout
     * goes ahead even if clearing throws.
     */
    public void logout()
    {
        final Activity activity = getActivity();
        DbExecutor.getInstance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CommonUtils.clearDownloadDao();
                    CommonUtils.clearVideoRecordingDao();
                }
                catch(Exception e)
                {
                    // A failure while clearing is only printed, and control still reaches the
                    // finally block.
                    e.printStackTrace();
                }
                finally
                {
                    OncamGoLive oncamGoLive = OncamGoLive.getInstance2();
                    if(oncamGoLive != null)
                    {
                        // When a live call exists, media removal and the state change wait until
                        // exitCallThen runs its callback.
                        oncamGoLive.exitCallThen(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BACKGROUND).post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        CommonUtils.removeOncamMediaDirs();
                                        // The activity was read when logout() was called, so it
                                        // is still passed after the fragment is detached.
                                        OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[]{activity});
                                    }
                                });
                            }
                        });
                    }
                    else
                    {
                        // Without a live call, the same two steps are posted straight to the
                        // background thread, media folders first.
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BACKGROUND).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                CommonUtils.removeOncamMediaDirs();
                                OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[]{activity});

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Maps the clicked view id to a fragment to show. Ids that leave the fragment null, such as
     * change password and logout, start no transaction.
     */
    private class ProfileClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            BaseFragment fragment = null;
            final int id = v.getId();
            if(id == R.id.closeImageView)
            {
                // The close button returns at once, so no fragment transaction follows.
                getActivity().onBackPressed();
                return;
            }
            else if(id == R.id.backTextView)
            {
                fragment = new FriendMenuFragment();
            }
            else if(id == R.id.followers_base_view)
            {
                fragment = new FollowerListFragment();
                Bundle extra = new Bundle();
                // false opens the current user's followers list; the following entry below passes
                // true for the list of followed users.
                extra.putBoolean("isFollowings", false);
                extra.putInt("userId", CommonUtils.getCurrentUserIdInt());
                fragment.setArguments(extra);
            }
            else if(id == R.id.following_base_view)
            {
                fragment = new FollowerListFragment();
                Bundle extra = new Bundle();
                extra.putBoolean("isFollowings", true);
                extra.putInt("userId", CommonUtils.getCurrentUserIdInt());
                fragment.setArguments(extra);
            }
            else if(id == R.id.changePasswordTextView)
            {
                // No screen is opened for the change password entry.
            }
            else if(id == R.id.notificationTextView)
            {
                fragment = new NotificationOncamFragment();
            }
            else if(id == R.id.aboutTextView)
            {
                fragment = new AboutOncamFragment();
            }
            else if(id == R.id.logoutTextView)
            {
                // Only the dialog opens here. The fragment stays null, so the screen is not
                // replaced.
                showLogoutDialog(getActivity());
            }
            else if(id == R.id.myQrCodeTextView)
            {
                // The QR screen gets its name and picture from the session, not from the last
                // server fetch.
                final String fullname = OncamApplication.getInstance().getSession().getUserInfo().getRealname();
                final String profilePicUrl = OncamApplication.getInstance().getSession().getUserInfo().getProfilePictureUrl();

                fragment = new MyQrFragment();
                ((MyQrFragment)fragment).setDataFromId(CommonUtils.getCurrentUserIdInt(), profilePicUrl, fullname);
            }
            else if(id == R.id.editProfileImageView)
            {
                fragment = new EditProfileFragment();
            }
            else if(id == R.id.buyPointsTextView)
            {
                // The origin string "Profile" is passed to BuyGiftPointsFragment through
                // setOrigin.
                fragment = new BuyGiftPointsFragment();
                ((BuyGiftPointsFragment)fragment).setOrigin("Profile");
            }
            if(fragment != null)
            {
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Going back to the friend menu fades in and slides this screen out; every other
                // screen slides in while this one fades out.
                if(fragment instanceof FriendMenuFragment)
                {
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
                }
                else
                {
                    transaction.setCustomAnimations(R.anim.translate_fade_in, R.anim.fade_out);
                }
                // The transaction is not added to the back stack, so the fragment manager's back
                // navigation does not bring this screen back.
                transaction.replace(R.id.gotoliveFrameLayout, fragment);
                transaction.commit();
            }

        }
    }

    /**
     * Reacts only to the refresh broadcast by re-reading the stored counts.
     */
    class RefreshReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            UiUtils.logLn("JD: ANDROIDIV-3763: MyProfileOncamFragment: RefreshBroadcast: onReceive");
            // The action is checked again, with null checks, even though the registered filter
            // already names this action.
            if(intent != null && intent.getAction() != null && intent.getAction().equals("FollowersAndFollowingRefresh"))
            {
                // Broadcasts to a receiver registered without a handler arrive on the main thread,
                // so the views can be updated here directly.
                showFollowCounts();
            }
        }
    }
}
