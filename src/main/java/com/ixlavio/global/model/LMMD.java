/*
 * Holds nine int fields and copies them through an Android Parcel behind the HTTPObject header.
 * writeToParcel lets the base class write the magic number and class, then writes uid, ow, oh, tx,
 * ty, tw, th, nv and active in declaration order. CREATOR calls checkParcel before the Parcel
 * constructor reads them back in that same order.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.util.Marker;

public class LMMD extends HTTPObject {
    /**
     * Starts at -1 while every other field starts at 0, so an object built with the no-argument
     * constructor and never filled keeps uid -1.
     */
    public int uid = -1;
    public int ow = 0;
    public int oh = 0;
    public int tx = 0;
    public int ty = 0;
    public int tw = 0;
    public int th = 0;
    public int nv = 0;
    public int active = 0;

    public LMMD() {
        // Default constructor
    }

    public LMMD(Parcel in) {
        super(in);

        // These nine reads must stay in step with the nine writes in writeToParcel; inserting or
        // reordering a field on one side shifts every later value.
        this.uid = in.readInt();
        this.ow = in.readInt();
        this.oh = in.readInt();
        this.tx = in.readInt();
        this.ty = in.readInt();
        this.tw = in.readInt();
        this.th = in.readInt();
        this.nv = in.readInt();
        this.active = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(this.uid);
        dest.writeInt(this.ow);
        dest.writeInt(this.oh);
        dest.writeInt(this.tx);
        dest.writeInt(this.ty);
        dest.writeInt(this.tw);
        dest.writeInt(this.th);
        dest.writeInt(this.nv);
        dest.writeInt(this.active);
    }

    public static final Parcelable.Creator<LMMD> CREATOR = new Parcelable.Creator<LMMD>() {
        @Override
        public LMMD createFromParcel(Parcel in) {
            HTTPObject.checkParcel(in);
            return new LMMD(in);
        }

        @Override
        public LMMD[] newArray(int size) {
            return new LMMD[size];
        }
    };

    /**
     * For the mobile client, native marker since it's referenced from native.
     */
    @Marker
    private static LMMD createForMobileClient(
        int uid,
        int ow,
        int oh,
        int tx,
        int ty,
        int tw,
        int th,
        int nv,
        int active)
    {
        // Fields are set one by one on a default instance, so each argument overwrites the -1 and
        // 0 defaults.
        LMMD video = new LMMD();

        video.uid = uid;
        video.ow = ow;
        video.oh = oh;
        video.tx = tx;
        video.ty = ty;
        video.tw = tw;
        video.th = th;
        video.nv = nv;
        video.active = active;

        return video;
    }
}
