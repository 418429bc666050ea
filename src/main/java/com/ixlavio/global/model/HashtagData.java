/*
 * Pairs a numeric id with a text value and moves the pair across Android Parcels. writeToParcel
 * emits the HTTPObject header, then id and then value. CREATOR skips that header with checkParcel
 * before the Parcel constructor reads both fields back in the same order.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.util.Marker;

public class HashtagData extends HTTPObject {
    public int id;
    public String value;

    public HashtagData() {
        // Default constructor
    }

    public HashtagData(int id, String value) {
        this.id = id;
        this.value = value;
    }


    /** Object Parcelling */
    HashtagData(Parcel in) {
        super(in);
        // Read order (id, then value) must match the write order in writeToParcel.
        this.id = in.readInt();
        this.value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.id);
        dest.writeString(this.value);
    }

    public static final Parcelable.Creator<HashtagData> CREATOR = new Parcelable.Creator<HashtagData>() {
        @Override
        public HashtagData createFromParcel(Parcel in) {
            HTTPObject.checkParcel(in);
            return new HashtagData(in);
        }

        @Override
        public HashtagData[] newArray(int size) {
            return new HashtagData[size];
        }
    };

    @Override
    public int hashCode() {
        // Combines both fields, and a null value adds 0, so id 2 with no value hashes to 62.
        return 31 * this.id + (this.value == null ? 0 : this.value.hashCode());
    }

    /**
     * For the mobile client, native marker since it's referenced from native.
     */
    @Marker
    private static HashtagData createForMobileClient(
        int id,
        String value)
    {
        HashtagData data = new HashtagData();

        data.id = id;
        data.value = value;

        return data;
    }

}
