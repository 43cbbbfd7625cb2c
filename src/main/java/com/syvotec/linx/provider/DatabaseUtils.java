/*
 * Static helpers that read and write the app's content-provider tables through the
 * ContentResolver: key/value data, chat rooms and their info, room groups, one-to-one and group
 * chat messages, roster contacts, participant status, the photo-id map and per-category
 * maintenance stamps. They also read the device SMS inbox and phone contacts. Most writes are
 * upserts: an update keyed on the table's identifying columns runs first, and an insert follows
 * only when no row changed, so callers need not know whether a row exists. After inserting, the
 * message helpers call the trimming helpers, which keep only the newest messages per conversation
 * when a SharedPreferences switch is on. The SMS path runs getLastSmsDate, which passes each inbox
 * row to addOrUpdateSms, which resolves a contact and upserts a chat message keyed on the received
 * date.
 */
package com.syvotec.linx.provider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.Group;
import com.syvotec.linx.api.GroupChatItem;
import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

/**
 * Extends the platform DatabaseUtils so that sqlEscapeString can be called unqualified when
 * building literal SQL clauses. Every method is static and takes its Context from
 * CoreApplication.getContext(), except the ones that are handed a ContentResolver.
 */
public class DatabaseUtils extends android.database.DatabaseUtils {

	/**
	 * Closes a cursor if not null and not yet closed
	 *
	 * @param cursor
	 */
	private static void closeCursor(Cursor cursor) {
	    // Each query helper calls this from a finally block, so it must accept a null cursor from
	    // a failed query and a cursor that is already closed.
	    if(cursor != null && !cursor.isClosed()) {
	    	cursor.close();
	    }
	}
	
	
	/* C DB */
	
	
	public static boolean addOrUpdateCData(String key, ContentValues cv) {
		boolean isAdded = false;
		try {
			Uri uri = null;
			String where = "KEY = ? ";

			// Upsert on the KEY column. The update runs first; the insert runs only when zero rows
			// matched. The result is true if either one took effect. If insert returns null, the
			// uri.toString() log call throws and control lands in the catch, so the method still
			// returns false.
			int rows = CoreApplication.getContext().getContentResolver().update(DatabaseClassifier.CDataDB.CONTENT_URI, cv, where, new String[] {key });
			if (rows < 1) {
				uri = CoreApplication.getContext().getContentResolver().insert(DatabaseClassifier.CDataDB.CONTENT_URI, cv);
				Logger.d(uri.toString());
			}
			isAdded = uri != null || rows > 0;
			Logger.d("Inserted row ? " + (uri != null) + " Updated a row ? " + rows + " <key> " + key);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
		return isAdded;
	}

	/**
	 * key must be non-null, because it is trimmed before binding. Returns the provider's count of
	 * deleted rows, which is 0 when nothing matched.
	 */
	public static int deleteFromCData(String key) {
		// delete cdata record
		String selection = "KEY = ?";
		int deleted = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.CDataDB.CONTENT_URI, selection,
				new String[] { key.trim() });
		Logger.d("Deleted a CDataDB row ? " + deleted);
		return deleted;
	}

