/*
 * Lets the user register an email and password and then confirm it with a pin. button1 switches
 * between a Register mode and a Verify mode, and the current mode is kept in its tag. On start,
 * stored preference values fill the fields. If the stored verified flag is "0", the server is
 * asked for the verification state; any other non-empty flag locks the form. Registering or
 * resending goes through RestUtil.registerEmail, whose listener saves the values and rechecks
 * verification, which either locks the form or switches to Verify mode. In Verify mode the button
 * opens a pin dialog, and an accepted pin locks the form.
 */
package com.syvotec.linx.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.EmailRegistrationResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.GsonRequest;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.view.CustomEditText;

public class EmailRegistrationActivity extends SherlockActivity implements View.OnClickListener {

	CustomEditText emailEditText, passwordEditText, confirmPasswordEditText;
	TextView resendTextView, newEmailTextView;
	/**
	 * Its tag holds TAG_REGISTER or TAG_VERIFY, and onClick reads the tag rather than the text to
	 * choose between registering and asking for the pin.
	 */
	Button button1;
	/**
	 * Created on first use by registerEmail or sendPin, then reused; it is dismissed by their
	 * listeners and by errorListener.
	 */
	ProgressDialog progressDialog;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, so the UI
	 * updates posted by updateButton and registerNewEmailAndPassword run on that thread.
	 */
	final Handler handler = new Handler();

