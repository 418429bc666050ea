/*
 * A field-less Parcelable model: writing it to a Parcel delegates entirely to HTTPObject, and
 * reading it back builds an empty instance.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class EventDetailInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public EventDetailInfo() {
    }

    protected EventDetailInfo(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<EventDetailInfo> CREATOR = new Parcelable.Creator<EventDetailInfo>() {
        @Override
        public EventDetailInfo createFromParcel(Parcel in) {
            // The parcel goes through checkParcel before construction, and the constructor leaves
            // it unread because the class declares no fields.
            checkParcel(in);
            return new EventDetailInfo(in);
        }

        @Override
        public EventDetailInfo[] newArray(int size) {
            return new EventDetailInfo[size];
        }
    };
}
