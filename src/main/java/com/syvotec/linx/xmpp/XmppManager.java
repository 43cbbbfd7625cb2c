/*
 * Drives the connection through the synchronized xmppRequestStateChange. connect builds a TCP
 * connection from the stored account and preferred host, hands it to every registered listener and
 * the message listener, logs in, then arms the error and ping listeners and broadcasts each state
 * through changeState. Losses reported by the connection or by PingManager go through
 * onConnectionLost. Retries run through mReconnect on the main looper, which sends ACTION_CONNECT
 * back to the service. Typing state lives in mComposingTo with one alarm per user, the block list
 * is cached in mBlockedJids, and the remaining methods delegate to the XmppMessage, XmppMuc and
 * XmppRoster singletons.
 */
package com.syvotec.linx.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.GroupChatItem;
import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.receiver.ComposingPausedBroadcastReceiver;
import com.syvotec.linx.service.DiscoService;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Singleton owning the XMPP connection: the connection state machine (1 disconnected,
 * 2 connecting, 3 connected, 4 disconnecting, 5 waiting to connect, 6 waiting for network),
 * broadcast as com.syvotec.linx.action.XMPP.CONNECTION_CHANGED, login with the stored account,
 * ping, chat states and blocking, and the entry point to XmppMessage, XmppMuc and XmppRoster,
 * which it hands each new connection. State changes are requested from XMPPService's thread.
 */
public class XmppManager
{
	public static final int DISCONNECTED = 1;
	public static final int CONNECTING = 2;
	public static final int CONNECTED = 3;
	public static final int DISCONNECTING = 4;
	public static final int WAITING_TO_CONNECT = 5;
	public static final int WAITING_FOR_NETWORK = 6;

	/** The XMPP domain of every user JID (see JidUtils.getAccount). */
	static final String DOMAIN = "chat.example";
	static final String NAMESPACE_BLOCKING = "urn:xmpp:blocking";
	/** Seconds between XEP-0199 pings while ping is enabled. */
	static final int PING_INTERVAL = 60;
	/**
	 * Milliseconds that mReconnect waits, after a failed connect or a WAITING_TO_CONNECT request,
	 * before asking the service to connect again.
	 */
	static final long RECONNECT_DELAY = 10000;
	/** A composing state turns into paused after this many ms without a new onComposing. */
	static final long PAUSED_DELAY = 5000;

	/**
	 * Assigned only by getInstance when it is null, so every caller shares one connection and one
	 * state.
	 */
	private static XmppManager sXmppManager;

	private final Context mContext;
	/**
	 * Bound to the main looper, so delayed reconnects run on the main thread whichever thread
	 * posted them; removeCallbacks on it cancels a pending retry.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write, so connect can iterate while another thread registers. Nothing in this class
	 * removes a listener.
	 */
	private final List<XmppConnectionChangeListener> mConnectionChangeListeners = new CopyOnWriteArrayList<XmppConnectionChangeListener>();
	/**
	 * Users last sent composing; onPaused sends paused only to users still in this set.
	 */
	private final Set<String> mComposingTo = new HashSet<String>();
	/**
	 * The jids from the last block-list reply. Every access synchronizes on the set itself.
	 */
	private final Set<String> mBlockedJids = new HashSet<String>();
	/**
	 * Readers on other threads copy this field to a local before checking it, so a concurrent
	 * closeConnection that sets it to null cannot intervene between the null check and the use.
	 */
	private volatile XMPPTCPConnection mConnection;
	/**
	 * Written only by changeState; getConnectionStatus reads it without the lock.
	 */
	private volatile int mStatus = DISCONNECTED;
	/**
	 * Outlives each connection: connect calls applyPing after every login, so a setting made while
	 * offline still takes effect.
	 */
	private boolean mPingEnabled;
	private XmppMessageListener mXmppMessageListener;

	public enum XmppManagerMode {
		GET_SUB_CATEGORIES
	}

	public interface OnConnectivityChangeReceivedListener {
		void updateStatusStr(int status, String statusStr);
	}

