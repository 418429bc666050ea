package com.ixlavio.global.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.util.xmpp.CommandQueueManager;
import com.ixlavio.global.util.xmpp.RosterPaginationManager;
import com.ixlavio.global.v4.MainScreenSteps;

import org.junit.Test;

import stubs.liboncam.Backend;
import stubs.liboncam.Rooms;

/** The legacy call screen (OncamLiveChat): calls started from the v4 main screen, and ended. */
public class LiveChatTest extends MainScreenSteps {

	/** Ann on the main screen, connected to the XMPP server (the 4002 step the held-back hub queues). */
	private void connected() throws Exception {
		mainScreen();
		CommandQueueManager.getInstance(OncamApplication.getContext()).enqueueCommand(4002);
		assertTrue(device.runUntil(() -> XmppManager.getInstance().isLoggedIn()
				&& RosterPaginationManager.getInstance().isRosterReady(), 20000));
	}

	/** The main screen's floating button opens its menu; "Go live" starts Ann's public call. */
	private OncamLiveChat goLive() {
		ViewGroup root = (ViewGroup) view(R.id.popupLayout);
		tap(root.getChildAt(root.getChildCount() - 1));
		tap(withText("Go live"));
		assertTrue(device.runUntil(() -> Backend.get().rooms.roomOf(ann.id) != null, 20000));
		OncamLiveChat chat = (OncamLiveChat) device.current();
		device.run(2000, true);
		return chat;
	}

	@Test
	public void publicCallIsHostedAndEnded() throws Exception {
		connected();
		OncamLiveChat chat = goLive();
		Rooms.Room room = Backend.get().rooms.roomOf(ann.id);
		assertEquals(ann.id, room.hostId);
		assertEquals(Integer.valueOf(ann.id), room.publishers.get(0));

		// Bob watches from his own device; Ann's screen counts him.
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		Backend.get().rooms.join(bob.toUserInfo(), room.id, ann.id, false);
		device.run(1000, true);
		assertEquals(2, room.members.size());

		// Back closes what the screen shows over the call, then ends the call.
		for (int i = 0; i < 3 && !chat.isFinishing(); i++) {
			chat.onBackPressed();
			device.settle();
		}
		assertTrue(chat.isFinishing());
		assertNull(Backend.get().rooms.room(room.id));
	}

	@Test
	public void startersCheckTheirArguments() throws Exception {
		connected();
		assertFalse(OncamLiveChat.startIncomingCall(device.current(), 1, "x@chat", "bob", "Bob", "Ray", "", "", null, null));
		assertFalse(OncamLiveChat.startIncomingCall(device.current(), 1, "-3@chat", "bob", "Bob", "Ray", "", "", null, null));
		assertFalse(OncamLiveChat.startIncomingCall(device.current(), 1, "7@chat", "", "Bob", "Ray", "", "", null, null));
		assertNull(OncamLiveChat.buildCallIntent(device.app, "1", "", "abc", "bob", true, false, false, null, false, null, 0, null, null));
		assertFalse(OncamLiveChat.startPublicCall(null, null, null));
		assertNull(startedFor(OncamLiveChat.class));
	}
}
