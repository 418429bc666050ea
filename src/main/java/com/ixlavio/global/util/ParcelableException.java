package com.ixlavio.global.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An exception carried across the service's AIDL interface (onError callbacks). The wrapped
 * exception travels serialized; one that can't be serialized arrives as a plain Exception with
 * its class name and message.
 */
public class ParcelableException extends Exception implements Parcelable {
	private final Exception exception;

	public ParcelableException(Exception exception) {
		super(exception == null ? null : exception.toString(), exception);
		this.exception = exception;
	}

	public ParcelableException(String message) {
		this(new Exception(message));
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {
		return "ParcelableException: " + exception;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Parcel probe = Parcel.obtain();
		boolean serializable;
		try {
			probe.writeSerializable(exception);
			serializable = true;
		} catch (RuntimeException e) {
			serializable = false;
		} finally {
			probe.recycle();
		}
		dest.writeInt(serializable ? 1 : 0);
		if (serializable) {
			dest.writeSerializable(exception);
		} else {
			dest.writeString(exception.getClass().getName() + ": " + exception.getMessage());
		}
	}

	public static final Parcelable.Creator<ParcelableException> CREATOR = new Parcelable.Creator<ParcelableException>() {
		@Override
		public ParcelableException createFromParcel(Parcel in) {
			if (in.readInt() == 1) {
				return new ParcelableException((Exception) in.readSerializable());
			}
			return new ParcelableException(in.readString());
		}

		@Override
		public ParcelableException[] newArray(int size) {
			return new ParcelableException[size];
		}
	};
}
