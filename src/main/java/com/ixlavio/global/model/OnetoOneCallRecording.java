/*
 * Tracks one recording of a one-to-one call as two LocalFile entries, one per side, together with
 * its id, type, status, user and call id. The three-argument constructor names both files from the
 * recording id. The whole object, nested files included, can be written to and rebuilt from a
 * Parcel. LocalFile keeps a file's name, its url and an uploaded flag.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

/**
 * A one-to-one call recording: the local user's file and the peer's file, uploaded and joined
 * later. rType 2 = started by the peer.
 */
public class OnetoOneCallRecording extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public String rId;
    public int rType;
    public int rStatus;
    public int userId;
    public String callId;
    /**
     * Both files are created with the object, so the getters return non-null entries unless a
     * Parcel read or setRemoteLocalFile puts null in their place.
     */
    public LocalFile selfLocalFile = new LocalFile();
    public LocalFile remoteLocalFile = new LocalFile();

    public OnetoOneCallRecording() {
    }

    protected OnetoOneCallRecording(Parcel in) {
        rId = in.readString();
        rType = in.readInt();
        rStatus = in.readInt();
        userId = in.readInt();
        callId = in.readString();
        // The app's class loader lets readParcelable resolve the LocalFile class recorded in the
        // parcel; the two files are read in the order writeToParcel writes them, self first.
        selfLocalFile = in.readParcelable(CL);
        remoteLocalFile = in.readParcelable(CL);
    }

    /** A new recording with the given user, type and id; the file names derive from the id. */
    public OnetoOneCallRecording(int userId, int rType, String rId) {
        this.userId = userId;
        this.rType = rType;
        this.rId = rId;
        // Example: rId "r9" gives "r9_self.mp4" and "r9_remote.mp4"; with a null rId, string
        // concatenation gives "null_self.mp4".
        selfLocalFile.setName(rId + "_self.mp4");
        remoteLocalFile.setName(rId + "_remote.mp4");
    }

    public String getrId() { return rId; }
    public int getrType() { return rType; }
    public void setrStatus(int rStatus) { this.rStatus = rStatus; }
    public int getUserId() { return userId; }
    public LocalFile getSelfLocalFile() { return selfLocalFile; }
    public LocalFile getRemoteLocalFile() { return remoteLocalFile; }
    public void setRemoteLocalFile(LocalFile file) { this.remoteLocalFile = file; }

    /** One side's file: its local name and, once uploaded, its url on the server. */
    public static class LocalFile implements Parcelable {
        private String name;
        private String url;
        private boolean uploaded;

        public LocalFile() {
        }

        LocalFile(Parcel in) {
            name = in.readString();
            url = in.readString();
            // Any byte other than 1 reads back as not uploaded.
            uploaded = in.readByte() == 1;
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public void setUploaded(boolean uploaded) { this.uploaded = uploaded; }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // LocalFile has no parent data to write and its CREATOR runs no parcel check, so it
            // reads back exactly these three values.
            dest.writeString(name);
            dest.writeString(url);
            dest.writeByte((byte) (uploaded ? 1 : 0));
        }

        public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
            @Override
            public LocalFile createFromParcel(Parcel in) {
                return new LocalFile(in);
            }

            @Override
            public LocalFile[] newArray(int size) {
                return new LocalFile[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(rId);
        dest.writeInt(rType);
        dest.writeInt(rStatus);
        dest.writeInt(userId);
        dest.writeString(callId);
        // The flags are passed on to each nested file; writeParcelable also records the class
        // name, which is why the read side needs a class loader.
        dest.writeParcelable(selfLocalFile, flags);
        dest.writeParcelable(remoteLocalFile, flags);
    }

    public static final Parcelable.Creator<OnetoOneCallRecording> CREATOR = new Parcelable.Creator<OnetoOneCallRecording>() {
        @Override
        public OnetoOneCallRecording createFromParcel(Parcel in) {
            checkParcel(in);
            return new OnetoOneCallRecording(in);
        }

        @Override
        public OnetoOneCallRecording[] newArray(int size) {
            return new OnetoOneCallRecording[size];
        }
    };
}
