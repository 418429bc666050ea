/*
 * Holds a chat room member's jid, names, two urls and affiliation as seven strings and carries
 * them through a Parcel. writeToParcel writes HTTPObject's part and then the seven strings; the
 * Parcel constructor reads them back in the identical order after CREATOR has run checkParcel.
 * Because every field is a String, swapping two lines on one side would not fail but would
 * silently put values in the wrong fields.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * A member of a chat room.
 */
public class RoomMemberInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public String jid;
    public String username;
    public String firstname;
    public String lastname;
    public String url1;
    public String url2;
    public String affiliation;

    public RoomMemberInfo() {
    }

    protected RoomMemberInfo(Parcel in) {
        // Order is jid, username, firstname, lastname, url1, url2, affiliation, matching
        // writeToParcel line by line.
        jid = in.readString();
        username = in.readString();
        firstname = in.readString();
        lastname = in.readString();
        url1 = in.readString();
        url2 = in.readString();
        affiliation = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(jid);
        dest.writeString(username);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(url1);
        dest.writeString(url2);
        dest.writeString(affiliation);
    }

    public static final Parcelable.Creator<RoomMemberInfo> CREATOR = new Parcelable.Creator<RoomMemberInfo>() {
        @Override
        public RoomMemberInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new RoomMemberInfo(in);
        }

        @Override
        public RoomMemberInfo[] newArray(int size) {
            return new RoomMemberInfo[size];
        }
    };
}
