/*
 * Offers three in-call actions: mute or unmute the mic, flip the camera, and a room action, and
 * applies the chosen one to the live call. onResume sets the mic and room labels from CallManager
 * and the OncamGoLive instance and re-enables clicks. SettingsClickListener handles only one tap
 * at a time, and after a successful action it calls the activity's onBackPressed. Views are looked
 * up in onActivityCreated, and onResume relies on those references.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.activity.OncamGoLive2;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.video.v5.OncamCameraManager;

import java.util.Locale;

public class CallSettingsFragment extends BaseFragment {

    private final static String logTag = CallSettingsFragment.class.getSimpleName();

    private DisplayImageOptions imageOptions;

    private RelativeLayout muteMicLayout;
    private RelativeLayout flipCamLayout;
    private RelativeLayout lockRoomLayout;

    private TextView lockRoomTextView;
    private TextView muteTextView;

    private ImageView muteImageView;

    // Ignores further click events until the fragment is resumed again
    boolean clickPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.v5_call_settings, null);
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(logTag, "");
        // Avatar drawable for loading, empty URI and failure, cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true).cacheOnDisc(true).build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.TRACE(logTag, "");

        // One listener is shared by all three rows and tells them apart by view id.
        View.OnClickListener l = new SettingsClickListener();

        muteMicLayout = (RelativeLayout) getView().findViewById(R.id.mute_mic);
        flipCamLayout = (RelativeLayout) getView().findViewById(R.id.flip_cam);
        lockRoomLayout = (RelativeLayout) getView().findViewById(R.id.lock_room);
        lockRoomTextView = (TextView) getView().findViewById(R.id.lock_room_text_view);
        muteTextView = (TextView) getView().findViewById(R.id.mute_text_view);
        muteImageView = (ImageView) getView().findViewById(R.id.mute_image_view);

        muteMicLayout.setOnClickListener(l);
        flipCamLayout.setOnClickListener(l);
        lockRoomLayout.setOnClickListener(l);

    }

    @Override
    public void onResume() {
        Log.TRACE(logTag, "");
        super.onResume();

        // Labels are refreshed only when the activity instance exists; otherwise the layout's own
        // text stays.
        if (null != OncamGoLive.getInstance2()) {

            boolean isAudioMuted = CallManager.getInstance().isAudioMuted();
            if (isAudioMuted) {
                // set the mic button to "unmute mic"
                muteTextView.setText(getString(R.string.unmute_mic));
                muteImageView.setSelected(false);
            } else {
                // set the mic button to "mute mic"
                muteTextView.setText(getString(R.string.mute_mic));
                muteImageView.setSelected(true);
            }
            // Chatters get a lock or unlock label depending on isAutoLeave. Everyone else gets
            // leave_room_message formatted with the server name in the default locale.
            if (OncamGoLive2.getInstance().isChatter()) {
                if (OncamGoLive.getInstance2().isAutoLeave()) {
                    lockRoomTextView.setText(getString(R.string.unlock_room));
                } else {
                    lockRoomTextView.setText(getString(R.string.lock_room));
                }
            } else {
                String selfName = OncamGoLive.getInstance2().getServerName();
                String messageFormat = getResources().getString(R.string.leave_room_message);
                String message = String.format(Locale.getDefault(), messageFormat, selfName);
                lockRoomTextView.setText(message);
            }
        }

        // Reset last, so that taps are accepted again once the labels match the current state.
        clickPending = false;
    }

    @Override
    public void onPause() {
        Log.TRACE(logTag, "");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.TRACE(logTag, "");
        super.onDestroy();
    }

    /**
     * Slides in from the top when shown.
     */
    @Override
    public int getEnterAnimation() {
        Log.TRACE(logTag, "");
        return R.anim.translate_top_down;
    }

    /**
     * Slides back up when removed.
     */
    @Override
    public int getExitAnimation() {
        Log.TRACE(logTag, "");
        return R.anim.translate_bottom_up;
    }

    /**
     * If a branch's condition fails, no onBackPressed runs and clickPending stays true, so further
     * taps are ignored until the next onResume.
     */
    private class SettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (!clickPending) {
                // Click event processing is started
                clickPending = true;
            } else {
                // Return if any click event is in process
                return;
            }
            int id = view.getId();
            if (id == R.id.mute_mic) {// Toggle microphone mute
                // Toggles only while the mic is on. CallManager's mute flag and the stored mute
                // state are both flipped so that they stay in agreement.
                if (OncamGoLive.getInstance2() != null && CallManager.getInstance().isMicOn()) {
                    // Check if audio is mute or not
                    if(CallManager.getInstance().isAudioMuted()){
                        // audio is muted, unmute it
                        CallManager.getInstance().setAudioMuted(false);
                        //unmute mic
                        CommonUtils.setMicMuteState(OncamApplication.getContext(), false);
                    }else {
                        // audio is not muted, mute it
                        CallManager.getInstance().setAudioMuted(true);
                        //mute mic.
                        CommonUtils.setMicMuteState(OncamApplication.getContext(), true);
                    }

                    OncamGoLive.getInstance2().onBackPressed();
                }

            } else if (id == R.id.flip_cam) {// Toggle camera
                // Does nothing without a current camera manager.
                if (OncamCameraManager.getCurrentInstance() != null) {
                    OncamCameraManager.getCurrentInstance().toggleCamera();
                    OncamGoLive.getInstance2().onBackPressed();
                }
            } else if (id == R.id.lock_room) {// Lock room
                // A chatter in auto-leave rejoins, and a chatter not in auto-leave leaves the
                // call. A non-chatter starts a new call with a null argument. In every case the
                // panel is then closed through onBackPressed.
                if (OncamGoLive.getInstance2() != null) {
                    if (OncamGoLive.getInstance2().isChatter()) {
                        if (OncamGoLive.getInstance2().isAutoLeave()) {
                            OncamGoLive.getInstance2().rejoinCall();
                        } else {
                            OncamGoLive.getInstance2().leaveCall();
                        }
                    } else {
                        if (CallManager.getInstance() != null) {
                            CallManager.getInstance().startNewCall(null);
                        }
                    }
                    OncamGoLive.getInstance2().onBackPressed();
                }
            }
        }
    }
}
