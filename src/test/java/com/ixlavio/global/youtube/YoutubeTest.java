package com.ixlavio.global.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.VideoItem;
import com.ixlavio.global.Youtube.v5.YoutubePlayerFragment;
import com.ixlavio.global.hub.LiveTest;
import com.ixlavio.global.ui.v5.fragments.YoutubeSearchFragment;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import stubs.device.ShadowPlayerWebView;

/** YouTube in a live call: the search, playing a video for the room, following another's video. */
public class YoutubeTest extends LiveTest {

	private XMPPConnection bobsPhone;
	private PacketCollector bobsInbox;

	@After
	public void hangUp() {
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
		bobsInbox = bobsPhone.createPacketCollector(p -> p.getExtension("event", "http://jabber.org/protocol/pubsub#event") != null);
		bobsPhone.login(String.valueOf(bob.id), bob.jabberPassword, "phone");
		LeafNode node = null;
		for (int i = 0; node == null && i < 50; i++) {
			idle();
			try {
				node = (LeafNode) new PubSubManager(bobsPhone).getNode("/home/live_call_" + ann.id + "_publiccall");
			} catch (Exception notYet) {
			}
		}
		node.subscribe(bob.id + "@xmpp.service.example");
	}

	/** The next room payload Bob's phone gets that holds text. */
	private String bobGets(String text) {
		long end = System.currentTimeMillis() + 10000;
		for (Packet p; (p = bobsInbox.nextResult(Math.max(1, end - System.currentTimeMillis()))) != null; ) {
			if (p.toXML().contains(text)) {
				return p.toXML();
			}
		}
		throw new AssertionError("no payload with " + text);
	}

	private void type(EditText field, String text) {
		for (char c : text.toCharArray()) {
			field.append(String.valueOf(c));
			idle();
		}
	}

	private List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.add(((VideoItem) list.getAdapter().getItem(i)).Title);
		}
		return titles;
	}

	private ShadowPlayerWebView playerPage() {
		YoutubePlayerFragment player = hub().getYoutubeManager().getPlayerFragment();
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
		assertEquals(java.util.Arrays.asList("Cat plays the piano", "Piano sonata, live"), titles(results));
		search.setText("");
		type(search, "cat");
		assertEquals(java.util.Arrays.asList("Cat plays the piano", "Ten minutes of kittens"), titles(results));
		results.performItemClick(results.getChildAt(1), 1, 1);
		ListView videos = (ListView) shown().getView().findViewById(R.id.youtubevideoslist);
		await(() -> titles(videos).size() == 1);
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		idle();
		assertTrue(bobGets("Pm8sLd4cQa2").contains("loading"));
		await(() -> hub().getYoutubeManager().getPlayerFragment() != null && hub().getYoutubeManager().getPlayerFragment().isReady());
		playerPage().userPlays();
		idle();
		assertTrue(bobGets("playing").contains("Pm8sLd4cQa2"));
	}
}
