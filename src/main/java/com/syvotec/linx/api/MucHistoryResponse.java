/*
 * Gson response whose data list holds entries with nick, msg and timestamp. The timestamp stays a
 * string, so callers must parse it themselves.
 */
package com.syvotec.linx.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MucHistoryResponse {
	@SerializedName("status")
	public String status;

	@SerializedName("err_msg")
	public String errorMessage;
	
	public ArrayList<MucHistory> data;
	
	public class MucHistory {
		@SerializedName("nick")
		public String nick;
		@SerializedName("msg")
		public String msg;
		@SerializedName("timestamp")
		public String timestamp;
	}
}
