/*
 * Collects a room's member list. The Provider walks the query element, builds one Item from each
 * item start tag's attributes and appends it in document order, stopping at the closing query tag.
 * getItems iterates that list, and getChildElementXML writes each Item back as one item element in
 * the same order.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The members of a group room with their profile data, the answer to a GET of
 * &lt;query xmlns='http://jabber.org/protocol/muc#members'/&gt; sent to the room:
 * <pre>
 * &lt;query xmlns='http://jabber.org/protocol/muc#members'&gt;
 *   &lt;item jid='13@host' affiliation='member' username='ann' firstname='Ann' lastname='Day' url1='…' url2='…'/&gt;
 * &lt;/query&gt;</pre>
 */
public class RoomMembers extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#members";

    /**
     * Only the Provider adds to this list, so a RoomMembers built directly serializes as an empty
     * query element.
     */
    private final List<Item> items = new ArrayList<Item>();

    public Iterator<Item> getItems() {
        return items.iterator();
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
        // Attributes go out in a fixed order (jid, affiliation, username, firstname, lastname,
        // url1, url2), whatever order they were read in.
        for (Item item : items) {
            buf.append("<item");
            OncamPacketUtils.attr(buf, "jid", item._jid);
            OncamPacketUtils.attr(buf, "affiliation", item._affiliation);
            OncamPacketUtils.attr(buf, "username", item._username);
            OncamPacketUtils.attr(buf, "firstname", item._firstname);
            OncamPacketUtils.attr(buf, "lastname", item._lastname);
            OncamPacketUtils.attr(buf, "url1", item._url1);
            OncamPacketUtils.attr(buf, "url2", item._url2);
            buf.append("/>");
        }
        return buf.append("</query>").toString();
    }

    /**
     * A plain holder for one item's attributes. After parsing, _jid and _firstname are never null;
     * the other fields hold whatever the attribute map gave.
     */
    public static class Item {
        public String _jid;
        public String _affiliation;
        public String _username;
        public String _firstname;
        public String _lastname;
        public String _url1;
        public String _url2;
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            RoomMembers iq = new RoomMembers();
            while (true) {
                int event = parser.next();
                // Only start tags named item are read; other child elements and text are passed
                // over.
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Map<String, String> a = OncamPacketUtils.attributes(parser);
                    Item item = new Item();
                    // An absent jid or firstname becomes "" so readers of those two fields need no
                    // null check. The remaining attributes are stored as the map returns them.
                    item._jid = a.get("jid") == null ? "" : a.get("jid");
                    item._affiliation = a.get("affiliation");
                    item._username = a.get("username");
                    item._firstname = a.get("firstname") == null ? "" : a.get("firstname");
                    item._lastname = a.get("lastname");
                    item._url1 = a.get("url1");
                    item._url2 = a.get("url2");
                    iq.items.add(item);
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
