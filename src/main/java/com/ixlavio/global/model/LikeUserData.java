/*
 * Wraps a list of LikeUserInfo entries together with a showMore flag and passes both through an
 * Android Parcel. writeToParcel writes the HTTPObject header, then the flag as one byte, then the
 * list. CREATOR skips the header with checkParcel before the Parcel constructor reads the flag and
 * the list back.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.util.Marker;

import java.util.ArrayList;

public class LikeUserData  extends HTTPObject{

    /**
     * Defaults to true for a newly constructed object.
     */
    public boolean showMore = true;
    public ArrayList<LikeUserInfo> likeinfolist = null;

    public LikeUserData() {
        // Default constructor
    }




    public LikeUserData(Parcel in) {
        // The flag travels as a byte, 1 for true and 0 for false; any other byte value reads back
        // as false.
        showMore = in.readByte() == 1;
        likeinfolist = new ArrayList<LikeUserInfo>();
        // A new list is created and filled from the parcel, resolving element classes through the
        // application's class loader.
        in.readList(likeinfolist, OncamApplication.class.getClassLoader());
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (showMore ? 1 : 0));
        dest.writeList(likeinfolist);

    }

    public static final Parcelable.Creator<LikeUserData> CREATOR = new Parcelable.Creator<LikeUserData>() {
        @Override
        public LikeUserData createFromParcel(Parcel in) {
            HTTPObject.checkParcel(in);
            return new LikeUserData(in);
        }

        @Override
        public LikeUserData[] newArray(int size) {
            return new LikeUserData[size];
        }
    };


    @Marker
    private static LikeUserData createForMobileClient(boolean showMore, ArrayList<LikeUserInfo> likeinfolist)
    {
        LikeUserData object = new LikeUserData();

        object.showMore = showMore;
        object.likeinfolist = likeinfolist;


        return object;

    }
}
