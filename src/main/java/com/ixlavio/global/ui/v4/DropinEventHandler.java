package com.ixlavio.global.ui.v4;

import com.ixlavio.global.client.ClientDelegate;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.v5.CallEventHandler;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;

/**
 * Passes the call engine's callbacks (ClientDelegate) on to the drop-in screen, as
 * LiveChatEventHandler does for the legacy call screen: room info, tile layouts and room updates
 * run on the screen's UI thread, the other events become the message codes of its uiHandler (14/15
 * publishing, 16/17 connected and reconnected, 18 dropped, 20 failed, 21 restored, 22/23 host
 * entered and left, 25 host is off). ClientConnection starts it for connections made from the
 * screen and stops it when the connection is destroyed.
 */
public class DropinEventHandler extends CallEventHandler {

	private static final String TAG = DropinEventHandler.class.getSimpleName();
	private final OncamDropinTransparentActivity dropin;

	public DropinEventHandler(OncamDropinTransparentActivity dropin) {
		super(null);
		this.dropin = dropin;
	}

	@Override
	public void start() {
		ClientDelegate.getInstance().addListener(listener);
	}

	@Override
	public void stop() {
		ClientDelegate.getInstance().removeListener(listener);
	}

	private void send(int what) {
		dropin.uiHandler.sendEmptyMessage(what);
	}

	private void onUi(Runnable r) {
		dropin.runOnUiThread(() -> {
			if (!dropin.isFinishing()) {
				r.run();
			}
		});
	}

	private final ClientDelegate.ClientListener listener = new ClientDelegate.ClientListener() {
		@Override
		public void onConnectionEstablished2(boolean isReconnection) {
			send(isReconnection ? 17 : 16);
		}

		@Override
		public void onConnectionDropped2(int code, String reason) {
			Log.DEBUG(TAG, "dropped " + code + " " + reason);
			send(code == 2 ? 25 : 18);
		}

		@Override
		public void onConnectionFailed2(int code, String reason) {
			Log.DEBUG(TAG, "failed " + code + " " + reason);
			send(code == 2 ? 25 : 20);
		}

		@Override
		public void onConnectionRestored2() {
			send(21);
		}

		@Override
		public void onPublishingStarted2() {
			send(14);
		}

		@Override
		public void onPublishingStopped2() {
			send(15);
		}

		@Override
		public void onPlaybackStarted2() {
		}

		@Override
		public void onPlaybackStopped2() {
		}

		@Override
		public void onVideoInputPaused2() {
		}

		@Override
		public void onVideoInputResumed2() {
		}

		@Override
		public void onAudioInputPaused2() {
		}

		@Override
		public void onAudioInputResumed2() {
		}

		@Override
		public void onIncomingUserPause2(String username) {
		}

		@Override
		public void onIncomingUserUnpause2(String username) {
		}

		@Override
		public void onHostEntered2() {
			send(22);
		}

		@Override
		public void onHostLeft2() {
			send(23);
		}

		@Override
		public void onRoomInfoUpdated2(final RoomInfo roomInfo) {
			onUi(() -> dropin.updateRoomInfo(roomInfo));
		}

		@Override
		public void onIncomingInvite2() {
		}

		@Override
		public void onIncomingKick2() {
		}

		@Override
		public void onRecordingStarted2() {
		}

		@Override
		public void onRecordingStopped2() {
		}

		@Override
		public void onRecordingCancelled2() {
		}

		@Override
		public void onIncomingLmmd2(int videoWidth, int videoHeight, int pointOffsetX, int pointOffsetY, int pointWidth,
				int pointHeight) {
		}

		@Override
		public void onIncomingLmmdNv2(final ArrayList<LMMD> lmmdNv) {
			onUi(() -> dropin.onLmmdReceived(lmmdNv, false));
		}

		@Override
		public void onStreamAdapted2(boolean forceKeyFrame, float fps, int videoBitrate, int audioBitrate, float packetLoss) {
			onUi(() -> dropin.adaptFps(fps));
		}

		@Override
		public void onMakeRoomPublicResult(int answer) {
		}

		@Override
		public void onUpdateRoomResult(final int answer) {
			onUi(() -> dropin.onUpdateRoomResult(answer == 0));
		}

		@Override
		public void onSetRoomTitleResult(int answer) {
		}

		@Override
		public void onMakeVisibleResult(int answer) {
		}

		@Override
		public void onUserInviteResult(int answer, UserInfo userInfo) {
		}

		@Override
		public void onUserKickResult(int answer, UserInfo userInfo) {
		}

		@Override
		public void onStartRecordingResult(int answer) {
		}

		@Override
		public void onStopRecordingResult(int answer) {
		}

		@Override
		public void onCancelRecordingResult(int answer) {
		}

		@Override
		public void onMetaDataReceived() {
		}
	};
}
