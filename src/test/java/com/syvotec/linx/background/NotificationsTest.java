/*
 * Checks XMPPService's notifications against what another account sends. twoAccounts makes two
 * accounts, gives the other one a red photo, connects the app as "me" and opens a Smack connection
 * as the other account. Messages from that connection, an SMS intent and a bounced message are
 * then checked through the NotificationManager shadow: posted() polls while app.run() handles
 * queued work, matching on title and an extra check. Tones are seen through a MediaPlayer info
 * provider that records each data source. Settings are switched through the default preferences,
 * and MainActivity.isRunning chooses where a tap leads.
 */
package com.syvotec.linx.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;

import com.syvotec.linx.Backends;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.ChatroomListActivity;
import com.syvotec.linx.ui.MainActivity;
import com.syvotec.linx.ui.MessagingActivity1;
import com.syvotec.linx.xmpp.LinxGroupChatInvitation;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** XMPPService's notifications: chat and room messages, room invitations, errors and SMS, as the settings say. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Supplies the random phone suffixes and the tag shared by both user names.
     */
    private static final Random RANDOM = new Random();
    /**
     * A tone URI stored as the message tone setting; the recorded data sources are compared with
     * it.
     */
    private static final String TONE = "content://media/internal/audio/media/7";
    /**
     * The media provider adds to this list while waitFor predicates read it; copy-on-write lets
     * both iterate without ConcurrentModificationException.
     */
    private final List<DataSource> tonesPlayed = new CopyOnWriteArrayList<>();
    private RunningApp app;
    private XMPPTCPConnection otherPhone;
    private Backends.Account other, me;

    private static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Two accounts made through the app (the other with a profile photo), the app signed in as me. */
    private void twoAccounts() throws Exception {
        String tag = Integer.toString(RANDOM.nextInt(1000000));
        other = Backends.registerThroughApp("+1650556" + String.format("%04d", RANDOM.nextInt(10000)), "bea" + tag, "Bea", "Other");
        // Uploads the red PNG as the other account's photo, then sets it as her profile photo.
        String photo = server(other, "POST", "photo", redSquare());
        // The regex pulls out the fileid value, so {"fileid":"f9"} gives f9. If nothing matches,
        // replaceAll returns the whole reply unchanged.
        server(other, "PUT", "profile?photo_id=" + photo.replaceAll(".*\"fileid\":\"([^\"]+)\".*", "$1"), null);
        me = Backends.registerThroughApp("+1650556" + String.format("%04d", RANDOM.nextInt(10000)), "cy" + tag, "Cy", "Me");
        // Records every data source a MediaPlayer is given, so a played tone can be checked later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            tonesPlayed.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        app = new RunningApp().connected();
        otherPhone = Backends.otherPhone(other);
    }

    @Before
    public void forgetEarlierTests() {
        Backends.forgetApp();
    }

    @After
    public void tearDown() {
        if (otherPhone != null) otherPhone.disconnect();
        if (app != null) app.stop();
    }

    /** A request to the stand-in as the given account's phone; body, if any, goes up as a file. */
    private static String server(Backends.Account a, String method, String path, byte[] file) throws Exception {
        // Appends the session key with "&" when the path already has a query, so
        // "profile?photo_id=f9" becomes "profile?photo_id=f9&session_key=...", and with "?"
        // otherwise.
        HttpURLConnection c = (HttpURLConnection) new URL(Backends.rest().baseUrl() + path + (path.contains("?") ? "&" : "?")
                + "session_key=" + a.sessionKey).openConnection();
        c.setRequestMethod(method);
        if (file != null) {
            c.setDoOutput(true);
            // The boundary "xyz" must match the delimiters written below, including the closing
            // "--xyz--".
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("--xyz\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.png\"\r\n"
                        + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
                out.write(file);
                out.write("\r\n--xyz--\r\n".getBytes("UTF-8"));
            }
        }
        // Codes of 400 and up are read from the error stream, because getInputStream throws on
        // them; error bodies are returned instead.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * A 64 by 64 solid red PNG, so largeIconPixel's centre pixel is red once the photo has been
     * used.
     */
    private static byte[] redSquare() {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void otherSays(Message m) throws Exception {
        // Addresses my bare account, so the app receives it as a chat from the other account.
        m.setTo(JidUtils.getAccount(me.userid));
        otherPhone.sendStanza(m);
    }

    private static Message chat(String body) {
        Message m = new Message();
        m.setType(Message.Type.chat);
        m.setBody(body);
        return m;
    }

    /** Waits for a posted notification titled title that passes check (what the app started runs meanwhile). */
    private Notification posted(String title, Predicate<Notification> check) {
        // A one-element array lets the lambda keep its match. All notifications are scanned, and
        // the last one that matches is kept.
        Notification[] found = new Notification[1];
        Backends.waitFor("a notification '" + title + "'", () -> {
            app.run();
            for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                // String.valueOf turns a missing title into "null", so a null title never matches.
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) && check.test(n)) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private Notification posted(String title) {
        return posted(title, n -> true);
    }

    private static int largeIconPixel(Notification n) {
        // Assumes the large icon loads as a BitmapDrawable and reads its centre pixel.
        Bitmap icon = ((BitmapDrawable) n.getLargeIcon().loadDrawable(context())).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private static void setting(String key, boolean on) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(key, on).commit();
    }

    @Test
    public void aChatMessageNotifiesWithTheSendersPhotoToneAndVibrationAndOpeningTheThreadClearsIt() throws Exception {
        twoAccounts();
        // With MainActivity running, a chat tap opens MessagingActivity1 directly; the invitation
        // test sets it false and taps go through MainActivity.
        MainActivity.isRunning = true;
        setting(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_VIBRATE, true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_TONE, TONE).commit(); // picked in the settings
        otherSays(chat("Lunch at noon?"));

        // posted once, with the photo when it has come, and counted once
        Notification n = posted("Bea Other", p -> largeIconPixel(p) == Color.RED);
        assertEquals("Lunch at noon?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only one notification carries this title.
        assertEquals(0, n.number);
        assertTrue(shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(tonesPlayed.contains(DataSource.toDataSource(context(), Uri.parse(TONE))));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessagingActivity1.class.getName(), tap.getComponent().getClassName());
        assertEquals(JidUtils.getAccount(other.userid), tap.getDataString());

        setting(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_SHOW_PREVIEW, false);
        otherSays(chat("Bring the tickets"));
        // With the preview off, the ticker text turns generic and the text is empty. The same
        // notification is replaced, so the count stays at one.
        n = posted("Bea Other", p -> "You have a new message".equals(String.valueOf(p.tickerText))); // replaced
        assertTrue(TextUtils.isEmpty(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(1, shadowOf(notifications()).size());

        // Opening the thread from the saved tap intent removes the notification.
        Robolectric.buildActivity(MessagingActivity1.class, tap).setup();
        Backends.waitFor("the notification cleared", () -> shadowOf(notifications()).size() == 0);

        setting(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_SHOW_NOTIFICATIONS, false);
        otherSays(chat("Hello?"));
        // With notifications off, the message is still stored, so the wait ends on the stored row
        // and the assertion below then shows nothing was posted.
        Backends.waitFor("the message stored", () -> {
            app.run();
            try (android.database.Cursor c = context().getContentResolver().query(DatabaseClassifier.ChatMessagesDB.CONTENT_URI,
                    null, "message = 'Hello?'", null, null)) {
                return c.getCount() == 1;
            }
        });
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aSenderWhosePhotoTheAppHasNotStoredIsLookedUpAndNotifiesWithToneAndVibration() throws Exception {
        twoAccounts();
        MainActivity.isRunning = true;
        setting(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_VIBRATE, true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_TONE, TONE).commit();
        // A roster row with a name but no photo, so the app has to look the photo up.
        ContentValues known = new ContentValues(); // stored before she set her photo
        known.put("JID", JidUtils.getAccount(other.userid));
        known.put("DISPLAYNAME", "Bea Other");
        context().getContentResolver().insert(DatabaseClassifier.RosterDB.CONTENT_URI, known);
        otherSays(chat("Are you in?"));
        // posted at once without a photo (silently); the lookup's answer, later as over a network, posts with the tone
        for (long end = System.currentTimeMillis() + 20000; shadowOf(notifications()).size() == 0
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            app.run();
        }
        Backends.waitFor("the tone", () -> {
            app.run();
            return tonesPlayed.contains(DataSource.toDataSource(context(), Uri.parse(TONE)));
        });
        assertTrue(shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals("Are you in?", posted("Bea Other").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aRoomInvitationARoomMessageAnErrorAndAnSmsNotifyAndTapOpenMainWhenItIsNotRunning() throws Exception {
        twoAccounts();
        // Not running, so taps below go through MainActivity.
        MainActivity.isRunning = false;
        setting(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_SHOW_NOTIFICATIONS, true);
        Message invite = new Message();
        invite.addExtension(new LinxGroupChatInvitation("picnic@conference.chat.example",
                "bea has invited you to the chatroom 'picnic'. ", "", "outdoors", "Outdoors"));
        otherSays(invite);
        Notification n = posted("You have a new chatroom invitation"); // the room preview is off by default
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Invitations", tap.getStringExtra("get_rooms"));
        assertEquals("picnic@conference.chat.example", tap.getDataString());

        // In a room the app joined, the other phone speaks: tapping opens the room (through Main).
        MultiUserChat room = MultiUserChatManager.getInstanceFor(otherPhone).getMultiUserChat("bay" + other.uniqueId + "@conference.chat.example");
        room.create(other.uniqueId);
        room.sendConfigurationForm(new Form(DataForm.Type.submit));
        // The app joins the room as me, so the other phone's message below reaches it as a room
        // message.
        assertNotNull(XmppManager.getInstance(context()).joinRoom(room.getRoom(), "general", "General", me.uniqueId));
        room.sendMessage("Bring a blanket");
        tap = shadowOf(posted("You have a new chatroom message").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(room.getRoom(), tap.getDataString());
        assertEquals(room.getRoom(), ((Chatroom) tap.getParcelableExtra("chatroom")).jid);
        // Destroying the room keeps it from outliving the test on the server.
        room.destroy(null, null);

        // A message the server bounces: the stored row marked failed, and an error notification for its thread.
        MessageItem lost = new MessageItem();
        // An address with no account behind it, so the server returns an error for the message.
        lost.jid = "nobody" + other.uniqueId + "@chat.example";
        lost.message = "Are you there?";
        lost.direction = 1;
        app.xmpp.get().sendMessage(lost);
        n = posted("Message not sent", p -> String.valueOf(p.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("nobody"));
        assertEquals(lost.jid, shadowOf(n.contentIntent).getSavedIntent().getDataString());
        try (android.database.Cursor c = context().getContentResolver().query(DatabaseClassifier.ChatMessagesDB.CONTENT_URI,
                null, "pid = ? AND read = 3", new String[] {lost.packet_id}, null)) {
            assertEquals(1, c.getCount());
        }

        MainActivity.isRunning = true;
        Bundle sms = new Bundle();
        sms.putString("address", "+16505550123");
        sms.putString("from", "Dee");
        sms.putString("message", "See you");
        // The bundle carries the sender's address, name and text as the service expects them.
        CoreApplication.startServiceIntent(context(), XMPPService.ACTION_RECV_NEW_SMS, sms); // as an SMS stored
        // Cleared first, so any tone recorded afterwards can only come from the SMS notification.
        tonesPlayed.clear();
        n = posted("Dee");
        // The SMS notification has no sound, no defaults and plays no tone.
        assertNull(n.sound);
        assertEquals(0, n.defaults);
        assertTrue(tonesPlayed.isEmpty());
        // The invitation, the room message, the error and the SMS stay posted side by side.
        assertEquals(4, shadowOf(notifications()).size());
        // With MainActivity running again, tapping the SMS opens MessagingActivity1.
        assertEquals(MessagingActivity1.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
