/*
 * Builds and parses XMPP addresses for the signed-in account and for chat rooms, reading account
 * data from the app's default shared preferences. Account addresses join a stored username to the
 * fixed chat.example domain, and room addresses join a room name to the MUC server value held in
 * app preferences. Username and password are cached in static fields on their first non-empty
 * read. clearAccountData removes both from preferences and resets the cache, so later reads go
 * back to storage. The classification helpers tell plain room traffic from whispers by whether the
 * address carries a resource.
 */
package com.syvotec.linx.xmpp.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.syvotec.linx.core.CoreApplication;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jxmpp.util.XmppStringUtils;

public class JidUtils {

	static final String LINX_SMS_API = "sms-api.chat.example";
	public static String USRNME = null;
	public static String PWD = null;

	public static String getMyJid() {
		String username = PreferenceManager.getDefaultSharedPreferences(
				CoreApplication.getContext()).getString("userid", null);
		// An empty stored userid gives null rather than a bare "@chat.example" address.
		if (!TextUtils.isEmpty(username)) {
			return getAccount(username);
		}
		return null;
	}

	public static String getUserAccount() {
		String username = getAccountUserName();
		return TextUtils.isEmpty(username) ? null : getAccount(username);
	}

	public static String getAccount(String username) {
		return (username == null) ? null : username + "@"
				+ "chat.example";
	}

	public static String getRoomJid(String roomName) {
		return (roomName == null) ? null : (roomName + "@" + getMucServer());
	}

	public static String getMucServer() {
		return CoreApplication.getPrefsValue("muc");
	}

	/**
	 * The cache refills only while empty, so a changed preference is not seen until
	 * clearAccountData resets USRNME.
	 */
	public static String getAccountUserName() {
		// Cached after the first successful read from preferences
		if (TextUtils.isEmpty(USRNME))
			USRNME = PreferenceManager.getDefaultSharedPreferences(
					CoreApplication.getContext()).getString("account_username",
					null);
		return USRNME;
	}

	public static String getUserPw() {
		if (TextUtils.isEmpty(PWD))
			PWD = PreferenceManager.getDefaultSharedPreferences(
					CoreApplication.getContext()).getString("account_password",
					null);
		return PWD;
	}

	public static String getResource(String name) {
		return (name == null) ? null : XmppStringUtils.parseResource(name);
	}

	public static String getServer(String name) {
		return (name == null) ? null : XmppStringUtils.parseDomain(name);
	}

	public static String getName(String name) {
		String localpart = XmppStringUtils.parseLocalpart(name);
		return !TextUtils.isEmpty(localpart) ? localpart : name;
	}

	public static String getBareAddress(String name) {
		return (name == null) ? null : XmppStringUtils.parseBareJid(name);
	}

	public static String getUsername() {
		final String username = PreferenceManager
				.getDefaultSharedPreferences(CoreApplication.getContext())
				.getString("unique_id", null);
		return username;
	}

	public static String getFullNameWithId() {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(CoreApplication.getContext());
		final String first_name = sp.getString("first_name", "");
		final String last_name = sp.getString("last_name", "");
		final String id = sp.getString("unique_id", null);

		// Missing names default to "", so with neither name stored the result begins with a single
		// space.
		String fullname = first_name + " " + last_name;
		if (!TextUtils.isEmpty(id))
			fullname += " ID: " + id;

		return fullname;
	}

	public static boolean isValidJid(String jid) {
		// This is only a suffix test, so any string ending in these characters passes, not just
		// addresses on that exact domain.
		return !TextUtils.isEmpty(jid)
				&& jid.endsWith("chat.example");
	}

	public static void clearAccountData() {

		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(CoreApplication.getContext());
		final SharedPreferences.Editor editor = sp.edit();
		editor.remove("account_username");
		editor.remove("account_password");
		// commit writes synchronously, before the static caches are cleared below.
		editor.commit();

		USRNME = null;
		PWD = null;
	}

	public static boolean isJidEqualsDisplayname(String jid, String displayname) {
		return displayname.equals(getName(jid));
	}

	public static boolean isFromChatroom(String jid) {
		// This is a substring match against the MUC server, so the server name appearing anywhere
		// in the address counts.
		return (getMucServer() != null) && !TextUtils.isEmpty(jid) && jid.contains(getMucServer());
	}
	
	// A room message without a nick resource, i.e. not a private whisper
	public static boolean isFromChatroomAndNotWhisper(String jid) {
		if (getMucServer() != null) {
			if (!TextUtils.isEmpty(jid) && jid.contains(getMucServer())) {
				final String nick = getResource(jid);
				if (TextUtils.isEmpty(nick)) {
					return true;	
				}
			}
		}
		return false; 
	}
	
	public static boolean isWhisper(String jid) {
		// A room address with a nick resource, such as "room@<muc>/bob", is a whisper, while the
		// bare room address is not.
		if (isFromChatroom(jid)) {
			final String nick = getResource(jid);
			return !TextUtils.isEmpty(nick);	
		}
		else {
			return false;
		}
	}

	public static boolean isFromAPI_NGIN(String jid) {
		return !TextUtils.isEmpty(jid) && jid.contains(LINX_SMS_API);
	}
	
	public static boolean equalsLINX(String jid) {
		return !TextUtils.isEmpty(jid) && jid.equals("chat.example");
	}

	public static boolean isBuddy(String roster_entry_type) {
		// Only the two-way subscription type "both" marks a buddy, so "to", "from" and "none"
		// entries do not.
		return !TextUtils.isEmpty(roster_entry_type)
				&& roster_entry_type.equals(RosterPacket.ItemType.both.toString());
	}
}
