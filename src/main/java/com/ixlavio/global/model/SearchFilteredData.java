/*
 * Carries two lists of EventInfo search results, a live section and an upcoming section, through a
 * Parcel. writeToParcel writes liveSection then upcomingSection after HTTPObject's part; the
 * Parcel constructor reads them in that order into new lists, using OncamApplication's class
 * loader so the EventInfo elements can be recreated.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import java.util.ArrayList;
import java.util.List;

/**
 * Search results by section.
 */
public class SearchFilteredData extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public List<EventInfo> liveSection = new ArrayList<EventInfo>();
    public List<EventInfo> upcomingSection = new ArrayList<EventInfo>();

    public SearchFilteredData() {
    }

    protected SearchFilteredData(Parcel in) {
        // Both lists share one element type, so reading them in swapped order would not fail but
        // would exchange the sections.
        liveSection = new ArrayList<EventInfo>(); in.readList(liveSection, CL);
        upcomingSection = new ArrayList<EventInfo>(); in.readList(upcomingSection, CL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(liveSection);
        dest.writeList(upcomingSection);
    }

    public static final Parcelable.Creator<SearchFilteredData> CREATOR = new Parcelable.Creator<SearchFilteredData>() {
        @Override
        public SearchFilteredData createFromParcel(Parcel in) {
            checkParcel(in);
            return new SearchFilteredData(in);
        }

        @Override
        public SearchFilteredData[] newArray(int size) {
            return new SearchFilteredData[size];
        }
    };
}
