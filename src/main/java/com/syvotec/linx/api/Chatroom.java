/*
 * Describes one chat room: its counts, flags, occupant and banned lists, group, icon and owner.
 * Every field except the live MultiUserChat is packed into a Parcel, and the CREATOR rebuilds the
 * room through the Parcel constructor. Identity rests on jid alone, since equals and hashCode
 * compare only that field. Two instances with the same jid but different counts therefore match in
 * sets and maps.
 */
package com.syvotec.linx.api;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class Chatroom implements Parcelable{
	
	/*
     * Parcelable stuff
     */
    public static final Parcelable.Creator<Chatroom> CREATOR = new Parcelable.Creator<Chatroom>() {
        public Chatroom createFromParcel(Parcel in) {
            return new Chatroom(in);
        }

        public Chatroom[] newArray(int size) {
            return new Chatroom[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The order here must mirror the Parcel constructor exactly. Flags such as isFeatured and
    	// isOwner travel as plain ints, and the icon bitmap is written inline as a Parcelable.
    	dest.writeString(roomName);
        dest.writeString(jid);
        dest.writeInt(totalOccupants);
        dest.writeInt(maxOccupants);
        dest.writeInt(isFeatured);
        dest.writeInt(isCategory);
        dest.writeInt(photoId);
        dest.writeInt(notificationCount);
        dest.writeString(notification);
        dest.writeList(occupants);
        dest.writeParcelable(group, flags);
        dest.writeString(groupChatInvitation);
        dest.writeParcelable(icon, flags);
        dest.writeInt(isOwner);
        dest.writeString(owner);
        dest.writeList(bannedOccupants);
    }
    
    public Chatroom() {super();}
    
	public Chatroom(Parcel in) {
	    roomName = in.readString();
		jid = in.readString();
		totalOccupants = in.readInt();
		maxOccupants = in.readInt();
		isFeatured = in.readInt();
		isCategory = in.readInt();
		photoId = in.readInt();
		notificationCount = in.readInt();
		notification = in.readString();
		// readArrayList returns a raw list whose elements come back as whatever writeList stored,
		// which here is strings.
		occupants = in.readArrayList(Chatroom.class.getClassLoader());
		group = in.readParcelable(Group.class.getClassLoader());
		groupChatInvitation = in.readString();
		icon = in.readParcelable(Bitmap.class.getClassLoader());
		isOwner = in.readInt();
		owner = in.readString();
		bannedOccupants = in.readArrayList(Chatroom.class.getClassLoader());
	}
	public String roomName;
	public String jid;
	public int totalOccupants;
	public int maxOccupants;
	public int isFeatured;
	public int isCategory;
	public int photoId;
	public int notificationCount;
	public String notification;
	public ArrayList<String> occupants;
	public Group group;
	public String groupChatInvitation;
	public Bitmap icon;
	public int isOwner;
	public String owner;
	public ArrayList<String> bannedOccupants;
    /**
     * This field is not written to the Parcel, so it is null on any instance rebuilt from one.
     */
    public MultiUserChat chat;
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Chatroom other = (Chatroom) obj;
        // Two rooms with null jids are equal, but a null jid and a non-null jid are not.
        if (jid == null) {
            if (other.jid != null)
                return false;
        } else if (!jid.equals(other.jid))
            return false;
        return true;
    }
    @Override
    public int hashCode() {
        // Agrees with equals by hashing only jid, with 0 for null. Rooms that share a jid
        // therefore always produce the same hash.
        return (jid == null) ? 0 : jid.hashCode();
    }

}
