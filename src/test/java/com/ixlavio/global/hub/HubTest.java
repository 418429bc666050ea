package com.ixlavio.global.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlavio.global.AppTest;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;

import org.junit.Test;

import stubs.liboncam.Backend;
import stubs.liboncam.Rooms;

public class HubTest extends AppTest {

	@Test
	public void landsOnTheHubAndStartsOwnRoom() throws Exception {
		Backend.Account ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		device.launch();
		System.out.println(device.describe());
		assertTrue(device.current() instanceof OncamGoLive);
		Rooms.Room room = Backend.get().rooms.roomOf(ann.id);
		assertEquals(Long.parseLong(CallManager.getInstance().getPrivateCallId()), room.id);
		assertEquals(ann.id, room.hostId);
		assertTrue(CallManager.getInstance().isCallConnected());
	}
}
