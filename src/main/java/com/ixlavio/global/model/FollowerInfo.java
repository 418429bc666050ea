/*
 * Carries one follower row (two ids, names, thumbnail and a follow flag) through Parcels and
 * converts it into a TopPeopleInfo row for the explore lists.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * A follower (or followed user) row of a profile's follower lists and notification settings.
 */
public class FollowerInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public int id;
    public int user_id;
    public String username;
    public String name;
    public String thumbimage;
    public boolean isFollow;

    public FollowerInfo() {
    }

    /**
     * Reads two ints, three strings and a trailing byte in exactly the order writeToParcel writes
     * them.
     */
    protected FollowerInfo(Parcel in) {
        id = in.readInt();
        user_id = in.readInt();
        username = in.readString();
        name = in.readString();
        thumbimage = in.readString();
        // writeToParcel stores the flag as 1 or 0, and any byte other than 1 reads back as false.
        isFollow = in.readByte() == 1;
    }

    /** As a "people" row of the explore lists. */
    public TopPeopleInfo toTopPeopleInfo() {
        // Both id fields of the new row come from user_id, so this row's own id is dropped: a
        // follower with id 7 and user_id 42 becomes a row with id 42, and thumbimage becomes its
        // image.
        TopPeopleInfo info = new TopPeopleInfo();
        info.id = user_id;
        info.user_id = user_id;
        info.username = username;
        info.name = name;
        info.image = thumbimage;
        info.isFollow = isFollow;
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeInt(user_id);
        dest.writeString(username);
        dest.writeString(name);
        dest.writeString(thumbimage);
        dest.writeByte((byte) (isFollow ? 1 : 0));
    }

    public static final Parcelable.Creator<FollowerInfo> CREATOR = new Parcelable.Creator<FollowerInfo>() {
        @Override
        public FollowerInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new FollowerInfo(in);
        }

        @Override
        public FollowerInfo[] newArray(int size) {
            return new FollowerInfo[size];
        }
    };
}
