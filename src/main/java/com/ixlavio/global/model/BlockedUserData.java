/*
 * Parcelable list of blocked users: a show-more flag plus a list of BlockedUserInfo, written after
 * the HTTPObject part as a 1/0 byte followed by the list.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.util.Marker;

import java.util.ArrayList;

public class BlockedUserData extends HTTPObject {

	/**
	 * Defaults to true, and the list stays null until it is set or unparcelled.
	 */
	public boolean showMore = true;

	public ArrayList<BlockedUserInfo> blockedinfolist = null;

	public BlockedUserData() {
	}

	public BlockedUserData(Parcel in) {
		this.showMore = in.readByte() == 1;
		// The parcel path always yields a non-null list, and a null list written by writeList
		// reads back empty.
		this.blockedinfolist = new ArrayList<BlockedUserInfo>();
		in.readList(this.blockedinfolist, OncamApplication.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (this.showMore ? 1 : 0));

		dest.writeList(this.blockedinfolist);
	}

	public static final Parcelable.Creator<BlockedUserData> CREATOR = new Parcelable.Creator() {
		public BlockedUserData createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public BlockedUserData[] newArray(int size) {
			return newTypedArray(size);
		}

		public BlockedUserData readFromParcel(Parcel in) {
			HTTPObject.checkParcel(in);
			return new BlockedUserData(in);
		}

		public BlockedUserData[] newTypedArray(int size) {
			return new BlockedUserData[size];
		}
	};

	@Marker
	private static BlockedUserData createForMobileClient(
			boolean showMore, ArrayList<BlockedUserInfo> blockinfolist) {

		// The given list is stored by reference, not copied.
		BlockedUserData data = new BlockedUserData();
		data.showMore = showMore;
		data.blockedinfolist = blockinfolist;
		return data;
	}
}
