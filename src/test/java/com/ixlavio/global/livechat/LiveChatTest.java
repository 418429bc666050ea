package com.ixlavio.global.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.ui.MainTabActivity;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.OncamOverlay;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v4.fragments.ChatBarFragment;
import com.ixlavio.global.ui.v5.activity.DialogActivity;
import com.ixlavio.global.util.xmpp.CommandQueueManager;
import com.ixlavio.global.util.xmpp.RosterPaginationManager;
import com.ixlavio.global.v4.MainScreenSteps;
import com.ixlavio.global.xmpp.XmppTest;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.liboncam.Backend;
import stubs.liboncam.Gifts;
import stubs.liboncam.Rooms;
import stubs.liboncam.Social;
import stubs.liboncam.XmppServer;

/** The legacy call screen (OncamLiveChat): calls started from the v4 main screen, and ended. */
public class LiveChatTest extends MainScreenSteps {

	/** Ann on the main screen, connected to the XMPP server (the 4002 step the held-back hub queues). */
	private void connected() throws Exception {
		connected(null);
	}

	/** As connected(), Bob and Ann following each other when bob is given. */
	private void connected(Backend.Account bob) throws Exception {
		mainScreen();
		if (bob != null) {
			XmppServer.follow(ann.id, bob.id, true);
			XmppServer.follow(bob.id, ann.id, true);
		}
		CommandQueueManager.getInstance(OncamApplication.getContext()).enqueueCommand(4002);
		assertTrue(device.runUntil(() -> XmppManager.getInstance().isLoggedIn()
				&& RosterPaginationManager.getInstance().isRosterReady(), 20000));
	}

	/** The main screen's floating button opens its menu; "Go live" starts Ann's public call. */
	private OncamLiveChat goLive() {
		ViewGroup root = (ViewGroup) view(R.id.popupLayout);
		tap(root.getChildAt(root.getChildCount() - 1));
		withText("Go live").performClick();
		assertTrue(device.runUntil(() -> Backend.get().rooms.roomOf(ann.id) != null, 20000));
		return (OncamLiveChat) device.current();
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
		assertTrue(device.runUntil(() -> room.members.size() == 2, 20000));

		// Back closes what the screen shows over the call, then ends the call (before message 26 would).
		for (int i = 0; i < 3 && !chat.isFinishing(); i++) {
			chat.onBackPressed();
			device.run(300, false);
		}
		assertTrue(chat.isFinishing());
		device.settle();
		assertNull(Backend.get().rooms.room(room.id));
	}

	/**
	 * Message 26: a host's public call that gets no audio or video within 12 s of connecting is
	 * ended. Alone on the stage, Ann gets her own published stream back, so her call goes on.
	 */
	@Test
	public void publicCallAloneOutlivesTheMediaCheck() throws Exception {
		connected();
		OncamLiveChat chat = goLive();
		device.clock(30000);
		assertFalse(chat.isFinishing());
		assertNull(startedFor(DialogActivity.class));
	}

