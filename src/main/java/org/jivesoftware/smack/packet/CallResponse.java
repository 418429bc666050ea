/*
 * Holds the call id and status from the server's call acknowledgement and writes them back as the
 * same empty element.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The server's acknowledgement that a call was placed:
 * <pre>&lt;call xmlns='oncam:call:response' callid='…' status='ok'/&gt;</pre>
 */
public class CallResponse extends IQ {

    public static final String ELEMENT = "call";
    public static final String NAMESPACE = "oncam:call:response";

    private String callId;
    private String status;

    public String getCallId() {
        return callId;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<" + ELEMENT + " xmlns='" + NAMESPACE + "'");
        OncamPacketUtils.attr(buf, "callid", callId);
        OncamPacketUtils.attr(buf, "status", status);
        return buf.append("/>").toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            CallResponse iq = new CallResponse();
            // Attributes are read with the empty namespace; an absent callid or status leaves the
            // field null, and getChildElementXML then omits it.
            iq.callId = parser.getAttributeValue("", "callid");
            iq.status = parser.getAttributeValue("", "status");
            // Consumes up to the end tag of call so the surrounding IQ parsing resumes after this
            // element.
            OncamPacketUtils.text(parser);
            return iq;
        }
    }
}
