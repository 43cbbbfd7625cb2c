/*
 * Drives one-to-one chat end to end under Robolectric. Olga is a live XMPP connection whose
 * incoming messages collect in olgaGot, and Mia is XMPPService plus a MessagingActivity1.
 * Robolectric only records the services the app starts, so runStartedServices replays each
 * recorded intent into the running XMPPService or into one kept instance per worker class; count,
 * newestRow and statusShown run it before they look. Each test calls twoAccounts, usually openChat
 * next, then drives views and waits on Olga's stanzas, Mia's rows or the drawn list. tearDown
 * closes the activity, Olga's connection, the workers and the service.
 */
package com.syvotec.linx.chat;

import static com.syvotec.linx.Backends.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.widget.*;

import com.android.internal.view.menu.MenuBuilder;
import com.google.gson.Gson;
import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.more.MoreTabTest;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.receiver.ComposingPausedBroadcastReceiver;
import com.syvotec.linx.rest.RestClient;
import com.syvotec.linx.service.*;
import com.syvotec.linx.ui.*;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.xmpp.*;
import com.syvotec.linx.xmpp.util.JidUtils;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One-to-one chat (MessagingActivity1, XMPPService) between Mia, signed in in the app, and Olga, on
 * her phone; both made through the app's registration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MoreTabTest.AssetDirs.class, MessagingTest.Places.class})
public class MessagingTest {
    /** The device's geocoder: it knows Rizal Park in Manila. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Makes Geocoder.isPresent report true under the test, so any check for a geocoder on the
         * device passes.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores maxResults: the answer is either the one address or nothing.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Two address lines; the location test expects the app to store them joined as "Rizal
            // Park, Manila".
            Address a = new Address(Locale.US);
            a.setAddressLine(0, "Rizal Park");
            a.setAddressLine(1, "Manila");
            // The match uses the sum of both differences, in degrees, not a true distance. The
            // point the location test sets, 14.5826 and 120.9787, gives 0 and so the address; a
            // point 0.0006 off in both latitude and longitude sums to 0.0012 and gets an empty
            // list.
            return Math.abs(latitude - 14.5826) + Math.abs(longitude - 120.9787) < 0.001
                    ? Collections.singletonList(a) : Collections.<Address>emptyList();
        }
    }

    // The IntentService classes that runStartedServices can run. A recorded intent for any class
    // that is neither one of these nor XMPPService is taken off the queue and dropped.
    private static final List<Class<? extends IntentService>> WORKERS = Arrays.asList(
            XmppMessageHandlerService.class, UploadService.class, FetchAddressIntentService.class);
    // Static, so it runs on across every test in the run. Each twoAccounts call takes two values,
    // so each test gets phone numbers and usernames no earlier test used.
    private static int nextMobile = 1000;

    private Backends.Account other, me;
    private XMPPTCPConnection olga;
    // Smack's async listener adds to this on its own thread while the test thread streams over it
    // in waitFor conditions. A copy-on-write list lets the iteration go on while messages arrive.
    private final List<Message> olgaGot = new CopyOnWriteArrayList<>();
    private ServiceController<XMPPService> service;
    // One controller per worker class. It is made the first time an intent for that class is
    // replayed, is used for every later intent of that class, and is destroyed in tearDown.
    private final Map<Class<?>, ServiceController<? extends IntentService>> workers = new HashMap<>();
    private ActivityController<MessagingActivity1> chat;
    // Pre-incremented before each onStartCommand, so the replayed intents get ids 2, 3 and on,
    // after the 1 that connectApp uses for CONNECT.
    private int startId = 1;

    /**
     * Registers Olga, then Mia (numbers of a block of this class's own), with Olga's phone online.
     */
    private void twoAccounts(boolean connect) throws Exception {
        // Example: with nextMobile at 1000, Olga gets +16506211000 and username olga1000, and Mia
        // gets +16506211001 and username mia1000. Both usernames carry the first value as their
        // tag.
        String tag = "" + nextMobile;
        other = Backends.registerThroughApp("+1650621" + nextMobile++, "olga" + tag, "Olga", "Other");
        // Mia registers last, so she is the account the app's screens and services run as.
        me = Backends.registerThroughApp("+1650621" + nextMobile++, "mia" + tag, "Mia", "Me");
        olga = Backends.otherPhone(other);
        // The cast holds because the filter lets through only Message stanzas.
        olga.addAsyncStanzaListener(p -> olgaGot.add((Message) p), new StanzaTypeFilter(Message.class));
        // Passing false leaves Mia offline, so that a test can send her something before she signs
        // in.
        if (connect) connectApp();
    }

