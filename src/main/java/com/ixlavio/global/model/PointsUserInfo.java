/*
 * Parcelable model that adds no fields to HTTPObject: writing delegates wholly to the superclass,
 * and CREATOR calls checkParcel on the incoming parcel before the empty Parcel constructor makes
 * the instance.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class PointsUserInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public PointsUserInfo() {
    }

    /**
     * Nothing is read here because writeToParcel adds nothing after HTTPObject's part; a new field
     * needs a matching write and a read in the same position.
     */
    protected PointsUserInfo(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<PointsUserInfo> CREATOR = new Parcelable.Creator<PointsUserInfo>() {
        @Override
        public PointsUserInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new PointsUserInfo(in);
        }

        @Override
        public PointsUserInfo[] newArray(int size) {
            return new PointsUserInfo[size];
        }
    };
}
