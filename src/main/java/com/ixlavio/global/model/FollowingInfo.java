/*
 * Carries a followed user's two ids, names and thumbnail through Parcels, rebuilt by CREATOR in
 * the order writeToParcel writes them.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * A user the profile owner follows.
 */
public class FollowingInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public int id;
    public int user_id;
    public String username;
    public String name;
    public String thumbimage;

    public FollowingInfo() {
    }

    /**
     * Reads two ints, then three strings, matching writeToParcel; unlike FollowerInfo there is no
     * follow flag, so no trailing byte is read.
     */
    protected FollowingInfo(Parcel in) {
        id = in.readInt();
        user_id = in.readInt();
        username = in.readString();
        name = in.readString();
        thumbimage = in.readString();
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
    }

    public static final Parcelable.Creator<FollowingInfo> CREATOR = new Parcelable.Creator<FollowingInfo>() {
        @Override
        public FollowingInfo createFromParcel(Parcel in) {
            // checkParcel sees the parcel before any field is read from it.
            checkParcel(in);
            return new FollowingInfo(in);
        }

        @Override
        public FollowingInfo[] newArray(int size) {
            return new FollowingInfo[size];
        }
    };
}
