/*
 * Copies the value attribute of the query start tag into a new PPVPermission as raw text, null
 * when absent, then passes the parser to OncamPacketUtils.text.
 */
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.PPVPermission;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads &lt;query xmlns='ejabberd:iq:ppvcallhost' value='true'/&gt; into a PPVPermission.
 */
public class PPVPermissionProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        PPVPermission iq = new PPVPermission();
        // Read first, while the parser is still on the start tag.
        iq.setValue(parser.getAttributeValue("", "value"));
        OncamPacketUtils.text(parser);
        return iq;
    }
}
