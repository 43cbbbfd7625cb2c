/*
 * Handles each incoming XMPP stanza passed to the service as XML text in an intent. It parses the
 * stanza and drops anything that is not a non-groupchat Message, or that arrives while the session
 * is unauthenticated. It then resolves a sender display name from local data. When no local name
 * exists, it fetches the sender's profile over REST, adds the sender to the roster database, and
 * processes the message from that callback. processChatMessage broadcasts chat states, applies
 * delivery receipts and errors to stored delivery status (or rejoins a room), and stores text or
 * out-of-band messages before notifying the XMPP message listener.
 */
package com.syvotec.linx.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.xmpp.LinxGroupChatInvitation;
import com.syvotec.linx.xmpp.OutOfBandData;
import com.syvotec.linx.xmpp.ProfileData;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMessage;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.Date;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * As an IntentService, intents are handled one at a time on a worker thread, in the order they
 * arrive.
 */
public class XmppMessageHandlerService extends IntentService {
    static final String TAG = "xmpp-msg";
    /**
     * Holds the stanza parsed from the most recent intent; it is only reassigned when the intent
     * is non-null.
     */
    Stanza packet;

    /**
     * Assigned for each handled packet and read later by processChatMessage for listener callbacks
     * and room rejoins, so it must be set before that method runs.
     */
    XmppManager xmppManager;

