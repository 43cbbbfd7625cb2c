/*
 * Handles group-chat traffic that reaches this IntentService as XML in the "stanza" extra. Each
 * stanza is parsed and acted on only while the XmppManager reports an authenticated session.
 * Presences go to updateJoinedChatrooms, which updates the in-memory occupant list in
 * XmppMuc.joinedRooms, per-participant status rows, room rows, system lines in the chat table,
 * broadcasts and toasts. Messages are either conference invitations, stored as room rows and
 * announced, or room messages, stored through DatabaseUtils.addGroupChatToDB. Sender avatars are
 * resolved through the shared XmppMuc.chatters cache, the roster, a stored photo-id map and a REST
 * profile request that imageViewMapToBeLoaded de-duplicates.
 */
package com.syvotec.linx.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.xmpp.LinxGroupChatInvitation;
import com.syvotec.linx.xmpp.OutOfBandData;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.packet.Destroy;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;

public class XmppGroupChatHandlerService extends IntentService {
	static final String TAG = "xmpp-muc";
	/**
	 * Last stanza parsed in onHandleIntent; it is passed on to processReceivedPacket. It is
	 * reassigned only when the incoming intent is non-null.
	 */
	Stanza packet;
	/**
	 * Fetched for each parsed stanza. processChatRoomInvitation and the live-message path later
	 * reach the message listener through it.
	 */
	XmppManager xmppManager;
	/**
	 * Matches stanzas that carry an "x" extension in the jabber:x:conference namespace, the same
	 * namespace processReceivedPacket checks for invitations.
	 */
	public final StanzaFilter MUC_INVITE_FILTER = new StanzaExtensionFilter(
			"x", "jabber:x:conference");
	/**
	 * Keys have the form "<user>/<roomName>", and the value true marks a profile request already
	 * in flight for that pair. requestForNewProfilePic adds entries and the success listener
	 * removes them, both while holding this service's monitor.
	 */
	HashMap<String, Boolean> imageViewMapToBeLoaded = new HashMap<String, Boolean>();

	/**
	 * IntentService uses the name passed to super for its worker thread.
	 */
	public XmppGroupChatHandlerService() {
		super("XmppGroupChatHandlerService");
	}

