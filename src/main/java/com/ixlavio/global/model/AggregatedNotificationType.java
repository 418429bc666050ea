/*
 * Parcelable group of aggregated users for one notification kind, holding a count, a show-more
 * flag and a list of AggregatedUserData. The parcel carries the HTTPObject part, then the count,
 * the flag as a 1/0 byte and the list. Index_Type is not written, so a copy rebuilt from a parcel
 * always has -1.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.util.Marker;

import java.util.ArrayList;
import java.util.List;

public class AggregatedNotificationType extends HTTPObject {

	public static final int TypeRequestDropin=111;

	public static final int TypeGrantText=112;

	public static final int TypeGrantTextPrivCall=113;

	public static final int TypeGrantTextPrivCallDropin=114;

	public static final int TypePnFollow=115;

	public int Index_Type = -1;

	public int totalCount;

	public boolean showMore;

	public List<AggregatedUserData> userList;

	public AggregatedNotificationType() {
		this.userList = new ArrayList<AggregatedUserData>();
	}

	/**
	 * Stores the given list reference as is, so a null list stays null here, unlike the empty list
	 * the no-arg constructor creates.
	 */
	public AggregatedNotificationType(int totalCount, boolean showMore, List<AggregatedUserData> userList) {
		super();
		this.totalCount = totalCount;
		this.showMore = showMore;
		this.userList = userList;
	}

	public AggregatedNotificationType(Parcel in) {
		this.totalCount = in.readInt();
		this.showMore = in.readByte() == 1;

		// A fresh list is filled by readList, so a null list written by writeList comes back
		// empty.
		this.userList = new ArrayList<AggregatedUserData>();
		in.readList(this.userList, OncamApplication.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.totalCount);
		dest.writeByte((byte) (this.showMore ? 1 : 0));

		dest.writeList(this.userList);
	}

	public static final Parcelable.Creator<AggregatedNotificationType> CREATOR = new Parcelable.Creator() {
		public AggregatedNotificationType createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public AggregatedNotificationType[] newArray(int size) {
			return newTypedArray(size);
		}

		public AggregatedNotificationType readFromParcel(Parcel in) {
			HTTPObject.checkParcel(in);
			return new AggregatedNotificationType(in);
		}

		public AggregatedNotificationType[] newTypedArray(int size) {
			return new AggregatedNotificationType[size];
		}
	};

	/**
	 * Wraps the three-argument constructor and keeps the ArrayList by reference.
	 */
	@Marker
	private static AggregatedNotificationType createForMobileClient(
			int totalCount, boolean showMore, ArrayList<AggregatedUserData> userList
	) {
		return new AggregatedNotificationType(totalCount, showMore, userList);
	}
}
