/*
 * Round-trips a call room's member list, two flags and a watcher count through a Parcel.
 * writeToParcel writes the UserInfo list, then each flag as one byte, then the count; the Parcel
 * constructor reads the same four values in the same order, using OncamApplication's class loader
 * to recreate the list's elements.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of a call room: its members and kind.
 */
public class RoomInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public ArrayList<UserInfo> userlist = new ArrayList<UserInfo>();
    public boolean isPublic;
    public boolean isOneToOne;
    public int watcher_count;

    public RoomInfo() {
    }

    protected RoomInfo(Parcel in) {
        // A fresh list is filled by readList, so the result holds only the written members.
        userlist = new ArrayList<UserInfo>(); in.readList(userlist, CL);
        // Flags travel as bytes: 1 reads as true and any other byte as false.
        isPublic = in.readByte() == 1;
        isOneToOne = in.readByte() == 1;
        watcher_count = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(userlist);
        dest.writeByte((byte) (isPublic ? 1 : 0));
        dest.writeByte((byte) (isOneToOne ? 1 : 0));
        dest.writeInt(watcher_count);
    }

    public static final Parcelable.Creator<RoomInfo> CREATOR = new Parcelable.Creator<RoomInfo>() {
        @Override
        public RoomInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new RoomInfo(in);
        }

        @Override
        public RoomInfo[] newArray(int size) {
            return new RoomInfo[size];
        }
    };
}
