/*
 * Pairs an int call id with a room id string and carries them through a Parcel, int first then
 * string, matching the Parcel constructor's reads. It is a separate type from the nested
 * PrivateRoomInfo.PublicCallInfo, which holds room fields instead.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

public class PublicCallInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public int callId;
    public String roomId;

    public PublicCallInfo() {
    }

    protected PublicCallInfo(Parcel in) {
        // Read order int then string must stay in step with writeToParcel, or the int would be
        // taken from string bytes.
        callId = in.readInt();
        roomId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(callId);
        dest.writeString(roomId);
    }

    public static final Parcelable.Creator<PublicCallInfo> CREATOR = new Parcelable.Creator<PublicCallInfo>() {
        @Override
        public PublicCallInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new PublicCallInfo(in);
        }

        @Override
        public PublicCallInfo[] newArray(int size) {
            return new PublicCallInfo[size];
        }
    };
}
