/*
 * Parcelable notification summary holding a total count, a show-more flag and five optional
 * groups, each an AggregatedNotificationType. writeToParcel first writes whatever HTTPObject
 * writes via super, then the count, the flag as a 1/0 byte and the five groups in a fixed order.
 * The Creator runs HTTPObject.checkParcel and then the Parcel constructor, which reads the same
 * fields in the same order. Any added field must therefore go in at the same position on both
 * sides.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.util.Marker;

public class AggregatedNotification extends HTTPObject {

	public int totalCount;

	public boolean showMore;

	public AggregatedNotificationType typeRequestDropin;

	public AggregatedNotificationType typeGrantTxt;

	public AggregatedNotificationType typeGrantTxtPriv;

	public AggregatedNotificationType typeGrantTxtPrivDropin;

	public AggregatedNotificationType typePnFollow;

	public AggregatedNotification() {
		super();
	}

	/**
	 * Called by the Creator after HTTPObject.checkParcel; reads fields in writeToParcel's order,
	 * with readByte()==1 decoding the 1/0 flag.
	 */
	public AggregatedNotification(Parcel in) {
		this.totalCount = in.readInt();
		this.showMore = in.readByte() == 1;

		// Each group is read with the application class loader so the nested Parcelable class can
		// be resolved.
		this.typeRequestDropin = in.readParcelable(OncamApplication.class.getClassLoader());
		this.typeGrantTxt = in.readParcelable(OncamApplication.class.getClassLoader());
		this.typeGrantTxtPriv = in.readParcelable(OncamApplication.class.getClassLoader());
		this.typeGrantTxtPrivDropin = in.readParcelable(OncamApplication.class.getClassLoader());
		this.typePnFollow = in.readParcelable(OncamApplication.class.getClassLoader());
	}

	public AggregatedNotification(int totalCount, boolean showMore, AggregatedNotificationType typeRequestDropin,
								  AggregatedNotificationType typeGrantTxt, AggregatedNotificationType typeGrantTxtPriv,
								  AggregatedNotificationType typeGrantTxtPrivDropin, AggregatedNotificationType typePnFollow) {
		super();
		this.totalCount = totalCount;
		this.showMore = showMore;
		this.typeRequestDropin = typeRequestDropin;
		this.typeGrantTxt = typeGrantTxt;
		this.typeGrantTxtPriv = typeGrantTxtPriv;
		this.typeGrantTxtPrivDropin = typeGrantTxtPrivDropin;
		this.typePnFollow = typePnFollow;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.totalCount);
		dest.writeByte((byte) (this.showMore ? 1 : 0));

		// A null group is written as a null marker through writeSerializable(null), which
		// readParcelable reads back as null, so absent groups round-trip as null.
		if (this.typeRequestDropin != null) {
			dest.writeParcelable(this.typeRequestDropin, 1);
		} else {
			dest.writeSerializable(null);
		}

		if (this.typeGrantTxt != null) {
			dest.writeParcelable(this.typeGrantTxt, 1);
		} else {
			dest.writeSerializable(null);
		}

		if (this.typeGrantTxtPriv != null) {
			dest.writeParcelable(this.typeGrantTxtPriv, 1);
		} else {
			dest.writeSerializable(null);
		}

		if (this.typeGrantTxtPrivDropin != null) {
			dest.writeParcelable(this.typeGrantTxtPrivDropin, 1);
		} else {
			dest.writeSerializable(null);
		}

		if (this.typePnFollow != null) {
			dest.writeParcelable(this.typePnFollow, 1);
		} else {
			dest.writeSerializable(null);
		}
	}

	/**
	 * Raw Creator: createFromParcel and newArray just delegate to the typed helpers below.
	 */
	public static final Parcelable.Creator<AggregatedNotification> CREATOR = new Parcelable.Creator() {
		public AggregatedNotification createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public AggregatedNotification[] newArray(int size) {
			return newTypedArray(size);
		}

		public AggregatedNotification readFromParcel(Parcel in) {
			HTTPObject.checkParcel(in);
			return new AggregatedNotification(in);
		}

		public AggregatedNotification[] newTypedArray(int size) {
			return new AggregatedNotification[size];
		}
	};

	/**
	 * Builds an instance through the seven-argument constructor, passing the arguments unchanged.
	 */
	@Marker
	private static AggregatedNotification createForMobileClient(
			int totalCount, boolean showMore, AggregatedNotificationType typeRequestDropin, AggregatedNotificationType typeGrantTxt,
            AggregatedNotificationType typeGrantTxtPriv, AggregatedNotificationType typeGrantTxtPrivDropin, AggregatedNotificationType typePnFollow
	) {
		return new AggregatedNotification(
				totalCount, showMore, typeRequestDropin, typeGrantTxt, typeGrantTxtPriv
                , typeGrantTxtPrivDropin, typePnFollow);
	}
}
