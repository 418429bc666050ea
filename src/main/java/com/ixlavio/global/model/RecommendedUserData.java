/*
 * Wraps a list of RecommendedUserInfo entries for parceling: writeToParcel writes HTTPObject's
 * part and then the list, and the Parcel constructor rebuilds the list using OncamApplication's
 * class loader after CREATOR has run checkParcel.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import java.util.ArrayList;
import java.util.List;

public class RecommendedUserData extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public List<RecommendedUserInfo> recommendeduserinfolist = new ArrayList<RecommendedUserInfo>();

    public RecommendedUserData() {
    }

    protected RecommendedUserData(Parcel in) {
        // readList appends into a new empty list, so an empty list written comes back empty; CL
        // lets each element's CREATOR be located.
        recommendeduserinfolist = new ArrayList<RecommendedUserInfo>(); in.readList(recommendeduserinfolist, CL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(recommendeduserinfolist);
    }

    public static final Parcelable.Creator<RecommendedUserData> CREATOR = new Parcelable.Creator<RecommendedUserData>() {
        @Override
        public RecommendedUserData createFromParcel(Parcel in) {
            checkParcel(in);
            return new RecommendedUserData(in);
        }

        @Override
        public RecommendedUserData[] newArray(int size) {
            return new RecommendedUserData[size];
        }
    };
}
