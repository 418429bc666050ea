/*
 * Wraps the list of people a search found so it can pass through Parcels; the list starts empty
 * and is rebuilt as a new list when read.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import java.util.ArrayList;
import java.util.List;

/**
 * People found by a search.
 */
public class PeopleCategory extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public List<PeopleInfo> peopleinfolist = new ArrayList<PeopleInfo>();

    public PeopleCategory() {
    }

    protected PeopleCategory(Parcel in) {
        // readList appends into the list it is given, so an empty one is created first; the app's
        // class loader lets it resolve the PeopleInfo class of each element.
        peopleinfolist = new ArrayList<PeopleInfo>(); in.readList(peopleinfolist, CL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeList records each element with its type, which the read side resolves through that
        // class loader.
        dest.writeList(peopleinfolist);
    }

    public static final Parcelable.Creator<PeopleCategory> CREATOR = new Parcelable.Creator<PeopleCategory>() {
        @Override
        public PeopleCategory createFromParcel(Parcel in) {
            checkParcel(in);
            return new PeopleCategory(in);
        }

        @Override
        public PeopleCategory[] newArray(int size) {
            return new PeopleCategory[size];
        }
    };
}
