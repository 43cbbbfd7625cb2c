/*
 * Stand-in for the app's REST backend (not the real server): the part that keeps each user's
 * XMPP account in step with the REST session. XMPP user = REST userid, password = "SKEY:" + key.
 */
package stubs.rest;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * Creates, re-keys and deletes accounts on the XMPP server by in-band registration (XEP-0077);
 * lists the rooms a user owns; puts buddies into rosters (address-book and HeartLinks matches).
 */
class XmppAccounts {
    private final String host;
    private final int port;
    private final String domain;

    XmppAccounts(String host, int port, String domain) {
        this.host = host;
        this.port = port;
        this.domain = domain;
    }

    /**
     * Gives user the password newPassword: creates the account, or when it exists logs in with
     * oldPassword and changes it.
     */
    void setPassword(String user, String oldPassword, String newPassword) throws Exception {
        XMPPTCPConnection connection = connect();
        try {
            AccountManager accounts = AccountManager.getInstance(connection);
            try {
                accounts.createAccount(user, newPassword);
                return;
            } catch (XMPPErrorException e) {
                if (e.getXMPPError().getCondition() != XMPPError.Condition.conflict || oldPassword == null) {
                    throw e;
                }
            }
            connection.login(user, oldPassword);
            accounts.changePassword(newPassword);
        } finally {
            connection.disconnect();
        }
    }

    void delete(String user, String password) throws Exception {
        XMPPTCPConnection connection = connect();
        try {
            connection.login(user, password);
            AccountManager.getInstance(connection).deleteAccount();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Puts buddy into user's roster (group "Linx Buddies") and asks for its presence, as the
     * server does for an address-book match: logs in as user.
     */
    void addBuddy(String user, String password, String buddy, String name) throws Exception {
        XMPPTCPConnection connection = connect();
        try {
            connection.login(user, password);
            Roster.getInstanceFor(connection).createEntry(buddy + "@" + domain, name, new String[] { "Linx Buddies" });
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The rooms user owns on the MUC service mucHost, as its directory node "user" lists them to
     * their owner beside the categories: each room's local part, category node (the room's
     * disco_node_id) and category name.
     */
    List<String[]> ownedRooms(String user, String password, String mucHost) throws Exception {
        XMPPTCPConnection connection = connect();
        try {
            connection.login(user, password);
            Map<String, String> categories = new HashMap<>();
            List<String> rooms = new ArrayList<>();
            for (DiscoverItems.Item item : ServiceDiscoveryManager.getInstanceFor(connection).discoverItems(mucHost, "user").getItems()) {
                if (item.getNode() != null) {
                    categories.put(item.getNode(), item.getName());
                } else {
                    rooms.add(item.getEntityID());
                }
            }
            List<String[]> owned = new ArrayList<>();
            for (String room : rooms) {
                FormField node = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(room)
                        .getConfigurationForm().getField("disco_node_id");
                String category = node == null || node.getValues().isEmpty() ? null : node.getValues().get(0);
                owned.add(new String[] { room.substring(0, room.indexOf('@')), category, categories.get(category) });
            }
            return owned;
        } finally {
            connection.disconnect();
        }
    }

    /** Puts a and b in each other's rosters with a mutual subscription, each side asking and granting. */
    void befriend(String a, String aPassword, String b, String bPassword) throws Exception {
        String aJid = a + "@" + domain, bJid = b + "@" + domain;
        XMPPTCPConnection first = connect(), second = connect();
        try {
            first.login(a, aPassword);
            second.login(b, bPassword);
            Roster.getInstanceFor(first).createEntry(bJid, b, null);
            second.sendStanza(presence(Presence.Type.subscribed, aJid));
            Roster.getInstanceFor(second).createEntry(aJid, a, null);
            first.sendStanza(presence(Presence.Type.subscribed, bJid));
        } finally {
            first.disconnect();
            second.disconnect();
        }
    }

    private static Presence presence(Presence.Type type, String to) {
        Presence p = new Presence(type);
        p.setTo(to);
        return p;
    }

    /** Loopback server with a self-signed certificate: TLS when offered, any certificate. */
    private XMPPTCPConnection connect() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, new SecureRandom());
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setHost(host).setPort(port).setServiceName(domain)
                .setSecurityMode(SecurityMode.ifpossible).setCustomSSLContext(tls)
                .setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) { return true; }
                })
                .setSendPresence(false).setResource("rest-standin")
                .build();
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        connection.connect();
        AccountManager.getInstance(connection).sensitiveOperationOverInsecureConnection(true);
        return connection;
    }
}
