/*
 * Carries one candidate's photos, photo id, unique id, gender and age, all as strings, and passes
 * them between Android components through a Parcel. The CREATOR rebuilds an instance by calling
 * the Parcel constructor, which reads the fields back in the order writeToParcel wrote them.
 */
package com.syvotec.linx.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatLinxCandidate  implements Parcelable{
	/*
     * Parcelable stuff
     */
    public static final Parcelable.Creator<ChatLinxCandidate> CREATOR = new Parcelable.Creator<ChatLinxCandidate>() {
        public ChatLinxCandidate createFromParcel(Parcel in) {
            return new ChatLinxCandidate(in);
        }

        public ChatLinxCandidate[] newArray(int size) {
            return new ChatLinxCandidate[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(photos);
        dest.writeString(photo_id);
        dest.writeString(unique_id);
        dest.writeString(gender);
        dest.writeString(age);
    }
	
	public ChatLinxCandidate() {
        super();
    }
	public ChatLinxCandidate(Parcel in) {
        photos = in.readString();
        photo_id = in.readString();
        unique_id = in.readString();
        gender = in.readString();
        age = in.readString();
    }
	public String photos;
	public String photo_id;
	public String unique_id;
	public String gender;
	public String age;
}
