/*
 * Describes one room with six fields that can be filled from the contacts cache or restored from a
 * parcel, plus three nested subclasses that mark which of the signed-in user's own rooms an
 * instance is. writeToParcel puts HTTPObject's part first and then the six fields; the Parcel
 * constructor reads those six back in the same order, after each CREATOR has run checkParcel. The
 * nested classes add no fields, so they share one layout and differ only by which CREATOR, and so
 * which Java type, rebuilds them.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.usercache.UserContact;

/**
 * A room (group, favourite group, public call or pay-per-view call) of the rooms lists.
 */
public class PrivateRoomInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public String roomId;
    public String name;
    public String username;
    public String url;
    public String moderatorId;
    public boolean isLive;

    public PrivateRoomInfo() {
    }

    /**
     * Order must mirror writeToParcel exactly: strings roomId, name, username, url, moderatorId,
     * then one byte for isLive; the byte is compared with 1, so 1 gives true and any other value
     * false.
     */
    protected PrivateRoomInfo(Parcel in) {
        roomId = in.readString();
        name = in.readString();
        username = in.readString();
        url = in.readString();
        moderatorId = in.readString();
        isLive = in.readByte() == 1;
    }

    /** A live room from the contacts cache (its user id is the room id). */
    public PrivateRoomInfo(UserContact contact) {
        // Values are copied once at construction, so later changes to the contact are not seen by
        // this object.
        this.roomId = contact.getUserId();
        this.name = contact.getFullName();
        this.username = contact.getUserName();
        this.url = contact.getUrl1();
        this.moderatorId = contact.getModeratorId();
        this.isLive = contact.isLive();
    }

    /** The signed-in user's own public call room. */
    public static class PublicCallInfo extends PrivateRoomInfo {
        public PublicCallInfo() {
        }

        /**
         * Reads exactly the parent's six fields, since this subclass adds nothing to the parcel.
         */
        protected PublicCallInfo(Parcel in) {
            super(in);
        }

        /**
         * Declared here so a parcel whose recorded class is this nested type rebuilds a
         * PublicCallInfo; without it the inherited PrivateRoomInfo.CREATOR would be found and
         * return the parent type.
         */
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

    /** The signed-in user's favourite group room. */
    public static class FavouriteGroupInfo extends PrivateRoomInfo {
        public FavouriteGroupInfo() {
        }

        protected FavouriteGroupInfo(Parcel in) {
            super(in);
        }

        /**
         * Same role as the other nested creators: it keeps the FavouriteGroupInfo type across a
         * parcel round trip instead of falling back to PrivateRoomInfo.
         */
        public static final Parcelable.Creator<FavouriteGroupInfo> CREATOR = new Parcelable.Creator<FavouriteGroupInfo>() {
            @Override
            public FavouriteGroupInfo createFromParcel(Parcel in) {
                checkParcel(in);
                return new FavouriteGroupInfo(in);
            }

            @Override
            public FavouriteGroupInfo[] newArray(int size) {
                return new FavouriteGroupInfo[size];
            }
        };
    }

    /** The signed-in user's pay-per-view room. */
    public static class PpvInfo extends PrivateRoomInfo {
        public PpvInfo() {
        }

        protected PpvInfo(Parcel in) {
            super(in);
        }

        public static final Parcelable.Creator<PpvInfo> CREATOR = new Parcelable.Creator<PpvInfo>() {
            @Override
            public PpvInfo createFromParcel(Parcel in) {
                checkParcel(in);
                return new PpvInfo(in);
            }

            @Override
            public PpvInfo[] newArray(int size) {
                return new PpvInfo[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // HTTPObject's part goes first; the six values after it are in the order the Parcel
        // constructor depends on.
        super.writeToParcel(dest, flags);
        dest.writeString(roomId);
        dest.writeString(name);
        dest.writeString(username);
        dest.writeString(url);
        dest.writeString(moderatorId);
        // The boolean is stored as byte 1 or 0 because it is read back as readByte() == 1.
        dest.writeByte((byte) (isLive ? 1 : 0));
    }

    public static final Parcelable.Creator<PrivateRoomInfo> CREATOR = new Parcelable.Creator<PrivateRoomInfo>() {
        @Override
        public PrivateRoomInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new PrivateRoomInfo(in);
        }

        @Override
        public PrivateRoomInfo[] newArray(int size) {
            return new PrivateRoomInfo[size];
        }
    };
}
