/*
 * Gson response for a room search: status, err_msg, and a data object holding the rooms list with
 * total and pages as strings.
 */
package com.syvotec.linx.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchRoomResponse {
	@SerializedName("status")
	public String status;

	@SerializedName("err_msg")
	public String errorMessage;

	public class SearchRoomData {
		public ArrayList<SearchRoom> rooms;
		@SerializedName("total")	
		public String total;
		@SerializedName("pages")	
		public String pages;
	}
	
	public SearchRoomData data;
}
