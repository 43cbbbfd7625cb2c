package com.syvotec.linx.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.syvotec.linx.api.ChatMessage;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.MessageThread;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier.ChatMessagesDB;
import com.syvotec.linx.provider.DatabaseClassifier.RosterDB;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads one MessageThread per distinct jid in the chat messages, holding its newest message that
 * matches the filter, its photo and its unread count. It reloads when chat message or roster
 * content changes.
 */
public class MessageThreadContentLoader extends
        AsyncTaskLoader<ArrayList<MessageThread>> {

    /**
     * An observer that waits for changes to the messages contents.
     */
    private final ContentObserver messageObserver;
    private ArrayList<MessageThread> messageThreads;
    private int totalUnreadMessages;
    private String filter;
    private Context mContext;

    public MessageThreadContentLoader(Context context, int type, String filter) {
        super(context);
        messageObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        };
        this.mContext = context;
        this.filter = filter;
    }

    public int getTotalUnreadMessages() {
        return totalUnreadMessages;
    }

    @Override
    public ArrayList<MessageThread> loadInBackground() {
        // The loader is reused across loads, so the total must start again from zero.
        totalUnreadMessages =  0;
        Map<String, MessageThread> messagesMap = new LinkedHashMap<String, MessageThread>();
        List<String> jids = new ArrayList<String>();

        // DISTINCT returns each jid once. The LinkedHashMap keeps this query's order, which
        // becomes the order of the returned list.
        String[] projection = new String[] { "DISTINCT jid" };

        Uri uri = ChatMessagesDB.CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = CoreApplication.getContext().getContentResolver()
                    .query(uri, projection, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String jid  = cursor.getString(0);
                    jids.add(jid);
                    Logger.f("notify", " <jid> " + jid);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.e("Query jid: ", e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        projection = new String[] { "message", "name", "date", "read", "from_me" };
        Logger.f("del", " <jids.size()> " + jids.size());
        for(int i = 0 ; i < jids.size() ; i ++) {
            MessageThread messageData = new MessageThread();
            String jid = jids.get(i);
            // Skips a jid that already has a thread.
            if (!messagesMap.containsKey(jid)) {
                Contact contact = null;
                // Chatroom jids get a contact built on the spot, with the resource as unique id.
                // Other jids are looked up in the phone book or the roster, and a jid with no
                // contact is left out entirely.
                if (JidUtils.isFromChatroom(jid)) {
                    String uniqueId = JidUtils.getResource(jid);
                    contact = new Contact();
                    contact.jid = jid;
                    contact.displayname = jid;
                    contact.unique_id = uniqueId;
                    contact.photoId = DatabaseUtils
                            .getPhotoIdFromPhotoIdMap(uniqueId);
                } else if (JidUtils.isFromAPI_NGIN(jid)) {
                    String nickname = JidUtils.getName(jid);
                    contact = DatabaseUtils.getPhoneContactData(nickname);
                    if (contact != null) {
                        // photoId1 = 1 marks a thread whose contact came from the phone book.
                        messageData.photoId1 = 1;
                        Logger.f("roster", jid + " isFromPB <displayname> "
                                + contact.displayname);
                    }
                } else if (JidUtils.isValidJid(jid)) {
                    contact = DatabaseUtils.getContactData(jid, null);
                    if (contact != null) {
                        Logger.f("roster", jid + " is valid jid <displayname> "
                                + contact.displayname);
                    }
                } else {
                    contact = DatabaseUtils.getPhoneContactData(jid);
                    if (contact != null) {
                        messageData.photoId1 = 1;
                        Logger.f("roster", jid + " isFromPB <displayname> "
                                + contact.displayname);
                    }
                }
                if (contact != null ) {
                    ChatMessage chatMessage = null;
                    // Quotes are doubled so the jid stays inside the SQL literal; for example, a'b
                    // becomes a''b.
                    String selections = "jid == '" + sqlEscape(jid) + "'";
                    
                    // With a filter, a thread is kept only if one of its messages matches in
                    // either message or name.
                    if(!TextUtils.isEmpty(filter)) {
                        String escapedFilter = sqlEscape(filter);
                        selections += " AND (message LIKE '%" + escapedFilter
                                + "%' OR name LIKE '%" + escapedFilter + "%')";
                    }
                    try {
                        cursor = CoreApplication.getContext().getContentResolver().query(uri, projection, selections, null, "date ASC, server_date ASC");
                        // Rows are sorted oldest first by date, then server_date, so the last row
                        // is the newest match.
                        if (null != cursor && cursor.moveToLast()) {
                            String message = cursor.getString(0);
                            String name = cursor.getString(1);
                            String date = cursor.getString(2);
                            String deliveryStatus = cursor.getString(3);
                            int direction = cursor.getInt(4);
                            // A chatroom contact with no roster entry type takes its display name
                            // from the message's name column.
                            if (TextUtils.isEmpty(contact.roster_entry_type) && !TextUtils.isEmpty(contact.jid) && JidUtils.isFromChatroom(contact.jid)) {
                                contact.displayname = name;
                            }
                            chatMessage = new ChatMessage();
                            chatMessage.from = contact;
                            chatMessage.content = message;
                            chatMessage.timeStamp = date;
                            chatMessage.direction = direction;
                            // The read column doubles as the delivery status. An empty or
                            // non-numeric value leaves the default.
                            if (!TextUtils.isEmpty(deliveryStatus)) {
                                try {
                                    chatMessage.delivery_status = Integer.parseInt(deliveryStatus);
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("Query messages: ", e);
                    } finally {
                        if(cursor != null) {
                            cursor.close();
                        }
                    }
                    if (chatMessage != null) {
                        messageData.chatMessage = chatMessage;
                    }

                    // Threads without a matching message are dropped, yet their unread count below
                    // still adds to the total.
                    if (messageData.chatMessage != null) {
                        messagesMap.put(jid, messageData);
                    }
                    int uCount = getNewMessages(jid);
                    totalUnreadMessages += uCount;
                    messageData.notificationCount = uCount;

                    if (contact != null) {
                        Logger.d("<jid> " + contact.jid + " <photoId> "
                                + contact.photoId);
                        messageData.photoId = contact.photoId;
                    }
                }
            }
        }

        Logger.d("<totalUnreadCount> "+totalUnreadMessages);

        messageThreads = new ArrayList<MessageThread>(messagesMap.values());

        return messageThreads;
    }
    
    private int getNewMessages(String jid) {
        Cursor cursor = null;
        // A message counts as unread when its read column is '0'.
        String selection = "read == '0' AND jid == '" + sqlEscape(jid) + "'";
        int count =0;
        try {
            cursor = CoreApplication.getContext().getContentResolver().query(ChatMessagesDB.CONTENT_URI, null, selection, null, null);
            if(cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            Logger.e("Exception: ", e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        
        return count;
    }

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL literal.
     */
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(ArrayList<MessageThread> listOfData) {
        // Kept so onStartLoading can deliver it again without a reload.
        messageThreads = listOfData;

        if (isStarted()) {
            // If the Loader has been started and has not been stopped, then
            // we can deliver the results to the client.
            super.deliverResult(listOfData);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (messageThreads != null) {
            // Now that we have some data to report, report what we have
            deliverResult(messageThreads);
        }

        // Register a observer to be notified when the contents change
        mContext.getContentResolver().unregisterContentObserver(messageObserver);
        mContext.getContentResolver().registerContentObserver( ChatMessagesDB.CONTENT_URI, true, messageObserver);
        // Roster changes also trigger a reload, since names and photos come from the roster.
        mContext.getContentResolver().registerContentObserver( RosterDB.CONTENT_URI, true, messageObserver);

        // If the data has changed since the last time it was loaded
        // or is not currently available, start a load.
        if (takeContentChanged() || messageThreads == null) {
            // takeContentChanged also clears the pending-change flag, so one change causes one
            // reload.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(ArrayList<MessageThread> listOfData) {
        super.onCanceled(listOfData);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        Logger.d("unregister", "MessageThreadFragment.onReset()");
        // Ensure the loader is stopped
        onStopLoading();

        if (messageThreads != null) {
            // Dropping the cache makes the next start load again.
            messageThreads = null;
        }

        // Unregister the observer.
        mContext.getContentResolver().unregisterContentObserver(messageObserver);
    }

}
