/*
 * Carries the pay-per-view host permission as the raw text of the value attribute. setValue fills
 * it and getChildElementXML writes it back as that single attribute.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;

/**
 * Whether the user may host pay-per-view calls:
 * <pre>&lt;query xmlns='ejabberd:iq:ppvcallhost' value='true'/&gt;</pre>
 * Read by PPVPermissionProvider.
 */
public class PPVPermission extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "ejabberd:iq:ppvcallhost";

    /**
     * Kept unparsed (for example "true"), so callers compare the text themselves. It is null if it
     * was never set.
     */
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getChildElementXML() {
        return OncamPacketUtils.attr(new StringBuilder("<query xmlns='" + NAMESPACE + "'"), "value", value).append("/>").toString();
    }
}
