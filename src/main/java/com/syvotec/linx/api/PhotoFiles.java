/*
 * Gson response with a status, the err_msg text and a list of PhotoFile entries under data.
 */
package com.syvotec.linx.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PhotoFiles {
	@SerializedName("status")
	public String status;

	@SerializedName("err_msg")
	public String errorMessage;
	
	public ArrayList<PhotoFile> data;
}
