/*
 * Loads the distinct names of chatroom groups whose NAME is set and whose PARENT is not 'default',
 * keeps the last list, and reloads it when the chatroom groups content URI reports a change.
 * Loading runs off the UI thread. On each start the cached list is handed back at once, and a new
 * load runs only when nothing is cached or a content change is pending. The content observer is
 * registered in onStartLoading and removed in onReset.
 */
package com.syvotec.linx.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.syvotec.linx.api.Group;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.util.Logger;

import java.util.ArrayList;

public class ChatroomFragmentContentLoader extends AsyncTaskLoader<Object> {

	private int limit = -1;
	private Group group;
	Context mContext;
	ArrayList<String> chatrooms;

	/**
	 * The Handler binds to the looper of the thread that created the loader, so onChange runs
	 * there, and each change forces a fresh query.
	 */
	private final ContentObserver chatroomObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			forceLoad();
		}
	};

	public ChatroomFragmentContentLoader(Context context) {
		super(context);
		mContext = context;
	}
	
	public ChatroomFragmentContentLoader(Context context, String filter) {
		super(context);
		mContext = context;
	}
	
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/* Runs on a worker thread */
	@Override
	public ArrayList<String> loadInBackground() {
		ArrayList<String> chatrooms = new ArrayList<String>();

		Cursor cursor = null;

		try {
			String selection = "NAME IS NOT NULL AND PARENT != 'default'";

			Uri baseUri = DatabaseClassifier.ChatroomGroupsDB.CONTENT_URI;

			cursor = CoreApplication.getContext().getContentResolver().query(
					baseUri, null, selection, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int col;

					col = cursor.getColumnIndex("NAME");
					String name = cursor.getString(col);
					// contains keeps the first occurrence of each name in cursor order, so
					// repeated names across rows collapse into one entry.
					if (!chatrooms.contains(name)) {
						chatrooms.add(name);
						Logger.f("disco", "MODE_GROUP: <group.name> " + name);
					}
				} while (cursor.moveToNext());
			} else {
				Logger.d("disco", "MODE_GROUP: CURSOR IS NULL OR EMPTY!");
			}
		} catch (Exception e) {
			// On any exception the names collected so far are returned, and the cursor is still
			// closed in finally.
			Logger.e("loadInBackground: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return chatrooms;
	}

	/* Runs on the UI thread */
	@Override
	public void deliverResult(Object data) {
		// Only ArrayList results are cached. Delivery is held back while the loader is stopped,
		// which leaves the cache for the next onStartLoading.
		if (data instanceof ArrayList) {
			chatrooms = (ArrayList<String>) data;
		}
		
		if (isStarted()) {
			super.deliverResult(data);
		}
	}
	
	/* Runs on the UI thread */
    @Override
    protected void onStartLoading() {
        if (chatrooms != null) {
            deliverResult(chatrooms);
        }

        // Watch for changes of those content URIs
		this.mContext.getContentResolver().unregisterContentObserver(chatroomObserver);
		// Unregistering first means repeated starts leave a single registration of the observer.
		this.mContext.getContentResolver().registerContentObserver(
				DatabaseClassifier.ChatroomGroupsDB.CONTENT_URI,
				false, chatroomObserver);

        // Reloads only when a content change is pending or nothing is cached yet; otherwise the
        // cached list just delivered stands.
        if (takeContentChanged() || chatrooms == null) {
            forceLoad();
        }
    }

    /* Runs on the UI thread */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /* Runs on the UI thread */
    @Override
    public void onCanceled(Object data) {
        super.onCanceled(data);
    }

    /* Runs on the UI thread */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        
		if (chatrooms != null) {
			// Dropping the cache makes the next start run a fresh query.
			chatrooms = null;
		}

		this.mContext.getContentResolver().unregisterContentObserver(chatroomObserver);
    }

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
}
