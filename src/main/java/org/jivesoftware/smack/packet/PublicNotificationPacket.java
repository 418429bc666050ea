/*
 * Holds the list of users who are notified when the current user starts a public call. The nested
 * Provider walks the XML stream and turns every item start tag into an Item whose fields mirror
 * that tag's attributes, stopping at the closing query tag. getChildElementXML writes the same
 * attributes back in a fixed order, so parsing and serializing carry the same fields for each
 * item.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The users who get a notification when the current user starts a public call, with their setting:
 * <pre>
 * &lt;query xmlns='jabber:iq:publicperm:roster'&gt;
 *   &lt;item jid='13@host' username='ann' firstname='Ann' lastname='Day' url='…' p_pub_call='1'/&gt;
 * &lt;/query&gt;</pre>
 */
public class PublicNotificationPacket extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "jabber:iq:publicperm:roster";

    /**
     * Filled only by the Provider. getRosterItems returns this list itself, so a caller's changes
     * to it appear in the next getChildElementXML.
     */
    private final List<Item> items = new ArrayList<Item>();

    public Collection<Item> getRosterItems() {
        return items;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
        // An empty list yields only the opening and closing query tags.
        for (Item item : items) {
            buf.append("<item");
            OncamPacketUtils.attr(buf, "jid", item.jid);
            OncamPacketUtils.attr(buf, "username", item.username);
            OncamPacketUtils.attr(buf, "firstname", item.firstname);
            OncamPacketUtils.attr(buf, "lastname", item.lastname);
            OncamPacketUtils.attr(buf, "url", item.url);
            OncamPacketUtils.attr(buf, "p_pub_call", item.pubCall);
            buf.append("/>");
        }
        return buf.append("</query>").toString();
    }

    public static class Item {
        public String jid;
        public String username;
        public String firstname;
        public String lastname;
        public String url;
        public String pubCall;
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            PublicNotificationPacket iq = new PublicNotificationPacket();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Map<String, String> a = OncamPacketUtils.attributes(parser);
                    Item item = new Item();
                    item.jid = a.get("jid");
                    item.username = a.get("username");
                    item.firstname = a.get("firstname");
                    item.lastname = a.get("lastname");
                    item.url = a.get("url");
                    // A missing p_pub_call becomes "0", so pubCall is never null after parsing.
                    // The other fields stay null when their attribute is absent.
                    item.pubCall = a.get("p_pub_call") == null ? "0" : a.get("p_pub_call");
                    iq.items.add(item);
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
