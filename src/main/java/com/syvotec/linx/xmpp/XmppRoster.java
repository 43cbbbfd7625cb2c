/*
 * Keeps the app's local contact table and the XMPP server roster in step, and sends the presence
 * stanzas that manage subscriptions. registerListener must run first: each new connection from
 * XmppManager is stored, its roster is set to manual subscription mode, and a roster listener plus
 * a presence filter are installed on it. Roster events and addFriend feed updateRosterEntryInDB,
 * which builds a row with getContentValuesForRosterEntry and may start a REST profile request;
 * that request's answer adds the buddy and broadcasts the roster type. The other public methods
 * act on the last stored connection, so they need a connection to have been delivered.
 */
package com.syvotec.linx.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

/**
 *
 * Managed xmpp roster entries.
 *
 *
 */
public class XmppRoster {

    /**
     * Single shared instance created lazily by getInstance; the constructor stays public, so other
     * instances can still be made.
     */
    private static XmppRoster mXmppRoster = null;
    /**
     * Last connection delivered through registerListener; null until the first one, and every
     * roster and presence call in this class goes through it.
     */
    private XMPPConnection sConnection;
    /**
     * Kept so that a later connection can detach the previous listener from the roster before
     * attaching the new one.
     */
    private RosterListener mRosterListener;
    // presencePacketFilter does its work in accept(); this listener only keeps it registered.
    private final StanzaListener mPresenceListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
        }
    };
    /**
     * Context used only to send the roster-type broadcasts.
     */
    private Context mContext;

    /**
     * Tags which operation failed, so executeExceptionHandler can pick a case for each operation.
     */
    private enum XmppRosterMode {
        GET_ROSTER, UPDATE_AVATAR, GRANT_SUBSCRIPTION, REMOVE_FRIEND, RENAME_FRIEND, SEND_PRESENCE_TO
    }

    /**
     * Shared failure path for roster operations: a null throwable is ignored; otherwise its stack
     * trace is printed, and the exception's type and the mode then select a case of the matching
     * switch.
     */
    private static void executeExceptionHandler(XmppRosterMode mode, Throwable e) {
        if (e != null) {
            e.printStackTrace();
            if (e instanceof NoSuchAlgorithmException) {
                switch (mode) {
                    case GET_ROSTER:
                        break;
                    case UPDATE_AVATAR:
                        break;
                    case GRANT_SUBSCRIPTION:
                        break;
                    case REMOVE_FRIEND:
                        break;
                    case RENAME_FRIEND:
                        break;
                    case SEND_PRESENCE_TO:
                        break;
                    default:
                        break;
                }
            } else if (e instanceof SmackException.NotConnectedException) {
                switch (mode) {
                    case GET_ROSTER:
                        break;
                    case UPDATE_AVATAR:
                        break;
                    case GRANT_SUBSCRIPTION:
                        break;
                    case REMOVE_FRIEND:
                        break;
                    case RENAME_FRIEND:
                        break;
                    case SEND_PRESENCE_TO:
                        break;
                    default:
                        break;
                }
            } else if (e instanceof SmackException.NoResponseException) {
                switch (mode) {
                    case GET_ROSTER:
                        break;
                    case UPDATE_AVATAR:
                        break;
                    case GRANT_SUBSCRIPTION:
                        break;
                    case REMOVE_FRIEND:
                        break;
                    case RENAME_FRIEND:
                        break;
                    case SEND_PRESENCE_TO:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the context; nothing connects here, the connection arrives later through
     * registerListener.
     */
    public XmppRoster(Context ctx) {
        mContext = ctx;
    }

    /**
     * Only the first call's context is kept; the context passed to any later call is ignored.
     */
    public static XmppRoster getInstance(Context ctx) {
        if (mXmppRoster == null) {
            mXmppRoster = new XmppRoster(ctx);
        }
        return mXmppRoster;
    }

    /**
     * Method for registering the XMPP roster to XmppConnectionChanged
     * Notifications.
     *
     * @param xmppMgr The XMPP manager
     */
    public void registerListener(XmppManager xmppMgr) {
        // Runs on every new connection, so the roster setup below is redone for each reconnect.
        XmppConnectionChangeListener connectionChangeListener = new XmppConnectionChangeListener() {
            @Override
            public void newConnection(XMPPConnection connection) {
                try {
                    // Stored before the roster lookup so that every later method and the presence
                    // filter use this connection.
                    sConnection = connection;
                    // Roster
                    Roster sRoster = Roster.getInstanceFor(sConnection);
                    if (sRoster != null) {
                        Logger.f("roster", "XmppConnectionChangeListener <roster> ? " + sRoster.getEntries().size());
                        // Manual mode leaves incoming subscription requests unanswered by the
                        // roster itself; presencePacketFilter answers them instead.
                        sRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
                        // Without this removal a reused roster would carry one listener per
                        // reconnect and every event would be written several times.
                        if (mRosterListener != null)
                            sRoster.removeRosterListener(mRosterListener);
                        // The listener captures sRoster, so each callback reads entries from the
                        // roster of the connection that created it.
                        mRosterListener = new RosterListener() {
                            @Override
                            public void entriesAdded(Collection<String> entries) {
                                Logger.f("roster", "RosterListener: Entries added ? " + (entries != null));
                                if (entries != null) {
                                    Logger.f("roster", "RosterListener: Entries added ? " + entries.size());
                                    for (String entry : entries) {
                                        // getEntry may return null for a just-added address;
                                        // updateRosterEntryInDB ignores a null entry.
                                        RosterEntry rosterEntry = sRoster.getEntry(entry);
                                        // Passing true makes the write insert a row when no stored
                                        // row matched.
                                        updateRosterEntryInDB(rosterEntry, true);
                                    }
                                }
                            }

                            @Override
                            public void entriesDeleted(Collection<String> entries) {
                                // Deletions are only logged; local rows are removed through
                                // removeFriend with its deletion flag.
                                Logger.f("roster", "RosterListener: entriesDeleted(" + entries + ")");
                            }

                            @Override
                            public void entriesUpdated(Collection<String> entries) {
                                Logger.f("roster", "RosterListener:entriesUpdated(" + entries + ")");
                                for (String entry : entries) {
                                    RosterEntry rosterEntry = sRoster.getEntry(entry);
                                    if (rosterEntry != null) {
                                        Logger.f("roster", "rosterEntry.getType() " + rosterEntry.getType());
                                        // Only an entry of type from may insert a new row here;
                                        // other types update an existing row and never create one.
                                        if (rosterEntry.getType() == RosterPacket.ItemType.from) {
                                            updateRosterEntryInDB(rosterEntry, true);
                                        } else {
                                            updateRosterEntryInDB(rosterEntry, false);
                                        }
                                        // Sent for every updated entry so listeners learn the new
                                        // subscription type even when no row changed.
                                        broadcastSubscriptionType(rosterEntry);
                                    }
                                }
                            }

                            @Override
                            public void presenceChanged(Presence presence) {
                                Logger.f("roster", "RosterListener:presenceChanged");
                                if (presence != null) {
                                    Presence.Mode userMode = presence.getMode();
                                    boolean isAvailable = presence.isAvailable();
                                    // The state code is computed only for the log line below; the
                                    // stored row comes from updateRosterEntryInDB.
                                    int state = retrieveState(userMode, isAvailable);
                                    Logger.f("roster", presence.getFrom() + "): " + presence +
                                        " <state> " + state + " <status> " + presence.getStatus());
                                    // Presence arrives from a full address with a resource; the
                                    // roster is keyed by the bare address, so the resource is
                                    // stripped before the lookup.
                                    String jabberID = JidUtils.getBareAddress(presence.getFrom());
                                    RosterEntry rosterEntry = sRoster.getEntry(jabberID);
                                    if (rosterEntry != null) {
                                        // false here means presence changes refresh existing rows
                                        // but never add contacts.
                                        updateRosterEntryInDB(rosterEntry, false);
                                    }
                                }
                            }
                        };
                        sRoster.addRosterListener(mRosterListener);
                        // The filter does the subscription handling inside accept(); this
                        // registration is what makes it run on each incoming stanza.
                        sConnection.addAsyncStanzaListener(mPresenceListener, presencePacketFilter);
                    }
                } catch (Exception e) {
                    // Any failure while setting up is logged and the connection is kept, just
                    // without roster callbacks.
                    Logger.e("Failed to setup XMPP friend list roster.", e);
                }
            }
        };
        xmppMgr.registerConnectionChangeListener(connectionChangeListener);
    }

    /**
     * Retrieve the contact's state.
     *
     * @param userID Contact's JID
     * @return State code of the contact
     */
    int retrieveState(String userID) {
        // 5 is the offline code, returned when no presence can be read.
        int userState = 5;
        try {
            // Search for the user in the roster
            Roster sRoster = Roster.getInstanceFor(sConnection);
            // A missing connection or presence surfaces as the NullPointerException caught below,
            // which leaves the default 5.
            Presence userFromServer = sRoster.getPresence(userID);
            Presence.Mode userMode = userFromServer.getMode();
            boolean isAvailable = userFromServer.isAvailable();
            userState = retrieveState(userMode, isAvailable);
        } catch (NullPointerException npe) {
            // Invalid connection or user - npe
            Logger.e("retrieveState(): Invalid connection or user - NPE", npe);
        }
        return userState;
    }


    /**
     * Maps a presence to a state code, checking mode before availability: dnd gives 3, away or xa
     * gives 1, any other mode gives 0 if available, else 5. For example, mode away with
     * isAvailable false gives 1, and a null mode with isAvailable true gives 0.
     */
    int retrieveState(Presence.Mode userMode, boolean isAvailable) {
        if (userMode == Presence.Mode.dnd) {
            return 3;
        } else if (userMode == Presence.Mode.away || userMode == Presence.Mode.xa) {
            return 1;
        } else if (isAvailable) {
            return 0;
        } else {
            return 5;
        }
    }


    /**
     * Add an avatar to the contact.
     *
     * @param avatar to be added to the contact
     */
    public void updateAvatar(byte[] avatar) {
        // The vCard is saved first, then a presence carries the SHA-1 hash of the same bytes, so
        // contacts that see the hash can fetch a vCard already holding the new image.
        try {
            VCard vCard = new VCard();
            vCard.setAvatar(avatar);
            VCardManager.getInstanceFor(sConnection).saveVCard(vCard);
            Presence presence = new Presence(Presence.Type.available);
            // Announce the SHA-1 hash of the new avatar in presence
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The digest is over the raw avatar bytes; byteArray2Hex turns the 20-byte result into
            // the text sent inside the photo element.
            byte[] output = md.digest(avatar);
            String hash = StringUtils.byteArray2Hex(output);
            VCardUpdateExtension vCardUpdateExtension = new VCardUpdateExtension();
            vCardUpdateExtension.setPhotoHash(hash);
            // The announcing presence is available with priority 1.
            presence.setPriority(1);
            presence.addExtension(vCardUpdateExtension);
            sConnection.sendStanza(presence);
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            executeExceptionHandler(XmppRosterMode.UPDATE_AVATAR, e);
        } catch (SmackException.NotConnectedException e) {
            executeExceptionHandler(XmppRosterMode.UPDATE_AVATAR, e);
        } catch (SmackException.NoResponseException e) {
            executeExceptionHandler(XmppRosterMode.UPDATE_AVATAR, e);
        }
    }


    /**
     * Add a new entry to the roster.
     *
     * @param user JID of the entry
     */
    public void addFriend(String user) {
        // Any exception in the whole flow is caught at the end and logged, so callers get no
        // failure signal.
        try {
            RosterEntry rosterEntry;
            RosterPacket.ItemType rosterType;
            Roster sRoster = Roster.getInstanceFor(sConnection);
            Logger.f("roster", "(sRoster != null) ? " + (sRoster != null));
            if (sRoster != null) {
                // Read only for the log line; the presence does not affect what happens below.
                Presence entryPresence = sRoster.getPresence(user);
                Presence.Mode userMode;
                if (entryPresence != null) {
                    userMode = entryPresence.getMode();
                    Logger.f("roster", "PRESENCE: <getStatus> " + entryPresence.getStatus() +
                            " - " + entryPresence.toXML().toString() + " <Mode> " + userMode.name() +
                            " - " + userMode + " isAvailable ? " + entryPresence.isAvailable());
                }
                // A new address gets a server entry named by JidUtils.getName in the group
                // Buddies; the database row comes later from the roster listener's entriesAdded.
                if (!sRoster.contains(user)) {
                    String name = JidUtils.getName(user);
                    Logger.f("roster", "ROSTER CONTAINS <name> " + name + " <user> " + user);
                    try {
                        sRoster.createEntry(user, name, new String[]{"Buddies"});
                    } catch (XMPPException e) {
                        Logger.e("Error in adding friend ", e);
                    }
                } else {
                    rosterEntry = sRoster.getEntry(user);
                    if (rosterEntry != null) {
                        rosterType = rosterEntry.getType();
                        Logger.f("roster", "add <jid> " + user + " <type> " + rosterType.toString());
                        // An existing entry is handled by its subscription type; for none and to
                        // the contact is asked for a subscription again.
                        switch (rosterType) {
                            case none: {
                                requestSubscription(user, sConnection);
                            }
                            break;
                            case to: {
                                requestSubscription(user, sConnection);
                            }
                            break;
                            case from: {
                                // The contact already sees our presence; mark it as mutual and ask for theirs
                                ContentValues cValues = new ContentValues();
                                // Both columns are set to both so the locally stored type agrees
                                // with what is broadcast below.
                                cValues.put("ROSTER_TYPE_AUTO_ACCEPT", RosterPacket.ItemType.both.toString());
                                cValues.put("ROSTER_TYPE", RosterPacket.ItemType.both.toString());
                                DatabaseUtils.updateRosterEntry(cValues, user);
                                Contact contact = new Contact();
                                contact.jid = rosterEntry.getUser().toString();
                                contact.roster_entry_type = RosterPacket.ItemType.both.toString();
                                broadcastRosterType(contact);
                                // The subscription request still goes out because the local mark
                                // alone does not give us the contact's presence.
                                requestSubscription(user, sConnection);
                            }
                            break;
                            case both: {
                                // both a and b are interested in seeing each other's online presence.
                                broadcastSubscriptionType(rosterEntry);
                            }
                            break;
                        }
                        // Written with true, so an existing entry missing from the table gets its
                        // row inserted after the switch.
                        updateRosterEntryInDB(rosterEntry, true);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("Exception:", e);
        }
    }

    /**
     * Builds a Contact from the entry's address and current type and broadcasts it; a null type
     * leaves roster_entry_type unset.
     */
    private void broadcastSubscriptionType(RosterEntry rosterEntry) {
        Contact contact = new Contact();
        contact.jid = rosterEntry.getUser().toString();
        if (rosterEntry.getType() != null)
            contact.roster_entry_type = rosterEntry.getType().toString();
        broadcastRosterType(contact);
    }

    /**
     * Allow the contact to subscribe to our state.
     *
     * @param user to grant the subscription to
     */
    public static void grantSubscription(String user, XMPPConnection connection) {
        Logger.f("roster", user);
        Presence presence = new Presence(Presence.Type.subscribed);
        sendPresenceTo(user, presence, connection);
    }

    /**
     * Request a subscription for the contact's state.
     *
     * @param user to ask for subscription
     */
    private static void requestSubscription(String user, XMPPConnection connection) {
        Presence presence = new Presence(Presence.Type.subscribe);
        sendPresenceTo(user, presence, connection);
    }

    /**
     * Request an unsubscribe for the contact's state.
     *
     * @param user to unsubscribe from
     */
    private static void requestUnsubscribe(String user, XMPPConnection connection) {
        Presence presence = new Presence(Presence.Type.unsubscribe);
        sendPresenceTo(user, presence, connection);
    }


    /**
     * Deny or cancel the contact's subscription to our state.
     *
     * @param user to unsubscribe
     */
    private static void grantUnsubscription(String user, XMPPConnection connection) {
        Presence presence = new Presence(Presence.Type.unsubscribed);
        sendPresenceTo(user, presence, connection);
    }


    /**
     * Shared send path for the four presence helpers: it sets the recipient, then sends; a
     * NotConnectedException goes to executeExceptionHandler and is not passed to the caller.
     */
    private static void sendPresenceTo(String to, Presence presence, XMPPConnection connection) {
        presence.setTo(to);
        try {
            connection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            executeExceptionHandler(XmppRosterMode.SEND_PRESENCE_TO, e);
        }
    }

    /**
     * Remove a friend from roster
     *
     * @param userID friend
     * @return boolean to indicate friend was removed successfully or not
     */
    public boolean removeFriend(String userID, boolean deleteFromRosterDB) {
        boolean removed = false;
        // With no live connection it returns at once, so the local row is kept even when
        // deleteFromRosterDB is true.
        if (sConnection == null || !sConnection.isConnected())
            return removed;
        Roster sRoster = Roster.getInstanceFor(sConnection);
        String user = userID;
        Logger.f("roster", "user: " + user + " <roster.contains(user)> " + sRoster.contains(user) +
                " <deleteFromRosterDB> " + deleteFromRosterDB);
        if (sRoster.contains(user)) {
            try {
                RosterEntry rosterEntry = sRoster.getEntry(user);
                if (rosterEntry != null) {
                    sRoster.removeEntry(rosterEntry);
                    removed = true;
                }
            } catch (XMPPException e) {
                Logger.e("Error in removing friend ", e);
            } catch (SmackException.NotLoggedInException e) {
                e.printStackTrace();
            } catch (SmackException.NoResponseException e) {
                executeExceptionHandler(XmppRosterMode.REMOVE_FRIEND, e);
            } catch (SmackException.NotConnectedException e) {
                executeExceptionHandler(XmppRosterMode.REMOVE_FRIEND, e);
            }
        }
        // Runs whether or not the server removal worked, so the local row can be gone while the
        // server entry remains.
        if (deleteFromRosterDB) {
            DatabaseUtils.deleteRosterEntryFromDB(user);
        }
        return removed;
    }

    /**
     * Returns true only when connected, the user is in the roster, and setName finished without an
     * exception; in every other case it returns false.
     */
    public boolean renameFriend(String userID, String newNickname) {
        if (sConnection == null || !sConnection.isConnected())
            return false;
        Roster sRoster = Roster.getInstanceFor(sConnection);
        if (sRoster.contains(userID)) {
            RosterEntry rosterEntry = sRoster.getEntry(userID);
            try {
                rosterEntry.setName(newNickname);
            } catch (SmackException.NotConnectedException e) {
                executeExceptionHandler(XmppRosterMode.RENAME_FRIEND, e);
                return false;
            } catch (SmackException.NoResponseException e) {
                executeExceptionHandler(XmppRosterMode.RENAME_FRIEND, e);
                return false;
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the database row for one entry, or returns null when the entry is null or its address
     * fails JidUtils.isValidJid. An exception after the map is created is logged and the partly
     * filled map is still returned.
     */
    private ContentValues getContentValuesForRosterEntry(final RosterEntry entry) {
        ContentValues values = null;
        if (entry != null) {
            String jid = null, name = null, group = null, type = null, rosterStat = null;
            try {
                if (entry.getUser() != null)
                    jid = entry.getUser().toString().trim();
                if (JidUtils.isValidJid(jid)) {
                    if (!TextUtils.isEmpty(entry.getName()))
                        name = entry.getName().trim();

                    if (entry.getType() != null)
                        type = entry.getType().toString();

                    if (entry.getStatus() != null)
                        rosterStat = entry.getStatus().toString();

                    // Joins the non-empty group names in iteration order: groups Buddies and Work
                    // give "Buddies,Work"; with none, group stays null and GROUP_XMPP is written
                    // as null.
                    if (entry.getGroups() != null) {
                        Collection<RosterGroup> grouplist = entry.getGroups();
                        boolean isFirst = true;
                        String nGroup;
                        if (grouplist != null) {
                            for (RosterGroup g : grouplist) {
                                nGroup = g.getName();
                                if (!TextUtils.isEmpty(nGroup)) {
                                    if (isFirst) {
                                        group = nGroup;
                                        isFirst = false;
                                    } else {
                                        group = group + "," + nGroup;
                                    }
                                }
                            }
                        }
                    }

                    values = new ContentValues();
                    values.put("JID", TextUtils.isEmpty(jid) ? "" : jid);
                    // DISPLAYNAME is only written when the server gives a name, so an empty server
                    // name does not overwrite a stored one.
                    if (!TextUtils.isEmpty(name))
                        values.put("DISPLAYNAME", name);
                    values.put("ROSTER_TYPE", TextUtils.isEmpty(type) ? "" : type);
                    Logger.f("roster", "<JID> " + jid + " <DISPLAYNAME> " + name + " <ROSTER_TYPE> " + type + " <ROSTER_STATUS> " + rosterStat);
                    Roster sRoster = Roster.getInstanceFor(sConnection);

                    // Status text comes from the roster's current presence for the entry; a
                    // missing status is stored as an empty string.
                    Presence entryPresence = sRoster.getPresence(entry.getUser());
                    String statusMessage = entryPresence.getStatus();
                    if (TextUtils.isEmpty(statusMessage))
                        statusMessage = "";
                    values.put("STATUS", statusMessage);

                    values.put("GROUP_XMPP", group);
                    Contact contact = DatabaseUtils.getContactData(jid, null);
                    if (contact != null) {
                        // An entry the app already accepted locally that the server still reports
                        // as from is stored as both, matching what addFriend wrote for that case.
                        if (!TextUtils.isEmpty(contact.auto_accept_roster_type) && !TextUtils.isEmpty(type)
                                && type.equals(RosterPacket.ItemType.from.toString())) {
                            Logger.f("roster", "already accepted");
                            values.put("ROSTER_TYPE", RosterPacket.ItemType.both.toString());
                            contact.roster_entry_type = RosterPacket.ItemType.both.toString();
                        }
                        // A stored contact without a unique_id has no profile yet, so one is
                        // requested; the type passed along may already be promoted to both above.
                        // Contacts with no stored row get no profile request here.
                        if (TextUtils.isEmpty(contact.unique_id)) {
                            Logger.f("roster", "BEFORE GET PROFILE: " + contact.unique_id);
                            RestUtil.getProfile(jid, this, getProfileListener(jid, entry, contact.roster_entry_type), RestUtil.getProfileErrorListener(jid));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("Exception:", e);
            }
        }
        return values;
    }

    /**
     * Builds the REST callback for one contact. Only status ok adds the buddy and broadcasts the
     * resulting Contact; status error is logged, and any other status or a null response does
     * nothing.
     */
    private Response.Listener<RestResponse> getProfileListener(final String jid, final RosterEntry entry, final String newRosterType) {
        return new Response.Listener<RestResponse>() {
            @Override
            public void onResponse(RestResponse restResponse) {
                if (restResponse != null) {
                    Gson gson = new Gson();
                    String jsonResponse = gson.toJson(restResponse);
                    Logger.f("roster", "getProfile - Response " +  jsonResponse);
                    if (!TextUtils.isEmpty(restResponse.status) && restResponse.status.equals("ok")) {
                        // The entry's row may not be stored yet (updateRosterEntryInDB asks for the
                        // profile first): the answer stores it then, one writer at a time.
                        Contact contact;
                        // Locks the same monitor as the synchronized updateRosterEntryInDB, so
                        // this insert never interleaves with a roster write.
                        synchronized (XmppRoster.this) {
                            contact = DatabaseUtils.addBuddyToRosterDb(jid, 0, restResponse.data, entry, newRosterType, true);
                        }
                        if (contact != null) {
                            Logger.f("prof", "FROM getProfileListener <newRosterType> " + newRosterType + " <contact.roster_entry_type> " + contact.roster_entry_type);
                            broadcastRosterType(contact);
                        }
                    } else if ("error".equals(restResponse.status)) {
                        Logger.e("Failed to get profile of " + jid);
                    }
                }
            }
        };
    }

    /**
     * Broadcasts the Contact under ACTION_ROSTER_TYPE_UPDATE, so receivers elsewhere in the app
     * learn a contact's new subscription type.
     */
    private void broadcastRosterType(Contact contact) {
        Intent xmppServiceHandlerIntent = new Intent("com.syvotec.linx.action.ACTION_ROSTER_TYPE_UPDATE");
        xmppServiceHandlerIntent.putExtra("contact", contact);
        mContext.sendBroadcast(xmppServiceHandlerIntent);
    }

    /**
     * Synchronized so the update-then-insert pair below cannot interleave with another roster
     * write or the profile answer. With isRosterTypeFROM true the row gets TYPE 0 and is inserted
     * when the update matched no row; with false only an existing row is updated.
     */
    private synchronized void updateRosterEntryInDB(final RosterEntry entry, final boolean isRosterTypeFROM) {
        if (entry != null) {
            Logger.f("roster", " <getName> " + entry.getName() + " <getUser> " + entry.getUser() + " <getStatus> " + entry.getStatus() + " <getType> " + entry.getType());
            ContentValues values = getContentValuesForRosterEntry(entry);
            if (values != null) {
                if (isRosterTypeFROM)
                    values.put("TYPE", Integer.valueOf(0));
                int success = DatabaseUtils.updateRosterEntry(values, entry.getUser().toString().trim());
                Logger.f("roster", "Updated roster db ? " + success + " <addToRosterDb> " + isRosterTypeFROM);
                // The update returns the count of rows changed; below 1 means the address has no
                // row yet.
                if (isRosterTypeFROM && (success < 1)) {
                    DatabaseUtils.addRosterEntryToDB(values);
                }
            }
        }
    }

    /**
     * Retrieve the contact list from the roster group saved on the XMPP server
     */
    public void retrieveFriendList() {
        // Walks every server roster entry, logs it, and builds a row of address, display name,
        // server name and status for each.
        Roster sRoster = Roster.getInstanceFor(sConnection);
        if (sRoster != null) {
            // presence within the roster
            Presence entryPresence;
            String status;

            // Contact details
            String userID;
            String name;

            Collection<RosterEntry> rosterEntries = sRoster.getEntries();
            if (rosterEntries != null) {
                Logger.d("<rosterEntries> " + rosterEntries.size());

                for (RosterEntry entry : rosterEntries) {
                    Logger.d("--------------------------------------");
                    Logger.d("RosterEntry " + entry);
                    Logger.d("User: " + entry.getUser());
                    Logger.d("Name: " + entry.getName());
                    Logger.d("Group: " + entry.getGroups().size());
                    Logger.d("Status: " + entry.getStatus());
                    Logger.d("Type: " + entry.getType());

                    // Presence is looked up by the entry's address to log its type and status.
                    entryPresence = sRoster.getPresence(entry.getUser());

                    Logger.d("Presence Status: " + entryPresence.getStatus());
                    Logger.d("Presence Type: " + entryPresence.getType());
                    Presence.Type type = entryPresence.getType();
                    if (type == Presence.Type.available)
                        Logger.d("Presence available");
                    Logger.d("Presence : " + entryPresence);
                    if (entry != null) {
                        userID = entry.getUser();
                        status = retrieveStatusMessage(userID);

                        // Add to ContentValues
                        if (!TextUtils.isEmpty(userID)) {
                            ContentValues values = new ContentValues();
                            values.put("JID", userID);
                            // Display name is the localpart of the address, falling back to the
                            // whole address: alice@host gives alice.
                            name = XmppStringUtils.parseLocalpart(userID);
                            if (TextUtils.isEmpty(name))
                                name = userID;
                            values.put("DISPLAYNAME", name);
                            if (!TextUtils.isEmpty(entry.getName()))
                                values.put("FNAME", entry.getName());
                            // STATUS is left out when the presence has no status text.
                            if (!TextUtils.isEmpty(status))
                                values.put("STATUS", status);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the status text of the user's current presence, or an empty string when there is
     * none or the lookup throws NullPointerException.
     */
    private String retrieveStatusMessage(String userID) {
        String userStatus = "";
        try {
            Roster sRoster = Roster.getInstanceFor(sConnection);
            Presence entryPresence = sRoster.getPresence(userID);
            userStatus = entryPresence.getStatus();

        } catch (NullPointerException npe) {
            Logger.e("Invalid connection or user in retrieveStatus() - NPE", npe);
        }

        if (userStatus == null)
            userStatus = "";
        return userStatus;
    }


    /**
     * Runs for each incoming stanza of the registered connection. Presence stanzas that pass
     * XMPPService.PRESENCE_FILTER are examined: a subscribe is answered at once with subscribed to
     * its sender's address, unsubscribe and unsubscribed are only accepted, and everything else is
     * rejected.
     */
    protected StanzaFilter presencePacketFilter = new StanzaFilter() {
        @Override
        public boolean accept(Stanza packet) {
            if (XMPPService.PRESENCE_FILTER.accept(packet)) {
                // The cast relies on PRESENCE_FILTER admitting only Presence stanzas.
                Presence presence = (Presence) packet;
                String jid = presence.getFrom();
                Logger.f("roster", "RECV INVITE '" + packet.toXML() + "'");
                if (presence.getType().equals(Presence.Type.subscribe)) {
                    Logger.f("roster", "grantSubscription " + jid);
                    // The grant is sent from inside accept(), before the no-op listener is called;
                    // this is how every incoming request is approved.
                    grantSubscription(jid, sConnection);
                    return true;
                } else if (presence.getType().equals(Presence.Type.unsubscribed)
                        || presence.getType().equals(Presence.Type.unsubscribe)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Presence extension carrying the avatar hash; setPhotoHash must be called before sending,
     * since toXML writes the field as it stands.
     */
    public class VCardUpdateExtension implements ExtensionElement {
        private String photoHash;

        public void setPhotoHash(String photoHash) {
            this.photoHash = photoHash;
        }

        @Override
        public String getElementName() {
            return "x";
        }

        @Override
        public String getNamespace() {
            return "vcard-temp:x:update";
        }

        @Override
        public String toXML() {

            // Yields an x element in the vcard-temp:x:update namespace wrapping a photo element
            // with the hash; a hash that was never set appends as the text null.
            StringBuffer buf = new StringBuffer();
            buf.append("<").append(getElementName()).append(" xmlns=\"").append(
                    getNamespace()).append("\">");
            buf.append("<photo>");
            buf.append(photoHash);
            buf.append("</photo>");
            buf.append("</").append(getElementName()).append(">");
            return buf.toString();

        }
    }

}
