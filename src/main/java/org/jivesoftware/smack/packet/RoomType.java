/*
 * Carries the pass code the server returns after a room type change. The Provider reads the text
 * of the passcode element into passCode, and getChildElementXML writes it back inside the
 * muc#roomtype query, or writes an empty query when no code was set.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The server's answer to a room type change (&lt;query xmlns='http://jabber.org/protocol/muc#roomtype'/&gt;);
 * a room made private gets its pass code:
 * <pre>
 * &lt;query xmlns='http://jabber.org/protocol/muc#roomtype'&gt;&lt;passcode&gt;123456&lt;/passcode&gt;&lt;/query&gt;</pre>
 */
public class RoomType extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#roomtype";

    /**
     * Set only by the Provider, and stays null when the answer has no passcode element.
     */
    private String passCode;

    public String getPassCode() {
        return passCode;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
        if (passCode != null) {
            OncamPacketUtils.element(buf, "passcode", passCode);
        }
        return buf.append("</query>").toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            RoomType iq = new RoomType();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && "passcode".equals(parser.getName())) {
                    // If several passcode elements arrive, the last one read wins.
                    iq.passCode = OncamPacketUtils.text(parser);
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
