/*
 * Represents a person or room row and converts it between forms: built from a cached UserContact,
 * turned back into one by getDao, converted to a TopPeopleInfo for the explore lists, and passed
 * through Parcels with all 26 fields in a fixed order. Equality and hashing use only the int id,
 * so rows with the same numeric id collapse in sets and maps even when their other fields differ.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.usercache.UserContact;
import java.util.Date;

/**
 * A person or room row of the people lists (roster, cached contacts, search). Equal by id.
 */
public class PeopleInfo extends HTTPObject implements ContactDaoProvider {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    /**
     * Numeric form of userid when that parses as an int; it alone decides equals and hashCode.
     */
    public int id;
    public String userid;
    public String username;
    public String name;
    public String firstName;
    public String lastName;
    public String image;
    public String url;
    public String url1;
    public String url2;
    public boolean isFollow;
    public boolean isLive;
    public boolean selected;
    public String callType;
    public String callId;
    public String hostId;
    public String groupId;
    public String[] groupParticipantIds;
    public int onlineOfflinestatus;
    public String privCall;
    public String dropin;
    public String follow;
    public String fromMe;
    public String fromRoster;
    public String subscription;
    /**
     * May be null; it is parcelled as a Serializable and stored in the contact cache as epoch
     * milliseconds, with 0 standing for none.
     */
    public Date lastContacted;

    public PeopleInfo() {
    }

    protected PeopleInfo(Parcel in) {
        id = in.readInt();
        userid = in.readString();
        username = in.readString();
        name = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        image = in.readString();
        url = in.readString();
        url1 = in.readString();
        url2 = in.readString();
        isFollow = in.readByte() == 1;
        isLive = in.readByte() == 1;
        selected = in.readByte() == 1;
        callType = in.readString();
        callId = in.readString();
        hostId = in.readString();
        groupId = in.readString();
        groupParticipantIds = in.createStringArray();
        onlineOfflinestatus = in.readInt();
        privCall = in.readString();
        dropin = in.readString();
        follow = in.readString();
        fromMe = in.readString();
        fromRoster = in.readString();
        subscription = in.readString();
        // The Date comes back through Java serialization, and a null written by writeSerializable
        // reads back as null.
        lastContacted = (Date) in.readSerializable();
    }

    public PeopleInfo(int id, String userid) {
        this.id = id;
        this.userid = userid;
    }

    /**
     * From a cached contact: a person (userid = user id) or a live room (userid = room/call id,
     * hostId = its moderator).
     */
    public PeopleInfo(UserContact contact) {
        this.userid = contact.getUserId();
        try {
            // A non-numeric id, such as a room or call id, makes parseInt throw and leaves id at
            // 0, so all such rows compare equal to one another. Example: "1234" gives 1234, while
            // "room-a" gives 0.
            this.id = Integer.parseInt(contact.getUserId());
        } catch (Exception e) {
            this.id = 0;
        }
        this.username = contact.getUserName();
        this.name = contact.getFullName();
        this.firstName = contact.getFirstName();
        this.lastName = contact.getLastName();
        // url1 supplies url and image too, so all three start out identical; url2 is kept
        // separately.
        this.url1 = contact.getUrl1();
        this.url2 = contact.getUrl2();
        this.url = contact.getUrl1();
        this.image = contact.getUrl1();
        this.isLive = contact.isLive();
        this.callType = contact.getCalltype();
        this.callId = contact.getUserId();
        this.hostId = contact.getModeratorId();
        this.groupId = contact.getGroupId();
        this.groupParticipantIds = contact.getGroupParticipantsIdsAsArray();
        this.dropin = contact.getDropin();
        // The cached time is in epoch milliseconds; a null leaves lastContacted null rather than a
        // Date at time 0.
        if (contact.getLastContacted() != null) {
            this.lastContacted = new Date(contact.getLastContacted());
        }
    }

