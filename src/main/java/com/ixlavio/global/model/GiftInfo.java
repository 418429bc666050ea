/*
 * Describes one gift item by item id, point cost, name and image URL, and carries it across
 * Android Parcels using the HTTPObject header scheme. writeToParcel lets the base class write its
 * magic number and class first. CREATOR calls checkParcel before the Parcel constructor reads the
 * four fields back in the same order. Equality and hashing depend on item_id only.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.Marker;

public class GiftInfo extends HTTPObject {
    public int item_id;
    public int giftPoints;
    public String name;
    public String image_url;
    public int status;

    public GiftInfo() {
        // Default constructor
    }

    public GiftInfo(int item_id, int giftPoints,String name, String image_url) {
        // Leaves status at its default of 0.
        this.item_id = item_id;
        this.giftPoints = giftPoints;
        this.image_url = image_url;
        this.name = name;
    }


    /** Object Parcelling */
    public GiftInfo(Parcel in) {
        super(in);
        // Field order must mirror writeToParcel: item_id, giftPoints, name, then image_url.
        this.item_id = in.readInt();
        this.giftPoints = in.readInt();
        this.name = in.readString();
        this.image_url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.item_id);
        dest.writeInt(this.giftPoints);
        dest.writeString(this.name);
        dest.writeString(this.image_url);
    }

    public static final Parcelable.Creator<GiftInfo> CREATOR = new Parcelable.Creator<GiftInfo>() {
        @Override
        public GiftInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new GiftInfo(in);
        }

        @Override
        public GiftInfo[] newArray(int size) {
            return new GiftInfo[size];
        }
    };

    /**
     * For the mobile client, native marker since it's referenced from native.
     */
    @Marker
    private static GiftInfo createForMobileClient(
            int item_id,
            int giftPoints,
            String name,
            String image_url)
    {
        GiftInfo object = new GiftInfo();

        object.item_id = item_id;
        object.giftPoints = giftPoints;
        object.name = name;
        object.image_url = image_url;
        // Logs the built object through toString, so each call prints the id, points, name and
        // URL.
        UiUtils.logLn("GiftsAPI: object hash: value: " + object.toString());


        return object;

    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass never equals a plain GiftInfo,
        // even with the same item_id.
        if (o == null || getClass() != o.getClass()) return false;

        GiftInfo giftInfo = (GiftInfo) o;

        // Only item_id decides, so two gifts with item_id 7 but different points or names are
        // equal.
        return item_id == giftInfo.item_id;

    }

    @Override
    public int hashCode() {
        // Consistent with equals: item_id 7 hashes to 7, so equal gifts share a hash.
        return item_id;
    }

    @Override
    public String toString() {
        return "GiftInfo{" +
                "item_id=" + item_id +
                ", giftPoints=" + giftPoints +
                ", name ='" + name + '\'' +
                ", image_url='" + image_url + '\'' +

                '}';
    }
}
