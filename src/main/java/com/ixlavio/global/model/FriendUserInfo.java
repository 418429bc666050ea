/*
 * Holds one user record (row id, user id, username, display name and image URL) that can be
 * converted into a UserInfo or a ContactInfo and passed between Android components as a Parcel.
 * writeToParcel lets HTTPObject write its magic number and class first, then writes the five
 * fields. CREATOR calls checkParcel to skip that header, and the Parcel constructor then reads the
 * fields back in the same order. Identity rests on user_id alone: toString, hashCode and equals
 * all use it. equals also accepts a UserInfo, FollowerInfo or FollowingInfo that carries the same
 * user id.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.util.Marker;

public class FriendUserInfo extends HTTPObject {
    public int id;
    public int user_id;
    public String username;
    public String name;
    public String image_url;

    public UserInfo toUserInfo() {
        // Keeps only user_id, username and image_url; id and name are not carried into the
        // UserInfo.
        return new UserInfo(user_id, username, image_url);
    }

    public ContactInfo toContactInfo() {
        return new ContactInfo(id, user_id, username, name, image_url);
    }

    public FriendUserInfo() {
        // Default constructor
    }

    public FriendUserInfo(int userId, String username) {

        // Sets only the user id and username, so id stays 0 and name and image_url stay null.
        this.user_id = userId;
        this.username = username;
    }

    /** Object Parcelling */
    FriendUserInfo(Parcel in) {
        super(in);
        // Reads must follow the exact order of writeToParcel (id, user_id, username, name,
        // image_url after the header); changing one side without the other shifts every later
        // field.
        this.id = in.readInt();
        this.user_id = in.readInt();
        this.username = in.readString();
        this.name = in.readString();
        this.image_url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.id);
        dest.writeInt(this.user_id);
        dest.writeString(this.username);
        dest.writeString(this.name);
        dest.writeString(this.image_url);
    }

    public static final Parcelable.Creator<FriendUserInfo> CREATOR = new Parcelable.Creator<FriendUserInfo>() {
        @Override
        public FriendUserInfo createFromParcel(Parcel in) {
            // Skips the magic-and-class header written by HTTPObject.writeToParcel, or rewinds if
            // the parcel starts directly with field data, so the constructor's first read is id.
            checkParcel(in);
            return new FriendUserInfo(in);
        }

        @Override
        public FriendUserInfo[] newArray(int size) {
            return new FriendUserInfo[size];
        }
    };

    /**
     * For the mobile client, native marker since it's referenced from native.
     */
    @Marker
    private static FriendUserInfo createForMobileClient(
        int id,
        int user_id,
        String username,
        String name,
        String image_url)
    {
        FriendUserInfo object = new FriendUserInfo();

        object.id = id;
        object.user_id = user_id;
        object.username = username;
        object.name = name;
        object.image_url = image_url;

        return object;

    }

    @Override
    public int hashCode() {
        // For example, user_id 42 gives the string FriendUserInfo@42, so two instances with the
        // same user id hash alike whatever their other fields hold.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return FriendUserInfo.class.getSimpleName() + "@" + this.user_id;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails every instanceof test and falls through to false.
        if (obj instanceof UserInfo) {
            return((UserInfo)obj).userId == this.user_id;
        }
        else if (obj instanceof FollowerInfo) {
            return((FollowerInfo)obj).user_id == this.user_id;
        }
        else if (obj instanceof FollowingInfo) {
            return((FollowingInfo)obj).user_id == this.user_id;
        }
        else if (obj instanceof FriendUserInfo) {
            return((FriendUserInfo)obj).user_id == this.user_id;
        }
        else {
            return false;
        }
    }
}
