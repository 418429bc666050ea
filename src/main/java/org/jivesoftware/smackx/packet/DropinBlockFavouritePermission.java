/*
 * Carries one flag, whether drop-ins from non-favourites are blocked, and serializes it as a
 * self-closing query element with favourite set to "1" or "0".
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;

/**
 * Whether drop-ins from users who are not favourites are blocked:
 * <pre>&lt;query xmlns='dropin_call_mute' favourite='1'/&gt;</pre>
 * Read by DropinBlockUnBlockPermissionProvider.
 */
public class DropinBlockFavouritePermission extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "dropin_call_mute";

    private boolean favourite;

    public boolean getFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    @Override
    public String getChildElementXML() {
        // The result of attr is chained straight into the closing "/>", so no child elements are
        // ever written; e.g. favourite false gives favourite='0'.
        return OncamPacketUtils.attr(new StringBuilder("<query xmlns='" + NAMESPACE + "'"), "favourite", favourite ? "1" : "0")
                .append("/>").toString();
    }
}
