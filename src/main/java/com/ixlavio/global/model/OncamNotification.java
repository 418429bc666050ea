/*
 * A notification record with no fields of its own that can travel in a Parcel as an HTTPObject:
 * writing is left to the parent class, and CREATOR rebuilds instances from a Parcel.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class OncamNotification extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public OncamNotification() {
    }

    protected OncamNotification(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<OncamNotification> CREATOR = new Parcelable.Creator<OncamNotification>() {
        @Override
        public OncamNotification createFromParcel(Parcel in) {
            // checkParcel is called on the incoming parcel before any object is constructed from
            // it.
            checkParcel(in);
            return new OncamNotification(in);
        }

        @Override
        public OncamNotification[] newArray(int size) {
            return new OncamNotification[size];
        }
    };
}
