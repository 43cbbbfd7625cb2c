/*
 * Gson response for an email registration: status and err_msg at the top level, with email and
 * verified both kept as strings inside the nested data object.
 */
package com.syvotec.linx.api;

import com.google.gson.annotations.SerializedName;

public class EmailRegistrationResponse {
	@SerializedName("status")
	public String status;

	@SerializedName("err_msg")
	public String errorMessage;
	
	public Data data;
	
	public class Data {
		@SerializedName("email")	
		public String email;
		@SerializedName("verified")	
		public String verified;
	}
	
	
}
