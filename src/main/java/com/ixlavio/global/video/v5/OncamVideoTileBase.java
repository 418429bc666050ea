/*
 * Wraps one participant's video view in a frame with a hidden centred name label and an overlay.
 * The two constructors build either the local camera tile with a loading overlay, or a remote tile
 * whose overlay holds "joining" and "paused" panels. A remote tile starts in the joining state:
 * emoji particles start after 500 ms, and a 5 s timeout switches to the paused panel unless
 * toggleVideoPauseView clears both first. Raw touch events passed to onCTouchEvent become CLICK or
 * LONG_CLICK messages on a handler. Those messages hit-test the stored down position against the
 * tile's margins and then call into the live-call activity.
 */
package com.ixlavio.global.video.v5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamClientBridge;
import com.ixlavio.global.R;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.activity.OncamGoLive2;
import com.ixlavio.global.util.UiUtils;
import com.plattysoft.leonids.ParticleSystem;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OncamVideoTileBase extends VideoTileBase {
    private TextView fullNameTextView;
    private boolean isStart = false;
    private UserInfo userInfo;
    private boolean isPagerEnable = true;
    private int videoTileW = 0;
    private int videoTileH = 0;
    private boolean takeVideoTileSizeFrom = true;
    private AVLoadingIndicatorView avi;
    private boolean firstVideoFrameReceived;
    private int pW = 0;
    private int pH = 0;
    private int tileColour;
    private static final int JOIN_CALL_ANIM_REMOVE = 601;
    private RelativeLayout pauseVideoLayout, isJoiningLayout;
    private RelativeLayout localTileOverlayLayout;
    private View remoteTileOverlayLayout;
    /**
     * Filled only by the remote constructor with seven emoji images, all the same square size; the
     * join particle system draws its particles from this list.
     */
    private List<Bitmap> bitmapList = new ArrayList<>();
    private ParticleSystem particleSystem;
    private final Handler particleHandler = new Handler(Looper.getMainLooper());
    private Runnable particleStartTask;
    /**
     * Message codes for ClickAndLongClickHandler; CLICK and LONG_CLICK come from touch handling,
     * and the HIDE_* codes are scheduled to undo UI that a click or long click showed.
     */
    private final int CLICK = 9001, LONG_CLICK = 9002, HIDE_USERNAME = 9003, HIDE_REMOVE_VIDEO = 9004, HIDE_ADD_FRIEND = 9005;
    private int touchSlop;
    private Random random = new Random();
    private float touchX, touchY;
    private float offsetX, offsetY;
    /**
     * Receives the 5 s message posted by showCallJoinAnimation; if firstVideoFrameReceived is
     * still false by then, the joining panel is replaced by the paused panel.
     * toggleVideoPauseView(true) removes this message so a tile whose video started is not flipped
     * back.
     */
    public Handler JoinCallTimeout = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case JOIN_CALL_ANIM_REMOVE:
                    if (!firstVideoFrameReceived) {
                        showVideoPausedUI();
                    }
                    break;
            }
        }
    };

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the tile; all click, long-click and hide work therefore runs there, in the order the
     * messages come due.
     */
    Handler ClickAndLongClickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case CLICK:
                    // Dropping the other pending gesture message ensures one touch never produces
                    // both a click and a long click.
                    ClickAndLongClickHandler.removeMessages(LONG_CLICK);
                    onTileClick();
                    UiUtils.logLn("PG: TILE_TOUCH: click " + userInfo.getRealname());
                    break;
                case LONG_CLICK:
                    ClickAndLongClickHandler.removeMessages(CLICK);
                    onTileLongClick();
                    UiUtils.logLn("PG: TILE_TOUCH: click " + userInfo.getRealname());
                    break;
                case HIDE_USERNAME:
                    fullNameTextView.setVisibility(View.GONE);
                    break;
                case HIDE_REMOVE_VIDEO:
                    OncamGoLive.getInstance2().hideTileOption();
                    break;
                case HIDE_ADD_FRIEND:
                    OncamGoLive.getInstance2().hideTileOption();
                    break;
            }
        }
    };

    /**
     * LONG_CLICK_PERIOD is the platform long-press timeout in milliseconds; the tolerances are in
     * raw screen pixels, so a finger drifting more than 5 px on either axis cancels the gesture.
     */
    long downTime, LONG_CLICK_PERIOD = ViewConfiguration.getLongPressTimeout(), xMoveTolerance = 5, yMoveTolerance = 5;
    float downX, downY;

    /**
     * SHOW_USERNAME_TIMEOUT, 1000 ms, is the delay before the HIDE_* messages fire after a click
     * or long click.
     */
    long SHOW_USERNAME_TIMEOUT = 1000L, OTHER_BUTTON_TIMEOUT = 2000L;

    /**
     * Local tile for the signed-in user, taken from the session. The camera view fills the frame,
     * and the name label is centred above it. The landing overlay is added last, so it draws on
     * top of both.
     */
    public OncamVideoTileBase(Context context, int colorBackground) {
        super(context);

        this.tileColour = colorBackground;

        userInfo = OncamApplication.getInstance().getSession().getCurrentUserInfo();
        setClipChildren(false);
        setClipToPadding(false);

        videoTile = new OncamLocalVideoTile(context, userInfo.getUserId());
        addView(videoTile, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setBackgroundColor(Color.BLACK);

        fullNameTextView = new TextView(context);
        RelativeLayout.LayoutParams layoutParamsPause = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPause.addRule(RelativeLayout.CENTER_IN_PARENT);
        fullNameTextView.setText(UiUtils.getLocalizedFullName(userInfo.getFirstName(), userInfo.getLastName()));
        // shadow is set on the text only
        fullNameTextView.setShadowLayer(10, 0, 0, Color.BLACK);
        addView(fullNameTextView, layoutParamsPause);
        fullNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        fullNameTextView.setVisibility(View.GONE);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent, so its XML layout params are not applied; the MATCH_PARENT
        // params passed to addView below set its size.
        localTileOverlayLayout = (RelativeLayout) layoutInflater.inflate(R.layout.v5_oncam_landing_page_overlay, null);

        RelativeLayout.LayoutParams layoutParamsLocalVideo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(localTileOverlayLayout, layoutParamsLocalVideo);
    }

    /**
     * Remote tile for the given user. Child views go into tile_base_layout and
     * custom_overlay_layout, which are looked up on this view, so those ids must already exist
     * once super(context) returns. The constructor ends by starting the join animation.
     */
    public OncamVideoTileBase(Context context, UserInfo userInfo, int colorBackground) {
        super(context);

        this.tileColour = colorBackground;
        this.userInfo = userInfo;

        // Emoji size is 28 dp converted to pixels for the current screen, so particles look the
        // same size on any density.
        int width = UiUtils.dpToPx(getContext(), 28);
        Bitmap smile = BitmapFactory.decodeResource(getResources(), R.drawable.call_emoji_1f618);
        Bitmap face_with_heart_eyes = BitmapFactory.decodeResource(getResources(), R.drawable.call_emoji_1f60d);
        Bitmap circus_tent = BitmapFactory.decodeResource(getResources(), R.drawable.call_emoji_1f389);
        Bitmap balloon = BitmapFactory.decodeResource(getResources(), R.drawable.call_emoji_1f388);
        Bitmap gift_icon = BitmapFactory.decodeResource(getResources(), R.drawable.call_emoji_1f381);
        Bitmap heart_with_sparkles = BitmapFactory.decodeResource(getResources(), R.drawable.call_emoji_1f496);
        Bitmap confetti = BitmapFactory.decodeResource(getResources(), R.drawable.call_emoji_1f38a);

        // The last argument false turns off bilinear filtering when each decoded image is scaled
        // to the width-by-width square.
        smile = Bitmap.createScaledBitmap(smile, width, width, false);
        face_with_heart_eyes = Bitmap.createScaledBitmap(face_with_heart_eyes, width, width, false);
        circus_tent = Bitmap.createScaledBitmap(circus_tent, width, width, false);
        balloon = Bitmap.createScaledBitmap(balloon, width, width, false);
        gift_icon = Bitmap.createScaledBitmap(gift_icon, width, width, false);
        heart_with_sparkles = Bitmap.createScaledBitmap(heart_with_sparkles, width, width, false);
        confetti = Bitmap.createScaledBitmap(confetti, width, width, false);

        bitmapList.add(smile);
        bitmapList.add(face_with_heart_eyes);
        bitmapList.add(circus_tent);
        bitmapList.add(balloon);
        bitmapList.add(gift_icon);
        bitmapList.add(heart_with_sparkles);
        bitmapList.add(confetti);

        setClipChildren(false);
        setClipToPadding(false);

        // Video fills tile_base_layout; the name label and the join/paused overlay are added to
        // custom_overlay_layout, so they draw in that layout rather than directly on this frame.
        videoTile = new OncamVideoTile(context, userInfo.getUserId(), userInfo.getProfilePictureUrl());
        ((RelativeLayout) findViewById(R.id.tile_base_layout)).addView(videoTile, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setBackgroundColor(Color.BLACK);

        fullNameTextView = new TextView(context);
        RelativeLayout.LayoutParams layoutParamsPause = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPause.addRule(RelativeLayout.CENTER_IN_PARENT);
        fullNameTextView.setText(UiUtils.getLocalizedFullName(userInfo.getRealname()));
        // shadow is set on the text only
        fullNameTextView.setShadowLayer(10, 0, 0, Color.BLACK);
        ((RelativeLayout) findViewById(R.id.custom_overlay_layout)).addView(fullNameTextView, layoutParamsPause);
        fullNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        fullNameTextView.setVisibility(View.GONE);

        remoteTileOverlayLayout = LayoutInflater.from(context).inflate(R.layout.v5_oncam_call_join_bg_layout, null);

        pauseVideoLayout = (RelativeLayout) remoteTileOverlayLayout.findViewById(R.id.video_paused_base_view);
        isJoiningLayout = (RelativeLayout) remoteTileOverlayLayout.findViewById(R.id.is_joining_base_layout);

        RelativeLayout.LayoutParams overlayParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        ((RelativeLayout) findViewById(R.id.custom_overlay_layout)).addView(remoteTileOverlayLayout, overlayParam);

        showCallJoinAnimation();
    }

    /**
     * True releases the keep-screen-on flag of the OncamGoLive2 window and shows the local
     * overlay; false sets the flag again and hides the overlay. The indicator is rebuilt only when
     * the overlay was not already visible, so repeated calls with true keep the same spinner.
     */
    @Override
    public void toggleShadow(boolean showShadow) {
        if (showShadow) {

            if (OncamGoLive2.getInstance() != null) {
                OncamGoLive2.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            if (localTileOverlayLayout != null) {
                if (localTileOverlayLayout.getVisibility() != View.VISIBLE) {
                    // The old indicator is hidden and the reference cleared before removeAllViews,
                    // so at most one indicator lives in the overlay at a time.
                    if (avi != null) {
                        try {
                            avi.hide();
                        } catch (Exception ignored) {
                        } finally {
                            avi = null;
                        }
                    }
                    localTileOverlayLayout.removeAllViews();
                    localTileOverlayLayout.setVisibility(View.VISIBLE);

                    // The spinner is only added in application mode; otherwise the overlay is
                    // shown empty.
                    if (OncamClientBridge.isApplicationMode()) {
                        avi = new AVLoadingIndicatorView(getContext());
                        String indicator = "BallPulseIndicator";
                        try {
                            // nextInt(28) gives an index from 0 to 27, so each call picks one of
                            // the 28 names at random; the default name stays in use if the lookup
                            // throws.
                            indicator = indicators[random.nextInt(indicators.length)];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        avi.setIndicator(indicator);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.dimen_44dp);
                        layoutParams.height = (int) getContext().getResources().getDimension(R.dimen.dimen_44dp);
                        // -1 is RelativeLayout.TRUE, which enables centring for this rule.
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        avi.setLayoutParams(layoutParams);
                        localTileOverlayLayout.addView(avi);
                        avi.show();
                    }
                }
            }

        } else {

            if (OncamGoLive2.getInstance() != null) {
                OncamGoLive2.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            if (localTileOverlayLayout != null) {
                if (localTileOverlayLayout.getVisibility() == View.VISIBLE) {
                    if (avi != null) {
                        try {
                            avi.hide();
                        } catch (Exception ignored) {
                        } finally {
                            avi = null;
                        }
                    }
                    localTileOverlayLayout.removeAllViews();
                }
                // Runs even when the overlay was already hidden, so the false branch always leaves
                // it GONE.
                localTileOverlayLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getTileColour() {
        return tileColour;
    }

    /**
     * If the cached user has no usable first name, the call manager's record for the same id
     * replaces it. Once a record with a first name is found, later calls skip the lookup. If no
     * record is found, the original object is returned.
     */
    public UserInfo getUserInfo() {
        if (userInfo.getFirstName() == null || userInfo.getFirstName().trim().isEmpty()) {
            if (CallManager.getInstance() != null) {
                UserInfo userInfox = CallManager.getInstance().findUserInfo(userInfo.getUserId());
                if (userInfox != null) {
                    userInfo = userInfox;
                }
            }
        }
        return userInfo;
    }

    /**
     * Passing true hides every remote overlay and cancels the 5 s join timeout; passing false
     * shows the paused panel. Local tiles ignore the call.
     */
    @Override
    public void toggleVideoPauseView(boolean a_enablePausedView) {
        // remote tiles only: show or hide the paused and joining overlays
        if (!isLocal()) {
            if (remoteTileOverlayLayout != null) {
                if (a_enablePausedView) {
                    JoinCallTimeout.removeMessages(JOIN_CALL_ANIM_REMOVE);
                    removeCallJoinAnimation();
                    removeVideoPausedUI();
                } else {
                    showVideoPausedUI();
                }
            }
        }
    }

    /**
     * Acts only while the paused panel is visible; when only the joining panel is up, this does
     * nothing. That is why the caller runs removeCallJoinAnimation first.
     */
    private void removeVideoPausedUI() {
        if (pauseVideoLayout.getVisibility() == View.VISIBLE) {
            remoteTileOverlayLayout.setVisibility(View.GONE);
            pauseVideoLayout.setVisibility(GONE);
            isJoiningLayout.setVisibility(GONE);
        }
    }

    private void showVideoPausedUI() {
        if (pauseVideoLayout.getVisibility() != View.VISIBLE) {
            isJoiningLayout.setVisibility(GONE);
            remoteTileOverlayLayout.setVisibility(View.VISIBLE);
            remoteTileOverlayLayout.findViewById(R.id.root_base_layout).setBackgroundColor(tileColour);
            String realName = getUserInfo().getRealname();
            if (realName != null) {
                ((TextView) remoteTileOverlayLayout.findViewById(R.id.full_name)).setText(UiUtils.getLocalizedFullName(realName));
            } else {
                ((TextView) remoteTileOverlayLayout.findViewById(R.id.full_name)).setText("@" + getUserInfo().getUserName());
            }
            pauseVideoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only while the joining panel is visible. It cancels a particle start that has not yet run
     * and stops any running system. It then hides the whole overlay.
     */
    private void removeCallJoinAnimation() {
        if (isJoiningLayout.getVisibility() == View.VISIBLE) {

            particleHandler.removeCallbacks(particleStartTask);
            if (particleSystem != null) {
                particleSystem.stopEmitting();
                particleSystem.cancel();
            }

            remoteTileOverlayLayout.setVisibility(GONE);
            pauseVideoLayout.setVisibility(GONE);
            isJoiningLayout.setVisibility(GONE);
        }
    }

    /**
     * Guarded by the joining panel's visibility, so a second call while joining does not post a
     * second particle task or timeout. The particles start 500 ms later; the paused fallback
     * follows at 5000 ms unless removed.
     */
    private void showCallJoinAnimation() {
        if (isJoiningLayout.getVisibility() != View.VISIBLE) {
            UiUtils.logLn("PG: JOIN_CALL_ANIMATION_ISSUE: 0: userId: " + userInfo.getUserId() + ", showCallJoinAnimation");
            pauseVideoLayout.setVisibility(GONE);

            remoteTileOverlayLayout.setVisibility(View.VISIBLE);
            isJoiningLayout.setVisibility(View.VISIBLE);
            remoteTileOverlayLayout.findViewById(R.id.root_base_layout).setBackgroundColor(tileColour);
            String realName = getUserInfo().getRealname();
            if (realName != null) {
                ((TextView) remoteTileOverlayLayout.findViewById(R.id.full_name_)).setText(UiUtils.getLocalizedFullName(realName));
            } else {
                ((TextView) remoteTileOverlayLayout.findViewById(R.id.full_name_)).setText("@" + getUserInfo().getUserName());
            }

            particleStartTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Up to 80 emoji particles chosen from bitmapList live for 10 s inside the
                        // joining panel. They start with speeds from 0 to 0.25 and angles from 0
                        // to 180 degrees, which are the downward directions in screen coordinates.
                        // They then accelerate slowly downward at 90 degrees and spin at 144
                        // degrees per second. Five are emitted per second from the emitter view. A
                        // failure leaves the tile without particles instead of crashing.
                        particleSystem = new ParticleSystem(isJoiningLayout, 80, bitmapList, 10000);
                        particleSystem.setSpeedModuleAndAngleRange(0f, 0.25f, 0, 180);
                        particleSystem.setAcceleration(0.000017f, 90);
                        particleSystem.setRotationSpeed(144);
                        particleSystem.emit(remoteTileOverlayLayout.findViewById(R.id.emitter_view), 5);
                    } catch (Exception ignored) {
                    }
                }
            };
            particleHandler.postDelayed(particleStartTask, 500);

            JoinCallTimeout.sendEmptyMessageDelayed(JOIN_CALL_ANIM_REMOVE, 5000);
        }
    }

    /**
     * Hand-rolled gesture detection from raw screen coordinates. For example, with a 500 ms
     * timeout, a down at (100, 200) and an up at (103, 202) after 150 ms stays inside both 5 px
     * tolerances and is under 500 ms, so CLICK is sent at once. If the finger is held for 600 ms,
     * LONG_CLICK has already fired and the up adds nothing.
     */
    @Override
    public void onCTouchEvent(final int id, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                downTime = System.currentTimeMillis();
                // Clearing stale messages from an earlier touch before arming the long-click timer
                // keeps each gesture independent.
                ClickAndLongClickHandler.removeMessages(CLICK);
                ClickAndLongClickHandler.removeMessages(LONG_CLICK);
                ClickAndLongClickHandler.sendEmptyMessageDelayed(LONG_CLICK, LONG_CLICK_PERIOD);
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getRawX();
                float currentY = event.getRawY();
                if (Math.abs(currentX - downX) > xMoveTolerance || Math.abs(currentY - downY) > yMoveTolerance) {
                    ClickAndLongClickHandler.removeMessages(CLICK);
                    ClickAndLongClickHandler.removeMessages(LONG_CLICK);
                }
                break;
            case MotionEvent.ACTION_UP:
                currentX = event.getRawX();
                currentY = event.getRawY();
                long currentTime = System.currentTimeMillis();
                // Moving too far before lifting counts as a drag, so neither gesture fires.
                if (Math.abs(currentX - downX) > xMoveTolerance || Math.abs(currentY - downY) > yMoveTolerance) {
                    ClickAndLongClickHandler.removeMessages(CLICK);
                    ClickAndLongClickHandler.removeMessages(LONG_CLICK);
                    break;
                }
                if (currentTime - downTime < LONG_CLICK_PERIOD) {
                    //CLICK
                    ClickAndLongClickHandler.removeMessages(LONG_CLICK);
                    ClickAndLongClickHandler.sendEmptyMessageDelayed(CLICK, 0);
                }
                break;
        }
    }

    /**
     * Cancels delayed work that would otherwise touch this view after it left the window: the
     * pending particle start, pending gestures and a running particle system.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        particleHandler.removeCallbacks(particleStartTask);
        ClickAndLongClickHandler.removeMessages(CLICK);
        ClickAndLongClickHandler.removeMessages(LONG_CLICK);

        if (particleSystem != null) {
            particleSystem.stopEmitting();
            particleSystem.cancel();
        }
    }

    /**
     * Only the local camera tile exposes a SurfaceTexture; remote tiles return null.
     */
    public SurfaceTexture getSurfaceTexture() {
        if (videoTile instanceof OncamLocalVideoTile) {
            return ((OncamLocalVideoTile) videoTile).getSurfaceTexture();
        } else {
            return null;
        }
    }

    private static final String[] indicators = new String[]{
            "BallPulseIndicator",
            "BallGridPulseIndicator",
            "BallClipRotateIndicator",
            "BallClipRotatePulseIndicator",
            "SquareSpinIndicator",
            "BallClipRotateMultipleIndicator",
            "BallPulseRiseIndicator",
            "BallRotateIndicator",
            "CubeTransitionIndicator",
            "BallZigZagIndicator",
            "BallZigZagDeflectIndicator",
            "BallTrianglePathIndicator",
            "BallScaleIndicator",
            "LineScaleIndicator",
            "LineScalePartyIndicator",
            "BallScaleMultipleIndicator",
            "BallPulseSyncIndicator",
            "BallBeatIndicator",
            "LineScalePulseOutIndicator",
            "LineScalePulseOutRapidIndicator",
            "BallScaleRippleIndicator",
            "BallScaleRippleMultipleIndicator",
            "BallSpinFadeLoaderIndicator",
            "LineSpinFadeLoaderIndicator",
            "TriangleSkewSpinIndicator",
            "PacmanIndicator",
            "BallGridBeatIndicator",
            "SemiCircleSpinIndicator"
    };

    /**
     * The hit test treats the tile's margins and layout size as its rectangle and the raw down
     * point as inside it. For example, leftMargin 0, topMargin 300, width 540 and height 400
     * accept a down strictly inside x 0 to 540 and y 300 to 700. The local tile and the current
     * user never open tile options.
     */
    public void onTileLongClick() {
        // get from top or left
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int width = params.width;
        int height = params.height;
        int startX = params.leftMargin;
        int startY = params.topMargin;
        int endX = startX + width;
        int endY = startY + height;
        if (downX > startX && downX < endX && downY > startY && downY < endY) {

            if (!isLocal() && !(userInfo.getUserId() == OncamApplication.getInstance().getSession().getCurrentUserId())) {
                if (OncamGoLive.getInstance2() != null && !OncamGoLive.getInstance2().isFinishing()) {
                    // Both branches schedule the same hideTileOption after one second; only the
                    // message code differs, by whether the activity reports the viewer as a
                    // chatter.
                    if (OncamGoLive.getInstance2().isChatter()) {
                        ClickAndLongClickHandler.removeMessages(HIDE_REMOVE_VIDEO);
                        ClickAndLongClickHandler.sendEmptyMessageDelayed(HIDE_REMOVE_VIDEO, SHOW_USERNAME_TIMEOUT);
                    } else {
                        ClickAndLongClickHandler.removeMessages(HIDE_ADD_FRIEND);
                        ClickAndLongClickHandler.sendEmptyMessageDelayed(HIDE_ADD_FRIEND, SHOW_USERNAME_TIMEOUT);
                    }
                    // Hands the tile's layout params and user to the activity so it can place the
                    // tile options relative to this tile.
                    OncamGoLive.getInstance2().onTileLayout(params, userInfo);
                }
            }
        }
    }

    /**
     * Uses the same margin-based hit test as onTileLongClick. It logs the values it compared, then
     * opens this user's profile and schedules the name label to be hidden one second later.
     */
    public void onTileClick() {
        // get from top or left
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int width = params.width;
        int height = params.height;
        int startX = params.leftMargin;
        int startY = params.topMargin;
        int endX = startX + width;
        int endY = startY + height;
        UiUtils.logLn("PG: TOUCH_ISSUE: userId   : " + getUserId());
        UiUtils.logLn("PG: TOUCH_ISSUE: downX    : " + downX);
        UiUtils.logLn("PG: TOUCH_ISSUE: downY    : " + downY);
        UiUtils.logLn("PG: TOUCH_ISSUE: startX   : " + startX);
        UiUtils.logLn("PG: TOUCH_ISSUE: endX     : " + endX);
        UiUtils.logLn("PG: TOUCH_ISSUE: startY   : " + startY);
        UiUtils.logLn("PG: TOUCH_ISSUE: endY     : " + endY);
        if (downX > startX && downX < endX && downY > startY && downY < endY) {
            OncamGoLive.getInstance2().openProfile(userInfo);
            ClickAndLongClickHandler.removeMessages(HIDE_USERNAME);
            ClickAndLongClickHandler.sendEmptyMessageDelayed(HIDE_USERNAME, SHOW_USERNAME_TIMEOUT);
        }
    }
}
