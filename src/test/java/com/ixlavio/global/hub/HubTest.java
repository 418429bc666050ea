/*
 * Checks the hub as Ann sees it while hosting her own room. It covers the room made on landing,
 * her call start reaching a follower's XMPP phone, each hub button opening its fragment, choosing
 * who is on the stage, the call settings, and chat with the room. Most tests land through
 * landAsAnn and close the go-live list with back. They then tap views and check the Backend rooms
 * stub, the XMPP server stub, the audio and camera shadows, or the screen text from
 * device.describe.
 */
package com.ixlavio.global.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.fragments.CallSettingsFragment;
import com.ixlavio.global.ui.v5.fragments.FriendMenuFragment;
import com.ixlavio.global.ui.v5.fragments.GoLiveFriendsFragment;
import com.ixlavio.global.ui.v5.fragments.ViewersFragment;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.xmpp.XmppTest;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import stubs.liboncam.Backend;
import stubs.liboncam.Rooms;
import stubs.liboncam.XmppServer;

/** The live hub: one's own room, the hub's buttons and the fragments they open. */
public class HubTest extends LiveTest {

	@Test
	public void landsOnTheHubAndStartsOwnRoom() throws Exception {
		OncamGoLive hub = landAsAnn();
		Rooms.Room room = annsRoom();
		// CallManager keeps the call id as a string; parsed, it must be the id of Ann's room in
		// the stub.
		assertEquals(Long.parseLong(CallManager.getInstance().getPrivateCallId()), room.id);
		assertEquals(Arrays.asList(ann.id), room.publishers);
		assertTrue(CallManager.getInstance().isCallConnected());
		// The go-live list opens over the hub, with one's own room first.
		assertTrue(shown() instanceof GoLiveFriendsFragment);
		assertTrue(device.describe().contains("[text] Ann Lee\n  [text] Here"));
		// The viewer count includes the host, so a room holding only Ann shows 1; trim drops
		// padding around the number.
		assertEquals("1", ((TextView) hub.findViewById(R.id.viewersTextView)).getText().toString().trim());
	}

	@Test
	public void aNameWithAnAmpersandStillStartsTheCallOnTheServer() throws Exception {
		// storedUser signs Ann in on this device, while Bob exists only as a backend account with
		// an XMPP phone.
		ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee & Co");
		bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		// Bob follows Ann, in the same argument order bobFollowsLive uses, so the server relays
		// her call start to his phone.
		XmppServer.follow(bob.id, ann.id, true);
		XmppTest.Phone bobsPhone = phone(bob);
		device.launch();
		// The room, the call connection and the XMPP login must all be up before the relayed start
		// is looked for.
		await(() -> annsRoom() != null && CallManager.getInstance().isCallConnected()
				&& OncamXmppConnection.getInstance().isConnectedAndAuthenticated());
		// the server took Ann's call start and relays it to Bob, who follows her
		Packet start = bobsPhone.next(p -> p.toXML().contains("callid=\"" + annsRoom().id + "\""));
		// The "init" call type marks a call start, and it must still arrive when the last name
		// holds "&".
		assertTrue(start.toXML().contains("calltype=\"init\""));
	}

	@Test
	public void hubButtonsOpenTheirFragments() throws Exception {
		landAsAnn();
		back();
		// After back no fragment is in the container, and each button below is followed by back to
		// empty it again before the next tap.
		assertNull(shown());
		tap(R.id.menuImageView);
		assertTrue(shown() instanceof FriendMenuFragment);
		assertTrue(device.describe().contains("[button] Added me"));
		back();
		tap(R.id.settingImageView);
		assertTrue(shown() instanceof CallSettingsFragment);
		back();
		tap(R.id.viewersImageView);
		assertTrue(shown() instanceof ViewersFragment);
		back();
		tap(R.id.plusImageView);
		assertTrue(shown() instanceof GoLiveFriendsFragment);
	}

