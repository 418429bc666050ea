package com.ixlavio.global.util.xmpp;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.packet.Packet;

/**
 * A chat message with the app's subtype and a send priority. smack 3.2.1's Message has neither:
 * the subtype travels as the message property "subtype" (3.2.1 writes and parses message
 * properties itself), the priority stays local and orders a queue of pending messages (lower
 * first). The static helpers read and write the subtype of any packet, received ones included.
 */
public class XmppMessage extends Message implements Comparable<XmppMessage> {

    private int priority;

    public XmppMessage() {
    }

    public XmppMessage(String to, Message.Type type) {
        super(to, type);
    }

    public void setSubtype(String subtype) {
        OncamPacketUtils.setSubtype(this, subtype);
    }

    public String getSubtype() {
        return OncamPacketUtils.getSubtype(this);
    }

    public static void setSubtype(Packet packet, String subtype) {
        OncamPacketUtils.setSubtype(packet, subtype);
    }

    public static String getSubtype(Packet packet) {
        return OncamPacketUtils.getSubtype(packet);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(XmppMessage other) {
        return priority - other.priority;
    }
}
