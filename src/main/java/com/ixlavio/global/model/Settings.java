/*
 * Holds nine on/off settings of the signed-in user and passes them through a Parcel as nine single
 * bytes, 1 for true and 0 for false. writeToParcel writes HTTPObject's part and then the bytes in
 * field declaration order; the Parcel constructor reads them in that same order, comparing each
 * with 1. Since all nine values share one type, a mismatch in order between the two methods would
 * not throw but would silently move settings onto the wrong flags.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * The signed-in user's settings.
 */
public class Settings extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public boolean videoRecordingFBPost;
    public boolean videoRecordingTWTPost;
    public boolean videoRecordingYTPost;
    public boolean blockOtherUserTorecordInMyProfile;
    public boolean notify_when_my_contacts_call_me;
    public boolean notify_when_my_contacts_create_events;
    public boolean notify_when_my_contacts_text_message_me;
    public boolean notify_when_people_follow_go_on;
    public boolean notify_when_people_follow_me;

    public Settings() {
    }

    protected Settings(Parcel in) {
        // Nine reads, one per flag, in declaration order; any byte other than 1 comes back as
        // false.
        videoRecordingFBPost = in.readByte() == 1;
        videoRecordingTWTPost = in.readByte() == 1;
        videoRecordingYTPost = in.readByte() == 1;
        blockOtherUserTorecordInMyProfile = in.readByte() == 1;
        notify_when_my_contacts_call_me = in.readByte() == 1;
        notify_when_my_contacts_create_events = in.readByte() == 1;
        notify_when_my_contacts_text_message_me = in.readByte() == 1;
        notify_when_people_follow_go_on = in.readByte() == 1;
        notify_when_people_follow_me = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Each flag costs one byte; adding a setting means adding a write here and a read at the
        // same position in the Parcel constructor.
        dest.writeByte((byte) (videoRecordingFBPost ? 1 : 0));
        dest.writeByte((byte) (videoRecordingTWTPost ? 1 : 0));
        dest.writeByte((byte) (videoRecordingYTPost ? 1 : 0));
        dest.writeByte((byte) (blockOtherUserTorecordInMyProfile ? 1 : 0));
        dest.writeByte((byte) (notify_when_my_contacts_call_me ? 1 : 0));
        dest.writeByte((byte) (notify_when_my_contacts_create_events ? 1 : 0));
        dest.writeByte((byte) (notify_when_my_contacts_text_message_me ? 1 : 0));
        dest.writeByte((byte) (notify_when_people_follow_go_on ? 1 : 0));
        dest.writeByte((byte) (notify_when_people_follow_me ? 1 : 0));
    }

    public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>() {
        @Override
        public Settings createFromParcel(Parcel in) {
            checkParcel(in);
            return new Settings(in);
        }

        @Override
        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };
}
