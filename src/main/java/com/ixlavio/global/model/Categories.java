/*
 * A Parcelable model with no fields of its own. writeToParcel writes only what HTTPObject writes,
 * and CREATOR runs checkParcel on the incoming parcel before it builds an instance whose Parcel
 * constructor reads nothing.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class Categories extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public Categories() {
    }

    protected Categories(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<Categories> CREATOR = new Parcelable.Creator<Categories>() {
        @Override
        public Categories createFromParcel(Parcel in) {
            checkParcel(in);
            return new Categories(in);
        }

        @Override
        public Categories[] newArray(int size) {
            // The slots of the array stay null.
            return new Categories[size];
        }
    };
}
