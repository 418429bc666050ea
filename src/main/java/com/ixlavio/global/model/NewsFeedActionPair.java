/*
 * Holds no data of its own: the static getDateRight turns a Date into a short relative-time label,
 * and otherwise the class only passes through Parcels like the other models.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import android.content.Context;
import android.text.format.DateUtils;
import com.ixlavio.global.OncamApplication;
import java.util.Date;

/**
 * Helpers for the time labels of the notification/news-feed rows.
 */
public class NewsFeedActionPair extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public NewsFeedActionPair() {
    }

    protected NewsFeedActionPair(Parcel in) {
    }

    /** The time of an item relative to now ("5 minutes ago", "Yesterday"…), or "" without one. */
    public static String getDateRight(Context context, Date date) {
        if (date == null) {
            return "";
        }
        // MINUTE_IN_MILLIS is the smallest unit shown, so differences under a minute are never
        // given in seconds; FORMAT_ABBREV_RELATIVE shortens the unit words, and dates after now
        // come out as future labels.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<NewsFeedActionPair> CREATOR = new Parcelable.Creator<NewsFeedActionPair>() {
        @Override
        public NewsFeedActionPair createFromParcel(Parcel in) {
            // checkParcel receives the parcel before the field-less instance is constructed.
            checkParcel(in);
            return new NewsFeedActionPair(in);
        }

        @Override
        public NewsFeedActionPair[] newArray(int size) {
            return new NewsFeedActionPair[size];
        }
    };
}
