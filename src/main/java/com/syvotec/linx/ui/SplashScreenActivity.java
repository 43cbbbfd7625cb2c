/*
 * Routes the user at launch, based on stored credentials and preferences. If the XMPP user name or
 * password is empty, onResume picks the profile, code-verification or opening screen from saved
 * preference keys and finishes at once. Otherwise it waits SPLASH_TIMEOUT, starts the connect or
 * disconnect service action, and opens the intro or main screen. While the activity is started, a
 * receiver registered in onStart and unregistered in onStop turns connection-change broadcasts
 * into status text through updateStatusStr. Launch also clears the photo id map at most once a day
 * and deletes failed picture messages when no upload runs.
 */
package com.syvotec.linx.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.FeedbackThisApp;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.RateThisApp;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.Date;

/**
 * 
 * This activity is shown when the application launches.
 * 
 */
public class SplashScreenActivity extends Activity {

    /**
     * Delay in milliseconds before splashRunnable fires. It is posted only from onResume, and only
     * when both credentials are present.
     */
    private static final int SPLASH_TIMEOUT = 2000;

    private TextView tvStatus;

    /**
     * Created during construction on the main thread, so both the delayed navigation and the
     * posted status updates run on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Fires only if the activity stays resumed for the whole delay, because onPause removes it.
     * startMainActivity may already call finish itself in its register branch.
     */
    private final Runnable splashRunnable = new Runnable() {
        @Override
        public void run() {
            startMainActivity();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.f("linx-app", "");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        tvStatus = (TextView) findViewById(R.id.tvStatus);

        // Rate this app code
        RateThisApp.Config rateconfig = new RateThisApp.Config(5, 15);
        FeedbackThisApp.Config feedbackConfig = new FeedbackThisApp.Config(3, 10);
        // Both helpers are initialised here in onCreate, before their onStart calls in this
        // activity's onStart.
        RateThisApp.init(rateconfig);
        FeedbackThisApp.init(feedbackConfig);

        // delete Image cache every 24 hours
        deleteImageCache();
    }

    /**
     * Clears the photo id map when the stored timestamp is more than 86,400,000 ms (24 h) away
     * from now. The first run only records the current time. Deletion also records the current
     * time as the new timestamp.
     */
    private void deleteImageCache() {
        // delete Image cache every 24 hours.Using preference utils
        try {
            // A value of -1 is treated as "never recorded", so the first launch only stores the
            // time and deletes nothing.
            long lastUpdatedTime = CoreApplication
                    .getPrefsLongValue("pref_key_image_cached_last_updated_time");
            long currentTime = new Date().getTime();
            if (lastUpdatedTime == -1) {
                CoreApplication.putPrefsValue("pref_key_image_cached_last_updated_time",
                        new Date().getTime());
            } else {
                // The absolute difference is used, so a clock set backwards by more than a day
                // also triggers a clear. Example: last = 1,000 and now = 86,402,000 gives
                // 86,401,000, which is more than 86,400,000, so the map is cleared.
                boolean moreThanDay = (Math.abs(currentTime - lastUpdatedTime) > (1000 * 60 * 60 * 24)) ? true
                        : false;
                Logger.f("PhotoId", "<moreThanDay> " + moreThanDay
                        + " Math.abs(currentTime -lastUpdatedTime): "
                        + Math.abs(currentTime - lastUpdatedTime) + " <diff> "
                        + (currentTime - lastUpdatedTime));
                if (moreThanDay) {
                    // The timestamp is moved only after the delete returns. If the delete throws,
                    // the catch skips the update and the next launch tries again.
                    DatabaseUtils.deletePhotoIdMapEntries();
                    CoreApplication.putPrefsValue("pref_key_image_cached_last_updated_time",
                            currentTime);
                }
            }
        } catch (Exception e) {
            // Any failure is only printed, so a cache problem never stops the launch.
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop. Status broadcasts are only handled between
        // onStart and onStop.
        IntentFilter intentFilter = new IntentFilter(
                "com.syvotec.linx.action.XMPP.CONNECTION_CHANGED");
        registerReceiver(mXmppreceiver, intentFilter);
        // Rate this app code
        RateThisApp.onStart(this);
        FeedbackThisApp.onStart(this);

        Logger.f("linx-app", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.f("linx-app", "");

        // Both values must be non-empty to take the splash-and-continue path. Otherwise the user
        // is sent to an onboarding screen.
        String username = JidUtils.getAccountUserName();
        String password = JidUtils.getUserPw();

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(CoreApplication.getContext());
            // Read user's details.Also session key is read for retaining the
            // session.
            String verifiedMin = prefs.getString("userid", null);
            String min = prefs.getString("min", null);
            String sessionKey = prefs.getString("session_key", null);
            // Order of checks: a saved session key wins even when userid and min are also present.
            // Both userid and min are needed for code verification. Anything else goes to the
            // opening screen.
            if (!TextUtils.isEmpty(sessionKey)) {
                Intent i = new Intent(this, CreateProfileActivity.class);
                startActivity(i);
            } else if (!TextUtils.isEmpty(verifiedMin) && !TextUtils.isEmpty(min)) {
                Intent i = new Intent(this, CodeVerifyActivity.class);
                startActivity(i);
            } else {
                Intent i = new Intent(this, OpeningScreenActivity.class);
                startActivity(i);
            }

            // Removes the splash from the back stack. The rest of onResume still runs after this
            // call.
            finish();
        } else {
            // Credentials are present here. The runnable is posted fresh on every resume, so
            // coming back restarts the full delay.
            Logger.d("onCreate <isConnectedOrConnecting> "
                    + Connectivity.isConnectedOrConnecting(this) + " <isConnected> "
                    + Connectivity.isConnected(this));

            // to give some power nap.
            handler.postDelayed(splashRunnable, SPLASH_TIMEOUT);
        }

        // Failed picture messages are only deleted while no upload is running.
        if (!UploadService.isRunning()) {
            DatabaseUtils.deleteFailedPictureMessages();
        }

        Logger.d("");

        // Seeds the status label from the last state saved under XMPPService.KEY_NEW_STATE, with 0
        // used when nothing is saved.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int stat = prefs.getInt(XMPPService.KEY_NEW_STATE, 0);

        // Skipping DISCONNECTED keeps the toast in updateStatusStr from firing for that stored
        // state at launch. A stored DISCONNECTING still toasts.
        if (stat != XmppManager.DISCONNECTED) {
            updateStatusStr(stat, XmppManager.statusAsString(stat));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels pending navigation, so leaving during the splash does not open the next screen
        // in the background.
        handler.removeCallbacks(splashRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must stay paired with the register in onStart. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mXmppreceiver);
        Logger.f("linx-app", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.f("linx-app", "");
    }

    /**
     * Starts the main activity.
     */
    private void startMainActivity() {
        // Defaults to true when the key is absent, so a user with no flag stored sees the intro
        // screens.
        boolean isFirstTime = CoreApplication.getBooleanPrefsValue(
                "first_time", true);
        Logger.f("ABM", "isFirstTime ? " + isFirstTime);

        // If userid related preferences are missing in shared preferences in
        // that case redirect user to register page.
        String uniqueId = CoreApplication.getPrefsValue("unique_id");
        String firstName = CoreApplication.getPrefsValue("first_name");
        String lastName = CoreApplication.getPrefsValue("last_name");

        // Registration is forced only when all three values are empty. Any one non-empty value
        // counts as an existing profile.
        if (TextUtils.isEmpty(uniqueId) && TextUtils.isEmpty(firstName)
                && TextUtils.isEmpty(lastName)) {
            // Redirect to register page
            Intent i = new Intent(this, CreateProfileActivity.class);
            startActivity(i);
            finish();
        } else {

            // Connect/Disconnect to/from xmpp based on internet connection
            // availability.
            if (Connectivity.isConnectedOrConnecting(this)
                    || Connectivity.isConnected(this)) {
                // Connects when either connectivity check is true, and otherwise sends the
                // disconnect action to the same service entry point.
                CoreApplication.startServiceIntent(getApplicationContext(),
                        "com.syvotec.linx.action.CONNECT");
            } else {
                CoreApplication.startServiceIntent(getApplicationContext(),
                        "com.syvotec.linx.action.DISCONNECT");
            }

            // Neither this branch nor the MainActivity branch calls finish here. splashRunnable
            // finishes the splash right after this method returns.
            if (isFirstTime) {
                Intent introIntent = new Intent(this, IntroScreensActivity.class);
                introIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(introIntent);
            } else {
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    /**
     * Assigned when the activity is constructed, so it already exists when onStart registers it.
     */
    private final BroadcastReceiver mXmppreceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("<action> " + action);
            if (action.equals("com.syvotec.linx.action.XMPP.CONNECTION_CHANGED")) {
                // A missing state extra reads as 0.
                int status = intent.getIntExtra(XMPPService.KEY_NEW_STATE, 0);
                String connectionAction = intent
                        .getStringExtra(XMPPService.KEY_CURRENT_CONNECTION_ACTION);

                Logger.d("<status> " + XmppManager.statusAsString(status)
                        + " <connectionAction> " + connectionAction);

                String statusStr = XmppManager.statusAsString(status);
                updateStatusStr(status, statusStr);
            }

        }
    };

    /**
     * Posts to the main-thread handler, so it can be called from any thread. For DISCONNECTED and
     * DISCONNECTING, the given text is replaced by a no-internet or failed-to-connect message
     * chosen by current connectivity, and a toast is shown. All other states display statusStr
     * unchanged.
     */
    public void updateStatusStr(final int status, final String statusStr) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                String stats = statusStr;
                switch (status) {
                    case XmppManager.DISCONNECTED:
                    case XmppManager.DISCONNECTING:
                        if (!Connectivity.isConnected(SplashScreenActivity.this)) {
                            stats = getString(R.string.no_internet1);
                        } else {
                            stats = getString(R.string.failed_to_connect);
                        }
                        CoreApplication.showCenteredToast(SplashScreenActivity.this, stats,
                                Toast.LENGTH_SHORT);
                        break;
                    default:
                        break;
                }
                tvStatus.setText(stats);
            }
        });
    }
}
