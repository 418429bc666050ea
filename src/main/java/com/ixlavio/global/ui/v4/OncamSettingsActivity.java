/*
 * Runs the signed-in user's settings screen: profile and cover photo uploads, notification
 * switches, social sharing links, and links to other screens. onCreate wires the views and the
 * navigation, then onPostCreate passes the launch intent to onNewIntent, which restores the
 * locally saved toggles and calls loadProfile. loadProfile locks every control and asks the
 * background service for the profile and, once the country is detected, for the settings. The
 * service callbacks run off the UI thread, so postSettings moves the settings to applySettings,
 * which fills the controls and only then attaches their listeners, so restoring values sends
 * nothing back. Each toggle keeps a view tag that holds the value its next tap will request; some
 * keys are saved in local preferences and the server-backed ones are confirmed through
 * SharingStateResponse.
 */
package com.ixlavio.global.ui.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.model.DetailedProfileInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.network.WSCallback;
import com.ixlavio.global.network.WSManager;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.ui.OncamImageSelect;
import com.ixlavio.global.ui.OncamPhoneVerification;
import com.ixlavio.global.ui.v4.fragments.AboutDialogFragment;
import com.ixlavio.global.ui.v4.fragments.ClearConversationDialogFragment;
import com.ixlavio.global.ui.v4.fragments.OncamGiftFragment;
import com.ixlavio.global.ui.v5.signin.OncamIntroSlidesActivity;
import com.ixlavio.global.util.AuthHelper;
import com.ixlavio.global.util.Callback;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.CountryCodeDetector;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.XmppCallSender;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pushy.sdk.Pushy;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the shared-preference listener so that, once applySettings registers it, writes to
 * the tell-a-friend keys make the matching buttons visible again.
 */
