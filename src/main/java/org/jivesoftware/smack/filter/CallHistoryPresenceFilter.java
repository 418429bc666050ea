package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.CallHistoryPresence;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Accepts presences that announce a live call (carry a {@link CallHistoryPresence} extension).
 */
public class CallHistoryPresenceFilter implements PacketFilter {

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof Presence
                && packet.getExtension(CallHistoryPresence.ELEMENT, CallHistoryPresence.NAMESPACE) != null;
    }
}
