/*
 * Runs the email-and-password sign-in screen. Tapping login saves the email to default shared
 * preferences, queues a POST of the password through the Volley singleton, and, on an "ok" reply
 * with a session key, saves the session and requests the profile. A good profile reply writes its
 * fields to preferences, then runs a DeleteAccountTask whose completion starts the CONNECT service
 * action. The receiver registered in onCreate then reacts to XMPP connection broadcasts: it
 * restores the form on disconnect, or opens the intro or main screen on connect. Failures at every
 * stage end in updateStatus, while an input dialog sends a password-reset or PIN request as a PUT
 * that shares one lazily built progress dialog.
 */
package com.syvotec.linx.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.EmailRegistrationResponse;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.api.RestResponse.Data;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.GsonRequest;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.service.DeleteAccountTask;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.xmpp.XmppManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The screen switches between two states. formLayout holds the inputs and is hidden while a
 * sign-in is in flight, and statusTextView shows progress or the last error. The connection
 * receiver stays registered from onCreate until onDestroy.
 */
public class LoginActivity extends SherlockActivity {

    /**
     * Hidden by the login tap, and made visible again by the failure paths through updateStatus,
     * by the error branch of emailAuthListener, and by a disconnect broadcast.
     */
    RelativeLayout formLayout;
    TextView statusTextView, forgotPwTextView, newUserTextView, diffUserTextView;
    /**
     * Stays null until sendPin or forgotPassword first needs it, then is reused by both; their
     * listeners and errorListener dismiss it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it takes effect when the window is built; only
        // devices older than Honeycomb get the Sherlock no-action-bar theme.
        if (!Utils.hasHoneycomb()) {
            setTheme(R.style.Theme_Sherlock_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws when
        // the content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        final CustomEditText emailEditText = (CustomEditText) findViewById(R.id.customEditText1);
        final CustomEditText passwordEditText = (CustomEditText) findViewById(R.id.customEditText2);

        // A remembered email is prefilled and the field locked, so changing accounts has to go
        // through the different-user link, which unlocks it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String email = prefs.getString("email", null);
        emailEditText.setText(email);
        if (!TextUtils.isEmpty(email)) {
            emailEditText.setEnabled(false);
        }

        statusTextView = (TextView) findViewById(R.id.textView1);
        formLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);

        Button loginButton = (Button) findViewById(R.id.button1);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request is abandoned with a toast only when both connectivity checks report
                // false.
                if (!Connectivity.isConnectedOrConnecting(LoginActivity.this) &&
                        !Connectivity.isConnected(LoginActivity.this)) {
                    Toast.makeText(LoginActivity.this, getString(R.string.no_internet),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                String email = emailEditText.getText().toString();
                String pwd = passwordEditText.getText().toString();

                // An empty email or password stops here, before anything is saved or sent.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
                    Toast.makeText(LoginActivity.this, getString(R.string.temp_login_error),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                Editor editor = prefs.edit();
                // The email is stored before the request is sent, so a later launch prefills and
                // locks it even if this sign-in fails; commit writes synchronously.
                editor.putString("email", email);
                editor.commit();
                // emailAuthenticate only queues the request, so the form is hidden and the status
                // shown before any reply can arrive.
                emailAuthenticate();
                formLayout.setVisibility(View.GONE);
                statusTextView.setVisibility(View.VISIBLE);
            }
        });

        forgotPwTextView = (TextView) findViewById(R.id.textView2);
        forgotPwTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing false selects the password-reset wording and routes the submitted text
                // to forgotPassword.
                showInputDialog(false);
            }
        });

        newUserTextView = (TextView) findViewById(R.id.textView3);
        newUserTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new-user link simply leaves this screen the same way the back key does.
                onBackPressed();
            }
        });

        diffUserTextView = (TextView) findViewById(R.id.textView4);
        diffUserTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears and unlocks the email field and clears the password, then runs
                // DeleteAccountTask with 4 and a one-element array holding null.
                emailEditText.setText("");
                emailEditText.setEnabled(true);
                passwordEditText.setText("");
                AsyncTaskExecutionHelper.executeParallel(new DeleteAccountTask(LoginActivity.this, 4),
                        new Object[1]);

            }
        });

        // This action string must match the check inside the receiver; registration here pairs
        // with the unregisterReceiver call in onDestroy.
        IntentFilter filter = new IntentFilter("com.syvotec.linx.action.XMPP.CONNECTION_CHANGED");
        registerReceiver(mXmppreceiver, filter);

    }

    /**
     * Translates XMPP connection broadcasts into screen changes: a disconnect shows the form again
     * with a reason, and a connect navigates away and closes this activity.
     */
    private final BroadcastReceiver mXmppreceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Logger.d("<action> " + action);

