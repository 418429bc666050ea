/*
 * Holds one like entry: the liking user's ids, names, image URL and the time of the like. It moves
 * through Android Parcels with the HTTPObject header scheme. writeToParcel emits the header, then
 * the six identity fields, then liked_on as epoch milliseconds, and CREATOR calls checkParcel
 * before the Parcel constructor reads them in the same order. The entry can be reduced to a
 * UserInfo. Its identity rests on user_id alone through toString, hashCode and equals, and equals
 * also matches a UserInfo, FollowerInfo or FollowingInfo for the same user.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.util.Marker;
import com.ixlavio.global.util.TimeUtils;

import java.util.Date;

public class LikeUserInfo extends HTTPObject {
    public int id;
    public int user_id;
    public String username;
    public String firstName;
    public String lastName;
    public String image_url;
    /**
     * Starts at the epoch (0 ms) and is changed in place with setTime by the Parcel constructor
     * and createForMobileClient rather than replaced.
     */
    public Date liked_on = new Date(0);

    public LikeUserInfo() {
        // Default constructor
    }

    public LikeUserInfo(int userId, String username) {
        // id stays 0, the name and image fields stay null, and liked_on stays at the epoch.
        this.user_id = userId;
        this.username = username;
    }

    /** Object Parcelling */
    LikeUserInfo(Parcel in) {
        super(in);
        this.id = in.readInt();
        this.user_id = in.readInt();
        this.username = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.image_url = in.readString();
        // Restores the timestamp from the raw milliseconds written by writeToParcel, with no
        // further conversion.
        this.liked_on.setTime(in.readLong());
    }

    public UserInfo toUserInfo() {
        // Keeps only user_id, username and image_url, dropping id, both name parts and liked_on.
        return new UserInfo(user_id, username, image_url);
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
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.image_url);
        dest.writeLong(this.liked_on.getTime());
    }

    public static final Parcelable.Creator<LikeUserInfo> CREATOR = new Parcelable.Creator<LikeUserInfo>() {
        @Override
        public LikeUserInfo createFromParcel(Parcel in) {
            HTTPObject.checkParcel(in);
            return new LikeUserInfo(in);
        }

        @Override
        public LikeUserInfo[] newArray(int size) {
            return new LikeUserInfo[size];
        }
    };

    @Marker
    private static LikeUserInfo createForMobileClient(int id,
        int user_id,
        String username,
        String firstName,
        String lastName,
        String image_url,
        long follow_date)
    {
        LikeUserInfo user = new LikeUserInfo();

        user.id = id;
        user.user_id = user_id;
        user.username = username;
        user.firstName = firstName;
        user.lastName = lastName;
        user.image_url = image_url;
        // Unlike the parcel path, the incoming follow_date is passed through TimeUtils.toLocalTime
        // before being stored.
        user.liked_on.setTime(TimeUtils.toLocalTime(follow_date));

        return user;
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode(); // toString() is built on the user ID.
    }

    @Override
    public String toString() {
        // For example, user_id 42 yields LikeUserInfo@42, and that string is what hashCode hashes.
        return LikeUserInfo.class.getSimpleName() + "@" + this.user_id;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails every instanceof test and returns false.
        if (obj instanceof UserInfo) {
            return((UserInfo)obj).userId == this.user_id;
        }
        else if (obj instanceof FollowerInfo) {
            return((FollowerInfo)obj).user_id == this.user_id;
        }
        else if (obj instanceof FollowingInfo) {
            return((FollowingInfo)obj).user_id == this.user_id;
        }
        else if (obj instanceof LikeUserInfo) {
            return((LikeUserInfo)obj).user_id == this.user_id;
        }
        else {
            return false;
        }
    }
}
