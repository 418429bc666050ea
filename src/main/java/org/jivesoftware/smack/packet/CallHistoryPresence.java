package org.jivesoftware.smack.packet;

import java.util.Map;

import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A live call announced in a presence: available when the call starts, unavailable (or any other
 * type) when it changes or ends. The server adds it to the host's presence:
 * <pre>
 * &lt;presence from='12@host' type='available'&gt;
 *   &lt;callhistory xmlns='oncam:call:presence' callid='…' calltype='publiccall' host='12'
 *                host_username='bob' host_firstname='Bob' host_lastname='Lee'/&gt;
 * &lt;/presence&gt;</pre>
 * 3.2.1 parses every presence into a plain Presence, so the app reads this with
 * {@link #from(Packet)}, which also copies the presence type.
 */
public class CallHistoryPresence implements PacketExtension {

    public static final String ELEMENT = "callhistory";
    public static final String NAMESPACE = "oncam:call:presence";

    public String callid;
    public String calltype;
    public String host;
    public String host_username;
    public String host_firstname;
    public String host_lastname;
    /** The type of the presence that carried it; null until from() fills it. */
    public Presence.Type presenceType;

    /** The extension of a presence packet, with presenceType set; null for any other packet. */
    public static CallHistoryPresence from(Packet packet) {
        if (!(packet instanceof Presence)) {
            return null;
        }
        CallHistoryPresence ext = (CallHistoryPresence) packet.getExtension(ELEMENT, NAMESPACE);
        if (ext != null) {
            ext.presenceType = ((Presence) packet).getType();
        }
        return ext;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<" + ELEMENT + " xmlns='" + NAMESPACE + "'");
        OncamPacketUtils.attr(buf, "callid", callid);
        OncamPacketUtils.attr(buf, "calltype", calltype);
        OncamPacketUtils.attr(buf, "host", host);
        OncamPacketUtils.attr(buf, "host_username", host_username);
        OncamPacketUtils.attr(buf, "host_firstname", host_firstname);
        OncamPacketUtils.attr(buf, "host_lastname", host_lastname);
        return buf.append("/>").toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            Map<String, String> a = OncamPacketUtils.attributes(parser);
            CallHistoryPresence ext = new CallHistoryPresence();
            ext.callid = a.get("callid");
            ext.calltype = a.get("calltype") == null ? "" : a.get("calltype");
            ext.host = a.get("host");
            ext.host_username = a.get("host_username");
            ext.host_firstname = a.get("host_firstname");
            ext.host_lastname = a.get("host_lastname");
            OncamPacketUtils.text(parser);
            return ext;
        }
    }
}
