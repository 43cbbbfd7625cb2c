/*
 * Serves one SQLite database of chat data to other components through the Android ContentProvider
 * insert, query, update, delete and getType calls. Each call matches the URI against the static
 * sURIMatcher to pick a table, opens the database lazily through getDatabase, runs the operation
 * on the shared db field, and reports changes through the content resolver. The inner OpenHelper
 * builds every table on first open. On upgrade it walks a fall-through switch from the stored
 * version, rebuilding tables by rename, copy and drop. delete, getType, insert, update, onCreate
 * and getDatabase lock the provider instance; query does not.
 */
package com.syvotec.linx.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoreDatabase extends ContentProvider {
	private static final String TAG = "CoreDatabase";



	// Database Values

	private static final int DATABASE_VERSION = 10;

	/**
	 * This is the SQLiteOpenHelper file name, so changing it opens a different, empty database
	 * rather than renaming the existing one.
	 */
	private static final String DATABASE_NAME = "com.syvotec.ulinx_db";


	// Rosters table and Ids
	public static final String U_ROSTER_TABLE = "roster_data";

	/**
	 * The *_ID ints are only UriMatcher codes. They must stay distinct from one another and from
	 * UriMatcher.NO_MATCH (-1), or two URIs would reach the same switch case.
	 */
	private static final int U_ROSTER_TABLE_ID = 313;

	public static final String U_CDATA_TABLE = "stored_data";

	private static final int U_CDATA_TABLE_ID = 314;

	public static final String U_CROOMS_TABLE = "chatrooms_data";

	private static final int U_CROOMS_TABLE_ID = 315;

	public static final String U_CMESSAGES_TABLE = "chatmessage_data";

	private static final int U_CMESSAGES_TABLE_ID = 316;

	/**
	 * This code is for "chatmessage_data/#", a single message addressed by its _id in the second
	 * path segment.
	 */
	private static final int U_CMESSAGE_ID = 317;

	public static final String U_GROUPCHAT_TABLE = "groupchat_data";

	private static final int U_GROUPCHAT_TABLE_ID = 318;

	private static final int U_GROUPCHAT_ID = 319;

	public static final String U_ROOM_GROUPS_TABLE = "chatroom_groups_data";

	private static final int U_ROOM_GROUPS_TABLE_ID = 320;

	public static final String U_ROOM_INFO_TABLE = "chatroom_info_data";
	private static final int U_ROOM_INFO_TABLE_ID = 321;

	/**
	 * No URI is registered for muted_chatters, so the provider's CRUD methods cannot reach it; it
	 * appears only in the upgrade path.
	 */
	public static final String U_MUTED_TABLE = "muted_chatters";

	public static final String U_PHOTOID_MAP_TABLE = "photo_id_map_data";

	private static final int U_PHOTOID_MAP_TABLE_ID = 323;

	public static final String U_CHATROOM_PARTICIPANTS_STATUS_TABLE = "chatters_status";
	private static final int U_CHATROOM_PARTICIPANTS_STATUS_TABLE_ID = 324;

	public static final String U_CROOMS_MAINTENANCE_TABLE = "chatrooms_maintenance_data";
	private static final int U_CROOMS_MAINTENANCE_TABLE_ID = 325;

	/**
	 * Any URI not added below matches NO_MATCH, which every CRUD switch turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_ROSTER_TABLE, U_ROSTER_TABLE_ID);
		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_CDATA_TABLE, U_CDATA_TABLE_ID);
		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_CROOMS_TABLE, U_CROOMS_TABLE_ID);
		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_CMESSAGES_TABLE, U_CMESSAGES_TABLE_ID);
		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_CMESSAGES_TABLE + "/#", U_CMESSAGE_ID);
		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_GROUPCHAT_TABLE, U_GROUPCHAT_TABLE_ID);
		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_GROUPCHAT_TABLE + "/#", U_GROUPCHAT_ID);
		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_ROOM_GROUPS_TABLE, U_ROOM_GROUPS_TABLE_ID);

		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_ROOM_INFO_TABLE, U_ROOM_INFO_TABLE_ID);

		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_PHOTOID_MAP_TABLE, U_PHOTOID_MAP_TABLE_ID);

		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_CHATROOM_PARTICIPANTS_STATUS_TABLE,
				U_CHATROOM_PARTICIPANTS_STATUS_TABLE_ID);
		sURIMatcher.addURI(
				CoreApplication.getContext().getString(R.string.db_auth),
				U_CROOMS_MAINTENANCE_TABLE, U_CROOMS_MAINTENANCE_TABLE_ID);

	}

	/**
	 * Set only in onCreate. getDatabase dereferences it, so the provider must be created before
	 * any database call.
	 */
	public OpenHelper dbHelper;

	/**
	 * Non-static inner class, so its callbacks can write the provider's db field directly.
	 */
	public class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			// A null cursor factory selects the default. When the stored version is below 10,
			// onUpgrade runs; when no database exists, onCreate runs.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public synchronized void onCreate(SQLiteDatabase db) {
			Logger.f(TAG, "onCreate");
			// The handle passed in is stored right away so the upgrade path can reuse it.
			// getWritableDatabase later returns this same connection to getDatabase.
			CoreDatabase.this.db = db;
			// Every statement uses IF NOT EXISTS, so onUpgrade's version-1 path can rerun this
			// method after dropping some tables, even though chatrooms_data and the maintenance
			// table survive that drop.
			CoreDatabase.this.db.execSQL(createRosterTableQuery());

			CoreDatabase.this.db
					.execSQL("CREATE TABLE IF NOT EXISTS stored_data(_id INTEGER PRIMARY KEY,"
							+ "KEY TEXT,VALUE1 TEXT,VALUE TEXT);");

			CoreDatabase.this.db.execSQL(createChatMessagesTableQuery());

			CoreDatabase.this.db.execSQL(createChatroomsTableQuery());

			// The UNIQUE pid column is what the group-chat insert's IGNORE/REPLACE conflict choice
			// acts on.
			CoreDatabase.this.db
					.execSQL("CREATE TABLE IF NOT EXISTS groupchat_data(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "date INTEGER,server_date INTEGER,from_me INTEGER,jid TEXT,room_bareaddress TEXT,message TEXT,url TEXT,url_desc TEXT,read INTEGER,pid TEXT UNIQUE);");
			CoreDatabase.this.db.execSQL(createChatroomGroupsTableQuery());
			// This table has no uniqueness constraint, so insert can add duplicate ROOMJID/LABEL
			// rows.
			CoreDatabase.this.db
					.execSQL("CREATE TABLE IF NOT EXISTS chatroom_info_data(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "ROOMJID TEXT,LABEL TEXT,VALUE TEXT);");
			CoreDatabase.this.db.execSQL(createPhotoIdMapTableQuery());
			CoreDatabase.this.db.execSQL(createChatroomParticipantsStatusTableQuery());
			CoreDatabase.this.db.execSQL(createChatroomsMaintenanceTableQuery());

		}

		/**
		 * LAST_UPDATED is filled by SQLite when an insert omits it.
		 */
		private String createChatroomsMaintenanceTableQuery() {
			String query = "CREATE TABLE IF NOT EXISTS "
					+ U_CROOMS_MAINTENANCE_TABLE
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,CATEGORY TEXT,LAST_UPDATED DATETIME DEFAULT CURRENT_TIMESTAMP)";
			return query;
		}

		/**
		 * These query builders also serve as the target schema for updateTable in onUpgrade, so
		 * editing a column here changes both fresh installs and upgraded databases.
		 */
		private String createRosterTableQuery() {
			String query = "CREATE TABLE IF NOT EXISTS " + U_ROSTER_TABLE
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,JID TEXT,FNAME TEXT,"
					+ "LNAME TEXT,GROUP_XMPP TEXT,STATUS TEXT,PHOTOID TEXT,"
					+ "UNIQUE_ID TEXT,ABOUT TEXT,DISPLAYNAME TEXT,"
					+ "TYPE INTEGER DEFAULT 0,TIME_ADDED DATETIME DEFAULT CURRENT_TIMESTAMP,ROSTER_TYPE_AUTO_ACCEPT TEXT,ROSTER_TYPE TEXT)";
			return query;
		}

		/**
		 * UNIQUE(USER_ID) combined with the plain db.insert used for this table means a duplicate
		 * USER_ID makes insert return -1, and the provider then returns a null Uri.
		 */
		private String createPhotoIdMapTableQuery() {
			String query = "CREATE TABLE IF NOT EXISTS "
					+ U_PHOTOID_MAP_TABLE
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "USER_ID TEXT,PHOTO_ID TEXT,"
					+ "LAST_UPDATED DATETIME DEFAULT CURRENT_TIMESTAMP, UNIQUE(USER_ID));";
			return query;
		}

		/**
		 * One status row per nickname per room. Like the photo map, it is inserted with plain
		 * db.insert, so a repeat pair yields -1 and a null Uri.
		 */
		private String createChatroomParticipantsStatusTableQuery() {
			String query = "CREATE TABLE IF NOT EXISTS "
					+ U_CHATROOM_PARTICIPANTS_STATUS_TABLE
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,nickname TEXT,"
					+ "room_jid TEXT,is_muted TEXT,is_banned TEXT,is_kicked TEXT,"
					+ "is_silenced TEXT,affiliation INTEGER DEFAULT 1, UNIQUE(nickname, room_jid));";
			return query;
		}

		/**
		 * Rows are unique on the four-column key; insert uses CONFLICT_IGNORE, so SQLite skips a
		 * repeated room instead of failing.
		 */
		private String createChatroomsTableQuery() {
			String query = "CREATE TABLE IF NOT EXISTS "
					+ U_CROOMS_TABLE
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "JID TEXT NOT NULL,ROOMNAME TEXT NOT NULL,CATEGORY TEXT NOT NULL,"
					+ "NODE TEXT NOT NULL,ISJOINED INTEGER DEFAULT 0,ISOWNER INTEGER DEFAULT 0,"
					+ "AFFILIATION INTEGER DEFAULT 1,INVITATION TEXT,OCCUPANTS INTEGER, UNIQUE(JID, ROOMNAME, CATEGORY, NODE));";
			return query;
		}

		private String createChatroomGroupsTableQuery() {
			String query = "CREATE TABLE IF NOT EXISTS "
					+ U_ROOM_GROUPS_TABLE
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "NAME TEXT NOT NULL,"
					+ "PARENT TEXT NOT NULL,"
					+ "NODE TEXT NOT NULL, UNIQUE(NAME, NODE, PARENT));";
			return query;
		}

		/**
		 * UNIQUE(pid, from_me) allows the same pid twice: once as sent (from_me) and once as
		 * received.
		 */
		private String createChatMessagesTableQuery() {
			String query = "CREATE TABLE IF NOT EXISTS "
					+ U_CMESSAGES_TABLE
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "date INTEGER,server_date INTERGER, from_me INTEGER,jid TEXT,name TEXT,"
					+ "message TEXT,url TEXT,url_desc TEXT,data_key TEXT,"
					+ "data_value TEXT,read INTEGER,pid TEXT, UNIQUE(pid,from_me));";
			return query;
		}

		/**
		 * Rebuilds a table to the given schema while keeping its data. It renames the table to
		 * <name>_backup, creates the new table, copies only the columns both versions share, and
		 * drops the backup. New-only columns get their defaults or NULL, and old-only columns are
		 * discarded. The table must already exist; any exception is logged and the transaction
		 * ends unmarked, undoing the rename and any partial copy.
		 */
		private void updateTable(SQLiteDatabase sqLiteDatabase,
				String tableName, String createTableQueryNew) {
			sqLiteDatabase.beginTransaction();
			try {
				String alterTableQuery = "ALTER TABLE " + tableName
						+ " RENAME TO ";
				// If a table with this backup name already exists, the rename throws and the
				// rebuild is undone.
				String tableNameOld = tableName + "_backup";
				alterTableQuery = alterTableQuery + tableNameOld;
				Logger.f(TAG, "Renaming Old Table Query: " + alterTableQuery);
				sqLiteDatabase.execSQL(alterTableQuery);

				// create a new table
				String createTableQuery = createTableQueryNew;

				Logger.f(TAG, "Creating New Table Query: " + createTableQuery);
				sqLiteDatabase.execSQL(createTableQuery);

				// populate the new table
				List<String> sqlBackupTableCols = getColumns(sqLiteDatabase,
						tableNameOld);
				List<String> newTableCols = getColumns(sqLiteDatabase,
						tableName);
				// retainAll keeps the new table's column order, so the single list below drives
				// both the INSERT and SELECT column lists and keeps them aligned. For example, old
				// [_id, JID, X] and new [_id, JID, ROSTER_TYPE] give [_id, JID].
				newTableCols.retainAll(sqlBackupTableCols);
				int lengthCommon = newTableCols.size();
				StringBuilder insertIntoNewTableQuery = new StringBuilder();
				insertIntoNewTableQuery.append("INSERT INTO " + tableName + " ");
				// With zero common columns, no column lists are written, the statement is not
				// valid SQL, and the resulting exception rolls the rebuild back.
				if (lengthCommon > 0) {
					insertIntoNewTableQuery.append("(");
				}

				for (int i = 0, tempLength = lengthCommon; i < tempLength; i++) {
					String currentColCommon = newTableCols.get(i);
					insertIntoNewTableQuery.append(currentColCommon);
					if (i < tempLength - 1) {
						insertIntoNewTableQuery.append(",");
					}

				}
				if (lengthCommon > 0) {
					insertIntoNewTableQuery.append(")");
				}

				insertIntoNewTableQuery.append(" SELECT ");

				// select the same common columns, in the same order, from the backup
				for (int i = 0, tempLength = lengthCommon; i < tempLength; i++) {
					String currentColCommon = newTableCols.get(i);
					insertIntoNewTableQuery.append(currentColCommon);
					if (i < tempLength - 1) {
						insertIntoNewTableQuery.append(",");
					}
				}

				insertIntoNewTableQuery.append(" FROM " + tableNameOld);

				Logger.f(TAG, "Insert from backup table Query: "
						+ insertIntoNewTableQuery.toString());
				sqLiteDatabase.execSQL(insertIntoNewTableQuery.toString());

				String dropTableQuery = "DROP TABLE IF EXISTS " + tableNameOld;
				Logger.f(TAG, "Dropping table Query: " + dropTableQuery);
				sqLiteDatabase.execSQL(dropTableQuery);

				// finalQuery is assembled only for the log line below; nothing executes it.
				String finalQuery = alterTableQuery;
				finalQuery = finalQuery + "\n";
				finalQuery = finalQuery + createTableQuery;
				finalQuery = finalQuery + "\n";
				finalQuery = finalQuery + insertIntoNewTableQuery.toString();
				finalQuery = finalQuery + "\n";
				finalQuery = finalQuery + dropTableQuery;

				Logger.f(TAG, "Updating Table: " + tableName + "... Query: "
						+ finalQuery);

				// Reached only if every statement succeeded; endTransaction in finally then
				// commits, otherwise it rolls back.
				sqLiteDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.e(TAG, e);
			} finally {
				sqLiteDatabase.endTransaction();
			}
		}

		/**
		 * IF EXISTS makes dropping an absent table a no-op.
		 */
		private void dropTable(SQLiteDatabase sqLiteDatabase, String tableName) {

			String dropTableQuery = "DROP TABLE IF EXISTS " + tableName;
			Logger.f(TAG, "Dropping table Query: " + dropTableQuery);
			sqLiteDatabase.execSQL(dropTableQuery);

		}

		/**
		 * All drops run in one transaction; an exception only prints a stack trace, and the
		 * unmarked transaction undoes them.
		 */
		private void dropTables(SQLiteDatabase sqLiteDatabase,
				String... tableNames) {
			sqLiteDatabase.beginTransaction();
			try {
				for (String tableName : tableNames) {
					dropTable(sqLiteDatabase, tableName);
				}
				sqLiteDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sqLiteDatabase.endTransaction();
			}

		}

		/**
		 * The switch on oldVersion deliberately falls through: execution starts at the old
		 * version's case and runs every later step until the break at the end of case 8. For
		 * example, old 3 runs cases 3, 4, 5–7 and 8. Old 9 runs only case 9. newVersion is only
		 * logged.
		 */
		@Override
		public synchronized void onUpgrade(SQLiteDatabase db,
				int oldVersion, int newVersion) {

			Logger.f(TAG, "onUpgrade.. OldVersion: " + oldVersion
					+ " newVersion: " + newVersion);

			// The helper's handle is stored in the provider field first, so the steps below and
			// later CRUD calls share it.
			CoreDatabase.this.db = db;
			if (CoreDatabase.this.db != null) {

				switch (oldVersion) {
				case 1:
					dropTables(CoreDatabase.this.db, U_ROSTER_TABLE,
							U_CDATA_TABLE, U_CMESSAGES_TABLE, U_GROUPCHAT_TABLE,
							U_ROOM_GROUPS_TABLE, U_ROOM_INFO_TABLE,
							U_MUTED_TABLE, U_PHOTOID_MAP_TABLE);
					// Recreates the dropped tables with the current schema, then falls into case
					// 2, whose rebuilds then copy between identical schemas.
					onCreate(CoreDatabase.this.db);
				case 2:
					// update columns of photo_map table
					updateTable(CoreDatabase.this.db, U_PHOTOID_MAP_TABLE,
							createPhotoIdMapTableQuery());

					// Update columns of roster table
					updateTable(CoreDatabase.this.db, U_ROSTER_TABLE,
							createRosterTableQuery());

				// IF NOT EXISTS keeps this harmless when arriving from case 1, where onCreate
				// already built the table.
				case 3:
					// create the participants status table
					CoreDatabase.this.db
							.execSQL(createChatroomParticipantsStatusTableQuery());

					// Drop muted_chatters table
					dropTable(CoreDatabase.this.db, U_MUTED_TABLE);

				case 4:
					updateTable(CoreDatabase.this.db, U_CROOMS_TABLE,
							createChatroomsTableQuery());

				// Versions 5, 6 and 7 share the same steps.
				case 5:
				case 6:
				case 7:
					// create a new table chatrooms_maintenance table
					CoreDatabase.this.db
							.execSQL(createChatroomsMaintenanceTableQuery());

					// Update columns of chatroom groups table
					updateTable(CoreDatabase.this.db, U_ROOM_GROUPS_TABLE,
							createChatroomGroupsTableQuery());

					// Update columns of chatrooms table
					updateTable(CoreDatabase.this.db, U_CROOMS_TABLE,
							createChatroomsTableQuery());
				// Case 8 already rebuilds the participants and chatrooms tables, so its break
				// keeps older versions from repeating case 9's identical rebuilds.
				case 8:
					// update chat message table
					updateTable(CoreDatabase.this.db, U_CMESSAGES_TABLE,
							createChatMessagesTableQuery());

					// update participants table
					updateTable(CoreDatabase.this.db,
							U_CHATROOM_PARTICIPANTS_STATUS_TABLE,
							createChatroomParticipantsStatusTableQuery());

					// Update columns of chatrooms table
					updateTable(CoreDatabase.this.db, U_CROOMS_TABLE,
							createChatroomsTableQuery());
					break;

				case 9:
					// update participants table
					updateTable(CoreDatabase.this.db,
							U_CHATROOM_PARTICIPANTS_STATUS_TABLE,
							createChatroomParticipantsStatusTableQuery());

					// Update columns of chatrooms table
					updateTable(CoreDatabase.this.db, U_CROOMS_TABLE,
							createChatroomsTableQuery());

				default:
					break;
				}
			} else {
				Logger.f(TAG, "is NULL");
			}

			Logger.f(TAG, "OnUpgrade done! Upgraded to Newest Version: "
					+ DATABASE_VERSION);
		}

		/**
		 * Closes the provider's shared handle and then the helper; nothing happens when no handle
		 * was ever opened.
		 */
		@Override
		public synchronized void close() {
			if (db != null) {
				db.close();
				super.close();
			}
		}

	}

	/**
	 * The one connection shared by all CRUD methods. It is assigned by the helper callbacks or by
	 * getDatabase.
	 */
	private SQLiteDatabase db;

	/**
	 * Returns the number of rows deleted. It notifies observers of the request URI even when that
	 * count is 0.
	 */
	@Override
	public synchronized int delete(Uri uri, String selection,
			String[] selectionArgs) {
		int count = 0;
		getDatabase();
		switch (sURIMatcher.match(uri)) {
		case U_ROSTER_TABLE_ID:
			count = db.delete(U_ROSTER_TABLE, selection, selectionArgs);
			break;
		case U_CDATA_TABLE_ID:
			count = db.delete(U_CDATA_TABLE, selection, selectionArgs);
			break;
		case U_CROOMS_TABLE_ID:
			count = db.delete(U_CROOMS_TABLE, selection, selectionArgs);
			break;
		case U_CMESSAGES_TABLE_ID:
			count = db.delete(U_CMESSAGES_TABLE, selection, selectionArgs);
			break;
		case U_CMESSAGE_ID:
			// The "#" pattern guarantees segment 1 is digits. For example, .../chatmessage_data/42
			// with selection "read=0" becomes "_id=42 AND (read=0)", and the caller's
			// selectionArgs still bind inside the parentheses.
			String id = uri.getPathSegments().get(1);
			String whereClause = TextUtils.isEmpty(selection) ? BaseColumns._ID
					+ "=" + id : BaseColumns._ID + "=" + id + " AND ("
					+ selection + ")";
			count = db.delete(U_CMESSAGES_TABLE, whereClause, selectionArgs);
			break;
		case U_GROUPCHAT_TABLE_ID:
			count = db.delete(U_GROUPCHAT_TABLE, selection, selectionArgs);
			break;
		case U_GROUPCHAT_ID:

			// Same single-row clause building as the chat-message case, applied to the group-chat
			// table.
			String id_ = uri.getPathSegments().get(1);
			String whereClause_ = TextUtils.isEmpty(selection) ? BaseColumns._ID
					+ "=" + id_ : BaseColumns._ID + "=" + id_ + " AND ("
					+ selection + ")";

			count = db.delete(U_GROUPCHAT_TABLE, whereClause_, selectionArgs);
			break;
		case U_ROOM_GROUPS_TABLE_ID:
			count = db.delete(U_ROOM_GROUPS_TABLE, selection, selectionArgs);
			break;
		case U_ROOM_INFO_TABLE_ID:
			count = db.delete(U_ROOM_INFO_TABLE, selection, selectionArgs);
			break;
		case U_PHOTOID_MAP_TABLE_ID:
			count = db.delete(U_PHOTOID_MAP_TABLE, selection, selectionArgs);
			break;
		case U_CHATROOM_PARTICIPANTS_STATUS_TABLE_ID:
			count = db.delete(U_CHATROOM_PARTICIPANTS_STATUS_TABLE, selection,
					selectionArgs);
			break;
		case U_CROOMS_MAINTENANCE_TABLE_ID:
			count = db.delete(U_CROOMS_MAINTENANCE_TABLE, selection,
					selectionArgs);
			break;
		default:
			// Unknown URIs throw before any notification is sent.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public synchronized String getType(Uri uri) {
		String type = null;
		switch (sURIMatcher.match(uri)) {
		case U_ROSTER_TABLE_ID:
			type = "vnd.android.cursor.dir";
			break;
		case U_CDATA_TABLE_ID:
			type = "vnd.android.cursor.dir";
			break;
		case U_CROOMS_TABLE_ID:
			type = "vnd.android.cursor.dir";
			break;
		case U_CMESSAGES_TABLE_ID:
			type = "vnd.android.cursor.dir/vnd.linx.chat";
			break;
		case U_CMESSAGE_ID:
			type = "vnd.android.cursor.item/vnd.linx.chat";
			break;
		case U_GROUPCHAT_TABLE_ID:
			type = "vnd.android.cursor.dir/vnd.linx.chat";
			break;
		case U_GROUPCHAT_ID:
			type = "vnd.android.cursor.item/vnd.linx.chat";
			break;
		case U_ROOM_GROUPS_TABLE_ID:
			type = "vnd.android.cursor.dir";
			break;
		case U_ROOM_INFO_TABLE_ID:
			type = "vnd.android.cursor.dir";
			break;
		case U_PHOTOID_MAP_TABLE_ID:
			type = "vnd.android.cursor.dir";
			break;
		case U_CHATROOM_PARTICIPANTS_STATUS_TABLE_ID:
			type = "vnd.android.cursor.dir";
			break;
		case U_CROOMS_MAINTENANCE_TABLE_ID:
			type = "vnd.android.cursor.dir";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		getDatabase();

		long rowid;
		Uri resultUri = null;

		switch (sURIMatcher.match(uri)) {
		case U_ROSTER_TABLE_ID:

			// "JID" is the null-column hack, letting an empty ContentValues still insert a row
			// with JID set to NULL.
			rowid = db.insert(U_ROSTER_TABLE, "JID", values);
			if (rowid > 0) {
				resultUri = ContentUris.appendId(
						DatabaseClassifier.RosterDB.CONTENT_URI.buildUpon(),
						rowid).build();

				getContext().getContentResolver().notifyChange(resultUri, null);
			}
			break;

		case U_CDATA_TABLE_ID:

			rowid = db.insert(U_CDATA_TABLE, "KEY", values);
			if (rowid > 0) {
				resultUri = ContentUris.appendId(
						DatabaseClassifier.CDataDB.CONTENT_URI.buildUpon(),
						rowid).build();

				getContext().getContentResolver().notifyChange(resultUri, null);
			}
			break;

		case U_CROOMS_TABLE_ID:

			rowid = db.insertWithOnConflict(U_CROOMS_TABLE,
					"JID", values,
					SQLiteDatabase.CONFLICT_IGNORE);
			if (rowid > 0) {
				resultUri = ContentUris
						.appendId(
								DatabaseClassifier.ChatroomsDB.CONTENT_URI
										.buildUpon(), rowid).build();

				getContext().getContentResolver().notifyChange(resultUri, null);
			}
			break;
		case U_CMESSAGES_TABLE_ID:
			// Logs every key and value before the insert, converting null values to a null string.
			Set<Map.Entry<String, Object>> entrySet = values.valueSet();
			Iterator<Map.Entry<String, Object>> it = entrySet.iterator();
			android.util.Log.d("content-value", "Inserting...");
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();

				String key = entry.getKey().toString();
				Object obj = entry.getValue();
				String value = obj == null ? null : obj.toString();
				android.util.Log.d("content-value", "Key:" + key
						+ ", Values:" + value);
			}

			// By default a repeated (pid, from_me) pair is skipped. resend=true switches to
			// REPLACE, which deletes the conflicting row and inserts this one. The table has no
			// resend column, so the key is removed before the insert.
			int conflictValue = SQLiteDatabase.CONFLICT_IGNORE;
			Boolean resend = values
					.getAsBoolean("resend");
			Logger.d("resend-msg", "Resend? " + resend);
			if (resend != null) {
				if (resend)
					conflictValue = SQLiteDatabase.CONFLICT_REPLACE;

				values.remove("resend");
			}

			rowid = db.insertWithOnConflict(U_CMESSAGES_TABLE,
					"date", values, conflictValue);
			android.util.Log.d("content-value", "RowId: " + rowid);
			if (rowid > 0) {
				// withAppendedId builds the same kind of row URI that the other cases build with
				// appendId.
				resultUri = ContentUris.withAppendedId(
						DatabaseClassifier.ChatMessagesDB.CONTENT_URI, rowid);
				getContext().getContentResolver().notifyChange(resultUri, null);
			}
			break;

		case U_GROUPCHAT_TABLE_ID:

			int msgConflictValue = SQLiteDatabase.CONFLICT_IGNORE;

			Integer messageStatus = values
					.getAsInteger("read");

			// a read status of 4 replaces the existing row
			if (messageStatus != null)
				msgConflictValue = messageStatus == 4 ? SQLiteDatabase.CONFLICT_REPLACE
						: SQLiteDatabase.CONFLICT_IGNORE;

			// A read value of 4 already selects REPLACE against the UNIQUE pid column. Only
			// otherwise is the resend flag consulted; it is removed in either case.
			if (msgConflictValue != SQLiteDatabase.CONFLICT_REPLACE) {

				Boolean resend_ = values
						.getAsBoolean("resend");

				Logger.d("resend-grpchat", "Resend? " + resend_);

				if (resend_ != null) {
					if (resend_)
						msgConflictValue = SQLiteDatabase.CONFLICT_REPLACE;

					values.remove("resend");
				}
			}
			values.remove("resend");

			// "date" is the null-column hack; the conflict mode was chosen above from read and
			// resend.
			rowid = db.insertWithOnConflict(U_GROUPCHAT_TABLE,
					"date", values, msgConflictValue);

			if (rowid > 0) {
				resultUri = ContentUris.withAppendedId(
						DatabaseClassifier.GroupchatDB.CONTENT_URI, rowid);

				getContext().getContentResolver().notifyChange(resultUri, null);
			}
			break;
		case U_ROOM_GROUPS_TABLE_ID:
			rowid = db.insertWithOnConflict(U_ROOM_GROUPS_TABLE,
					"NAME", values,
					SQLiteDatabase.CONFLICT_IGNORE);
			if (rowid > 0) {
				resultUri = ContentUris
						.appendId(
								DatabaseClassifier.ChatroomGroupsDB.CONTENT_URI
										.buildUpon(), rowid).build();

				getContext().getContentResolver().notifyChange(resultUri, null);
			}
			break;

		case U_ROOM_INFO_TABLE_ID:
			rowid = db.insert(U_ROOM_INFO_TABLE,
					"ROOMJID", values);
			if (rowid > 0) {
				resultUri = ContentUris.appendId(
						DatabaseClassifier.ChatroomInfoDB.CONTENT_URI
								.buildUpon(), rowid).build();

				getContext().getContentResolver().notifyChange(resultUri, null);
			}
			break;
		case U_PHOTOID_MAP_TABLE_ID:
			// With a null hack column, an empty ContentValues cannot be inserted here and yields
			// -1 and a null Uri.
			rowid = db.insert(U_PHOTOID_MAP_TABLE, null, values);
			if (rowid > 0) {
				resultUri = ContentUris.appendId(
						DatabaseClassifier.PhotoIdMapDB.CONTENT_URI
								.buildUpon(), rowid).build();

				getContext().getContentResolver().notifyChange(resultUri, null);
			}
			break;
		case U_CHATROOM_PARTICIPANTS_STATUS_TABLE_ID:
			rowid = db.insert(U_CHATROOM_PARTICIPANTS_STATUS_TABLE,
					null, values);
			if (rowid > 0) {
				resultUri = ContentUris.appendId(
						DatabaseClassifier.ChatroomParticipantsStatusMapDB.CONTENT_URI
								.buildUpon(), rowid).build();

				getContext().getContentResolver().notifyChange(resultUri, null);
			}

			break;
		case U_CROOMS_MAINTENANCE_TABLE_ID:
			rowid = db.insert(U_CROOMS_MAINTENANCE_TABLE, null, values);
			if (rowid > 0) {
				resultUri = ContentUris.appendId(
						DatabaseClassifier.ChatroomsMaintenanceDB.CONTENT_URI
								.buildUpon(), rowid).build();

				getContext().getContentResolver().notifyChange(resultUri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return resultUri;
	}

	@Override
	public synchronized boolean onCreate() {
		// Opening the database here makes the helper's onCreate or onUpgrade run when the provider
		// starts, not on the first request. The method returns true whether or not that open
		// succeeds.
		dbHelper = new OpenHelper(getContext());

		getDatabase();// Force-Open the Database
		return true;
	}

	/**
	 * Not synchronized, unlike the write methods; it still shares the same db handle. The cursor
	 * is returned wrapped in TestCursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		getDatabase();

		switch (sURIMatcher.match(uri)) {
		case U_ROSTER_TABLE_ID:
			qb.setTables(U_ROSTER_TABLE);
			break;
		case U_CDATA_TABLE_ID:
			qb.setTables(U_CDATA_TABLE);
			break;
		case U_CROOMS_TABLE_ID:
			qb.setTables(U_CROOMS_TABLE);
			break;
		case U_CMESSAGES_TABLE_ID:
			qb.setTables(U_CMESSAGES_TABLE);

			break;
		case U_CMESSAGE_ID:
			qb.setTables(U_CMESSAGES_TABLE);
			// SQLiteQueryBuilder ANDs this _id=<digits> clause with the caller's selection, so a
			// selection can narrow a single-row query but never widen it.
			qb.appendWhere(BaseColumns._ID + "=");
			qb.appendWhere(uri.getPathSegments().get(1));
			break;
		case U_GROUPCHAT_TABLE_ID:
			qb.setTables(U_GROUPCHAT_TABLE);

			break;
		case U_GROUPCHAT_ID:
			qb.setTables(U_GROUPCHAT_TABLE);
			qb.appendWhere(BaseColumns._ID + "=");
			qb.appendWhere(uri.getPathSegments().get(1));
			break;
		case U_ROOM_GROUPS_TABLE_ID:
			qb.setTables(U_ROOM_GROUPS_TABLE);
			break;
		case U_ROOM_INFO_TABLE_ID:
			qb.setTables(U_ROOM_INFO_TABLE);
			break;
		case U_PHOTOID_MAP_TABLE_ID:
			qb.setTables(U_PHOTOID_MAP_TABLE);
			break;
		case U_CHATROOM_PARTICIPANTS_STATUS_TABLE_ID:
			qb.setTables(U_CHATROOM_PARTICIPANTS_STATUS_TABLE);
			break;
		case U_CROOMS_MAINTENANCE_TABLE_ID:
			qb.setTables(U_CROOMS_MAINTENANCE_TABLE);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor c = qb.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);

		// Registers the request URI so this cursor is told when a write notifies that URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return new TestCursor(c);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.f(TAG, "OnLowMemory");
	}

	/**
	 * super.onTrimMemory runs only when Utils.hasICS() returns true. The lint suppression covers
	 * that call.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onTrimMemory(int level) {
		if (Utils.hasICS()) {
			super.onTrimMemory(level);
		}
		Logger.f(TAG, "OnTrimMemory With Leve: " + level);
	}

	/**
	 * Returns the number of rows changed and notifies observers of the request URI, even when that
	 * count is 0.
	 */
	@Override
	public synchronized int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		getDatabase();

		int count = 0;

		switch (sURIMatcher.match(uri)) {
		case U_ROSTER_TABLE_ID:
			count = db.update(U_ROSTER_TABLE, values, selection, selectionArgs);
			break;
		case U_CDATA_TABLE_ID:
			count = db.update(U_CDATA_TABLE, values, selection, selectionArgs);
			break;
		case U_CROOMS_TABLE_ID:
			count = db
					.update(U_CROOMS_TABLE, values, selection, selectionArgs);
			break;
		case U_CMESSAGES_TABLE_ID:
			count = db.update(U_CMESSAGES_TABLE, values, selection,
					selectionArgs);
			break;
		case U_CMESSAGE_ID:
			// The single-row cases ignore the caller's selection and selectionArgs entirely. For
			// example, "chatmessage_data/7" updates only "_id=7". A digit string too long for a
			// long makes parseLong throw NumberFormatException.
			String id = uri.getPathSegments().get(1);
			long messageID = Long.parseLong(id);
			count = db.update(U_CMESSAGES_TABLE, values, BaseColumns._ID + "="
					+ messageID, null);
			break;
		case U_GROUPCHAT_TABLE_ID:
			count = db.update(U_GROUPCHAT_TABLE, values, selection,
					selectionArgs);
			break;
		case U_GROUPCHAT_ID:
			String grp_chat_id = uri.getPathSegments().get(1);
			long grpMsgId = Long.parseLong(grp_chat_id);
			count = db.update(U_GROUPCHAT_TABLE, values, BaseColumns._ID + "="
					+ grpMsgId, null);
			break;
		case U_ROOM_GROUPS_TABLE_ID:
			count = db.update(U_ROOM_GROUPS_TABLE, values, selection,
					selectionArgs);
			break;
		case U_ROOM_INFO_TABLE_ID:
			count = db.update(U_ROOM_INFO_TABLE, values, selection,
					selectionArgs);
			break;
		case U_PHOTOID_MAP_TABLE_ID:
			count = db.update(U_PHOTOID_MAP_TABLE, values, selection,
					selectionArgs);
			break;
		case U_CHATROOM_PARTICIPANTS_STATUS_TABLE_ID:
			count = db.update(U_CHATROOM_PARTICIPANTS_STATUS_TABLE,
					values, selection, selectionArgs);
			break;
		case U_CROOMS_MAINTENANCE_TABLE_ID:
			count = db.update(U_CROOMS_MAINTENANCE_TABLE, values,
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Get a list of columns for the specified table
	 * 
	 * @param db
	 *            database
	 * @param tableName
	 *            table name
	 * @return list of columns in the table
	 */
	public static synchronized List<String> getColumns(SQLiteDatabase db, String tableName) {
		List<String> ar = null;
		Cursor c = null;

		try {
			// "limit 1" still exposes every column name, even for an empty table. The returned
			// ArrayList is mutable so that updateTable can call retainAll on it. A failed query,
			// such as one on a missing table, is logged and returns null.
			c = db.rawQuery("select * from " + tableName + " limit 1", null);
			if (c != null) {
				ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
			}
		} catch (Exception e) {
			Log.d("" + String.valueOf(CoreDatabase.class), tableName + e.getMessage());
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return ar;
	}

	/**
	 * Example: ["a","b","c"] joined with ", " gives "a, b, c"; an empty list gives "".
	 */
	public static synchronized String join(List<String> list, String delim) {
		StringBuilder buf = new StringBuilder();
		int num = list.size();
		for (int i = 0; i < num; i++) {
			if (i != 0)
				buf.append(delim);
			buf.append(list.get(i));
		}
		return buf.toString();
	}

	/**
	 * Opens the writable database only once, running the helper's onCreate or onUpgrade at that
	 * point, and reuses the same handle afterwards.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (db == null)
			db = dbHelper.getWritableDatabase();
		return db;
	}
	

}
