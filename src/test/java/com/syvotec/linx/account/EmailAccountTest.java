package com.syvotec.linx.account;

import static com.syvotec.linx.Backends.click;
import static com.syvotec.linx.Backends.next;
import static com.syvotec.linx.Backends.waitFor;
import static com.syvotec.linx.account.RegisterTest.lastDialog;
import static com.syvotec.linx.account.RegisterTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.*;
import com.syvotec.linx.xmpp.XmppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** An e-mail registered from the account settings, then a log-in with it on a new phone. */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {

    /** Account settings -> e-mail -> Register; with pin, the mailed PIN entered through Verify. */
    static EmailRegistrationActivity registerEmail(String email, String password, boolean pin) {
        // The extra opens SettingsActivity straight on AccountSettingsFragment, so the fragment at
        // index 0 below is that one.
        Intent accounts = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AccountSettingsFragment.class.getName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, accounts).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        // The item at index 1 of the screen is taken as the e-mail entry, so reordering the
        // account preferences would click a different one.
        Preference emailItem = fragment.getPreferenceScreen().getPreference(1);
        // The click listener is called directly instead of clicking a list row; next() then waits
        // for the activity it starts.
        emailItem.getOnPreferenceClickListener().onPreferenceClick(emailItem);
        EmailRegistrationActivity reg = next(settings, EmailRegistrationActivity.class);
        type(reg, R.id.customEditText1, email);
        type(reg, R.id.customEditText2, password);
        type(reg, R.id.customEditText3, password);
        click(reg, R.id.button1);
        waitFor("the PIN asked for", () -> EmailRegistrationActivity.TAG_VERIFY.equals(reg.findViewById(R.id.button1).getTag()));
        if (pin) {
            click(reg, R.id.button1);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(d).getView()).setText(Backends.rest().lastEmailPin(email));
            // In this dialog the confirming button is BUTTON_NEGATIVE, not POSITIVE.
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // A verified address hides button1, which is what ends the wait.
            waitFor("verified", () -> reg.findViewById(R.id.button1).getVisibility() != android.view.View.VISIBLE);
        }
        return reg;
    }

    @Before
    public void forgetEarlierTests() {
        Backends.forgetApp();
    }

    @Test
    public void anEmailIsRegisteredFromTheAccountSettingsAndVerifiedWithTheMailedPin() {
        Backends.registerThroughApp("+639171230020", "mail" + System.nanoTime() % 100000, "Em", "Ail");
        registerEmail("em20@mail.example", "secret", true);
        assertEquals("em20@mail.example", CoreApplication.getPrefsValue("email"));
    }

    /** A new phone: nothing stored; splash -> opening -> login form. */
    static LoginActivity loginForm() {
        RegisterTest.newPhone();
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Two seconds of main-looper time let the splash's delayed move to the opening screen
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        OpeningScreenActivity opening = next(splash, OpeningScreenActivity.class);
        click(opening, R.id.activity_opening_screen_login);
        return next(opening, LoginActivity.class);
    }

    static void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.customEditText1, email);
        type(login, R.id.customEditText2, password);
        click(login, R.id.button1);
    }

    @Test
    public void aVerifiedEmailLogsInOnANewPhoneAndConnects() {
        Backends.Account a = Backends.registerThroughApp("+639171230021", "login" + System.nanoTime() % 100000, "Lo", "Gin");
        registerEmail("lo21@mail.example", "secret", true);

        LoginActivity login = loginForm();
        logIn(login, "lo21@mail.example", "secret");
        // The login is done once account a's unique id has come back into the prefs.
        waitFor("the profile", () -> a.uniqueId.equals(CoreApplication.getPrefsValue("unique_id")));
        // No stored preference value equals the typed password.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getAll().containsValue("secret")); // the password isn't kept
        assertEquals(a.userid, CoreApplication.getPrefsValue("account_username"));
        // The number is stored without its plus sign: "+639171230021" becomes "639171230021".
        assertEquals("639171230021", CoreApplication.getPrefsValue("min"));

        Intent connect = null;
        // Other services may be started before CONNECT, so started intents are taken one by one
        // until a CONNECT is found.
        while (connect == null || !XMPPService.ACTION_CONNECT.equals(connect.getAction())) {
            Intent[] i = new Intent[1];
            waitFor("CONNECT", () -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
            connect = i[0];
        }
        // The service is created with that intent and onStartCommand is run with flags 0 and
        // startId 1, as Android would do.
        ServiceController<XMPPService> xmpp = Robolectric.buildService(XMPPService.class, connect).create().startCommand(0, 1);
        try {
            next(login, IntroScreensActivity.class);
            assertEquals(XmppManager.CONNECTED, XmppManager.getInstance(login).getConnectionStatus());
        } finally {
            // The service is destroyed in finally, so it is torn down even when an assertion above
            // fails.
            xmpp.destroy();
        }
    }

    @Test
    public void anUnverifiedEmailIsRefusedAndAForgottenPasswordIsMailed() {
        Backends.registerThroughApp("+639171230022", "unver" + System.nanoTime() % 100000, "Un", "Ver");
        registerEmail("un22@mail.example", "secret", false);

        LoginActivity login = loginForm();
        logIn(login, "un22@mail.example", "secret");
        waitFor("the error", () -> login.getString(R.string.error_login_failed_not_verified).equals(lastDialog()));

        // The outbox size before the click is the index that the first new message will have.
        int sent = Backends.rest().outbox().size();
        click(login, R.id.textView2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("un22@mail.example");
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the mail", () -> Backends.rest().outbox().size() > sent);
        assertTrue(Backends.rest().outbox().get(sent).startsWith("MAIL to un22@mail.example"));
    }
}
