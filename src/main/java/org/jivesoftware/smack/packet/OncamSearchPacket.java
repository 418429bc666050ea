/*
 * Holds one page of people-search results as a list of items and converts between that list and
 * the search query XML. The Provider appends an item for each item start tag, in document order,
 * and getChildElementXML writes the list back with one empty item element per entry.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * People search results, the answer to &lt;query xmlns='oncam:search' text='…'/&gt;:
 * <pre>
 * &lt;query xmlns='oncam:search'&gt;
 *   &lt;item jid='13@host' username='ann' firstname='Ann' lastname='Day' url='…'/&gt;
 * &lt;/query&gt;</pre>
 */
public class OncamSearchPacket extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "oncam:search";

    private final List<Item> items = new ArrayList<Item>();

    /**
     * Returns the live list, so callers can add items that getChildElementXML will write.
     */
    public List<Item> getItems() {
        return items;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
        for (Item item : items) {
            // Each attribute whose value is null is left out, so an item without a url is written
            // with only the attributes it has.
            buf.append("<item");
            OncamPacketUtils.attr(buf, "jid", item.jid);
            OncamPacketUtils.attr(buf, "username", item.username);
            OncamPacketUtils.attr(buf, "firstname", item.firstname);
            OncamPacketUtils.attr(buf, "lastname", item.lastname);
            OncamPacketUtils.attr(buf, "url", item.url);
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
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            OncamSearchPacket iq = new OncamSearchPacket();
            while (true) {
                int event = parser.next();
                // Unlike CallHistory, no attribute gets a default; every field missing from the
                // element stays null.
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Map<String, String> a = OncamPacketUtils.attributes(parser);
                    Item item = new Item();
                    item.jid = a.get("jid");
                    item.username = a.get("username");
                    item.firstname = a.get("firstname");
                    item.lastname = a.get("lastname");
                    item.url = a.get("url");
                    iq.items.add(item);
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
