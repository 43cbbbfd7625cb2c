/*
 * Gson response carrying settings under data: email, offline route, auto invite, and the chatlinx
 * flag, gender, and minimum and maximum ages. Every value, the age bounds included, arrives as a
 * string and needs parsing before any numeric use.
 */
package com.syvotec.linx.api;

import com.google.gson.annotations.SerializedName;

public class SettingsResponse {
	@SerializedName("status")
	public String status;

	@SerializedName("err_msg")
	public String errorMessage;

	public class Data {
		@SerializedName("email")	
		public String email;
		@SerializedName("offline_route")	
		public String offline_route;
		@SerializedName("auto_invite")	
		public String autoInvite;
		@SerializedName("chatlinx")	
		public String chatLinx;
		@SerializedName("chatlinx_gender")	
		public String chatLinxGender;
		@SerializedName("chatlinx_min_age")	
		public String chatLinxMinAge;
		@SerializedName("chatlinx_max_age")	
		public String chatLinxMaxAge;
	}
	
	public Data data;
}
