/*
 * Holds one explore-list entry: two ids, five display strings, live and follow flags and a type
 * code. writeToParcel writes the two ints, the five strings, the two flag bytes and the type int
 * after HTTPObject's part; the Parcel constructor reads them back in that order. setType sets the
 * type code, which then travels with the entry through the parcel.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * An entry of the explore lists: a live, upcoming or top event, or a followed user (type 1 live,
 * 2 upcoming, 3 followed, 4 top).
 */
public class TopPeopleInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public int id;
    public int user_id;
    public String username;
    public String name;
    public String image;
    public String status;
    public String hashtag;
    public boolean live;
    public boolean isFollow;
    public int type;

    public TopPeopleInfo() {
    }

    /**
     * The read sequence is int, int, five strings, two bytes, int; it must match writeToParcel or
     * every later field is misread.
     */
    protected TopPeopleInfo(Parcel in) {
        id = in.readInt();
        user_id = in.readInt();
        username = in.readString();
        name = in.readString();
        image = in.readString();
        status = in.readString();
        hashtag = in.readString();
        live = in.readByte() == 1;
        isFollow = in.readByte() == 1;
        // type is the last value written, so it is read last.
        type = in.readInt();
    }

    /**
     * No range check is done, so values outside 1 to 4 are stored as given.
     */
    public void setType(int type) { this.type = type; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeInt(user_id);
        dest.writeString(username);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(status);
        dest.writeString(hashtag);
        dest.writeByte((byte) (live ? 1 : 0));
        dest.writeByte((byte) (isFollow ? 1 : 0));
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<TopPeopleInfo> CREATOR = new Parcelable.Creator<TopPeopleInfo>() {
        @Override
        public TopPeopleInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new TopPeopleInfo(in);
        }

        @Override
        public TopPeopleInfo[] newArray(int size) {
            return new TopPeopleInfo[size];
        }
    };
}
