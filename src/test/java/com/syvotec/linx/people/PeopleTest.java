/*
 * Exercises the app's people features end to end under Robolectric against live backends, with
 * accounts registered through the app and a second raw XMPP connection acting as the other person.
 * twoAccounts and online fill the shared fields a, b, service, bPhone, bRoster and bAsked, so they
 * must run before bSends, bAccepts or offline, and offline ends every test that went online.
 * Screens are driven by clicks, direct menu calls and dialog items. Progress is polled with
 * waitFor until the local database, a list adapter, the server's profile or B's roster reaches the
 * expected state. Robolectric only records started intent services, so run() starts the wanted
 * kinds by hand, and PhoneBook serves phone contacts from an in-memory SQLite database.
 */
package com.syvotec.linx.people;

import static com.syvotec.linx.Backends.next;
import static com.syvotec.linx.Backends.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.api.*;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.*;
import com.syvotec.linx.ui.*;
import com.syvotec.linx.view.GalleryPreference;
import com.syvotec.linx.view.LinxSearchView;
import com.syvotec.linx.xmpp.XmppManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

/**
 * Conversations, contacts, address-book matching, finding and adding buddies, someone's
 * profile, one's own profile. A, registered last, is the app's user; B's phone is a plain XMPP
 * connection.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Filled by twoAccounts or by a test itself; jid() builds each account's XMPP address from its
     * userid.
     */
    Backends.Account a, b;
    /**
     * Made by online() and destroyed by offline(); tests reach the connected service through
     * get().
     */
    ServiceController<XMPPService> service;
    /**
     * B's own connection from Backends.otherPhone, closed by offline().
     */
    XMPPTCPConnection bPhone;
    /**
     * Kept in manual subscription mode, so B grants requests only when a test sends the answer
     * through bSends or bAccepts.
     */
    Roster bRoster;
    /**
     * Holds each subscribe presence that reaches B; bAccepts takes the next one and checks that it
     * came from A.
     */
    PacketCollector bAsked;

    @Before
    public void forgetEarlierApp() {
        // Runs before every test, ahead of any registration the test makes.
        Backends.forgetApp();
    }

    void twoAccounts() {
        // B registers before A; the random suffix of up to six digits, for example "bee" + 4071
        // giving "bee4071", makes a repeated run unlikely to reuse a user id.
        b = Backends.registerThroughApp(mobile(), "bee" + new Random().nextInt(1000000), "Bea", "Cruz");
        a = Backends.registerThroughApp(mobile(), "ann" + new Random().nextInt(1000000), "Ann", "Lee");
    }

    /** A's app online (XMPPService connected, bound by the screens); B's phone online. */
    void online() throws Exception {
        Intent connect = new Intent(app(), XMPPService.class).setAction(XMPPService.ACTION_CONNECT);
        // startCommand(0, 1) passes flags 0 and start id 1, as the platform would for the first
        // start.
        service = Robolectric.buildService(XMPPService.class, connect).create().startCommand(0, 1);
        // Robolectric binds no real services; this maps the service's component to the binder its
        // own onBind returns, so any screen that binds gets this same running instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), XMPPService.class),
                service.get().onBind(connect));
        // Everything after this needs an authenticated connection, so the test blocks here instead
        // of racing the login.
        waitFor("the app online", () -> service.get().isAuthenticated());
        bPhone = Backends.otherPhone(b);
        bRoster = Roster.getInstanceFor(bPhone);
        // Without manual mode B's roster would answer subscription requests by itself and each
        // test could no longer choose when B accepts.
        bRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        // Created before any request can be sent, so no subscribe addressed to B is missed;
        // presences of other types do not enter it.
        bAsked = bPhone.createPacketCollector(s -> s instanceof Presence && ((Presence) s).getType() == Presence.Type.subscribe);
    }

    void offline() {
        bPhone.disconnect();
        // The next test's online() builds a new service, so this instance must not stay running.
        service.destroy();
    }

    void bSends(Presence.Type type) throws Exception {
        Presence p = new Presence(type);
        // Only the recipient is set; the server stamps B's own address as the sender.
        p.setTo(jid(a));
        bPhone.sendStanza(p);
    }

    /** B's phone sees A's request, accepts and asks back (A's app accepts by itself). */
    void bAccepts() throws Exception {
        // Throws if no subscribe reaches B within the collector's wait, and fails if it came from
        // anyone but A.
        assertEquals(jid(a), bAsked.nextResultOrThrow().getFrom());
        // A person answers after A's app has B's profile (an answer still on its way would write
        // back the roster type it was asked with).
        waitFor("B's profile at A", () -> row(jid(b)).unique_id != null);
        // Lets any answer A's app still has in flight land before B replies, so it cannot
        // overwrite the result.
        settle();
        // subscribed grants A's request, and the subscribe that follows asks A back, which A's app
        // grants without a prompt, so both sides end as "both".
        bSends(Presence.Type.subscribed);
        bSends(Presence.Type.subscribe);
        // The null check keeps getType from failing while B's roster entry for A is not there yet.
        waitFor("both rosters", () -> "both".equals(row(jid(b)).roster_entry_type)
                && bRoster.getEntry(jid(a)) != null && "both".equals(bRoster.getEntry(jid(a)).getType().name()));
    }

    /** Lets answers on their way arrive (half a second). */
    static void settle() throws InterruptedException {
        // Twenty rounds of a 25 ms sleep make about 500 ms; idling the main looper after each
        // sleep runs whatever background work posted meanwhile.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String mobile() {
        // Always eleven digits after the plus: 1000000 + nextInt(8999999) ranges from 1000000 to
        // 9999998, so the suffix never loses or gains a digit.
        return "+63918" + (1000000 + new Random().nextInt(8999999));
    }

    static String jid(Backends.Account x) {
        return x.userid + "@chat.example";
    }

    static Contact row(String jid) {
        // Reads A's local contact row; the tests take a null unique_id as not yet, or no longer, a
        // buddy.
        return DatabaseUtils.getContactData(jid, null);
    }

    /** Runs the started intent services of these kinds; returns their intents. */
    static List<Intent> run(Class<?>... kinds) {
        // Drains every started-service intent Robolectric recorded, starting a service only when
        // its component class equals one of the kinds; intents that match no kind leave the queue
        // unrun. The list is never null, so a waitFor condition of "run(...) != null" only makes
        // each poll run pending services.
        List<Intent> ran = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            for (Class<?> k : kinds) {
                // An intent with no explicit component is never run.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(k.getName())) {
                    // asSubclass throws at run time if a kind is not a Service.
                    Robolectric.buildService(k.asSubclass(android.app.Service.class), i).create().startCommand(0, 1);
                    ran.add(i);
                }
            }
        }
        return ran;
    }

    static Contact contactOf(Activity screen) {
        // The Contact a screen was opened with, read from its "contact" extra.
        return screen.getIntent().getParcelableExtra("contact");
    }

    static com.actionbarsherlock.view.MenuItem item(int id) {
        // A menu item carrying only an id, enough for onOptionsItemSelected handlers that choose
        // by id.
        return new MenuItemWrapper(new RoboMenuItem(id));
    }

    /** An options menu as the platform makes one, through ActionBarSherlock. */
    static Menu menu(Activity screen) {
        // Backed by a real MenuBuilder, so items the screen's own menu code inflates can be found
        // and their visibility read.
        return new MenuWrapper(new MenuBuilder(screen));
    }

    static AlertDialog dialog() {
        // Re-read on each call, so after a click opens a second dialog the next call returns that
        // one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static ExpandableListView contacts(Activity screen) {
        // BuddyListActivity, SeeAllContactsActivity and AddBuddyActivity lay out their lists under
        // this same id, so one lookup serves all of them.
        return (ExpandableListView) screen.findViewById(R.id.fragment_contacts_expandableListView);
    }

    /** The phone's contacts (Robolectric has none): the contacts and data tables the app queries. */
    public static class PhoneBook extends ContentProvider {
        /**
         * A null path makes an in-memory database that lives only as long as this provider
         * instance.
         */
        SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            // Only the columns the app's queries are expected to read exist.
            db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE data(contact_id INTEGER, mimetype TEXT, display_name TEXT, data1 TEXT)");
            return true;
        }

        /**
         * Adds a contact with one phone data row and, if an e-mail is given, one e-mail row;
         * returns this so calls can be chained.
         */
        PhoneBook add(int id, String name, String phone, String email) {
            db.execSQL("INSERT INTO contacts VALUES(?, 1)", new Object[] {id});
            // The phone mimetype; the display name is repeated on each data row because queries go
            // to the data table alone.
            db.execSQL("INSERT INTO data VALUES(?, ?, ?, ?)", new Object[] {id, "vnd.android.cursor.item/phone_v2", name, phone});
            if (email != null) {
                db.execSQL("INSERT INTO data VALUES(?, ?, ?, ?)", new Object[] {id, "vnd.android.cursor.item/email_v2", name, email});
            }
            return this;
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Any URI is answered from the data table, passing projection, selection, arguments
            // and order through unchanged; the contacts table is written but never queried.
            return db.query("data", p, s, a, null, null, o);
        }
        /**
         * Writes and type lookups are not needed by the app's reads, so they do nothing.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static PhoneBook phoneBook() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Registers under the contacts authority so the app's ContactsContract queries reach it;
        // each call creates a new, empty provider.
        return Robolectric.buildContentProvider(PhoneBook.class).create(info).get();
    }

    /** The app user's profile (path "") or part of it, as the server keeps it. */
    static String server(String path) throws Exception {
        // The session key is appended as the app's own requests do; for example a path of
        // "/<userid>/photos" reads only that part of the profile.
        try (java.io.InputStream in = new URL(RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.PROFILE_URL + path)).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static File picture(String name) throws Exception {
        // Each file holds its own name as bytes, so two pictures never upload identical content.
        File f = new File(app().getFilesDir(), name);
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    // 8. Conversations

    @Test
    public void conversationsListSearchOpenStartAndDelete() throws Exception {
        twoAccounts();
        online();
        // A's app grants the request by itself, which makes B a buddy with no action on B's side.
        bSends(Presence.Type.subscribe); // B becomes A's buddy (A's app accepts)
        waitFor("B a buddy", () -> row(jid(b)).unique_id != null);
        Message m = new Message(jid(a), Message.Type.chat);
        m.setBody("hello ann");
        bPhone.sendStanza(m);
        // The count must reach exactly one, so a duplicate copy of the message would also keep
        // this waiting.
        waitFor("the message stored", () -> run(XmppMessageHandlerService.class) != null && DatabaseUtils.getChatMessagesCount() == 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView threads = (ListView) main.findViewById(R.id.fragment_messages_listView);
        waitFor("the thread", () -> threads.getAdapter().getCount() == 1);
        // The tab title carries the thread count while threads exist.
        assertEquals("Messages (1)", main.getSupportActionBar().getTabAt(0).getText());

        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id plus the
        // position, so position 0 is the messages page.
        MessageThreadFragment fragment = (MessageThreadFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.activity_main_pager + ":0");
        Menu menu = menu(main);
        // Preparing the menu creates the search item's action view the next line reads.
        fragment.onPrepareOptionsMenu(menu);
        LinxSearchView search = (LinxSearchView) menu.findItem(R.id.menu_fragment_messages_search_message).getActionView();
        // Without submit the list filters as the user types; no message contains "goodbye", so
        // none may remain.
        search.setQuery("goodbye", false);
        waitFor("no thread matches", () -> threads.getAdapter().getCount() == 0);
        search.setQuery("hello", false);
        waitFor("the thread matches", () -> threads.getAdapter().getCount() == 1);

        // Position 0 is the only thread, and opening it must lead to the conversation with B.
        threads.performItemClick(null, 0, 0);
        assertEquals(jid(b), contactOf(next(main, MessagingActivity1.class)).jid);

        // Starting a new message goes through the buddy picker as an activity for result.
        fragment.onOptionsItemSelected(item(R.id.menu_messages_new));
        Intent pick = shadowOf(main).getNextStartedActivity();
        BuddyListActivity buddies = Robolectric.buildActivity(BuddyListActivity.class, pick).setup().get();
        ExpandableListAdapter groups = contacts(buddies).getExpandableListAdapter();
        // Group 4 is where the test expects the accepted buddy B to be listed.
        waitFor("B to pick", () -> groups.getChildrenCount(4) == 1);
        groups.getChildView(4, 0, false, null, contacts(buddies)).performClick();
        // Confirming the pick sets the picker's result, which is handed back to main by hand
        // because Robolectric does not route results between activities.
        buddies.onOptionsItemSelected(item(R.id.menu_create_chatroom_done));
        shadowOf(main).receiveResult(pick, shadowOf(buddies).getResultCode(), shadowOf(buddies).getResultIntent());
        assertEquals(jid(b), contactOf(next(main, MessagingActivity1.class)).jid);

        threads.getOnItemLongClickListener().onItemLongClick(threads, null, 0, 0);
        // The first option of the long-click dialog, then the positive button of the confirmation
        // that follows.
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the empty adapter and the visible empty view are required, so a list that empties
        // without showing the placeholder fails.
        waitFor("the thread deleted", () -> threads.getAdapter().getCount() == 0
                && main.findViewById(R.id.fragment_messages_emptyView).getVisibility() == View.VISIBLE);
        // With no threads left the count is dropped from the tab title.
        assertEquals("Messages", main.getSupportActionBar().getTabAt(0).getText());
        offline();
    }

    // 9. Contacts

    /** Taps the first contact of a group of the contacts tab; returns the dialog it opens. */
    static View tap(MainActivity main, int group) {
        // performItemClick takes a flat position that counts group headers and expanded children
        // together, so the group's first child is converted through its packed position.
        contacts(main).performItemClick(null, contacts(main).getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        // Idling runs the fragment transaction, after which the DialogFragment tagged "dialog" has
        // a view.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    @Test
    public void contactsMergeRosterAndPhoneWithTheirActions() throws Exception {
        // Added before the app starts so the phone's contacts are already there when the contacts
        // tab loads.
        phoneBook().add(1, "Carl Phone", "+63 919 000 0001", "carl@mail.example");
        twoAccounts();
        online();
        // Calls the service directly, the same way the search screen adds a buddy.
        service.get().addBuddy(jid(b)); // as SearchUsersActivity does
        bAccepts();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListAdapter groups = contacts(main).getExpandableListAdapter();
        // Group 3 holds new buddies, group 4 the accepted buddy and group 6 the phone-only
        // contact; each must hold exactly one entry.
        waitFor("roster and phone merged", () -> groups.getChildrenCount(3) == 1 // new buddies
                && groups.getChildrenCount(4) == 1 && groups.getChildrenCount(6) == 1);
        assertEquals("Bea Cruz", ((Contact) groups.getChild(4, 0)).displayname);
        assertEquals("Carl Phone", ((Contact) groups.getChild(6, 0)).displayname);

        // The three buttons of a buddy's dialog open, in order, a conversation, the buddy's rooms
        // and the buddy's profile, each with B's contact.
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3};
        Class<?>[] opens = {MessagingActivity1.class, UserChatroomsActivity.class, ProfileActivity.class};
        for (int i = 0; i < 3; i++) {
            // The dialog is reopened on each round because a button click is expected to leave it.
            tap(main, 4).findViewById(buttons[i]).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(opens[i].getName(), opened.getComponent().getClassName());
            assertEquals(jid(b), ((Contact) opened.getParcelableExtra("contact")).jid);
        }
        tap(main, 6).findViewById(R.id.button1).performClick(); // free SMS (a Smart number)
        Intent sms = shadowOf(main).getNextStartedActivity();
        // A phone-only contact's first button starts messaging in mode 2 with free_sms set.
        assertEquals(2, sms.getIntExtra("messaging_mode", 0));
        assertTrue(sms.getBooleanExtra("free_sms", false));
        tap(main, 6).findViewById(R.id.button3).performClick();
        // The dial URI keeps the number exactly as stored in the phone book, spaces included.
        assertEquals("tel:+63 919 000 0001", shadowOf(main).getNextStartedActivity().getDataString());

        // Mode 4 is the value this screen is opened with to list every buddy.
        SeeAllContactsActivity all = Robolectric.buildActivity(SeeAllContactsActivity.class,
                new Intent(main, SeeAllContactsActivity.class).putExtra("mode", 4)).setup().get();
        waitFor("all buddies", () -> contacts(all).getExpandableListAdapter().getChildrenCount(0) == 1);
        // Flat position 0 is the group header, so position 1 is its first child, B.
        contacts(all).performItemClick(null, 1, 0);
        assertEquals(jid(b), contactOf(next(all, MessagingActivity1.class)).jid);
        offline();
    }

    // 10. Address-book matching

    @Test
    public void addressBookUploadMakesMatchedUsersBuddies() throws Exception {
        twoAccounts();
        online();
        // B's real mobile, a second mobile number and a landline; only the first two are expected
        // in the upload.
        phoneBook().add(1, "Bea Mobile", b.mobile, null).add(2, "Dan", "+63 919 000 0002", null)
                .add(3, "Office", "+63 2 8123 4567", null);
        // Set directly so address-book matching starts on launch without visiting the profile
        // screen.
        CoreApplication.putPrefsValue("abm", true); // asked for on the profile screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Intent> uploads = new ArrayList<>();
        waitFor("the upload", () -> { // the query, the upload, the re-upload of what was missed
            uploads.addAll(run(ContactsQueryService.class, ContactsUploaderService.class));
            // The flag is expected to be cleared once matching is done, so a later launch does not
            // repeat it.
            return uploads.size() == 3 && !CoreApplication.getBooleanPrefsValue("abm", true);
        });
        // Intent 0 is the query service, so index 1 is the first upload.
        String sent = uploads.get(1).getStringExtra("data");
        // The landline is filtered out before the upload.
        assertTrue(sent, sent.contains("Bea Mobile") && sent.contains("Dan") && !sent.contains("Office"));
        waitFor("B a new buddy", () -> contacts(main).getExpandableListAdapter().getChildrenCount(3) == 1);
        assertEquals(jid(b), ((Contact) contacts(main).getExpandableListAdapter().getChild(3, 0)).jid);
        // The matched user is only a new buddy until B accepts A's request.
        bAccepts();
        offline();
    }

    @Test
    public void addressBookReuploadsWhatTheServerMissedOnce() throws Exception {
        List<String> bodies = new ArrayList<>();
        // Port 0 lets the system choose a free local port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/abm", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // Every request gets the same reply naming only contact "1", whatever was sent.
            byte[] reply = "{\"status\":\"ok\",\"contacts\":[\"1\"]}".getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        // Points the app at the local server; updateAPIUrls then rebuilds the URLs from that
        // preference.
        CoreApplication.putPrefsValue(CoreApplication.KEY_API_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        RestUrlGenerator.updateAPIUrls();
        phoneBook().add(1, "Bea", "+63 918 000 0001", null).add(2, "Dan", "+63 919 000 0002", null);
        // Started directly, so no activity or preference is involved.
        Robolectric.buildService(ContactsQueryService.class).create().startCommand(0, 1);
        waitFor("two uploads", () -> run(ContactsUploaderService.class) != null && bodies.size() == 2);
        // The first upload carries both contacts.
        assertTrue(bodies.get(0).contains("\"contact_id\":\"1\"") && bodies.get(0).contains("\"contact_id\":\"2\""));
        // After the reply listed only "1", the second upload carries contact 2 alone.
        assertTrue(bodies.get(1).contains("\"contact_id\":\"2\"") && !bodies.get(1).contains("\"contact_id\":\"1\""));
        // Half a second later no further upload may have been started.
        settle(); // and no third
        assertTrue(run(ContactsUploaderService.class).isEmpty());
        server.stop(0);
    }

    // 11. Find a user, add a buddy, invite

    static void search(Activity screen, String text) {
        TextView query = (TextView) screen.findViewById(R.id.search_edittext);
        // Fires the keyboard's search action, the only trigger the screen is expected to search
        // on.
        query.setText(text);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static boolean shows(Activity screen, String result) {
        // The result text must match and the progress view be gone, so a result still loading does
        // not count as shown.
        return result.equals(((TextView) screen.findViewById(R.id.textView2)).getText().toString())
                && screen.findViewById(R.id.progressContainer).getVisibility() == View.GONE;
    }

    @Test
    public void searchByMobileOrIdAddAcceptAndRemoveABuddy() throws Exception {
        twoAccounts();
        online();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 3 holds the grid of extra screens.
        main.getSupportActionBar().setSelectedNavigationItem(3); // More
        shadowOf(Looper.getMainLooper()).idle();
        ((AdapterView<?>) main.findViewById(R.id.gridview)).performItemClick(null, 2, 0);
        DiscoverPeopleActivity discover = next(main, DiscoverPeopleActivity.class);
        ((AdapterView<?>) discover.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        SearchUsersActivity screen = next(discover, SearchUsersActivity.class);

        // Searching by B's mobile must show B's unique id as the result.
        search(screen, b.mobile);
        waitFor("B by mobile", () -> shows(screen, b.uniqueId));
        search(screen, "nobody" + b.uniqueId);
        waitFor("no result", () -> shows(screen, "Not Found"));
        // With no result the add button stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.button1).getVisibility());
        search(screen, b.uniqueId);
        waitFor("B by unique id", () -> shows(screen, b.uniqueId));
        // Adding B closes the search screen at once, before B answers.
        screen.findViewById(R.id.button1).performClick();
        assertTrue(screen.isFinishing());
        bAccepts();

        // The true argument is expected to end the subscription on both sides, as the wait below
        // checks.
        service.get().removeBuddy(jid(b), true); // no screen offers this
        // A's local row loses its unique_id, A's roster drops B and B's entry for A falls to
        // "none".
        waitFor("removed on both sides", () -> row(jid(b)).unique_id == null
                && !Roster.getInstanceFor(XmppManager.getInstance(app()).getXmppTCPConnection()).contains(jid(b))
                && "none".equals(bRoster.getEntry(jid(a)).getType().name()));
        offline();
    }

    @Test
    public void invitePhoneContactsBySmsOrMailAndOnFacebook() throws Exception {
        // One contact with an e-mail and one with only a number, to reach both invite paths.
        phoneBook().add(1, "Carl", "+63 919 000 0001", "carl@mail.example").add(2, "Dan", "+63 919 000 0002", null);
        // The invite text is built from these stored names.
        CoreApplication.putPrefsValue("first_name", "Ann");
        CoreApplication.putPrefsValue("last_name", "Lee");
        AddBuddyActivity screen = Robolectric.buildActivity(AddBuddyActivity.class).setup().get();
        ExpandableListAdapter list = contacts(screen).getExpandableListAdapter();
        // The phone contacts fill group 0.
        waitFor("the phone contacts", () -> list.getChildrenCount(0) == 2);
        // Child 1 is the contact with only a number, so the invite goes straight to an SMS.
        list.getChildView(0, 1, false, null, null).findViewById(R.id.expandable_list_child_invite_btn).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity(); // Dan: a number only
        assertEquals("smsto:+63 919 000 0002", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Hi, Ann Lee invites you"));
        list.getChildView(0, 0, false, null, null).findViewById(R.id.expandable_list_child_invite_btn).performClick();
        // A contact with an e-mail gets a choice first; item 1 is e-mail.
        shadowOf(dialog()).clickOnItem(1); // Carl: by e-mail
        // The mail intent arrives wrapped in a chooser, inside its EXTRA_INTENT.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The scheme-specific part of the mailto URI is the address.
        assertEquals("carl@mail.example", mail.getData().getSchemeSpecificPart());

        // The app's toast as a device makes it for a target-19 app (Robolectric's has no view).
        Toast toast = new Toast(app());
        // Gives the toast a message TextView so the app can set text on it.
        toast.setView(new TextView(app()));
        toast.getView().setId(android.R.id.message);
        // Swaps the app's static toast so its text reaches ShadowToast.
        ReflectionHelpers.setStaticField(CoreApplication.class, "toast", toast);
        DiscoverPeopleActivity discover = Robolectric.buildActivity(DiscoverPeopleActivity.class).setup().get();
        ((AdapterView<?>) discover.findViewById(R.id.gridview)).performItemClick(null, 3, 0);
        // Item 3 of the discover grid must fail and report it through the toast set above.
        assertEquals("Failed to open Facebook.", ShadowToast.getTextOfLatestToast()); // the stand-in
    }

    // 12. Someone's profile

    @Test
    public void profileOfARoomOccupantShowsPhotosAddsBuddyAndListsRooms() throws Exception {
        // Only B exists at first, so the uploads and the profile edit below run under B's session.
        b = Backends.registerThroughApp(mobile(), "bee" + new Random().nextInt(1000000), "Bea", "Cruz");
        // One controller serves both uploads; each startCommand uses a new start id.
        ServiceController<UploadService> uploads = Robolectric.buildService(UploadService.class).create();
        uploads.withIntent(new Intent().putExtra("file", picture("icon")).putExtra("mode", 2).putExtra("chatroom", "bees"))
                .startCommand(0, 1); // B's room
        // Mode 1 uploads a profile photo, unlike the room icon above.
        uploads.withIntent(new Intent().putExtra("file", picture("me")).putExtra("mode", 1)).startCommand(0, 2);
        RestUtil.editProfileField(app(), r -> { }, "about", "Bee here");
        // Waits until the server shows both a photo id and the about text.
        waitFor("B's profile", () -> server("").contains("\"photo_id\":\"f") && server("").contains("Bee here"));
        // A registers last and so becomes the app's user.
        a = Backends.registerThroughApp(mobile(), "ann" + new Random().nextInt(1000000), "Ann", "Lee");
        online();

        // Only unique_id is set, so the profile screen must fetch everything else itself.
        Contact occupant = new Contact(); // as the room's participant list opens it
        occupant.unique_id = b.uniqueId;
        Chatroom room = new Chatroom();
        room.roomName = "bees";
        room.jid = "bees@conference.chat.example";
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app(), ProfileActivity.class)
                .putExtra("contact", occupant).putExtra("chatroom", room).putExtra("profile-mode", 1)).setup().get();
        ViewGroup about = (ViewGroup) profile.findViewById(R.id.activity_profile_about_container);
        // Exactly one photo in the strip, and the last row of the about container shows the text B
        // saved.
        waitFor("photo and about", () -> ((ViewGroup) profile.findViewById(R.id.gallery_container)).getChildCount() == 1
                && "Bee here".equals(((TextView) about.getChildAt(about.getChildCount() - 1)).getText().toString()));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.page_footer).getVisibility());
        Menu menu = menu(profile);
        profile.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_activity_profile_add).isVisible());
        // Before B is a buddy the menu offers adding and not the rooms list.
        assertFalse(menu.findItem(R.id.menu_activity_profile_chat_rooms).isVisible());

        profile.onOptionsItemSelected(item(R.id.menu_activity_profile_add));
        bAccepts();
        waitFor("the menu of a buddy", () -> {
            // Cleared first so rebuilding does not add the items twice; the menu is rebuilt on
            // each poll because visibility is only decided while it is created.
            menu.clear();
            profile.onCreateOptionsMenu(menu);
            return menu.findItem(R.id.menu_activity_profile_chat_rooms).isVisible()
                    && !menu.findItem(R.id.menu_activity_profile_add).isVisible();
        });
        profile.onOptionsItemSelected(item(R.id.menu_activity_profile_chat_rooms));
        // The rooms list screen receives the rooms under the "room" extra.
        Chatrooms rooms = next(profile, UserChatroomsActivity.class).getIntent().getParcelableExtra("room");
        // The room B uploaded an icon for must come first.
        assertEquals("bees", rooms.data.get(0).name);
        offline();
    }

    // 13. One's own profile and photos

    /** Taps preference i of the profile screen, edits its dialog, confirms. */
    static void edit(PreferenceFragment screen, int i, Consumer<View> edit) {
        screen.getListView().performItemClick(null, i, 0);
        // The click on the list row is what shows the preference's dialog.
        AlertDialog d = (AlertDialog) ((DialogPreference) screen.getPreferenceScreen().getPreference(i)).getDialog();
        // For an edit text the dialog's view holds android.R.id.edit; for the date preference the
        // view is the DatePicker itself.
        edit.accept(shadowOf(d).getView());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Add button, "Choose from Gallery", the picture picked. */
    static void addPhoto(ProfileSettingsActivity screen, GalleryPreference gallery, String name) throws Exception {
        // Counted before the add, since the new photo is recognised only by the list growing by
        // one.
        int before = CoreApplication.photoFiles.size();
        gallery.getView(null, null).findViewById(R.id.add_photo_btn).performClick();
        // Item 1 is "Choose from Gallery".
        shadowOf(dialog()).clickOnItem(1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker's answer is fed back with a file URI for a freshly written picture.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(name))));
        // Each poll runs pending uploads until the photo list has grown by exactly one.
        waitFor("the upload of " + name, () -> run(UploadService.class) != null && CoreApplication.photoFiles.size() == before + 1);
    }

    /** Taps photo i of the strip, picks option (0 set as profile photo, 1 remove), confirms. */
    static void photoOption(GalleryPreference gallery, int i, int option) {
        ((ViewGroup) gallery.getView(null, null).findViewById(R.id.gallery_container)).getChildAt(i).performClick();
        // Option 0 makes the photo the profile photo, 1 removes it; either way a confirming dialog
        // follows.
        shadowOf(dialog()).clickOnItem(option);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ownProfileEditsFieldsAndManagesPhotos() throws Exception {
        twoAccounts();
        // photoFiles is static and may hold photos from an earlier test.
        CoreApplication.photoFiles.clear();
        // isRoot opens the profile settings at their top level.
        ProfileSettingsActivity screen = Robolectric.buildActivity(ProfileSettingsActivity.class,
                new Intent(app(), ProfileSettingsActivity.class).putExtra("isRoot", true)).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        // Preference 1 is the first name.
        edit(fragment, 1, v -> ((TextView) v.findViewById(android.R.id.edit)).setText("Annie"));
        // DatePicker months count from 0, so month 2 is March: the server must hold "1990-03-05"
        // and the summary read "March 05, 1990".
        edit(fragment, 5, v -> ((DatePicker) v).updateDate(1990, 2, 5));
        waitFor("name and birthday", () -> server("").contains("\"first_name\":\"Annie\"") && server("").contains("\"dob\":\"1990-03-05\""));
        assertEquals("March 05, 1990", fragment.getPreferenceScreen().getPreference(5).getSummary().toString());

        // Preference 3 is the username; B's unique id is already taken.
        edit(fragment, 3, v -> ((TextView) v.findViewById(android.R.id.edit)).setText(b.uniqueId));
        waitFor("the duplicate-userid error", () -> dialog().isShowing()
                && "This username is already taken.".equals(shadowOf(dialog()).getMessage().toString()));
        // The refused edit must leave A's unique id unchanged on the server.
        assertTrue(server("").contains("\"unique_id\":\"" + a.uniqueId + "\""));

        // Preference 0 is the photo strip.
        GalleryPreference gallery = (GalleryPreference) fragment.getPreferenceScreen().getPreference(0);
        addPhoto(screen, gallery, "one");
        String one = CoreApplication.photoFiles.get(0).fileid;
        // With no earlier photos the first upload becomes the profile photo by itself.
        waitFor("the first photo the profile photo", () -> one.equals(CoreApplication.getPrefsValue("photo_id")));
        addPhoto(screen, gallery, "two");
        String two = CoreApplication.photoFiles.get(1).fileid;
        // Photo 1 is "two"; making it the profile photo must also move it to index 0.
        photoOption(gallery, 1, 0); // after its info dialog
        waitFor("two the profile photo", () -> server("").contains("\"photo_id\":\"" + two + "\"")
                && two.equals(CoreApplication.getPrefsValue("photo_id")) && CoreApplication.photoFiles.get(0).fileid.equals(two));
        // After that swap index 1 holds "one", which is removed.
        photoOption(gallery, 1, 1); // remove "one", after a confirmation
        // The removed photo must vanish from the server's photo list as well as locally.
        waitFor("one removed", () -> !server("/" + a.userid + "/photos").contains(one));
        assertEquals(1, CoreApplication.photoFiles.size());
    }
}
