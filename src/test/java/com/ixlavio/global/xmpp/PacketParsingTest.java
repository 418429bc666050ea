/*
 * Feeds fixed XML strings straight to Smack's PacketParserUtils, with no connection, and checks
 * what the app's registered providers build: typed packets, their items, and defaults for missing
 * attributes. The providers are registered once for the class before any test runs. iq() wraps a
 * child element in a result IQ sent from 13@host to 12@host/r. Parsing the roster profile IQ also
 * fills the RosterProfile cache, which is read back afterwards.
 */
package com.ixlavio.global.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlavio.global.util.BaseXmppConnection;
import com.ixlavio.global.util.xmpp.RosterProfile;

import org.jivesoftware.smack.packet.CallHistory;
import org.jivesoftware.smack.packet.CallHistoryPresence;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LiveCallMessage;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PermNotfPacket;
import org.jivesoftware.smack.packet.TopRoom;
import org.jivesoftware.smack.packet.TopUsers;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.jivesoftware.smackx.packet.DropinBlockFavouritePermission;
import org.jivesoftware.smackx.packet.PPVPermission;
import org.jivesoftware.smackx.packet.PublicCallMuteResponse;
import org.jivesoftware.smackx.packet.RoomMembers;
import org.jivesoftware.smackx.packet.UserActiveResponse;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

/** The app's readers of the server's own packets, fed the XML the server sends. */
@RunWith(RobolectricTestRunner.class)
public class PacketParsingTest {

	@BeforeClass
	public static void providers() {
		// Without the app's providers, parseIQ would not build the app's packet classes, and the
		// casts below would fail.
		BaseXmppConnection.registerProviders();
	}