            if (action.equals("com.syvotec.linx.action.XMPP.CONNECTION_CHANGED")) {

                // A missing state extra reads as 0; the connection action is only logged.
                int status = intent.getIntExtra(XMPPService.KEY_NEW_STATE, 0);
                String connectionAction = intent.getStringExtra(XMPPService.KEY_CURRENT_CONNECTION_ACTION);

                Logger.d("<status> " + XmppManager.statusAsString(status) + " <connectionAction> " + connectionAction);
                // The status name is the default text, so any state other than the three handled
                // just shows that name in statusTextView.
                String text = XmppManager.statusAsString(status);

                switch (status) {

                    case XmppManager.DISCONNECTED:
                    case XmppManager.DISCONNECTING:
                        // The message depends on the device's network: with no connection it reads
                        // as no internet, otherwise as a failed connection.
                        if (!Connectivity.isConnected(context))
                            text = context.getString(R.string.no_internet);
                        else
                            text = context.getString(R.string.failed_to_connect);

                        // The form comes back so the user can retry; statusTextView keeps the
                        // reason chosen above.
                        formLayout.setVisibility(View.VISIBLE);
                        break;

                    case XmppManager.CONNECTED:
                        // first_time defaults to true, so a device where that preference was never
                        // written goes to the intro screens.
                        boolean firstTime = CoreApplication.getBooleanPrefsValue("first_time", true);

                        if (firstTime) {
                            Intent i = new Intent(LoginActivity.this, IntroScreensActivity.class);
                            startActivity(i);
                        } else {
                            Intent i = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(i);
                        }
                        // finish keeps this screen off the back stack; the status text below is
                        // still set on the finishing activity.
                        finish();
                        break;
                }
                statusTextView.setText(text);
            }
        }
    };

    /**
     * Reads the password straight from the second edit text by id and sends it as the only body
     * entry of a POST; the headers argument is null.
     */
    private void emailAuthenticate() {
        String url = RestUrlGenerator.generateEmailAuthUrl();
        Logger.d("POST email login: " + url);
        GsonRequest<RestResponse> gsonObjRequest = new GsonRequest<RestResponse>(
                Request.Method.POST, url, RestResponse.class, null,
                Collections.singletonMap("password", ((CustomEditText) findViewById(R.id.customEditText2)).getText().toString()),
                emailAuthListener(), emailAuthErrorListener());
        VolleySingleton.getInstance(this).addToRequestQueue(gsonObjRequest);
        // Set after queueing, so the user sees "Signing in..." while the request is pending.
        statusTextView.setText("Signing in...");
    }

    /**
     * Decides the outcome of the login POST: only status "ok" with a non-empty session key
     * continues to the profile step, and every other reply ends in an error dialog or
     * updateStatus.
     */
    Listener<RestResponse> emailAuthListener() {

        return new Response.Listener<RestResponse>() {

            @Override
            public void onResponse(final RestResponse response) {
                try {
                    if (response != null) {

                        // The response carries the session key, so only the status is logged
                        Logger.d("emailAuthListener - Response status " + response.status);

                        if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
                            // An "ok" reply without a session object or key is still treated as a
                            // failed login.
                            if (response.session == null || TextUtils.isEmpty(response.session.key)) {
                                Logger.e("No session key");
                                updateStatus();
                            } else {
                                //Save the new session variables
                                RestUtil.saveNewSession(response.session);
                                RestUtil.getProfile(null, LoginActivity.this, getProfileListener(), getProfileErrorListener());
                            }
                        } else if ("error".equals(response.status) && !TextUtils.isEmpty(response.errorMessage)) {

                            // Skipped when the activity is closing, so no dialog is attached to a
                            // window that is going away.
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        formLayout.setVisibility(View.VISIBLE);
                                        statusTextView.setText("");
                                        // The message "not-verified" gets its own dialog text; any
                                        // other message, for example "bad-password", gets the
                                        // generic login-failed text.
                                        if (response.errorMessage.equals("not-verified")) {
                                            Logger.e("Login Failed: not-verified - " + response.errorMessage);
                                            DialogUtils.showErrorDialog(LoginActivity.this, "Login Failed", CoreApplication.getContext().getString(R.string.error_login_failed_not_verified));
                                        } else {
                                            Logger.e("Login Failed: " + response.errorMessage);
                                            DialogUtils.showErrorDialog(LoginActivity.this, "Login Failed", CoreApplication.getContext().getString(R.string.error_login_failed));
                                        }
                                    }
                                });
                            }
                        } else {
                            updateStatus();
                        }
                    } else {
                        updateStatus();
                    }
                } catch (Exception e) {
                    Logger.e("emailAuthListener:", e);
                    updateStatus();
                }
            }
        };
    }

    /**
     * Common failure sink: it posts to the UI thread so it can be called from any thread, sets the
     * login-failed text and shows the form. It does nothing when the activity is finishing, and it
     * logs its own exceptions under the emailAuthListener tag.
     */
    private void updateStatus() {

        try {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusTextView.setText(CoreApplication.getContext().getString(R.string.error_login_failed));
                        formLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            Logger.e("emailAuthListener:", e);
        }
    }

    /**
     * Any transport or HTTP failure of the login POST resets the screen first, then logs the error
     * and, when known, its status code.
     */
    private ErrorListener emailAuthErrorListener() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                updateStatus();
                Logger.e("emailAuthErrorListener - Response: \n<error> " + error.toString() + "\n<getLocalizedMessage> "
                        + error.getLocalizedMessage() + "\n<hashCode> " + error.hashCode());

                NetworkResponse networkResponse = error.networkResponse;
                // A status code of -1 is treated the same as no response, so nothing extra is
                // logged.
                if (networkResponse != null && networkResponse.statusCode != -1) {
                    Logger.d(" STATUS CODE " + networkResponse.statusCode);
                }
            }
        };
    }


    /**
     * Stores the profile and starts the connection. A null response leaves the screen unchanged
     * with no status update, while a non-"ok" status or missing data goes to updateStatus.
     */
    private Response.Listener<RestResponse> getProfileListener() {

        return new Response.Listener<RestResponse>() {

            @Override
            public void onResponse(RestResponse response) {
                if (response != null) {

                    // The whole response is serialised back to JSON only for the debug log.
                    String json = new Gson().toJson(response);
                    Logger.d("getProfile - Response " + json);

                    if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
                        Data data = response.data;
                        if (data != null) {

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
                            Editor editor = prefs.edit();
                            editor.putString("first_name", data.firstName);
                            editor.putString("last_name", data.lastName);
                            editor.putString("unique_id", data.uniqueId);
                            // The same userid is written under both "userid" and
                            // "account_username".
                            editor.putString("userid", data.userid);
                            editor.putString("account_username", data.userid);
                            editor.putString("photo_id", data.photoId);
                            editor.putString("dob", data.dob);
                            editor.putString("about", data.about);
                            editor.putString("gender", data.gender);
                            editor.putString("location", data.location);
                            // The mobile number is stored under "min", and a region derived from
                            // it by Utils is stored alongside.
                            editor.putString("min", data.mobile);
                            String region = Utils.getRegionFromMobileNumber(data.mobile);
                            editor.putString("region", region);
                            // commit is synchronous, so the profile values are on disk before the
                            // task below starts.
                            editor.commit();

                            // With an empty userid the profile is saved but no task runs and no
                            // connection starts, so the status line stays on "Signing in...".
                            if (!TextUtils.isEmpty(data.userid)) {

                                // Passed to DeleteAccountTask to run after it finishes; the
                                // CONNECT intent it starts leads to the broadcasts handled by
                                // mXmppreceiver.
                                Runnable onPostExecute = new Runnable() {

                                    @Override
                                    public void run() {
                                        CoreApplication.startServiceIntent(getApplicationContext(), "com.syvotec.linx.action.CONNECT");
                                    }
                                };
                                AsyncTaskExecutionHelper.executeParallel(new DeleteAccountTask(LoginActivity.this, 2, onPostExecute),
                                        new Object[1]);
                            }
                        } else {
                            Logger.e("No profile data and userid");
                            updateStatus();
                        }
                    } else {
                        Logger.d("Failed to get Profile");
                        updateStatus();
                    }
                }
            }
        };
    }

    /**
     * Handles a failed profile request after the session has already been saved.
     */
    private ErrorListener getProfileErrorListener() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.e("getProfileErrorListener - Response: \n<error> " + error.toString() + "\n<getLocalizedMessage> "
                        + error.getLocalizedMessage() + "\n<hashCode> " + error.hashCode());

                // updateStatus runs for every error; a 401 calls it a second time, any other known
                // status code also shows a request-failed dialog, and a missing code only resets
                // the screen.
                updateStatus();
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.statusCode != -1) {
                    Logger.d("STATUS CODE " + networkResponse.statusCode);

                    if (networkResponse.statusCode == 401) { //session expired or invalid
                        updateStatus();
                    } else {
                        DialogUtils.showErrorDialog(LoginActivity.this, "", getString(R.string.error_request_failed));
                    }
                }
            }
        };
    }

    /**
     * isPin chooses both the prompt text and which request the submitted text starts; the text
     * goes to sendPin (trimmed) or forgotPassword (as typed).
     */
    public void showInputDialog(final boolean isPin) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (isPin) {
                builder.setMessage("Please enter the PIN sent to your email.");
            } else {
                builder.setMessage("Enter your email address below and we'll send you password reset instructions.");
            }
            // A single-line CustomEditText created in code serves as the dialog's only input.
            final CustomEditText input = new CustomEditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            input.setMaxLines(1);

            builder.setView(input);
            // The Submit action sits on the dialog's negative button; empty input closes the
            // dialog without sending anything.
            builder.setNegativeButton("Submit", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (input != null) {

                        String text = input.getText().toString();
                        if (!TextUtils.isEmpty(text)) {
                            if (isPin)
                                sendPin(text.trim());
                            else
                                forgotPassword(text);

                        }
                    }
                }
            });

            // Errors while building or showing the dialog are logged and the screen stays as it
            // was.
            final AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Logger.e("Exception:", e);
        }
    }

    /**
     * Shows the shared progress dialog, then sends the PIN as a PUT to the email registration URL;
     * sendPinListener or errorListener("sendPin") handles the reply.
     */
    private void sendPin(String pin) {

        try {
            // Dialog creation or display errors are logged, and the request is sent anyway.
            if (progressDialog == null)
                progressDialog = new ProgressDialog(this);

            progressDialog.setMessage("Sending pin...");
            progressDialog.show();
        } catch (Exception e) {
            Logger.e("Exception", e);
        }

        String url = RestUrlGenerator.generateFieldUrl(RestUrlGenerator.EMAIL_REG_URL, "pin", pin);

        GsonRequest<EmailRegistrationResponse> gsonObjRequest = new GsonRequest<EmailRegistrationResponse>(
                Request.Method.PUT, url, EmailRegistrationResponse.class, null,
                sendPinListener(pin), errorListener("sendPin"));

        VolleySingleton.getInstance(this).addToRequestQueue(gsonObjRequest);
    }

    /**
     * Keeps the PIN so it can be saved once the server confirms it.
     */
    Listener<EmailRegistrationResponse> sendPinListener(final String pin) {

        return new Response.Listener<EmailRegistrationResponse>() {

            @Override
            public void onResponse(EmailRegistrationResponse response) {

                // The progress dialog is dismissed first on every reply, whatever its content.
                try {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // result becomes true only for status "ok" with verified equal to "1"; every other
                // reply, including null, ends in the failure toast.
                boolean result = false;

                if (response != null) {

                    String json = new Gson().toJson(response);
                    Logger.d("checkEmailVerificationListener - Response " + json);

                    if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {

                        EmailRegistrationResponse.Data data = response.data;
                        if (data != null && !TextUtils.isEmpty(data.verified)) {

                            // On a verified PIN the value is stored as email_pin and the login
                            // POST is repeated, again reading the password field.
                            if (data.verified.equals("1")) {
                                //Save verified pin
                                result = true;
                                CoreApplication.putPrefsValue("email_pin", pin);
                                CoreApplication.showCenteredToast(CoreApplication.getContext(),
                                        "Successful email verification.", Toast.LENGTH_SHORT);
                                emailAuthenticate();
                            }
                        }
                    }
                }
                if (!result)
                    CoreApplication.showCenteredToast(CoreApplication.getContext(),
                            "PIN verification failed. Please try again.", Toast.LENGTH_SHORT);
            }
        };
    }

    /**
     * Shared by the PIN and password-reset requests; key only prefixes the log lines so the two
     * can be told apart.
     */
    ErrorListener errorListener(final String key) {
        return new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Logger.e(key + " - errorListener - Response: \n<error> " + error.toString() + "\n<getLocalizedMessage> "
                            + error.getLocalizedMessage() + "\n<hashCode> " + error.hashCode());
                    // Each failure shows the same request-failed dialog, whatever the status code.
                    DialogUtils.showErrorDialog(LoginActivity.this, "",
                            LoginActivity.this.getString(R.string.error_request_failed));

                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.statusCode != -1) {
                        Logger.d(key + "-STATUS CODE " + networkResponse.statusCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onStart() {
        Logger.d("onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.d("onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.d("onDestroy");
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, so broadcasts after destruction no
        // longer touch these views.
        unregisterReceiver(mXmppreceiver);
    }

    /**
     * Shows the shared progress dialog, then builds the reset URL from an email-and-realm map on
     * the email-auth base and sends it as a PUT; the email is not trimmed.
     */
    private void forgotPassword(String email) {

        try {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(this);

            progressDialog.setMessage("Sending request...");
            progressDialog.show();
        } catch (Exception e) {
            Logger.e("Exception", e);
        }

        Map<String, String> settingsMap = new HashMap<String, String>();
        settingsMap.put("email", email);
        settingsMap.put("realm", "chatrealm.example");

        String url = RestUrlGenerator.generateMapUrl(RestUrlGenerator.EMAIL_AUTH_URL, settingsMap, false);

        GsonRequest<RestResponse> gsonObjRequest = new GsonRequest<RestResponse>(
                Request.Method.PUT, url, RestResponse.class, null,
                forgotPasswordListener(), errorListener("forgotPassword"));

        VolleySingleton.getInstance(this).addToRequestQueue(gsonObjRequest);
    }

    /**
     * Dismisses the progress dialog, then shows a success toast for "ok" and an error dialog for
     * "error"; any other status, or a null response, shows nothing.
     */
    private Listener<RestResponse> forgotPasswordListener() {

        return new Response.Listener<RestResponse>() {

            @Override
            public void onResponse(RestResponse response) {

                if (progressDialog != null)
                    progressDialog.dismiss();
                if (response != null) {

                    String json = new Gson().toJson(response);
                    Logger.d("forgotPasswordListener - Response " + json);

                    if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {

                        CoreApplication.showCenteredToast(CoreApplication.getContext(),
                                "New password sent to your email. Please check your email.", Toast.LENGTH_SHORT);
                    } else if ("error".equals(response.status)) {
                        Logger.e("forgotPassword - failed");
                        DialogUtils.showErrorDialog(LoginActivity.this, "",
                                LoginActivity.this.getString(R.string.error_request_failed));
                    }
                }
            }
        };
    }
}
