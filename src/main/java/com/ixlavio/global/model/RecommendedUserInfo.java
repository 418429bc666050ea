/*
 * Holds one recommended user's id, name, username, profile image and follow status and moves them
 * through a Parcel. writeToParcel writes HTTPObject's part, then the int id and four strings; the
 * Parcel constructor reads the same five values in the same order.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class RecommendedUserInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public int id;
    public String name;
    public String username;
    public String profile_image;
    public String follow_status;

    public RecommendedUserInfo() {
    }

    protected RecommendedUserInfo(Parcel in) {
        // id is the one int and is read first, before the four strings; reordering either side
        // would shift every later field onto the wrong value.
        id = in.readInt();
        name = in.readString();
        username = in.readString();
        profile_image = in.readString();
        follow_status = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(username);
        dest.writeString(profile_image);
        dest.writeString(follow_status);
    }

    public static final Parcelable.Creator<RecommendedUserInfo> CREATOR = new Parcelable.Creator<RecommendedUserInfo>() {
        @Override
        public RecommendedUserInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new RecommendedUserInfo(in);
        }

        @Override
        public RecommendedUserInfo[] newArray(int size) {
            return new RecommendedUserInfo[size];
        }
    };
}
