/*
 * Gson response holding a status, the error text from err_msg, and the candidate list read from
 * the data key.
 */
package com.syvotec.linx.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChatLinxCandidates {
    @SerializedName("status")
    public String status;

    @SerializedName("err_msg")
    public String errorMessage;
    
    public ArrayList<ChatLinxCandidate> data;
    
}
