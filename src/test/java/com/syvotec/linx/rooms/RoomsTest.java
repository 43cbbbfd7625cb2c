package com.syvotec.linx.rooms;

import static com.syvotec.linx.Backends.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvotec.linx.R;
import com.syvotec.linx.service.ChatroomsActivityUpdater;
import com.syvotec.linx.service.DiscoService;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.service.XmppGroupChatHandlerService;
import com.syvotec.linx.ui.ChatroomActivity2;
import com.syvotec.linx.ui.ChatroomListActivity;
import com.syvotec.linx.ui.MainActivity;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMuc;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/**
 * Chat rooms (jobs 14-16): the category directory, room lists, search, join / open / leave /
 * delete, group chat and game bots, through the app's screens and services against the REST
 * stand-in and the XMPP server; the other person is a plain Smack connection.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    static final String MUC = "conference.chat.example";
    static int serial;

    Application app;
    List<XMPPTCPConnection> phones = new ArrayList<>();
    List<MultiUserChat> rooms = new ArrayList<>();

    @Before
    public void resetAppStatics() throws Exception {
        // The XMPP singletons and the joined rooms outlive a test; each test connects afresh.
        for (String name : new String[] { "XmppManager", "XmppMuc", "XmppMessage", "XmppRoster" }) {
            Class<?> c = Class.forName("com.syvotec.linx.xmpp." + name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        XmppMuc.joinedRooms.clear();
        DiscoService.ownedRooms = null;
        ChatroomsActivityUpdater.stopExec();
        ChatroomsActivityUpdater.cancelCountDown();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void disconnect() {
        for (MultiUserChat m : rooms) {
            try {
                m.destroy(null, null);
            } catch (Exception ignored) {
                // already destroyed by the test
            }
        }
        for (XMPPTCPConnection c : phones) {
            c.disconnect();
        }
        XmppManager.getInstance(app).xmppRequestStateChange(XmppManager.DISCONNECTED);
        ChatroomsActivityUpdater.stopExec();
        ChatroomsActivityUpdater.cancelCountDown();
    }

    // --- accounts, rooms and the app's services ---------------------------------------------

    TmpBackends.Account account(String name) {
        int n = ++serial;
        return TmpBackends.registerThroughApp(String.format("+6391755514%02d", n), name + n + System.nanoTime() % 10000, name, "Test");
    }

    XMPPTCPConnection phone(TmpBackends.Account a) {
        XMPPTCPConnection c = TmpBackends.otherPhone(a);
        phones.add(c);
        return c;
    }

    /** A public room made on another phone in a category node, as the server's directory lists it. */
    MultiUserChat room(XMPPTCPConnection c, String nick, String node) throws Exception {
        String name = "r" + Long.toString(System.nanoTime(), 36);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(name + "@" + MUC);
        muc.create(nick);
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("disco_node_id", node);
        form.setAnswer("muc#roomconfig_publicroom", true);
        muc.sendConfigurationForm(form);
        rooms.add(muc);
        return muc;
    }

    /** The app's XMPP service run with the CONNECT request, logged in, and bound by the screens. */
    void connectApp() {
        XMPPService service = Robolectric.buildService(XMPPService.class, new Intent(XMPPService.ACTION_CONNECT)).create().get();
        service.onStartCommand(new Intent(XMPPService.ACTION_CONNECT), 0, 1);
        waitFor("the app's login", () -> XmppManager.getInstance(app).isAuthenticated());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
                service.onBind(new Intent()));
    }

    /** Runs the intent services the app started, in order, as Android would, until one that until accepts has run. */
    void serviceRun(String what, Predicate<Intent> until) {
        boolean[] done = { false };
        waitFor(what, () -> {
            Intent i;
            while (!done[0] && (i = shadowOf(app).getNextStartedService()) != null) {
                String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
                Class<?> c = cls.equals(DiscoService.class.getName()) ? DiscoService.class
                        : cls.equals(XmppGroupChatHandlerService.class.getName()) ? XmppGroupChatHandlerService.class : null;
                if (c != null) {
                    IntentService s = (IntentService) Robolectric.buildService((Class) c, i).create().get();
                    s.onStartCommand(i, 0, 1);
                    Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(s, i);
                    done[0] = until.test(i);
                }
            }
            return done[0];
        });
    }

    /** The periodic task of the room screens: categories from the server's directory. */
    void discoverCategories() {
        ChatroomsActivityUpdater.getInstance().startActivityUpdaterCountDown(app);
        serviceRun("get_categories", i -> i.getBooleanExtra("get_categories", false));
    }

    /** A category's room list, opened as the Chat Rooms tab does, after its discovery ran. */
    ChatroomListActivity roomList(String category) {
        Intent open = new Intent(app, ChatroomListActivity.class).putExtra("get_rooms", category);
        ChatroomListActivity list = Robolectric.buildActivity(ChatroomListActivity.class, open).setup().get();
        serviceRun("rooms of " + category, i -> category.equals(i.getStringExtra("get_rooms")));
        return list;
    }

    static ListView listOf(Activity a) {
        return (ListView) a.findViewById(R.id.fragment_messages_listView);
    }

    /** The position of the room in a room list, or -1. */
    static int row(ListView lv, String jid) {
        ListAdapter adapter = lv.getAdapter();
        for (int k = 0; adapter != null && k < adapter.getCount(); k++) {
            Cursor c = (Cursor) adapter.getItem(k);
            if (jid.equals(c.getString(c.getColumnIndex("JID")))) {
                return k;
            }
        }
        return -1;
    }

    static Intent started(Activity from, Class<?> to) {
        Intent[] i = new Intent[1];
        waitFor(to.getSimpleName(), () -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(to.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    static void clickDialog(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // --- job 14: browse -----------------------------------------------------------------------

    @Test
    public void browseCategoriesRoomsAndOwnRooms() throws Exception {
        TmpBackends.Account b = account("bea");
        XMPPTCPConnection bp = phone(b);
        MultiUserChat kept = room(bp, b.uniqueId, "general");
        MultiUserChat gone = room(bp, b.uniqueId, "general");
        TmpBackends.Account a = account("ann");
        MultiUserChat own = room(phone(a), a.uniqueId, "popular");
        connectApp();

        // The Chat Rooms tab lists the categories the server's directory gives.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.activity_main_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        serviceRun("get_categories", i -> i.getBooleanExtra("get_categories", false));
        ListFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainActivity.ChatroomCategoriesFragment) {
                tab = (ListFragment) f;
            }
        }
        ListFragment categories = tab;
        waitFor("the categories", () -> categories.getListAdapter().getCount() == 6);
        List<String> names = new ArrayList<>();
        for (int k = 0; k < 6; k++) {
            names.add((String) categories.getListAdapter().getItem(k));
        }
        assertEquals("[Active, Invitations, My Chat Rooms, General, Popular, Featured]", names.toString());

        // A category opens its room list with each room's participants.
        categories.getListView().performItemClick(null, 3, 3);
        ChatroomListActivity general = Robolectric.buildActivity(ChatroomListActivity.class, started(main, ChatroomListActivity.class)).setup().get();
        serviceRun("rooms of General", i -> "General".equals(i.getStringExtra("get_rooms")));
        ListView lv = listOf(general);
        waitFor("the rooms listed", () -> row(lv, kept.getRoom()) >= 0 && row(lv, gone.getRoom()) >= 0);
        View item = lv.getAdapter().getView(row(lv, kept.getRoom()), null, lv);
        assertEquals("1", ((TextView) item.findViewById(R.id.expandable_list_child_chatroom_participants)).getText().toString());
        assertEquals(-1, row(lv, own.getRoom()));

        // A pull refreshes the list: a room that no longer exists drops out.
        gone.destroy(null, null);
        Field last = ChatroomListActivity.class.getDeclaredField("lastRefreshedDateTime");
        last.setAccessible(true);
        last.set(general, new Date(System.currentTimeMillis() - 11000));
        general.onRefresh();
        serviceRun("refresh of General", i -> "General".equals(i.getStringExtra("get_rooms")));
        waitFor("the gone room dropped", () -> row(lv, gone.getRoom()) < 0 && row(lv, kept.getRoom()) >= 0);

        // My Chat Rooms lists the rooms one owns.
        ListView mine = listOf(roomList("My Chat Rooms"));
        waitFor("the own room listed", () -> row(mine, own.getRoom()) >= 0);
        assertEquals(-1, row(mine, kept.getRoom()));
    }
}
