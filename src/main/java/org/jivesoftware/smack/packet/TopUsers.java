/*
 * Models the server's top-100 users list. The nested Provider reads each item element of the
 * oncam:top100:users query into an Item, converting userid to an int and follow to a boolean.
 * getChildElementXML writes the items back and turns follow into "1" or "0". Items are filled only
 * by the Provider, which sets their private fields directly because it is a nested class. After
 * parsing, follow is the only field that can change, through setFollow.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Top-100 users list, the server's answer to a GET of &lt;query xmlns='oncam:top100:users'/&gt;:
 * <pre>
 * &lt;query xmlns='oncam:top100:users'&gt;
 *   &lt;item userid='12' username='bob' firstname='Bob' lastname='Lee' url1='…' url2='…' views='120' follow='1'/&gt;
 * &lt;/query&gt;</pre>
 * follow is "1" when the current user follows that user.
 */
public class TopUsers extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "oncam:top100:users";

    /**
     * getItems returns this list itself, so edits to it, or to an item's follow flag, appear in
     * the next getChildElementXML.
     */
    private final List<Item> items = new ArrayList<Item>();

    public List<Item> getItems() {
        return items;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
        for (Item item : items) {
            buf.append("<item");
            OncamPacketUtils.attr(buf, "userid", item.userId);
            OncamPacketUtils.attr(buf, "username", item.userName);
            OncamPacketUtils.attr(buf, "firstname", item.firstName);
            OncamPacketUtils.attr(buf, "lastname", item.lastName);
            OncamPacketUtils.attr(buf, "url1", item.url1);
            OncamPacketUtils.attr(buf, "url2", item.url2);
            OncamPacketUtils.attr(buf, "views", item.views);
            // The boolean is written back as "1" or "0". An input follow string other than these
            // two is therefore not echoed as it was sent.
            OncamPacketUtils.attr(buf, "follow", item.follow ? "1" : "0");
            buf.append("/>");
        }
        return buf.append("</query>").toString();
    }

    public static class Item {
        private int userId;
        private String userName;
        private String firstName;
        private String lastName;
        private String url1;
        private String url2;
        /**
         * Kept as a string, unlike userId, so the view count passes through without being parsed.
         */
        private String views;
        private boolean follow;

        public int getUserId() {
            return userId;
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

        public String getUrl1() {
            return url1;
        }

        public String getUrl2() {
            return url2;
        }

        /** The view count as sent, a decimal string ("0" when absent). */
        public String getViews() {
            return views;
        }

        public boolean isFollowing() {
            return follow;
        }

        /**
         * The only way to change an item after parsing; e.g. setFollow(true) makes the next
         * getChildElementXML write follow='1' for that item.
         */
        public void setFollow(boolean follow) {
            this.follow = follow;
        }
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            TopUsers iq = new TopUsers();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Map<String, String> a = OncamPacketUtils.attributes(parser);
                    Item item = new Item();
                    // userid is the only attribute converted to a number here, and the conversion
                    // is left to OncamPacketUtils.toInt.
                    item.userId = OncamPacketUtils.toInt(a.get("userid"));
                    item.userName = a.get("username");
                    item.firstName = a.get("firstname");
                    item.lastName = a.get("lastname");
                    item.url1 = a.get("url1");
                    item.url2 = a.get("url2");
                    item.views = a.get("views") == null ? "0" : a.get("views");
                    // follow becomes a boolean through OncamPacketUtils.isOn, so the original
                    // string is not kept.
                    item.follow = OncamPacketUtils.isOn(a.get("follow"));
                    iq.items.add(item);
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
