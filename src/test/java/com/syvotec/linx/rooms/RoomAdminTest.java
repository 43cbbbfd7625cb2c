/*
 * These Robolectric tests drive the app's real screens and intent services against a live XMPP
 * server and the REST backend, while each other user acts through a plain Smack connection from
 * phone(). A test registers its accounts, makes the app's account last, and calls connectApp
 * before opening any screen. It then opens screens with open, info and createForm and checks the
 * outcome three ways: on the server through a phone connection, in the app's content provider
 * through rows and status, and through toasts and dialogs. The phones and rooms lists fill up as a
 * test runs, and disconnect empties them afterwards. Started intent services run only when
 * serviceRun pumps them, so any check on their results goes through serviceRun.
 */
package com.syvotec.linx.rooms;

import static com.syvotec.linx.Backends.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.preference.Preference;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.syvotec.linx.Backends;
import com.syvotec.linx.Backends.Account;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.service.ChatroomsActivityUpdater;
import com.syvotec.linx.service.DiscoService;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.service.XmppGroupChatHandlerService;
import com.syvotec.linx.ui.*;
import com.syvotec.linx.xmpp.LinxGroupChatInvitation;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.util.JidUtils;

import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Room administration: create a room and invite a buddy, room info, participants
 * and moderation, the banned list, invitations, a user's rooms; through the app's screens and
 * services against the REST stand-in and the XMPP server, the other person a plain Smack phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoomAdminTest.ShadowTextToast.class)
