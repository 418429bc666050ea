/*
 * Builds a notification either from a push's extras Bundle or from a Parcel, and writes it back to
 * a Parcel. The Parcel form also carries notificationId, which the Bundle constructor never sets,
 * so it stays 0 unless the public field is assigned.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import android.os.Bundle;
import com.ixlavio.global.OncamApplication;

/**
 * A push notification, read from the push's extras.
 */
public class NotificationInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public String type;
    public String callId;
    public String callerId;
    public String username;
    public String fullname;
    public String msg;
    public long sentUnixTimestamp;
    public int notificationId;

    public NotificationInfo() {
    }

    /**
     * Reads six strings, a long and an int in the same order writeToParcel writes them.
     */
    protected NotificationInfo(Parcel in) {
        type = in.readString();
        callId = in.readString();
        callerId = in.readString();
        username = in.readString();
        fullname = in.readString();
        msg = in.readString();
        sentUnixTimestamp = in.readLong();
        notificationId = in.readInt();
    }

    /**
     * Reads the push extras: type, callid, callerid, username, fullname, msg and the time it was
     * sent (sent_unix_timestamp, else the time it was received).
     */
    public NotificationInfo(Bundle extras) {
        // With null extras every field keeps its default: strings null, timestamp and notification
        // id 0.
        if (extras == null) {
            return;
        }
        type = extras.getString("type");
        callId = extras.getString("callid");
        callerId = extras.getString("callerid");
        username = extras.getString("username");
        fullname = extras.getString("fullname");
        msg = extras.getString("msg");
        // The sent time arrives as a string; a missing or non-numeric value makes parseLong throw,
        // and the catch falls back to the received time stored as a long, or 0 if that is absent
        // too. Example: "12345" gives 12345, while "abc" with a received time of 12000 gives
        // 12000.
        String sent = extras.getString("sent_unix_timestamp");
        try {
            sentUnixTimestamp = Long.parseLong(sent);
        } catch (Exception e) {
            sentUnixTimestamp = extras.getLong("received_unix_timestamp", 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(callId);
        dest.writeString(callerId);
        dest.writeString(username);
        dest.writeString(fullname);
        dest.writeString(msg);
        dest.writeLong(sentUnixTimestamp);
        dest.writeInt(notificationId);
    }

    public static final Parcelable.Creator<NotificationInfo> CREATOR = new Parcelable.Creator<NotificationInfo>() {
        @Override
        public NotificationInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new NotificationInfo(in);
        }

        @Override
        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };
}
