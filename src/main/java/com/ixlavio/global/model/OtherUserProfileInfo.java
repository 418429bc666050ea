/*
 * Carries another user's profile (ids, names, images, location, counts and whether it is followed)
 * through Parcels. writeToParcel and the Parcel constructor list the same eleven fields in the
 * same order.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * Another user's profile as shown on the profile screens.
 */
public class OtherUserProfileInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public int userId;
    public String userName;
    public String firstName;
    public String lastName;
    public String profilePicture;
    public String canvasImage;
    public String location;
    public int followersCount;
    public int followingsCount;
    public int views;
    public boolean isFollow;

    public OtherUserProfileInfo() {
    }

    /**
     * Order matters: one int, six strings, three ints, then the follow byte; adding a field to
     * only one of the two methods would shift every later value, for example reading a string
     * where views was written.
     */
    protected OtherUserProfileInfo(Parcel in) {
        userId = in.readInt();
        userName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        profilePicture = in.readString();
        canvasImage = in.readString();
        location = in.readString();
        followersCount = in.readInt();
        followingsCount = in.readInt();
        views = in.readInt();
        // Only a byte of 1 means followed; writeToParcel writes 1 or 0.
        isFollow = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(profilePicture);
        dest.writeString(canvasImage);
        dest.writeString(location);
        dest.writeInt(followersCount);
        dest.writeInt(followingsCount);
        dest.writeInt(views);
        dest.writeByte((byte) (isFollow ? 1 : 0));
    }

    public static final Parcelable.Creator<OtherUserProfileInfo> CREATOR = new Parcelable.Creator<OtherUserProfileInfo>() {
        @Override
        public OtherUserProfileInfo createFromParcel(Parcel in) {
            // checkParcel sees the parcel before the constructor reads from it.
            checkParcel(in);
            return new OtherUserProfileInfo(in);
        }

        @Override
        public OtherUserProfileInfo[] newArray(int size) {
            return new OtherUserProfileInfo[size];
        }
    };
}
