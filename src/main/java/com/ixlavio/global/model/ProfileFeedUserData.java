/*
 * Parcelable model carrying no fields beyond HTTPObject's: writeToParcel just calls the
 * superclass, the Parcel constructor reads nothing, and CREATOR checks the parcel with checkParcel
 * before constructing.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class ProfileFeedUserData extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public ProfileFeedUserData() {
    }

    /**
     * Empty on purpose of the layout: writeToParcel writes no fields of this class, so there is
     * nothing to read back here.
     */
    protected ProfileFeedUserData(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ProfileFeedUserData> CREATOR = new Parcelable.Creator<ProfileFeedUserData>() {
        @Override
        public ProfileFeedUserData createFromParcel(Parcel in) {
            checkParcel(in);
            return new ProfileFeedUserData(in);
        }

        @Override
        public ProfileFeedUserData[] newArray(int size) {
            return new ProfileFeedUserData[size];
        }
    };
}
