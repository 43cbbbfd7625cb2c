/*
 * An Android Service that owns the XMPP connection manager and turns incoming chat, group chat and
 * invitation messages into system notifications. Intents passed to startService are queued by
 * onStartCommand onto a ServiceHandler on a dedicated HandlerThread. The handler creates the
 * XmppManager on first use and dispatches connect, disconnect, network-change, ping, SMS and
 * file-send actions. Incoming messages reach xmppMessageListener, which builds one of three
 * iNotify commands; each works out a title, ticker and large icon (cached, downloaded over REST,
 * or a default drawable), fills the shared notiBuilder through a setNotification method and then
 * calls notifyClient to post it. Bound clients report the conversation they show, and messages
 * from those partners are suppressed or their notifications cleared.
 */
package com.syvotec.linx.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.GroupChatItem;
import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.receiver.NetworkConnectivityReceiver;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.ui.ChatroomActivity2;
import com.syvotec.linx.ui.ChatroomListActivity;
import com.syvotec.linx.ui.MainActivity;
import com.syvotec.linx.ui.MessagingActivity1;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.LinxLocationManager;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.xmpp.LinxGroupChatInvitation;
import com.syvotec.linx.xmpp.LinxMucIQProvider;
import com.syvotec.linx.xmpp.OutOfBoundDataProvider;
import com.syvotec.linx.xmpp.ProfileDataProvider;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMessageListener;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.XmppNewMessageListener;
import com.syvotec.linx.xmpp.XmppStatus;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.disco.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.provider.MUCAdminProvider;
import org.jivesoftware.smackx.muc.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.pep.provider.PEPProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

/**
 * Runs as a started, sticky service and also hands itself to in-process clients through
 * LocalBinder, so activities can call the forwarding methods near the end of the class directly.
 */
public class XMPPService extends Service{
	public static final String SERVICE_THREAD_NAME = "com.syvotec.linx.LINX.Service";

	/**
	 * Set in onCreate from the HandlerThread and cleared in onDestroy; getServiceLooper exposes it
	 * so other code can post work onto the same thread that handles intents.
	 */
	private static volatile Looper sServiceLooper;
	/**
	 * sendToServiceHandler checks this for null, so an intent that arrives after onDestroy is
	 * logged and dropped instead of being queued.
	 */
	private static volatile ServiceHandler sServiceHandler;

	public static final String HOST = "chat.chatservice.example";
	/**
	 * Besides naming the server's domain, this value is compared with the sender in the
	 * pre-Honeycomb branch of setNotificationMessage to pick the launcher icon.
	 */
	public static final String SERVICENAME = "chatservice.example";
	public static final int PORT = 5222;
	public static final boolean ENABLE_TLS = true;


	public static final String ACTION_ROSTER_TYPE_UPDATE = "com.syvotec.linx.action.ACTION_ROSTER_TYPE_UPDATE";
	public static final String ACTION_ROSTER_PUBSUB_PROFILE_UPDATE = "com.syvotec.linx.action.ACTION_ROSTER_PUBSUB_PROFILE_UPDATE";
	public static final String ACTION_RECV_NEW_SMS = "com.syvotec.linx.action.LINX.RECV.NEW.SMS";
	public static final String ACTION_SEND_FILE_URL = "com.syvotec.linx.action.LINX.SEND_FILE_URL";
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	
	public static String KEY_NEW_STATE = "new_state";
	public static String KEY_OLD_STATE = "old_state";
	public static String KEY_CURRENT_CONNECTION_ACTION = "current_action";
	public static String KEY_FROMJID = "from_jid";
	public static String KEY_ERROR = "error";
	
	public static final String ACTION_CONNECT                       = "com.syvotec.linx.action.CONNECT";
	public static final String ACTION_DISCONNECT                    = "com.syvotec.linx.action.DISCONNECT";
	public static final String ACTION_NETWORK_STATUS_CHANGED        = "com.syvotec.linx.action.NETWORK_STATUS_CHANGED";
	public static final String ACTION_XMPP_CHANGE_NICK              = "com.syvotec.linx.action.XMPP.CHANGE_NICK";
	
	public static final String ACTION_XMPP_CONNECTION_CHANGED       = "com.syvotec.linx.action.XMPP.CONNECTION_CHANGED";
	public static final String ACTION_XMPP_DISCO_SERVICE_STARTED    = "com.syvotec.linx.action.XMPP.ACTION_DISCO_SERVICE_STARTED";
	public static final String ACTION_XMPP_DISCO_SERVICE_PARTIAL    = "com.syvotec.linx.action.XMPP.ACTION_CHATROOM_PARTIAL";
	public static final String ACTION_XMPP_DISCO_SERVICE_COMPLETED    = "com.syvotec.linx.action.XMPP.ACTION_DISCO_SERVICE_COMPLETED";
	public static final String ACTION_XMPP_DISCO_SERVICE_INCOMPLETE    = "com.syvotec.linx.action.XMPP.ACTION_DISCO_SERVICE_INCOMPLETE";
	public static final String ACTION_XMPP_MESSAGE_RECEIVED         = "com.syvotec.linx.action.XMPP.MESSAGE_RECEIVED";
	public static final String ACTION_XMPP_PRESENCE_CHANGED         = "com.syvotec.linx.action.XMPP.PRESENCE_CHANGED";
	public static final String ACTION_XMPP_PING_ENABLE         = "com.syvotec.linx.action.XMPP.PING.ENABLE ";
	public static final String ACTION_XMPP_PING_DISABLE         = "com.syvotec.linx.action.XMPP.PING.DISABLE";
	public static final String ACTION_XMPP_CHATROOM_PARTICIPANTS         = "com.syvotec.linx.action.XMPP.ACTION_CHATROOM_PARTICIPANTS";
	public static final String ACTION_XMPP_DESTROYED_ROOM         = "com.syvotec.linx.action.XMPP.DESTROYED_ROOM";
	public static final String ACTION_XMPP_BANNED_FROM_ROOM         = "com.syvotec.linx.action.XMPP.BANNED_FROM_ROOM";
	public static final String ACTION_XMPP_LEAVE_ROOM         = "com.syvotec.linx.action.XMPP.LEAVE_ROOM";
	public static final String ACTION_XMPP_KICKED_FROM_ROOM         = "com.syvotec.linx.action.XMPP.KICKED_FROM_ROOM";
	public static final String ACTION_XMPP_REFRESH_AFFILIATION_TO_ROOM         = "com.syvotec.linx.action.XMPP.REFRESH_AFFILIATION_TO_ROOM";
	public static final String ACTION_XMPP_CHATSTATE_PAUSED         = "com.syvotec.linx.action.XMPP.CHATSTATE_PAUSED";
	public static final String ACTION_XMPP_CHATSTATE_CHANGED         = "com.syvotec.linx.action.XMPP.CHATSTATE_CHANGED";
	
	public static final StanzaFilter PRESENCE_FILTER = new StanzaTypeFilter(Presence.class);

	/**
	 * Created in setupXmppManager and unregistered in onDestroy; it is static, so it holds only
	 * the receiver of the most recent service instance that set up a manager.
	 */
	private static BroadcastReceiver sXmppConChangedReceiver;

	/**
	 * These modes select the branch in notifyClient's switch; NOTIFY_MODE_ERROR has no case of its
	 * own and falls to the default branch, which posts without checking any preference.
	 */
	public static final int NOTIFY_MODE_MESSAGE = 1;
	public static final int NOTIFY_MODE_CHATROOM_MESSAGE = 2;
	public static final int NOTIFY_MODE_SMS = 3;
	public static final int NOTIFY_MODE_ERROR = 4;
	public static final int NOTIFY_MODE_CHATROOM_INVITATION = 5;

	private SharedPreferences sharedPreferences;
	/**
	 * Count of notifications per sender key since that key was last reset, feeding the badge
	 * number; for SMS-API senders the key is the name part after setNotificationMessage strips the
	 * address, and for everyone else it is the full jid.
	 */
	private Map <String, Integer> notificationCount = new HashMap<String, Integer>(2);
	/**
	 * Gives each sender a stable notification id, so later notifications from the same sender
	 * replace the earlier one in the shade. Entries are only added, so an id keeps its sender for
	 * the service's lifetime.
	 */
	private Map <String, Integer> notificationId = new HashMap<String, Integer>(2);
	/**
	 * Incremented before use, so the first sender gets id 3, the next 4, and so on.
	 */
	private int lastNotificationId = 2;
	/**
	 * Shared builder that each setNotification method replaces with a fresh one. notifyClient
	 * builds whatever the latest one holds, so a setNotification call has to be followed by its
	 * matching notifyClient call before another notification is prepared.
	 */
	private NotificationCompat.Builder notiBuilder;
	private NotificationManager mNotificationMGR;
	private Intent mNotificationMessagingIntent;
	private Intent mNotificationChatIntent;
	/**
	 * Null until the first intent reaches ServiceHandler, and null again after onDestroy; most
	 * public methods below guard on it directly or through isAuthenticated.
	 */
	XmppManager sXmppMgr;
	private XmppNewMessageListener newMessageListener;
	/**
	 * Partial wake lock held only while notifyClient posts a notification and plays its sound.
	 */
	protected PowerManager.WakeLock mWakeLock;
	/**
	 * Upper bound on the characters of message text copied into a ticker before " ..." is
	 * appended.
	 */
	private static final int MAX_TICKER_MSG_LEN = 50;
	/**
	 * Id of the HandlerThread; onHandleIntentTransportConnection compares the calling thread
	 * against it and throws when called from any other thread.
	 */
	private long mHandlerThreadId;

	/**
	 * One-shot notification command: a caller fills in the fields of a fresh implementation and
	 * then calls execute once.
	 */
	private interface iNotify{
		void execute ();
	}

