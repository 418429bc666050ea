/*
 * Shows the signed-in user's recent calls as an expandable list. Each group row merges calls that
 * share a contact-and-call-kind key, and its children are that group's calls split into day
 * sections with running positions. Rows come first from the cached call history, which
 * buildCallNotifications groups and sorts and a runnable on AsyncNetworkThread's MAIN instance
 * swaps into the shared calls list. History pages are also requested from the server as XMPP IQs,
 * and their spinner is ended by a REFRESH_WHAT handler message from a broadcast, a missing
 * connection or a 30-second timeout. Rows with auto-recorded media drive RecentMediaDownloader,
 * their play buttons open the playback view or the share preview player, and the view also
 * animates a plus menu and shows drop-in and stream-point badges, relying on the host to pair
 * onResumeView with onPauseView and registerCallHistoryReceiver with
 * unregisterCallHistoryReceiver.
 */
package com.ixlavio.global.ui.v4.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.ui.YoutubeSearchActivity;
import com.ixlavio.global.model.CallNotificationInfo;
import com.ixlavio.global.model.UnreadConversation;
import com.ixlavio.global.network.WSFileManager;
import com.ixlavio.global.network.WSPoolManager;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.global.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.global.ui.v4.OncamDropInMeRequestListActivity;
import com.ixlavio.global.ui.v4.OncamDropinsActivity;
import com.ixlavio.global.ui.v4.OncamGroupAddMembersActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v4.OncamProfileActivity;
import com.ixlavio.global.ui.v4.OncamStreamScoreActivity;
import com.ixlavio.global.ui.v4.base.BaseView;
import com.ixlavio.global.ui.v4.components.SharePopupView;
import com.ixlavio.global.ui.v5.activity.QRScanActivity;
import com.ixlavio.global.ui.v5.view.PlaybackListener;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.CallHistoryDao;
import com.ixlavio.global.usercache.CallHistoryDto;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.AsyncNetworkThread.AsyncThreadType;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.DbExecutor;
import com.ixlavio.global.util.GroupAvatarLoader;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.TimeUtils;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.CallHistory;
import org.jivesoftware.smack.packet.IQ;

/**
 * The widgets are looked up in onCreateView and the adapter is attached in onViewCreated, so
 * methods that touch callsList, progressBar, callsAdapter or the plus-menu views assume both hooks
 * have already run; several fields are declared further down next to the code that uses them.
 */
public class OncamCallsView extends BaseView {
   private static final String TAG = OncamCallsView.class.getSimpleName();
   /**
    * One downloader is shared by group rows and child rows, so its pendingDownloads map keeps a
    * group row and a child row bound to the same call from queueing the same URL twice within its
    * two-minute window.
    */
   private RecentMediaDownloader mediaDownloader;
   private AutoRecordingPlayerView playbackView;
   private ExpandableListView callsList;
   private ProgressBar progressBar;
   private CallsListAdapter callsAdapter;
   /**
    * Sent as the limit attribute of each history request and added to offset after every send, so
    * successive requests carry offsets 0, 25, 50 and so on.
    */
   private final int pageSize = 25;
   /**
    * Offset for the next history request; set back to 0 by the full-reload paths and advanced
    * inside the task on networkThread, while the scroll listener and loadFirstPageIfNeeded read it
    * to tell whether any page has been requested since the last reset.
    */
   private int offset = 0;
   /**
    * True from the moment fetchCallHistory starts until REFRESH_WHAT is handled; the scroll
    * listener starts a fetch only when it is false and offset is still 0.
    */
   boolean refreshing = false;
   /**
    * Used by EndlessScrollListener as its waiting flag: while true, the next rise in item count is
    * taken as a page having arrived and flips it back to false, and while false near the end of
    * the list it takes loadPage's return value. The handler also sets it false whenever a request
    * ends.
    */
   private boolean canLoadMore = true;
   /**
    * Set by onResumeView and onPauseView; while it is true, history broadcasts that are not marked
    * as background refreshes are ignored by VideoCallListBroadCastReceiver.
    */
   private boolean paused = false;
   /**
    * Registered and unregistered through registerCallHistoryReceiver and
    * unregisterCallHistoryReceiver, separately from resume and pause, so it can still receive
    * broadcasts while the view is paused.
    */
   private VideoCallListBroadCastReceiver callListReceiver = new VideoCallListBroadCastReceiver();
   /**
    * Registered in onResumeView and unregistered in onPauseView, so recording-download broadcasts
    * redraw rows only while the view is resumed.
    */
   private RecordingReceiver recordingReceiver = new RecordingReceiver();
   /**
    * Built lazily by showLoading and reused; dismissLoading reaches it through a posted runnable,
    * so it can be called from the DbExecutor task and from receivers.
    */
   private ProgressDialog loadingDialog;
   /**
    * Both option sets show one fixed drawable while loading, for an empty URI and on failure, and
    * cache images in memory and on disk; avatars use the avatar drawable and thumbnails a white
    * placeholder.
    */
   private DisplayImageOptions avatarOptions;
   private DisplayImageOptions thumbnailOptions;
   private LinearLayout mediaContainer;
   /**
    * Shown by the adapter's notifyDataSetChanged override whenever calls is empty and hidden
    * otherwise.
    */
   private View noCallView ;

   private Typeface typeface;
   /**
    * Worker on which history IQs are sent, keeping packet sending off the thread that calls
    * fetchCallHistory.
    */
   private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
   /**
    * Backs the adapter's groups; it is refilled with clear followed by addAll in onViewCreated and
    * in runnables posted to AsyncNetworkThread's MAIN instance, and the adapter reads it directly.
    */
   private final List<CallNotificationInfo> calls;
   //plus menu elements
   private ImageView plusMenuIcon;
   private ListView plusMenuList;
   /**
    * Its height is animated by heightUpdater between 0 and popupLayout's current height when the
    * menu opens or closes.
    */
   private View plusMenuLayout;
   private View plusMenuShader;
   /**
    * Looked up on the activity rather than inside this view; its height at the time of the click
    * is the end height when opening and the start height when closing.
    */
   private View popupLayout;

   /**
    * Each container is shown with a "+count" label when its preference counter is above zero and
    * hidden otherwise.
    */
   private ViewGroup dropInMeContainer;
   private ViewGroup dropInGrantedContainer;
   private TextView dropInMeCount;
   private TextView dropInGrantedCount;

