/*
 * Gson response holding a status, the err_msg text and a list of contact strings read from the
 * contacts key.
 */
package com.syvotec.linx.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContactsResponse {
	@SerializedName("status")
	public String status;

	@SerializedName("err_msg")
	public String errorMessage;
	
	public ArrayList<String> contacts;
}