	/**
	 * Goes back through the service rather than calling connect directly, so a retry follows the
	 * same path as any other connect request.
	 */
	private final Runnable mReconnect = new Runnable() {
		@Override
		public void run() {
			CoreApplication.startServiceIntent(mContext, XMPPService.ACTION_CONNECT);
		}
	};

	/**
	 * closeConnection removes this listener before disconnecting, so only a close on error of a
	 * live session reaches onConnectionLost.
	 */
	private final ConnectionListener mConnectionListener = new AbstractConnectionListener() {
		@Override
		public void connectionClosedOnError(Exception e) {
			Logger.e("XMPP connection closed on error", e);
			onConnectionLost();
		}
	};

	private final PingFailedListener mPingFailedListener = new PingFailedListener() {
		@Override
		public void pingFailed() {
			Logger.e("XMPP ping failed");
			onConnectionLost();
		}
	};

	/**
	 * Hands this manager to the three helper singletons once, when the singleton is built.
	 */
	private XmppManager(Context context) {
		mContext = context;
		XmppMessage.getInstance(context).registerListener(this);
		XmppMuc.getInstance(context).registerListener(this);
		XmppRoster.getInstance(context).registerListener(this);
	}

	public static XmppManager getInstance(Context context) {
		return getInstance(context, null);
	}

	/**
	 * The service, when given, is the context of a manager created by this call.
	 */
	public static synchronized XmppManager getInstance(Context context, XMPPService service) {
		if (sXmppManager == null) {
			// Keeps only an application context. On a later call the arguments are ignored and the
			// existing manager is returned.
			sXmppManager = new XmppManager((service != null ? service : context).getApplicationContext());
		}
		return sXmppManager;
	}

	/**
	 * Unknown codes map to an empty string, for example the 0 that onConnectivityChangeReceived
	 * reads when the extra is missing.
	 */
	public static String statusAsString(int status) {
		switch (status) {
			case DISCONNECTED:
				return "Disconnected";
			case CONNECTING:
				return "Connecting...";
			case CONNECTED:
				return "Connected";
			case DISCONNECTING:
				return "Disconnecting...";
			case WAITING_TO_CONNECT:
				return "Waiting to connect...";
			case WAITING_FOR_NETWORK:
				return "Waiting for network...";
			default:
				return "";
		}
	}

	/**
	 * Handles a CONNECTION_CHANGED broadcast: stores the new state as the last known one and hands
	 * it with its text to the listener, if any.
	 */
	public static void onConnectivityChangeReceived(Context context, Intent intent, OnConnectivityChangeReceivedListener listener) {
		// Defaults to 0 when the broadcast lacks the extra, and that 0 is then stored as the
		// state.
		int status = intent.getIntExtra(XMPPService.KEY_NEW_STATE, 0);
		XmppStatus.getInstance(context).setState(status);
		if (listener != null) {
			listener.updateStatusStr(status, statusAsString(status));
		}
	}

	public static void executeExceptionHandler(XmppManagerMode mode, Exception e) {
		Logger.e("XmppManager " + mode, e);
	}

	/**************************************************************************
	 * Connection
	 */

	public void registerConnectionChangeListener(XmppConnectionChangeListener listener) {
		// A listener added while a connection exists gets it at once, instead of waiting for the
		// next connect.
		mConnectionChangeListeners.add(listener);
		if (mConnection != null) {
			listener.newConnection(mConnection);
		}
	}

	public int getConnectionStatus() {
		return mStatus;
	}

	public boolean isXmppConnected() {
		XMPPTCPConnection connection = mConnection;
		return connection != null && connection.isConnected();
	}

	public boolean isAuthenticated() {
		XMPPTCPConnection connection = mConnection;
		return connection != null && connection.isAuthenticated();
	}

	public XMPPTCPConnection getXmppTCPConnection() {
		return mConnection;
	}

