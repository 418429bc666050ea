/*
 * Parcelable holder for a list of VideoInfo replays plus a flag for more replays; writeToParcel
 * and the Parcel constructor must keep the same order, the list first and then one byte.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.util.Marker;

import java.util.ArrayList;
import java.util.List;

public class VideoData extends HTTPObject
{
	public List<VideoInfo> replaysSection;
	public boolean showMoreReplays;

	public VideoData()
	{
		replaysSection = new ArrayList<VideoInfo>();
	}

	public VideoData(List<VideoInfo> replays, boolean showMoreReplays)
	{
		// Stores the caller's list itself rather than a copy, so later changes to that list show
		// in this object.
		this.replaysSection = replays;
		this.showMoreReplays = showMoreReplays;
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
		dest.writeList(replaysSection);
		// Encoded as 1 for true and 0 for false; the Parcel constructor treats only 1 as true.
		dest.writeByte((byte) (showMoreReplays ? 1 : 0));
	}

	public VideoData(Parcel in)
	{
		replaysSection = new ArrayList<VideoInfo>();
		// The application class loader is passed so readList can rebuild the VideoInfo elements.
		ClassLoader loader = OncamApplication.class.getClassLoader();
		in.readList(replaysSection, loader);

		showMoreReplays = (in.readByte() == 1);
	}

	public static final Parcelable.Creator<VideoData> CREATOR = new Parcelable.Creator<VideoData>()
	{
		@Override
		public VideoData createFromParcel(Parcel in)
		{
			checkParcel(in);
			return new VideoData(in);
		}

		@Override
		public VideoData[] newArray(int size)
		{
			return new VideoData[size];
		}
	};

	@Marker
	private static VideoData createForMobileClient(ArrayList<VideoInfo> replays, boolean showMoreReplays)
	{
		return new VideoData(replays, showMoreReplays);
	}
}