    private void connectApp() {
        // Discards everything registration queued, so that runStartedServices later replays only
        // intents made after the service exists.
        while (shadowOf(app()).getNextStartedService() != null) {
            // what registration started is done with
        }
        // Creates the service with the CONNECT intent and delivers it as start id 1. The wait
        // below holds the test until the service reports that it is authenticated.
        service = Robolectric.buildService(XMPPService.class, new Intent(XMPPService.ACTION_CONNECT)).create().startCommand(0, 1);
        waitFor("the app signed in", () -> service.get().isAuthenticated());
    }

    /**
     * Runs what the app started as Android would: each IntentService as one instance working off
     * its intents in order, XMPPService's by the running service (the binds Robolectric lists here
     * too have no action).
     */
    private void runStartedServices() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            // An intent with no component becomes "", which matches no class, so it is dropped.
            String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
            // Only intents that carry an action reach XMPPService; the action-less bind intents
            // are discarded.
            if (cls.equals(XMPPService.class.getName()) && i.getAction() != null) {
                // Needs connectApp to have run, because service is null until then.
                service.get().onStartCommand(i, 0, ++startId);
            }
            for (Class<? extends IntentService> w : WORKERS) {
                if (w.getName().equals(cls)) {
                    // computeIfAbsent builds and creates the worker only on first use. Later
                    // intents go to the same instance, each with a new start id.
                    workers.computeIfAbsent(w, k -> Robolectric.buildService(w).create()).get().onStartCommand(i, 0, ++startId);
                }
            }
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private MessagingActivity1 openChat() {
        // Olga's contact, built from her account jid with her display name, opened in contact
        // mode.
        return openChat(contact(JidUtils.getAccount(other.userid), "Olga Other"), MessagingActivity1.MODE_CONTACT);
    }

    private MessagingActivity1 openChat(Contact c, int mode) {
        // The binder must be registered before setup, because the activity binds XMPPService while
        // it starts. The bind intent carries the contact's jid as its data.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), XMPPService.class), service.get().onBind(new Intent().setData(Uri.parse(c.jid))));
        // setup takes the activity through create, start and resume, with the contact and the mode
        // as extras.
        chat = Robolectric.buildActivity(MessagingActivity1.class, new Intent(app(), MessagingActivity1.class)
                .putExtra("contact", c).putExtra("messaging_mode", mode)).setup();
        return chat.get();
    }

    private static Contact contact(String jid, String name) {
        Contact c = new Contact();
        c.jid = jid;
        c.displayname = name;
        return c;
    }

    /** Olga's phone sends Mia a chat message. */
    private void olgaSends(String body, ExtensionElement extension) throws Exception {
        // Addressed to Mia's account jid as a chat-type message; body and extension are both
        // optional, so chat-state-only stanzas can be sent too.
        Message m = new Message(JidUtils.getAccount(me.userid), Message.Type.chat);
        m.setBody(body);
        if (extension != null) m.addExtension(extension);
        olga.sendStanza(m);
    }

