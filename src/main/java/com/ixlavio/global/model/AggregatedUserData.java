/*
 * Parcelable record for one user in an aggregated notification: a caller id, names, an image URL,
 * an update time, a follow flag and a selection flag. Every field, mIsSelected included,
 * round-trips through the parcel in the order writeToParcel writes it, after the HTTPObject part.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.util.Marker;
import com.ixlavio.global.util.TimeUtils;

import java.util.Date;

public class AggregatedUserData extends HTTPObject {

	public int caller_id;

	public String username;

	public String firstname;

	public String lastname;

	public String image_url;

	/**
	 * Starts at epoch 0 and is updated in place with setTime rather than replaced, both when
	 * unparcelling and in createForMobileClient.
	 */
	public Date updated_at = new Date(0);

	public boolean follow;

	public boolean mIsSelected = false;

	public AggregatedUserData() {
	}

	public AggregatedUserData(Parcel in) {
		this.caller_id = in.readInt();
		this.username = in.readString();
		this.firstname = in.readString();
		this.lastname = in.readString();
		this.image_url = in.readString();
		this.updated_at.setTime(in.readLong());
		// Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
		this.follow = in.readByte() != 0;
		this.mIsSelected = in.readByte() != 0;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.caller_id);
		dest.writeString(this.username);
		dest.writeString(this.firstname);
		dest.writeString(this.lastname);
		dest.writeString(this.image_url);
		// Stored as epoch milliseconds; for example, a Date of 1000 ms writes the long 1000.
		dest.writeLong(this.updated_at.getTime());
		dest.writeByte((byte) (this.follow ? 1 : 0));
		dest.writeByte((byte) (this.mIsSelected ? 1 : 0));
	}

	public static final Parcelable.Creator<AggregatedUserData> CREATOR = new Parcelable.Creator() {
		public AggregatedUserData createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public AggregatedUserData[] newArray(int size) {
			return newTypedArray(size);
		}

		public AggregatedUserData readFromParcel(Parcel in) {
			HTTPObject.checkParcel(in);
			return new AggregatedUserData(in);
		}

		public AggregatedUserData[] newTypedArray(int size) {
			return new AggregatedUserData[size];
		}
	};

	@Marker
	private static AggregatedUserData createForMobileClient(
			int caller_id, String username, String firstname, String lastname, String image_url, long updatedAt, boolean follow) {
		AggregatedUserData ud = new AggregatedUserData();

		ud.caller_id = caller_id;
		ud.username = username;
		ud.firstname = firstname;
		ud.lastname = lastname;
		ud.image_url = image_url;

		// updatedAt passes through TimeUtils.toLocalTime before it is stored, and mIsSelected
		// stays false.
		ud.updated_at.setTime(TimeUtils.toLocalTime(updatedAt));
		ud.follow = follow;

		return ud;
	}
}
