/*
 * A Parcelable model with no fields of its own, so sending it through a Parcel carries only what
 * its HTTPObject parent's writeToParcel writes.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class DropinUserInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public DropinUserInfo() {
    }

    protected DropinUserInfo(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DropinUserInfo> CREATOR = new Parcelable.Creator<DropinUserInfo>() {
        @Override
        public DropinUserInfo createFromParcel(Parcel in) {
            // checkParcel receives the parcel before the object is constructed, and the Parcel
            // constructor then reads nothing from it.
            checkParcel(in);
            return new DropinUserInfo(in);
        }

        @Override
        public DropinUserInfo[] newArray(int size) {
            return new DropinUserInfo[size];
        }
    };
}