    public XmppMessageHandlerService() {
        super("XmppMessageHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                String stanza = intent.getStringExtra("stanza");
                // The "stanza" extra is the raw XML of one stanza; a parse failure throws and is
                // only logged by the catch below.
                packet = PacketParserUtils.parseStanza(stanza);
            }

            if (packet != null) {
                xmppManager = XmppManager.getInstance(this);
                // Presence, IQ and any stanza that arrives without an authenticated session are
                // dropped without being stored.
                if (xmppManager == null || !xmppManager.isAuthenticated() || !(packet instanceof Message)) {
                    return;
                }
                Message msg = (Message) packet;
                Type type = msg.getType();
                // Group chat messages return here, before any logging, name lookup or storage.
                if (type == Type.groupchat) {
                    return;
                }
                Logger.f(TAG, "RECV-MSG " + msg.toXML() + " <TYPE> " + msg.getType());

                // fromJid is the full address including any resource, while fromJID is its bare
                // form; both are used in the lookups below.
                final String fromJid = msg.getFrom();
                final String fromJID = JidUtils.getBareAddress(fromJid);

                // Chatroom senders keep the full JID as their name. API_NGIN senders are looked up
                // in phone contacts by the name part of their JID, falling back to that name. All
                // others use the display name stored for the bare JID. An empty result sends the
                // message through the profile fetch.
                String displayName;
                if (JidUtils.isFromChatroom(fromJid)) {
                    displayName = fromJid;
                } else if (JidUtils.isFromAPI_NGIN(fromJID)) {
                    displayName = JidUtils.getName(fromJID);
                    Contact c = DatabaseUtils.getPhoneContactData(displayName);
                    displayName = (c != null) ? c.displayname : displayName;
                } else {
                    displayName = DatabaseUtils.getDisplayName(fromJID);
                }

                // A normal-type message that carries a group chat invitation or a profile
                // broadcast extension is ignored here; the inner type check repeats the outer one.
                if (type == Type.normal) {
                    //check if it is linx profile broadcast
                    if (msg.getType() == Type.normal) {
                        ExtensionElement extension = msg.getExtension("jabber:x:conference");
                        if (extension != null && extension instanceof LinxGroupChatInvitation) {
                            return;
                        }

                        ExtensionElement profileEventExtension = msg.getExtension("profile","urn:xmpp:tmp:profile");
                        if (profileEventExtension != null && profileEventExtension instanceof ProfileData) {
                            return;
                        }
                    }

                    //if firstmsg it is possible to be a message from registered linx user from sms
                    Logger.f(TAG, "from sms (registered linx user) " + msg.toXML() + " <TYPE> " + msg.getType());
                    // Routing matches the chat branch below: use the local name if there is one,
                    // otherwise fetch the profile first.
                    if (!TextUtils.isEmpty(displayName)) {
                        processChatMessage(msg, packet, displayName, null);
                    } else {
                        getProfile(fromJID, msg, packet);
                    }
                } else {
                    if (!TextUtils.isEmpty(displayName)) {
                        Logger.f(TAG, "CHAT W DISPLAYNAME " + msg.toXML() + " <TYPE> " + msg.getType() + " <displayName> " + displayName + " <fromJID> " + fromJID);
                        processChatMessage(msg, packet, displayName, null);
                    } else {
                        Logger.f(TAG, "W/O DISPLAYNAME " + msg.toXML() + " <TYPE> " + msg.getType() + " <displayName> " + displayName + " <fromJID> " + fromJID);
                        // we can't get it from DB
                        // get contact profile from server and process the message
                        getProfile(fromJID, msg, packet);
                    }
                }
            }

        } catch(Exception e) {
            Logger.e("failed to process packet:", e);
        }
    }

    /**
     * Steps run in a fixed order: chat state, delivery receipt, location data, timestamps, then
     * error handling or stored content, and the first two can return early. displayName is null
     * after a failed profile fetch, and photoId is only non-null when called from getProfile.
     */
    private void processChatMessage(final Message msg, final Stanza packet, String displayName, String photoId) {
        Logger.f(TAG, "processChatMessage: " + msg.toXML() + " <TYPE> " + msg.getType() + " <displayName> " + displayName + " <photoId> " + photoId);
        String from = msg.getFrom();
        String fromJID = JidUtils.getBareAddress(from);
        int direction = 0;  //IN
        String packetId = msg.getStanzaId();

        // retrieve chat state
        ExtensionElement extension = msg.getExtension("http://jabber.org/protocol/chatstates");
        // A message with a chat state extension and no body returns after the broadcast; a body
        // sent alongside a chat state is still stored.
        if (extension != null && extension instanceof ChatStateExtension) {
            // valueOf takes the element name, such as "composing"; a name that is not a ChatState
            // constant throws IllegalArgumentException, which ends processing of this message.
            ChatState chatState = ChatState.valueOf(extension.getElementName());
            if (chatState != null) {
                String msgStr = chatState.toString();
                broadcastChatState(msgStr, fromJID);
                Logger.f("TAG", "Seen " + packetId);
                DatabaseUtils.changeMessageDeliveryStatusToSeen(true);

                // this was just a chat state update as we won't process anything else here
                if (TextUtils.isEmpty(msg.getBody())) {
                    return;
                }
            }
        }

        // A delivery receipt (XEP-0184) marks the sent message it names as delivered.
        DeliveryReceipt receipt = msg.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
        // A receipt message is never stored as chat content; it only updates the stored message
        // whose id the receipt carries, setting status 2.
        if (receipt != null) {
            DatabaseUtils.changeMessageDeliveryStatus(receipt.getId(), 2, false);
            return;
        }

        // value stays "" when no linxdata element is present, and label is always "location"; both
        // are stored with every message.
        String value = "";  // data_field value
        String label = "location";
        ExtensionElement x_linxElement = msg.getExtension("jabber:x:linxdata");
        if (x_linxElement != null && x_linxElement instanceof DefaultExtensionElement) {
            DefaultExtensionElement x_linx = (DefaultExtensionElement) msg.getExtension("x", "jabber:x:linxdata");
            value = x_linx.getValue(label);
        }

        Logger.f("loc", "<label> " + label + " <value> " + value);

        // A delayed message gets the device time of the first delayed message seen since the last
        // live one. Example: delayed messages handled at 1000 and 1005 both get device_date 1000,
        // because the pref reads -1, is stored as 1000 and is then read back. A live message at
        // 1010 gets 1010 and clears the pref.
        long cache_message_body_date = CoreApplication.getPrefsLongValue("history_chat_msg_date");
        if (cache_message_body_date == -1) {
            cache_message_body_date = new Date().getTime();
            CoreApplication.putPrefsValue("history_chat_msg_date", cache_message_body_date);
        }
        long device_date = cache_message_body_date;
        long server_date = device_date;
        // urn:xmpp:delay is checked first, and the older jabber:x:delay element is the fallback.
        DelayInformation timestamp = (DelayInformation) msg.getExtension("delay", "urn:xmpp:delay");
        if (timestamp == null) {
            timestamp = (DelayInformation) msg.getExtension("x", "jabber:x:delay");
        }
        // With no delay element, server_date takes the current time, as device_date does.
        if (timestamp != null) {
            // Only server_date takes the stamp; device_date keeps the cached backlog time.
            server_date = timestamp.getStamp().getTime();
        } else {
            device_date = new Date().getTime();
            server_date = device_date;
            // Clearing the pref ends the current backlog group, so the next delayed message caches
            // a new time.
            CoreApplication.removePrefsValue("history_chat_msg_date");
        }

        String chatMessage = msg.getBody();
        OutOfBandData oob = (OutOfBandData)msg.getExtension("x", "jabber:x:oob");
        // Error replies update the status of the stored message with the same stanza id: 6 for the
        // two named conditions and 3 otherwise.
        if (msg.getType() == Message.Type.error) {
            Logger.d(">>>>>>>>>>>>>> error");
            boolean isUpdated;
            // Matches the condition names anywhere in the serialized stanza text, not only inside
            // the error element.
            if (packet.toXML().toString().contains("not-acceptable") || packet.toXML().toString().contains("item-not-found")) {
                isUpdated = DatabaseUtils.changeMessageDeliveryStatus(packetId, 6, false);
            } else {
                isUpdated = DatabaseUtils.changeMessageDeliveryStatus(packetId, 3, false);
            }

            // When no stored message has this id, the error is treated as a chatroom error. The
            // room is then rejoined, but only if it is recorded as joined and has a group, using
            // that group's node and name and the local username.
            if (isUpdated) {
                xmppManager.getXmppMessageListener().messageError(fromJID, msg.getError().toString(), false);
            } else {
                // possibly a chatroom error, try to rejoin the room
                String roomJid = msg.getFrom();
                roomJid = JidUtils.getBareAddress(roomJid);
                Logger.f("rejoin", ">>>>>>>>>>>>>> error, REJOIN " + roomJid);
                Chatroom chatroom = DatabaseUtils.getJoinedChatroom(roomJid);
                if (chatroom != null && chatroom.group != null) {
                    Logger.f("rejoin", "rejoining... " + roomJid);
                    xmppManager.joinRoom(roomJid, chatroom.group.node, chatroom.group.name, JidUtils.getUsername());
                }
            }
        } else {
            Logger.d("chatmessage == null ? " + (chatMessage == null));
            // After a failed profile fetch the name is null, so the roster contact name is tried;
            // it may still be empty.
            if (TextUtils.isEmpty(displayName)) {
                displayName = DatabaseUtils.getContactName(fromJID);
            }
            Logger.f(TAG, "processChatMessage: get displayname from roster " + displayName + " <photoId> " + photoId);

            MessageItem mItem = new MessageItem();

            int is_new = 0;
            if (msg.getType() == Message.Type.error) {
                is_new = 3;
            }
            // An OOB element takes precedence over the body. An OOB element with a null url stores
            // nothing and sends no notification.
            if (oob != null) {
                String url = oob.getUrl();
                String desc = oob.getDescription();
                Logger.f(TAG, "OOB = " + url + " , " + desc);
                if (url != null) {
                    // store OOB url to db
                    String message = "You received a ";
                    if ("local".equals(desc)) {
                        message += "sticker";
                    } else if ("messagebox".equals(desc)) {
                        message = chatMessage;
                    } else if ("location".equals(desc)) {
                        message = chatMessage;
                    } else if ("single_emoji".equals(desc)) {
                        message = url;
                    } else {
                        message += "photo";
                    }
                    // Chatroom senders keep the full JID so the occupant is stored; all other
                    // senders use the bare JID.
                    String addrJid = fromJID;
                    if (JidUtils.isFromChatroom(from)) {
                        addrJid = from;
                    }

                    mItem.direction = direction;
                    mItem.jid = addrJid;
                    mItem.name = displayName;
                    mItem.message = message;
                    mItem.delivery_status = is_new;
                    mItem.device_date = device_date;
                    mItem.server_date = server_date;
                    mItem.packet_id = packetId;
                    mItem.url = url;
                    mItem.urlDesc = desc;
                    mItem.label = label;
                    mItem.value = value;

                    // A null Uri means no row was inserted, and in that case no notification is
                    // sent.
                    Uri newlyInsertedPhotoMsgUri = com.syvotec.linx.provider.DatabaseUtils.addChatMessageToDB(mItem);

                    Logger.f(TAG, "addChatMessageToDB: "
                            + "<direction> " + direction
                            + " <fromJID> " + addrJid
                            + "<chatMessage>" + chatMessage
                            + " <is_new> " + is_new
                            + " <ts> " + server_date
                            + " <packetId> " + packetId
                            + " <displayName> " + displayName
                    );
                    // direction is set to 0, meaning incoming, at the top of this method and is
                    // not changed.
                    if (direction == 0) {
                        if (newlyInsertedPhotoMsgUri != null) {
                            xmppManager.getXmppMessageListener().newMessage(addrJid, displayName, message, photoId, false, Type.chat, msg);
                        } else {
                            Logger.d("notification", "Will NOT execute notifyClientMessage since chatmessage(PICTURE) is not added to Database");
                        }
                    }
                }
            } else if (chatMessage != null) {
                // Plain body path, reached only without an OOB element; the chatroom JID choice
                // matches the OOB branch.
                String addrJid = fromJID;
                if (JidUtils.isFromChatroom(from)) {
                    addrJid = from;
                }

                Logger.f(TAG, "addChatMessageToDB: "
                        + "<direction> " + direction
                        + " <fromJID> " + addrJid
                        + "<chatMessage>" + chatMessage
                        + " <is_new> " + is_new
                        + " <ts> " + server_date
                        + " <packetId> " + packetId
                        + " <displayName> " + displayName
                        + " <value> " + value
                );

                // API_NGIN senders are stored by their name
                String saveFromJid = addrJid;
                // The stored jid becomes the name part, but the notification below still passes
                // addrJid.
                if (JidUtils.isFromAPI_NGIN(from)) {
                    saveFromJid = JidUtils.getName(from);
                }

                mItem.direction = direction;
                mItem.jid = saveFromJid;
                mItem.name = displayName;
                mItem.message = chatMessage;
                mItem.delivery_status = is_new;
                mItem.device_date = device_date;
                mItem.server_date = server_date;
                mItem.packet_id = packetId;
                //dummy data
                mItem.url = "";
                mItem.urlDesc = "";
                mItem.label = label;
                mItem.value = value;

                Uri newlyInsertedChatMsgUri = com.syvotec.linx.provider.DatabaseUtils.addChatMessageToDB(mItem);

                if (direction == 0) {
                    if (newlyInsertedChatMsgUri != null) {
                        xmppManager.getXmppMessageListener().newMessage(addrJid, displayName, chatMessage, photoId, false, Type.chat, msg);
                    } else {
                        Logger.d("notification", "Will NOT execute notifyClientMessage since chatmessage is not added to Database");
                    }
                }
            } else {
                // Reached for a non-error message with neither body nor OOB element; nothing is
                // stored and no listener is notified.
                Logger.d("empty message.");
            }
        } // end msg.getType() == Message.Type.error
    }

    /**
     * Sends the chat state name, as produced by ChatState.toString, with the sender's bare JID
     * under XMPPService's extra keys, for receivers of the CHATSTATE_CHANGED action.
     */
    private void broadcastChatState(String newStateMessage, String from) {
        Intent chatState = new Intent("com.syvotec.linx.action.XMPP.CHATSTATE_CHANGED");
        chatState.putExtra(XMPPService.KEY_NEW_STATE, newStateMessage);

        chatState.putExtra(XMPPService.KEY_FROMJID, from);
        sendBroadcast(chatState);
    }

    /**
     * Message processing continues inside these callbacks, not in onHandleIntent. A null response,
     * a status other than "ok" or "error", or a null contact from the roster insert leaves the
     * message unprocessed.
     */
    private void getProfile(final String fromJID, final Message msg, final Stanza packet) {
        RestUtil.getProfile(fromJID, XmppMessage.class, new  Response.Listener<RestResponse>() {

            @Override
            public void onResponse(RestResponse response) {
                if (response != null) {
                    String json = new Gson().toJson(response);
                    Logger.f("roster", "getProfile - Response " + json);
                    if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
                        RestResponse.Data userData = response.data;
                        final boolean isIdentifier = true;
                        // Inserts the sender into the roster database from the fetched data; the
                        // returned Contact supplies the display name, and the response supplies
                        // the photoId passed on.
                        final Contact c = com.syvotec.linx.provider.DatabaseUtils.addBuddyToRosterDb(fromJID, 1, userData, null, null, isIdentifier);
                        if (c != null) {
                            String displayname = c.displayname;
                            Logger.f("roster", "processChatMessage - displayname " + displayname);
                            processChatMessage(msg, packet, displayname, userData.photoId);
                        }
                    } else if ("error".equals(response.status)) {
                        Logger.e("Failed to get profile of " + fromJID);
                        // A failed lookup still stores the message, and processChatMessage then
                        // falls back to the roster contact name.
                        processChatMessage(msg, packet, null, null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e("errorListener - Response: " +
                        "\n<error> " + error.toString() +
                        "\n<getLocalizedMessage> " + error.getLocalizedMessage() +
                        "\n<hashCode> " + error.hashCode());
                // Network or server errors are treated like an "error" status, so the message is
                // processed without a display name.
                processChatMessage(msg, packet, null, null);
            }
        });
    }
}
