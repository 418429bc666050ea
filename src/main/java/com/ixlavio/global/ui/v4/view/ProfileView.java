/*
 * Shows the signed-in user's own profile: avatar, user name, real name, bio, follow counts, a QR
 * icon, and mute settings for drop-ins and public calls, with links to related screens. initViews
 * looks up the views and sets fixed titles. setupListeners builds the avatar image options, fills
 * the profile from the session, builds the mute controls and dialogs, starts QR generation on a
 * worker thread and wires the click handlers. Changing the photo runs in steps: avatar tap, take
 * or choose image, onActivityResult, startCrop, onCropResult, uploadProfilePhoto, and a service
 * callback that updates the session, XMPP, the badge store and the avatar. Follow counts go
 * through PreferenceStore: setUserProfileInfo writes them and refreshFollowCounts reads them back.
 */
package com.ixlavio.global.ui.v4.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.controls.MuteDropinsControl;
import com.ixlavio.global.ui.controls.MutePublicCallsControl;
import com.ixlavio.global.ui.dialog.MuteOptionsDialog;
import com.ixlavio.global.ui.dialog.MuteOptionsPopup;
import com.ixlavio.global.ui.v4.OncamEditProfileActivity;
import com.ixlavio.global.ui.v4.OncamFollowActivity;
import com.ixlavio.global.ui.v4.OncamNotificationTypeListActivity;
import com.ixlavio.global.ui.v4.OncamNotificationsListActivity;
import com.ixlavio.global.ui.v4.OncamProfilePostListActivity;
import com.ixlavio.global.ui.v4.OncamSettingsActivity;
import com.ixlavio.global.ui.v4.OncamStreamScoreActivity;
import com.ixlavio.global.ui.v4.base.BaseView;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.NotificationBadgeStore;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.PreferenceStore;
import com.ixlavio.global.util.TaskExecutor;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.XmppCallSender;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * A view that uses its context as an Activity: it calls startActivity, startActivityForResult,
 * runOnUiThread and getCacheDir on it. onActivityResult, onCropResult and onResume are public
 * methods, not overrides, so they only run when the host calls them with its own results and
 * lifecycle events.
 */
public class ProfileView extends BaseView {

    private static final String TAG = ProfileView.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult by ProfileImageOptionsListener.
     * onActivityResult compares requestCode against them to choose between the camera path and the
     * gallery path.
     */
    public static final int REQUEST_PICK_IMAGE = 701;
    public static final int REQUEST_CAPTURE_IMAGE = 702;
    /**
     * Computed once, when the class loads. The camera intent's output file and the existence check
     * in onActivityResult both build their File from this same directory.
     */
    private static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * A fixed name, so each capture overwrites the last one. onActivityResult expects the camera
     * to have written exactly this file.
     */
    private static final String TEMP_IMAGE_NAME = "profiletemp.jpg";

    /**
     * One listener instance is shared by every option row and icon. ProfileClickListener tells
     * them apart by view id.
     */
    private ProfileClickListener clickListener = new ProfileClickListener();
    private ImageView avatarImageView;
    private ImageView qrIconImageView;
    private ImageView editProfileImageView;
    private TextView usernameTextView;
    private TextView realnameTextView;
    private TextView shortBioTextView;
    private TextView liveViewsCountTextView;
    private TextView liveViewsTextView;
    private View streamScoreLayout;
    private ProfileOptionView followingOption;
    private ProfileOptionView followersOption;
    private ProfileOptionView muteDropinsOption;
    private ProfileOptionView mutePublicCallsOption;
    private ProfileOptionView qrCodeOption;
    private ProfileOptionView myPostOption;
    private ProfileOptionView settingsOption;
    private ProfileOptionView logoutOption;
    /**
     * Holds at most one dialog. showSavingProgress dismisses and drops any earlier dialog before
     * it creates a new one, and hideSavingProgress sets the field back to null.
     */
    private ProgressDialog progressDialog;

    /**
     * The MuteOptionsDialog instances are shown while the matching label still reads as unmuted.
     * The MuteOptionsPopup instances are shown once it reads as muted.
     */
    private MuteOptionsDialog muteDropinsDialog;
    private MuteOptionsDialog mutePublicCallsDialog;

    private MuteOptionsPopup muteDropinsPopup;
    private MuteOptionsPopup mutePublicCallsPopup;

    private FrameLayout loaderContainer;
    private View editImageOptionsContainer;
    private ProfileImageOptionsListener imageOptionsClickListener;


    /**
     * -1 means no score has been received yet. The stream score row ignores taps while the field
     * holds -1, and updateLiveViewCount overwrites it with each totalScore it is given.
     */
    private int liveViewCount = -1;
    /**
     * Public so code outside this view can reach the controls. Both are created in
     * setupMuteDialogs and stay null until that method runs.
     */
    public MuteDropinsControl dropinMuteControl;
    public MutePublicCallsControl publicCallMuteControl;

