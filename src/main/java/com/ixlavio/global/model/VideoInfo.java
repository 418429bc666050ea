/*
 * Parcelable record of one video: ids, paths, text fields, view count, status, owner names and a
 * privacy value. writeToParcel writes the parcel flags and then each field in a fixed order that
 * the Parcel constructor reads back one for one, so an added field must go into both at the same
 * position. A private factory fills every field from separate arguments.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.util.Marker;
import com.ixlavio.global.util.TimeUtils;

import java.util.Date;

public class VideoInfo extends HTTPObject
{

	public int video_id;
	public String video_path;
	public String tags;
	/**
	 * Starts at the epoch (0 ms) so the Parcel constructor and the factory can call setTime on it;
	 * writeToParcel reads it with getTime, so it must not be set to null.
	 */
	public Date created_time = new Date(0);
	public String title;
	public String identifier;
	public String description;
	public int views;
	public String status;
	public int user_id;
	public String thumbnail_path;
	public String duration;
	public int profile_id;
	public String username;
	public String firstname;
	public String lastname;
	public int privacy;

	public VideoInfo()
	{
	}

	public VideoInfo(int _video_id)
	{
		video_id = _video_id;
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
		dest.writeInt(flags);
		dest.writeInt(video_id);
		// profile_id and user_id follow video_id here rather than in declaration order, and the
		// Parcel constructor reads them in this same order.
		dest.writeInt(profile_id);
		dest.writeInt(user_id);
		dest.writeString(video_path);
		dest.writeString(tags);
		dest.writeLong(created_time.getTime());
		dest.writeString(title);
		dest.writeString(identifier);
		dest.writeString(description);
		dest.writeString(thumbnail_path);
		dest.writeString(duration);
		dest.writeInt(views);
		dest.writeString(status);
		dest.writeString(username);
		dest.writeString(firstname);
		dest.writeString(lastname);
		dest.writeInt(privacy);
	}

	protected VideoInfo(Parcel in)
	{
		// skip the flags written by writeToParcel
		in.readInt();
		video_id = in.readInt();
		profile_id = in.readInt();
		user_id = in.readInt();
		video_path = in.readString();
		tags = in.readString();
		// Reuses the Date made by the field initializer instead of creating a new one.
		created_time.setTime(in.readLong());
		title = in.readString();
		identifier = in.readString();
		description = in.readString();
		thumbnail_path = in.readString();
		duration = in.readString();
		views = in.readInt();
		status = in.readString();
		username = in.readString();
		firstname = in.readString();
		lastname = in.readString();
		privacy = in.readInt();
	}

	public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>()
	{
		@Override
		public VideoInfo createFromParcel(Parcel in)
		{
			checkParcel(in);
			return new VideoInfo(in);
		}

		@Override
		public VideoInfo[] newArray(int size)
		{
			return new VideoInfo[size];
		}
	};

	/**
	 * Builds an instance field by field from its arguments; videoIdentifier goes to identifier and
	 * privacySetting to privacy.
	 */
	@Marker
	private static VideoInfo createForMobileClient(String title, int videoId, String videoIdentifier, String desc, int profileId,
			int userId, String videoPath, String thumbPath, String duration, int views, String status, String tags, long createTs,
			String username, String firstname, String lastname, int privacySetting)
	{
		VideoInfo e = new VideoInfo();
		e.title = title;
		e.video_id = videoId;
		e.identifier = videoIdentifier;
		e.description = desc;
		e.profile_id = profileId;
		e.user_id = userId;
		e.video_path = videoPath;
		e.thumbnail_path = thumbPath;
		e.duration = duration;
		e.views = views;
		e.status = status;
		e.tags = tags;
		// The timestamp passes through TimeUtils.toLocalTime before it is stored, so created_time
		// holds the converted value rather than createTs itself.
		e.created_time.setTime(TimeUtils.toLocalTime(createTs));
		e.username = username;
		e.firstname = firstname;
		e.lastname = lastname;
		e.privacy = privacySetting;
		return e;
	}
}
