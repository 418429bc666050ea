/*
 * Keeps two flags for linked accounts and moves them through a Parcel as single bytes, 1 for true.
 * The flags go after HTTPObject's part on write, and they are read back in the same order.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * Which of the user's accounts elsewhere are linked.
 */
public class DetailedProfileInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public boolean twitterLink;
    public boolean youtubeLink;

    public DetailedProfileInfo() {
    }

    /**
     * Reads twitterLink before youtubeLink, matching writeToParcel; swapping the order on either
     * side would swap the flags.
     */
    protected DetailedProfileInfo(Parcel in) {
        twitterLink = in.readByte() == 1;
        youtubeLink = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // HTTPObject's part goes first; on reading, CREATOR calls checkParcel before this class
        // reads its two bytes.
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (twitterLink ? 1 : 0));
        dest.writeByte((byte) (youtubeLink ? 1 : 0));
    }

    public static final Parcelable.Creator<DetailedProfileInfo> CREATOR = new Parcelable.Creator<DetailedProfileInfo>() {
        @Override
        public DetailedProfileInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new DetailedProfileInfo(in);
        }

        @Override
        public DetailedProfileInfo[] newArray(int size) {
            return new DetailedProfileInfo[size];
        }
    };
}
