/*
 * Handles snapshot sharing, the recording countdown, shared YouTube state and numeric native
 * events for the in-call activity. A bitmap arriving in onBitmapLoaded is shown as a preview. One
 * second later the preview_base view is captured and saved as a scaled JPEG, its path is kept in
 * pendingRoomJid, and the media scanner is told about it. sendSharedImage later uploads that file
 * and sends the returned URL over XMPP to the chosen users and rooms. The share popup opens and
 * closes with Rebound springs, and the sharePopupAnimating flag keeps two of these animations from
 * running at once.
 */
package com.ixlavio.global.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.YoutubeVideoInfo;
import com.ixlavio.global.Youtube.ui.ThumbnailView;
import com.ixlavio.global.Youtube.ui.YoutubeThumbnailState;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.network.WSFileManager;
import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.ui.v4.components.SharePopupView;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UploadResponse;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;

import org.jivesoftware.smack.packet.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The activity itself is the listener for clicks, touches, loaded bitmaps, results, landscape
 * changes and GL errors. The fields below are shared between UI callbacks, AsyncTasks and the
 * network thread.
 */
public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {
  private static final int POPUP_WIDTH = R.dimen.dimen_170dp;
  static final String TAG = OncamLiveChat.class.getSimpleName();
  private static final float MAX_POPUP_SCALE = 1f;
  private static final float MIN_POPUP_SCALE = 1f;
  private static final int MAX_GROUP_SIZE = 3;

  // Receives notification of the first audio playback frame.
  private class FirstAudioFrameReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.TRACE(TAG, "onReceive action: " + intent.getAction());
      // Only this action sets the flag; other actions are traced and ignored.
      if (intent.getAction().equals("first_audio_playback_frame_arrived")) {
        Log.DEBUG(TAG, "First audio playback frame arrived");
        // Event 201 in onNativeEventReceived sets the same flag, so either path marks audio as
        // started.
        firstAudioFrameArrived = true;

      }
    }
  }

  /**
   * Hands each PubSub payload unchanged to processYoutubePayload, so remote YouTube updates reach
   * the same handler.
   */
  class ChatMessageListener implements PubSubHelper.PayloadCallback {

    @Override
    public void onPayload(String payload) {
      processYoutubePayload(payload);
    }
  }

  class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only a change to checked does anything; unchecking is ignored. The button is disabled at
    // once, so the user cannot toggle it again.
    if(isChecked) {
      buttonView.setEnabled(false);
      // Acts only for the forwardcall button, and only while the forward-call layout is not
      // already visible.
      if (R.id.forwardcall == buttonView.getId() && forwardCallLayout.getVisibility() != View.VISIBLE) {
        Log.INFO(TAG, "Forward call button clicked");
        showChatControls();
        // The firstForwardCall preference defaults to true, so a user without that entry gets
        // showFirstForwardCallDialog instead of enableForwardCall.
        if (preferences.getBoolean("firstForwardCall", true)) {
          showFirstForwardCallDialog();
        } else {
          enableForwardCall();
        }
      }
    }
    }
  }

  /**
   * Installs a fresh YoutubeThumbnailState on the manager's ThumbnailView, but only when YouTube
   * is enabled and the view exists. Its layout and preview image are filled in by onReady, and
   * only if the view is still added. onBitmapLoaded later reads this state once to place the
   * screenshot preview, then clears it.
   */
  private void attachYoutubeFragment() {
    final ThumbnailView fragment = youtubeManager.getThumbnailView();
    if (youtubeEnabled && fragment != null) {
      youtubeAdapter = new YoutubeThumbnailState();
      fragment.setThumbnailState(youtubeAdapter, new ThumbnailView.OnReadyListener() {
        @Override
        public void onReady() {
          if (fragment != null && fragment.isAdded()) {
            RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) findViewById(R.id.youtube_layout).getLayoutParams();
            RelativeLayout.LayoutParams current = (RelativeLayout.LayoutParams) fragment.getView().getLayoutParams();
            RelativeLayout.LayoutParams thumbnail;
            // With fewer than two participants in a call that is not direct, the thumbnail takes
            // the size and margins of the youtube_layout frame; otherwise it keeps the view's
            // current ones. Example: a group call with one participant id uses the frame, and one
            // with two keeps the current layout.
            if (participantIds.size() < 2 && !isDirectCall()) {
              thumbnail = new RelativeLayout.LayoutParams(frame.width, frame.height);
              thumbnail.leftMargin = frame.leftMargin;
              thumbnail.topMargin = frame.topMargin;
            } else {
              thumbnail = new RelativeLayout.LayoutParams(current.width, current.height);
              thumbnail.leftMargin = current.leftMargin;
              thumbnail.topMargin = current.topMargin;
            }
            // Only width, height and the left and top margins are copied into new params, so
            // layout rules and other margins are not carried over.
            youtubeAdapter.setLayoutParams(thumbnail);
            ImageView image = (ImageView) findViewById(R.id.yt_screenshot_preview);
            // A captured screenshot takes priority over the thumbnail URL, and the URL is loaded
            // asynchronously by Universal Image Loader.
            if (youtubeAdapter.getScreenshot() != null) {
              image.setImageBitmap(youtubeAdapter.getScreenshot());
            } else if (youtubeAdapter.getThumbnailUrl() != null) {
              ImageLoader.getInstance().displayImage(youtubeAdapter.getThumbnailUrl(), image);
            }
          }
        }
      });
    }

  }

  // Intentionally empty.
  private void noOp() {
  }

  /**
   * Holds the tick value last reached by startRecordingCountdown.
   */
  private int callMode;

  /**
   * Drives the record button's progress by rescheduling itself every 100 ms with the count raised
   * by one, for as long as recording is true. The tick with value 2 builds the upload id and
   * stores it as the one-to-one id or the group id. Past 100 ticks, about ten seconds when started
   * from zero, endRecord2(false) ends the recording.
   */
  private void startRecordingCountdown(final int seconds) {
    // When recording is false no new callback is posted, so clearing the flag ends the chain at
    // the next tick.
    if (recording) {
      if (seconds == 2) {
        final long recordTime = System.currentTimeMillis();
        String uploadId = callId;

        // For callId "-1", user name u and time t, the id becomes "0" followed by u and t.
        if (uploadId == null || uploadId.equals("-1")) {
          uploadId = "0";
        }
        uploadId += OncamApplication.getInstance().getSession().getCurrentUser().getUserName();
        uploadId += recordTime;

        Log.DEBUG(TAG, "uploadId: " + uploadId);

        // Exactly one of the two id fields receives the new id, and the other is cleared.
        if (isDirectCall()) {
          Log.DEBUG(TAG, "starting one to one video recording");
          groupUploadId = "";
          oneToOneUploadId = uploadId;
        } else {
          Log.DEBUG(TAG, "starting group video recording");
          oneToOneUploadId = "";
          groupUploadId = uploadId;
        }
      }

      if (seconds > 100) {
        Log.DEBUG(TAG, "Max record time reached");
        endRecord2(false);
      } else {
        callMode = seconds;
        // A Handler created here binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // A progress of -1 resets the button to 0 and ends the chain; any other value lets
            // progress follow the tick and schedules the next one.
            if (snapButton.getProgress() == -1) {
              snapButton.setProgress(0);
            } else {
              snapButton.setProgress(seconds);
              int ticks = seconds + 1;
              startRecordingCountdown(ticks);
            }
          }
        }, 100);
      }
    }
  }

  private YoutubeManager youtubeManager;
  private int timeoutMillis = 60000;
  private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
  /**
   * Synchronized map of pending video instructions. onNativeEventReceived looks an entry up by
   * lastMessageText and removes it after use.
   */
  private Map<String, YoutubeVideoInfo> youtubeItemsByVideoId = Collections.synchronizedMap(new HashMap<String, YoutubeVideoInfo>());
  private String lastMessageText = "";
  /**
   * Its size decides which layout attachYoutubeFragment gives the thumbnail.
   */
  private List<Integer> participantIds = new ArrayList<Integer>();
  public BaseVideoCapture videoCapture = null;
  private boolean chatReady = false;
  private boolean firstAudioFrameArrived = false;
  private boolean recording = false;
  private String groupUploadId = "";
  private String oneToOneUploadId = "";
  public ChatMessageList userDirectory = null;
  public ClientConnection clientConnection = null;
  /**
   * Defaults to "-1", which startRecordingCountdown treats like null when building upload ids.
   */
  public String callId = "-1";
  public boolean isActive = false;
  public boolean isPaused = false;
  private boolean isRingSoundPlaying = false;
  private int[] viewOrder = null;
  private boolean isFollowing = false;
  private int avatarTileCount = 0;
  private boolean isOverlayRequested = false;
  public TakeSnapButton snapButton = null;
  public Button actionButton = null;
  private Button openShareButton;
  private Button closeShareButton;
  /**
   * True while a share popup spring runs. Both open and close skip while it is set, and it is
   * cleared when the spring rests or the popup is closed without animation.
   */
  private boolean sharePopupAnimating;
  private RelativeLayout recordButtonLayout;
  private ImageView photoPreviewImage;
  private SharePopupView sharePopup;
  private CustomTextDrawView textDrawView;

  private PubSubHelper chatterRenderer = new PubSubHelper();
  private boolean playbackActive = false;
  private boolean youtubeEnabled = false;
  private YoutubeThumbnailState youtubeAdapter = null;
  /**
   * Path of the last saved snapshot JPEG. saveSnapshot sets it and clears it if saving fails, and
   * sendSharedImage uploads the file at this path.
   */
  private String pendingRoomJid;

  public void setShareActionListener(SharePopupView.ShareActionListener actionListener) {
    // Writes straight into the popup's public field, so sharePopup must already be assigned.
    sharePopup.shareActionListener = actionListener;
  }

  public boolean isSharePopupVisible() {
    return sharePopup.getVisibility() == View.VISIBLE;
  }

  //share 팝업을 보여준다.
  public void showSharePopup() {
    // Does nothing while another popup animation runs, so repeated taps cannot start overlapping
    // springs.
    if (!sharePopupAnimating) {
      showSharePopupButtons();

      sharePopupAnimating = true;
      // Height and top are read once before the spring starts, so every frame positions the popup
      // relative to where it was when opening began.
      final int height = sharePopup.getHeight();
      final float top = sharePopup.getTop();
      // A new spring system is created on each call; the spring starts at 0 and moves toward the
      // end value of 1 set below.
      Spring spring = SpringSystem.create().createSpring();
      spring.addListener(new SimpleSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
          float value = (float) spring.getCurrentValue();
          float scale = value;
          // Values above 1 come from spring overshoot, and squaring them strengthens the bounce:
          // 1.1 becomes 1.21.
          if (value > 1f) {
            scale = value * value;
          }
          // At value 0.5 and height 400 the popup is drawn at half size and placed 100 pixels
          // below its original top, so it grows into place.
          sharePopup.setScaleX(scale);
          sharePopup.setScaleY(scale);
          // scale the popup from the bottom
          sharePopup.setY(top + (1f - value) * height / 2f);
        }

        @Override
        public void onSpringAtRest(Spring spring) {
          sharePopupAnimating = false;

          super.onSpringAtRest(spring);
        }
      });
      // Setting the end value starts the animation toward 1.
      spring.setEndValue(1);
    }
  }

  //선택한 사용자와 그룹에 스냅 이미지를 업로드해 공유하고, 취소 시 팝업을 닫는다.
  public void sendSharedImage(final int msgType, final List<SharePopupView.ShareRecipient> recipients) {
    Log.INFO(TAG, "");

    // Message type 10005 only animates the popup closed; nothing is uploaded.
    if (msgType == 10005) {
      if (!sharePopupAnimating) {
        sharePopupAnimating = true;
        final int height = sharePopup.getHeight();
        Spring spring = SpringSystem.create().createSpring();
        spring.addListener(new SimpleSpringListener() {
          @Override
          public void onSpringUpdate(Spring spring) {
            // As the spring goes from 0 to 1, value falls from 1 to 0 and the popup shrinks. With
            // spring 0.25 and height 400 the scale is 0.75 and y is 50, because this offset has no
            // top term.
            float value = 1 - (float) spring.getCurrentValue();
            float scale = value;
            if (value > 1f) {
              scale = value * value;
            }
            sharePopup.setScaleX(scale);
            sharePopup.setScaleY(scale);
            sharePopup.setY((1f - value) * height / 2f);
          }

          @Override
          public void onSpringAtRest(Spring spring) {
            // Visibility and the flag are reset only once the spring rests, so the popup stays
            // drawn while it shrinks.
            hideSharePopupButtons();
            sharePopupAnimating = false;
            super.onSpringAtRest(spring);
          }

          @Override
          public void onSpringEndStateChange(Spring spring) {
            super.onSpringEndStateChange(spring);
          }
        });
        spring.setEndValue(1);
      }
    } else {
      // Any other type closes the popup at once without animation and goes on to share the
      // snapshot.
      hideSharePopupButtons();
      sharePopupAnimating = false;
      // With no saved snapshot path there is nothing to send, and this branch only logs.
      if (pendingRoomJid == null) {
        Log.INFO(TAG, "mSnapImagePath is null.");
      } else {
        try {
          Log.DEBUG(TAG, "mSnapImagePath is not null.");
          // The File is built before the task starts, so later changes to pendingRoomJid do not
          // affect this upload.
          final File snapFile = new File(pendingRoomJid);
          new AsyncTask<Object, Void, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(Object... args) {
              String snapImageUrl = null;
              try {
                Log.INFO(TAG, "Snap image uploading");
                // A random UUID is sent as the uploaded file's name.
                String uploadFileName = UUID.randomUUID().toString();
                OncamApplication.getInstance().getSession().getUserId();
                String endPoint = HTTPServiceAPI.URL + HTTPServiceAPI.UPLOAD_FILE;
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("file", snapFile);
                params.put("filename", uploadFileName);

                WSFileManager wsFileManager = new WSFileManager();
                // Runs synchronously on the AsyncTask worker thread. Any exception from the upload
                // or from parsing makes the result null, and onPostExecute then sends nothing.
                String response = wsFileManager.uploadFileSync(endPoint, params);

                UploadResponse uploadResponse = new UploadResponse();
                uploadResponse.parse(response);
                Log.INFO(TAG, "Snap image uploaded");
                snapImageUrl = uploadResponse.getFileUrl();
              } catch (Exception e) {
                Log.ERROR(TAG, "Snap image Error : " + e.getMessage());
                OncamApplication.exceptionTrap(e);
                snapImageUrl = null;
              }
              return snapImageUrl;
            }

            @Override
            protected void onPostExecute(String result) {
              if (result != null) {
                if (recipients != null) {
                  // Recipients are split by type. All users share one message sent with msgType,
                  // while each group room gets its own message with type 10004.
                  List<String> jids = new ArrayList<String>();
                  List<String> rooms = new ArrayList<String>();

                  for (SharePopupView.ShareRecipient recipient : recipients) {
                    if (recipient.recipientType == SharePopupView.RecipientType.Group) {
                      rooms.add(recipient.recipientId);
                    } else if (recipient.recipientType == SharePopupView.RecipientType.User) {
                      jids.add(recipient.recipientId);
                    }
                  }

                  // No user message is sent when the user list is empty.
                  if (!jids.isEmpty()) {
                    OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(msgType, jids, "image", result);
                  }

                  for (String room : rooms) {
                    List<String> roomJids = new ArrayList<String>();
                    roomJids.add(room);
                    OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(10004, roomJids, "image", result);
                  }
                } else {
                  // A null recipient list sends one message with msgType and null jids.
                  OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(msgType, null, "image", result);
                }
              }

            }
          }.execute();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Sends an XMPP chat message with subtype recording to the upload address built from jid, posted
   * on the shared _xmpp network thread. The body is an element named statusMsg that holds
   * uploadid, plus filename and len only when they are not null. Example: status start with id 0u1
   * and nothing else gives <start><uploadid>0u1</uploadid></start>.
   */
  private void sendRecordStatusMessage(final String statusMsg, final int jid, final String uploadId, final String filename, final String timeLen, final String packetId) {
    Log.DEBUG(TAG, "sendXmppMessageForRecordStatus(" + statusMsg + ", " + jid + ", " + uploadId + ", " + filename + ", " + timeLen + ", " + packetId + ")");

    networkThread.post(new AsyncNetworkThread.NetworkTask() {

      @Override
      public Void call() throws Exception {
        @SuppressWarnings("serial")
        Message jabberMsg = new Message(jid + "@upload.chat.example", Message.Type.chat) {
          @Override
          protected synchronized String getExtensionsXML() {
            String xmlString = "<" + statusMsg + ">" + "<" + "uploadid" + ">" + uploadId + "</" + "uploadid" + ">" + ((filename != null) ? ("<filename>" + filename + "</filename>") : "")
                + ((timeLen != null) ? ("<len>" + timeLen + "</len>") : "") + "</" + statusMsg + ">";
            return xmlString;
          }

          @Override
          public String getXmlns() {
            return "";
          }
        };
        jabberMsg.setSubtype("recording");
        jabberMsg.setFrom(OncamApplication.getInstance().getSession().getUserId() + "@chat.example");
        // set the packet ID to use for match
        if (packetId != null && packetId.length() > 0) {
          jabberMsg.setPacketID(packetId);
        }
        Log.INFO(TAG, "sendXmppMessageForRecordStatus IQ xml : " + jabberMsg.toXML());
        OncamXmppConnection.getInstance().getConnection().sendPacket(jabberMsg);
        return null;
      }

      @Override
      public void onException(Exception e) {
        Log.ERROR(TAG, "sendXmppMessageForRecordStatus Exception thrown while sending xmpp packet.");
        e.printStackTrace();
      }
    });

  }

  /**
   * The open and close buttons swap visibility along with the popup, so only one of them shows at
   * a time; hideSharePopupButtons does the reverse.
   */
  private void showSharePopupButtons() {
    closeShareButton.setVisibility(View.VISIBLE);
    openShareButton.setVisibility(View.INVISIBLE);
    sharePopup.setVisibility(View.VISIBLE);
  }

  private void hideSharePopupButtons() {
    closeShareButton.setVisibility(View.INVISIBLE);
    openShareButton.setVisibility(View.VISIBLE);
    sharePopup.setVisibility(View.INVISIBLE);
  }

  /**
   * A null bitmap only clears the running state. Otherwise the preview is shown through the UI
   * queue, and one second later an AsyncTask captures the preview_base view, saves it and scans
   * the file.
   */
  @Override
  public void onBitmapLoaded(final Bitmap bitmap) {
    clearRunning();
    if (bitmap != null) {
      // View changes are posted to the AsyncNetworkThread queue named UI instead of running on the
      // caller's thread.
      AsyncNetworkThread.getInstance(AsyncNetworkThread.Names.UI).post(new Runnable() {
        @Override
        public void run() {
          Log.DEBUG(TAG, "setting image bitmap");
          recordButtonLayout.setVisibility(View.VISIBLE);
          photoPreviewImage.setVisibility(View.VISIBLE);
          photoPreviewImage.setImageBitmap(bitmap);
          ImageView youtubePicture = (ImageView) findViewById(R.id.yt_screenshot_preview);
          // The YouTube preview is made visible only when the attached state has a screenshot or a
          // thumbnail URL. The state is then used once and cleared, so the next snapshot hides the
          // preview unless attachYoutubeFragment runs again.
          if (youtubeAdapter != null) {
            if (youtubeAdapter.getScreenshot() != null) {
              youtubePicture.setVisibility(View.VISIBLE);
            } else if (youtubeAdapter.getThumbnailUrl() != null) {
              youtubePicture.setVisibility(View.VISIBLE);
            }

            if (youtubeAdapter.getLayoutParams() != null) {
              youtubePicture.setLayoutParams(youtubeAdapter.getLayoutParams());
            }

            youtubeAdapter = null;
          } else {
            youtubePicture.setVisibility(View.GONE);
          }
        }
      });
      // The capture runs one second after the preview updates are posted, giving them time to run
      // before the drawing cache is read.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          AsyncTask<Void, Void, File> snapshotTask = new AsyncTask<Void, Void, File>() {

            File snapFile = null;
            Bitmap snapBitmap = null;

            @Override
            protected File doInBackground(Void... args) {
              return saveSnapshot(args);
            }

            @Override
            protected void onPostExecute(File file) {
              scanSnapshot(file);
            }

            @Override
            protected void onPreExecute() {
              // Runs on the UI thread before doInBackground, so snapBitmap is set before the
              // worker thread uses it.
              View contentView = findViewById(R.id.preview_base);
              contentView.setDrawingCacheEnabled(true);
              snapBitmap = Bitmap.createBitmap(contentView.getDrawingCache());
              contentView.setDrawingCacheEnabled(false);
            }

            protected File saveSnapshot(Void... params) {
              Log.INFO(TAG, "");
              String imagePath = CommonUtils.getPathForSavingImage(OncamLiveChat.this, "MUSTACHE_", ".jpg");
              if (imagePath != null) {
                pendingRoomJid = imagePath;
                snapFile = new File(pendingRoomJid);
                Log.INFO(TAG, "saving image to" + pendingRoomJid);
                FileOutputStream out = null;
                try {
                  int width = snapBitmap.getWidth();
                  int height = snapBitmap.getHeight();
                  int newWidth = width;
                  int newHeight = height;
                  // The long side becomes 1.75 times the short side. A 720x1000 portrait capture
                  // becomes 720x1260, and a 1000x720 landscape capture becomes 1260x720.
                  if (height > width) {
                    newHeight = (int) (newWidth * 1.75f);
                  } else {
                    newWidth = (int) (newHeight * 1.75);
                  }
                  Bitmap bmpSnapNew = null;
                  bmpSnapNew = Bitmap.createScaledBitmap(snapBitmap, newWidth, newHeight, true);
                  out = new FileOutputStream(snapFile);
                  bmpSnapNew.compress(Bitmap.CompressFormat.JPEG, 90, out);
                  out.flush();
                  out.close();
                } catch (Exception e) {
                  pendingRoomJid = null;
                  UiUtils.showSavingPictureErrorToast(OncamLiveChat.this);
                  Log.ERROR(TAG, "IOException during saving bitmap", e);
                }
              }
              // Returns null when no save path could be obtained.
              return snapFile;
            }

            protected void scanSnapshot(File file) {
              if (file == null || file.exists() == false)
                return;
              MediaScannerConnection.scanFile(OncamLiveChat.this, new String[]{file.toString()}, new String[]{"image/jpeg"}, null);
            }
          };
          snapshotTask.execute();

        }
      }, 1000);
    }
  }

  /**
   * Logs each entry, publishes the map through chatterRenderer and saves it under the current
   * callId. Does nothing while the activity is finishing.
   */
  public void onYoutubeStatesReceived(HashMap<String, String> infomations) {
    Log.TRACE(TAG, "");
    if (!isFinishing()) {
      for (Map.Entry<String, String> entry : infomations.entrySet()) {
        Log.INFO("APP_YOUTUBE", entry.getKey() + " : " + entry.getValue());
      }
      chatterRenderer.publishPayload(infomations);
      saveYoutubeState(callId, infomations);
    }
  }

  /**
   * Overwrites the single record kept in the YT preferences, storing VideoId, PlayerState and
   * SeekTime under VIDEO_ID, PLAYER_STATE and SEEK. SEEK is written only when present, so an older
   * value can remain.
   */
  private void saveYoutubeState(String callId, Map<String, String> state) {
    SharedPreferences preferences = getSharedPreferences("YT", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putString("CALL_ID", callId);
    edit.putString("VIDEO_ID", state.get("VideoId"));
    edit.putString("PLAYER_STATE", state.get("PlayerState"));
    String seekTime = state.get("SeekTime");
    if (seekTime != null) {
      try {
        edit.putString("SEEK", seekTime);
      } catch (Exception e) {
      }
    }
    // commit writes synchronously on the calling thread.
    edit.commit();
  }

  /**
   * Reads back the record written by saveYoutubeState. Missing entries come back as null, except
   * SEEK, which defaults to "0.0".
   */
  private Map<String, String> loadYoutubeState() {
    Map<String, String> state = new HashMap<String, String>();
    SharedPreferences preferences = getSharedPreferences("YT", Context.MODE_PRIVATE);
    String callId = preferences.getString("CALL_ID", null);
    String videoId = preferences.getString("VIDEO_ID", null);
    String playerState = preferences.getString("PLAYER_STATE", null);
    String seekTime = preferences.getString("SEEK", "0.0");
    state.put("CALL_ID", callId);
    state.put("VIDEO_ID", videoId);
    state.put("PLAYER_STATE", playerState);
    state.put("SEEK", seekTime);
    return state;
  }

  public void setPlaybackActive(boolean playbackActive) {
    this.playbackActive = playbackActive;
  }

  public boolean isPlaybackActive() {
    return playbackActive;
  }

  /**
   * Uses the part before @ as a numeric account id, so "42@host" looks up account 42. A local part
   * that is not a number, an unknown user or a missing directory all yield an empty string.
   */
  public String getUserPictureUrl(String jid) {
    String userPicture = "";
    try {
      jid = jid.split("@")[0];
      int accountId = Integer.parseInt(jid);
      if (userDirectory != null) {
        UserInfo info = userDirectory.getUserInfo(accountId);
        userPicture = info == null ? "" : info.getProfilePictureUrl();
      }
    } catch (Exception e) {
      CommonUtils.printStackTrace(e);
    }
    return userPicture;
  }

  /**
   * Dispatches on numeric event ids. 0 applies a pending YouTube instruction, and 1 and 2 show and
   * hide the loading indicator. 3 to 5 pass recording start, stop and failure to clientConnection.
   * 200 marks the chat ready and sends message 3 to uiHandler2, and 201 marks the first audio
   * frame.
   */
  @Override
  public void onNativeEventReceived(OncamApplication.NativeEvent event) {
    android.util.Log.d(TAG, "onNativeEventReceived " + event);
    if (event.getEventId() == 0) {
      // The pending entry is found by lastMessageText and removed after use, so each instruction
      // is applied at most once.
      if (youtubeItemsByVideoId != null && lastMessageText != null) {
        YoutubeVideoInfo tag = null;
        synchronized (youtubeItemsByVideoId) {
          tag = youtubeItemsByVideoId.get(lastMessageText);
        }
        if (tag != null) {
          String action = tag.getAction();
          tag.getFromUser();
          String videoId = tag.getVideoId();
          tag.getLoadNextIfNoVideo();
          String seekIfVideoIsCached = tag.getSeekIfVideoIsCached();
          String stateIfVideoIsReady = tag.getStateIfVideoIsReady();
          // Playback starts only for a loadNew action whose ready state is playing or seeking;
          // stateIfVideoIsReady must not be null here.
          if (action != null && action.equalsIgnoreCase("loadNew") &&
              (stateIfVideoIsReady.equalsIgnoreCase("playing") || stateIfVideoIsReady.equalsIgnoreCase("seeking"))) {
            youtubeManager.playVideo(videoId);
            // Seeks only in the seeking state with a non-blank, non-zero offset, then plays again.
            // Example: "12" is parsed and turned into "12.0" before convertSecsToMillis.
            if (seekIfVideoIsCached != null && seekIfVideoIsCached.trim().length() != 0 &&
                !seekIfVideoIsCached.equals("0") && !seekIfVideoIsCached.equals("0.0") && stateIfVideoIsReady.equalsIgnoreCase("seeking")) {
              double seekTime = Double.parseDouble(seekIfVideoIsCached);
              seekTime = seekTime + 0.0;
              youtubeManager.seekVideo(videoId, CommonUtils.convertSecsToMillis("" + seekTime));
              youtubeManager.playVideo(videoId);
            }
          }
          synchronized (youtubeItemsByVideoId) {
            youtubeItemsByVideoId.remove(lastMessageText);
          }
        }
      }
    } else if (event.getEventId() == 1) {
      setLoadingVisible(true);
    } else if (event.getEventId() == 2) {
      setLoadingVisible(false);
      UiUtils.logLn("ZK: 2959: OncamLiveChat: onNativeEventReceived: eventStopPrefetchVideo");
    } else if (event.getEventId() == 3) {
      android.util.Log.d("Recorder", "eventRecordingStarted");
      UiUtils.logLn("ZK: 2959: OncamLiveChat: onNativeEventReceived: eventRecordingStarted");
      clientConnection.onRecordingStarted();
    } else if (event.getEventId() == 4) {
      android.util.Log.d("Recorder", "eventRecordingStopped");
      UiUtils.logLn("ZK: 2959: OncamLiveChat: onNativeEventReceived: eventRecordingStopped");
      clientConnection.onRecordingStopped();
    } else if (event.getEventId() == 5) {
      android.util.Log.d("Recorder", "eventRecordingFailed");
      UiUtils.logLn("ZK: 2959: OncamLiveChat: onNativeEventReceived: eventRecordingFailed");
      clientConnection.onRecordingFailed();
    } else if (event.getEventId() == 200) {
      chatReady = true;
      textDrawView.setFirstVideoFrameReceived(true);
      uiHandler2.sendEmptyMessage(3);
    } else if (event.getEventId() == 201) {
      firstAudioFrameArrived = true;
    }
  }
}
