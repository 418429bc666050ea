/*
 * Carries one image url through a Parcel: writeToParcel writes HTTPObject's part then url, and
 * CREATOR runs checkParcel before the Parcel constructor reads url back.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class ProfileImage extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public String url;

    public ProfileImage() {
    }

    protected ProfileImage(Parcel in) {
        // url is the only value read, matching the single writeString in writeToParcel; it comes
        // back null if null was written.
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<ProfileImage> CREATOR = new Parcelable.Creator<ProfileImage>() {
        @Override
        public ProfileImage createFromParcel(Parcel in) {
            checkParcel(in);
            return new ProfileImage(in);
        }

        @Override
        public ProfileImage[] newArray(int size) {
            return new ProfileImage[size];
        }
    };
}
