/*
 * Response wrapper that Gson fills from the status, err_msg and data keys and that can also be
 * parcelled to pass the room list along. Status, error message and list are written and read in
 * the same order.
 */
package com.syvotec.linx.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Chatrooms implements Parcelable {
	@SerializedName("status")
	public String status;

	@SerializedName("err_msg")
	public String errorMessage;
	
	public ArrayList<Room> data;

	 /*
     * Parcelable stuff
     */
    public static final Parcelable.Creator<Chatrooms> CREATOR = new Parcelable.Creator<Chatrooms>() {
        public Chatrooms createFromParcel(Parcel in) {
            return new Chatrooms(in);
        }

        public Chatrooms[] newArray(int size) {
            return new Chatrooms[size];
        }
    };
	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list goes out through writeList, so each element must be a type Parcel can write. It
        // is read back using Room's class loader.
        dest.writeString(status);
        dest.writeString(errorMessage);
        dest.writeList(data);
    }

    /**
     * This is the only constructor and it reads from a Parcel. A null data list written earlier
     * comes back as null.
     */
    public Chatrooms(Parcel in) {
        status = in.readString();
        errorMessage = in.readString();
        data = in.readArrayList(Room.class.getClassLoader());
    }
}
