/*
 * Parcelable model with nothing of its own to store: writeToParcel passes through to HTTPObject,
 * the Parcel constructor reads no values, and CREATOR runs checkParcel before creating the object.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class ProfileGridUserData extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public ProfileGridUserData() {
    }

    /**
     * Reads no values because writeToParcel writes none after the superclass; adding a field means
     * a write there and a read here at the same position.
     */
    protected ProfileGridUserData(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ProfileGridUserData> CREATOR = new Parcelable.Creator<ProfileGridUserData>() {
        @Override
        public ProfileGridUserData createFromParcel(Parcel in) {
            checkParcel(in);
            return new ProfileGridUserData(in);
        }

        @Override
        public ProfileGridUserData[] newArray(int size) {
            return new ProfileGridUserData[size];
        }
    };
}
