/*
 * Ann signs in, and a TileState on her side subscribes a collector to the room's node path and
 * adds Bob as a user. Bob's phone polls until that node exists, subscribes to it, and publishes an
 * Atom entry that the collector must receive. TileState then publishes a mute payload, and Bob's
 * phone must get it as a pubsub event.
 */
package com.ixlavio.global.xmpp;

import static org.junit.Assert.assertTrue;

import com.ixlavio.global.ui.v5.components.TileState;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.liboncam.Backend;

/**
 * Pubsub payloads of a live room: the hub's tile state (TileState, the hub's own object; the hub
 * is another issue's and does not open yet) creates the room's node, lets a guest publish, and
 * both sides get each other's payloads.
 */
public class PubSubTest extends XmppTest {

	@Test
	public void roomPayloadsReachBothSides() throws Exception {
		Backend.Account ann = signIn("ann@mail.test", "Ann", "Lee");
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Ray");
		Phone bobsPhone = phone(bob);
		// The node path is built from the host's id; for id 12 it is
		// /home/live_call_12_publiccall.
		String path = "/home/live_call_" + ann.id + "_publiccall";
		// A CopyOnWriteArrayList is used because the subscriber callback can add to the list from
		// a thread other than the test's.
		List<String> got = new CopyOnWriteArrayList<>();
		TileState tiles = new TileState();
		tiles.subscribe(path, got::add);
		tiles.addUser(String.valueOf(bob.id));

		PubSubManager pubsub = new PubSubManager(bobsPhone.connection);
		LeafNode node = null;
		// Polls up to 50 times, 200 ms apart, about 10 s in all; getNode throws until the node
		// exists.
		for (int i = 0; node == null && i < 50; i++) {
			device.run(200, false);
			try {
				node = (LeafNode) pubsub.getNode(path);
			} catch (Exception notYet) {
			}
		}
		node.subscribe(bob.id + "@xmpp.service.example");
		// One second lets the subscription settle before anything is published.
		device.run(1000, false);
		node.send(new PayloadItem<>(new SimplePayload("entry", "http://www.w3.org/2005/Atom",
				"<entry xmlns='http://www.w3.org/2005/Atom'><payload tile='2' user='" + bob.id + "'/></entry>")));
		waitFor(() -> !got.isEmpty());
		// Both quote styles are accepted, since the payload can be serialized with either.
		assertTrue(got.get(0), got.get(0).contains("tile=\"2\"") || got.get(0).contains("tile='2'"));

		tiles.publishPayload(Collections.singletonMap("mute", "1"));
		Message event = (Message) bobsPhone.next(p -> {
			PacketExtension e = p.getExtension("event", "http://jabber.org/protocol/pubsub#event");
			return e != null && e.toXML().contains("mute");
		});
		// The event must come from the pubsub service, whose address starts with "pubsub.".
		assertTrue(event.getFrom().startsWith("pubsub."));
	}
}
