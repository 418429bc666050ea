/*
 * Carries an event's id, name and url through Parcels, with CREATOR rebuilding the object from
 * what writeToParcel wrote.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * An event (live or upcoming call) found by search.
 */
public class EventInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public int id;
    public String name;
    public String url;

    public EventInfo() {
    }

    /**
     * Reads the int id, then name, then url, in the same order writeToParcel writes them; changing
     * one order without the other shifts every later value.
     */
    protected EventInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        url = in.readString();
    }

    public EventInfo(int id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            // checkParcel sees the parcel before the constructor reads any field.
            checkParcel(in);
            return new EventInfo(in);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };
}
