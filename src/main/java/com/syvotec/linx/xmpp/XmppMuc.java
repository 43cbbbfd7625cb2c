/*
 * Manages XMPP multi-user chat rooms over a Smack connection: it joins, rejoins, creates, leaves
 * and destroys rooms, invites contacts, sends group text and file messages, and sends occupant
 * admin commands. registerListener must be called before anything else. It stores the XmppManager
 * and registers a callback that, on every new connection, stores the connection and its
 * MultiUserChatManager. The same callback attaches listeners that forward each presence and
 * message stanza as XML to XmppGroupChatHandlerService, plus a collector whose filter answers
 * LinxMucIQ stanzas. Joined rooms live in the static joinedRooms map keyed by room JID and are
 * mirrored in the local database through DatabaseUtils. Failures reach the user as toasts posted
 * to the main thread.
 */
package com.syvotec.linx.xmpp;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.Group;
import com.syvotec.linx.api.GroupChatItem;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.service.BitmapWorkerTask;
import com.syvotec.linx.service.XmppGroupChatHandlerService;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.SHA1;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;

/**
 * This class is the interface for GroupChat or Public Chat Rooms.
 * 
 */
public class XmppMuc {
		
	/**
	 * Set only by the connection-change callback in registerListener; until then getMultiUserChat
	 * returns null and createRoom does nothing.
	 */
	private XMPPConnection mXmppConnection;
	private Context mContext;
	/**
	 * Bound to the main looper so toasts raised from network threads are shown on the UI thread.
	 */
	private Handler mainHandler;
	private ContentResolver mContentResolver;
	/**
	 * Assigned in registerListener. isAuthenticated treats null as not authenticated, but the
	 * occupant admin methods call it directly.
	 */
	private XmppManager xmppMgr;
	
	/** Rooms the current user has joined (key=roomJID) */
	public static Map<String, Chatroom> joinedRooms  = new HashMap<String, Chatroom>();
	static final String TAG = "xmpp-muc";
	private static XmppMuc mXmppMuc;
	/**
	 * Replaced on every new connection; createRoom and deleteRoom use it, while getMultiUserChat
	 * looks the manager up again from mXmppConnection.
	 */
	private MultiUserChatManager mucMgr;
	public static HashMap<String, String> chatters = new HashMap<String, String>();
	
	/**
	 * Tags the operation that raised a Smack exception so executeExceptionHandler can branch on
	 * it; GET_ROOM_INFO is the only mode.
	 */
	private enum XmppMucMode {
		GET_ROOM_INFO
	}
	
	/**
	 * 2 * 60 * 1000 = 120000 milliseconds.
	 */
	public static final long INTERVAL_ROOMS_REFRESH = 2 * 60 * 1000;  //2 minutes;
	
	/**
	 * Handle various smack exeptions
	 * 
	 * @param mode
	 * @param e
     */
	private static void executeExceptionHandler(XmppMucMode mode, Throwable e) {
		// A null throwable is ignored; for any other, the stack trace is printed before the type
		// and mode checks.
		if (e != null) {
			e.printStackTrace();
			if (e instanceof NoSuchAlgorithmException) {
				switch (mode) {
					case GET_ROOM_INFO:
						break;
					default:
						break;
				}
			} else if (e instanceof NotConnectedException) {
				switch (mode) {
					case GET_ROOM_INFO:
						break;
					default:
						break;
				}
			} else if (e instanceof NoResponseException) {
				switch (mode) {	
					case GET_ROOM_INFO:
						break;
					default:
						break;
				}
			}		
		}
	}		
		
