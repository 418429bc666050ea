package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Method;

/**
 * Extended java object for Android parcels.
 *
 */
public abstract class HTTPObject
implements Parcelable {
    /**
     * Header marker written before the class; checkParcel tests for it to tell data with a header
     * from data without one.
     */
    private static final int HTTPOBJECT_MAGIC = 0xdeadbeef;

    protected HTTPObject() {
        // Default constructor
    }

    protected HTTPObject(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header is the marker, then the concrete class, so the base CREATOR can find the
        // subclass CREATOR.
        dest.writeInt(HTTPOBJECT_MAGIC);
        dest.writeSerializable(getClass());
    }

    public static final Parcelable.Creator<HTTPObject> CREATOR = new Parcelable.Creator<HTTPObject>() {
        @Override
        public HTTPObject createFromParcel(Parcel in) {
            // Data without the marker yields null rather than an exception.
            if (HTTPOBJECT_MAGIC != in.readInt()) {
                return null;
            }

            // The header is consumed here, so the child's checkParcel finds no marker and rewinds
            // to the first field.
            Class<?> clazz = (Class<?>) in.readSerializable();

            try {
                // Obtain the CREATOR for the child object...
                Object creator = clazz.getField("CREATOR").get(clazz);

                // Ask the CREATOR to make the object...
                Method readFromParcel = creator.getClass().getMethod("createFromParcel", Parcel.class);
                return (HTTPObject)readFromParcel.invoke(creator, in);
            }
            catch (Exception e) {
                // Print and absorb the exception.
                e.printStackTrace();
                // Any reflection failure, such as a class with no public CREATOR, yields null.
                return null;
            }
        }

        @Override
        public HTTPObject[] newArray(int size) {
            return new HTTPObject[size];
        }
    };

    /**
     * Called from derived creators; skips the HTTPObject header (magic and class) if present,
     * otherwise rewinds the parcel to where it was.
     * @param in the parcel to read from.
     */
    public static void checkParcel(Parcel in) {
        int startOfData = in.dataPosition();

        // Make sure that we do have the HTTPObject type here...
        if (HTTPOBJECT_MAGIC != in.readInt()) {
            // Reposition the parcel read pointer back to the start of the data (4 bytes behind where we are now).
            in.setDataPosition(startOfData);
        }
        else {
            // Discards the stored class; the calling creator already knows its own type.
            in.readSerializable();
        }
    }
}
