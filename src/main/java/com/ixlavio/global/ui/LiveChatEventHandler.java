/*
 * Forwards the call engine's listener events for one OncamLiveChat. start registers the single
 * listener field with the ClientDelegate singleton and stop removes it, so events reach the screen
 * only between those two calls. Connection, publishing and host events become empty messages on
 * the handler given to the constructor. Invite, kick and recording events go through
 * sendScreenEvent. Room info, tile layouts, frame rate and room results go through protected hooks
 * that post to the chat's UI thread, so a subclass can override any of these routes; callbacks
 * with empty bodies are dropped.
 */
package com.ixlavio.global.ui;

import android.os.Handler;

import com.ixlavio.global.client.ClientDelegate;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.v5.CallEventHandler;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;

/**
 * Passes the call engine's callbacks (ClientDelegate) on to the legacy call screen, as
 * CallEventHandler does for the live hub: room info, tile layouts and frame rates run on its UI thread,
 * the other events become the message codes of OncamLiveChat's messageHandler (14/15 publishing, 16/17
 * connected and reconnected, 18 dropped, 20 failed, 21 restored, 22/23 host entered and left, 25
 * host is off, 0 kicked, 1 invited, 6-11 group recording). ClientConnection starts it for
 * connections made from the screen and stops it when the connection is destroyed. Another call
 * screen (the drop-in) reuses these codes through its own handler and overrides the hooks below.
 */
public class LiveChatEventHandler extends CallEventHandler {

	private static final String TAG = LiveChatEventHandler.class.getSimpleName();
	private final OncamLiveChat chat;
	private final Handler handler;

	public LiveChatEventHandler(OncamLiveChat chat) {
		// The public constructor uses the chat's own messageHandler; the protected one lets a
		// subclass send the same codes to a different handler.
		this(chat, chat.messageHandler);
	}

	protected LiveChatEventHandler(OncamLiveChat chat, Handler handler) {
		super(null);
		this.chat = chat;
		this.handler = handler;
	}

	@Override
	public void start() {
		// start and stop add and remove the same final listener instance, so removeListener finds
		// exactly what addListener registered.
		ClientDelegate.getInstance().addListener(listener);
	}

	@Override
	public void stop() {
		ClientDelegate.getInstance().removeListener(listener);
	}

	private void send(int what) {
		// The code is only queued here; the handler processes it later on its own looper's thread,
		// not on the engine's callback thread.
		handler.sendEmptyMessage(what);
	}

	/** Invites, kicks and group recording (0, 1, 6-11): only the legacy call screen handles these. */
	protected void sendScreenEvent(int what) {
		// Kept separate from send so that a subclass can override it to drop or reroute the events
		// only the legacy screen understands.
		send(what);
	}

	protected void onRoomInfo(final RoomInfo roomInfo) {
		chat.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The runnable can run after the screen has begun finishing, so the update is
				// skipped then; onLmmdNv has no such check.
				if (!chat.isFinishing()) {
					chat.updateRoomInfo(roomInfo);
				}
			}
		});
	}

	protected void onLmmdNv(final ArrayList<LMMD> lmmdNv) {
		chat.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chat.onIncomingLmmdNv(lmmdNv, false);
			}
		});
	}

	protected void onFps(final float fps) {
		chat.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!chat.isFinishing()) {
					chat.setFrameRate(fps);
				}
			}
		});
	}

	protected void onMakePublic(final int answer) {
		chat.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An answer of 0 means success: 0 gives true, and any other value gives false.
				chat.onMakePublicResult(answer == 0);
			}
		});
	}

	protected void onUpdateRoom(final int answer) {
		chat.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chat.onUpdateRoomResult(answer == 0);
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
			// Code 2 maps to 25 both here and in onConnectionFailed2; for example, a drop with
			// code 3 sends 18, while a failure with code 3 sends 20.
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
			onRoomInfo(roomInfo);
		}

		@Override
		public void onIncomingInvite2() {
			sendScreenEvent(1);
		}

		@Override
		public void onIncomingKick2() {
			sendScreenEvent(0);
		}

		@Override
		public void onRecordingStarted2() {
			sendScreenEvent(9);
		}

		@Override
		public void onRecordingStopped2() {
			sendScreenEvent(10);
		}

		@Override
		public void onRecordingCancelled2() {
			sendScreenEvent(11);
		}

		@Override
		public void onIncomingLmmd2(int videoWidth, int videoHeight, int pointOffsetX, int pointOffsetY, int pointWidth,
				int pointHeight) {
		}

		@Override
		public void onIncomingLmmdNv2(final ArrayList<LMMD> lmmdNv) {
			onLmmdNv(lmmdNv);
		}

		@Override
		public void onStreamAdapted2(boolean forceKeyFrame, float fps, int videoBitrate, int audioBitrate, float packetLoss) {
			// Only the frame rate is used; forceKeyFrame, the bitrates and packet loss are
			// ignored.
			onFps(fps);
		}

		@Override
		public void onMakeRoomPublicResult(int answer) {
			onMakePublic(answer);
		}

		@Override
		public void onUpdateRoomResult(int answer) {
			onUpdateRoom(answer);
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
			// A failed start and a failed stop both send 8, so the screen cannot tell which one
			// failed; success sends 6 for start and 7 for stop.
			sendScreenEvent(answer == 0 ? 6 : 8);
		}

		@Override
		public void onStopRecordingResult(int answer) {
			sendScreenEvent(answer == 0 ? 7 : 8);
		}

		@Override
		public void onCancelRecordingResult(int answer) {
			// A successful cancel sends nothing here; the screen learns of it through
			// onRecordingCancelled2, which sends 11.
			if (answer != 0) {
				sendScreenEvent(8);
			}
		}

		@Override
		public void onMetaDataReceived() {
		}
	};
}
