package org.jivesoftware.smack.packet;

/**
 * A shared video clip: a chat message (groupchat when sent to a room) whose body is the media
 * URL and whose properties describe the clip:
 * <pre>
 * &lt;message to='13@host' type='chat'&gt;&lt;body&gt;https://…/clip.mp4&lt;/body&gt;
 *   &lt;properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'&gt;
 *     subtype=video, mediaUrl, duration (seconds), size (MB), msgType, snap (boolean)
 *   &lt;/properties&gt;
 * &lt;/message&gt;</pre>
 */
public class VideoMessage extends Message {

    public static final String SUBTYPE = "video";

    public VideoMessage(String to, Message.Type type, String mediaUrl, int duration, float size, int msgType,
            boolean snap) {
        super(to, type);
        setBody(mediaUrl);
        OncamPacketUtils.setSubtype(this, SUBTYPE);
        setProperty("mediaUrl", mediaUrl);
        setProperty("duration", duration);
        setProperty("size", size);
        setProperty("msgType", msgType);
        setProperty("snap", snap);
    }
}
