package com.ixlavio.global.ui.v4;

import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.ui.LiveChatEventHandler;

import java.util.ArrayList;

/**
 * Passes the call engine's callbacks (ClientDelegate) on to the drop-in screen, as
 * LiveChatEventHandler does for the legacy call screen: room info, tile layouts and room updates
 * run on the screen's UI thread, the other events become the message codes of its uiHandler (14/15
 * publishing, 16/17 connected and reconnected, 18 dropped, 20 failed, 21 restored, 22/23 host
 * entered and left, 25 host is off). ClientConnection starts it for connections made from the
 * screen and stops it when the connection is destroyed.
 */
public class DropinEventHandler extends LiveChatEventHandler {

	private final OncamDropinTransparentActivity dropin;

	public DropinEventHandler(OncamDropinTransparentActivity dropin) {
		super(null, dropin.uiHandler);
		this.dropin = dropin;
	}

	private void onUi(final Runnable r) {
		dropin.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!dropin.isFinishing()) {
					r.run();
				}
			}
		});
	}

	@Override
	protected void sendScreenEvent(int what) {
	}

	@Override
	protected void onRoomInfo(final RoomInfo roomInfo) {
		onUi(new Runnable() {
			@Override
			public void run() {
				dropin.updateRoomInfo(roomInfo);
			}
		});
	}

	@Override
	protected void onLmmdNv(final ArrayList<LMMD> lmmdNv) {
		onUi(new Runnable() {
			@Override
			public void run() {
				dropin.onLmmdReceived(lmmdNv, false);
			}
		});
	}

	@Override
	protected void onFps(final float fps) {
		onUi(new Runnable() {
			@Override
			public void run() {
				dropin.adaptFps(fps);
			}
		});
	}

	@Override
	protected void onMakePublic(int answer) {
	}

	@Override
	protected void onUpdateRoom(final int answer) {
		onUi(new Runnable() {
			@Override
			public void run() {
				dropin.onUpdateRoomResult(answer == 0);
			}
		});
	}
}