	/**
	 * Returns null for an empty or null key, without querying. It also returns null when no row
	 * matches, or when the matching row's VALUE column is NULL. Only the first matching row is
	 * read.
	 */
	public static String getCDataDbValue(String key) {

		String value = null;
		String selection = "KEY = ?";
		if (!TextUtils.isEmpty(key)) {
			Cursor cursor = CoreApplication.getContext().getContentResolver()
					.query(DatabaseClassifier.CDataDB.CONTENT_URI, null, selection, new String[] { key }, null);
			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// get stored value of given key
						value = cursor.getString(cursor.getColumnIndex("VALUE"));
					}
				}
			} catch (Exception e) {
				Logger.e(": ", e);
			} finally {
				closeCursor(cursor);
			}
		}
		
		Logger.f("LINX",selection+" <KEY> "+key+" <VALUE> "+value);
		
		return value;
	}


	/* CHATROOMS */


	public static boolean addOrUpdateChatRoom(ContentResolver mContentResolver, String jid, String node,
			ContentValues cv) {
		boolean isAdded = false;
		try {
			Uri uri = null;
			String where = "JID = ? AND NODE = ? ";

			// A chat room row is identified by JID together with NODE, so the same room JID can
			// have one row per node. updateChatRoom and deleteChatroom act on all of them at once.
			int rows = mContentResolver.update(DatabaseClassifier.ChatroomsDB.CONTENT_URI, cv, where, new String[] { jid, node });
			if (rows < 1) {
				// ISJOINED and OCCUPANTS default to 0 only on the insert path. This way an update
				// never resets them when the caller's values leave them out. The caller's
				// ContentValues object is modified in place.
				if (cv.getAsInteger("ISJOINED") == null) {
					cv.put("ISJOINED", 0);
				}
				if (cv.getAsInteger("OCCUPANTS") == null) {
					cv.put("OCCUPANTS", 0);
				}
				uri = mContentResolver.insert(DatabaseClassifier.ChatroomsDB.CONTENT_URI, cv);
			}
			isAdded = uri != null || rows > 0;
			Logger.f("disco1", "*************Inserted row chat-room ? " + (uri != null) + " Updated a row ? " + rows
					+ " <occupants> " + cv.getAsString("OCCUPANTS") + " <jid> " + jid + " <ChatroomsDB.CATEGORY> " + node);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
		return isAdded;
	}
	
	/**
	 * Matches on JID alone, so every node row of the room receives the same values. No insert
	 * follows, so an unknown JID changes nothing.
	 */
	public static void updateChatRoom(ContentResolver mContentResolver, String jid, ContentValues cv) {
		try {
			String where = "JID = ? ";

			int rows = mContentResolver.update(DatabaseClassifier.ChatroomsDB.CONTENT_URI, cv, where, new String[] { jid });
			Logger.f("disco1", "Updated a row[ChatroomsDB] ? " + rows
					+ " <occupants> " + cv.getAsString("OCCUPANTS") + " <jid> " + jid);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
	}

	/**
	 * Clearing INVITATION to NULL takes the room out of the "INVITATION IS NOT NULL" selections
	 * used by getChatroomInvitesCount and by the "Invitations" category lookups.
	 */
	public static boolean markChatroomInvitationAsRead(String roomJid) {
		int rows = 0;
		try {
			String where = "JID = ?";
			ContentValues cv = new ContentValues();
			cv.putNull("INVITATION");
			rows = CoreApplication.getContext().getContentResolver().update(DatabaseClassifier.ChatroomsDB.CONTENT_URI, cv, where,
					new String[] { roomJid });
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
		Logger.d("chat-invite", "Updated row(s) ? " + (rows > 0));

		return rows > 0;
	}
	
	public static boolean addOrUpdateChatRoomInfo(ContentResolver mContentResolver, String roomJid, String label,
			ContentValues cv) {
		boolean isAdded = false;
		try {
			Uri uri = null;
			String where = "ROOMJID = ? AND LABEL = ? ";

			// Room info rows are keyed on ROOMJID plus LABEL, so each room holds at most one value
			// per label under this upsert.
			int rows = mContentResolver.update(DatabaseClassifier.ChatroomInfoDB.CONTENT_URI, cv, where, new String[] { roomJid, label });
			if (rows < 1) {
				uri = mContentResolver.insert(DatabaseClassifier.ChatroomInfoDB.CONTENT_URI, cv);
			}
			isAdded = uri != null || rows > 0;
			Logger.d("info", "*************Inserted row chat-room ? " + (uri != null) + " Updated a row ? " + rows
					+ "<label> " + cv.getAsString("LABEL") + " <value> " + cv.getAsString("VALUE") + " <jid> " + roomJid);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
		return isAdded;
	}

	/**
	 * The builder's text is used directly as the WHERE clause. When it is null or empty, the
	 * selection stays null and the delete has no filter. The class's clear-all calls use that same
	 * form to remove every chat room row.
	 */
	public static int deleteAllChatrooms(StringBuilder sb) {
		int rows = 0;
		String selection = null;
		if (!TextUtils.isEmpty(sb)) {
			Logger.d("del", " deleteAllChatrooms <exclusion> " + sb.toString() + " <len> " + sb.length());
			selection = sb.toString();
		} else
			Logger.d("del", " deleteAllChatrooms <exclusion> null");

		try {
			// delete chatrooms not in the exclusion clause
			rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.ChatroomsDB.CONTENT_URI, selection, null);
			Logger.f("diisco", selection + " Deleted ChatroomsDB row[s] ? " + rows);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
		return rows;

	}

	/**
	 * Removes every node row of the room from ChatroomsDB. Its ChatroomInfoDB rows and group chat
	 * messages are left for deleteChatroomInfo and deleteGroupChat.
	 */
	public static int deleteChatroom(String jid) {
		int rows = 0;
		try {
			String selection = "JID = ?";
			rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.ChatroomsDB.CONTENT_URI, selection,
					new String[] { jid });
			Logger.d(" Deleted ChatroomsDB row[s] ? " + rows);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
		return rows;

	}

	/**
	 * Deletes by the CATEGORY text. getChatroom stores that text as the group name.
	 */
	public static int deleteChatroomByCategory(String category) {
		int rows = 0;
		try {
			String selection = "CATEGORY = ?";
			Logger.d("deleteChatroomByCategory Selection: "+selection);
			rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.ChatroomsDB.CONTENT_URI, selection,
					new String[] { category });
			Logger.d(" Deleted ChatroomsDB row[s] ? " + rows);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
		return rows;

	}
	

	/**
	 * Removes all label/value rows stored for the room by addOrUpdateChatRoomInfo.
	 */
	public static int deleteChatroomInfo(String jid) {
		int rows = 0;
		try {
			String selection = "ROOMJID = ?";
			rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.ChatroomInfoDB.CONTENT_URI, selection,
					new String[] { jid });
			Logger.d(" Deleted ChatroomInfoDB row[s] ? " + rows);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
		return rows;

	}

	/**
	 * Checks only whether the first row exists, so the cost does not grow with how many rooms are
	 * joined.
	 */
	public static boolean hasJoinedRooms() {
		boolean hasJoinedRooms = false;
		String selection = "ISJOINED == '1'";
		Cursor cursor = null;
		try {
			cursor = CoreApplication.getContext().getContentResolver()
					.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, null, selection, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					hasJoinedRooms = true;
				}
			}
		}catch (Exception e) {e.printStackTrace();} 
		finally {
			closeCursor(cursor);
		}
		return hasJoinedRooms;
	}

	/**
	 * Returns null rather than an empty list when no room is joined or the query fails, so callers
	 * must check for null. A room joined under two nodes appears twice.
	 */
	public static ArrayList<Chatroom> getJoinedRooms() {
		ArrayList<Chatroom> joinedRooms = null;
		String selection = "ISJOINED == '1'";
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, null, selection, null, null);
		try {
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					joinedRooms = new ArrayList<Chatroom>();
					do {
						Chatroom chatroom = getChatroom(cursor);
						joinedRooms.add(chatroom);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Logger.e("getJoinedRooms: ", e);
		} finally {
			closeCursor(cursor);
		}

		Logger.f("rejoin","<Select joinedRooms> "+selection+" <joinedRooms> "+(joinedRooms!=null?joinedRooms.size():0));
		
		return joinedRooms;
	}

	/**
	 * Reads the row the cursor is currently on and does not move it, so callers handle positioning
	 * and iteration. CATEGORY becomes the group name and NODE the group node.
	 */
	public static Chatroom getChatroom(Cursor cursor) {

		Chatroom chatroom = new Chatroom();

		String jid = cursor.getString(cursor.getColumnIndex("JID"));
		String category = cursor.getString(cursor.getColumnIndex("CATEGORY"));
		String node = cursor.getString(cursor.getColumnIndex("NODE"));
		String roomName = cursor.getString(cursor.getColumnIndex("ROOMNAME"));

		chatroom.jid = jid;
		chatroom.roomName = roomName;

		// set category

		Group group = new Group();
		group.node = node;
		group.name = category;

		chatroom.group = group;

		Logger.f("rejoin",
				"Chatroom OBJ: <jid> " + chatroom.jid + " <chatroom.group.node> " + chatroom.group.node + " <chatroom.group.name> " + chatroom.group.name + " <chatroom.roomName> " + chatroom.roomName);  
		
		return chatroom;

	}

	/**
	 * Unlike getChatroomInfo, this never returns null. When the room is not joined or not stored,
	 * the result is an empty Chatroom whose jid and group are unset.
	 */
	public static Chatroom getJoinedChatroom(String roomJid) {
		Chatroom chatroom = new Chatroom();
		String selection = "JID = ? AND ISJOINED == '1'";
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, null, selection, new String[] { roomJid }, null);
		try {
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					String jid = cursor.getString(cursor.getColumnIndex("JID"));
					String category = cursor.getString(cursor.getColumnIndex("CATEGORY"));
					String node = cursor.getString(cursor.getColumnIndex("NODE"));
					String roomName = cursor.getString(cursor.getColumnIndex("ROOMNAME"));

					chatroom.jid = jid;
					chatroom.roomName = roomName;

					// set category

					Group group = new Group();
					group.node = node;
					group.name = category;

					chatroom.group = group;

					Logger.f("bot", "Chatroom OBJ: <jid> " + chatroom.jid + " <chatroom.group> "
							+ chatroom.group.node + " <chatroom.roomName> " + chatroom.roomName);
				}

			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}
		return chatroom;
	}

	/**
	 * Returns null when the room is not stored. This is the only reader here that copies OCCUPANTS
	 * into the Chatroom. When several node rows exist, the first row supplies category, node and
	 * name.
	 */
	public static Chatroom getChatroomInfo(String roomJid) {

		Chatroom chatroom = null;
		String selection = "JID = ?";
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, null, selection, new String[] { roomJid }, null);
		Logger.f("info", "WHAT info - Cursor Count: " + (cursor != null ? cursor.getCount() : 0));
		try {
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					chatroom = new Chatroom();
					chatroom.jid = roomJid;

					String category = cursor.getString(cursor.getColumnIndex("CATEGORY"));
					String node = cursor.getString(cursor.getColumnIndex("NODE"));
					String roomName = cursor.getString(cursor.getColumnIndex("ROOMNAME"));
					int totalOcc = cursor.getInt(cursor.getColumnIndex("OCCUPANTS"));

					chatroom.roomName = roomName;
					chatroom.totalOccupants = totalOcc;

					// set category

					Group group = new Group();
					group.node = node;
					group.name = category;

					chatroom.group = group;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return chatroom;
	}

	/**
	 * Returns null when no owned room exists, not an empty list. One JID can appear more than once
	 * if it is stored under several nodes.
	 */
	public static ArrayList<String> getOwnedRooms() {
		ArrayList<String> oRooms = null;
		String selection = "ISOWNER == '1'";
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, null, selection, null, null);
		try {
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					oRooms = new ArrayList<String>();
					do {
						String rm = cursor.getString(cursor.getColumnIndex("JID"));
						oRooms.add(rm);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Logger.e("getOwnedRooms: ", e);
		} finally {
			closeCursor(cursor);
		}

		Logger.d("disco","<Select ownedRooms> "+selection+"owned: " + (oRooms != null ? oRooms.size() : "null"));
		return oRooms;
	}

	public static int getOwnedRoomsCount() {
		int count = 0;
		String selection = "ISOWNER == '1'";
		// Putting DISTINCT in the projection produces SELECT DISTINCT JID. For example, one owned
		// room stored under two nodes counts as 1 here, while getOwnedRooms would list it twice.
		String[] projection = { "DISTINCT JID" };
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, projection, selection, null, null);
		try {
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Logger.e("getOwnedRooms: ", e);
		} finally {
			closeCursor(cursor);
		}

		Logger.d("croom", "<Select ownedRooms> " + selection + " count: " + count);
		return count;
	}

	/**
	 * True when any row for the JID has ISOWNER set to 1, whatever its node.
	 */
	public static boolean isOwnerOfRoom(String jid) {
		boolean isOwner = false;
		String selection = "ISOWNER == '1' AND JID = ? ";
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, null, selection, new String[] { jid }, null);
		try {
			if (cursor != null) {
				isOwner = cursor.getCount() > 0;
			}
		} catch (Exception e) {
			Logger.e("isOwnerOfRoom: ", e);
		} finally {
			closeCursor(cursor);
		}

		Logger.f("disco", "isOwner of " + jid + "? " + isOwner);
		return isOwner;
	}

	public static boolean isAdminOfRoom(String jid) {
		boolean isAdmin = false;
		// Matches rows whose AFFILIATION column is 3. The participant-status table keeps a
		// separate affiliation per nickname.
		String selection = "AFFILIATION == '3' AND JID = ? ";
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, null, selection, new String[] { jid }, null);
		try {
			if (cursor != null) {
				isAdmin = cursor.getCount() > 0;
			}
		} catch (Exception e) {
			Logger.e("isAdminOfRoom: ", e);
		} finally {
			closeCursor(cursor);
		}

		Logger.f("disco", "isAdminOf " + jid + "? " + isAdmin);
		return isAdmin;
	}

	/**
	 * Counts every chat room row, so a room stored under two nodes counts twice.
	 */
	public static int getCachedRooms() {
		Cursor cursor = null;
		int count = 0;
		cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, null, null, null, null);
		try {
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}

		return count;

	}


	/* CHATROOMS GROUPCHAT */
	
	public static void addGroupChatToDB(int from_me, String jid, String naddress, String msg, int read, long date, long svrdate, String pid,
			String url, String suffix) {
		// Builds a group chat row from loose fields. It then upserts on the packet id through
		// updateGroupChatToDB and trims the room's history.
		ContentValues cv = new ContentValues();

		cv.put("from_me", from_me);
		cv.put("jid", jid);
		cv.put("room_bareaddress", naddress);
		cv.put("message", msg);
		cv.put("url", url);
		cv.put("url_desc", suffix);
		cv.put("read", read);
		cv.put("date", date);
		cv.put("server_date", svrdate);
		cv.put("pid", pid);

		Logger.d("add/update GroupChatToDB ? "+naddress+" <JID> "+jid+" <message> "+msg+" <packetID> "+pid+" <urlDesc> "+suffix);
		
		// An update keyed on pid runs first, so a message received again, for example a resend or
		// echo, replaces its row instead of adding a duplicate.
		int rows = updateGroupChatToDB(cv, "pid = ? ", new String[] { pid });
		if (rows < 1) {
			
			Logger.d("addGroupChatToDB ? "+naddress+" <JID> "+jid+" <message> "+msg+" <packetID> "+pid);
			
			Uri newRecord = CoreApplication.getContext().getContentResolver()
					.insert(DatabaseClassifier.GroupchatDB.CONTENT_URI, cv);
			Logger.d("Inserted row to GroupchatDB ? " + (newRecord != null));
		}

		// Trimming runs after every add or update, whether or not a row was inserted. It does
		// nothing unless the group trimming preference is on.
		deleteExcessChatGroupMessages(naddress);
	}

	/**
	 * A "preview-failed" description sets a resend flag and is stored as "preview".
	 * deleteFailedPictureMessages later removes rows in that state from the one-to-one table. The
	 * GroupChatItem passed in is changed as well. Returns true when a row was updated or inserted.
	 */
	public static boolean addGroupChatToDB(GroupChatItem groupChatItem) {
		boolean isAdded = false;
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(groupChatItem.urlDesc) && groupChatItem.urlDesc.equals("preview-failed")) {
			cv.put("resend", true);
			// reset the value
			groupChatItem.urlDesc = "preview";
		}
		cv.put("from_me", groupChatItem.direction);
		cv.put("jid", groupChatItem.jid);
		cv.put("room_bareaddress", groupChatItem.roomJid);
		cv.put("message", groupChatItem.message);
		cv.put("url", groupChatItem.url);
		cv.put("url_desc", groupChatItem.urlDesc);
		cv.put("read", groupChatItem.delivery_status);
		cv.put("date", groupChatItem.device_date);
		cv.put("server_date", groupChatItem.server_date);
		cv.put("pid", groupChatItem.packet_id);
		
		Logger.f("pid", "add/update GroupChatToDB ? "+groupChatItem.roomJid+" <JID> "+groupChatItem.jid+" <message> "+groupChatItem.message+" <packetID> "+groupChatItem.packet_id+" <urlDesc> "+groupChatItem.urlDesc);
		
		// updateGroupChatToDB removes "resend" from this same cv in place, so the insert that may
		// follow does not carry the flag either.
		int rows = updateGroupChatToDB(cv, "pid = ? ", new String[] { groupChatItem.packet_id });
		if (rows < 1) {
			
			Logger.f("pid", "addGroupChatToDB ? "+groupChatItem.roomJid+" <JID> "+groupChatItem.jid+" <message> "+groupChatItem.message+" <packetID> "+groupChatItem.packet_id);
			
			Uri newRecord = CoreApplication.getContext().getContentResolver()
					.insert(DatabaseClassifier.GroupchatDB.CONTENT_URI, cv);
			isAdded = newRecord != null;
			Logger.f("pid", "Inserted row to GroupchatDB ? " + isAdded);
		} else{
			isAdded = true;
		}

		deleteExcessChatGroupMessages(groupChatItem.roomJid);
		return isAdded;
	}

	/**
	 * Drops the transient "resend" key before the update so that it is not written as a column.
	 * Any where clause can be passed; the two addGroupChatToDB overloads both use "pid = ? ".
	 */
	public static int updateGroupChatToDB(ContentValues cv, String where, String[] selectionArgs){
		
		Boolean resend = cv.getAsBoolean("resend");
		Logger.d("resend-grpchat", "Resend? " + resend);
		if (resend != null) {
			cv.remove("resend");
		}
		
		int rows = CoreApplication.getContext().getContentResolver().update(DatabaseClassifier.GroupchatDB.CONTENT_URI, cv, where, selectionArgs);
		Logger.d("Updated row - Groupchat ? "+rows);
		
		return rows;
		
	}
	
	/**
	 * Same upsert on pid as addGroupChatToDB, but with no resend handling and no trimming. Returns
	 * 1 after an insert, the updated row count after an update, and 0 when both fail.
	 */
	public static int addOrUpdateGroupChatViaPacketId(GroupChatItem groupChatItem) {
		ContentValues cv = new ContentValues();
		cv.put("from_me", groupChatItem.direction);
		cv.put("jid", groupChatItem.jid);
		cv.put("room_bareaddress", groupChatItem.roomJid);
		cv.put("message", groupChatItem.message);
		cv.put("url", groupChatItem.url);
		cv.put("url_desc", groupChatItem.urlDesc);
		cv.put("read", groupChatItem.delivery_status);
		cv.put("date", groupChatItem.device_date);
		cv.put("server_date", groupChatItem.server_date);
		cv.put("pid", groupChatItem.packet_id);
		
		int rows = CoreApplication.getContext().getContentResolver().update(DatabaseClassifier.GroupchatDB.CONTENT_URI, cv, "pid = ? ",
				new String[] {groupChatItem.packet_id });
		if (rows < 1) {
			Uri uri = CoreApplication.getContext().getContentResolver().insert(DatabaseClassifier.GroupchatDB.CONTENT_URI, cv);
			Logger.d("test","Inserted row groupchat-message ? " + (uri != null));
			if(uri != null){
				return 1;
			}
		}
		Logger.d("test","Updated row groupchat-message ? " + rows);

		return rows;
	}
	
	/**
	 * Changes only messages sent from this device (from_me = 1) whose read value is not already 2.
	 * A later, different status can therefore not overwrite a row that reached 2. When updateDate
	 * is true, the date column is reset to the current time.
	 */
	public static boolean changeGroupChatDeliveryStatus(String pid, int new_status, boolean updateDate) {
		boolean success = false;
		ContentValues cv = new ContentValues();
		cv.put("read", new_status);
		if (updateDate) {
			cv.put("date", System.currentTimeMillis());
		}
		String where = "pid = ? AND read != 2 AND from_me = 1";
		int rows = CoreApplication.getContext().getContentResolver().update(DatabaseClassifier.GroupchatDB.CONTENT_URI, cv,where, new String[] {pid});
		success = rows > 0;
		Logger.d("Updated row groupchat ? " + success+" <updateDate> "+updateDate+" <date> "+System.currentTimeMillis());
		return success;
	}
	
	/**
	 * The three values are quoted with sqlEscapeString and joined into a literal clause, with no
	 * bind arguments. The result is true when any stored message in that room matches the nickname
	 * and the exact message text.
	 */
	public static boolean isGroupChatFromMe(String nickName, String jid, String message){
		
		boolean isFromMe = false;
		String selection = "jid = "+sqlEscapeString(nickName)+" AND room_bareaddress = " +
		sqlEscapeString(jid)+ " AND message = "+sqlEscapeString(message);
		int count = 0;
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.GroupchatDB.CONTENT_URI, null, selection,null, null);
			try{
				if(cursor != null) count = cursor.getCount();
			} catch (Exception e) {
				Logger.e(": ", e);
			} finally {
				closeCursor(cursor);
			}
			
			if(count > 0) isFromMe = true;
			
			Logger.d("<count> "+count);
		
			return isFromMe;
	}
	
	public static Cursor getUnreadGroupChatCursor(String chatJid) {
		int count = 0;
		// Without a room JID the selection counts unread rows across all rooms; with one it adds a
		// bound room_bareaddress filter. Results are sorted by room.
		String selection = "read == '0'";
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(chatJid)) {
			selection = "read == '0' AND room_bareaddress = ?";
			selectionArgs = new String[] { chatJid };
		}
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.GroupchatDB.CONTENT_URI, null, selection, selectionArgs, "room_bareaddress ASC");

		try {
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}

		Logger.f("getUnreadGroupChatCursor", "NEW GROUPCHAT <count> " + count + "  <selection> " + selection);

		return cursor;
	}
	
	
	/**
	 * Counts rows with read 0, in one room when chatJid is non-empty, otherwise across all group
	 * chats.
	 */
	public static int getUnreadGroupChatCount(String chatJid) {
		Logger.d("asynctask", "getUnreadGroupChatCount Started: "+System.currentTimeMillis());
		int count = 0;
		String selection = "read == '0'";
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(chatJid)) {
			selection = "read == '0' AND room_bareaddress = ?";
			selectionArgs = new String[] { chatJid };
		}
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.GroupchatDB.CONTENT_URI, null, selection, selectionArgs, null);

		try {
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}

		Logger.f("tabs", "NEW GROUPCHAT <count> " + count + "  <selection> " + selection);
		Logger.d("asynctask", "getUnreadGroupChatCount Ended: "+System.currentTimeMillis());

		return count;
	}
	
	/**
	 * 
	 * @param roomJids The JIDs of the rooms we're interested with to get unread messages count
	 * @return number of unread group chat messages
	 */
	public static int getUnreadGroupChatCount2(String[] roomJids) {
		int count = 0;
		String selection = "read == '0'";
		String[] selectionArgs = null;
		// Builds one placeholder per JID. For example, {"a","b","c"} gives "read == '0' AND
		// room_bareaddress IN (?,?,?)" with the three JIDs bound in order. A null or empty array
		// counts unread rows in every room.
		if(roomJids != null && roomJids.length> 0){
			selection = "read == '0' AND room_bareaddress IN (";
			String jids = "";
			int jidsLen = roomJids.length;
			selectionArgs = new String[jidsLen];
			int counter = 0;
			for(String jid : roomJids){
				jids += "?";
				// String.valueOf turns a null element into the text "null" instead of failing when
				// the arguments are bound.
				selectionArgs[counter] = String.valueOf(jid);
				if(counter < (jidsLen - 1)) jids += ",";
				++counter;
			}
			selection += jids;
			selection += ")";
		}
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.GroupchatDB.CONTENT_URI, null, selection, selectionArgs, null);

		try {
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}
		
		String tempJids = "";
		if(roomJids != null){
			for(String j : roomJids)
				tempJids += j+", ";
		}
		
		Logger.f("tabs", "NEW GROUPCHAT <count> " + count + "  <selection> " + selection + " RoomJids: "+tempJids);

		return count;
	}
	
	/**
	 * 
	 * @param roomJids Array of group chatroom jids
	 * @return number of unread group chat messages
	 */
	public static int getUnreadGroupChatFromMyChatrooms(String[] roomJids) {
		int count = 0;
		String selection = "read == '0'";
		String[] selectionArgs = null;
		// The selection is built exactly as in getUnreadGroupChatCount2, with one bound
		// placeholder per room JID, and an empty or null array counts unread messages in every
		// room.
		if(roomJids != null && roomJids.length> 0){
			selection = "read == '0' AND room_bareaddress IN (";
			String jids = "";
			int jidsLen = roomJids.length;
			selectionArgs = new String[jidsLen];
			int counter = 0;
			for(String jid : roomJids){
				jids += "?";
				selectionArgs[counter] = String.valueOf(jid);
				if(counter < (jidsLen - 1)) jids += ",";
				++counter;
			}
			selection += jids;
			selection += ")";
		}
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.GroupchatDB.CONTENT_URI, null, selection, selectionArgs, null);

		try {
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}
		
		String tempJids = "";
		if(roomJids != null){
			for(String j : roomJids)
				tempJids += j+", ";
		}
		
		Logger.f("tabs", "NEW GROUPCHAT <count> " + count + "  <selection> " + selection + " RoomJids: "+tempJids);

		return count;
	}
	
	/**
	 * 
	 * @param category A chatroom category: "My Chat Rooms", "Invitations" or "Active".
	 * 		Any other value selects all chatrooms.
	 * @return JIDs of the chatrooms in the given category
	 */
	public static String[] getChatroomIdsFromCategory(String category) {
		ArrayList<String> al = new ArrayList<String>();
		
		String[] projection = {
				"JID"
		};
		
		String selection = null;
		// Maps the three category labels to ChatroomsDB predicates. Any other label leaves the
		// selection null, which returns every room's JID. A null category throws a
		// NullPointerException, because Java's switch on a String calls hashCode on it.
		switch(category){
			case "My Chat Rooms":
				selection = "ISOWNER = 1";
				break;
			case "Invitations":
				selection = "INVITATION IS NOT NULL ";
				break;
			case "Active":
				selection = "ISJOINED == '1' AND ISOWNER != '1'";
				break;
		}
		
		Logger.d("laman", "Selection: "+selection);
		
		Cursor c = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, projection, selection,null, null);
		try{
			if(c!=null){
				if (c.moveToFirst()) {
					do {
						String chatroomId = c.getString(c.getColumnIndex("JID"));
						al.add(chatroomId);
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(c);
		}
		
		String[] arr = new String[al.size()];
		return al.toArray(arr);
	}
	
	/**
	 * Counts rooms with a pending invitation, the same predicate as the "Invitations" category.
	 * markChatroomInvitationAsRead lowers this count by clearing the column.
	 */
	public static int getChatroomInvitesCount() {
		Logger.d("asynctask", "getChatroomInvitesCount Started: "+System.currentTimeMillis());
		int count = 0;
		String[] projection = {
				"JID"
		};
		
		String selection = "INVITATION IS NOT NULL ";
		Logger.d("getChatroomInvitesCount()", "Selection: "+selection);
		
		Cursor c = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, projection, selection,null, null);
		try{
			if(c!=null){
				count = c.getCount();
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(c);
		}
		
		Logger.d("asynctask", "getChatroomInvitesCount Ended: "+System.currentTimeMillis());
		
		return count;
	}
	
	/**
	 * Unlike the one-argument overload, "My Chat Rooms" here matches joined rooms whose CATEGORY
	 * text equals that label, and "Active" matches joined rooms in any other category. A non-null
	 * chatroomJid narrows each case to that room. Any other category leaves the selection as an
	 * empty string with no arguments.
	 */
	public static String[] getChatroomIdsFromCategory(String category, String chatroomJid) {
		ArrayList<String> al = new ArrayList<String>();
		
		String[] projection = {
				"JID"
		};
		
		String selection = "";
		ArrayList<String> selectionArgs = new ArrayList<String>();
		
		if(category.equals("My Chat Rooms")){
			selection = "ISJOINED == '1' AND CATEGORY = ? ";
			selectionArgs.add(category);
			if(chatroomJid != null){
				selection += "AND JID = ?";
				selectionArgs.add(chatroomJid);
			}
		} else if(category.equals("Active")){
			selection = "ISJOINED == '1' AND CATEGORY != 'My Chat Rooms' ";
			if(chatroomJid != null){
				selection += "AND JID = ?";
				selectionArgs.add(chatroomJid);
			}
		} else if(category.equals("Invitations")){
			selection = "INVITATION IS NOT NULL ";
			if(chatroomJid != null){
				selection += "AND JID = ?";
				selectionArgs.add(chatroomJid);
			}
		}
		
		Cursor c = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, projection, selection,
						selectionArgs.toArray(new String[selectionArgs.size()]), null);
		try{
			if(c!=null){
				if (c.moveToFirst()) {
					do {
						String chatroomId = c.getString(c.getColumnIndex("JID"));
						al.add(chatroomId);
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(c);
		}
		
		String[] arr = new String[al.size()];
		return al.toArray(arr);
	}
	
	/**
	 * @param chatJid
	 * @return is Marking as read success?
	 */
	public static boolean markGroupchatAsRead(String chatJid) {
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		// Marks only the unread (read 0) rows of one room, so rows holding other status values
		// keep them. Returns true when at least one row changed.
		int rows = CoreApplication.getContext().getContentResolver().update(DatabaseClassifier.GroupchatDB.CONTENT_URI, cv,
				"room_bareaddress = ? AND read == 0", new String[] { chatJid });

		Logger.f("tabs", "Updated unread groupchat ? " + rows);
		return rows > 0;
	}
	
	/**
	 * @param bareaddress Bare JID of the group chat room
	 * @return is deletion of the room's profile pic entries success?
	 */
	public static boolean deleteGroupChat(String bareaddress){
		int rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.GroupchatDB.CONTENT_URI, "room_bareaddress = ? ",
				new String[]{bareaddress});
		Logger.f("del","deleted groupchat ? "+rows+" from " + bareaddress);
		
		// The second delete removes CDataDB rows whose VALUE1 equals the name part that
		// JidUtils.getName takes from the room JID. The return value reflects only this second
		// delete, not the message delete.
		String phoneNumber = JidUtils.getName(bareaddress);
		rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.CDataDB.CONTENT_URI, "VALUE1 = ? ", new String[]{phoneNumber});
		Logger.f("del","deleted muc profile pics ? "+rows+" from " + phoneNumber);
		
		return rows > 0;
	}
	
	/**
	 * Deletes the single group chat row with that packet id. Packet ids are the upsert key for
	 * group messages.
	 */
	public static boolean deleteGroupChatMessageByPacketId(String packetId){
		int rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.GroupchatDB.CONTENT_URI, "pid = ? ",
				new String[]{packetId});
		Logger.f("del","deleted groupchat ? "+rows+" from packetId: " + packetId);
		return rows > 0;
	}
	
	public static boolean deleteAllGroupChatMessages() {
		int rows = CoreApplication.getContext().getContentResolver()
				.delete(DatabaseClassifier.GroupchatDB.CONTENT_URI, null, null);
		Logger.f("del", "deleted groupchat ? " + rows);
		return rows > 0;
	}
	
	/**
	 * Deletes every message of the room except those whose read value is '3'.
	 */
	public static int clearOldGroupChat(String roomJid) {
		String where = "room_bareaddress = ? AND read != '3'";
		int deleted = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.GroupchatDB.CONTENT_URI, where,
				new String[] { roomJid });
		Logger.f("del", "Deleted " + deleted + " old groupchat from " + roomJid);
		return deleted;
	}
	
	/**
	 * Builds "room_bareaddress NOT IN ('a','b',...)" from the JIDs of joined rooms and deletes
	 * group chat rows for rooms outside that list. With no joined room, the clause is
	 * "room_bareaddress NOT IN ()", which SQLite evaluates as true for every row.
	 */
	public static int deleteGroupChatNotInActiveRooms() {
		String[] projection = { "JID" };

		String selection = "ISJOINED == '1'";
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsDB.CONTENT_URI, projection, selection, null, null);
		StringBuilder sb = new StringBuilder("room_bareaddress");
		sb.append(" NOT IN (");
		boolean isFirstValue = true;
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String jid = cursor.getString(cursor.getColumnIndex("JID"));
						// Each JID is quoted with sqlEscapeString because the list goes into the
						// clause as literals rather than as bind arguments.
						String quotedJid = sqlEscapeString(String.valueOf(jid));
						// A room joined under several nodes returns its JID more than once. A
						// quoted JID already present in the builder is skipped, so the list holds
						// each room once.
						int index = sb.indexOf(quotedJid);
						if (index == -1) {
							if (isFirstValue) {
								isFirstValue = false;
							} else {
								sb.append(",");
							}
							if (sb.charAt(sb.length() - 1) == ')') {
								sb.deleteCharAt(sb.length() - 1);
							}
							sb.append(quotedJid);
						}
					}while (cursor.moveToNext());
				}
			}
			sb.append(")");
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}
		Logger.f("active"," Delete msgs: "+sb.toString()+" <len> "+sb.length());
		
		int rows = 0;
		// The delete runs only when the built clause is longer than this many characters. An empty
		// builder can therefore never reach the provider as an unfiltered delete.
		int len_rooms_sel_str = 13;
		if(!TextUtils.isEmpty(sb) && sb.length() > len_rooms_sel_str ){
			try {	
				// delete group chat messages of rooms not joined
				rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.GroupchatDB.CONTENT_URI, sb.toString(), null);
				Logger.f("active"," Deleted groupchat row[s] ? " + rows);
			} catch (Exception e) {
				Logger.e(" Exception:", e);
			}
		}
		
		return rows;
	}
	
	/* ROSTER STUFF */
	
	public static Map<String,String> getCategories() {
		Map<String,String> map = null;
		Cursor cursor = null;
		// Reads user-defined room groups (PARENT 'user') that have a name, leaving out the names
		// 'Popular' and 'Featured'. The result maps group name to node.
		String selection = "NAME IS NOT NULL AND PARENT != 'default' AND NAME != 'Popular' AND NAME != 'Featured' AND PARENT = 'user'";
		Uri uri = DatabaseClassifier.ChatroomGroupsDB.CONTENT_URI;
		
		try {
			cursor = CoreApplication.getContext().getContentResolver()
					.query(uri, null,  selection, null, null);
			if(cursor != null){
				
				// The map is created as soon as the cursor is non-null, so an empty table gives an
				// empty map. A null cursor or an early exception gives null. A repeated name keeps
				// the node of the last row read.
				map = new HashMap<String,String>();
				String name, node;
				if(cursor.moveToFirst()){
					do{
						int nameId = cursor.getColumnIndex("NAME");
						int nodeId = cursor.getColumnIndex("NODE");
						name = cursor.getString(nameId);
						node = cursor.getString(nodeId);
						map.put(name, node);
						Logger.d(name + " - "+ node);
					} while(cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Logger.e(
					"ContactsContentLoader-loadInBackground: MODE_BUDDIES ",
					e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return map;
	}


	/* MESSAGES */
	
	public static Uri addChatMessageToDB(MessageItem messageItem) {
		ContentValues cv = new ContentValues();
		// A "preview-failed" description is stored as "preview", and the resend flag goes into the
		// inserted values. The caller's MessageItem is changed too. deleteFailedPictureMessages
		// later deletes rows whose url_desc is "preview".
		if (!TextUtils.isEmpty(messageItem.urlDesc) && messageItem.urlDesc.equals("preview-failed")) {
			cv.put("resend", true);
			messageItem.urlDesc = "preview";
		}
		cv.put("from_me", messageItem.direction);
		cv.put("jid", messageItem.jid);
		cv.put("name", messageItem.name);
		cv.put("message", messageItem.message);
		cv.put("url", messageItem.url);
		cv.put("url_desc", messageItem.urlDesc);
		cv.put("read", messageItem.delivery_status);
		cv.put("date", messageItem.device_date);
		cv.put("server_date", messageItem.server_date);
		cv.put("pid", messageItem.packet_id);
		cv.put("data_key", messageItem.label);
		cv.put("data_value", messageItem.value);

		// A plain insert with no lookup by packet id. Calling this twice for one message stores
		// two rows unless the provider rejects the second one.
		Uri newRecord = CoreApplication.getContext().getContentResolver()
				.insert(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, cv);

		Logger.logContentValue("xmpp-msg", cv);

		Logger.d("xmpp-msg", "Inserted row chat-message ? " + (newRecord != null));

		// clear old messages
		deleteExcessChatMessages(messageItem.jid);

		return newRecord;
	}

	/**
	 * Upserts keyed on the date column, which is compared as text. A date of 12345 binds "12345".
	 * Returns 1 after an insert, the updated count after an update, and 0 if both fail.
	 * addOrUpdateSms uses this because SMS rows have no packet id.
	 */
	public static int addOrUpdateChatMessageToDB(long date, ContentValues cv) {
		int rows = CoreApplication.getContext().getContentResolver().update(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, cv,
				"date = ? ", new String[]{("" + date).trim()});
		if (rows < 1) {
			Uri uri = CoreApplication.getContext().getContentResolver()
					.insert(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, cv);
			Logger.f("sms", "Inserted row chat-message ? " + (uri != null) + " <date> "+ date);
			if(uri != null){
				return 1;
			}
		}
		Logger.f("sms", "Updated row chat-message ? " + rows + " <date> "+ date);

		return rows;
	}

	/**
	 * Upsert of a one-to-one message keyed on pid. Unlike addChatMessageToDB, it does no resend
	 * handling and no trimming.
	 */
	public static int addOrUpdateMessageViaPacketId(MessageItem messageItem) {
		ContentValues cv = new ContentValues();
		cv.put("from_me", messageItem.direction);
		cv.put("jid", messageItem.jid);
		cv.put("name", messageItem.name);
		cv.put("message", messageItem.message);
		cv.put("url", messageItem.url);
		cv.put("url_desc", messageItem.urlDesc);
		cv.put("read", messageItem.delivery_status);
		cv.put("date", messageItem.device_date);
		cv.put("server_date", messageItem.server_date);
		cv.put("pid", messageItem.packet_id);
		cv.put("data_key", messageItem.label);
		cv.put("data_value", messageItem.value);

		int rows = CoreApplication.getContext().getContentResolver().update(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, cv,
				"pid = ? ", new String[]{messageItem.packet_id });
		if (rows < 1) {
			Uri uri = CoreApplication.getContext().getContentResolver()
					.insert(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, cv);
			Logger.d("test", "Inserted row chat-message ? " + (uri != null));
			if(uri != null){
				return 1;
			}
		}
		Logger.d("test", "Updated row chat-message ? " + rows);

		return rows;
	}

	public static int getChatMessagesCount(){

		Cursor c = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, null, null, null, null);

		int rowCount = c.getCount();
		closeCursor(c);
		return rowCount;
	}

	/**
	 * Removes every one-to-one row still marked "preview", the state addChatMessageToDB gives a
	 * failed picture message. Only IllegalArgumentException from the provider is caught.
	 */
	public static void deleteFailedPictureMessages(){
			String selection = "url_desc == 'preview'";
			int rows = 0;
			try {
				rows = CoreApplication.getContext().getContentResolver()
						.delete(DatabaseClassifier.ChatMessagesDB.CONTENT_URI,  selection, null);
			}catch(IllegalArgumentException iae){
				Logger.e("deletedFailedPictureMessages", ""+iae.getMessage());
			}
			Logger.d(" deleteFailedPictureMessages: "+rows);
	}

	/**
	 * Only outgoing rows (from_me = 1) with the given packet id change. When updateDate is true,
	 * the date column is set to the current device time.
	 */
	public static boolean changeMessageDeliveryStatus(String pid, int new_status, boolean updateDate) {
		boolean success = false;
		ContentValues cv = new ContentValues();
		cv.put("read", new_status);
		if (updateDate) {
			cv.put("date", System.currentTimeMillis());
		}
		String where = "pid = ? AND from_me = 1";
		int rows = CoreApplication.getContext().getContentResolver().update(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, cv,
				where, new String[]{pid});

		success = rows > 0;
		Logger.d("Updated row chat-message ? " + success+" <updateDate> "+updateDate+" <date> "+System.currentTimeMillis()+" <packetID> "+pid);
		return success;
	}
	
	/**
	 * Sets every outgoing message whose read value is 1 or 2 to 4 in one update, in all
	 * conversations. Rows with any other status are left alone.
	 */
	public static boolean changeMessageDeliveryStatusToSeen(boolean updateDate) {
		boolean success = false;
		
		ContentValues cv = new ContentValues();
		cv.put("read", 4);
		if (updateDate) {
			cv.put("date", System.currentTimeMillis());
		}
		String where = "from_me = 1 AND (read = 2 OR read = 1)";
		int rows = CoreApplication.getContext().getContentResolver().update(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, cv,
				where, null);

		success = rows > 0;
		Logger.d("Updated row chat-message ? " + success+" <updateDate> "+updateDate+" <date> "+System.currentTimeMillis());
		return success;
	}

	/**
	 * Replaces an outgoing message: the row with that packet id is deleted, then msgItem is
	 * inserted as a new outgoing row dated now, through addChatMessageToDB (which also trims).
	 * With a null msgItem the row is still deleted, and the method returns false.
	 */
	public static boolean changeMessageDeliveryStatus(String packetID, MessageItem msgItem){
		boolean success = false;
		String where = "pid = ? AND from_me = 1";
		int rowsDeleted = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, where, new String[]{packetID});

		// add new message if row was deleted
		if(rowsDeleted > 0 && msgItem != null){
			long now = StringUtils.getCurrentDeviceDateUTC();
			msgItem.direction = 1;
			msgItem.device_date = now;
			msgItem.server_date = now;
			Uri newRecord = addChatMessageToDB(msgItem);
			success = newRecord != null;
		}
		return success;
	}

	/**
	 * Counts every one-to-one row with read 0, across all conversations.
	 */
	public static int getUnreadMessagesCount() {
		Logger.f("asynctask", "getUnreadMessagesCount");
		int count = 0;
		String selection = "read == '0'";
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, null, selection, null,
						null);

		try {
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}

		Logger.f("tabs", "NEW MESSAGES <count> " + count + "  <selection> "
				+ selection);

		return count;
	}

	/**
	 * moveToFirst only guards against an empty cursor, and getCount then gives the full number of
	 * rows for the jid.
	 */
	public static int getChatMessagesCountFrom(String jid) {
		int count = 0;
		String selection = "jid = ?";
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, null, selection, new String[] { jid }, null);
		try {
			if (cursor != null) {
				if(cursor.moveToFirst()) {
					count = cursor.getCount();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		Logger.d("getChatMessagesCountFrom: "+jid+" count: "+count);
		
		return count;
	}
	
	public static boolean deleteAllChatMessages() {
		
		int rows = CoreApplication.getContext().getContentResolver()
				.delete(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, null, null);

		Logger.d("del", "deleted chatmessage[s] ? " + rows);
		return rows > 0;
	}
	
	/**
	 * @param jid jid of the chat whose messages are deleted
	 * @return is Deleting success?
	 */
	public static boolean deleteChatMessagesFrom(String jid) {

		int rows = CoreApplication.getContext().getContentResolver()
				.delete(DatabaseClassifier.ChatMessagesDB.CONTENT_URI,  "jid = ? ", new String[]{jid});

		Logger.d("deleted chatmessage[s] ? " + rows+" from "+jid);
		return rows > 0;
	}
	
	/**
	 * Deletes whatever the given URI addresses, with no selection, so its scope depends on the URI
	 * the caller builds. Errors are caught and give false.
	 */
	public static boolean deleteChatMessagesFrom(Uri uri) {
		int rows = 0;
		try{
			rows = CoreApplication.getContext().getContentResolver()
					.delete(uri, null, null);
			Logger.d("deleted chatmessage[s] ? " + rows);
		} catch(Exception e){
			Logger.e("delete:", e);
		}
		return rows > 0;
	}
	
	/**
	 * Removes all one-to-one rows with that packet id, from either direction.
	 */
	public static boolean deleteChatMessagesByPacketId(String pid) {
		int rows = 0;
		rows = CoreApplication.getContext().getContentResolver()
				.delete(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, "pid = ? ", new String[]{pid});
		Logger.d("deleted chatmessage[s] ? " + rows + " from packetId: "+pid);
		return rows > 0;
	}

	/**
	 * When the "delete_old_switch" preference is on, keeps only the newest limit messages of a
	 * conversation (200 unless "chat_messages_limit" sets another value). For example, 250
	 * messages with limit 200 lose the 50 with the oldest dates. An empty jid trims every
	 * conversation found in the table.
	 */
	public static boolean deleteExcessChatMessages(String jid) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());

		boolean deleteOld = sp.getBoolean("delete_old_switch", false);
		int rows = 0;
		Logger.f("del", "deleteOld switch ? " + deleteOld);
		if (deleteOld) {

			// Default is 200
			int limit = sp.getInt("chat_messages_limit", 200);
			if (!TextUtils.isEmpty(jid)) {
				// The subquery names the provider's table chatmessage_data directly, so this must
				// stay in step with that table name. Rows are kept by date value, so an older row
				// that shares a date with a kept row also survives.
				String whereDel = "jid = ? AND "
						+ "date NOT IN (SELECT date FROM "
						+ "chatmessage_data WHERE jid"
						+ " = ? ORDER BY date DESC"
						+ " LIMIT "+limit+")";
				rows = CoreApplication.getContext().getContentResolver()
						.delete(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, whereDel, new String[] { jid, jid });
				Logger.f("del", "deleted excess chatmessage[s] ? " + rows + " from " + jid);
			} else {
				Uri fetchUri = DatabaseClassifier.ChatMessagesDB.CONTENT_URI;

				// "DISTINCT jid" in the projection lists each conversation once. The same
				// per-conversation delete then runs for each one.
				String[] projection = { "DISTINCT jid" };

				Cursor cursor = null;
				try {
					cursor = CoreApplication.getContext().getContentResolver()
							.query(fetchUri, projection, null, null, "date DESC");
					if (cursor != null && cursor.moveToFirst()) {
						do {

							String jid_ = cursor.getString(0);

							Logger.f("del", "jid ? " + jid_);

							if (!TextUtils.isEmpty(jid_)) {
								String whereDel = "jid = ? AND "
										+ "date NOT IN (SELECT date FROM "
										+ "chatmessage_data WHERE jid"
										+ " = ? ORDER BY date DESC"
										+ " LIMIT "+limit+")";

								rows = CoreApplication.getContext().getContentResolver()
										.delete(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, whereDel, new String[] { jid_, jid_ });
								Logger.f("del", "deleted excess chatmessage[s] ? " + rows
										+ " from " + jid_);
							}
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					Logger.f("del", "Query jid: " + e.toString());
				} finally {
					closeCursor(cursor);
				}
			}
		}
		return rows > 0;
	}

	/**
	 * Group chat version of deleteExcessChatMessages. It uses its own switch and limit preferences
	 * and keys on room_bareaddress. The newest rows are chosen by date, with server_date breaking
	 * ties.
	 */
	public static boolean deleteExcessChatGroupMessages(String jid) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());

		boolean deleteOldChatGrpMsgs = sp.getBoolean("delete_old_chatgroup_switch", false);
		int rows = 0;
		Logger.f("del", "deleteOldChatGrp switch ? " + deleteOldChatGrpMsgs);
		if (deleteOldChatGrpMsgs) {

			// Default is 200
			int limit = sp.getInt("chat_chatgroup_messages_limit", 200);
			if (!TextUtils.isEmpty(jid)) {
				// The subquery names the table groupchat_data directly. As in the one-to-one
				// version, rows are matched by date value, so a row sharing a date with a kept row
				// is not deleted.
				String whereDel = "room_bareaddress = ? AND "
						+ "date NOT IN (SELECT date FROM "
						+ "groupchat_data WHERE room_bareaddress"
						+ " = ? ORDER BY date DESC, server_date" +
				 	" DESC LIMIT "+limit+")";
				rows = CoreApplication.getContext().getContentResolver()
						.delete(DatabaseClassifier.GroupchatDB.CONTENT_URI, whereDel, new String[] { jid, jid });
				Logger.f("del","deleted excess chatgrp message[s] ? "+ rows +" from "+jid);
			} else {
				Uri fetchUri = DatabaseClassifier.GroupchatDB.CONTENT_URI;

				String[] projection = { "DISTINCT room_bareaddress" };

				Cursor cursor = null;
				try {
					cursor = CoreApplication.getContext().getContentResolver()
							.query(fetchUri, projection, null, null, "date DESC");
					if (cursor != null && cursor.moveToFirst()) {
						do {

							String jid_ = cursor.getString(0);

							Logger.d("del", "jid ? " + jid_);

							if (!TextUtils.isEmpty(jid_)) {
								String whereDel = "room_bareaddress = ? AND "
										+ "date NOT IN (SELECT date FROM "
										+ "groupchat_data WHERE room_bareaddress"
										+ " = ? ORDER BY date DESC, server_date" +
										" DESC LIMIT "+limit+")";
								rows = CoreApplication.getContext().getContentResolver()
										.delete(DatabaseClassifier.GroupchatDB.CONTENT_URI, whereDel, new String[] { jid_, jid_ });
								Logger.f("del","deleted excess chatgrp message[s] ? " + rows
										+" from "+jid_);
							}
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					Logger.f("del","Query jid: "+e.toString());
				} finally {
					closeCursor(cursor);
				}
			}
		}
		return rows > 0;
	}
	
	/**
	 * @param cursor SMS inbox cursor
	 * @param showPopup 
	 * 		If TRUE, the new SMS service is started for a matching message.
	 */
	public static void addOrUpdateSms(Cursor cursor, boolean showPopup) {
		// The column order must match SMS_PROJECTION in getLastSmsDate: address, body, date,
		// date_sent, read, seen, thread_id. Reading by position breaks if that projection is
		// reordered.
		String address = cursor.getString(0);
		String body = cursor.getString(1);
		long date_recv = cursor.getLong(2);
		long date_sent = cursor.getLong(3);
		int read = cursor.getInt(4);
		int seen = cursor.getInt(5);
		int thread_id = cursor.getInt(6);

		boolean is7272Sms = false;
			
		// An address with this leading prefix counts only if something is left after the prefix
		// is removed. The address without it is what gets turned into a JID below.
		if (address != null && address.startsWith("7272")) {
			address = address.substring(4);

			if (address.trim().length() > 0) {
				is7272Sms = true;
			}
		}

		Logger.f("sms", "inbox after address: " + address + " message: "+body  +" isFrom7272: "+is7272Sms);
		
		// Only inbox messages that end in one of three fixed suffixes, or come from the prefixed
		// address, are copied into chat messages. All other SMS are ignored. body must be non-null
		// here.
		if (body.endsWith(" [ reply free via Linx App http://chat.example ]") || body.endsWith(" [ via Linx App ]")
				|| body.endsWith("Linx Advisory: Reply to this msg to continue receiving offline messages. P2.50/reply")
				|| is7272Sms) {
			
			// A valid account JID is looked up in the roster; getContactData returns a contact
			// named from the JID even when the JID is not a buddy. Otherwise the raw address is
			// resolved through the phone's contacts.
			String jid = JidUtils.getAccount(address);
			Contact contact;
			
			if (JidUtils.isValidJid(jid)) {
				contact = getContactData(jid,null);
				if (contact != null) {
					Logger.f("sms",jid +" isValidJid & from my ROSTER "+contact.displayname);
				} else {
					Logger.f("sms",jid +" is not yet your buddy ");
				}
			} else {
				Logger.f("sms",jid +" is not a valid jid ");
				
				// check if address is from phone contact
				contact = getPhoneContactData(address);
			}
			
			ContentValues cv = new ContentValues();
			cv.put("from_me", 0);
			cv.put("jid", jid);
			
			if(contact!=null){
				cv.put("name", contact.displayname);
			}
			// remove the app suffix from the body
			if(body.endsWith(" [ reply free via Linx App http://chat.example ]")){
				body = body.replace(" [ reply free via Linx App http://chat.example ]","").trim();
			} else if(body.endsWith(" [ via Linx App ]")){
				body = body.replace(" [ via Linx App ]","").trim();
			} else if(body.endsWith("Linx Advisory: Reply to this msg to continue receiving offline messages. P2.50/reply")){
				body = body.replace("Linx Advisory: Reply to this msg to continue receiving offline messages. P2.50/reply","").trim();
			}
			cv.put("message", body);
			// The inbox read flag is copied into the chat row's read column, so an SMS that is
			// unread on the phone counts in getUnreadMessagesCount.
			cv.put("read", read);
			cv.put("date", date_recv);
			// SMS rows have no packet id, so pid is left NULL (UNIQUE(pid,from_me) would keep all
			// but the first "" row out). addOrUpdateChatMessageToDB keys them on date_recv instead,
			// so reading the same inbox message twice updates the row instead of adding a second one.
			cv.putNull("pid");

			// Format the received date and time
			String dateStr = new SimpleDateFormat("yyyy/mm/dd HH:MM:SS", Locale.getDefault()).format(new Date(date_recv));

			Logger.f("sms", "\naddOrUpdateSms: <address> "+address+" <body> "+body+" <date_recv> "+date_recv+
					" - "+dateStr+" <date_sent> "+date_sent+" <read> "+read+" <seen> "+seen+" <thread_id> "+thread_id);
			
			// Add / Update chat messages
			addOrUpdateChatMessageToDB(date_recv, cv);
			
			// The popup is sent as a service intent that carries the cleaned body, the sender's
			// address and, when a contact was found, its display name.
			if(showPopup){
				Bundle bundle = new Bundle();
				bundle.putString("message", body);

				if(contact != null){
					bundle.putString("from", contact.displayname);
				}
				
				bundle.putString("address", address);
				
				// Start new SMS service
				CoreApplication.startServiceIntent(CoreApplication.getContext(),
						"com.syvotec.linx.action.LINX.RECV.NEW.SMS", bundle);
			}
		}
	}

	/**
	 * Reads SMS inbox rows that match the caller's selection, newest first. Each row goes to
	 * addOrUpdateSms, and the date of the newest one is returned. With no matching rows, or on any
	 * error, the result is 0.
	 */
	public static long getLastSmsDate(String selection, boolean showPopup) {
		
		long latestDate = 0;
		String SMS_URI_INBOX = "content://sms/inbox";

		String[] SMS_PROJECTION = new String[] { "address", "body", "date",
				"date_sent","read","seen","thread_id"};
		Cursor cursor = null;
		try {

			cursor = CoreApplication.getContext().getContentResolver()
					.query(Uri.parse(SMS_URI_INBOX), SMS_PROJECTION, selection, null, "date desc");
			if(cursor != null){
				Logger.f("sms", "inbox messages "+cursor.getCount());
				if(cursor.moveToFirst()){
					do{
						
						// Store latestDate if current row
						// is first row since cursor is sorted
						// from latest to oldest date
						if(cursor.isFirst()){
							int date = cursor.getColumnIndex("date");
							latestDate = cursor.getLong(date);
							Logger.f("sms", "latestDate: "+latestDate);
						}
						
						// Add / update messages in inbox
						// to chat messages db
						addOrUpdateSms(cursor,showPopup);
						
					} while(cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Logger.e("getLastSmsDate-Exception: ", e);
		} finally {
			closeCursor(cursor);
		}

		return latestDate;
	}
	
	/**
	 * @param address The sender's mobile number of the messages
	 * @return number of messages marked as read / seen
	 */
	public static int updateSmsMessage(String address) {
		int rows = 0;
		try{
			ContentValues values = new ContentValues();
			values.put("read", 1);
			values.put("seen", 1);
			
			// Marks only messages that are still unread, so the returned count tells how many this
			// call changed. A provider refusal is caught and logged, and 0 is returned.
			String where = "address = ? AND read == '0'";
			
			rows = CoreApplication.getContext().getContentResolver().update(Uri.parse("content://sms/inbox"), values, where,
					new String[]{address});

			Logger.f("sms", "Marked as read / seen ? " + rows + " row/s");
		} catch(Exception e){
			Logger.e("updateSmsMessage-Exception: ", e);
		}
		
		return rows;
	}
	
	
	/* ROSTER */
	
	public static int deleteAllRosterContacts() {
		// An unfiltered delete that empties the roster table. It returns the number of rows
		// removed, or 0 if the provider throws.
		int rows = 0;
		try {
			// clear all roster entries
			rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.RosterDB.CONTENT_URI, null, null);
			Logger.d("roster", " Deleted All RosterContacts row[s] ? " + rows);
		} catch (Exception e) {
			Logger.e("Exception:", e);
		}
		return rows;

	}

	/**
	 * Deletes roster rows by exact JID. It does not touch the PhotoIdMapDB entry that
	 * addBuddyToRosterDb may have written for the same contact.
	 */
	public static void deleteRosterEntryFromDB(String jid) {

		int rows = CoreApplication.getContext().getContentResolver()
				.delete(DatabaseClassifier.RosterDB.CONTENT_URI, "JID = ?", new String[]{jid});
		Logger.f("roster","Deleted ["+rows+"] rows from roster db - "+jid );
	}

	/**
	 * Always returns a Contact. jid, number and display name all start as the raw address, and
	 * only the display name is replaced when PhoneLookup finds a match. moveToNext from before the
	 * first row moves to the first match.
	 */
	public static Contact getPhoneContactData(String address) {
		Contact contact = new Contact();
		contact.jid = address;
		contact.number = address;
		contact.displayname = address;

		Cursor contactLookup = null;
		try {
			// define the projection of extra information you're interested in
			Uri uri;
			String projection[];

			uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
			projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };

			ContentResolver contentResolver = CoreApplication.getContext().getContentResolver();
			contactLookup = contentResolver.query(uri, projection, null, null, null);

			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				contact.displayname = contactLookup
						.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Logger.e("getPhoneContactData Exception", e);
		} finally {
			closeCursor(contactLookup);
		}

		return contact;
	}
	
	/**
	 * Returns null for an empty jid or a null cursor. Otherwise it returns a Contact, filled from
	 * the first matching roster row or named from the JID when there is none. The projection must
	 * include every column read below, or the first missing index throws and a partly filled
	 * contact is returned. Passing null selects all columns.
	 */
	public static Contact getContactData(String jid, String[] projection) {
		Contact contact = null;
		Cursor cursor = null;
		String selection = null;

        if (!TextUtils.isEmpty(jid)) {
        	selection = "JID = ? ";
        	// Identify a particular Contact by JID
        	Uri uri = DatabaseClassifier.RosterDB.CONTENT_URI;
        	
        	cursor = CoreApplication.getContext().getContentResolver()
        			.query(uri, projection, selection, new String[] { jid }, null);
        	
        	try {
        		if (cursor != null) {
        			contact = new Contact();
        			contact.jid = jid;
        			if (cursor.moveToFirst()) {
        				int photoIdIdx = cursor.getColumnIndex("PHOTOID");
        				contact.photoId = cursor.getString(photoIdIdx);

        				int fNameIdx = cursor.getColumnIndex("FNAME");
        				String f_name = cursor.getString(fNameIdx);

        				int lNameIdx = cursor.getColumnIndex("LNAME");
        				String l_name = cursor.getString(lNameIdx);

        				int nameIdx = cursor.getColumnIndex("DISPLAYNAME");
        				int uniqueIdIdx = cursor.getColumnIndex("UNIQUE_ID");
        				String uniqueId = cursor.getString(uniqueIdIdx);
        				contact.unique_id = uniqueId;
        				String about = cursor.getString(cursor.getColumnIndex("ABOUT"));
        				contact.about = about;

        				// Display name precedence: first and last name joined by a space, then the
        				// unique id, then the stored DISPLAYNAME. For example, FNAME "Ana" and
        				// LNAME "" fall through to the unique id.
        				if (!TextUtils.isEmpty(f_name) && !TextUtils.isEmpty(l_name)) {
        					contact.displayname = f_name + " " + l_name;
        				} else if (!TextUtils.isEmpty(uniqueId)) {
        					contact.displayname = uniqueId;
        				} else {
        					contact.displayname = cursor.getString(nameIdx);
        				}

        				int idType = cursor.getColumnIndex("ROSTER_TYPE");
        				String strType = cursor.getString(idType);
        				if (!TextUtils.isEmpty(strType)) {
        					contact.roster_entry_type = strType;
        				}

        				int idTypeNum = cursor.getColumnIndex("TYPE");
        				contact.type = cursor.getInt(idTypeNum);

        				int idAutoReplyType = cursor.getColumnIndex("ROSTER_TYPE_AUTO_ACCEPT");
        				String autoReplyType = cursor.getString(idAutoReplyType);

        				// When an auto-accept type is stored and the roster type is "from", the
        				// returned contact reports "both". Only the returned object changes, not
        				// the stored row.
        				if (!TextUtils.isEmpty(autoReplyType)) {
        					contact.auto_accept_roster_type = autoReplyType;
        					if (!TextUtils.isEmpty(strType) && strType.equals(RosterPacket.ItemType.from.toString())) {
        						contact.roster_entry_type = RosterPacket.ItemType.both.toString();
        						Logger.f("roster", "UPDATE AUTO ACCEPT " + contact.displayname);
        					}
        				}
        				Logger.f("roster", "CONTACT IN ROSTER " + contact.displayname + " AUTO_ACCEPT=" + autoReplyType);
        			} else {
        				// get name from jid
        				contact.displayname = JidUtils.getName(jid);
        				Logger.f("roster", "CONTACT NOT IN ROSTER " + contact.displayname);
        			}
        		}
        	}catch (Exception e) {
        		Logger.e(": ", e);
        	} finally {
        		closeCursor(cursor);
        	}
        }
		
		return contact;
	}
	
	/**
	 * Differs from getDisplayName only in its fallback: with no roster row, the name comes from
	 * JidUtils.getName(jid) instead of being null. A null cursor throws inside the try and is
	 * caught, which leaves the name null.
	 */
	public static String getContactName(String jid) {
		String name = null;
		
		if (!TextUtils.isEmpty(jid)) {
			String selection = "JID = ?";
			String [] projection = {"DISPLAYNAME"};
			
			Cursor cursor = CoreApplication.getContext().getContentResolver()
					.query(DatabaseClassifier.RosterDB.CONTENT_URI, projection, selection, new String[] {jid }, null);
			
			try {
				if(cursor.moveToFirst()){
					name = cursor.getString(0);
					Logger.f("xmpp-msg", "NAME 1 "+name);
				} else {
					name = JidUtils.getName(jid);
					Logger.f("xmpp-msg", "NAME FR JID "+ name);
				}
			} catch (Exception e) {
				Logger.e(": ", e);
			} finally {
				closeCursor(cursor);
			}
		}
		
		return name;
	}

	/**
	 * Returns the stored DISPLAYNAME, or null when the jid is empty or not in the roster. It has
	 * no fallback name.
	 */
	public static String getDisplayName(String jid){
		Logger.f("xmpp-msg", "getDisplayName of "+jid);
		String name = null;

		if (!TextUtils.isEmpty(jid)) {
			String selection = "JID = ?";
			String [] projection = {"DISPLAYNAME"};

			Cursor cursor = CoreApplication.getContext().getContentResolver()
					.query(DatabaseClassifier.RosterDB.CONTENT_URI, projection, selection, new String[] { jid }, null);

			try {
				if(cursor.moveToFirst()){
					name = cursor.getString(0);
					Logger.f("xmpp-msg", "NAME: "+name);
				}
			} catch (Exception e) {
				Logger.e(": ", e);
			} finally {
				closeCursor(cursor);
			}
		}
		return name;
	}
	
	/**
	 * Returns null only for an empty id or a null cursor. The display name is always the unique
	 * id, even when the roster row holds names. If several rows share the id, the loop overwrites
	 * the fields on each one, so the last row read wins.
	 */
	public static Contact getContactUsingUniqueId(String uniqueId) {
		Contact contact = null;
		Cursor cursor = null;
        
		if (!TextUtils.isEmpty(uniqueId)) {
			String selection = "UNIQUE_ID = ?";
			// Identify a particular Contact by unique id
			Uri uri = DatabaseClassifier.RosterDB.CONTENT_URI;
        	
			cursor = CoreApplication.getContext().getContentResolver()
					.query(uri, null, selection, new String[] { uniqueId }, null);
			
			try {
				Logger.d(selection + uniqueId+" (cursor != null)? " +(cursor != null));
				if (cursor != null) {
					contact = new Contact();
					contact.displayname = uniqueId;
					
					if (cursor.moveToFirst()) {
						do{
							contact.photoId = cursor.getString(cursor.getColumnIndex("PHOTOID"));
							contact.jid = cursor.getString(cursor.getColumnIndex("JID"));
							
							String strRosterType = cursor.getString(cursor.getColumnIndex("ROSTER_TYPE"));
	        				if (!TextUtils.isEmpty(strRosterType)) {
	        					contact.roster_entry_type = strRosterType;
	        				}
	        				
	        				contact.type = cursor.getInt(cursor.getColumnIndex("TYPE"));
	        				contact.unique_id = cursor.getString(cursor.getColumnIndex("UNIQUE_ID"));
	        				contact.about = cursor.getString(cursor.getColumnIndex("ABOUT"));
						} while(cursor.moveToNext());
					}
				}
			} catch (Exception e) {
				Logger.e(": ", e);
			} finally {
				closeCursor(cursor);
			}
		}
		
		return contact;
	}
	
	/**
	 * Plain insert, with no check for an existing JID. addBuddyToRosterDb calls it only after an
	 * update matched nothing.
	 */
	public static void addRosterEntryToDB(ContentValues cv) {
		if(cv!=null){
			 Uri uri = CoreApplication.getContext().getContentResolver().insert(DatabaseClassifier.RosterDB.CONTENT_URI, cv);
			 Logger.f("roster", "Inserted row to roster db ? " + uri);
		}
	}

	/**
	 * Updates by JID and returns the number of rows changed. A null cv skips the update and
	 * returns 0, which makes addBuddyToRosterDb try an insert.
	 */
	public static int updateRosterEntry(ContentValues cv, String jid) {
		int rows = 0;
		if(cv!=null){
			 rows = CoreApplication.getContext().getContentResolver().update(
					DatabaseClassifier.RosterDB.CONTENT_URI, cv, "JID = ?",
					new String[] { jid });
			Logger.f("roster", "Updated roster entry ? " + rows+" <jid> "+jid);
			Logger.logContentValue("roster", cv);
		}
		return rows;
	}

	/**
	 *
	 * @param jidString The JID of the contact to add to roster db
	 * @param acctType The account type
	 * @param data The user profile data
	 * @param entry The roster entry
	 * @param newItemType The new roster item type
	 * @param insertToDb Whether to insert the entry if no row was updated
	 * @return Contact object
	 */
	public static Contact addBuddyToRosterDb(String jidString, int acctType, RestResponse.Data data, RosterEntry entry,
											 String newItemType, boolean insertToDb) {
		Contact contact = null;
		// Profile data with a unique id is required to store or refresh the buddy. Without it, the
		// roster row is deleted instead and null is returned.
		if (data != null && !TextUtils.isEmpty(data.uniqueId)) {
			// get roster / buddy type
			String strRosterType = null;
			if (entry != null && entry.getType() != null) {
				strRosterType = entry.getType().toString();
				Logger.f("prof", "<ROSTER-TYPE> " + strRosterType);
			}

			// A non-empty newItemType overrides the type taken from the RosterEntry, so callers
			// can record a subscription change before the entry itself shows it.
			if (!TextUtils.isEmpty(newItemType)) {
				strRosterType = newItemType;
				Logger.f("prof", "<ROSTER-TYPE> " + strRosterType);
			}

			ContentValues cv = new ContentValues();
			cv.put("JID", jidString);
			cv.put("FNAME", data.firstName);
			cv.put("LNAME", data.lastName);

			cv.put("PHOTOID", data.photoId);

			if (!TextUtils.isEmpty(data.uniqueId)) {
				cv.put("UNIQUE_ID", data.uniqueId);
			}

			cv.put("ABOUT", data.about);
			cv.put("ROSTER_TYPE", strRosterType);
			cv.put("TYPE", acctType);

			contact = new Contact();
			contact.jid = jidString;

			if (!TextUtils.isEmpty(strRosterType)) {
				contact.roster_entry_type = strRosterType;
			}

			contact.unique_id = data.uniqueId;
			contact.photoId = data.photoId;
			if (!TextUtils.isEmpty(data.firstName) && !TextUtils.isEmpty(data.lastName)) {
				contact.displayname = data.firstName + " " + data.lastName;
			} else if (!TextUtils.isEmpty(data.uniqueId)) {
				contact.displayname = data.uniqueId;
			} else {
				contact.displayname = jidString;
			}

			cv.put("DISPLAYNAME", contact.displayname);

			// The photo id is also recorded in PhotoIdMapDB under the unique id, which updates its
			// LAST_UPDATED stamp used by isPhotoIdExpired.
			if (!TextUtils.isEmpty(contact.unique_id) && !TextUtils.isEmpty(contact.photoId)) {
				// Add photoId to PhotoIdMapDB if unique id and photo id
				// is not empty (for roster avatar)
				addOrUpdatePhotoIdMap(contact.unique_id, contact.photoId);
			}

			Logger.logContentValue("roster", cv);

			// Update first, then insert only when insertToDb allows it. With insertToDb false, an
			// unknown buddy is returned as a Contact but not stored.
			int rows = updateRosterEntry(cv, jidString);
			if (rows < 1) {
				// if no updates, add this entry as a new buddy
				if(insertToDb && !TextUtils.isEmpty(contact.displayname)){
					addRosterEntryToDB(cv);
				}
			}

		} else {
			// No profile data: delete the entry, except for the LINX account
			if(!JidUtils.equalsLINX(jidString)){
				deleteRosterEntryFromDB(jidString);
			}
		}
		return contact;
	}
	
	/* ROOM GROUPS */
	
	public static boolean addOrUpdateRoomGroup(ContentResolver mContentResolver,  ContentValues cv) {
		boolean isAdded = false;
		try {
			Uri uri = null;
			String groupName = cv.getAsString("NAME");
			String node = cv.getAsString("NODE");
			String parent = cv.getAsString("PARENT");

			// A room group row is identified by all three of NAME, NODE and PARENT. Changing any
			// of them in cv inserts a new row instead of updating the old one.
			String where = "NAME = ? AND NODE = ? AND PARENT = ? ";

			int rows = mContentResolver.update(DatabaseClassifier.ChatroomGroupsDB.CONTENT_URI, cv, where, new String[] {groupName, node,
					parent });
			if (rows < 1) {
				uri = mContentResolver.insert(DatabaseClassifier.ChatroomGroupsDB.CONTENT_URI, cv);
			}
			isAdded = uri != null || rows > 0;
			Logger.d("disco1", "Inserted row chatroom group ? " + (uri != null) + " Updated a row ? " + rows
					+ " <groupName> " + groupName + " <node> "+node);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
		return isAdded;
	}
	
	/**
	 * The builder is a complete WHERE clause built by the caller. The delete runs only when its
	 * text is longer than this length, so an empty or short builder deletes nothing instead of
	 * clearing the table.
	 */
	public static int deleteChatroomGroupData(StringBuilder sb) {
		Logger.d("disco", " Delete <exclusion> " + sb.toString() + " <len> " + sb.length());

		int rows = 0;
		int len_node_sel_str = 14;
		if(!TextUtils.isEmpty(sb) && sb.length() > len_node_sel_str ){
			try {
				rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.ChatroomGroupsDB.CONTENT_URI, sb.toString(), null);
				Logger.d("disco", " Deleted ChatroomGroupsDB row[s] ? " + rows);
			} catch (Exception e) {
				Logger.e(" Exception:", e);
			}
		}
		
		return rows;
	}
	
	/**
	 * Finds group rows whose NAME column equals the given JID. Each Group gets that JID as its
	 * name, along with the row's node and parent. Returns null when none match.
	 */
	public static ArrayList<Group> getGroups(String chatroomJid) {
		ArrayList<Group> groups = null;
		String selection = "NAME = ? ";
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomGroupsDB.CONTENT_URI, null, selection, new String[]{chatroomJid}, null);
		try {
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					groups = new ArrayList<Group>();
					do {
						Group group = new Group();
						group.name = chatroomJid;
						group.node = cursor.getString(cursor.getColumnIndex("NODE"));
						group.parent = cursor.getString(cursor.getColumnIndex("PARENT"));
						groups.add(group);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Logger.e("getJoinedRooms: ", e);
		} finally {
			closeCursor(cursor);
		}

		// Log SQL Query Results
		Logger.f("disco1","<Select groups> "+selection+chatroomJid+" <getGroups> "+(groups!=null?groups.size():0));

		return groups;
	}

	/* Chatroom Participant Status */

	/**
	 * Get the chatroom participant status/effects from ChatroomParticipantsStatusMapDB
	 * @param nickName
	 * @param roomJid
	 * @return the participant status, or null if not found
	 */
	public static DatabaseClassifier.ChatroomParticipantsStatusMapObject getChatroomParticipantStatus(String nickName, String roomJid){
		DatabaseClassifier.ChatroomParticipantsStatusMapObject chatroomParticipantStatusMapObj = null;
		// Both keys must be non-empty, or the method returns null without querying.
		if(!TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(roomJid)){
			String selection = "nickname = ? AND room_jid = ?";
			String[] selectionArgs = { nickName, roomJid };
			Logger.d("ChatroomParticipantsStatusMap","Selection : "+selection);
			Cursor cursor = CoreApplication.getContext().getContentResolver()
					.query(DatabaseClassifier.ChatroomParticipantsStatusMapDB.CONTENT_URI, null, selection, selectionArgs, null);
			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						chatroomParticipantStatusMapObj = new DatabaseClassifier.ChatroomParticipantsStatusMapObject();
						chatroomParticipantStatusMapObj.name = cursor.getString(cursor.getColumnIndex("nickname"));
						chatroomParticipantStatusMapObj.roomJid = cursor.getString(cursor.getColumnIndex("room_jid"));
						// The flags are stored as text and read with Boolean.parseBoolean, which
						// accepts "true" in any case. A stored "1", or NULL, reads as false.
						chatroomParticipantStatusMapObj.isMuted = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_muted")));
						chatroomParticipantStatusMapObj.isBanned = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_banned")));
						chatroomParticipantStatusMapObj.isKicked = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_kicked")));
						chatroomParticipantStatusMapObj.isSilenced = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_silenced")));
						chatroomParticipantStatusMapObj.affiliation = cursor.getInt(cursor.getColumnIndex("affiliation"));
					}
				}
			} catch (Exception e) {
				Logger.e(": ", e);
			} finally {
				closeCursor(cursor);
			}
		}

		if(chatroomParticipantStatusMapObj != null){
			Logger.f("ChatroomParticipantsStatusMap", chatroomParticipantStatusMapObj.toString());
		} else {
			Logger.f("ChatroomParticipantsStatusMap", "null");
		}

		return chatroomParticipantStatusMapObj;
	}

	/**
	 * Add or update the status of a chatroom occupant in the specified chatroom.
	 * @param nickName
	 * @param roomJid The chatroom of the user
	 */
	public static void addOrUpdateChatroomParticipantsStatusMap(String nickName, String roomJid, ContentValues cv){
		if(cv != null) {
			// nickname and room_jid are added only when cv lacks them, so values the caller
			// already set are kept. A null cv skips this step and goes straight to the update.
			if(!cv.containsKey("room_jid")){
				cv.put("room_jid", roomJid);
			}

			if(!cv.containsKey("nickname")){
				cv.put("nickname", nickName);
			}

			Logger.logContentValue("ChatroomParticipantsStatusMap", cv);
		}

		try {
			Uri uri = null;
			int rows = CoreApplication.getContext().getContentResolver().update(
					DatabaseClassifier.ChatroomParticipantsStatusMapDB.CONTENT_URI, cv,  "nickname = ? AND room_jid = ?",
					new String[] { nickName, roomJid });
			// When the insert returns null, the uri.toString() log throws and is caught, so the
			// method fails quietly. It has no return value.
			if (rows < 1) {
				uri = CoreApplication.getContext().getContentResolver().insert(
						DatabaseClassifier.ChatroomParticipantsStatusMapDB.CONTENT_URI, cv);
				Logger.d(uri.toString());
			}

			Logger.d("ChatroomParticipantsStatusMap", "Inserted row ? " + (uri != null) + " Updated a row ? " + rows
					+ " <nickName> " + nickName+" <roomJid> "+roomJid);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
	}

	/**
	 * Delete chatroom participants from ChatroomParticipantsStatusMapDB
	 * @param nickName
	 * @param roomJid
	 * @return number of deleted rows
	 */
	public static int deleteChatroomParticipantsStatusMap(String nickName, String roomJid){
		int rows = 0;
		String whereClause = null;
		String[] whereArgs = null;
		// Deletes by whichever keys are non-empty: both, nickname alone (in every room) or room
		// alone (every participant). With both empty, the clause is null. The class's clear-all
		// calls use that same form to remove every row.
		if(!TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(roomJid)){
			whereClause = "nickname = ? AND room_jid = ?";
			whereArgs = new String[] { nickName, roomJid };
		} else if(!TextUtils.isEmpty(nickName)){
			whereClause = "nickname = ?";
			whereArgs = new String[] { nickName };
		} else if(!TextUtils.isEmpty(roomJid)){
			whereClause = "room_jid = ?";
			whereArgs = new String[] { roomJid };
		}

		rows = CoreApplication.getContext().getContentResolver().delete(DatabaseClassifier.ChatroomParticipantsStatusMapDB.CONTENT_URI, whereClause, whereArgs);
		Logger.d("ChatroomParticipantsStatusMap", "Deleted entry ? " + rows+" <nickName> "+nickName+" <roomJid> "+roomJid);

		return rows;
	}


	/* PHOTO ID MAP */

	public static DatabaseClassifier.PhotoIdMapObject getPhotoIdMap(String id) {
		DatabaseClassifier.PhotoIdMapObject data = null;
		String selection = null;
		// One row per USER_ID is expected, and only the first match is read. LAST_UPDATED is kept
		// as the text written by addOrUpdatePhotoIdMap, and isPhotoIdExpired parses it.
		if (!TextUtils.isEmpty(id)) {
			selection = "USER_ID = ?";
		}

		String[] selectionArgs = {id};

		Logger.d("PhotoIdMap", "Selection: " + selection);

		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.PhotoIdMapDB.CONTENT_URI, null, selection, selectionArgs, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				data = new DatabaseClassifier.PhotoIdMapObject();
				data.photoId = cursor.getString(cursor.getColumnIndex("PHOTO_ID"));
				data.userId = cursor.getString(cursor.getColumnIndex("USER_ID"));
				data.lastUpdated = cursor.getString(cursor.getColumnIndex("LAST_UPDATED"));
				Logger.d("PhotoIdMap", data.toString());
			} else {
				Logger.d("PhotoIdMap", "Cursor is null or cursor is empty");
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}
		return data;
	}

	/**
	 * Get the photo id from PhotoIdMap using id as a column identifier
	 */
	public static String getPhotoIdFromPhotoIdMap(String id){
		String photoId = null;
		// A lighter version of getPhotoIdMap that fetches only PHOTO_ID. It returns null when the
		// user has no row.
		String selection = "USER_ID = ?";

		String[] selectionArgs = {id};

		Logger.d("PhotoId", "Selection: " + selection);

		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.PhotoIdMapDB.CONTENT_URI, new String[]{"PHOTO_ID"}, selection, selectionArgs, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				photoId = cursor.getString(cursor.getColumnIndex("PHOTO_ID"));
				Logger.d("PhotoId", "PhotoId: "+photoId);
			} else {
				Logger.d("PhotoId", "Cursor is null or cursor is empty");
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}

		return photoId;
	}

	/**
	 * Check whether photoId is existing in PhotoIdMap
	 * This is used to make the decision whether to update or add row
	 */
	public static boolean isPhotoIdExisting(String ownerId){
		boolean isExisting = false;
		String selection = "USER_ID = ?";
		String[] selectionArgs = {ownerId};

		// addOrUpdatePhotoIdMap uses this to choose between update and insert. The check and the
		// write are separate provider calls.
		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.PhotoIdMapDB.CONTENT_URI, new String[]{"PHOTO_ID"}, selection, selectionArgs, null);

		try {
			if (cursor != null) {
				if(cursor.getCount() > 0) {
					isExisting = true;
				}
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}

		return isExisting;
	}

	/**
	 * Adds the photo id of a user, or updates it if the user already has one
	 * @param userId
	 * @param photoId
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean addOrUpdatePhotoIdMap(String userId, String photoId){
		boolean isAdded = false;
		ContentValues cv = new ContentValues();
		cv.put("USER_ID", userId);
		cv.put("PHOTO_ID", photoId);

		// This pattern must match the one isPhotoIdExpired parses, or every entry fails to parse
		// and is never treated as expired.
		cv.put("LAST_UPDATED", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		try {
			int rows = 0;
			if(isPhotoIdExisting(userId)){
				Logger.d("PhotoId", "Updating row of PhotoIdMapDB...");

				// USER_ID is the key of the update, so it is removed from the values. Only
				// PHOTO_ID and LAST_UPDATED are rewritten.
				cv.remove("USER_ID");

				rows = CoreApplication.getContext().getContentResolver().update(
						DatabaseClassifier.PhotoIdMapDB.CONTENT_URI, cv, "USER_ID = ?", new String[]{userId});

				Logger.d("PhotoId", "Update rows affected: "+rows+" ...");

				if(rows > 0){
					isAdded = true;
				}
			} else {
				Logger.d("PhotoId", "Inserting values in PhotoIdMapDB.. id: "+userId+" photoId: "+photoId+" ...");
				Uri uri = CoreApplication.getContext().getContentResolver().insert(
						DatabaseClassifier.PhotoIdMapDB.CONTENT_URI, cv);
				if(uri != null){
					isAdded = true;
				}
			}
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
		return isAdded;
	}

	/**
	 * Delete existing user id(s) in User Id Map.
	 * @param id
	 * @return number of deleted rows
	 */
	public static int deletePhotoIdMapEntry(String id){
		int rows = 0;
		String whereClause = null;
		String[] selectionArgs = {id};
		// An empty id leaves the clause null while the single argument is still passed.
		if(!TextUtils.isEmpty(id)){
			whereClause = "USER_ID = ?";
		}

		Logger.d("PhotoId", "Delete a PhotoIdMapDB whereClause " + whereClause);
		rows = CoreApplication.getContext().getContentResolver().delete(
				DatabaseClassifier.PhotoIdMapDB.CONTENT_URI, whereClause, selectionArgs);
		Logger.d("PhotoId", "Deleted a PhotoIdMapDB row ? " + rows);

		return rows;
	}

	/**
	 * An unfiltered delete that empties the whole photo-id map. The next avatar lookup for any
	 * user then finds no row until addOrUpdatePhotoIdMap stores one again.
	 */
	public static int deletePhotoIdMapEntries(){
		int rows = 0;

		rows = CoreApplication.getContext().getContentResolver().delete(
				DatabaseClassifier.PhotoIdMapDB.CONTENT_URI, null, null);
		Logger.f("PhotoId", "Deleted a PhotoIdMapDB row ? " + rows);

		return rows;
	}
	/* CHATROOMS MAINTENANCE */
	/**
	 * This table is used for saving the last updated chatrooms from each chatroom category
	 * Note: This will contain different rows per category name
	 */
	public static boolean addOrUpdateChatroomsMaintenanceEntry(String chatroomCategoryName){
		boolean isAdded = false;
		// Get current date and time
		String dateNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
		int rows = 0;
		ContentValues cv = new ContentValues();
		cv.put("LAST_UPDATED", dateNow);
		Logger.d("ChatroomsMaintenance-AddOrUpdate", "Updating values of ChatroomsMaintenanceDB.. CategoryName: "+chatroomCategoryName+
				" Date: "+dateNow+" ...");
		// The first update carries only LAST_UPDATED, keyed by CATEGORY. CATEGORY is added to the
		// values only on the insert path, so the update never rewrites the key column.
		rows = CoreApplication.getContext().getContentResolver().update(
				DatabaseClassifier.ChatroomsMaintenanceDB.CONTENT_URI,
				cv, "CATEGORY = ?",
				new String[]{chatroomCategoryName});

		if (rows > 0) {
			isAdded = true;
		} else {
			Logger.d("ChatroomsMaintenance-AddOrUpdate", "Inserting values in ChatroomsMaintenanceDB.. CategoryName: "+chatroomCategoryName+
					" Date: "+dateNow+" ...");
			cv.put("CATEGORY", chatroomCategoryName);
			Uri uri = CoreApplication.getContext().getContentResolver().insert(
					DatabaseClassifier.ChatroomsMaintenanceDB.CONTENT_URI, cv);
			if (uri != null) {
				isAdded = true;
			}
		}

		Logger.d("ChatroomsMaintenance-AddOrUpdate", "AddedOrUpdated? : "+isAdded);
		return isAdded;
	}

	/**
	 * True when a maintenance stamp exists for the category, whatever its date.
	 */
	public static boolean isChatroomCategoryExistingInChatroomMaintenance(String categoryName){
		boolean isExisting = false;
		String selection = "CATEGORY = ?";
		String[] selectionArgs = {categoryName};

		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsMaintenanceDB.CONTENT_URI, new String[]{"CATEGORY"}, selection, selectionArgs, null);

		try {
			if (cursor != null) {
				if(cursor.getCount() > 0) {
					isExisting = true;
				}
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}

		return isExisting;
	}

	/**
	 * This is used for checking when was the last time category was updated
	 * @return Current date if there's no last updated date found
	 */
	public static Date getChatroomsMaintenanceLastUpdatedEntry(String chatroomCategoryName){
		// Starts as the current time, so a missing row, an empty value or a parse error all return
		// "now", as if the category had just been updated.
		Date lastUpdatedDate = new Date();
		String selection = "CATEGORY = ?";
		String[] selectionArgs = {chatroomCategoryName};

		Logger.d("ChatroomsMaintenance-Get", "Selection: "+selection);

		Cursor cursor = CoreApplication.getContext().getContentResolver()
				.query(DatabaseClassifier.ChatroomsMaintenanceDB.CONTENT_URI, new String[]{"LAST_UPDATED"},
						selection, selectionArgs, null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				String dateStr = cursor.getString(cursor.getColumnIndex("LAST_UPDATED"));
				if(!TextUtils.isEmpty(dateStr)){
					// Uses the same pattern and default locale as
					// addOrUpdateChatroomsMaintenanceEntry, which writes the value, so the text it
					// writes can be parsed back.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					lastUpdatedDate = simpleDateFormat.parse(dateStr);
				}
				Logger.d("ChatroomsMaintenance-Get", "LastUpdatedDate: "+dateStr);
			} else {
				Logger.d("ChatroomsMaintenance-Get", "Cursor is null or cursor is empty");
			}
		} catch (Exception e) {
			Logger.e(": ", e);
		} finally {
			closeCursor(cursor);
		}

		return lastUpdatedDate;
	}

	/**
	 * Deletes the category's stamp. getChatroomsMaintenanceLastUpdatedEntry then returns the
	 * current time for it until a new stamp is written.
	 */
	public static void deleteChatroomsMaintenanceEntry(String chatroomCategoryName) {
		// delete the maintenance record of the category
		String selection = "CATEGORY = ?";
		Logger.d("ChatroomsMaintenanceDB Selection: "+selection);
		int rows = CoreApplication.getContext().getContentResolver()
				.delete(DatabaseClassifier.ChatroomsMaintenanceDB.CONTENT_URI, selection, new String[] { chatroomCategoryName });
		Logger.d("Deleted a ChatroomsMaintenanceDB row ? " + rows);
	}

	/**
	 * Check whether photo id is expired or not.
	 * The basis the time is 2 minutes interval
	 * @param photoIdMapObj
	 * @return true if photo id is expired version
	 * 		   false if photo id is not expired version
	 */
	 @SuppressLint("SimpleDateFormat")
	public static boolean isPhotoIdExpired(DatabaseClassifier.PhotoIdMapObject photoIdMapObj){
		boolean isExpired = false;
		try {
			// Parses the stamp written by addOrUpdatePhotoIdMap and compares it with the current
			// time. If the text cannot be parsed, the entry counts as not expired.
			long lastUpdatedTimeMilli = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(photoIdMapObj.lastUpdated).getTime();
			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTime().getTime();
			long intervalMilli = now - lastUpdatedTimeMilli;
			Logger.d("PhotoId", "Interval: "+intervalMilli+"ms");
			// 2 minutes interval check
			if(intervalMilli >= (2*60*1000)){
				isExpired = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isExpired;
	}

	/* UTILITY */

	public static void deleteAllDataFromTables(){

		// Empties ten provider tables in turn with unfiltered deletes. All of them share one try
		// block, so an exception from one delete skips every table after it.
		try {
			int rows = 0;

			rows = CoreApplication.getContext().getContentResolver()
					.delete(DatabaseClassifier.ChatroomsDB.CONTENT_URI, null, null);
			Logger.d("Deleted ChatroomsDB row[s] ? " + rows);

			// clear cdata table
			rows = CoreApplication.getContext().getContentResolver()
					.delete(DatabaseClassifier.CDataDB.CONTENT_URI, null, null);
			Logger.d("Deleted CDataDB row[s] ? " + rows);

			// clear all roster entries
			rows = CoreApplication.getContext().getContentResolver()
					.delete(DatabaseClassifier.RosterDB.CONTENT_URI, null, null);
			Logger.d("Deleted RosterDB row[s] ? " + rows);

			// clear all ChatroomGroupsDB
			rows = CoreApplication.getContext().getContentResolver()
					.delete(DatabaseClassifier.ChatroomGroupsDB.CONTENT_URI, null , null);
			Logger.d("Deleted ChatroomGroupsDB row[s] ? " + rows);

			// clear all ChatroomInfoDB
			rows = CoreApplication.getContext().getContentResolver()
					.delete(DatabaseClassifier.ChatroomInfoDB.CONTENT_URI, null, null);
			Logger.d("Deleted ChatroomInfoDB row[s] ? " + rows);

			// clear all chat messages
			rows = CoreApplication.getContext().getContentResolver()
					.delete(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, null, null);
			Logger.d("Deleted ChatMessagesDB row[s] ? " + rows);

			// clear all group chat messages
			rows = CoreApplication.getContext().getContentResolver()
					.delete(DatabaseClassifier.GroupchatDB.CONTENT_URI, null, null);
			Logger.d("Deleted GroupchatDB row[s] ? " + rows);

			// clear all ChatroomsMaintenanceDB
			rows = CoreApplication.getContext().getContentResolver()
					.delete(DatabaseClassifier.ChatroomsMaintenanceDB.CONTENT_URI, null , null);
			Logger.d("Deleted ChatroomsMaintenanceDB row[s] ? " + rows);

			// clear all ChatroomParticipantsStatusMapDB
			rows = CoreApplication.getContext().getContentResolver()
					.delete(DatabaseClassifier.ChatroomParticipantsStatusMapDB.CONTENT_URI, null , null);
			Logger.d("Deleted ChatroomParticipantsStatusMapDB row[s] ? " + rows);

			// clear all PhotoIdMapDB
			rows = CoreApplication.getContext().getContentResolver()
					.delete(DatabaseClassifier.PhotoIdMapDB.CONTENT_URI, null , null);
			Logger.d("Deleted PhotoIdMapDB row[s] ? " + rows);
		} catch (Exception e) {
			Logger.e(" Exception:", e);
		}
	}

}
