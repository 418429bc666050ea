/*
 * Parcelable short message with sender id, text, timestamp and direction, written and read back in
 * the same field order.
 */
package com.ixlavio.global.model.v5;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.model.HTTPObject;

public class PokeMessage extends HTTPObject
{
	public String mSenderId;
	public String mMessage;
	public long mTimeStamp;
	public boolean mIsOutgoing;

	public PokeMessage(String senderId, String message, long timeStamp, boolean isOutgoing)
	{
		// Keeps only the part before the first '@': "user1@host/res" becomes "user1"; a null
		// senderId throws NullPointerException.
		mSenderId = senderId.split("@")[0];
		this.mMessage = message;
		this.mTimeStamp = timeStamp;
		this.mIsOutgoing = isOutgoing;
	}

	PokeMessage(Parcel in)
	{
		mSenderId = in.readString();
		mMessage = in.readString();
		mTimeStamp = in.readLong();
		// The boolean travels as an int, 1 for outgoing and 0 otherwise, matching writeToParcel.
		mIsOutgoing = in.readInt() == 1;
	}

	public static final Parcelable.Creator<PokeMessage> CREATOR = new Parcelable.Creator<PokeMessage>()
	{
		public PokeMessage createFromParcel(Parcel in)
		{
			// checkParcel runs on the parcel before the constructor reads its fields.
			checkParcel(in);
			return new PokeMessage(in);
		}

		public PokeMessage[] newArray(int size)
		{
			return new PokeMessage[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(mSenderId);
		dest.writeString(mMessage);
		dest.writeLong(mTimeStamp);
		dest.writeInt(mIsOutgoing ? 1 : 0);
	}
}