	/**
	 * The content resolver is kept for the chat room table writes done through DatabaseUtils.
	 */
	public XmppMuc(Context context){
		mContentResolver = context.getContentResolver();
		mContext = context;
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Lazily creates the shared instance on first call; the context passed to any later call is
	 * ignored.
	 */
	public static XmppMuc getInstance(Context context){

		if (mXmppMuc == null){
			mXmppMuc = new XmppMuc(context);
		}
		
		return mXmppMuc;
	}
	
	/**************************************************************************** 
	 * Smack - Multi User Chat (MUC) API
	 */
	public void registerListener(XmppManager xmppManager){
		// Stored before the callback is registered because the callback, isAuthenticated and every
		// send path read xmppMgr.
		xmppMgr = xmppManager;
		XmppConnectionChangeListener connectionListener = new XmppConnectionChangeListener() {
			
			@Override
			public void newConnection(XMPPConnection connection) {
	    		mXmppConnection = connection;
	    		
	    		// A fresh manager is taken per connection so rooms are created and looked up on
	    		// the live connection.
	    		mucMgr = MultiUserChatManager.getInstanceFor(connection);
				
				try{					
					Logger.f(TAG, "Register muc listener " + connection.getUser());
					// Removing before adding means a repeated callback for the same connection
					// object leaves one registration instead of two.
					if (participantsListener != null){
						mXmppConnection.removeAsyncStanzaListener(participantsListener);
					}
					
					// The filter is by stanza class only, so every presence, MUC or not, is
					// forwarded to the handler service.
					StanzaTypeFilter filter = new StanzaTypeFilter(Presence.class);
					mXmppConnection.addAsyncStanzaListener(participantsListener, filter);
					
					if (groupInviteChatListener != null){
						mXmppConnection.removeAsyncStanzaListener(groupInviteChatListener);
					}
					
					// Every message stanza, including invitations and group chat, is forwarded the
					// same way.
					StanzaTypeFilter messageFilter = new StanzaTypeFilter(Message.class);
					mXmppConnection.addAsyncStanzaListener(groupInviteChatListener, messageFilter);
					
					//The filter handles incoming LinxMucIQ stanzas as they arrive.
					mXmppConnection.createPacketCollector(linxMucIQFilter);
				}catch (Exception e) {
					e.printStackTrace();
				}
                
			}
		};
		
		xmppMgr.registerConnectionChangeListener(connectionListener);
		
	}
	
	
	/**
	 * Forwards each presence with mode 0; parsing and storage happen in
	 * XmppGroupChatHandlerService.
	 */
	private StanzaListener participantsListener = new StanzaListener() {
		
		@Override
		public void processPacket(Stanza packet) {
			Logger.f(TAG, "processPacket-presence " + packet.toXML());
			startMUCStanzaService(packet, 0);
		}
	};
	
	/**
	 * Forwards each message with mode 0, exactly like the presence listener.
	 */
	private StanzaListener groupInviteChatListener = new StanzaListener() {
		
		@Override
		public void processPacket(final Stanza packet) {
			Logger.f(TAG, "processPacket- groupchat / invite");
			startMUCStanzaService(packet, 0);
		}
	};

	/**
	 * This filter does its work as a side effect. accept() runs processIQ for every LinxMucIQ it
	 * sees and returns false for every stanza, so the collector never queues anything.
	 */
	protected StanzaFilter linxMucIQFilter = new StanzaFilter() {
		@Override
		public boolean accept(Stanza stanza) {
			// Only LinxMucIQ instances reach processIQ; every other stanza passes through
			// untouched.
			if (stanza instanceof LinxMucIQ) {
				Logger.f(TAG, "RECV-linxMucIQFilter '" + stanza.toXML() + "'");
				processIQ(stanza);
			}			
			return false;
		}
	};
	
	/**
	 * Handles an incoming LinxMucIQ: when its stanza id starts with "mute", it records the
	 * sender's nickname as muted in the participants status map, then always answers with an empty
	 * result IQ. The from address is a full room JID, so for "room@service/alice" the nickname is
	 * "alice" and the room is "room@service". Any exception is printed and swallowed, so no reply
	 * goes out in that case.
	 */
	private void processIQ(Stanza stanza) {
		try {
			Logger.f(TAG, "RECV MUTE-IQ " + stanza.toXML());
			IQ iq = (IQ) stanza;
			// The copy constructor carries the incoming IQ's fields, and returning null from the
			// child builder leaves the reply with no child element.
			IQ packet = new IQ(iq) {

				@Override
				protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
					return null;
				}
			};
			
			// An IQ without a stanza id or sender skips the database update but still gets the
			// reply below.
			if ((iq != null) && (!TextUtils.isEmpty(iq.getStanzaId()))) {
				String jidWRoom = iq.getFrom();
				
				if (!TextUtils.isEmpty(jidWRoom)) {
					// Only ids with the "mute" prefix change local state; every other LinxMucIQ is
					// just acknowledged.
					if (iq.getStanzaId().startsWith("mute")) {
						ContentValues cv = new ContentValues();
						cv.put("is_muted", String.valueOf(true));

						String nickName = JidUtils.getResource(jidWRoom);
						String roomJid = JidUtils.getBareAddress(jidWRoom);
						DatabaseUtils.addOrUpdateChatroomParticipantsStatusMap(nickName, roomJid, cv);
					}
				}						
			}
			
			// Acknowledge the received IQ with an empty result
			packet.setTo(iq.getFrom());
			// To and from are swapped so the result goes back to the sender, and the id is copied
			// so the sender can match the result to its request.
			packet.setFrom(iq.getTo());
			packet.setType(IQ.Type.result);
			packet.setStanzaId(iq.getStanzaId());
			xmppMgr.sendPacket(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * The stanza is passed as its XML string because the intent carries strings, not Smack
	 * objects; the service rebuilds it from that text.
	 */
	private void startMUCStanzaService (Stanza packet, int mode) {
		
		if (packet != null) {
			// The intent is built with the application context but started through mContext.
			Intent msgIntent = new Intent(CoreApplication.getContext(), XmppGroupChatHandlerService.class);
			msgIntent.putExtra("stanza", packet.toXML().toString());
			msgIntent.putExtra("mode", mode);

			mContext.startService(msgIntent);
		}
	}

	/**
	 * Stores the time under "chatrooms_refresh_elapsed_time" in the default shared preferences;
	 * commit writes synchronously on the calling thread.
	 */
	public static void saveRefreshRoomsTime(Long rTime){		
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();    	
    	prefsEditor.putLong("chatrooms_refresh_elapsed_time", rTime);
    	prefsEditor.commit();
    }
	
	/**
	 * Builds a new Chatroom from a joined MultiUserChat and stores it in joinedRooms under
	 * jidWRoom, replacing any earlier entry for that key. The occupant list holds nicknames, and
	 * the current user's name is appended when the server's list lacks it. For a room the user
	 * just created with nobody else present, the list is exactly [own username], so size 1 is what
	 * joinRoom and createRoom store as OCCUPANTS.
	 */
	private Chatroom addToJoinedRooms(String jidWRoom, String categoryNode,
			String categoryName, MultiUserChat muc) {
		if (joinedRooms == null) {
			joinedRooms  = new HashMap<String, Chatroom>();
		}
		Chatroom chatroom = new Chatroom();
		chatroom.chat = muc;
		chatroom.jid = muc.getRoom();

		// SET C A T E G O R Y (A)
		Logger.f("group", jidWRoom + " <categoryNode> " + categoryNode
				+ " <categoryName> " + categoryName);
		Group group = new Group();

		// Empty category name or node leaves the Group field at its default instead of storing an
		// empty string.
		if (!TextUtils.isEmpty(categoryName)) {
			group.name = categoryName;
		}

		if (!TextUtils.isEmpty(categoryNode)) {
			group.node = categoryNode;
		}

		chatroom.group = group;
		// DONE SET C A T E G O R Y (A)

		String roomName = muc.getRoom().substring(0,
				muc.getRoom().indexOf("@"));
		// The room name is the local part before '@', for example "lounge@service" gives "lounge";
		// the room JID must contain '@' or substring throws.
		chatroom.roomName = roomName;

		if (chatroom.occupants == null) {
			chatroom.occupants = new ArrayList<String>();
			// Smack's occupant list holds full room JIDs, so each one is looked up to read the
			// occupant's nickname.
			for (Iterator<String> items = muc.getOccupants().iterator(); items
					.hasNext();) {
				String user = items.next();
				Occupant occupant = muc.getOccupant(user);
				chatroom.occupants.add(occupant.getNick());
				Logger.f(TAG, "Add occupant " + muc.getRoom() + ": " + occupant.getNick());
			}
			// Ensures the current user counts as an occupant even before their own presence has
			// appeared in Smack's occupant list.
			if(!chatroom.occupants.contains(JidUtils.getUsername()))
				chatroom.occupants.add(JidUtils.getUsername());
		}				

		// The key is the jidWRoom argument, not muc.getRoom(), so later lookups must use the same
		// string.
		joinedRooms.put(jidWRoom, chatroom);

		Logger.f("disco", "added to JoinedRooms: " + jidWRoom
						+ " <occupants> " + chatroom.occupants.size()
						+ " <categoryNode> " + categoryNode + " <categoryName> "
						+ categoryName);

		return chatroom;
	}
	
	/**
	 * Returns false when not authenticated or when no connection exists yet; otherwise it reports
	 * Smack's own joined flag for the room.
	 */
	public boolean isCurrentUserJoinedToRoom(String jidWRoom){
		boolean isJoined = false;
		MultiUserChat muc = null;
		
		if (isAuthenticated()) {
			Logger.f(TAG, " <isAuthenticated> "
					+ xmppMgr.isAuthenticated());
			
			muc = getMultiUserChat(jidWRoom);
			
			if(muc != null)
				isJoined = muc.isJoined();	
		}
		
		Logger.f("room", "isCurrentUserJoinedToRoom: " +isJoined);
		return isJoined;
		
	}
	
	/**
	 * Joins a room under nickName and records it both in joinedRooms and in the chat room table.
	 * Old group chat rows for the room are cleared first, even when the join later fails or is
	 * never tried. When not authenticated, when there is no connection, or when nickName is empty,
	 * nothing else happens and null is returned. On failure the user sees a toast, the row is
	 * marked ISJOINED 0 and the map entry is removed.
	 */
	public Chatroom joinRoom(String jidWRoom, String categoryNode, String categoryName, String nickName) {		
		Chatroom chatroom = null;		
		MultiUserChat muc = null;
		String roomName = JidUtils.getName(jidWRoom);		
		//clear old groupchat before rejoining
		DatabaseUtils.clearOldGroupChat(jidWRoom);
		// All branches below are skipped when not authenticated, leaving the cleared history as
		// the only effect.
		if (isAuthenticated()) {
			Logger.f(TAG, " <isAuthenticated> "
					+ xmppMgr.isAuthenticated());
			muc = getMultiUserChat(jidWRoom);
			Logger.f("rejoin","JJJJJOOOOOIIINNN " + jidWRoom + " - " + nickName + " <joinedRooms> " + joinedRooms.size());
			
			if (!(muc == null)) {

				// An empty nickname skips the join entirely and leaves the database row untouched.
				if (!TextUtils.isEmpty(nickName)) {
					try {
						muc.join(nickName);
						Logger.f("rejoin","Joined @ " + jidWRoom);
						// Added only after join returns, so the occupant list reflects the
						// presences the server delivered during the join.
						chatroom = addToJoinedRooms(jidWRoom, categoryNode, categoryName, muc);

						ContentValues values = new ContentValues();
						values.put("ISJOINED", 1);
						values.put("OCCUPANTS", chatroom.occupants.size());
						// A successful join clears any pending invitation recorded for this room.
						values.putNull("INVITATION");
						values.put("NODE", categoryNode);
						values.put("CATEGORY", categoryName);
						values.put("JID", jidWRoom);
						values.put("ROOMNAME", JidUtils.getName(jidWRoom));						
						DatabaseUtils.addOrUpdateChatRoom(mContentResolver, jidWRoom, categoryNode, values);
					} catch (XMPPException e) {

						// Server errors are sorted by condition: forbidden with type AUTH means
						// the user is banned; every other listed condition, including other
						// forbidden types, shows the generic failure toast.
						if (e.getMessage() != null) {
							Logger.e("XMPPException joinRoom: e.getMessage(): "
									+ e.getMessage());
							if (e instanceof XMPPErrorException) {
								XMPPErrorException xmppErrrException = (XMPPErrorException) e;
								XMPPError.Type xmppErrorType = xmppErrrException
										.getXMPPError().getType();
								XMPPError.Condition xmppErrorCondition = xmppErrrException
										.getXMPPError().getCondition();
								// Conditions not listed raise no toast; the failure is still
								// logged and cleaned up in finally.
								switch (xmppErrorCondition) {
								case forbidden:
									switch (xmppErrorType) {

									case AUTH:
										mainHandler.post(new Runnable() {

											@Override
											public void run() {
												CoreApplication
														.showCenteredToast(
																CoreApplication
																		.getContext(),
																"You are banned from "
																		+ roomName,
																Toast.LENGTH_SHORT);
											}
										});
										break;
									default:
										mainHandler.post(new Runnable() {

											@Override
											public void run() {
												CoreApplication
														.showCenteredToast(
																CoreApplication
																		.getContext(),
																"Failed to join "
																		+ roomName
																		+ ". Please try again.",
																Toast.LENGTH_SHORT);
											}
										});
										break;
									}
									break;
								case bad_request:
								case conflict:
								case feature_not_implemented:
								case gone:
								case internal_server_error:
								case item_not_found:
								case jid_malformed:
								case not_acceptable:
								case not_allowed:
								case not_authorized:
								case policy_violation:
								case recipient_unavailable:
								case redirect:
								case registration_required:
								case remote_server_not_found:
								case remote_server_timeout:
								case resource_constraint:
								case service_unavailable:
								case subscription_required:
								case undefined_condition:
								case unexpected_request:
									mainHandler.post(new Runnable() {

										@Override
										public void run() {
											CoreApplication
													.showCenteredToast(
															CoreApplication
																	.getContext(),
															"Failed to join "
																	+ roomName
																	+ ". Please try again.",
															Toast.LENGTH_SHORT);
										}
									});
									break;
								}

							}
							// When the message mentions "No response from server", an unavailable
							// presence is sent so the server drops a possibly half-joined occupant
							// for this nickname.
							if (e.getMessage().contains("403")
									|| e.getMessage().contains("407")
									|| e.getMessage().contains("409")) {
							} else if (e.getMessage().contains("No response from server")) {
								sendLeaveRoom(jidWRoom, nickName);
							}
						}
						Logger.e("XMPPException joinRoom", e);
						chatroom = null;
					} catch (Exception e) {
						Logger.e("Exception joinRoom", e);
						// A NoResponseException is a SmackException, not an XMPPException, so
						// timeouts land here and also trigger the leave presence.
						if (e instanceof NoResponseException) {
							sendLeaveRoom(jidWRoom, nickName);
						}
						chatroom = null;

						mainHandler.post(new Runnable() {

							@Override
							public void run() {

								CoreApplication
										.showCenteredToast(
												CoreApplication
														.getContext(),
												"Failed to join "
														+ roomName
														+ ". Please try again.",
												Toast.LENGTH_SHORT);

							}
						});
						
					} finally {


						Logger.f(TAG,
								"joined @ " + jidWRoom + " ? "
										+ (chatroom != null));

						// Every failure path leaves chatroom null, so the row is marked not joined
						// and the map entry from addToJoinedRooms is dropped.
						if(chatroom == null){
							ContentValues values = new ContentValues();							
							values.put("ISJOINED", 0);
						    DatabaseUtils.addOrUpdateChatRoom(mContentResolver, jidWRoom, categoryNode, values);
						    if(joinedRooms != null)
						    	joinedRooms.remove(jidWRoom);

						}
					} 
					
				} //EMPTY NICKNAME

			}
		}

		return chatroom;
	}
	
	/**
	 * Rejoins a known room using the current username as nickname. A null chatroom, or one missing
	 * jid, group, node or group name, is returned unchanged, and so is one already joined or
	 * reached while not authenticated. Errors are only logged, with no toasts, and return null. On
	 * success a new Chatroom from addToJoinedRooms replaces the one passed in.
	 */
	public Chatroom rejoinRoom(Chatroom chatroom){
		MultiUserChat muc = null;
		Chatroom croom = chatroom;
		if (chatroom == null) {
			Logger.f("rejoin", "Chatroom is NULL!");
            return croom;
		}
		if ((TextUtils.isEmpty(chatroom.jid)) || (chatroom.group == null)
				|| (TextUtils.isEmpty(chatroom.group.node))
				|| (TextUtils.isEmpty(chatroom.group.name))) {
			Logger.f("rejoin", "Chatroom Jid is NULL or EMPTY");
            return croom;
		}
		
		String jidWRoom = chatroom.jid;
		String categoryNode = chatroom.group.node;
		String categoryName = chatroom.group.name;
		String roomName = JidUtils.getName(jidWRoom);
		
		if (isAuthenticated()) {
			Logger.f("rejoin", " <isAuthenticated> "
					+ xmppMgr.isAuthenticated());
			muc = getMultiUserChat(jidWRoom);
			Logger.f("rejoin", "Rejoin " + jidWRoom + " - "+ JidUtils.getUsername());
            if (muc != null && !TextUtils.isEmpty(JidUtils.getUsername())) {
				try {
					Logger.f("rejoin","Joined @ " + jidWRoom + " isJoined ? " + muc.isJoined());
                    // Already joined rooms are left alone; the method then returns the chatroom it
                    // was given.
                    if (!muc.isJoined()) {
                    	// An unavailable presence goes out first, so the server drops any stale
                    	// occupant for this nickname.
                    	sendLeaveRoom(jidWRoom, JidUtils.getUsername());
                    	//clear old groupchat before rejoining
                		DatabaseUtils.clearOldGroupChat(jidWRoom);

						muc.join(JidUtils.getUsername());
						croom = addToJoinedRooms(jidWRoom, categoryNode, categoryName, muc);
			            
						ContentValues values = new ContentValues();
						values.put("ISJOINED", 1);
						// Unlike joinRoom, OCCUPANTS here comes from the server's count and not
						// from the list that includes the user's own name.
						values.put("OCCUPANTS", muc.getOccupantsCount());									
						Logger.logContentValue("disco1", values);
						// Only ISJOINED and OCCUPANTS are written; category and name fields in the
						// row are kept as they were.
						DatabaseUtils.updateChatRoom(mContentResolver, jidWRoom, values);
					}
					
				} catch (XMPPException e) {

					if (e.getMessage() != null) {
						Logger.e("XMPPException joinRoom: e.getMessage(): "
								+ e.getMessage());
						if (e instanceof XMPPErrorException) {
							XMPPErrorException xmppErrrException = (XMPPErrorException) e;
							XMPPError.Type xmppErrorType = xmppErrrException.getXMPPError()
									.getType();
							XMPPError.Condition xmppErrorCondition = xmppErrrException
									.getXMPPError().getCondition();
							// Each condition is only logged with the room name; the rejoin result
							// is null whichever branch runs.
							switch (xmppErrorCondition) 
							{
							case bad_request:
							case conflict:
							case feature_not_implemented:
							case gone:
							case internal_server_error:
							case item_not_found:
							case jid_malformed:
							case not_acceptable:
							case not_allowed:
							case not_authorized:
							case policy_violation:
							case recipient_unavailable:
							case redirect:
							case registration_required:
							case remote_server_not_found:
							case remote_server_timeout:
							case resource_constraint:
							case service_unavailable:
							case subscription_required:
							case undefined_condition:
							case unexpected_request:
                                Logger.f("rejoin","Failed to rejoin room: " + roomName
										+ " XMPPError.Condition: "+xmppErrorCondition+ "... XMPPException");
                                break;
							case forbidden:
								switch (xmppErrorType) {
								case AUTH:
                                    Logger.f("rejoin","Failed to rejoin room: " + roomName
											+ " Condition: "+xmppErrorCondition+ " XMPPError.Type: "+ xmppErrorType+ "... You are banned from this room!");
									break;
								default:
									Logger.f("rejoin","Failed to rejoin room: " + roomName + " Condition: "+xmppErrorCondition+ "... XMPPException");
									break;
								}
								break;
							default:
								break;
							}
						}
					}
					Logger.e("rejoin", "XMPPException joinRoom", e);
					croom = null;
				} catch (Exception e) {

					// A timed-out join sends the unavailable presence, so a later rejoin attempt
					// is not blocked by a stale occupant.
					if (e instanceof NoResponseException) {
						sendLeaveRoom(jidWRoom, JidUtils.getUsername());
					}
					croom = null;
					
					Logger.f("rejoin", "Failed to rejoin room: " + roomName + "... Generic Exception: "+e.getMessage() );

				} finally {
					
					Logger.f("rejoin",
							"joined @ " + jidWRoom + " ? "
									+ (croom != null));
				}
			}
        }
		
		return croom;
	}
	
	
	/**
	 * Sends an unavailable presence to room/nickname, the MUC way to leave a room, through
	 * sendPacket, so nothing goes out when not authenticated. Any exception is logged and
	 * swallowed so callers on error paths keep running.
	 */
	private void sendLeaveRoom(String jidWRoom, String nickName){		
		Logger.e("Exception joinRoom: No response from server - LEAVE ROOM " + jidWRoom);
		// SEND LEAVE
		try {
			Logger.f("rejoin", "LEAVE ROOM(send unavailable presence) " + jidWRoom);
			Presence newMessage = new Presence(Presence.Type.unavailable);
    	      
			newMessage.setTo(jidWRoom + "/" + nickName);	    	      
			sendPacket(newMessage);
			
			Logger.e("XMPPException joinRoom: AFTER LEAVE ROOM " + jidWRoom
							+ " - " + nickName);

		} catch (Exception e) {
			Logger.e("Exception from LEAVE ROOM(joinRoom-no resp)" + e);
		}
		// DONE SEND LEAVE
	}
	
	/**
	 * Leaves a room only if it is in joinedRooms and Smack reports it joined; otherwise it returns
	 * false and does nothing. Local state is cleared before muc.leave(): chat rows, the map entry,
	 * the ISJOINED flag, room info and participant status. If leave throws, the local cleanup has
	 * already happened but false is returned.
	 */
	public boolean leaveRoom(String jidWRoom){
		boolean res = false;
		MultiUserChat muc = null;
		try {
			Logger.f(TAG, "<roomJid> " + jidWRoom);
			muc = getMucFromJoinedRooms(jidWRoom);
			
			if(muc != null){
				Logger.f(TAG, "muc.isJoined() ? " + muc.isJoined());
				if(muc.isJoined()){
					DatabaseUtils.deleteGroupChat(jidWRoom);
                    if (joinedRooms != null) {
						joinedRooms.remove(jidWRoom);
					}
					ContentValues values = new ContentValues();						
					values.put("ISJOINED", 0);
					DatabaseUtils.updateChatRoom(mContentResolver, jidWRoom,
							values);
					DatabaseUtils.deleteChatroomInfo(jidWRoom);
					DatabaseUtils.deleteChatroomParticipantsStatusMap(null,
							jidWRoom);
					
					muc.leave();
					
					res = true;
				}
			}
			
		} catch (Exception e) {
			Logger.e("Exception", e);
		} 	
		
		return res;
		
	}
		
	/**
	 * Destroys a room on the server and deletes its rows locally. A joined room is left first;
	 * otherwise the MultiUserChat is taken from the manager. Destroy is sent with no reason and no
	 * alternate room. The local rows are deleted only if nothing threw, and then true is returned;
	 * with no connection, mucMgr is null and the exception makes it return false.
	 */
	public boolean deleteRoom(String jidWRoom){
		boolean res = false;
		Logger.f(TAG, "<roomJid> " + jidWRoom);
		try{
			MultiUserChat muc = getMucFromJoinedRooms(jidWRoom);
			if (muc != null) {
				if (muc.isJoined()) {
					leaveRoom(jidWRoom);
				}
			} else {
				muc = mucMgr.getMultiUserChat(jidWRoom);
			}
			
			if(muc != null){
				muc.destroy(null, null);
			}
			
			DatabaseUtils.deleteChatroom(jidWRoom);
			DatabaseUtils.deleteChatroomInfo(jidWRoom);
			res = true;
			
		}catch(Exception e){
			Logger.e("Exception", e);
		}
		
		return res;
	}

	/**
	 * Creates a room and returns its Chatroom, marked as owned, or null on any failure. The name
	 * is lower-cased and sanitised into the room JID. The room is created with mnickName, stored
	 * in joinedRooms and the table, then configured with a submitted form. Finally the given
	 * contacts are invited. An empty mroomName returns null at once.
	 */
	public Chatroom createRoom(String mroomName, String mroomDesc, String mnickName, 
			String categoryNode, String categoryName, String categoryLanguage, 
			int publicPersistent, ArrayList<Object> jids, String category) {
		Chatroom chatroom = null;
		String jidWRoom = null;
		
		if (!TextUtils.isEmpty(mroomName)) {
			String roomName = mroomName.toLowerCase(Locale.getDefault());
			// Spaces become underscores first, so they survive the later step. normalizeName then
			// turns accented letters into their ASCII forms, and "[\\W]" removes everything
			// outside [A-Za-z0-9_], because Java's \W is ASCII-only by default.
			// Example: "My Café!" becomes "my_café!", then "my_cafe!", then "my_cafe".
			roomName = roomName.replaceAll(" ", "_");
			// Before Gingerbread the normalisation step is skipped, so accented letters are
			// removed instead of transliterated: "my_café" becomes "my_caf".
			if (Utils.hasGingerbread())
				roomName = normalizeName(roomName);
			roomName = roomName.replaceAll("[\\W]|\ufffd", "");
			
				MultiUserChat muc = null;
				try {
					// With no connection or no configured MUC server nothing is created and null
					// is returned without a toast.
					if (!(mXmppConnection == null) && JidUtils.getMucServer()!=null) {
						jidWRoom = JidUtils.getRoomJid(roomName);
						Logger.f("disco", "CREATE ROOM " + jidWRoom + " <category> " + category);
		
						muc = (MultiUserChat) mucMgr.getMultiUserChat(jidWRoom);
						muc.create(mnickName);

						
						// Stored before the configuration form is sent; if a later step throws,
						// finally removes the map entry again.
						chatroom = addToJoinedRooms(jidWRoom, categoryNode, categoryName, muc);						
						chatroom.isOwner = 1;
						
						ContentValues values = new ContentValues();
						
				        values.put("JID", jidWRoom);
				        values.put("ROOMNAME", roomName);
				        values.put("CATEGORY", categoryName);
				        values.put("NODE", categoryNode);
				        values.put("OCCUPANTS", chatroom.occupants.size());
				        values.put("ISJOINED", 1);
				        values.put("ISOWNER", 1);
				        
				        DatabaseUtils.addOrUpdateChatRoom(mContentResolver, jidWRoom, categoryNode, values);
						Logger.f(TAG, "<isPublic> " + publicPersistent + " <roomJid> "
								+ jidWRoom + " <jids> " + (jids != null) + " <nick> " + mnickName);
								
	    				// disco_node_id is only sent for public persistent rooms (value 1);
	    				// muc#roomconfig_publicroom carries the same integer as text, for example
	    				// "1" or "0".
	    				Form form = new Form(DataForm.Type.submit);
	    				if(publicPersistent == 1){
		    				FormField field1 = new FormField("disco_node_id");
		        			field1.addValue(categoryNode);
		    				form.addField(field1);
	    				}
	        			
        				FormField field2 = new FormField("muc#roomconfig_roomname");
	    				field2.addValue(roomName);
	    				form.addField(field2);				
	    				
	    				FormField field3 = new FormField("muc#roomconfig_roomdesc");
	    				field3.addValue(mroomDesc);
	    				form.addField(field3);
	    				
	    				FormField field4 = new FormField("muc#roomconfig_lang");
	    				field4.addValue(categoryLanguage);
	    				form.addField(field4);
	    																			
	    				FormField field6 = new FormField("muc#roomconfig_publicroom");
	    				field6.addValue(""+publicPersistent);
	    				form.addField(field6);
	    				
	    				muc.sendConfigurationForm(form);
						
						// Invitations use the lower-cased name as typed, not the sanitised one, so
						// "My Café!" is shown as "my café!".
						inviteBuddies(jids, mnickName, mroomName.toLowerCase(Locale.getDefault()), categoryNode, jidWRoom, category);
					}
				} catch (SmackException e) {
					Logger.e("MUC SmackException: ", e);
					chatroom = null;
					
					String errorMsg;
					if(e instanceof NoResponseException)
						errorMsg = "Failed to create room. Please try again.";
					else
						errorMsg = "Room is already existing. Please use another Chatroom name.";
					
					final String _errorMsg = errorMsg;
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							
							CoreApplication.showCenteredToast(mContext,
									_errorMsg,
									Toast.LENGTH_SHORT);
						}
					});
				} catch (XMPPException e) {

					// Only the error condition is logged; the user always sees the same retry
					// toast.
					if (e instanceof XMPPErrorException) {
						XMPPErrorException xmppErrorEx = (XMPPErrorException) e;
						if (xmppErrorEx != null) {
							XMPPError xmppError = xmppErrorEx.getXMPPError();
							if (xmppError != null) {
								XMPPError.Condition xmppErrorCondition = xmppError
										.getCondition();		
								
								Logger.e("MUC creation failed Condition: "+ xmppErrorCondition);
							}
						}

					}
					
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							
							CoreApplication.showCenteredToast(mContext,
									"Failed to create room. Please try again.",
									Toast.LENGTH_SHORT);
						}
					});
					
