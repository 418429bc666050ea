/*
 * Models the server's list of top live rooms. The nested Provider turns each item element of the
 * oncam:top100:rooms query into an Item, and getChildElementXML writes the items back with the
 * same attribute names. Item fields are private and have getters only, so items come solely from
 * the Provider, which sets them directly because it is a nested class. A TopRoom built by hand
 * therefore serializes as an empty query, e.g. <query xmlns='oncam:top100:rooms'></query>.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Top live rooms, the server's answer to a GET of &lt;query xmlns='oncam:top100:rooms'/&gt;:
 * <pre>
 * &lt;query xmlns='oncam:top100:rooms'&gt;
 *   &lt;item callid='…' calltype='publiccall' hostid='12' username='bob' firstname='Bob' lastname='Lee' members='4' url='…'/&gt;
 * &lt;/query&gt;</pre>
 */
public class TopRoom extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "oncam:top100:rooms";

    /**
     * getItems returns this list itself, so changes made through it reach getChildElementXML.
     */
    private final List<Item> items = new ArrayList<Item>();

    public List<Item> getItems() {
        return items;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
        // Each item becomes one self-closing item element, with its attributes in field order.
        for (Item item : items) {
            buf.append("<item");
            OncamPacketUtils.attr(buf, "callid", item.callId);
            OncamPacketUtils.attr(buf, "calltype", item.callType);
            OncamPacketUtils.attr(buf, "hostid", item.hostId);
            OncamPacketUtils.attr(buf, "username", item.userName);
            OncamPacketUtils.attr(buf, "firstname", item.firstName);
            OncamPacketUtils.attr(buf, "lastname", item.lastName);
            OncamPacketUtils.attr(buf, "members", item.members);
            OncamPacketUtils.attr(buf, "url", item.url);
            buf.append("/>");
        }
        return buf.append("</query>").toString();
    }

    /**
     * One room in the list. Every value is kept as the string the server sent; none is converted
     * to a number.
     */
    public static class Item {
        private String callId;
        private String callType;
        private String hostId;
        private String userName;
        private String firstName;
        private String lastName;
        private String members;
        private String url;

        public String getCallId() {
            return callId;
        }

        public String getCallType() {
            return callType;
        }

        /** The host's user id as a decimal string. */
        public String getHostId() {
            return hostId;
        }

        public String getUserName() {
            return userName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        /** The member count as a decimal string ("0" when absent). */
        public String getMembers() {
            return members;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            TopRoom iq = new TopRoom();
            while (true) {
                int event = parser.next();
                // An item start tag is taken wherever it appears before the closing query tag. Its
                // attributes are read into a map keyed by attribute name.
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Map<String, String> a = OncamPacketUtils.attributes(parser);
                    Item item = new Item();
                    item.callId = a.get("callid");
                    item.callType = a.get("calltype");
                    // hostid stays a string, so a missing attribute gives a null host id rather
                    // than a parse failure.
                    item.hostId = a.get("hostid");
                    item.userName = a.get("username");
                    item.firstName = a.get("firstname");
                    item.lastName = a.get("lastname");
                    item.members = a.get("members") == null ? "0" : a.get("members");
                    item.url = a.get("url");
                    iq.items.add(item);
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
