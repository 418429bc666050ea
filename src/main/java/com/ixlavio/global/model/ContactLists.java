/*
 * A Parcelable model with nothing of its own to carry. Only HTTPObject writes to the parcel, and
 * on reading CREATOR runs checkParcel before the empty Parcel constructor builds the instance.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class ContactLists extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();


    public ContactLists() {
    }

    protected ContactLists(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ContactLists> CREATOR = new Parcelable.Creator<ContactLists>() {
        @Override
        public ContactLists createFromParcel(Parcel in) {
            checkParcel(in);
            return new ContactLists(in);
        }

        @Override
        public ContactLists[] newArray(int size) {
            // The slots of the array start as null.
            return new ContactLists[size];
        }
    };
}