					chatroom = null;
					Logger.e("MUC creation failed for "+jidWRoom, e);
				}	catch (Exception e) {
					chatroom = null;
					Logger.e("MUC creation failed for "+jidWRoom, e);
				}finally {
					// Runs for every failure; when the JID was never built, removing the null key
					// from the HashMap is a no-op.
					if(chatroom == null && (joinedRooms != null))
					     joinedRooms.remove(jidWRoom);
				}
		}


		return chatroom;
	}

	/**
	 * This function invites a group of buddies (Contact) to a group chat
	 * 
	 * @param buddies
	 * @param nickName
	 * @param roomName
	 * @param nodeId
	 * @param jidWRoom
	 * @param categoryName
	 * @return false if an exception occurred, true otherwise
	 */
	public boolean inviteBuddies(ArrayList<Object> buddies, String nickName, String roomName, String nodeId,
													String jidWRoom, String categoryName) {
		// Returns true even when buddies is null or the user is not authenticated, since isSent is
		// set after the loop; only an exception returns false.
		boolean isSent = false;

		try {
			Logger.f(TAG, "(buddies != null) ? " + (buddies != null));
			if ((buddies != null) && isAuthenticated()) {
				Iterator<Object> iter = buddies.iterator();
				while (iter.hasNext()) {
					Object son = iter.next();
					Logger.f(TAG, "invite "+son);
					// Only Contact entries with a non-empty jid get an invitation; every other
					// object in the list is skipped.
					if (son instanceof Contact) {
						Contact contact = (Contact) son;
						if (!TextUtils.isEmpty(contact.jid)) {
							String reason = nickName + " has invited you to the chatroom '"+roomName+"'. ";

							// Each invitation is a plain message to the trimmed contact JID
							// carrying a LinxGroupChatInvitation with room JID, reason text, node
							// and category; the send result is not checked.
							Message message = new Message(contact.jid.toString().trim());
							LinxGroupChatInvitation invitation = new LinxGroupChatInvitation(
									jidWRoom, reason, "",
									nodeId, categoryName);
							message.addExtension(invitation);
							
							Logger.f(TAG, "invite category: " + categoryName);
							
							sendPacket(message);
						}
					}
				}
			}
			isSent = true;
		} catch (Exception e) {
			Logger.e("inviteBuddies", e);
		}
		
		return isSent;
	}

	/**
	 * Fetches the room's outcast list and records each banned nickname with is_banned "true" in
	 * the participants status map. Only rooms in joinedRooms that Smack reports as joined are
	 * queried, so other rooms give an empty list. Network failures are printed and leave the list
	 * empty or partly stored.
	 */
	public List<Affiliate> getBannedOccupantsFromRoom(String jidWRoom) {
		List<Affiliate> bannedList = new ArrayList<Affiliate>();
		Logger.f("banned", "<roomJid> " + jidWRoom);
		
		if (isAuthenticated()) {
			try {
				MultiUserChat muc = getMucFromJoinedRooms(jidWRoom);
				if (muc != null) {
					bannedList = new ArrayList<Affiliate>(muc.getOutcasts());
				}
				
				for(Affiliate affiliate : bannedList) {
					ContentValues cv = new ContentValues();
					cv.put("nickname", affiliate.getNick());
					cv.put("room_jid", jidWRoom);
					cv.put("is_banned", String.valueOf(true));
					DatabaseUtils.addOrUpdateChatroomParticipantsStatusMap(affiliate.getNick(), jidWRoom, cv);
				}
				
			} catch (NoResponseException e) {
				e.printStackTrace();
			} catch (NotConnectedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Logger.e("Exception", e);
			}
		}
		return bannedList;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String normalizeName(String str){
		return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}
	
	/**
	 * Returns the room object from the current connection's manager, or null before any connection
	 * has been set.
	 */
	public MultiUserChat getMultiUserChat(String roomjid){
		MultiUserChat muc = null;
		if (!(mXmppConnection == null)) {
			muc = MultiUserChatManager.getInstanceFor(mXmppConnection).getMultiUserChat(roomjid);
		}
		
		return muc;
	}
	/**
	 * A quick and dirty way to distinguish each and every message.
	 * @param message
	 * @return string
	 */
	private String generateVeryUniqueId(Message message) {
	    StringBuilder veryUniqueId = new StringBuilder(message.getStanzaId());
	    veryUniqueId.append("|");
	    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ssa", Locale.getDefault());
	    veryUniqueId.append(formatter.format(new Date()));
	    veryUniqueId.append("|");
	    veryUniqueId.append(message.getTo());
	    veryUniqueId.append("|");
	    veryUniqueId.append(message.getFrom());
	    veryUniqueId.append("|");
	    veryUniqueId.append(SHA1.hex(message.getBody()));
	    
	    return veryUniqueId.toString();
	}
	
	/**
	 * Sends a text message to item.roomJid and stores it as an outgoing row in the group chat
	 * table. The stanza id generated by the Message constructor is copied into item.packet_id, so
	 * the stored row and the sent stanza share one id for later delivery updates. The row is
	 * written even when sending fails. Returns the send result; null item returns false.
	 */
	public boolean sendGroupChat(GroupChatItem item) {
		boolean sent = false;
		if (!(item == null)) {
			Logger.f(TAG, "<roomJid> "	+ item.roomJid + " <message> " + item.message);
			Message newMessage = new Message(item.roomJid,	Message.Type.groupchat);
			newMessage.setBody(item.message);
			item.packet_id = newMessage.getStanzaId();
			newMessage.setStanzaId(item.packet_id);
			sent = sendPacket(newMessage);
			// Stays empty if getUsername throws, and the row is then not written because the
			// exception skips addGroupChatToDB.
			String jid = "";
			try {

				jid = JidUtils.getUsername();
				long currentDate = StringUtils.getCurrentDeviceDateUTC();

				item.jid = jid;
				item.direction = 1;
				item.delivery_status = sent ? 1 : 3;
				item.device_date = currentDate;
				item.server_date = currentDate;

				item.url = "";
				item.urlDesc = "";

				// The row is stored with delivery_status 1 when sent and 3 otherwise.
				DatabaseUtils.addGroupChatToDB(item);
			} catch (Exception e) {
				Logger.e("Exception", e);
			}
			Logger.f(TAG, " <sent> " + sent + " <nickname> " + jid);
		}
		
		return sent;
	}
	
	/**
	 * Sends a file or sticker as an out-of-band data extension with item.url and item.urlDesc, and
	 * no body. Unlike sendGroupChat, it reuses the caller's item.packet_id as stanza id. The
	 * stored text depends on urlDesc: "local" gives "You sent a sticker", "single_emoji" stores
	 * the url itself, anything else "You sent a photo". Delivery status is 1 when sent, 3
	 * otherwise.
	 */
	public void sendGroupChatFile(GroupChatItem item){
		if(!(item == null)){
			Logger.f("pid", "<roomJid> " + item.roomJid + " <url> "	+ item.url + " <stanzaId> "+item.packet_id);
            Message msg = new Message();
            msg.setType(Message.Type.groupchat);
            msg.setStanzaId(item.packet_id);
            msg.setTo(item.roomJid);
            OutOfBandData oob = new OutOfBandData(item.url,item.urlDesc); 
            msg.addExtension(oob); 

            boolean sent = sendPacket(msg);
            Logger.f(TAG, " <sent> " + sent + " <getStanzaId> " + item.packet_id + " <desc> " + item.urlDesc);
            
            String message = "You sent a ";	//Use local file	
            if(item.urlDesc.equals("local"))
            	 message += "sticker";
            else if (item.urlDesc.equals("single_emoji"))
            	 message = item.url;
            else
            	 message += "photo";
           
            String jid = JidUtils.getUsername();
            long currentDate = StringUtils.getCurrentDeviceDateUTC(); 

            item.jid = jid;
            item.direction = 1;
            item.message = message;
            item.delivery_status = sent ? 1 : 3;
            item.device_date = currentDate;
            item.server_date = currentDate;
            
            DatabaseUtils.addGroupChatToDB(item);
		}
	}
	
	/**
	 * Central send path for this class: it returns false when not authenticated or when the
	 * manager throws. The boolean from xmppMgr.sendPacket is not checked, so true means only that
	 * no exception occurred.
	 */
	public boolean sendPacket(Stanza newMessage) {
		boolean sendPacket = false;

		if (isAuthenticated()) {
			Logger.f(TAG, "<newMessage> " + newMessage.toXML());
			
			try {
				xmppMgr.sendPacket(newMessage);
				sendPacket = true;
			} catch (IllegalStateException e) {
				Logger.e("IllegalStateException: ", e);
			
			} catch (Exception e) {
				Logger.e("Exception: ", e);
			} 
		}

		return sendPacket;
	}
	
	/**
	 * Returns a MultiUserChat only for rooms that are in joinedRooms and that Smack reports joined
	 * on the current connection; otherwise null. The found instance is written back into the
	 * Chatroom so its chat field points to the live connection's object after a reconnect.
	 */
	public MultiUserChat  getMucFromJoinedRooms(String jidWRoom){
		try {
			
			if((joinedRooms != null) && (joinedRooms.containsKey(jidWRoom))) {
				Chatroom chatroom = joinedRooms.get(jidWRoom);
				if((chatroom != null)){
					MultiUserChat multiUserChat = getMultiUserChat(jidWRoom);
					
					if (multiUserChat != null && multiUserChat.isJoined()) {
						chatroom.chat = multiUserChat;
						return  multiUserChat;
					}
				}
			}
		} catch (Exception e) {
			Logger.e("Exception", e);
		}
		
		return null;
	}
	
	/**
	 * Returns the Occupant objects of a joined room; a null or unjoined room, or any exception,
	 * gives an empty list or the entries collected so far.
	 */
	public ArrayList<Occupant> getRoomOccupants(MultiUserChat room) {
		ArrayList<Occupant> occupants = new ArrayList<Occupant>();
		
		try {
			if(room != null){
				Logger.f(TAG, room.getRoom()+ " isJoined() ? " + room.isJoined());
				
				if (room.isJoined()) {
					for (Iterator<String> items = room.getOccupants().iterator(); items
								.hasNext();) {
							String user = items.next();
							Occupant occupant = room.getOccupant(user);
							occupants.add(occupant);
							Logger.f(TAG, "room_occupants: " + room.getRoom()+ ": " + occupant.getNick());
					}
				}
			}
		} catch (Exception e) {
			Logger.e("getRoomOccupants -", e);
		}
		
		return occupants;
	}

	/**
	 * jidWRoom is a full room/nickname address; the status map row is keyed by that nickname and
	 * room.
	 */
	public void mute(String jidWRoom, boolean isMuted){
		Logger.f("ChatroomParticipantsStatusMap", "mute <JID> " + jidWRoom + " <ISMUTED> " + isMuted);
		
		Presence presence = new Presence(Presence.Type.unavailable);
		if (isMuted) {
			presence = new Presence(Presence.Type.available);			
		}

		presence.setTo(jidWRoom);
		
		if (isAuthenticated()) {
			boolean success = sendPacket(presence);		
			Logger.f("ChatroomParticipantsStatusMap", "mute is success ? " + success);
			if (success) {
				String nickName = JidUtils.getResource(jidWRoom);
				String roomJid = JidUtils.getBareAddress(jidWRoom);
				ContentValues cv = new ContentValues();
				cv.put("is_muted", String.valueOf(!isMuted));
				DatabaseUtils.addOrUpdateChatroomParticipantsStatusMap(nickName, roomJid, cv);
				
				// After a successful send, the participants screen is told to refresh via a
				// broadcast carrying the room's local name.
				Intent intent = new Intent("com.syvotec.linx.action.PARTICIPANTS_LIST_REFRESH");
				intent.putExtra("room", JidUtils.getName(roomJid));
				CoreApplication.getContext().sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Runs a service discovery info query on the room and stores each labelled data form field's
	 * first value as a ROOMJID/LABEL/VALUE row. The participant count is read from the field
	 * labelled "Number of participants", so "12" gives 12. It returns 0 if that field is missing
	 * or the query fails. An empty value passes isDigitsOnly, makes parseInt throw, and is caught.
	 */
	public int getRoomInfo(String jidWRoom) {
		int participants = 0;
		
	    ServiceDiscoveryManager discoManager = ServiceDiscoveryManager
				.getInstanceFor(mXmppConnection);
		
        try {
			DiscoverInfo info = discoManager.discoverInfo(jidWRoom);

			Logger.f("info", "INFO FOR "+jidWRoom + " <info> "+info.toXML());
        	DataForm dataForm = (DataForm) info.getExtension("jabber:x:data");
        	// The room info form is read from the jabber:x:data extension; a reply without one
        	// stores nothing and returns 0.
        	if (dataForm != null && dataForm.getFields().size() > 0) {
        		for (Iterator<FormField> formFields = dataForm.getFields().iterator(); formFields .hasNext();) {
        			FormField formField = formFields.next();

        			// Store ROOMJID - FIELD LABEL - first FIELD VALUE
        			if(!TextUtils.isEmpty(formField.getLabel())){
            			ContentValues roomInfoValues = new ContentValues();
            			String label = formField.getLabel();
            			
        				roomInfoValues.put("ROOMJID", jidWRoom);
        				roomInfoValues.put("LABEL", label);
        				
	        			Iterator<String> values = formField.getValues().iterator();
	        			// A labelled field with no values writes no row.
	        			if (values.hasNext()) {
	        				String value = values.next();
	        				
	        				try {
	        					if (label.equals("Number of participants") && TextUtils.isDigitsOnly(value))
	        						participants = Integer.parseInt(value);
	        				} catch (NumberFormatException e) {
	        					e.printStackTrace();
	        				}
	        				
	        				roomInfoValues.put("VALUE", value);
	    					Logger.f("info", "<roomJID " + "> " + jidWRoom + " <label " 
	    								+ "> "+formField.getLabel()+" <value " + "> "+ value + "\n");
	    				DatabaseUtils.addOrUpdateChatRoomInfo(CoreApplication
								.getContext().getContentResolver(), jidWRoom, formField.getLabel(), roomInfoValues);
	        			}
            			
        			}
        		}
    		}
        } catch (XMPPException e) {
			Logger.e("XMPPException: ", e);
		} catch (NoResponseException e) {
			executeExceptionHandler(XmppMucMode.GET_ROOM_INFO, e);
		} catch (NotConnectedException e) {
			executeExceptionHandler(XmppMucMode.GET_ROOM_INFO, e);
		}
		
		return participants;
	}

	/**
	 * Both a missing manager and an unauthenticated session count as false; every send path and
	 * join path is gated on this.
	 */
	private boolean isAuthenticated() {
		boolean authenticated =	xmppMgr != null && xmppMgr.isAuthenticated();

		if (authenticated) {			
			Logger.f(TAG, " <isAuthenticated> " + xmppMgr.isAuthenticated());
		}
		return authenticated;
	}
	
	/**
	 * Kicks by setting the nickname's role to none in a MUC admin IQ of type set sent to the room.
	 * The nickname and room come from the full room/nickname JID. It does not check
	 * authentication, returns nothing, and only logs exceptions.
	 */
	public void kickOccupant(String jidWRoom){
		try{
			MUCAdmin iq = new MUCAdmin();
			String nickName = JidUtils.getResource(jidWRoom);
			String roomJid = JidUtils.getBareAddress(jidWRoom);
			MUCItem item = new MUCItem(null, MUCRole.none, null, null, null, nickName);
			iq.addItem(item);
			iq.setType(IQ.Type.set);
			iq.setTo(JidUtils.getBareAddress(roomJid));
			
			xmppMgr.sendPacket(iq);
			
		}catch(Exception e){
			Logger.e("kickOccupant: ", e);
		}
	}
	
    /**
     * Bans by setting the nickname's affiliation to outcast; it returns the manager's send result
     * and does not touch the local status map.
     */
    public boolean banOccupant(String jidWRoom){
    	boolean success = false;
    	
		try{
			MUCAdmin iq = new MUCAdmin();
			String nickName = JidUtils.getResource(jidWRoom);
			String roomJid = JidUtils.getBareAddress(jidWRoom);
			MUCItem item = new MUCItem(MUCAffiliation.outcast, null, null, null, null, nickName);
			iq.addItem(item);
			iq.setType(IQ.Type.set);
			iq.setTo(roomJid);
			
			success = xmppMgr.sendPacket(iq);
			
		}catch(Exception e){
			Logger.e("kickOccupant: ", e);
		}
    	
    	return success;
    }
    
    /**
     * Lifts a ban by giving the nickname member affiliation, and on success records is_banned
     * "false" locally.
     */
    public boolean unbanOccupant(String jidWRoom){
    	boolean success = false;
    	
		try{
			MUCAdmin iq = new MUCAdmin();
			String nickName = JidUtils.getResource(jidWRoom);
			String roomJid = JidUtils.getBareAddress(jidWRoom);
			MUCItem item = new MUCItem(MUCAffiliation.member, null, null, null, null, nickName);
			iq.addItem(item);
			iq.setType(IQ.Type.set);
			iq.setTo(roomJid);
			
			success = xmppMgr.sendPacket(iq);
			
			if(success){
				ContentValues cv = new ContentValues();
				cv.put("is_banned", String.valueOf(false));
				DatabaseUtils.addOrUpdateChatroomParticipantsStatusMap(nickName, roomJid, cv);
			}
			
		} catch(Exception e) {
			Logger.e("kickOccupant: ", e);
		}
    	
    	return success;
    }
    
    /**
     * Silences by lowering the nickname's role to visitor; is_silenced is stored only on success,
     * but the refresh broadcast is sent either way.
     */
    public boolean silenceOccupant(String jidWRoom) {
    	boolean success = false;
    	
		try{
			MUCAdmin iq = new MUCAdmin();
			String nickName = JidUtils.getResource(jidWRoom);
			String roomJid = JidUtils.getBareAddress(jidWRoom);
			MUCItem item = new MUCItem(null, MUCRole.visitor, null, null, null, nickName);
			iq.addItem(item);
			iq.setType(IQ.Type.set);
			iq.setTo(roomJid);
			
			success = xmppMgr.sendPacket(iq);
			
			if (success) {
				ContentValues cv = new ContentValues();
				cv.put("is_silenced", String.valueOf(true));
				DatabaseUtils.addOrUpdateChatroomParticipantsStatusMap(nickName, roomJid, cv);
			}
			
			Intent intent = new Intent("com.syvotec.linx.action.PARTICIPANTS_LIST_REFRESH");
			intent.putExtra("room", JidUtils.getName(roomJid));
			CoreApplication.getContext().sendBroadcast(intent);
			
		} catch (Exception e) {
			Logger.e("kickOccupant: ", e);
		}
    	
    	return success;
    }
    
    /**
     * Restores voice by setting the role to participant, then clears is_silenced on success and
     * broadcasts a refresh.
     */
    public boolean unsilenceOccupant(String jidWRoom) {
    	boolean success = false;
    	
		try{
			MUCAdmin iq = new MUCAdmin();
			String nickName = JidUtils.getResource(jidWRoom);
			String roomJid = JidUtils.getBareAddress(jidWRoom);
			MUCItem item = new MUCItem(null, MUCRole.participant, null, null, null, nickName);
			iq.addItem(item);
			iq.setType(IQ.Type.set);
			iq.setTo(roomJid);
			
			success = xmppMgr.sendPacket(iq);
			
			if (success) {
				ContentValues cv = new ContentValues();
				cv.put("is_silenced", String.valueOf(false));
				DatabaseUtils.addOrUpdateChatroomParticipantsStatusMap(nickName, roomJid, cv);
			}
			
			Intent intent = new Intent("com.syvotec.linx.action.PARTICIPANTS_LIST_REFRESH");
			intent.putExtra("room", JidUtils.getName(roomJid));
			CoreApplication.getContext().sendBroadcast(intent);
			
		} catch (Exception e) {
			Logger.e("kickOccupant: ", e);
		}
    	
    	return success;
    }
    
    /**
     * Grants admin affiliation to the nickname; nothing is stored locally.
     */
    public boolean assignOccupantAsAdmin(String jidWRoom){
    	boolean success = false;
    	
		try{
			MUCAdmin iq = new MUCAdmin();
			String nickName = JidUtils.getResource(jidWRoom);
			String roomJid = JidUtils.getBareAddress(jidWRoom);
			MUCItem item = new MUCItem(MUCAffiliation.admin, null, null, null, null, nickName);
			iq.addItem(item);
			iq.setType(IQ.Type.set);
			iq.setTo(roomJid);
			
			success = xmppMgr.sendPacket(iq);
			
		}catch(Exception e){
			Logger.e("kickOccupant: ", e);
		}
    	
    	return success;
    }
    
    /**
     * Removes admin status by setting the affiliation back to member.
     */
    public boolean unassignOccupantAsAdmin(String jidWRoom){
    	boolean success = false;
    	
		try{
			MUCAdmin iq = new MUCAdmin();
			String nickName = JidUtils.getResource(jidWRoom);
			String roomJid = JidUtils.getBareAddress(jidWRoom);
			MUCItem item = new MUCItem(MUCAffiliation.member, null, null, null, null, nickName);
			iq.addItem(item);
			iq.setType(IQ.Type.set);
			iq.setTo(roomJid);
			
			success = xmppMgr.sendPacket(iq);
			
		}catch(Exception e){
			Logger.e("kickOccupant: ", e);
		}
    	
    	return success;
    }
    
	/**
	 * Resends the group chat row the cursor currently points to; the caller must position it on a
	 * valid row. The message keeps its stored pid as stanza id. Rows whose url_desc is
	 * "preview-failed" are passed to BitmapWorkerTask with the bitmap from the disk cache or from
	 * the file path. All other rows are sent as text with status set to 1 when sent and 3
	 * otherwise.
	 */
	public void resendGroupChat(Cursor cursors) {
    	if(cursors != null){
            try {
	    		int messageCol = cursors.getColumnIndex("message");
	    		int urlCol = cursors.getColumnIndex("url");
	    		int urlDescCol = cursors.getColumnIndex("url_desc");
	    		int jidCol = cursors.getColumnIndex("jid");
	    		int roomJidCol = cursors.getColumnIndex("room_bareaddress");
	    		int packetIdCol = cursors.getColumnIndex("pid");
	
                Logger.d("grpchatcursor", "Cursor Row Count: " + cursors.getCount());
	    		
	    		String message = cursors.getString(messageCol);
	    	    String url = cursors.getString(urlCol);
	    	    String urlDesc = cursors.getString(urlDescCol);
	    		String jid = cursors.getString(jidCol);
	    		String roomJid = cursors.getString(roomJidCol);
	    		String packetId = cursors.getString(packetIdCol);
	    		
	            // The message is addressed to the room in room_bareaddress.
	            org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(roomJid, org.jivesoftware.smack.packet.Message.Type.groupchat);
	            newMessage.setBody(message);
	            newMessage.setStanzaId(packetId);
	
	            boolean sent = false;
	            
	            if (urlDesc.equals("preview-failed")) {
					Bitmap getBitmapFromCache = VolleySingleton.getInstance(mContext).getDiskLruImageCache().getBitmap(url);
					// The disk cache is tried first; the url is then used as a local file path for
					// decoding.
					if(getBitmapFromCache == null){
                        getBitmapFromCache = ImageUtils.decodeBitmapFromFile(url);
                    }
					
					Logger.f("preview", "(bitmap != null) ? " + (getBitmapFromCache != null));
					// Without a bitmap nothing is resent and the row's delivery status stays as it
					// was.
					if (getBitmapFromCache != null) {
                        newMessage.setStanzaId(packetId);

                        BitmapWorkerTask task = new BitmapWorkerTask(CoreApplication.getContext(), roomJid, jid, getBitmapFromCache, newMessage);
                        task.execute(getBitmapFromCache);
					}
	            }else{
                    sent = sendPacket(newMessage);
                    Logger.d( "<toRoomJID> " + roomJid + " <message> " + message + " <sent> " + sent );
                    // 3 is the not-sent status, the same value sendGroupChat stores for a failed
                    // send.
                    int new_delivery_status = 3;
                    if (sent) {
                        new_delivery_status = 1;
                        Logger.d(" <isAuthenticated> "
                                + xmppMgr.isAuthenticated() + " <Resend newMessage> "
                                + newMessage.toXML());
                    }
                    DatabaseUtils.changeGroupChatDeliveryStatus(packetId, new_delivery_status, false);
                }

            } catch (Exception e) {
                Logger.e("Exception: ", e);
			}
    	}
	}
}