	public static final String TAG_REGISTER = "Register";
	public static final String TAG_VERIFY = "Verify";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_reg);
		// Keeps the soft keyboard hidden when the screen opens, even though the fields are
		// prefilled.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		emailEditText = (CustomEditText) findViewById(R.id.customEditText1);
		passwordEditText = (CustomEditText) findViewById(R.id.customEditText2);
		confirmPasswordEditText = (CustomEditText) findViewById(R.id.customEditText3);
		resendTextView = (TextView) findViewById(R.id.textView2);
		newEmailTextView = (TextView) findViewById(R.id.textView3);
		resendTextView.setPaintFlags(resendTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		newEmailTextView.setPaintFlags(resendTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		button1 = (Button) findViewById(R.id.button1);
		// The tag is set together with the text because onClick dispatches on the tag.
		button1.setTag(TAG_REGISTER);
		button1.setText(TAG_REGISTER);

		button1.setOnClickListener(this);
		resendTextView.setOnClickListener(this);
		newEmailTextView.setOnClickListener(this);

		// The resend link stays hidden until updateButton switches to Verify mode.
		resendTextView.setVisibility(View.GONE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.settings_accounts_email));

		String email = CoreApplication.getPrefsValue("email");
		String verified = CoreApplication.getPrefsValue("email_verified");
		String pwd = CoreApplication.getPrefsValue("email_pwd");

		emailEditText.setText(email);
		passwordEditText.setText(pwd);
		confirmPasswordEditText.setText(pwd);

		Logger.d("<email> " + email + " " + "<verified> " + verified);

		// Both values must be present; for example, email set and verified "0" asks the server,
		// while email set and verified "1" locks the form directly.
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(verified)) {
			if (verified.equals("0")) {
				RestUtil.checkEmailVerification(checkEmailVerificationListener(), errorListener());
			} else {
				registerNewEmailAndPassword();
			}
		}

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The default of 0 means the info dialog appears until the Runnable given to
		// showDialogWithPreference stores 1 under this key.
		if (sharedPreferences.getInt("KEY_EMAILREGISTRATION_INFO_DIALOG", 0) == 0) {

			ViewGroup parent = (ViewGroup) findViewById(R.id.parent);

			DialogUtils.showDialogWithPreference(this, getString(R.string.settings_accounts_email),
					getString(R.string.email_registration_info), new Runnable() {

						@Override
						public void run() {

							SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
							sharedPreferencesEditor.putInt("KEY_EMAILREGISTRATION_INFO_DIALOG", 1);
							// commit writes synchronously, so the flag is stored before the
							// Runnable returns.
							sharedPreferencesEditor.commit();

						}
					}, null, parent);

		}
	}

	/**
	 * Only an "ok" status with a non-empty data.verified changes the screen: "1" locks the form,
	 * and any other value switches to Verify mode. A null response, another status or missing data
	 * leaves the screen unchanged.
	 */
	Response.Listener<EmailRegistrationResponse> checkEmailVerificationListener() {
		return new Response.Listener<EmailRegistrationResponse>() {
			@Override
			public void onResponse(EmailRegistrationResponse response) {
				if (response != null) {
					String jsonResponse = new Gson().toJson(response);
					Logger.d("checkEmailVerificationListener - Response " + jsonResponse);

					if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
						if (response.data != null && !TextUtils.isEmpty(response.data.verified)) {
							if (response.data.verified.equals("1")) {
								registerNewEmailAndPassword();
							} else {
								updateButton(TAG_VERIFY);
							}
						}
					}

				}
			}
		};
	}

	/**
	 * Register mode re-enables all three fields and hides both links. Verify mode disables the
	 * email field and only those password fields that already hold text, so empty ones stay
	 * editable, and it shows the resend and new-email links.
	 */
	private void updateButton(final String tag) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				button1.setVisibility(View.VISIBLE);
				button1.setText(tag);
				button1.setTag(tag);

				if (tag.equals(TAG_REGISTER)) {
					emailEditText.setEnabled(true);
					passwordEditText.setEnabled(true);
					confirmPasswordEditText.setEnabled(true);

					resendTextView.setVisibility(View.GONE);
					newEmailTextView.setVisibility(View.GONE);
				} else {
					emailEditText.setEnabled(false);
					if (!TextUtils.isEmpty(passwordEditText.getText().toString())) {
						passwordEditText.setEnabled(false);
					}
					if (!TextUtils.isEmpty(confirmPasswordEditText.getText().toString())) {
						confirmPasswordEditText.setEnabled(false);
					}

					resendTextView.setVisibility(View.VISIBLE);
					newEmailTextView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
	}

	/**
	 * Locks the form: the button is hidden, and empty password fields get fixed text before all
	 * fields are disabled. Only the new-email link stays visible, which leads back to Register
	 * mode.
	 */
	private void registerNewEmailAndPassword() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// The text is reset even though the button is hidden, so it reads correctly if
				// updateButton shows it again; the tag is left as it was.
				button1.setText(TAG_REGISTER);
				button1.setVisibility(View.GONE);
				emailEditText.setEnabled(false);
				if (TextUtils.isEmpty(passwordEditText.getText().toString())) {
					passwordEditText.setText("password");
				}
				passwordEditText.setEnabled(false);
				if (TextUtils.isEmpty(confirmPasswordEditText.getText().toString())) {
					confirmPasswordEditText.setText("password");
				}
				confirmPasswordEditText.setEnabled(false);
				
				resendTextView.setVisibility(View.GONE);
				newEmailTextView.setVisibility(View.VISIBLE);
				
			}
		});
		
	}

	// ***************** VOLLEY METHODS / ERROR HANDLERS / PROCESSORS

	Response.ErrorListener errorListener() {

		// Shared by every request on this screen. It closes the progress dialog if one was
		// created, logs the error, shows a generic failure dialog and logs any HTTP status. The
		// whole body is in a try, so a failure while handling the error is only logged.
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					
					Logger.e("errorListener - Response: " + //
							"\n<error> " + error.toString() + //
							"\n<getLocalizedMessage> " + error.getLocalizedMessage() + //
							"\n<hashCode> " + error.hashCode()//
					);

					DialogUtils.showErrorDialog(EmailRegistrationActivity.this, "",
							getString(R.string.error_request_failed));

					NetworkResponse networkResponse = error.networkResponse;
					// A status code is logged only when the error carries a response whose code is
					// not -1.
					if (networkResponse != null && networkResponse.statusCode != -1) {
						Logger.d("STATUS CODE " + networkResponse.statusCode);
					}

				} catch (Exception ex) {
					Logger.e("Exception", ex);
				}
			}
		};
	}

	// ***************** LISTENERS

	@Override
	public void onClick(View v) {
		// The resend link, the main button and the new-email link all dispatch here by view id.
		switch (v.getId()) {
		// The resend link validates the fields the same way as Register, then calls registerEmail
		// with resend true, skipping the already-registered shortcut.
		case R.id.textView2:
			if (Connectivity.isConnected(this)) {
				String inputEmail = emailEditText.getText().toString();
				String inputPassword = passwordEditText.getText().toString();
				String inputCPassword = confirmPasswordEditText.getText().toString();

				// Only the first empty field, checked in the order email, password, confirm, gets
				// the error; break ends the click without sending anything.
				if (TextUtils.isEmpty(inputEmail) || TextUtils.isEmpty(inputPassword)
						|| TextUtils.isEmpty(inputCPassword)) {

					CustomEditText editTextError = null;
					if (TextUtils.isEmpty(inputEmail)) {
						editTextError = emailEditText;
					} else if (TextUtils.isEmpty(inputPassword)) {
						editTextError = passwordEditText;
					} else if (TextUtils.isEmpty(inputCPassword)) {
						editTextError = confirmPasswordEditText;
					}

					editTextError.setError("This field is required.");
					break;
				}

				// On a mismatch the confirm field is cleared so the user must type it again.
				if (!inputPassword.equals(inputCPassword)) {
					passwordEditText.setError("Passwords did not match.");
					confirmPasswordEditText.setText("");
					break;
				}

				registerEmail(inputEmail, inputPassword, true);
			} else {
				Toast.makeText(this, getString(R.string.no_internet1), Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.button1:
			if (Connectivity.isConnected(this)) {
				String inputEmail = emailEditText.getText().toString();
				String inputPassword = passwordEditText.getText().toString();
				String inputCPassword = confirmPasswordEditText.getText().toString();

				String oldEmail = CoreApplication.getPrefsValue("email");
				String oldPw = CoreApplication.getPrefsValue("email_pwd");

				// The tag is never null here because onCreate sets it and updateButton only
				// replaces it with one of the two constants.
				String tag = (String) button1.getTag();

				Logger.d("<inputEmail> " + inputEmail + " <oldEmail> " + oldEmail);

				if (tag.equals(TAG_REGISTER)) {
					if (TextUtils.isEmpty(inputEmail) || TextUtils.isEmpty(inputPassword)
							|| TextUtils.isEmpty(inputCPassword)) {

						CustomEditText editTextError = null;
						if (TextUtils.isEmpty(inputEmail)) {
							editTextError = emailEditText;
						} else if (TextUtils.isEmpty(inputPassword)) {
							editTextError = passwordEditText;
						} else if (TextUtils.isEmpty(inputCPassword)) {
							editTextError = confirmPasswordEditText;
						}

						editTextError.setError("This field is required.");
						break;
					}

					if (!inputPassword.equals(inputCPassword)) {
						passwordEditText.setError("Passwords did not match.");
						confirmPasswordEditText.setText("");
						break;
					}

					if (!TextUtils.isEmpty(oldEmail) && oldEmail.equals(inputEmail) && !TextUtils.isEmpty(oldPw)
							&& oldPw.equals(inputPassword)) {
						CoreApplication.showCenteredToast(this, getString(R.string.email_reg_already_registered),
								Toast.LENGTH_SHORT);

						String verified = CoreApplication.getPrefsValue("email_verified");
						if (!TextUtils.isEmpty(verified) && verified.equals("0")) {
							updateButton(TAG_VERIFY);
						}

						break;
					} else {
						registerEmail(inputEmail, inputPassword, false);
					}
				} else {
					// Any tag other than TAG_REGISTER means Verify mode, so the click asks for the
					// pin.
					showPinDialog();
				}
			} else {
				Toast.makeText(this, getString(R.string.no_internet1), Toast.LENGTH_LONG).show();
			}

			break;
		// The new-email link clears both password fields and returns to Register mode with every
		// field editable again.
		case R.id.textView3:
			passwordEditText.setText("");
			confirmPasswordEditText.setText("");
			updateButton(TAG_REGISTER);
			break;
		default:
			break;
		}
	}

	/**
	 * The single button sits in the negative slot but is labelled Ok. An empty pin is ignored
	 * without a message.
	 */
	public void showPinDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.email_reg_enter_pin);
		// Use an EditText view to get user input.
		final CustomEditText input = new CustomEditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		builder.setView(input);
		builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (input != null) {
					String inputPin = input.getText().toString();
					if (!TextUtils.isEmpty(inputPin)) {
						sendPin(inputPin);
					}
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void sendPin(final String pin) {

		// If showing the progress dialog throws, the error is only logged and the pin is still
		// sent.
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setMessage("Sending pin...");
			progressDialog.show();
		} catch (Exception ex) {
			Logger.e("Exception", ex);
		}

		// The pin travels as the "pin" field of a URL built from EMAIL_REG_URL and is posted
		// through the shared Volley queue, with replies going to sendPinListener or errorListener.
		String url = RestUrlGenerator.generateFieldUrl(RestUrlGenerator.EMAIL_REG_URL, "pin", pin);

		GsonRequest<EmailRegistrationResponse> req = new GsonRequest<EmailRegistrationResponse>(Request.Method.POST, url,
		        EmailRegistrationResponse.class, null, sendPinListener(), errorListener());

		VolleySingleton.getInstance(this).addToRequestQueue(req);

	}

	/**
	 * A non-null response with status "ok" shows the success toast and locks the form; a null
	 * response or any other status shows the failure toast instead.
	 */
	Response.Listener<EmailRegistrationResponse> sendPinListener() {
		return new Response.Listener<EmailRegistrationResponse>() {
			@Override
			public void onResponse(EmailRegistrationResponse response) {
				boolean isSuccess = false;
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (response != null) {
					String jsonResponse = new Gson().toJson(response);
					Logger.d("sendPinListener - Response " + jsonResponse);

					if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
						isSuccess = true;

						CoreApplication.showCenteredToast(
								CoreApplication.getContext(),
								getString(R.string.email_reg_success_ver),
								Toast.LENGTH_LONG);

						registerNewEmailAndPassword();
					}
				}

				if (!isSuccess) {
					CoreApplication.showCenteredToast(CoreApplication.getContext(),
							getString(R.string.email_reg_pin_ver_failed), Toast.LENGTH_LONG);
				}
			}
		};
	}

	/**
	 * The resend flag is passed both to the request and to the listener, which uses it to pick the
	 * toast text.
	 */
	private void registerEmail(String email, String password, boolean resend) {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setMessage("Sending request...");
			progressDialog.show();
		} catch (Exception ex) {
			Logger.e("Exception", ex);
		}

		RestUtil.registerEmail(this, email, password, resend,
				registerEmailListener(email, password, resend), errorListener());
	}

	/**
	 * Starts from the failure text. On "ok" it stores the email and password, picks the resend
	 * text or the success text (with a pin hint when data.verified is "0"), then rechecks
	 * verification, which decides between Verify mode and a locked form. An "error" with
	 * "already-registered" replaces the failure text.
	 */
	Response.Listener<EmailRegistrationResponse> registerEmailListener(final String email, final String password,
			final boolean resendPin) {
		return new Response.Listener<EmailRegistrationResponse>() {
			@Override
			public void onResponse(EmailRegistrationResponse response) {

				boolean isSuccess = false;
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				String msg = getString(R.string.email_reg_failed);

				if (response != null) {
					String jsonResponse = new Gson().toJson(response);
					Logger.d("registerEmail - Response " + jsonResponse);

					if (!TextUtils.isEmpty(response.status)) {
						if (response.status.equals("ok")) {
							msg = getString(R.string.email_reg_success);
							isSuccess = true;

							// Storing the pair here is what lets a later Register click with the
							// same values take the already-registered shortcut in onClick.
							CoreApplication.putPrefsValue("email", email);
							CoreApplication.putPrefsValue("email_pwd", password);

							if (resendPin) {
								msg = getString(R.string.email_reg_resend_pin_success);
							} else {
								if (response.data != null) {
									if ("0".equals(response.data.verified)) {
										msg += " You may now enter the pin sent to your email";
									}
								}
							}

							CoreApplication.showCenteredToast(CoreApplication.getContext(), msg, Toast.LENGTH_LONG);
							RestUtil.checkEmailVerification(checkEmailVerificationListener(), errorListener());

						} else if (response.status.equals("error")) {
							if (!TextUtils.isEmpty(response.errorMessage)) {
								if (response.errorMessage.equals("already-registered")) {
									msg = "This email is already registered. Please choose another one. ";
								}
							}

						}

					}
				}

				if (!isSuccess) {

					// For a resend, any failure text, including the already-registered message, is
					// replaced by the resend-failure text.
					if (resendPin) {
						msg = getString(R.string.email_reg_resend_pin_failed);
					}

					CoreApplication.showCenteredToast(CoreApplication.getContext(), msg, Toast.LENGTH_SHORT);
				}
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The action bar's up arrow behaves like the back key; the superclass is still called
		// afterwards.
		case android.R.id.home:
			this.onBackPressed();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
