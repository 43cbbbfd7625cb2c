/*
 * Combined Gson response with status and err_msg, optional register, session, data and file
 * sections, and top-level match and sms_remaining strings. Only the sections whose keys appear in
 * the JSON are filled, and the rest stay null. Callers must check the section they expect before
 * reading from it.
 */
package com.syvotec.linx.api;

import com.google.gson.annotations.SerializedName;

public class RestResponse {
	@SerializedName("status")
	public String status;

	@SerializedName("err_msg")
	public String errorMessage;

	/**
	 * This field is unannotated, so by default Gson reads it from the register key, and the same
	 * applies to session, data and file.
	 */
	public Register register;

	public class Register {
		@SerializedName("tuserid")
		public String tuserid;
		@SerializedName("userid")
		public String userid;
		@SerializedName("token")
		public String token;
	}

	@SerializedName("match")
	public String match;
	@SerializedName("sms_remaining")
	public String sms_remaining;

	public Session session;

	public class Session {
		@SerializedName("userid")
		public String userid;
		@SerializedName("key")
		public String key;
		@SerializedName("expire_at")
		public String expire_at;
	}

	public Data data;

	public class Data {
		@SerializedName("userid")
		public String userid;
		/**
		 * The Java name differs from the JSON key here: unique_id fills uniqueId.
		 */
		@SerializedName("unique_id")
		public String uniqueId;
		@SerializedName("location")
		public String location;
		@SerializedName("gender")
		public String gender;
		@SerializedName("dob")
		public String dob;
		@SerializedName("first_name")
		public String firstName;
		@SerializedName("last_name")
		public String lastName;
		@SerializedName("email")
		public String email;
		@SerializedName("about")
		public String about;
		@SerializedName("mobile")
		public String mobile;
		@SerializedName("photo_id")
		public String photoId;
		@SerializedName("email_verified")
		public String email_verified;
	}

	public PhotoFile file;
}
