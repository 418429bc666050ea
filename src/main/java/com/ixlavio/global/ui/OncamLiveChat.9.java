/*
 * Turns incoming per-user layout metadata (LMMD) into on-screen video tiles for a live call, and
 * keeps the local camera preview and call buttons in step with those tiles. onIncomingLmmdNv
 * scales each entry from the sender's video frame to the screen, clamps it, and builds a VideoTile
 * list. It places avatar name labels, hands the tiles to textDrawView and, only when the list
 * differs from chatEntries, replaces it and calls updateTiles. onIncomingLmmd3 computes the local
 * user's preview rectangle into four shared fields that showCameraPreview and the local tile read.
 * updateTiles compares the new chatters with a snapshot of pendingMessageIds to find users who
 * joined or left.
 */
package com.ixlavio.global.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.ui.YoutubeSearchController;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ChatController;
import com.ixlavio.global.ui.v4.components.ChatMessageList;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.VideoTile;
import com.ixlavio.global.video.BaseVideoCapture;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.ArrayList;
import java.util.List;

/**
 * A call activity that receives its own clicks, touches, bitmap and result callbacks, landscape
 * changes and GL errors. Most layout state lives in the fields below and is rewritten by each LMMD
 * update.
 */
public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener,
        BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {
    static final String TAG = OncamLiveChat.class.getSimpleName();
    /**
     * Sets the size of avatarTileImages and avatarTileLabels. displayAvatarTile2 rejects indexes
     * outside 0 to 5, and hideAllNameLabels walks all six slots.
     */
    private static final int MAX_TILES = 6;
    /**
     * Written to callMode3 when the preview is shown. hideCameraPreview writes the literal 3
     * instead, and uses 3 as its "already hidden" test.
     */
    private static final int STATE_PREVIEW_SHOWN = 4;
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    private static final int RETRY_DELAY_MS = 200;

    private CustomTextDrawView textDrawView;
    private YoutubeManager youtubeManager;

    /**
     * User ids of the tiles from the latest updateTiles pass. It is copied before being cleared,
     * so the old set can be diffed against the new one.
     */
    private List<Integer> pendingMessageIds = new ArrayList<>();

    private boolean audioPlaybackFlag = false;
    private boolean cameraFlag = false;
    private boolean audioPlaybackReady = false;
    private boolean previewFlag = false;

    /**
     * Compared with the session user id before join points are awarded. Points go out only when
     * the two differ.
     */
    private int hostUserId = -1;
    public BaseVideoCapture videoCapture = null;

    public ChatMessageList userDirectory = null;
    private YoutubeSearchController youtubeOverlay = null;
    /**
     * The last tile list accepted by onIncomingLmmdNv. It is replaced only when
     * VideoTile.a(chatEntries, tilesList) returns false. onIncomingLmmd3 may also swap the local
     * user's entry in place.
     */
    private List<VideoTile> chatEntries = new ArrayList<>();
    /**
     * Tile count from the previous updateTiles pass. The boundary test compares it with the new
     * count before overwriting it.
     */
    private int messageIndex = 0;
    private ChatController chatController = null;
    public boolean chatFlag = false;

    public ClientConnection clientConnection = null;

    private boolean cameraSurfaceCreated = false;
    private boolean layoutFlag = false;
    /**
     * Starts at 1. It becomes 3 after hideCameraPreview and STATE_PREVIEW_SHOWN after
     * showCameraPreview.
     */
    public int callMode3 = 1;
    public boolean isPublicCall = false;
    public CallControls callControls = null;
    public boolean callFlag = false;
    public boolean isGroupCall2 = false;
    public boolean isCallToSelected = false;
    public boolean isFullScreen = false;

    public int windowWidth = 0;
    private int windowHeight = 0;
    private int videosAreaWidth = 0;
    private int videosAreaHeight = 0;
    /**
     * lastEventId, lastOrientation, lastRequestedOrientation and previewMarginTop hold the local
     * preview's width, height, left margin and top margin in screen pixels. They are filled by
     * onIncomingLmmd3 and stay -1 until it first runs.
     */
    private int lastEventId = -1;
    private int lastOrientation = -1;
    private int lastRequestedOrientation = -1;
    private int previewMarginTop = -1;
    /**
     * Indexed by how many tiles without audio/video came before this one in the same LMMD list,
     * not by tile position.
     */
    private ImageView[] avatarTileImages = new ImageView[MAX_TILES];
    private TextView[] avatarTileLabels = new TextView[MAX_TILES];
    private Button cameraButton = null;
    public Button forwardButton = null;
    private Button incomingMuteButton = null;
    private Button muteButton = null;
    private Button youtubeButton = null;
    private Button videoButton = null;
    private Button incomingVideoButton = null;
    private Button micButton = null;

    private PubSubHelper chatterRenderer = new PubSubHelper();

    /**
     * When false, updateTiles never removes leavers from youtubeManager and never triggers
     * layoutVideosForYoutube.
     */
    private boolean youtubeEnabled = false;


    /**
     * Sets firstAudioFrameArrived only for the exact action "first_audio_playback_frame_arrived".
     * Any other action is just logged.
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
     * Routes every published payload, unchanged, to processYoutubePayload.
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
            // Unchecking does nothing. A newly checked button of any id is disabled before the id
            // test, so it cannot be toggled again.
            if (isChecked) {
                buttonView.setEnabled(false);


                // Only the forwardcall button goes on, and only while forwardCallLayout is not
                // already visible.
                if (com.ixlavio.global.R.id.forwardcall != buttonView.getId() 
                    || forwardCallLayout.getVisibility() == View.VISIBLE) {
                    return;
                }

                Log.INFO(TAG, "Forward call button clicked");
                showChatControls();
                // The preference defaults to true, so a user with no stored value sees the
                // first-time dialog instead of an immediate enableForwardCall.
                if (preferences.getBoolean("firstForwardCall", true)) {
                    showFirstForwardCallDialog();
                } else {
                    enableForwardCall();
                }
            }
        }

    }

    /**
     * Does nothing if callMode3 is already 3 or no camera surface exists. Otherwise it marks the
     * preview hidden and shrinks the capture view to the small size.
     */
    private void hideCameraPreview() {
        Log.INFO(TAG, "");
        if (callMode3 == 3) {
            Log.DEBUG(TAG, "already hidden");
            return;
        } else if (cameraSurfaceCreated == false) {
            Log.DEBUG(TAG, "camera surface not created");
            return;
        }
        callMode3 = 3;

        Log.DEBUG(TAG, "getting current params");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();
        params.width = 1;
        params.height = 1;

        // The earlier 1x1 values are overwritten here. With bottom-right gravity, right and bottom
        // margins of getFullWidth() and getFullHeight() shift the small view left and up by those
        // amounts.
        params.width = getSmallViewWidth();
        params.height = getSmallViewHeight();
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(0, 0, getFullWidth(), getFullHeight());

        Log.DEBUG(TAG, "video capture preview hidden");
        callControls.e();
    }

    /**
     * The checks run in order and each can end in a hide: no surface returns at once, full-screen
     * mode hides, a missing preview rectangle hides, and a stopped publisher hides. Only after all
     * of them pass is the preview placed.
     */
    private void showCameraPreview() {
        Log.INFO(TAG, "");
        if (cameraSurfaceCreated == false) {
            Log.DEBUG(TAG, "camera surface not created");
            return;
        }
        if (isFullScreen) {
            Log.DEBUG(TAG, "user is in full-screen view group draw mode");
            hideCameraPreview();
            return;
        }
        // Any field still at its -1 start value, or a zero size, counts as never having received
        // LMMD. A host returns here leaving the preview as it was; other users hide it.
        if (lastEventId <= 0 || lastOrientation <= 0
                || lastRequestedOrientation < 0 || previewMarginTop < 0) {
            Log.DEBUG(TAG, "never received incoming lmmd");
            if (isHostCall()) {
                return;
            }
            hideCameraPreview();
            return;
        }
        // Applies to non-host users only; a host keeps its preview regardless of clientConnection
        // metadata.
        if (isHostCall() == false &&
                clientConnection.metadataPresent() == false) {
            Log.DEBUG(TAG, "user stopped publishing");
            hideCameraPreview();
            return;
        }

        callMode3 = STATE_PREVIEW_SHOWN;

        Log.DEBUG(TAG, "getting current params");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoCapture.getLayoutParams();

        params.width = getSmallViewWidth();
        params.height = getSmallViewHeight();
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        // Both margins end up 0, so the small preview sits flush in the bottom-right corner. The
        // getFull values read here are discarded.
        int movedToTop = getFullWidth();
        int movedToLeft = getFullHeight();
        movedToTop = 0;
        movedToLeft = 0;
        params.setMargins(0, 0, movedToTop, movedToLeft);

        Log.DEBUG(TAG, "width: " + lastEventId +
                ", height: " + lastOrientation +
                ", marginLeft: " + lastRequestedOrientation +
                ", marginTop: " + previewMarginTop);

        callControls.e();
        refreshVideoLayout();


        // The layout is refreshed immediately and then once more 500 ms later.
        scheduleVideoLayout(500L);
    }

    /**
     * Changes params.width so width/height matches aspectRatio, keeping the height, and shifts
     * margin by half the width change. Example: 400x300 with aspectRatio 16/9 gives ratio 1.333,
     * br 0.75 and width 533. The offset is (400-533)/2 = -66, so a margin of 100 returns 34.
     * params is modified in place.
     */
    private int centerMargin(ViewGroup.MarginLayoutParams params, int margin, double aspectRatio) {
        int oldWidth = params.width;
        int oldHeight = params.height;

        Log.TRACE(TAG, "initial size:" + oldWidth + "x" + oldHeight + ",initial margin:" + margin);

        double paramRatio = (double) params.width
                / (double) params.height;
        double br = paramRatio / aspectRatio;
        params.width = (int) (params.width / br);

        int marginOffset = (int) (oldWidth - params.width) / 2;

        margin += marginOffset;
        Log.TRACE(TAG, "output size:" + params.width + "x" + params.height + ",output margin:" + margin);
        return margin;
    }

    /**
     * Set only after updateStreamPoints returns without throwing. A failed award is therefore
     * tried again on a later updateTiles pass.
     */
    private boolean hasJoinPointsAwarded;

    /**
     * Expects userDirectory, youtubeManager, videoCapture and the call buttons to be set up, since
     * none of them is null-checked. It recomputes button visibility, rebuilds pendingMessageIds,
     * positions each tile in youtubeManager, and can trigger a YouTube relayout.
     */
    private void updateTiles(List<VideoTile> tileList) {
        Log.DEBUG(TAG, "previous number of tiles: " + messageIndex + ", new number of tiles: " + tileList.size());

        UserInfo localtileUser2 = userDirectory.c(OncamApplication
                .getInstance().getSession().f());
        // The camera and video buttons show for a host, or for a local user that userDirectory
        // reports as publishing.
        if (isHostCall() || localtileUser2 != null && localtileUser2.getIsPublishing()) {
            cameraButton.setVisibility(View.VISIBLE);
            videoButton.setVisibility(View.VISIBLE);
        } else {
            cameraButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
        }
        // In a call that is neither host nor direct this hides everything again, so the branch
        // above matters only for host and direct calls. The tile loop below can re-show the
        // buttons for the local chatter.
        if (!isHostCall() && !isDirectCall()) {

            youtubeButton.setVisibility(View.GONE);
            incomingVideoButton.setVisibility(View.GONE);

            cameraButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
        }

        // The snapshot is taken before clear() so that newcomers (host affiliation) and leavers
        // (youtubeManager.j) can be found against it.
        List<Integer> previousChatters =
                new ArrayList<Integer>(pendingMessageIds);
        Log.DEBUG(TAG, "previous chatters:");
        for (int userId : previousChatters) {
            Log.DEBUG(TAG, userId + ",");
        }
        pendingMessageIds.clear();

        int currentUserId = OncamApplication.getInstance().getSession().f();

        // A non-host whose id appears in no tile stops being a chatter: capture chatter mode is
        // turned off, the mic is muted, and both mute buttons are hidden.
        if (!isHostCall()) {
            boolean found = false;
            for (int i = 0; i < tileList.size(); i++) {
                VideoTile t = tileList.get(i);
                final UserInfo tileUser = t.a();
                if (tileUser == null) {
                    continue;
                }
                if (tileUser.getUserId() == CommonUtils.getCurrentUserIdInt()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                videoCapture.setChatter(false);
                CommonUtils.setMicMuteState(OncamLiveChat.this, true);
                muteButton.setVisibility(View.GONE);
                incomingMuteButton.setVisibility(View.GONE);
            }

        }

        for (int i = 0; i < tileList.size(); i++) {

            VideoTile t = tileList.get(i);
            final UserInfo tileUser = t.a();
            if (tileUser == null) {
                Log.ERROR(TAG, "null UserInfo in tile " + i);
                continue;
            }
            int userId = tileUser.getUserId();
            pendingMessageIds.add(userId);
            String username = tileUser.getUserName();
            String pictureUri = tileUser.getProfilePictureUrl();
            Log.DEBUG(TAG, "userId of tile " + i + ": " + userId);
            Log.DEBUG(TAG, "username of tile " + i + ": " + username);
            Log.DEBUG(TAG, "avatar url of tile " + i + ": " + pictureUri);

            int width = t.b();
            int height = t.c();
            int marginLeft = t.d();
            int marginTop = t.e();
            Log.DEBUG(TAG, "tile " + i +
                    " is being rendered in the screen with size of " + width + "x" + height +
                    " pixels, and " + marginLeft + " pixels away from left border of screen" +
                    ", and " + marginTop + " pixels away from top border of screen");
           
            // Each tile's rectangle is handed to youtubeManager keyed by the user id as a string,
            // calling d before a.
            youtubeManager.d(Integer.toString(userId));
            youtubeManager.a(width, height, marginLeft, marginTop, Integer.toString(userId));
            
            // The host grants affiliation only to remote users missing from the previous snapshot,
            // so repeated LMMD updates do not grant it twice.
            if (isHostCall() && userId != CommonUtils.getCurrentUserIdInt()) {
                if (!previousChatters.contains(userId)) {
                      chatterRenderer.grantAffiliation2(Integer.toString(userId));
                }
            } else if (!isDirectCall() && !isHostCall() && userId == CommonUtils.getCurrentUserIdInt()) {
                cameraButton.setVisibility(View.VISIBLE);
                videoButton.setVisibility(View.VISIBLE);

                incomingMuteButton.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.VISIBLE);

                if (!youtubeEnabled && isDirectCall()) {
                    youtubeButton.setVisibility(View.VISIBLE);
                    incomingVideoButton.setVisibility(View.VISIBLE);
                }
                if (!videoCapture.isChatter()) {
                    videoCapture.setChatter(true);
                }
                if (!(Boolean) micButton.getTag()) {

                    CommonUtils.setMicMuteState(OncamLiveChat.this, false);
                } else {

                    CommonUtils.setMicMuteState(OncamLiveChat.this, true);
                }
            }
            // pendingMessageIds grows as the loop runs, so this fires from the iteration that adds
            // the current user onward. The flag limits it to one award of 5 points.
            if (currentUserId != hostUserId && pendingMessageIds.contains(currentUserId)) {
                try {
                    if (!hasJoinPointsAwarded) {
                        
                            CommonUtils.updateStreamPoints(
                                    5,
                                    hostUserId, currentUserId,
                                    "POINTS_FOR_JOINING_THE_CALL");
                       
                        hasJoinPointsAwarded = true;
                    }
                } catch (Exception ex) {
                    Log.ERROR(TAG, "Exception thrown while set point." );
                }
            }

        }
        Log.DEBUG(TAG, "current chatters:");
        for (int userId : pendingMessageIds) {
            Log.DEBUG(TAG, userId + ",");
        }

        // Relayout happens when the count moves onto or off exactly 2, or crosses 5 in either
        // direction. Examples: 1→2 and 2→3 both pass; 4→5 and 6→4 pass; 3→4 does not. This applies
        // only with YouTube enabled outside direct and public calls.
        boolean boundaryPassed = false;
        if (youtubeEnabled) {
            if (!isDirectCall() && !isPublicCall) {
                previousChatters.removeAll(pendingMessageIds);

                Log.DEBUG(TAG, "users removed from chatters:");
                for (int userId : previousChatters) {
                    Log.DEBUG(TAG, userId + ",");
                    youtubeManager.j(String.valueOf(userId));
                }


                boundaryPassed = (messageIndex != 2 && tileList.size() == 2)
                        || (messageIndex == 2 && tileList.size() != 2);

                boundaryPassed = (messageIndex < 5 && tileList.size() >= 5)
                        || (messageIndex >= 5 && tileList.size() < 5) ? true : boundaryPassed;
            }
        }
        // Updated on every pass, relayout or not, so the next boundary test compares against this
        // count.
        messageIndex = tileList.size();

        if (boundaryPassed) {
            layoutVideosForYoutube();
        }
        // The coach overlay is refreshed one second later on a new Handler. Any exception it
        // throws is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    updateCoachOverlay(false);

                } catch (Exception e) {

                }
            }
        }, 1000);
        updateCommentLayoutMargin();
    }

    /**
     * A count of 0 neither schedules nor cancels. A host of a selected, non-direct call with fewer
     * than 2 tiles gets message 33 queued 60 s ahead, and it is not re-queued while one is
     * pending, so the timer is not restarted. Any other case cancels it.
     */
    private void updateDelayedMessage(int tileCount) {
        UiUtils.logLn("PM: 2737 : isHostMode() " + isHostCall() + " : " + tileCount);
        if (tileCount != 0) {
            if (chatController != null && uiHandler2 != null) {
                if (tileCount < 2 && isHostCall() && !isDirectCall() && isCallToSelected) {
                    if (!uiHandler2.hasMessages(33)) {
                        UiUtils.logLn("PM: 2737 : sendEmptyMessageDelayed ");
                        uiHandler2.removeMessages(33);
                        uiHandler2.sendEmptyMessageDelayed(33, 60000L);
                    }
                } else {
                    UiUtils.logLn("PM: 2737 : removeMessages ");
                    uiHandler2.removeMessages(33);

                }

            }
        }
    }

    /**
     * Synchronized on the activity, so concurrent callers request remote frames one at a time.
     */
    public synchronized void requestRemoteFrame() {
        videoCapture.requestRenderRemoteFrame();
    }


    /**
     * Scales the tile from the sender's videoWidth x videoHeight frame onto the videos area,
     * taking the longer area side as horizontal whatever the orientation. Example: area 1080x1920
     * with video 640x360 gives factors 3.0 and 3.0. Tile 160x90 at 480,270 becomes 480x270 at
     * 1440,810.
     */
    public void onIncomingLmmd3(int videoWidth, int videoHeight, int tileLeft, int tileTop,
                                int tileWidth, int tileHeight, boolean refreshing) {
        Log.DEBUG(TAG, "onIncomingLmmd(" +
                videoWidth + ", " + videoHeight + ", " + tileLeft + ", " + tileTop +
                ", " + tileWidth + ", " + tileHeight + ", " + refreshing +
                "), videosAreaWidth: " + videosAreaWidth +
                ", videosAreaHeight: " + videosAreaHeight +
                ", windowWidth: " + windowWidth +
                ", windowHeigth: " + windowHeight);
        // Any non-positive size or negative offset drops the whole update, leaving the previous
        // preview rectangle untouched.
        if (isFinishing() ||
                videoWidth <= 0 || videoHeight <= 0 ||
                tileLeft < 0 || tileTop < 0 ||
                tileWidth <= 0 || tileHeight <= 0) {
            Log.DEBUG(TAG, "ignoring lmmd");
            return;
        }

        int requiredAreaHorizontalSize;
        int requiredAreaVerticalSize;
        if (videosAreaWidth > videosAreaHeight) {
            requiredAreaHorizontalSize = videosAreaWidth;
            requiredAreaVerticalSize = videosAreaHeight;
        } else {
            requiredAreaHorizontalSize = videosAreaHeight;
            requiredAreaVerticalSize = videosAreaWidth;
        }

        float widthScaleFactor = (float) requiredAreaHorizontalSize / (float) videoWidth;
        float heightScaleFactor = (float) requiredAreaVerticalSize / (float) videoHeight;

        Log.DEBUG(TAG, "widthScaleFactor: " + widthScaleFactor +
                ", heightScaleFactor: " + heightScaleFactor);
        lastEventId = Math.round(tileWidth * widthScaleFactor);
        lastOrientation = Math.round(tileHeight * heightScaleFactor);
        lastRequestedOrientation = Math.round(tileLeft * widthScaleFactor);
        previewMarginTop = Math.round(tileTop * heightScaleFactor);

        // Clamping keeps the rectangle inside the area: the size is capped and held at least 1,
        // and the margin is pulled back by any overflow and then floored at 0. Example: left 1500
        // with width 480 exceeds 1920 by 60, so the left becomes 1440.
        if (lastEventId > requiredAreaHorizontalSize) {
            lastEventId = requiredAreaHorizontalSize;
        }
        if (lastEventId <= 0) {
            lastEventId = 1;
        }
        if (lastOrientation > requiredAreaVerticalSize) {
            lastOrientation = requiredAreaVerticalSize;
        }
        if (lastOrientation <= 0) {
            lastOrientation = 1;
        }
        if ((lastRequestedOrientation + lastEventId) > requiredAreaHorizontalSize) {
            int excess = (lastRequestedOrientation + lastEventId) - requiredAreaHorizontalSize;
            lastRequestedOrientation -= excess;
        }
        if (lastRequestedOrientation < 0) {
            lastRequestedOrientation = 0;
        }
        if ((previewMarginTop + lastOrientation) > requiredAreaVerticalSize) {
            int excess = (previewMarginTop + lastOrientation) - requiredAreaVerticalSize;
            previewMarginTop -= excess;
        }
        if (previewMarginTop < 0) {
            previewMarginTop = 0;
        }
        Log.DEBUG(TAG, "width: " + lastEventId +
                ", height: " + lastOrientation +
                ", marginLeft: " + lastRequestedOrientation +
                ", marginTop: " + previewMarginTop);

        // Only non-direct calls go on, and only when refreshing is true outside full screen.
        // onIncomingLmmdNv passes false, so from there only the fields are updated.
        if (!isDirectCall()) {
            Log.DEBUG(TAG, "calling setCapturePreviewAsOverlay");
            if (isFullScreen || refreshing == false) {
                return;
            }
            int localUserTileIndex = VideoTile.a(chatEntries);
            // A negative index from VideoTile.a(chatEntries) ends the update with chatEntries
            // unchanged.
            if (localUserTileIndex < 0) {
                Log.DEBUG(TAG, "local user tile has been added in the LMMD");
                return;
            }

            UserInfo tileUser =
                    userDirectory.c(OncamApplication.getInstance().getSession().f());
         
            VideoTile newLocalUserTile = new VideoTile(
                    tileUser, lastEventId, lastOrientation, lastRequestedOrientation, previewMarginTop, 0);
            VideoTile previousLocalUserTile = chatEntries.get(localUserTileIndex);
            // When VideoTile.a says the new tile matches the stored one, updateTiles is skipped;
            // otherwise the entry is replaced and the tiles recomputed.
            boolean sameTile = VideoTile.a(newLocalUserTile, previousLocalUserTile);
            if (sameTile) {
                Log.DEBUG(TAG, "local user tile info is the same as previous one");
                return;
            }
            Log.DEBUG(TAG, "local user tile changed its position or dimension");
            chatEntries.set(localUserTileIndex, newLocalUserTile);
            updateTiles(chatEntries);
        }
    }

    public void onIncomingLmmdNv(ArrayList<LMMD> lmmdList, boolean refreshLocalUser) {
        if (isFinishing()) {
            Log.DEBUG(TAG, "ignoring lmmdnv");
            return;
        }

        // Runs before the null check, so even a null list clears every name label.
        hideAllNameLabels();

        if (lmmdList == null) {
            Log.ERROR(TAG, "null lmmdList");
            return;
        }
        Log.DEBUG(TAG, "onIncomingLmmdNv (forceRefreshLocalUserTile ? " +
                        refreshLocalUser + "): lmmdList size: " + lmmdList.size() +
                        " videosAreaWidth: " + videosAreaWidth +
                        ", videosAreaHeight: " + videosAreaHeight +
                        ", windowWidth: " + windowWidth +
                        ", windowHeigth: " + windowHeight
        );
        List<VideoTile> tilesList = new ArrayList<VideoTile>();
        int noAvCounter = 0;
        UserInfo tileUser;
        UiUtils.logLn("");
        UiUtils.logLn("lmmdnv values for chatters: " + lmmdList.size());
        int uid, videoWidth, videoHeight, tileLeft, tileTop, tileWidth, tileHeight, nv, activeSpeaker;
        boolean iAmChatter = false;

        for (int i = 0; i < lmmdList.size(); i++) {
            uid = lmmdList.get(i).uid;
            videoWidth = lmmdList.get(i).ow;
            videoHeight = lmmdList.get(i).oh;
            tileLeft = lmmdList.get(i).tx;
            tileTop = lmmdList.get(i).ty;
            tileWidth = lmmdList.get(i).tw;
            tileHeight = lmmdList.get(i).th;
            nv = lmmdList.get(i).nv;
            activeSpeaker = lmmdList.get(i).active;
            Log.DEBUG(TAG, "lmmdnv values for user " + uid + ": " + videoWidth + ", " + videoHeight +
                            ", " + tileLeft + ", " + tileTop + ", " + tileWidth + ", " + tileHeight +
                            ", " + nv + ", " + activeSpeaker
            );

            UiUtils.logLn("lmmdnv values for user    : " + uid + ": " + videoWidth + ", " + videoHeight +
                            ", " + tileLeft + ", " + tileTop + ", " + tileWidth + ", " + tileHeight +
                            ", " + nv + ", " + activeSpeaker
            );


            // Stays true once any entry carries the current user's id.
            iAmChatter = uid == CommonUtils.getCurrentUserIdInt() ? true : iAmChatter;

            // Outside full screen the local user's tile uses the shared preview fields, optionally
            // recomputed first, instead of being scaled here. Because of the continue, it gets no
            // validity check and no avatar label.
            if (!isFullScreen) {
                if (uid == OncamApplication.getInstance().getSession().f()) {
                    if (refreshLocalUser) {
                        onIncomingLmmd3(videoWidth, videoHeight, tileLeft, tileTop,
                                tileWidth, tileHeight, false);
                    }
                    tileUser = userDirectory.c(uid);
                    UiUtils.logLn("PG: 3520: uid: " + uid + ", width: " + lastEventId + ", height: " + lastOrientation +
                            ", marginLeft: " + lastRequestedOrientation +
                            ", marginTop: " + previewMarginTop);
                    tilesList.add(new VideoTile(tileUser, lastEventId, lastOrientation,
                            lastRequestedOrientation, previewMarginTop, nv));
                    continue;
                }
            }
            // Invalid entries are skipped entirely and produce no tile.
            if (videoWidth <= 0 || videoHeight <= 0 ||
                    tileLeft < 0 || tileTop < 0 ||
                    tileWidth <= 0 || tileHeight <= 0) {
                Log.ERROR(TAG, "invalid lmmdnv value(s) for user " + uid);
                continue;
            }
            int requiredAreaHorizontalSize;
            int requiredAreaVerticalSize;


            // Unlike onIncomingLmmd3, this scales against the display metrics rather than
            // videosAreaWidth/Height.
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            int screenHeight = metrics.heightPixels;
            int screenWidth = metrics.widthPixels;
            if (screenWidth > screenHeight) {
                requiredAreaHorizontalSize = screenWidth;
                requiredAreaVerticalSize = screenHeight;
            } else {
                requiredAreaHorizontalSize = screenHeight;
                requiredAreaVerticalSize = screenWidth;
            }

            float widthScaleFactor = (float) requiredAreaHorizontalSize / (float) videoWidth;
            float heightScaleFactor = (float) requiredAreaVerticalSize / (float) videoHeight;
            Log.DEBUG(TAG, "widthScaleFactor: " + widthScaleFactor +
                    ", heightScaleFactor: " + heightScaleFactor);
            int width = Math.round(tileWidth * widthScaleFactor);
            int height = Math.round(tileHeight * heightScaleFactor);
            int marginLeft = Math.round(tileLeft * widthScaleFactor);
            int marginTop = Math.round(tileTop * heightScaleFactor);

            // Active speaker in full-screen mode: shrink to a square a fifth of the tile height, kept centred
            if (isFullScreen && activeSpeaker == 1) {
                // Example: a 400x300 tile at 0,0 moves its margins to the centre at 200,150. It
                // becomes 60x60, then the margins move back by 30 to 170,120.
                int centerX = Math.round(width / 2.0f);
                int centerY = Math.round(height / 2.0f);
                marginLeft += centerX;
                marginTop += centerY;

                height = Math.round(height / 5.0f);
                width = height;

                centerX = Math.round(width / 2.0f);
                centerY = Math.round(height / 2.0f);

                marginLeft -= centerX;
                marginTop -= centerY;
            }
            // Same clamping rules as onIncomingLmmd3: size between 1 and the area side, margins
            // pulled inside and floored at 0.
            if (width > requiredAreaHorizontalSize) {
                width = requiredAreaHorizontalSize;
            }
            if (width <= 0) {
                width = 1;
            }
            if (height > requiredAreaVerticalSize) {
                height = requiredAreaVerticalSize;
            }
            if (height <= 0) {
                height = 1;
            }
            if ((marginLeft + width) > requiredAreaHorizontalSize) {
                int excess = (marginLeft + width) - requiredAreaHorizontalSize;
                marginLeft -= excess;
            }
            if (marginLeft < 0) {
                marginLeft = 0;
            }
            if ((marginTop + height) > requiredAreaVerticalSize) {
                int excess = (marginTop + height) - requiredAreaVerticalSize;
                marginTop -= excess;
            }
            if (marginTop < 0) {
                marginTop = 0;
            }
            Log.DEBUG(TAG, "uid: " + uid +
                    ", width: " + width +
                    ", height: " + height +
                    ", marginLeft: " + marginLeft +
                    ", marginTop: " + marginTop);
            UiUtils.logLn("PG: 3520: uid: " + uid + ", width: " + width +
                            ", height: " + height +
                            ", marginLeft: " + marginLeft +
                            ", marginTop: " + marginTop
            );
            tileUser = userDirectory.c(uid);

            // noAvCounter rises only for nv == 1, so label slots fill from 0 in list order. A
            // seventh such tile is rejected by displayAvatarTile2.
            if (nv == 1) {
                displayAvatarTile2(noAvCounter, tileUser,
                        width, height, marginLeft, marginTop);
                noAvCounter++;

            }
            tilesList.add(new VideoTile(tileUser, width, height, marginLeft, marginTop, nv));
        }
        // userDirectory receives the raw list, including entries skipped above as invalid.
        if (userDirectory != null) {
            userDirectory.a(lmmdList);
        }

        // A host always passes the tiles to textDrawView, but sets the chatter flag only for calls
        // that are neither to-selected nor group. A non-host does both, but only outside public
        // calls.
        if (isHostCall()) {
            if (!isCallToSelected && !isGroupCall2) {
                textDrawView.setIsChatter(iAmChatter);
            }
            textDrawView.a(tilesList);
        } else {

            if (!isPublicCall) {
                textDrawView.setIsChatter(iAmChatter);
                textDrawView.a(tilesList);
            }
        }
        Log.DEBUG(TAG, "number of tiles without a/v: " + noAvCounter);
        // When VideoTile.a(chatEntries, tilesList) returns true, chatEntries is kept and
        // updateTiles is not run. Avatar labels and textDrawView have already been updated by
        // then.
        if (VideoTile.a(chatEntries, tilesList)) {
            return;
        }

        chatEntries.clear();
        chatEntries.addAll(tilesList);
        updateTiles(chatEntries);
    }

    /**
     * Places one avatar image and its label at the tile's top-left. Bad parameters or a null user
     * end it silently, and any exception is swallowed.
     */
    private void displayAvatarTile2(int numberOfTileWithoutAv,
                                   UserInfo tileUser,
                                   int width, int height, int marginLeft, int marginTop) {
        Log.INFO(TAG, "displayAvatarTile(" + numberOfTileWithoutAv + ", tileUser, " + width + ", " + height + ", " + marginLeft + ", " + marginTop + ")");
        try {
            if (numberOfTileWithoutAv < 0 || numberOfTileWithoutAv >= MAX_TILES ||
                    width <= 0 || height <= 0 ||
                    marginLeft < 0 || marginTop < 0) {
                Log.ERROR(TAG, "invalid parameter(s)");
                return;
            }
            if (tileUser == null) {
                Log.ERROR(TAG, "User not found in the userlist");
                return;
            }
            String displayName = tileUser.getRealname();
            // Falls back to the user name when the real name is null or empty.
            if (displayName == null || displayName.length() <= 0) {
                displayName = tileUser.getUserName();
            }
            String imageUri = tileUser.getProfilePictureUrl();
            Log.DEBUG(TAG, "setting tile avatar for url " + imageUri);
            FrameLayout.LayoutParams params;

            // The avatar image's layout params are changed in place. The label below also gets
            // setLayoutParams, is made visible and is given its text.
            params = (FrameLayout.LayoutParams) avatarTileImages[numberOfTileWithoutAv].getLayoutParams();
            params.width = width;
            params.height = height;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins(marginLeft, marginTop, 0, 0);

            Log.DEBUG(TAG, "setting tile name for " + displayName);
            params = (FrameLayout.LayoutParams) avatarTileLabels[numberOfTileWithoutAv].getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins(marginLeft, marginTop, 0, 0);
            avatarTileLabels[numberOfTileWithoutAv].setLayoutParams(params);
            avatarTileLabels[numberOfTileWithoutAv].setVisibility(View.VISIBLE);
            avatarTileLabels[numberOfTileWithoutAv].setText(displayName);

        } catch (Exception e) {

        }
    }

    /**
     * Hides only the name labels; the avatar images keep their layout and visibility. A missing
     * array entry ends the loop silently through the catch.
     */
    private void hideAllNameLabels() {
        Log.INFO(TAG, "");
        try {
            for (int i = 0; i < MAX_TILES; i++) {
                avatarTileLabels[i].setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Passes the rate straight to videoCapture.adaptFPS, which must not be null.
     */
    public void setFrameRate(float newFrameRate) {
        videoCapture.adaptFPS(newFrameRate);
    }

}
