package com.syvotec.linx.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Button;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import android.widget.ListView;
import android.widget.TextView;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.text.style.ImageSpan;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.receiver.ComposingPausedBroadcastReceiver;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.service.XmppMessageHandlerService;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.service.FetchAddressIntentService;
import com.syvotec.linx.util.LinxLocationManager;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMessage;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.XmppRoster;
import com.syvotec.linx.xmpp.XmppStatus;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.ui.ImagePreviewActivity;
import com.syvotec.linx.ui.UserChatroomsActivity;
import com.syvotec.linx.more.MoreTabTest;
import com.syvotec.linx.rest.RestClient;
import com.syvotec.linx.api.RestResponse;
import com.google.gson.Gson;
import com.syvotec.linx.ui.MessagingActivity1;
import com.syvotec.linx.ui.StickerTabFragment;
import com.syvotec.linx.ui.MessageBoxActivity;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.xmpp.OutOfBandData;
import com.syvotec.linx.xmpp.util.JidUtils;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** One-to-one chat between two accounts made through the app: MessagingActivity1 and XMPPService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MoreTabTest.AssetDirs.class, MessagingTest.Places.class})
public class MessagingTest {
    /** The device's geocoder: one address for Manila's Rizal Park, none for anywhere else. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (Math.abs(latitude - 14.5826) < 0.001 && Math.abs(longitude - 120.9787) < 0.001) {
                Address a = new Address(Locale.US);
                a.setAddressLine(0, "Rizal Park");
                a.setAddressLine(1, "Manila");
                found.add(a);
            }
            return found;
        }
    }

    private static final Random RANDOM = new Random();
    private static int nextMobile = 1000;

    private Backends.Account other, me;
    private XMPPTCPConnection otherPhone;
    private final List<Message> otherGot = new CopyOnWriteArrayList<>();
    private ServiceController<XMPPService> service;
    private ActivityController<MessagingActivity1> chat;
    private int startId = 1;
    private static final List<Class<? extends IntentService>> WORKERS = Arrays.asList(
            XmppMessageHandlerService.class, UploadService.class, FetchAddressIntentService.class);
    private final Map<Class<? extends IntentService>, ServiceController<? extends IntentService>> workers = new HashMap<>();

    /** A number no other test class uses (a block of its own in this JVM's stand-in). */
    private static String newMobile() {
        return "+1650621" + String.format("%04d", nextMobile++);
    }

    /**
     * Drops the app's singletons an earlier test made: they hold that test's Application (its
     * alarms, services, caches and location client), not this one's.
     */
    private static void forgetAppSingletons() throws Exception {
        Object[][] fields = {{XmppManager.class, "sXmppManager"}, {XmppMessage.class, "mXmppMsg"},
                {XmppMuc.class, "mXmppMuc"}, {XmppRoster.class, "mXmppRoster"}, {XmppStatus.class, "sXmppStatus"},
                {VolleySingleton.class, "mInstance"}, {LinxLocationManager.class, "instance"}};
        for (Object[] f : fields) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Registers the other person, then the user; the user's app signs in, the other's phone too. */
    private void twoAccounts(boolean connect) throws Exception {
        forgetAppSingletons();
        String tag = Integer.toString(RANDOM.nextInt(100000));
        other = Backends.registerThroughApp(newMobile(), "olga" + tag, "Olga", "Other");
        me = Backends.registerThroughApp(newMobile(), "mia" + tag, "Mia", "Me");
        otherPhone = Backends.otherPhone(other);
        otherPhone.addAsyncStanzaListener(p -> otherGot.add((Message) p), new StanzaTypeFilter(Message.class));
        if (connect) connectApp();
    }

    private void connectApp() {
        while (shadowOf(app()).getNextStartedService() != null) {
            // what registration started is done with
        }
        service = Robolectric.buildService(XMPPService.class, new Intent(XMPPService.ACTION_CONNECT)).create()
                .startCommand(0, 1);
        Backends.waitFor("the app signed in", () -> service.get().isAuthenticated());
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs what the app started, as Android would: each IntentService (incoming stanzas, uploads,
     * addresses) as one instance working off its intents in order, intents for XMPPService by the
     * running service (Robolectric also lists the binds here, without an action).
     */
    private void runStartedServices() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (cls.equals(XMPPService.class.getName())) {
                if (i.getAction() != null && service != null) service.get().onStartCommand(i, 0, ++startId);
            }
            for (Class<? extends IntentService> worker : WORKERS) {
                if (worker.getName().equals(cls)) {
                    workers.computeIfAbsent(worker, w -> Robolectric.buildService(w).create()).get()
                            .onStartCommand(i, 0, ++startId);
                }
            }
        }
    }