   /**
    * Registered in onResumeView for "GotNewRequestedAutoRecord" and unregistered in onPauseView;
    * it redraws the rows so newly requested auto-recorded media appears.
    */
   public class AutoRecordedCallMediaReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         try {
            if (intent.getAction().equals("GotNewRequestedAutoRecord")) {
               // The redraw is posted to AsyncNetworkThread's MAIN instance and happens only when
               // the stored new-auto-record counter is above zero at the time the runnable runs.
               AsyncNetworkThread.getInstance(AsyncThreadType.MAIN).post(new Runnable() {
                  @Override
                  public void run() {
                     if (CommonUtils.getAutoRecordCount(getContext(), "KEY_NEW_REQUESTED_AUTO_RECORD") > 0) {
                        callsAdapter.notifyDataSetChanged();
                     }
                  }
               });
            }
         } finally {
            // The loading dialog is dismissed for every broadcast this receiver gets, including
            // when posting the redraw throws.
            dismissLoading();
         }
      }
   }
   private AutoRecordedCallMediaReceiver autoRecordReceiver = new AutoRecordedCallMediaReceiver();

   /**
    * Downloads the next pending recent-call media item for a call id into local storage and writes
    * its paths, duration and thumbnail back into the session's recent-call media store.
    * pendingDownloads maps each queued URL to the time it was queued and keeps the same URL from
    * being queued again within two minutes.
    */
   public static class RecentMediaDownloader {
      private Context context;
      private Map<String, Long> pendingDownloads;

      public RecentMediaDownloader(Context context) {
         // Wrapped in a synchronized map because entries are added on the caller's thread and
         // removed inside the WSPoolManager task.
         this.pendingDownloads = Collections.synchronizedMap(new HashMap<String, Long>());
         this.context = context;
      }

      /**
       * Looks up the next recent-call media item for callId and, if it has a mediaUrl, either
       * reports it ready at once as a recent duplicate or queues a download task. When there is no
       * such item or its mediaUrl is null, the method returns without calling either callback
       * method.
       */
      public void downloadRecentMedia(final String callId, final MediaDownloadCallback callback) {
         final UnreadConversation conversation = OncamApplication.getInstance().getSession().getRecentCallMediaStore().getNextRecentCallMedia(callId);
         if (conversation != null) {
            if (conversation.mediaUrl != null) {
               String dnUrl = conversation.mediaUrl;
               String dnUrl1 = null;
               if (conversation.mediaUrl1 != null) {
                  dnUrl1 = conversation.mediaUrl1;
               }
               if (!("" + dnUrl).toLowerCase().contains("http")) {
                  dnUrl = "http://" + dnUrl;
                  if (dnUrl1 != null) {
                     dnUrl1 = "http://" + dnUrl1;
                  }
               }
               final String downloadUrl = dnUrl;
               final String downloadUrl1 = dnUrl1;
               // A URL queued less than two minutes ago gets onMediaReady only; no second download
               // starts and onMediaFinished is not called for this request.
               if (wasRequestedRecently(downloadUrl)) {
                  callback.onMediaReady();
               } else {
                  // The timestamp is stored before the task is posted, so rebinding the same row
                  // while the download is running falls into the wasRequestedRecently branch.
                  pendingDownloads.put(downloadUrl, System.currentTimeMillis());
                  WSPoolManager.getInstance().post(new WSPoolManager.WSTask() {
                     // Starts true and is set false only in the catch block; it decides whether
                     // the URL leaves pendingDownloads and is passed to onMediaFinished.
                     boolean success = true;

                     @Override
                     public void run() {
                        // onMediaReady is posted at the start of the task, before any bytes are
                        // fetched, so rows can put a placeholder image into the thumbnail view
                        // while the file transfers.
                        AsyncNetworkThread.getInstance(AsyncThreadType.MAIN).post(new Runnable() {
                           @Override
                           public void run() {
                              callback.onMediaReady();
                           }
                        });

                        // The attempt count is raised and persisted before the download, so a
                        // failing transfer already counts toward the three-attempt limit checked
                        // in the catch block.
                        conversation.mediaDownloadAttempt++;
                        OncamApplication.getInstance().getSession().getRecentCallMediaStore().updateRecentCallMediaDownloadCount(conversation);
                        try {
                           if (downloadUrl != null) {
                              String dirPath = null;
                              String extension = "";
                              if (conversation.messageType.equals("audio")) {
                                 dirPath = CommonUtils.getAudioFileDirPath();
                              } else if (conversation.messageType.equals("video")) {
                                 dirPath = CommonUtils.getVideoFileDirPath();
                                 if (downloadUrl.contains(".")) {
                                    extension = downloadUrl.substring(downloadUrl.lastIndexOf("."));
                                 }
                              } else if (conversation.messageType.equals("image")) {
                                 dirPath = CommonUtils.getImageFileDirPath();
                              }
                              if (dirPath != null) {
                                 File dir = new File(dirPath);
                                 if (!dir.exists()) {
                                    dir.mkdirs();
                                 }

                                 // The nanoTime value names the first file and is also passed to
                                 // updateThumbnailByTime.
                                 long timeValue = System.nanoTime();
                                 String fileName = new File(dir, timeValue + extension).getAbsolutePath();
                                 new WSFileManager().downloadFileSync(downloadUrl, fileName);

                                 // The optional second URL is saved into the same directory under
                                 // its own nanoTime name with the same extension and recorded as
                                 // sdCardMediaPath1.
                                 if (downloadUrl1 != null) {
                                    String fileName1 = new File(dir, System.nanoTime() + extension).getAbsolutePath();
                                    new WSFileManager().downloadFileSync(downloadUrl1, fileName1);
                                    conversation.sdCardMediaPath1 = fileName1;
                                 }

                                 conversation.sdCardMediaPath = fileName;
                                 // The duration is read from the first downloaded file and stored
                                 // as its decimal string, so a player result of 12.5 is stored as
                                 // "12.5".
                                 conversation.mediaDuration = "" + OncamVideoFilePlayer.getPlaybackDuration(conversation.sdCardMediaPath);

                                 // Path and duration are persisted before the thumbnail step, and
                                 // updateThumbnail reads the paths just assigned to build the
                                 // thumbnail name.
                                 OncamApplication.getInstance().getSession().getRecentCallMediaStore().updateRecentCallMediaPath(conversation);
                                 OncamApplication.getInstance().getSession().getRecentCallMediaStore().updateRecentCallMediaDuration(conversation);
                                 updateThumbnailByTime(conversation, timeValue);
                              }
                           }
                        } catch (Exception ex) {
                           UiUtils.logLn(ex.getMessage());
                           // Posted to AsyncNetworkThread's MAIN instance: once
                           // mediaDownloadAttempt reaches 3 the item is removed from the store and
                           // the new-auto-record counter is decremented, so failed attempts 1 and
                           // 2 leave it for a later retry and attempt 3 drops it.
                           AsyncNetworkThread.getInstance(AsyncThreadType.MAIN).post(new AsyncNetworkThread.NetworkTask<Void>() {
                              @Override
                              public Void call() throws Exception {
                                 if (conversation.mediaDownloadAttempt >= 3) {
                                    OncamApplication.getInstance().getSession().getRecentCallMediaStore().removeRecentCallMedia(conversation);
                                    CommonUtils.decrementAutoRecordCount(context, "KEY_NEW_REQUESTED_AUTO_RECORD");
                                 }
                                 return null;
                              }
                           });
                           success = false;
                        }
                        // Only a successful run removes the URL; after a failure its timestamp
                        // stays, so wasRequestedRecently keeps a retry from being queued until two
                        // minutes have passed.
                        if (success) {
                           pendingDownloads.remove(downloadUrl);
                        }
                        // onMediaFinished is posted once per started task, after the download and
                        // store updates, carrying the final success value.
                        AsyncNetworkThread.getInstance(AsyncThreadType.MAIN).post(new Runnable() {
                           @Override
                           public void run() {
                              callback.onMediaFinished(success);
                           }
                        });
                     }
                  });
               }
            }
         }
      }

      /**
       * Runs only when at least one media path is set, asks CommonUtils for a thumbnail name built
       * from both paths, and persists it to the store only when a name comes back; the same
       * conversation object is returned.
       */
      private UnreadConversation updateThumbnail(UnreadConversation conversation, String timeValue) {
         if (conversation != null) {
            String mediaPath = (conversation.sdCardMediaPath != null ? conversation.sdCardMediaPath : conversation.sdCardMediaPath1);
            if (mediaPath != null) {
               conversation.sdCardThumbnailPath = CommonUtils.getVideoThumbnailName(conversation.sdCardMediaPath, conversation.sdCardMediaPath1);
               if (conversation.sdCardThumbnailPath != null) {
                  OncamApplication.getInstance().getSession().getRecentCallMediaStore().updateRecentCallThumbnailPath(conversation);
               }
            }
         }
         return conversation;
      }

      /**
       * Passes the nanoTime value as its decimal string, so 9876543210 becomes "9876543210".
       */
      private UnreadConversation updateThumbnailByTime(UnreadConversation conversation, long timeValue) {
         return updateThumbnail(conversation, String.valueOf(timeValue));
      }

      /**
       * Uses the part of the media file name before its first dot, so "/dir/123456.mp4" gives
       * "123456"; the name is expected to contain a dot.
       */
      private UnreadConversation updateThumbnailFromPath(UnreadConversation conversation) {
         String mediaPath = (conversation.sdCardMediaPath != null ? conversation.sdCardMediaPath : conversation.sdCardMediaPath1);
         if (mediaPath != null) {
            File file = new File(mediaPath);
            String fileName = file.getName();
            String timeValue = fileName.substring(0, fileName.indexOf('.'));
            conversation = updateThumbnail(conversation, String.valueOf(timeValue));
         }
         return conversation;
      }

      /**
       * Returns true only when dnUrl has a stored timestamp no more than 120000 ms old: queued at
       * t, a check at t plus 119 s returns true and one at t plus 121 s returns false. Old entries
       * stay in the map until a successful download removes them.
       */
      public boolean wasRequestedRecently(String dnUrl) {
         boolean result = false;
         Long queuedAt = pendingDownloads.get(dnUrl);
         if (queuedAt != null) {
            if (((System.currentTimeMillis() - queuedAt) <= 2 * 60 * 1000)) {
               result = true;
            }
         }
         return result;
      }

   }

   /**
    * onMediaReady comes either straight away for a recent duplicate or at the start of a queued
    * task, and onMediaFinished comes once per queued task. Both are posted to AsyncNetworkThread's
    * MAIN instance except the immediate duplicate case, which runs on the caller's thread.
    */
   public interface MediaDownloadCallback {
      void onMediaReady();

      void onMediaFinished(boolean success);
   }

   /**
    * calls is assigned before init() so the list exists before init() runs.
    */
   public OncamCallsView(Context context) {
      super(context);
      calls = new ArrayList<CallNotificationInfo>();
      Log.INFO(TAG, "");
      init();
   }

   public boolean isPaused() {
      return paused;
   }

   /**
    * Only flips the flag; receiver registration and the refresh timeout are handled in
    * onResumeView and onPauseView.
    */
   public void setPaused(boolean paused) {
      this.paused = paused;
   }

   /**
    * Builds the typeface and image options, inflates calls_layout, finds the list and progress
    * widgets, creates the media downloader and wires the scroll listener, drop-in notices and plus
    * menu; onViewCreated later attaches the adapter to the list set up here.
    */
   @Override
   protected void onCreateView() {
      super.onCreateView();
      Log.TRACE(TAG, "");
      // Loaded once here and applied to the row text views when group holders are created.
      typeface = Typeface.createFromAsset(activity.getAssets(), "roboto_regular.ttf");
      avatarOptions = new DisplayImageOptions.Builder()
              .showImageOnLoading(R.drawable.avatar)
              .showImageForEmptyUri(R.drawable.avatar)
              .showImageOnFail(R.drawable.avatar)
              .cacheInMemory(true)
              .cacheOnDisc(true)
              .build();

      thumbnailOptions = new DisplayImageOptions.Builder()
              .showImageOnLoading(R.drawable.ic_bg_white_thumbnail)
              .showImageForEmptyUri(R.drawable.ic_bg_white_thumbnail)
              .showImageOnFail(R.drawable.ic_bg_white_thumbnail)
              .cacheInMemory(true)
              .cacheOnDisc(true)
              .build();


      setContentView(R.layout.calls_layout);
      View view = getRootView();
      noCallView= view.findViewById(R.id.noCallHistoryView);
      callsList = (ExpandableListView) view.findViewById(R.id.list);
      // Default indicators are removed and the divider is zero high; rows draw their own
      // separators through topSeparator and bottomPadding.
      callsList.setChildIndicator(null);
      callsList.setGroupIndicator(null);
      callsList.setDividerHeight(0);
      mediaContainer = (LinearLayout) findViewById(R.id.view_media_part);

      mediaDownloader = new RecentMediaDownloader(getContext());

      progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
      // loadPage starts a fetch only when no refresh is running and offset is still 0, then
      // returns false so the listener waits for the list to grow; in every other case it returns
      // true and nothing is fetched. After the first request has advanced offset to 25, scrolling
      // to the end no longer sends a request.
      callsList.setOnScrollListener(new EndlessScrollListener() {
         @Override
         public boolean loadPage(int page, int totalItemsCount) {
            if (refreshing == false && offset == 0) {
               offset = 0;
               fetchCallHistory();
               refreshing = true;
               return false;
            }
            return true;
         }
      });

      // Looked up here so updateStreamPoints and the click listener set in onViewCreated have
      // their views.
      plusMenuStreamText = (TextView) findViewById(R.id.plusMenuStreamTextView);
      streamPointsLayout = findViewById(R.id.plusMenuStreamLayout);
      initDropInNotices();
      initPlusMenu();
   }

   /**
    * GONE also removes the popup button layout from measurement rather than only hiding it.
    */
   private void setPopupButtonHidden(boolean hide) {
      if (hide) {
         findViewById(R.id.popupButtonLayout).setVisibility(View.GONE);
      } else {
         findViewById(R.id.popupButtonLayout).setVisibility(View.VISIBLE);
      }
   }

   /**
    * Attaches the adapter, paints up to 50 newest cached rows synchronously, then starts a full
    * cache reload on DbExecutor and a server history request.
    */
   @Override
   protected void onViewCreated() {
      super.onViewCreated();
      Log.TRACE(TAG, "");
      callsAdapter = new CallsListAdapter();
      callsList.setAdapter(callsAdapter);

      // Rows are filtered by the current user id as a string and ordered newest first; the limit
      // of 50 keeps this synchronous first paint short, and loadCallHistory reloads without a
      // limit.
      List<CallHistoryDto> callHistoryDao = CacheHelper.getInstance(getContext()).getCallHistoryDao().queryBuilder().where(CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).
              orderDesc(CallHistoryDao.Properties.Timestamp_H).limit(50).list();
      List<CallHistory.Item> callHistoryList = new ArrayList<>();
      for (CallHistoryDto call : callHistoryDao) {
         callHistoryList.add(CallHistoryDto.CallHistoryConverter.toItem(call));
      }
      // The same list instance is refilled because the adapter reads calls directly.
      calls.clear();
      calls.addAll(buildCallNotifications(callHistoryList));
      callsAdapter.notifyDataSetChanged();

      // loadCallHistory may itself post a fetch when the cache is empty; fetchCallHistory returns
      // early while the spinner is visible, so a second request is skipped while one is already
      // running.
      loadCallHistory();
      fetchCallHistory();

      streamPointsLayout.setOnClickListener(new StreamScoreClickListener());
   }

   /**
    * On DbExecutor, reads every cached row for the current user newest first, converts and groups
    * them, and posts a runnable that swaps the result into calls and redraws.
    */
   private void loadCallHistory() {
      DbExecutor.getInstance().execute(new Runnable() {
         @Override
         public void run() {
            final List<CallHistoryDto> callHistoryDao = CacheHelper.getInstance(getContext()).getCallHistoryDao().queryBuilder().where(CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).
                    orderDesc(CallHistoryDao.Properties.Timestamp_H).list();
            // With an empty cache, a runnable hides the spinner first, because fetchCallHistory
            // returns at once while it is visible, then requests the first page from offset 0;
            // exceptions in that runnable are swallowed.
            if (callHistoryDao == null || callHistoryDao.isEmpty()) {
               AsyncNetworkThread.getInstance(AsyncThreadType.MAIN).post(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        progressBar.setVisibility(View.GONE);
                        offset = 0;
                        fetchCallHistory();
                     } catch (Exception ex) {
                     }
                  }
               });
            }
            // Execution continues for an empty result: the loop adds nothing, the posted swap
            // clears calls, and notifyDataSetChanged shows noCallView.
            List<CallHistory.Item> callHistoryList = new ArrayList<>();
            for (CallHistoryDto call : callHistoryDao) {
               callHistoryList.add(CallHistoryDto.CallHistoryConverter.toItem(call));
            }
            // Grouping runs here on DbExecutor, and buildCallNotifications also queries cached
            // group contacts through isLiveCall for each group.
            final List<CallNotificationInfo> notifications = buildCallNotifications(callHistoryList);
            AsyncNetworkThread.getInstance(AsyncThreadType.MAIN).post(new Runnable() {
               @Override
               public void run() {
                  // The swap is skipped when the adapter has not been created yet.
                  if (callsAdapter != null) {
                     calls.clear();
                     calls.addAll(notifications);
                     callsAdapter.notifyDataSetChanged();
                  }
               }
            });
            dismissLoading();
         }
      });
   }

   /**
    * Listens for "VideoCallHistory" and "WipeLiveCall" on the activity; the caller pairs it with
    * unregisterCallHistoryReceiver.
    */
   public void registerCallHistoryReceiver() {

      IntentFilter filter = new IntentFilter("VideoCallHistory");
      filter.addAction("WipeLiveCall");
      activity.registerReceiver(callListReceiver, filter);
   }

   /**
    * Clears the paused flag, rearms the refresh timeout, reloads cached history, registers the
    * auto-record and recording receivers, rereads the drop-in counters and may replay a remembered
    * unread item.
    */
   public void onResumeView() {
      setPaused(false);
      // A fetch still marked as running loses its timeout on pause, so the timeout is armed again.
      if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
         handler.sendEmptyMessageDelayed(CallsConstants.REFRESH_WHAT, CallsConstants.REFRESH_TIMEOUT_MS);
      }
      Log.TRACE(TAG, "");
      // Reloading on each resume picks up history rows written while the view was paused.
      loadCallHistory();

      activity.registerReceiver(autoRecordReceiver, new IntentFilter("GotNewRequestedAutoRecord"));
      // The counters are read from default shared preferences again, since they may have changed
      // while the view was paused.
      updateDropInCount("NEW_REQUESTED_DROPINS", dropInMeContainer, dropInMeCount);
      updateDropInCount("NEW_GRANTED_DROPINS", dropInGrantedContainer, dropInGrantedCount);
      // A remembered unread item is replayed only when the view pager is on page 0; the cast
      // assumes the host is OncamMainActivity.
      if (pendingUnread != null) {
         if (((OncamMainActivity) activity).viewPager.getCurrentItem() == 0) {
            showUnreadPlayback(pendingUnread, null);
         }
      }
      activity.registerReceiver(recordingReceiver, new IntentFilter("RecordingDownloadCompleted"));
   }

   /**
    * Each unregister sits in its own try block, so a receiver that was not registered, which makes
    * unregisterReceiver throw IllegalArgumentException, does not stop the rest of the cleanup.
    */
   public void onPauseView() {
      setPaused(true);
      Log.TRACE(TAG, "");
      try {
         activity.unregisterReceiver(autoRecordReceiver);
      } catch (Exception e) { }
      try {
         // Removing the pending REFRESH_WHAT drops the timeout; onResumeView arms a new one if the
         // spinner is still visible.
         handler.removeMessages(CallsConstants.REFRESH_WHAT);
      } catch (Exception e) { }
      try {
         activity.unregisterReceiver(recordingReceiver);
      } catch (Exception e) { }

      if (playbackView != null) {
         playbackView.stopPlayback();
      }
   }

   /**
    * Exceptions are swallowed, so calling this without a prior registration has no effect.
    */
   public void unregisterCallHistoryReceiver() {
      try {
         activity.unregisterReceiver(callListReceiver);
      } catch (Exception e) { }
   }

   /**
    * Full reload from the cache, used by VideoCallListBroadCastReceiver.
    */
   private void refreshCallHistory() {
      loadCallHistory();
   }

   /**
    * Builds the call type followed by member user ids in ascending numeric order, so members 42
    * and 7 on a "privategroupcall" give "privategroupcall 7 42". The sort runs in place on
    * call.membersList, and since nameKeyFunction calls this before buildCallNotifications fills
    * member data, member ids and names later come out in this sorted order.
    */
   private String buildCallKey(CallHistory.Item call) {
      StringBuilder sb = new StringBuilder(call.calltype);
      Collections.sort(call.membersList, new Comparator() {
         @Override
         public int compare(Object o1, Object o2) {
            return compareMembers((CallHistory.Item.GroupMember) o1, (CallHistory.Item.GroupMember) o2);
         }

         public int compareMembers(CallHistory.Item.GroupMember gm1, CallHistory.Item.GroupMember gm2) {
            // Compares the ids numerically, so 9 sorts before 10.
            return Integer.valueOf(gm1.userId).compareTo(Integer.valueOf(gm2.userId));
         }
      });

      for (CallHistory.Item.GroupMember gr : call.membersList) {
         sb.append(" ").append(gr.userId);
      }
      return sb.toString();
   }

   /**
    * Queries the current user's cached contacts of type "group" in section "0" and reports the
    * call live when one of them has a user id equal to call.callid and isLive() is true; one query
    * runs per call checked.
    */
   private boolean isLiveCall(CallHistory.Item call) {

      List<UserContact> groupDao = CacheHelper.getInstance(activity).getUserContactDao().queryBuilder().where(
              UserContactDao.Properties.Section.eq("0"),
              UserContactDao.Properties.ContactType.eq("group"),
              UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))

      ).list();

      for (UserContact u : groupDao) {
         if (u.getUserId().equals(call.callid) && u.isLive()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Grouping key for buildCallNotifications: a private group call with members becomes username
    * plus buildCallKey, so the same people in any order merge into one row; a group call adds type
    * and group name; anything else is username plus type, such as "alice call".
    */
   private Function<CallHistory.Item, String> nameKeyFunction = new Function<CallHistory.Item, String>() {
      @Override
      public String apply(CallHistory.Item call) {
         if ("privategroupcall".equals(call.calltype) && call.membersList != null && !call.membersList.isEmpty()) {
            return call.username + " " + buildCallKey(call);
         }
         if ("groupcall".equals(call.calltype)) {
            return call.username + " " + call.calltype + " " + call.groupname;
         }
         return call.username + " " + call.calltype;
      }
   };

   /**
    * Day-section key for fillPastCalls: the localized today string when the day difference is 0,
    * the full weekday name for fewer than 7 days, and a short localized date for older calls.
    */
   private Function<CallHistory.Item, String> dateKeyFunction = new Function<CallHistory.Item, String>() {
      @Override
      public String apply(CallHistory.Item call) {
         long timestamp = TimeUtils.millisToSeconds(call.timestamp);
         Date date = new Date(timestamp);
         long daysFromNow = TimeUtils.daysBetween(date, new Date());
         String callsDay;
         if (daysFromNow == 0) {
            callsDay = getResources().getString(R.string.today);
         } else if (daysFromNow < 7) {
            DateFormat format = new SimpleDateFormat("EEEE", getResources().getConfiguration().locale);
            callsDay = format.format(date);
         } else {
            callsDay = DateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale).format(date);
         }

         return callsDay;
      }
   };

   /**
    * Multimaps.index keeps keys in first-seen order and each key's calls in input order, and the
    * input is newest first, so get(0) is each group's most recent call. Groups are then
    * stable-sorted with live ones first, leaving the rest in recency order.
    */
   private List<CallNotificationInfo> buildCallNotifications(List<CallHistory.Item> liveAndPastCalls) {
      List<CallNotificationInfo> result = new ArrayList<>();
      ImmutableListMultimap<String, CallHistory.Item> allCalls = Multimaps.index(liveAndPastCalls, nameKeyFunction);

      for (String key : allCalls.keySet()) {
         CallNotificationInfo info = new CallNotificationInfo();
         ImmutableList<CallHistory.Item> callsForUser = allCalls.get(key);
         CallHistory.Item liveOrLastCall = callsForUser.get(0);
         // A caller id that parses to -1 drops the whole group.
         int callerId = CommonUtils.parseUserId(liveOrLastCall.user);
         if (callerId != -1) {
            // Any exception while filling one group drops only that group; the others are still
            // returned.
            try {
               // fillPastCalls runs first and sets numOfCalls and the entry positions the adapter
               // uses.
               fillPastCalls(info, callsForUser);
               info.url = liveOrLastCall.url;
               info.callId = liveOrLastCall.callid;
               info.username = liveOrLastCall.username;
               info.firstName = liveOrLastCall.firstname;
               info.lastName = liveOrLastCall.lastname;
               info.callerId = callerId;
               info.callType = liveOrLastCall.calltype;
               info.groupId = liveOrLastCall.groupname;
               info.isLive = isLiveCall(liveOrLastCall);
               info.callStatus = liveOrLastCall.callstatus;
               // With a member list, ids and names come from the members; otherwise the single
               // contact's first name and full name stand in for the member fields.
               if (liveOrLastCall.membersList != null && !liveOrLastCall.membersList.isEmpty()) {
                  fillGroupMemberIds(info, liveOrLastCall);
                  fillGroupFirstNames(info, liveOrLastCall);
                  fillGroupFullNames(info, liveOrLastCall);
               } else { // not group call
                  info.groupCallMembersFirstName = info.firstName;
                  info.groupCallMembersFullName = UiUtils.getFullName(info.firstName + " " + info.lastName);
               }
               setCallTime(info, liveOrLastCall);
               result.add(info);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      Collections.sort(result, new CallInfoComparator());
      return result;
   }

   /**
    * Joins each member's capitalized "First Last" with ", ", skipping members that have neither
    * name, and falls back to the caller's own full name when nothing was added; members ann lee
    * and bob give "Ann Lee, Bob" after getFullName. It loops over groupCallMembersIds, so
    * fillGroupMemberIds must have run first.
    */
   private void fillGroupFullNames(CallNotificationInfo info, CallHistory.Item liveOrLastCall) throws NumberFormatException {
      info.groupCallMembersFullName = "";
      for (int i = 0; i < info.groupCallMembersIds.length; i++) {

         String firstName = liveOrLastCall.membersList.get(i).firstname;
         String lastName = liveOrLastCall.membersList.get(i).lastname;
         String groupCallSingleMemberFullName = "";
         if (firstName != null) {
            groupCallSingleMemberFullName = UiUtils.firstLatterCapital(firstName);
         }

         if (lastName != null) {
            groupCallSingleMemberFullName += " " + UiUtils.firstLatterCapital(lastName);
         }
         if (!groupCallSingleMemberFullName.isEmpty()) {
            groupCallSingleMemberFullName = UiUtils.getFullName(groupCallSingleMemberFullName);
            info.groupCallMembersFullName += (i == 0 ? "" : ", ") + groupCallSingleMemberFullName;
         }

      }

      if (info.groupCallMembersFullName.isEmpty()) {
         info.groupCallMembersFullName = UiUtils.getFullName(info.firstName + " " + info.lastName);
      }
   }

   /**
    * Joins each member's capitalized first name with ", ", skipping members without one, and falls
    * back to info.firstName when none are present; like fillGroupFullNames it depends on
    * groupCallMembersIds already being filled.
    */
   private void fillGroupFirstNames(CallNotificationInfo info, CallHistory.Item liveOrLastCall) throws NumberFormatException {
      info.groupCallMembersFirstName = "";
      for (int i = 0; i < info.groupCallMembersIds.length; i++) {

         String firstName = liveOrLastCall.membersList.get(i).firstname;

         String groupCallSingleMemberFirstName = "";
         if (firstName != null) {
            groupCallSingleMemberFirstName = UiUtils.firstLatterCapital(firstName);
            info.groupCallMembersFirstName += (i == 0 ? "" : ", ") + groupCallSingleMemberFirstName;
         }
      }

      if (info.groupCallMembersFirstName.isEmpty()) {
         info.groupCallMembersFirstName = info.firstName;
      }
   }

   /**
    * Copies member ids in membersList order into an int array sized to the list. With current user
    * 7, caller "42" and members 7 and 13, the result is 42 and 13; a non-numeric caller string
    * throws NumberFormatException, which buildCallNotifications catches by dropping the group.
    */
   private void fillGroupMemberIds(CallNotificationInfo info, CallHistory.Item liveOrLastCall) throws NumberFormatException {
      info.groupCallMembersIds = new int[liveOrLastCall.membersList.size()];
      for (int i = 0; i < info.groupCallMembersIds.length; i++) {
         int userId = liveOrLastCall.membersList.get(i).userId;
         if (userId != OncamApplication.getInstance().getSession().getCurrentUserId()) { // other members keep their own id
            info.groupCallMembersIds[i] = userId;
         } else { // the current user's slot takes the caller's id
            info.groupCallMembersIds[i] = Integer.valueOf(liveOrLastCall.user);
         }
      }
   }

   /**
    * Formats the newest call's time: "hh:mm a" for 0 days, such as "09:05 PM", the yesterday
    * string for 1 day, an abbreviated weekday for 2 to 6 days, and a short localized date beyond
    * that.
    */
   private void setCallTime(CallNotificationInfo info, CallHistory.Item liveOrLastCall) {
      long timestamp = TimeUtils.millisToSeconds(liveOrLastCall.timestamp);
      Date date = new Date(timestamp);
      long days = TimeUtils.daysBetween(date, new Date());
      if (days == 0) {
         SimpleDateFormat simpleFormat = new SimpleDateFormat("hh:mm a", getResources().getConfiguration().locale);
         info.callTime = simpleFormat.format(date);
      } else if (days == 1) {
         info.callTime = getResources().getString(R.string.yesterday);
      } else if (days < 7) {
         SimpleDateFormat day = new SimpleDateFormat("E", getResources().getConfiguration().locale);
         info.callTime = day.format(date);
      } else {
         DateFormat dayOfMonth = DateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale);
         info.callTime = dayOfMonth.format(date);
      }
   }

   /**
    * Splits a group's calls into day sections in newest-first order and gives each kept entry a
    * running position across all days, which is how the adapter maps a flat child position back to
    * a day and entry. Today with two calls and Monday with one give positions 0, 1 and 2 and
    * numOfCalls 3.
    */
   private void fillPastCalls(CallNotificationInfo info, ImmutableList<CallHistory.Item> callsForUser) {
      info.pastCallsEntries = new ArrayList<CallNotificationInfo.CallsDay>();

      ImmutableListMultimap<String, CallHistory.Item> allCallsFromUser = Multimaps.index(callsForUser, dateKeyFunction);

      for (String key : allCallsFromUser.keySet()) {
         CallNotificationInfo.CallsDay callsOnDay = new CallNotificationInfo.CallsDay();
         callsOnDay.callsDayDate = key;
         callsOnDay.entryList = new ArrayList<CallNotificationInfo.SingleEntryInCallsDay>();
         for (CallHistory.Item callFromDay : allCallsFromUser.get(key)) {

            CallNotificationInfo.SingleEntryInCallsDay entry = new CallNotificationInfo.SingleEntryInCallsDay();
            entry.callStatus = callStatusText(callFromDay.callstatus);
            // Calls whose status has no text are left out and not counted, but their day section
            // is still added, possibly empty.
            if (!entry.callStatus.isEmpty()) {
               long timestamp = TimeUtils.millisToSeconds(callFromDay.timestamp);
               Date date = new Date(timestamp);
               SimpleDateFormat format = new SimpleDateFormat("hh:mm a", getResources().getConfiguration().locale);
               entry.callTime = format.format(date);
               entry.callId = callFromDay.callid;
               entry.url = callFromDay.url;
               entry.callerId = callFromDay.user;
               // The position is taken before the increment, so positions start at 0 and stay
               // contiguous.
               entry.position = info.numOfCalls;
               callsOnDay.entryList.add(entry);
               info.numOfCalls++;
            }
         }
         info.pastCallsEntries.add(callsOnDay);
      }
   }

   /**
    * Maps incoming, outgoing and missed to their strings and anything else to ""; a null status
    * throws, which buildCallNotifications catches by dropping the group.
    */
   private String callStatusText(String status) {
      if (status.equals("incoming")) {
         return getString(R.string.notifications_incoming_call);
      } else {
         if (status.equals("outgoing")) {
            return getString(R.string.notifications_outgoing_call);
         } else if (status.equals("missed")) {
            return getString(R.string.missed_call);
         }
      }
      return "";
   }

   /**
    * Checks in order: missed uses the missed arrow unless the call is live; outgoing uses the
    * outgoing arrow; incoming from another user the incoming arrow; any other status whose caller
    * is the current user the outgoing arrow; everything else keeps the incoming arrow.
    */
   private int callStatusIcon(CallNotificationInfo info) {
      int resId = R.drawable.ic_incoming_arrow;
      String status = info.callStatus;
      if ("missed".equals(status)) {
         if (!info.isLive) {
            resId = R.drawable.ic_incoming_arrow_missed;
         }
      } else if ("outgoing".equals(status)) {
         resId = R.drawable.ic_outgoing_arrow;
      } else if ("incoming".equals(status) && info.callerId >= 0 && info.callerId != OncamApplication.getInstance().getSession().getCurrentUserId()) {
         resId = R.drawable.ic_incoming_arrow;
      } else if (info.callerId >= 0 && info.callerId == OncamApplication.getInstance().getSession().getCurrentUserId()) {
         resId = R.drawable.ic_outgoing_arrow;
      }
      return resId;
   }

   /**
    * The dialog is not cancelable, so it stays up until dismissLoading runs.
    */
   public void showLoading() {
      if (loadingDialog == null) {
         loadingDialog = new ProgressDialog(activity);
         loadingDialog.setIndeterminate(true);
         loadingDialog.setCancelable(false);
         loadingDialog.setMessage(getResources().getString(R.string.loading));
      }
      loadingDialog.show();
   }

   /**
    * The dismissal is posted to AsyncNetworkThread's MAIN instance so any thread can call it, and
    * it does nothing when the dialog was never created or is not showing.
    */
   public void dismissLoading() {
      AsyncNetworkThread.getInstance(AsyncThreadType.MAIN).post(new Runnable() {
         @Override
         public void run() {
            if (this != null) {
               if (loadingDialog != null) {
                  if (loadingDialog.isShowing()) {
                     loadingDialog.dismiss();
                  }
               }
            }
         }
      });
   }

   /**
    * Requests history only while no page has been requested since the last reset of offset.
    */
   public void loadFirstPageIfNeeded() {
      if (offset == 0)
         fetchCallHistory();
   }

   /**
    * new Handler() binds to the calling thread's looper, so this must be called on a looper
    * thread. After one second it hides the spinner so the guard in fetchCallHistory passes, resets
    * offset and requests the first page.
    */
   public void refreshDelayed() {
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
         public void run() {
            progressBar.setVisibility(View.GONE);
            offset = 0;
            fetchCallHistory();
         }
      }, 1000);
   }

   /**
    * A visible spinner means a request is in flight, so the method returns without effect.
    * Otherwise it marks refreshing, shows the spinner, arms the 30-second timeout and posts the
    * send to networkThread; when the connection is not authenticated, REFRESH_WHAT is sent at once
    * to end the spinner.
    */
   final void fetchCallHistory() {
      if (progressBar.getVisibility() != View.VISIBLE) {
         UiUtils.logLn("PM: 2868 HISTORY OncamCallsView : Refresh=" + offset);
         refreshing = true;
         progressBar.setVisibility(View.VISIBLE);
         // If no history broadcast ends the request first, this delayed message hides the spinner
         // and clears refreshing after REFRESH_TIMEOUT_MS.
         handler.sendEmptyMessageDelayed(CallsConstants.REFRESH_WHAT, CallsConstants.REFRESH_TIMEOUT_MS);
         Log.INFO(TAG, "");
         networkThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
               if (!OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                     @Override
                     public void run() {
                        // The handler message is sent from the main looper rather than from
                        // networkThread.
                        handler.sendEmptyMessage(CallsConstants.REFRESH_WHAT);
                     }
                  });
               } else {
                  // The stanza captures offset before it advances, so the first request carries
                  // offset="0" and leaves offset at 25 for the next one.
                  String stanza = "<callhistory xmlns=\"oncam:call:history\" limit = \"" + pageSize + "\" offset=\"" + offset + "\" />";
                  offset = offset + pageSize;
                  // The anonymous IQ only supplies the stanza above as its child element; Smack
                  // adds the IQ wrapper around it.
                  IQ historyRequest = new IQ() {
                     @Override
                     public String getChildElementXML() {
                        return stanza;
                     }
                  };
                  historyRequest.setTo("chatweb.example");
                  historyRequest.setType(IQ.Type.GET);
                  Log.DEBUG("fetch history", historyRequest.toXML());
                  OncamXmppConnection.getInstance().getConnection().sendPacket(historyRequest);
               }
               return null;
            }

            // Nothing is done with the send result; the spinner ends through REFRESH_WHAT from the
            // history broadcast or the timeout.
            @Override
            public void onResult(Void aVoid) {

            }

            // Send failures are only logged, and the spinner stays until the timeout message
            // fires.
            @Override
            public void onException(Exception e) {
               Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
               e.printStackTrace();
            }
         });

      }
   }

   public void logInfo() {
      Log.INFO(TAG, "");
   }


   //START PLUS MENU
   private void initPlusMenu() {
      // One PlusMenuListener handles both icon clicks and item clicks; buildMenuItems fills
      // menuItems, the same list the adapter shows, so onItemClick can read an item's type by
      // position.
      plusMenuIcon = (ImageView) findViewById(R.id.plusMenuImageView);
      plusMenuList = (ListView) findViewById(R.id.plusMenuItemListView);
      plusMenuLayout = findViewById(R.id.plusMenuLayout);
      plusMenuShader = findViewById(R.id.plusMenuItemListViewBgShader);
      popupLayout = activity.findViewById(R.id.popupLayout);
      plusMenuIcon.setOnClickListener(plusMenuListener);
      plusMenuList.setOnItemClickListener(plusMenuListener);
      plusMenuList.setAdapter(new PlusMenuAdapter(getContext(), plusMenuListener.buildMenuItems()));
   }

   /**
    * Visible here means plusMenuLayout is VISIBLE, including while its close animation is still
    * running.
    */
   public boolean isPlusMenuVisible() {
      Log.INFO(TAG, "");
      return plusMenuLayout != null && plusMenuLayout.getVisibility() == View.VISIBLE;
   }

   /**
    * Shrinks plusMenuLayout from popupLayout's height to 0 over 200 ms and turns the icon back 45
    * degrees over 150 ms. menuRotation is set to 0 before either animation starts because both end
    * listeners read it: the animator end hides the layout and the rotation end commits rotation 0.
    */
   public void hidePlusMenu() {
      plusMenuShader.setAnimation(null);
      ValueAnimator va = ObjectAnimator.ofInt(popupLayout.getHeight(), 0);
      va.addUpdateListener(heightUpdater);
      va.setDuration(200);
      va.addListener(plusMenuAnimatorListener);
      // The pivot is half the icon width on both axes, which is the centre for a square icon.
      RotateAnimation rotate = new RotateAnimation(0.0f, -45.0f, plusMenuIcon.getWidth() / 2, plusMenuIcon.getWidth() / 2);
      LinearInterpolator lin = new LinearInterpolator();
      rotate.setInterpolator(lin);
      rotate.setRepeatCount(0);
      rotate.setDuration(150);
      menuRotation = 0;
      rotate.setAnimationListener(rotateAnimationListener);
      plusMenuIcon.startAnimation(rotate);
      va.start();
      // The activity callbacks are wrapped because the host may not be OncamMainActivity; a failed
      // cast is swallowed.
      try{
         ((OncamMainActivity) activity).onPlusMenuClosing();
         ((OncamMainActivity) activity).showFloatingButton();
      }catch(Exception ex){}
   }

   /**
    * Mirrors hidePlusMenu: grows the layout from 0 to popupLayout's height, turns the icon 45
    * degrees and fades the shader in over 300 ms, then hides the activity's floating button.
    */
   private void showPlusMenu() {
      plusMenuShader.setAnimation(null);
      plusMenuShader.setAlpha(1.0f);
      ValueAnimator va = ObjectAnimator.ofInt(0, popupLayout.getHeight());
      va.addUpdateListener(heightUpdater);
      va.setDuration(200);
      va.addListener(plusMenuAnimatorListener);
      RotateAnimation rotate = new RotateAnimation(0.0f, 45.0f, plusMenuIcon.getWidth() / 2, plusMenuIcon.getWidth() / 2);
      LinearInterpolator lin = new LinearInterpolator();
      rotate.setInterpolator(lin);
      rotate.setRepeatCount(0);
      rotate.setDuration(150);
      menuRotation = 45;
      rotate.setAnimationListener(rotateAnimationListener);
      AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
      anim.setDuration(300);
      plusMenuShader.setAnimation(anim);
      anim.start();
      plusMenuIcon.startAnimation(rotate);
      va.start();
      ((OncamMainActivity)activity).hideFloatingButton();
   }

   /**
    * Resets the icon and hides the menu at once, without animation or listener callbacks.
    */
   public void resetPlusMenu() {
      plusMenuIcon.setRotation(0.0f);
      plusMenuLayout.setVisibility(View.GONE);
   }

   /**
    * Gives the playback view the back press while it exists; otherwise returns false so the host
    * handles it.
    */
   @Override
   public boolean onBackPressed() {
      if (playbackView != null) {
         return playbackView.handleBackPressed();
      }
      return false;
   }

   /**
    * Saves the new total, seeds the stored value with it when the stored value is 0, and
    * overwrites it with amount when amount is positive and differs from the total. The badge shows
    * the total, or with the open-view flag set the newly stored amount: amount 5 and total 120
    * show "+120", or "+5" with the flag. A result of 0 leaves the badge as it was.
    */
   public void updateStreamPoints(int amount, int newtotalScore) {
      UiUtils.logLn("PG3074: streampoints total:" + newtotalScore + " newpoint:" + amount);
      streamPoints = newtotalScore;
      OncamPreferences prefs = new OncamPreferences();
      if (prefs.getInt("stream_score_view", 0) == 0) {
         prefs.edit().putInt("stream_score_view", newtotalScore).apply();
      }
      boolean openStreamScoreView = prefs.getBoolean("stream_score_open_view", false);
      int newPoints = 0;
      if (amount != newtotalScore && amount>0) {
        prefs.edit().putInt("stream_score_view", amount).apply();
        newPoints = prefs.getInt("stream_score_view", 0);
      }
      if (openStreamScoreView) {
         newtotalScore = newPoints;
      }
      if (newtotalScore != 0) {
         plusMenuStreamText.setText("+" + newtotalScore);
         streamPointsLayout.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Asks the media store for the sender's playable item and hands it to showUnreadPlayback;
    * failures are only printed.
    */
   private void playRecentCall(String senderId) {
      pendingUnread = null;
      try {
         UnreadConversation conversation = OncamApplication.getInstance().getSession().getRecentCallMediaStore().playRecentCallMedia(senderId);
         showUnreadPlayback(conversation, senderId);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * An item with no unread count goes to the share preview through playUnreadMedia; otherwise a
    * one-item playlist is built, the pager is locked, playback mode entered and an
    * AutoRecordingPlayerView added to mediaContainer. Any exception, such as a non-numeric stored
    * duration, abandons playback after printing it.
    */
   private void showUnreadPlayback(UnreadConversation conversation, final String senderId) {
      pendingUnread = null;
      try {
         if (conversation != null) {
            if (conversation.unreadCount == 0) {
               playUnreadMedia(conversation);
               return;
            }
            if (conversation.unreadCount != 0) {
               List<UnreadConversation> list = new ArrayList<>();

               list.add(conversation);

               int totalDuration = 0;
               int i = 0;
               // Each item adds its rounded duration, reading the file when the stored value is
               // not positive and using at least 1 second: "2.6" adds 3, and an unreadable 0 adds
               // 1.
               while (i < list.size()) {
                  UnreadConversation conversation1 = list.get(i);
                  float duration1 = Float.valueOf(conversation1.mediaDuration);
                  if (duration1 <= 0) {
                     duration1 = OncamVideoFilePlayer.getPlaybackDuration(conversation1.sdCardMediaPath);
                  }
                  int duration = Math.round(duration1);
                  if (duration <= 0) {
                     duration = 1;
                  }
                  totalDuration += duration;
                  i++;
               }
               ((OncamMainActivity) activity).viewPager.lockSwipe();
               ((OncamMainActivity) activity).enterPlaybackMode();
               playbackView = new AutoRecordingPlayerView(activity, list, totalDuration);
               playbackView.setCallBackPandingList(false);
               playbackView.setPlayBackListener(new PlaybackListener() {
                  @Override
                  public void onPlaybackStopped(List<UnreadConversation> playedSenderIdList) {
                     if (playedSenderIdList != null && !playedSenderIdList.isEmpty()) {
                        if (playedSenderIdList.get(0).readStatus == 0)
                           pendingUnread = playedSenderIdList.get(0);
                     }
                     onPlaybackFinished();
                  }

                  @Override
                  public void onProgress(long percentage) {

                  }

                  @Override
                  public void onPlaybackFinished() {
                     mediaContainer.removeAllViews();
                     playbackView = null;
                     if (senderId != null) {
                        OncamXmppConnection.getInstance().removeSnapMediaFromRecent(senderId);
                     }
                     ((OncamMainActivity) activity).viewPager.unlockSwipe();
                     ((OncamMainActivity) activity).exitPlaybackMode();
                     ((OncamMainActivity) activity).showFloatingButton();
                     CommonUtils.decrementAutoRecordCount(getContext(), "KEY_NEW_REQUESTED_AUTO_RECORD");
                     callsAdapter.notifyDataSetChanged();
                     OncamXmppConnection.getInstance().removeAutoRecordingFromServer(Arrays.asList(conversation.senderId));
                  }
               });
               mediaContainer.addView(playbackView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
               ((OncamMainActivity) activity).hideFloatingButton();
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * REFRESH_WHAT is the handler message code that ends a history request, and REFRESH_TIMEOUT_MS
    * is 30000 ms.
    */
   public interface CallsConstants {
      public static final int REFRESH_WHAT = 800;
      public static final long REFRESH_TIMEOUT_MS = 30 * 1000;
   }

   /**
    * Registered only between onResumeView and onPauseView; it redraws the rows once a recording
    * download completes.
    */
   private class RecordingReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent.getAction().equals("RecordingDownloadCompleted")) {
            if (callsAdapter != null) {
               callsAdapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * A history broadcast ends the pending request when the view is not paused or the broadcast is
    * marked as a background refresh, and reloads the cache only when rows were inserted or the
    * list is empty. WipeLiveCall always reloads, even while paused.
    */
   public class VideoCallListBroadCastReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // This local comes from the isBGRefresh extra and is separate from the field with the
         // same name.
         boolean refreshing = intent.getBooleanExtra("isBGRefresh", false);
         if (action.equals("VideoCallHistory")) {
            if (refreshing || !isPaused()) {
               handler.sendEmptyMessage(CallsConstants.REFRESH_WHAT);
               // The insert extra defaults to -1, so a broadcast without it reloads only when no
               // rows are shown.
               if (intent.getIntExtra("insert", -1) > 0 || calls == null || calls.isEmpty()) {
                  refreshCallHistory();
               }
            }

         } else if (action.equals("WipeLiveCall")) {
            UiUtils.logLn("PG: 3606: OncamCallView: VideoCallListBroadCastReceiver: onReceive: WipeLiveCall");
            refreshCallHistory();
         }
      }
   }

   /**
    * Created on the thread that constructs the view, so its messages run on that thread's looper.
    */
   public final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         if (msg != null) {
            switch (msg.what) {
               case CallsConstants.REFRESH_WHAT:
                  // Removing queued copies also cancels the pending timeout, so a request that
                  // ended through a broadcast does not end twice.
                  handler.removeMessages(CallsConstants.REFRESH_WHAT);
                  progressBar.setVisibility(View.GONE);
                  refreshing = false;
                  canLoadMore = false;
                  break;
               default:
                  break;
            }
         }
      }
   };

   /**
    * Live groups sort before non-live ones and all other pairs compare equal, so the stable list
    * sort keeps the newest-first order within each part.
    */
   class CallInfoComparator implements Comparator {

      @Override
      public int compare(Object o1, Object o2) {
         return compareLiveFirst((CallNotificationInfo) o1, (CallNotificationInfo) o2);
      }

      public int compareLiveFirst(CallNotificationInfo c1, CallNotificationInfo c2) {
         // Comparing c2 against c1 reverses Boolean's false-before-true order.
         return Boolean.valueOf(c2.isLive).compareTo(c1.isLive);
      }
   }


   /**
    * Keeps its page count and item total locally but shares its waiting flag with the enclosing
    * view through canLoadMore, which the view's handler also writes.
    */
   public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
      // The minimum amount of items to have below your current scroll position
      // before loading more.
      private int visibleThreshold = 1;
      // The current offset index of data you have loaded
      private int currentPage = 0;
      // The total number of items in the dataset after the last load
      private int previousTotalItemCount = 0;
      /**
       * Page number the listener returns to when the list shrinks.
       */
      private int startPage = 0;

      public EndlessScrollListener() {
      }

      public EndlessScrollListener(int visibleThreshold) {
         this.visibleThreshold = visibleThreshold;
      }

      public EndlessScrollListener(int visibleThreshold, int startPage) {
         this.visibleThreshold = visibleThreshold;
         this.startPage = startPage;
         this.currentPage = startPage;
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {
         // If the total item count is zero and the previous isn't, assume the
         // list is invalidated and should be reset back to initial state
         if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startPage;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
               // Emptying the list also sets canLoadMore, so the next rise in item count is
               // treated as an arriving page.
               OncamCallsView.this.canLoadMore = true;
            }
         }

         // If it's still loading, we check to see if the dataset count has
         // changed, if so we conclude it has finished loading and update the current page
         // number and total item count.
         if (OncamCallsView.this.canLoadMore && (totalItemCount > previousTotalItemCount)) {
            OncamCallsView.this.canLoadMore = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
         }

         // If it isn't currently loading, we check to see if we have breached
         // the visibleThreshold and need to reload more data.
         // If we do need to reload some more data, we execute onLoadMore to fetch the data.
         if (!OncamCallsView.this.canLoadMore && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // With 20 items, 10 visible and the first visible at index 9, 10 is not above 9 plus
            // the threshold 1, so loadPage runs and its return value becomes canLoadMore.
            OncamCallsView.this.canLoadMore = loadPage(currentPage + 1, totalItemCount);
         }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      public abstract boolean loadPage(int page, int totalItemsCount);
   }

   /**
    * Child view types: the first entry of each day carries the day title and the rest are plain
    * items; the ordinals are the values getChildType returns.
    */
   private enum ChildViewType {
      CHILD_TITLE,
      CHILD_ITEM
   }

   /**
    * Groups come straight from calls and children from each group's day sections, with a flat
    * child position matched against the entry positions set in fillPastCalls.
    */
   private class CallsListAdapter extends BaseExpandableListAdapter {

      ArrayList<Integer> pendingPositions = new ArrayList<Integer>();

      /**
       * Scans every day for the entry with this position and reports a title view for the first
       * entry of a day; if no entry matches, title is returned. Separate types keep a recycled row
       * with a hidden title from being reused for a title position.
       */
      @Override
      public int getChildType(int groupPosition, int childPosition) {
         CallNotificationInfo groupCall = (CallNotificationInfo) getGroup(groupPosition);
         List<CallNotificationInfo.CallsDay> dayCallsEntries = groupCall.pastCallsEntries;
         int groups = dayCallsEntries.size();
         for (int i = 0; i < groups; i++) {
            CallNotificationInfo.CallsDay currentGroup = dayCallsEntries.get(i);
            int count = currentGroup.entryList.size();
            for (int k = 0; k < count; k++) {
               CallNotificationInfo.SingleEntryInCallsDay singleEntry = currentGroup.entryList.get(k);
               if (singleEntry.position == childPosition) {
                  return k == 0 ? ChildViewType.CHILD_TITLE.ordinal() : ChildViewType.CHILD_ITEM.ordinal();
               }
            }
         }
         return ChildViewType.CHILD_TITLE.ordinal();
      }

      /**
       * Every redraw also shows noCallView when there are no groups and hides it otherwise.
       */
      @Override
      public void notifyDataSetChanged() {
         super.notifyDataSetChanged();
         if((calls == null) || (calls.size() == 0)){
            noCallView.setVisibility(View.VISIBLE);
         }else{
            noCallView.setVisibility(View.GONE);
         }
      }

      @Override
      public int getChildTypeCount() {
         return 2;
      }

      @Override
      public int getGroupCount() {
         return calls == null ? 0 : calls.size();
      }

      /**
       * numOfCalls counts only entries with a status text, matching the positions assigned in
       * fillPastCalls.
       */
      @Override
      public int getChildrenCount(int groupPosition) {
         CallNotificationInfo groupCall = calls.get(groupPosition);
         return groupCall.numOfCalls;
      }

      @Override
      public Object getGroup(int groupPosition) {
         return calls.get(groupPosition);
      }

      public Object findChildEntry(int groupPosition, int childPosition) {
         CallNotificationInfo currentGroup = (CallNotificationInfo) getGroup(groupPosition);
         List<CallNotificationInfo.CallsDay> dayCallsEntries = currentGroup.pastCallsEntries;
         int groups = dayCallsEntries.size();
         for (int i = 0; i < groups; i++) {
            CallNotificationInfo.CallsDay currentDay = dayCallsEntries.get(i);
            int count = currentDay.entryList.size();
            for (int k = 0; k < count; k++) {
               CallNotificationInfo.SingleEntryInCallsDay singleEntry = currentDay.entryList.get(k);
               if (singleEntry.position == childPosition) {
                  if (k == 0) {
                     Object[] pair = new Object[2];
                     pair[0] = currentDay.callsDayDate;
                     pair[1] = currentDay.entryList.get(k);
                     return pair;
                  }
                  currentDay.entryList.get(k);
               }
            }
         }
         return null;
      }

      /**
       * Returns an Object array of the day label and the entry for the first entry of a day, the
       * bare entry for the others, and null when no position matches. Today with positions 0 and 1
       * and Monday with 2 give a pair for 0, a bare entry for 1 and a pair for 2. Each call scans
       * the sections linearly.
       */
      @Override
      public Object getChild(int groupPosition, int childPosition) {
         CallNotificationInfo currentGroup = (CallNotificationInfo) getGroup(groupPosition);
         List<CallNotificationInfo.CallsDay> dayCallsEntries = currentGroup.pastCallsEntries;
         int groups = dayCallsEntries.size();
         for (int i = 0; i < groups; i++) {
            CallNotificationInfo.CallsDay currentDay = dayCallsEntries.get(i);
            int count = currentDay.entryList.size();
            for (int k = 0; k < count; k++) {
               CallNotificationInfo.SingleEntryInCallsDay singleEntry = currentDay.entryList.get(k);
               if (singleEntry.position == childPosition) {
                  if (k == 0) {
                     Object[] pair = new Object[2];
                     pair[0] = currentDay.callsDayDate;
                     pair[1] = currentDay.entryList.get(k);
                     return pair;
                  } else {
                     return currentDay.entryList.get(k);
                  }
               }
            }
         }
         return null;
      }

      /**
       * Positions serve as ids, and hasStableIds returns false because positions change whenever
       * calls is refilled.
       */
      @Override
      public long getGroupId(int groupPosition) {
         return groupPosition;
      }

      @Override
      public long getChildId(int groupPosition, int childPosition) {
         return childPosition;
      }

      @Override
      public boolean hasStableIds() {
         return false;
      }

      /**
       * Creates or reuses the row holder, clears listeners and participant text left from a
       * recycled row, binds text, loads the avatar, sets the toggle and click listeners, and
       * finally binds media, which may start a download.
       */
      @Override
      public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
         CallNotificationInfo item = (CallNotificationInfo) getGroup(groupPosition);
         if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.v4_oncam_notifications_calls_list_item, parent, false);
            GroupViewHolder gvh = new GroupViewHolder();
            gvh.avatar = (ImageView) convertView.findViewById(R.id.rimg_profile_avatar);
            gvh.playButton = (ImageView) convertView.findViewById(R.id.playMainImageView);
            gvh.thumbnail = (ImageView) convertView.findViewById(R.id.img_auto_record_thumb);
            gvh.loadingIcon = (ImageView) convertView.findViewById(R.id.progress_loading);
            gvh.callStatusIcon = (ImageView) convertView.findViewById(R.id.iv_call_status);
            gvh.videoDurationText = (TextView) convertView.findViewById(R.id.txt_call_video_duration);
            gvh.groupDescriptionText = (TextView) convertView.findViewById(R.id.tv_group_call_description);
            gvh.allParticipantsText = (TextView) convertView.findViewById(R.id.allparticipantsTextView);
            gvh.descriptionDot = convertView.findViewById(R.id.txt_desc_dot);
            gvh.fullNameText = (TextView) convertView.findViewById(R.id.txt_fullname);
            gvh.fullNameText.setTypeface(typeface);
            gvh.descriptionText = (TextView) convertView.findViewById(R.id.txt_desc);
            gvh.descriptionText.setTypeface(typeface);
            gvh.timeText = (TextView) convertView.findViewById(R.id.txt_time);
            gvh.timeText.setTypeface(typeface);
            gvh.liveLabel = (TextView) convertView.findViewById(R.id.txt_live);
            gvh.liveLabel.setTypeface(typeface);
            gvh.infoButton = (ImageView) convertView.findViewById(R.id.tb_info);
            gvh.callContainer = (RelativeLayout) convertView.findViewById(R.id.ll_call);
            gvh.topSeparator = convertView.findViewById(R.id.view_top_separator);
            convertView.setTag(gvh);
         }

         GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
         // Recycled rows keep the previous row's listeners, so they are cleared before bind
         // decides whether the avatar is clickable.
         holder.avatar.setOnClickListener(null);
         holder.avatar.setClickable(false);
         holder.playButton.setOnClickListener(null);
         holder.infoButton.setOnClickListener(null);
         if (isExpanded) {
            holder.infoButton.setImageResource(R.drawable.ic_more_pressed);
         } else {
            holder.infoButton.setImageResource(R.drawable.ic_more_normal);
         }
         holder.allParticipantsText.setVisibility(View.GONE);
         holder.allParticipantsText.setText("");
         holder.bind(item, isExpanded);

         // A private group call with more than one member id gets a composed group avatar; every
         // other row loads item.url as a single avatar.
         if (item.callType.equals("privategroupcall") && item.groupCallMembersIds != null && item.groupCallMembersIds.length > 1) {

            GroupAvatarLoader.getInstance().displayGroupAvatar(item.url, holder.avatar, item.groupCallMembersIds);

         } else {
            ImageLoader.getInstance().displayImage(item.url, holder.avatar, avatarOptions);
         }

         holder.infoButton.setOnClickListener(new GroupToggleListener(holder, groupPosition));
         holder.callContainer.setOnClickListener(new CallItemClickListener(item));
         bindGroupMedia(groupPosition, item, holder);

         // Only the first row shows the top separator.
         if (groupPosition == 0) {
            holder.topSeparator.setVisibility(View.VISIBLE);
         } else {
            holder.topSeparator.setVisibility(View.GONE);
         }

         return convertView;
      }

      @Override
      public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
         if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.v4_recent_call_sublist_item, parent, false);
            ChildViewHolder holder = new ChildViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_recent_sublist_avatar);
            holder.autoRecordThumb = (ImageView) convertView.findViewById(R.id.img_auto_record_thumb);
            holder.loadingIcon = (ImageView) convertView.findViewById(R.id.progress_loading);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_recent_sublist_time);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_recent_sublist_call_status);
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_recent_sublist_title);
            holder.avatarContainer = convertView.findViewById(R.id.container_avatar);
            holder.titleContainer = convertView.findViewById(R.id.container_title);
            holder.playButton = (ImageView) convertView.findViewById(R.id.playMainImageView);
            holder.bottomPadding = convertView.findViewById(R.id.view_bottom_most_padding);
            convertView.setTag(holder);
         }

         ChildViewHolder holder = (ChildViewHolder) convertView.getTag();

         bindChildView(holder, groupPosition, childPosition);

         // The last child of a group shows the extra bottom padding.
         if (isLastChild) {
            holder.bottomPadding.setVisibility(View.VISIBLE);
         } else {
            holder.bottomPadding.setVisibility(View.GONE);
         }
         return convertView;
      }

      /**
       * A bare entry hides the title and media views; a pair sets the day title and hides only the
       * media views. The avatar follows the same single or composed rule as the group row, then
       * time and status are set and child media is looked up.
       */
      public void bindChildView(ChildViewHolder holder, int groupPosition, int childPosition) {
         Object rawEntry = getChild(groupPosition, childPosition);
         if (rawEntry != null) {
            String dateString = null;
            CallNotificationInfo.SingleEntryInCallsDay entry = null;
            if (rawEntry instanceof CallNotificationInfo.SingleEntryInCallsDay) {
               entry = (CallNotificationInfo.SingleEntryInCallsDay) rawEntry;
               holder.autoRecordThumb.setVisibility(View.GONE);
               holder.loadingIcon.setVisibility(View.GONE);
               holder.titleText.setVisibility(View.GONE);
               holder.titleContainer.setVisibility(View.GONE);
            } else {
               Object[] pair = (Object[]) rawEntry;
               dateString = (String) pair[0];
               holder.titleText.setText(dateString);
               entry = (CallNotificationInfo.SingleEntryInCallsDay) pair[1];
               holder.autoRecordThumb.setVisibility(View.GONE);
               holder.loadingIcon.setVisibility(View.GONE);
            }
            if (entry != null) {
               String url = entry.url;
               // A missing or empty URL makes the avatar INVISIBLE rather than GONE, so the row
               // keeps its layout.
               if (url == null || url.isEmpty()) {
                  holder.avatar.setVisibility(View.INVISIBLE);
                  holder.avatarContainer.setVisibility(View.INVISIBLE);
               } else {
                  holder.avatar.setVisibility(View.VISIBLE);
                  holder.avatarContainer.setVisibility(View.VISIBLE);
                  CallNotificationInfo groupCall = (CallNotificationInfo) getGroup(groupPosition);
                  if (groupCall.callType.equals("privategroupcall") && groupCall.groupCallMembersIds != null && groupCall.groupCallMembersIds.length > 1) {
                     GroupAvatarLoader.getInstance().displayGroupAvatar(entry.url, holder.avatar, groupCall.groupCallMembersIds);
                  } else {
                     ImageLoader.getInstance().displayImage(entry.url, holder.avatar, avatarOptions);
                  }
               }
               holder.timeText.setText(entry.callTime);
               holder.statusText.setText(entry.callStatus);
               loadChildMedia(holder, entry);
            }
         }
      }

      /**
       * Children cannot be selected; only their play buttons react to touches.
       */
      @Override
      public boolean isChildSelectable(int groupPosition, int childPosition) {
         return false;
      }

      /**
       * The entry's callId is the key for media-store lookups; pending media goes to the
       * downloader, and otherwise any unread item is shown.
       */
      private void loadChildMedia(final ChildViewHolder holder, CallNotificationInfo.SingleEntryInCallsDay entry) {
         final String senderId = entry.callId;
         if (holder != null && senderId != null && !senderId.isEmpty()) {
            if (OncamApplication.getInstance().getSession().getRecentCallMediaStore().hasPendingRecentCallMedia(senderId)) {
               loadPendingChildMedia(entry, holder, senderId);
            } else {
               UnreadConversation conversation = OncamApplication.getInstance().getSession().getRecentCallMediaStore().getUnreadRecentCallMedia(String.valueOf(senderId));
               showChildMedia(holder, conversation);
            }

         }
      }

      /**
       * When a next item exists, onMediaReady loads the entry's avatar URL into the thumbnail view
       * and onMediaFinished rebinds the media and redraws; otherwise the last unread item is shown
       * directly. The holder is locked while the image is assigned.
       */
      private void loadPendingChildMedia(final CallNotificationInfo.SingleEntryInCallsDay entry, final ChildViewHolder holder, final String senderId) {
         if (OncamApplication.getInstance().getSession().getRecentCallMediaStore().getNextRecentCallMedia(senderId) != null) {
            mediaDownloader.downloadRecentMedia(senderId, new MediaDownloadCallback() {
               @Override
               public void onMediaFinished(boolean success) {
                  loadUnreadChildMedia(holder, senderId);
                  callsAdapter.notifyDataSetChanged();
               }

               @Override
               public void onMediaReady() {
                  synchronized (holder) {
                     ImageLoader.getInstance().displayImage(entry.url, holder.autoRecordThumb, avatarOptions);
                  }
               }
            });
         } else {
            Log.TRACE(TAG, "");
            loadUnreadChildMedia(holder, senderId);
         }
      }

      /**
       * Shows media only when the first available path exists on disk and the stored thumbnail
       * exists as well; then the thumbnail loads, the play button plays the sender's media and the
       * avatar is hidden. A missing thumbnail falls back to showChildMedia with null, which hides
       * the media views.
       */
      private void loadUnreadChildMedia(ChildViewHolder holder, final String senderId) {
         UnreadConversation conversation = OncamApplication.getInstance().getSession().getRecentCallMediaStore().getLastUnreadRecentCallMedia(senderId);
         if (conversation != null) {
            String mediaPath = null;
            if (conversation.sdCardMediaPath != null) {
               mediaPath = conversation.sdCardMediaPath;
            } else if (conversation.sdCardMediaPath1 != null) {
               mediaPath = conversation.sdCardMediaPath1;
            }
            boolean showMedia = false;
            if (mediaPath != null && !mediaPath.isEmpty()) {
               if (CommonUtils.isMediaExists(mediaPath)) {
                  showMedia = true;
                  String thumbFilePath = null;
                  if (CommonUtils.isMediaExists(conversation.sdCardThumbnailPath, "thumbnail")) {
                     // The stored thumbnail value is a bare file name, joined here with the
                     // thumbnail directory.
                     thumbFilePath = CommonUtils.getVideoThumbnailFileDirPath() + "/" + conversation.sdCardThumbnailPath;
                  } else {
                     showMedia = false;
                  }
                  if (showMedia && thumbFilePath != null) {
                     Uri thumbPath = Uri.fromFile(new File(thumbFilePath));
                     ImageLoader.getInstance().displayImage(thumbPath.toString(), holder.autoRecordThumb, thumbnailOptions);
                     holder.avatar.setVisibility(View.GONE);
                     holder.loadingIcon.setVisibility(View.GONE);
                     holder.autoRecordThumb.setVisibility(View.VISIBLE);
                     holder.playButton.setVisibility(View.VISIBLE);
                     holder.avatarContainer.setVisibility(View.VISIBLE);
                     holder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           playRecentCall(senderId);
                        }
                     });
                  } else {
                     holder.autoRecordThumb.setImageResource(R.drawable.ic_bg_white_thumbnail);
                  }
               }
            }
            if (!showMedia) {
               showChildMedia(holder, null);
            }
         }
      }

      private void showChildPlaceholder(ChildViewHolder holder) {
         holder.avatar.setVisibility(View.GONE);
         holder.autoRecordThumb.setVisibility(View.GONE);
         holder.playButton.setVisibility(View.INVISIBLE);
         holder.loadingIcon.setVisibility(View.VISIBLE);
      }

      /**
       * A conversation with unread items loads its media; anything else hides the play button,
       * thumbnail and loading icon as INVISIBLE.
       */
      private void showChildMedia(ChildViewHolder holder, UnreadConversation conversation) {
         if ((conversation != null) && (conversation.unreadCount > 0)) {
            loadUnreadChildMedia(holder, conversation.senderId);
         } else {
            holder.playButton.setVisibility(View.INVISIBLE);
            holder.autoRecordThumb.setVisibility(View.INVISIBLE);
            holder.loadingIcon.setVisibility(View.INVISIBLE);
         }
      }

      /**
       * Walks the group's children in position order and stops at the first one with pending
       * media, which then goes to the downloader. Without pending media, the unread lookup of the
       * last child scanned decides what is shown. A child that cannot be found ends the method
       * before any media view changes.
       */
      private void bindGroupMedia(int groupPosition, CallNotificationInfo item, GroupViewHolder holder) {
         if (holder != null) {


            UnreadConversation conversation = null;
            int count = getChildrenCount(groupPosition);
            boolean hasPending = false;
            String senderId = null;
            for (int i = 0; i < count; i++) {

               Object rawEntry = getChild(groupPosition, i);
               if (rawEntry == null) {
                  return;
               }
               CallNotificationInfo.SingleEntryInCallsDay singleEntry = null;
               if (rawEntry instanceof CallNotificationInfo.SingleEntryInCallsDay) {
                  singleEntry = (CallNotificationInfo.SingleEntryInCallsDay) rawEntry;
               } else {
                  Object[] pair = (Object[]) rawEntry;
                  singleEntry = (CallNotificationInfo.SingleEntryInCallsDay) pair[1];
               }
               senderId = singleEntry.callId;
               if (singleEntry != null) {
                  if (OncamApplication.getInstance().getSession().getRecentCallMediaStore().hasPendingRecentCallMedia(senderId)) {
                     hasPending = true;
                     senderId = singleEntry.callId;
                     break;
                  } else {
                     conversation = OncamApplication.getInstance().getSession().getRecentCallMediaStore().getUnreadRecentCallMedia(String.valueOf(senderId));
                  }
               }
            }

            if (hasPending) {
               loadPendingGroupMedia(holder, item, senderId);
            } else {
               showGroupMedia(holder, item, conversation);
            }
         }
      }

      private void loadPendingGroupMedia(final GroupViewHolder holder, final CallNotificationInfo item, final String senderId) {
         if (OncamApplication.getInstance().getSession().getRecentCallMediaStore().getNextRecentCallMedia(senderId) != null) {
            mediaDownloader.downloadRecentMedia(senderId, new MediaDownloadCallback() {
               @Override
               public void onMediaReady() {
                  synchronized (holder) {
                     // The group's avatar URL fills the thumbnail view with avatar options as a
                     // placeholder until the download finishes.
                     ImageLoader.getInstance().displayImage(item.url, holder.thumbnail, avatarOptions);
                  }
               }

               @Override
               public void onMediaFinished(boolean success) {
                  loadUnreadGroupMedia(holder, item, senderId);
                  callsAdapter.notifyDataSetChanged();
               }
            });
         } else {
            Log.TRACE(TAG, "");
            loadUnreadGroupMedia(holder, item, senderId);
         }
      }

      /**
       * Without unread media, the avatar returns and thumbnail, play button, loading icon,
       * duration and dot are hidden; the live label is turned on for live rows and otherwise left
       * as bind set it.
       */
      private void showGroupMedia(GroupViewHolder holder, CallNotificationInfo item, UnreadConversation conversation) {
         if ((conversation != null) && (conversation.unreadCount > 0)) {
            loadUnreadGroupMedia(holder, item, conversation.senderId);
         } else {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.thumbnail.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.GONE);
            holder.loadingIcon.setVisibility(View.GONE);
            holder.videoDurationText.setVisibility(View.GONE);
            holder.descriptionDot.setVisibility(View.GONE);
            if (item.isLive) {
               holder.liveLabel.setVisibility(View.VISIBLE);
            }
         }
      }

      private void showGroupPlaceholder(GroupViewHolder holder) {
         holder.avatar.setVisibility(View.GONE);
         holder.thumbnail.setVisibility(View.GONE);
         holder.playButton.setVisibility(View.GONE);
         holder.loadingIcon.setVisibility(View.VISIBLE);
      }

      /**
       * Same checks as loadUnreadChildMedia, plus a duration label: non-live rows show duration
       * and dot, while live rows hide them and show the live label over the thumbnail.
       */
      private void loadUnreadGroupMedia(GroupViewHolder holder, CallNotificationInfo item, final String senderId) {
         UnreadConversation conversation = OncamApplication.getInstance().getSession().getRecentCallMediaStore().getLastUnreadRecentCallMedia(senderId);
         if (conversation != null) {
            String mediaPath = null;
            if (conversation.sdCardMediaPath != null) {
               mediaPath = conversation.sdCardMediaPath;
            } else if (conversation.sdCardMediaPath1 != null) {
               mediaPath = conversation.sdCardMediaPath1;
            }
            boolean showMedia = false;
            if (mediaPath != null && !mediaPath.isEmpty()) {
               if (CommonUtils.isMediaExists(mediaPath)) {
                  String duration = getMediaDurationText(conversation);
                  showMedia = true;

                  String thumbFilePath = null;
                  if (CommonUtils.isMediaExists(conversation.sdCardThumbnailPath, "thumbnail")) {
                     thumbFilePath = CommonUtils.getVideoThumbnailFileDirPath() + "/" + conversation.sdCardThumbnailPath;
                  } else {
                     showMedia = false;
                  }

                  if (showMedia && thumbFilePath != null) {
                     holder.videoDurationText.setText(duration);
                     if (!item.isLive) {
                        holder.videoDurationText.setVisibility(View.VISIBLE);
                        holder.descriptionDot.setVisibility(View.VISIBLE);
                     }

                     Uri thumbPath = Uri.fromFile(new File(thumbFilePath));
                     ImageLoader.getInstance().displayImage(thumbPath.toString(), holder.thumbnail, thumbnailOptions);

                     holder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           playRecentCall(senderId);
                        }
                     });
                     holder.avatar.setVisibility(View.GONE);
                     holder.thumbnail.setVisibility(View.VISIBLE);
                     holder.playButton.setVisibility(View.VISIBLE);
                     holder.loadingIcon.setVisibility(View.GONE);
                     if (item.isLive) {
                        holder.videoDurationText.setVisibility(View.GONE);
                        holder.descriptionDot.setVisibility(View.GONE);
                        holder.liveLabel.setVisibility(View.VISIBLE);
                     }
                  } else {
                     holder.videoDurationText.setVisibility(View.GONE);
                     holder.descriptionDot.setVisibility(View.GONE);
                  }
               }
            }
            if (!showMedia) {
               showGroupMedia(holder, item, null);
            }
         }
      }

      /**
       * Seconds become "m:ss" or, with hours, "h:mm:ss": 75 gives "1:15" and 3725 gives "1:02:05".
       * Hours are taken modulo 24, so 90000 seconds gives "1:00:00".
       */
      public String formatDuration(long duration) {
         String str = "";
         long sec = duration % 60;
         long min = (duration / 60) % 60;
         long hour = (duration / 3600) % 24;

         if (hour > 0) {
            str = String.format("%d:%02d:%02d", hour, min, sec);
         } else {
            str = String.format("%d:%02d", min, sec);
         }
         return str;
      }

      /**
       * Returns null for no unread items or no positive duration. An empty, null or "0.0" stored
       * duration makes it read the file instead; the float is truncated, so 59.9 shows as "0:59".
       */
      private String getMediaDurationText(UnreadConversation conversation) {

         String mediaDuration = null;
         if (conversation != null && conversation.unreadCount > 0) {
            float duration = -1;
            String mediaDurationVal = conversation.mediaDuration;
            if (mediaDurationVal == null || mediaDurationVal.isEmpty() || "0.0".equals(mediaDurationVal)) {
               String mediaPath = conversation.sdCardMediaPath != null ? conversation.sdCardMediaPath : conversation.sdCardMediaPath1;
               if (mediaPath == null || mediaPath.isEmpty()) {
                  return mediaDuration;
               }
               duration = OncamVideoFilePlayer.getPlaybackDuration(mediaPath);
            } else {
               duration = Float.valueOf(mediaDurationVal);
            }
            if (duration <= 0) {
               return mediaDuration;
            }
            int active_duration = (int) duration;
            if (active_duration > 0) {
               mediaDuration = formatDuration(active_duration);
            }
         }
         return mediaDuration;
      }

      private class GroupViewHolder {
         ImageView avatar;
         ImageView playButton;
         RelativeLayout callContainer;
         TextView fullNameText;
         TextView descriptionText;
         TextView timeText;
         TextView liveLabel;
         ImageView infoButton;
         ImageView thumbnail;
         ImageView loadingIcon;
         ImageView callStatusIcon;
         TextView videoDurationText;
         TextView groupDescriptionText;
         TextView allParticipantsText;
         View descriptionDot;
         View topSeparator;

         /**
          * Unknown call types fall through to the raw type string.
          */
         private String getCallTypeLabel(CallNotificationInfo info) {
            if (info.callType.equals("publiccall")) {
               return getString(R.string.followers_in_small);
            } else if (info.callType.equals("privategroupcall") || info.callType.equals("groupcall")) {
               return getString(R.string.notifications_group_call);
            } else if (info.callType.equals("privategroupcallfav")) {
               return getString(R.string.notifications_friends_call);
            } else if (info.callType.equals("call")) {
               return getString(R.string.notifications_private_call);
            } else if (info.callType.equals("ppvpubliccall")) {
               return getString(R.string.notifications_ppv_call);
            } else if (info.callType.equals("dropin")) {
               return getString(R.string.dropin_in_small);
            } else if (info.callType.equals("dropinprivategroup")) {
               return getString(R.string.dropin_group_in_small);
            } else if (info.callType.equals("dropinfavorites")) {
               return getString(R.string.dropin_friends_in_small);
            } else if (info.callType.equals("dropinfollowers")) {
               return getString(R.string.dropin_followers_in_small);
            } else {
               return info.callType;
            }
         }

         /**
          * A group call shows the cached group name or a generic label, a private group call the
          * member first names with the full list in allParticipantsText while expanded, and other
          * calls the contact's name. More than one entry adds a count, as in "Ann Lee (3)".
          */
         public void bind(CallNotificationInfo item, boolean isExpanded) {
            StringBuilder fullName = new StringBuilder();
            if (item.callType.equals("groupcall")) { // non-person calls
               String groupName = CommonUtils.getPreexistingGroupNameByIdThreadSafe(activity, item.groupId);
               if (groupName == null) {
                  groupName = getResources().getString(R.string.group_call);
               }
               fullName.append(groupName);
            } else if (item.callType.equals("privategroupcall")) {
               fullName.append(item.groupCallMembersFirstName);
               allParticipantsText.setText("" + item.groupCallMembersFullName);
               if (isExpanded) {
                  allParticipantsText.setVisibility(View.VISIBLE);
               } else {
                  allParticipantsText.setVisibility(View.GONE);
               }
            } else {
               // For CJK names the last name comes first with no space between the parts.
               if ((UiUtils.isCJK(item.firstName) || UiUtils.isCJK(item.lastName))) {
                  fullName.append(UiUtils.firstLatterCapital(item.lastName + item.firstName));
               } else {
                  fullName.append(UiUtils.firstLatterCapital(item.firstName + " " + item.lastName));
               }
            }

            if (item.pastCallsEntries != null) {
               if (item.numOfCalls > 1) {
                  fullName.append(" (").append(item.numOfCalls).append(")");
               }
            }

            if (fullName != null) {
               this.fullNameText.setText(fullName);
            }
            this.descriptionText.setText(getCallTypeLabel(item));
            this.timeText.setText(item.callTime);
            // The name colour is reset to black on every bind because a recycled row may still be
            // red from a missed call.
            fullNameText.setTextColor(Color.BLACK);
            if (item.isLive) {
               this.liveLabel.setVisibility(View.VISIBLE);
               this.descriptionDot.setVisibility(View.GONE);
               this.videoDurationText.setVisibility(View.GONE);
            } else {
               liveLabel.setVisibility(View.GONE);
               String status = item.callStatus;
               if ("missed".equals(status)) {
                  fullNameText.setTextColor(Color.RED);
               }
            }
            int statusIcon = callStatusIcon(item);
            if (statusIcon > 0) {
               callStatusIcon.setImageDrawable(getResources().getDrawable(statusIcon));
            }

            if (item.description != null && !item.description.isEmpty()) {
               groupDescriptionText.setText(item.description);
            } else {
               groupDescriptionText.setText(R.string.recent_call_no_description);
            }

            // Only friends calls and public calls make the avatar open a profile, and only when
            // the call is not live and the caller is someone else.
            if (item.callType.equals("privategroupcallfav")) {
               if (CommonUtils.getCurrentUserId().equals("" + item.callerId) == false && !item.isLive) {
                  avatar.setClickable(true);
                  avatar.setOnClickListener(new ProfileClickListener(item));
               }
            } else if (item.callType.equals("publiccall")) {
               if (!item.isLive && !CommonUtils.getCurrentUserId().equals("" + item.callerId)) {
                  avatar.setClickable(true);
                  avatar.setOnClickListener(new ProfileClickListener(item));
               }
            }
         }
      }

      private class ChildViewHolder {
         ImageView avatar;
         ImageView autoRecordThumb;
         ImageView loadingIcon;
         ImageView playButton;
         TextView timeText;
         TextView statusText;
         TextView titleText;
         View bottomPadding;
         View avatarContainer;
         View titleContainer;
      }

      public class GroupToggleListener implements View.OnClickListener {

         int groupPosition;
         GroupViewHolder holder;

         public GroupToggleListener(GroupViewHolder holder, int groupPosition) {
            this.groupPosition = groupPosition;
            this.holder = holder;
         }

         @Override
         public void onClick(View view) {
            // The group position captured at bind time decides which group is toggled.
            if (OncamCallsView.this.callsList.isGroupExpanded(groupPosition)) {
               OncamCallsView.this.callsList.collapseGroup(groupPosition);
            } else {
               OncamCallsView.this.callsList.expandGroup(groupPosition);
            }

         }
      }

      /**
       * Live rows rejoin the running call; other rows act by call type, for some types only when
       * the current user placed the call or when the call was incoming.
       */
      public class CallItemClickListener implements View.OnClickListener {

         CallNotificationInfo info;

         public CallItemClickListener(CallNotificationInfo info) {
            this.info = info;
         }

         @Override
         public void onClick(View v) {
            Log.DEBUG(TAG, "is live? " + info.isLive);
            if (info.isLive) {
               openLiveCall();
            } else {
               openPastCall();
            }
         }

         private void openPastCall() {
            Log.DEBUG(TAG, "call type: " + info.callType);
            if (info.callType.equals("call")) {
               OncamLiveChat.startOneToOneCall(activity, 1,
                       info.callerId + "@chatweb.example", info.username, info.firstName, info.lastName, info.url, info.url, null, null);

            } else if (info.callType.equals("privategroupcall")) {
               // Only the original caller may restart a private group call; everyone else gets a
               // toast.
               if (CommonUtils.getCurrentUserId().equals("" + info.callerId) == false) {
                  showNoPermissionToast();
               } else {
                  OncamLiveChat.startGroupCall(activity,
                          null,
                          info.groupCallMembersIds,
                          2005,
                          null, null);
               }
            } else if (info.callType.equals("publiccall") || info.callType.equals("ppvpubliccall")) {
               // Incoming public calls open the caller's profile, outgoing ones show the spam
               // toast, and other statuses do nothing.
               if (info.callStatus.equals("incoming")) {
                  Intent intent = new Intent(activity, OncamProfileActivity.class)
                          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                          .putExtra("userid", info.callerId)
                          .putExtra("username", info.username);
                  activity.startActivity(intent);
               } else if (info.callStatus.equals("outgoing")) {
                  showSpamToast();
               }
            } else if (info.callType.equals("groupcall")) {
               OncamLiveChat.startGroupCall(activity, info.groupId, null,
                       2002, null, null);
            } else if (info.callType.equals("privategroupcallfav")) {
               showSpamToast();
            } else if (info.callType.equals("dropin")) {
               OncamLiveChat.startDropIn(activity, true, "" + info.callerId, info.username,
                       info.firstName, info.lastName, info.url, info.url, true);
            } else if (info.callType.equals("dropinprivategroup")) {
               if (!CommonUtils.getCurrentUserId().equals("" + info.callerId)) {
                  showNoPermissionToast();
               } else {
                  OncamLiveChat.startPrivateGroupDropIn(activity, 2011, info.groupCallMembersIds);
               }
            } else if (info.callType.equals("dropinfollowers")) {
               if (info.callStatus.equals("incoming")) {
                  Intent intent = new Intent(activity, OncamProfileActivity.class)
                          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                          .putExtra("userid", info.callerId)
                          .putExtra("username", info.username);
                  activity.startActivity(intent);
               } else if (info.callStatus.equals("outgoing")) {
                  showSpamToast();
               }
            } else if (info.callType.equals("dropinfavorites")) {
               showSpamToast();
            }
         }

         private void openLiveCall() {
            Log.TRACE(TAG, "");
            String params = UiUtils.prepareLiveCallXmppMessage(info.url);

            // The group id is passed only when it is non-empty; otherwise null is sent.
            OncamLiveChat.joinLiveCall(activity, info.callerId, info.username, params, info.callId, info.callType, info.groupId != null && !info.groupId.isEmpty() ? info.groupId : null);
         }

         private void showNoPermissionToast() {
            Log.TRACE(TAG, "");
            String toastText = getString(R.string.no_permission_to_make_private_group_call);
            Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show();
         }

         private void showSpamToast() {
            Log.TRACE(TAG, "");
            String toastText = getString(R.string.notifications_dont_spam);
            Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show();
         }

      }

      /**
       * The same conditions as in bind are checked again on click before the profile opens.
       */
      public class ProfileClickListener implements View.OnClickListener {

         CallNotificationInfo info;

         public ProfileClickListener(CallNotificationInfo info) {
            this.info = info;
         }

         @Override
         public void onClick(View view) {
            if (info.callType.equals("privategroupcallfav")) {
               if (CommonUtils.getCurrentUserId().equals("" + info.callerId) == false) {
                  Intent intent = new Intent(activity, OncamProfileActivity.class)
                          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                          .putExtra("userid", info.callerId)
                          .putExtra("username", info.username);
                  activity.startActivity(intent);
               }
            } else if (info.callType.equals("publiccall")) {
               if (!CommonUtils.getCurrentUserId().equals("" + info.callerId)) {
                  Intent intent = new Intent(activity, OncamProfileActivity.class)
                          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                          .putExtra("userid", info.callerId)
                          .putExtra("username", info.username);
                  activity.startActivity(intent);
               }
            }
         }
      }
   }

   private TextView plusMenuStreamText;
   private View streamPointsLayout;
   /**
    * Blocks icon and item clicks while the menu is animating; it is set on click and cleared by
    * plusMenuAnimatorListener when the height animation ends, and onItemClick also clears it when
    * it finishes.
    */
   private boolean menuBusy = false;
   /**
    * buildMenuItems refills this list and hands the same instance to PlusMenuAdapter, so adapter
    * positions and onItemClick lookups agree.
    */
   private final List<PlusMenuItem> menuItems = new ArrayList<>();
   private final PlusMenuListener plusMenuListener = new PlusMenuListener();
   /**
    * Writes each animated integer into plusMenuLayout's height; the cast requires the layout to
    * sit in a RelativeLayout.
    */
   ValueAnimator.AnimatorUpdateListener heightUpdater = new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
         int value = (Integer) valueAnimator.getAnimatedValue();
         RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) plusMenuLayout.getLayoutParams();
         lp.height = value;
         plusMenuLayout.setLayoutParams(lp);
      }
   };
   Animator.AnimatorListener plusMenuAnimatorListener = new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
         // When the height animation ends, a closing menu, marked by menuRotation 0, is hidden.
         menuBusy = false;
         plusMenuLayout.clearAnimation();
         plusMenuLayout.setAnimation(null);
         if (menuRotation == 0) {
            plusMenuLayout.setVisibility(View.GONE);
         }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
   };
   /**
    * 45 while the menu is open and 0 while closed; set before the animations start and read by
    * both end listeners.
    */
   public float menuRotation = 0;
   Animation.AnimationListener rotateAnimationListener = new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
         // A RotateAnimation only changes how the icon is drawn, so after it ends the final angle
         // is committed with setRotation to keep the icon from snapping back.
         plusMenuIcon.clearAnimation();
         plusMenuIcon.setAnimation(null);
         plusMenuIcon.setRotation(menuRotation);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
   };
   /**
    * Latest total, passed to the stream-score screen.
    */
   int streamPoints = 0;

   class PlusMenuAdapter extends BaseAdapter {

      private LayoutInflater inflater;
      private List<PlusMenuItem> items;

      @Override
      public Object getItem(int i) {
         return getMenuItem(i);
      }

      public PlusMenuAdapter(Context context, List<PlusMenuItem> items) {
         inflater = LayoutInflater.from(context);
         this.items = items;
      }

      @Override
      public int getCount() {
         return items.size();
      }

      public PlusMenuItem getMenuItem(int position) {
         return items.get(position);
      }

      @Override
      public long getItemId(int i) {
         return i;
      }

      /**
       * Reuses the row and its holder when available and fills the label and icon from the item at
       * this position.
       */
      @Override
      public View getView(int i, View view, ViewGroup viewGroup) {
         PlusMenuViewHolder plusMenuViewHolder;
         if (view == null) {
            view = inflater.inflate(R.layout.v4_call_view_menu_item, null);
            // Creates a ViewHolder and store references to the child views we want to bind data
            // to.
            plusMenuViewHolder = new PlusMenuViewHolder();
            plusMenuViewHolder.icon = (ImageView) view.findViewById(R.id.res);
            plusMenuViewHolder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(plusMenuViewHolder);
         } else {
            plusMenuViewHolder = (PlusMenuViewHolder) view.getTag();
         }


         plusMenuViewHolder.title.setText(getMenuItem(i).label);
         plusMenuViewHolder.icon.setImageResource(getMenuItem(i).iconRes);

         return view;
      }

      private class PlusMenuViewHolder {
         ImageView icon;
         TextView title;
      }
   }


   /**
    * One plus-menu row: its icon resource, label text and the type onItemClick acts on.
    */
   private static class PlusMenuItem {
      int iconRes;
      String label;
      PlusMenuItemType type;

      public PlusMenuItem(int iconRes, String label, PlusMenuItemType type) {
         this.iconRes = iconRes;
         this.label = label;
         this.type = type;
      }

      /**
       * One value per menu row built in buildMenuItems, matched by the switch in onItemClick.
       */
      enum PlusMenuItemType {
         group_chat,
         add_contacts,
         scan_qr_code,
         search_hint,
         watch_videos_with_friends,
         drop_in_on_friends,
         snap_a_selfie
      }
   }

   /**
    * Clicking the icon toggles the menu and clicking a row opens its target; menuBusy makes clicks
    * during an animation do nothing.
    */
   class PlusMenuListener implements View.OnClickListener, AdapterView.OnItemClickListener {
      @Override
      public void onClick(View view) {
         if (!menuBusy) {
            menuBusy = true;
            if (plusMenuLayout.getVisibility() == View.VISIBLE) {
               plusMenuLayout.setVisibility(View.VISIBLE);
               hidePlusMenu();
            } else {
               // The opening callback is wrapped because the host may not be OncamMainActivity.
               try{

                  ((OncamMainActivity) activity).onPlusMenuOpening();

               }catch(Exception ex){}
               plusMenuLayout.setVisibility(View.VISIBLE);
               showPlusMenu();
            }
         }
      }


      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // The icon and layout are reset at once before acting on the item, and every item except
         // the selfie also runs hidePlusMenu so the activity is told the menu is closing and its
         // floating button returns. Exceptions are swallowed and menuBusy is cleared at the end.
         if (!menuBusy) {
            menuBusy = true;
            plusMenuIcon.setRotation(0);
            plusMenuLayout.setVisibility(View.GONE);
            try {
               if (menuItems == null && (position >= menuItems.size()) && menuItems.get(position) == null) {
                  return;
               }
               switch (menuItems.get(position).type) {
                  case group_chat:
                     hidePlusMenu();
                     openGroupChat();
                     break;
                  case add_contacts:
                     hidePlusMenu();
                     openAddContacts();
                     break;
                  case scan_qr_code:
                     hidePlusMenu();
                     openQrScanner();
                     break;
                  case search_hint:
                     hidePlusMenu();
                     openSearch();
                     break;
                  case watch_videos_with_friends:
                     hidePlusMenu();
                     openYoutubeSearch();
                     break;
                  case drop_in_on_friends:
                     hidePlusMenu();
                     openDropIn();
                     break;
                  case snap_a_selfie:
                     openSelfie();
                     break;
                  default:
                     break;
               }
            } catch (Exception ex) {
            }
            menuBusy = false;
         }
      }

      private void openDropIn() {
         Intent intent = new Intent(activity, OncamDropinsActivity.class)
                 .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         activity.startActivity(intent);
      }

      private void openGroupChat() {
         // The group creation screen opens only when the host is OncamMainActivity, with the extra
         // marking a new group.
         if (activity instanceof OncamMainActivity) {
            Intent addMembersIntent = new Intent(activity, OncamGroupAddMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            addMembersIntent.putExtra("creatingnewgroup", true);
            activity.startActivity(addMembersIntent);
         }
      }

      private void openAddContacts() {
         Intent addContactIntent = new Intent(activity, OncamContactsFavouritesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         activity.startActivity(addContactIntent);
      }

      private void openQrScanner() {
         Intent qrScanIntent = new Intent(activity, QRScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         activity.startActivity(qrScanIntent);
      }

      private void openSearch() {
         Intent searchIntent = new Intent(activity, OncamContactsSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         activity.startActivity(searchIntent);
      }

      private void openYoutubeSearch() {
         Intent searchIntent = new Intent(activity, YoutubeSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("requestfrom", 0);
         activity.startActivityForResult(searchIntent, 603);
      }

      private void openSelfie() {
         if (activity instanceof OncamMainActivity) {
            ((OncamMainActivity) activity).openCameraMode(2);
         }
      }

      /**
       * Clears and refills menuItems in display order and returns that same list.
       */
      public List<PlusMenuItem> buildMenuItems() {
         menuItems.clear();
         menuItems.add(new PlusMenuItem(R.drawable.ic_group_plus_menu, getString(R.string.group_chat), PlusMenuItem.PlusMenuItemType.group_chat));
         menuItems.add(new PlusMenuItem(R.drawable.ic_add_user_plus_menu, getString(R.string.add_contacts), PlusMenuItem.PlusMenuItemType.add_contacts));
         menuItems.add(new PlusMenuItem(R.drawable.ic_scan_qr_code_plus_menu, getString(R.string.scan_qr_code), PlusMenuItem.PlusMenuItemType.scan_qr_code));
         menuItems.add(new PlusMenuItem(R.drawable.ic_search_plus_menu, getString(R.string.search_hint), PlusMenuItem.PlusMenuItemType.search_hint));
         menuItems.add(new PlusMenuItem(R.drawable.ic_youtube_plus_menu, getString(R.string.watch_videos_with_friends), PlusMenuItem.PlusMenuItemType.watch_videos_with_friends));
         menuItems.add(new PlusMenuItem(R.drawable.ic_drop_in_plus_menu, getString(R.string.drop_in_on_friends), PlusMenuItem.PlusMenuItemType.drop_in_on_friends));
         menuItems.add(new PlusMenuItem(R.drawable.ic_selfie, getString(R.string.snap_a_selfie), PlusMenuItem.PlusMenuItemType.snap_a_selfie));
         return menuItems;
      }
   }

   class StreamScoreClickListener implements View.OnClickListener {

      @Override
      public void onClick(View view) {
         // The badge is hidden on click and the latest total is passed to the score screen.
         streamPointsLayout.setVisibility(View.GONE);
         Intent intent = new Intent(activity, OncamStreamScoreActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("totalPoint", streamPoints);
         activity.startActivity(intent);
      }
   }

   /**
    * Finds the two drop-in counters, shows their stored counts and wires each container to its
    * drop-in screen.
    */
   public void initDropInNotices() {
      dropInMeContainer = (ViewGroup) findViewById(R.id.noti_dropin_me_container);
      dropInGrantedContainer = (ViewGroup) findViewById(R.id.noti_dropin_granted_container);
      dropInMeCount = (TextView) findViewById(R.id.tv_noti_dropin_me);
      dropInGrantedCount = (TextView) findViewById(R.id.tv_noti_dropin_granted);

      updateDropInCount("NEW_REQUESTED_DROPINS", dropInMeContainer, dropInMeCount);
      updateDropInCount("NEW_GRANTED_DROPINS", dropInGrantedContainer, dropInGrantedCount);

      dropInMeContainer.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Log.TRACE(TAG, "user clicked notifications header icon");
            Intent intent = new Intent(activity, OncamDropInMeRequestListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
         }
      });

      dropInGrantedContainer.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Log.TRACE(TAG, "user clicked followers header icon");
            Intent i = new Intent(activity, OncamDropinsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("start_in_dropin_on_them", true);
            activity.startActivity(i);
         }
      });
   }

   /**
    * External hook for drop-in notifications; each action refreshes only its matching counter, and
    * other actions are ignored.
    */
   public void onNotificationAction(String action) {
      if ("GotNewRequestedDropin".equals(action)) {
         updateDropInCount("NEW_REQUESTED_DROPINS", dropInMeContainer, dropInMeCount);
      } else if ("GotNewGrantedDropin".equals(action)) {
         updateDropInCount("NEW_GRANTED_DROPINS", dropInGrantedContainer, dropInGrantedCount);
      }
   }

   /**
    * A missing preference reads as 0, which hides the counter.
    */
   private void updateDropInCount(String key, ViewGroup container, TextView tv) {

      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
      int count = sp.getInt(key, 0);
      setDropInCount(count, container, tv);
   }

   /**
    * A positive count shows "+count", so 3 shows "+3"; zero or a negative count hides the
    * container and clears the text.
    */
   private void setDropInCount(int count, ViewGroup container, TextView tv) {
      if (count > 0) {
         container.setVisibility(View.VISIBLE);
         tv.setText("+" + count);
      } else {
         container.setVisibility(View.GONE);
         tv.setText("");
      }
      container.invalidate();
   }

   /**
    * Holds a conversation to replay when the view resumes; set by an interrupted share preview or
    * a stopped unread playback and cleared by each play path.
    */
   private UnreadConversation pendingUnread = null;
   /**
    * The conversation open in the share preview; cleared by every preview callback except
    * onInterrupted, which moves it to pendingUnread.
    */
   private UnreadConversation currentConversation = null;
   /**
    * Opens a dual preview when the second media file exists on disk and a single preview of the
    * first file otherwise; the host must be OncamMainActivity.
    */
   private void playUnreadMedia(UnreadConversation c) {
      pendingUnread = null;
      final File recordedFile = new File(c.sdCardMediaPath);

      final File thumbFile;
      if ((c.sdCardMediaPath1 != null) && (new File(c.sdCardMediaPath1).exists())) {
         thumbFile = new File(c.sdCardMediaPath1);
      } else {
         thumbFile = null;
      }
      currentConversation = c;
      if (thumbFile != null) {

         ((OncamMainActivity) activity).getSharePreviewPlayer().showDualPreview(
                 recordedFile
                 , c.mediaUrl
                 , thumbFile
                 , c.mediaUrl1
                 , false
                 , sharePreviewListener);

      } else {
         ((OncamMainActivity) activity).getSharePreviewPlayer().showPreview(
                 recordedFile
                 , c.mediaUrl
                 , false
                 , sharePreviewListener);
      }

   }

   SharePreviewPlayerView.SharePreviewListener sharePreviewListener = new SharePreviewPlayerView.SharePreviewListener() {
      @Override
      public void onShareCancelled(final int messageDuration, final List<SharePopupView.ShareRecipient> recipients, final File toDelete) {
         currentConversation = null;
      }

      @Override
      public void onMediaShared(final int messageDuration, final List<SharePopupView.ShareRecipient> recipients, final File toDelete, final String mediaUrl, final float mediaSize) {

         if (mediaUrl != null) {
            float cropSize = mediaSize>0?mediaSize:-1;
            if(cropSize>10.0f || cropSize<0){
               cropSize = 10.0f;
            }
            if (recipients != null) {
               List<String> uids = new ArrayList<String>();
               List<String> gids = new ArrayList<String>();

               for (SharePopupView.ShareRecipient r : recipients) {
                  if (r.type == SharePopupView.RecipientType.Group) {
                     gids.add(r.id);
                  } else if (r.type == SharePopupView.RecipientType.User) {
                     uids.add(r.id);
                  }
               }
               if (!uids.isEmpty()) {
                  OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(false, messageDuration, uids, mediaUrl, cropSize, 2);
               }
               // Each group id is sent in a separate one-element list.
               for (String id : gids) {
                  List<String> ids = new ArrayList<String>();
                  ids.add(id);
                  OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(false
                          , 10004
                          , ids
                          , mediaUrl
                          , cropSize
                          , 2);
               }
            } else {
               OncamXmppConnection.getInstance()
                       .sendXmppMessageForSendMediaVideoMessage(false
                               , messageDuration
                               , null
                               , mediaUrl
                               , cropSize
                               , 2);
            }
         }

         if (callsAdapter != null) {
            callsAdapter.notifyDataSetChanged();
         }
         currentConversation = null;
      }

      // Both URLs are sent as one comma-separated string, or just the first when the second is
      // null, with recipients split into users and groups as in onMediaShared.
      @Override
      public void onDualMediaShared(final int messageDuration, final List<SharePopupView.ShareRecipient> recipients
              , final File file1, final String mediaUrl1, final float mediaSize1
              , final File file2, final String mediaUrl2, final float mediaSize2) {

         if (mediaUrl1 != null || mediaUrl2 != null) {

            String media;
            if (mediaUrl2 != null) {
               media = mediaUrl1 + ", " + mediaUrl2;
            } else {
               media = mediaUrl1;
            }
            // Sizes 3.5 and 7 give 7, 0 and 12 give 12, which the cap turns into 10, and two
            // non-positive sizes leave -1, which also becomes 10.
            float cropSize = -1;
            // largest positive size, capped at 10
            if(mediaSize1>0 && mediaSize2>0){
               cropSize = Math.max(mediaSize1, mediaSize2);

            }else if(mediaSize1>0){
               cropSize = mediaSize1;
            }else if(mediaSize2>0){
               cropSize = mediaSize2;
            }
            if(cropSize<0 || cropSize>10.0f){
               cropSize = 10.0f;
            }
            if (recipients != null) {
               List<String> uids = new ArrayList<String>();
               List<String> gids = new ArrayList<String>();

               for (SharePopupView.ShareRecipient r : recipients) {
                  if (r.type == SharePopupView.RecipientType.Group) {
                     gids.add(r.id);
                  } else if (r.type == SharePopupView.RecipientType.User) {
                     uids.add(r.id);
                  }
               }

               if (!uids.isEmpty()) {
                  OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(
                          false
                          , messageDuration
                          , uids
                          , media
                          , cropSize
                          , 2);
               }

               for (String id : gids) {
                  List<String> ids = new ArrayList<String>();
                  ids.add(id);
                  OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(
                          false
                          , 10004
                          , ids
                          , media
                          , cropSize
                          , 2);
               }


            } else {
               OncamXmppConnection.getInstance()
                       .sendXmppMessageForSendMediaVideoMessage(
                               false
                               , messageDuration
                               , null
                               , media
                               , cropSize
                               , 2);
            }
         }

         if (callsAdapter != null) {
            callsAdapter.notifyDataSetChanged();
         }
         currentConversation = null;
      }

      // Closing the preview redraws the rows and forgets the current conversation.
      @Override
      public void onClosed() {
         if (callsAdapter != null) {
            callsAdapter.notifyDataSetChanged();
         }
         currentConversation = null;
      }

      // Keeps the current conversation in pendingUnread so onResumeView can replay it when page 0
      // is showing.
      @Override
      public void onInterrupted() {
         if (currentConversation != null) {
            pendingUnread = currentConversation;
            currentConversation = null;
         }
      }

   };
}
