package com.ixlavio.global.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.global.ui.v4.OncamDropinsActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v4.view.ProfileOptionView;
import com.ixlavio.global.ui.v5.activity.DialogActivity;
import com.ixlavio.global.util.xmpp.CommandQueueManager;
import com.ixlavio.global.v4.MainScreenSteps;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


import stubs.liboncam.Backend;
import stubs.liboncam.Rooms;
import stubs.liboncam.XmppServer;

/** Drop-ins (OncamDropinTransparentActivity) started from the v4 main screen, and their mute settings. */
public class DropinTest extends MainScreenSteps {

	private Backend.Account bob;

	/** Ann and Bob follow each other and Bob lets Ann drop in on him. */
	private void friends() throws Exception {
		annSignsUp();
		bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		XmppServer.follow(ann.id, bob.id, true);
		XmppServer.follow(bob.id, ann.id, true);
		openMainScreenWithDropInFrom(phone(bob));
	}

	/** The main screen's menu → "drop in on them" → Bob's profile → its drop-in button. */
	private OncamDropinTransparentActivity dropInOnBob() throws Exception {
		tap(R.id.plusMenuImageView);
		ListView items = (ListView) view(R.id.plusMenuItemListView);
		items.performItemClick(items.getAdapter().getView(5, null, items), 5, 5);
		device.settle();
		OncamDropinsActivity dropIns = (OncamDropinsActivity) device.current();
		dropIns.getSupportActionBar().selectTab(dropIns.getSupportActionBar().getTabAt(1));
		device.settle();
		ListView list = (ListView) ((android.view.ViewGroup) dropIns.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Bob Ray", String.valueOf(list.getItemAtPosition(0)));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		device.settle();
		assertTrue(device.runUntil(() -> view(R.id.img_dropin).getVisibility() == View.VISIBLE, 10000));
		tap(R.id.img_dropin);
		assertTrue(device.runUntil(() -> Backend.get().rooms.roomOf(ann.id) != null, 20000));
		return (OncamDropinTransparentActivity) device.current();
	}

	/**
	 * Ann drops in on Bob: her screen calls him in a room only he may join; his device drops in
	 * (he is on its stage); when he hangs up, Ann's screen finds no more media and ends the drop-in.
	 */
	@Test
	public void dropInOnAFriendIsJoinedAndEnded() throws Exception {
		friends();
		OncamDropinTransparentActivity dropin = dropInOnBob();
		Rooms.Room room = Backend.get().rooms.roomOf(ann.id);
		assertTrue(dropin.isHost() && dropin.isOneToOne());
		assertEquals(bob.id, room.admitted[0]);
		assertEquals("Bob Ray", ((TextView) dropin.findViewById(R.id.decline_text)).getText().toString());

		long bobsPhone = Backend.get().rooms.dropIn(bob.toUserInfo(), room.id, ann.id, false);
		device.run(2000, true);
		assertEquals(2, room.members.size());
		assertEquals(2, dropin.userListAdapter.getCount());
		device.clock(15000);
		assertFalse(dropin.isFinishing());

		Backend.get().rooms.leave(bobsPhone, true);
		assertTrue(device.runUntil(dropin::isFinishing, 30000));
		assertNull(Backend.get().rooms.room(room.id));
		assertEquals("The call ended: the host lost the connection", startedFor(DialogActivity.class).getStringExtra(DialogActivity.MESSAGE_EXTRA));
	}

	/** The server's answer to a GET of Ann's mute setting, as her other device sees it. */
	private String muteOnServer(XMPPConnection annsPhone, final String ns) {
		IQ get = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='" + ns + "'/>";
			}
		};
		get.setTo("xmpp.service.example");
		PacketCollector answer = annsPhone.createPacketCollector(new PacketIDFilter(get.getPacketID()));
		annsPhone.sendPacket(get);
		Packet reply = answer.nextResult(10000);
		answer.cancel();
		return reply.toXML();
	}

	/**
	 * The profile tab's mute options: a chosen period is shown; the public-call mute is kept by
	 * the server (its drop-in mute answer carries no mute state the app reads).
	 */
	@Test
	public void dropInsAndPublicCallsAreMutedFromTheProfileTab() throws Exception {
		OncamMainActivity main = mainScreen();
		CommandQueueManager.getInstance(OncamApplication.getContext()).enqueueCommand(4002);
		assertTrue(device.runUntil(() -> XmppManager.getInstance().isLoggedIn(), 20000));
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_PROFILE);
		device.settle();
		XMPPConnection annsPhone = phone(ann);
		assertTrue(muteOnServer(annsPhone, "public_call_mute").contains("<mute>0</mute>"));

		tap(R.id.muteDropinsProfileOption);
		ListView periods = firstList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		periods.performItemClick(periods.getAdapter().getView(3, null, periods), 3, 3);
		assertEquals("Until you turn it back on", ((ProfileOptionView) view(R.id.muteDropinsProfileOption)).getValueTextView().getText().toString());

		tap(R.id.mutePublicCallsProfileOption);
		periods = firstList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		periods.performItemClick(periods.getAdapter().getView(0, null, periods), 0, 0);
		assertTrue(device.runUntil(() -> muteOnServer(annsPhone, "public_call_mute").contains("<mute>1</mute>"), 20000));
		assertTrue(((ProfileOptionView) view(R.id.mutePublicCallsProfileOption)).getValueTextView().getText().toString().startsWith("Muted, "));
	}

	private static ListView firstList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			ListView found = firstList(((android.view.ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
