/*
 * Shows the signed-in user's downloaded automatic recordings as a list and plays a chosen one
 * inline. Recordings are read from the local cache on a database thread and turned into
 * RecordingItem rows, with the host's name and avatar taken from the session user or a contact.
 * The rows are then swapped into the shared list on the UI thread. Download and deletion
 * broadcasts trigger a reload. Tapping play ends the current call, stops the camera and adds a
 * player; when playback stops, the camera restarts, local files are deleted and the server is
 * asked to remove the recording. On destroy, a new call is started if play was requested.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.UnreadConversation;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.view.AutoRecordingPlayerView;
import com.ixlavio.global.ui.v5.view.PlaybackListener;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.usercache.VideoRecordingDao;
import com.ixlavio.global.usercache.VideoRecordingDto;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.DbExecutor;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.v5.OncamCameraManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RecordedVideosFragment extends BaseFragment {

  private static final String logTag = RecordedVideosFragment.class.getSimpleName();
  /**
   * The adapter holds this same list object, so the clear and addAll in loadRecordings change what
   * the ListView shows; it is only changed on the UI thread.
   */
  private final List<RecordingItem> recordings;
  /**
   * Set true just before playRecording runs; set false when playback stops, when playRecording
   * fails and in onDestroy. isPlaying reports it.
   */
  private boolean playing;
  private ListView recordingListView;
  private RecordedVideosAdapter recordingAdapter;
  private DisplayImageOptions avatarOptions;
  private DisplayImageOptions placeholderOptions;
  private LinearLayout mediaContainer;
  private ImageView closeImageView;
  private AutoRecordingPlayerView playbackView;
  /**
   * Registered in onResume and unregistered in onPause, so download completions only reload while
   * the fragment is resumed.
   */
  private DownloadReceiver downloadReceiver;
  /**
   * Registered in onActivityCreated and unregistered in onDestroy, so deletions still reload while
   * the fragment is paused.
   */
  private DeletionReceiver deletionReceiver;
  /**
   * Set by the play button. onDestroy reads it to decide whether to start a new call, because
   * tapping play ends the current one.
   */
  private boolean playRequested;

  public RecordedVideosFragment() {
    recordings = new ArrayList<RecordedVideosFragment.RecordingItem>();
    deletionReceiver = new DeletionReceiver();
    playRequested = false;
    // Starts a background query before any view exists. If it finishes before onActivityCreated
    // creates the adapter, the UI step drops the results; onResume loads again later.
    loadRecordings();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Falls back to this fragment's own layout when the base class returns no view.
    ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
    if (null == root) {
      root = (ViewGroup) inflater.inflate(R.layout.v5_oncam_recorded_fragments, null);
    }
    return root;
  }

  public boolean isPlaying() {
    return this.playing;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The same avatar drawable is used while loading, for an empty URI and on failure, so an empty
    // avatarUrl still shows the default avatar.
    avatarOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.avatar)
        .showImageForEmptyUri(R.drawable.avatar)
        .showImageOnFail(R.drawable.avatar)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();

    // A black placeholder for thumbnails. bindRecording loads a null URI with these options to
    // clear a recycled row before binding it.
    placeholderOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.blackscreen)
        .showImageForEmptyUri(R.drawable.blackscreen)
        .showImageOnFail(R.drawable.blackscreen)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
    downloadReceiver = new DownloadReceiver(this);
    playRequested = false;
    playing = false;
  }

  @Override
  public int getEnterAnimation() {
    return R.anim.translate_top_center;
  }

  @Override
  public int getExitAnimation() {
    return R.anim.translate_center_bottom;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    recordingListView = (ListView) getView().findViewById(R.id.recordingListView);
    mediaContainer = (LinearLayout) getView().findViewById(R.id.view_media_part);
    closeImageView = (ImageView) getView().findViewById(R.id.closeImageView);
    // Passes the shared recordings list, not a copy, so later reloads reach the adapter without a
    // new one being created.
    recordingAdapter = new RecordedVideosAdapter(getActivity().getApplicationContext(), recordings);
    recordingListView.setAdapter(recordingAdapter);
    closeImageView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        getActivity().onBackPressed();
      }
    });
    // Unregistered in onDestroy, not in onPause.
    getActivity().registerReceiver(deletionReceiver, new IntentFilter("AutoRecordingDeletionCompleted"));
  }

  @Override
  public void onResume() {
    super.onResume();
    // The Handler is created on the main thread. After 1000 ms it reloads from the cache and asks
    // the connection to fetch automatic recordings, passing false.
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        loadRecordings();
        OncamXmppConnection.getInstance().fatchAutoRecording(false);
      }
    }, 1000);

    // Refreshes the rows right away from the current list, without waiting for the delayed reload.
    recordingAdapter.notifyDataSetChanged();
    getActivity().registerReceiver(downloadReceiver, new IntentFilter("AutoRecordingDownloadCompleted"));
  }

  @Override
  public void onPause() {
    super.onPause();

    // Only pauses the player; the view stays in the container until it is stopped.
    if (playbackView != null) {
      playbackView.pausePlayback();
    }
    // Matches the registration in onResume.
    getActivity().unregisterReceiver(downloadReceiver);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    this.playing = false;
    if (playbackView != null) {
      playbackView.stopPlayback();
    }
    if (getActivity() != null) {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
      // the exception is caught and printed so teardown continues.
      try {
        getActivity().unregisterReceiver(deletionReceiver);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // The call ended by the play button is restarted here, unless the active OncamGoLive instance
    // reports a call type equal to this string; in that case the method returns early.
    if (playRequested && CallManager.getInstance() != null) {
      if (OncamGoLive.getActiveInstance() != null && "com.ixlavio.global.util.Constants.WATCH_RECORDINGS".equals(OncamGoLive
          .getActiveInstance().getCallType())) {
        UiUtils.logLn("PG: No need to start call because user opened app to watch auto recording");
        return;
      }
      CallManager.getInstance().startNewCall(null);
    }
  }

  /**
   * Runs the cache queries on the DbExecutor thread and posts the finished rows to the UI thread,
   * so the list is never changed from a background thread.
   */
  private void loadRecordings() {
    DbExecutor.getInstance().execute(new Runnable() {

      @Override
      public void run() {
        VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext())
            .getVideoRecordingDao();
        UserContactDao userContactDao = CacheHelper.getInstance(OncamApplication.getContext()).getUserContactDao();
        // Keeps only recordings owned by the current user with status "downloaded", type "auto"
        // and a non-empty filesLocal, newest first by timestamp.
        List<VideoRecordingDto> all = videoRecordingDao.queryBuilder()
            .where(VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()),
            VideoRecordingDao.Properties.status.eq("downloaded"),
            VideoRecordingDao.Properties.type.eq("auto"),
            VideoRecordingDao.Properties.filesLocal.notEq(""))
            .orderDesc(VideoRecordingDao.Properties.timestamp).list();
        final List<RecordingItem> recordingItems = new ArrayList<RecordingItem>();
        for (VideoRecordingDto recordingDto : all) {
          Log.DEBUG(logTag, "VideoRecordingDto: " + recordingDto);
          // A recording whose call id has no pending auto-recording media in the conversation
          // store is skipped and gets no row.
          boolean hasMedia = OncamApplication.getInstance().getSession().getConversationStore()
              .hasPendingAutoRecordingMedia(String.valueOf(recordingDto
              .getCallid()));
          Log.DEBUG(logTag, "hasMedia: " + hasMedia);
          if (!hasMedia) {
            continue;
          }
          // When the current user hosted the call, the name and avatar come from the session's
          // UserInfo; otherwise they come from a contact lookup.
          if (CommonUtils.getCurrentUserId().equals(recordingDto.getHostid())) {
            UserInfo currentUser = OncamApplication.getInstance().getSession().getUserInfo();
            RecordingItem recordingItem = new RecordingItem();
            recordingItem.callId = recordingDto.getCallid();
            recordingItem.firstName = currentUser.getFirstName();
            recordingItem.lastName = currentUser.getLastName();
            if (null != currentUser.getProfilePictureUrl() && !currentUser.getProfilePictureUrl().isEmpty()) {
              recordingItem.avatarUrl = currentUser.getProfilePictureUrl();
            } else {
              recordingItem.avatarUrl = "";
            }
            // A null timestamp becomes 0, and the value is then divided by 1000, so 1500000 gives
            // 1500. A 0 stays 0 and shows as empty text in getView.
            recordingItem.timestamp = (recordingDto.getTimestamp() == null
                    ? 0
                    : recordingDto.getTimestamp()) / 1000L;
            recordingItems.add(recordingItem);
          } else {
            // Looks for a contact in section "1" whose user id is the host and whose owner is the
            // current user. If none is found, the recording gets no row.
            List<UserContact> contacts = userContactDao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("1"),
                UserContactDao.Properties.UserId.eq(recordingDto.getHostid()),
                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication
                .getInstance()
                .getSession()
                .getUserInfo().getUserId())))
                .list();
            if (contacts != null && !contacts.isEmpty()) {
              // When several contacts match, the first one in the result is used.
              UserContact userContact = contacts.get(0);

              RecordingItem recordingItem = new RecordingItem();
              recordingItem.callId = recordingDto.getCallid();
              recordingItem.firstName = userContact.getFirstName();
              recordingItem.lastName = userContact.getLastName();
              // Uses url1 if it is non-empty, then url2, and an empty string otherwise; the avatar
              // options turn the empty string into the default drawable.
              if (userContact.getUrl1() != null && !userContact.getUrl1().isEmpty()) {
                recordingItem.avatarUrl = userContact.getUrl1();
              } else if (userContact.getUrl2() != null && !userContact.getUrl2().isEmpty()) {
                recordingItem.avatarUrl = userContact.getUrl2();
              } else {
                recordingItem.avatarUrl = "";
              }
              recordingItem.timestamp = (recordingDto.getTimestamp() == null
                      ? 0
                      : recordingDto.getTimestamp()) / 1000L;
              recordingItems.add(recordingItem);
            }
          }
        }

        // show ui
        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {

          @Override
          public void run() {
            // The list is replaced in one step on the UI thread. It is skipped if the adapter does
            // not exist yet, and notifyDataSetChanged runs only while the fragment is added.
            if (recordingAdapter != null) {
              Log.DEBUG(logTag, "RecordedVideosSize: " + recordingItems.size());
              recordings.clear();
              recordings.addAll(recordingItems);
              if (isAdded()) {
                recordingAdapter.notifyDataSetChanged();
              }
            }
          }
        });
      }
    });
  }

  /**
   * Returns without building a player when the conversation is null or has an unreadCount of 0.
   * Otherwise it wraps the conversation in a one-element list and gives the player a total time in
   * whole seconds.
   */
  private void playRecording(final UnreadConversation conversation, final String callId) {
    try {
      if (conversation == null || conversation.unreadCount == 0) {
        return;
      }

      List<UnreadConversation> conversations = new ArrayList<UnreadConversation>();
      conversations.add(conversation);
      int totalTime = 0;
      for (int i = 0; i < conversations.size(); i++) {
        // The duration string is parsed and rounded, and anything at or below 0 becomes 1: "2.6"
        // gives 3 and "0.2" gives 1. A null or unparseable value throws and is caught below.
        int duration = Math.round(Float.valueOf(conversations.get(i).mediaDuration));
        duration = duration <= 0 ? 1 : duration;
        totalTime += duration;
      }
      playbackView = new AutoRecordingPlayerView(getActivity(), conversations, totalTime);
      playbackView.setCallBackPandingList(false);
      playbackView.setPlayBackListener(new PlaybackListener() {
        @Override
        public void onProgress(long time) {
        }

        // Removes the player, restarts the camera if a camera manager exists, deletes the local
        // media and thumbnail files, and asks the server to remove the recording using the
        // conversation's senderId.
        @Override
        public void onPlaybackStopped() {
          playing = false;
          mediaContainer.removeAllViews();
          playbackView = null;
          if (OncamCameraManager.getCurrentInstance() != null) {
            OncamCameraManager.getCurrentInstance().startCamera();
          }
          //Delete Files
          deleteMediaFiles(conversation);
          //Remove auto recording from server
          OncamXmppConnection.getInstance().removeAutoRecordingFromServer(Arrays.asList(new String[]{conversation.senderId}));
        }

        @Override
        public void onPlaybackComplete(List<UnreadConversation> conversations) {
          // Completion goes through the same cleanup as a stop.
          onPlaybackStopped();
        }

      });
      // The player fills the media container.
      mediaContainer.addView(playbackView,
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    } catch (Exception ex) {
      // On a failure the UI is reset as in onPlaybackStopped, but no files are deleted and the
      // server is not asked to remove the recording.
      ex.printStackTrace();
      playing = false;
      mediaContainer.removeAllViews();
      playbackView = null;
      if (OncamCameraManager.getCurrentInstance() != null) {
        OncamCameraManager.getCurrentInstance().startCamera();
      }
    }
  }

  /**
   * Each path is used only when it is non-null, non-empty and the file exists. The result of
   * delete is ignored, so a failed delete leaves the file in place.
   */
  private void deleteMediaFiles(UnreadConversation conversation) {
    if (null != conversation.sdCardMediaPath && !conversation.sdCardMediaPath.isEmpty()) {
      File media = new File(conversation.sdCardMediaPath);
      if (media.exists()) {
        media.delete();
      }
    }
    if (null != conversation.sdCardThumbnailPath && !conversation.sdCardThumbnailPath.isEmpty()) {
      File media = new File(conversation.sdCardThumbnailPath);
      if (media.exists()) {
        media.delete();
      }
    }
  }

  /**
   * A non-static inner class, so it reaches the fragment directly. It reloads only while the
   * activity exists and is not finishing.
   */
  private class DeletionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equalsIgnoreCase("AutoRecordingDeletionCompleted")) {
        if (getActivity() != null && !getActivity().isFinishing()) {
          loadRecordings();
        }
      }
    }
  }

  /**
   * A static class with a weak reference, so a registered receiver does not keep the fragment
   * reachable.
   */
  private static class DownloadReceiver extends BroadcastReceiver {

    final WeakReference<RecordedVideosFragment> owner;

    private DownloadReceiver(RecordedVideosFragment owner) {
      this.owner = new WeakReference<RecordedVideosFragment>(owner);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.DEBUG(logTag, "Action: " + action);

      if ("AutoRecordingDownloadCompleted".equals(action) && null != owner) {
        RecordedVideosFragment target = owner.get();
        target.loadRecordings();
      }
    }
  }

  /**
   * While a player exists, it stops the player and returns false so the back press does not leave
   * the fragment; otherwise it returns true.
   */
  @Override
  public boolean handleBackPress() {
    boolean goBack = true;
    if (playbackView != null) {
      playbackView.stopPlayback();
      goBack = false;
    }
    return goBack;
  }

  private class RecordedVideosAdapter extends BaseAdapter {

    /**
     * The same list object as the fragment's recordings field.
     */
    private List<RecordingItem> recordings;
    private final LayoutInflater inflater;
    private Context context;
    /**
     * A 12-hour pattern with day, short month, hour and minute, and no AM/PM marker, in the
     * default locale.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd MMM hh:mm");

    private RecordedVideosAdapter(Context context, List<RecordingItem> list) {
      recordings = list;
      this.context = context;
      inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
      return recordings.size();
    }

    @Override
    public Object getItem(int position) {
      return getRecordingAt(position);
    }

    public RecordingItem getRecordingAt(int position) {
      return recordings.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position is used as the id, so ids do not follow a recording when a reload reorders
      // the list.
      return position;
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
      ViewHolder holder;
      View itemView = recycledView;
      // A new row is inflated and its views are cached in a ViewHolder tag; a recycled row reuses
      // its holder and skips the findViewById calls.
      if (null == recycledView) {
        itemView = inflater.inflate(R.layout.v5_oncam_recorded_item, null);
        holder = new ViewHolder();
        holder.thumbnailImageView = (ImageView) itemView.findViewById(R.id.thumbnilImageView);
        holder.playButton = (ImageView) itemView.findViewById(R.id.playImageView);
        holder.avatarImageView = (ImageView) itemView.findViewById(R.id.userAvatarImageView);
        holder.fullNameText = (TextView) itemView.findViewById(R.id.fullNameTextView);
        holder.viewersText = (TextView) itemView.findViewById(R.id.viewersTextView);
        holder.placeText = (TextView) itemView.findViewById(R.id.placeTextView);
        itemView.setTag(holder);
      } else {
        holder = (ViewHolder) itemView.getTag();
      }
      RecordingItem recordingItem = getRecordingAt(position);
      holder.fullNameText.setText((recordingItem.firstName + " " + recordingItem.lastName));
      // A timestamp of 0 shows empty text; any other value is passed to Date as milliseconds and
      // formatted.
      if (recordingItem.timestamp != 0l) {
        holder.viewersText.setText(dateFormat.format(new Date(recordingItem.timestamp)));
      } else {
        holder.viewersText.setText("");
      }
      ImageLoader.getInstance().displayImage(recordingItem.avatarUrl, holder.avatarImageView, avatarOptions);
      bindRecording(holder, recordingItem);
      return itemView;
    }

    /**
     * Looks up the last unread auto-recording media for the call id. The row's click listener and
     * thumbnail are reset first, so a recycled row does not keep the previous row's play action or
     * image.
     */
    private void bindRecording(ViewHolder holder, final RecordingItem item) {
      UnreadConversation conversation = OncamApplication.getInstance().getSession().getConversationStore()
          .getLastUnreadRecentAutoMedia(item.callId);
      holder.playButton.setOnClickListener(null);
      ImageLoader.getInstance().displayImage(null, holder.thumbnailImageView, placeholderOptions);

      // Play is wired only when a conversation exists, a media path is found and non-empty, the
      // media exists, and the thumbnail exists.
      if (conversation != null) {
        String fileName = null;

        if (null != conversation.sdCardMediaPath) {
          fileName = conversation.sdCardMediaPath;
        } else if (null != conversation.sdCardMediaPath1) {
          fileName = conversation.sdCardMediaPath;
        }
        String thumbnailPath = null;
        if (null != fileName && !fileName.isEmpty()) {
          boolean mediaExists = CommonUtils.isMediaExists(conversation.sdCardMediaPath);
          if (mediaExists) {
            mediaExists = CommonUtils.isMediaExists(conversation.sdCardThumbnailPath, "thumbnail");
            if (mediaExists) {
              // The thumbnail file lives under the video thumbnail directory, joined with "/" to
              // the stored thumbnail name.
              thumbnailPath = CommonUtils.getVideoThumbnailFileDirPath() + "/" + conversation
                  .sdCardThumbnailPath;
            }
            if (null != thumbnailPath && mediaExists) {
              ImageLoader.getInstance().displayImage(Uri.fromFile(new File(thumbnailPath)).toString(), holder
                  .thumbnailImageView, placeholderOptions);
              holder.playButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                  // Nothing happens without a CallManager. Otherwise it marks playRequested and
                  // ends the current call. When that finishes, the callback moves back to the UI
                  // thread to stop the camera, set playing and start playback.
                  if (CallManager.getInstance() != null) {
                    playRequested = true;
                    CallManager.getInstance().destroyCall(new Runnable() {

                      public void run() {
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {

                          @Override
                          public void run() {
                            if (OncamCameraManager.getCurrentInstance() != null) {
                              OncamCameraManager.getCurrentInstance().stopCamera();
                            }
                            playing = true;
                            playRecording(conversation, item.callId);
                          }

                        });
                      }
                    });
                  }
                }
              });

            }
          }
        }

      }
    }

    /**
     * Cached child views of one list row, stored as the row's tag.
     */
    class ViewHolder {

      ImageView thumbnailImageView;
      ImageView playButton;
      ImageView avatarImageView;
      TextView fullNameText;
      TextView viewersText;
      TextView placeText;
    }

  }

  /**
   * One list row: the call id used to find its media, the host's name and avatar URL, and the
   * timestamp after division by 1000.
   */
  private static class RecordingItem {

    String callId;
    String firstName;
    String lastName;
    public String avatarUrl;
    public long timestamp;
  }
}
