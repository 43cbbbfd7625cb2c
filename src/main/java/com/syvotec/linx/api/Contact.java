/*
 * Holds one contact's name, number, email, photo ids, roster and profile fields, plus an optional
 * avatar as raw bytes, and moves them through a Parcel. A selection flag sits beside these fields
 * but is not parcelled. A nested comparator sorts contacts by display name.
 */
package com.syvotec.linx.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class Contact implements Parcelable{
	/*
     * Parcelable stuff
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayname);
        dest.writeString(number);
        dest.writeString(email);
        dest.writeString(photoId);
        dest.writeInt(photoBgColor);
        dest.writeByteArray(avatar);
        dest.writeInt(photoId2);
        dest.writeString(jid);
        dest.writeString(status);
        dest.writeString(followers);
        dest.writeString(about);
        dest.writeString(roster_entry_type);
        dest.writeString(unique_id);
        dest.writeString(sms_remaining);
        dest.writeInt(type);
        dest.writeString(auto_accept_roster_type);
      
    }

    /**
     * This flag is left out of writeToParcel, so it resets to false on any copy rebuilt from a
     * Parcel.
     */
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Contact() {
        super();
    }
    
    public Contact(Parcel in) {
    	displayname = in.readString();
        number = in.readString();
        email = in.readString();
        photoId = in.readString();
        photoBgColor = in.readInt();
        // createByteArray returns null when a null avatar was written, so a missing avatar
        // survives as null rather than as an empty array.
        avatar = in.createByteArray();
        photoId2 = in.readInt();
        jid = in.readString();
        status = in.readString();
        followers = in.readString();
        about = in.readString();
        roster_entry_type = in.readString();
        unique_id = in.readString();
        sms_remaining = in.readString();
        type = in.readInt();
        auto_accept_roster_type = in.readString();
    }
	public String displayname;
	public String number;
	public String email;
	public String photoId;
	public int photoBgColor;
	public byte[] avatar;
	public int photoId2;
	public String jid;
	public String status;
	public String followers;
	public String about;
	public String roster_entry_type;
	public String unique_id;
	public String sms_remaining;
	public int type;
	public String auto_accept_roster_type;

	/**
	 * Orders contacts with String.compareTo, which compares UTF-16 code values and is
	 * case-sensitive, so "Zoe" sorts before "adam". Both contacts need a non-null displayname, or
	 * compare throws NullPointerException.
	 */
	public static class CustomComparator implements Comparator<Contact> {
		@Override
		public int compare(Contact object1, Contact object2) {
			return object1.displayname.compareTo(object2.displayname);
		}
	}
}