	/**
	 * 3 connects unless connected or connecting; 1 disconnects; 6 drops the connection until the
	 * network is back; 5 drops it and retries after RECONNECT_DELAY.
	 */
	public synchronized void xmppRequestStateChange(int newState) {
		Logger.d("xmppRequestStateChange " + statusAsString(mStatus) + " -> " + statusAsString(newState));
		switch (newState) {
			case CONNECTED:
				// A repeated request while connecting or connected is ignored. From any other
				// state, including WAITING_TO_CONNECT, a pending retry is cancelled first so that
				// it does not start a second attempt.
				if (mStatus != CONNECTED && mStatus != CONNECTING) {
					mHandler.removeCallbacks(mReconnect);
					connect();
				}
				break;
			case DISCONNECTED:
				// Cancelled even when already disconnected, so a pending retry cannot reconnect
				// after a deliberate disconnect.
				mHandler.removeCallbacks(mReconnect);
				if (mStatus != DISCONNECTED) {
					changeState(DISCONNECTING, "disconnect");
					closeConnection();
					changeState(DISCONNECTED, "disconnect");
				}
				break;
			case WAITING_FOR_NETWORK:
				mHandler.removeCallbacks(mReconnect);
				closeConnection();
				changeState(WAITING_FOR_NETWORK, "network lost");
				break;
			case WAITING_TO_CONNECT:
				closeConnection();
				changeState(WAITING_TO_CONNECT, "reconnect");
				mHandler.postDelayed(mReconnect, RECONNECT_DELAY);
				break;
			default:
				break;
		}
	}

