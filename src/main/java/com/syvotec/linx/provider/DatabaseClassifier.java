/*
 * Declares content provider contracts: each nested BaseColumns class pairs a content URI with the
 * column names and integer codes of one table, and the URI is built from the db_auth string
 * resource plus a table path. Two plain objects hold a participant status row and a photo id row
 * in memory. Callers combine a class's CONTENT_URI with its column constants to address the
 * provider. Each URI is computed in a static initializer, so the first use of a nested class calls
 * CoreApplication.getContext() and needs a usable context by then.
 */
package com.syvotec.linx.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;

/**
 * The outer class holds only nested types and has no members of its own to instantiate.
 */
public class DatabaseClassifier {

	
	/**
	 * Roster table contract; besides the listed columns, BaseColumns supplies _ID ("_id") and
	 * _COUNT.
	 */
	public static final class RosterDB implements BaseColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir";
		/**
		 * Resolved once when the class is initialized, so a different db_auth value takes effect
		 * only in a new process.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + CoreApplication.getContext().getString(R.string.db_auth) + "/roster_data");
		
		public static final String UNIQUE_ID = "UNIQUE_ID";		
		public static final String JID = "JID";
		public static final String TYPE = "TYPE";	
		public static final String PHOTOID = "PHOTOID";
		public static final String DISPLAYNAME = "DISPLAYNAME";
		public static final String FNAME = "FNAME";
		public static final String LNAME = "LNAME";
		public static final String ABOUT = "ABOUT";
		public static final String STATUS = "STATUS";
		public static final String ROSTER_TYPE = "ROSTER_TYPE";
		/**
		 * The constant is AUTO_ACCEPT but the stored column is ROSTER_TYPE_AUTO_ACCEPT, so raw SQL
		 * must use the latter.
		 */
		public static final String AUTO_ACCEPT = "ROSTER_TYPE_AUTO_ACCEPT";
		public static final String TIME_ADDED = "TIME_ADDED";
		public static final String GROUP_XMPP="GROUP_XMPP";
		
