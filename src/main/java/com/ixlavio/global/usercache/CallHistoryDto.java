/*
 * Holds one call-history row as a plain bean whose field order mirrors the DAO's columns. The
 * nested converter works in both directions: toItem turns a stored row into the chat library's
 * CallHistory.Item, expanding the members JSON into GroupMember objects. addCallHistory builds a
 * new row from the session user, the current time and a matching cached UserContact, then writes
 * it through the shared CacheHelper.
 */
package com.ixlavio.global.usercache;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.util.Log;

import org.jivesoftware.smack.packet.CallHistory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A call of the signed-in user's call history (contactOwner), with the other party (user) and,
 * for group calls, the members as a JSON array.
 */
public class CallHistoryDto {
    private Long id;
    private String contactOwner;
    private String user;
    private Long timestamp;
    private String callHistoryCallid;
    private String calltype;
    private String callstatus;
    private String username;
    private String firstname;
    private String lastname;
    private String url;
    private String groupname;
    /**
     * Stored as raw text; toItem reads it as a JSON array of objects with "userid", "firstname"
     * and "lastname" keys.
     */
    private String members;

    public CallHistoryDto() {
    }

    /**
     * Argument order is the column order, which the DAO's readEntity relies on.
     */
    public CallHistoryDto(Long id, String contactOwner, String user, Long timestamp, String callHistoryCallid, String calltype, String callstatus, String username, String firstname, String lastname, String url, String groupname, String members) {
        this.id = id;
        this.contactOwner = contactOwner;
        this.user = user;
        this.timestamp = timestamp;
        this.callHistoryCallid = callHistoryCallid;
        this.calltype = calltype;
        this.callstatus = callstatus;
        this.username = username;
        this.firstname = firstname;
        this.lastname = lastname;
        this.url = url;
        this.groupname = groupname;
        this.members = members;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getContactOwner() { return contactOwner; }
    public void setContactOwner(String contactOwner) { this.contactOwner = contactOwner; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public Long getTimestamp() { return timestamp; }
    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
    public String getCallHistoryCallid() { return callHistoryCallid; }
    public void setCallHistoryCallid(String callHistoryCallid) { this.callHistoryCallid = callHistoryCallid; }
    public String getCalltype() { return calltype; }
    public void setCalltype(String calltype) { this.calltype = calltype; }
    public String getCallstatus() { return callstatus; }
    public void setCallstatus(String callstatus) { this.callstatus = callstatus; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    public String getLastname() { return lastname; }
    public void setLastname(String lastname) { this.lastname = lastname; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getGroupname() { return groupname; }
    public void setGroupname(String groupname) { this.groupname = groupname; }
    public String getMembers() { return members; }
    public void setMembers(String members) { this.members = members; }

    /** Converts rows to the call-history items the calls list shows, and records calls. */
    public static class CallHistoryConverter {

        public static CallHistory.Item toItem(CallHistoryDto dto) {
            CallHistory.Item item = new CallHistory.Item();
            item.callid = dto.getCallHistoryCallid();
            item.calltype = dto.getCalltype();
            // A null status becomes "" so list code reading callstatus does not get null.
            item.callstatus = dto.getCallstatus() == null ? "" : dto.getCallstatus();
            item.user = dto.getUser();
            item.username = dto.getUsername();
            item.firstname = dto.getFirstname();
            item.lastname = dto.getLastname();
            item.url = dto.getUrl();
            item.groupname = dto.getGroupname();
            // The timestamp is passed on as text, with a missing value shown as "0". For example,
            // a stored 1500 becomes "1500".
            item.timestamp = String.valueOf(dto.getTimestamp() == null ? 0 : dto.getTimestamp());
            if (dto.getMembers() != null) {
                try {
                    // Members are appended as they are parsed. If the third entry is not an
                    // object, the first two stay in membersList and the error is only logged. A
                    // missing "userid" gives 0, and missing names give null.
                    JSONArray members = new JSONArray(dto.getMembers());
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject m = members.getJSONObject(i);
                        CallHistory.Item.GroupMember member = new CallHistory.Item.GroupMember();
                        member.userId = m.optInt("userid");
                        member.firstname = m.optString("firstname", null);
                        member.lastname = m.optString("lastname", null);
                        item.membersList.add(member);
                    }
                } catch (JSONException e) {
                    Log.ERROR("CallHistoryConverter", "bad members of call " + dto.getCallHistoryCallid(), e);
                }
            }
            return item;
        }

        /**
         * Stores a call of the signed-in user with the given status ("incoming", "outgoing",
         * "missed"), now. The other party, its names and the call type come from the cached
         * room with this call id, when there is one. Runs on the caller's thread.
         */
        public static void addCallHistory(String callId, String status) {
            // The owner is the session user id as a string, the same form used in the ContactOwner
            // filter below.
            String owner = String.valueOf(OncamApplication.getInstance().getSession().getUserId());
            CacheHelper cache = CacheHelper.getInstance(OncamApplication.getContext());
            CallHistoryDto dto = new CallHistoryDto();
            dto.setContactOwner(owner);
            dto.setCallHistoryCallid(callId);
            dto.setCallstatus(status);
            dto.setTimestamp(System.currentTimeMillis() * 1000); // microseconds, as the server's call history
            // The room is found by matching the contact's UserId to the call id. limit(1) takes
            // the first match if there are several.
            List<UserContact> rooms = cache.getUserContactDao().queryBuilder().where(
                    UserContactDao.Properties.ContactOwner.eq(owner),
                    UserContactDao.Properties.UserId.eq(callId)).limit(1).list();
            // With no matching room, only owner, call id, status and timestamp are stored; the
            // other columns stay NULL.
            if (!rooms.isEmpty()) {
                UserContact room = rooms.get(0);
                // The room's moderator id is stored as the other party, and its group id is stored
                // as the group name.
                dto.setUser(room.getModeratorId());
                dto.setCalltype(room.getCalltype());
                dto.setUsername(room.getUserName());
                dto.setFirstname(room.getFirstName());
                dto.setLastname(room.getLastName());
                dto.setUrl(room.getUrl1());
                dto.setGroupname(room.getGroupId());
            }
            // The insert is synchronous and sets dto's id through updateKeyAfterInsert.
            cache.getCallHistoryDao().insert(dto);
        }

        // same as addCallHistory
        public static void record(String callId, String status) {
            addCallHistory(callId, status);
        }
    }
}