	/**
	 * Listeners get the connection before login, so they see the offline messages and the roster.
	 * A refused login ends disconnected; any other failure waits and retries.
	 */
	private void connect() {
		String username = JidUtils.getAccountUserName();
		String password = JidUtils.getUserPw();
		// Without a stored username and password there is nothing to retry with, so the method
		// ends in DISCONNECTED and schedules no retry.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Logger.e("XMPP connect: no account");
			changeState(DISCONNECTED, "no account");
			return;
		}
		changeState(CONNECTING, "connect");
		// An empty preference falls back to XMPPService.HOST. The service name stays DOMAIN either
		// way, so only the socket address changes.
		String host = CoreApplication.getPrefsValue(CoreApplication.KEY_XMPP_HOST);
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setHost(TextUtils.isEmpty(host) ? XMPPService.HOST : host)
				.setPort(XMPPService.PORT)
				.setServiceName(DOMAIN)
				.setUsernameAndPassword(username, password)
				.setSecurityMode(XMPPService.ENABLE_TLS ? SecurityMode.ifpossible : SecurityMode.disabled)
				.build();
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		// Set before connect() so that closeConnection in the catch blocks can reach and tear down
		// an attempt that fails midway.
		mConnection = connection;
		try {
			connection.connect();
			// Runs on the caller's thread inside the lock held by xmppRequestStateChange, so a
			// slow listener delays login and any other state request.
			for (XmppConnectionChangeListener listener : mConnectionChangeListeners) {
				listener.newConnection(connection);
			}
			XmppMessage.getInstance(mContext).registerMessageListener(connection);
			connection.login();
			// Added only after login succeeds, so a failed connect or login never calls
			// onConnectionLost.
			connection.addConnectionListener(mConnectionListener);
			PingManager.getInstanceFor(connection).registerPingFailedListener(mPingFailedListener);
			// PingManager is per connection, so the current mPingEnabled must be applied again to
			// each new one.
			applyPing();
			changeState(CONNECTED, "connect");

			Intent rejoin = new Intent(mContext, DiscoService.class);
			rejoin.putExtra(CoreApplication.KEY_REJOIN, true);
			mContext.startService(rejoin);
		} catch (SASLErrorException e) {
			Logger.e("XMPP login refused", e);
			closeConnection();
			changeState(DISCONNECTED, "login refused");
		} catch (Exception e) {
			Logger.e("XMPP connect failed", e);
			closeConnection();
			changeState(WAITING_TO_CONNECT, "connect failed");
			mHandler.postDelayed(mReconnect, RECONNECT_DELAY);
		}
	}

	private void closeConnection() {
		// The field is cleared first so other threads see no connection while the old one shuts
		// down. The listeners come off before disconnect so that the shutdown is not reported as a
		// loss.
		XMPPTCPConnection connection = mConnection;
		mConnection = null;
		if (connection != null) {
			connection.removeConnectionListener(mConnectionListener);
			PingManager.getInstanceFor(connection).unregisterPingFailedListener(mPingFailedListener);
			connection.disconnect();
		}
	}

	/**
	 * Called off the service thread: marks the connection lost and asks the service to connect.
	 */
	private void onConnectionLost() {
		// Under the manager lock, a loss reported while the state is not CONNECTED is dropped.
		// After the first report sets WAITING_TO_CONNECT, a second report from the same session
		// does nothing.
		synchronized (this) {
			if (mStatus != CONNECTED) {
				return;
			}
			closeConnection();
			changeState(WAITING_TO_CONNECT, "connection lost");
		}
		// Sent right away, with no RECONNECT_DELAY, unlike the retry after a failed connect.
		CoreApplication.startServiceIntent(mContext, XMPPService.ACTION_CONNECT);
	}

	private void changeState(int newState, String action) {
		// Each broadcast carries both the old and the new state. A disconnect request from
		// CONNECTED sends CONNECTED to DISCONNECTING, then DISCONNECTING to DISCONNECTED.
		int oldState = mStatus;
		mStatus = newState;
		Intent intent = new Intent(XMPPService.ACTION_XMPP_CONNECTION_CHANGED);
		intent.putExtra(XMPPService.KEY_NEW_STATE, newState);
		intent.putExtra(XMPPService.KEY_OLD_STATE, oldState);
		intent.putExtra(XMPPService.KEY_CURRENT_CONNECTION_ACTION, action);
		mContext.sendBroadcast(intent);
	}

	public boolean sendPacket(Stanza stanza) {
		XMPPTCPConnection connection = mConnection;
		// Returns false instead of queueing when not logged in, so callers must handle an unsent
		// stanza themselves.
		if (connection == null || !connection.isAuthenticated()) {
			return false;
		}
		try {
			connection.sendStanza(stanza);
			return true;
		} catch (Exception e) {
			Logger.e("sendPacket", e);
			return false;
		}
	}

	/**************************************************************************
	 * Ping (XEP-0199); a failed ping counts as a lost connection.
	 */

	public void enablePing() {
		mPingEnabled = true;
		applyPing();
	}

	public void disablePing() {
		mPingEnabled = false;
		applyPing();
	}

	/**
	 * Leaves the ping interval unchanged; only failure reports stop.
	 */
	public void unRegisterPingPong() {
		XMPPTCPConnection connection = mConnection;
		if (connection != null) {
			PingManager.getInstanceFor(connection).unregisterPingFailedListener(mPingFailedListener);
		}
	}

	private void applyPing() {
		XMPPTCPConnection connection = mConnection;
		if (connection != null) {
			// A negative interval turns periodic pings off; with ping enabled a ping is sent every
			// PING_INTERVAL seconds.
			PingManager.getInstanceFor(connection).setPingInterval(mPingEnabled ? PING_INTERVAL : -1);
		}
	}

	/**************************************************************************
	 * Chat states (XEP-0085). Each onComposing (re)starts an alarm that reaches
	 * ComposingPausedBroadcastReceiver, which calls onPaused.
	 */

	public void onComposing(String account, String user, CharSequence text) {
		// Null or empty text means typing stopped: active is sent and the user leaves
		// mComposingTo. A composing user is recorded only when the send succeeded, so onPaused
		// never answers a composing that never went out.
		boolean composing = !TextUtils.isEmpty(text);
		Message message = new Message(user, Message.Type.chat);
		message.addExtension(new ChatStateExtension(composing ? ChatState.composing : ChatState.active));
		if (sendPacket(message) && composing) {
			mComposingTo.add(user);
		} else if (!composing) {
			mComposingTo.remove(user);
		}

		Intent intent = new Intent(mContext, ComposingPausedBroadcastReceiver.class);
		intent.putExtra("account", account);
		intent.putExtra("user", user);
		// The request code is user.hashCode() with FLAG_UPDATE_CURRENT, so a new onComposing for
		// the same user replaces the pending alarm and moves its deadline to now plus
		// PAUSED_DELAY. The alarm is also set when the text is empty; onPaused then sends no
		// paused and only broadcasts.
		PendingIntent pending = PendingIntent.getBroadcast(mContext, user.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device; if it is asleep, the alarm fires at the next
		// wake-up.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + PAUSED_DELAY, pending);
	}

	/**
	 * Sends paused to a user we were composing to, and lets the chat screen send states again.
	 */
	public void onPaused(String account, String user, CharSequence text) {
		// remove returns true only when the user was present, so paused goes out once per run of
		// typing; the broadcast below is sent in every case.
		if (mComposingTo.remove(user)) {
			Message message = new Message(user, Message.Type.chat);
			message.addExtension(new ChatStateExtension(ChatState.paused));
			sendPacket(message);
		}
		Intent intent = new Intent(XMPPService.ACTION_XMPP_CHATSTATE_PAUSED);
		intent.putExtra("jid", user);
		mContext.sendBroadcast(intent);
	}

	/**************************************************************************
	 * Blocking (XEP-0191)
	 */

	public void blockUser(String jid) {
		sendPacket(blockingIQ("block", jid, IQ.Type.set));
	}

	public void unblockUser(String jid) {
		sendPacket(blockingIQ("unblock", jid, IQ.Type.set));
	}

	/**
	 * Fetches the block list from the server; isJidBlocked reads it.
	 */
	public void getBlockedList() {
		try {
			// Waits on this thread for the reply; the result is used as UnparsedIQ and its raw
			// content is parsed again below. A failure before parsing is logged and leaves the
			// previous set as it was.
			UnparsedIQ result = mConnection.createPacketCollectorAndSend(blockingIQ("blocklist", null, IQ.Type.get)).nextResultOrThrow();
			XmlPullParser parser = PacketParserUtils.getParserFor(result.getContent().toString());
			synchronized (mBlockedJids) {
				mBlockedJids.clear();
				// Walks the whole reply and keeps the jid attribute of every item element; a block
				// list with two items leaves exactly those two jids in the set.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
						mBlockedJids.add(parser.getAttributeValue("", "jid"));
					}
				}
			}
		} catch (Exception e) {
			Logger.e("getBlockedList", e);
		}
	}

	public boolean isJidBlocked(String jid) {
		// Refreshes from the server on every call, so each check costs a round trip. The bare form
		// of jid is compared, so a full jid with a resource matches its blocked bare jid.
		getBlockedList();
		synchronized (mBlockedJids) {
			return mBlockedJids.contains(JidUtils.getBareAddress(jid));
		}
	}

	private static IQ blockingIQ(String element, final String jid, IQ.Type type) {
		IQ iq = new IQ(element, NAMESPACE_BLOCKING) {
			@Override
			protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
				// A null jid gives an empty child, as the blocklist query uses; otherwise one item
				// child names the jid, as block and unblock send.
				if (jid == null) {
					xml.setEmptyElement();
				} else {
					xml.rightAngleBracket();
					xml.halfOpenElement("item").attribute("jid", jid).closeEmptyElement();
				}
				return xml;
			}
		};
		iq.setType(type);
		return iq;
	}

	/**************************************************************************
	 * Messages (XmppMessage)
	 */

	public XmppMessageListener getXmppMessageListener() {
		return mXmppMessageListener;
	}

	public void setXmppMessageListener(XmppMessageListener listener) {
		mXmppMessageListener = listener;
	}

	/**
	 * Message and roster calls go straight to the helper singletons, which are fetched on each
	 * call with this manager's context.
	 */
	public void sendMessage(MessageItem item) {
		XmppMessage.getInstance(mContext).sendMessage(item);
	}

	public void sendFile(MessageItem item) {
		XmppMessage.getInstance(mContext).sendFile(item);
	}

	public void resendMessage(Cursor cursor) {
		XmppMessage.getInstance(mContext).resendMessage(cursor);
	}

	/**************************************************************************
	 * Roster (XmppRoster)
	 */

	public void addBuddy(String user) {
		XmppRoster.getInstance(mContext).addFriend(user);
	}

	public void removeBuddy(String user, boolean deleteFromRosterDB) {
		XmppRoster.getInstance(mContext).removeFriend(user, deleteFromRosterDB);
	}

	/**************************************************************************
	 * Chat rooms (XmppMuc)
	 */

	public boolean isCurrentUserJoinedToRoom(String roomJid) {
		return XmppMuc.getInstance(mContext).isCurrentUserJoinedToRoom(roomJid);
	}

	public Chatroom joinRoom(String roomJid, String node, String group, String nickname) {
		return XmppMuc.getInstance(mContext).joinRoom(roomJid, node, group, nickname);
	}

	public boolean leaveRoom(String roomJid) {
		return XmppMuc.getInstance(mContext).leaveRoom(roomJid);
	}

	public boolean deleteRoom(String roomJid) {
		return XmppMuc.getInstance(mContext).deleteRoom(roomJid);
	}

	public Chatroom createRoom(String name, String description, String nick, String node, String nodeName,
			String language, int isPublic, ArrayList<Object> buddies, String category) {
		return XmppMuc.getInstance(mContext).createRoom(name, description, nick, node, nodeName, language, isPublic, buddies, category);
	}

	public ArrayList<Affiliate> getBannedOccupantsFromRoom(String roomJid) {
		// Copied into a new ArrayList, so the caller gets a list of its own that it can change.
		return new ArrayList<Affiliate>(XmppMuc.getInstance(mContext).getBannedOccupantsFromRoom(roomJid));
	}

	public boolean inviteBuddiesToAGroupchat(ArrayList<Object> buddies, String nick, String name, String node,
			String roomJid, String category) {
		return XmppMuc.getInstance(mContext).inviteBuddies(buddies, nick, name, node, roomJid, category);
	}

	public boolean sendGroupChat(GroupChatItem item) {
		return XmppMuc.getInstance(mContext).sendGroupChat(item);
	}

	public void sendGroupChatFile(GroupChatItem item) {
		XmppMuc.getInstance(mContext).sendGroupChatFile(item);
	}

	public void resendGroupChat(Cursor cursor) {
		XmppMuc.getInstance(mContext).resendGroupChat(cursor);
	}

	public void mute(String roomJidWNick, boolean isMuted) {
		XmppMuc.getInstance(mContext).mute(roomJidWNick, isMuted);
	}

	public void kickOccupant(String roomJidWNick) {
		XmppMuc.getInstance(mContext).kickOccupant(roomJidWNick);
	}

	public boolean banOccupant(String roomJidWNick) {
		return XmppMuc.getInstance(mContext).banOccupant(roomJidWNick);
	}

	public boolean unbanOccupant(String roomJidWNick) {
		return XmppMuc.getInstance(mContext).unbanOccupant(roomJidWNick);
	}

	/**
	 * Calls silenceOccupant, which is a different XmppMuc method from the mute that mute above
	 * calls.
	 */
	public boolean voiceMuteOccupant(String roomJidWNick) {
		return XmppMuc.getInstance(mContext).silenceOccupant(roomJidWNick);
	}

	public boolean voiceUnmuteOccupant(String roomJidWNick) {
		return XmppMuc.getInstance(mContext).unsilenceOccupant(roomJidWNick);
	}

	public boolean assignOccupantAsAdmin(String roomJidWNick) {
		return XmppMuc.getInstance(mContext).assignOccupantAsAdmin(roomJidWNick);
	}

	public boolean unassignOccupantAsAdmin(String roomJidWNick) {
		return XmppMuc.getInstance(mContext).unassignOccupantAsAdmin(roomJidWNick);
	}
}
