/*
 * Parcelable record of a call recording and its download state: addresses, identifiers, up to two
 * remote URLs with matching local paths, an attempt count and a downloading flag. writeToParcel
 * and the Parcel constructor move the fields in the same order, and updatePandingData merges a
 * newer copy of the same upload into this one.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoRecording extends HTTPObject
{
	/**
	 * 5 * 60 * 1000 = 300,000 milliseconds.
	 */
	public static final long MAX_DOWNLOADING_ATTEMP_TIME = 5 * 60 * 1000; // 5
																			// minutes
	public long startTimeStamp;
	public long urlStateStamp;
	public String from;
	public String to;
	public String recordingCallType;
	public String subtype;
	public String uuid;
	public String uploadId;
	public String room;
	public String url;
	public String sdCardVideoPath;
	public int downloadAttempt = 0;
	public int isDownloading = 0;
	public String url1;
	public String sdCardVideoPath1;
	public String callId;

	public VideoRecording()
	{

	}

	// constructor used by CREATOR
	VideoRecording(Parcel in)
	{
		// Reads the fields in exactly the order writeToParcel writes them after the superclass
		// part; CREATOR calls checkParcel before this runs.
		startTimeStamp = in.readLong();
		urlStateStamp = in.readLong();
		from = in.readString();
		to = in.readString();
		recordingCallType = in.readString();
		subtype = in.readString();
		uuid = in.readString();
		uploadId = in.readString();
		room = in.readString();
		url = in.readString();
		sdCardVideoPath = in.readString();
		downloadAttempt = in.readInt();
		isDownloading = in.readInt();
		url1 = in.readString();
		sdCardVideoPath1 = in.readString();
		callId = in.readString();

	}

	public static final Parcelable.Creator<VideoRecording> CREATOR = new Parcelable.Creator<VideoRecording>()
	{
		public VideoRecording createFromParcel(Parcel in)
		{
			VideoRecording.checkParcel(in);
			return new VideoRecording(in);
		}

		public VideoRecording[] newArray(int size)
		{
			return new VideoRecording[size];
		}
	};

	/**
	 * Copies every field except startTimeStamp from the given recording when the upload ids match;
	 * it throws NullPointerException if the argument or its uploadId is null, since equals is
	 * called on that uploadId.
	 */
	public void updatePandingData(VideoRecording myPandingMessage)
	{
		// Only update when both refer to the same uploadId
		if (myPandingMessage.uploadId.equals(this.uploadId))
		{
			this.urlStateStamp = myPandingMessage.urlStateStamp;
			this.from = myPandingMessage.from;
			this.to = myPandingMessage.to;
			this.recordingCallType = myPandingMessage.recordingCallType;
			this.subtype = myPandingMessage.subtype;
			this.uuid = myPandingMessage.uuid;
			this.uploadId = myPandingMessage.uploadId;
			this.room = myPandingMessage.room;
			this.url = myPandingMessage.url;
			this.sdCardVideoPath = myPandingMessage.sdCardVideoPath;
			this.downloadAttempt = myPandingMessage.downloadAttempt;
			this.isDownloading = myPandingMessage.isDownloading;
			this.url1 = myPandingMessage.url1;
			this.sdCardVideoPath1 = myPandingMessage.sdCardVideoPath1;
			// A null incoming callId keeps the current one: with this.callId "c1" and an incoming
			// null, callId stays "c1", while an incoming "c2" replaces it.
			this.callId = myPandingMessage.callId == null ? this.callId : myPandingMessage.callId;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeLong(startTimeStamp);
		dest.writeLong(urlStateStamp);
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(recordingCallType);
		dest.writeString(subtype);
		dest.writeString(uuid);
		dest.writeString(uploadId);
		dest.writeString(room);
		dest.writeString(url);
		dest.writeString(sdCardVideoPath);
		dest.writeInt(downloadAttempt);
		dest.writeInt(isDownloading);
		dest.writeString(url1);
		dest.writeString(sdCardVideoPath1);
		dest.writeString(callId);
	}
}