	@Test
	public void hostChoosesWhoIsOnTheStage() throws Exception {
		landAsAnn();
		back();
		// Bob comes in as a viewer through the stub; the publishers list, Ann then Bob, shows that
		// the host's app put him on the stage.
		bobJoins();
		// A viewer who comes in is put on the stage, and gets a tile that shows his video.
		assertEquals(Arrays.asList(ann.id, bob.id), annsRoom().publishers);
		// Six seconds give his tile time to leave the "Video paused" and "is joining" states.
		later(6000);
		assertFalse(device.describe().contains("Video paused"));
		assertFalse(device.describe().contains("is joining"));
		assertEquals("2", ((TextView) device.current().findViewById(R.id.viewersTextView)).getText().toString().trim());
		tap(R.id.viewersImageView);
		View radio = row("Bob Ray").findViewById(R.id.radioImageView);
		assertTrue(radio.isSelected());
		// Tapping the selected radio takes Bob off the stage.
		tap(radio);
		assertEquals(Arrays.asList(ann.id), annsRoom().publishers);
		// Taken off, Bob stays off when the room changes, until Ann puts him back.
		Backend.get().rooms.reconnect(Backend.get().rooms.appConnection());
		idle();
		assertEquals(Arrays.asList(ann.id), annsRoom().publishers);
		tap(row("Bob Ray").findViewById(R.id.radioImageView));
		assertEquals(Arrays.asList(ann.id, bob.id), annsRoom().publishers);
	}

	@Test
	public void callSettingsMuteTheMicFlipTheCameraAndLockTheRoom() throws Exception {
		landAsAnn();
		back();
		// The camera opens only once the surfaces are shown: camera id 1 at first, then 0 after
		// the flip.
		device.showSurfaces();
		idle();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The settings menu is opened again before each choice.
		tap(R.id.settingImageView);
		tap(R.id.flip_cam);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		AudioManager audio = (AudioManager) device.app.getSystemService(android.content.Context.AUDIO_SERVICE);
		tap(R.id.settingImageView);
		tap(R.id.mute_mic);
		assertTrue(audio.isMicrophoneMute());
		tap(R.id.settingImageView);
		// While the mic is muted the same item reads "Unmute mic".
		assertEquals("Unmute mic", ((TextView) device.current().findViewById(R.id.mute_text_view)).getText().toString());
		tap(R.id.mute_mic);
		assertFalse(audio.isMicrophoneMute());
		tap(R.id.settingImageView);
		tap(R.id.lock_room);
		// Locking removes Ann's room from the stub, and unlocking makes it again with her as the
		// only publisher.
		assertNull(annsRoom());
		tap(R.id.settingImageView);
		assertEquals("Unlock room", ((TextView) device.current().findViewById(R.id.lock_room_text_view)).getText().toString());
		tap(R.id.lock_room);
		assertEquals(Arrays.asList(ann.id), annsRoom().publishers);
	}

	@Test
	public void chatsWithTheRoom() throws Exception {
		landAsAnn();
		back();
		View chat = device.current().findViewById(R.id.chatImageView);
		// The chat button is hidden while Ann is alone and shown once Bob is in.
		assertFalse(chat.isShown());
		bobJoins();
		tap(chat);
		// The timestamp keeps the text unique, so a message left in the room's history by another
		// run cannot match.
		String text = "hello room " + System.currentTimeMillis();
		((EditText) device.current().findViewById(R.id.editTextOverlay)).setText(text);
		tap(R.id.cancelAndClose);
		assertTrue(device.describe().contains("[text] " + text));
		// it went to the call's room on the server: Bob's phone, joining, gets it in the room's history
		XmppTest.Phone bobsPhone = phone(bob);
		// Bob joins only after the message was sent, so it can reach him only as room history.
		new MultiUserChat(bobsPhone.connection, "live_call_" + ann.id + "_publiccall@conference.xmpp.service.example")
				.join(String.valueOf(bob.id));
		bobsPhone.next(p -> p instanceof Message && String.valueOf(((Message) p).getBody()).contains(text));
	}
}