    /** Mia's stored messages matching where, once what the app started has run. */
    private int count(String where) {
        runStartedServices();
        // A null where counts every stored message. The cursor is closed by try-with-resources.
        try (Cursor c = app().getContentResolver()
                .query(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** The newest row of the chat's list, as the list draws it, or null. */
    private View newestRow(MessagingActivity1 a) {
        runStartedServices();
        // Runs the work the services posted to the main thread, so the adapter holds the rows they
        // added.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) a.findViewById(R.id.activity_messaging_list);
        // An empty list gives -1, and so null, rather than an index error.
        int last = list.getAdapter().getCount() - 1;
        // Passing a null convertView makes the adapter inflate and bind a fresh row, whatever the
        // list currently has on screen.
        return last < 0 ? null : list.getAdapter().getView(last, null, list);
    }

    private String statusShown(MessagingActivity1 a) {
        View row = newestRow(a);
        TextView status = row == null ? null : (TextView) row.findViewById(R.id.right_status);
        // Null when there is no row, the row has no right_status view, or that view is not
        // visible, for example on a row Olga sent.
        return status != null && status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    /** Whether the menu opened now shows the item (ABS builds it where getOptionsMenu can't see). */
    private static boolean menuShows(MessagingActivity1 a, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        MenuBuilder menu = new MenuBuilder(a);
        // Create fills the fresh menu and prepare then sets each item's visibility. Both steps are
        // needed, in this order, for isVisible to reflect the chat's current state.
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isVisible();
    }

    private boolean olgaSaw(ChatState state) {
        // The extension's element name is the enum constant's name; ChatState.composing, for
        // example, looks for a composing element in the chat-states namespace.
        return olgaGot.stream().anyMatch(m -> m.getExtension(state.name(), ChatStateExtension.NAMESPACE) != null);
    }

    /** What Olga's phone got with this out-of-band url (null: any) and desc, or null. */
    private Message olgaGotFile(String url, String desc) {
        // Scans in arrival order and returns the first message whose out-of-band data has this
        // description and, when a url is given, this exact url.
        for (Message m : olgaGot) {
            OutOfBandData oob = m.getExtension(OutOfBandData.ELEMENT, OutOfBandData.NAMESPACE);
            if (oob != null && (url == null || url.equals(oob.getUrl())) && desc.equals(oob.getDescription())) return m;
        }
        return null;
    }

    @Before
    public void forgetEarlierTests() {
        // Clears what earlier tests left in the app, so each test starts from a fresh
        // registration.
        Backends.forgetApp();
    }

    @After
    public void tearDown() {
        // Each step is guarded, because a test can fail before it opened a chat, connected Olga or
        // started the service.
        if (chat != null) chat.pause().stop().destroy();
        if (olga != null) olga.disconnect();
        workers.values().forEach(ServiceController::destroy);
        if (service != null) service.destroy();
    }

    @Test
    public void textBothWaysWithOfflineDeliveryReceiptsAndTyping() throws Exception {
        // Mia stays offline here, so the first message has to be kept by the server and arrive
        // when she signs in.
        twoAccounts(false);
        olgaSends("while you were away", null);
        connectApp();
        // count replays the started services on each check, so the handler can store the message
        // that was waiting on the server.
        waitFor("the message sent while Mia was offline", () -> count("message = 'while you were away'") == 1);

        // Olga's phone now answers every receipt request, which is what lets Mia's row show
        // "Delivered".
        DeliveryReceiptManager.getInstanceFor(olga).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        MessagingActivity1 a = openChat();
        ((EditText) a.findViewById(R.id.messaging_edittext_content)).setText("hello Olga");
        // Typing into the box is enough to send the composing state; nothing has to be sent.
        waitFor("Olga sees Mia typing", () -> olgaSaw(ChatState.composing));
        // The alarm XmppManager set goes off (by hand: Robolectric gives a manifest receiver
        // without actions nothing).
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent yields the intent it would broadcast, which is then handed
        // straight to the receiver.
        Intent paused = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ComposingPausedBroadcastReceiver.class.getName(), paused.getComponent().getClassName());
        new ComposingPausedBroadcastReceiver().onReceive(app(), paused);
        waitFor("Olga sees Mia pause", () -> olgaSaw(ChatState.paused));
        // imageButton1 sends what is in the box.
        a.findViewById(R.id.imageButton1).performClick();
        waitFor("Olga gets it", () -> olgaGot.stream().anyMatch(m -> "hello Olga".equals(m.getBody())));
        waitFor("its receipt shown", () -> "Delivered".equals(statusShown(a)));

        olgaSends(null, new ChatStateExtension(ChatState.composing));
        // Each check replays the started services and moves the main looper on 200 ms, so the
        // title change posted for Olga's typing can run.
        waitFor("Mia sees Olga typing", () -> {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return "Olga Other is typing…".equals(String.valueOf(a.getSupportActionBar().getTitle()));
        });
        // A plain message with no chat state attached.
        olgaSends("hi Mia", null);
        waitFor("Olga's message in Mia's list", () -> count("message = 'hi Mia'") == 1);
        olgaSends("still there?", new ChatStateExtension(ChatState.active)); // as many clients send a message
        waitFor("a message with a chat state in Mia's list", () -> count("message = 'still there?'") == 1);
    }

    @Test
    public void emojiStickerAndFramedMessage() throws Exception {
        twoAccounts(true);
        MessagingActivity1 a = openChat();
        GridView options = (GridView) a.findViewById(R.id.gridview);
        // Option 3 in the chat's grid opens the sticker panel.
        options.performItemClick(options.getAdapter().getView(3, null, options), 3, 3);
        StickerTabFragment tabs = (StickerTabFragment) a.getSupportFragmentManager().findFragmentById(R.id.sticker_container);
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.pager);
        // Seven tabs; the test uses page 0 for emoji and page 5 for the stickers.
        waitFor("the emoji and sticker tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 7);

        // An emoji from the first tab shows as its image in the box and goes out on its own.
        GridView emojis = (GridView) page(pager, 0).findViewById(R.id.gridview);
        // The first emoji of the first tab.
        emojis.getAdapter().getView(0, null, emojis).findViewById(R.id.main_gridview_imageView_menu).performClick();
        EditText box = (EditText) a.findViewById(R.id.messaging_edittext_content);
        String shortname = box.getText().toString();
        // The box holds the emoji's shortname, colons around word characters, and the next line
        // checks that one ImageSpan draws it as an image.
        assertTrue(shortname, shortname.matches(":\\w+:"));
        assertEquals(1, box.getText().getSpans(0, shortname.length(), ImageSpan.class).length);
        a.findViewById(R.id.imageButton1).performClick();
        // The emoji goes out as out-of-band data whose url is the shortname and whose description
        // is single_emoji.
        waitFor("Olga gets the emoji", () -> olgaGotFile(shortname, "single_emoji") != null);

        // A sticker of the first set goes out as its asset; the set's frame opens the message box.
        GridView stickers = (GridView) page(pager, 5).findViewById(R.id.gridview);
        // The frame's position in the set; the sticker chosen next is position 0, or 1 when the
        // frame is at 0, so the sticker is never the frame itself.
        int frame = Arrays.asList(tabsItems(stickers)).indexOf("stickers/greetings/items/frame1.png");
        int sticker = frame == 0 ? 1 : 0;
        stickers.performItemClick(null, sticker, sticker);
        // A sticker goes out with its asset path as the url and the description local.
        waitFor("Olga gets the sticker", () -> olgaGotFile(tabsItems(stickers)[sticker], "local") != null);
        stickers.performItemClick(null, frame, frame);
        MessageBoxActivity framed = Robolectric.buildActivity(MessageBoxActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) framed.findViewById(R.id.editText1)).setText("framed hello");
        framed.findViewById(R.id.button1).performClick();
        // Both the out-of-band data (frame url, messagebox) and the text typed in the box must
        // arrive, in one message.
        waitFor("Olga gets the framed message", () -> olgaGotFile(tabsItems(stickers)[frame], "messagebox") != null
                && "framed hello".equals(olgaGotFile(tabsItems(stickers)[frame], "messagebox").getBody()));

        // Olga's emoji shows in Mia's list as the emoji's image.
        olgaSends(null, new OutOfBandData(":heart:", "single_emoji"));
        // A one-element array, so the lambda can hand the view it found back to the assertion.
        ImageView[] shown = new ImageView[1];
        waitFor("Olga's emoji in the list", () -> newestRow(a) != null && (shown[0] = (ImageView) newestRow(a)
                .findViewById(R.id.left_sticker_message)).getVisibility() == View.VISIBLE);
        // The drawable must be made from the resource that TextFormatter maps :heart: to.
        assertEquals((int) TextFormatter.emojiNormalShortnameResIdMap.get(":heart:"), shadowOf(shown[0].getDrawable()).getCreatedFromResId());
    }

    /** The view of the sticker panel's page at position, once the pager has made it. */
    private static View page(ViewPager pager, int position) {
        // Selecting the page and running the main looper for 100 ms lets the pager create that
        // page's fragment and its view.
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static String[] tabsItems(GridView grid) {
        // The grid's items are its asset paths as strings, in adapter order.
        String[] items = new String[grid.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = (String) grid.getAdapter().getItem(i);
        return items;
    }

    @Test
    public void photoThroughTheUploadAndOlgasInThePreviewToSaveAndShare() throws Exception {
        twoAccounts(true);
        MessagingActivity1 a = openChat();
        // The preview's send button sends the picked photo.
        pickPhoto(a).findViewById(R.id.activity_image_prev_send).performClick();
        // count replays the workers on each check, so the upload service can run. The photo goes
        // out as out-of-band data described as fileid, with any url.
        waitFor("Olga gets the photo", () -> count(null) > 0 && olgaGotFile(null, "fileid") != null);
        // That url is the server's file id, which the stored row must also carry.
        String fileid = olgaGotFile(null, "fileid").<OutOfBandData>getExtension(OutOfBandData.ELEMENT, OutOfBandData.NAMESPACE).getUrl();
        // Mia's own row must have the same id and the text "You sent a photo".
        waitFor("Mia's row sent", () -> count("url = '" + fileid + "' AND message = 'You sent a photo' AND read = 1") == 1);

        // Olga sends a photo of her own; Mia's list shows its preview, a tap opens it.
        RestClient upload = new RestClient(Backends.rest().baseUrl() + "photo?session_key=" + other.sessionKey);
        upload.setFile(picture());
        // The upload's JSON answer is parsed with Gson into RestResponse, and file.fileid is the
        // id she then sends.
        String olgas = new Gson().fromJson(upload.executeFileUploadRequest(RestClient.RequestMethod.POST_FILE),
                RestResponse.class).file.fileid;
        olgaSends(null, new OutOfBandData(olgas, "fileid"));
        View[] row = new View[1];
        // The row counts as shown only once its photo view has a click listener.
        waitFor("its preview in the list", () -> (row[0] = newestRow(a)) != null
                && row[0].findViewById(R.id.left_photo_msg).hasOnClickListeners());
        assertEquals(1, count("url = '" + olgas + "' AND message = 'You received a photo'"));
        row[0].findViewById(R.id.left_photo_msg).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        // The tap opens the preview with the received file id as photoId.
        assertEquals(olgas, open.getStringExtra("photoId"));
        ImagePreviewActivity shown = Robolectric.buildActivity(ImagePreviewActivity.class, open).setup().get();
        View save = shown.findViewById(R.id.activity_image_prev_send);
        // Save is enabled only once the photo has loaded.
        waitFor("the photo loaded", save::isEnabled);
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The index at which the first broadcast after the save will sit.
        int before = broadcasts.size();
        save.performClick();
        waitFor("saved to the gallery", () -> broadcasts.size() > before);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(before).getAction());
        // The scanned file must exist and hold bytes.
        assertTrue(new File(broadcasts.get(before).getData().getPath()).length() > 0);
        shadowOf(shown).clickMenuItem(R.id.menu_activity_image_preview_share);
        // Share starts a chooser for a result; the ACTION_SEND it wraps travels in EXTRA_INTENT.
        Intent share = shadowOf(shown).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Picks a picture from the gallery in the chat: its preview, ready to send. */
    private ImagePreviewActivity pickPhoto(MessagingActivity1 a) throws Exception {
        GridView options = (GridView) a.findViewById(R.id.gridview);
        // Option 0 in the chat's grid starts a gallery pick for a result.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick as the gallery would, with the temp file's uri, which makes the chat
        // start its preview.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        TextView send = (TextView) preview.findViewById(R.id.activity_image_prev_send);
        assertTrue(send.isEnabled());
        assertEquals("Send", send.getText().toString());
        return preview;
    }

    private static File picture() throws Exception {
        // A fresh 64x48 image saved as PNG to a new temp file in the cache dir, so each call
        // returns a file of its own.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        File f = File.createTempFile("pick", ".png", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void myLocationGoesWithTheMessageAndOlgasShowsOnTap() throws Exception {
        twoAccounts(true);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Location on and GPS enabled, with a last known fix exactly at the point the Places
        // shadow answers for.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(14.5826);
        here.setLongitude(120.9787);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MessagingActivity1 a = openChat();
        // Each check replays the started services, so FetchAddressIntentService can run and store
        // the address in the location pref.
        waitFor("the address where Mia is", () -> {
            runStartedServices();
            return "Rizal Park, Manila".equals(CoreApplication.getPrefsValue("location"));
        });
        ((EditText) a.findViewById(R.id.messaging_edittext_content)).setText("I'm here");
        a.findViewById(R.id.imageButton1).performClick();
        // Olga's message must carry, besides the text, a linx data extension whose location value
        // is the address.
        waitFor("Olga gets it with the place", () -> olgaGot.stream().anyMatch(m -> "I'm here".equals(m.getBody())
                && "Rizal Park, Manila".equals(m.<DefaultExtensionElement>getExtension(XmppMessage.ELEMENT, XmppMessage.NAMESPACE_LINX_DATA).getValue("location"))));

        // Olga's reply with a location of her own in the same extension.
        DefaultExtensionElement place = new DefaultExtensionElement(XmppMessage.ELEMENT, XmppMessage.NAMESPACE_LINX_DATA);
        place.setValue("location", "Quezon City");
        olgaSends("me too", place);
        View[] row = new View[1];
        waitFor("Olga's reply in the list", () -> (row[0] = newestRow(a)) != null
                && "me too".equals(((TextView) row[0].findViewById(R.id.left_message)).getText().toString()));
        TextView where = (TextView) row[0].findViewById(R.id.left_location);
        assertEquals("Quezon City", where.getText().toString());
        // The place is in the row but hidden; the tap on the message on the next lines shows it.
        assertEquals(View.GONE, where.getVisibility());
        row[0].findViewById(R.id.left_message).performClick();
        assertEquals(View.VISIBLE, where.getVisibility());
    }

    @Test
    public void aBlockedContactsMessagesStopUntilUnblocked() throws Exception {
        twoAccounts(true);
        MessagingActivity1 a = openChat();
        olgaSends("hi", null);
        waitFor("Olga's first message", () -> count("message = 'hi'") == 1);
        // Until she is blocked, the menu offers Block and not Unblock.
        waitFor("Block offered", () -> menuShows(a, R.id.menu_block) && !menuShows(a, R.id.menu_unblock));
        shadowOf(a).clickMenuItem(R.id.menu_block);
        waitFor("Unblock offered", () -> menuShows(a, R.id.menu_unblock) && !menuShows(a, R.id.menu_block));
        olgaSends("while blocked", null);
        PingManager.getInstanceFor(olga).pingMyServer(); // the server has had it

        shadowOf(a).clickMenuItem(R.id.menu_unblock);
        waitFor("Block offered again", () -> menuShows(a, R.id.menu_block));
        olgaSends("after unblock", null);
        // After the unblock, a later message is stored again.
        waitFor("Olga's later message", () -> count("message = 'after unblock'") == 1);
        // count replays the services once more before the query, so the absence of the blocked
        // message is checked after everything pending has run.
        assertEquals(0, count("message = 'while blocked'"));
    }

    @Test
    public void olgasRoomsFromTheChatAndACallFromTheSmsChat() throws Exception {
        twoAccounts(true);
        // Olga, as the room's owner, uploads an icon for olgasroom with her session key.
        RestClient icon = new RestClient(Backends.rest().baseUrl() + "muc/olgasroom/icon/?session_key=" + other.sessionKey);
        icon.setFile(picture());
        icon.executeFileUploadRequest(RestClient.RequestMethod.POST_FILE); // Olga's room, as its owner makes it

        Contact buddy = contact(JidUtils.getAccount(other.userid), "Olga Other");
        // A two-way roster entry: the menu then offers the contact's rooms but no call.
        buddy.roster_entry_type = "both";
        MessagingActivity1 a = openChat(buddy, MessagingActivity1.MODE_CONTACT);
        assertTrue(menuShows(a, R.id.menu_activity_profile_chat_rooms));
        assertFalse(menuShows(a, R.id.menu_call));
        shadowOf(a).clickMenuItem(R.id.menu_activity_profile_chat_rooms);
        Intent[] started = new Intent[1];
        // Clicking the rooms item starts UserChatroomsActivity, which is built from the started
        // intent.
        waitFor("Olga's rooms", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        ListView list = (ListView) Robolectric.buildActivity(UserChatroomsActivity.class, started[0]).setup().get()
                .findViewById(R.id.fragment_messages_listView);
        waitFor("the room listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("olgasroom", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.expandable_list_child_label)).getText().toString());
        // Closes the first chat here, because openChat overwrites the chat field and tearDown
        // closes only the last one.
        chat.pause().stop().destroy();

        // Olga as a phone contact (her number is its id) in the SMS chat: Call dials her.
        Contact phone = contact(other.mobile, "Olga");
        phone.number = other.mobile;
        // An SMS chat with Olga's phone number as the contact's jid and number.
        MessagingActivity1 sms = openChat(phone, MessagingActivity1.MODE_SMS);
        assertTrue(menuShows(sms, R.id.menu_call));
        shadowOf(sms).clickMenuItem(R.id.menu_call);
        Intent call = shadowOf(sms).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Call dials her number directly with ACTION_CALL.
        assertEquals("tel:" + other.mobile, call.getDataString());
    }

    @Test
    public void anEmptyMessageIsNotSentAndAFailedUploadIsMarked() throws Exception {
        twoAccounts(true);
        MessagingActivity1 a = openChat();
        // Sending with the box empty.
        a.findViewById(R.id.imageButton1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No row is stored at all.
        assertEquals(0, count(null));

        // A session key the server will not accept, so the photo upload fails.
        CoreApplication.putPrefsValue("session_key", "expired");
        pickPhoto(a).findViewById(R.id.activity_image_prev_send).performClick();
        // The failed upload's row is marked with url_desc preview-failed and read 3.
        waitFor("the upload fails", () -> count("url_desc = 'preview-failed' AND read = 3") == 1);
        waitFor("shown as not sent", () -> "Not sent".equals(statusShown(a)));
        // Olga got neither a text message nor a file.
        assertTrue(olgaGot.stream().noneMatch(m -> m.getBody() != null) && olgaGotFile(null, "fileid") == null);
    }
}
