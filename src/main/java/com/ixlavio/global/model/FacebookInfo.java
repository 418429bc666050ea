/*
 * Holds no fields, so as a Parcelable it carries only the data that its HTTPObject parent writes
 * in writeToParcel.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * The Facebook account linked to a session.
 */
public class FacebookInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public FacebookInfo() {
    }

    protected FacebookInfo(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<FacebookInfo> CREATOR = new Parcelable.Creator<FacebookInfo>() {
        @Override
        public FacebookInfo createFromParcel(Parcel in) {
            // The parcel passes through checkParcel before an instance is made, and the Parcel
            // constructor reads nothing back from it.
            checkParcel(in);
            return new FacebookInfo(in);
        }

        @Override
        public FacebookInfo[] newArray(int size) {
            return new FacebookInfo[size];
        }
    };
}