public class OncamSettingsActivity extends OncamFragmentBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Request codes handed to startActivityForResult and matched again in onActivityResult. Every
     * result is also forwarded to the gift fragment and to the Facebook helper before this class
     * looks at these codes.
     */
    protected static final int REQUEST_PROFILE_PHOTO = 1;
    protected static final int REQUEST_DIRECT_IMAGE = 2;
    protected static final int REQUEST_PHONE_VERIFICATION = 3;
    protected static final int REQUEST_COVER_IMAGE = 6;

    private CheckBox notifyCallMeCheckbox;
    private CheckBox notifyTextMessageCheckbox;
    private TextView coverImageText;
    private TextView profilePhotoText;
    private TextView editProfileText;
    private TextView clearConversationText;
    private TextView blockUnblockText;
    private TextView howToText;
    private TextView storageText;
    private TextView tellAFriendText;
    private TextView sendFeedbackText;
    private TextView termsText;
    private TextView privacyText;
    private TextView aboutText;
    private TextView buyPointsText;
    private Button logoutButton;
    /**
     * Indeterminate loading dialog. loadProfile shows it, and it is dismissed at the end of
     * applySettings or by SettingsResponse.onError.
     */
    private ProgressDialog progressDialog;
    private LinearLayout aboutLayout;
    private LinearLayout blockUnblockLayout;
    private TextView dropinsText;
    private ImageView backArrow;
    private TextView versionText;

    /**
     * Gift panel found in onCreate and hidden at start. The back key hides it before leaving the
     * screen, and it receives every activity result first.
     */
    OncamGiftFragment giftFragment;
    private RelativeLayout socialShareLayout;
    private ImageView facebookShareButton;
    private ImageView twitterShareButton;
    private ImageView youtubeShareButton;

    private RelativeLayout asHostLayout;
    private ImageView facebookTellAFriendButton;
    private ImageView twitterTellAFriendButton;

    private RelativeLayout recordLayout;
    private CheckBox recordCheckbox;
    private TextView publicCallText;

    private RelativeLayout notificationLayout;
    private CheckBox notifyOnlineCheckbox;
    private CheckBox notifyFollowOnlineCheckbox;
    private CheckBox notifyFollowMeCheckbox;
    private CheckBox notifyEventCheckbox;
    
    /**
     * Null until it comes from the "profileinfo" extra or ProfileInfoResponse stores the service
     * reply. The Twitter and YouTube share clicks read its link flags, and TellAFriendAuthListener
     * sets them.
     */
    private DetailedProfileInfo profileInfo = null;
    /**
     * The user whose profile is requested in loadProfile. It comes from the "userinfo" extra, or
     * from the session when the intent has none.
     */
    private UserInfo userInfo = null;
    
    /**
     * Local store for the keys facebookActive, twitterActive and pushActive. The restore code, the
     * click handlers and the auth listeners all read and write these same keys.
     */
    private OncamPreferences preferenceStore = new OncamPreferences();
    
    /**
     * One instance of each callback serves the whole activity, so every loadProfile call sends
     * both requests with the same objects, and any reply lands in the same fields.
     */
    private SettingsResponse settingsCallback = new SettingsResponse();
    private ProfileInfoResponse profileCallback = new ProfileInfoResponse();
    
    private static final String TAG = OncamSettingsActivity.class.getSimpleName();

    /**
     * Service callbacks arrive on a binder thread, and Android views may only be changed on the UI
     * thread. This method therefore posts applySettings there and passes the flag through
     * unchanged; SettingsResponse supplies its succeeded value as that flag.
     */
    public void postSettings(final boolean forceRefresh, final Settings settings) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applySettings(forceRefresh, settings);
            }
        });
    }

    /**
     * Creates the helper lazily and keeps it, so the instance that started a Facebook login is the
     * one that gets the result in onActivityResult. Every use of facebookHelper calls this method
     * first.
     */
    private void ensureFacebookHelper(){
        Log.TRACE(TAG, "");
        if(facebookHelper == null){
            facebookHelper = new FacebookHelper();
        }
    }
    private FacebookHelper facebookHelper = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;

        default:
            return true;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.TRACE(TAG, "");
        
        // When the application reports its null state, the screen finishes and the state machine
        // moves to reOpenState. The layout and all the view lookups in the else branch are skipped
        // in that case.
        OncamApplication app = (OncamApplication) getApplication();
        if(app.isAppNullState()){
        	finish();
        	app.getFSM().goTo(AppStateMachine.reOpenState, new Object[0]);
        }else{
	        setContentView(R.layout.v4_oncam_settings_layout);
	
	        aboutLayout = (LinearLayout) findViewById(R.id.about_text_base);
	        aboutLayout.setOnClickListener(new AboutClickListener());
	        
	        dropinsText = (TextView) findViewById(R.id.dropin_control_text);
	        blockUnblockLayout = (LinearLayout) findViewById(R.id.v4_oncam_settings_block_unblock_layout);
	        
	        backArrow = (ImageView) findViewById(R.id.backArrow);
	        versionText = (TextView) findViewById(R.id.oncam_version);
	        backArrow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	               finish();
	            }
	        });
	
	        // The three share buttons and the two tell-a-friend buttons are looked up inside their
	        // own containers rather than in the whole window.
	        socialShareLayout = (RelativeLayout) findViewById(R.id.v4_oncam_settings_social_layout_share_to);
	        facebookShareButton = (ImageView) socialShareLayout.findViewById(R.id.button_facebook);
	        twitterShareButton = (ImageView) socialShareLayout.findViewById(R.id.button_twitter);
	        youtubeShareButton = (ImageView) socialShareLayout.findViewById(R.id.button_oncam);
	
	        asHostLayout = (RelativeLayout) findViewById(R.id.v4_oncam_settings_as_host_layout);
	        facebookTellAFriendButton = (ImageView) asHostLayout.findViewById(R.id.button_facebook_tell_a_friend);
	        twitterTellAFriendButton = (ImageView) asHostLayout.findViewById(R.id.button_twitter_tell_a_friend);
	
	        //disable the facebook button for China users
	        if(CommonUtils.isChinaLocale(this)) {
	            facebookShareButton.setVisibility(View.GONE);
	            facebookTellAFriendButton.setVisibility(View.GONE);
	        } else {
	            facebookShareButton.setVisibility(View.VISIBLE);
	            facebookTellAFriendButton.setVisibility(View.VISIBLE);
	        }
	
	        recordLayout = (RelativeLayout) findViewById(R.id.v4_oncam_settings_record_layout);
	        recordCheckbox = (CheckBox) recordLayout.findViewById(R.id.v4_oncam_settings_allow_viewers_to_record_live_events_checkbox);
	        publicCallText = (TextView) findViewById(R.id.v4_oncam_settings_public_call_notifications);
	
	        notificationLayout = (RelativeLayout) findViewById(R.id.v4_oncam_settings_notification_layout);
	        notifyOnlineCheckbox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_my_contact_go_on_checkbox);
	        notifyFollowOnlineCheckbox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_people_i_follow_go_on_checkbox);
	        notifyFollowMeCheckbox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_people_follow_me_checkbox);
	        notifyEventCheckbox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_my_contacts_create_event_checkbox);
	        notifyCallMeCheckbox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_my_contacts_call_me_checkbox);
	        notifyTextMessageCheckbox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_my_contacts_text_message_checkbox);
	
	        LinearLayout profileLayout = (LinearLayout) findViewById(R.id.v4_oncam_settings_profile_layout);
	        coverImageText = (TextView) profileLayout.findViewById(R.id.v4_oncam_settings_set_cover_image);
	        profilePhotoText = (TextView) profileLayout.findViewById(R.id.v4_oncam_settings_set_profile_photo);
	        editProfileText = (TextView) profileLayout.findViewById(R.id.v4_oncam_settings_edit_profile_details);
	        clearConversationText = (TextView) findViewById(R.id.v4_oncam_settings_clear_conversation);
	        blockUnblockText = (TextView) findViewById(R.id.v4_oncam_settings_block_unblock);
	
	        LinearLayout moreLayout = (LinearLayout) findViewById(R.id.v4_oncam_settings_more_layout);
	        howToText = (TextView) moreLayout.findViewById(R.id.v4_oncam_settings_how_to);
	        storageText = (TextView) findViewById(R.id.storage_settings_text);
	        tellAFriendText = (TextView) findViewById(R.id.tell_a_friend_text);
	        sendFeedbackText = (TextView) moreLayout.findViewById(R.id.v4_oncam_settings_send_feedback);
	        termsText = (TextView) moreLayout.findViewById(R.id.v4_oncam_settings_terms_of_service);
	        privacyText = (TextView) moreLayout.findViewById(R.id.v4_oncam_settings_privacy_policy);
	        aboutText = (TextView) moreLayout.findViewById(R.id.v4_oncam_settings_about);
	        buyPointsText = (TextView) findViewById(R.id.buyPointsTextView);

	        // Buy points, tell a friend and storage get the shared navigation listener here.
	        // loadProfile later disables the first two until the settings arrive, but storage
	        // stays enabled because loadProfile never disables it.
	        buyPointsText.setEnabled(true);
	        buyPointsText.setOnClickListener(navigationClickListener);

	        tellAFriendText.setEnabled(true);
	        tellAFriendText.setOnClickListener(navigationClickListener);
	
	        storageText.setEnabled(true);
	        storageText.setOnClickListener(navigationClickListener);
	        logoutButton = (Button) findViewById(R.id.btn_logout);
	
	        logoutButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Logging out sends the state machine to logOffState with this activity as its
	                // argument. SettingsResponse makes the same transition when a successful reply
	                // carries no settings.
	                OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[]{OncamSettingsActivity.this});
	            }
	        });
	
	        clearConversationText.setEnabled(true);
	        // This listener is never removed by loadProfile, so only the enabled flag stops it
	        // while the settings load.
	        clearConversationText.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                ClearConversationDialogFragment dialogFragment = new ClearConversationDialogFragment();
	                dialogFragment.show(getSupportFragmentManager(), "clear conversation");
	            }
	        });
	        
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setIndeterminate(true);
	        progressDialog.setTitle(R.string.loading);
	
	        // The layout opens the block screen. FLAG_ACTIVITY_CLEAR_TOP reuses an instance that
	        // is already in the task and drops the activities above it, instead of stacking a
	        // copy.
	        blockUnblockLayout.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                Intent intent = new Intent(OncamSettingsActivity.this, OncamBlockUnBlockUserActivity.class);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent);
	            }
	        });
	
	        // The dropins and public-call links are wired here and again in applySettings. They
	        // therefore open their screens even before the settings load, at least until
	        // loadProfile disables publicCallText.
	        dropinsText.setEnabled(true);
	        dropinsText.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                Log.TRACE(TAG, "User clicked to go to control dropins screen");
	                Intent intent = new Intent(OncamSettingsActivity.this, OncamDropinsActivity.class);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent);
	            }
	        });
	
	        publicCallText.setEnabled(true);
	        publicCallText.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                Log.TRACE(TAG, "User clicked to go to control public calls screen");
	                Intent intent = new Intent(OncamSettingsActivity.this, OncamPublicCallNotificationsActivity.class);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent);
	            }
	        });
	
	        // Shows the installed version from CommonUtils with a leading "v".
	        versionText.setText("v"+ CommonUtils.getAppVersion(this));
	
	        // The gift fragment comes from the framework fragment manager, not the support one the
	        // dialog fragments use. It starts hidden, and onBackPressed and
	        // navigationClickListener rely on that.
	        giftFragment = (OncamGiftFragment) getFragmentManager().findFragmentById(R.id.v4_oncam_gift_fragment);
	        giftFragment.hide();
        }
    }

    @Override
    public void onBackPressed() {
         // When the gift panel is visible, the first back press only hides it, and a second press
         // leaves the screen.
         if (giftFragment.isHidden()) {
             super.onBackPressed();
         } else {
             giftFragment.hide();
         }
    }

    /**
     * One listener serves many views and picks its action by view id. Ids that have no case do
     * nothing. applySettings attaches it to most text rows once the settings have loaded.
     */
    View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buyPointsTextView:
                    giftFragment.showBuyPoints();
                    break;
                case R.id.tell_a_friend_text_base:
                case R.id.tell_a_friend_text:
                    // Reads the session's user at each click rather than the activity's userInfo
                    // field. The contacts screen opens only for a user whose phone is registered;
                    // anyone else is asked to verify first.
                    final UserInfo userInfo = OncamApplication.getInstance().getSession().getUserInfo();
                    final boolean phoneVerified = userInfo.getPhoneRegistered();

                    if (phoneVerified) {
                        final Intent contactsIntent = new Intent(OncamSettingsActivity.this, OncamContactsActivity.class);
                        startActivity(contactsIntent);
                    } else {
                        // The prompt cannot be dismissed with back, so the user must pick verify
                        // or cancel.
                        new AlertDialog.Builder((OncamSettingsActivity.this))
                                .setTitle(R.string.oncam_title)
                                .setMessage(R.string.mobile_verification_prompt)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        final Intent intent = new Intent(OncamSettingsActivity.this, OncamPhoneVerification.class);
                                        // Verification returns under REQUEST_PHONE_VERIFICATION,
                                        // and onActivityResult opens the contacts screen when it
                                        // reports RESULT_OK.
                                        startActivityForResult(intent, REQUEST_PHONE_VERIFICATION);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // When this activity is hosted inside a TabHost parent,
                                        // cancelling switches to the first tab; when it runs on
                                        // its own there is no parent and nothing more happens.
                                        TabHost tabHost = (getParent() != null ? (TabHost) getParent().findViewById(android.R.id.tabhost) : null);
                                        if (tabHost != null) {
                                            tabHost.setCurrentTab(0);
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                    break;
                case R.id.storage_text_base:
                case R.id.storage_settings_text:
                    Intent fileStorageIntent = new Intent(OncamSettingsActivity.this, OncamFileStorageActivity.class);
                    startActivity(fileStorageIntent);
                break;

                case R.id.v4_oncam_settings_set_cover_image:
                    Log.TRACE(TAG, "User clicked option to edit cover picture");
                    // Opens the image picker with a temporary file name, a title and the current
                    // cover URL as a preview. The chosen image comes back to onActivityResult
                    // under REQUEST_COVER_IMAGE with a "uri" extra.
                    Intent setCoverImageActivity = new Intent(OncamSettingsActivity.this, OncamImageSelect.class).
                            putExtra("filename", "profiletemp.jpg").
                            putExtra("title", getString(R.string.edit_cover_photo));

                    String coverImageUrl = OncamApplication.getInstance().getSession().getUserInfo().getCanvasImageUrl();
                    setCoverImageActivity.putExtra("preview", coverImageUrl);
                    startActivityForResult(setCoverImageActivity, REQUEST_COVER_IMAGE);
                    break;

                case R.id.v4_oncam_settings_set_profile_photo:
                    Log.TRACE(TAG, "User clicked option to edit profile photo");
                    // Same picker flow as the cover image, with the current profile picture as the
                    // preview and REQUEST_PROFILE_PHOTO as the code that routes the result to
                    // uploadProfilePhoto.
                    Intent setProfilePhotoActivity = new Intent(OncamSettingsActivity.this, OncamImageSelect.class).
                            putExtra("filename", "profiletemp.jpg").
                            putExtra("title", getString(R.string.edit_profile_photo));

                    String profilePhotoUrl = OncamApplication.getInstance().getSession().getUserInfo().getProfilePictureUrl();
                    setProfilePhotoActivity.putExtra("preview", profilePhotoUrl);
                    startActivityForResult(setProfilePhotoActivity, REQUEST_PROFILE_PHOTO);
                    break;

                case R.id.v4_oncam_settings_edit_profile_details:
                    ProfileDetailsLauncher.launch(OncamSettingsActivity.this);
                    break;

                case R.id.v4_oncam_settings_how_to:
                    openHowTo();
                    break;

                case R.id.v4_oncam_settings_send_feedback:
                    // Feedback, terms and privacy each open a web address held in string
                    // resources, through whichever app handles ACTION_VIEW.
                    Intent sendFeedbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_contact_us)));
                    startActivity(sendFeedbackIntent);
                    break;

                case R.id.v4_oncam_settings_terms_of_service:
                    Intent termsOfServiceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_terms)));
                    startActivity(termsOfServiceIntent);
                    break;

                case R.id.v4_oncam_settings_privacy_policy:
                    Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_privacy)));
                    startActivity(privacyPolicyIntent);
                    break;

                case R.id.v4_oncam_settings_about:
                    // This about row shows a dialog fragment. The aboutLayout row shows the bottom
                    // dialog built in AboutClickListener, which is a different dialog.
                    AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
                    aboutDialogFragment.show(OncamSettingsActivity.this.getSupportFragmentManager(), "about dialog");
                    break;
            }
        }
    };
    
    /**
     * Opens the intro slides with isHowTo set. The navigation listener and the about dialog both
     * call it.
     */
    private void openHowTo() {
        Intent intent = new Intent(this,OncamIntroSlidesActivity.class);
        intent.putExtra("isHowTo", true);
        startActivity(intent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onCreate, so every view already exists. Passing the launch
        // intent to onNewIntent means the first launch and any later intent load the profile the
        // same way. The framework action bar is set up and the support action bar is then hidden.
        super.onPostCreate(savedInstanceState);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.settings_title);
        onNewIntent(getIntent());
        getSupportActionBar().hide();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Uses the user carried by the intent when there is one; otherwise it uses the session's
        // current user.
        userInfo = (intent.hasExtra("userinfo") ? (UserInfo) intent.getParcelableExtra("userinfo") : (UserInfo) OncamApplication.getInstance().getSession().getUserInfo());
        // Without a "profileinfo" extra the field is reset to null until ProfileInfoResponse fills
        // it.
        profileInfo = (DetailedProfileInfo) (intent.hasExtra("profileinfo") ? intent.getParcelableExtra("profileinfo") : (DetailedProfileInfo) null);
        // Restores the saved toggles before loadProfile locks the controls and sends a forced
        // refresh for the chosen user.
        restoreSocialToggles(profileInfo);
        loadProfile(true, OncamApplication.getInstance().getSession());
    }

    /**
     * Rebuilds the tell-a-friend buttons and the online box from local preferences. The social
     * keys default to off and pushActive defaults to on. Each tag holds the inverse of the shown
     * state, which is the value the next tap will request: facebookActive true gives selected true
     * and tag false, so a tap goes to the unlink branch.
     */
    private void restoreSocialToggles(DetailedProfileInfo profile){
        facebookTellAFriendButton.setSelected(preferenceStore.getBoolean("facebookActive", false));
        facebookTellAFriendButton.setPressed(facebookTellAFriendButton.isSelected());
        facebookTellAFriendButton.setTag(R.id.btn_follow, !facebookTellAFriendButton.isSelected());
        twitterTellAFriendButton.setSelected(preferenceStore.getBoolean("twitterActive", false));
        twitterTellAFriendButton.setPressed(twitterTellAFriendButton.isSelected());
        twitterTellAFriendButton.setTag(R.id.btn_follow, !twitterTellAFriendButton.isSelected());

        notifyOnlineCheckbox.setChecked(preferenceStore.getBoolean("pushActive", true));
    }
    
    /**
     * Shows the progress dialog, disables every control and removes the social and most checkbox
     * listeners, so that the setChecked and setPressed calls in applySettings cannot trigger
     * requests. It then asks for the profile at once and for the settings after country detection.
     * applySettings undoes the lock.
     */
    private void loadProfile(final boolean forceRefresh, final OncamSession session) {
        progressDialog.show();
        
        facebookShareButton.setEnabled(false);
        twitterShareButton.setEnabled(false);
        youtubeShareButton.setEnabled(false);
        facebookTellAFriendButton.setEnabled(false);
        twitterTellAFriendButton.setEnabled(false);
        recordCheckbox.setEnabled(false);

        notifyOnlineCheckbox.setEnabled(false);
        notifyFollowOnlineCheckbox.setEnabled(false);
        notifyFollowMeCheckbox.setEnabled(false);
        notifyEventCheckbox.setEnabled(false);
        notifyCallMeCheckbox.setEnabled(false);
        notifyTextMessageCheckbox.setEnabled(false);

        publicCallText.setEnabled(false);
        coverImageText.setEnabled(false);
        profilePhotoText.setEnabled(false);
        editProfileText.setEnabled(false);
        clearConversationText.setEnabled(false);
        blockUnblockText.setEnabled(false);
        howToText.setEnabled(false);
        tellAFriendText.setEnabled(false);
        sendFeedbackText.setEnabled(false);
        termsText.setEnabled(false);
        privacyText.setEnabled(false);
        aboutText.setEnabled(false);
        buyPointsText.setEnabled(false);

        facebookShareButton.setOnClickListener(null);
        twitterShareButton.setOnClickListener(null);
        youtubeShareButton.setOnClickListener(null);
        facebookTellAFriendButton.setOnClickListener(null);
        twitterTellAFriendButton.setOnClickListener(null);

        recordCheckbox.setOnCheckedChangeListener(null);
        notifyFollowOnlineCheckbox.setOnCheckedChangeListener(null);
        notifyFollowMeCheckbox.setOnCheckedChangeListener(null);
        notifyEventCheckbox.setOnCheckedChangeListener(null);
        notifyCallMeCheckbox.setOnCheckedChangeListener(null);
        notifyTextMessageCheckbox.setOnCheckedChangeListener(null);

        // A RemoteException here is only reported; the settings request below is still sent.
        try{
            OncamApplication.getInstance().getService().getProfileInfo(forceRefresh, userInfo, profileCallback);
        }catch(RemoteException e){
            OncamApplication.exceptionTrap(e);
        }

        // Captured before the asynchronous detection so that the callback can read the device id.
        final TelephonyManager tp = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Chooses the push service by the detected country. "cn" in any letter case registers with
        // Pushy, and anything else, including a null ISO code, reads the GCM registration id. A
        // failed registration leaves the token as "" and the settings request is still sent.
        new CountryCodeDetector(getApplicationContext(), new CountryCodeDetector.CountryCodeListener() {
            @Override
            public void onResult(String countryISO, int countryCode, int netCode) {
                String pushToken ="";
                if(countryISO != null && countryISO.equalsIgnoreCase("cn")) {
                    try {
                        pushToken = Pushy.register(OncamApplication.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UiUtils.logLn("PG: PUSHY_GCM: unable to register pushy");
                    }
                    UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamSettingsActivity: resyncProfileDetailsRequest: " + pushToken);
                } else {
                    try {
                        pushToken = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());

                    } catch (Exception e) {
                        e.printStackTrace();
                        UiUtils.logLn("PG: PUSHY_GCM: unable to register GCM");
                    }
                    UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamSettingsActivity: resyncProfileDetailsRequest: " + pushToken);
                }

                try {
                    // The settings request carries the session, the user id, the device id and the
                    // push token. Any exception goes to exceptionTrap, and then no settings reply
                    // arrives to unlock the controls.
                    OncamApplication.getInstance().getService().getProfileSettings(forceRefresh, session, session.getUserIdValue(), tp.getDeviceId(), pushToken, settingsCallback);
                } catch (Exception e) {
                    OncamApplication.exceptionTrap(e);
                }
            }
        }).detect();
    }
    
    /**
     * Receives the profile fetch and keeps its result in profileInfo for the link-flag checks in
     * the social handlers.
     */
    private class ProfileInfoResponse extends IOncamHTTPResponse.Stub {
        @Override
        public void onResult(boolean succeeded, HTTPObject result, Bundle extra) throws RemoteException {
            // The result is cast without checking its type. A null result stores null, whatever
            // the succeeded flag says.
            DetailedProfileInfo info = (DetailedProfileInfo) result;

            profileInfo = info;
        }

        @Override
        public void onBulkResult(boolean succeeded, HTTPObject[] result, Bundle extra) throws RemoteException {
            List<DetailedProfileInfo> list = new ArrayList<DetailedProfileInfo>((result != null ? result.length : 0));
            if(null != result){
                for(HTTPObject info : result){
                    list.add((DetailedProfileInfo) info);
                }
            }

        }
        @Override
        public void onError(ParcelableException e) throws RemoteException {
            // Reports the error and then runs the bulk path with no results.
            OncamApplication.exceptionTrap(e.getException());
            onBulkResult(false, null, null);
        }
    }
    
    /**
     * Receives the settings fetch and decides whether to fill the screen or to log the user off.
     */
    private class SettingsResponse extends IOncamHTTPResponse.Stub {
        @Override
        public void onResult(boolean succeeded, HTTPObject result, Bundle extras) throws RemoteException {
            // A Settings result always reaches postSettings, whether or not the call succeeded. A
            // successful reply that is null or a UserInfo logs the user off. Any other case does
            // nothing: for example, succeeded false with a UserInfo result leaves the screen
            // locked.
            if(result != null && result instanceof Settings){
                Settings settings = (Settings) result;
                postSettings(succeeded, settings);
            }else if( succeeded && (result == null || result instanceof UserInfo)){
                OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[]{OncamSettingsActivity.this});
            }
        }
        
        @Override
        public void onBulkResult(boolean succeeded, HTTPObject[] result, Bundle extra) throws RemoteException {
            // No-op
        }

        @Override
        public void onError(ParcelableException e) throws RemoteException {
            OncamApplication.exceptionTrap(e.getException());
            // With succeeded false and a null result neither branch in onResult runs. An error
            // therefore reports the exception and dismisses the dialog; the controls that need the
            // settings stay locked.
            onResult(false, null, null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }
    
    /**
     * Re-enables the controls, sets every checkbox and share button from the server values,
     * attaches the listeners last, registers the preference listener and dismisses the progress
     * dialog. It must run on the UI thread, which postSettings ensures.
     */
    protected void applySettings(boolean forceRefresh, Settings settings){
        facebookShareButton.setEnabled(true);
        twitterShareButton.setEnabled(true);
        youtubeShareButton.setEnabled(true);

        facebookTellAFriendButton.setEnabled(true);
        twitterTellAFriendButton.setEnabled(true);


        recordCheckbox.setEnabled(true);
        notifyOnlineCheckbox.setEnabled(true);
        notifyFollowOnlineCheckbox.setEnabled(true);
        notifyFollowMeCheckbox.setEnabled(true);
        notifyEventCheckbox.setEnabled(true);
        notifyCallMeCheckbox.setEnabled(true);
        notifyTextMessageCheckbox.setEnabled(true);

        // The server stores whether others are blocked from recording, so the box shows the
        // inverse: blockOtherUserTorecordInMyProfile true leaves "allow viewers to record"
        // unchecked.
        recordCheckbox.setChecked(! settings.blockOtherUserTorecordInMyProfile);

        notifyFollowOnlineCheckbox.setChecked(settings.notify_when_people_follow_go_on);
        notifyFollowMeCheckbox.setChecked(settings.notify_when_people_follow_me);
        notifyEventCheckbox.setChecked(settings.notify_when_my_contacts_create_events);
        notifyCallMeCheckbox.setChecked(settings.notify_when_my_contacts_call_me);
        notifyTextMessageCheckbox.setChecked(settings.notify_when_my_contacts_text_message_me);

        publicCallText.setEnabled(true);
        // Replaces the public-call, block and dropins listeners set in onCreate with equivalent
        // new instances, and puts the profile rows and the information rows under
        // navigationClickListener.
        publicCallText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.TRACE(TAG, "User clicked to go to control public calls screen");
                Intent intent = new Intent(OncamSettingsActivity.this, OncamPublicCallNotificationsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        coverImageText.setEnabled(true);
        profilePhotoText.setEnabled(true);
        editProfileText.setEnabled(true);

        coverImageText.setOnClickListener(navigationClickListener);
        profilePhotoText.setOnClickListener(navigationClickListener);
        editProfileText.setOnClickListener(navigationClickListener);

        clearConversationText.setEnabled(true);

        blockUnblockText.setEnabled(true);
        blockUnblockText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OncamSettingsActivity.this, OncamBlockUnBlockUserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        dropinsText.setEnabled(true);
        dropinsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.TRACE(TAG, "User clicked to go to control dropins screen");
                Intent intent = new Intent(OncamSettingsActivity.this, OncamDropinsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        howToText.setEnabled(true);
        tellAFriendText.setEnabled(true);
        sendFeedbackText.setEnabled(true);
        termsText.setEnabled(true);
        privacyText.setEnabled(true);
        aboutText.setEnabled(true);
        buyPointsText.setEnabled(true);

        howToText.setOnClickListener(navigationClickListener);
        tellAFriendText.setOnClickListener(navigationClickListener);
        sendFeedbackText.setOnClickListener(navigationClickListener);
        termsText.setOnClickListener(navigationClickListener);
        privacyText.setOnClickListener(navigationClickListener);
        aboutText.setOnClickListener(navigationClickListener);
        buyPointsText.setOnClickListener(navigationClickListener);

        // Each share button mirrors its server flag in pressed and selected, and stores the
        // inverse in its tag. With videoRecordingFBPost true the button shows as on with tag
        // false, so the next tap takes the disable branch in socialClickListener.
        facebookShareButton.setPressed(settings.videoRecordingFBPost);
        twitterShareButton.setPressed(settings.videoRecordingTWTPost);
        youtubeShareButton.setPressed(settings.videoRecordingYTPost);
        facebookShareButton.setSelected(settings.videoRecordingFBPost);
        twitterShareButton.setSelected(settings.videoRecordingTWTPost);
        youtubeShareButton.setSelected(settings.videoRecordingYTPost);
        facebookShareButton.setTag(R.id.btn_follow, !settings.videoRecordingFBPost);
        twitterShareButton.setTag(R.id.btn_follow, !settings.videoRecordingTWTPost);
        youtubeShareButton.setTag(R.id.btn_follow, !settings.videoRecordingYTPost);

        // Listeners are attached only after all the values above are set, so restoring the server
        // state fires no change or click handler.
        recordCheckbox.setOnCheckedChangeListener(notificationCheckedListener);
        facebookShareButton.setOnClickListener(socialClickListener);
        twitterShareButton.setOnClickListener(socialClickListener);
        youtubeShareButton.setOnClickListener(socialClickListener);
        facebookTellAFriendButton.setOnClickListener(socialClickListener);
        twitterTellAFriendButton.setOnClickListener(socialClickListener);

        notifyOnlineCheckbox.setOnCheckedChangeListener(notificationCheckedListener);
        notifyFollowOnlineCheckbox.setOnCheckedChangeListener(notificationCheckedListener);
        notifyFollowMeCheckbox.setOnCheckedChangeListener(notificationCheckedListener);
        notifyEventCheckbox.setOnCheckedChangeListener(notificationCheckedListener);
        notifyCallMeCheckbox.setOnCheckedChangeListener(notificationCheckedListener);
        notifyTextMessageCheckbox.setOnCheckedChangeListener(notificationCheckedListener);

        // Once registered, each commit of facebookActive or twitterActive reaches
        // onSharedPreferenceChanged.
        preferenceStore.registerOnSharedPreferenceChangeListener(this);
        
        progressDialog.dismiss();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        View buttonToShow = null;
        if("facebookActive".equals(key)){
            buttonToShow = facebookTellAFriendButton;
        }else if("twitterActive".equals(key)){
            buttonToShow = twitterTellAFriendButton;
        }else if("oncamActive".equals(key)){
        }
        
        if(buttonToShow != null){
            buttonToShow.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Disables the toggled box at once, so it cannot be toggled again while its request is
     * pending. Server-backed boxes are re-enabled by SharingStateResponse when the reply arrives;
     * the pushActive box is saved locally and re-enabled straight away.
     */
    CompoundButton.OnCheckedChangeListener notificationCheckedListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
        {
        	compoundButton.setEnabled(false);
            String key = null;

            switch(compoundButton.getId()){
            // The server keeps the opposite flag, so it receives !checked: checking "allow record"
            // sends false for blocking others.
            case R.id.v4_oncam_settings_allow_viewers_to_record_live_events_checkbox:
                try {
                    OncamApplication.getInstance().getService().updateBlockOthersState(OncamApplication.getInstance().getSession(),
                            ! checked, new SharingStateResponse(compoundButton, checked));
                } catch (RemoteException e) {
                    OncamApplication.alert(getString(R.string.exception_alert) + e.getMessage());
                    e.printStackTrace();
                }
                break;

                // The online box only sets a key. No request is sent, and the value is saved
                // locally below.
                case R.id.v4_oncam_settings_notification_when_my_contact_go_on_checkbox:
                    key = "pushActive";
                    break;

                case R.id.v4_oncam_settings_notification_when_people_i_follow_go_on_checkbox:
                    // The follow, follow-me, event, call and text boxes each send the new state
                    // with a SharingStateResponse bound to the box. That response sets the box's
                    // pressed, selected and tag state from the reply and re-enables it.
                    try {
                        OncamApplication.getInstance().getService().v4_setWhenPeopleIFollowGoOn(true, OncamApplication.getInstance().getSession(), checked, new SharingStateResponse(compoundButton, checked));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.v4_oncam_settings_notification_when_people_follow_me_checkbox:
                    try {
                        OncamApplication.getInstance().getService().v4_setWhenPeopleFollowMe(true, OncamApplication.getInstance().getSession(), checked, new SharingStateResponse(compoundButton, checked));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.v4_oncam_settings_notification_when_my_contacts_create_event_checkbox:
                    try {
                        OncamApplication.getInstance().getService().v4_setWhenMyContactsCreateEvents(true, OncamApplication.getInstance().getSession(), checked, new SharingStateResponse(compoundButton, checked));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.v4_oncam_settings_notification_when_my_contacts_call_me_checkbox:
                    try {
                        OncamApplication.getInstance().getService().v4_setWhenMyContactsCallMe(true, OncamApplication.getInstance().getSession(), checked, new SharingStateResponse(compoundButton, checked));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.v4_oncam_settings_notification_when_my_contacts_text_message_checkbox:
                    try {
                        OncamApplication.getInstance().getService().v4_setWhenMyContactsTextMessageMe(true, OncamApplication.getInstance().getSession(), checked, new SharingStateResponse(compoundButton, checked));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Only the locally stored key reaches here. commit writes synchronously before the box
            // is re-enabled.
            if(null != key){
                preferenceStore.edit().putBoolean(key, checked).commit();
                compoundButton.setEnabled(true);
            }
        }
    };
    
    /**
     * Reads the view tag as the state the tap requests. The tag must already be set, which
     * restoreSocialToggles and applySettings do before the listener is attached. Enabling goes
     * through an authorisation flow, and disabling acts directly.
     */
    View.OnClickListener socialClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            String key = null;
            boolean selection = ((Boolean) v.getTag(R.id.btn_follow)).booleanValue();

            switch(v.getId())
            {
                // Turning Facebook sharing on starts the login chain in ShareAuthListener. Turning
                // it off tells the server right away, and SharingStateResponse updates the button
                // when the reply comes.
                case R.id.button_facebook:
                    {
                        if(selection){
                            ensureFacebookHelper();
                            facebookHelper.checkAuthorisation(OncamSettingsActivity.this, false, new ShareAuthListener(v));
                        }else{
                            try {
                                OncamApplication.getInstance().getService().updateFacebookSharingState(OncamApplication.getInstance().getSession(), selection, new SharingStateResponse(v, selection));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }

                // Twitter sharing reads profileInfo's twitterLink flag for the authorisation call;
                // turning it off goes straight to the server.
                case R.id.button_twitter:
                    {
                        if(selection){
                            TwitterHelper twitterHelper = new TwitterHelper();
                            twitterHelper.checkAuthorisation(OncamSettingsActivity.this, !profileInfo.twitterLink, new ShareAuthListener(v));
                        }else{
                            try {
                                OncamApplication.getInstance().getService().updateTwitterSharingState(OncamApplication.getInstance().getSession(), selection, new SharingStateResponse(v, selection));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }

                // The view with id button_oncam is the one stored as youtubeShareButton, so this
                // case drives YouTube sharing through YoutubeHelper and the profile's youtubeLink
                // flag.
                case R.id.button_oncam:
                    {
                        if(selection){
                            YoutubeHelper youtubeHelper = new YoutubeHelper();
                            youtubeHelper.checkAuthorisation(OncamSettingsActivity.this, !profileInfo.youtubeLink, new ShareAuthListener(v));
                        }else{
                            try {
                                OncamApplication.getInstance().getService().updateYoutubeSharingState(OncamApplication.getInstance().getSession(), selection, new SharingStateResponse(v, selection));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }

                // Turning Facebook tell-a-friend on waits for TellAFriendAuthListener to save
                // facebookActive. Turning it off sets the key for the local update below and sends
                // the unlink request.
                case R.id.button_facebook_tell_a_friend:
                    {
                        if(selection){
                            ensureFacebookHelper();

                            facebookHelper.checkAuthorisation(OncamSettingsActivity.this, false, new TellAFriendAuthListener(v, "facebookActive"));
                        }else{
                            key = "facebookActive";
                            
                            unlinkFacebook();
                        }
                        break;
                    }
                    
                // Twitter tell-a-friend follows the same pattern, with twitterActive as the key
                // and unlinkTwitter for the off branch.
                case R.id.button_twitter_tell_a_friend:
                    {
                        if(selection){
                            TwitterHelper twitterHelper = new TwitterHelper();
                            twitterHelper.checkAuthorisation(OncamSettingsActivity.this, true, new TellAFriendAuthListener(v, "twitterActive"));
                        }else{
                            key = "twitterActive";
                            
                            unlinkTwitter();
                        }
                        break;
                    }
            }
            
            // Only the off branches of the tell-a-friend buttons set a key. The button is switched
            // off at once without waiting for the unlink reply, and the saved key then fires
            // onSharedPreferenceChanged. For selection false the view becomes unpressed and
            // unselected with tag true, so the next tap links again.
            if(null != key){
                v.setPressed(selection);
                v.setSelected(selection);
                v.setTag(R.id.btn_follow, !selection);
                preferenceStore.edit().putBoolean(key, selection).commit();
                v.setEnabled(true);
            }
        }
    };
    
    /**
     * Called once the session has opened after Facebook publish permission; it links the account.
     * Errors are ignored.
     */
    private class SessionCallback implements Callback{
        @Override
        public void onResult(Object result, String string) {
            linkFacebook();
        }
        
        @Override
        public void onError(String errorMessage) {
        }
        
    }

    /**
     * Carries the tapped share button through the login steps, so the final server update and
     * SharingStateResponse act on that same view.
     */
    private class ShareAuthListener implements AuthHelper.AuthCallback{
        private View view;

        public ShareAuthListener(View v){
            this.view = v;
        }

        @Override
        public void onAuthResult(int result, int successCode){
            // A successCode of 0 means the step succeeded; any other value is a failure.
            boolean authSuccessful = (successCode == 0);
            switch(result){
                // facebook session open request
                case FacebookHelper.REQUEST_SESSION :
                {
                    if(! authSuccessful){
                        Log.ERROR(TAG, "failed to authenticate to fb");
                        updateFacebookSharing(authSuccessful);
                    }else{
                        //authenticated. Request publish permissions
                        Log.DEBUG(TAG, "user authenticated to fb successfully. Requesting fb publish permissions now" );
                        ensureFacebookHelper();
                        facebookHelper.requestPublishPermissions(OncamSettingsActivity.this, false, this);
                    }
                    break;
                }

                // facebook publish permissions request
                case FacebookHelper.REQUEST_PUBLISH : 
                {
                    if(! authSuccessful){
                        Log.ERROR(TAG, "failed to allow fb publish permissions");
                    }else{
                        Log.DEBUG(TAG, "user accepted fb publish permissions");
                    }
                    updateFacebookSharing(authSuccessful);
                    break;
                }

                // twitter
                case TwitterHelper.REQUEST_TWITTER :
                    {
                        try {
                            OncamApplication.getInstance().getService().updateTwitterSharingState(OncamApplication.getInstance().getSession(), authSuccessful, new SharingStateResponse(view, authSuccessful));
                        } catch (RemoteException e) {
                            OncamApplication.exceptionTrap(e);
                        }
                        break;
                    }

                // youtube
                case YoutubeHelper.REQUEST_YOUTUBE :
                    {
                        try {
                            OncamApplication.getInstance().getService().updateYoutubeSharingState(OncamApplication.getInstance().getSession(), authSuccessful, new SharingStateResponse(view, authSuccessful));
                        } catch (RemoteException e) {
                            OncamApplication.exceptionTrap(e);
                        }
                        break;
                    }
            }
        }

        /**
         * Sends the Facebook sharing state. A RemoteException is logged and reported, and then no
         * reply arrives for the button.
         */
        private void updateFacebookSharing(boolean authSuccessful) {
            try {
                OncamApplication.getInstance().getService().updateFacebookSharingState(OncamApplication.getInstance().getSession(), authSuccessful, new SharingStateResponse(view, authSuccessful));
            } catch (RemoteException e) {
                Log.ERROR(TAG, "Error calling updateFacebookSharingState");
                OncamApplication.exceptionTrap(e);
            }
        }
    }

    /**
     * Completes a toggle request: it holds the view and the state that was asked for, then shows
     * the server's answer on that view.
     */
    private class SharingStateResponse extends IOncamHTTPResponse.Stub
    {
        private View view;
        private boolean active;
        
        public SharingStateResponse(View view, boolean active)
        {
            this.view = view;
            this.active = active;
        }
        
        @Override
        public void onResult(final boolean succeeded, HTTPObject result, Bundle extra) throws RemoteException {
            // On the UI thread, success shows the requested state and failure shows the opposite;
            // the tag always holds the inverse of what is shown. For example, active true with
            // succeeded false shows the view as off with tag true, so the next tap asks to enable
            // again. The view is re-enabled either way.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    view.setPressed(succeeded ? active : !active);
                    view.setSelected(succeeded ? active : !active);
                    view.setTag(R.id.btn_follow, succeeded ? (!active) : active);
                    view.setEnabled(true);
                }
            });
        }


        @Override
        public void onBulkResult(boolean succeeded, HTTPObject[] result, Bundle extra) throws RemoteException {
            // No-op
        }

        /**
         * Prints the exception, shows an alert, then routes to onResult with false so the view
         * reverts.
         */
        @Override
        public void onError(ParcelableException e) throws RemoteException
        {
            e.getException().printStackTrace();
            OncamApplication.alert(getString(R.string.exception_alert) + e.getException().getMessage());
            onResult(false, null, null);
        }
        
    }

    /**
     * Finishes a tell-a-friend link. settingKey is the preference saved when the link succeeds,
     * and view is the button that shows the result.
     */
    private class TellAFriendAuthListener implements AuthHelper.AuthCallback
    {
        String settingKey;
        View view;

        TellAFriendAuthListener(View v, String settingName)
        {
            settingKey = settingName;
            view = v;
        }

        @Override
        public void onAuthResult(int result, int successCode)
        {
            Log.DEBUG(TAG, "onAuthResult(" + result + ", " + successCode + ")");
            // On failure it logs which Facebook step failed, then resets the button to off with
            // tag true. Nothing is saved, so the stored preference keeps its previous value.
            if(successCode != 0)
            {
                switch(result)
                {
                    case FacebookHelper.REQUEST_PUBLISH :
                        Log.ERROR(TAG, "failed to allow fb publish permissions");
                        break;

                    case FacebookHelper.REQUEST_SESSION :
                        Log.ERROR(TAG, "failed to authenticate to fb");
                        break;
                }
                view.setPressed(false);
                view.setSelected(false);
                view.setTag(R.id.btn_follow, true);

            }
            else
            {
                switch(result)
                {
                    case FacebookHelper.REQUEST_PUBLISH :
                        Log.DEBUG(TAG, "user accepted fb publish permissions");
                        // With publish permission granted, the session is opened and
                        // SessionCallback then sends the link request to the server.
                        OncamApplication.getInstance().getSession().onSessionOpened(new SessionCallback());
                        break;

                    // After a successful login, publish permission is requested with this same
                    // listener. The early return keeps the button from showing as on until that
                    // second result arrives.
                    case FacebookHelper.REQUEST_SESSION :
                        Log.DEBUG(TAG, "user authenticated to fb successfully. Requesting fb publish permissions now" );

                        ensureFacebookHelper();
                        facebookHelper.requestPublishPermissions(OncamSettingsActivity.this, false, this);
                        return ;

                    // Sets the link flags that the YouTube and Twitter share clicks read on their
                    // next tap.
                    case YoutubeHelper.REQUEST_YOUTUBE :
                        profileInfo.youtubeLink = true;
                        break;

                    case TwitterHelper.REQUEST_TWITTER :
                        profileInfo.twitterLink = true;
                        break;
                }
                // Marks the button on with tag false and saves the key. Once applySettings has
                // registered the listener, this commit also reaches onSharedPreferenceChanged.
                view.setPressed(true);
                view.setSelected(true);
                view.setTag(R.id.btn_follow, false);
                preferenceStore.edit().putBoolean(settingKey, true).commit();
            }
        }
    }
    
    /**
     * Sends the unlink request with the session user's id converted to a string. The reply is only
     * logged, because the caller has already switched the button off and saved the key.
     */
    private void unlinkTwitter()
    {
        UserInfo userInfo = ((OncamApplication) getApplicationContext()).getSession().getUserInfo();
        Map<String, Object> map = new HashMap<String, Object>();
        String userId = ""+userInfo.getUserId(); 
        map.put("method", HTTPServiceAPI.UNLINK_TWITTER );
        map.put("user_id", userId);
        WSManager wsm = new WSManager(getApplicationContext(),map);
        wsm.registerCallback(new WSCallback(){
            @Override
            public void onResult(Context context, String result)
            {
                Log.DEBUG("FBANDTW","unlinkTwitter : Response : "+result);
            }
        });
        wsm.execute(new String[0]);
    }
    
    /**
     * Same request shape as unlinkTwitter, using the Facebook unlink method; the reply is only
     * logged.
     */
    private void unlinkFacebook()
    {
        UserInfo userInfo = ((OncamApplication) getApplicationContext()).getSession().getUserInfo();
        
        Map<String, Object> map = new HashMap<String, Object>();
        
        String userId = ""+userInfo.getUserId();
        map.put("method", HTTPServiceAPI.UNLINK_FACEBOOK );
        map.put("user_id", userId);
        
        WSManager wsm = new WSManager(getApplicationContext(),map);
        wsm.registerCallback(new WSCallback(){
            @Override
            public void onResult(Context context, String result)
            {
                Log.DEBUG("FBANDTW","unlinkFacebook : Response : "+result);
            }
            
        });
        
        wsm.execute(new String[0]);
    }
    
    /**
     * Builds the Facebook link request from the session's profile JSON. JSONObject.getString
     * throws when a key is missing, and the catch below then logs the error to Crashlytics and
     * sends nothing.
     */
    private void linkFacebook(){
        try{
            OncamSession session = ((OncamApplication) getApplicationContext()).getSession();
            JSONObject profile = session.getSessionJson();
            UserInfo userInfo = session.getUserInfo();
            
            String userId = ""+userInfo.getUserId();
            String userName = userInfo.getUserName();
            String email = profile.getString("email");
            String fbId = profile.getString("id");
            String firstName = profile.getString("first_name");
            String gender = profile.getString("gender");
            String lastName = profile.getString("last_name");
            
            Map<String, Object> map = new HashMap<String, Object>();
            
            map.put("method",HTTPServiceAPI.LINK_FB_USER_AND_GET_INFO );
            // about_me is always sent empty.
            map.put("about_me","" );
            map.put("email",email );
            map.put("facebook_id", fbId);
            map.put("first_name",firstName );
            map.put("gender",gender );
            map.put("last_name",lastName );
            map.put("userid", userId);
            map.put("username", userName);
            // The access token value is the session object's toString, the same value uploadImage
            // sends.
            map.put("accesstoken", OncamApplication.getInstance().getSession().toString());
            WSManager wsm = new WSManager(getApplicationContext(),map);
            wsm.registerCallback(new WSCallback(){
                
                @Override
                public void onResult(Context context, String result)
                {
                    Log.DEBUG("FBANDTW","linkFacebook : Response: "+result);
                    
                }
            });
            
            wsm.execute(new String[0]);
        }catch(Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The parser must be on the START_TAG named tagName, and it ends on the matching END_TAG. For
     * "<title>abc</title>" it returns "abc"; for an empty "<title></title>" it returns "".
     */
    private String readTagText(XmlPullParser parser, final String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);

        return result;
    }

    /**
     * If the next event is text, its value is returned and nextTag moves the parser to the closing
     * tag. Otherwise the next call has already landed on END_TAG and "" is returned, which still
     * satisfies the require in readTagText.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Compresses the bitmap to JPEG at quality 25, Base64-encodes it and posts it as a multipart
     * form together with the method, the user id and the access token. The request blocks the
     * calling thread, and Android forbids network calls on the main thread, so callers must run it
     * on a background thread.
     */
    protected static void uploadImage(Bitmap bitmap, boolean isProfile) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(HTTPServiceAPI.URL);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);
        byte[] data = baos.toByteArray();

        String encodedString = Base64.encodeToString(data, Base64.DEFAULT);

        MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
           // isProfile chooses between the profile-image method and the event-image method.
           mpEntity.addPart("method", new StringBody(isProfile 
                                  ? HTTPServiceAPI.UPLOAD_PROFILE_IMAGE 
                                  : HTTPServiceAPI.UPLOAD_EVENT_IMAGE));
          
            mpEntity.addPart("user_id", new StringBody(""+
                    OncamApplication.getInstance().getSession().getUserIdValue()));

          mpEntity.addPart("accesstoken", new StringBody(
                    OncamApplication.getInstance().getSession().toString()));

            mpEntity.addPart("data", new StringBody(encodedString));
            
            httppost.setEntity(mpEntity); 

            // Reads the whole response body line by line in UTF-8; readLine removes the line
            // breaks.
            HttpResponse response = httpclient.execute(httppost); 

                HttpEntity r_entity = response.getEntity(); 
                
          
                BufferedReader reader = new BufferedReader(new InputStreamReader(r_entity.getContent(), "UTF-8")); 

                StringBuilder builder = new StringBuilder();

                for (String line = null; (line = reader.readLine()) != null;) {

                        builder.append(line);

                }

                builder.toString();
            
        } catch (UnsupportedEncodingException e1) {
            // Encoding, protocol and I/O failures all go to exceptionTrap, and the method returns
            // nothing in any case.
            OncamApplication.exceptionTrap(e1);
        } catch (ClientProtocolException e) {
            OncamApplication.exceptionTrap(e);
        } catch (IOException e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Uploads a new cover image through the service. coverImageText stays disabled during the
     * upload and is re-enabled on each exit path: the reply, an error callback, or a
     * RemoteException from the call itself.
     */
    private void uploadCoverImage(Bitmap bitmap) {
        Log.DEBUG(TAG, "going to apply user canvas from " + bitmap);

        coverImageText.setEnabled(false);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);
        // Quality 25 keeps the upload small. These bytes are what the service sends.
        final byte[] compressedBytes = baos.toByteArray();

        Log.DEBUG(TAG, "Calling webservice to upload canvas");
        try {
            //call webservice to set user canvas photo
            OncamApplication.getInstance().getService().v4_uploadCustomerCanvasImage(true, OncamApplication.getInstance().getSession(), compressedBytes, null, new IOncamHTTPResponse.Stub() {

                @Override
                public void onResult(boolean succeeded, HTTPObject result, Bundle extra)
                        throws RemoteException {
                    Log.TRACE(TAG, "onResult");
                    // Set back a result of OK
                    setResult(RESULT_OK);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.TRACE(TAG, "run");
                            coverImageText.setEnabled(true);
                        }
                    });
                    // Success is judged by a non-empty "newUrl" in the extras, not by the
                    // succeeded flag. On success the session's cached user gets the new canvas
                    // URL, the URL goes out through XmppCallSender, and an alert confirms it.
                    final String newUrl = extra.getString("newUrl", "");
                    if (newUrl == null || newUrl.length() <= 0) {
                        Log.ERROR(TAG, "Error uploading canvas image.");
                    } else {
                        Log.DEBUG(TAG, "User canvas was uploaded. New url: " + newUrl);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.DEBUG(TAG, "Updating user canvas local data");
                                //update user info
                                OncamApplication.getInstance().getSession().getUserInfo().setCanvasImageUrl(newUrl);
                                XmppCallSender.getInstance().sendProfileImage(newUrl);
                                Log.DEBUG(TAG, "Canvas image updated successfully");
                                OncamApplication.alert(getString(R.string.canvas_image_updated));
                            }
                        });
                    }
                }

                @Override
                public void onBulkResult(boolean succeeded, HTTPObject[] result, Bundle extra)
                        throws RemoteException {
                    // No-op
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.TRACE(TAG, "run");
                            coverImageText.setEnabled(true);
                        }
                    });
                    Log.ERROR(TAG, "Error uploading canvas image: " + e.getException().getMessage());
                    OncamApplication.exceptionTrap(e.getException());
                }
            });
        } catch (RemoteException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.TRACE(TAG, "run");
                    coverImageText.setEnabled(true);
                }
            });
            Log.ERROR(TAG, "Exception when trying to call webservice: " + e.getMessage());
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Same flow as uploadCoverImage, using the profile-image service method and profilePhotoText
     * as the locked row.
     */
    private void uploadProfilePhoto(Bitmap bitmap) {
        Log.DEBUG(TAG, "going to apply user avatar from " + bitmap);

        profilePhotoText.setEnabled(false);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);
        final byte[] compressedBytes = baos.toByteArray();

        Log.DEBUG(TAG, "Calling webservice to upload profile photo");
        try {
            //call webservice to set user profile photo
            OncamApplication.getInstance().getService().v4_uploadCustomerProfileImage(true, OncamApplication.getInstance().getSession(), compressedBytes, null, new IOncamHTTPResponse.Stub() {

                @Override
                public void onResult(boolean succeeded, HTTPObject result, Bundle extra)
                        throws RemoteException {
                    Log.TRACE(TAG, "onResult");
                    // Set back a result of OK
                    setResult(RESULT_OK);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.TRACE(TAG, "run");
                            profilePhotoText.setEnabled(true);
                        }
                    });
                    final String newUrl = extra.getString("newUrl", "");
                    if (newUrl == null || newUrl.length() <= 0) {
                        Log.ERROR(TAG, "Error uploading profile photo.");
                    } else {
                        Log.DEBUG(TAG, "User profile photo was uploaded. New photo url: " + newUrl);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.DEBUG(TAG, "Updating user profile photo local data");
                                //update user info
                                OncamApplication.getInstance().getSession().getUserInfo().setProfilePictureUrl(newUrl);
                                Log.DEBUG(TAG, "Profile photo was updated successfully");
                                OncamApplication.alert(getString(R.string.profile_image_updated));
                                XmppCallSender.getInstance().sendProfileImage(newUrl);
                                // Broadcast an intent to let all interested parties know
                                Intent updatedIntent = new Intent("profile_picture_updated");
                                sendBroadcast(updatedIntent);

                            }
                        });
                    }
                }

                @Override
                public void onBulkResult(boolean succeeded, HTTPObject[] result, Bundle extra)
                        throws RemoteException {
                    // No-op
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.TRACE(TAG, "run");
                            profilePhotoText.setEnabled(true);
                        }
                    });
                    Log.ERROR(TAG, "Error uploading profile photo: " + e.getException().getMessage());
                    OncamApplication.exceptionTrap(e.getException());
                }
            });
        } catch (RemoteException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.TRACE(TAG, "run");
                    profilePhotoText.setEnabled(true);
                }
            });
            Log.ERROR(TAG, "Exception when trying to call webservice: " + e.getMessage());
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Handles the rows of the bottom about dialog by matching the view tag text. A tagged view
     * first dismisses the dialog, and an untagged view does nothing, which leaves the dialog open.
     */
    class AboutDialogItemListener implements View.OnClickListener{
        Dialog dialog;
        
        AboutDialogItemListener(Dialog onPerformAction) {
            dialog = onPerformAction;
        }

        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if(null != tag){
                if(dialog != null) dialog.dismiss();

                if(tag.toString().equals("SETTINGS_HOW_TO")) {
                    openHowTo();
                }else if(tag.toString().equals("SETTINGS_SEND_FEEDBACK")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_contact_us)));
                    startActivity(intent);
                }else if(tag.toString().equals("SETTINGS_TERMS_OF_SERVICE")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_terms)));
                    startActivity(intent);
                }else if(tag.toString().equals("SETTINGS_PRIVACY_POLICY")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_privacy)));
                    startActivity(intent);
                }else if(tag.toString().equals("SETTINGS_ONCAM_DOT_COM")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web)));
                    startActivity(intent);
                }else if(tag.toString().equals("SETTINGS_CANCEL")) {
                    //just dismiss the dialog
                }
            }
        }
    }

    /**
     * Builds a new bottom dialog on every tap of aboutLayout and gives each of its rows its own
     * item listener, all sharing that dialog.
     */
    private class AboutClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view){
            final Dialog aboutDialog = new Dialog(OncamSettingsActivity.this, R.style.CustomDialog){
            };

            aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            aboutDialog.setCancelable(true);
            aboutDialog.setCanceledOnTouchOutside(true);
            // The dialog is shown before its window is adjusted. The current attributes are
            // copied, then set to full width, content height and bottom gravity, with a
            // transparent background.
            aboutDialog.show();

            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = aboutDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            lp.copyFrom(window.getAttributes());

            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            window.setAttributes(lp);

            // The content view is set after show, and the rows are looked up in it before the
            // listeners are attached.
            aboutDialog.setContentView(R.layout.about_dialog_layout);

            TextView howTo = ((TextView) aboutDialog.findViewById(R.id.how_to));
            TextView sendFeedback = ((TextView) aboutDialog.findViewById(R.id.send_feedback));
            TextView termsOfService = ((TextView) aboutDialog.findViewById(R.id.terms_of_service));
            TextView privacyPolicy = ((TextView) aboutDialog.findViewById(R.id.privacy_policy));
            TextView oncamDotCom = ((TextView) aboutDialog.findViewById(R.id.oncam_dot_com));
            TextView cancel = ((TextView) aboutDialog.findViewById(R.id.cancel));

            howTo.setOnClickListener(new AboutDialogItemListener(aboutDialog));
            sendFeedback.setOnClickListener(new AboutDialogItemListener(aboutDialog));
            termsOfService.setOnClickListener(new AboutDialogItemListener(aboutDialog));
            privacyPolicy.setOnClickListener(new AboutDialogItemListener(aboutDialog));
            oncamDotCom.setOnClickListener(new AboutDialogItemListener(aboutDialog));
            cancel.setOnClickListener(new AboutDialogItemListener(aboutDialog));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.TRACE(TAG, "onActivityResult");

        if (null != giftFragment){
            giftFragment.handleActivityResult(requestCode, resultCode, data);
        }


        if(facebookHelper != null){
            Log.DEBUG(TAG, "calling onActivityResult in fb api");
            facebookHelper.handleActivityResult(requestCode, resultCode, data);
        }else{
            Log.DEBUG(TAG, "no active fb handler");
        }

        if(requestCode == REQUEST_PHONE_VERIFICATION && resultCode == RESULT_OK){
            //the mobile verification is ok. Start the contacts activity
            startActivity(new Intent(OncamSettingsActivity.this, OncamContactsActivity.class));
        }

        // Any successful result that carries a "uri" extra is decoded here, whatever its request
        // code; the switch below decides what happens to the bitmap.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("uri"))
        {
            // These options only affect the directUri file decode. They subsample the source by 5
            // and use RGB_565, which takes 2 bytes per pixel instead of the 4 of ARGB_8888.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 5;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // bitmap stays null when decoding throws. The exception is reported and nothing is
            // uploaded.
            Bitmap bitmap = null;
            
            try {
                // Construct a Bitmap from the file we have been told to use
                if(data.getBooleanExtra("directUri", false))
                {
                    bitmap = BitmapFactory.decodeFile(((Uri) data.getParcelableExtra("uri")).getPath(),options);
                }
                else
                {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), (Uri) data.getParcelableExtra("uri"));
                    OncamApplication.log(2, TAG, "MediaStore gallery bitmap: " + bitmap);
                    
                    Bitmap resizedBitmap;
                    // Scale down if image is larger then 400x400
                    if( 400 < bitmap.getWidth() || 400 < bitmap.getHeight() ){
                        OncamApplication.log(2, TAG, "going to resize the bitmap " + bitmap);
                        
                        resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() >> 2, bitmap.getHeight() >> 2, false);
                        if(null != resizedBitmap){
                            bitmap.recycle();
                            bitmap = resizedBitmap;
                            OncamApplication.log(2, TAG, "MediaStore resized gallery bitmap: " + bitmap);
                        }
                    }
                }          
            } catch (Exception e) {
                OncamApplication.exceptionTrap(e);
            }

            if (bitmap == null) {
                return;
            }

            // The profile and cover codes start the upload and set RESULT_OK at once, without
            // waiting for the server reply.
            switch (requestCode)
            {
                case REQUEST_PROFILE_PHOTO:
                {
                    uploadProfilePhoto(bitmap);
                    setResult(RESULT_OK);
                    break;
                }

                case REQUEST_COVER_IMAGE:
                {
                    uploadCoverImage(bitmap);
                    setResult(RESULT_OK);
                    break;
                }

                // REQUEST_DIRECT_IMAGE and request code 7 are accepted with no action.
                case REQUEST_DIRECT_IMAGE:
                case 7:
                {

                    break;
                }

                // Any other request code that carried a "uri" recycles the bitmap and shows a
                // debug toast.
                default:
                {
                    bitmap.recycle();
                    OncamApplication.debugToast("Unspecified response");
                    break;
                }
            }
        }
    }
}
