/*
 * Describes a sticker set with id, price, title, author, description, file names and a root
 * string, and carries it through a Parcel.
 */
package com.syvotec.linx.api;

import android.os.Parcel;
import android.os.Parcelable;

public class StickerSet  implements Parcelable{
	/*
     * Parcelable stuff
     */
    public static final Parcelable.Creator<StickerSet> CREATOR = new Parcelable.Creator<StickerSet>() {
        public StickerSet createFromParcel(Parcel in) {
            return new StickerSet(in);
        }

        public StickerSet[] newArray(int size) {
            return new StickerSet[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(id);
    	dest.writeInt(price);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(description);
        dest.writeStringArray(filenames);
        dest.writeString(root);
    }

    public StickerSet() {
        super();
    }
    public StickerSet(Parcel in) {
    	id = in.readInt();
    	price = in.readInt();
        title = in.readString();
        author = in.readString();
        description = in.readString();
        filenames = in.createStringArray();
        root = in.readString();
    }
    public int id;
    public int price;
    public String title;
    public String author;
    public String description;
    public String[] filenames;
    public String root;
}
