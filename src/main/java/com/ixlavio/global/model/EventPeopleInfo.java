/*
 * A Parcelable model with no fields, so its parcel form is just whatever the HTTPObject parent's
 * writeToParcel puts there.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class EventPeopleInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public EventPeopleInfo() {
    }

    protected EventPeopleInfo(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<EventPeopleInfo> CREATOR = new Parcelable.Creator<EventPeopleInfo>() {
        @Override
        public EventPeopleInfo createFromParcel(Parcel in) {
            // checkParcel is called on the incoming parcel first; the constructor then builds an
            // instance without reading any value.
            checkParcel(in);
            return new EventPeopleInfo(in);
        }

        @Override
        public EventPeopleInfo[] newArray(int size) {
            return new EventPeopleInfo[size];
        }
    };
}
