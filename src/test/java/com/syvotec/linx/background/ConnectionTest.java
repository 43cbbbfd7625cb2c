package com.syvotec.linx.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.receiver.BootReceiver;
import com.syvotec.linx.receiver.NetworkConnectivityReceiver;
import com.syvotec.linx.service.ChatroomsActivityUpdater;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.SplashScreenActivity;
import com.syvotec.linx.xmpp.XmppManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Keeping the connection: boot and shutdown, network changes, screen on and off, as the splash shows. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private RunningApp app;

    private static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * The phone broadcasts action; returns what the app's receivers asked XMPPService to do. The
     * manifest's receivers get it by hand (Robolectric's sendBroadcast reaches only registered ones).
     */
    private List<String> phone(String action) {
        Intent intent = new Intent(action);
        context().sendBroadcast(intent);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            new NetworkConnectivityReceiver().onReceive(context(), intent);
        } else if (!action.startsWith("android.intent.action.SCREEN_")) {
            new BootReceiver().onReceive(context(), intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return app.run();
    }

    private void waitForState(int state) {
        Backends.waitFor(XmppManager.statusAsString(state), () -> {
            app.run();
            return app.xmpp.get().getConnectionStatus() == state;
        });
    }

    private int pingInterval() {
        return PingManager.getInstanceFor(XmppManager.getInstance(context()).getXmppTCPConnection()).getPingInterval();
    }

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void bootNetworkAndScreenKeepTheConnectionAndTheSplashShowsIt() {
        RunningApp.forgetSingletons();
        UserActivityUpdater.cancelCountDown(context());
        Backends.registerThroughApp("+1650557" + String.format("%04d", new Random().nextInt(10000)), "kai" + System.nanoTime() % 100000000, "Kai", "Keep");
        network(true);
        app = new RunningApp();
        app.run();
        TextView status = (TextView) Robolectric.buildActivity(SplashScreenActivity.class).create().start().get().findViewById(R.id.tvStatus);

        assertTrue(phone(Intent.ACTION_BOOT_COMPLETED).contains(XMPPService.ACTION_CONNECT));
        waitForState(XmppManager.CONNECTED);
        Backends.waitFor("Connected shown", () -> "Connected".equals(status.getText().toString()));

        ChatroomsActivityUpdater.getInstance().startActivityUpdaterCountDown(context()); // as the rooms screens do
        assertNotNull(ChatroomsActivityUpdater.exec);
        assertEquals(List.of(XMPPService.ACTION_XMPP_PING_DISABLE), phone(Intent.ACTION_SCREEN_OFF));
        assertNull(ChatroomsActivityUpdater.exec);
        Backends.waitFor("ping off", () -> pingInterval() == -1);
        assertEquals(List.of(XMPPService.ACTION_XMPP_PING_ENABLE), phone(Intent.ACTION_SCREEN_ON));
        Backends.waitFor("ping on", () -> pingInterval() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15)); // no use of the app for 15 minutes
        assertEquals(List.of(XMPPService.ACTION_XMPP_PING_DISABLE), app.run());

        network(false);
        assertEquals(List.of(XMPPService.ACTION_NETWORK_STATUS_CHANGED, XMPPService.ACTION_DISCONNECT),
                phone(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForState(XmppManager.DISCONNECTED);
        Backends.waitFor("no internet shown", () -> context().getString(R.string.no_internet1).equals(status.getText().toString()));

        network(true);
        assertTrue(phone(ConnectivityManager.CONNECTIVITY_ACTION).contains(XMPPService.ACTION_CONNECT));
        waitForState(XmppManager.CONNECTED);

        assertEquals(List.of(XMPPService.ACTION_DISCONNECT), phone(Intent.ACTION_SHUTDOWN));
        waitForState(XmppManager.DISCONNECTED);
        Backends.waitFor("failed to connect shown", () -> context().getString(R.string.failed_to_connect).equals(status.getText().toString()));
    }
}
