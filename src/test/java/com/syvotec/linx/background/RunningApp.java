package com.syvotec.linx.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.syvotec.linx.Backends;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.service.XmppGroupChatHandlerService;
import com.syvotec.linx.service.XmppMessageHandlerService;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMessage;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.XmppRoster;
import com.syvotec.linx.xmpp.XmppStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's background part as Android runs it: XMPPService (bound, as the screens bind it) and
 * the services it starts for incoming stanzas.
 */
final class RunningApp {
    private static final List<Class<? extends Service>> WORKERS = Arrays.asList(
            XmppMessageHandlerService.class, XmppGroupChatHandlerService.class);

    final ServiceController<XMPPService> xmpp;
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    private int startId = 1;

    /** Drops the singletons an earlier test left, which hold that test's Application. */
    static void forgetSingletons() {
        ReflectionHelpers.setStaticField(XmppManager.class, "sXmppManager", null);
        ReflectionHelpers.setStaticField(XmppMessage.class, "mXmppMsg", null);
        ReflectionHelpers.setStaticField(XmppMuc.class, "mXmppMuc", null);
        ReflectionHelpers.setStaticField(XmppRoster.class, "mXmppRoster", null);
        ReflectionHelpers.setStaticField(XmppStatus.class, "sXmppStatus", null);
        ReflectionHelpers.setStaticField(VolleySingleton.class, "mInstance", null);
    }

    /** XMPPService created and bound; what was started before is done with. */
    RunningApp() {
        while (app().getNextStartedService() != null) {
            // registration's CONNECT and the like
        }
        xmpp = Robolectric.buildService(XMPPService.class).create();
        app().setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), XMPPService.class),
                xmpp.get().onBind(new Intent()));
    }

    private static org.robolectric.shadows.ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /** Runs what the app started since, as Android would; returns the requests XMPPService got. */
    List<String> run() {
        List<String> actions = new java.util.ArrayList<>();
        Intent i;
        while ((i = app().getNextStartedService()) != null) {
            String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (cls.equals(XMPPService.class.getName()) && i.getAction() != null) {
                if (!i.getAction().equals(XMPPService.ACTION_XMPP_CONNECTION_CHANGED)) { // its own echo of a state
                    actions.add(i.getAction());
                }
                xmpp.get().onStartCommand(i, 0, ++startId);
            }
            for (Class<? extends Service> worker : WORKERS) {
                if (worker.getName().equals(cls)) {
                    workers.computeIfAbsent(cls, c -> Robolectric.buildService(worker).create()).get().onStartCommand(i, 0, ++startId);
                }
            }
        }
        return actions;
    }

    /** Signs in as the app does after the profile (a CONNECT), and waits for state 3. */
    RunningApp connected() {
        xmpp.get().onStartCommand(new Intent(XMPPService.ACTION_CONNECT), 0, ++startId);
        Backends.waitFor("the app signed in", () -> {
            run();
            return xmpp.get().getConnectionStatus() == XmppManager.CONNECTED;
        });
        return this;
    }

    void stop() {
        workers.values().forEach(ServiceController::destroy);
        xmpp.destroy();
    }
}
