package com.ixlavio.global.model;

import java.util.List;

/**
 * One row of the calls list: the live or last call with a user, group or room, and the earlier
 * calls with them grouped by day.
 */
public class CallNotificationInfo {

    /** The calls of one day. */
    public static class CallsDay {
        public String callsDayDate;
        public List<SingleEntryInCallsDay> entryList;
    }

    /** One earlier call. */
    public static class SingleEntryInCallsDay {
        public String callId;
        public String callerId;
        public String callStatus;
        public String callTime;
        public String url;
        public int position;
    }

    public String callId;
    public int callerId;
    public String callType;
    public String callStatus;
    public String callTime;
    public String description;
    public String username;
    public String firstName;
    public String lastName;
    public String url;
    public String groupId;
    public boolean isLive;
    public int[] groupCallMembersIds;
    public String groupCallMembersFirstName;
    public String groupCallMembersFullName;
    public int numOfCalls;
    public List<CallsDay> pastCallsEntries;
}
