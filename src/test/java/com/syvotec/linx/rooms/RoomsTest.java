/*
 * Exercises the app's chat room features under Robolectric against a live XMPP backend, with one
 * extra Smack connection per room owner acting as the other person. A test registers accounts and
 * makes public rooms on those connections. It then starts XMPPService with a CONNECT intent, binds
 * it and drives the real screens. Background services are not run by Robolectric, so
 * runNextService pops each queued intent, runs the matching service and records the intent in ran.
 * serviceRun and pump poll that log, or any condition, until it holds. After each test the rooms
 * are destroyed, the phones disconnected, the updater's executor and countdown stopped, and the
 * service looper quit.
 */
package com.syvotec.linx.rooms;

import static com.syvotec.linx.Backends.next;
import static com.syvotec.linx.Backends.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.CollapsibleActionViewWrapper;
import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.more.MoreTabTest;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.service.ChatroomsActivityUpdater;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.ChatFragment;
import com.syvotec.linx.ui.ChatroomActivity2;
import com.syvotec.linx.ui.ChatroomListActivity;
import com.syvotec.linx.ui.ChatroomsSearchActivity;
import com.syvotec.linx.ui.ImagePreviewActivity;
import com.syvotec.linx.ui.MainActivity;
import com.syvotec.linx.ui.MessagingActivity1;
import com.syvotec.linx.ui.StickerDetailsFragment;
import com.syvotec.linx.util.emoji.EmojioneUtils;
import com.syvotec.linx.view.LinxSearchView;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.util.JidUtils;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Chat rooms: the room directory and lists, search, join / open / leave / delete,
 * group chat and game bots, through the app's screens and services; the other person is a plain
 * Smack connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RoomsTest.TextToast.class, MoreTabTest.AssetDirs.class })
public class RoomsTest {

    /** A text toast with its message view, as the app's target SDK (19) has it on a device. */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        /**
         * Replaces Toast.makeText: builds the toast through ShadowToast, then gives it a TextView
         * with id android.R.id.message as its view. A lookup of that id in the toast's view then
         * finds a TextView instead of nothing.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // The shadow's own makeText records the text, which ShadowToast.getTextOfLatestToast
            // returns to the waits below.
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            toast.setView(message);
            return toast;
        }
    }

    // Static and never reset, so it keeps counting across every test in the JVM and gives each
    // account a distinct suffix; past 99, %02d prints three digits.
    static int serial;
    // The start time in base 36, appended to unique ids and room names so repeated runs against
    // the same server do not reuse an id or a room.
    final String tag = Long.toString(System.nanoTime(), 36);
    final Application app = RuntimeEnvironment.getApplication();
    // Other-phone connections by owner, made lazily by room. joinOpenRejoinLeaveAndDelete also
    // reads one back to query the server.
    final Map<Backends.Account, XMPPTCPConnection> phones = new HashMap<>();
    // Every room made by room, destroyed in disconnect.
    final List<MultiUserChat> rooms = new ArrayList<>();
    // Intents of the service runs, in order. serviceRun only looks at the entries added after its
    // own call.
    final List<Intent> ran = new ArrayList<>();
    // Null until connectApp runs, which is why disconnect checks it.
    ServiceController<XMPPService> xmpp;

    @Before
    public void freshXmpp() {
        Backends.forgetApp();
    }

    @After
    public void disconnect() {
        // Tests that already destroyed a room (gone, the deleted own room, the room closed while
        // open) make destroy throw here, and that is ignored.
        for (MultiUserChat m : rooms) {
            try {
                m.destroy(null, null);
            } catch (Exception destroyedByTheTest) {
            }
        }
        // The phones are disconnected only after the loop above, because destroy goes out over the
        // owner's phone connection.
        phones.values().forEach(XMPPTCPConnection::disconnect);
        // The updater is static and is started by discoverCategories and the room screens.
        // Stopping its executor and countdown keeps it from running into the next test.
        ChatroomsActivityUpdater.stopExec();
        ChatroomsActivityUpdater.cancelCountDown();
        if (xmpp != null) {
            // The looper is read before destroy, so the same looper is the one quit once the
            // service is gone.
            Looper looper = XMPPService.getServiceLooper();
            xmpp.destroy();
            looper.quitSafely();
        }
    }

    // --- accounts, rooms, the app's services ---------------------------------------------------

    Backends.Account account(String name) {
        // Pre-increment: the first account of the JVM gets 1.
        int n = ++serial;
        // With serial 3 and name "bea", the number ends in "03", the unique id is "bea3" followed
        // by tag, and the display name is "bea".
        return Backends.registerThroughApp(String.format("+6391755514%02d", n), name + n + tag, name, "T");
    }

    /** A public room made on the owner's other phone in a node of the server's room directory. */
    MultiUserChat room(Backends.Account owner, String node, String name) throws Exception {
        // One phone per owner, reused when the same owner makes a second room (bea's kept and
        // gone).
        XMPPTCPConnection phone = phones.computeIfAbsent(owner, Backends::otherPhone);
        // The room jid is name plus tag on the conference service, for example "r" + tag +
        // "@conference.chat.example".
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(phone).getMultiUserChat(name + tag + "@conference.chat.example");
        // Created with the owner's unique id as nickname, so the owner is the first occupant. in()
        // relies on nicknames being unique ids.
        muc.create(owner.uniqueId);
        Form form = muc.getConfigurationForm().createAnswerForm();
        // The directory node puts the room under a category in discovery; the tests open rooms of
        // node "general" from the "General" category.
        form.setAnswer("disco_node_id", node);
        form.setAnswer("muc#roomconfig_publicroom", true);
        // Sent only after both answers are set; the room is not listed until its configuration is
        // submitted.
        muc.sendConfigurationForm(form);
        rooms.add(muc);
        return muc;
    }

