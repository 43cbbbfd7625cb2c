/*
 * Drives registration through Robolectric, from the splash to the register form, then the SMS PIN
 * screen, then profile creation, and checks what each step leaves in the preferences. registerForm
 * clears the preferences and account data, walks the screens and waits for the form's
 * registrationToken. It then picks the country whose locale is "PH" and types the number.
 * verifyScreen and duplicateDialog build on registerForm, so each of them starts from an empty
 * phone. PINs are read back with rest().lastPin for the number, and lastDialog reads the message
 * of the alert dialog on screen. The last test plants a refused session key and follows its
 * renewal through the opening screen and a new PIN.
 */
package com.syvotec.linx.account;

import static com.syvotec.linx.Backends.click;
import static com.syvotec.linx.Backends.next;
import static com.syvotec.linx.Backends.rest;
import static com.syvotec.linx.Backends.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.ui.*;
import com.syvotec.linx.xmpp.util.JidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** A mobile number registered with the SMS PIN; a refused session renewed. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * The same two ids serve the PIN screen too: enterPin types the PIN into NUMBER and presses
     * NEXT on CodeVerifyActivity.
     */
    static final int NUMBER = R.id.register_edittext_phone_number, NEXT = R.id.activity_register_button_next;

    /**
     * Casts whatever view has that id, so an id missing from the activity's layout gives a
     * NullPointerException, and a view that is not a TextView gives a ClassCastException.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Yields null when no alert dialog exists or the latest one is hidden, so waitFor predicates
     * that compare it with equals keep polling instead of throwing.
     */
    static String lastDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    /** A new phone: nothing stored, the app pointed at the stand-ins. */
    static void newPhone() {
        // commit writes synchronously, so the screens opened next already see empty preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Backends.pointApp();
        JidUtils.clearAccountData();
    }

    /** Splash -> opening -> register form (countries listed, token fetched); the Philippines picked, number typed. */
    static RegisterActivity registerForm(String number) {
        newPhone();
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Runs the main-looper tasks due within two seconds, including any delayed work the splash
        // posts, before the opening screen is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        OpeningScreenActivity opening = next(splash, OpeningScreenActivity.class);
        click(opening, R.id.activity_opening_screen_register);
        RegisterActivity register = next(opening, RegisterActivity.class);
        // The token is read by reflection on each poll. The country spinner is only read after
        // this wait returns.
        waitFor("the form", () -> ReflectionHelpers.getField(register, "registrationToken") != null);
        Spinner countries = (Spinner) register.findViewById(R.id.activity_register_country_spinner);
        // Each spinner item is a Map with a "country_locale" entry. The loop does not break, so
        // the last "PH" item wins, and if there is none the selection stays unchanged.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("PH".equals(((Map<?, ?>) countries.getItemAtPosition(i)).get("country_locale"))) {
                countries.setSelection(i);
            }
        }
        // Lets the selection's main-looper work run before the number is typed; the first test
        // shows the effect, with "9171230001" reading back as "+639171230001".
        shadowOf(Looper.getMainLooper()).idle();
        type(register, NUMBER, number);
        return register;
    }

    /**
     * Submits the form and returns the PIN screen that the submission opened.
     */
    static CodeVerifyActivity verifyScreen(String number) {
        RegisterActivity register = registerForm(number);
        click(register, NEXT);
        return next(register, CodeVerifyActivity.class);
    }

    static void enterPin(CodeVerifyActivity verify, String pin) {
        type(verify, NUMBER, pin);
        click(verify, NEXT);
    }

    @Before
    public void forgetEarlierTests() {
        Backends.forgetApp();
    }

    @Test
    public void aNewNumberIsValidatedWithTheSmsPinAndOpensTheProfile() {
        RegisterActivity register = registerForm("9171230001");
        // The field holds the national number with the Philippine "+63" code in front.
        assertEquals("+639171230001", ((TextView) register.findViewById(NUMBER)).getText().toString());
        click(register, NEXT);
        CodeVerifyActivity verify = next(register, CodeVerifyActivity.class);
        // The stored "min" drops the plus sign, and lastPin below is keyed by that same form.
        assertEquals("639171230001", CoreApplication.getPrefsValue("min"));
        enterPin(verify, rest().lastPin("639171230001"));
        next(verify, CreateProfileActivity.class);
        // The account password is the session key behind an "SKEY:" prefix.
        assertEquals("SKEY:" + CoreApplication.getSessionKey(), CoreApplication.getPrefsValue("account_password"));
        assertNotNull(CoreApplication.getPrefsValue("userid"));
    }

    @Test
    public void nextStaysOffForAnInvalidOrEmptyNumber() {
        // Five digits are too short for Next to be enabled, and emptying the field keeps it
        // disabled.
        RegisterActivity register = registerForm("91712");
        assertFalse(register.findViewById(NEXT).isEnabled());
        type(register, NUMBER, "");
        assertFalse(register.findViewById(NEXT).isEnabled());
    }

    @Test
    public void aWrongPinIsRefused() {
        CodeVerifyActivity verify = verifyScreen("9171230002");
        // Picks a PIN that cannot match the real one: "2222" when the real PIN is "1111",
        // otherwise "1111".
        enterPin(verify, rest().lastPin("639171230002").equals("1111") ? "2222" : "1111");
        waitFor("the error", () -> verify.getString(R.string.dialog_validation_failed).equals(lastDialog()));
        // A refused PIN starts no activity and leaves no session key.
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertNull(CoreApplication.getSessionKey());
    }

    /** The phone's SMS inbox, holding the SMS texts the stand-in sent. */
    public static class SmsInbox extends ContentProvider {
        /**
         * Static, so the test can fill it while the provider instance built at the authority "sms"
         * reads it; the test clears it first so only the newest SMS is listed.
         */
        static final java.util.List<String> bodies = new java.util.ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row per stored body, with every column null except "body". A projection
         * without "body" makes indexOf return -1, which throws ArrayIndexOutOfBoundsException.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            for (String body : bodies) {
                Object[] row = new Object[columns.length];
                row[java.util.Arrays.asList(columns).indexOf("body")] = body;
                c.addRow(row);
            }
            return c;
        }
        /**
         * Everything but query does nothing, returning null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void resendSendsANewPinWhichTheSmsWatcherFillsIn() {
        CodeVerifyActivity verify = verifyScreen("9171230003");
        // Counts the outbox before Resend, so get(sent) below is the first SMS sent afterwards.
        int sent = rest().outbox().size();
        click(verify, R.id.activity_register_guide);
        // The SMS can come before the app has the answer (the new tuserid the watcher needs).
        waitFor("a new PIN", () -> rest().outbox().size() > sent && !ShadowDialog.getLatestDialog().isShowing());
        Robolectric.buildContentProvider(SmsInbox.class).create("sms");
        String sms = rest().outbox().get(sent);
        SmsInbox.bodies.clear();
        // Keeps the text after the first ": ", so "Code: 1234" becomes "1234". Without a ": ",
        // indexOf gives -1 and only the first character is dropped.
        SmsInbox.bodies.add(sms.substring(sms.indexOf(": ") + 2));
        // The change notice on the inbox URI wakes the app's SMS watcher, which then queries
        // SmsInbox and fills in the PIN.
        verify.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        next(verify, CreateProfileActivity.class);
        assertNotNull(CoreApplication.getSessionKey());
    }

    /** The number is registered already (from another phone): the dialog's choices. */
    static RegisterActivity duplicateDialog(String number) {
        verifyScreen(number);
        RegisterActivity register = registerForm(number);
        click(register, NEXT);
        waitFor("the dialog", () -> register.getString(R.string.error_already_registered).equals(lastDialog()));
        return register;
    }

    @Test
    public void aKnownNumberChoosesANewPinOrToEnterThePin() {
        RegisterActivity register = duplicateDialog("9171230004");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // New PIN
        CodeVerifyActivity verify = next(register, CodeVerifyActivity.class);
        // The New PIN choice opens the PIN screen with new_pin set to true.
        assertTrue(verify.getIntent().getBooleanExtra("new_pin", false));
        enterPin(verify, rest().lastPin("639171230004"));
        next(verify, CreateProfileActivity.class);

        register = duplicateDialog("9171230005");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Enter PIN
        // Enter PIN opens the same screen without any new_pin extra.
        assertFalse(next(register, CodeVerifyActivity.class).getIntent().hasExtra("new_pin"));
    }

    @Test
    public void aRefusedSessionIsRenewedWithANewPinAndTheCallGoesThrough() {
        // nanoTime % 100000 gives each run a fresh user name suffix below 100000.
        Backends.Account a = Backends.registerThroughApp("+639171230010", "renew" + System.nanoTime() % 100000, "Re", "New");
        // Replaces the stored session key with one the server refuses, so the next server call
        // made by CompleteProfileActivity is turned away.
        CoreApplication.putPrefsValue("session_key", "dropped-by-the-server");
        CompleteProfileActivity caller = Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
        // A one-element array, because a lambda can only assign into an effectively final local.
        android.content.Intent[] renew = new android.content.Intent[1];
        // The activity the refused call starts is captured as the renew intent and then opened as
        // the opening screen.
        waitFor("the opening screen", () -> (renew[0] = shadowOf(caller).getNextStartedActivity()) != null);
        ActivityController<OpeningScreenActivity> opening = Robolectric.buildActivity(OpeningScreenActivity.class, renew[0]).setup();
        assertTrue(opening.get().findViewById(R.id.activity_opening_screen_message).isShown());

        int sent = rest().outbox().size();
        click(opening.get(), R.id.activity_opening_screen_renew);
        CodeVerifyActivity verify = next(opening.get(), CodeVerifyActivity.class);
        // The opening screen goes to the background while the PIN screen is in front, so the
        // restart below exercises its return path.
        opening.pause().stop();
        waitFor("the new PIN", () -> rest().outbox().size() > sent);
        enterPin(verify, rest().lastPin(a.mobile));
        // The PIN screen finishes itself once the session is renewed.
        waitFor("renewed", verify::isFinishing);
        assertNotEquals(a.sessionKey, CoreApplication.getSessionKey());
        assertEquals("SKEY:" + CoreApplication.getSessionKey(), CoreApplication.getPrefsValue("account_password"));
        // Brought back after the renewal, the opening screen finishes.
        opening.restart().resume();
        assertTrue(opening.get().isFinishing());
        Robolectric.buildActivity(CompleteProfileActivity.class).setup();
        // A fresh CompleteProfileActivity now succeeds, which shows as the "chatlinx" preference
        // turning true.
        waitFor("the call goes through", () -> CoreApplication.getBooleanPrefsValue("chatlinx", false));
    }
}
