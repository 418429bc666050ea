/*
 * Decodes a lastactive answer. The Provider turns the set attribute into a boolean with
 * OncamPacketUtils.isOn and keeps seconds as raw text, both read from the query start tag.
 * getChildElementXML writes set back as "1" or "0" and seconds unchanged.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The answer about the user's "last active" status. set='1' when it confirms a change the app
 * sent, absent or '0' when it answers a query:
 * <pre>&lt;query xmlns='http://jabber.org/protocol/lastactive' set='1' seconds='120'/&gt;</pre>
 */
public class UserActiveResponse extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "http://jabber.org/protocol/lastactive";

    /**
     * False by default, so a response that was not parsed writes set='0'.
     */
    private boolean isSetResponse;
    /**
     * No getter exposes this; only getChildElementXML reads it back.
     */
    private String seconds;

    public boolean getIsSetResponse() {
        return isSetResponse;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'");
        // set is always written, so an input without a set attribute comes back out with an
        // explicit value.
        OncamPacketUtils.attr(buf, "set", isSetResponse ? "1" : "0");
        OncamPacketUtils.attr(buf, "seconds", seconds);
        return buf.append("/>").toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            UserActiveResponse iq = new UserActiveResponse();
            // Read from the start tag before OncamPacketUtils.text moves the parser off it.
            iq.isSetResponse = OncamPacketUtils.isOn(parser.getAttributeValue("", "set"));
            iq.seconds = parser.getAttributeValue("", "seconds");
            OncamPacketUtils.text(parser);
            return iq;
        }
    }
}
