package com.syvotec.linx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;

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
}
