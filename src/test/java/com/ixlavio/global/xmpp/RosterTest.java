/*
 * Creates 51 friends who follow Ann both ways, and one stranger who only follows her. The test
 * waits until the people list holds exactly 51 entries, so the stranger must be left out. Bob, the
 * last friend, is online on his own phone until he disconnects.
 */
package com.ixlavio.global.xmpp;

import static org.junit.Assert.assertEquals;

import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.model.PeopleInfo;

import org.junit.Test;

import stubs.liboncam.Backend;
import stubs.liboncam.XmppServer;

/** Roster and presence: the friends come in roster pages, and a friend's phone shows online, then offline. */
public class RosterTest extends XmppTest {

	/**
	 * A linear search by id that returns null when the id is absent.
	 */
	private static PeopleInfo friend(int id) {
		for (PeopleInfo p : XmppManager.getInstance().getPeopleList()) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void friendsArriveInPagesAndTheirPresenceShows() throws Exception {
		Backend.Account ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		for (int i = 0; i < 51; i++) {
			Backend.Account f = Backend.get().createAccount("friend" + i + "@mail.test", hash("pw"), "Friend", "No" + i);
			XmppServer.follow(ann.id, f.id, true);
			XmppServer.follow(f.id, ann.id, true);
		}
		// friend50 is the last friend created in the loop.
		Backend.Account bob = Backend.get().byUserName("friend50");
		Backend.Account stranger = Backend.get().createAccount("eve@mail.test", hash("pw"), "Eve", "Ray");
		XmppServer.follow(stranger.id, ann.id, true);
		Phone bobsPhone = phone(bob);

		start();
		// The size check comes first, so && only looks up Bob once the list is full.
		waitFor(() -> XmppManager.getInstance().getPeopleList().size() == 51 && friend(bob.id).onlineOfflinestatus == 1);
		assertEquals("Friend", friend(bob.id).getFirstName());
		// "3" is the follow value expected for a friend followed both ways.
		assertEquals("3", friend(bob.id).follow);

		// Disconnecting Bob's client must turn his status back to 0 in the app.
		bobsPhone.connection.disconnect();
		waitFor(() -> friend(bob.id).onlineOfflinestatus == 0);
	}
}
