package com.syvotec.linx.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.ContactsFragment;
import com.syvotec.linx.ui.LinxDialogFragment;
import com.syvotec.linx.ui.MainActivity;
import com.syvotec.linx.ui.MessagingActivity1;
import com.syvotec.linx.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SMS in Linx: free SMS through the server, SMS from the SIM, the SMS offline route, and Linx SMS
 * arriving. Robolectric is the phone and its SmsManager the network; what it lacks is given here
 * as the phone's part: the SMS service SmsManager asks before sending, the SMS store
 * (content://sms), and delivery to the receivers the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /** A phone contact on a Smart network, as ContactsContentLoader keeps its number. */
    private static final String BEA = "639181234567";
    private static long lastSmsDate;

    private Application app;
    private ServiceController<XMPPService> service;

    /** The phone's SMS store: one table, queried with the SQL selections Android's takes. */
    public static class SmsStore extends ContentProvider {
        static SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address, body, date INTEGER, date_sent INTEGER,"
                    + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, thread_id INTEGER DEFAULT 1)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("sms", p, s, a, null, null, o); }
        @Override public Uri insert(Uri u, ContentValues v) {
            long id = db.insert("sms", null, v);
            getContext().getContentResolver().notifyChange(u, null);
            return Uri.withAppendedPath(u, String.valueOf(id));
        }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return db.update("sms", v, s, a); }
        @Override public int delete(Uri u, String s, String[] a) { return db.delete("sms", s, a); }
        @Override public String getType(Uri u) { return null; }
    }

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        Binder binder = new Binder();
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, m, args) -> m.getName().equals("asBinder") ? binder
                        : m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null);
        binder.attachInterface(sms, ISms.class.getName());
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        ContactsFragment.contactsWOFreeSMS.clear();
        // Android creates XMPPService when the screens bind it.
        service = Robolectric.buildService(XMPPService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
                service.get().onBind(new Intent()));
    }

    @After
    public void off() {
        Looper looper = XMPPService.getServiceLooper();
        service.destroy();
        looper.quitSafely();
        SmsStore.db.close();
    }

    // --- 1. free SMS ---------------------------------------------------------------------------

    @Test
    public void freeSmsFromTheContactDialogUsesTheAllowanceShown() {
        Backends.Account me = signedIn();
        MessagingActivity1 chat = freeSmsChat();
        hint(chat, "[3/3]");
        send(chat, "dinner at 8?");
        hint(chat, "[2/3]");
        assertTrue(Backends.rest().outbox().contains("SMS to +" + BEA + " from " + me.userid + ": dinner at 8?"));
        Backends.waitFor("the SMS in the chat", () -> shown(chat, R.id.activity_messaging_list).contains("dinner at 8?"));
    }

    @Test
    public void whenTheFreeSmsAreUsedUpTheSimIsOffered() {
        signedIn();
        MessagingActivity1 chat = freeSmsChat();
        for (int left = 2; left >= 0; left--) {
            send(chat, "free " + left);
            hint(chat, "[" + left + "/3]");
        }
        Intent none = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> CoreApplication.ACTION_PHONEBOOK_GROUP_UPDATE.equals(i.getAction())).findFirst().get();
        assertEquals(BEA, none.getStringExtra("min"));

        send(chat, "one more"); // amd-tickets-consumed
        String offer = chat.getString(R.string.error_send_free_sms_failed);
        Backends.waitFor("the offer", () -> offer.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Send"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BEA, lastSms().getDestinationAddress());
        assertTrue(lastSms().getParts().get(0).startsWith("one more"));
    }

    @Test
    public void freeSmsNeedsTheInternet() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(shadowOf(contactDialog()).getNextStartedActivity());
    }

    // --- 2. SMS from the SIM -------------------------------------------------------------------

    @Test
    public void anSmsLinkOpensTheChatAndTheSimSendsIt() throws Exception {
        MessagingActivity1 chat = smsLink("smsto:+63918-123-4567", "see you at 8");
        chat.findViewById(R.id.imageButton1).performClick();
        assertEquals("+639181234567", lastSms().getDestinationAddress());
        // The first SMS of a chat carries the suffix a Linx phone knows on arrival.
        assertEquals("see you at 8" + CoreApplication.LINX_SMS_CODE_FIRST_TIME, String.join("", lastSms().getParts()));
        smsOutcome(Activity.RESULT_OK);
        Backends.waitFor("sent via SMS", () -> shown(chat, R.id.activity_messaging_list).contains("see you at 8|Sent via SMS"));
    }

    @Test
    public void aFailedSmsIsMarkedAndSentAgainFromItsRow() throws Exception {
        MessagingActivity1 chat = smsLink("sms:+639181234567", "running late");
        chat.findViewById(R.id.imageButton1).performClick();
        smsOutcome(SmsManager.RESULT_ERROR_NO_SERVICE);
        String notSent = chat.getString(R.string.not_sent);
        Backends.waitFor("not sent", () -> shown(chat, R.id.activity_messaging_list).contains(notSent));
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        ListView list = (ListView) chat.findViewById(R.id.activity_messaging_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.right_not_sent_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Delete, Copy, Resend
        assertTrue(String.join("", lastSms().getParts()).startsWith("running late"));
        Backends.waitFor("sending again", () -> !shown(chat, R.id.activity_messaging_list).contains(notSent));
        assertEquals(1, list.getAdapter().getCount());
    }

    // --- 3. the SMS offline route --------------------------------------------------------------

    @Test
    public void smsBecomesTheOfflineRouteOnceAndTheSettingTurnsItOff() throws Exception {
        Backends.Account me = signedIn();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup(); // offline: not stored, tried on the next start
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(serverSetting(me));
        shadowOf(network).setActiveNetworkInfo(online);
        Robolectric.buildActivity(MainActivity.class).setup();
        Backends.waitFor("the route stored", () -> "sms".equals(serverSetting(me)));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.getListView(), h -> "Messages".contentEquals(((PreferenceActivity.Header) h).getTitle(settings.getResources())));
        settings.getFragmentManager().executePendingTransactions();
        PreferenceFragment messages = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        click((ListView) messages.getView().findViewById(android.R.id.list), p -> p == messages.findPreference("offline_route"));
        settings.onBackPressed();
        Backends.waitFor("the route off", () -> "".equals(serverSetting(me)));

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", serverSetting(me));
    }

    @Test
    public void aMessageRoutedBySmsJoinsItsSendersConversation() {
        signedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The SMS gateway sends as 7272<sender's userid>.
        smsArrives("7272u42", "yes, at noon " + CoreApplication.LINX_SMS_CODE_ADVISORY);
        assertEquals("u42", startedService(XMPPService.ACTION_RECV_NEW_SMS).getStringExtra("address"));
        Backends.waitFor("u42's conversation", () -> shown(main, R.id.fragment_messages_listView).contains("u42|yes, at noon|"));
    }

    // --- 4. SMS arriving -----------------------------------------------------------------------

    @Test
    public void aLinxSmsArrivingIsNotifiedAndListedOnce() {
        signedIn();
        CoreApplication.putPrefsValue("notification_message_show_notifications", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        smsArrives("+639191112222", "dinner?" + CoreApplication.LINX_SMS_CODE_FIRST_TIME);
        service.withIntent(startedService(XMPPService.ACTION_RECV_NEW_SMS)).startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Backends.waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        assertEquals("+639191112222", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        Backends.waitFor("the conversation", () -> shown(main, R.id.fragment_messages_listView).contains("dinner?|"));

        // Only Linx SMS are taken, each once.
        smsArrives("+639193334444", "your bank balance is low");
        smsArrives("+639191112222", "second" + CoreApplication.LINX_SMS_CODE_SUBSEQUENT);
        List<String> taken = new ArrayList<>();
        do {
            taken.add(startedService(XMPPService.ACTION_RECV_NEW_SMS).getStringExtra("message"));
        } while (!taken.contains("second"));
        assertFalse(taken.toString(), taken.contains("dinner?") || taken.contains("your bank balance is low"));
        Backends.waitFor("the second listed", () -> shown(main, R.id.fragment_messages_listView).contains("second|"));
        assertFalse(shown(main, R.id.fragment_messages_listView).contains("bank"));
    }

    // --- helpers -------------------------------------------------------------------------------

    private static Backends.Account signedIn() {
        return Backends.registerThroughApp("+6391812" + (10000 + (int) (Math.random() * 89999)),
                "sms" + System.nanoTime() % 100000000, "Ann", "Lee");
    }

    /** The contacts tab's dialog for Bea (phone group, free SMS offered) with "Free SMS" tapped. */
    private static FragmentActivity contactDialog() {
        FragmentActivity contacts = Robolectric.setupActivity(FragmentActivity.class);
        Contact bea = new Contact();
        bea.jid = "0918 123 4567";
        bea.number = BEA;
        bea.displayname = "Bea";
        Bundle args = new Bundle();
        args.putInt(LinxDialogFragment.DIALOG_KEY_MODE, 6);
        args.putParcelable("contact", bea);
        args.putBoolean(LinxDialogFragment.DIALOG_KEY_FREE, true);
        args.putInt(LinxDialogFragment.DIALOG_KEY_REMAINING_FREE_SMS, -1);
        LinxDialogFragment dialog = new LinxDialogFragment();
        dialog.setArguments(args);
        dialog.show(contacts.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getView().findViewById(R.id.button1).performClick();
        return contacts;
    }

    private static MessagingActivity1 freeSmsChat() {
        Intent chat = shadowOf(contactDialog()).getNextStartedActivity();
        assertEquals(MessagingActivity1.class.getName(), chat.getComponent().getClassName());
        return Robolectric.buildActivity(MessagingActivity1.class, chat).setup().get();
    }

    /** Another app's SMS link (ACTION_SENDTO), opened in the activity the manifest names for it. */
    private MessagingActivity1 smsLink(String to, String body) {
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse(to)).putExtra("sms_body", body);
        assertEquals(MessagingActivity1.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return Robolectric.buildActivity(MessagingActivity1.class, link).setup().get();
    }

    private static void send(MessagingActivity1 chat, String message) {
        ((TextView) chat.findViewById(R.id.messaging_edittext_content)).setText(message);
        chat.findViewById(R.id.imageButton1).performClick();
    }

    /** Waits for the free SMS count the chat shows, e.g. "[2/3]". */
    private static void hint(MessagingActivity1 chat, String count) {
        TextView text = (TextView) chat.findViewById(R.id.messaging_edittext_content);
        Backends.waitFor(count, () -> text.getHint().toString().endsWith(count));
    }

    private static void click(ListView list, Predicate<Object> which) {
        for (int i = 0; i < list.getCount(); i++) {
            if (which.test(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    private static ShadowSmsManager.TextMultipartParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** Android reporting the last SMS's outcome: its sent PendingIntent fired at the manifest's receiver. */
    private void smsOutcome(int resultCode) throws Exception {
        PendingIntent sent = lastSms().getSentIntents().get(0);
        Intent intent = shadowOf(sent).getSavedIntent();
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            app.registerReceiver((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance(),
                    new IntentFilter(intent.getAction()));
        }
        sent.send(app, resultCode, null, (pi, i, code, data, extras) -> { }, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The network delivering an SMS: Android puts it in the inbox, whose store tells observers. */
    private void smsArrives(String from, String body) {
        lastSmsDate = Math.max(System.currentTimeMillis(), lastSmsDate + 1);
        ContentValues sms = new ContentValues();
        sms.put("address", from);
        sms.put("body", body);
        sms.put("date", lastSmsDate);
        sms.put("date_sent", lastSmsDate);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
    }

    /** The next service intent the app started with this action (Android would deliver it). */
    private Intent startedService(String action) {
        Intent[] started = new Intent[1];
        Backends.waitFor(action, () -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && action.equals(started[0].getAction()));
        return started[0];
    }

    /** The visible texts of a list's rows, each followed by "|". */
    private static String shown(Activity screen, int listId) {
        ListView list = (ListView) screen.findViewById(listId);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), texts);
        }
        return texts.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.append(((TextView) v).getText()).append('|');
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** offline_route as the server keeps it (GET settings with the account's session). */
    private static String serverSetting(Backends.Account a) throws Exception {
        try (Scanner in = new Scanner(new URL(Backends.rest().baseUrl() + "settings?session_key=" + a.sessionKey).openStream(), "UTF-8")) {
            Matcher m = Pattern.compile("\"offline_route\":\"([^\"]*)\"").matcher(in.useDelimiter("\\A").next());
            return m.find() ? m.group(1) : null;
        }
    }
}