    private TextView followersCountTextView;
    private ViewGroup notificationsLayout;
    /**
     * Assigned in setupListeners before populateProfile runs. Both populateProfile and the upload
     * callback pass it to ImageLoader.
     */
    private DisplayImageOptions avatarDisplayOptions;
    private ProgressBar profileProgressBar;
    private boolean isProcessing;
    private ViewGroup notiFollowerContainer;
    private ImageView notificationBellImageView;


    public ProfileView(Context context) {
        super(context);
        init();
    }


    /**
     * Every field used later by setupListeners and the click handlers is filled here, so this must
     * run before them. A findViewById that returns null would surface later as a
     * NullPointerException in setupListeners.
     */
    @Override
    protected void initViews() {
        super.setupListeners();
        setContentView(R.layout.v4_profile_view);

        avatarImageView = (ImageView) findViewById(R.id.userAvatarRoundedImageView);
        qrIconImageView = (ImageView) findViewById(R.id.myQrIconImageView);
        editProfileImageView = (ImageView) findViewById(R.id.editProfileImageView);
        usernameTextView = (TextView) findViewById(R.id.usernameTextView);
        realnameTextView = (TextView) findViewById(R.id.realnameTextView);
        shortBioTextView = (TextView) findViewById(R.id.shortBioTextView);
        liveViewsCountTextView = (TextView) findViewById(R.id.noOfLiveViewsTextView);
        liveViewsTextView = (TextView) findViewById(R.id.liveViewsTextView);
        followingOption = (ProfileOptionView) findViewById(R.id.followingProfileOption);
        followersOption = (ProfileOptionView) findViewById(R.id.followersProfileOption);
        muteDropinsOption = (ProfileOptionView) findViewById(R.id.muteDropinsProfileOption);
        mutePublicCallsOption = (ProfileOptionView) findViewById(R.id.mutePublicCallsProfileOption);
        qrCodeOption = (ProfileOptionView) findViewById(R.id.qrCodeProfileOption);
        myPostOption = (ProfileOptionView) findViewById(R.id.myPostProfileOption);
        settingsOption = (ProfileOptionView) findViewById(R.id.settingsProfileOption);
        logoutOption = (ProfileOptionView) findViewById(R.id.logoutOption);

        streamScoreLayout = findViewById(R.id.streamScoreLayout);

        profileProgressBar = (ProgressBar) findViewById(R.id.profiledetails_progressBar);
        loaderContainer = (FrameLayout) findViewById(R.id.loader_container);
        editImageOptionsContainer = findViewById(R.id.edit_image_options_container);

        notificationBellImageView = (ImageView) findViewById(R.id.iv_bell_notifications);
        followersCountTextView = (TextView) findViewById(R.id.v4_goto_followers_txt_count);
        notificationsLayout = (ViewGroup) findViewById(R.id.v4_goto_notifications_layout);
        notiFollowerContainer = (ViewGroup) findViewById(R.id.noti_follower_container);

        imageOptionsClickListener = new ProfileImageOptionsListener();


        // The following and followers rows use the value for the fixed label and the title for the
        // number, because refreshFollowCounts writes the counts with setTitle. The other rows put
        // their label in the title.
        followingOption.setValue(R.string.following);
        followersOption.setValue(R.string.followers);
        muteDropinsOption.setTitle(R.string.mute_drop_ins_profile);
        mutePublicCallsOption.setTitle(R.string.mute_public_calls_profile);
        qrCodeOption.setTitle(R.string.my_qr_code);
        myPostOption.setTitle(R.string.my_post);
        settingsOption.setTitle(R.string.settings);
        logoutOption.setTitle(R.string.logout);

    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        // When the URL is null or empty, or loading fails, the bundled avatar drawable is shown.
        // considerExifParams lets the loader rotate photos according to their EXIF orientation.
        // Images are cached in memory and on disk.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        this.avatarDisplayOptions = imageOptions;

        // Must come after avatarDisplayOptions is assigned, because populateProfile passes those
        // options to ImageLoader straight away.
        populateProfile();
        setupMuteDialogs();
        // Generate Qr Code icon
        loadQrCode();


        followingOption.setOnClickListener(clickListener);
        followersOption.setOnClickListener(clickListener);
        muteDropinsOption.setOnClickListener(clickListener);
        mutePublicCallsOption.setOnClickListener(clickListener);
        qrCodeOption.setOnClickListener(clickListener);
        myPostOption.setOnClickListener(clickListener);
        settingsOption.setOnClickListener(clickListener);
        logoutOption.setOnClickListener(clickListener);
        qrIconImageView.setOnClickListener(clickListener);
        editProfileImageView.setOnClickListener(clickListener);
        streamScoreLayout.setOnClickListener(clickListener);
        avatarImageView.setOnClickListener(clickListener);
        notiFollowerContainer.setOnClickListener(clickListener);

        // Even with a null listener, setOnClickListener makes the view clickable. While the loader
        // is visible during an upload, taps on it are consumed and never reach the views
        // underneath.
        loaderContainer.setOnClickListener(null);//absorb events
        findViewById(R.id.tv_choose_image).setOnClickListener(imageOptionsClickListener);
        findViewById(R.id.tv_take_image).setOnClickListener(imageOptionsClickListener);

        // A touch anywhere on the outer container hides the photo options panel if it is showing,
        // and returns true so that touch is consumed. When the panel is hidden, the touch passes
        // through.
        findViewById(R.id.profile_outer_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (editImageOptionsContainer != null && editImageOptionsContainer.getVisibility() == View.VISIBLE) {
                    editImageOptionsContainer.setVisibility(View.INVISIBLE);
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Builds the QR icon without blocking the UI. onPreExecute reads the size on the main thread,
     * doInBackground encodes the current user id as a string into a black-on-transparent bitmap,
     * and onPostExecute sets it on the QR icon.
     */
    private void loadQrCode() {

        AsyncTask<Void, String, Bitmap> qrCodeTask = new AsyncTask<Void, String, Bitmap>() {
            int width;
            int height;
            @Override
            protected void onPreExecute() {
                // getDimension returns pixels as a float and the cast truncates it. Width and
                // height come from the same dimension, so the bitmap is square.
                width = (int) getResources().getDimension(R.dimen.dimen_40dp);
                height = (int) getResources().getDimension(R.dimen.dimen_40dp);
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return createQrBitmap(params);
            }

            protected Bitmap createQrBitmap(Void... params) {
                Bitmap resultBmp = null;
                // Any exception, including a missing session, is printed and leaves resultBmp
                // null. showQrBitmap then leaves the icon's existing image in place.
                try {
                    // Take the text to encode
                    String textToEncode = "" + OncamApplication.getInstance().getSession().getUserIdValue();
                    // Now generate the qr code as a bitmap
                    resultBmp = UiUtils.generateQRBitmapFromString(width, height, textToEncode,
                            new int[]{Color.BLACK, Color.TRANSPARENT});

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return resultBmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {

                showQrBitmap(result);
            }

            protected void showQrBitmap(Bitmap result) {
                if(result!=null) {
                    // The previous image is cleared first, and only when a bitmap was produced.
                    qrIconImageView.setImageResource(android.R.color.transparent);
                    qrIconImageView.setImageBitmap(result);
                }
            }
        };

        qrCodeTask.execute();

    }


    /**
     * Stops the controls only when both exist. If either one is still null, neither is stopped.
     */
    public void stopMuteControls() {
        if (publicCallMuteControl != null && dropinMuteControl != null) {
            dropinMuteControl.stop();
            publicCallMuteControl.stop();
        }
    }

    /**
     * Seeds each mute label from the value stored in PreferenceStore, then builds a control that
     * writes its status into the same text view. It then builds two selectors per feature: a
     * dialog for muting and a popup for unmuting. Each selector's listener dismisses itself and
     * passes the chosen index to the control's setMute. For drop-ins it also passes the index to
     * setBlockNonFavsStatusDropin.
     */
    private void setupMuteDialogs() {

        // Set mute status text
		/* Drop-ins */
        int dropinMuteOption = (int) new PreferenceStore().getLong("dropinMuted", 0);
        // The stored value is a long narrowed to int. When it is 0, the row's value is set to the
        // unmuted text before the label text is set again from textForMute.
        if (dropinMuteOption == 0) {
            muteDropinsOption.setValue(MutePublicCallsControl.textForMute(0));
        }
        muteDropinsOption.getValueTextView().setText(MuteDropinsControl.textForMute(dropinMuteOption));
        dropinMuteControl = new MuteDropinsControl(null, muteDropinsOption.getValueTextView());
        dropinMuteControl.start(); // to update mute status text
		/* Public calls */
        int publicCallMuteOption = (int) new PreferenceStore().getLong("dropinMuted", 0);
        if (publicCallMuteOption == 0) {
            mutePublicCallsOption.setValue(MutePublicCallsControl.textForMute(0));
        }
        mutePublicCallsOption.getValueTextView().setText(MutePublicCallsControl.textForMute(publicCallMuteOption));
        publicCallMuteControl = new MutePublicCallsControl(null, mutePublicCallsOption.getValueTextView());
        // The controls are started only so they write the current status into the labels.
        // stopMuteControls right after this stops both of them again.
        publicCallMuteControl.start(); // to update mute status text
        // Stop temporarily
        stopMuteControls();

        // Dialogs
        muteDropinsDialog = new MuteOptionsDialog(context,true);
        muteDropinsDialog.setTitle(R.string.mute_dropins_popup_title);
        muteDropinsDialog.setItemListener(new MuteOptionsDialog.MuteItemListener() {
            @Override
            public void onMuteItemSelected(int index) {
                Log.TRACE(TAG, "dropin setMuteItem(" + index + ")");
                muteDropinsDialog.dismiss();
                dropinMuteControl.setMute(index);
                setBlockNonFavsStatusDropin(index);
            }
        });
        // Unlike the drop-in dialog, this one is built with the single-argument constructor.
        mutePublicCallsDialog = new MuteOptionsDialog(context);
        mutePublicCallsDialog.setTitle(R.string.mute_publiccall_popup_title);
        mutePublicCallsDialog.setItemListener(new MuteOptionsDialog.MuteItemListener() {
            @Override
            public void onMuteItemSelected(int index) {
                Log.TRACE(TAG, "public call setMuteItem(" + index + ")");
                mutePublicCallsDialog.dismiss();
                publicCallMuteControl.setMute(index);
            }
        });

        // Popup listeners repeat the dialog listeners. Choosing a drop-in item also updates the
        // block-non-favourites preference.
        muteDropinsPopup = new MuteOptionsPopup(context);
        muteDropinsPopup.setItemListener(new MuteOptionsPopup.PopupItemListener() {
            @Override
            public void onMuteItemSelected(int index) {
                Log.TRACE(TAG, "dropin setMuteItem(" + index + ")");
                muteDropinsPopup.dismiss();
                dropinMuteControl.setMute(index);
                setBlockNonFavsStatusDropin(index);
            }
        });

        mutePublicCallsPopup = new MuteOptionsPopup(context);
        mutePublicCallsPopup.setItemListener(new MuteOptionsPopup.PopupItemListener() {
            @Override
            public void onMuteItemSelected(int index) {
                Log.TRACE(TAG, "public call setMuteItem(" + index + ")");
                mutePublicCallsPopup.dismiss();
                publicCallMuteControl.setMute(index);
            }
        });
    }

    // Option 6 blocks drop-ins from non-favourites, option 7 allows them again
    private void setBlockNonFavsStatusDropin(int index) {
        // Any index other than 6 or 7 leaves the preference and the hook untouched. apply() writes
        // asynchronously, so the hook runs before the value is on disk. For example, index 6
        // stores true and calls onBlockNonFavsChanged(true).
        if (index==6){
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("BLOCK_DROPIN_NONFAVS", true);
            editor.apply();

            onBlockNonFavsChanged(true);
        } else if (index==7){

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("BLOCK_DROPIN_NONFAVS", false);
            editor.apply();

            onBlockNonFavsChanged(false);
        }
    }

    /**
     * Empty here. A subclass can override it to react to the block setting changing. It runs on
     * the thread that called setBlockNonFavsStatusDropin.
     */
    public void onBlockNonFavsChanged(boolean isBlocking){

    }


    /**
     * The on-screen label serves as the mute state. A label equal to
     * MutePublicCallsControl.textForMute(0), ignoring case, opens the mute dialog, and any other
     * text opens the unmute popup. Without an authenticated XMPP connection, only a toast is
     * shown.
     */
    private void onMuteDropinsClicked() {
        Log.TRACE(TAG, "User clicked to open the mute dropin popup");
        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
            if (muteDropinsOption.getValueTextView().getText().toString().equalsIgnoreCase(MutePublicCallsControl.textForMute(0))) {
                //Not yet muted, show the "mute dropins" pop up
                Log.DEBUG(TAG, "Dropin not yet muted. Showing Mute popup");

                if (muteDropinsDialog != null) {
                    muteDropinsDialog.show();
                }
            } else {
                //Already muted; show pop up to unmute
                Log.DEBUG(TAG, "Dropin already muted. Showing Unmute popup");

                if (muteDropinsPopup != null) {
                    muteDropinsPopup.show();
                }

            }
        } else {
            Toast.makeText(context, getStringRes(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Uses the same label-as-state test as onMuteDropinsClicked, on the public-calls row, with its
     * own dialog and popup.
     */
    private void onMutePublicCallsClicked() {
        Log.TRACE(TAG, "User clicked to open the mute public call popup");
        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
            if (mutePublicCallsOption.getValueTextView().getText().toString().equalsIgnoreCase(MutePublicCallsControl.textForMute(0))) {
                //Not yet muted, show the "mute public calls" pop up
                Log.DEBUG(TAG, "public call not yet muted. Showing Mute popup");

                if (mutePublicCallsDialog != null) {
                    mutePublicCallsDialog.show();
                }

            } else {
                //Already muted; show pop up to unmute
                Log.DEBUG(TAG, "Public call already muted. Showing Unmute popup");
                if (mutePublicCallsPopup != null) {
                    mutePublicCallsPopup.show();
                }

            }
        } else {
            Toast.makeText(context, getStringRes(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * A null profile skips the write but still redraws the counts from whatever was stored before.
     * Each count is saved with its own synchronous commit.
     */
    public void setUserProfileInfo(OtherUserProfileInfo profile){

        if(profile!=null){
            PreferenceStore prefs = new PreferenceStore();
            prefs.edit().putInt("key_following", profile.followingsCount).commit();
            prefs.edit().putInt("key_followers", profile.followersCount).commit();
        }

        refreshFollowCounts();
    }

    //open the current user's post listing screen
    public void openMyPosts() {

        // CLEAR_TOP brings back an existing post-list activity instead of stacking a new one. The
        // user id, picture and names are all read from the current session.
        Intent intent = new Intent(context, OncamProfilePostListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("userid", OncamApplication.getInstance().getSession().getUserIdValue());
        intent.putExtra("userImage",OncamApplication.getInstance().getSession().getUserInfo().getProfilePicture());
        intent.putExtra("firstname",OncamApplication.getInstance().getSession().getUserInfo().getFirstName());
        intent.putExtra("lastname",OncamApplication.getInstance().getSession().getUserInfo().getLastName());
        intent.putExtra("username",OncamApplication.getInstance().getSession().getUserInfo().getUserName());

        context.startActivity(intent);
    }

    //open the follower listing screen
    public void openFollowers() {
        // The list activity receives the user id and a boolean extra named after the mode.
        // openFollowing does the same with the "following" extra.
        Log.TRACE(TAG, "followers counter clicked");

        Intent intent = new Intent(context, OncamFollowActivity.class);
        intent.putExtra("userid", OncamApplication.getInstance().getSession().getUserIdValue());
        intent.putExtra("followers",true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

    }

    public void openFollowing() {
        Log.DEBUG(TAG, "following counter clicked");
        Intent intent = new Intent(context, OncamFollowActivity.class);
        intent.putExtra("userid", OncamApplication.getInstance().getSession().getUserIdValue());
        intent.putExtra("following",true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public void openFollowersNotifications() {
        Log.DEBUG(TAG, "user clicked followers header icon");
        Intent intent = new Intent(context, OncamNotificationTypeListActivity.class);
        // SINGLE_TOP reuses the activity if it is already on top. The list type is passed as a
        // fixed integer extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("aggregated_type", 115);
        context.startActivity(intent);
    }

    public void openNewFollowersNotifications() {
        Log.DEBUG(TAG, "user clicked followers header icon");
        Intent intent = new Intent(context, OncamNotificationsListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        // Marks the new-followers notifications as read after the list is launched. The badge is
        // only redrawn on a later call to onResume or refreshNewFollowerBadge.
        CommonUtils.markNotificationAsRead(context, "NEW_FOLLOWERS");
    }


    /**
     * Only totalScore is kept and shown, and streamCount is not used. A negative score shows blank
     * text, while 0 shows "0".
     */
    public void updateLiveViewCount(int streamCount, int totalScore) {
        this.liveViewCount = totalScore;
        if(totalScore>=0) {
            liveViewsCountTextView.setText(totalScore + "");
        } else {
            liveViewsCountTextView.setText("");
        }
    }


    /**
     * The first argument is compared with Activity.RESULT_OK, and any other value just hides the
     * progress. On success, the cropped file is decoded, rotated when its EXIF orientation is
     * non-zero, and uploaded. Exceptions thrown by uploadProfilePhoto itself, other than
     * RemoteException, also land in this catch. A file that cannot be decoded gives a null bitmap,
     * which fails at rotate or compress and ends in the cant_locate_image alert.
     */
    public void onCropResult(int requestCode, Intent intent) {

        if (requestCode == Activity.RESULT_OK) {
            try {
                showSavingProgress();
                Uri activityOutput = Crop.getOutput(intent);

                Bitmap profileBitmap = BitmapFactory.decodeFile(activityOutput.getEncodedPath());

                int orientation = CommonUtils.getImageOrientation(new File(activityOutput.getEncodedPath()).getAbsolutePath());
                if (orientation != 0) {
                    //If orientation !=0 for the given image then the image won't get displayed properly (landscape instead of portrait)
                    //We need to rotate the image using Matrix
                    Matrix matrix = new Matrix();
                    // The angle is the orientation CommonUtils reports for the file. For example,
                    // 90 rotates the bitmap a quarter turn, and the final true applies filtering
                    // while it is resampled.
                    matrix.postRotate(orientation);
                    profileBitmap = Bitmap.createBitmap(profileBitmap, 0, 0, profileBitmap.getWidth(), profileBitmap.getHeight(), matrix, true);
                }

                uploadProfilePhoto(profileBitmap);
            } catch (Exception e) {
                Log.ERROR(TAG, "Error processing cropped profile photo: " + e.getMessage());
                OncamApplication.alert(getStringRes(R.string.cant_locate_image));
                hideSavingProgress();
            }
        } else {
            hideSavingProgress();
        }
    }


    /**
     * Disables the avatar so a second photo change cannot start during an upload, and shows the
     * blocking loader. The dialog is indeterminate and not cancelable, so only hideSavingProgress
     * removes it.
     */
    private void showSavingProgress() {
        avatarImageView.setEnabled(false);
        loaderContainer.setVisibility(View.VISIBLE);

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.saving_picture), true, false);
    }

    /**
     * Reverses showSavingProgress. Calling it again after the dialog is gone only repeats the
     * visibility and enabled changes.
     */
    private void hideSavingProgress(){
        loaderContainer.setVisibility(View.GONE);
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;
        }
        avatarImageView.setEnabled(true);
    }

    /**
     * Results other than RESULT_OK are ignored. For a capture, the data intent is not read: the
     * photo is expected in the fixed temp file. For a pick, the content URI comes from the data
     * intent, and a null intent throws inside the try and ends in the alert.
     */
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAPTURE_IMAGE) {
                File temp = new File(externalStorageDir, TEMP_IMAGE_NAME);
                if(!temp.exists()){
                    OncamApplication.alert(getStringRes(com.ixlavio.global.R.string.cant_locate_image));
                }else {
                    startCrop(Uri.fromFile(temp));
                }
            } else if (requestCode == REQUEST_PICK_IMAGE) {
                try {
                    Uri oriUri = data.getData();
                    startCrop(oriUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    OncamApplication.alert(getStringRes(com.ixlavio.global.R.string.cant_locate_image));
                    hideSavingProgress();
                }
            }
        }
    }

    /**
     * Compresses at JPEG quality 25 into memory and sends the bytes with the current session to
     * the service. The callback is an AIDL Stub, whose calls can arrive off the main thread, so
     * every UI change is posted with runOnUiThread.
     */
    private void uploadProfilePhoto(Bitmap bitmap) {
        Log.DEBUG(TAG, "going to apply user avatar from " + bitmap);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 25, bos);
        byte[] data = bos.toByteArray();
        Log.DEBUG(TAG, "Calling webservice to upload profile photo");
        try {
            OncamApplication.getInstance().getService().v4_uploadCustomerProfileImage(true,
                    OncamApplication.getInstance().getSession(),
                    data,
                    null,
                    new IOncamHTTPResponse.Stub() {
                        @Override
                        public void onResult(boolean success, HTTPObject response, Bundle params) throws RemoteException {
                            Log.TRACE(TAG, "onResult");
                            context.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.TRACE(TAG, "run");
                                    OncamApplication.getInstance().getSession();
                                    hideSavingProgress();
                                }
                            });

                            // The server's new picture URL comes from params. An empty or missing
                            // URL only logs an error, since the earlier posted runnable has
                            // already hidden the progress.
                            final String newUrl = params.getString("newUrl", "");
                            if (newUrl != null && newUrl.length() > 0) {
                                Log.DEBUG(TAG, "User profile photo was uploaded. New photo url: " + newUrl);

                                // Update local profile photo URL
                                context.runOnUiThread(new Runnable() {
                                    // Runs on the main thread in this order. First the session's
                                    // URL is updated, so later reads such as openMyPosts see the
                                    // new picture. Then the user is alerted, the URL is sent over
                                    // XMPP, the badge store is updated, the avatar is reloaded and
                                    // a "profile_picture_updated" broadcast goes out.
                                    public void run() {
                                        Log.DEBUG(TAG, "Updating user profile photo local data");
                                        OncamSession session = OncamApplication.getInstance().getSession();
                                        session.getUserInfo().setProfilePictureUrl(newUrl);

                                        Log.DEBUG(TAG, "Profile photo was updated successfully");
                                        OncamApplication.alert(getStringRes(R.string.profile_image_updated));

                                        XmppCallSender.getInstance().sendProfileImage(newUrl);
                                        new NotificationBadgeStore(OncamApplication.getInstance()).updateProfileImage(newUrl);
                                        ImageLoader.getInstance().displayImage(newUrl, avatarImageView, avatarDisplayOptions);

                                        //notify listeners that the profile picture has changed
                                        Intent intent = new Intent("profile_picture_updated");
                                        context.sendBroadcast(intent);
                                        hideSavingProgress();
                                    }
                                });

                            } else {
                                Log.ERROR(TAG, "Error uploading profile photo.");
                            }
                        }

                        @Override
                        public void onBulkResult(boolean success, HTTPObject[] results, Bundle params) throws RemoteException {

                        }

                        @Override
                        public void onError(ParcelableException err) throws RemoteException {
                            context.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.TRACE(TAG, "run");
                                    hideSavingProgress();
                                }
                            });
                            // The progress is hidden on the main thread, and the wrapped exception
                            // is logged and passed to the application's exception handler.
                            Log.ERROR(TAG, "Error uploading profile photo: " + err.getException().getMessage());
                            OncamApplication.exceptionTrap(err.getException());
                        }
                    }
            );
        } catch (RemoteException e) {
            // Reached when the service call itself fails, so no callback will arrive. The progress
            // must be hidden here, or the avatar stays disabled.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    Log.TRACE(TAG, "run");
                    hideSavingProgress();
                }
            });
            Log.ERROR(TAG, "Exception when trying to call webservice: " + e.getMessage());
            OncamApplication.exceptionTrap(e);
        }
    }

    public void onResume() {

        // Redraws from current data each time the host resumes: profile fields from the session,
        // follow counts from preferences, and the new-followers badge.
        IntentFilter filter = new IntentFilter();
        filter.addAction("GotNewFollower");

        populateProfile();
        refreshFollowCounts();

        //update with latest notifications
        updateNotificationBadge("NEW_FOLLOWERS", notiFollowerContainer, followersCountTextView);

    }

    public void dismissMuteDialogs() {
        // Each of the four selectors is dismissed only if it exists and is showing, so this works
        // before setupMuteDialogs has run.
        if (muteDropinsDialog != null && muteDropinsDialog.isShowing()) {
            muteDropinsDialog.dismiss();
        }
        if (mutePublicCallsDialog != null && mutePublicCallsDialog.isShowing()) {
            mutePublicCallsDialog.dismiss();
        }

        if (muteDropinsPopup != null && muteDropinsPopup.isShowing()) {
            muteDropinsPopup.dismiss();
        }
        if (mutePublicCallsPopup != null && mutePublicCallsPopup.isShowing()) {
            mutePublicCallsPopup.dismiss();
        }
    }

    /**
     * Every value is read from the session's user info. The user name is prefixed with "@", and
     * the bio row is shown only when the bio is non-null and not empty (ignoring case).
     */
    private void populateProfile() {

        final OncamSession session = OncamApplication.getInstance().getSession();
        ImageLoader.getInstance().displayImage(session.getUserInfo().getProfilePictureUrl(), avatarImageView, avatarDisplayOptions);
        usernameTextView.setText("@"+session.getUserInfo().getUserName());
        String rName = session.getUserInfo().getRealname();
        UiUtils.setFullName(realnameTextView, rName);
        if(session.getUserInfo().getShortBio()!=null &&!session.getUserInfo().getShortBio().equalsIgnoreCase("")) {
            shortBioTextView.setVisibility(View.VISIBLE);
            shortBioTextView.setText(session.getUserInfo().getShortBio());
        } else {
            shortBioTextView.setVisibility(View.GONE);
        }

    }

    /**
     * A missing key reads as 0, so the rows show "0" until setUserProfileInfo has stored counts.
     */
    private void refreshFollowCounts() {
        PreferenceStore prefs = new PreferenceStore();
        int followingCount = prefs.getInt("key_following", 0);
        int followersCount = prefs.getInt("key_followers", 0);
        followingOption.setVisibility(View.VISIBLE);
        followingOption.setTitle(""+followingCount);
        followersOption.setVisibility(View.VISIBLE);
        followersOption.setTitle(""+followersCount);
    }


    /**
     * Handles the two entries of the photo options panel. Each launches an activity for result and
     * then hides the panel.
     */
    private class ProfileImageOptionsListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_take_image:
                    // EXTRA_OUTPUT tells the camera to write the full image to the temp file. That
                    // is why onActivityResult checks the file rather than the returned intent.
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePhotoIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(externalStorageDir,
                                    TEMP_IMAGE_NAME)));
                    context.startActivityForResult(takePhotoIntent, REQUEST_CAPTURE_IMAGE);
                    editImageOptionsContainer.setVisibility(View.INVISIBLE);
                    break;

                case R.id.tv_choose_image:
                    // Picks from external image media, filtered by the image MIME type and wrapped
                    // in a chooser titled with select_file.
                    Intent chooseIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    chooseIntent.setType("image/*");
                    context.startActivityForResult(Intent.createChooser(chooseIntent, getStringRes(R.string.select_file)), REQUEST_PICK_IMAGE);
                    editImageOptionsContainer.setVisibility(View.INVISIBLE);
                    break;

            }
        }
    }

    /**
     * Routes each tap by view id to a screen launch, a mute selector, the QR screen, the photo
     * panel or the logout dialog. Ids not listed in the switch do nothing.
     */
    class ProfileClickListener implements View.OnClickListener {

        public void onClick(View v) {
            android.util.Log.v(TAG,"[ALEX] onClick(1) -:- v ==> "+v);
            switch (v.getId()) {
                case R.id.userAvatarRoundedImageView:
                    // Tapping the avatar toggles the photo options panel between visible and
                    // invisible. The outer container's touch listener also hides it.
                    Log.TRACE(TAG, "User clicked option to edit profile photo");
					/* Edit image options*/
                    if(editImageOptionsContainer.getVisibility()==View.VISIBLE){
                        editImageOptionsContainer.setVisibility(View.INVISIBLE);
                    }else {
                        editImageOptionsContainer.setVisibility(View.VISIBLE);
                    }

                    break;
                case R.id.editProfileImageView:
                    Intent intent = new Intent(context, OncamEditProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);

                    break;
                case R.id.noti_follower_container:
                    openNewFollowersNotifications();
                    break;
                case R.id.myQrIconImageView:

                    try {
                        // Any failure to open the QR screen is printed and the tap does nothing
                        // else.
                        UiUtils.openQRDetailsScreenForAppOwner(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.streamScoreLayout:
                    // The stream score screen receives the last total score, and only after one
                    // has been set.
                    if(liveViewCount!=-1) {
                        Intent streamScoreIntent = new Intent(context, OncamStreamScoreActivity.class);
                        streamScoreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        streamScoreIntent.putExtra("totalPoint", liveViewCount);
                        context.startActivity(streamScoreIntent);
                    }
                    break;
                case R.id.followersProfileOption:
                    openFollowers();
                    break;
                case R.id.followingProfileOption:
                    openFollowing();
                    break;
                case R.id.settingsProfileOption:
                    Intent settingsintent = new Intent(context, OncamSettingsActivity.class);
                    settingsintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(settingsintent);
                    break;
                case R.id.muteDropinsProfileOption:
                    onMuteDropinsClicked();
                    break;
                case R.id.mutePublicCallsProfileOption:
                    onMutePublicCallsClicked();
                    break;

                case R.id.qrCodeProfileOption:

                    try {
                        UiUtils.openQRDetailsScreenForAppOwner(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.myPostProfileOption:
                    openMyPosts();
                    break;

                case R.id.logoutOption:
                    showLogoutDialog();
                    break;
            }
        }
    }

    public void startCrop(Uri source) {
        // Crops to a square and writes the result to a fixed "cropped" file in the cache dir,
        // overwriting any earlier crop. The crop library starts its activity for result from
        // context, and that result is what onCropResult expects.
        Crop.of(source, Uri.fromFile(new File(context.getCacheDir(), "cropped"))).asSquare().start(context);
    }

    /**
     * Shows the notifications badge with the stored count for the given notification type,
     * or hides it when the count is zero.
     *
     * @param notificationType
     *          preference key that holds the badge count
     * @param parentContainer
     *              container of the badge
     *
     * @param countView
     *              view that shows the count
     *
     * */
    public void updateNotificationBadge(String notificationType, ViewGroup parentContainer, TextView countView){

        // Reads the count stored under the notificationType key in the default SharedPreferences,
        // with 0 when missing. Zero hides notificationsLayout. Any other count shows it with a
        // plus sign, so 3 becomes "+3" in countView.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int notiCount = prefs.getInt(notificationType, 0);

        if(notiCount==0){
            notificationsLayout.setVisibility(View.GONE);
        }else{
            notificationsLayout.setVisibility(View.VISIBLE);
            countView.setText("+" + notiCount);
        }
    }

    /**
     * This will update the New Followers count badge
     */
    public void refreshNewFollowerBadge(){
        // Same call that onResume makes, for the new-followers count.
        updateNotificationBadge("NEW_FOLLOWERS",notiFollowerContainer,followersCountTextView);
    }


    /**
     * Hides the photo options panel only if it exists and is visible.
     */
    public void hideEditImageOptions(){
        if (editImageOptionsContainer != null && editImageOptionsContainer.getVisibility() == View.VISIBLE) {
            editImageOptionsContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Items come from the logout_options array, and the handler acts on their position. Position 0
     * runs logout with its data cleanup. Position 1 moves the state machine straight to
     * logOffState without clearing records. Position 2 and any other position only dismiss the
     * dialog.
     */
    public void showLogoutDialog() {
        AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(context);
        logoutBuilder.setIcon(R.drawable.icon);
        logoutBuilder.setItems(R.array.logout_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        logout();
                        dialog.dismiss();
                        break;
                    case 1:
                        OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[]{context});
                        dialog.dismiss();
                        break;
                    case 2:
                        dialog.dismiss();
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
        AlertDialog logoutDialog = logoutBuilder.create();
        logoutDialog.show();
    }


    //logout & clear data
    public void logout() {
        // The records are cleared on the TaskExecutor thread. The finally block posts the cleanup
        // even when the catch returns after a failure, because finally still runs after that
        // return. The media dirs are removed and the log-off state entered on the CLEANUP network
        // thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clear download and recording records
                    CommonUtils.clearDownloadDao();
                    // If clearing the downloads throws, the recordings are not cleared, but
                    // log-off still happens through the finally block.
                    CommonUtils.clearVideoRecordingDao();

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CLEANUP).post(new Runnable() {
                        @Override
                        public void run() {
                            // The media directories are removed before the state machine moves to
                            // logOffState, with context passed as the argument.
                            CommonUtils.removeOncamMediaDirs();
                            // Log off
                            OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[]{context});
                        }
                    });
                }
            }
        });

    }
}
