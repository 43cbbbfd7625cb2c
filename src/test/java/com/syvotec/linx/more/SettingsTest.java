/*
 * Tests Settings, the account actions and the bundled documents, and holds the static helpers that
 * MoreTabTest imports. home() registers a fresh user through the app, wires XMPPService binding
 * and opens MainActivity on its More tab; more(), next() and started() move between screens by
 * consuming the queue of started activities in order, so every start a step makes must be taken
 * before the next one is checked. header() and tap() drive PreferenceActivity headers and
 * preference rows, answer() checks and dismisses the latest dialog, and server() calls the REST
 * backend with the current session key.
 */
package com.syvotec.linx.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.*;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Settings, the account (log out, delete, the API dialog) and the bundled documents. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A new account, signed in; the home screen on its More tab (XMPPService binds as on a device). */
    static MainActivity home() {
        // nanoTime % 9000000 plus 1000000 keeps the suffix at seven digits (234567 gives 1234567),
        // so repeated calls register different numbers and usernames.
        Backends.registerThroughApp("+63917" + (1000000 + System.nanoTime() % 9000000), "u" + System.nanoTime() % 1000000000L, "Ann", "Lee");
        Application app = RuntimeEnvironment.getApplication();
        // Binding XMPPService hands back the binder of a real created service, so the app's
        // service connection is called as on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
                Robolectric.buildService(XMPPService.class).create().get().onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Navigation item 3 is the More tab; idle() lets the tab switch finish.
        main.getSupportActionBar().setSelectedNavigationItem(3);
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a cell of the More grid and opens the screen it starts. */
    static <T extends Activity> T more(MainActivity main, int item, Class<T> screen) {
        ((GridView) main.findViewById(R.id.gridview)).performItemClick(null, item, item);
        return next(screen);
    }

    /** Opens the screen the app starts next, which must be screen. */
    static <T extends Activity> T next(Class<T> screen) {
        // peekNextStartedActivity leaves the start in the queue; started() below then removes it.
        Backends.waitFor(screen.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = started();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // Building with the started intent keeps its extras for the new screen.
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    static Intent started() {
        // Pops the oldest queued activity start, or returns null when none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps a settings header; returns the fragment it shows, if any. */
    static PreferenceFragment header(SettingsActivity s, String title) {
        // Clicks every header whose title matches, not only the first.
        for (int i = 0; i < s.getListAdapter().getCount(); i++) {
            if (title.equals(((PreferenceActivity.Header) s.getListAdapter().getItem(i)).title)) {
                s.onHeaderClick((PreferenceActivity.Header) s.getListAdapter().getItem(i), i);
            }
        }
        idle();
        // Returns the first fragment the manager holds, or null when it holds none, as when a
        // header starts another app instead.
        return s.getFragmentManager().getFragments().isEmpty() ? null : (PreferenceFragment) s.getFragmentManager().getFragments().get(0);
    }

    static void tap(PreferenceFragment f, Object keyOrIndex) {
        PreferenceScreen screen = f.getPreferenceScreen();
        // A String is looked up as a key, anything else is cast to Integer as a top-level index;
        // other types throw ClassCastException.
        Preference p = keyOrIndex instanceof String ? f.findPreference((String) keyOrIndex) : screen.getPreference((Integer) keyOrIndex);
        // The root adapter flattens nested groups, so the row is found by identity and clicked at
        // its adapter position; a preference not in the adapter is never clicked.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == p) {
                screen.onItemClick(null, null, i, i);
            }
        }
        idle();
    }

    static void answer(String message, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails before clicking if the latest dialog's trimmed message differs.
        assertEquals(message, shadowOf(d).getMessage().toString().trim());
        d.getButton(button).performClick();
        idle();
    }

    /** A request to the server as the signed-in user (or with the given session key). */
    static String server(String method, String path, String... key) throws Exception {
        // Adds session_key with "&" or "?" as the path needs: "settings?auto_invite=1" becomes
        // "settings?auto_invite=1&session_key=K". A passed key replaces the signed-in one.
        HttpURLConnection c = (HttpURLConnection) new URL(Backends.rest().baseUrl() + path + (path.contains("?") ? "&" : "?")
                + "session_key=" + (key.length > 0 ? key[0] : CoreApplication.getSessionKey())).openConnection();
        c.setRequestMethod(method);
        // Codes of 400 and above read the error stream, so error bodies are returned as text
        // rather than thrown.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static int messagesFromBob() {
        // Counts stored chat messages whose jid is the test contact's.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                DatabaseClassifier.ChatMessagesDB.CONTENT_URI, null, "jid = 'bob@chat.example'", null, null)) {
            return c.getCount();
        }
    }

    /**
     * Stores a message from the test contact with the given device date straight into the
     * database.
     */
    private static void received(long date) {
        MessageItem m = new MessageItem();
        m.jid = "bob@chat.example";
        m.device_date = date;
        DatabaseUtils.addChatMessageToDB(m);
    }

    private static String page(Activity a) {
        // The URL the document WebView loaded last.
        return shadowOf((WebView) a.findViewById(R.id.activity_document_webview)).getLastLoadedUrl();
    }

    private static String feedbackAddress() {
        // The started intent is a chooser; the real e-mail intent sits in EXTRA_INTENT and its
        // first recipient is returned.
        return ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
    }

    @Before
    public void forgetEarlierTests() {
        Backends.forgetApp();
    }

    @Test
    public void settingsComeFromAndGoToTheServerAndTheHistoryLimitTrimsChats() throws Exception {
        MainActivity main = home();
        // Changed on the server before Settings opens, so the app must fetch it.
        server("PUT", "settings?auto_invite=1"); // set on another phone
        for (long d = 1; d <= 3; d++) {
            received(d);
        }
        SettingsActivity settings = more(main, 1, SettingsActivity.class);
        Backends.waitFor("the server's settings", () -> CoreApplication.getBooleanPrefsValue("auto_invite", false));
        assertTrue(((CheckBoxPreference) header(settings, "Accounts").findPreference("auto_invite")).isChecked());

        PreferenceFragment messages = header(settings, "Messages");
        tap(messages, "delete_old_switch"); // on by default: now off
        tap(messages, "chat_messages_limit");
        ViewGroup picker = (ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
        EditText limit = (EditText) picker.getChildAt(1);
        // Holding "+" for 200 ms records some value; after the cancel and a further second it must
        // be unchanged, which shows the stepping stopped.
        picker.getChildAt(0).performLongClick(); // "+" held steps on until the gesture is cancelled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        String held = limit.getText().toString();
        picker.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(held, limit.getText().toString());
        limit.setText("2");
        // A key-up after the text change stands for typing the digit.
        limit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2 messages per conversation", messages.findPreference("chat_messages_limit").getSummary());
        // With the switch off the new limit trims nothing yet.
        assertEquals(3, messagesFromBob());
        tap(messages, "delete_old_switch");
        // Turning the switch on trims the three messages down to the limit of two.
        assertEquals(2, messagesFromBob());
        received(4);
        // A fourth message is trimmed on arrival as well.
        assertEquals(2, messagesFromBob());

        tap(messages, "offline_route"); // SMS when offline: on since the first start, now off
        // Gives every media source empty info so the tone preference can load a summary.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the phone's tones
        assertTrue(header(settings, "Notifications").findPreference("notification_message_tone").getSummary().length() > 0);
        settings.onBackPressed();
        // Leaving Settings uploads them; the switched-off offline route reads as an empty string,
        // and the server-set auto_invite must survive the upload.
        Backends.waitFor("the settings on the server", () -> server("GET", "settings").contains("\"offline_route\":\"\""));
        assertTrue(server("GET", "settings").contains("\"auto_invite\":\"1\""));
    }

    @Test
    public void logOutNeedsAVerifiedEmail() throws Exception {
        MainActivity main = home();
        // Kept to compare with min_backup after logout.
        String min = CoreApplication.getPrefsValue("min");
        tap(header(more(main, 1, SettingsActivity.class), "Accounts"), "logout");
        answer("Please register your email address to log out.", AlertDialog.BUTTON_POSITIVE);
        assertEquals(EmailRegistrationActivity.class.getName(), started().getComponent().getClassName());

        String email = "ann" + System.nanoTime() + "@mail.example";
        boolean[] registered = { false };
        // A one-element array lets the callback set a flag the lambda below can read.
        RestUtil.registerEmail(main, email, "pw", false, r -> registered[0] = true, e -> { });
        Backends.waitFor("registered, not yet verified", () -> registered[0]);
        PreferenceFragment accounts = header(more(main, 1, SettingsActivity.class), "Accounts");
        Backends.waitFor("the e-mail from the server", () -> email.equals(CoreApplication.getPrefsValue("email")));
        tap(accounts, "logout");
        // The logout check waits for the server, so the dialog appears later.
        Backends.waitFor("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answer("Please verify your email address to log out.", AlertDialog.BUTTON_NEGATIVE);

        // Verifies the address with the pin the server sent, as the e-mail link would.
        server("PUT", "email?pin=" + Backends.rest().lastEmailPin(email));
        tap(accounts, "logout");
        Backends.waitFor("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answer("Are you sure you want to log out?", AlertDialog.BUTTON_POSITIVE);
        OpeningScreenActivity opening = next(OpeningScreenActivity.class);
        assertEquals(opening.getString(R.string.opening_logged_out),
                ((TextView) opening.findViewById(R.id.activity_opening_screen_message)).getText().toString());
        assertEquals(null, CoreApplication.getPrefsValue("session_key"));
        // The value of "min" must be kept as "min_backup" after logout.
        assertEquals(min, CoreApplication.getPrefsValue("min_backup")); // for the next login
    }

    @Test
    public void deletingTheAccountRemovesItOnTheServerAndWipesThePhoneAsTheDebugDialogDoes() throws Exception {
        SettingsActivity settings = more(home(), 1, SettingsActivity.class);
        // Kept so the server can be asked with the old session after the delete.
        String key = CoreApplication.getSessionKey();
        received(1);
        tap(header(settings, "Accounts"), "delete_account");
        answer("Are you sure you want to delete your account? This is going to delete your account permanently.", AlertDialog.BUTTON_POSITIVE);
        next(OpeningScreenActivity.class);
        assertEquals(0, messagesFromBob());
        assertEquals(null, CoreApplication.getPrefsValue("account_username"));
        // The old key must be refused, showing the account is gone on the server.
        assertTrue(server("GET", "profile", key).contains("invalid-session"));

        received(2);
        // The API dialog must wipe local data too: a message stored after the delete must be gone
        // afterwards.
        settings.showEditAPIDialog(); // the developer's: another API and XMPP host, then start over
        ViewGroup fields = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText("http://127.0.0.1:9");
        ((EditText) fields.getChildAt(1)).setText("localhost");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(OpeningScreenActivity.class);
        assertEquals(0, messagesFromBob());
        // The stored API URL gains a trailing slash.
        assertEquals("http://127.0.0.1:9/", CoreApplication.getPrefsValue("linx_api_url"));
        assertEquals("localhost", CoreApplication.getPrefsValue("linx_xmpp_host"));
    }

    @Test
    public void documentsAreBundledPagesAndTellAFriendAndFeedbackGoToOtherApps() {
        SettingsActivity settings = more(home(), 1, SettingsActivity.class);
        PreferenceFragment about = header(settings, "About");
        // Entries 1 and 2 of About open bundled pages in DocumentWebViewActivity.
        tap(about, 1);
        assertEquals("file:///android_asset/terms.html", page(next(DocumentWebViewActivity.class)));
        tap(about, 2);
        assertEquals("file:///android_asset/privacy.html", page(next(DocumentWebViewActivity.class)));
        PreferenceFragment faq = header(settings, "FAQ");
        tap(faq, "pref_faq");
        assertEquals(Intent.ACTION_VIEW, started().getAction()); // online: the browser
        // With no active network the FAQ falls back to its bundled page.
        shadowOf(settings.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(faq, "pref_faq");
        assertEquals("file:///android_asset/faq.html", page(next(DocumentWebViewActivity.class)));
        CreateChatroomActivity create = Robolectric.buildActivity(CreateChatroomActivity.class,
                new Intent(settings, CreateChatroomActivity.class).putExtra("isRoot", true)).setup().get();
        PreferenceFragment form = (PreferenceFragment) create.getFragmentManager().getFragments().get(0);
        // Clicking the preference's own view opens the chat room terms inside this activity.
        form.findPreference(CoreApplication.PREF_KEY_CHATROOM_TERMS_OF_SERVICE).getView(null, (ViewGroup) form.getView()).performClick();
        // Runs the queued fragment transaction so the WebView is attached before page() reads it.
        create.getFragmentManager().executePendingTransactions();
        assertEquals("file:///android_asset/chatroom_terms.html", page(create));

        header(settings, "Tell a Friend");
        // Tell a Friend shares text naming the user and an ID.
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi, Ann Lee ID: "));
        header(settings, "Feedback");
        assertEquals("feedback@linx.example", feedbackAddress());
        for (int launch = 0; launch < 10; launch++) { // the tenth start asks for feedback
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
        }
        // The next MainActivity after ten splash starts shows the feedback prompt, whose positive
        // button opens the same e-mail chooser.
        Robolectric.buildActivity(MainActivity.class).setup();
        answer("Enjoying Linx? Tell us what you think.", AlertDialog.BUTTON_POSITIVE);
        assertEquals("feedback@linx.example", feedbackAddress());
    }
}
