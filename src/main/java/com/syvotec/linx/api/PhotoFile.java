package com.syvotec.linx.api;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One photo of a profile gallery, as the server lists it (fileid) or as a pending local upload
 * (md5sum of the picked file and its preview bitmap). Parcelled as the "result" extra of the
 * upload broadcast.
 */
public class PhotoFile implements Parcelable {
	/*
     * Parcelable stuff
     */
    public static final Parcelable.Creator<PhotoFile> CREATOR = new Parcelable.Creator<PhotoFile>() {
        public PhotoFile createFromParcel(Parcel in) {
            return new PhotoFile(in);
        }

        public PhotoFile[] newArray(int size) {
            return new PhotoFile[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileid);
        dest.writeString(md5sum);
        dest.writeInt(isForLinxMatch);
        dest.writeParcelable(preview, flags);
    }

    public PhotoFile() {
        super();
    }

    public PhotoFile(Parcel in) {
        fileid = in.readString();
        md5sum = in.readString();
        isForLinxMatch = in.readInt();
        preview = in.readParcelable(Bitmap.class.getClassLoader());
    }

	@SerializedName("fileid")
	public String fileid;
	@SerializedName("md5sum")
	public String md5sum;
	/**
	 * 1 marks the photo picked for the LinxMatch profile.
	 */
	public int isForLinxMatch;
	/**
	 * Local thumbnail of a pending upload. Transient, so Gson neither reads nor writes it.
	 */
	public transient Bitmap preview;
}