    private MessagingActivity1 openChat() {
        Contact c = new Contact();
        c.jid = JidUtils.getAccount(other.userid);
        c.displayname = "Olga Other";
        return openChat(c, MessagingActivity1.MODE_CONTACT);
    }

    private MessagingActivity1 openChat(Contact c, int mode) {
        Intent intent = new Intent(app(), MessagingActivity1.class).putExtra("contact", c).putExtra("messaging_mode", mode);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), XMPPService.class),
                service.get().onBind(new Intent().setData(Uri.parse(c.jid))));
        chat = Robolectric.buildActivity(MessagingActivity1.class, intent).setup();
        return chat.get();
    }

    /** Rows of the chat's messages matching where, after running what the app started. */
    private int count(String where) {
        runStartedServices();
        try (Cursor c = app().getContentResolver().query(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, null, where,
                null, null)) {
            return c.getCount();
        }
    }

    private void olgaSays(String text) throws Exception {
        Message m = new Message(JidUtils.getAccount(me.userid), Message.Type.chat);
        m.setBody(text);
        otherPhone.sendStanza(m);
    }

    /**
     * Whether the chat's options menu shows the item when opened now (ActionBarSherlock builds it
     * through onCreatePanelMenu, which Robolectric's getOptionsMenu does not see).
     */
    private static boolean menuShows(MessagingActivity1 a, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isVisible();
    }

    /** The newest row of the chat's list, as the list draws it. */
    private View newestRow(MessagingActivity1 a) {
        ListView list = (ListView) a.findViewById(R.id.activity_messaging_list);
        shadowOf(Looper.getMainLooper()).idle();
        int last = list.getAdapter().getCount() - 1;
        return last < 0 ? null : list.getAdapter().getView(last, null, list);
    }

    /** The status line of the newest message in the chat's list. */
    private String statusShown(MessagingActivity1 a) {
        runStartedServices();
        View row = newestRow(a);
        if (row == null) return null;
        TextView status = (TextView) row.findViewById(R.id.right_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    private static boolean hasState(Message m, ChatState state) {
        ExtensionElement e = m.getExtension(ChatStateExtension.NAMESPACE);
        return e != null && e.getElementName().equals(state.name());
    }

    /**
     * The alarm XmppManager set goes off: its broadcast reaches ComposingPausedBroadcastReceiver
     * (handed over by hand: Robolectric delivers nothing to a manifest receiver without actions).
     */
    private void pauseAlarmGoesOff() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        Intent paused = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ComposingPausedBroadcastReceiver.class.getName(), paused.getComponent().getClassName());
        new ComposingPausedBroadcastReceiver().onReceive(app(), paused);
    }

    @After
    public void tearDown() {
        if (chat != null) chat.pause().stop().destroy();
        if (otherPhone != null) otherPhone.disconnect();
        workers.values().forEach(ServiceController::destroy);
        if (service != null) service.destroy();
    }

    @Test
    public void textGoesBothWaysWithReceiptsAndTyping() throws Exception {
        twoAccounts(false);
        Message away = new Message(JidUtils.getAccount(me.userid), Message.Type.chat);
        away.setBody("while you were away");
        otherPhone.sendStanza(away);
        connectApp();
        Backends.waitFor("the message sent while offline", () -> count("message = 'while you were away'") == 1);

        DeliveryReceiptManager.getInstanceFor(otherPhone).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        MessagingActivity1 a = openChat();
        EditText box = (EditText) a.findViewById(R.id.messaging_edittext_content);
        box.setText("hello Olga");
        Backends.waitFor("Olga sees Mia typing", () -> otherGot.stream().anyMatch(m -> hasState(m, ChatState.composing)));
        pauseAlarmGoesOff();
        Backends.waitFor("Olga sees Mia pause", () -> otherGot.stream().anyMatch(m -> hasState(m, ChatState.paused)));
        a.findViewById(R.id.imageButton1).performClick();
        Backends.waitFor("Olga gets it", () -> otherGot.stream().anyMatch(m -> "hello Olga".equals(m.getBody())));
        Backends.waitFor("the receipt shown", () -> "Delivered".equals(statusShown(a)));

        Message typing = new Message(JidUtils.getAccount(me.userid), Message.Type.chat);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        otherPhone.sendStanza(typing);
        Backends.waitFor("Mia sees Olga typing", () -> {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return String.valueOf(a.getSupportActionBar().getTitle()).equals("Olga Other is typing…");
        });
        Message in = new Message(JidUtils.getAccount(me.userid), Message.Type.chat);
        in.setBody("hi Mia");
        otherPhone.sendStanza(in);
        Backends.waitFor("Mia's list shows it", () -> count("message = 'hi Mia'") == 1);
    }

    @Test
    public void emojiStickerAndFramedMessage() throws Exception {
        twoAccounts(true);
        MessagingActivity1 a = openChat();
        GridView options = (GridView) a.findViewById(R.id.gridview);
        options.performItemClick(options.getAdapter().getView(3, null, options), 3, 3);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sticker_container).getVisibility());
        StickerTabFragment tabs = (StickerTabFragment) a.getSupportFragmentManager().findFragmentById(R.id.sticker_container);
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.pager);
        Backends.waitFor("the emoji and sticker tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 7);

        // An emoji picked from the first tab shows as an image in the box and goes out alone.
        GridView emojis = (GridView) page(pager, 0).getView().findViewById(R.id.gridview);
        emojis.getAdapter().getView(0, null, emojis).findViewById(R.id.main_gridview_imageView_menu).performClick();
        EditText box = (EditText) a.findViewById(R.id.messaging_edittext_content);
        String shortname = box.getText().toString();
        assertTrue(shortname, shortname.matches(":\\w+:"));
        assertEquals(1, box.getText().getSpans(0, shortname.length(), ImageSpan.class).length);
        a.findViewById(R.id.imageButton1).performClick();
        Backends.waitFor("Olga gets the emoji", () -> got(shortname, "single_emoji") != null);

        // A sticker of the first set goes out as its asset; its frame opens the message box.
        GridView stickers = (GridView) page(pager, 5).getView().findViewById(R.id.gridview);
        int sticker = 0, frame = 0;
        for (int i = 0; i < stickers.getAdapter().getCount(); i++) {
            if (((String) stickers.getAdapter().getItem(i)).contains("frame")) frame = i; else sticker = i;
        }
        String stickerPath = (String) stickers.getAdapter().getItem(sticker);
        stickers.performItemClick(null, sticker, sticker);
        Backends.waitFor("Olga gets the sticker", () -> got(stickerPath, "local") != null);
        String framePath = (String) stickers.getAdapter().getItem(frame);
        stickers.performItemClick(null, frame, frame);
        Intent boxIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageBoxActivity.class.getName(), boxIntent.getComponent().getClassName());
        MessageBoxActivity framed = Robolectric.buildActivity(MessageBoxActivity.class, boxIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) framed.findViewById(R.id.editText1)).setText("framed hello");
        framed.findViewById(R.id.button1).performClick();
        Backends.waitFor("Olga gets the framed message", () -> {
            Message m = got(framePath, "messagebox");
            return m != null && "framed hello".equals(m.getBody());
        });

        // Olga's emoji shows in Mia's list as the emoji's image.
        Message back = new Message(JidUtils.getAccount(me.userid), Message.Type.chat);
        back.addExtension(new OutOfBandData(":heart:", "single_emoji"));
        otherPhone.sendStanza(back);
        Backends.waitFor("Olga's emoji in the list", () -> count("url = ':heart:'") == 1);
        ImageView shown = (ImageView) newestRow(a).findViewById(R.id.left_sticker_message);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(TextFormatter.emojiNormalShortnameResIdMap.get(":heart:").intValue(), shadowOf(shown.getDrawable()).getCreatedFromResId());
    }

    /** The page the tab strip shows at position, once the pager has made it. */
    private static Fragment page(ViewPager pager, int position) {
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /** What Olga's phone got with this out-of-band url (null: any) and desc, or null. */
    private Message got(String url, String desc) {
        for (Message m : otherGot) {
            OutOfBandData oob = m.getExtension(OutOfBandData.ELEMENT, OutOfBandData.NAMESPACE);
            if (oob != null && (url == null || url.equals(oob.getUrl())) && desc.equals(oob.getDescription())) return m;
        }
        return null;
    }

    @Test
    public void photoGoesOutThroughTheUploadAndComesBackToPreview() throws Exception {
        twoAccounts(true);
        MessagingActivity1 a = openChat();
        pickPhoto(a, Color.RED).findViewById(R.id.activity_image_prev_send).performClick();
        Backends.waitFor("Olga gets the photo", () -> {
            runStartedServices();
            return got(null, "fileid") != null;
        });
        String fileid = ((OutOfBandData) got(null, "fileid").getExtension(OutOfBandData.NAMESPACE)).getUrl();
        Backends.waitFor("Mia's row sent", () -> count("url = '" + fileid + "' AND message = 'You sent a photo' AND read = 1") == 1);

        // Olga sends her own photo; Mia's list fetches its preview, a tap opens it to save or share.
        RestClient upload = new RestClient(Backends.rest().baseUrl() + "photo?session_key=" + other.sessionKey);
        upload.setFile(picture(Color.BLUE));
        upload.AddParam("transfer", "1");
        String olgasId = new Gson().fromJson(upload.executeFileUploadRequest(RestClient.RequestMethod.POST_FILE),
                RestResponse.class).file.fileid;
        Message photo = new Message(JidUtils.getAccount(me.userid), Message.Type.chat);
        photo.addExtension(new OutOfBandData(olgasId, "fileid"));
        otherPhone.sendStanza(photo);
        Backends.waitFor("Olga's photo in the list", () -> count("url = '" + olgasId + "' AND message = 'You received a photo'") == 1);
        View[] row = new View[1];
        Backends.waitFor("its preview shown", () -> {
            row[0] = newestRow(a);
            return row[0].findViewById(R.id.left_photo_msg).hasOnClickListeners();
        });
        row[0].findViewById(R.id.left_photo_msg).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(olgasId, open.getStringExtra("photoId"));
        ImagePreviewActivity shown = Robolectric.buildActivity(ImagePreviewActivity.class, open).setup().get();
        Button save = (Button) shown.findViewById(R.id.activity_image_prev_send);
        Backends.waitFor("the full photo loaded", save::isEnabled);
        int broadcasts = shadowOf(app()).getBroadcastIntents().size();
        save.performClick();
        Backends.waitFor("saved to the gallery", () -> shadowOf(app()).getBroadcastIntents().size() > broadcasts);
        Intent scan = shadowOf(app()).getBroadcastIntents().get(broadcasts);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).length() > 0);
        shadowOf(shown).clickMenuItem(R.id.menu_activity_image_preview_share);
        Intent share = shadowOf(shown).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Picks a picture from the gallery for the chat: its preview, ready to send. */
    private ImagePreviewActivity pickPhoto(MessagingActivity1 a, int color) throws IOException {
        GridView options = (GridView) a.findViewById(R.id.gridview);
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(color))));
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        Button send = (Button) preview.findViewById(R.id.activity_image_prev_send);
        assertTrue(send.isEnabled());
        assertEquals("Send", send.getText().toString());
        return preview;
    }

    /** A small picture file, as the gallery or camera leaves one. */
    private File picture(int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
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
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(14.5826);
        here.setLongitude(120.9787);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MessagingActivity1 a = openChat();
        Backends.waitFor("the address where Mia is", () -> {
            runStartedServices();
            return "Rizal Park, Manila".equals(CoreApplication.getPrefsValue("location"));
        });
        ((EditText) a.findViewById(R.id.messaging_edittext_content)).setText("I'm here");
        a.findViewById(R.id.imageButton1).performClick();
        Backends.waitFor("Olga gets it with the place", () -> otherGot.stream().anyMatch(m -> "I'm here".equals(m.getBody())
                && "Rizal Park, Manila".equals(((DefaultExtensionElement) m.getExtension(XmppMessage.NAMESPACE_LINX_DATA)).getValue("location"))));

        Message reply = new Message(JidUtils.getAccount(me.userid), Message.Type.chat);
        reply.setBody("me too");
        DefaultExtensionElement place = new DefaultExtensionElement(XmppMessage.ELEMENT, XmppMessage.NAMESPACE_LINX_DATA);
        place.setValue("location", "Quezon City");
        reply.addExtension(place);
        otherPhone.sendStanza(reply);
        View[] row = new View[1];
        Backends.waitFor("Olga's reply in the list", () -> {
            runStartedServices();
            row[0] = newestRow(a);
            return row[0] != null && ((TextView) row[0].findViewById(R.id.left_message)).getText().toString().equals("me too");
        });
        TextView where = (TextView) row[0].findViewById(R.id.left_location);
        assertEquals("Quezon City", where.getText().toString());
        assertEquals(View.GONE, where.getVisibility());
        row[0].findViewById(R.id.left_message).performClick();
        assertEquals(View.VISIBLE, where.getVisibility());
    }

    @Test
    public void aBlockedContactsMessagesStopUntilUnblocked() throws Exception {
        twoAccounts(true);
        MessagingActivity1 a = openChat();
        olgaSays("hi");
        Backends.waitFor("Olga's first message", () -> count("message = 'hi'") == 1);
        Backends.waitFor("Block offered", () -> menuShows(a, R.id.menu_block) && !menuShows(a, R.id.menu_unblock));
        shadowOf(a).clickMenuItem(R.id.menu_block);
        Backends.waitFor("Unblock offered", () -> menuShows(a, R.id.menu_unblock) && !menuShows(a, R.id.menu_block));
        olgaSays("while blocked");
        PingManager.getInstanceFor(otherPhone).pingMyServer();

        shadowOf(a).clickMenuItem(R.id.menu_unblock);
        Backends.waitFor("Block offered again", () -> menuShows(a, R.id.menu_block));
        olgaSays("after unblock");
        Backends.waitFor("Olga's later message", () -> count("message = 'after unblock'") == 1);
        assertEquals(0, count("message = 'while blocked'"));
    }

    @Test
    public void callFromTheSmsChatAndOlgasRoomsFromTheChat() throws Exception {
        twoAccounts(true);
        RestClient icon = new RestClient(Backends.rest().baseUrl() + "muc/olgasroom/icon/?session_key=" + other.sessionKey);
        icon.setFile(picture(Color.YELLOW));
        icon.executeFileUploadRequest(RestClient.RequestMethod.POST_FILE);

        Contact buddy = new Contact();
        buddy.jid = JidUtils.getAccount(other.userid);
        buddy.displayname = "Olga Other";
        buddy.roster_entry_type = "both";
        MessagingActivity1 a = openChat(buddy, MessagingActivity1.MODE_CONTACT);
        assertTrue(menuShows(a, R.id.menu_activity_profile_chat_rooms));
        assertFalse(menuShows(a, R.id.menu_call));
        shadowOf(a).clickMenuItem(R.id.menu_activity_profile_chat_rooms);
        Intent[] started = new Intent[1];
        Backends.waitFor("Olga's rooms", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(UserChatroomsActivity.class.getName(), started[0].getComponent().getClassName());
        UserChatroomsActivity rooms = Robolectric.buildActivity(UserChatroomsActivity.class, started[0]).setup().get();
        ListView list = (ListView) rooms.findViewById(R.id.fragment_messages_listView);
        Backends.waitFor("the room listed", () -> list.getAdapter().getCount() == 1);
        View room = list.getAdapter().getView(0, null, list);
        assertEquals("olgasroom", ((TextView) room.findViewById(R.id.expandable_list_child_label)).getText().toString());
        chat.pause().stop().destroy();

        // Olga as a phone contact (her number as its id), in the SMS chat: Call dials her.
        Contact phone = new Contact();
        phone.jid = other.mobile;
        phone.number = other.mobile;
        phone.displayname = "Olga";
        MessagingActivity1 sms = openChat(phone, MessagingActivity1.MODE_SMS);
        assertTrue(menuShows(sms, R.id.menu_call));
        shadowOf(sms).clickMenuItem(R.id.menu_call);
        Intent call = shadowOf(sms).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + other.mobile, call.getDataString());
    }

    @Test
    public void anEmptyMessageIsNotSentAndAFailedUploadIsMarked() throws Exception {
        twoAccounts(true);
        MessagingActivity1 a = openChat();
        a.findViewById(R.id.imageButton1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(null));

        CoreApplication.putPrefsValue("session_key", "expired");
        pickPhoto(a, Color.GREEN).findViewById(R.id.activity_image_prev_send).performClick();
        Backends.waitFor("the upload fails", () -> count("url_desc = 'preview-failed' AND read = 3") == 1);
        Backends.waitFor("shown as not sent", () -> "Not sent".equals(statusShown(a)));
        assertTrue(otherGot.stream().noneMatch(m -> m.getBody() != null || got(null, "fileid") != null));
    }
}
