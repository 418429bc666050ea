package com.ixlavio.global.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One chat message of a conversation or chat room, as the chat screens list it. Audio messages
 * carry their media in mMediaMessage, call-log entries theirs in mCallLogMessage.
 */
public class ConversationMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The media of an audio/video message: its url once uploaded, and its length in seconds. */
    public static class MediaMessage implements Serializable {
        private static final long serialVersionUID = 1L;
        public String url;
        public String duration;
    }

    /** A call-log entry: the kind of call and how it ended. */
    public static class CallLogMessage implements Serializable {
        private static final long serialVersionUID = 1L;
        public String calltype;
        public String status;
    }

    public MediaMessage mMediaMessage = new MediaMessage();
    public CallLogMessage mCallLogMessage = new CallLogMessage();

    private String msgId;
    private int fromUserId;
    private int toUserId;
    private String message;
    private Date date;
    private String timestamp;
    private String subtype;
    private String userName;
    private String userFullName;
    private String ack;
    private boolean downloaded;
    private int audioPlayPosition;
    private int seekBarPosition;

    public ConversationMessage() {
    }

    public ConversationMessage(int msgId, int fromUserId, String message, Date date, String userName, String userFullName) {
        this.msgId = String.valueOf(msgId);
        this.fromUserId = fromUserId;
        this.message = message;
        this.date = date;
        this.userName = userName;
        this.userFullName = userFullName;
    }

    public String getMsgId() { return msgId; }
    public void setMsgId(String msgId) { this.msgId = msgId; }
    public int getFromUserId() { return fromUserId; }
    public void setFromUserId(int fromUserId) { this.fromUserId = fromUserId; }
    public int getToUserId() { return toUserId; }
    public void setToUserId(int toUserId) { this.toUserId = toUserId; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    // the text a chat row shows
    public String getMessageText() { return message; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public String getSubtype() { return subtype; }
    public void setSubtype(String subtype) { this.subtype = subtype; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserFullName() { return userFullName; }
    public void setUserFullName(String userFullName) { this.userFullName = userFullName; }
    /** Delivery state of an outgoing message: null sending, "0" sent, "1" delivered, "2" read. */
    public String getAck() { return ack; }
    public void setAck(String ack) { this.ack = ack; }
    public boolean isDownloaded() { return downloaded; }
    public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }
    public int getAudioPlayPosition() { return audioPlayPosition; }
    public void setAudioPlayPosition(int audioPlayPosition) { this.audioPlayPosition = audioPlayPosition; }
    public int getSeekBarPosition() { return seekBarPosition; }
    public void setSeekBarPosition(int seekBarPosition) { this.seekBarPosition = seekBarPosition; }
}