	/**
	 * Filled by notifyClientChatroomInvitation. execute rewrites title, message and ticker in
	 * place, and the asynchronous download callbacks read those fields later, so the object must
	 * not be reused.
	 */
	private class ChatroomInvitationNotification implements iNotify {
		private String fromJid;
		private String fromChatroomName;
		private String message;
		private String title;
		private String ticker;
		private int notificationMode;
		private boolean showNotification;
		private boolean silent_notification;
		private boolean is_error;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void execute() {
			try {
				// The address falls back to the sender jid when no room name is given; it is used
				// only to prefix the text of an error notification.
				String address = fromJid;
				if(fromChatroomName != null && fromChatroomName.length() != 0) {
					address = fromChatroomName;
				}

				Logger.d("xmpp-msg", "WHAT displayName: " + fromChatroomName);

				// With no room name the title is null here; String.valueOf in the ticker below
				// then yields the text "null" instead of throwing.
				title = fromChatroomName;

				// The preview preference defaults to false, so unless the user turns it on, the
				// title becomes a generic line and the body is emptied, which also makes the
				// ticker just the title.
				boolean showPreview = sharedPreferences.getBoolean("notification_chatroom_show_preview", false);
				if (is_error) {
					title = getString(R.string.notification_error);
					ticker = title;
					message = address + ": " + message;
				} else if (!showPreview) {
					title = "You have a new chatroom invitation";
					message = "";
				}

				// Ticker summary: for "Hi\nthere" newline is 2, so limit is 2 and the summary is
				// "Hi ..."; for an 80-character line with no newline limit becomes 50 and the
				// summary is the first 50 characters plus " ..."; a 30-character line keeps limit
				// 0 and is used whole, as is a message that starts with a newline.
				int newline = message.indexOf('\n');
				int limit = 0;
				String messageSummary = message;
				if (newline >= 0)
					limit = newline;

				if (limit > MAX_TICKER_MSG_LEN || message.length() > MAX_TICKER_MSG_LEN)
					limit = MAX_TICKER_MSG_LEN;
				if (limit > 0)
					messageSummary = message.substring(0, limit)
							+ " ...";

				if (message.length() > 0)
					ticker = new StringBuilder(String.valueOf(title)).append(":\n")
							.append(messageSummary).toString();
				else
					ticker = title;

				// The room icon URL is built from the room name and the session key; an empty
				// result skips the image lookup and goes straight to the default chatroom icon.
				String url = RestUrlGenerator.generateURLWithSessionKey(
						RestUrlGenerator.MUC_ICON_URL + "/" + fromChatroomName + "/icon/");

				if(!TextUtils.isEmpty(url)) {
					// Checking the ImageFetcher cache first avoids a network request for rooms
					// whose icon was already loaded.
					Bitmap bitmap = mImageFetcher.getCachedBitmap(url);
					Logger.f("notify", "getCachedBitmap: " + url + " (bitmap == null) " + (bitmap == null));
					if (bitmap == null) {
						// The download size starts at 40dp and is replaced by the platform's
						// large-icon dimensions on Honeycomb and later.
						float maxWidth = getResources().getDimension(R.dimen.dp_40);
						float maxHeight = getResources().getDimension(R.dimen.dp_40);
						if (Utils.hasHoneycomb()) {
							maxWidth = getResources().getDimension(android.R.dimen.notification_large_icon_width);
							maxHeight = getResources().getDimension(android.R.dimen.notification_large_icon_height);
						}

						// Whichever listener the download calls builds and posts the notification,
						// the error listener with no bitmap so the builder falls back to the
						// default icon.
						RestUtil.downloadAndDisplayNotificationBitmap(getBaseContext(),
								url, maxHeight,
								maxWidth, new Response.Listener<Bitmap>() {
									@Override
									public void onResponse(Bitmap result) {
										setNotificationChatroomInvitation(fromJid, fromChatroomName, title, message, ticker, is_error, result);
										notifyClient(fromJid, fromChatroomName, message, showNotification, silent_notification, is_error,
												notificationMode);
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										setNotificationChatroomInvitation(fromJid, fromChatroomName, title, message, ticker, is_error, null);
										notifyClient(fromJid, fromChatroomName, message, showNotification, silent_notification, is_error,
												notificationMode);
									}
								});
					} else {
						setNotificationChatroomInvitation(fromJid, fromChatroomName, title, message, ticker, is_error, bitmap);
						notifyClient(fromJid, fromChatroomName, message, showNotification, silent_notification, is_error, notificationMode);
					}
				}else {
					setNotificationChatroomInvitation(fromJid, fromChatroomName, title, message, ticker, is_error, null);
					notifyClient(fromJid, fromChatroomName, message, showNotification, silent_notification, is_error, notificationMode);
				}

			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
		}
	}

	/**
	 * Same flow as the invitation command, but with its own generic title and with
	 * setNotificationChatroomMessage as the builder; it is filled by notifyClientChatroomMessage.
	 */
	private class ChatroomMessageNotification implements iNotify {
		private String fromJid;
		private String fromChatroomName;
		private String message;
		private String title;
		private String ticker;
		private int notificationMode;
		private boolean showNotification;
		private boolean silent_notification;
		private boolean is_error;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void execute() {
			try {
				// Used only in the error text, where the room name is preferred over the raw jid.
				String address = fromJid;
				if(fromChatroomName != null && fromChatroomName.length() != 0) {
					address = fromChatroomName;
				}

				Logger.f("notify", "WHAT displayName: " + fromChatroomName);

				title = fromChatroomName;

				// Shares the chatroom preview preference with invitations, so one setting controls
				// previews for both.
				boolean showPreview = sharedPreferences.getBoolean("notification_chatroom_show_preview", false);
				if (is_error) {
					title = getString(R.string.notification_error);
					ticker = title;
					message = address + ": " + message;
				} else if (!showPreview) {
					title = "You have a new chatroom message";
					message = "";
				}

				// The summary trimming works as in the invitation command: text is cut at the
				// first newline or at 50 characters, whichever applies, and " ..." is appended.
				int newline = message.indexOf('\n');
				int limit = 0;
				String messageSummary = message;
				if (newline >= 0)
					limit = newline;

				if (limit > MAX_TICKER_MSG_LEN || message.length() > MAX_TICKER_MSG_LEN)
					limit = MAX_TICKER_MSG_LEN;
				if (limit > 0)
					messageSummary = message.substring(0, limit)
							+ " ...";

				if (message.length() > 0)
					ticker = new StringBuilder(String.valueOf(title)).append(":\n")
							.append(messageSummary).toString();
				else
					ticker = title;

				// The icon URL is keyed by the room name, so every message from the same room uses
				// the same cached bitmap.
				String url = RestUrlGenerator.generateURLWithSessionKey(
						RestUrlGenerator.MUC_ICON_URL + "/" + fromChatroomName + "/icon/");

				if(!TextUtils.isEmpty(url)) {
					Bitmap bitmap = mImageFetcher.getCachedBitmap(url);
					Logger.f("notify", "getCachedBitmap: " + url + " (bitmap == null) " + (bitmap == null));
					if (bitmap == null) {
						float maxWidth = getResources().getDimension(R.dimen.dp_40);
						float maxHeight = getResources().getDimension(R.dimen.dp_40);
						if (Utils.hasHoneycomb()) {
							maxWidth = getResources().getDimension(android.R.dimen.notification_large_icon_width);
							maxHeight = getResources().getDimension(android.R.dimen.notification_large_icon_height);
						}

						// Both download outcomes end in setNotificationChatroomMessage followed by
						// notifyClient, the failure case with no bitmap.
						RestUtil.downloadAndDisplayNotificationBitmap(getBaseContext(),
								url, maxHeight,
								maxWidth, new Response.Listener<Bitmap>() {
									@Override
									public void onResponse(Bitmap result) {
										setNotificationChatroomMessage(fromJid, fromChatroomName, title, message, ticker, is_error, result);
										notifyClient(fromJid, fromChatroomName, message, showNotification, silent_notification, is_error,
												notificationMode);
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										setNotificationChatroomMessage(fromJid, fromChatroomName, title, message, ticker, is_error, null);
										notifyClient(fromJid, fromChatroomName, message, showNotification, silent_notification, is_error,
												notificationMode);
									}
								});
					} else {
						setNotificationChatroomMessage(fromJid, fromChatroomName, title, message, ticker, is_error, bitmap);
						notifyClient(fromJid, fromChatroomName, message, showNotification, silent_notification, is_error, notificationMode);
					}
				}else {
					setNotificationChatroomMessage(fromJid, fromChatroomName, title, message, ticker, is_error, null);
					notifyClient(fromJid, fromChatroomName, message, showNotification, silent_notification, is_error, notificationMode);
				}

			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
		}
	}

	/**
	 * Filled by notifyClientMessage for direct chats, SMS and errors. execute first resolves a
	 * Contact according to the kind of sender jid, then finds a photo id, and finishes through
	 * downloadBitmap or one of the profile listeners, each of which posts the notification.
	 */
	private class MessageNotification implements iNotify {
		private String fromJid;
		private String fromUserName;
		private String message;
		private String photoId;
		private String title;
		private String ticker;
		private Contact contact;
		private int notificationMode;
		private boolean showNotification;
		private boolean silent_notification;
		private boolean is_error;
		private boolean isFromFreeSMS;

