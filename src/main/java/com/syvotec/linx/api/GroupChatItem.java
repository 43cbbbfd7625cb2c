/*
 * Holds one group chat message and carries it through a Parcel. It includes the sender and room
 * jids, the text, the packet id, an optional link with its description, integer direction and
 * delivery status codes, and device and server times as longs.
 */
package com.syvotec.linx.api;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupChatItem implements Parcelable {
	/*
	 * Parcelable stuff
	 */
	public static final Parcelable.Creator<GroupChatItem> CREATOR = new Parcelable.Creator<GroupChatItem>() {
		public GroupChatItem createFromParcel(Parcel in) {
			return new GroupChatItem(in);
		}

		public GroupChatItem[] newArray(int size) {
			return new GroupChatItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jid);
		dest.writeString(roomJid);
		dest.writeString(message);
		dest.writeString(packet_id);
		dest.writeString(url);
		dest.writeString(urlDesc);
		dest.writeInt(direction);
		dest.writeInt(delivery_status);
		dest.writeLong(device_date);
		dest.writeLong(server_date);
	}

	public GroupChatItem() {
		super();
	}

	public GroupChatItem(Parcel in) {
		jid = in.readString();
		roomJid = in.readString();
		message = in.readString();
		packet_id = in.readString();
		url = in.readString();
		urlDesc = in.readString();
		direction = in.readInt();
		delivery_status = in.readInt();
		device_date = in.readLong();
		server_date = in.readLong();
	}
	public String jid;
	public String roomJid;
	public String message;
	public String packet_id;
	public String url;
	public String urlDesc;
	public int direction;
	public int delivery_status;
	public long device_date;
	public long server_date;
}
