package com.syvotec.linx.rooms;

import static com.syvotec.linx.Backends.waitFor;

import com.syvotec.linx.Backends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.CollapsibleActionViewWrapper;
import com.syvotec.linx.R;
import com.syvotec.linx.more.MoreTabTest;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.ui.MessagingActivity1;
import com.syvotec.linx.ui.ImagePreviewActivity;
import com.syvotec.linx.ui.StickerDetailsFragment;
import com.syvotec.linx.util.emoji.EmojioneUtils;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.ui.ChatFragment;
import com.syvotec.linx.xmpp.util.JidUtils;
import com.syvotec.linx.service.ChatroomsActivityUpdater;
import com.syvotec.linx.service.DiscoService;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.service.XmppGroupChatHandlerService;
import com.syvotec.linx.ui.ChatroomActivity2;
import com.syvotec.linx.ui.ChatroomListActivity;
import com.syvotec.linx.ui.ChatroomsSearchActivity;
import com.syvotec.linx.view.LinxSearchView;
import com.syvotec.linx.ui.MainActivity;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMuc;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Chat rooms (jobs 14-16): the category directory, room lists, search, join / open / leave /
 * delete, group chat and game bots, through the app's screens and services against the REST
 * stand-in and the XMPP server; the other person is a plain Smack connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RoomsTest.TextToast.class, MoreTabTest.AssetDirs.class })