		@Override
		public void execute() {
			try {
				String address = fromJid;
				if(!TextUtils.isEmpty(fromUserName)) {
					address = fromUserName;
				}

				// Reset so a contact resolved earlier never leaks into this run.
				contact = null;
				if (!TextUtils.isEmpty(fromJid)) {
					// A chatroom jid gets a made-up contact named after the jid. The title is the
					// resource followed by the room name in parentheses when that name is not
					// empty; if JidUtils returns "alice" and "lobby", the title is "alice
					// (lobby)".
					if (JidUtils.isFromChatroom(fromJid)) {
						contact = new Contact();
						contact.jid = fromJid;
						contact.displayname = fromJid;
						String nick = JidUtils.getResource(fromJid);
						String room = JidUtils.getName(fromJid);
						fromUserName = nick + (!TextUtils.isEmpty(room)? " (" + room + ")" : "" );
						Logger.f("notify", "CONTACT FROM CHATROOM <displayname> " + contact.displayname +
								" <fromUserName-notification-title> " + fromUserName);
					}else if (JidUtils.isFromAPI_NGIN(fromJid)) {
						// SMS-API senders are looked up as phone contacts by the name part of the
						// jid, and a match replaces the shown name with the contact's display
						// name.
						fromUserName = JidUtils.getName(fromJid);
						contact = DatabaseUtils.getPhoneContactData(fromUserName);
						if (contact != null) {
							fromUserName = contact.displayname;
						}
						Logger.f("notify", "CONTACT FROM SMS_API <fromUserName> " + fromUserName +
								" <fromJid> " + fromJid);

					} else if (JidUtils.isValidJid(fromJid)) {
						// For a valid jid the stored contact data supplies the display name used
						// as the title.
						contact = DatabaseUtils.getContactData(fromJid, null);
						if (contact != null) {
							fromUserName = contact.displayname;
							if (JidUtils.isJidEqualsDisplayname(fromJid, contact.displayname)) {
								contact.displayname = fromUserName;
								Logger.f("notify", "CONTACT NOT FROM ROSTER " + contact.displayname);
							}
						}

					} else {
						// Any other value is looked up as a phone contact key as it stands.
						contact = DatabaseUtils.getPhoneContactData(fromJid);
						if (contact != null) {
							Logger.f("notify", "CONTACT FROM PHONE " + contact.displayname);
						}

					}
				}

				Logger.f("notify", fromJid + " CONTACT IS NOT NULL ? " + (contact != null) +
						" <fromUserName> " + fromUserName);
				// Without a contact the else branch below posts at once, with no title lookup and
				// no photo.
				if (contact != null) {
					Logger.f("notify", "WHAT displayName: " + contact.displayname + " <photoId> " + contact.photoId);

					title = "";
					// The title prefers the resource part of the display name and falls back to
					// the whole display name, then to the jid when the display name is empty.
					String tempTitle = JidUtils.getResource(contact.displayname);
					if(tempTitle != null && tempTitle.trim().length() > 0) {
						title = JidUtils.getResource(contact.displayname);
					} else {
						title = (!TextUtils.isEmpty(contact.displayname) ? contact.displayname : fromJid);
					}

					// Direct messages use their own preview preference, also defaulting to false,
					// which replaces the title with a generic line and empties the body.
					boolean showPreview = sharedPreferences.getBoolean("notification_message_show_preview", false);
					if (is_error) {
						title = getString(R.string.notification_error);
						ticker = title;
						message = address + ": " + message;
					} else if (!showPreview) {
						title = "You have a new message";
						message = "";
					}

					int newline = message.indexOf('\n');
					int limit = 0;
					String messageSummary = message;
					if (newline >= 0)
						limit = newline;

					if (limit > MAX_TICKER_MSG_LEN || message.length() > MAX_TICKER_MSG_LEN)
						limit = MAX_TICKER_MSG_LEN;
					if (limit > 0)
						messageSummary = message.substring(0, limit)
								+ " ...";

					if (message.length() > 0)
						ticker = new StringBuilder(title).append(":\n")
								.append(messageSummary).toString();
					else
						ticker = title;

					// A photo is looked up only when the contact has none and the sender is not an
					// SMS-API jid.
					if (TextUtils.isEmpty(contact.photoId) && !JidUtils.isFromAPI_NGIN(fromJid)) {
						if (JidUtils.isFromChatroom(contact.jid)) {
							String nick = JidUtils.getResource(contact.jid);
							String roomJid = JidUtils.getBareAddress(contact.jid);
							// Chatroom participants are looked up by nick in the stored photo id
							// map; when nothing is stored, the REST profile request takes over and
							// this method returns, leaving its listeners to post the notification.
							contact.photoId = DatabaseUtils.getPhotoIdFromPhotoIdMap(nick);
							Logger.f("notify", "getPhotoIdFromPhotoIdMap: <photoId> " + contact.photoId);
							if (TextUtils.isEmpty(contact.photoId)) {
								RestUtil.getMucProfile(nick, roomJid,
										getMucProfileListener(nick, roomJid),
										getMucProfileErrorListener(nick, roomJid));
								return;
							}
						} else {
							// The photo id that came with the message fills the gap. If it is
							// still empty, searchUser runs alongside the downloadBitmap call
							// below, and its listener may call notifyClient again with whatever
							// notiBuilder holds at that moment.
							if (TextUtils.isEmpty(contact.photoId)) {
								contact.photoId = photoId;
							}
							if (TextUtils.isEmpty(contact.photoId)) {
								searchUser(fromJid, fromUserName, message, showNotification, silent_notification, is_error, notificationMode);
							}
						}
					} else if (JidUtils.isFromAPI_NGIN(fromJid)) {
						// SMS-API senders skip the photo lookup and are posted at once with the
						// default icon.
						Logger.f("notify", "from sms-api " + fromJid);
						setNotificationMessage(fromJid, fromUserName, message, ticker, contact, null, isFromFreeSMS);
						notifyClient(fromJid, fromUserName, message, showNotification, silent_notification, is_error, notificationMode);
					}

					// Every sender except the SMS-API ones reaches downloadBitmap, which posts the
					// notification; the chatroom profile case has already returned above.
					if(!JidUtils.isFromAPI_NGIN(fromJid)){
						downloadBitmap();
					}


				} else {
					setNotificationMessage(fromJid, fromUserName, message, ticker, contact, null, isFromFreeSMS);
					notifyClient(fromJid, fromUserName, message, showNotification, silent_notification, is_error, notificationMode);
				}

			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
		}

		@SuppressLint("InlinedApi")
		private void downloadBitmap() {
			String url = null;
			Bitmap bitmap = null;
			if (!TextUtils.isEmpty(contact.photoId)) {
				url = RestUrlGenerator.generatePhotoUrl(contact.photoId);
			}

			if(!TextUtils.isEmpty(url)) {
				bitmap = mImageFetcher.getCachedBitmap(url);
				if (bitmap == null) {
					float maxWidth = getResources().getDimension(R.dimen.dp_40);
					float maxHeight = getResources().getDimension(R.dimen.dp_40);
					if (Utils.hasHoneycomb()) {
						maxWidth = getResources().getDimension(android.R.dimen.notification_large_icon_width);
						maxHeight = getResources().getDimension(android.R.dimen.notification_large_icon_height);
					}

					RestUtil.downloadAndDisplayNotificationBitmap(getBaseContext(),
							url, maxHeight,
							maxWidth, new Response.Listener<Bitmap>() {
								@Override
								public void onResponse(Bitmap result) {
									setNotificationMessage(fromJid, fromUserName, message, ticker, contact, result, isFromFreeSMS);
									notifyClient(fromJid, fromUserName, message, showNotification, silent_notification, is_error, notificationMode);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									setNotificationMessage(fromJid, fromUserName, message, ticker, contact, null, isFromFreeSMS);
									notifyClient(fromJid, fromUserName, message, showNotification, silent_notification, is_error, notificationMode);
								}
							});
				} else {
					setNotificationMessage(fromJid, fromUserName, message, ticker, contact, bitmap, isFromFreeSMS);
					notifyClient(fromJid, fromUserName, message, showNotification, silent_notification, is_error, notificationMode);
				}
				// The log runs after the asynchronous download has only been started, so a null
				// bitmap here means a cache miss and says nothing about the download's result.
				Logger.f("notify", "getCachedBitmap: " + url + " (bitmap == null) " + (bitmap == null));
			}else {
				Logger.f("notify", fromJid + " url is null");
				setNotificationMessage(fromJid, fromUserName, message, ticker, contact, bitmap, isFromFreeSMS);
				notifyClient(fromJid, fromUserName, message, showNotification, true, is_error, notificationMode);
			}

		}

		/**
		 * On an ok response with data and a room jid, the returned photo id is stored under the
		 * nick, even if it is empty. A non-empty id continues through downloadBitmap, which posts;
		 * every other outcome, including a null or error response, falls to the noPhotoId branch
		 * and posts without an icon, so each response leads to one post.
		 */
		private Response.Listener<RestResponse> getMucProfileListener(final String uId, final String roomJid) {
			return new Response.Listener<RestResponse>() {
				@Override
				public void onResponse(RestResponse response) {
					boolean noPhotoId = true;
					if (response != null) {
						String jsonResponse = new Gson().toJson(response);
						Logger.f("notify", "getMucProfileListener - Response " + jsonResponse);

						if (!TextUtils.isEmpty(response.status) &&
								response.status.equals("ok")) {
							RestResponse.Data userData = response.data;
							if (userData != null && (!TextUtils.isEmpty(roomJid))) {
								Logger.f("notify", "<photoId> " + userData.photoId + " <roomJid> " + roomJid);
								DatabaseUtils.addOrUpdatePhotoIdMap(uId, userData.photoId);
								if(!TextUtils.isEmpty(userData.photoId)) {
									noPhotoId = false;
									contact.photoId = userData.photoId;
									downloadBitmap();
								}
							}
						} else if ("error".equals(response.status)) {
							Logger.e("Failed to get muc profile of " + uId);
						}
					}

					if (noPhotoId) {
						Logger.f("notify", "no photo id, display notification");
						setNotificationMessage(fromJid, fromUserName, message, ticker, contact, null, isFromFreeSMS);
						notifyClient(fromJid, fromUserName, message, showNotification, silent_notification, is_error, notificationMode);
					}

				}
			};
		}

		/**
		 * A failed profile request still posts the notification, without a photo.
		 */
		private Response.ErrorListener getMucProfileErrorListener(final String uId, final String roomName) {
			return new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.e("getMucProfileErrorListener - Response: \n" +
							"<error> " + error.toString() + "\n" +
							"<getLocalizedMessage> " + error.getLocalizedMessage() + "\n" +
							"<hashCode> " + error.hashCode());

					setNotificationMessage(fromJid, fromUserName, message, ticker, contact, null, isFromFreeSMS);
					notifyClient(fromJid, fromUserName, message, showNotification, silent_notification, is_error, notificationMode);
				}
			};
		}
	}

