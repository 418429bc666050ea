/*
 * Holds one page of the explore grid as five typed lists plus a paging cursor, nextRecordType and
 * startFrom, and round-trips them through a Parcel. writeToParcel writes the five lists, then the
 * string, then the int; the Parcel constructor reads them back in that order, rebuilding each list
 * with OncamApplication's class loader so the list elements can be recreated.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the explore grid; the next page starts at startFrom with nextRecordType.
 */
public class ProfileGrid extends HTTPObject {
    /**
     * Class loader handed to readList so Parcelable list elements such as TopPeopleInfo and
     * VideoInfo can be found and created.
     */
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public List<TopPeopleInfo> liveEvents = new ArrayList<TopPeopleInfo>();
    public List<TopPeopleInfo> upcomingEvents = new ArrayList<TopPeopleInfo>();
    public List<TopPeopleInfo> topEvents = new ArrayList<TopPeopleInfo>();
    public List<FollowerInfo> followers = new ArrayList<FollowerInfo>();
    public List<VideoInfo> replays = new ArrayList<VideoInfo>();
    /**
     * Starts as an empty string, but the Parcel constructor replaces it with whatever string was
     * written, which is null if null was written.
     */
    public String nextRecordType = "";
    public int startFrom;

    public ProfileGrid() {
    }

    protected ProfileGrid(Parcel in) {
        // Each list is replaced by a fresh one before readList fills it, so it holds exactly the
        // written entries; the five lists must be read in the same order writeToParcel writes
        // them.
        liveEvents = new ArrayList<TopPeopleInfo>(); in.readList(liveEvents, CL);
        upcomingEvents = new ArrayList<TopPeopleInfo>(); in.readList(upcomingEvents, CL);
        topEvents = new ArrayList<TopPeopleInfo>(); in.readList(topEvents, CL);
        followers = new ArrayList<FollowerInfo>(); in.readList(followers, CL);
        replays = new ArrayList<VideoInfo>(); in.readList(replays, CL);
        nextRecordType = in.readString();
        startFrom = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(liveEvents);
        dest.writeList(upcomingEvents);
        dest.writeList(topEvents);
        dest.writeList(followers);
        dest.writeList(replays);
        dest.writeString(nextRecordType);
        dest.writeInt(startFrom);
    }

    public static final Parcelable.Creator<ProfileGrid> CREATOR = new Parcelable.Creator<ProfileGrid>() {
        @Override
        public ProfileGrid createFromParcel(Parcel in) {
            checkParcel(in);
            return new ProfileGrid(in);
        }

        @Override
        public ProfileGrid[] newArray(int size) {
            return new ProfileGrid[size];
        }
    };
}
