/*
 * Parcelable entry for one blocked user, holding a record id, the user id, name fields, an image
 * URL and two flags. Identity rests on the user id: toString, hashCode and equals all derive from
 * user_id. equals also matches UserInfo, FollowerInfo and FollowingInfo objects that have the same
 * user id. toUserInfo projects the entry onto a UserInfo.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.util.Marker;

public class BlockedUserInfo extends HTTPObject {

	public int id;
	public int user_id;

	public String username;

	public String firstName;

	public String lastName;

	public String name;

	public String image_url;

	public boolean blocked;

	public boolean showMore;

	/**
	 * Carries only user_id, username and image_url; the names, id and flags are dropped.
	 */
	public UserInfo toUserInfo() {
		return new UserInfo(this.user_id, this.username, this.image_url);
	}

	public BlockedUserInfo() {
	}

	/**
	 * Leaves id, the names, image_url and the flags at their defaults of 0, null and false.
	 */
	public BlockedUserInfo(int user_id, String username) {
		this.user_id = user_id;
		this.username = username;
	}

	/**
	 * Package-private; the Creator reaches it after HTTPObject.checkParcel, and it reads fields in
	 * writeToParcel's order.
	 */
	BlockedUserInfo(Parcel in) {
		this.id = in.readInt();
		this.user_id = in.readInt();
		this.username = in.readString();
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.name = in.readString();
		this.image_url = in.readString();
		this.blocked = in.readByte() == 1;
		this.showMore = in.readByte() == 1;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.id);
		dest.writeInt(this.user_id);
		dest.writeString(this.username);
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
		dest.writeString(this.name);
		dest.writeString(this.image_url);
		dest.writeByte((byte) (this.blocked ? 1 : 0));
		dest.writeByte((byte) (this.showMore ? 1 : 0));
	}

	public static final Parcelable.Creator<BlockedUserInfo> CREATOR = new Parcelable.Creator() {
		public BlockedUserInfo createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public BlockedUserInfo[] newArray(int size) {
			return newTypedArray(size);
		}

		public BlockedUserInfo readFromParcel(Parcel in) {
			HTTPObject.checkParcel(in);
			return new BlockedUserInfo(in);
		}

		public BlockedUserInfo[] newTypedArray(int size) {
			return new BlockedUserInfo[size];
		}
	};

	@Marker
	private static BlockedUserInfo createForMobileClient(int id, int user_id,
			String username, String firstName, String lastName, String name,
			String image_url, boolean blocked, boolean showMore) {
		BlockedUserInfo ba = new BlockedUserInfo();

		ba.id = id;
		ba.user_id = user_id;
		ba.username = username;
		ba.firstName = firstName;
		ba.lastName = lastName;
		ba.name = name;
		ba.image_url = image_url;
		ba.blocked = blocked;
		ba.showMore = showMore;

		return ba;
	}

	@Override
	public int hashCode() {
		// Hashes the toString form, so two entries with the same user_id hash alike whatever their
		// other fields hold.
		return this.toString().hashCode();
	}

	@Override
	public String toString() {
		// For user_id 42 this yields "BlockedUserInfo@42".
		return BlockedUserInfo.class.getSimpleName() + "@" + this.user_id;
	}

	@Override
	public boolean equals(final Object that) {
		boolean result=false;

		// Null or any other type leaves result false, and each branch compares only the user id
		// field.
		if (that instanceof UserInfo) {
			result=((UserInfo) that).userId == this.user_id;
		} else if (that instanceof FollowerInfo) {
			result=((FollowerInfo) that).user_id == this.user_id;
		} else if (that instanceof FollowingInfo) {
			result=((FollowingInfo) that).user_id == this.user_id;
		} else if (that instanceof BlockedUserInfo) {
			result=((BlockedUserInfo) that).user_id == this.user_id;
		}

		return result;
	}
}
