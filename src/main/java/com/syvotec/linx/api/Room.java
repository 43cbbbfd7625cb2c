package com.syvotec.linx.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One room of a user's room list (Chatrooms.data): the room's node and name and the category node
 * and name it belongs to.
 */
public class Room implements Parcelable {
	/*
     * Parcelable stuff
     */
    public static final Parcelable.Creator<Room> CREATOR = new Parcelable.Creator<Room>() {
        public Room createFromParcel(Parcel in) {
            return new Room(in);
        }

        public Room[] newArray(int size) {
            return new Room[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(node_id);
        dest.writeString(parent_id);
        dest.writeString(parent_name);
    }

    public Room() {
        super();
    }

    public Room(Parcel in) {
        name = in.readString();
        node_id = in.readString();
        parent_id = in.readString();
        parent_name = in.readString();
    }

	@SerializedName("name")
	public String name;
	@SerializedName("node_id")
	public String node_id;
	@SerializedName("parent_id")
	public String parent_id;
	@SerializedName("parent_name")
	public String parent_name;
}
