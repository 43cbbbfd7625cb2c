package com.syvotec.linx.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.util.Logger;

import java.util.ArrayList;

/**
 * Loads the chat rooms for the selected mode, group and filter into a MatrixCursor
 * that also carries the unread group chat count of each room.
 */
public class ChatroomListContentLoader extends AsyncTaskLoader<MatrixCursor> {
	public static final String TAG = "ChatroomListContentLoader";
	Context mContext;
	private int mode = 0;
	private String groupName;
	private int limit = -1;
	private String filter;
	MatrixCursor matrixCursor;
	private boolean isLoadingInBackground = false;
	private Cursor chatroomCursor = null;

	public ChatroomListContentLoader(Context context, String grpName, int mode, String filter) {
		super(context);
		this.mContext = context;
		this.groupName = grpName;
		this.mode = mode;
		this.filter = filter;
		onContentChanged();
		handler = new Handler();
		chatroomContentObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				if (ChatroomListContentLoader.this.mode == 1)
					onContentChanged();
			}
		};

		groupChatObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				onContentChanged();                        
			}

		};
		Logger.d(TAG, "INitializing ChatroomListContentLoader");                
		context.registerReceiver(partialBroadcastReceiver, new IntentFilter("com.syvotec.linx.action.XMPP.ACTION_CHATROOM_PARTIAL"));
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public MatrixCursor loadInBackground() {
		Logger.d(TAG, "loadInBackground <isLoadingInBackground> " + isLoadingInBackground);
		if (!isLoadingInBackground) {
			isLoadingInBackground = true;
			Uri uri = DatabaseClassifier.ChatroomsDB.CONTENT_URI;
			String SELECTION;
			String[] SELECTION_ARGS = null;
			if (chatroomCursor != null && !chatroomCursor.isClosed()) {
				chatroomCursor.close();
			}
			try {
				switch (mode) {
				case 0:
					SELECTION = "ISJOINED" + " == " + "'1' AND " + "ISOWNER" + " != " + "'1'";
					break;
				case 1:
					SELECTION = "INVITATION" + " IS NOT NULL ";
					break;
				case 2:
					SELECTION = "ISOWNER" + " = " + 1 + " AND " + "CATEGORY" + " == " + "'My Chat Rooms'";
					break;
				default:
					SELECTION = "CATEGORY" + " == " + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(groupName));
				}

				if (!TextUtils.isEmpty(filter)) {
					SELECTION += (" AND " + "ROOMNAME" + " LIKE " + android.database.DatabaseUtils.sqlEscapeString("%" + filter + "%"));
				}

				String SORT_ORDER = "ROOMNAME" + " ASC"; // default sort order.
				boolean isSortedAZ = CoreApplication.getBooleanPrefsValue("chatrooms_order", true);
				if (!isSortedAZ) {
					SORT_ORDER = "OCCUPANTS" + " DESC, " + "ROOMNAME" + " ASC"; 
				}

				chatroomCursor = CoreApplication.getContext().getContentResolver().query(uri, null, SELECTION, SELECTION_ARGS, SORT_ORDER);
				Logger.f("diisco", "ChatroomsDB Selection: " + SELECTION + " CursorSize: " + chatroomCursor.getCount() + " <sortOrder> " + SORT_ORDER);
			}
			catch (Exception e) {
				Logger.e(TAG + " ChatroomsDB = loadInBackground", e);
			}

			ArrayList<String> chatroomColsList = new ArrayList<String>(); // chatroom column names
			chatroomColsList.add("_id");
			chatroomColsList.add("JID");
			chatroomColsList.add("ROOMNAME");
			chatroomColsList.add("CATEGORY");
			chatroomColsList.add("NODE");
			chatroomColsList.add("ISJOINED");
			chatroomColsList.add("ISOWNER");
			chatroomColsList.add("INVITATION");
			chatroomColsList.add("OCCUPANTS");    

			if (null != chatroomColsList && !chatroomColsList.isEmpty())
			{       
				Logger.d(TAG, "ChatroomColsList Size: " + chatroomColsList.size());
				String[] chatroomCols = new String[chatroomColsList.size()];
				chatroomCols = chatroomColsList.toArray(chatroomCols);
				String[] matrixCols = new String[chatroomCols.length + 1]; // unread group chat count column name
				int i = 0;
				for (String s: chatroomCols)
				{
					matrixCols[i] = s;
					i++;
				}
				matrixCols[i] = "chatroom_unread_msg_count"; 
				matrixCursor = new MatrixCursor(matrixCols);
				Logger.d(TAG, "ChatrmCursor: " + chatroomCursor);
				if (chatroomCursor != null && chatroomCursor.moveToFirst()) {
					do {
						ArrayList<Object> extColVals = new ArrayList<Object>(); // placeholders for column name-values
						// chatroom column values
						extColVals.add(chatroomCursor.getInt(chatroomCursor
								.getColumnIndex("_id")));
						extColVals.add(chatroomCursor.getString(chatroomCursor
								.getColumnIndex("JID")));
						extColVals.add(chatroomCursor.getString(chatroomCursor
								.getColumnIndex("ROOMNAME")));
						extColVals.add(chatroomCursor.getString(chatroomCursor
								.getColumnIndex("CATEGORY")));
						extColVals.add(chatroomCursor.getString(chatroomCursor
								.getColumnIndex("NODE")));
						extColVals.add(chatroomCursor.getInt(chatroomCursor
								.getColumnIndex("ISJOINED")));
						extColVals.add(chatroomCursor.getInt(chatroomCursor
								.getColumnIndex("ISOWNER")));
						extColVals.add(chatroomCursor.getString(chatroomCursor
								.getColumnIndex("INVITATION")));
						extColVals.add(chatroomCursor.getInt(chatroomCursor
								.getColumnIndex("OCCUPANTS")));

						// unread group chat count                   
						extColVals.add(DatabaseUtils.getUnreadGroupChatCount(chatroomCursor
								.getString(chatroomCursor
										.getColumnIndex("JID"))));

						matrixCursor.addRow(extColVals);
					} while (chatroomCursor.moveToNext());
					Logger.d(TAG, "After Do-While Matrix Size: " + (matrixCursor != null ? matrixCursor.getCount() : "null"));
					chatroomCursor.close();
				}
			}

			Logger.d(TAG, "Matrix Size: " + (matrixCursor != null ? matrixCursor.getCount() : "null"));
			isLoadingInBackground = false;
		}
		return matrixCursor;
	}


	@Override
	public synchronized void deliverResult(MatrixCursor cursor) {

		Logger.d(TAG, "DeliverResult: " + cursor + " Size: " + cursor.getCount() + " isStarted: " + isStarted());
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		MatrixCursor oldCursor = matrixCursor;
		matrixCursor = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		if (oldCursor != null && oldCursor != cursor) {
			oldCursor.close();
		}


	}

	@Override
	protected void onStartLoading() {
		Logger.d(TAG, "StartLoading: " + matrixCursor + " takeContentChanged: " + takeContentChanged() + " isStarted: " + isStarted() + " MatrixCursor: " + matrixCursor);
		if (matrixCursor != null) {
			deliverResult(matrixCursor);
		}
		if (chatroomContentObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(chatroomContentObserver);
			mContext.getContentResolver().registerContentObserver(DatabaseClassifier.ChatroomsDB.CONTENT_URI, false, chatroomContentObserver);
		}
		if (groupChatObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(groupChatObserver);
			mContext.getContentResolver().registerContentObserver(DatabaseClassifier.GroupchatDB.CONTENT_URI, false, groupChatObserver);
		}

		if (takeContentChanged() || matrixCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		Logger.d(TAG, "OnStopLoading");
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public void onCanceled(MatrixCursor cursor) {
		super.onCanceled(cursor);
		Logger.d(TAG, "OnCanceled");
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		Logger.d(TAG, "OnReset");
		// Ensure the loader is stopped
		onStopLoading();

		// Release the cursors, observers and the broadcast receiver.
		if (matrixCursor != null && !matrixCursor.isClosed()) {
			matrixCursor.close();
		}
		matrixCursor = null;

		if (chatroomCursor != null && !chatroomCursor.isClosed()) {
			chatroomCursor.close();
		}
		chatroomCursor = null;

		if (chatroomContentObserver != null)
			mContext.getContentResolver().unregisterContentObserver(chatroomContentObserver);
		if (groupChatObserver != null)
			mContext.getContentResolver().unregisterContentObserver(groupChatObserver);

		if (partialBroadcastReceiver != null) {
			mContext.unregisterReceiver(partialBroadcastReceiver);
			partialBroadcastReceiver = null;
		}
	}

	private final Handler handler;

	private final ContentObserver chatroomContentObserver;
	private final ContentObserver groupChatObserver;
	private BroadcastReceiver partialBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int id = 0;
			if (intent != null && intent.getExtras() != null)
				id = intent.getExtras().getInt("id");

			Logger.d("broadcast", "Received ko! id: " + id + " Matrix: " + matrixCursor + " isLoadingInBackground: " + isLoadingInBackground);

			// Reload only when no load is running and the id is a multiple of 5
			if (!isLoadingInBackground && id % 5 == 0) 
			{
				handler.post(new Runnable() {

					@Override
					public void run() {
						onContentChanged();
					}
				});
			}
		}
	};


	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setGroup(String name) {
		this.groupName = name;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}
}
