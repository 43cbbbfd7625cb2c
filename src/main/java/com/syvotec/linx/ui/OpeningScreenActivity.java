package com.syvotec.linx.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.xmpp.util.JidUtils;

/**
 * The first screen for a user who is not signed in: register with a mobile number
 * (RegisterActivity) or log in with an email address (LoginActivity). It is also where the app
 * sends a signed-out user: an expired session ("message" extra, which the renew button hands on to
 * CodeVerifyActivity to validate the number again), another login of the same account
 * (CoreApplication.ERR_CONFLICT extra) and a logout ("logout" extra). Once a session exists again
 * this screen closes, so back from the next screen does not return to it.
 */
public class OpeningScreenActivity extends SherlockActivity implements View.OnClickListener {

	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for it to apply to this window.
		if (!Utils.hasHoneycomb()) {
			setTheme(R.style.Theme_Sherlock_NoActionBar);
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_opening_screen);

		TextView messageText = (TextView) findViewById(R.id.activity_opening_screen_message);
		Button renewButton = (Button) findViewById(R.id.activity_opening_screen_renew);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			message = b.getString(CoreApplication.KEY_MESSAGE);
			if (!TextUtils.isEmpty(message)) {
				messageText.setText(message);
				messageText.setVisibility(View.VISIBLE);
				renewButton.setVisibility(View.VISIBLE);
			} else if (b.getString(CoreApplication.ERR_CONFLICT) != null) {
				messageText.setText(R.string.opening_conflict);
				messageText.setVisibility(View.VISIBLE);
			} else if (b.getBoolean("logout", false)) {
				messageText.setText(R.string.opening_logged_out);
				messageText.setVisibility(View.VISIBLE);
			}
		}

		renewButton.setOnClickListener(this);
		findViewById(R.id.activity_opening_screen_register).setOnClickListener(this);
		findViewById(R.id.activity_opening_screen_login).setOnClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back here from a renewal or a login that gave a new session: the user is signed in
		// again, so return to whatever was under this screen.
		if (!TextUtils.isEmpty(CoreApplication.getSessionKey())
				&& !TextUtils.isEmpty(JidUtils.getAccountUserName())
				&& !TextUtils.isEmpty(JidUtils.getUserPw())) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_opening_screen_renew:
			// CodeVerifyActivity resends the PIN to the stored number and, on success, finishes
			// back to here.
			Intent verifyIntent = new Intent(this, CodeVerifyActivity.class);
			verifyIntent.putExtra(CoreApplication.KEY_MESSAGE, message);
			startActivity(verifyIntent);
			break;
		case R.id.activity_opening_screen_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.activity_opening_screen_login:
			// LoginActivity's "new user" link goes back here.
			startActivity(new Intent(this, LoginActivity.class));
			break;
		}
	}
}
