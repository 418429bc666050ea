/*
 * Carries one user's profile fields between the backend model, cached contacts and people rows,
 * and across Android parcels. The convenience constructors all funnel into the id/name/picture
 * constructor and then fill in the name parts; ids that arrive as strings go through toInt, so an
 * unparseable id becomes 0. writeToParcel writes the superclass data and then each field, and
 * CREATOR checks the parcel before the Parcel constructor reads the fields back in the same order.
 * equals and hashCode use only the numeric id, so sets and list lookups treat two objects with the
 * same id as one user.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.usercache.UserContact;

/**
 * A user as the backend returns it; the signed-in user is kept in OncamSession. Equal by user id.
 */
public class UserInfo extends HTTPObject {
    /**
     * Passed to readValue when userId is unparcelled, so values resolve through the application's
     * class loader.
     */
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    /**
     * Starts at 0, not null, so a bare UserInfo still has an id for equals and hashCode.
     */
    public Integer userId = 0;
    public String userName;
    public String realname;
    public String firstName;
    public String lastName;
    public String profilePictureUrl;
    public String canvasImageUrl;
    public String shortBio;
    public String location;
    public String jabberPassword;
    public boolean phoneRegistered;
    public boolean fbLink;
    public boolean loggedInAsFB;
    public boolean isPublishing;
    public boolean isHost;

    public UserInfo() {
    }

    protected UserInfo(Parcel in) {
        // The reads must match the field writes in writeToParcel in order and type: the boxed id,
        // then nine strings, then five flag bytes. A new field has to go at the same position in
        // both methods.
        userId = (Integer) in.readValue(CL);
        userName = in.readString();
        realname = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        profilePictureUrl = in.readString();
        canvasImageUrl = in.readString();
        shortBio = in.readString();
        location = in.readString();
        jabberPassword = in.readString();
        // Flags travel as the bytes 1 or 0, and any byte other than 1 reads as false.
        phoneRegistered = in.readByte() == 1;
        fbLink = in.readByte() == 1;
        loggedInAsFB = in.readByte() == 1;
        isPublishing = in.readByte() == 1;
        isHost = in.readByte() == 1;
    }

    public UserInfo(int userId, String userName, String profilePictureUrl) {
        this.userId = userId;
        this.userName = userName;
        this.profilePictureUrl = profilePictureUrl;
    }

    public UserInfo(int userId, String userName, String realname, String profilePictureUrl) {
        this(userId, userName, profilePictureUrl);
        this.realname = realname;
    }

    /** From a cached contact; a non-numeric user id (e.g. a room id) gives 0. */
    public UserInfo(UserContact contact) {
        this(toInt(contact.getUserId()), contact.getUserName(), contact.getFullName(), contact.getUrl1());
        this.firstName = contact.getFirstName();
        this.lastName = contact.getLastName();
    }

    /** From a people row; userid holds the user's id or jid. */
    public UserInfo(PeopleInfo info) {
        // A nonzero numeric id wins; otherwise the string id is parsed. For example, id 0 with
        // userid "77" gives 77, and a jid in userid gives 0.
        this(info.id != 0 ? info.id : toInt(info.userid), info.username, info.name, info.getUrl1());
        this.firstName = info.firstName;
        this.lastName = info.lastName;
    }

    public Integer getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getRealname() { return realname; }
    public void setRealname(String realname) { this.realname = realname; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getProfilePictureUrl() { return profilePictureUrl; }
    public void setProfilePictureUrl(String url) { this.profilePictureUrl = url; }
    // same picture: callers read it under these names too
    public String getProfileUrl() { return profilePictureUrl; }
    public void setProfileUrl(String url) { this.profilePictureUrl = url; }
    public String getProfilePicture() { return profilePictureUrl; }
    public String getCanvasImageUrl() { return canvasImageUrl; }
    public void setCanvasImageUrl(String url) { this.canvasImageUrl = url; }
    public String getShortBio() { return shortBio; }
    public String getLocation() { return location; }
    public String getJabberPassword() { return jabberPassword; }
    public void setJabberPassword(String jabberPassword) { this.jabberPassword = jabberPassword; }
    public boolean getPhoneRegistered() { return phoneRegistered; }
    public boolean getFbLink() { return fbLink; }
    public boolean getLoggedInAsFB() { return loggedInAsFB; }
    public void setLoggedInAsFB(boolean loggedInAsFB) { this.loggedInAsFB = loggedInAsFB; }
    public boolean getIsPublishing() { return isPublishing; }
    public void setIsPublishing(boolean isPublishing) { this.isPublishing = isPublishing; }
    public boolean getIsHost() { return isHost; }
    public void setIsHost(boolean isHost) { this.isHost = isHost; }

    /**
     * Any parse failure, including a null string or text like "room_5", yields 0; "123" yields
     * 123.
     */
    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the ids are compared. Two objects for user 42 with different names are equal, and
        // hashCode returns 42 for both, which keeps sets and list removal consistent.
        return o instanceof UserInfo && ((UserInfo) o).getUserId().intValue() == getUserId().intValue();
    }

    @Override
    public int hashCode() {
        return getUserId().intValue();
    }

    @Override
    public int describeContents() {
        // None of the parcelled fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass data goes ahead of the fields, which the Parcel constructor reads in the
        // order written below.
        super.writeToParcel(dest, flags);
        dest.writeValue(userId);
        dest.writeString(userName);
        dest.writeString(realname);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(profilePictureUrl);
        dest.writeString(canvasImageUrl);
        dest.writeString(shortBio);
        dest.writeString(location);
        dest.writeString(jabberPassword);
        dest.writeByte((byte) (phoneRegistered ? 1 : 0));
        dest.writeByte((byte) (fbLink ? 1 : 0));
        dest.writeByte((byte) (loggedInAsFB ? 1 : 0));
        dest.writeByte((byte) (isPublishing ? 1 : 0));
        dest.writeByte((byte) (isHost ? 1 : 0));
    }

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            // checkParcel runs on the parcel before any field is read.
            checkParcel(in);
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
