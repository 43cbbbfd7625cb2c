package com.syvotec.linx.rooms;

import static com.syvotec.linx.Backends.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.preference.Preference;
import android.view.View;
import android.widget.ExpandableListView;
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
import com.syvotec.linx.ui.BuddyListActivity;
import com.syvotec.linx.ui.ChatroomActivity2;
import com.syvotec.linx.ui.ChatroomInfoActivity;
import com.syvotec.linx.ui.ChatroomListActivity;
import com.syvotec.linx.ui.CreateChatroomActivity;
import com.syvotec.linx.ui.ProfileActivity;
import com.syvotec.linx.ui.RoomBannedParticipantsFragment;
import com.syvotec.linx.ui.UserChatroomsActivity;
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
import org.jivesoftware.smackx.muc.packet.MUCItem;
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room administration (jobs 17-20): create a room and invite buddies, room info, participants and
 * moderation, the banned list, invitations, a user's rooms; through the app's screens and
 * services against the REST stand-in and the XMPP server, the other person a plain Smack phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoomAdminTest.ShadowTextToast.class)
public class RoomAdminTest {
    /** A text toast has its text view, as a target-19 app's has on a device (the app centres it). */
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        @Implementation
        protected View getView() {
            return super.getView() != null ? super.getView() : new TextView(RuntimeEnvironment.getApplication());
        }
    }

    static final String MUC = "conference.chat.example";
    static int serial;

    Application app;
    List<XMPPTCPConnection> phones = new ArrayList<>();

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
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void disconnect() {
        for (XMPPTCPConnection c : phones) {
            c.disconnect();
        }
        XmppManager.getInstance(app).xmppRequestStateChange(XmppManager.DISCONNECTED);
        ChatroomsActivityUpdater.stopExec();
        ChatroomsActivityUpdater.cancelCountDown();
    }

    // --- accounts, phones and the app's services ---------------------------------------------

    /** A new account made through the app's screens; the last one made is the app's. */
    Account account(String name) {
        int n = ++serial;
        return Backends.registerThroughApp(String.format("+6391755515%02d", n), name + n + System.nanoTime() % 10000, name, "Test");
    }

    XMPPTCPConnection phone(Account a) {
        XMPPTCPConnection c = Backends.otherPhone(a);
        phones.add(c);
        return c;
    }

    /** The app logged in (its CONNECT request run, the service bound by the screens), the categories discovered. */
    void connectApp() {
        XMPPService service = Robolectric.buildService(XMPPService.class, new Intent(XMPPService.ACTION_CONNECT)).create().get();
        service.onStartCommand(new Intent(XMPPService.ACTION_CONNECT), 0, 1);
        waitFor("the app's login", () -> XmppManager.getInstance(app).isAuthenticated());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(new Intent()));
        ChatroomsActivityUpdater.getInstance().startActivityUpdaterCountDown(app);
        serviceRun("the categories", () -> !DatabaseUtils.getCategories().isEmpty());
    }

    /** Runs the intent services the app started, in order, as Android would, until cond holds. */
    void serviceRun(String what, Callable<Boolean> cond) {
        waitFor(what, () -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
                for (Class<?> c : new Class<?>[] { DiscoService.class, XmppGroupChatHandlerService.class, UploadService.class }) {
                    if (cls.equals(c.getName())) {
                        Object s = Robolectric.buildService((Class<? extends IntentService>) c, i).create().get();
                        Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(s, i);
                    }
                }
            }
            return cond.call();
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static com.actionbarsherlock.view.MenuItem item(int id) {
        return new MenuItemWrapper(new RoboMenuItem(id));
    }

    /** The activity from started next, its intent passed through a parcel as Android passes it. */
    static <T extends Activity> T open(Activity from, Class<T> to) {
        Intent[] started = new Intent[1];
        waitFor(to.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(to.getName(), started[0].getComponent().getClassName());
        Parcel p = Parcel.obtain();
        started[0].writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        copy.setExtrasClassLoader(RoomAdminTest.class.getClassLoader());
        return Robolectric.buildActivity(to, copy).setup().get();
    }

    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the preference row with that key in a preference list. */
    static void clickPref(ListView list, String key) {
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            Object p = list.getAdapter().getItem(k);
            if (p instanceof Preference && key.equals(((Preference) p).getKey())) {
                list.performItemClick(null, k, k);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The create form filled in as a user does: name, description, the first category, the terms accepted. */
    CreateChatroomActivity createForm(String title) {
        CreateChatroomActivity create = Robolectric.buildActivity(CreateChatroomActivity.class,
                new Intent(app, CreateChatroomActivity.class).putExtra("isRoot", true)).setup().get();
        idle();
        ((TextView) create.findViewById(R.id.custom_preference_edittext_chatroom_name)).setText(title);
        ((TextView) create.findViewById(R.id.custom_preference_edittext_desc)).setText("All about tea");
        ListView form = (ListView) create.findViewById(android.R.id.list);
        clickPref(form, "chatroom_category");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        for (int k = 0; k < form.getChildCount(); k++) {
            if (form.getChildAt(k).findViewById(android.R.id.checkbox) != null
                    && ((TextView) form.getChildAt(k).findViewById(android.R.id.title)).getText().toString().contains("terms")) {
                form.getChildAt(k).findViewById(android.R.id.checkbox).performClick();
            }
        }
        return create;
    }

    /** A public room made on a phone in the category "general". */
    static MultiUserChat phoneRoom(XMPPTCPConnection c, String nick) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat("r" + Long.toString(System.nanoTime(), 36) + "@" + MUC);
        muc.create(nick);
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("disco_node_id", "general");
        form.setAnswer("muc#roomconfig_publicroom", true);
        muc.sendConfigurationForm(form);
        return muc;
    }

    /** Records what a phone's occupant sees of itself in a room: "role affiliation status codes". */
    static List<String> watch(XMPPTCPConnection c, String occupant) {
        List<String> seen = new ArrayList<>();
        c.addAsyncStanzaListener(st -> {
            MUCItem item = MUCUser.from(st).getItem();
            StringBuilder e = new StringBuilder(item.getRole() + " " + item.getAffiliation());
            for (MUCUser.Status s : MUCUser.from(st).getStatus()) {
                e.append(" ").append(s.getCode());
            }
            seen.add(e.toString());
        }, st -> st instanceof Presence && occupant.equals(st.getFrom()));
        return seen;
    }

    static boolean saw(List<String> seen, String words) {
        return seen.stream().anyMatch(e -> Arrays.asList(e.split(" ")).containsAll(Arrays.asList(words.split(" "))));
    }

    /** The participants list of a room info screen. */
    static ListView participants(ChatroomInfoActivity info) {
        info.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        return (ListView) info.findViewById(R.id.fragment_messages_listView);
    }

    /** Taps a participant (the row as bound now) and returns the options offered. */
    static List<Object> options(ListView people, String nick) {
        idle();
        for (int k = 0; k < people.getAdapter().getCount(); k++) {
            if (nick.equals(people.getAdapter().getItem(k))) {
                people.getAdapter().getView(k, null, people).performClick();
            }
        }
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<Object> options = new ArrayList<>();
        for (int k = 0; k < menu.getAdapter().getCount(); k++) {
            options.add(menu.getAdapter().getItem(k));
        }
        return options;
    }

    /** Picks an option from a participant's menu and confirms it. */
    static void moderate(ListView people, String nick, String option) {
        List<Object> options = options(people, nick);
        assertTrue(options.toString(), options.contains(option));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, options.indexOf(option), 0);
        idle();
        yes();
    }

    /** The app's status of a participant, as its participant menu reads it. */
    static String status(String jid, String nick) {
        DatabaseClassifier.ChatroomParticipantsStatusMapObject o = DatabaseUtils.getChatroomParticipantStatus(nick, jid);
        return (o.isSilenced ? "silenced " : "") + (o.isMuted ? "muted " : "") + (o.isKicked ? "kicked " : "")
                + (o.isBanned ? "banned " : "") + "aff" + o.affiliation;
    }

    /** The app's stored rows of a room: category, ownership, invitation. */
    static String rows(String jid) {
        List<String> r = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DatabaseClassifier.ChatroomsDB.CONTENT_URI,
                null, "JID = ?", new String[] { jid }, "CATEGORY")) {
            while (c.moveToNext()) {
                r.add(c.getString(c.getColumnIndex("CATEGORY")) + " owner=" + c.getInt(c.getColumnIndex("ISOWNER"))
                        + " inv=" + (c.getString(c.getColumnIndex("INVITATION")) != null));
            }
        }
        return r.toString();
    }

    static List<String> items(XMPPTCPConnection c, String node) throws Exception {
        List<String> r = new ArrayList<>();
        for (DiscoverItems.Item i : ServiceDiscoveryManager.getInstanceFor(c).discoverItems(MUC, node).getItems()) {
            r.add(i.getEntityID());
        }
        return r;
    }

    static int restGet(String path) throws Exception {
        return ((HttpURLConnection) new URL(Backends.rest().baseUrl() + path + "?session_key=" + CoreApplication.getSessionKey())
                .openConnection()).getResponseCode();
    }

    // --- job 17: create a room and invite buddies ---------------------------------------------

    @Test
    public void createRoomInItsCategoryWithItsIconAndInviteABuddy() throws Exception {
        Account b = account("bea");
        Account a = account("ann");
        XMPPTCPConnection pa = phone(a), pb = phone(b);
        for (XMPPTCPConnection c : phones) {
            Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        }
        Roster.getInstanceFor(pa).createEntry(b.userid + "@chat.example", null, new String[] { "Buddies" });
        Roster.getInstanceFor(pb).createEntry(a.userid + "@chat.example", null, new String[] { "Buddies" });
        waitFor("buddies", () -> Roster.getInstanceFor(pa).getEntry(b.userid + "@chat.example").getType() == RosterPacket.ItemType.both);
        pa.disconnect();
        List<Message> invitations = new ArrayList<>();
        pb.addAsyncStanzaListener(st -> invitations.add((Message) st), new StanzaExtensionFilter("x", "jabber:x:conference"));
        connectApp();

        // The form, and the buddy picked to invite.
        String title = "Tea Room " + System.nanoTime() % 100000;
        CreateChatroomActivity create = createForm(title);
        clickPref((ListView) create.findViewById(android.R.id.list), "chatroom_invite");
        Intent pick = shadowOf(create).peekNextStartedActivity();
        BuddyListActivity buddyList = open(create, BuddyListActivity.class);
        ExpandableListView buddies = (ExpandableListView) buddyList.findViewById(R.id.fragment_contacts_expandableListView);
        waitFor("the buddy listed", () -> buddies.getExpandableListAdapter().getChildrenCount(4) == 1);
        idle();
        buddies.getExpandableListAdapter().getChildView(4, 0, true, null, buddies).performClick();
        buddyList.onOptionsItemSelected(item(R.id.menu_create_chatroom_done));
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(buddyList).getResultIntent());

        create.onOptionsItemSelected(item(R.id.menu_create_chatroom_done));
        String jid = open(create, ChatroomActivity2.class).getIntent().getStringExtra("chatroom");
        assertEquals(title.toLowerCase().replace(' ', '_') + "@" + MUC, jid);
        assertTrue(create.isFinishing());

        // On the server: the room as configured, listed in its category; the buddy invited to it.
        assertEquals("All about tea", MultiUserChatManager.getInstanceFor(pb).getRoomInfo(jid).getDescription());
        assertTrue(items(pb, "general").contains(jid));
        waitFor("the invitation", () -> invitations.size() == 1);
        LinxGroupChatInvitation invitation = invitations.get(0).getExtension("x", "jabber:x:conference");
        assertEquals(jid + " general General", invitation.getRoomAddress() + " " + invitation.getNode() + " " + invitation.getCategory());

        // Its icon uploaded for it, and the room among one's own.
        serviceRun("the icon and My Chat Rooms", () -> restGet("muc/" + JidUtils.getName(jid) + "/icon/") == 200
                && rows(jid).equals("[General owner=1 inv=false, My Chat Rooms owner=1 inv=false]"));
    }

    @Test
    public void createRefusesATakenNameAndAnEighthOwnRoom() throws Exception {
        Account b = account("bea");
        account("ann");
        MultiUserChat taken = phoneRoom(phone(b), b.uniqueId);
        connectApp();

        CreateChatroomActivity create = createForm(JidUtils.getName(taken.getRoom()));
        create.onOptionsItemSelected(item(R.id.menu_create_chatroom_done));
        waitFor("the name refused", () -> "Room is already existing. Please use another Chatroom name.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(create).getNextStartedActivity());
        assertEquals(b.userid + "@chat.example", taken.getOwners().get(0).getJid());
        assertEquals("[]", rows(taken.getRoom()));

        // Seven own rooms: the eighth is refused before anything is sent.
        for (int k = 0; k < CoreApplication.MYCHATROOM_CREATE_LIMIT; k++) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("JID", "own" + k + "@" + MUC);
            v.put("ISOWNER", 1);
            DatabaseUtils.addOrUpdateChatRoom(app.getContentResolver(), "own" + k + "@" + MUC, "user", v);
        }
        String title = "Tea Room " + System.nanoTime() % 100000;
        create = createForm(title);
        create.onOptionsItemSelected(item(R.id.menu_create_chatroom_done));
        idle();
        assertEquals(app.getString(R.string.create_chatroom_limit_reached), ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        assertFalse(items(phones.get(0), "general").contains(title.toLowerCase().replace(' ', '_') + "@" + MUC));
    }
}
