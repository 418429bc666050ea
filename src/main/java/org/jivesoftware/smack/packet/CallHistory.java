/*
 * Carries one page of call history as a list of items, each with its group members, and converts
 * between that list and the callhistory XML. The Provider fills the items while walking the
 * parser's events, and getChildElementXML writes the same list back in the same layout, so a
 * parsed page written again keeps its items, members and their order.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A page of the user's call history, the server's answer to
 * &lt;callhistory xmlns='oncam:call:history' limit='25' offset='0'/&gt;:
 * <pre>
 * &lt;callhistory xmlns='oncam:call:history'&gt;
 *   &lt;item callid='…' calltype='privategroupcall' user='12' username='bob' firstname='Bob' lastname='Lee'
 *         url='…' timestamp='1500000000000000' callstatus='missed' groupname='…'&gt;
 *     &lt;member userid='13' firstname='Ann' lastname='Day'/&gt;
 *   &lt;/item&gt;
 * &lt;/callhistory&gt;</pre>
 * timestamp is in microseconds; user is the caller's user id.
 */
public class CallHistory extends IQ {

    public static final String ELEMENT = "callhistory";
    public static final String NAMESPACE = "oncam:call:history";

    private final List<Item> items = new ArrayList<Item>();

    /**
     * Returns the live list, not a copy, so items added here are written by getChildElementXML.
     */
    public List<Item> getItems() {
        return items;
    }

    @Override
    public String getChildElementXML() {
        // attr leaves out null values, so a parsed item without url or groupname is written
        // without them, while a missing timestamp or callstatus comes back as timestamp='0' and
        // callstatus=''.
        StringBuilder buf = new StringBuilder("<callhistory xmlns='" + NAMESPACE + "'>");
        for (Item item : items) {
            buf.append("<item");
            OncamPacketUtils.attr(buf, "callid", item.callid);
            OncamPacketUtils.attr(buf, "calltype", item.calltype);
            OncamPacketUtils.attr(buf, "user", item.user);
            OncamPacketUtils.attr(buf, "username", item.username);
            OncamPacketUtils.attr(buf, "firstname", item.firstname);
            OncamPacketUtils.attr(buf, "lastname", item.lastname);
            OncamPacketUtils.attr(buf, "url", item.url);
            OncamPacketUtils.attr(buf, "timestamp", item.timestamp);
            OncamPacketUtils.attr(buf, "callstatus", item.callstatus);
            OncamPacketUtils.attr(buf, "groupname", item.groupname);
            buf.append('>');
            // userId is an int, so its attribute is never null, and a member parsed without userid
            // is written as userid='0'.
            for (Item.GroupMember m : item.membersList) {
                buf.append("<member");
                OncamPacketUtils.attr(buf, "userid", m.userId);
                OncamPacketUtils.attr(buf, "firstname", m.firstname);
                OncamPacketUtils.attr(buf, "lastname", m.lastname);
                buf.append("/>");
            }
            buf.append("</item>");
        }
        return buf.append("</callhistory>").toString();
    }

    public static class Item {
        public String callid;
        public String calltype;
        public String user;
        public String username;
        public String firstname;
        public String lastname;
        public String url;
        public String timestamp;
        public String callstatus;
        public String groupname;
        public List<GroupMember> membersList = new ArrayList<GroupMember>();

        public static class GroupMember {
            public int userId;
            public String firstname;
            public String lastname;
        }
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            CallHistory iq = new CallHistory();
            // The most recent item; each member element joins it, so members belong to the item
            // they follow.
            Item current = null;
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Map<String, String> a = OncamPacketUtils.attributes(parser);
                    current = new Item();
                    current.callid = a.get("callid");
                    current.calltype = a.get("calltype");
                    current.user = a.get("user");
                    current.username = a.get("username");
                    current.firstname = a.get("firstname");
                    current.lastname = a.get("lastname");
                    current.url = a.get("url");
                    // A missing timestamp becomes "0" and a missing callstatus "", so readers need
                    // no null check for these two; the other attributes stay null when absent.
                    current.timestamp = a.get("timestamp") == null ? "0" : a.get("timestamp");
                    current.callstatus = a.get("callstatus") == null ? "" : a.get("callstatus");
                    current.groupname = a.get("groupname");
                    iq.items.add(current);
                } else if (event == XmlPullParser.START_TAG && "member".equals(parser.getName()) && current != null) {
                    Map<String, String> a = OncamPacketUtils.attributes(parser);
                    Item.GroupMember m = new Item.GroupMember();
                    // toInt trims and parses, so userid=' 13 ' gives 13, while a missing or
                    // non-numeric userid gives 0.
                    m.userId = OncamPacketUtils.toInt(a.get("userid"));
                    m.firstname = a.get("firstname");
                    m.lastname = a.get("lastname");
                    current.membersList.add(m);
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