	/**
	 * Created while the service object is being constructed, so it posts to the main thread;
	 * messageError uses it to build and post error notifications there.
	 */
	private Handler mMainHandler = new Handler();

	// Handles the intents delivered to the service on its own thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// The manager and its broadcast receiver are set up lazily on this handler thread, so
			// the first intent of any action, even an unrecognised one, triggers the setup.
			if(sXmppMgr == null) {
				Logger.d("setupXmppManagerAndCommands");
				setupXmppManager();
			}

			// arg1 carries the startId given to onStartCommand; it is handed to stopSelfResult at
			// the end.
			final int id = msg.arg1;
			Intent intent = (Intent) msg.obj;

			if (intent != null) {
				final String action = intent.getAction();
				Bundle bundle = intent.getExtras();
				Logger.f("LINX", "ServiceHandler <action> " + action + " <id> " + id);

				if (action.equals(ACTION_CONNECT) || action.equals(ACTION_DISCONNECT)
						|| action.equals(ACTION_NETWORK_STATUS_CHANGED)) {
					onHandleIntentTransportConnection(intent);
				} else if(action.equals(ACTION_XMPP_CHANGE_NICK)){
					// nickname changes are not applied here
				} else if(action.equals(ACTION_XMPP_PING_ENABLE)){
					if(sXmppMgr != null){
						sXmppMgr.enablePing();
					}
				}else if(action.equals(ACTION_XMPP_PING_DISABLE)){
					if(sXmppMgr != null){
						sXmppMgr.disablePing();
					}
				}else if(action.equals(ACTION_RECV_NEW_SMS)){
					Logger.d("ServiceHandler <(bundle != null)> " + (bundle != null));
					if(bundle != null){
						String recvMsg = bundle.getString("message");
						String recvFrom = bundle.getString("address");
						String fromName = bundle.getString("from");

						Logger.d("ServiceHandler <recvFrom> " + recvFrom
								+ " <recvMsg> " + recvMsg +
								" <!mIsBoundTo.contains(recvFrom)> " + (!mIsBoundTo.contains(recvFrom)));

						if (!TextUtils.isEmpty(recvFrom)) {
							notifyClientMessage(recvFrom, fromName, recvMsg, null,
									!mIsBoundTo.contains(recvFrom), true, false, true);
						}
					}
				} else if(action.equals(ACTION_SEND_FILE_URL)){
					if(bundle != null) {
						String jid = bundle.getString("jid");
						String name = bundle.getString("name");
						String desc = bundle.getString("desc");
						String url = bundle.getString("url");
						String packetId = bundle.getString("packet_id");
						String body = bundle.getString("body");
						Logger.f("pid", "ACTION_SEND_FILE_URL: " +
								"<packetId> " + packetId);

						// Files for a group chat are sent as a room item; whispers and one-to-one
						// chats go out as a MessageItem.
						if (JidUtils.isFromChatroomAndNotWhisper(jid)) {
							GroupChatItem groupChatItem = new GroupChatItem();
							groupChatItem.roomJid = jid;
							groupChatItem.packet_id = packetId;
							groupChatItem.url = url;
							groupChatItem.urlDesc = desc;

							sendGroupChatFile(groupChatItem);

						} else {
							MessageItem mItem = new MessageItem();
							mItem.jid = jid;
							mItem.name = name;
							mItem.urlDesc = desc;
							mItem.url = url;
							mItem.packet_id = packetId;
							mItem.message = body;

							// For private messages inside a room, the location stored in
							// preferences is attached only when location is on at the system level
							// and the "location_on" preference, defaulting to true, is set.
							if(JidUtils.isFromChatroom(jid)) {
								boolean isLocationOn = false;
								boolean isLocationEnabled = LinxLocationManager.isLocationEnabled(getBaseContext());
								if(isLocationEnabled){
									isLocationOn = CoreApplication.getBooleanPrefsValue("location_on", true);
								}

								if(isLocationOn){
									mItem.label = "location";
									mItem.value = CoreApplication.getPrefsValue("location");
								}
								Logger.f("loc", "isLocationOn ? " + isLocationOn + " <location> " + mItem.value);
							}

							sendFile(mItem);
						}
					}
				}
			}