public class RoomsTest {
    /**
     * A text toast with its message view, as the app's target SDK (19) gets it on a device
     * (CoreApplication.showCenteredToast centres that view); Robolectric's has none.
     */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            toast.setView(message);
            return toast;
        }
    }

    static final String MUC = "conference.chat.example";
    static int serial;

    Application app;
    XMPPService service;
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        CoreApplication.DEBUGGABLE = true;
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

    Backends.Account account(String name) {
        int n = ++serial;
        return Backends.registerThroughApp(String.format("+6391755514%02d", n), name + n + System.nanoTime() % 10000, name, "Test");
    }

    XMPPTCPConnection phone(Backends.Account a) {
        XMPPTCPConnection c = Backends.otherPhone(a);
        phones.add(c);
        return c;
    }

    /** A public room made on another phone in a category node, as the server's directory lists it. */
    MultiUserChat room(XMPPTCPConnection c, String nick, String node) throws Exception {
        return room(c, nick, node, "r" + Long.toString(System.nanoTime(), 36));
    }

    MultiUserChat room(XMPPTCPConnection c, String nick, String node, String name) throws Exception {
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
        service = Robolectric.buildService(XMPPService.class, new Intent(XMPPService.ACTION_CONNECT)).create().get();
        service.onStartCommand(new Intent(XMPPService.ACTION_CONNECT), 0, 1);
        waitFor("the app's login", () -> XmppManager.getInstance(app).isAuthenticated());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
                service.onBind(new Intent()));
    }

    /**
     * Runs the intent services the app started, one at a time on their worker threads as Android
     * does, until one that until accepts has run. Each intent crosses a Parcel, as it does on its
     * way through the system.
     */
    void serviceRun(String what, Predicate<Intent> until) {
        boolean[] done = { false };
        waitFor(what, () -> {
            for (Intent i; !done[0] && (i = runNextService()) != null; ) {
                done[0] = until.test(i);
            }
            return done[0];
        });
    }

    void serviceRunAll() {
        while (runNextService() != null) {
            // run them all
        }
    }

    /** Runs the next started service of the room jobs and returns its intent; null when none is left. */
    Intent runNextService() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (cls.equals(XMPPService.class.getName()) && XMPPService.ACTION_SEND_FILE_URL.equals(i.getAction())) {
                service.onStartCommand(i, 0, 2);
                return i;
            }
            if (cls.equals(DiscoService.class.getName()) || cls.equals(XmppGroupChatHandlerService.class.getName())
                    || cls.equals(UploadService.class.getName())) {
                Parcel parcel = Parcel.obtain();
                i.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                Intent sent = Intent.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                ServiceController<? extends Service> run;
                try {
                    run = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), sent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                waitFor(cls, () -> shadowOf(run.get()).isStoppedBySelf());
                run.destroy();
                return sent;
            }
        }
        return null;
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

    static List<String> rowsOf(ListView lv) {
        List<String> r = new ArrayList<>();
        for (int k = 0; lv.getAdapter() != null && k < lv.getAdapter().getCount(); k++) {
            Cursor c = (Cursor) lv.getAdapter().getItem(k);
            r.add(c.getString(c.getColumnIndex("JID")));
        }
        return r;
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
        Backends.Account b = account("bea");
        XMPPTCPConnection bp = phone(b);
        MultiUserChat kept = room(bp, b.uniqueId, "general");
        MultiUserChat gone = room(bp, b.uniqueId, "general");
        Backends.Account a = account("ann");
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
        System.out.println("DIAG rows before wait: " + rowsOf(lv) + " gone=" + gone.getRoom());
        try { waitFor("the gone room dropped", () -> row(lv, gone.getRoom()) < 0 && row(lv, kept.getRoom()) >= 0); } finally { System.out.println("DIAG rows: " + rowsOf(lv));
            for (org.jivesoftware.smackx.disco.packet.DiscoverItems.Item it : org.jivesoftware.smackx.disco.ServiceDiscoveryManager.getInstanceFor(bp).discoverItems(MUC, "general").getItems()) System.out.println("DIAG server " + it.getEntityID());
            Cursor dc = app.getContentResolver().query(com.syvotec.linx.provider.DatabaseClassifier.ChatroomsDB.CONTENT_URI, null, null, null, null);
            while (dc.moveToNext()) System.out.println("DIAG db " + dc.getString(dc.getColumnIndex("JID")) + " " + dc.getString(dc.getColumnIndex("CATEGORY")));
        }

        // My Chat Rooms lists the rooms one owns.
        ListView mine = listOf(roomList("My Chat Rooms"));
        waitFor("the own room listed", () -> row(mine, own.getRoom()) >= 0);
        assertEquals(-1, row(mine, kept.getRoom()));
    }

    // --- job 16: join, open, leave, delete -------------------------------------------------------

    static boolean occupant(MultiUserChat room, String nick) {
        return room.getOccupants().contains(room.getRoom() + "/" + nick);
    }

    @Test
    public void joinOpenLeaveAndDeleteFromTheLists() throws Exception {
        Backends.Account b = account("bea");
        MultiUserChat room = room(phone(b), b.uniqueId, "general");
        Backends.Account a = account("ann");
        MultiUserChat own = room(phone(a), a.uniqueId, "popular");
        own.leave();
        connectApp();
        discoverCategories();

        // A tap on a room not joined joins it with the nick and opens it.
        ChatroomListActivity list = roomList("General");
        ListView lv = listOf(list);
        waitFor("the room listed", () -> row(lv, room.getRoom()) >= 0);
        lv.performItemClick(null, row(lv, room.getRoom()), 0);
        Intent open = started(list, ChatroomActivity2.class);
        waitFor("the app in the room", () -> occupant(room, a.uniqueId));
        ChatroomActivity2 chat = Robolectric.buildActivity(ChatroomActivity2.class, open).setup().get();
        assertEquals(JidUtils.getName(room.getRoom()), chat.getSupportActionBar().getTitle());
        assertTrue(chat.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ChatFragment);

        // A tap on a joined room opens it again without joining.
        lv.performItemClick(null, row(lv, room.getRoom()), 0);
        started(list, ChatroomActivity2.class);
        assertEquals(1, XmppMuc.joinedRooms.size());

        // A new connection rejoins the rooms joined before.
        XmppManager.getInstance(app).xmppRequestStateChange(XmppManager.DISCONNECTED);
        waitFor("the app out with its connection", () -> !occupant(room, a.uniqueId));
        service.onStartCommand(CoreApplication.newServiceIntent(app, XMPPService.ACTION_CONNECT, null), 0, 3);
        serviceRun("the rejoin", i -> i.getBooleanExtra("rejoin_active_rooms", false));
        waitFor("the app back in the room", () -> occupant(room, a.uniqueId));

        // A long press on a joined room leaves it.
        list.onItemLongClick(lv, null, row(lv, room.getRoom()), 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the app out of the room", () -> !occupant(room, a.uniqueId) && XmppMuc.joinedRooms.isEmpty());
        try { waitFor("the leave confirmed", () -> "Successfully left the room".equals(ShadowToast.getTextOfLatestToast())); } finally { System.out.println("DIAG toasts " + ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast()); }

        // One's own room: a long press joins it, a second one offers to delete it.
        ChatroomListActivity mine = roomList("My Chat Rooms");
        ListView mv = listOf(mine);
        waitFor("the own room listed", () -> row(mv, own.getRoom()) >= 0);
        mine.onItemLongClick(mv, null, row(mv, own.getRoom()), 0);
        started(mine, ChatroomActivity2.class);
        mine.onItemLongClick(mv, null, row(mv, own.getRoom()), 0);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete confirmed", () -> "Successfully deleted the room".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the own room unlisted", () -> row(mv, own.getRoom()) < 0);
        try {
            MultiUserChatManager.getInstanceFor(phones.get(0)).getRoomInfo(own.getRoom());
            fail("the room still exists on the server");
        } catch (XMPPException.XMPPErrorException e) {
            assertEquals(XMPPError.Condition.item_not_found, e.getXMPPError().getCondition());
        }
    }

    @Test
    public void joinAsksForANickFirstAndStopsAtTheJoinedRoomsLimit() throws Exception {
        Backends.Account b = account("bea");
        MultiUserChat room = room(phone(b), b.uniqueId, "general");
        account("ann");
        connectApp();
        discoverCategories();
        ChatroomListActivity list = roomList("General");
        ListView lv = listOf(list);
        waitFor("the room listed", () -> row(lv, room.getRoom()) >= 0);

        // Ten rooms held: a join is refused before it reaches the server.
        CoreApplication.DEBUGGABLE = false;
        for (int k = 0; k < CoreApplication.ACTIVEROOM_JOIN_LIMIT; k++) {
            XmppMuc.joinedRooms.put("held" + k + "@" + MUC, new Chatroom());
        }
        lv.performItemClick(null, row(lv, room.getRoom()), 0);
        waitFor("the limit told", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("You can only join up to 10 chatrooms"));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        XmppMuc.joinedRooms.clear();

        // Without a nick the user picks one; it is saved to the profile and the room joined with it.
        CoreApplication.removePrefsValue("unique_id");
        String nick = "nick" + System.nanoTime() % 100000;
        lv.performItemClick(null, row(lv, room.getRoom()), 0);
        waitFor("the nick asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customEditText1) != null);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customEditText1)).setText(nick);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        started(list, ChatroomActivity2.class);
        assertEquals(nick, CoreApplication.getPrefsValue("unique_id"));
        waitFor("the app in the room as " + nick, () -> occupant(room, nick));
    }

    // --- job 16: group chat -----------------------------------------------------------------------

    /** Runs the app's pending services until cond holds. */
    void pump(String what, Callable<Boolean> cond) {
        waitFor(what, () -> {
            serviceRunAll();
            return cond.call();
        });
    }

    /** The rows of the open room as "sender: message", presence rows as the text shown. */
    static List<String> chatRows(ChatroomActivity2 chat) {
        ListView lv = (ListView) chat.findViewById(R.id.activity_messaging_list);
        List<String> rows = new ArrayList<>();
        for (int k = 0; lv.getAdapter() != null && k < lv.getAdapter().getCount(); k++) {
            View v = lv.getAdapter().getView(k, null, lv);
            TextView presence = (TextView) v.findViewById(R.id.list_message_item_presence);
            if (presence.getVisibility() == View.VISIBLE) {
                rows.add(presence.getText().toString());
            } else if (v.findViewById(R.id.list_message_item_right_container).getVisibility() == View.VISIBLE) {
                rows.add("me: " + ((TextView) v.findViewById(R.id.right_message)).getText());
            } else {
                rows.add(((TextView) v.findViewById(R.id.left_user_name)).getText().toString().trim() + ": "
                        + ((TextView) v.findViewById(R.id.left_message)).getText());
            }
        }
        return rows;
    }

    /** The next message of the room's conversation that the other phone hears with this body. */
    static Message heard(MultiUserChat room, String body) throws Exception {
        for (Message m; (m = room.nextMessage(15000)) != null; ) {
            if (body.equals(m.getBody())) {
                return m;
            }
        }
        throw new AssertionError("not heard: " + body);
    }

    /** The app joins the room from its category list and opens it. */
    ChatroomActivity2 joinFromList(MultiUserChat room, String category) {
        ChatroomListActivity list = roomList(category);
        ListView lv = listOf(list);
        waitFor("the room listed", () -> row(lv, room.getRoom()) >= 0);
        lv.performItemClick(null, row(lv, room.getRoom()), 0);
        return Robolectric.buildActivity(ChatroomActivity2.class, started(list, ChatroomActivity2.class)).setup().get();
    }

    static void type(ChatroomActivity2 chat, String text) {
        ((TextView) chat.findViewById(R.id.messaging_edittext_content)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupChatWithASecondAccount() throws Exception {
        Backends.Account b = account("bea");
        MultiUserChat room = room(phone(b), b.uniqueId, "general");
        room.sendMessage("before you came");
        Backends.Account a = account("ann");
        connectApp();
        discoverCategories();
        ChatroomActivity2 chat = joinFromList(room, "General");

        // On joining: the room's history and who is there.
        pump("the history", () -> chatRows(chat).contains(b.uniqueId + ": before you came"));
        assertTrue(chatRows(chat).toString(), chatRows(chat).contains(b.uniqueId + " joined the room."));

        // Text out and in.
        type(chat, "hello all");
        chat.findViewById(R.id.ibSendMessage).performClick();
        assertEquals(room.getRoom() + "/" + a.uniqueId, heard(room, "hello all").getFrom());
        assertEquals("", ((TextView) chat.findViewById(R.id.messaging_edittext_content)).getText().toString());
        room.sendMessage("hi ann");
        pump("the answer", () -> chatRows(chat).contains(b.uniqueId + ": hi ann"));
        assertTrue(chatRows(chat).contains("me: hello all"));

        // An emoji picked from the suggestions for a typed word goes out as its shortname.
        type(chat, "smile");
        GridView suggestions = (GridView) chat.findViewById(R.id.gvEmojiSuggestions);
        String emoji = (String) suggestions.getAdapter().getItem(0);
        suggestions.performItemClick(null, 0, 0);
        chat.findViewById(R.id.ibSendMessage).performClick();
        heard(room, emoji);

        // A whisper goes to one occupant through the chat screen of that occupant.
        ListView lv = (ListView) chat.findViewById(R.id.activity_messaging_list);
        int hi = chatRows(chat).indexOf(b.uniqueId + ": hi ann");
        lv.getAdapter().getView(hi, null, lv).findViewById(R.id.left_profile_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout menu = (LinearLayout) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int k = 0; k < menu.getChildCount(); k++) {
            if (((TextView) menu.getChildAt(k)).getText().toString().equals(chat.getString(R.string.chat_option5))) {
                menu.getChildAt(k).performClick();
            }
        }
        Intent whisper = started(chat, MessagingActivity1.class);
        assertEquals(room.getRoom() + "/" + b.uniqueId, ((Contact) whisper.getParcelableExtra("contact")).jid);

        // The other one leaves.
        room.leave();
        pump("the leave shown", () -> chatRows(chat).contains(b.uniqueId + " left the room."));

        // The room is destroyed while open: the screen says so, and Yes closes it.
        room.destroy("closed", null);
        pump("the destroyed room told", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("has been destroyed"));
        assertFalse(XmppMuc.joinedRooms.containsKey(room.getRoom()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(chat.isFinishing());
    }

    /** The out-of-band data of the next message the other phone has heard in the room, or null. */
    static String heardOob(MultiUserChat room) throws Exception {
        for (Message m; (m = room.pollMessage()) != null; ) {
            if (m.getExtension("x", "jabber:x:oob") != null) {
                return m.getExtension("x", "jabber:x:oob").toXML().toString();
            }
        }
        return null;
    }

    @Test
    public void stickersAndPhotosInAGroupChat() throws Exception {
        Backends.Account b = account("bea");
        MultiUserChat room = room(phone(b), b.uniqueId, "general");
        account("ann");
        connectApp();
        discoverCategories();
        ChatroomActivity2 chat = joinFromList(room, "General");
        ChatFragment fragment = (ChatFragment) chat.getSupportFragmentManager().findFragmentById(android.R.id.content);

        System.out.println("DIAG shadow " + org.robolectric.shadow.api.Shadow.extract(app.getAssets()).getClass()); System.out.println("DIAG assets " + java.util.Arrays.toString(app.getAssets().list("stickers")) + " sets " + com.syvotec.linx.util.StickerUtils.getStickersFromAssets(chat, false).size());
        // A sticker from the sticker panel goes out as the asset path, marked local.
        chat.findViewById(R.id.ibSmileysAndSticker).performClick();
        Fragment tabs = fragment.getChildFragmentManager().findFragmentById(R.id.sticker_container);
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.pager);
        try { waitFor("the sticker tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > EmojioneUtils.EmojiCategory.values().length); } finally { System.out.println("DIAG tabs " + (pager.getAdapter() == null ? -1 : pager.getAdapter().getCount()) + " cats " + EmojioneUtils.EmojiCategory.values().length); }
        pager.setCurrentItem(EmojioneUtils.EmojiCategory.values().length);
        shadowOf(Looper.getMainLooper()).idle();
        GridView stickers = null;
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof StickerDetailsFragment && f.isResumed() && f.getUserVisibleHint()) {
                stickers = (GridView) f.getView().findViewById(R.id.gridview);
            }
        }
        String sticker = (String) stickers.getAdapter().getItem(0);
        stickers.performItemClick(null, 0, 0);
        String[] stickerOob = new String[1];
        waitFor("the sticker heard", () -> (stickerOob[0] = heardOob(room)) != null);
        String oob = stickerOob[0];
        assertTrue(oob, oob.contains("<url>" + sticker + "</url>") && oob.contains("<desc>local</desc>"));

        // A photo picked from the gallery is previewed, uploaded, and sent as its file id.
        chat.findViewById(R.id.ibOptions).performClick();
        ((GridView) chat.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, started(chat, ImagePreviewActivity.class)).setup().get();
        preview.findViewById(R.id.activity_image_prev_send).performClick();
        String[] photoOob = new String[1];
        pump("the photo sent", () -> (photoOob[0] = heardOob(room)) != null);
        assertTrue(photoOob[0], photoOob[0].contains("<desc>fileid</desc>"));
    }

    // --- game bots --------------------------------------------------------------------------------

    @Test
    public void aGameBotIsStartedFromTheRoom() throws Exception {
        Backends.Account b = account("bea");
        MultiUserChat room = room(phone(b), b.uniqueId, "general");
        Backends.Account a = account("ann");
        connectApp();
        // The periodic task of the room screens also fetches the game bots.
        discoverCategories();
        waitFor("the bots stored", () -> DatabaseUtils.getCDataDbValue("gamebots") != null);
        ChatroomActivity2 chat = joinFromList(room, "General");

        chat.findViewById(R.id.ibOptions).performClick();
        ((GridView) chat.findViewById(R.id.gridview)).performItemClick(null, 2, 2);
        GridView games = (GridView) chat.findViewById(R.id.gridview_games);
        assertEquals(View.VISIBLE, games.getVisibility());
        View bot = games.getAdapter().getView(0, null, games);
        assertEquals("Trivia Bot", ((TextView) bot.findViewById(R.id.grid_title)).getText().toString());

        games.performItemClick(bot, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String command = "triviabot start " + JidUtils.getName(room.getRoom()) + " " + a.uniqueId;
        waitFor("the bot told", () -> Backends.rest().botCommands().contains(command));
    }

    // --- job 15: search ---------------------------------------------------------------------------

    @Test
    public void searchTheDiscoveredRoomsAndJoinOne() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        Backends.Account b = account("bea");
        XMPPTCPConnection bp = phone(b);
        MultiUserChat tea = room(bp, b.uniqueId, "general", "tea" + tag);
        MultiUserChat chess = room(bp, b.uniqueId, "general", "chess" + tag);
        Backends.Account a = account("ann");
        connectApp();
        discoverCategories();
        ListView general = listOf(roomList("General"));
        waitFor("the rooms discovered", () -> row(general, tea.getRoom()) >= 0 && row(general, chess.getRoom()) >= 0);

        ChatroomsSearchActivity search = Robolectric.buildActivity(ChatroomsSearchActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(search);
        search.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        LinxSearchView box = (LinxSearchView) ((CollapsibleActionViewWrapper) menu
                .findItem(R.id.menu_activity_chatrooms_search_search_chatroom).getActionView()).unwrap();
        box.setQuery("TEA" + tag, true);
        ListView found = listOf(search);
        waitFor("the match", () -> rowsOf(found).equals(Arrays.asList(tea.getRoom())));

        found.performItemClick(null, 0, 0);
        started(search, ChatroomActivity2.class);
        waitFor("the app in the room", () -> occupant(tea, a.uniqueId));
    }
}
