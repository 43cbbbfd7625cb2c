/*
 * Gson model of a phone contact with display_name, contact_id and min, all kept as strings.
 */
package com.syvotec.linx.api;

import com.google.gson.annotations.SerializedName;

public class PhoneContact {
	@SerializedName("display_name")
	public String display_name;
	@SerializedName("contact_id")
	public String contact_id;
	@SerializedName("min")
	public String min;
}
