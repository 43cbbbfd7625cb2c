package com.syvotec.linx.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A room category (disco node): its display name, its node and the node of its parent category.
 * Parcelled inside Chatroom.
 */
public class Group implements Parcelable {
	/*
     * Parcelable stuff
     */
    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(node);
        dest.writeString(parent);
    }

    public Group() {
        super();
    }

    public Group(Parcel in) {
        name = in.readString();
        node = in.readString();
        parent = in.readString();
    }

	public String name;
	public String node;
	public String parent;
}
