/*
 * Holds one cached message or media item: sender, text, counts, a timestamp, media urls and local
 * paths, download attempts, read and recording states and a direction flag. writeToParcel writes
 * HTTPObject's part and then seventeen values; the Parcel constructor reads them in the same
 * sequence of strings, ints, one long and a final byte, after CREATOR has run checkParcel. Types
 * alternate, so a read that gets out of step picks up data of the wrong width and misreads every
 * later field.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * An unread chat/media message or recent-call media item kept in MobileClientAPI's cache.
 */
public class UnreadConversation extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public String senderId;
    public String lastmessage;
    public int unreadCount;
    /**
     * Written and read with writeLong and readLong, so all 64 bits are kept.
     */
    public long timestamp;
    public String messageType;
    public String mediaUrl;
    public String mediaUrl1;
    /**
     * Kept as a string, not a number, and parceled as one.
     */
    public String mediaDuration;
    public String sdCardMediaPath;
    public String sdCardMediaPath1;
    public String sdCardThumbnailPath;
    public int mediaDownloadAttempt;
    public int from;
    public String deviceType;
    public int readStatus;
    /**
     * An int, not a boolean, so it is parceled with writeInt and keeps any value, not only 0 or 1.
     */
    public int isAutoRecording;
    public boolean isOutgoingMessage;

    public UnreadConversation() {
    }

    protected UnreadConversation(Parcel in) {
        senderId = in.readString();
        lastmessage = in.readString();
        unreadCount = in.readInt();
        // timestamp is the only long; it sits fourth, between unreadCount and messageType.
        timestamp = in.readLong();
        messageType = in.readString();
        mediaUrl = in.readString();
        mediaUrl1 = in.readString();
        mediaDuration = in.readString();
        sdCardMediaPath = in.readString();
        sdCardMediaPath1 = in.readString();
        sdCardThumbnailPath = in.readString();
        mediaDownloadAttempt = in.readInt();
        from = in.readInt();
        deviceType = in.readString();
        readStatus = in.readInt();
        isAutoRecording = in.readInt();
        // The single boolean comes last as one byte; 1 reads as true, anything else as false.
        isOutgoingMessage = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(senderId);
        dest.writeString(lastmessage);
        dest.writeInt(unreadCount);
        dest.writeLong(timestamp);
        dest.writeString(messageType);
        dest.writeString(mediaUrl);
        dest.writeString(mediaUrl1);
        dest.writeString(mediaDuration);
        dest.writeString(sdCardMediaPath);
        dest.writeString(sdCardMediaPath1);
        dest.writeString(sdCardThumbnailPath);
        dest.writeInt(mediaDownloadAttempt);
        dest.writeInt(from);
        dest.writeString(deviceType);
        dest.writeInt(readStatus);
        dest.writeInt(isAutoRecording);
        dest.writeByte((byte) (isOutgoingMessage ? 1 : 0));
    }

    public static final Parcelable.Creator<UnreadConversation> CREATOR = new Parcelable.Creator<UnreadConversation>() {
        @Override
        public UnreadConversation createFromParcel(Parcel in) {
            checkParcel(in);
            return new UnreadConversation(in);
        }

        @Override
        public UnreadConversation[] newArray(int size) {
            return new UnreadConversation[size];
        }
    };
}