	private static XmlPullParser parser(String xml) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Namespace awareness is required because providers are looked up by the element's
		// namespace.
		factory.setNamespaceAware(true);
		XmlPullParser p = factory.newPullParser();
		p.setInput(new StringReader(xml));
		// Moves onto the root start tag, where PacketParserUtils starts reading.
		p.nextTag();
		return p;
	}

	private static IQ iq(String child) throws Exception {
		return PacketParserUtils.parseIQ(parser("<iq type='result' id='i1' from='13@host' to='12@host/r'>" + child + "</iq>"), null);
	}

	@Test
	public void listsKeepTheirItemsAndDefaults() throws Exception {
		// The second item has only the non-numeric userid x, so it shows the defaults: user id 0,
		// views "0", not following. follow='3' on the first item counts as following.
		TopUsers users = (TopUsers) iq("<query xmlns='oncam:top100:users'><item userid='13' username='ann' firstname='Ann'"
				+ " views='7' follow='3'/><item userid='x'/></query>");
		assertEquals(13, users.getItems().get(0).getUserId());
		assertTrue(users.getItems().get(0).isFollowing());
		assertEquals("0", users.getItems().get(1).getViews());
		assertEquals(0, users.getItems().get(1).getUserId());
		assertFalse(users.getItems().get(1).isFollowing());

		// A missing members attribute defaults to "0".
		TopRoom rooms = (TopRoom) iq("<query xmlns='oncam:top100:rooms'><item callid='c1' hostid='13'/></query>");
		assertEquals("c1", rooms.getItems().get(0).getCallId());
		assertEquals("0", rooms.getItems().get(0).getMembers());

		// In the second item a missing timestamp becomes "0" and a missing callstatus becomes "".
		CallHistory history = (CallHistory) iq("<callhistory xmlns='oncam:call:history'><item callid='c1' user='13'>"
				+ "<member userid='14' firstname='Bo'/></item><item callid='c2'/></callhistory>");
		assertEquals(14, history.getItems().get(0).membersList.get(0).userId);
		assertEquals("0", history.getItems().get(1).timestamp);
		assertEquals("", history.getItems().get(1).callstatus);

		// RoomMembers hands out its items as an iterator; a missing firstname becomes "".
		RoomMembers members = (RoomMembers) iq("<query xmlns='http://jabber.org/protocol/muc#members'>"
				+ "<item jid='13@host' affiliation='owner' lastname='Day'/><item/></query>");
		RoomMembers.Item first = members.getItems().next();
		assertEquals("owner", first._affiliation);
		assertEquals("", first._firstname);
	}

	@Test
	public void commandsKeepTheirItemsAndTheServersFormAttributes() throws Exception {
		// The entity &amp; in the feed body comes out as a plain &.
		AdHocCommandData feeds = (AdHocCommandData) iq("<command xmlns='http://jabber.org/protocol/commands' node='feeds'"
				+ " status='completed'><feed_item userid='13' fname='Ann' ts='2017-01-31 10:00:00'>a &amp; b</feed_item></command>");
		assertEquals("feeds", feeds.getNode());
		assertEquals("a & b", feeds.getFeedPosts().get(0)._body);

		// A permission attribute that is absent, here p_follow, reads as "0".
		AdHocCommandData perm = (AdHocCommandData) iq("<command xmlns='http://jabber.org/protocol/commands' node='perm'>"
				+ "<perm_item p_dropin='2'/></command>");
		assertEquals("2", perm.getPermissions().get(0)._p_dropin);
		assertEquals("0", perm.getPermissions().get(0)._p_follow);

		// The data form survives parsing, and toXML writes the field's callid attribute back out
		// in double quotes.
		AdHocCommandData call = (AdHocCommandData) iq("<command xmlns='http://jabber.org/protocol/commands'"
				+ " node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content'"
				+ " type='publiccall' calltype='init' callid='c9'><value>{}</value></field></x></command>");
		assertTrue(call.toXML(), call.toXML().contains("callid=\"c9\""));
		assertEquals("content", call.getForm().getFields().next().getVariable());
	}

	@Test
	public void settingsAndNotificationsReadTheirValues() throws Exception {
		// A toggle of 3 on p_follow means followed, whether looked up by the full JID 12@host or
		// by the id 12. The grant action marks drop-in as granted but not requested. The second
		// entry has no toggle, so it reads "0".
		PermNotfPacket notf = (PermNotfPacket) iq("<query xmlns='oncam:perm_notf'><notf type='p_follow' toggle='3' user='12'/>"
				+ "<notf type='p_dropin' user='12' action='grant'/></query>");
		assertTrue(notf.isFollowedThisUser("12@host"));
		assertTrue(notf.isGrantedDropinToThisUser("12"));
		assertFalse(notf.isReceivedRequestDropin("12"));
		assertEquals("0", notf.getPermNotfItems().get(1).toggle);

		// A missing success element leaves successStr null, while an empty one gives "".
		PublicCallMuteResponse mute = (PublicCallMuteResponse) iq("<query xmlns='public_call_mute'><mute>1</mute><ts>99</ts></query>");
		assertEquals("99", mute.tsStr);
		assertNull(mute.successStr);
		assertEquals("", ((PublicCallMuteResponse) iq("<query xmlns='public_call_mute'><success/></query>")).successStr);

		// favourite='1' and set='1' read as true, and the ppv value is kept as the string "true".
		assertTrue(((DropinBlockFavouritePermission) iq("<query xmlns='dropin_call_mute' favourite='1'/>")).getFavourite());
		assertEquals("true", ((PPVPermission) iq("<query xmlns='ejabberd:iq:ppvcallhost' value='true'/>")).getValue());
		assertTrue(((UserActiveResponse) iq("<query xmlns='http://jabber.org/protocol/lastactive' set='1'/>")).getIsSetResponse());

		// The lookup uses the bare JID with a lower-case domain, so the item sent as 15@Host/r is
		// found under 15@host. Its missing dropin reads "0".
		iq("<query xmlns='oncam:iq:roster:profile'><item jid='15@Host/r' firstname='Cy' follow='1'/></query>");
		assertEquals("Cy", RosterProfile.of("15@host").getFirstName());
		assertEquals("0", RosterProfile.of("15@host").getDropin());
	}

	@Test
	public void presenceAndMessageViewsOnlyForTheirPackets() throws Exception {
		// CallHistoryPresence reads the callhistory extension and the presence type; the absent
		// calltype becomes "".
		Packet presence = PacketParserUtils.parsePresence(parser("<presence from='12@host/call_c1' type='unavailable'>"
				+ "<callhistory xmlns='oncam:call:presence' callid='c1' host='12'/></presence>"));
		CallHistoryPresence call = CallHistoryPresence.from(presence);
		assertEquals("c1", call.callid);
		assertEquals("", call.calltype);
		assertEquals(org.jivesoftware.smack.packet.Presence.Type.unavailable, call.presenceType);

		// A chat message whose subtype property is live_call_message gives a LiveCallMessage view,
		// while the presence gives null.
		Packet message = PacketParserUtils.parseMessage(parser("<message from='12@host/r' type='chat'><body>hey</body>"
				+ "<properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'><property><name>subtype</name>"
				+ "<value type='string'>live_call_message</value></property></properties></message>"));
		assertEquals("hey", LiveCallMessage.from(message).getBody());
		assertNull(LiveCallMessage.from(presence));
	}
}
