/*
 * A plain holder for a call action's attributes, with no parsing or validation of its own: the
 * code that reads a command fills each field through its setter, and later code reads the values
 * back. Everything is kept as the string given except the pay-per-view start time (long) and
 * duration (int). Unlike the other models here it is not Parcelable.
 */
package com.ixlavio.global.model;

/**
 * A call action received as an XMPP command (invite, end call, pay-per-view offer…), with the
 * attributes its XML carries.
 */
public class OncamCallAction {
    /**
     * Every String field starts null and stays null until its setter is called.
     */
    private String id;
    private String to;
    private String from;
    private String msgType;
    private String type;
    private String callType;
    private String inviteType;
    private String hostId;
    private String callId;
    private String endAction;
    private String forward;
    private String youtubeVideoId;
    private String pnText;
    private String token;
    private String message;
    /**
     * The only numeric fields; they stay 0 until set, and no unit conversion is done here.
     */
    private long ppvStartTime;
    private int ppvDuration;
    private String ppvDescription;
    private String ppvPermission;

    /**
     * Each accessor reads or writes its field directly, with no trimming or null check, and
     * setting a value again replaces it.
     */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public void setMsgType(String msgType) { this.msgType = msgType; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getCallType() { return callType; }
    public void setCallType(String callType) { this.callType = callType; }
    public void setInviteType(String inviteType) { this.inviteType = inviteType; }
    public String getHostId() { return hostId; }
    public void setHostId(String hostId) { this.hostId = hostId; }
    public String getCallId() { return callId; }
    public void setCallId(String callId) { this.callId = callId; }
    public String getEndAction() { return endAction; }
    public void setEndAction(String endAction) { this.endAction = endAction; }
    public String getForward() { return forward; }
    public void setForward(String forward) { this.forward = forward; }
    public String getYoutubeVideoId() { return youtubeVideoId; }
    public void setYoutubeVideoId(String youtubeVideoId) { this.youtubeVideoId = youtubeVideoId; }
    public String getPnText() { return pnText; }
    public void setPnText(String pnText) { this.pnText = pnText; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public void setPPVStartTime(long ppvStartTime) { this.ppvStartTime = ppvStartTime; }
    public int getPPVDuration() { return ppvDuration; }
    public void setPPVDuration(int ppvDuration) { this.ppvDuration = ppvDuration; }
    // the pay-per-view description is the call's topic
    public String getPPVTopic() { return ppvDescription; }
    /**
     * Fills the same field that getPPVTopic returns, so the topic is whatever description was set
     * last.
     */
    public void setPPVDescription(String ppvDescription) { this.ppvDescription = ppvDescription; }
    public void setPPVPermission(String ppvPermission) { this.ppvPermission = ppvPermission; }
}
