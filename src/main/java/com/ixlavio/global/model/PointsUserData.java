/*
 * Parcelable model with no fields of its own: writeToParcel only hands the parcel to HTTPObject,
 * and CREATOR runs checkParcel before building an instance through the Parcel constructor, which
 * reads nothing.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class PointsUserData extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public PointsUserData() {
    }

    /**
     * Reads nothing from the parcel, matching writeToParcel, which writes only HTTPObject's part;
     * any field added later must be read here in the order it is written.
     */
    protected PointsUserData(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<PointsUserData> CREATOR = new Parcelable.Creator<PointsUserData>() {
        @Override
        public PointsUserData createFromParcel(Parcel in) {
            checkParcel(in);
            return new PointsUserData(in);
        }

        @Override
        public PointsUserData[] newArray(int size) {
            return new PointsUserData[size];
        }
    };
}
