/*
 * Wraps a single list of TopPeopleInfo for the search screen and carries it through a Parcel:
 * HTTPObject's part, then the list, read back into a new list with OncamApplication's class
 * loader.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import java.util.ArrayList;
import java.util.List;

/**
 * What the search screen shows before a query is typed.
 */
public class SearchTopData extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public List<TopPeopleInfo> topSection = new ArrayList<TopPeopleInfo>();

    public SearchTopData() {
    }

    protected SearchTopData(Parcel in) {
        // The initializer's list is replaced here; readList appends into the fresh list, so it
        // ends up with exactly the written entries.
        topSection = new ArrayList<TopPeopleInfo>(); in.readList(topSection, CL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(topSection);
    }

    public static final Parcelable.Creator<SearchTopData> CREATOR = new Parcelable.Creator<SearchTopData>() {
        @Override
        public SearchTopData createFromParcel(Parcel in) {
            checkParcel(in);
            return new SearchTopData(in);
        }

        @Override
        public SearchTopData[] newArray(int size) {
            return new SearchTopData[size];
        }
    };
}