	/**
	 * Runs on the IntentService worker thread, which takes one intent at a time. Any exception,
	 * including a parse failure of the "stanza" extra, is logged and ends only the current intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (intent != null) {
				packet = PacketParserUtils.parseStanza(intent
						.getStringExtra("stanza"));
			}
			Logger.f(TAG, "onHandleIntent (packet != null) ? "
					+ (packet != null));
			if (packet != null) {
				xmppManager = XmppManager.getInstance(this);
				Logger.f(TAG, "is XMPPManager != null ? " + xmppManager
						+ " IsAuthenticated: " + xmppManager.isAuthenticated());
				if (xmppManager != null && xmppManager.isAuthenticated()) {
					processReceivedPacket(packet);
				}
			}

		} catch (Exception e) {
			Logger.e("failed to process packet:", e);
		}

	}

	/**
	 * Dispatches on stanza class. Presences update room state. A message of type chat is ignored.
	 * A message carrying a conference invitation is handled as an invitation and nothing else. Any
	 * other message of type normal is dropped. The remaining types, such as groupchat and error,
	 * reach the storage code below.
	 */
	private void processReceivedPacket(Stanza packet) {
		if (packet instanceof Presence) {
			Logger.f(TAG, "RECV-presence");
			final Presence presence = (Presence) packet;
			updateJoinedChatrooms(presence);

		} else if (packet instanceof Message) {

			final Message msg = (Message) packet;
			Logger.f(TAG, "Msg: " + msg + (msg != null ? " Type: " + msg.getType() : "NULL"));

			// Failures while checking the type or reading the invitation are only printed, so flow
			// continues to the storage code below.
			try {
				if (msg.getType() == Message.Type.chat)
					return;

				// The extension is looked up by namespace only and cast. A ClassCastException here
				// is caught below and the message is then treated as a room message.
				LinxGroupChatInvitation invite = (LinxGroupChatInvitation) msg
						.getExtension("jabber:x:conference");
				if (invite != null) {
					Logger.f(TAG, "RECV INVITATION " + packet.toXML());
					processChatRoomInvitation(invite, msg);
					return;
				} else {
					Logger.f(TAG,
							"RECV-GROUPCHAT <msg.getType()> "
									+ msg.getType());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Non-invitation messages of type normal fall into this empty branch and are not
			// stored.
			if (msg.getType() == Message.Type.normal) {
			} else {
				// The resource of the sender address identifies the occupant. The bare address
				// identifies the room row that the message is filed under.
				String fromJID = JidUtils.getResource(msg.getFrom());
				String roomJid = JidUtils.getBareAddress(msg.getFrom());
				// 0: from another occupant, 1: sent by me
				int direction = 0;
				String chatMessage = msg.getBody();
				OutOfBandData oob = ((OutOfBandData) msg.getExtension("x",
						"jabber:x:oob"));
				String myNick = JidUtils.getUsername();
				String fromNick = JidUtils.getName(fromJID);
				Logger.f(TAG, "<myNick> " + myNick + " <fromNick> " + fromNick
						+ " <body> " + chatMessage);
				// A value of -1 is treated as unset. The first history message then stores the
				// current time. Every later delayed message reuses that same device date until a
				// live message removes the preference. Example: three delayed messages replayed on
				// join all get device date T, the time the first one arrived, while each keeps its
				// own server date from its delay stamp.
				long cachedHistoryDate = CoreApplication
						.getPrefsLongValue("history_chatroom_msg_date");
				if (cachedHistoryDate == -1L) {
					cachedHistoryDate = new Date().getTime();
					CoreApplication.putPrefsValue(
							"history_chatroom_msg_date",
							cachedHistoryDate);
				}
				long device_date = cachedHistoryDate;
				long server_date = device_date;

				// A delay stamp marks the message as replayed history. urn:xmpp:delay is tried
				// first, then the older jabber:x:delay namespace.
				DelayInformation timestamp = (DelayInformation) msg
						.getExtension("delay", "urn:xmpp:delay");
				if (timestamp == null) { // fall back to the legacy delay namespace
					timestamp = (DelayInformation) msg.getExtension("x",
							"jabber:x:delay");
				}
				// For history, only the server date comes from the stamp. The device date stays at
				// the cached batch time.
				if (timestamp != null) {
					server_date = timestamp.getStamp().getTime();
					if (myNick.equals(fromNick)) {
						direction = 1;
					}
				} else {
					// Live messages get the current time as device and server date. They also
					// clear the shared history date.
					device_date = new Date().getTime();
					server_date = device_date;
					CoreApplication
							.removePrefsValue("history_chatroom_msg_date");
					// A live message whose sender name matches the username is returned here
					// before anything is stored or announced.
					if (myNick.equals(fromNick)) {
						return; // Discard own live message
					}

				}

				// An error reply does not create a new row. Instead, the existing row with the
				// same stanza id gets delivery status 3.
				if (msg.getType() == Message.Type.error) {
					DatabaseUtils.changeGroupChatDeliveryStatus(
							msg.getStanzaId(),
							3,
							false);
				} else {
					// After these steps is_new is 0 only for a live message from another occupant.
					// Any delayed message gets 1. Example: a live "hi" from another occupant keeps
					// 0, while the same text replayed with a delay stamp gets 1.
					int is_new = 0;
					if (msg.getType() == Message.Type.error)
						is_new = 3;
					if (direction == 1
							&& is_new == 0)
						is_new = 1;
					if (timestamp != null)
						is_new = 1;

					// An attachment is stored only when it has a URL. Its description may be null,
					// which is handled like any other description below.
					// The stored text depends on the description: "local" becomes "You received a
					// sticker", "messagebox" keeps the body, "single_emoji" stores the URL, and
					// anything else becomes "You received a photo".
					if (oob != null) {
						// The URL and description are saved in the row's last two columns
						// alongside the derived text. Attachment messages do not trigger an avatar
						// lookup or a listener notification here.
						String url = oob.getUrl();
						String desc = oob.getDescription();
						Logger.f(TAG, "OOB = " + url + " , " + desc);
						// With a null URL, the message is not stored at all, even if it has a
						// body.
						if (url != null) {
							String message = "You received a ";
							if ("local".equals(desc))
								message = message + "sticker";
							else if ("messagebox".equals(desc))
								message = chatMessage;
							else if ("single_emoji".equals(desc))
								message = url;
							else
								message = message + "photo";
							DatabaseUtils.addGroupChatToDB(direction, fromJID,
									roomJid, message, is_new, device_date,
									server_date, msg.getStanzaId(), url, desc);

						}

					} else if (chatMessage != null) {
                        // Plain text messages take this path. An empty body is still stored, but a
                        // null body is not.
                        Logger.f(TAG, "addGroupChatToDB: <direction> " + direction + " <fromJID> "  + fromJID + " <chatMessage>" + chatMessage
                                + " <is_new> " + is_new + " <server_date> " + server_date + " <msg.getStanzaId()> " + msg.getStanzaId());

                        // Starts an avatar lookup for the sender before the row is written. The
                        // lookup itself runs later, through a posted Runnable.
                        getPhotoId(fromJID, roomJid);
                        // Empty strings in the two attachment columns mark a text-only row.
                        DatabaseUtils.addGroupChatToDB(direction, fromJID,
                                roomJid, chatMessage, is_new, device_date,
                                server_date, msg.getStanzaId(), "", "");


						// Only live messages from other occupants reach the listener. The text is
						// prefixed with the sender, so a sender "alice" and body "hi" give "alice:
						// hi".
						if (direction == 0) {
							Logger.f(TAG, "WHAT Timestamp: " + timestamp);
							if (timestamp == null) {
								String msgWithSender = fromJID + ": "
										+ chatMessage;
								xmppManager.getXmppMessageListener().newMessage(
										roomJid, JidUtils.getName(roomJid),
										msgWithSender, null, false,
										Message.Type.groupchat, msg);
							}
						}
					}
				}
			}


		}
	}


	/**
	 * Resolves an avatar URL for an occupant unless XmppMuc.chatters already holds a non-empty
	 * one. The work is posted to a Handler bound to the calling thread's looper, so it runs after
	 * the current stanza is handled rather than inline. Lookup order: the roster contact's
	 * photoId, then the stored photo-id map, then a REST profile request. A found URL, or the
	 * marker "NONE", is put into chatters, which stops further lookups for that jid.
	 */
	@SuppressLint("SimpleDateFormat")
	private void getPhotoId(final String jid, final String roomJid) {

        final String photoUrl = XmppMuc.chatters.get(jid);
        if (TextUtils.isEmpty(photoUrl)) {
            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (!TextUtils.isEmpty(jid)) {
                        final String roomName = JidUtils.getName(roomJid);
                        String picUrl = photoUrl;
                        if (TextUtils.isEmpty(picUrl)) {
                            // A roster photoId is also written to the photo-id map, so a later
                            // lookup can find it there.
                            Contact rosterContact = DatabaseUtils
                                    .getContactUsingUniqueId(jid);
                            if (rosterContact != null && !TextUtils.isEmpty
                                    (rosterContact.photoId)) {
                                String photoId = rosterContact.photoId;
                                picUrl = RestUrlGenerator
                                        .generatePhotoPreviewUrl(photoId);
                                DatabaseUtils.addOrUpdatePhotoIdMap(jid,
                                        photoId);
                            } else {
                                DatabaseClassifier.PhotoIdMapObject
                                        photoIdMapObj = DatabaseUtils
                                        .getPhotoIdMap(jid);
                                if (photoIdMapObj != null) {
                                    // "NONE" is carried through as is, so a user already known to
                                    // have no photo is cached as "NONE" instead of being requested
                                    // again.
                                    picUrl = "NONE".equals(photoIdMapObj.photoId) ? "NONE"
                                            : RestUrlGenerator.generatePhotoPreviewUrl
                                                    (photoIdMapObj.photoId);
                                }
                            }
                            Logger.f("PhotoId", "<picUrl> " + picUrl + " " +
                                    "of user: " + jid);
                            // Only when neither source gives anything is the profile requested
                            // over REST.
                            if (TextUtils.isEmpty(picUrl)) {
                                requestForNewProfilePic(jid, roomJid, roomName);
                            } else {
                                XmppMuc.chatters.put(jid, picUrl);
                            }
                        }

                    }
                }

            });
        }

	}

	/**
	 * Sends at most one profile request per user and room name pair at a time. For example, the
	 * key "alice/lobby" is set to true before RestUtil.getMucProfile is called, so a second
	 * message from the same occupant finds it pending and skips the call. The map is rebuilt if
	 * null, and everything runs under this service's monitor, which the response listener also
	 * locks.
	 */
	private void requestForNewProfilePic(String jid, String roomJid, final String
			roomName) {
		final String uId = jid;
		synchronized (this) {
		if (imageViewMapToBeLoaded == null) {
			imageViewMapToBeLoaded = new HashMap<String, Boolean>();
		}
		String uniqueUserAndRoomId = uId + "/" + roomName;
		Boolean hasPendingPhotoIdRequest = imageViewMapToBeLoaded
				.get(uniqueUserAndRoomId);
		if (hasPendingPhotoIdRequest == null) {
			hasPendingPhotoIdRequest = false;
		}
		Logger.d("getMuc.. uniqueUserAndRoomId: " + uniqueUserAndRoomId
				+ " hasPendingPhotoIdRequest: " + hasPendingPhotoIdRequest);
		if (!hasPendingPhotoIdRequest) {
			imageViewMapToBeLoaded.put(uniqueUserAndRoomId, true);
			RestUtil.getMucProfile(uId, roomJid,
					getMucProfileListener(uId, roomName),
					getMucProfileErrorListener());
		}
		}
	}

	/**
	 * Logs the Volley error. When a network response is attached and its status code is not -1,
	 * that code is logged too. Nothing is cached, and the pending key is left as it is.
	 */
	private static Response.ErrorListener getMucProfileErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("getMucProfileErrorListener - Response: "
						+ "\n<error> " + error.toString()
						+ "\n<getLocalizedMessage> "
						+ error.getLocalizedMessage() + "\n" + "<hashCode> "
						+ error.hashCode());
				NetworkResponse response = error.networkResponse;
				if (response != null && response.statusCode != -1) {
					Logger.d("getMucProfileErrorListener STATUS CODE "
							+ response.statusCode);
				}
			}

		};
	}

	/**
	 * Clears the pending key first, so a later lookup may request again. Only a response with
	 * status "ok", non-null data and a non-empty room name updates state. A photoId becomes a
	 * preview URL in chatters and is saved in the photo-id map. An empty photoId stores "NONE" in
	 * both, which getPhotoId treats as a settled "no photo". A status of "error" is only logged.
	 */
	private Response.Listener<RestResponse> getMucProfileListener(final String uId,
			final String roomName) {
		return new Response.Listener<RestResponse>() {

			@Override
			public void onResponse(final RestResponse response) {
				String uniqueUserAndRoomId = uId + "/" + roomName;
				Logger.d("getMuc.. response  uniqueUserAndRoomId: "
						+ uniqueUserAndRoomId);
				synchronized (XmppGroupChatHandlerService.this) {
					if (imageViewMapToBeLoaded != null) {
						imageViewMapToBeLoaded.remove(uniqueUserAndRoomId);
					}
				}
				if (response != null) {
					String jsonResponse = new Gson().toJson(response);
					Logger.f("PhotoId", "getMucProfileListener - Response "
							+ jsonResponse);
					if (!TextUtils.isEmpty(response.status)
							&& response.status.equals("ok")) {
						RestResponse.Data userData = response.data;
						if (userData != null && !TextUtils.isEmpty(roomName)) {

							Logger.f("PhotoId", uId + " <photoId> "
									+ userData.photoId);

							if (!TextUtils.isEmpty(userData.photoId)) {
								String photoId = userData.photoId;
								String photoUrl = RestUrlGenerator
										.generatePhotoPreviewUrl(photoId);
								XmppMuc.chatters.put(uId, photoUrl);
								DatabaseUtils.addOrUpdatePhotoIdMap(uId,
										photoId);
							} else {
								Logger.f("PhotoId", uId + " - NONEEEEEEEE");
								DatabaseUtils.addOrUpdatePhotoIdMap(uId,
										"NONE");
								XmppMuc.chatters.put(uId, "NONE");
							}

						}

					} else if ("error".equals(response.status)) {
						Logger.e("Failed to get muc profile of " + uId);
					}
				}

			}

		};

	}

	/**
	 * Applies an occupant presence to the room. Nothing happens unless XmppMuc.joinedRooms exists,
	 * and only the available and unavailable types are handled. The MUC item and status codes set
	 * one of several flags. After the switch, at most one final action runs, in this priority:
	 * destroyed, banned, kicked, made moderator, silenced, and otherwise a plain join or leave
	 * line. The room row is then updated from the collected values.
	 */
	private void updateJoinedChatrooms(final Presence presence) {

		try {
			Logger.f(TAG,
					"(joinedRooms != null) ? "
							+ (XmppMuc.joinedRooms != null));
			if (XmppMuc.joinedRooms != null
					&& presence != null) {


				String stanzaId = presence.getStanzaId();
				if (TextUtils.isEmpty(stanzaId))
						stanzaId = new Message().getStanzaId();
				if (TextUtils.isEmpty(stanzaId)) {

				}
				// One device-clock UTC time serves as both device and server date for every system
				// line this presence writes.
				long dateTime = StringUtils.getCurrentDeviceDateUTC();

				Presence.Type type = presence.getType();
				// jid is the full occupant address. nick is its resource, which is compared with
				// the logged-in username to tell whether the presence concerns this user.
				String jid = presence.getFrom(),
						roomJid = JidUtils.getBareAddress(jid),
						roomName = JidUtils.getName(roomJid),
						nick = JidUtils.getResource(jid),
						username = JidUtils.getUsername();

				boolean isRoomDestroyed = false,
						isBannedByOwner = false,
						isKickedByOwner = false,
						isAssignedAsAdminByOwner = false,
						isSilencedByAdmin = false,
						isPresenceAlreadyProcessed = false;


				// Sent once after processing, for both presence types. It carries the nick, the
				// room and an "available" flag, plus "affiliation" 0 when another occupant is
				// banned.
				Intent participantsBroadcast = new Intent(
						"com.syvotec.linx.action.XMPP.ACTION_CHATROOM_PARTICIPANTS");
				participantsBroadcast.putExtra("contact",
						nick);
				participantsBroadcast.putExtra("room",
						roomJid);

				// Null when the room is not in joinedRooms. The occupant list is then not touched
				// and OCCUPANTS is not written.
				Chatroom chatroom = XmppMuc.joinedRooms.get(roomJid);
				Logger.f(TAG, "updating occupants of " + roomJid + " ChatroomObj: " +
						chatroom);
				// The muc#user extension carries the item (affiliation, role, actor), the status
				// codes and any destroy element.
				MUCUser mucUser = (MUCUser) presence.getExtension("x",
						"http://jabber.org/protocol/muc#user");

				Logger.f(TAG,
						"roomPresenceListener "
								+ presence.getType()
								+ " FROM "
								+ presence.getFrom()
								+ " <jid> "
								+ jid
								+ " <roomJid> "
								+ roomJid
								+ " <nick> "
								+ nick
								+ " <type> "
								+ type
								+ " <occupants> "
								+ ((chatroom != null && chatroom.occupants != null) ? chatroom.occupants
								.size() : "Null"));

				// Collects room-row columns for updateChatRoom further down. JID and ROOMNAME are
				// always added. ISOWNER, AFFILIATION and ISJOINED are added only in some branches.
				ContentValues values = new ContentValues();


				switch (type) {
					case available:
					case unavailable:
						if (type == Presence.Type.available) {
							participantsBroadcast.putExtra(
									"available", true);
							if (chatroom != null) {
								// The contains check keeps a nick from being listed twice when
								// repeated available presences arrive.
								if (chatroom.occupants != null
										&& !chatroom.occupants.contains(nick))
									chatroom.occupants.add(nick);
							}
							MUCItem mucItem = null;
							if (mucUser != null) {
								mucItem = mucUser.getItem();
							}
							if (mucItem != null) {
								MUCAffiliation affiliation = mucItem
										.getAffiliation();
								MUCRole role = mucItem.getRole();
								String actor = mucItem.getActor();
								if (affiliation != null && role != null) {

									// Owner affiliation: the occupant's status row gets
									// affiliation 4 and a refresh broadcast is sent. If the
									// presence is this user's own, the room row also gets ISOWNER
									// 1.
									switch (affiliation) {

										case owner: {
											ContentValues cv = new ContentValues();
											cv.put("affiliation",
													4);
											DatabaseUtils.addOrUpdateChatroomParticipantsStatusMap
													(nick, roomJid, cv);
											Intent intent = new Intent(
													"com.syvotec.linx.action.XMPP.REFRESH_AFFILIATION_TO_ROOM");
											intent.putExtra("room",
													roomName);
											CoreApplication.getContext()
													.sendBroadcast(intent);

											if (!TextUtils.isEmpty(username)
													&& !TextUtils.isEmpty(nick)) {
												if (username.equals(nick)) {
													values.put("ISOWNER",
															1);
												}
											}
										}
											break;
										case member:
										case none:
											// For member or no affiliation, the role decides the
											// outcome. Participant means a normal member. Visitor
											// means this user is silenced, or a visitor system
											// line is written for another occupant.
											switch (role) {
                                                case participant: {
                                                    if (!TextUtils.isEmpty(username)
                                                            && !TextUtils.isEmpty(nick)) {
                                                        if (username.equals(nick)) {
                                                            values
                                                                    .put(

                                                                            "AFFILIATION",
                                                                            2);
                                                        }
                                                    }

                                                    // The occupant's kick, ban, mute and silence columns
                                                    // are reset and affiliation is set to 2 only when
                                                    // the database says this user owns or administers
                                                    // the room.
                                                    boolean isOwner = DatabaseUtils.isOwnerOfRoom(roomJid);
                                                    boolean isAdmin = DatabaseUtils.isAdminOfRoom(roomJid);
                                                    if (isOwner || isAdmin) {
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("is_kicked", String.valueOf(false));
                                                        cv.put("is_banned", String.valueOf(false));
                                                        cv.put("is_muted", String.valueOf(false));
                                                        cv.put("is_silenced", String.valueOf(false));
                                                        cv.put("affiliation",
                                                                2);
                                                        DatabaseUtils.addOrUpdateChatroomParticipantsStatusMap
                                                                (nick, roomJid, cv);
                                                        Intent intent = new Intent(
                                                                "com.syvotec.linx.action.XMPP.REFRESH_AFFILIATION_TO_ROOM");
                                                        intent.putExtra("room",
                                                                roomName);
                                                        CoreApplication.getContext()
                                                                .sendBroadcast(intent);
                                                    }


                                                }
                                                break;
                                                case visitor:

                                                    boolean isTargetMe = false;
                                                    if (!TextUtils.isEmpty(username)
                                                            && !TextUtils.isEmpty(nick)) {
                                                        if (username.equals(nick)) {
                                                            isTargetMe = true;
                                                        }
                                                    }
                                                    if (isTargetMe) {
                                                        isSilencedByAdmin = true;
                                                    } else {
                                                        // The system line text is the role name, followed by
                                                        // "|" and the actor when one is given. Example: a
                                                        // visitor change made by "bob" is stored as
                                                        // "visitor|bob".
                                                        String message = MUCRole.visitor
                                                                .toString();

                                                        if (!TextUtils.isEmpty(actor))
                                                            message += "|" + actor;

                                                        // System lines use direction 0, is_new 4, and a
                                                        // stanza id built from the room and nick, such as
                                                        // "room/alice".
                                                        DatabaseUtils.addGroupChatToDB(
                                                                0,
                                                                nick,
                                                                roomJid,
                                                                message,
                                                                4,
                                                                dateTime,
                                                                dateTime,
                                                                roomJid + "/" + nick,
                                                                "", "");
                                                        // Marks that a system line has already been written,
                                                        // so the plain join line later in this method is
                                                        // skipped.
                                                        isPresenceAlreadyProcessed = true;
                                                    }
                                            }
                                            break;
										// Admin affiliation with the moderator role. For this
										// user, it sets the flag that later shows a toast and
										// writes AFFILIATION 3. For another occupant, it writes a
										// "moderator|actor" line, sets status-row affiliation 3
										// and sends a refresh broadcast.
										case admin:
											Logger.f(TAG,
													"roomPresenceListener... <PresenceType> "
															+ type
															+ " <Affiliation> "
															+ affiliation
															+ " <Role> "
															+ role
															+ " <Actor> "
															+ actor);
											boolean isTargetMe = false;
											if (!TextUtils.isEmpty(username)
													&& !TextUtils.isEmpty(nick)) {
												if (username.equals(nick)) {
                                                    isTargetMe = true;
												}
											}

                                            switch (role) {
                                                case moderator:
                                                    if (isTargetMe) {
                                                        isAssignedAsAdminByOwner = true;
                                                    } else {
                                                        String message = MUCRole.moderator
                                                                .toString();
                                                        if (!TextUtils.isEmpty(actor))
                                                            message += "|" + actor;
                                                        DatabaseUtils.addGroupChatToDB(
                                                                0,
                                                                nick,
                                                                roomJid,
                                                                message,
                                                                4,
                                                                dateTime,
                                                                dateTime,
                                                                roomJid + "/" + nick,
                                                                "", "");
                                                        isPresenceAlreadyProcessed = true;
                                                        ContentValues cv = new ContentValues();
                                                        cv.put(
                                                                "affiliation",
                                                                3);
                                                        DatabaseUtils
                                                                .addOrUpdateChatroomParticipantsStatusMap(
                                                                        nick, roomJid, cv);
                                                        Intent intent = new Intent(
                                                                "com.syvotec.linx.action.XMPP.REFRESH_AFFILIATION_TO_ROOM");
                                                        intent.putExtra(
                                                                "room", roomName);
                                                        CoreApplication.getContext().sendBroadcast(
                                                                intent);
                                                    }

                                                    break;
                                                default:
                                                    break;
                                            }
										default:
											break;

									}

								}
							}

						} else if (type == Presence.Type.unavailable) {
							// A leaving occupant is removed from the in-memory list, so the
							// OCCUPANTS count written below goes down.
							participantsBroadcast.putExtra(
									"available", false);
							if (chatroom != null
									&& chatroom.occupants != null) {
								chatroom.occupants.remove(nick);
							}
							Destroy destroy;
							if (mucUser != null) {
								MUCItem mucItem = mucUser.getItem();
								destroy = mucUser.getDestroy();
								// A destroy element marks the whole room as gone. The item-based
								// kick and ban handling is then skipped.
								if (destroy != null) {
									isRoomDestroyed = true;
									String reason = destroy
											.getReason();
									Logger.f(TAG, jid + " has been destroyed <reason> " + reason);
								}
								if (mucItem != null && !isRoomDestroyed) {

									MUCAffiliation affiliation = mucItem.getAffiliation();
									MUCRole role = mucItem.getRole();
									String actor = mucItem.getActor();

									Logger.f(TAG, "roomPresenceListener... <Affiliation> "
											+ affiliation.toString()
											+ " <Role> "
											+ role.toString()
											+ " <Actor> "
											+ actor
											+ " <PResence> "
											+ type);

									boolean isTargetMe = false;
									if (!TextUtils.isEmpty(username)
											&& !TextUtils.isEmpty(nick)) {
										if (username.equals(nick)) {
											isTargetMe = true;
										}
									}
									// Status codes refine an unavailable presence. Here 307 (a
									// kick in XEP-0045) is handled, while 301 and 303 are ignored
									// for member or no affiliation.
									Set<MUCUser.Status> statusSet = null;
									statusSet = mucUser.getStatus();
									switch (affiliation) {
									case member:
									case none:
										switch (role) {
										case none:
											if (statusSet != null) {

                                                for (MUCUser.Status status : statusSet) {
                                                    Logger.f(TAG, "Status: " + status.getCode());
                                                    switch (status.getCode()) {
                                                        case 301:
                                                            break;
                                                        case 303:
                                                            break;
                                                        case 307:
                                                            // If this user was kicked, only the flag is set, and
                                                            // the room is cleaned up below. For another
                                                            // occupant, a "none|actor" style line is written,
                                                            // and the status row is marked kicked when this user
                                                            // owns or administers the room.
                                                            if (isTargetMe) {
                                                                isKickedByOwner = true;
                                                            } else {
                                                                DatabaseUtils
                                                                        .addGroupChatToDB(
                                                                                0,
                                                                                nick,
                                                                                roomJid,
                                                                                (role.toString())
                                                                                        + (!TextUtils
                                                                                        .isEmpty(actor) ? "|"
                                                                                        + actor
                                                                                        : ""),
                                                                                4,
                                                                                dateTime,
                                                                                dateTime,
                                                                                roomJid + "/"
                                                                                        + nick, "",
                                                                                "");
                                                                isPresenceAlreadyProcessed = true;
                                                                boolean isOwner = DatabaseUtils
                                                                        .isOwnerOfRoom(roomJid);
                                                                boolean isAdmin = DatabaseUtils
                                                                        .isAdminOfRoom(roomJid);

                                                                if (isOwner || isAdmin) {
                                                                    ContentValues cv = new ContentValues();
                                                                    cv.put(
                                                                            "is_kicked",
                                                                            String.valueOf(true));
                                                                    DatabaseUtils
                                                                            .addOrUpdateChatroomParticipantsStatusMap(
                                                                                    nick, roomJid, cv);

                                                                }

                                                            }

                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
											break;
										default:
											break;

										}
										break;
									// The outcast affiliation with status 301 is treated as a ban
									// for the none, participant and visitor roles. This user only
									// gets the flag. Another occupant gets an "outcast|actor"
									// line, affiliation 0 on the participants broadcast, and
									// is_banned in the status row for owners and admins.
									case outcast:
										if (statusSet != null) {
                                            Logger.f(TAG, "StatusSet: " + statusSet);

                                            for (MUCUser.Status status : statusSet) {
                                                Logger.f(TAG, "Status: " + status.getCode());

                                                switch (status.getCode()) {
                                                    case 301:
                                                        switch (role) {
                                                            case none:
                                                            case participant:
                                                            case visitor:
                                                                if (isTargetMe) {
                                                                    isBannedByOwner = true;
                                                                } else {
                                                                    String message = MUCAffiliation.outcast
                                                                            .toString();

                                                                    if (!TextUtils.isEmpty(actor))
                                                                        message += "|" + actor;

                                                                    DatabaseUtils.addGroupChatToDB(
                                                                            0,
                                                                            nick,
                                                                            roomJid,
                                                                            message,
                                                                            4,
                                                                            dateTime,
                                                                            dateTime,
                                                                            roomJid + "/" + nick,
                                                                            "",
                                                                            "");

                                                                    isPresenceAlreadyProcessed = true;
                                                                    participantsBroadcast
                                                                            .putExtra(
                                                                                    "affiliation",
                                                                                    0);
                                                                    boolean isOwner = DatabaseUtils
                                                                            .isOwnerOfRoom(roomJid);
                                                                    boolean isAdmin = DatabaseUtils
                                                                            .isAdminOfRoom(roomJid);

                                                                    if (isOwner || isAdmin) {
                                                                        ContentValues cv = new ContentValues();
                                                                        cv.put(
                                                                                "is_banned",
                                                                                String.valueOf(true));
                                                                        DatabaseUtils
                                                                                .addOrUpdateChatroomParticipantsStatusMap(
                                                                                        nick, roomJid,
                                                                                        cv);
                                                                    }
                                                                    break;

                                                                }
                                                            default:
                                                                break;
                                                        }

                                                    default:
                                                        break;
                                                }
                                            }
                                        }
										break;
									case admin:
									case owner:
									default:
										break;
									}
								}
							}
						}

						// Sent for every available or unavailable presence that gets this far,
						// before the database cleanup below.
						CoreApplication.getContext().sendBroadcast(
								participantsBroadcast);

                        // OCCUPANTS reflects the list after this presence was added or removed.
                        if (chatroom != null && chatroom.occupants != null) {
                            values.put("OCCUPANTS",
                                    chatroom.occupants.size());
                        }
                        values.put("JID", roomJid);
                        values.put("ROOMNAME",
                                JidUtils.getName(roomJid));

                        // "available" or "unavailable" from the presence type. It becomes the text
                        // of the plain join or leave line.
                        String message = type.toString();

                        // Only the first true flag in this chain is acted on. For example, a
                        // destroyed room never shows the kicked toast, even if a kick flag were
                        // also set.
                        if (isRoomDestroyed) {
                            DatabaseUtils.deleteChatroom(roomJid);
                            DatabaseUtils.deleteGroupChat(roomJid);
                            if (XmppMuc.joinedRooms != null)
                                XmppMuc.joinedRooms.remove(roomJid);
                            Intent intent = new Intent(
                                    "com.syvotec.linx.action.XMPP.DESTROYED_ROOM");
                            intent.putExtra(
                                    "room",
                                    roomName);
                            CoreApplication.getContext().sendBroadcast(intent);
                            // The toast is posted to the main looper because this method runs on
                            // the service worker thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    CoreApplication
                                            .showCenteredToast(
                                                    CoreApplication
                                                            .getContext(),
                                                    (roomName + " is unavailable."),
                                                    Toast.LENGTH_LONG);
                                }
                            });
                        }else if (isBannedByOwner) {
                            // Banned and kicked are handled the same way. ISJOINED 0 is queued for
                            // the room-row update, and the room info, all participant status rows
                            // and stored chats are deleted. The room also leaves joinedRooms, so
                            // later presences for it are not tracked in memory.
                            values.put("ISJOINED", 0);
                            DatabaseUtils.deleteChatroomInfo(roomJid);
                            DatabaseUtils.deleteChatroomParticipantsStatusMap(null,
                                    roomJid);
                            DatabaseUtils.deleteGroupChat(roomJid);
                            if (XmppMuc.joinedRooms != null)
                                XmppMuc.joinedRooms.remove(roomJid);
                            Intent intent = new Intent(
                                    "com.syvotec.linx.action.XMPP.BANNED_FROM_ROOM");
                            intent.putExtra("room",
                                    roomName);
                            CoreApplication.getContext().sendBroadcast(intent);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    CoreApplication
                                            .showCenteredToast(
                                                    CoreApplication
                                                            .getContext(),
                                                    ("You have been banned from " + roomName),
                                                    Toast.LENGTH_LONG);
                                }
                            });

                        }else if (isKickedByOwner) {
                            values.put("ISJOINED", 0);
                            DatabaseUtils.deleteChatroomInfo(roomJid);
                            DatabaseUtils.deleteChatroomParticipantsStatusMap(null,
                                    roomJid);
                            DatabaseUtils.deleteGroupChat(roomJid);
                            if (XmppMuc.joinedRooms != null)
                                XmppMuc.joinedRooms.remove(roomJid);
                            Intent intent = new Intent(
                                    "com.syvotec.linx.action.XMPP.KICKED_FROM_ROOM");
                            intent.putExtra("room",
                                    roomName);
                            CoreApplication.getContext().sendBroadcast(intent);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    CoreApplication
                                            .showCenteredToast(
                                                    CoreApplication
                                                            .getContext(),
                                                    ("You have been kicked out of " + roomName),
                                                    Toast.LENGTH_LONG);
                                }
                            });

                        } else if (isAssignedAsAdminByOwner) {
                            // The new affiliation is saved in the room row by the update below.
                            // The matching refresh broadcast is sent only after that update.
                            values.put("AFFILIATION",
                                    3);

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    CoreApplication
                                            .showCenteredToast(
                                                    CoreApplication
                                                            .getContext(),
                                                    ("You have been assigned as " +
                                                            "moderator to " + roomName),
                                                    Toast.LENGTH_LONG);
                                }
                            });
                        } else if (isSilencedByAdmin) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    CoreApplication
                                            .showCenteredToast(
                                                    CoreApplication
                                                            .getContext(),
                                                    ("You have been silenced in " + roomName),
                                                    Toast.LENGTH_LONG);
                                }
                            });
                        }else if (!isPresenceAlreadyProcessed) {

                            // The plain join or leave line is written only for other occupants.
                            // This user's own presences never add a line here.
                            if (!nick.equals(username)) {
                                DatabaseUtils.addGroupChatToDB(
                                        0,
                                        nick,
                                        roomJid,
                                        message,
                                        4,
                                        dateTime,
                                        dateTime,
                                        roomJid + "/" + nick,
                                        "",
                                        "");
                            }
                        }
						// Runs for every handled presence, including after a room was destroyed or
						// this user was banned or kicked.
						DatabaseUtils.updateChatRoom(CoreApplication
								.getContext().getContentResolver(), roomJid,
								values);
						// Sent after the row update, so receivers see AFFILIATION 3 when they read
						// the room.
						if (isAssignedAsAdminByOwner && !TextUtils.isEmpty(roomName)) {
							Intent intent = new Intent("com.syvotec.linx.action.XMPP.REFRESH_AFFILIATION_TO_ROOM");
							intent.putExtra("room", roomName);
							CoreApplication.getContext().sendBroadcast(
									intent);
						}
					
					   break;
					default:
						break;
				}
			
			}
		} catch (Exception e) {
			Logger.e("Exception", e);
		}
	}
	
	/**
	 * Stores an invitation as a room row keyed by the room address and node, with the reason in
	 * INVITATION. An empty room address is ignored. The listener is told, as a normal-type message
	 * whose text is the reason, only when addOrUpdateChatRoom returns true. Exceptions are printed
	 * and not rethrown.
	 */
	private void processChatRoomInvitation(LinxGroupChatInvitation invite,
			Message message) {
		try {
			String roomJid = invite.getRoomAddress(), reason = invite.getReason();
			String categoryNode = invite.getNode();
			String category = invite.getCategory();
			if (!TextUtils.isEmpty(roomJid)) {
				String roomName = JidUtils.getName(roomJid);

				ContentValues values = new ContentValues();
				values.put("JID", roomJid);
				values.put("ROOMNAME", roomName);
				values.put("CATEGORY", category);
				values.put("INVITATION", reason);
				values.put("NODE", categoryNode);
				// The return value decides whether the user is notified. A false result stores
				// nothing new that is announced.
				boolean isAddedOrUpdated = DatabaseUtils.addOrUpdateChatRoom(CoreApplication
								.getContext().getContentResolver(), roomJid, categoryNode,
						values);
				
				Logger.f("invite", "RECV-INVITE-LinxGroupChatInvitation "
						+ invite.toXML() + "  <isAddedOrUpdated> "+isAddedOrUpdated);
				if (isAddedOrUpdated) {
					xmppManager.getXmppMessageListener().newMessage(roomJid,
							roomName, reason, null, false, Message.Type.normal,
							message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
