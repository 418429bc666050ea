/*
 * Checks how a live call ends for a guest or a host, how the incoming call screen behaves, and
 * where video tiles are placed. Tests build their state with LiveTest's helpers, then drive the
 * Backend rooms stub to drop, end or cut a call. They use later to move the main looper's clock so
 * the app's timers fire. await then polls until the stub and CallManager agree, and
 * bobHostsHisOwnRoom is the shared end state for the guest tests.
 */
package com.ixlavio.global.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.IncomingCallScreen;
import com.ixlavio.global.ui.v5.fragments.GoLiveFriendsFragment;
import com.ixlavio.global.video.v5.VideoTileBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.liboncam.Backend;

/** The rules live calls rest on: how a call ends, the ringing screen, where tiles go. */
public class CallStateTest extends LiveTest {

	/**
	 * This holds only when the stub has a room for Bob that Bob hosts and CallManager is both in
	 * host mode and connected, so a half-started room does not pass.
	 */
	private boolean bobHostsHisOwnRoom() {
		return Backend.get().rooms.roomOf(bob.id) != null && Backend.get().rooms.roomOf(bob.id).hostId == bob.id
				&& CallManager.getInstance().isHostMode() && CallManager.getInstance().isCallConnected();
	}

	@Test
	public void whenTheHostLeavesAGuestGoesBackToHisOwnRoomAMinuteLater() throws Exception {
		annIsLiveAndBobIsStored();
		openAnnsShareLink();
		// Ann's connection is lost.
		Backend.get().rooms.leave(devices.get(ann.id), false);
		// Still not host at 59 s but hosting after 61 s, so the app restarts Bob's own room
		// between those two points.
		later(59000);
		assertFalse(CallManager.getInstance().isHostMode());
		later(2000);
		await(this::bobHostsHisOwnRoom);
		assertEquals("The call ended: the host lost the connection", lastAlert());
	}

	@Test
	public void whenTheHostEndsTheCallAGuestIsToldAndBackOnTheListStartsHisOwnRoom() throws Exception {
		annIsLiveAndBobIsStored();
		openAnnsShareLink();
		// Passing true here, unlike the lost connection above, brings the "no longer live" alert
		// and the go-live list at once instead of a delayed restart.
		Backend.get().rooms.leave(devices.get(ann.id), true);
		later(1500);
		assertEquals("This room is no longer live", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(android.R.id.message)).getText().toString());
		assertTrue(shown() instanceof GoLiveFriendsFragment);
		// Bob's own room is awaited only after back has closed the list.
		back();
		await(this::bobHostsHisOwnRoom);
	}

	@Test
	public void aDroppedConnectionEndsTheCallAfter30SecondsUnlessItComesBack() throws Exception {
		landAsAnn();
		long call = annsRoom().id;
		// This cuts the app's connection in the stub; 20 s later the call reads as disconnected,
		// but the room is kept.
		Backend.get().rooms.network(Backend.get().rooms.appConnection(), false);
		later(20000);
		assertFalse(CallManager.getInstance().isCallConnected());
		Backend.get().rooms.network(Backend.get().rooms.appConnection(), true);
		// The two 20 s gaps add up to 40 s offline, but the connection returned in between, so the
		// same call id survives with no alert: the limit applies to one unbroken outage.
		later(20000);
		assertTrue(CallManager.getInstance().isCallConnected());
		assertEquals(call, annsRoom().id);
		assertNull(lastAlert());
		Backend.get().rooms.network(Backend.get().rooms.appConnection(), false);
		// 32 s without the network passes the 30 s limit, so the app ends the call, starts a room
		// with a new id and raises the connection-problem alert.
		later(32000);
		await(() -> annsRoom() != null && annsRoom().id != call && CallManager.getInstance().isCallConnected());
		assertEquals(device.app.getString(R.string.popup_connection_problem), lastAlert());
	}

	@Test
	public void theIncomingCallScreenRingsAMinuteAndClosesWhenTheCallEnds() throws Exception {
		annIsLiveAndBobIsStored();
		device.launch();
		AudioManager audio = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
		// The voice call volume is set to 4 so that round 1 can check that muting the ring leaves
		// it alone.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
		for (int round = 0; round < 3; round++) {
			// Each round uses its own call id (annsCall, then annsCall + 1, then annsCall + 2),
			// and round 2's end broadcast names that same id.
			device.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ixlavio.global")
					.putExtra("type", "publiccallinvite").putExtra("callid", "" + (annsCall + round))
					.putExtra("callerid", "" + ann.id).putExtra("username", "ann").putExtra("msg", "Ann Lee is live"));
			await(() -> device.current() instanceof IncomingCallScreen);
			// Round 0 lets the screen ring 61 s unanswered, round 1 mutes and declines, and round
			// 2 ends the call by broadcast; every way must close the screen.
			if (round == 0) {
				later(61000);
			} else if (round == 1) {
				// Muting the ring leaves the volume the call will be heard at as it was.
				tap(R.id.img_mute);
				assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
				tap(R.id.decline_button);
			} else {
				device.app.sendBroadcast(new Intent("livecall_end").putExtra("private_call_id", "" + (annsCall + round)));
				idle();
			}
			assertFalse(device.current() instanceof IncomingCallScreen);
		}
		// None of the three rounds may put Bob into Ann's call.
		assertFalse(bobIsInAnnsCall());
	}

	@Test
	public void tilesShareTheScreenWithOnesOwnTileLast() throws Exception {
		landAsAnn();
		back();
		bobJoins();
		// Carl joins through the stub alone, with no device, which brings the room to three
		// publishers.
		Backend.Account carl = Backend.get().createAccount("carl@mail.test", hash("secret3"), "Carl", "Poe");
		Backend.get().rooms.join(carl.toUserInfo(), annsRoom().id, ann.id, false);
		await(() -> annsRoom().publishers.size() == 3);
		idle();
		RelativeLayout videos = (RelativeLayout) hub().findViewById(R.id.videos);
		// For a 1080x1920 area the expected places are Bob at 0,0 540x960, Carl at 540,0 540x960
		// and Ann at 0,960 1080x960, using integer halves.
		int w = videos.getWidth(), h = videos.getHeight();
		List<String> places = new ArrayList<>();
		for (int i = 0; i < videos.getChildCount(); i++) {
			View tile = videos.getChildAt(i);
			// The YouTube layout shares the container but is not a video tile, so it is skipped.
			if (tile.getId() != R.id.youtube_layout) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tile.getLayoutParams();
				places.add(((VideoTileBase) tile).getUserId() + "@" + p.leftMargin + "," + p.topMargin + " " + p.width + "x" + p.height);
			}
		}
		// Bob and Carl side by side on top (by user id), Ann's own tile the whole width below.
		assertEquals(3, places.size());
		assertTrue(places.contains(bob.id + "@0,0 " + w / 2 + "x" + h / 2));
		assertTrue(places.contains(carl.id + "@" + w / 2 + ",0 " + w / 2 + "x" + h / 2));
		assertTrue(places.contains(ann.id + "@0," + h / 2 + " " + w + "x" + h / 2));
	}
}
