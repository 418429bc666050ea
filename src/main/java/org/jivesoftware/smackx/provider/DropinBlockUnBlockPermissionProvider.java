/*
 * Builds a DropinBlockFavouritePermission whose favourite flag is OncamPacketUtils.isOn applied to
 * the favourite attribute of the query start tag.
 */
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.DropinBlockFavouritePermission;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads &lt;query xmlns='dropin_call_mute' favourite='1'/&gt; into a DropinBlockFavouritePermission.
 */
public class DropinBlockUnBlockPermissionProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        DropinBlockFavouritePermission iq = new DropinBlockFavouritePermission();
        // The attribute is read while the parser is still on the start tag, before
        // OncamPacketUtils.text moves it off.
        iq.setFavourite(OncamPacketUtils.isOn(parser.getAttributeValue("", "favourite")));
        OncamPacketUtils.text(parser);
        return iq;
    }
}
