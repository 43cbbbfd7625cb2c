/*
 * Each test clears the app, sets sign-in preferences, starts SplashScreenActivity, lets two
 * seconds of main-looper time pass and checks which activity the finishing splash started.
 */
package com.syvotec.linx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.syvotec.linx.Backends;
import com.syvotec.linx.core.CoreApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The start chain: where the splash screen sends a new user, and a signed-in one. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    private static String next(Activity a) {
        // Class name of the next activity a started; it throws if a started none.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static String afterSplash() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Two seconds of looper time let the splash's delayed start run; the splash must be
        // finishing afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        return next(splash);
    }

    @Before
    public void forgetEarlierTests() {
        Backends.forgetApp();
    }

    @Test
    public void aNewUserGetsTheOpeningScreen() {
        assertEquals(OpeningScreenActivity.class.getName(), afterSplash());
    }

    @Test
    public void aSignedInUserGetsTheIntroOnceThenTheMainScreen() {
        // An account name, a password in the SKEY: form and a unique id, with no first_time value,
        // lead to the intro.
        CoreApplication.putPrefsValue("account_username", "u1");
        CoreApplication.putPrefsValue("account_password", "SKEY:k");
        CoreApplication.putPrefsValue("unique_id", "ann");
        assertEquals(IntroScreensActivity.class.getName(), afterSplash());

        // Once first_time is false the same preferences lead to MainActivity.
        CoreApplication.putPrefsValue("first_time", false);
        assertEquals(MainActivity.class.getName(), afterSplash());

        // paused and resumed within its delay, the splash still starts it once
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().resume().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), next(splash));
        // Nothing further was started: the pause and resume didn't queue a second start.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aSignedInUserWithoutProfileCreatesOne() {
        CoreApplication.putPrefsValue("account_username", "u1");
        CoreApplication.putPrefsValue("account_password", "SKEY:k");
        // Without unique_id the signed-in user is sent to CreateProfileActivity.
        assertEquals(CreateProfileActivity.class.getName(), afterSplash());
    }
}
