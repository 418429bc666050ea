/*
 * Holds one USER_CONTACT row as plain fields, built by UserContactDao from a cursor and written
 * back through its getters. ContactCache creates call rows with the full constructor and later
 * sets isLive to 0 and updates them; isLive(), getUrl() and getGroupParticipantsIdsAsArray()
 * derive a flag, the picture url and a split id list from the raw fields.
 */
package com.ixlavio.global.usercache;

/**
 * A cached contact of the signed-in user (contactOwner): a person or a live room. Section "0"
 * holds recent people and live rooms (userId = room/call id, moderatorId = its host), section "1"
 * the user's contacts. isLive is 1 while the room is live.
 */
public class UserContact {
    private Long id;
    private String contactOwner;
    private String section;
    /**
     * For the section "0" rows ContactCache writes, this holds the call id, and those rows are
     * looked up by it.
     */
    private String userId;
    private String userName;
    private String firstName;
    private String lastName;
    private String fullName;
    private String url1;
    private String url2;
    /**
     * Stored as an Integer, so a row may hold null here as well as 0 or 1.
     */
    private Integer isLive;
    /**
     * The host's user id as text, which ContactCache passes back to CallManager when the call
     * ends.
     */
    private String moderatorId;
    private String calltype;
    private String contactType;
    private String dropin;
    private String groupId;
    private String groupParticipantsIds;
    private String isOnline;
    /**
     * ContactCache stamps this with System.currentTimeMillis() when it stores a live call.
     */
    private Long lastContacted;
    private Long lastOnlineTime;

    public UserContact() {
    }

    /**
     * Parameter order is the column order UserContactDao.readEntity passes in, from id at column 0
     * to lastOnlineTime at 19; ContactCache's call, for example, puts 1 eleventh for isLive and
     * the host id twelfth for moderatorId.
     */
    public UserContact(Long id, String contactOwner, String section, String userId, String userName, String firstName, String lastName, String fullName, String url1, String url2, Integer isLive, String moderatorId, String calltype, String contactType, String dropin, String groupId, String groupParticipantsIds, String isOnline, Long lastContacted, Long lastOnlineTime) {
        this.id = id;
        this.contactOwner = contactOwner;
        this.section = section;
        this.userId = userId;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.fullName = fullName;
        this.url1 = url1;
        this.url2 = url2;
        this.isLive = isLive;
        this.moderatorId = moderatorId;
        this.calltype = calltype;
        this.contactType = contactType;
        this.dropin = dropin;
        this.groupId = groupId;
        this.groupParticipantsIds = groupParticipantsIds;
        this.isOnline = isOnline;
        this.lastContacted = lastContacted;
        this.lastOnlineTime = lastOnlineTime;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getContactOwner() { return contactOwner; }
    public void setContactOwner(String contactOwner) { this.contactOwner = contactOwner; }
    public String getSection() { return section; }
    public void setSection(String section) { this.section = section; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getUrl1() { return url1; }
    public void setUrl1(String url1) { this.url1 = url1; }
    public String getUrl2() { return url2; }
    public void setUrl2(String url2) { this.url2 = url2; }
    public Integer getIsLive() { return isLive; }
    public void setIsLive(Integer isLive) { this.isLive = isLive; }
    public String getModeratorId() { return moderatorId; }
    public void setModeratorId(String moderatorId) { this.moderatorId = moderatorId; }
    public String getCalltype() { return calltype; }
    public void setCalltype(String calltype) { this.calltype = calltype; }
    public String getContactType() { return contactType; }
    public void setContactType(String contactType) { this.contactType = contactType; }
    public String getDropin() { return dropin; }
    public void setDropin(String dropin) { this.dropin = dropin; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getGroupParticipantsIds() { return groupParticipantsIds; }
    public void setGroupParticipantsIds(String groupParticipantsIds) { this.groupParticipantsIds = groupParticipantsIds; }
    public String getIsOnline() { return isOnline; }
    public void setIsOnline(String isOnline) { this.isOnline = isOnline; }
    public Long getLastContacted() { return lastContacted; }
    public void setLastContacted(Long lastContacted) { this.lastContacted = lastContacted; }
    public Long getLastOnlineTime() { return lastOnlineTime; }
    public void setLastOnlineTime(Long lastOnlineTime) { this.lastOnlineTime = lastOnlineTime; }

    public boolean isLive() {
        // Null and every value other than 1 read as not live, so both a row ended with 0 and a row
        // never given a value return false.
        return isLive != null && isLive.intValue() == 1;
    }

    // the contact's picture (url1)
    public String getUrl() { return url1; }

    /** The ids of a group call's participants (stored comma-separated). */
    public String[] getGroupParticipantsIdsAsArray() {
        // Null, empty or only spaces gives an empty array instead of an array holding one blank
        // id.
        if (groupParticipantsIds == null || groupParticipantsIds.trim().length() == 0) {
            return new String[0];
        }
        // String.split drops trailing empty pieces but keeps inner ones: "4, 7," gives ["4", " 7"]
        // and "4,,7" gives ["4", "", "7"].
        String[] ids = groupParticipantsIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            // Trimming turns " 7" into "7", so spaces after commas never end up inside the ids.
            ids[i] = ids[i].trim();
        }
        return ids;
    }
}
