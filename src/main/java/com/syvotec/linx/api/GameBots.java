/*
 * Gson response listing game bots under data, each with a user id, unique id, display name and
 * photo id as strings.
 */
package com.syvotec.linx.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GameBots {
	@SerializedName("status")
	public String status;

	@SerializedName("err_msg")
	public String errorMessage;
	
	public ArrayList<GameBot> data;
	
	public class GameBot {
		@SerializedName("userid")
		public String userid;
		@SerializedName("unique_id")
		public String unique_id;
		@SerializedName("display_name")
		public String display_name;
		@SerializedName("photo_id")
		public String photo_id;
		
		/**
		 * Equality uses userid alone, so two bots with the same userid but different display names
		 * count as one in a HashSet. Two bots whose userids are both null also match.
		 */
		@Override
	    public boolean equals(Object obj) {
	        if (this == obj)
	            return true;
	        if (obj == null)
	            return false;
	        if (getClass() != obj.getClass())
	            return false;
	        GameBot other = (GameBot) obj;
	        if (userid == null) {
	            if (other.userid != null)
	                return false;
	        } else if (!userid.equals(other.userid))
	            return false;
	        return true;
	    }

		@Override
	    public int hashCode() {
	        return userid == null ? 0 : userid.hashCode();
	    }
	}
}
