package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A permission change between two users (follow, private call, drop-in…), pushed by the server to
 * both of them as a result IQ from the user who made the change:
 * <pre>
 * &lt;iq type='result' from='12@host' to='13@host'&gt;
 *   &lt;query xmlns='oncam:perm_notf'&gt;
 *     &lt;notf type='p_dropin' toggle='1' user='13' action='toggle'/&gt;
 *   &lt;/query&gt;
 * &lt;/iq&gt;</pre>
 * type: p_follow, p_priv_call, p_priv_chat, p_pub_call or p_dropin. toggle: the new value,
 * "1"/"3" on and "0"/"2" off. user: the user the change is about. action: "toggle" (default),
 * "grant" (a drop-in grant to user) or "request" (a drop-in request to user).
 */
public class PermNotfPacket extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "oncam:perm_notf";

    private final List<Notf> items = new ArrayList<Notf>();

    public List<Notf> getPermNotfItems() {
        return items;
    }

    /** True when a notification grants drop-in to the given user id. */
    public boolean isGrantedDropinToThisUser(String userId) {
        return has("p_dropin", "grant", userId);
    }

    /** True when a notification is a drop-in request sent to the given user id. */
    public boolean isReceivedRequestDropin(String userId) {
        return has("p_dropin", "request", userId);
    }

    /** True when a follow notification turns following of the given user id on. */
    public boolean isFollowedThisUser(String userId) {
        for (Notf n : items) {
            if ("p_follow".equals(n.type) && sameUser(n.user, userId) && OncamPacketUtils.isOn(n.toggle)) {
                return true;
            }
        }
        return false;
    }

    private boolean has(String type, String action, String userId) {
        for (Notf n : items) {
            if (type.equals(n.type) && action.equals(n.action) && sameUser(n.user, userId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameUser(String user, String userId) {
        return user != null && userId != null && user.split("@")[0].equals(userId.split("@")[0]);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
        for (Notf n : items) {
            buf.append("<notf");
            OncamPacketUtils.attr(buf, "type", n.type);
            OncamPacketUtils.attr(buf, "toggle", n.toggle);
            OncamPacketUtils.attr(buf, "user", n.user);
            OncamPacketUtils.attr(buf, "action", n.action);
            buf.append("/>");
        }
        return buf.append("</query>").toString();
    }

    public static class Notf {
        public String type;
        public String toggle;
        public String user;
        public String action;
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            PermNotfPacket iq = new PermNotfPacket();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && "notf".equals(parser.getName())) {
                    Map<String, String> a = OncamPacketUtils.attributes(parser);
                    Notf n = new Notf();
                    n.type = a.get("type");
                    n.toggle = a.get("toggle") == null ? "0" : a.get("toggle");
                    n.user = a.get("user");
                    n.action = a.get("action") == null ? "toggle" : a.get("action");
                    iq.items.add(n);
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