	/** Bob's public call rings over Ann's; she ends hers before answering, and his is offered again. */
	@Test
	public void aCallStillRingingWhenTheCallEndsIsOfferedAgain() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		XMPPConnection bobsPhone = phone(bob);
		connected();
		OncamLiveChat chat = goLive();
		String bobsCall = bob.id + "" + System.currentTimeMillis();
		callCommand(bobsPhone, ann.id + "@forward.xmpp.example", "type='publiccall' calltype='init' callid='" + bobsCall + "'");
		assertTrue(device.runUntil(() -> withText(chat.getString(R.string.livechat_answer)) != null, 20000));
		for (int i = 0; i < 3 && !chat.isFinishing(); i++) {
			chat.onBackPressed();
			device.run(300, false);
		}
		device.settle();
		Intent again = startedFor(OncamLiveChat.class);
		assertEquals(bobsCall, again.getStringExtra("private_call_id"));
		assertEquals(bob.id, again.getIntExtra("host_userId", 0));
	}

	/** The video button of Bob's row on the contacts page. */
	private static View callButton(View v) {
		if (v.getId() == R.id.button_vedio && v.getTag() instanceof PeopleInfo) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = callButton(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void oneToOneCallFromTheContacts() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		connected(bob);
		assertTrue(device.runUntil(() -> inContactCache(ann, bob), 20000));
		OncamMainActivity main = (OncamMainActivity) device.current();
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_CONTACTS);
		device.settle();
		View call = callButton(main.getWindow().getDecorView());
		assertEquals("bob", ((PeopleInfo) call.getTag()).username);
		tap(call);
		assertTrue(device.runUntil(() -> Backend.get().rooms.roomOf(ann.id) != null, 20000));
		OncamLiveChat chat = (OncamLiveChat) device.current();
		Rooms.Room room = Backend.get().rooms.roomOf(ann.id);
		// The room is Ann's and only Bob may join it; the screen calls him.
		assertTrue(chat.isDirectCall());
		assertEquals(bob.id, room.admitted[0]);
		assertTrue(device.describe().contains("Bob Ray"));
		Backend.get().rooms.join(bob.toUserInfo(), room.id, ann.id, false);
		device.run(2000, true);
		assertEquals(2, room.members.size());

		tap(chat.findViewById(R.id.donebtn));
		assertTrue(device.runUntil(chat::isFinishing, 20000));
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

	/**
	 * Messages 18, 19 and 32: a public call whose connection drops is ended with the connection
	 * popup 30 s later, unless the connection comes back within them. (Each clock step also
	 * settles, some 2 s more.)
	 */
	@Test
	public void droppedPublicCallEndsUnlessItComesBack() throws Exception {
		connected();
		OncamLiveChat chat = goLive();
		device.clock(15000);
		long conn = Backend.get().rooms.appConnection();
		Backend.get().rooms.network(conn, false);
		device.clock(10000);
		Backend.get().rooms.network(conn, true);
		device.clock(40000);
		assertFalse(chat.isFinishing());
		Backend.get().rooms.network(conn, false);
		device.clock(20000);
		assertFalse(chat.isFinishing());
		device.clock(15000);
		assertTrue(chat.isFinishing());
		assertEquals(chat.getString(R.string.popup_connection_problem),
				startedFor(DialogActivity.class).getStringExtra(DialogActivity.MESSAGE_EXTRA));
	}

	/** The mic and video buttons of a running call mute the microphone and stop Ann's video. */
	@Test
	public void micAndVideoToggles() throws Exception {
		connected();
		OncamLiveChat chat = goLive();
		Rooms.Room room = Backend.get().rooms.roomOf(ann.id);
		AudioManager audio = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
		tap(chat.findViewById(R.id.micbtn));
		assertTrue(audio.isMicrophoneMute());
		tap(chat.findViewById(R.id.micbtn));
		assertFalse(audio.isMicrophoneMute());
		tap(chat.findViewById(R.id.videoonoffbtn));
		device.run(1000, true);
		assertTrue(room.videoOff.contains(ann.id));
		tap(chat.findViewById(R.id.videoonoffbtn));
		device.run(1000, true);
		assertFalse(room.videoOff.contains(ann.id));
	}

	/** The frame rate the engine adapts Ann's stream to reaches her camera (10 frames a second, from 15). */
	@Test
	public void cameraTakesTheEnginesFrameRate() throws Exception {
		connected();
		OncamLiveChat chat = goLive();
		device.showSurfaces();
		assertTrue(device.runUntil(() -> camera(chat) != null && camera(chat).getParameters().getPreviewFrameRate() == 15, 20000));
		Backend.get().rooms.adapt(Backend.get().rooms.appConnection(), 9.5f);
		assertTrue(device.runUntil(() -> camera(chat).getParameters().getPreviewFrameRate() == 10, 20000));
	}

	private static Camera camera(OncamLiveChat chat) {
		return chat.videoCapture == null ? null : (Camera) ReflectionHelpers.getField(chat.videoCapture, "mCamera");
	}

	/** Invite lists Ann's contacts at the foot of her call; tapping Bob sends him the call's invite. */
	@Test
	public void invitesAContactFromTheCall() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		XmppTest.Phone bobsPhone = phoneWithInbox(bob);
		connected(bob);
		assertTrue(device.runUntil(() -> inContactCache(ann, bob), 20000));
		OncamLiveChat chat = goLive();
		tap(chat.findViewById(R.id.yttop_inviteleftbtn));
		ViewGroup content = (ViewGroup) chat.findViewById(android.R.id.content);
		ListView bar = (ListView) content.getChildAt(content.getChildCount() - 1);
		assertTrue(bar.isShown());
		assertTrue(device.runUntil(() -> bar.getCount() == 1, 20000));
		assertEquals("Bob Ray", bar.getItemAtPosition(0));
		bar.performItemClick(bar.getChildAt(0), 0, 0);
		String invite = bobsPhone.next(p -> p.toXML().contains("callinvite")).toXML();
		assertTrue(invite.contains("invitetype=\"publiccall\""));
		assertTrue(invite.contains("callid=\"" + chat.callId + "\""));
		assertFalse(bar.isShown());
	}

	/** The flag lists what can be reported; a choice is sent and confirmed. */
	@Test
	public void reportsTheCall() throws Exception {
		connected();
		OncamLiveChat chat = goLive();
		tap(chat.findViewById(R.id.yttop_flag));
		ListView reasons = dialog().getListView();
		assertEquals(chat.getResources().getStringArray(R.array.report_inappropriate).length, reasons.getCount());
		reasons.performItemClick(reasons.getChildAt(0), 0, 0);
		device.settle();
		assertEquals(chat.getString(R.string.report_inappropriate_confirmation),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		assertTrue(device.runUntil(() -> Social.get().reports.equals(Arrays.asList(ann.id + ":1")), 20000));
	}

	/** Gift lists the gifts on offer; a picked one costs Ann its points and reaches the call's room. */
	@Test
	public void sendsAGiftThatTheCallsRoomSees() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		connected();
		Gifts.get().setBalance(ann.id, 10);
		OncamLiveChat chat = goLive();
		XmppTest.Phone bobsPhone = phoneWithInbox(bob);
		MultiUserChat bobsRoom = inTheCallsRoom(bobsPhone, bob, chat);
		pickGift(chat, "heart (5)");
		Message gift = nextIn(bobsRoom, "gift");
		assertEquals("heart", gift.getBody());
		assertEquals(5, Gifts.get().balance(ann.id));
		// A gift the balance does not cover is refused.
		pickGift(chat, "car (100)");
		assertEquals(chat.getString(R.string.low_gift_balance), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Gifts.get().sent.size());
	}

	/** Bob's phone joins the room of Ann's call, and waits until Ann's app is in it too. */
	private MultiUserChat inTheCallsRoom(XmppTest.Phone phone, Backend.Account user, OncamLiveChat chat) throws Exception {
		MultiUserChat room = new MultiUserChat(phone.connection, chat.callId + ChatBarFragment.ROOM_DOMAIN);
		room.join(String.valueOf(user.id));
		assertTrue(device.runUntil(() -> room.getOccupantsCount() == 2, 20000));
		return room;
	}

	/** Runs the app until the room brings a message of this subtype. */
	private Message nextIn(MultiUserChat room, String subtype) {
		Message[] found = new Message[1];
		assertTrue(device.runUntil(() -> {
			for (Message m; found[0] == null && (m = room.pollMessage()) != null; ) {
				found[0] = subtype.equals(OncamPacketUtils.getSubtype(m)) ? m : null;
			}
			return found[0] != null;
		}, 20000));
		return found[0];
	}

	private void pickGift(OncamLiveChat chat, String gift) {
		tap(chat.findViewById(R.id.giftButton));
		assertTrue(device.runUntil(() -> withText(gift) != null, 20000));
		View tile = withText(gift);
		AbsListView grid = (AbsListView) tile.getParent();
		grid.performItemClick(tile, grid.getPositionForView(tile), 0);
		device.run(2000, true);
	}

	/**
	 * YouTube searches videos in the call; a picked one plays over it under its title, its state
	 * goes to the call's node for the others (Bob's phone follows it), and it closes.
	 */
	@Test
	public void playsAYoutubeVideoInTheCall() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		XmppTest.Phone bobsPhone = phoneWithInbox(bob);
		connected();
		OncamLiveChat chat = goLive();
		PubSubManager pubSub = new PubSubManager(bobsPhone.connection, "pubsub.xmpp.service.example");
		assertTrue(device.runUntil(() -> {
			try {
				pubSub.getNode(chat.callId).subscribe(bob.id + "@xmpp.service.example");
				return true;
			} catch (Exception notYet) {
				return false;
			}
		}, 20000));
		tap(chat.findViewById(R.id.yttop_youtubeleftbtn));
		((EditText) chat.findViewById(R.id.youtubesearch)).setText("guitar");
		pickVideo(chat, R.id.youtubevideolist);
		pickVideo(chat, R.id.youtubevideoslist);
		assertEquals("Zr5nHw7eBd3", chat.getYoutubeManager().getCurrentVideo().getVideoId());
		assertTrue(chat.findViewById(R.id.youtube_layout).isShown());
		assertEquals("Morning guitar lesson", text(R.id.call_description_text_view));
		assertTrue(bobsPhone.next(p -> p.toXML().contains("<payload")).toXML().contains("VideoId='Zr5nHw7eBd3'"));
		tap(chat.findViewById(R.id.yttop_youtubeclosebtn));
		assertNull(chat.currentVideoId);
		assertEquals("", text(R.id.call_description_text_view));
	}

	/** Picks the first video of a YouTube list of the call screen. */
	private void pickVideo(OncamLiveChat chat, int list) {
		ListView videos = (ListView) chat.findViewById(list);
		assertTrue(device.runUntil(() -> videos.getAdapter() != null && videos.getAdapter().getCount() > 0, 20000));
		videos.performItemClick(videos.getAdapter().getView(0, null, videos), 0, 0);
		device.settle();
	}

	/** Like floats a heart and tells the call's room; a like from the room floats one too. */
	@Test
	public void likesFloatHeartsOverTheCall() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		connected();
		OncamLiveChat chat = goLive();
		XmppTest.Phone bobsPhone = phoneWithInbox(bob);
		MultiUserChat bobsRoom = inTheCallsRoom(bobsPhone, bob, chat);
		// the hearts now floating (each for 3 s)
		List<?> hearts = (List<?>) ReflectionHelpers.getField(chat.getHeartLayout(), "floaters");
		hearts.clear();
		tap(chat.findViewById(R.id.livechat_like));
		assertEquals(1, hearts.size());
		assertEquals(chat.callId + ChatBarFragment.ROOM_DOMAIN + "/" + ann.id, nextIn(bobsRoom, "like").getFrom());
		Message bobsLike = bobsRoom.createMessage();
		bobsLike.setBody("");
		OncamPacketUtils.setSubtype(bobsLike, "like");
		hearts.clear();
		bobsRoom.sendMessage(bobsLike);
		assertTrue(device.runUntil(() -> !hearts.isEmpty(), 20000));
	}

	/**
	 * Ann, a guest of Bob's public call, forwards it to her followers: after the first-time note
	 * the server is told, and Cid, who follows her, gets the call.
	 */
	@Test
	public void aGuestForwardsThePublicCallToHerFollowers() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		connected(bob);
		Backend.Account cid = Backend.get().createAccount("cid@mail.test", hash("secret3"), "Cid", "Moe");
		XmppServer.follow(cid.id, ann.id, true);
		XmppTest.Phone cidsPhone = phoneWithInbox(cid);
		long call = Long.parseLong(bob.id + "" + System.currentTimeMillis());
		Backend.get().rooms.host(bob.toUserInfo(), call, null, false);
		((OncamMainActivity) device.current()).startPpvCall(bob.id, String.valueOf(call), bob.userName, "", "publiccall", "Bob Ray", null);
		assertTrue(device.runUntil(() -> Backend.get().rooms.room(call).members.size() == 2, 20000));
		OncamLiveChat chat = (OncamLiveChat) device.current();
		((CheckBox) chat.findViewById(R.id.forwardcall)).setChecked(true);
		device.settle();
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		String forward = cidsPhone.next(p -> p.toXML().contains("forwardcall")).toXML();
		assertTrue(forward.contains("callid=\"" + call + "\""));
		assertEquals(Arrays.asList(ann.id + ">" + bob.id + ":" + call + ":forward_call"), Backend.get().rooms.forwards);
	}

	/**
	 * A long press on the call's videos records a clip of the room until the finger lifts, and
	 * 10 s at most.
	 */
	@Test
	public void aLongPressRecordsAClipOfTheCall() throws Exception {
		connected();
		OncamLiveChat chat = goLive();
		assertTrue(device.runUntil(() -> chat.isConnected, 20000));
		device.run(1000, false);
		Rooms.Room room = Backend.get().rooms.roomOf(ann.id);
		View videos = chat.findViewById(R.id.videos);
		long down = press(videos, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
		device.run(1000, false);
		assertEquals(1, room.recording.size());
		assertTrue(chat.findViewById(R.id.recordCounter).isShown());
		press(videos, MotionEvent.ACTION_UP, down);
		device.settle();
		assertTrue(room.recording.isEmpty());
		assertEquals(1, room.clips.size());
		assertFalse(chat.findViewById(R.id.recordCounter).isShown());

		press(videos, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
		device.clock(11000);
		assertTrue(room.recording.isEmpty());
		assertEquals(2, room.clips.size());
		assertFalse(chat.findViewById(R.id.recordCounter).isShown());
	}

	private static long press(View v, int action, long downTime) {
		v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 50, 50, 0));
		return downTime;
	}

	/**
	 * A private group call Ann made with Bob (from her other phone) restarts from the calls tab:
	 * past the share panel, her new room admits its members and Bob is called.
	 */
	@Test
	public void aPrivateGroupCallRestartsFromTheCallHistory() throws Exception {
		annSignsUp();
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		XMPPConnection annsPhone = phone(ann);
		XmppTest.Phone bobsPhone = phoneWithInbox(bob);
		String past = ann.id + "" + System.currentTimeMillis();
		callCommand(annsPhone, ann.id + "@forward.xmpp.example", "type='privategroupcall' calltype='init' callid='" + past + "'");
		callCommand(bobsPhone.connection, ann.id + "@forward.xmpp.example", "type='acceptcall' callid='" + past + "'");
		callCommand(annsPhone, ann.id + "@forward.xmpp.example", "type='privategroupcall' calltype='end' callid='" + past + "'");
		OncamMainActivity main = openMainScreen();
		ExpandableListView calls = callsList(main);
		assertTrue(device.runUntil(() -> calls.getExpandableListAdapter().getGroupCount() == 1, 20000));
		tap(calls.getExpandableListAdapter().getGroupView(0, false, null, calls).findViewById(R.id.ll_call));
		tap(withText("Go live"));
		assertTrue(device.runUntil(() -> Backend.get().rooms.roomOf(ann.id) != null, 20000));
		assertTrue(Arrays.stream(Backend.get().rooms.roomOf(ann.id).admitted).anyMatch(id -> id == bob.id));
		String callId = ((OncamLiveChat) device.current()).callId;
		device.run(8000, false); // the call waits up to 7.5 s for its collage image before it goes out
		String invite = bobsPhone.next(p -> p.toXML().contains("callid=\"" + callId + "\"")).toXML();
		assertTrue(invite.contains("type=\"privategroupcall\""));
	}

	/**
	 * The tab screen: without a verified phone the user is asked for one (Cancel brings the
	 * one-time tutorial 2 s later), Back goes to the tab before, and the chat tab opens the call
	 * screen with the user as host.
	 */
	@Test
	public void theTabScreenAsksForThePhoneKeepsItsTabHistoryAndOpensTheCallScreen() throws Exception {
		mainScreen();
		MainTabActivity tabs = (MainTabActivity) device.open(new Intent(device.app, MainTabActivity.class));
		assertEquals(tabs.getString(R.string.mobile_verification_prompt), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		tapDialog(AlertDialog.BUTTON_NEGATIVE);
		device.opens = i -> false;
		device.run(2500, false);
		assertEquals(R.layout.tutorial_oncam_main, startedFor(OncamOverlay.class).getIntExtra("resource", 0));
		TabHost host = tabs.getTabHost();
		host.setCurrentTab(1);
		tabs.onBackPressed();
		assertEquals(0, host.getCurrentTab());
		tap(host.getTabWidget().getChildTabViewAt(2));
		assertEquals(ann.id, startedFor(OncamLiveChat.class).getIntExtra("host_userId", 0));
	}

	/** OK on the tab screen's phone prompt opens the call screen with no host: it closes with the failure alert. */
	@Test
	public void theCallScreenWithoutAHostClosesWithAnAlert() throws Exception {
		mainScreen();
		device.open(new Intent(device.app, MainTabActivity.class));
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(device.app.getString(R.string.failed_title),
				startedFor(DialogActivity.class).getStringExtra(DialogActivity.MESSAGE_EXTRA));
	}

	/**
	 * In Ann's one-to-one call, Bob's accept takes the calling screen away; then a long press
	 * records a clip into a local file, and Bob is told when it starts and stops.
	 */
	@Test
	public void aLongPressInAOneToOneCallRecordsAClipTheOtherSideIsToldOf() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		XmppTest.Phone bobsPhone = phoneWithInbox(bob);
		connected(bob);
		assertTrue(OncamLiveChat.startIncomingCall(device.current(), 1, bob.id + "@chatweb.example", bob.userName, "Bob", "Ray", "", "", null, null));
		assertTrue(device.runUntil(() -> Backend.get().rooms.roomOf(ann.id) != null, 20000));
		OncamLiveChat chat = (OncamLiveChat) device.current();
		Backend.get().rooms.dropIn(bob.toUserInfo(), Backend.get().rooms.roomOf(ann.id).id, ann.id, false);
		callCommand(bobsPhone.connection, ann.id + "@forward.xmpp.example", "type='acceptcall' callid='" + chat.callId + "'");
		assertTrue(device.runUntil(() -> !chat.followOverlayVisible, 20000));

		View videos = chat.findViewById(R.id.videos);
		long down = press(videos, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
		device.run(1000, false);
		assertTrue(chat.findViewById(R.id.recordCounter).isShown());
		String start = bobsPhone.next(p -> p.toXML().contains("<recordingstart")).toXML();
		String clip = start.replaceAll(".*<uploadid>([^<]*)</uploadid>.*", "$1");
		assertTrue(new File(CommonUtils.getVideoFileDirPath(), clip + "_self.mp4").length() > 1000);
		press(videos, MotionEvent.ACTION_UP, down);
		device.settle();
		assertTrue(bobsPhone.next(p -> p.toXML().contains("<recordingstop")).toXML().contains("<uploadid>" + clip + "</uploadid>"));
		assertFalse(chat.findViewById(R.id.recordCounter).isShown());
	}
}