public class RoomAdminTest {
    /** A text toast has its text view, as a target-19 app's has on a device (the app centres it). */
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        /**
         * Falls back to a fresh TextView when the shadow holds no view, so app code that reaches
         * into a text toast's view gets a TextView rather than null.
         */
        @Implementation
        protected View getView() {
            return super.getView() != null ? super.getView() : new TextView(RuntimeEnvironment.getApplication());
        }
    }

    static final String MUC = "@conference.chat.example";
    /**
     * Given to item() so that ChatroomActivity2.onOptionsItemSelected receives a menu item with
     * this id.
     */
    static final int INFO = 1; // ChatroomActivity2's room info menu item
    /**
     * Static, so it keeps counting across the tests run in one JVM. Each account therefore gets
     * its own phone-number suffix: the third account made gets "+639175551503".
     */
    static int serial;

    Application app;
    List<XMPPTCPConnection> phones = new ArrayList<>();
    List<MultiUserChat> rooms = new ArrayList<>(); // destroyed after the test
    /**
     * When this is null, disconnect destroys each room through the handle it was recorded with.
     * When it is set, each room is destroyed through a new connection for this account, which owns
     * the rooms the app made.
     */
    Account owner; // of the rooms the app made

    /**
     * Runs before each test. Robolectric gives each test a new Application, so app is read again
     * here.
     */
    @Before
    public void resetAppStatics() {
        Backends.forgetApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The owner connection is opened before the phones are disconnected, so phone() has already
     * added it to phones and the forEach below closes it too. A room that the test has already
     * destroyed throws on destroy, and that exception is swallowed.
     */
    @After
    public void disconnect() throws Exception {
        XMPPTCPConnection o = owner != null ? phone(owner) : null;
        for (MultiUserChat m : rooms) {
            try {
                (o != null ? MultiUserChatManager.getInstanceFor(o).getMultiUserChat(m.getRoom()) : m).destroy(null, null);
            } catch (Exception gone) {
                // destroyed in the test
            }
        }
        phones.forEach(XMPPTCPConnection::disconnect);
        XmppManager.getInstance(app).xmppRequestStateChange(XmppManager.DISCONNECTED);
        // Stops the updater's executor and countdown that connectApp started, so they don't carry
        // into the next test.
        ChatroomsActivityUpdater.stopExec();
        ChatroomsActivityUpdater.cancelCountDown();
    }

    // --- accounts, phones, the app's services and screens ----------------------------------------

    /** A new account made through the app's screens; the last one made is the app's. */
    Account account(String name) {
        // Pre-increment, so the first account in a run gets suffix 01. Above 99 the %02d format
        // produces three digits.
        int n = ++serial;
        // The user name joins the name, the serial and four digits of nanoTime, e.g. "ann" + 3 +
        // 4821 gives "ann34821". This keeps names apart across runs against the same server.
        return Backends.registerThroughApp(String.format("+6391755515%02d", n), name + n + System.nanoTime() % 10000, name, "Test");
    }

    XMPPTCPConnection phone(Account a) {
        XMPPTCPConnection c = Backends.otherPhone(a);
        phones.add(c);
        return c;
    }

    /** The app logged in (CONNECT run, the service bound by the screens) and the room categories found. */
    void connectApp() {
        // buildService only creates the service. onStartCommand is called by hand with the CONNECT
        // intent, because Robolectric doesn't deliver start commands itself.
        XMPPService service = Robolectric.buildService(XMPPService.class, new Intent(XMPPService.ACTION_CONNECT)).create().get();
        service.onStartCommand(new Intent(XMPPService.ACTION_CONNECT), 0, 1);
        waitFor("the app's login", () -> XmppManager.getInstance(app).isAuthenticated());
        // Later bindService calls from the screens for XMPPService then receive this same
        // instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(new Intent()));
        ChatroomsActivityUpdater.getInstance().startActivityUpdaterCountDown(app);
        // The categories are stored by intent services that the updater starts, so they appear
        // only once serviceRun executes those services.
        serviceRun("the categories", () -> !DatabaseUtils.getCategories().isEmpty());
    }

    /** Runs the intent services the app started, in order, as Android would, until cond holds. */
    void serviceRun(String what, Callable<Boolean> cond) {
        // Each evaluation of the check first drains the started-service queue and then calls cond.
        // Services started while a handler runs are queued and picked up on the same pass or a
        // later one.
        waitFor(what, () -> {
            // getNextStartedService removes the intent from the queue, so each intent is handled
            // once. Intents for any class other than the three listed are dropped without running.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                for (Class<?> c : new Class<?>[] { DiscoService.class, XmppGroupChatHandlerService.class, UploadService.class }) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                        // onHandleIntent is protected, so it is called through reflection on a
                        // fresh, created instance per intent. It runs synchronously on the test
                        // thread instead of on a worker thread.
                        Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(Robolectric.buildService((Class<? extends IntentService>) c, i).create().get(), i);
                    }
                }
            }
            return cond.call();
        });
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted UI work and dialog callbacks take
        // effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static com.actionbarsherlock.view.MenuItem item(int id) {
        // The app's screens take ActionBarSherlock menu items, so the Robolectric item is wrapped.
        return new MenuItemWrapper(new RoboMenuItem(id));
    }

    static void yes() {
        // Latest dialog only: this confirms whichever dialog the previous step opened. The idle
        // call then lets its click handlers run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if the view isn't a TextView, and NullPointerException if the
        // id isn't in the layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The activity from started next, its intent passed through a parcel as Android passes it. */
    static <T extends Activity> T open(Activity from, Class<T> to) {
        // A one-element array, so the lambda can store the intent it takes from the queue.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent, so each started activity can be opened only
        // once.
        waitFor(to.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(to.getName(), started[0].getComponent().getClassName());
        // The parcel round trip marshals the extras the way a device does, so a Parcelable extra
        // such as the Contact given to ProfileActivity must write and read itself correctly to
        // survive.
        Parcel p = Parcel.obtain();
        started[0].writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // Extras are unmarshalled lazily. Setting the test's class loader lets the app's
        // Parcelable classes be found when the screen reads them.
        copy.setExtrasClassLoader(RoomAdminTest.class.getClassLoader());
        // setup() takes the new screen through create, start, resume and visible, so its views are
        // laid out before the test reads them.
        return Robolectric.buildActivity(to, copy).setup().get();
    }

    /** A room's info screen opened from its chat screen; the request is kept for the answer. */
    static ChatroomInfoActivity info(ChatroomActivity2 chat, Intent[] asked) {
        chat.onOptionsItemSelected(item(INFO));
        // Peek rather than take, so open() still finds the intent. The kept request is what
        // receiveResult must be given later to deliver the info screen's answer to the chat
        // screen.
        asked[0] = shadowOf(chat).peekNextStartedActivity();
        return open(chat, ChatroomInfoActivity.class);
    }

    /** The create form as a user fills it in: name, description, the first category, the terms accepted. */
    CreateChatroomActivity createForm(String title) {
        // The extra isRoot is set here. The first test also opens the form without it.
        CreateChatroomActivity create = Robolectric.buildActivity(CreateChatroomActivity.class,
                new Intent(app, CreateChatroomActivity.class).putExtra("isRoot", true)).setup().get();
        // Lets the form's preference list be built before the fields are looked up.
        idle();
        ((TextView) create.findViewById(R.id.custom_preference_edittext_chatroom_name)).setText(title);
        ((TextView) create.findViewById(R.id.custom_preference_edittext_desc)).setText("All about tea");
        // The form's preferences are shown in the standard list id, and clickPref and the terms
        // scan walk this list.
        ListView form = (ListView) create.findViewById(android.R.id.list);
        clickPref(form, "chatroom_category");
        // Picks position 0 in the category dialog, i.e. the first category offered.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        // Only rows currently laid out are child views, so the terms checkbox is found only if it
        // is on screen. Each row with a checkbox whose title contains "terms" is clicked once.
        for (int k = 0; k < form.getChildCount(); k++) {
            View terms = form.getChildAt(k).findViewById(android.R.id.checkbox);
            if (terms != null && ((TextView) form.getChildAt(k).findViewById(android.R.id.title)).getText().toString().contains("terms")) {
                terms.performClick();
            }
        }
        return create;
    }

    /**
     * Matches preferences by key rather than by position and clicks every match, idling after each
     * click so the dialog or screen it opens is ready.
     */
    static void clickPref(ListView list, String key) {
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            if (key.equals(((Preference) list.getAdapter().getItem(k)).getKey())) {
                list.performItemClick(null, k, k);
                idle();
            }
        }
    }

    static String roomOf(String title) {
        return title.toLowerCase().replace(' ', '_') + MUC;
    }

    /** A room made on a phone: public in the category "general", or unlisted. */
    MultiUserChat phoneRoom(XMPPTCPConnection c, String nick, boolean listed) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat("r" + Long.toString(System.nanoTime(), 36) + MUC);
        muc.create(nick);
        Form form = muc.getConfigurationForm().createAnswerForm();
        // Listed rooms go under the directory node "general" and are marked public. Unlisted ones
        // get an empty node and are not public.
        form.setAnswer("disco_node_id", listed ? "general" : "");
        form.setAnswer("muc#roomconfig_publicroom", listed);
        muc.sendConfigurationForm(form);
        // Recorded so that @After destroys it even when the test fails.
        rooms.add(muc);
        return muc;
    }

    /** What an occupant's phone sees of it in its room: "role affiliation status-codes". */
    static List<String> watch(XMPPTCPConnection c, String occupant) {
        List<String> seen = new CopyOnWriteArrayList<>(); // added to by the connection's thread
        c.addAsyncStanzaListener(st -> {
            // The filter passes only presences from the occupant's room JID, which carry the MUC
            // user extension. A kick, for example, arrives as role none, affiliation member and
            // status 307, and is recorded as "none member 307".
            MUCUser u = MUCUser.from(st);
            StringBuilder e = new StringBuilder(u.getItem().getRole() + " " + u.getItem().getAffiliation());
            u.getStatus().forEach(s -> e.append(" ").append(s.getCode()));
            seen.add(e.toString());
        }, st -> st instanceof Presence && occupant.equals(st.getFrom()));
        return seen;
    }

    static boolean saw(List<String> seen, String words) {
        // True when some single entry contains every word, in any order. For example, "none
        // outcast 301" matches "none outcast 110 301" but not two separate entries that split
        // those words.
        return seen.stream().anyMatch(e -> Arrays.asList(e.split(" ")).containsAll(Arrays.asList(words.split(" "))));
    }

    /** Taps a participant in the participants tab; returns the options offered. */
    static List<Object> options(ChatroomInfoActivity info, String nick) {
        // Navigation item 1 is the participants tab. Selecting it rebuilds the list, hence the
        // short idle on the next line.
        info.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame: the list laid out anew
        ListView people = (ListView) info.findViewById(R.id.fragment_messages_listView);
        for (int k = 0; k < people.getChildCount(); k++) {
            // Only laid-out rows are searched, and each row whose label equals the nick is
            // clicked. The click opens the participant's option dialog that is read below.
            if (nick.equals(((TextView) people.getChildAt(k).findViewById(R.id.expandable_list_child_label)).getText().toString())) {
                people.getChildAt(k).performClick();
            }
        }
        // Reads the option labels from the dialog the click opened. If no row matched, this reads
        // whatever dialog was shown last.
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<Object> options = new ArrayList<>();
        for (int k = 0; k < menu.getAdapter().getCount(); k++) {
            options.add(menu.getAdapter().getItem(k));
        }
        return options;
    }

    /** Picks an option from a participant's menu and confirms it. */
    static void moderate(ChatroomInfoActivity info, String nick, String option) {
        List<Object> options = options(info, nick);
        // The assertion message prints every option offered, so a failure shows what the menu held
        // instead.
        assertTrue(options.toString(), options.contains(option));
        // Clicks by index in the same dialog that options() read, then yes() confirms the
        // follow-up dialog.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, options.indexOf(option), 0);
        idle();
        yes();
    }

    /** The app's status of a participant, as the participant menu reads it. */
    static String status(String jid, String nick) {
        // Flags are always written in the order silenced, muted, kicked, banned, then the
        // affiliation. A silenced participant stored with affiliation 2 reads "silenced aff2", so
        // tests compare the whole string.
        DatabaseClassifier.ChatroomParticipantsStatusMapObject o = DatabaseUtils.getChatroomParticipantStatus(nick, jid);
        return (o.isSilenced ? "silenced " : "") + (o.isMuted ? "muted " : "") + (o.isKicked ? "kicked " : "")
                + (o.isBanned ? "banned " : "") + "aff" + o.affiliation;
    }

    /** The app's stored rows of a room: category, ownership, invitation. */
    static String rows(String jid) {
        List<String> r = new ArrayList<>();
        // Rows are sorted by CATEGORY, giving strings such as "[General owner=1 inv=false, My Chat
        // Rooms owner=1 inv=false]". The try block closes the cursor, and a room with no rows
        // gives "[]".
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DatabaseClassifier.ChatroomsDB.CONTENT_URI,
                null, "JID = ?", new String[] { jid }, "CATEGORY")) {
            while (c.moveToNext()) {
                r.add(c.getString(c.getColumnIndex("CATEGORY")) + " owner=" + c.getInt(c.getColumnIndex("ISOWNER"))
                        + " inv=" + !c.isNull(c.getColumnIndex("INVITATION")));
            }
        }
        return r.toString();
    }

    /** The position of a room in a room list, or -1. */
    static int row(ListView lv, String jid) {
        // A list whose adapter isn't set yet gives -1, the same as a room that isn't listed, so
        // waitFor can poll before loading ends.
        for (int k = 0; lv.getAdapter() != null && k < lv.getAdapter().getCount(); k++) {
            if (jid.equals(((Cursor) lv.getAdapter().getItem(k)).getString(((Cursor) lv.getAdapter().getItem(k)).getColumnIndex("JID")))) {
                return k;
            }
        }
        return -1;
    }

    /** The server's room directory at a node, as a phone reads it. */
    static List<String> directory(XMPPTCPConnection c, String node) throws Exception {
        List<String> r = new ArrayList<>();
        // Asks the conference service for its items at the node. The room JIDs listed there form
        // the public directory for that category.
        for (DiscoverItems.Item i : ServiceDiscoveryManager.getInstanceFor(c).discoverItems(MUC.substring(1), node).getItems()) {
            r.add(i.getEntityID());
        }
        return r;
    }

    // --- create a room and invite buddies --------------------------------------------------------

    @Test
    public void createRoomInItsCategoryWithItsIconAndInviteABuddy() throws Exception {
        // bea is made first and ann last, so the app runs as ann. Setting owner makes cleanup
        // destroy the new room through a fresh connection for ann.
        Account b = account("bea");
        Account a = owner = account("ann");
        XMPPTCPConnection pa = phone(a), pb = phone(b);
        Roster.getInstanceFor(pb).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        Roster.getInstanceFor(pa).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        Roster.getInstanceFor(pa).createEntry(b.userid + "@chat.example", null, new String[] { "Buddies" });
        Roster.getInstanceFor(pb).createEntry(a.userid + "@chat.example", null, new String[] { "Buddies" });
        // Waits until the subscription is mutual, which is what puts bea in ann's buddy list in
        // the app.
        waitFor("buddies", () -> Roster.getInstanceFor(pa).getEntry(b.userid + "@chat.example") != null // till the roster push
                && Roster.getInstanceFor(pa).getEntry(b.userid + "@chat.example").getType() == RosterPacket.ItemType.both);
        pa.disconnect();
        List<Message> invitations = new CopyOnWriteArrayList<>();
        // Registered before the app creates the room, so bea's phone catches the invitation the
        // app sends.
        pb.addAsyncStanzaListener(st -> invitations.add((Message) st), new StanzaExtensionFilter("x", "jabber:x:conference"));
        connectApp();

        // Started without the root flag, the form is there too.
        CreateChatroomActivity plain = Robolectric.buildActivity(CreateChatroomActivity.class).setup().get();
        // Lets the form's list be built before checking that it exists.
        idle();
        assertNotNull(plain.findViewById(android.R.id.list));

        // The form, and the buddy picked to invite.
        String title = "Tea Room " + System.nanoTime() % 100000;
        CreateChatroomActivity create = createForm(title);
        clickPref((ListView) create.findViewById(android.R.id.list), "chatroom_invite");
        Intent pick = shadowOf(create).peekNextStartedActivity();
        BuddyListActivity buddyList = open(create, BuddyListActivity.class);
        ExpandableListView buddies = (ExpandableListView) buddyList.findViewById(R.id.fragment_contacts_expandableListView);
        // Waits until group 4 of the buddy list holds exactly one child, then taps that child.
        waitFor("the buddy listed", () -> buddies.getExpandableListAdapter().getChildrenCount(4) == 1);
        buddies.getExpandableListAdapter().getChildView(4, 0, true, null, buddies).performClick();
        buddyList.onOptionsItemSelected(item(R.id.menu_create_chatroom_done));
        // Hands the buddy list's result to the form as the answer to the pick request kept above.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(buddyList).getResultIntent());

        create.onOptionsItemSelected(item(R.id.menu_create_chatroom_done));
        String jid = open(create, ChatroomActivity2.class).getIntent().getStringExtra("chatroom");
        // Recorded through bea's handle. Because owner is set, cleanup destroys the room through
        // ann's connection instead.
        rooms.add(MultiUserChatManager.getInstanceFor(pb).getMultiUserChat(jid));
        assertEquals(roomOf(title), jid);
        assertTrue(create.isFinishing());

        // On the server: the room as configured, listed in its category; the buddy invited to it.
        assertEquals("All about tea", MultiUserChatManager.getInstanceFor(pb).getRoomInfo(jid).getDescription());
        assertTrue(directory(pb, "general").contains(jid));
        waitFor("the invitation", () -> invitations.size() == 1);
        LinxGroupChatInvitation invitation = invitations.get(0).getExtension("x", "jabber:x:conference");
        // Three fields joined in one string, so a failure shows them all together.
        assertEquals(jid + " general General", invitation.getRoomAddress() + " " + invitation.getNode() + " " + invitation.getCategory());

        // Its icon uploaded for it, and the room among one's own.
        serviceRun("the icon and My Chat Rooms", () -> rows(jid).equals("[General owner=1 inv=false, My Chat Rooms owner=1 inv=false]")
                && ((HttpURLConnection) new URL(Backends.rest().baseUrl() + "muc/" + JidUtils.getName(jid) + "/icon/?session_key="
                        + CoreApplication.getSessionKey()).openConnection()).getResponseCode() == 200);
    }

    @Test
    public void createRefusesATakenNameAndAnEighthOwnRoom() throws Exception {
        // bea, made first, owns the taken room. ann, made last, is the app's account and fills her
        // own-room quota from her phone.
        Account b = account("bea");
        Account a = account("ann");
        MultiUserChat taken = phoneRoom(phone(b), b.uniqueId, true);
        XMPPTCPConnection pa = phone(a);
        // Creates exactly the limit of unlisted rooms for ann and leaves each one, so the count
        // reaches the limit without the app taking part.
        for (int k = 0; k < CoreApplication.MYCHATROOM_CREATE_LIMIT; k++) {
            phoneRoom(pa, a.uniqueId, false).leave();
        }
        connectApp();

        CreateChatroomActivity create = createForm(JidUtils.getName(taken.getRoom()));
        create.onOptionsItemSelected(item(R.id.menu_create_chatroom_done));
        waitFor("the name refused", () -> "Room is already existing. Please use another Chatroom name.".equals(ShadowToast.getTextOfLatestToast()));
        // No chat screen was started for the refused name.
        assertEquals(null, shadowOf(create).getNextStartedActivity());
        // The refused create left bea's room untouched: she is still its first owner, and the app
        // stored no rows for it.
        assertEquals(b.userid + "@chat.example", taken.getOwners().get(0).getJid());
        assertEquals("[]", rows(taken.getRoom()));

        // Seven own rooms known (My Chat Rooms listed): the eighth is refused before anything is sent.
        app.startService(new Intent(app, DiscoService.class).putExtra("get_rooms", "My Chat Rooms"));
        // The count reaches the limit only after DiscoService, started just above, has stored
        // ann's rooms.
        serviceRun("My Chat Rooms", () -> DatabaseUtils.getOwnedRoomsCount() == CoreApplication.MYCHATROOM_CREATE_LIMIT);
        String title = "Tea Room " + System.nanoTime() % 100000;
        createForm(title).onOptionsItemSelected(item(R.id.menu_create_chatroom_done));
        idle();
        assertEquals(app.getString(R.string.create_chatroom_limit_reached), ShadowToast.getTextOfLatestToast());
        // Gives any stray create stanza time to reach the server before the directory check.
        Thread.sleep(500);
        assertFalse(directory(pa, "user").contains(roomOf(title)));
    }

    // --- room info, participants and moderation, the banned list ----------------------------------

    @Test
    public void roomInfoModerationTheBannedListAndDelete() throws Exception {
        // ann is made last, so the app is ann. As owner she also lets cleanup destroy the room.
        Account b = account("bea");
        Account a = owner = account("ann");
        XMPPTCPConnection pb = phone(b);
        connectApp();
        CreateChatroomActivity create = createForm("Mod Room " + System.nanoTime() % 100000);
        create.onOptionsItemSelected(item(R.id.menu_create_chatroom_done));
        ChatroomActivity2 chat = open(create, ChatroomActivity2.class);
        String jid = chat.getIntent().getStringExtra("chatroom");
        MultiUserChat mb = MultiUserChatManager.getInstanceFor(pb).getMultiUserChat(jid);
        rooms.add(mb);
        List<String> seen = watch(pb, jid + "/" + b.uniqueId);
        // Stanzas whose id starts with "mute" are logged as "muted by <sender>" in the same list,
        // which is what the Mute step looks for.
        pb.addAsyncStanzaListener(st -> seen.add("muted by " + st.getFrom()), st -> String.valueOf(st.getStanzaId()).startsWith("mute"));
        mb.join(b.uniqueId);
        // Both conditions come from intent services, so the check polls through serviceRun.
        serviceRun("bea in, the room listed", () -> XmppMuc.joinedRooms.get(jid).occupants.contains(b.uniqueId)
                && rows(jid).contains("My Chat Rooms"));

        // The info: owner, description, icon, participants.
        Intent[] asked = new Intent[1];
        ChatroomInfoActivity info = info(chat, asked);
        ImageView icon = (ImageView) info.findViewById(R.id.info_roomImageView);
        // Each check idles first, so the owner text and the icon are loaded by posted UI work
        // before they are read.
        waitFor("the owner and the room's icon (its 300 px letter)", () -> {
            idle();
            return a.uniqueId.equals(text(info, R.id.ownerTxtView)) && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 300;
        });
        assertEquals("All about tea", text(info, R.id.descriptionDetailTxtView));
        ListView about = (ListView) info.findViewById(R.id.fragment_chatinfo_about_listview);
        List<String> shown = new ArrayList<>();
        for (int k = 0; k < about.getAdapter().getCount(); k++) {
            shown.add(((TextView) about.getAdapter().getView(k, null, about).findViewById(android.R.id.title)).getText().toString());
        }
        // The two participants are ann and bea.
        assertTrue(shown.toString(), shown.contains("Number of participants: 2"));

        // Each option as the owner picks it: its effect on the other phone, then the row's new status in the app.
        String[][] steps = { { "Silence", "visitor none", "silenced aff2" }, { "Unsilence", "participant none", "aff2" },
                { "Assign as Admin", "moderator admin", "aff3" }, { "Unassign as Admin", "participant member", "aff2" },
                { "Mute", "muted by " + jid + "/" + a.uniqueId, "muted aff2" }, { "UnMute", "", "aff2" }, { "Kick", "none member 307", "kicked aff2" } };
        // Each step is an option, the entry expected on bea's phone (empty means none is checked),
        // and bea's expected status in the app. Kick expects status code 307, and ban below
        // expects 301, the standard MUC codes for those actions.
        for (String[] step : steps) {
            moderate(info, b.uniqueId, step[0]);
            serviceRun(step[0], () -> (step[1].isEmpty() || saw(seen, step[1])) && status(jid, b.uniqueId).equals(step[2]));
        }
        // A kicked occupant may rejoin, which resets her row in the app to its plain affiliation.
        mb.join(b.uniqueId);
        serviceRun("bea back", () -> status(jid, b.uniqueId).equals("aff2"));
        moderate(info, b.uniqueId, "Ban");
        serviceRun("Ban", () -> saw(seen, "none outcast 301") && status(jid, b.uniqueId).equals("banned aff2"));

        // The banned list (fetched as the info screen opens) has the outcast; unbanned, she may come back.
        ChatroomInfoActivity info2 = info(chat, asked);
        waitFor("the Banned tab", () -> { idle(); return info2.getSupportActionBar().getTabCount() == 3; });
        info2.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        ListView banned = (ListView) info2.getSupportFragmentManager().findFragmentByTag(RoomBannedParticipantsFragment.class.getName())
                .getView().findViewById(R.id.fragment_messages_listView);
        // The display name and the count are joined, so a single assertion checks that bea is the
        // only entry.
        assertEquals(b.uniqueId + " 1", ((Contact) banned.getAdapter().getItem(0)).displayname + " " + banned.getAdapter().getCount());
        // The detail2 view of a banned row starts the unban, and yes() confirms it.
        banned.getAdapter().getView(0, null, banned).findViewById(R.id.expandable_list_child_detail2).performClick();
        yes();
        waitFor("the unban", () -> { idle(); return banned.getAdapter().getCount() == 0; });
        assertEquals("Successfully Unbanned " + b.uniqueId, ShadowToast.getTextOfLatestToast());
        // Would throw if the ban still held, so this also proves the unban reached the server.
        mb.join(b.uniqueId);

        // The owner deletes the room.
        info2.getSupportActionBar().setSelectedNavigationItem(0);
        // Back on the first tab, where the delete control is.
        idle();
        info2.findViewById(R.id.info_text_delete).performClick();
        yes();
        // Delivers the info screen's answer to the chat screen, which only then finishes.
        shadowOf(chat).receiveResult(asked[0], Activity.RESULT_OK, shadowOf(info2).getResultIntent());
        waitFor("the room deleted", () -> chat.isFinishing() && !directory(pb, "general").contains(jid) && XmppMuc.joinedRooms.isEmpty());
        assertEquals("[]", rows(jid));
    }

    // --- invitations; the owner's moderation reaching the app ------------------------------------

    /** An invitation as the Linx app on the inviter's phone sends it (XmppMuc.inviteBuddies). */
    static void invite(XMPPTCPConnection from, MultiUserChat room, Account to) throws Exception {
        // Addressed to the bare JID of the invitee's account. The invitation names the room, the
        // node "general" and the category "General".
        Message m = new Message(to.userid + "@chat.example");
        m.addExtension(new LinxGroupChatInvitation(room.getRoom(), "Come and chat. ", "", "general", "General"));
        from.sendStanza(m);
    }

    @Test
    public void invitationsDeclinedOrAcceptedThenTheOwnerMutesAndKicksTheApp() throws Exception {
        // ann is made last and is the app's account. bea's phone owns both rooms and sends both
        // invitations.
        Account b = account("bea");
        Account a = account("ann");
        XMPPTCPConnection pb = phone(b);
        // Set before connectApp, so invitations that arrive produce a notification.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_chatroom_show_notifications", true).commit();
        connectApp();
        MultiUserChat declined = phoneRoom(pb, b.uniqueId, true), accepted = phoneRoom(pb, b.uniqueId, true);
        String jid = accepted.getRoom();
        invite(pb, declined, a);
        invite(pb, accepted, a);
        // Each invitation is stored as a row in General, not owned, with its invitation set.
        serviceRun("the invitations", () -> rows(declined.getRoom()).equals("[General owner=0 inv=true]") && rows(jid).equals("[General owner=0 inv=true]"));

        // The notification opens the Invitations list.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the app has posted a notification, idling so posted work runs.
        waitFor("the notification", () -> { idle(); return !shadowOf(nm).getAllNotifications().isEmpty(); });
        // The notification's PendingIntent holds the intent it would start. MainActivity is built
        // from that intent and is expected to start the chat room list.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ChatroomListActivity list = open(Robolectric.buildActivity(MainActivity.class, tap).setup().get(), ChatroomListActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.fragment_messages_listView);
        waitFor("both listed", () -> { idle(); return row(lv, declined.getRoom()) >= 0 && row(lv, jid) >= 0; });

        // One declined: no longer an invitation. The other accepted: the app joins the room.
        list.onItemClick(lv, null, row(lv, declined.getRoom()), 0);
        // The negative button declines. The room leaves the list, and its row keeps the category
        // with the invitation cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the invitation declined", () -> { idle(); return row(lv, declined.getRoom()) < 0 && rows(declined.getRoom()).contains("inv=false"); });
        CoreApplication.removePrefsValue("unique_id"); // no nick stored yet: it is asked first
        list.onItemClick(lv, null, row(lv, jid), 0);
        yes();
        waitFor("the nick asked", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customEditText1) != null);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customEditText1)).setText(a.uniqueId);
        yes();
        // Once the nick is entered and confirmed, the app joins the room and opens its chat
        // screen.
        ChatroomActivity2 chat = open(list, ChatroomActivity2.class);
        assertTrue(accepted.getOccupants().contains(jid + "/" + a.uniqueId));
        assertFalse(declined.getOccupants().contains(declined.getRoom() + "/" + a.uniqueId));

        // A participant may leave but not delete the room, and may not kick the owner.
        serviceRun("the owner's row", () -> status(jid, b.uniqueId).equals("aff4"));
        // The chat screen is ann's view as a plain participant; the owner's row reads "aff4".
        ChatroomInfoActivity info = info(chat, new Intent[1]);
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_text_leave).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.info_text_delete).getVisibility());
        // These are all the options ann, as a participant, is offered for the owner.
        assertEquals("[Profile, Mute]", options(info, b.uniqueId).toString());

        // The owner mutes the app's whispers to her (as her app does), then kicks it.
        Presence mute = new Presence(Presence.Type.unavailable);
        // A directed unavailable presence to ann's occupant JID is how the mute is carried.
        mute.setTo(jid + "/" + a.uniqueId);
        pb.sendStanza(mute);
        serviceRun("the mute", () -> status(jid, b.uniqueId).equals("muted aff4"));
        // Kicked from bea's phone, so the app must notice the kick, close the chat screen and drop
        // the room from joinedRooms.
        accepted.kickParticipant(a.uniqueId, "out");
        serviceRun("the kick", () -> chat.isFinishing() && !XmppMuc.joinedRooms.containsKey(jid));
        assertEquals("You have been kicked out of " + JidUtils.getName(jid), ShadowToast.getTextOfLatestToast());
    }

    // --- a user's rooms --------------------------------------------------------------------------

    @Test
    public void aBuddysRoomsFromHerProfileJoinLeaveAndBanned() throws Exception {
        // ann is made last, so she is the app's account. bea's listed room is the one shown on her
        // profile.
        Account b = account("bea");
        Account a = account("ann");
        MultiUserChat room = phoneRoom(phone(b), b.uniqueId, true);
        String jid = room.getRoom();
        connectApp();

        // Her profile's room list (from the REST backend); a tap on her room joins it in its category.
        Contact bea = new Contact();
        // Passed as an extra, so it goes through the same parcel round trip as on a device.
        bea.jid = b.userid + "@chat.example";
        bea.displayname = "bea Test";
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("contact", bea)).setup().get();
        profile.onOptionsItemSelected(item(R.id.menu_activity_profile_chat_rooms));
        UserChatroomsActivity list = open(profile, UserChatroomsActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.fragment_messages_listView);
        // Idles while waiting, since the list is filled by posted work after the REST reply.
        waitFor("her room listed", () -> { idle(); return lv.getAdapter().getCount() == 1; });
        assertEquals("bea Test's rooms", list.getSupportActionBar().getTitle());
        list.onItemClick(lv, null, 0, 0);
        ChatroomActivity2 chat = open(list, ChatroomActivity2.class);
        assertTrue(room.getOccupants().contains(jid + "/" + a.uniqueId));
        // Joining from the profile stores the room in its category, General, not as owned and with
        // no invitation.
        assertEquals("[General owner=0 inv=false]", rows(jid));

        // Left from the room's info screen.
        Intent[] asked = new Intent[1];
        // The kept request lets the info screen's result reach the chat screen below.
        ChatroomInfoActivity info = info(chat, asked);
        info.findViewById(R.id.info_text_leave).performClick();
        yes();
        shadowOf(chat).receiveResult(asked[0], Activity.RESULT_OK, shadowOf(info).getResultIntent());
        // The chat screen finishes only after the result is delivered, and the server no longer
        // lists ann as an occupant.
        waitFor("the app out", () -> chat.isFinishing() && !room.getOccupants().contains(jid + "/" + a.uniqueId));

        // Back in, then banned by the owner: the app leaves the room's screen, and may not join again.
        list.onItemClick(lv, null, 0, 0);
        // Joined again from the same list row.
        ChatroomActivity2 again = open(list, ChatroomActivity2.class);
        // Banned by bare JID from bea's phone. The app must close the screen and drop the room.
        room.banUser(a.userid + "@chat.example", "out");
        serviceRun("the ban", () -> again.isFinishing() && !XmppMuc.joinedRooms.containsKey(jid));
        assertEquals("You have been banned from " + JidUtils.getName(jid), ShadowToast.getTextOfLatestToast());
        list.onItemClick(lv, null, 0, 0);
        // Tapping the room after the ban brings up this toast instead of a chat screen, which the
        // next line confirms.
        waitFor("the join refused", () -> { idle(); return ("You are banned from " + JidUtils.getName(jid)).equals(ShadowToast.getTextOfLatestToast()); });
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }
}
