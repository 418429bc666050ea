package org.jivesoftware.smack.packet;

/**
 * A chat message sent into a live call by the forward service. It is an ordinary message whose
 * subtype property is "live_call_message"; the body and its other properties come as sent:
 * <pre>
 * &lt;message from='12@host/res' to='13@host'&gt;&lt;body&gt;…&lt;/body&gt;
 *   &lt;properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'&gt;
 *     &lt;property&gt;&lt;name&gt;subtype&lt;/name&gt;&lt;value type='string'&gt;live_call_message&lt;/value&gt;&lt;/property&gt;
 *   &lt;/properties&gt;
 * &lt;/message&gt;</pre>
 * 3.2.1 parses every message into a plain Message, so {@link #from(Packet)} gives the typed view.
 */
public class LiveCallMessage extends Message {

    public static final String SUBTYPE = "live_call_message";

    public LiveCallMessage() {
        OncamPacketUtils.setSubtype(this, SUBTYPE);
    }

    /** A copy of the packet when it is a live-call message, else null. */
    public static LiveCallMessage from(Packet packet) {
        if (packet instanceof LiveCallMessage) {
            return (LiveCallMessage) packet;
        }
        if (!(packet instanceof Message) || !SUBTYPE.equals(OncamPacketUtils.getSubtype(packet))) {
            return null;
        }
        Message source = (Message) packet;
        LiveCallMessage msg = new LiveCallMessage();
        msg.setPacketID(source.getPacketID());
        msg.setFrom(source.getFrom());
        msg.setTo(source.getTo());
        msg.setType(source.getType());
        msg.setBody(source.getBody());
        msg.setThread(source.getThread());
        for (String name : source.getPropertyNames()) {
            msg.setProperty(name, source.getProperty(name));
        }
        return msg;
    }

    public String getSubtype() {
        return OncamPacketUtils.getSubtype(this);
    }
}
