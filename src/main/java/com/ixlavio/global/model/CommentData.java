/*
 * A field-less Parcelable model. Writing delegates wholly to HTTPObject; CREATOR calls checkParcel
 * on the parcel and then builds an instance whose Parcel constructor reads nothing further.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class CommentData extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public CommentData() {
    }

    protected CommentData(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<CommentData> CREATOR = new Parcelable.Creator<CommentData>() {
        @Override
        public CommentData createFromParcel(Parcel in) {
            // checkParcel runs before the constructor touches the parcel.
            checkParcel(in);
            return new CommentData(in);
        }

        @Override
        public CommentData[] newArray(int size) {
            return new CommentData[size];
        }
    };
}
