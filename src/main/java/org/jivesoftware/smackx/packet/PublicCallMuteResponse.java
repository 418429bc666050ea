package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The public-call mute setting. An update is answered with &lt;success/&gt; or with
 * &lt;failed/&gt; and a &lt;desc/&gt;; a fetch with &lt;mute/&gt; and the mute time &lt;ts/&gt;:
 * <pre>
 * &lt;query xmlns='public_call_mute'&gt;&lt;success/&gt;&lt;/query&gt;
 * &lt;query xmlns='public_call_mute'&gt;&lt;failed/&gt;&lt;desc&gt;reason&lt;/desc&gt;&lt;/query&gt;
 * &lt;query xmlns='public_call_mute'&gt;&lt;mute&gt;1&lt;/mute&gt;&lt;ts&gt;1500000000&lt;/ts&gt;&lt;/query&gt;</pre>
 * Each field holds its element's text ("" when empty) and is null when the element is absent.
 */
public class PublicCallMuteResponse extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "public_call_mute";

    public String successStr;
    public String failedStr;
    public String descStr;
    public String muteStr;
    public String tsStr;

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
        OncamPacketUtils.element(buf, "success", successStr);
        OncamPacketUtils.element(buf, "failed", failedStr);
        OncamPacketUtils.element(buf, "desc", descStr);
        OncamPacketUtils.element(buf, "mute", muteStr);
        OncamPacketUtils.element(buf, "ts", tsStr);
        return buf.append("</query>").toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            PublicCallMuteResponse iq = new PublicCallMuteResponse();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String text = OncamPacketUtils.text(parser);
                    if (name.equals("success")) iq.successStr = text;
                    else if (name.equals("failed")) iq.failedStr = text;
                    else if (name.equals("desc")) iq.descStr = text;
                    else if (name.equals("mute")) iq.muteStr = text;
                    else if (name.equals("ts")) iq.tsStr = text;
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
