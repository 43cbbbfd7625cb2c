/*
 * Describes one room from a room search, with name, node id, size, owner, type, class1, language
 * and photo id all as strings. It can be read from JSON through Gson and passed between components
 * through a Parcel.
 */
package com.syvotec.linx.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SearchRoom implements Parcelable {
	/*
     * Parcelable stuff
     */
    public static final Parcelable.Creator<SearchRoom> CREATOR = new Parcelable.Creator<SearchRoom>() {
        public SearchRoom createFromParcel(Parcel in) {
            return new SearchRoom(in);
        }

        public SearchRoom[] newArray(int size) {
            return new SearchRoom[size];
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
        dest.writeString(size);
        dest.writeString(owner);
        dest.writeString(type);
        dest.writeString(class1);
        dest.writeString(language);
        dest.writeString(photo_id);
    }
	
    public SearchRoom() {
        super();
    }
    public SearchRoom(Parcel in) {
        name = in.readString();
        node_id = in.readString();
        size = in.readString();
        owner = in.readString();
        type = in.readString();
        class1 = in.readString();
        language = in.readString();
        photo_id = in.readString();
    }
	/**
	 * Each SerializedName value equals its field name, so renaming a Java field here keeps the
	 * JSON mapping intact.
	 */
	@SerializedName("name")
	public String name;
	@SerializedName("node_id")
	public String node_id;
	@SerializedName("size")
	public String size;
	@SerializedName("owner")
	public String owner;
	@SerializedName("type")
	public String type;
	@SerializedName("class1")
	public String class1;
	@SerializedName("language")
	public String language;
	@SerializedName("photo_id")
	public String photo_id;
}
