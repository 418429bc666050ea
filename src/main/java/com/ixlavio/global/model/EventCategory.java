/*
 * Holds no fields of its own and passes between Android components as a Parcelable, writing only
 * what HTTPObject's writeToParcel writes.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class EventCategory extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public EventCategory() {
    }

    protected EventCategory(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<EventCategory> CREATOR = new Parcelable.Creator<EventCategory>() {
        @Override
        public EventCategory createFromParcel(Parcel in) {
            // checkParcel is handed the parcel first; the protected constructor that follows reads
            // no values from it.
            checkParcel(in);
            return new EventCategory(in);
        }

        @Override
        public EventCategory[] newArray(int size) {
            return new EventCategory[size];
        }
    };
}
