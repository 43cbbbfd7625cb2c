package com.syvotec.linx.rooms;

import static com.syvotec.linx.Backends.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.xmpp.util.JidUtils;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stubs.rest.RestStandIn;

/** TEMPORARY stand-in for Backends.registerThroughApp / otherPhone (job 10) until it lands on main. */
final class TmpBackends {
    static final class Account {
        String userid, sessionKey, mobile, uniqueId, password;
    }

    private static JsonObject call(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(rest().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
        }
    }

    static Account registerThroughApp(String mobile, String uniqueId, String first, String last) {
        try {
            pointApp();
            JidUtils.clearAccountData();
            String min = URLEncoder.encode(mobile, "UTF-8");
            call("POST", "register?token=x&min=" + min);
            JsonObject s = call("PUT", "register?min=" + min + "&pin=" + rest().lastPin(mobile)).getAsJsonObject("session");
            Account a = new Account();
            a.userid = s.get("userid").getAsString();
            a.sessionKey = s.get("key").getAsString();
            a.mobile = mobile;
            a.uniqueId = uniqueId;
            a.password = "SKEY:" + a.sessionKey;
            call("PUT", "profile?session_key=" + a.sessionKey + "&first_name=" + first + "&last_name=" + last + "&unique_id=" + uniqueId);
            CoreApplication.putPrefsValue("userid", a.userid);
            CoreApplication.putPrefsValue("account_username", a.userid);
            CoreApplication.putPrefsValue("account_password", a.password);
            CoreApplication.putPrefsValue("session_key", a.sessionKey);
            CoreApplication.putPrefsValue("expire_at", s.get("expire_at").getAsString());
            CoreApplication.putPrefsValue("unique_id", uniqueId);
            CoreApplication.putPrefsValue("first_name", first);
            CoreApplication.putPrefsValue("last_name", last);
            return a;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static XMPPTCPConnection otherPhone(Account a) {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost(XMPP_HOST).setPort(XMPP_PORT).setServiceName(RestStandIn.XMPP_DOMAIN)
                .setUsernameAndPassword(a.userid, a.password).setSecurityMode(SecurityMode.disabled)
                .setResource("otherphone").build());
        try {
            c.connect();
            c.login();
        } catch (Exception e) {
            throw new AssertionError("XMPP login of " + a.userid, e);
        }
        return c;
    }
}