			// stopSelfResult stops the service only if id is the most recent start id, so a
			// disconnected service stays alive while later intents are still queued.
			if (getConnectionStatus() == XmppManager.DISCONNECTED) {
				if (stopSelfResult(id)) {
					Logger.d("service is stopping because we are disconnected and no pending intents exist");
				} else {
					Logger.d("we are disconnected, but more pending intents to be delivered - service will not stop");
				}
			}
		}
	}

	/**
	 * Returns null before onCreate and after onDestroy.
	 */
	public static Looper getServiceLooper() {
		return sServiceLooper;
	}

	@Override
	public IBinder onBind(Intent intent) {
		String chatPartner = intent.getDataString();
		Logger.d("onBind <chatPartner> " + chatPartner + " isAuthenticated ? " + isAuthenticated());
		if (chatPartner != null) {
			resetNotificationCounter(chatPartner);
			mIsBoundTo.add(chatPartner);
		}
		if(sXmppMgr != null){
			Logger.d("isXmppConnected ? " + sXmppMgr.isXmppConnected());
		}
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		final String chatPartner = intent.getDataString();
		Logger.d("onRebind <chatPartner> " + chatPartner + " isAuthenticated ? " + isAuthenticated());
		if (chatPartner != null) {
			resetNotificationCounter(chatPartner);
			mIsBoundTo.add(chatPartner);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.d("onUnbind");
		String chatPartner = intent.getDataString();
		if (chatPartner != null) {
			mIsBoundTo.remove(chatPartner);
		}

		return true;
	}
	
    /**
     * Lets a bound client mark a partner as shown (resetting its count) or no longer shown without
     * rebinding.
     */
    public void onUpdateActiveRoom(Intent intent, boolean add) {
        String chatPartner = intent.getDataString();
        Logger.d("onUpdateActiveRoom <chatPartner> " + chatPartner +
        		" isAuthenticated ? " + isAuthenticated() + " <add to mIsBoundTo> " + add);
        if (chatPartner != null) {
            if (add) {
                resetNotificationCounter(chatPartner);
                mIsBoundTo.add(chatPartner);
            } else {
                mIsBoundTo.remove(chatPartner);
            }
        }
    }
	
    /**
     * The binder works only within the app's process and gives callers a direct reference to the
     * service.
     */
    public class LocalBinder extends Binder {
        public XMPPService getService() {
            return XMPPService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Partners that bound clients currently show; a sender in this set gets showNotification false
     * for direct messages, SMS and invitations, but group chat messages do not check it.
     */
    private HashSet<String> mIsBoundTo = new HashSet<String>();

	/**
	 * The UI sets these three; when a message's sender matches the opened conversation or room, or
	 * the opened category is "Invitations", the notifyClient methods clear the existing
	 * notification and post nothing new.
	 */
	private String currentOpenedMessageContactJid = null;
	private String currentOpenedChatroomCategory = null;
	private String currentOpenedChatroomJid = null;

	@SuppressLint("Wakelock")
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.f("linx-app", "onCreate");

		// Loaded first because every notification path reads preferences from this object.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The stanza parsers have to be registered before any connection is made, and the
		// connection is made later on the handler thread.
		configure();
		// Identity that service discovery reports for this client: category client, type phone,
		// named after the app.
		DiscoverInfo.Identity identity = new DiscoverInfo.Identity("client",
				CoreApplication.getContext().getString(R.string.app_name),
				"phone");
		ServiceDiscoveryManager.setDefaultIdentity(identity);
		
		NetworkConnectivityReceiver.setLastActiveNetworkName(this);

		Logger.d("start SERVICE_THREAD_NAME");
		HandlerThread thread = new HandlerThread(SERVICE_THREAD_NAME);
		thread.start();
		mHandlerThreadId = thread.getId();
		sServiceLooper = thread.getLooper();
		sServiceHandler = new ServiceHandler(sServiceLooper);

		// sXmppMgr is still null in a fresh instance, so currentStatus is always DISCONNECTED
		// here. A connect intent is issued when the last stored state was anything else except
		// DISCONNECTING; a last state of CONNECTED triggers a reconnect, while DISCONNECTED does
		// not.
		if (Utils.hasGingerbread()) {
			int lastStatus = XmppStatus.getInstance(this).getLastKnowState();
			int currentStatus = sXmppMgr == null ? XmppManager.DISCONNECTED : sXmppMgr.getConnectionStatus();
			Logger.d("<lastStatus> " + XmppManager.statusAsString(lastStatus)
					+ " <currentStatus> " +
					XmppManager.statusAsString(currentStatus));
			if(lastStatus != currentStatus) {
				if(lastStatus != XmppManager.DISCONNECTING) {
					Logger.d("onCreate(): issuing connect intent because we are on gingerbread (or higher). " +
							"lastStatus is " + XmppManager.statusAsString(lastStatus) +
							" and currentStatus is " + XmppManager.statusAsString(currentStatus));
					Intent intent = new Intent(ACTION_CONNECT, null, this, XMPPService.class);
					startService(intent);
				}
			}
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is tagged with the app name and is only created here; notifyClient
		// acquires and releases it.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CoreApplication.getContext().getString(R.string.app_name));

		addNotificationMGR();

		// Thumbnails are 80dp; the ImageFetcher shows a rounded contact placeholder while it
		// loads.
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_80);

		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
	}

	/**
	 * Registers Smack parsers by element name and namespace in the process-wide ProviderManager.
	 * The five chat state elements share one provider, and the MUC, vCard, conference invitation
	 * and out-of-band data parsers let the manager read those extensions.
	 */
	private void configure()  {
		Logger.d("configure");
		ProviderManager.addIQProvider("query", "linx:muc", new LinxMucIQProvider());
		ProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
		ProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInformationProvider());
		ProviderManager.addExtensionProvider("x", "jabber:x:oob", new OutOfBoundDataProvider());
		ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
		ChatStateExtension.Provider chatState = new ChatStateExtension.Provider();
		ProviderManager.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", chatState);
		ProviderManager.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", chatState);
		ProviderManager.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", chatState);
		ProviderManager.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", chatState);
		ProviderManager.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", chatState);
		ProviderManager
				.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());

		// MUC Admin and Owner configuration
		ProviderManager.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
		ProviderManager.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
		ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
		ProviderManager.addExtensionProvider("x", "jabber:x:conference", new LinxGroupChatInvitation.Provider());

		// pubsub
		Logger.d("pubsub", "Adding PEPProvider for ProviderManager");
		// Profile payloads published over PEP are parsed by ProfileDataProvider and reach the
		// client wrapped in pubsub event extensions.
		PEPProvider pepProvider = new PEPProvider();
		PEPProvider.registerPEPParserExtension("urn:xmpp:tmp:profile", new ProfileDataProvider());

		ProviderManager.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event", pepProvider);
	}

	private void setupXmppManager() {
		// The receiver retargets each connection-change broadcast at this service and sends it
		// back through startService. ServiceHandler has no branch for that action, but each
		// delivery still reaches the stop check at the end of handleMessage, letting the service
		// stop once disconnected.
		sXmppConChangedReceiver = new BroadcastReceiver() {
			public void onReceive (Context context, Intent intent) {
				intent.setClass(XMPPService.this, XMPPService.class);
				onConnectionStatusChanged(
						intent.getIntExtra("old_state", 0),
						intent.getIntExtra(KEY_NEW_STATE, 0));
				startService(intent);
			}
		};

		IntentFilter intentFilter = new IntentFilter(XMPPService.ACTION_XMPP_CONNECTION_CHANGED);
		registerReceiver(sXmppConChangedReceiver, intentFilter);

		// Manager creation happens after the receiver is registered, so state changes the manager
		// broadcasts while starting up are caught.
		sXmppMgr = XmppManager.getInstance(this, this);
		sXmppMgr.setXmppMessageListener(xmppMessageListener);
		// Keep-alive pings are on by default; the PING intents switch them later.
		sXmppMgr.enablePing();
	}

	private void onConnectionStatusChanged(int oldStatus, int status) {
		Logger.d("<oldStatus> " + oldStatus + ":" +
				XmppManager.statusAsString(oldStatus) + " <status> " + status + ":" +
				XmppManager.statusAsString(status));
	}

	public int getConnectionStatus() {
		// Reports DISCONNECTED when no manager exists, which ServiceHandler relies on to decide
		// whether to stop.
		return sXmppMgr == null ? XmppManager.DISCONNECTED : sXmppMgr.getConnectionStatus();
	}

	@Override
	public void onDestroy() {
		Logger.d("onDestroy");
		super.onDestroy();
		// The receiver is unregistered only when a manager exists, and a manager is what caused it
		// to be registered. Disconnecting before dropping the reference leaves no live connection
		// behind.
		if(sXmppMgr != null){
			unregisterReceiver(sXmppConChangedReceiver);
			sXmppConChangedReceiver = null;
			sXmppMgr.xmppRequestStateChange(XmppManager.DISCONNECTED);// disconnect
			sXmppMgr.unRegisterPingPong();
			sXmppMgr = null;
		}

		if (sServiceLooper != null) {
			// Quitting the looper ends the HandlerThread and drops messages still queued; nulling
			// the handler makes sendToServiceHandler refuse new intents.
			sServiceLooper.quit();
		}
		sServiceLooper = null;
		sServiceHandler = null;
	}

	/**
	 * The "force" and "disconnect" extras together request a disconnect even before the thread
	 * check. ACTION_CONNECT with "disconnect" also disconnects. Missing network extras count as
	 * connected, so a bare network intent can only reconnect, and only from a WAITING state.
	 */
	void onHandleIntentTransportConnection(Intent intent) {
		if (intent.getBooleanExtra("force", false)
				&& intent.getBooleanExtra("disconnect", false)) {
			disconnectTransport();
		}

		// State changes must run on the service's HandlerThread; a call from any other thread
		// throws IllegalThreadStateException.
		if (Thread.currentThread().getId() != mHandlerThreadId) {
			throw new IllegalThreadStateException();
		}

		final String action = intent.getAction();
		final int initialState = getConnectionStatus();

		Logger.d("handling action '" + action + "' while in state "
				+ XmppManager.statusAsString(initialState));

		if (action.equals(ACTION_CONNECT)) {
			if (intent.getBooleanExtra("disconnect", false)) {
				disconnectTransport();
			} else {
				connectTransport();
			}
		} else if (action.equals(ACTION_DISCONNECT)) {
			disconnectTransport();
		} else if (action.equals(ACTION_NETWORK_STATUS_CHANGED)) {
			final boolean networkChanged = intent.getBooleanExtra("networkChanged", false);
			final boolean connectedOrConnecting = intent.getBooleanExtra("connectedOrConnecting", true);
			final boolean connected = intent.getBooleanExtra("connected", true);
			Logger.d("ACTION_NETWORK_STATUS_CHANGED " +
					"<networkChanged> " + networkChanged +
					" <connected> " + connected +
					" <connectedOrConnecting> " + connectedOrConnecting +
					" <state> " + XmppManager.statusAsString(initialState));
			// Losing the network while CONNECTED or CONNECTING parks the manager in
			// WAITING_FOR_NETWORK. Regaining it from either WAITING state requests CONNECTED. A
			// change of network while CONNECTED forces a disconnect followed by a connect.
			if (!connectedOrConnecting && (initialState == XmppManager.CONNECTED
					|| initialState == XmppManager.CONNECTING)) {
				sXmppMgr.xmppRequestStateChange(XmppManager.WAITING_FOR_NETWORK);
			} else if (connected && (initialState == XmppManager.WAITING_TO_CONNECT
					|| initialState == XmppManager.WAITING_FOR_NETWORK)) {
				sXmppMgr.xmppRequestStateChange(XmppManager.CONNECTED);
			}else if (networkChanged && initialState == XmppManager.CONNECTED) {
				disconnectTransport();
				connectTransport();
			}
		} else {
			Logger.d("Unexpected intent: " + action);
		}
	}

	/**
	 * Reads the new nick from the "unique_id" preference and applies it to every joined room; a
	 * failure in one room is printed and the loop moves on to the next.
	 */
	void onHandleNicknameChange() {
		final String newNick = sharedPreferences.getString("unique_id", null);
		if (!TextUtils.isEmpty(newNick)) {
            Object[] chatrooms = XmppMuc.joinedRooms.values().toArray();
			if (chatrooms != null && chatrooms.length > 0) {
				Chatroom data;
				MultiUserChat muc;
				for (int i = 0; i < chatrooms.length; i++) {
					data = (Chatroom) chatrooms[i];
					muc = data.chat;
					try {
						muc.changeNickname(newNick);
					} catch (XMPPException e) {
						e.printStackTrace();
					} catch (SmackException.NoResponseException e) {
						e.printStackTrace();
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Both transport helpers assume a manager exists, which holds on the handler thread once
	 * handleMessage has run its setup.
	 */
	void connectTransport() {
		sXmppMgr.xmppRequestStateChange(XmppManager.CONNECTED);
	}

	void disconnectTransport() {
		sXmppMgr.xmppRequestStateChange(XmppManager.DISCONNECTED);
	}
	
	/**
	 * Returns false, and the intent is lost, when the handler has already been torn down.
	 */
	public boolean sendToServiceHandler(int startId, Intent intent) {
        boolean ret = false;
        
		if (sServiceHandler != null) {
            android.os.Message msg = sServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            sServiceHandler.sendMessage(msg);
            ret = true;
		} else {
		    Logger.d("sendToServiceHandler() called with " +
					intent.getAction() + " when service handler is null");
		}
        return ret;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means the system restarted the sticky service; an explicit connect intent
		// is sent back through startService so it enters the normal handler path.
		if (intent == null){
			startService(new Intent(ACTION_CONNECT, null, this, XMPPService.class));
		}else {
			sendToServiceHandler(startId, intent);
		}

		return START_STICKY;
	}

	/**
	 * Routes each incoming message by type: chat to a direct notification (shown unless the sender
	 * is bound), groupchat to a room notification (always shown unless the room is open), and
	 * normal messages carrying a conference extension to an invitation. The registered
	 * XmppNewMessageListener receives every message, whatever its type.
	 */
	private final XmppMessageListener xmppMessageListener = new XmppMessageListener() {
		@Override
		public void newMessage(String from, String displayname, String messageBody,
							   String photoId, boolean silent_notification, Message.Type type, Message newMessage) {
			Logger.f("xmpp-service", "Message type: " + type + " <from> " + from + " <displayname> " + displayname +
					" <photoId> " + photoId);
			if (type == Message.Type.chat) {
				notifyClientMessage(from, displayname, messageBody, photoId,
						!mIsBoundTo.contains(from), silent_notification, false, false);
			} else if (type == Message.Type.groupchat) {
				notifyClientChatroomMessage(from, displayname, messageBody, true, silent_notification, false);
			} else if (type == Message.Type.normal) { //for chatroom invitation
				LinxGroupChatInvitation groupChatInvitation = (LinxGroupChatInvitation)
						newMessage.getExtension("jabber:x:conference");
				if (groupChatInvitation != null) {
					notifyClientChatroomInvitation(from, displayname, messageBody, !mIsBoundTo.contains(from),
							silent_notification, false);
				}
			}

			if (getNewMessageListener() != null) {
				getNewMessageListener().receivedNewMessage(from, messageBody, silent_notification, newMessage);
			}
		}

		@Override
		public void messageError(final String from, final String errorBody, final boolean silent_notification) {
			Logger.d("Message error");
			try {
				mMainHandler.post(new Runnable() {
					public void run() {
						setNotificationMessage(from, getString(R.string.notification_error), JidUtils.getName(from) + ": " + errorBody,
								getString(R.string.notification_error), null, null, false);
						notifyClient(from, JidUtils.getName(from), errorBody,
								!mIsBoundTo.contains(from), silent_notification, true, NOTIFY_MODE_ERROR);
						if (getNewMessageListener() != null) {
							getNewMessageListener().receivedMessageError(from, errorBody, silent_notification);
						}
					}
				});
			} catch (Exception e) {
				Logger.e("messageError:", e);
			}
		}
	};

	public void sendMessage(MessageItem messageItem) {
		sXmppMgr.sendMessage(messageItem);
	}

	public void sendFile(MessageItem messageItem) {
		sXmppMgr.sendFile(messageItem);
	}

	public void mute(String jid, boolean isMuted){
		if(isAuthenticated()){
			sXmppMgr.mute(jid, isMuted);
		}
	}

	public void resendMessage(Cursor cursor){
		sXmppMgr.resendMessage(cursor);
	}

	public void resendGroupChat(Cursor cursor){
		sXmppMgr.resendGroupChat(cursor);
	}

	private void addNotificationMGR() {
		mNotificationMGR = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	private void notifyClientMessage(String fromJid, String fromUserName, String message,
									 String photoId, boolean showNotification, boolean silent_notification, boolean is_error, boolean isFromFreeSMS) {
		// A fresh command per message, because execute mutates its fields and asynchronous
		// callbacks keep reading them.
		MessageNotification messageNotification = new MessageNotification();

		messageNotification.fromJid = fromJid;
		messageNotification.fromUserName = fromUserName;
		messageNotification.message = message;
		messageNotification.photoId = photoId;
		messageNotification.showNotification = showNotification;
		messageNotification.silent_notification = silent_notification;
		messageNotification.is_error = is_error;
		if (isFromFreeSMS) {
			messageNotification.notificationMode = NOTIFY_MODE_SMS;
		} else {
			messageNotification.notificationMode = NOTIFY_MODE_MESSAGE;
		}
		messageNotification.isFromFreeSMS = isFromFreeSMS;

		Logger.f("notify", "Current OpenedJid: " + currentOpenedMessageContactJid
				+ " FromJid: " + fromJid + " fromUserName: " + fromUserName);

		// A message from the conversation that is currently open clears that conversation's
		// notification and skips execute completely; setting silent_notification just before has
		// no effect on that path.
		if (!TextUtils.isEmpty(currentOpenedMessageContactJid)
				&& fromJid.equals(currentOpenedMessageContactJid)) {
			messageNotification.silent_notification = true;
			clearNotification(currentOpenedMessageContactJid);
			Logger.f("notify", "ClearNotifs");
		} else {
			Logger.f("notify", "EXECUTE");
			messageNotification.execute();

		}
	}

	private void notifyClientChatroomMessage(String fromJid, String fromChatroomName, String message,
		    boolean showNotification, boolean silent_notification, boolean is_error) {
		Logger.d("xmpp-msg", "notifyClientChatroomMessage");
		ChatroomMessageNotification chatroomMsgNotification = new ChatroomMessageNotification();

		chatroomMsgNotification.fromJid = fromJid;
		chatroomMsgNotification.fromChatroomName = fromChatroomName;
		chatroomMsgNotification.message = message;
		chatroomMsgNotification.showNotification = showNotification;
		chatroomMsgNotification.silent_notification = silent_notification;
		chatroomMsgNotification.is_error = is_error;
		chatroomMsgNotification.notificationMode = NOTIFY_MODE_CHATROOM_MESSAGE;

		Logger.d("xmpp-service", "CurrentOpenedJid: " + currentOpenedChatroomJid
		        + " FromJid: " + fromJid);
		// Same suppression as for direct messages, keyed by the room jid the UI reports as open.
		if (!TextUtils.isEmpty(currentOpenedChatroomJid)
				&& fromJid.equals(currentOpenedChatroomJid)) {
			chatroomMsgNotification.silent_notification = true;
			clearNotification(currentOpenedChatroomJid);
			Logger.f("notify-chatroom-msg", "ClearNotifs");
		} else {
			Logger.f("notify-chatroom-msg", "EXECUTE");
			chatroomMsgNotification.execute();
		}
    }

	private void notifyClientChatroomInvitation(String fromJid, String fromChatroomName, String message,
		    boolean showNotification, boolean silent_notification, boolean is_error) {
		Logger.d("xmpp-msg", "notifyClientChatroomInvitation");
		ChatroomInvitationNotification chatroomInvitationNotification = new ChatroomInvitationNotification();

		chatroomInvitationNotification.fromJid = fromJid;
		chatroomInvitationNotification.fromChatroomName = fromChatroomName;
		chatroomInvitationNotification.message = message;
		chatroomInvitationNotification.showNotification = showNotification;
		chatroomInvitationNotification.silent_notification = silent_notification;
		chatroomInvitationNotification.is_error = is_error;
		chatroomInvitationNotification.notificationMode = NOTIFY_MODE_CHATROOM_INVITATION;

		// Suppression here depends on the category list the UI shows, not on the sender, and it
		// clears only the notification stored for this sender.
		if (!TextUtils.isEmpty(currentOpenedChatroomCategory)
				&& currentOpenedChatroomCategory.equals("Invitations")) {
			clearNotification(fromJid);
			Logger.f("notify-chatroom-inv", "ClearNotifs");
		} else {
			Logger.f("notify-chatroom-inv", "EXECUTE");
			chatroomInvitationNotification.execute();
		}
    }

	protected void notifyClient(String fromJid, String fromUserName, String message,
								boolean showNotification, boolean silent_notification, boolean is_error, int notificationMode) {

		Logger.d("xmpp-service", "Silent Notif: " + silent_notification + " showNotif: " + showNotification);
		// A notification that should not be shown ends here, with a toast only when it is an
		// error.
		if (!showNotification) {
			if (is_error) {
				CoreApplication.showCenteredToast(this,
						getString(R.string.notification_error) + " " + message, Toast.LENGTH_LONG);
			}
			return;
		}

		mWakeLock.acquire();

		// setNotification methods store a count before calling here, so this check only makes a
		// silent notification audible when the count's key differs from fromJid, as with SMS-API
		// senders, or when no setNotification call came first.
		if (silent_notification && !notificationCount.containsKey(fromJid)) {
			silent_notification = false;
		}

		if (null != notiBuilder) {
			int notifyId;
			Logger.d("WHAT fromJid: " + fromJid);

			// A sender seen before reuses its id, so the new notification replaces the old one; a
			// new sender gets the next number.
			if (notificationId.containsKey(fromJid)) {
				notifyId = notificationId.get(fromJid);
			} else {
				++lastNotificationId;
				notifyId = lastNotificationId;
				notificationId.put(fromJid, notifyId);
			}

			// Default vibration is added only for audible notifications that both the system and
			// the user allow.
			if (!silent_notification && CoreApplication.isVibrationAllowedBySystem()
					&& CoreApplication.isMessageVibrationAllowedByUser()) {
				notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			Logger.d("WHAT notificationMode: " + notificationMode);
			switch (notificationMode) {
				case NOTIFY_MODE_MESSAGE:
					// This preference defaults to false, so a message notification is posted only
					// after the user enables it; the sound and vibration for audible messages play
					// either way.
					boolean canShowNotification = sharedPreferences.getBoolean("notification_message_show_notifications", false);
					if (canShowNotification) {
						Logger.d("jdjd", "Showing notification");
						mNotificationMGR.notify(notifyId, notiBuilder.build());
					}
					if (!silent_notification) {
						CoreApplication.playMessageNotificationSound();
						CoreApplication.vibrateMessageNotification();
					}
					break;
				case NOTIFY_MODE_CHATROOM_MESSAGE:
				case NOTIFY_MODE_CHATROOM_INVITATION:
					// Room messages and invitations share the chatroom preference and the chatroom
					// sound.
					canShowNotification = sharedPreferences.getBoolean("notification_chatroom_show_notifications", false);
					if (canShowNotification) {
						Logger.d("jdjd", "Showing notification");
						mNotificationMGR.notify(notifyId, notiBuilder.build());
					}
					if (!silent_notification) {
						CoreApplication.playChatroomNotificationSound();
						CoreApplication.vibrateChatroomNotification();
					}
					break;
				case NOTIFY_MODE_SMS:
					canShowNotification = sharedPreferences.getBoolean("notification_message_show_notifications", false);
					if (canShowNotification) {
						// SMS notifications have their sound and defaults cleared and play no
						// sound of their own.
						notiBuilder.setSound(null);
						notiBuilder.setDefaults(0);
						mNotificationMGR.notify(notifyId, notiBuilder.build());
					}
					break;
				default:
					// Error mode and any unlisted mode post regardless of preferences.
					mNotificationMGR.notify(notifyId, notiBuilder.build());
					break;
			}

		}

		mWakeLock.release();
	}

	/**
	 * Passing null re-enables notifications for every direct conversation.
	 */
	public void setCurrentOpenedMessageContactJid(String msgContactJid) {
		currentOpenedMessageContactJid = msgContactJid;
	}

	public void setCurrentOpenedChatroomCategory(String chatroomCategory) {
		currentOpenedChatroomCategory = chatroomCategory;
	}

	public void setCurrentOpenedChatroom(String chatroomJid) {
		Logger.d("xmpp-service", "Setting current opened chatroom JID: " + chatroomJid);
		currentOpenedChatroomJid = chatroomJid;
	}

	@SuppressLint("InlinedApi")
	private void setNotificationMessage(String fromJid, String title, String message,
			String ticker, Contact contact, Bitmap bitmap, boolean isFromFreeSMS) {

		// For SMS-API senders the jid is reduced to its name part, so the count, the launch
		// intent's data and the icon choice all use that name.
		boolean isFromAPI_NGIN = false;
		if (JidUtils.isFromAPI_NGIN(fromJid)) {
			fromJid = JidUtils.getName(fromJid);
			isFromAPI_NGIN = true;
		}

		int mNotificationCounter = 0;
		if (notificationCount.containsKey(fromJid)) {
			mNotificationCounter = notificationCount.get(fromJid);
		}

		// Counts start at 1; the second notification from the same key shows a badge of 2.
		mNotificationCounter++;
		notificationCount.put(fromJid, mNotificationCounter);

		Uri userNameUri = Uri.parse(fromJid);

		// When MainActivity is not running the tap opens it; otherwise it goes straight to the
		// messaging screen. The data URI is the sender key and the contact rides along as an
		// extra.
		if (!MainActivity.isRunning) {
			mNotificationMessagingIntent = new Intent(this, MainActivity.class);
		}else{
			mNotificationMessagingIntent = new Intent(this, MessagingActivity1.class);
		}
		mNotificationMessagingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mNotificationMessagingIntent.setData(userNameUri);
		mNotificationMessagingIntent.putExtra("contact", contact);
		Logger.f("notify", "<fromJid> " + fromJid + "<title> " + title +
				" <isFromAPI_NGIN> " + isFromAPI_NGIN);
		Logger.jsonToString("notify", contact);
		if (isFromAPI_NGIN) {
			Logger.f("notify", "isFromAPI_NGIN " + fromJid);
			mNotificationMessagingIntent.putExtra("free_sms", true);
		}
		// Request code 0 with FLAG_CANCEL_CURRENT: a matching earlier PendingIntent is cancelled
		// and replaced, so the extras on the newest notification are current.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				mNotificationMessagingIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		notiBuilder = new NotificationCompat.Builder(this);

		int defIcon = R.drawable.ic_contact_picture_holo_light;
		// Roster-style senders get the contact placeholder; others, such as phone numbers, get the
		// phone-contact icon.
		if ((contact != null && JidUtils.isJidEqualsDisplayname(fromJid, contact.displayname))
				|| JidUtils.isValidJid(fromJid)) {
			defIcon = R.drawable.ic_contact_picture_holo_light;
		}else {
			defIcon = R.drawable.ic_phonecontact;
		}

		// A supplied bitmap is scaled to the platform large-icon size on Honeycomb and later, or
		// to 40dp before that; without one, a default drawable is decoded at that size, and decode
		// failures leave the large icon unset.
		if (Utils.hasHoneycomb()) {
			int imageHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
			int imageWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);

			if (bitmap != null) {
				Bitmap largeIcon = Bitmap.createScaledBitmap(bitmap,
						imageWidth, imageHeight, false);
				notiBuilder.setLargeIcon(largeIcon);
			} else {
				if (JidUtils.equalsLINX(fromJid)) {
					defIcon = R.drawable.ic_launcher;
				}
				try {
					notiBuilder.setLargeIcon(ImageUtils.decodeSampledBitmapFromResource(
							getResources(), defIcon,
							imageWidth, imageHeight));
				} catch (OutOfMemoryError error) {
					error.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			int dimen = (int) getResources().getDimension(R.dimen.dp_40);
			if (bitmap != null) {
				Bitmap largeIcon = Bitmap.createScaledBitmap(bitmap,
						dimen, dimen, false);
				notiBuilder.setLargeIcon(largeIcon);
			} else {
				if (fromJid.equals(XMPPService.SERVICENAME)) {
					defIcon = R.drawable.ic_launcher;
				}
				try {
					notiBuilder.setLargeIcon(ImageUtils.decodeSampledBitmapFromResource(
							getResources(), defIcon,
							dimen, dimen));
				} catch (OutOfMemoryError error) {
					error.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		notiBuilder.setContentTitle(title);
		notiBuilder.setTicker(ticker);

		boolean isSingleEmojiMessage = false;
		String trimmedMsg = message.trim();
		// A message starting with ':' that TextFormatter reduces to whitespace is treated as
		// emoji-only and shown as a generic line instead of the raw text.
		if (trimmedMsg.length() > 0 && trimmedMsg.charAt(0) == ':') {
			String processedMsg = TextFormatter.removeSmiledText(CoreApplication.getContext(), trimmedMsg, 0, trimmedMsg.length());

			if (processedMsg.trim().length() == 0) {
				isSingleEmojiMessage = true;
			}
		}
		if (isSingleEmojiMessage) {
			notiBuilder.setContentText("You received an emoji message");
		} else {
			notiBuilder.setContentText(message);
		}
		
		notiBuilder.setSmallIcon(R.drawable.ic_launcher_small);
		if (mNotificationCounter > 1) {
			notiBuilder.setNumber(mNotificationCounter);
		}

		notiBuilder.setContentIntent(pendingIntent);
		notiBuilder.setAutoCancel(true).setWhen(System.currentTimeMillis());

		int color = Color.GREEN;

		// The LED blinks green, 300 ms on and 1000 ms off.
		notiBuilder.setLights(color, 300, 1000);//in milliseconds
	}

	private void searchUser(final String fromJid, final String fromUserName,
			final String message, final boolean showNotification,
			final boolean silent_notification, final boolean is_error,
			final int notificationMode) {
		// The search runs only with a network; offline the user gets a toast and no extra
		// notification.
		if (Connectivity.isConnected(this)) {
			RestUtil.searchByUIDorMIN(this, searchListener(fromJid,
					fromUserName, message, showNotification,
					silent_notification, is_error, notificationMode), RestUtil.errorListener("searchUser"), fromJid);
		} else {
			CoreApplication
					.showCenteredToast(this, getString(R.string.no_internet1), Toast.LENGTH_LONG);
		}
	}

	/**
	 * notifyClient runs only for an ok response whose data has both a user id and a photo id, and
	 * always in message mode, whatever mode was passed in. It posts the builder that is current at
	 * that time and does not rebuild it.
	 */
	private Response.Listener<RestResponse> searchListener(
			final String fromJid, final String fromUserName,
			final String message, final boolean showNotification,
			final boolean silent_notification, final boolean is_error,
			final int notificationMode) {
		return new Response.Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {

				if (response != null) {
					String jsonResponse = new Gson().toJson(response);
					Logger.d("searchListener - Response " + jsonResponse);

					if (!TextUtils.isEmpty(response.status)) {
						if (response.status.equals("ok")) {
							RestResponse.Data data = response.data;
							if (data != null) {
								String userId = data.userid;
								if (!TextUtils.isEmpty(userId)
										&& !TextUtils.isEmpty(data.photoId)) {
									notifyClient(fromJid, fromUserName, message,
											showNotification, silent_notification, is_error,
											NOTIFY_MODE_MESSAGE);
								}
							}
						}
					}
				}
			}
		};
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setNotificationChatroomMessage(String fromJid, String fromUserId, String title, String message,
                                        String ticker, boolean is_error, Bitmap chatroomBitmap) {

    	int mNotificationCounter = 0;
		if (notificationCount.containsKey(fromJid)) {
			mNotificationCounter = notificationCount.get(fromJid);
		}
		
		mNotificationCounter++;
		notificationCount.put(fromJid, mNotificationCounter);
		
		Uri userNameUri = Uri.parse(fromJid);

		if (!MainActivity.isRunning) {
			mNotificationChatIntent = new Intent(this, MainActivity.class);
		}else{
			mNotificationChatIntent = new Intent(this, ChatroomActivity2.class);
		}

		// SINGLE_TOP lets an already open chatroom screen receive the intent instead of stacking a
		// new copy.
		mNotificationChatIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mNotificationChatIntent.setData(userNameUri);
		mNotificationChatIntent.putExtra("chatroom", XmppMuc.joinedRooms.get(fromJid));

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());

		stackBuilder.addParentStack(MessagingActivity1.class);

		stackBuilder.addNextIntent(mNotificationChatIntent); 

		PendingIntent pendingIntent = 
				PendingIntent.getActivity(this, 0, mNotificationChatIntent, 0);

		notiBuilder = new NotificationCompat.Builder(this);

		// Rooms without an icon bitmap fall back to the default chatroom drawable at the same
		// sizes used for direct messages.
		int defIcon = R.drawable.default_chatroom_icon;
		if (Utils.hasHoneycomb()) {
			int imageHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
			int imageWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);

			if (chatroomBitmap != null) {
				Bitmap largeIcon = Bitmap.createScaledBitmap(chatroomBitmap,
						imageWidth, imageHeight, false);
				notiBuilder.setLargeIcon(largeIcon);
			} else {
				try {
					notiBuilder.setLargeIcon(ImageUtils.decodeSampledBitmapFromResource(
							getResources(), defIcon,
							imageWidth, imageHeight));
				} catch (OutOfMemoryError error) {
					error.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			int dimen = (int) getResources().getDimension(R.dimen.dp_40);
			if (chatroomBitmap != null) {
				Bitmap largeIcon = Bitmap.createScaledBitmap(chatroomBitmap,
						dimen, dimen, false);
				notiBuilder.setLargeIcon(largeIcon);
			} else {
				try {
					notiBuilder.setLargeIcon(ImageUtils.decodeSampledBitmapFromResource(
							getResources(), defIcon,
							dimen, dimen));
				} catch (OutOfMemoryError error) {
					error.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		notiBuilder.setContentTitle(title);
		notiBuilder.setTicker(ticker);

		// The same emoji-only check as for direct messages, with wording for a chat.
		boolean isSingleEmojiMessage = false;
		String trimmedMsg = message.trim();
		if (trimmedMsg.length() > 0 && trimmedMsg.charAt(0) == ':') {
			String processedMsg = TextFormatter.removeSmiledText(CoreApplication.getContext(), trimmedMsg, 0, trimmedMsg.length());
			
			if (processedMsg.trim().length() == 0) {
				isSingleEmojiMessage = true;
			}
		}
		if (isSingleEmojiMessage) {
			notiBuilder.setContentText("You received an emoji chat");
		} else {
			notiBuilder.setContentText(message);
		}

		notiBuilder.setSmallIcon(R.drawable.ic_launcher_small);
		if (mNotificationCounter > 1) {
			notiBuilder.setNumber(mNotificationCounter);
		}

		notiBuilder.setContentIntent(pendingIntent);
		notiBuilder.setAutoCancel(true).setWhen(System.currentTimeMillis());

		int color = Color.GREEN;

		notiBuilder.setLights(color, 300, 1000);//in milliseconds
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setNotificationChatroomInvitation(String fromJid, String fromUserId, String title, String message,
                                        String ticker, boolean is_error, Bitmap chatroomBitmap) {

    	int mNotificationCounter = 0;
		if (notificationCount.containsKey(fromJid)) {
			mNotificationCounter = notificationCount.get(fromJid);
		}

		mNotificationCounter++;
		notificationCount.put(fromJid, mNotificationCounter);

		Uri userNameUri = Uri.parse(fromJid);

		if (!MainActivity.isRunning) {
			mNotificationChatIntent = new Intent(this, MainActivity.class);
		}else{
			mNotificationChatIntent = new Intent(this, ChatroomListActivity.class);
		}

		String groupName = "Invitations";
		mNotificationChatIntent.putExtra("get_rooms", groupName);
		// CLEAR_TOP brings an existing room list to the front with the screens above it closed.
		mNotificationChatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mNotificationChatIntent.setData(userNameUri);
		mNotificationChatIntent.putExtra("chatroom", XmppMuc.joinedRooms.get(fromJid));

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());

		stackBuilder.addParentStack(MessagingActivity1.class);

		stackBuilder.addNextIntent(mNotificationChatIntent);

		PendingIntent pendingIntent =
				PendingIntent.getActivity(this, 0, mNotificationChatIntent, 0);

		notiBuilder = new NotificationCompat.Builder(this);

		int defIcon = R.drawable.default_chatroom_icon;
		if (Utils.hasHoneycomb()) {
			int imageHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
			int imageWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);

			if (chatroomBitmap != null) {
				Bitmap largeIcon = Bitmap.createScaledBitmap(chatroomBitmap,
						imageWidth, imageHeight, false);
				notiBuilder.setLargeIcon(largeIcon);
			} else {
				try {
					notiBuilder.setLargeIcon(ImageUtils.decodeSampledBitmapFromResource(
							getResources(), defIcon,
							imageWidth, imageHeight));
				} catch (OutOfMemoryError error) {
					error.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			int dimen = (int) getResources().getDimension(R.dimen.dp_40);
			if (chatroomBitmap != null) {
				Bitmap largeIcon = Bitmap.createScaledBitmap(chatroomBitmap,
						dimen, dimen, false);
				notiBuilder.setLargeIcon(largeIcon);
			} else {
				try {
					notiBuilder.setLargeIcon(ImageUtils.decodeSampledBitmapFromResource(
							getResources(), defIcon,
							dimen, dimen));
				} catch (OutOfMemoryError error) {
					error.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		notiBuilder.setContentTitle(title);
		notiBuilder.setTicker(ticker);
		notiBuilder.setContentText(message);

		notiBuilder.setSmallIcon(R.drawable.ic_launcher_small);
		if (mNotificationCounter > 1) {
			notiBuilder.setNumber(mNotificationCounter);
		}

		notiBuilder.setContentIntent(pendingIntent);
		notiBuilder.setAutoCancel(true).setWhen(System.currentTimeMillis());

		int color = Color.GREEN;

		notiBuilder.setLights(color, 300, 1000);//in milliseconds
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private int getWidth(){
        int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
        
        return width;
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private int getHeight(){
        int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
        
        return height;
    }
    
	/**
	 * Drops the count so the next notification from this jid starts again at 1; its notification
	 * id is kept.
	 */
	public void resetNotificationCounter(String userJid) {
		notificationCount.remove(userJid);
	}
	
	/**
	 * Cancels the posted notification for this key using the stored id; unknown keys do nothing,
	 * and the unread count is left as it is.
	 */
	public void clearNotification(String Jid) {
		Logger.d("<notificationIds> " + notificationId.toString());
		if (notificationId.containsKey(Jid)) {
			int notifyId = notificationId.get(Jid);
			mNotificationMGR.cancel(notifyId);
		}
	}

	/**
	 * Passes typing updates to the manager, ignored until a manager exists.
	 */
	public void updateChatState(String account, String user, CharSequence text) {
		if(sXmppMgr != null){
			sXmppMgr.onComposing(account, user, text);
		}
	}

	public void sendPacket(Stanza packet) {
		if(sXmppMgr != null){
			sXmppMgr.sendPacket(packet);
		}
	}

	/**
	 * Room operations answer false, null or an empty list while not authenticated, so callers
	 * cannot tell an offline service from a refused request.
	 */
	public boolean isCurrentUserJoinedToRoom(String roomJid) {
		return isAuthenticated() ? sXmppMgr.isCurrentUserJoinedToRoom(roomJid) : false;
	}

	public Chatroom joinRoom(String roomJid, String node, String group, String nickname) {
		return isAuthenticated() ? sXmppMgr.joinRoom(roomJid, node, group, nickname) : null;
	}

	public boolean leaveRoom(String roomJid) {
		return sXmppMgr.leaveRoom(roomJid);
	}

	public boolean deleteRoom(String roomJid) {
		return isAuthenticated() ? sXmppMgr.deleteRoom(roomJid) : false;
	}

	public Chatroom createRoom(String name, String description, String nick, String node, String nodeName, String language, int isPublic,
							   ArrayList<Object> buddies, String category) {

		return isAuthenticated() ? sXmppMgr.createRoom(name, description, nick, node,
				nodeName, language, isPublic, buddies, category) : null;
	}

	public ArrayList<Affiliate> getBannedOccupantsFromRoom(String roomJid) {
		// A fresh empty list instead of null keeps callers from needing a null check.
		return isAuthenticated() ? sXmppMgr.getBannedOccupantsFromRoom(roomJid) : new ArrayList<Affiliate>();
	}

	/**
	 * Returns false without contacting the server when not authenticated.
	 */
	public boolean inviteBuddiesToAGroupchat(ArrayList<Object> buddies, String nick, String name,
							  String node, String roomJid,  String category) {
		boolean sent = false;
		if (isAuthenticated()) {
			sent = sXmppMgr.inviteBuddiesToAGroupchat(buddies, nick, name,
					node, roomJid, category);
		}

		return sent;
	}

	/**
	 * False while no manager exists, before the first intent is handled and after onDestroy.
	 */
	public boolean isAuthenticated() {
		return sXmppMgr != null ? sXmppMgr.isAuthenticated() : false;
	}

	/**
	 * Returns false when not authenticated; otherwise it passes on the manager's result.
	 */
	public boolean sendGroupChat(GroupChatItem groupChatItem) {
		boolean sent = false;
		if (isAuthenticated()) {
			sent = sXmppMgr.sendGroupChat(groupChatItem);
		}

		return sent;
	}

	public void sendGroupChatFile(GroupChatItem groupChatItem) {
		if(isAuthenticated()) {
			sXmppMgr.sendGroupChatFile(groupChatItem);
		}
	}

	/**
	 * Holds a single listener; a new setter call replaces the previous one, and null stops the
	 * forwarding.
	 */
	public XmppNewMessageListener getNewMessageListener() {
		return newMessageListener;
	}

	public void setNewMessageListener(XmppNewMessageListener newMessageListener) {
		this.newMessageListener = newMessageListener;
	}

	public void addBuddy(String userID) {
		if(isAuthenticated()){
			sXmppMgr.addBuddy(userID);
		}
	}

	public void removeBuddy(String userID, boolean deleteFromRosterDB) {
		if(isAuthenticated()){
			sXmppMgr.removeBuddy(userID, deleteFromRosterDB);
		}
	}

	/**
	 * One entry point for both directions: block chooses blockUser or unblockUser on the manager.
	 */
	public void blockUnblockUser(String jid, boolean block){
		if(isAuthenticated()){
			if(block){
				sXmppMgr.blockUser(jid);
			}else{
				sXmppMgr.unblockUser(jid);
			}
		}
	}

	public void getBlockList(){
		if(isAuthenticated()){
			sXmppMgr.getBlockedList();
		}
	}

	/**
	 * Reports false when not authenticated, whatever the real block state.
	 */
	public boolean isJidBlocked(String jid){
		boolean isBlocked = false;
		if(isAuthenticated()){
			isBlocked = sXmppMgr.isJidBlocked(jid);
		}
		return isBlocked;
	}

	public void kickOccupant(String roomJidWNick){
		if(isAuthenticated()){
			sXmppMgr.kickOccupant(roomJidWNick);
		}
	}

	/**
	 * The occupant arguments are room jids with a nick, as the parameter names show; each
	 * moderation call returns false without contacting the manager when not authenticated.
	 */
	public boolean banOccupant(String roomJidWNick){
		boolean success = false;
		if(isAuthenticated()){
			success = sXmppMgr.banOccupant(roomJidWNick);
		}

		return success;
	}

	public boolean unbanOccupant(String roomJidWNick){
		boolean success = false;
		if(isAuthenticated()){
			success = sXmppMgr.unbanOccupant(roomJidWNick);
		}

		return success;
	}

	/**
	 * Silencing maps to the manager's voice mute of the occupant.
	 */
	public boolean silenceOccupant(String jid){
		boolean success = false;
		if(isAuthenticated()){
			success = sXmppMgr.voiceMuteOccupant(jid);
		}

		return success;
	}

	public boolean unsilenceOccupant(String jid){
		boolean success = false;
		if(isAuthenticated()){
			success = sXmppMgr.voiceUnmuteOccupant(jid);
		}

		return success;
	}

	/**
	 * Grants admin through the manager, or returns false when not authenticated.
	 */
	public boolean assignOccupantAsAdmin(String jid){
		boolean success = false;
		if(isAuthenticated()){
			success = sXmppMgr.assignOccupantAsAdmin(jid);
		}

		return success;
	}

	public boolean unassignOccupantAsAdmin(String jid){
		boolean success = false;
		if(isAuthenticated()){
			success = sXmppMgr.unassignOccupantAsAdmin(jid);
		}

		return success;
	}
}
