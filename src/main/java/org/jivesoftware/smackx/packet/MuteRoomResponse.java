/*
 * Holds a room's mute setting as two raw strings. The Provider copies the type and value
 * attributes from the query start tag, and getChildElementXML writes the same two attributes back
 * through OncamPacketUtils.attr.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A room's mute setting after a change:
 * <pre>&lt;query xmlns='http://jabber.org/protocol/muc#mute' type='notification' value='1'/&gt;</pre>
 */
public class MuteRoomResponse extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#mute";

    /**
     * Attribute text is kept as it came, not parsed. It is null when the attribute is absent,
     * because getAttributeValue returns null for a missing attribute.
     */
    public String typeStr;
    public String valueStr;

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'");
        OncamPacketUtils.attr(buf, "type", typeStr);
        OncamPacketUtils.attr(buf, "value", valueStr);
        return buf.append("/>").toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            MuteRoomResponse iq = new MuteRoomResponse();
            // Both attributes are read while the parser still sits on the query start tag, before
            // OncamPacketUtils.text moves it on.
            iq.typeStr = parser.getAttributeValue("", "type");
            iq.valueStr = parser.getAttributeValue("", "value");
            OncamPacketUtils.text(parser);
            return iq;
        }
    }
}