    /**
     * Returns the numeric id as text, so a row built from a non-numeric contact id reports "0"
     * here while getUserId keeps the original string.
     */
    public String getId() { return String.valueOf(id); }

    /** This friend as a row of the signed-in user's contact cache (section "1": friends). */
    public UserContact getDao() {
        // Nulls become empty strings before the space join and trim: "Ann" and null give "Ann",
        // and two nulls give "".
        String fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        // The owner is the current session's user id, read at call time; getId becomes the contact
        // id, the online status is passed as a decimal string, and lastContacted becomes
        // milliseconds or 0.
        return new UserContact(null, String.valueOf(OncamApplication.getInstance().getSession().getUserId()), "1", getId(),
                username, firstName, lastName, fullName, url1, url2, 0, null, null, null, dropin, null, null,
                String.valueOf(onlineOfflinestatus), lastContacted == null ? 0L : lastContacted.getTime(), 0L);
    }
    public String getUserId() { return userid; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getUrl() { return url; }
    public String getUrl1() { return url1; }
    public void setUrl1(String url1) { this.url1 = url1; }
    public String getUrl2() { return url2; }
    public void setUrl2(String url2) { this.url2 = url2; }
    public String getFromMe() { return fromMe; }
    public void setFromMe(String fromMe) { this.fromMe = fromMe; }
    public String getFromRoster() { return fromRoster; }
    public void setFromRoster(String fromRoster) { this.fromRoster = fromRoster; }
    public void setSubscription(String subscription) { this.subscription = subscription; }
    public void setFollow(String follow) { this.follow = follow; }
    public Date getLastContacted() { return lastContacted; }
    public void setLastContacted(Date lastContacted) { this.lastContacted = lastContacted; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    /** Listed unless the roster marks the contact as hidden ("fromMe" = "hidden"). */
    public boolean isVisible() {
        // The comparison ignores case, so "Hidden" also hides the contact, while null or any other
        // value counts as visible.
        return !"hidden".equalsIgnoreCase(fromMe);
    }

    /**
     * Unlike FollowerInfo's conversion, this one copies the live flag and falls back to url1 when
     * image is null; both id fields of the new row take this row's id.
     */
    public TopPeopleInfo toTopPeopleInfo() {
        TopPeopleInfo info = new TopPeopleInfo();
        info.id = id;
        info.user_id = id;
        info.username = username;
        info.name = name;
        info.image = image != null ? image : url1;
        info.live = isLive;
        info.isFollow = isFollow;
        return info;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PeopleInfo && ((PeopleInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returns the same int that equals compares, so the two stay consistent in hash sets and
        // maps.
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field is written here; the Parcel constructor must read them in the same order,
        // with the three booleans as bytes after url2 and lastContacted last.
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeString(userid);
        dest.writeString(username);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(image);
        dest.writeString(url);
        dest.writeString(url1);
        dest.writeString(url2);
        dest.writeByte((byte) (isFollow ? 1 : 0));
        dest.writeByte((byte) (isLive ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(callType);
        dest.writeString(callId);
        dest.writeString(hostId);
        dest.writeString(groupId);
        dest.writeStringArray(groupParticipantIds);
        dest.writeInt(onlineOfflinestatus);
        dest.writeString(privCall);
        dest.writeString(dropin);
        dest.writeString(follow);
        dest.writeString(fromMe);
        dest.writeString(fromRoster);
        dest.writeString(subscription);
        dest.writeSerializable(lastContacted);
    }

    public static final Parcelable.Creator<PeopleInfo> CREATOR = new Parcelable.Creator<PeopleInfo>() {
        @Override
        public PeopleInfo createFromParcel(Parcel in) {
            // checkParcel sees the parcel before any field is read.
            checkParcel(in);
            return new PeopleInfo(in);
        }

        @Override
        public PeopleInfo[] newArray(int size) {
            return new PeopleInfo[size];
        }
    };
}
