/*
 * Runs Ann's app in a live call against the XMPP server, with Bob in her room as a bare smack
 * client that stands for his phone. bobsPhoneListens must run before bobSends or bobGets, because
 * it sets node and bobsInbox. Ann's actions in the search and the player are checked through the
 * pubsub payloads Bob receives. Bob's published payloads are checked through Ann's player page
 * (ShadowPlayerWebView) and the hub's layout. hangUp closes Bob's connection after each test.
 */
package com.ixlavio.global.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.VideoItem;
import com.ixlavio.global.Youtube.v5.YoutubePlayerFragment;
import com.ixlavio.global.hub.LiveTest;
import com.ixlavio.global.ui.v5.fragments.YoutubeSearchFragment;
import com.ixlavio.global.video.v5.OncamVideoTileManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.device.ShadowPlayerWebView;

/** YouTube in a live call: the search, playing a video for the room, following another's video. */
public class YoutubeTest extends LiveTest {

	private XMPPConnection bobsPhone;
	private PacketCollector bobsInbox;
	private LeafNode node;

	@After
	public void hangUp() {
		// Only tests that called bobsPhoneListens have a connection to close.
		if (bobsPhone != null) {
			bobsPhone.disconnect();
		}
	}

	/** Bob's phone (a plain XMPP client) in Ann's room follows the room's payloads. */
	private void bobsPhoneListens() throws Exception {
		bobJoins();
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "xmpp.service.example");
		bobsPhone = new XMPPConnection(config);
		bobsPhone.connect();
		// Only pubsub event messages are collected, so bobGets scans room payloads and nothing
		// else.
		bobsInbox = bobsPhone.createPacketCollector(p -> p.getExtension("event", "http://jabber.org/protocol/pubsub#event") != null);
		bobsPhone.login(String.valueOf(bob.id), bob.jabberPassword, "phone");
		PubSubManager pubsub = new PubSubManager(bobsPhone);
		// The call's node may not exist until Ann's app creates it. A throwing getNode counts as
		// "not yet", and await retries.
		await(() -> {
			try {
				node = (LeafNode) pubsub.getNode("/home/live_call_" + ann.id + "_publiccall");
				return true;
			} catch (Exception notYet) {
				return false;
			}
		});
		// Bob subscribes with his bare JID, his id at the service domain.
		node.subscribe(bob.id + "@xmpp.service.example");
	}

	/** Bob's phone publishes a YouTube payload with these attributes (and his id) to the room. */
	private void bobSends(String attributes) throws Exception {
		// The TimeStamp is whole seconds, since currentTimeMillis is divided by 1000.
		PayloadItem<SimplePayload> item = new PayloadItem<>(new SimplePayload("entry", "http://www.w3.org/2005/Atom",
				"<entry xmlns='http://www.w3.org/2005/Atom'><payload from='" + bob.id + "' TimeStamp='"
						+ System.currentTimeMillis() / 1000 + "' " + attributes + "/></entry>"));
		// Ann's app makes Bob a publisher on the node once his tile shows: until then it is forbidden.
		for (int i = 0; ; i++) {
			try {
				node.send(item);
				break;
			} catch (org.jivesoftware.smack.XMPPException forbidden) {
				if (i == 50) {
					throw forbidden;
				}
				idle();
			}
		}
		// Two idles after a successful send give Ann's app time to receive and apply the payload
		// before the caller asserts.
		idle();
		idle();
	}

	/** The next room payload Bob's phone gets that holds text. */
	private String bobGets(String text) {
		// The 10 s deadline covers the whole search. Math.max keeps the wait at least 1 ms once
		// the deadline has passed, so the loop ends on null. Packets without the text are consumed
		// and skipped.
		long end = System.currentTimeMillis() + 10000;
		for (Packet p; (p = bobsInbox.nextResult(Math.max(1, end - System.currentTimeMillis()))) != null; ) {
			if (p.toXML().contains(text)) {
				return p.toXML();
			}
		}
		throw new AssertionError("no payload with " + text);
	}

	private void type(EditText field, String text) {
		// Appending one character at a time, with an idle after each, lets the app see each edit
		// as it would from a keyboard.
		for (char c : text.toCharArray()) {
			field.append(String.valueOf(c));
			idle();
		}
	}

	private List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// A list with no adapter yet yields an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.add(((VideoItem) list.getAdapter().getItem(i)).Title);
		}
		return titles;
	}

	private ShadowPlayerWebView playerPage() {
		YoutubePlayerFragment player = hub().getYoutubeManager().getPlayerFragment();
		// The player fragment's view is a YoutubePlayerView. Its web view's shadow lets the test
		// play, pause and seek, and read the video and position.
		return Shadow.extract(((com.ixlavio.global.Youtube.ui.YoutubePlayerView) player.getView()).getWebView());
	}

	@Test
	public void searchesAndPlaysAVideoForTheRoom() throws Exception {
		landAsAnn();
		back();
		bobsPhoneListens();
		tap(R.id.youtube_search_icon);
		assertTrue(shown() instanceof YoutubeSearchFragment);
		EditText search = (EditText) shown().getView().findViewById(R.id.youtubesearch);
		ListView results = (ListView) shown().getView().findViewById(R.id.youtubevideolist);
		type(search, "piano");
		assertEquals(Arrays.asList("Cat plays the piano", "Piano sonata, live"), titles(results));
		// An empty field asks nothing, and Done on it asks for a keyword.
		int asked = youtube.queries.size();
		search.setText("");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(asked, youtube.queries.size());
		assertEquals("Please enter search keyword", ShadowToast.getTextOfLatestToast());
		type(search, "cat");
		assertEquals(Arrays.asList("Cat plays the piano", "Ten minutes of kittens"), titles(results));
		// Row 1 is "Ten minutes of kittens", per the list just asserted.
		results.performItemClick(results.getChildAt(1), 1, 1);
		ListView videos = (ListView) shown().getView().findViewById(R.id.youtubevideoslist);
		// The detail list fills later, so the test waits for its one video.
		await(() -> titles(videos).size() == 1);
		assertTrue(device.describe().contains("[text] Ten minutes of kittens\n  [text] 88410 views"));
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		idle();
		// Picking the video publishes a "loading" payload naming its id to the room.
		assertTrue(bobGets("Pm8sLd4cQa2").contains("loading"));
		await(() -> hub().getYoutubeManager().getPlayerFragment() != null && hub().getYoutubeManager().getPlayerFragment().isReady());
		assertTrue(hub().findViewById(R.id.youtube_layout).isShown());
		// Ann plays, pauses and moves on in the player; the room follows.
		playerPage().userPlays();
		idle();
		assertTrue(bobGets("playing").contains("Pm8sLd4cQa2"));
		later(5000);
		// After 5 s of play, Bob gets a payload carrying SeekTime while the state is still
		// "playing".
		assertTrue(bobGets("SeekTime").contains("playing"));
		playerPage().userPauses();
		idle();
		bobGets("paused");
		playerPage().userSeeks(120);
		later(3000);
		// The seek position travels as a decimal string: seeking to 120 gives SeekTime='120.0'.
		assertTrue(bobGets("seeking").contains("SeekTime='120.0'"));
		// The video is among Ann's recent ones the next time she searches.
		tap(R.id.youtube_search_icon);
		assertEquals(Arrays.asList("Ten minutes of kittens"),
				titles((ListView) shown().getView().findViewById(R.id.recentvideolistview)));
	}

	@Test
	public void followsAVideoAnotherUserPlaysInTheRoom() throws Exception {
		landAsAnn();
		back();
		bobsPhoneListens();
		// The leading space separates CallId from the from and TimeStamp attributes that bobSends
		// writes first.
		String call = " CallId='" + annsRoom().id + "'";
		bobSends("CallId='1' PlayerState='loading' VideoId='Wb6kRm1pTg5' VideoTitle='Street food tour'");
		// The payload named call 1, not Ann's room, so no player opens.
		assertEquals(null, hub().getYoutubeManager().getPlayerFragment());
		bobSends(call + " PlayerState='loading' VideoId='Wb6kRm1pTg5' VideoTitle='Street food tour'");
		await(() -> hub().getYoutubeManager().getPlayerFragment() != null && hub().getYoutubeManager().getPlayerFragment().isReady());
		idle();
		assertEquals("Wb6kRm1pTg5", playerPage().getVideoId());
		// A "loading" payload opens the player on that video without playing it.
		assertFalse(playerPage().isPlaying());
		// The pager's pages start below the player while it shows.
		View page = ((ViewGroup) hub().findViewById(R.id.cyclicViewPager)).getChildAt(0);
		assertTrue(page.getTop() > 0);
		// The page's top equals the YouTube height the tile manager reports.
		assertEquals(OncamVideoTileManager.getCurrentInstance().getYouTubeHeight(), page.getTop());
		bobSends(call + " PlayerState='playing' VideoId='Wb6kRm1pTg5' SeekTime='30.0'");
		assertTrue(playerPage().isPlaying());
		// A 2 s tolerance allows for time passing between the payload and the check, whereas a
		// seek is checked to 0.01.
		assertEquals(30, playerPage().position(), 2);
		bobSends(call + " PlayerState='paused' VideoId='Wb6kRm1pTg5'");
		assertFalse(playerPage().isPlaying());
		bobSends(call + " PlayerState='seeking' VideoId='Wb6kRm1pTg5' SeekTime='100.0'");
		assertEquals(100, playerPage().position(), 0.01);
		bobSends(call + " PlayerState='closed' VideoId='Wb6kRm1pTg5'");
		assertEquals(null, hub().getYoutubeManager().getPlayerFragment());
		assertFalse(hub().findViewById(R.id.youtube_layout).isShown());
		idle();
		// Once closed, an idle lets the pager move back to the top.
		assertEquals(0, page.getTop());
	}
}
