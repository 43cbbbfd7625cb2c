package com.syvotec.linx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.ui.CodeVerifyActivity;
import com.syvotec.linx.ui.CreateProfileActivity;
import com.syvotec.linx.ui.IntroScreensActivity;
import com.syvotec.linx.ui.RegisterActivity;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.xmpp.util.JidUtils;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import stubs.rest.RestStandIn;

/**
 * The test side of the app's servers: the REST stand-in (started once per test JVM on a free
 * loopback port) and the XMPP server on 127.0.0.1:5222 that .ci/run starts; the app is pointed at
 * both through its own settings, as its debug dialog does.
 */
public final class Backends {
    public static final String XMPP_HOST = "127.0.0.1";
    public static final int XMPP_PORT = 5222;

    private static RestStandIn rest;

    static {
        // Spinners as on a device: onItemSelected after layout and only on a change (Robolectric's
        // default calls it inside every setSelection, which RegisterActivity's listener re-enters).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** An account the app made: its XMPP login is userid / password ("SKEY:" + sessionKey). */
    public static final class Account {
        public String userid, sessionKey, mobile, uniqueId, password;
    }

    public static synchronized RestStandIn rest() {
        if (rest == null) {
            try {
                rest = new RestStandIn().start(0, null, XMPP_HOST, XMPP_PORT);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return rest;
    }

    /** Points the app at the stand-ins: the settings CoreApplication.onCreate reads, then the same update. */
    public static RestStandIn pointApp() {
        RestStandIn r = rest();
        CoreApplication.putPrefsValue(CoreApplication.KEY_API_URL, r.baseUrl());
        CoreApplication.putPrefsValue(CoreApplication.KEY_XMPP_HOST, XMPP_HOST);
        RestUrlGenerator.updateAPIUrls();
        return r;
    }

    /** Runs the main looper (where Volley, services and broadcasts answer) until cond holds; fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!Boolean.TRUE.equals(cond.call())) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /**
     * A new account made through the app's own screens, as a new user does: Register (the
     * number's country picked, the number typed, Next) -> CodeVerify (the PIN the stand-in sent)
     * -> CreateProfile (names, unique id, Start) -> the CONNECT request and the intro. The account
     * stays signed in in the app's prefs (of several, the last one made); the CONNECT intent is
     * taken off the started services. mobile: a valid number in "+<country code>..." form, new to
     * the stand-in. Needs org.apache.http (Volley) on the test class path.
     */
    public static Account registerThroughApp(String mobile, String uniqueId, String first, String last) {
        pointApp();
        JidUtils.clearAccountData();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView number = (TextView) register.findViewById(R.id.register_edittext_phone_number);
        waitFor("the register form", () -> register.findViewById(R.id.activity_register_button_next).isEnabled()
                && ReflectionHelpers.getField(register, "registrationToken") != null);
        AdapterView<?> countries = (AdapterView<?>) register.findViewById(R.id.activity_register_country_spinner);
        countries.setSelection(Utils.getCountryIndexFromCountryCode(Utils.getSortedCountryList(true),
                "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Utils.getRegionFromMobileNumber(mobile))));
        shadowOf(Looper.getMainLooper()).idle();
        number.setText(mobile);
        click(register, R.id.activity_register_button_next);
        CodeVerifyActivity verify = next(register, CodeVerifyActivity.class);
        ((TextView) verify.findViewById(R.id.register_edittext_phone_number)).setText(rest().lastPin(mobile));
        click(verify, R.id.activity_register_button_next);
        CreateProfileActivity create = next(verify, CreateProfileActivity.class);
        waitFor("the profile loaded", () -> CoreApplication.getPrefsValue("userid").equals(CoreApplication.getPrefsValue("prev_userid")));
        ((TextView) create.findViewById(R.id.activity_create_profile_edittext_first_name)).setText(first);
        ((TextView) create.findViewById(R.id.activity_create_profile_edittext_last_name)).setText(last);
        ((TextView) create.findViewById(R.id.activity_create_profile_edittext_user_name)).setText(uniqueId);
        click(create, R.id.activity_create_profile_button_start);
        next(create, IntroScreensActivity.class);
        Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (connect == null || !"com.syvotec.linx.action.CONNECT".equals(connect.getAction())) {
            fail("no CONNECT after the profile: " + connect);
        }
        Account a = new Account();
        a.userid = CoreApplication.getPrefsValue("userid");
        a.sessionKey = CoreApplication.getSessionKey();
        a.mobile = mobile;
        a.uniqueId = CoreApplication.getPrefsValue("unique_id");
        a.password = JidUtils.getUserPw();
        return a;
    }

    /** The account logged in over XMPP as another phone would: a plain Smack connection. */
    public static XMPPTCPConnection otherPhone(Account a) {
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

    /** Clicks an enabled view, as a user can. */
    public static void click(android.app.Activity activity, int id) {
        if (!activity.findViewById(id).isEnabled()) {
            fail(activity.getResources().getResourceEntryName(id) + " is disabled");
        }
        activity.findViewById(id).performClick();
    }

    /** Waits for from to start an activity of type to and starts it as Android would. */
    public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> to) {
        Intent[] started = new Intent[1];
        waitFor(to.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!to.getName().equals(started[0].getComponent().getClassName())) {
            fail("expected " + to.getSimpleName() + ", got " + started[0].getComponent());
        }
        return Robolectric.buildActivity(to, started[0]).setup().get();
    }
}
