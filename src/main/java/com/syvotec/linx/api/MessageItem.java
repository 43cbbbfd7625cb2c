/*
 * Holds one chat message and carries it through a Parcel. It includes the jid, name, text, a label
 * and value pair, the packet id, link data, direction and delivery status codes, and device and
 * server times. Its layout matches the group message item, with name, label and value added and no
 * room jid.
 */
package com.syvotec.linx.api;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageItem implements Parcelable {
	/*
	 * Parcelable stuff
	 */
	public static final Parcelable.Creator<MessageItem> CREATOR = new Parcelable.Creator<MessageItem>() {
		public MessageItem createFromParcel(Parcel in) {
			return new MessageItem(in);
		}

		public MessageItem[] newArray(int size) {
			return new MessageItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jid);
		dest.writeString(name);
		dest.writeString(message);
		dest.writeString(label);
		dest.writeString(value);
		dest.writeString(packet_id);
		dest.writeString(url);
		dest.writeString(urlDesc);
		dest.writeInt(direction);
		dest.writeInt(delivery_status);
		dest.writeLong(device_date);
		dest.writeLong(server_date);
	}

	public MessageItem() {
		super();
	}

	public MessageItem(Parcel in) {
		jid = in.readString();
		name = in.readString();
		message = in.readString();
		label = in.readString();
		value = in.readString();
		packet_id = in.readString();
		url = in.readString();
		urlDesc = in.readString();
		direction = in.readInt();
		delivery_status = in.readInt();
		device_date = in.readLong();
		server_date = in.readLong();
	}

	public String jid;
	public String name;
	public String message;
	public String label;
	public String value;
	public String packet_id;
	public String url;
	public String urlDesc;
	public int direction;
	public int delivery_status;
	public long device_date;
	public long server_date;
}
