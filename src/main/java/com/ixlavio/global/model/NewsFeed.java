/*
 * A Parcelable model with no fields; its parcel form is only what HTTPObject's writeToParcel
 * writes.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class NewsFeed extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public NewsFeed() {
    }

    protected NewsFeed(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<NewsFeed> CREATOR = new Parcelable.Creator<NewsFeed>() {
        @Override
        public NewsFeed createFromParcel(Parcel in) {
            // checkParcel inspects the parcel first, after which an instance is built without
            // reading any value.
            checkParcel(in);
            return new NewsFeed(in);
        }

        @Override
        public NewsFeed[] newArray(int size) {
            return new NewsFeed[size];
        }
    };
}