    /** XMPPService run with the CONNECT request the profile screen left, and bound by the screens. */
    void connectApp() {
        // The same CONNECT request is sent again later to reconnect, with start id 3.
        Intent connect = CoreApplication.newServiceIntent(app, XMPPService.ACTION_CONNECT, null);
        // Start id 1; the send-file branch of runNextService uses 2.
        xmpp = Robolectric.buildService(XMPPService.class, connect).create().startCommand(0, 1);
        // Blocks until the app's own XmppManager reports authentication, so the screens built
        // afterwards find a logged-in connection.
        waitFor("the app's login", () -> XmppManager.getInstance(app).isAuthenticated());
        // A bindService to XMPPService from the screens receives this running instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
                xmpp.get().onBind(new Intent()));
    }

    /** Runs the started services until cond holds. */
    void pump(String what, Callable<Boolean> cond) {
        // On each poll, every queued service runs first, including the services queued by those
        // runs, and only then is the condition checked.
        waitFor(what, () -> {
            while (runNextService()) {
                // all of them
            }
            return cond.call();
        });
    }

    /** Runs the started services until one that until accepts has run. */
    void serviceRun(String what, Predicate<Intent> until) {
        int from = ran.size();
        // If ran holds 4 intents at the call, from is 4, and only the fifth intent onward can
        // satisfy until.
        pump(what, () -> ran.subList(from, ran.size()).stream().anyMatch(until));
    }

    /**
     * Runs the next started service of these jobs on its worker thread, as Android does; false
     * when none is left. Its intent crosses a Parcel, as on a device.
     */
    boolean runNextService() throws Exception {
        // Each call pops started-service intents; an intent that matches neither branch is dropped
        // and the next one is tried.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String cls = i.getComponent().getClassName();
            // File-URL sends go to the already running XMPPService with start id 2, not to a new
            // instance.
            if (XMPPService.ACTION_SEND_FILE_URL.equals(i.getAction())) {
                xmpp.get().onStartCommand(i, 0, 2);
                // List.add returns true, so this both records the intent and reports that a
                // service ran.
                return ran.add(i);
            }
            // Only these four service classes run, matched on the end of the class name; each gets
            // a fresh instance.
            if (cls.matches(".*\\.(DiscoService|XmppGroupChatHandlerService|XmppMessageHandlerService|UploadService)")) {
                // Writing the intent to a Parcel and reading it back means an extra that cannot be
                // parcelled fails here, as it would on a device.
                Parcel parcel = Parcel.obtain();
                i.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                Intent sent = Intent.CREATOR.createFromParcel(parcel);
                ServiceController<? extends Service> run = Robolectric.buildService(
                        Class.forName(cls).asSubclass(Service.class), sent).create().startCommand(0, 1);
                // Waits until the service calls stopSelf, which marks the end of its work on its
                // worker thread.
                waitFor(cls, () -> shadowOf(run.get()).isStoppedBySelf());
                run.destroy();
                // The parcelled copy is recorded, so the serviceRun predicates read the extras as
                // the service saw them.
                return ran.add(sent);
            }
        }
        // The queue is empty; pump's drain loop stops here.
        return false;
    }

    /** The periodic task of the room screens: the categories from the server's directory. */
    void discoverCategories() {
        // Starts the periodic countdown, then waits for the service run whose get_categories extra
        // is true.
        ChatroomsActivityUpdater.getInstance().startActivityUpdaterCountDown(app);
        serviceRun("get_categories", i -> i.getBooleanExtra("get_categories", false));
    }

    /** A category's room list, as the Chat Rooms tab opens it, once its discovery lists the room. */
    ChatroomListActivity roomList(String category, MultiUserChat listed) {
        // The get_rooms extra carries the category name; listing reads it back from the activity's
        // intent.
        Intent open = new Intent(app, ChatroomListActivity.class).putExtra("get_rooms", category);
        // setup takes the activity through create, start and resume before the wait in listing.
        return listing(Robolectric.buildActivity(ChatroomListActivity.class, open).setup().get(), listed);
    }

    // Waits for the rooms service run of the list's category, then for the given room's jid among
    // the rows.
    ChatroomListActivity listing(ChatroomListActivity list, MultiUserChat room) {
        String category = list.getIntent().getStringExtra("get_rooms");
        serviceRun("rooms of " + category, i -> category.equals(i.getStringExtra("get_rooms")));
        waitFor("the room listed", () -> rows(list).contains(room.getRoom()));
        return list;
    }

    static ListView listOf(Activity a) {
        return (ListView) a.findViewById(R.id.fragment_messages_listView);
    }

    /** The room jids of a room list. */
    static List<String> rows(Activity a) {
        ListView lv = listOf(a);
        List<String> jids = new ArrayList<>();
        // A list with no adapter yet gives an empty list, which keeps the waits polling.
        for (int k = 0; lv.getAdapter() != null && k < lv.getAdapter().getCount(); k++) {
            // The adapter's item is a cursor placed on row k; its "JID" column holds the room jid.
            Cursor c = (Cursor) lv.getAdapter().getItem(k);
            jids.add(c.getString(c.getColumnIndex("JID")));
        }
        return jids;
    }

    static void tap(Activity list, MultiUserChat room) {
        // Passes the row index of the room's jid as both position and id.
        int k = rows(list).indexOf(room.getRoom());
        listOf(list).performItemClick(null, k, k);
    }

    static void longPress(ChatroomListActivity list, MultiUserChat room) {
        // Calls the activity's long-click handler directly with the room's row index.
        list.onItemLongClick(listOf(list), null, rows(list).indexOf(room.getRoom()), 0);
    }

    static Intent started(Activity from, Class<?> to) {
        // A one-element array, so the lambda can keep the intent it popped.
        Intent[] i = new Intent[1];
        // Stops at the first started activity of any kind; the assert then requires that it is the
        // expected class.
        waitFor(to.getSimpleName(), () -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(to.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    static void answer(int button) {
        // Idling the main looper lets the work posted by the click run before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean in(MultiUserChat room, Backends.Account a) {
        // An occupant jid is room/nick. With a unique id of "ann4" + tag, this looks for "r" + tag
        // + "@conference.chat.example/ann4" + tag.
        return room.getOccupants().contains(room.getRoom() + "/" + a.uniqueId);
    }

    // --- browse --------------------------------------------------------------------------------

    @Test
    public void browseCategoriesRoomsAndOwnRooms() throws Exception {
        // bea owns kept and gone in general, ann owns own in popular, and the app logs in as ann,
        // the last account registered.
        Backends.Account b = account("bea");
        MultiUserChat kept = room(b, "general", "kept");
        MultiUserChat gone = room(b, "general", "gone");
        Backends.Account a = account("ann");
        MultiUserChat own = room(a, "popular", "own");
        connectApp();

        // The Chat Rooms tab lists the categories of the server's directory, and opens one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.activity_main_pager)).setCurrentItem(2);
        // Page 2 of the main pager is the Chat Rooms tab; showing it starts the category
        // discovery.
        serviceRun("get_categories", i -> i.getBooleanExtra("get_categories", false));
        ListFragment tab = (ListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainActivity.ChatroomCategoriesFragment).findFirst().get();
        // Six entries: the three fixed ones, then the three categories of the directory.
        waitFor("the categories", () -> tab.getListAdapter().getCount() == 6);
        List<Object> names = new ArrayList<>();
        for (int k = 0; k < 6; k++) {
            names.add(tab.getListAdapter().getItem(k));
        }
        assertEquals("[Active, Invitations, My Chat Rooms, General, Popular, Featured]", names.toString());
        // Position 3 is General, as the assertion above lays out.
        tab.getListView().performItemClick(null, 3, 3);

        // Its rooms, each with its participants; not one's own room of another category.
        ChatroomListActivity general = listing(next(main, ChatroomListActivity.class), kept);
        assertTrue(rows(general).contains(gone.getRoom()));
        assertFalse(rows(general).contains(own.getRoom()));
        ListView lv = listOf(general);
        View item = lv.getAdapter().getView(rows(general).indexOf(kept.getRoom()), null, lv);
        // "1" counts bea alone, the owner who created the room.
        assertEquals("1", ((TextView) item.findViewById(R.id.expandable_list_child_chatroom_participants)).getText());

        // A pull (10 s after the last load) refreshes: a room that no longer exists drops out.
        gone.destroy(null, null);
        // Backdating lastRefreshedDateTime by 11 s puts the last load past the 10 s gap, so
        // onRefresh loads again instead of skipping.
        Field last = ChatroomListActivity.class.getDeclaredField("lastRefreshedDateTime");
        last.setAccessible(true);
        last.set(general, new Date(System.currentTimeMillis() - 11000));
        general.onRefresh();
        serviceRun("the refresh", i -> "General".equals(i.getStringExtra("get_rooms")));
        // Both conditions together: the destroyed room drops out while the kept room stays.
        waitFor("the gone room dropped", () -> !rows(general).contains(gone.getRoom()) && rows(general).contains(kept.getRoom()));

        // My Chat Rooms lists the rooms one owns.
        assertFalse(rows(roomList("My Chat Rooms", own)).contains(kept.getRoom()));
    }

    // --- search --------------------------------------------------------------------------------

    @Test
    public void searchTheDiscoveredRoomsAndJoinOne() throws Exception {
        Backends.Account b = account("bea");
        MultiUserChat tea = room(b, "general", "tea");
        MultiUserChat chess = room(b, "general", "chess");
        Backends.Account a = account("ann");
        connectApp();
        // The discovery and the General list fill in the rooms that the search then matches.
        discoverCategories();
        roomList("General", chess);

        ChatroomsSearchActivity search = Robolectric.buildActivity(ChatroomsSearchActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(search);
        // Building the options menu into a RoboMenu creates the search view that the action item
        // wraps.
        search.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ((LinxSearchView) ((CollapsibleActionViewWrapper) menu.findItem(R.id.menu_activity_chatrooms_search_search_chatroom)
                .getActionView()).unwrap()).setQuery("TEA" + tag, true);
        // Upper-case "TEA" plus tag matches only tea, so the match ignores case, and chess, listed
        // in the same category, is left out.
        waitFor("the match", () -> rows(search).equals(Arrays.asList(tea.getRoom())));
        tap(search, tea);
        started(search, ChatroomActivity2.class);
        waitFor("the app in the room", () -> in(tea, a));
    }

    // --- join, open, leave, delete -------------------------------------------------------------

    @Test
    public void joinOpenRejoinLeaveAndDelete() throws Exception {
        Backends.Account b = account("bea");
        MultiUserChat room = room(b, "general", "r");
        Backends.Account a = account("ann");
        MultiUserChat own = room(a, "popular", "own");
        // Only the owner's phone leaves, so own stays on the server with ann not in it; the long
        // press below joins it.
        own.leave();
        connectApp();
        discoverCategories();

        // A tap on a room not joined joins it with the nick and opens it; on a joined one, opens it.
        ChatroomListActivity list = roomList("General", room);
        tap(list, room);
        // The chat screen is told which room to open through the "chatroom" extra.
        assertEquals(room.getRoom(), started(list, ChatroomActivity2.class).getStringExtra("chatroom"));
        waitFor("the app in the room", () -> in(room, a));
        Intent active = new Intent(app, ChatroomListActivity.class).putExtra("get_rooms", "Active");
        // The Active category lists exactly the rooms joined, here only room.
        ChatroomListActivity joined = Robolectric.buildActivity(ChatroomListActivity.class, active).setup().get();
        waitFor("the room among the active ones", () -> rows(joined).equals(Arrays.asList(room.getRoom())));
        tap(list, room);
        ChatroomActivity2 chat = next(list, ChatroomActivity2.class);
        // The second tap opened the joined room without adding a second entry.
        assertEquals(1, XmppMuc.joinedRooms.size());

        // A new connection rejoins the rooms joined before.
        XmppManager.getInstance(app).xmppRequestStateChange(XmppManager.DISCONNECTED);
        waitFor("the app out with its connection", () -> !in(room, a));
        // The CONNECT request a second time, start id 3, on the same service instance.
        xmpp.get().onStartCommand(CoreApplication.newServiceIntent(app, XMPPService.ACTION_CONNECT, null), 0, 3);
        // The reconnect queues a service run with rejoin_active_rooms true, which joins the
        // remembered rooms again.
        serviceRun("the rejoin", i -> i.getBooleanExtra("rejoin_active_rooms", false));
        waitFor("the app back in the room", () -> in(room, a));

        // Dropped by the server (a leave it got alone), the room answers a message with an error: the app joins again.
        Presence dropped = new Presence(Presence.Type.unavailable);
        dropped.setTo(room.getRoom() + "/" + a.uniqueId);
        XmppManager.getInstance(app).getXmppTCPConnection().sendStanza(dropped);
        waitFor("the app dropped", () -> !in(room, a));
        send(chat, "still there?");
        // pump runs the services that handle the error reply, which join again.
        pump("the rejoin after the error", () -> in(room, a));

        // A long press on a joined room leaves it.
        longPress(list, room);
        // The long press leads to two dialogs, each confirmed with its positive button in turn.
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("the leave", () -> "Successfully left the room".equals(ShadowToast.getTextOfLatestToast()));
        // Both the server's occupant list and the app's joined map must reflect the leave.
        waitFor("the app out of the room", () -> !in(room, a) && XmppMuc.joinedRooms.isEmpty());

        // One's own room: a long press joins it, a second one offers to delete it.
        ChatroomListActivity mine = roomList("My Chat Rooms", own);
        // The first long press on the own room, not joined, joins and opens it.
        longPress(mine, own);
        started(mine, ChatroomActivity2.class);
        longPress(mine, own);
        // Negative on the first dialog of the second long press, then positive on the next one,
        // ends in the delete.
        answer(AlertDialog.BUTTON_NEGATIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("the delete", () -> "Successfully deleted the room".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the own room unlisted", () -> !rows(mine).contains(own.getRoom()));
        // Asked from bea's phone, the room's info must fail with item-not-found; a reply means the
        // room still exists.
        try {
            MultiUserChatManager.getInstanceFor(phones.get(b)).getRoomInfo(own.getRoom());
            throw new AssertionError("the room is still on the server");
        } catch (XMPPException.XMPPErrorException e) {
            assertEquals("item-not-found", e.getXMPPError().getCondition().toString());
        }
    }

    @Test
    public void joinStopsAtTheJoinedRoomsLimitAndAsksForANickFirst() throws Exception {
        Backends.Account b = account("bea");
        MultiUserChat room = room(b, "general", "r");
        account("ann");
        connectApp();
        discoverCategories();
        ChatroomListActivity list = roomList("General", room);

        // With ten rooms held a join is refused before it reaches the server (debug builds skip this).
        CoreApplication.DEBUGGABLE = false;
        // ACTIVEROOM_JOIN_LIMIT placeholder entries fill the joined map, so the next join is one
        // too many; the toast says 10.
        for (int k = 0; k < CoreApplication.ACTIVEROOM_JOIN_LIMIT; k++) {
            XmppMuc.joinedRooms.put("held" + k, new Chatroom());
        }
        tap(list, room);
        waitFor("the limit told", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("You can only join up to 10"));
        // No chat screen started: the join stopped at the limit.
        assertNull(shadowOf(list).getNextStartedActivity());
        // Emptied, so the next tap passes the limit and reaches the nick prompt.
        XmppMuc.joinedRooms.clear();

        // Without a nick the user picks one; it is saved to the profile, then the room joined with it.
        CoreApplication.removePrefsValue("unique_id");
        // An Account built only to carry the chosen nick, so in() checks that nick.
        Backends.Account nick = new Backends.Account();
        nick.uniqueId = "nick" + tag;
        tap(list, room);
        waitFor("the nick asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null // not the progress one
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customEditText1) != null);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customEditText1)).setText(nick.uniqueId);
        answer(AlertDialog.BUTTON_POSITIVE);
        started(list, ChatroomActivity2.class);
        assertEquals(nick.uniqueId, CoreApplication.getPrefsValue("unique_id"));
        waitFor("the app in the room by that nick", () -> in(room, nick));
    }

    // --- group chat, game bots -----------------------------------------------------------------

    /** The rows of the open room as "sender: message", "me: message" or the presence line. */
    static List<String> chatRows(Activity chat) {
        ListView lv = (ListView) chat.findViewById(R.id.activity_messaging_list);
        List<String> rows = new ArrayList<>();
        for (int k = 0; lv.getAdapter() != null && k < lv.getAdapter().getCount(); k++) {
            View v = lv.getAdapter().getView(k, null, lv);
            TextView presence = (TextView) v.findViewById(R.id.list_message_item_presence);
            // A visible right container marks one's own message.
            boolean mine = v.findViewById(R.id.list_message_item_right_container).getVisibility() == View.VISIBLE;
            // Presence rows show their text alone; others' rows prefix the trimmed sender name.
            rows.add(presence.getVisibility() == View.VISIBLE ? presence.getText().toString()
                    : mine ? "me: " + ((TextView) v.findViewById(R.id.right_message)).getText()
                    : ((TextView) v.findViewById(R.id.left_user_name)).getText().toString().trim() + ": "
                            + ((TextView) v.findViewById(R.id.left_message)).getText());
        }
        return rows;
    }

    /** The next message the other phone hears in the room with this body ("oob": out-of-band data). */
    static Message heard(MultiUserChat room, String body) throws Exception {
        // Waits up to 15 s per message. Each non-matching message is consumed, and a null ends the
        // search with an AssertionError.
        for (Message m; (m = room.nextMessage(15000)) != null; ) {
            // && binds tighter than ||: the body matches, or the caller asked for "oob" and the
            // message carries an oob extension.
            if (body.equals(m.getBody()) || body.equals("oob") && m.getExtension("x", "jabber:x:oob") != null) {
                return m;
            }
        }
        throw new AssertionError("not heard: " + body);
    }

    void send(Activity chat, String text) {
        ((TextView) chat.findViewById(R.id.messaging_edittext_content)).setText(text);
        // The send button takes whatever the text field holds at the click.
        chat.findViewById(R.id.ibSendMessage).performClick();
    }

    // Opens the General list, taps the room to join it, and returns the chat screen that starts.
    ChatroomActivity2 joinFromList(MultiUserChat room) {
        ChatroomListActivity list = roomList("General", room);
        tap(list, room);
        return next(list, ChatroomActivity2.class);
    }

    @Test
    public void groupChatWithASecondAccount() throws Exception {
        Backends.Account b = account("bea");
        MultiUserChat room = room(b, "general", "r");
        // Sent before ann joins, so it reaches the app only as room history.
        room.sendMessage("before you came");
        Backends.Account a = account("ann");
        connectApp();
        discoverCategories();
        ChatroomActivity2 chat = joinFromList(room);

        // On joining: the room's history and who is there.
        pump("the history", () -> chatRows(chat).contains(b.uniqueId + ": before you came"));
        assertTrue(chatRows(chat).contains(b.uniqueId + " joined the room."));

        // Text out and in.
        send(chat, "hello all");
        // The room relays the message from ann's occupant jid, room/uniqueId.
        assertEquals(room.getRoom() + "/" + a.uniqueId, heard(room, "hello all").getFrom());
        room.sendMessage("hi ann");
        pump("the answer", () -> chatRows(chat).contains(b.uniqueId + ": hi ann"));
        assertTrue(chatRows(chat).contains("me: hello all"));

        // An emoji suggested for a typed word goes out as its shortname.
        ((TextView) chat.findViewById(R.id.messaging_edittext_content)).setText("smile");
        GridView suggestions = (GridView) chat.findViewById(R.id.gvEmojiSuggestions);
        // The first suggestion for "smile" is the string the room must hear once it is picked and
        // sent.
        String emoji = (String) suggestions.getAdapter().getItem(0);
        suggestions.performItemClick(null, 0, 0);
        chat.findViewById(R.id.ibSendMessage).performClick();
        heard(room, emoji);

        // A whisper: the sender's picture offers a private chat with that one occupant.
        ListView lv = (ListView) chat.findViewById(R.id.activity_messaging_list);
        // The row of bea's "hi ann" message gives the picture to click.
        lv.getAdapter().getView(chatRows(chat).indexOf(b.uniqueId + ": hi ann"), null, lv)
                .findViewById(R.id.left_profile_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup options = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        options.getChildAt(2).performClick(); // profile, mute, private message
        Contact whisperTo = started(chat, MessagingActivity1.class).getParcelableExtra("contact");
        // The private chat targets bea's occupant jid in the room, not her account jid.
        assertEquals(room.getRoom() + "/" + b.uniqueId, whisperTo.jid);

        // The others' presence: one leaves.
        room.leave();
        // bea's leave shows up as a presence row.
        pump("the leave", () -> chatRows(chat).contains(b.uniqueId + " left the room."));

        // The room is destroyed while open: the screen says so, and Yes closes it.
        room.destroy("closed", null);
        // Destroyed with reason "closed": the app shows a dialog saying the room has been
        // destroyed.
        pump("the room gone", () -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("has been destroyed"));
        // The room has already left the joined map before Yes is pressed.
        assertFalse(XmppMuc.joinedRooms.containsKey(room.getRoom()));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void stickersPhotosAndGameBotsInARoom() throws Exception {
        Backends.Account b = account("bea");
        MultiUserChat room = room(b, "general", "r");
        Backends.Account a = account("ann");
        connectApp();
        discoverCategories(); // which also fetches the game bots
        // The bots reach the database before the games grid reads them.
        waitFor("the bots stored", () -> DatabaseUtils.getCDataDbValue("gamebots") != null);
        ChatroomActivity2 chat = joinFromList(room);

        // A sticker from the sticker panel goes out as its asset path, marked local.
        chat.findViewById(R.id.ibSmileysAndSticker).performClick();
        // The sticker panel lives in a child fragment of the screen's chat fragment.
        Fragment tabs = ((ChatFragment) chat.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .getChildFragmentManager().findFragmentById(R.id.sticker_container);
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.pager);
        // Sticker tabs follow one tab per emoji category, so index emojiTabs is the first sticker
        // tab.
        int emojiTabs = EmojioneUtils.EmojiCategory.values().length;
        waitFor("the sticker tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > emojiTabs);
        pager.setCurrentItem(emojiTabs);
        shadowOf(Looper.getMainLooper()).idle();
        // Several detail fragments can exist at once; only the one with the visible hint belongs
        // to the current tab.
        GridView stickers = (GridView) tabs.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StickerDetailsFragment && f.getUserVisibleHint()).findFirst().get()
                .getView().findViewById(R.id.gridview);
        String sticker = (String) stickers.getAdapter().getItem(0);
        stickers.performItemClick(null, 0, 0);
        // The sticker goes out as an oob extension whose url is the sticker's item string and
        // whose desc is "local".
        String oob = heard(room, "oob").getExtension("x", "jabber:x:oob").toXML().toString();
        assertTrue(oob, oob.contains("<url>" + sticker + "</url>") && oob.contains("<desc>local</desc>"));

        // A photo from the gallery: previewed, uploaded, and sent as its file id.
        chat.findViewById(R.id.ibOptions).performClick();
        ((GridView) chat.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // A 40×30 PNG written to a temp file stands as the picked gallery image.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the chat's pending pick request with the file's uri, as a gallery app would.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        next(chat, ImagePreviewActivity.class).findViewById(R.id.activity_image_prev_send).performClick();
        Message[] sent = new Message[1];
        // pollMessage does not block, so each pump poll checks once and keeps the message found.
        pump("the photo heard", () -> (sent[0] = room.pollMessage()) != null && sent[0].getExtension("x", "jabber:x:oob") != null);
        // An upload is sent with desc "fileid", unlike the sticker's "local".
        assertTrue(sent[0].getExtension("x", "jabber:x:oob").toXML().toString().contains("<desc>fileid</desc>"));

        // Game bots: the options' games grid lists them; Start goes to the bot for this room.
        chat.findViewById(R.id.ibOptions).performClick();
        // The options button is clicked twice; the third cell of its grid then shows the games
        // grid.
        chat.findViewById(R.id.ibOptions).performClick();
        ((GridView) chat.findViewById(R.id.gridview)).performItemClick(null, 2, 2);
        GridView games = (GridView) chat.findViewById(R.id.gridview_games);
        assertEquals(View.VISIBLE, games.getVisibility());
        assertEquals("Trivia Bot", ((TextView) games.getAdapter().getView(0, null, games).findViewById(R.id.grid_title)).getText());
        games.performItemClick(null, 0, 0);
        // The first item of the bot's dialog is Start.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The command is "triviabot start", the room's name and the user's unique id, separated by
        // spaces.
        String command = "triviabot start " + JidUtils.getName(room.getRoom()) + " " + a.uniqueId;
        // Polls the backend's record of the commands bots received.
        waitFor("the bot told", () -> Backends.rest().botCommands().contains(command));
    }
}
