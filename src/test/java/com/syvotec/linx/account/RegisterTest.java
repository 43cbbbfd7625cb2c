package com.syvotec.linx.account;

import static com.syvotec.linx.Backends.click;
import static com.syvotec.linx.Backends.next;
import static com.syvotec.linx.Backends.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import com.syvotec.linx.ui.CodeVerifyActivity;
import com.syvotec.linx.ui.CreateProfileActivity;
import com.syvotec.linx.ui.OpeningScreenActivity;
import com.syvotec.linx.ui.RegisterActivity;
import com.syvotec.linx.ui.SplashScreenActivity;
import com.syvotec.linx.xmpp.util.JidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;

/** Job 1: a new user registers a mobile number and validates it with the PIN sent by SMS. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String lastDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    /** A new phone: nothing stored, the app pointed at the stand-ins. */
    static void newPhone() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Backends.pointApp();
        JidUtils.clearAccountData();
    }

    /** From the splash screen of a new phone to the register form, its country list filled in. */
    static RegisterActivity registerForm() {
        newPhone();
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        OpeningScreenActivity opening = next(splash, OpeningScreenActivity.class);
        click(opening, R.id.activity_opening_screen_register);
        RegisterActivity register = next(opening, RegisterActivity.class);
        waitFor("the form", () -> register.findViewById(R.id.activity_register_button_next).isEnabled()
                && ReflectionHelpers.getField(register, "registrationToken") != null);
        return register;
    }

    /** The user picks the Philippines and types the number. */
    static void enterNumber(RegisterActivity register, String number) {
        Spinner countries = (Spinner) register.findViewById(R.id.activity_register_country_spinner);
        for (int i = 0; i < countries.getCount(); i++) {
            if ("PH".equals(((HashMap<?, ?>) countries.getItemAtPosition(i)).get("country_locale"))) {
                countries.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        type(register, R.id.register_edittext_phone_number, number);
    }

    @Test
    public void aNewNumberIsValidatedWithTheSmsPinAndTheUserCreatesAProfile() {
        RegisterActivity register = registerForm();
        enterNumber(register, "9171230001");
        assertEquals("+639171230001", ((TextView) register.findViewById(R.id.register_edittext_phone_number)).getText().toString());
        click(register, R.id.activity_register_button_next);
        CodeVerifyActivity verify = next(register, CodeVerifyActivity.class);
        assertEquals("639171230001", CoreApplication.getPrefsValue("min"));

        type(verify, R.id.register_edittext_phone_number, Backends.rest().lastPin("639171230001"));
        click(verify, R.id.activity_register_button_next);
        next(verify, CreateProfileActivity.class);
        String key = CoreApplication.getSessionKey();
        assertTrue(key != null && !key.isEmpty());
        assertEquals("SKEY:" + key, CoreApplication.getPrefsValue("account_password"));
        assertTrue(CoreApplication.getPrefsValue("userid").startsWith("u"));
    }

    /** Register the number and reach the PIN screen. */
    static CodeVerifyActivity verifyScreen(String number) {
        RegisterActivity register = registerForm();
        enterNumber(register, number);
        click(register, R.id.activity_register_button_next);
        return next(register, CodeVerifyActivity.class);
    }

    @Test
    public void nextStaysOffForAnEmptyOrInvalidNumber() {
        RegisterActivity register = registerForm();
        enterNumber(register, "91712");
        assertFalse(register.findViewById(R.id.activity_register_button_next).isEnabled());
        type(register, R.id.register_edittext_phone_number, "");
        assertFalse(register.findViewById(R.id.activity_register_button_next).isEnabled());
    }

    @Test
    public void aWrongPinIsRefused() {
        CodeVerifyActivity verify = verifyScreen("9171230002");
        String pin = Backends.rest().lastPin("639171230002");
        type(verify, R.id.register_edittext_phone_number, pin.equals("1111") ? "2222" : "1111");
        click(verify, R.id.activity_register_button_next);
        waitFor("the error", () -> verify.getString(R.string.dialog_validation_failed).equals(lastDialog()));
        assertEquals(null, shadowOf(verify).getNextStartedActivity());
        assertEquals(null, CoreApplication.getSessionKey());
    }

    /** The phone's SMS inbox: the stand-in's SMS texts, newest first. */
    public static class SmsInbox extends ContentProvider {
        static final java.util.List<String> bodies = new java.util.ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String body : bodies) {
                Object[] row = new Object[projection.length];
                row[java.util.Arrays.asList(projection).indexOf("body")] = body;
                c.addRow(row);
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void resendSendsANewPinWhichTheSmsWatcherFillsIn() {
        CodeVerifyActivity verify = verifyScreen("9171230003");
        int sent = Backends.rest().outbox().size();
        click(verify, R.id.activity_register_guide);
        waitFor("a new PIN", () -> Backends.rest().outbox().size() > sent);

        Robolectric.buildContentProvider(SmsInbox.class).create("sms");
        SmsInbox.bodies.clear();
        String sms = Backends.rest().outbox().get(sent);
        SmsInbox.bodies.add(sms.substring(sms.indexOf(": ") + 2));
        verify.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        next(verify, CreateProfileActivity.class);
        assertTrue(CoreApplication.getSessionKey() != null);
    }

    /** The number is registered already (from another phone): the dialog's choices. */
    static RegisterActivity duplicateDialog(String number) {
        verifyScreen(number);
        RegisterActivity register = registerForm();
        enterNumber(register, number);
        click(register, R.id.activity_register_button_next);
        waitFor("the dialog", () -> register.getString(R.string.error_already_registered).equals(lastDialog()));
        return register;
    }

    @Test
    public void aKnownNumberChoosesANewPinOrToEnterThePin() {
        RegisterActivity register = duplicateDialog("9171230004");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // New PIN
        CodeVerifyActivity verify = next(register, CodeVerifyActivity.class);
        assertTrue(verify.getIntent().getBooleanExtra("new_pin", false));
        type(verify, R.id.register_edittext_phone_number, Backends.rest().lastPin("639171230004"));
        click(verify, R.id.activity_register_button_next);
        next(verify, CreateProfileActivity.class);

        register = duplicateDialog("9171230005");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Enter PIN
        verify = next(register, CodeVerifyActivity.class);
        assertFalse(verify.getIntent().getBooleanExtra("new_pin", false));
    }
}
