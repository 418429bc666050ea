/*
 * Holds the auto recordings the server reports for the user. The nested Provider reads each item
 * element of the oncam:autorecording query into an Item, and getChildElementXML writes the list
 * back as item elements with the same attributes. Item fields are public strings, so a caller can
 * also build items by hand before serializing.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The auto recordings waiting on the server for the user, the answer to a GET of
 * &lt;query xmlns='oncam:autorecording'/&gt;; a SET with &lt;remove callid='…'/&gt; children deletes
 * them, and the server answers the SET with the remaining list:
 * <pre>
 * &lt;query xmlns='oncam:autorecording'&gt;
 *   &lt;item callid='…' hostid='12' url='https://…/rec.mp4' len='35' timestamp='1500000000000000'/&gt;
 * &lt;/query&gt;</pre>
 */
public class AutoRecordingItems extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "oncam:autorecording";

    /**
     * getItems returns this list itself. An empty list serializes to only the opening and closing
     * query tags.
     */
    private final List<Item> items = new ArrayList<Item>();

    public List<Item> getItems() {
        return items;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
        // Attributes go out in the order callid, hostid, url, len, timestamp, with one
        // self-closing item per entry.
        for (Item item : items) {
            buf.append("<item");
            OncamPacketUtils.attr(buf, "callid", item.callId);
            OncamPacketUtils.attr(buf, "hostid", item.hostId);
            OncamPacketUtils.attr(buf, "url", item.url);
            OncamPacketUtils.attr(buf, "len", item.len);
            OncamPacketUtils.attr(buf, "timestamp", item.timestamp);
            buf.append("/>");
        }
        return buf.append("</query>").toString();
    }

    public static class Item {
        public String callId;
        public String hostId;
        public String url;
        /**
         * Kept as the string that was sent; it is "0" after parsing when the len attribute is
         * absent.
         */
        public String len;
        public String timestamp;
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            AutoRecordingItems iq = new AutoRecordingItems();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Map<String, String> a = OncamPacketUtils.attributes(parser);
                    Item item = new Item();
                    item.callId = a.get("callid");
                    item.hostId = a.get("hostid");
                    item.url = a.get("url");
                    // len and timestamp default to "0" when absent, so neither is null after
                    // parsing; callid, hostid and url stay null instead.
                    item.len = a.get("len") == null ? "0" : a.get("len");
                    item.timestamp = a.get("timestamp") == null ? "0" : a.get("timestamp");
                    iq.items.add(item);
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
