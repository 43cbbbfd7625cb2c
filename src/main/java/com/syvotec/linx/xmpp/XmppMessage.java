/*
 * Sends chat stanzas over an XMPP connection and forwards each incoming message stanza to a
 * background service. registerListener stores the manager and, whenever the manager reports a new
 * connection that is connected and authenticated, adds a message listener that serializes each
 * received stanza to XML and passes it in an Intent to XmppMessageHandlerService. The sending
 * methods build Smack Message stanzas with a delivery-receipt request and, when both a label and a
 * value are present, a jabber:x:linxdata "x" extension. Single-recipient sends go through
 * sendPacket, which sends only while the manager reports authentication, and the outcome is then
 * written to the local database. Sending uses the connection stored by the connection-change
 * callback, so registerListener must have run first.
 */
package com.syvotec.linx.xmpp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.service.BitmapWorkerTask;
import com.syvotec.linx.service.XmppMessageHandlerService;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StringUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.address.MultipleRecipientManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class XmppMessage
{
	/**
	 * Namespace of the extension that carries one label/value pair next to the body; each sender
	 * pairs it with ELEMENT.
	 */
	public static final String NAMESPACE_LINX_DATA = "jabber:x:linxdata";
	public static final String ELEMENT = "x"; 

	/**
	 * Replaced each time the manager reports a new connection; sendPacket and sendGroupMessage use
	 * whichever connection was stored last.
	 */
	private XMPPConnection mXmppConnection;

	/**
	 * Shared instance created lazily by getInstance; the context from the first call is the one
	 * later used to start the service.
	 */
	private static XmppMessage mXmppMsg;
	/**
	 * Kept so that a later registration can remove the earlier listener before adding a new one.
	 */
	private StanzaListener mPacketListener;
	/**
	 * Null until registerListener runs, and sendPacket refuses to send while it is null.
	 */
	private XmppManager xmppMgr;
	private Context mContext;

	private static void executeExceptionHandler(final XmppMessageMode mode, Throwable th)
	{
		if (th != null) {
			th.printStackTrace();
			if (th instanceof NoSuchAlgorithmException) {
				switch(mode) {
					default:
						break;
				}
			} else if (th instanceof SmackException.NotConnectedException) {
				switch(mode) {
					default:
						break;
				}
			} else if (th instanceof SmackException.NoResponseException) {
				switch(mode) {
					default:
						break;
				}
			}
		}
	}

	public XmppMessage(Context context) {
		mContext = context;
	}

	/**
	 * The context argument matters only on the first call; later calls return the existing
	 * instance unchanged.
	 */
	public static XmppMessage getInstance(Context ctx) {
		if (mXmppMsg == null) {
			mXmppMsg = new XmppMessage(ctx);
		}
		return mXmppMsg;
	}

	public void registerListener(XmppManager xmpp_mgr) {
		xmppMgr = xmpp_mgr;
		XmppConnectionChangeListener xConnListener = new XmppConnectionChangeListener()
		{
			@Override
			public void newConnection(XMPPConnection connection) {
				
				mXmppConnection = connection;
				try {
					// A connection that is not both connected and authenticated is still stored
					// but gets no listener, so incoming messages are not forwarded until a later
					// notification.
					if (mXmppConnection.isConnected() && mXmppConnection.isAuthenticated()) {
						Logger.d("Register message listener");
						Logger.f("rejoin", "Register message listener");
						registerMessageListener(mXmppConnection);
					}
				} catch (Exception ex) {
					Logger.e("Failed to setup XMPP Message.", ex);
				}
			}
		};
		xmpp_mgr.registerConnectionChangeListener(xConnListener);
	}

	public void registerMessageListener(XMPPConnection connection)
	{
		// Removes the previously created listener from the connection passed in before a new one
		// is created.
		if (mPacketListener != null)
			connection.removeAsyncStanzaListener(mPacketListener);

		// Only Message stanzas pass this filter, so presence and IQ stanzas never reach the
		// listener.
		StanzaTypeFilter msgFilter = new StanzaTypeFilter(Message.class);
		mPacketListener = new StanzaListener() {
			public void processPacket(Stanza packet) {
				Logger.f("xmpp-msg", "RECV-MSG " + packet.toXML());
				if (packet != null) {
					Intent intent = new Intent(CoreApplication.getContext(), XmppMessageHandlerService.class);
					// The stanza travels as its XML string, so parsing and storage happen in the
					// service rather than in this callback.
					intent.putExtra("stanza", packet.toXML().toString());
					mContext.startService(intent);
				}
			}
		};
		connection.addAsyncStanzaListener(mPacketListener, msgFilter);	
	}

	/**
	 * Returns true only when the manager is set and authenticated and sendStanza throws nothing;
	 * true means the stanza went to the connection, not that the peer received it.
	 */
	public boolean sendPacket(Stanza stanza_msg)
	{
		boolean result = false;

		if ((xmppMgr != null) && xmppMgr.isAuthenticated()) {
			Logger.d(" <isAuthenticated> " + xmppMgr.isAuthenticated() + " <newMessage> " + stanza_msg.toXML());
			try {
				mXmppConnection.sendStanza(stanza_msg);
				result = true;
			} catch (IllegalStateException e) {
				Logger.e("IllegalStateException: ", e);
			} catch (Exception e) {
				Logger.e("Exception: ", e);
			}
		}
		return result;
	}

	public void sendMessage(MessageItem msg_item) {
		if (msg_item != null) {
			boolean sent = false;
			Logger.d("<toJID> " + msg_item.jid + " <message> " + msg_item.message);
			// A null item, or one with an empty jid or message, is neither sent nor stored.
			if (!TextUtils.isEmpty(msg_item.jid) && !TextUtils.isEmpty(msg_item.message)) {
				org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(msg_item.jid, org.jivesoftware.smack.packet.Message.Type.chat);
				newMessage.setBody(msg_item.message);
				newMessage.addExtension(new DeliveryReceiptRequest());

				if (!TextUtils.isEmpty(msg_item.label) && !TextUtils.isEmpty(msg_item.value)) {
					DefaultExtensionElement linx = new DefaultExtensionElement(XmppMessage.ELEMENT, XmppMessage.NAMESPACE_LINX_DATA);
					linx.setValue(msg_item.label, msg_item.value);
					newMessage.addExtension(linx);
				}
				sent = sendPacket(newMessage);
				// The id is copied onto the item so the stored row carries the id the stanza went
				// out with.
				msg_item.packet_id = newMessage.getStanzaId();
				Logger.d(" <sent> " + sent + " <getPacketID> " + msg_item.packet_id);
				// Device and server dates both get the same UTC time taken at send time.
				long eventTime = StringUtils.getCurrentDeviceDateUTC();
				msg_item.device_date = eventTime;
				msg_item.server_date = eventTime;

				// The row is stored whether or not sending worked, so a failed message is still
				// kept with status 3.
				if (sent)
					msg_item.delivery_status = 1;
				else
					msg_item.delivery_status = 3;

				DatabaseUtils.addChatMessageToDB(msg_item);
			}
		}
	}

	public void sendFile(MessageItem msg_item) {
		Logger.d("upload-service", "sendFile()");
		if (msg_item != null) {
			Logger.f("loc", "<toJID> " + msg_item.jid + " <url/filename> " + msg_item.url + " <desc> " + msg_item.urlDesc);
			msg_item.direction = 1;
			Message msg = new Message();
			msg.setType(Message.Type.chat);
			String stanzaId = msg.getStanzaId();
			// Example: an item whose packet_id is "abc" is sent as "abc"; an item with an empty
			// packet_id takes the id Smack generated for the new Message.
			if (!TextUtils.isEmpty(msg_item.packet_id))
				stanzaId = msg_item.packet_id;
			msg_item.packet_id = stanzaId;
			msg.setStanzaId(stanzaId);
			msg.setTo(msg_item.jid);
			if (!TextUtils.isEmpty(msg_item.message))
				msg.setBody(msg_item.message);

			OutOfBandData oob = new OutOfBandData(msg_item.url, msg_item.urlDesc);
			msg.addExtension(oob);
			msg.addExtension(new DeliveryReceiptRequest());

			if (!TextUtils.isEmpty(msg_item.label) && !TextUtils.isEmpty(msg_item.value)) {
				DefaultExtensionElement linx = new DefaultExtensionElement(XmppMessage.ELEMENT, XmppMessage.NAMESPACE_LINX_DATA);
				linx.setValue(msg_item.label, msg_item.value);
				msg.addExtension(linx);
			}
			boolean sent = sendPacket(msg);
			Logger.f("loc", " <sent> " + sent + " <stanzaId> " + stanzaId);
			msg_item.delivery_status = sent ? 1 : 3;
			// Replaces the stored text after sending: "local" gives "You sent a sticker",
			// "messagebox" keeps the original message, "single_emoji" stores the url, and anything
			// else gives "You sent a photo".
			String body = "You sent a ";
			if (msg_item.urlDesc.equals("local"))
				body += "sticker";
			else if (msg_item.urlDesc.equals("messagebox"))
				body = msg_item.message;
			else if (msg_item.urlDesc.equals("single_emoji"))
				body = msg_item.url;
			else
				body += "photo";
			msg_item.message = body;
			// Uses epoch milliseconds from the system clock, unlike the StringUtils helper used in
			// sendMessage, and leaves server_date as it was.
			msg_item.device_date = System.currentTimeMillis();
			DatabaseUtils.addOrUpdateMessageViaPacketId(msg_item);
		}
	}

	/**
	 * Sends one body to several JIDs through multiple-recipient addressing; it skips sendPacket's
	 * authentication check and stores nothing in the database.
	 */
	public void sendGroupMessage(ArrayList<String> toJIDs, String body) {
		org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message();
		newMessage.setBody(body);
		// Add request for delivery receipt
		newMessage.addExtension(new DeliveryReceiptRequest());
		try {
			// Null cc and bcc lists, so every JID goes into the to list.
			MultipleRecipientManager.send(mXmppConnection, newMessage, toJIDs, null, null);
		} catch (XMPPException xmppe) {
			Logger.e("MultipleRecipientManager.send: ", xmppe);
		} catch (SmackException.NoResponseException noRes) {
			executeExceptionHandler(XmppMessageMode.SEND_GRP_MSG, noRes);
		} catch (SmackException.FeatureNotSupportedException fnsupported) {
			fnsupported.printStackTrace();
		} catch (SmackException.NotConnectedException notConnected) {
			executeExceptionHandler(XmppMessageMode.SEND_GRP_MSG, notConnected);
		}
	}

	/**
	 * Rebuilds a message from the cursor's current row and sends it again; any exception is only
	 * logged, so the row's status stays unchanged.
	 */
	public void resendMessage(Cursor cursor) {
		try {
			if (cursor != null) {
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				// Kept apart because the resend gets a new stanza id, while the database row is
				// still located by the old one.
				String old_packet_id = cursor.getString(cursor.getColumnIndex("pid"));
				MessageItem msg_item = new MessageItem();
				msg_item.message = cursor.getString(cursor.getColumnIndex("message"));
				msg_item.jid = cursor.getString(cursor.getColumnIndex("jid"));
				msg_item.name = cursor.getString(cursor.getColumnIndex("name"));
				msg_item.url = cursor.getString(cursor.getColumnIndex("url"));
				msg_item.urlDesc = cursor.getString(cursor.getColumnIndex("url_desc"));
				msg_item.label = cursor.getString(cursor.getColumnIndex("data_key"));
				msg_item.value = cursor.getString(cursor.getColumnIndex("data_value"));
				msg_item.direction = cursor.getInt(cursor.getColumnIndex("from_me"));
				msg_item.device_date = cursor.getLong(cursor.getColumnIndex("date"));
				msg_item.server_date = cursor.getLong(cursor.getColumnIndex("server_date"));
				msg_item.packet_id = cursor.getString(cursor.getColumnIndex("pid"));

				org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(msg_item.jid, org.jivesoftware.smack.packet.Message.Type.chat);
				newMessage.setBody(msg_item.message);
				newMessage.addExtension(new DeliveryReceiptRequest());

				if (!TextUtils.isEmpty(msg_item.label) && !TextUtils.isEmpty(msg_item.value)) {
					DefaultExtensionElement linx = new DefaultExtensionElement(XmppMessage.ELEMENT, XmppMessage.NAMESPACE_LINX_DATA);
					linx.setValue(msg_item.label, msg_item.value);
					newMessage.addExtension(linx);
				}
				// When a preview failed, the message is handed to BitmapWorkerTask with the stored
				// id instead of being sent here, and no status is written in this branch.
				if (msg_item.urlDesc.equals("preview-failed")) {
					// Try the disk cache first, else decode from the file
					Bitmap bitmap = VolleySingleton.getInstance(mContext)
							.getDiskLruImageCache().getBitmap(msg_item.url);
					if (bitmap == null) {
						bitmap = ImageUtils.decodeBitmapFromFile(msg_item.url);
					}

					Logger.f("preview", "(bitmap != null) ? " + (bitmap != null));
					// If neither the cache nor the file yields a bitmap, nothing is sent or
					// updated.
					if (bitmap != null) {
						newMessage.setStanzaId(msg_item.packet_id);
						BitmapWorkerTask task = new BitmapWorkerTask(CoreApplication.getContext(), msg_item.jid, msg_item.name, bitmap, newMessage);
						task.execute(bitmap);
					}
				} else {
					// Example: a row with pid "old1" resent as stanza "new9" is looked up by
					// "old1" and given packet id "new9" plus the new status.
					String new_packet_id = newMessage.getStanzaId();
					boolean sent = sendPacket(newMessage);
					msg_item.packet_id = new_packet_id;
					Logger.d("<toJID> " + msg_item.jid + " <message> " + msg_item.message + " <id> " + _id + " <sent> " + sent);

					if (sent) {
						msg_item.delivery_status = 1;
						Logger.d(" <isAuthenticated> " + xmppMgr.isAuthenticated() + " <Resend newMessage> " + newMessage.toXML());
					} else {
						msg_item.delivery_status = 3;
					}
					DatabaseUtils.changeMessageDeliveryStatus(old_packet_id, msg_item);
				}
			}
		} catch (Exception e) {
			Logger.e("Exception: ", e);
		}
	}

	/**
	 * Its only value is passed by sendGroupMessage when it hands an exception to
	 * executeExceptionHandler.
	 */
	private static enum XmppMessageMode
	{
		SEND_GRP_MSG
	}
}
