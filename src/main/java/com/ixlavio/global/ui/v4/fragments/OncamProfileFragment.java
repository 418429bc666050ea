/*
 * Renders a user profile screen and lets the viewer change permission toggles and start calls,
 * chats, drop-ins or a live-session join with that user. The host OncamProfileActivity drives it
 * in order: onCreate and onCreateView build image options and look up views, bindProfile fills the
 * header and wires the click listeners, and loadDropInPermission supplies the permission strings
 * that refreshActionButtons renders. Toggles change dropInPermission in place. Switching private
 * call, chat or drop-in on is batched behind a 15-second timer that calls commitPermissions,
 * switching them off is sent at once through updatePermission, and onPermissionUpdateResult
 * reloads the profile after a failure or a follow change. A new avatar passes through temp.jpg in
 * external storage, the crop activity and updateAvatar.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.Conversation;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.OncamConversationActivity;
import com.ixlavio.global.ui.v4.OncamCropImageActivity;
import com.ixlavio.global.ui.v4.OncamFollowActivity;
import com.ixlavio.global.ui.v4.OncamProfileActivity;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.CallHistoryDao;
import com.ixlavio.global.usercache.CallHistoryDto;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.jivesoftware.smackx.packet.AdHocCommandData;

public class OncamProfileFragment extends BaseFragment {

  /**
   * Values stored in pendingAction to mark which toggle is waiting for a server result;
   * onPermissionUpdateResult only treats ACTION_FOLLOW specially.
   */
  private final static int ACTION_PRIVATE_CALL = 1001;
  private final static int ACTION_PRIVATE_CHAT = 1002;
  private final static int ACTION_PUBLIC_CALL = 1003;
  private final static int ACTION_DROP_IN_CALL = 1004;
  private final static int ACTION_FOLLOW = 1005;


  /**
   * Target size for the cropped avatar; saveCroppedAvatar scales to exactly 300x300 without
   * keeping the aspect ratio.
   */
  private final static int IMAGE_WIDTH = 300;
  private final static int IMAGE_HEIGHT = 300;

  private static final String TAG = OncamProfileFragment.class.getSimpleName();

  private ImageView backgroundImage;
  private RoundedImageView avatarImage;

  private TextView fullNameText;
  private TextView nicknameText;
  private TextView locationText;

  private View reverseToolbar;

  private View liveViewsView;
  private View followersView;
  private View followingView;

  private TextView followingText;
  private TextView followersText;
  private TextView liveViewsText;

  private ImageView publicMarkImage;
  private ImageView chatImage;
  private ImageView videoImage;
  private ImageView dropInImage;

  private View followBar;
  private TextView followButton;

  private View forwardToolbar;
  private TextView forwardToolbarTitle;

  private ImageView privateCallImage;
  private ImageView privateChatImage;
  private ImageView publicCallImage;
  private ImageView dropInCallImage;
  private ImageView joinLiveImage;
  private OtherUserProfileInfo profileInfo;

  private TextView postsText;
  private TextView qrCodeText;

  //keeps the pending action, value is given from the constants above
  private int pendingAction = -1;

  /**
   * Set when private call, private chat or drop-in is switched on; they collect until the live
   * timer fires or onDestroy runs, and then go to commitPermissions together.
   */
  private boolean privateCallActive = false;
  private boolean privateChatActive = false;
  private boolean dropInActive = false;

  /**
   * Follow button backgrounds used in bindProfile: grey when already following, blue otherwise.
   */
  private final static int blueButtonRes = R.drawable.btn_circular_blue;
  private final static int greyButtonRes = R.drawable.btn_circular_grey;

  /**
   * Profile owner's id, taken from the "userid" extra in bindProfile; it stays 0 until then, and
   * isOwnProfile compares it with the session user.
   */
  private int userId;

  private OncamProfileActivity profileActivity;
  private DisplayImageOptions avatarOptions;
  private DisplayImageOptions backgroundOptions;

  /**
   * Single pending commit timer; startLiveTimer cancels any previous one, so at most one countdown
   * runs at a time.
   */
  private CountDownTimer liveTimer;

  private ContactDataSet conversationDataset = null;

  /**
   * Call type and group id of the live contact, set by updateJoinLiveButton and passed to
   * joinLiveCall when the join button is tapped.
   */
  private String callType;
  private String groupId;

  /**
   * Five permission strings per contact, loaded from intent extras with "0" as default. Most click
   * handlers return early while this is null, so toggles do nothing before loadDropInPermission
   * runs.
   */
  private AdHocCommandData.ItemForDropInPermission dropInPermission;

  /**
   * Both receivers are registered in onResume and unregistered in onPause, so they only react
   * while the fragment is resumed.
   */
  private ProfileRefreshReceiver refreshReceiver = new ProfileRefreshReceiver();
  public ProfileChangeBroadcsatReceiver profileChangeReceiver = new ProfileChangeBroadcsatReceiver();

  /**
   * Can be called before onCreateView; the null check then skips the update instead of failing.
   * The count is shown through getHumanReadableInt.
   */
  public void setLiveViewsCount(int count) {
    if (liveViewsText != null) {
      liveViewsText.setVisibility(View.VISIBLE);
      liveViewsText.setText(CommonUtils.getHumanReadableInt(count));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.INFO(TAG, "");
    super.onCreate(savedInstanceState);

    // Dataset used by the chat button to load conversations before opening the conversation
    // screen.
    conversationDataset = ContactDataSet.getInstance(OncamApplication.getInstance());
    // The cast assumes the fragment is hosted by OncamProfileActivity; many handlers below call
    // its methods directly.
    profileActivity = (OncamProfileActivity) getActivity();

    // Avatar images fall back to the default avatar drawable for empty or failing URLs and are
    // cached both in memory and on disk, so displayAvatar must evict a URL before a changed image
    // at that URL is shown.
    avatarOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.avatar)
        .showImageOnFail(R.drawable.avatar)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(true)
        .displayer(new SimpleBitmapDisplayer())
        .build();

    backgroundOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_profilebg)
            .showImageOnFail(R.drawable.default_profilebg)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.INFO(TAG, "");
    // Uses the base fragment's view when it provides one and inflates the profile layout only
    // otherwise.
    ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
    if (root == null) {
      root = (ViewGroup) inflater.inflate(R.layout.v4_oncam_profile_fragment, null);
    }

    backgroundImage = (ImageView) root.findViewById(R.id.img_canvas);
    avatarImage = (RoundedImageView) root.findViewById(R.id.rimg_profile_avatar);

    fullNameText = (TextView) root.findViewById(R.id.txt_fullname);
    nicknameText = (TextView) root.findViewById(R.id.txt_nickname);
    locationText = (TextView) root.findViewById(R.id.txt_location);

    reverseToolbar = root.findViewById(R.id.view_reverse_toolbar);

    liveViewsView = root.findViewById(R.id.view_live_views);
    followersView = root.findViewById(R.id.view_followers);
    followingView = root.findViewById(R.id.view_following);
    publicMarkImage = (ImageView) root.findViewById(R.id.img_public_mark);
    chatImage = (ImageView) root.findViewById(R.id.img_chat);
    videoImage = (ImageView) root.findViewById(R.id.img_video);
    dropInImage = (ImageView) root.findViewById(R.id.img_dropin);

    liveViewsText = (TextView) root.findViewById(R.id.txt_live_views);
    followersText = (TextView) root.findViewById(R.id.txt_followers);
    followingText = (TextView) root.findViewById(R.id.txt_following);
    followBar = root.findViewById(R.id.view_followbar);
    followButton = (TextView) root.findViewById(R.id.txt_follow);

    forwardToolbar = root.findViewById(R.id.view_forward_toolbar);
    forwardToolbarTitle = (TextView) root.findViewById(R.id.txt_forward_toolbar_title);

    privateCallImage = (ImageView) root.findViewById(R.id.img_private_call);
    privateChatImage = (ImageView) root.findViewById(R.id.img_private_text_chat);
    publicCallImage = (ImageView) root.findViewById(R.id.img_public_call);
    dropInCallImage = (ImageView) root.findViewById(R.id.img_drop_in_call);
    joinLiveImage = (ImageView) root.findViewById(R.id.join_live);
    postsText = (TextView) root.findViewById(R.id.txt_posts);
    qrCodeText = (TextView) root.findViewById(R.id.my_qr_code);

    // All three toolbars start hidden; bindProfile later shows them only when the profile is
    // someone else's.
    reverseToolbar.setVisibility(View.GONE);
    followBar.setVisibility(View.GONE);
    forwardToolbar.setVisibility(View.GONE);

    qrCodeText.setOnClickListener(new QrCodeClickListener());

    return root;
  }

  private class ProfileRefreshReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
      updateJoinLiveButton();
    }
  }

  @Override public void onResume() {
    // Registration here must stay paired with the unregister calls in onPause; registering twice
    // or unregistering a receiver that is not registered throws.
    getActivity().registerReceiver(refreshReceiver, new IntentFilter("RefreshRecentList"));
    getActivity().registerReceiver(profileChangeReceiver, new IntentFilter("Profile_PhotoFilter"));
    // Re-checks the live state on each resume, because the contact may have gone live or ended
    // while the screen was hidden.
    updateJoinLiveButton();

    // make button state active on resume.
    if (videoImage != null)
      videoImage.setEnabled(true);
    if (chatImage != null)
      chatImage.setEnabled(true);
    if (dropInImage != null)
      dropInImage.setEnabled(true);

    super.onResume();
    Log.TRACE(TAG, "");
  }

  @Override public void onPause() {
    getActivity().unregisterReceiver(refreshReceiver);
    getActivity().unregisterReceiver(profileChangeReceiver);
    super.onPause();
    Log.TRACE(TAG, "");
  }

  @Override public void onDestroy() {
    Log.INFO(TAG, "");
    // Flushes any toggles still waiting on the live timer before the timer is cancelled, so a
    // leave within the 15-second window still commits them.
    profileActivity.commitPermissions(privateChatActive, privateCallActive, dropInActive);
    cancelLiveTimer();
    super.onDestroy();
  }

  /*
   * Find the cached contact of section "0" moderated by this user that is live
   */
  private UserContact findLiveContact() {
    // Matches cached contacts in section "0" whose moderator is the profile user and whose owner
    // is the signed-in user (owner id compared as a string). Returns the first live match, or null
    // when none is live or the list is empty.
    Log.DEBUG(TAG, "currentUserID" + userId);
    List<UserContact> contactList = CacheHelper.getInstance(getActivity()).getUserContactDao().queryBuilder().where(UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.ModeratorId.eq(userId), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();
    for (UserContact contact : contactList) {
      if (contact.isLive()) {
        return contact;
      }
    }
    return null;
  }

  /*
   * if user is already live, display the join live button
   */
  private void updateJoinLiveButton() {
    // Own profile never shows the join button. For other users it is shown only when a live cached
    // contact exists, and that contact's call type and group id are kept for the click handler.
    if (isOwnProfile()) {
      joinLiveImage.setVisibility(View.GONE);
    } else {
      UserContact contact = findLiveContact();
      if (contact != null && contact.isLive()) {
        callType = contact.getCalltype();
        groupId = contact.getGroupId();
        Log.DEBUG(TAG, "user is live. Call type: " + callType + ", groupId: " + groupId);
        joinLiveImage.setVisibility(View.VISIBLE);
      } else {
        Log.DEBUG(TAG, "user isnt live");
        joinLiveImage.setVisibility(View.GONE);
      }
    }
  }

  /*
   * Initializes the data of the profile
   *
   * @param intent
   * @param profileInfo
   */
  public void bindProfile(Intent intent, final OtherUserProfileInfo profileInfo) {

    Log.INFO(TAG, "");

    // Returns before touching any view or listener, so with a null profile the buttons keep no
    // handlers and the toolbars stay hidden.
    if (profileInfo == null) {
      Log.ERROR(TAG, "Error: ProfileFeedUserData is null");
      return;
    }

    // When the extra is missing, the session user's id is used, which makes isOwnProfile true and
    // hides the toolbars, join button and QR link.
    userId = intent.getIntExtra("userid", OncamApplication.getInstance().getSession().getCurrentUserId());
    this.profileInfo = profileInfo;

    loadAvatar(this.profileInfo.profilePicture);
    loadBackground(this.profileInfo.canvasImage);
    setUserName(this.profileInfo.userName);
    setFullName(this.profileInfo.firstName, this.profileInfo.lastName);
    setLocation(this.profileInfo.location);

    if (profileActivity != null) {
      // Only runs when a host activity was captured in onCreate; the title is formatted with the
      // profile's user name.
      forwardToolbarTitle.setText(profileActivity.getString(R.string.profile_control_how_he_can_contact_you, this.profileInfo.userName));
    }

    logLiveViews(this.profileInfo.views);
    setFollowersCount(this.profileInfo.followersCount);
    setFollowingsCount(this.profileInfo.followingsCount);

    // Own profile hides the contact toolbars; any other profile shows them.
    if (isOwnProfile()) {
      reverseToolbar.setVisibility(View.GONE);
      followBar.setVisibility(View.GONE);
      forwardToolbar.setVisibility(View.GONE);
    }
    else {
      reverseToolbar.setVisibility(View.VISIBLE);
      followBar.setVisibility(View.VISIBLE);
      forwardToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * User clicks on the join live session button
     */
    joinLiveImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.DEBUG(TAG, "user clicked the join live button");

        // Starts from "0" so that a missing history row or a failed query both end in the "unable
        // to join" toast below.
        String callId = "0";
        try {
          // Takes the newest call history row between the signed-in user and this profile user
          // (descending timestamp, limit 1) and uses its call id. Exceptions are caught and leave
          // callId as "0".
          List<CallHistoryDto> callHistoryDtoList = CacheHelper.getInstance(profileActivity).getCallHistoryDao().queryBuilder().where(CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())), CallHistoryDao.Properties.User_H.eq(userId)).orderDesc(CallHistoryDao.Properties.Timestamp_H).limit(1).list();

          if (callHistoryDtoList != null)
            if (!callHistoryDtoList.isEmpty()) {
              CallHistoryDto callHistory = callHistoryDtoList.get(0);
              if (callHistory != null) {
                callId = callHistory.getCallHistoryCallid();
              }
            }
        } catch (Exception e) {
        }

        // Null, blank, "0" and "-1" all count as no usable call; for example a history row holding
        // "-1" shows the toast and returns.
        if (callId == null || callId.trim().length() == 0 || callId.trim().equals("0") || callId.trim().equals("-1")) {
          UiUtils.showToast(profileActivity, R.string.unable_to_join_call);
          return;
        }

        // When join buttion is pressed , chat and video and drop-in buttons are disabled onClick.
        videoImage.setEnabled(false);
        chatImage.setEnabled(false);
        dropInImage.setEnabled(false);
        // create a message after click on join live session button
        String message = UiUtils.prepareLiveCallXmppMessage(profileInfo.profilePicture);
        // callType and groupId come from the last updateJoinLiveButton run; if that never found a
        // live contact they are still null.
        OncamLiveChat.joinLiveCall(getActivity(), userId, profileInfo == null ? null : profileInfo.userName, message, callId, callType, groupId);
      }
    });

    /**
     * click listener for followers list
     */
    followersView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Log.TRACE(TAG, "followers counter clicked");

        // Both counters open OncamFollowActivity with request code 101 through the host activity;
        // only the boolean extra ("followers" or "following") differs.
        Intent intent = new Intent(getActivity(), OncamFollowActivity.class);
        intent.putExtra("userid", userId);
        intent.putExtra("followers", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((OncamProfileActivity) getActivity()).startActivityForResult(intent, 101);
      }
    });

    /**
     * click listener for following list
     */
    followingView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Log.DEBUG(TAG, "following counter clicked");

        Intent intent = new Intent(getActivity(), OncamFollowActivity.class);
        intent.putExtra("userid", userId);
        intent.putExtra("following", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((OncamProfileActivity) getActivity()).startActivityForResult(intent, 101);
      }
    });

    publicMarkImage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Ignored until permissions are loaded; otherwise handled by the host activity.
        if (dropInPermission == null) return;

        profileActivity.onPublicMarkClick();
      }
    });

    // Copied into a final local so that the anonymous listeners below can use it.
    final String userName = profileInfo.userName;

    videoImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.TRACE(TAG, "initiate call button clicked");
        // Disables the other two action buttons before starting the call; the address is the user
        // id with the chat domain appended.
        if (dropInPermission == null) return;
        chatImage.setEnabled(false);
        dropInImage.setEnabled(false);
        OncamLiveChat.startCall(getActivity(), 1, userId + "@chatweb.example", userName,
                profileInfo.firstName, profileInfo.lastName, profileInfo.profilePicture, profileInfo.profilePicture, null, null);
      }
    });

    dropInImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.TRACE(TAG, "initiate drop-in button clicked");
        if (dropInPermission == null) return;
        videoImage.setEnabled(false);
        chatImage.setEnabled(false);
        // Passes whether the XMPP connection reports the user as online, so startDropInCall can
        // react to an offline target.
        OncamLiveChat.startDropInCall(getActivity(), OncamXmppConnection.isUserOnline(userName),
                      userId + "@chatweb.example", userName, profileInfo.firstName, profileInfo.lastName,
                      profileInfo.profilePicture, profileInfo.profilePicture, false);
      }
    });

    /**
     * Initiate chat button click listener
     */
    chatImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.TRACE(TAG, "initiate text chat button clicked");
        if (dropInPermission == null)
          return;

        // Opening a chat needs the private chat value to be exactly "3"; any other value,
        // including "1", only shows the hint to switch the toggle on.
        if (!dropInPermission._p_priv_chat.equals("3")) {
          profileActivity.showMessage(R.string.toggle_on_for_sending_private_txt);
          return;
        }

        videoImage.setEnabled(false);
        dropInImage.setEnabled(false);

        // Runs asynchronously. The conversation screen is opened even when no conversation is
        // found: result may then be null or empty and is passed on unchanged, with only a debug
        // toast as a signal.
        conversationDataset.loadConversations(new ContactDataSet.ResultCallback<Conversation>() {
          @Override
          public void onResult(int requestId, Conversation[] result, Object... rest) {
            Log.TRACE(TAG, "onResult");

            if (result == null || result.length == 0) {
              OncamApplication.debugToast("failed to find any conversation info with " + userName);
            }
            getActivity().startActivity(new Intent(getActivity(), OncamConversationActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("conversation", result)
                    .putExtra("userid", userId + "@chatweb.example")
                    .putExtra("username", userName)
                    .putExtra("firstname", profileInfo.firstName)
                    .putExtra("lastname", profileInfo.lastName)
                    .putExtra("userimage1", profileInfo.profilePicture)
                    .putExtra("userimage2", profileInfo.profilePicture));
          }

          @Override
          public void onError(Exception ex) {
            Log.TRACE(TAG, "onError");
            // On error no screen is opened, and the video and drop-in buttons stay disabled until
            // the next onResume.
            OncamApplication.exceptionTrap(ex);
          }
        }, userId);
      }
    });

    followButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (dropInPermission == null) return;
        pendingAction = ACTION_FOLLOW;
        // Flips the local follow flag first. The permission value is then mapped to keep its pair:
        // following turns "0" into "1" and "2" into "3", unfollowing turns "1" into "0" and "3"
        // into "2"; values outside "0" to "3" are left unchanged.
        profileInfo.isFollow = !profileInfo.isFollow;

        if (profileInfo.isFollow) {
          if (dropInPermission._p_follow.equals("0"))
            dropInPermission._p_follow = "1";
          else if (dropInPermission._p_follow.equals("1"))
            dropInPermission._p_follow = "1";
          else if (dropInPermission._p_follow.equals("2"))
            dropInPermission._p_follow = "3";
          else if (dropInPermission._p_follow.equals("3"))
            dropInPermission._p_follow = "3";
        } else {
          if (dropInPermission._p_follow.equals("0"))
            dropInPermission._p_follow = "0";
          else if (dropInPermission._p_follow.equals("1"))
            dropInPermission._p_follow = "0";
          else if (dropInPermission._p_follow.equals("2"))
            dropInPermission._p_follow = "2";
          else if (dropInPermission._p_follow.equals("3"))
            dropInPermission._p_follow = "2";
        }

        refreshActionButtons();

        // Broadcast the new follow state together with the user name.
        Intent update = new Intent("UpdateContactsSearchResult");
        update.putExtra("follow", profileInfo.isFollow);
        update.putExtra("username", profileInfo.userName);
        profileActivity.sendBroadcast(update);

        profileActivity.updateFollow((OncamProfileActivity)getActivity(), profileInfo.isFollow);

        // Unfollowing removes the user from the XMPP roster and refreshes cached people info;
        // following asks the server for the user's roster entry instead.
        if (profileInfo.isFollow == false) {
          OncamXmppConnection.getInstance().removeUserFromRoster(userId + "@chatweb.example");
          OncamXmppConnection.getInstance().refreshPeopleInfos();

        } else {
          OncamXmppConnection.getInstance().sendXmppToGetUserRoster(userId + "");
        }
      }
    });

    privateCallImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (dropInPermission == null) return;
        pendingAction = ACTION_PRIVATE_CALL;

        // Each toggle maps "0" and "1" to each other and "2" and "3" to each other. The selected
        // state flips, while the 2/3 pair, which controls whether the matching action button is
        // shown in refreshActionButtons, stays the same.
        if (dropInPermission._p_priv_call.equals("0"))
          dropInPermission._p_priv_call = "1";
        else if (dropInPermission._p_priv_call.equals("1"))
          dropInPermission._p_priv_call = "0";
        else if (dropInPermission._p_priv_call.equals("2"))
          dropInPermission._p_priv_call = "3";
        else if (dropInPermission._p_priv_call.equals("3"))
          dropInPermission._p_priv_call = "2";

        // Switching private call on also switches private chat on within its pair. Example: call
        // "2", chat "2" becomes call "3", chat "3".
        if (dropInPermission._p_priv_call.equals("1") || (dropInPermission._p_priv_call.equals("3")))
          if (dropInPermission._p_priv_chat.equals("0"))
            dropInPermission._p_priv_chat = "1";
          else if (dropInPermission._p_priv_chat.equals("1"))
            dropInPermission._p_priv_chat = "1";
          else if (dropInPermission._p_priv_chat.equals("2"))
            dropInPermission._p_priv_chat = "3";
          else if (dropInPermission._p_priv_chat.equals("3"))
            dropInPermission._p_priv_chat = "3";

        refreshActionButtons();

        // Switching on is delayed and batched through the live timer; switching off is sent at
        // once with false.
        if (dropInPermission._p_priv_call.equals("1") || dropInPermission._p_priv_call.equals("3")) {
          privateCallActive = true;
          startLiveTimer();
        } else {
          privateCallActive = false;
          profileActivity.updatePermission("p_priv_call", false);
        }
      }
    });

    privateChatImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (dropInPermission == null) return;

        // By Java precedence this reads as: not following, or private chat off. Only when the user
        // is following and chat is on does the tap open the unfollow confirmation instead of
        // toggling.
        if (!dropInPermission._p_follow.equals("1") && !dropInPermission._p_follow.equals("3")
                || !dropInPermission._p_priv_chat.equals("1") && !dropInPermission._p_priv_chat.equals("3")) {

          pendingAction = ACTION_PRIVATE_CHAT;

          if (dropInPermission._p_priv_chat.equals("0"))
            dropInPermission._p_priv_chat = "1";
          else if (dropInPermission._p_priv_chat.equals("1"))
            dropInPermission._p_priv_chat = "0";
          else if (dropInPermission._p_priv_chat.equals("2"))
            dropInPermission._p_priv_chat = "3";
          else if (dropInPermission._p_priv_chat.equals("3"))
            dropInPermission._p_priv_chat = "2";

          // Switching private chat off also switches private call off within its pair ("1" to "0",
          // "3" to "2"), the reverse of the link in the private call handler.
          if (dropInPermission._p_priv_chat.equals("0") || dropInPermission._p_priv_chat.equals("2"))
            if (dropInPermission._p_priv_call.equals("0"))
              dropInPermission._p_priv_call = "0";
            else if (dropInPermission._p_priv_call.equals("1"))
              dropInPermission._p_priv_call = "0";
            else if (dropInPermission._p_priv_call.equals("2"))
              dropInPermission._p_priv_call = "2";
            else if (dropInPermission._p_priv_call.equals("3"))
              dropInPermission._p_priv_call = "2";

          refreshActionButtons();

          if (dropInPermission._p_priv_chat.equals("1") || dropInPermission._p_priv_chat.equals("3")) {
            privateChatActive = true;
            startLiveTimer();
          } else {
            privateChatActive = false;
            profileActivity.updatePermission("p_priv_chat", false);
          }

        } else {
          profileActivity.showConfirmDialog(R.string.profile_private_text_chat, R.string.you_will_unfollow_this_user, new View.OnClickListener() {
            @Override public void onClick(View v) {
              // Confirming unfollows: the follow value drops to its off form and the host activity
              // is told. Unlike the follow button, no broadcast is sent and the roster is not
              // touched here.
              pendingAction = ACTION_FOLLOW;
              profileInfo.isFollow = false;
              if (dropInPermission._p_follow.equals("0"))
                dropInPermission._p_follow = "0";
              else if (dropInPermission._p_follow.equals("1"))
                dropInPermission._p_follow = "0";
              else if (dropInPermission._p_follow.equals("2"))
                dropInPermission._p_follow = "2";
              else if (dropInPermission._p_follow.equals("3"))
                dropInPermission._p_follow = "2";

              refreshActionButtons();
              // Update the follow state in OncamProfileActivity.
              profileActivity.updateFollow((OncamProfileActivity)getActivity(), profileInfo.isFollow);
            }
          });
        }
      }
    });

    publicCallImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (dropInPermission == null) return;
        pendingAction = ACTION_PUBLIC_CALL;

        // Public call is not batched: every toggle, on or off, is sent immediately with the new
        // boolean.
        if (dropInPermission._p_pub_call.equals("0"))
          dropInPermission._p_pub_call = "1";
        else if (dropInPermission._p_pub_call.equals("1"))
          dropInPermission._p_pub_call = "0";
        else if (dropInPermission._p_pub_call.equals("2"))
          dropInPermission._p_pub_call = "3";
        else if (dropInPermission._p_pub_call.equals("3"))
          dropInPermission._p_pub_call = "2";

        refreshActionButtons();
        profileActivity.updatePermission("p_pub_call", dropInPermission._p_pub_call.equals("1") || dropInPermission._p_pub_call.equals("3"));
      }
    });

    dropInCallImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (dropInPermission == null) return;

        pendingAction = ACTION_DROP_IN_CALL;

        if (dropInPermission._p_dropin.equals("0"))
          dropInPermission._p_dropin = "1";
        else if (dropInPermission._p_dropin.equals("1"))
          dropInPermission._p_dropin = "0";
        else if (dropInPermission._p_dropin.equals("2"))
          dropInPermission._p_dropin = "3";
        else if (dropInPermission._p_dropin.equals("3"))
          dropInPermission._p_dropin = "2";

        refreshActionButtons();

        // Same pattern as private call: switching on waits for the batched commit, switching off
        // is sent at once.
        if (dropInPermission._p_dropin.equals("1") || dropInPermission._p_dropin.equals("3")) {
          dropInActive = true;
          startLiveTimer();

        } else {
          dropInActive = false;
          profileActivity.updatePermission("p_dropin", false);
        }
      }
    });

    postsText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Log.DEBUG(TAG, "User clicked to go to Posts section");
        profileActivity.showPosts();
      }
    });

    // Repeats the follow styling from refreshActionButtons. Text color needs getResources, so it
    // is only set while attached to an activity.
    followButton.setText(profileInfo.isFollow ? R.string.unfollow : R.string.follow);
    followButton.setBackgroundResource(profileInfo.isFollow ? greyButtonRes : blueButtonRes);
    if(getActivity() != null) {
      followButton.setTextColor(profileInfo.isFollow ? getResources().getColor(R.color.text_gray) : getResources().getColor(R.color.white));
    }

    // The QR code link starts hidden in the layout and is shown only for another user's profile.
    if (userId != OncamApplication.getInstance().getSession().getCurrentUserId()) qrCodeText.setVisibility(View.VISIBLE);
  }

  /*
   * Initializes the permission values
   *
   * @param intent
   */
  public synchronized void loadDropInPermission(Intent intent) {
    Log.INFO(TAG, "");

    // Each missing extra defaults to "0". intent.getExtras() must not be null here. The new item
    // replaces the previous one, which drops any toggles not yet committed from the old object.
    AdHocCommandData.ItemForDropInPermission item = new AdHocCommandData.ItemForDropInPermission();

    item._p_priv_call = intent.getExtras().getString("p_priv_call", "0");
    item._p_pub_call = intent.getExtras().getString("p_pub_call", "0");
    item._p_follow = intent.getExtras().getString("p_follow", "0");
    item._p_priv_chat = intent.getExtras().getString("p_priv_chat", "0");
    item._p_dropin = intent.getExtras().getString("p_dropin", "0");

    this.dropInPermission = item;

    refreshActionButtons();
  }

  public synchronized void onPermissionUpdateResult(Intent intent) {
    Log.INFO(TAG, "");

    // A missing status counts as "failed". After a failure the profile is reloaded to undo the
    // local changes; after success only a follow change forces a reload.
    if (intent.getExtras().getString("status", "failed").equals("failed")) {
      ((OncamProfileActivity) getActivity()).reloadProfile();

    } else {

      if (pendingAction == ACTION_FOLLOW) {
        ((OncamProfileActivity) getActivity()).reloadProfile();
      }
    }

    // Cleared in every case, so a later result is not matched to an older action.
    pendingAction = -1;
  }

  /**
   * Uses dropInPermission without a null check, so loadDropInPermission must have run first. "1"
   * or "3" marks a toggle as selected, and "2" or "3" shows the matching action button. Example:
   * "3" gives a selected toggle and a visible button, "1" gives a selected toggle with the button
   * hidden.
   */
  public void refreshActionButtons() {
    Log.INFO(TAG, "");
    if (profileInfo != null) {
      followButton.setText(profileInfo.isFollow ? R.string.unfollow : R.string.follow);
      followButton.setBackgroundResource(profileInfo.isFollow ? R.drawable.btn_circular_grey : R.drawable.btn_circular_blue);
      followButton.setTextColor(profileInfo.isFollow ? getResources().getColor(R.color.text_gray) : getResources().getColor(R.color.white));
    }

    privateCallImage.setSelected(dropInPermission._p_priv_call.equals("1") || dropInPermission._p_priv_call.equals("3"));
    privateChatImage.setSelected(dropInPermission._p_priv_chat.equals("1") || dropInPermission._p_priv_chat.equals("3"));
    publicCallImage.setSelected(dropInPermission._p_pub_call.equals("1") || dropInPermission._p_pub_call.equals("3"));
    dropInCallImage.setSelected(dropInPermission._p_dropin.equals("1") || dropInPermission._p_dropin.equals("3"));

    // Background is set again on each refresh, so the selector drawable follows the selected state
    // set just above.
    privateCallImage.setBackgroundResource(R.drawable.bg_onoff_selector);
    privateChatImage.setBackgroundResource(R.drawable.bg_onoff_selector);
    publicCallImage.setBackgroundResource(R.drawable.bg_onoff_selector);
    dropInCallImage.setBackgroundResource(R.drawable.bg_onoff_selector);

    videoImage.setVisibility(dropInPermission._p_priv_call.equals("2") || dropInPermission._p_priv_call.equals("3") ? View.VISIBLE : View.GONE);
    chatImage.setVisibility(dropInPermission._p_priv_chat.equals("2") || dropInPermission._p_priv_chat.equals("3") ? View.VISIBLE : View.GONE);
    dropInImage.setVisibility(dropInPermission._p_dropin.equals("2") || dropInPermission._p_dropin.equals("3") ? View.VISIBLE : View.GONE);
  }

  private void syncFollowState() {
    Log.INFO(TAG, "");
    // Only acts when following while the permission value is something other than "1". It then
    // forces the value to "1" and sends the follow state to the host activity.
    if (profileInfo == null || !profileInfo.isFollow) return;

    if (profileInfo.isFollow &&
            dropInPermission != null &&
            !dropInPermission._p_follow.equals("1") &&
            dropInPermission != null) {
      pendingAction = OncamProfileFragment.ACTION_FOLLOW;
      dropInPermission._p_follow = "1";

      // Update the follow state in OncamProfileActivity.
      profileActivity.updateFollow((OncamProfileActivity)getActivity(), profileInfo.isFollow);
    }
  }

  /**
   * Only logs the count; the live views text is set through setLiveViewsCount.
   */
  private void logLiveViews(int num) {
    Log.DEBUG(TAG, "Displaying live views: " + num);
  }

  private void setFollowersCount(int num) {
    Log.DEBUG(TAG, "Displaying number of followers: " + num);
    followersText.setText(CommonUtils.getHumanReadableInt(num));
  }

  private void setFollowingsCount(int num) {
    Log.DEBUG(TAG, "Displaying number of followings: " + num);
    followingText.setText(CommonUtils.getHumanReadableInt(num));
  }

  private void loadAvatar(String avatarUrl) {
    Log.INFO(TAG, "");
    displayAvatar(avatarUrl, false);
  }

  /**
   * Load profile picture from URL
   *
   * @param avatarUrl
   */
  public void displayAvatar(String avatarUrl, boolean removePrevious) {
    Log.DEBUG(TAG, "Displaying avatar image from url: " + avatarUrl);

    if (removePrevious) {
      MemoryCacheUtils.removeFromCache(avatarUrl, ImageLoader.getInstance().getMemoryCache());
      DiskCacheUtils.removeFromCache(avatarUrl, ImageLoader.getInstance().getDiscCache());
    }
    ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, avatarOptions);
  }

  public void setAvatarBitmap(Bitmap bitmap) {
    Log.INFO(TAG, "");
    avatarImage.setImageBitmap(bitmap);
  }

  public void loadBackground(String backgroundUrl) {
    Log.DEBUG(TAG, "Displaying background image from url: " + backgroundUrl);
    ImageLoader.getInstance().displayImage(backgroundUrl, backgroundImage, backgroundOptions);
  }

  public void setBackgroundBitmap(Bitmap bitmap) {
    Log.INFO(TAG, "");
    backgroundImage.setImageBitmap(bitmap);
  }

  /**
   * The action bar, when present, shows only the first name; the full-name view gets both names
   * through UiUtils.
   */
  public void setFullName(String firstName, String lastName) {
    Log.DEBUG(TAG, "Displaying full name: " + firstName + " " + lastName);

    if(getActivity() != null) {
      if (getActivity().getActionBar() != null)
        getActivity().getActionBar().setTitle(firstName);
    }

    UiUtils.setFullName(fullNameText, firstName, lastName);
  }

  public void setUserName(String userName) {
    Log.DEBUG(TAG, "Displaying userName: " + userName);
    // Prefixes "@"; a null name would show as "@null".
    nicknameText.setText("@" + userName);
  }

  public void setLocation(String location) {
    Log.DEBUG(TAG, "Displaying location: " + location);
    locationText.setText(location);
  }

  /**
   * True when the bound user id equals the session user; before bindProfile userId is 0, so it is
   * true only if the session id is also 0.
   */
  private boolean isOwnProfile() {
    return (userId == OncamApplication.getInstance().getSession().getCurrentUserId());
  }

  // timer
  private void startLiveTimer() {
    // Restarting means each new toggle pushes the commit out. Example: toggles at 0 s and 10 s
    // give one commit at 25 s. Ticks every 3 s only log.
    cancelLiveTimer();
    liveTimer = new CountDownTimer(15000, 3000) {
      @Override
      public void onTick(long millisUntilFinished) {
        Log.TRACE(TAG, "");
      }

      @Override
      public void onFinish() {
        Log.TRACE(TAG, "");
        // Sends the flags collected so far and then clears them, so the next window starts empty.
        profileActivity.commitPermissions(privateChatActive, privateCallActive, dropInActive);
        privateChatActive = false;
        privateCallActive = false;
        dropInActive = false;
      }
    };
    liveTimer.start();
  }

  private void cancelLiveTimer() {
    if (liveTimer != null) {
      liveTimer.cancel();
      liveTimer = null;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Request 55 returns a content Uri; its file path is read from the MediaStore DATA column. A
      // missing column, an empty cursor or a null cursor leaves picturePath null, and nothing
      // happens.
      case 55:
        if (requestCode == 55 && resultCode == Activity.RESULT_OK && null != data) {
          Uri selectedImage = data.getData();
          String[] filePathColumn = { MediaStore.Images.Media.DATA };
          Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
          String picturePath = null;
          if (cursor != null) {
            try {
              int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
              if (cursor.moveToFirst() && columnIndex >= 0) {
                picturePath = cursor.getString(columnIndex);
              }
            } finally {
              // The cursor is closed in finally, so it is released even if reading the row throws.
              cursor.close();
            }
          }
          if (picturePath != null) {
            startCropActivity(picturePath);
          }
        }
        break;

      case 56:
        if (resultCode != Activity.RESULT_OK)
          break;
        // For request 56 the image is expected to be in temp.jpg already; startCropActivity sees
        // that the path matches and skips the copy.
        File photo = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg");
        try {
          startCropActivity(photo.getAbsolutePath());

        } catch (Exception e) {
          e.printStackTrace();
        }
        break;

      case 57:
        // Request 57 is the crop activity started by startCropActivity; the cropped result is read
        // back from temp.jpg.
        if (resultCode == Activity.RESULT_OK)
          saveCroppedAvatar();
        break;

      default:
        break;
    }
  }

  public void showPictureDialog() {
    PhotoPickerDialogFragment photoPicker = new PhotoPickerDialogFragment();
    // The remove option is turned off, so the picker only offers ways to set a new picture.
    photoPicker.setShowRemoveOption(false);
    photoPicker.show(getChildFragmentManager(), "picture dialog");
  }

  private void startCropActivity(String filePath) {

      // The crop activity is given no extras; source and result share this fixed temp.jpg path, so
      // a gallery image is first copied there.
      String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg";

      if (!path.equals(filePath)) {
          CommonUtils.copyFile(filePath, path);
      }
      startActivityForResult(new Intent(getActivity(), OncamCropImageActivity.class), 57);
  }

  private void saveCroppedAvatar() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Decodes the cropped temp.jpg and scales it to IMAGE_WIDTH by IMAGE_HEIGHT with filtering;
    // decodeFile returns null for an unreadable file, which createScaledBitmap would not accept.
    Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg"), IMAGE_WIDTH, IMAGE_HEIGHT, true);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
    setAvatarBitmap(bitmap);

    OncamProfileActivity activity = (OncamProfileActivity) getActivity();
    // The same 300x300 bitmap that is already shown locally is handed to the host activity for
    // upload or storage.
    activity.updateAvatar((OncamProfileActivity)getActivity(), bitmap);
  }

  public class ProfileChangeBroadcsatReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      if (intent.getAction().equalsIgnoreCase("Profile_PhotoFilter")) {
        String proImg = intent.getStringExtra("Profile_PhotoUrl");
        String uid = intent.getStringExtra("userId");
        if (proImg != null && uid != null) {
          // Compares the broadcast "userId" string with this profile's id as text, so an avatar
          // change for another user is ignored. On a match the new URL is shown with cache
          // eviction.
          if (uid.equals("" + userId))
            displayAvatar(proImg, true);
        }
      }
    }
  }

  class QrCodeClickListener implements View.OnClickListener {
    @Override public void onClick(View v) {
      // Shows a retry toast when no profile is bound yet. Otherwise the QR screen gets the user
      // id, avatar URL and "first last" as its display name.
      if (profileInfo == null) {
        Toast.makeText(profileActivity, profileActivity.getString(R.string.unable_to_load_profile_details_please_try_again), Toast.LENGTH_SHORT).show();
        return;
      }

      String displayName = profileInfo.firstName + " " + profileInfo.lastName;
      String avatarUrl = profileInfo.profilePicture;
      UiUtils.openQRDetailsScreen(profileActivity, userId, avatarUrl, displayName);
    }
  }
}