		public static final int ACCT_BUDDY = 0;
		public static final int ACCT_NOTBUDDY = 1;
		
	}
	
	/**
	 * One-to-one chat message table; the dir MIME type covers a query over many rows, and the item
	 * type covers one row addressed by id.
	 */
	public static final class ChatMessagesDB implements BaseColumns
	{
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.linx.chat";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.linx.chat";//single item
		public static final Uri CONTENT_URI = Uri.parse("content://" + CoreApplication.getContext().getString(R.string.db_auth) + "/chatmessage_data");
		/**
		 * Orders rows by the BaseColumns _id value, lowest first.
		 */
		public static final String DEFAULT_SORT_ORDER="_id ASC";
		
		public static final String PACKET_ID = "pid";
		public static final String JID = "jid";
		public static final String MESSAGE = "message";
		/**
		 * The column is named from_me, not DIRECTION, so raw SQL must use from_me.
		 */
		public static final String DIRECTION = "from_me";
		public static final String DATE = "date";
		/**
		 * The column is named read; the DS_ constants in this class run from DS_NEW 0 to
		 * DS_NOT_FOUND 6.
		 */
		public static final String DELIVERY_STATUS = "read";
		public static final String URL = "url";
		public static final String URL_DESC = "url_desc";
		public static final String SERVER_DATE = "server_date";
		public static final String NAME = "name";
		public static final String DATA_KEY = "data_key";
		public static final String DATA_VALUE = "data_value";
		
		public static final int INCOMING = 0;
		public static final int OUTGOING = 1;
		
		/**
		 * Codes are distinct within this class, but DS_SEEN 4 has the same value as
		 * GroupchatDB.DS_PRESENCE, so a code must be read with the class of the table it came
		 * from.
		 */
		public static final int DS_NEW = 0;
		public static final int DS_SENT_OR_READ = 1;
		public static final int DS_ACKED = 2;
		public static final int DS_FAILED = 3;		
		public static final int DS_SEEN = 4;
		
		public static final int DS_VIA_SMS = 5;
		public static final int DS_NOT_FOUND = 6;
	}	
	
	/**
	 * Group chat message table; it repeats the one-to-one message columns and adds ROOMJID. Its
	 * MIME strings equal ChatMessagesDB's, so only the groupchat_data path tells the two apart.
	 */
	public static final class GroupchatDB implements BaseColumns
	{
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.linx.chat";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.linx.chat";//single item
		public static final Uri CONTENT_URI = Uri.parse("content://" + CoreApplication.getContext().getString(R.string.db_auth) + "/groupchat_data");
		public static final String DEFAULT_SORT_ORDER="_id ASC";
		
		public static final String PACKET_ID = "pid";
		public static final String JID = "jid";
		/**
		 * The constant ROOMJID is stored under the column room_bareaddress.
		 */
		public static final String ROOMJID = "room_bareaddress";		
		public static final String MESSAGE = "message";
		public static final String DIRECTION = "from_me";
		public static final String DATE = "date";
		public static final String DELIVERY_STATUS = "read";
		public static final String URL = "url"; 
		public static final String URL_DESC = "url_desc";
		public static final String SERVER_DATE = "server_date"; 
		
		public static final int INCOMING = 0;
		public static final int OUTGOING = 1;

		public static final int DS_NEW = 0;
		public static final int DS_SENT_OR_READ = 1;
		public static final int DS_ACKED = 2;
		public static final int DS_FAILED = 3;		
		public static final int DS_PRESENCE = 4;

	}	
	
	/**
	 * Generic key/value store: each row has a KEY and two value slots, VALUE and VALUE1.
	 */
	public static final class CDataDB implements BaseColumns
	{
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir";
		public static final Uri CONTENT_URI = Uri.parse("content://" + CoreApplication.getContext().getString(R.string.db_auth) + "/stored_data");
		
		//key and value pairs
		public static final String KEY = "KEY";
		public static final String VALUE = "VALUE";
		public static final String VALUE1 = "VALUE1";
		
	}
	
	
	/**
	 * Each row pairs a CATEGORY with a LAST_UPDATED value, and CATEGORY has the same column name
	 * as ChatroomsDB.CATEGORY.
	 */
	public static final class ChatroomsMaintenanceDB implements BaseColumns
	{
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir";
		public static final Uri CONTENT_URI = Uri.parse("content://" + CoreApplication.getContext().getString(R.string.db_auth) + "/chatrooms_maintenance_data");
		
		public static final String CATEGORY = "CATEGORY";
		public static final String LAST_UPDATED = "LAST_UPDATED";
		
	}	
	
	
	/**
	 * Chat room list; its NODE and CATEGORY columns have the same names as ChatroomGroupsDB.NODE
	 * and ChatroomsMaintenanceDB.CATEGORY.
	 */
	public static final class ChatroomsDB implements BaseColumns
	{
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir";
		public static final Uri CONTENT_URI = Uri.parse("content://" + CoreApplication.getContext().getString(R.string.db_auth) + "/chatrooms_data");
		
		public static final String JID="JID";
		public static final String ROOMNAME = "ROOMNAME";
		public static final String OCCUPANTS = "OCCUPANTS";
		public static final String INVITATION = "INVITATION";
		public static final String ISJOINED = "ISJOINED";
		public static final String CATEGORY = "CATEGORY";
		public static final String NODE = "NODE";
		public static final String ISOWNER = "ISOWNER";
		public static final String AFFILIATION = "AFFILIATION";
		
	}	
	
	
	public static final class ChatroomInfoDB implements BaseColumns
	{
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir";
		public static final Uri CONTENT_URI = Uri.parse("content://" + CoreApplication.getContext().getString(R.string.db_auth) + "/chatroom_info_data");
		
		//label and value pairs per room
		public static final String ROOMJID = "ROOMJID";
		public static final String LABEL = "LABEL";
		public static final String VALUE = "VALUE";
		
	}
	
	public static final class ChatroomGroupsDB implements BaseColumns
	{
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir";
		public static final Uri CONTENT_URI = Uri.parse("content://" + CoreApplication.getContext().getString(R.string.db_auth) + "/chatroom_groups_data");
		
		public static final String NODE = "NODE";
		public static final String NAME = "NAME";
		public static final String PARENT = "PARENT";
		
	}		
	
	
	/**
	 * Per-room participant flags. Unlike the other contracts, its column names are lowercase, and
	 * its URI path is chatters_status rather than a form of the class name.
	 */
	public static final class ChatroomParticipantsStatusMapDB implements BaseColumns
	{
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir";
		public static final Uri CONTENT_URI = Uri.parse("content://" + CoreApplication.getContext().getString(R.string.db_auth) + "/chatters_status");
		
		public static final String ROOM_JID = "room_jid";
		public static final String NICKNAME = "nickname";
		public static final String IS_MUTED = "is_muted";
		public static final String IS_BANNED = "is_banned";
		public static final String IS_SILENCED = "is_silenced";
		public static final String IS_KICKED = "is_kicked";
		public static final String AFFILIATION = "affiliation";
	}	
	
	
	/**
	 * In-memory form of a participant status row: the four flags are booleans, and affiliation is
	 * an int like the ChatroomAffiliation codes.
	 */
	public static class ChatroomParticipantsStatusMapObject {
		public String roomJid;
		public String name;
		public boolean isMuted;
		public boolean isBanned;
		public boolean isSilenced;
		public boolean isKicked;
		public int affiliation;
		
		@Override
		public String toString() {
			// Lists every field by name and value on one line.
			return "name: " + name + ", " +
					"roomJid: " + roomJid + ", " + 
					"isMuted: " + isMuted + ", " +
					"isBanned: " + isBanned + " " + 
					"isKicked: " + isKicked + " " + 
					"isSilenced: " + isSilenced + " " + 
					"affiliation: " + affiliation;
		}
	}
	
	
	/*CHATROOM AFFILIATION:*/
	public static class ChatroomAffiliation {
		public static final int AFFILIATION_OUTCAST = 0; 
		public static final int AFFILIATION_NONE = 1; 
		public static final int AFFILIATION_MEMBER = 2; 
		public static final int AFFILIATION_ADMIN = 3; 
		public static final int AFFILIATION_OWNER = 4; 
	}
	
	
	
	
	/**
	 * Each row maps a user id to a photo id and carries a LAST_UPDATED value.
	 */
	public static final class PhotoIdMapDB implements BaseColumns
	{
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir";
		public static final Uri CONTENT_URI = Uri.parse("content://" + CoreApplication.getContext().getString(R.string.db_auth) + "/photo_id_map_data");
		
		/**
		 * The constant ID holds USER_ID, not BaseColumns._ID ("_id"); the two name different
		 * columns.
		 */
		public static final String ID = "USER_ID";
		public static final String PHOTO_ID = "PHOTO_ID";
		public static final String LAST_UPDATED = "LAST_UPDATED";

	}	
	
	
	/**
	 * In-memory photo map entry; lastUpdated is kept as a String.
	 */
	public static class PhotoIdMapObject {
		public String chatroomId;
		public String userId; 
		public String photoId;
		public String lastUpdated; 
		
		@Override
		public String toString() {
			return "userId: " + userId + 
					", chatroomId: " + chatroomId + 
					", photoId: " + photoId + 
					", lastUpdated: " + lastUpdated + 
					"";
		}
	}
	
	
	
	
}
