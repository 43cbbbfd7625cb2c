package com.syvotec.linx.account;

import static com.syvotec.linx.Backends.click;
import static com.syvotec.linx.Backends.next;
import static com.syvotec.linx.Backends.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.ui.CodeVerifyActivity;
import com.syvotec.linx.ui.CompleteProfileActivity;
import com.syvotec.linx.ui.OpeningScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 2: a REST call refused with 401 sends the user to renew the session with a new SMS PIN. */
@RunWith(RobolectricTestRunner.class)
public class RenewSessionTest {

    @Test
    public void aRefusedSessionIsRenewedWithANewPinAndTheUserGoesBack() {
        Backends.Account a = Backends.registerThroughApp("+639171230010", "renew" + System.nanoTime() % 100000, "Rene", "Wu");
        CoreApplication.putPrefsValue("session_key", "dropped-by-the-server");

        CompleteProfileActivity game = Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
        ActivityController<OpeningScreenActivity> opening = Robolectric.buildActivity(OpeningScreenActivity.class,
                nextIntent(game)).setup();
        assertTrue(game.isFinishing());
        TextView message = (TextView) opening.get().findViewById(R.id.activity_opening_screen_message);
        assertEquals(View.VISIBLE, message.getVisibility());

        int sent = Backends.rest().outbox().size();
        click(opening.get(), R.id.activity_opening_screen_renew);
        CodeVerifyActivity verify = next(opening.get(), CodeVerifyActivity.class);
        opening.pause().stop();
        waitFor("the new PIN", () -> Backends.rest().outbox().size() > sent);
        RegisterTest.type(verify, R.id.register_edittext_phone_number, Backends.rest().lastPin(a.mobile));
        click(verify, R.id.activity_register_button_next);
        waitFor("renewed", verify::isFinishing);

        String key = CoreApplication.getSessionKey();
        assertNotEquals(a.sessionKey, key);
        assertEquals("SKEY:" + key, CoreApplication.getPrefsValue("account_password"));
        opening.restart().resume();
        assertTrue(opening.get().isFinishing());
        Robolectric.buildActivity(CompleteProfileActivity.class).setup(); // the call goes through now
        waitFor("the setting saved", () -> CoreApplication.getBooleanPrefsValue("chatlinx", false));
    }

    private static android.content.Intent nextIntent(android.app.Activity a) {
        android.content.Intent[] i = new android.content.Intent[1];
        waitFor("the opening screen", () -> (i[0] = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(OpeningScreenActivity.class.getName(), i[0].getComponent().getClassName());
        return i[0];
    }
}
