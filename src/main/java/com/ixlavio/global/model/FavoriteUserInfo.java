/*
 * A field-less model that still travels as a Parcelable; writeToParcel defers to HTTPObject and
 * the Parcel constructor reads nothing.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class FavoriteUserInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public FavoriteUserInfo() {
    }

    protected FavoriteUserInfo(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<FavoriteUserInfo> CREATOR = new Parcelable.Creator<FavoriteUserInfo>() {
        @Override
        public FavoriteUserInfo createFromParcel(Parcel in) {
            // checkParcel gets the parcel before construction, which is the only use this creator
            // makes of the parcel's contents.
            checkParcel(in);
            return new FavoriteUserInfo(in);
        }

        @Override
        public FavoriteUserInfo[] newArray(int size) {
            return new FavoriteUserInfo[size];
        }
    };
}
