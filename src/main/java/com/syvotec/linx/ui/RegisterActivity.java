/*
 * Runs phone-number registration. A background task fills the country spinner, guesses the
 * device's number and country, and attaches listeners that keep the typed number prefixed with the
 * selected calling code; those listeners enable Next only for a number libphonenumber judges
 * valid. When the task ends, a registration token is fetched with a Volley GET, and Next then
 * POSTs that token with the number, minus its '+', to the submit URL. A successful submit stores
 * the user id and number in default shared preferences and opens CodeVerifyActivity, while a
 * duplicate-username error offers to request a new PIN or to enter one. The fields phoneNumber,
 * cCode, registrationToken and progressDialog are shared by the UI thread, the background task and
 * the network callbacks, so what Next can send depends on which of them has already run.
 */
package com.syvotec.linx.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.syvotec.linx.R;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.receiver.NetworkConnectivityReceiver;
import com.syvotec.linx.rest.GsonRequest;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.TelephonyInfo;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.CustomEditText;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for its own Next button; onClick switches on the view id, so only
 * that button does anything.
 */
public class RegisterActivity extends SherlockActivity implements OnClickListener {

	private Spinner countrySelector;
	private CustomEditText phoneNumberEditText;
	private Button nextButton;
	/**
	 * Current number text, written by the background task, by the text watcher (null once the
	 * field is emptied) and by onClick, which strips '+' before submitting; it is read by the
	 * spinner listener and the PIN dialog.
	 */
	private String phoneNumber;
	/**
	 * Set only by a successful token response; while it is empty, a Next click refetches the token
	 * instead of submitting.
	 */
	private String registrationToken;
	/**
	 * One dialog reference reused by initialization, submit and new-PIN requests; each listener
	 * dismisses whichever dialog it currently points to.
	 */
	private ProgressDialog progressDialog;
	private SharedPreferences sharedPreferences;
	/**
	 * Numeric calling code of the last parsed number, for example 1 for a number starting "+1";
	 * onClick passes it to updateRegion.
	 */
	int countryCode;
	/**
	 * Selected calling code with a leading '+', such as "+1"; the text watcher forces it as the
	 * number's prefix.
	 */
	private String cCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before super.onCreate and setContentView to apply; before Honeycomb
		// a Sherlock theme without an action bar is used.
		if (!Utils.hasHoneycomb()) {
			setTheme(R.style.Theme_Sherlock_NoActionBar);
		}
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		countrySelector = (Spinner) findViewById(R.id.activity_register_country_spinner);
		phoneNumberEditText = (CustomEditText) findViewById(R.id.register_edittext_phone_number);
		nextButton = (Button) findViewById(R.id.activity_register_button_next);
		// Next stays disabled until the background task has filled in the number.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(this);

		// Spinner setup, number detection and listener wiring run in PreprocessAsyncTask, whose
		// onPostExecute then requests the registration token.
		new PreprocessAsyncTask().execute();
	}

	/**
	 * Maps the numeric calling code to a libphonenumber region code and stores it under "region";
	 * any exception is printed, and the region is only logged.
	 */
	private void updateRegion(int countryCode) {

		String region = null;
		try {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			region = phoneUtil.getRegionCodeForCountryCode(countryCode);
			CoreApplication.putPrefsValue("region", region);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.d("<region> " + region + " <cCode> " + cCode);

	}

	/**
	 * Copies the "telephone_code" value of the selected spinner row, one of the maps built for the
	 * adapter, into cCode; a null or non-map selection leaves cCode as it was.
	 */
	@SuppressWarnings({ "unchecked" })
	private void updateCountryCode() {
		if (countrySelector != null) {

			if (countrySelector.getSelectedItem() != null
					&& countrySelector.getSelectedItem() instanceof HashMap<?, ?>) {
				HashMap<String, Object> selected = (HashMap<String, Object>) countrySelector
						.getSelectedItem();
				if (selected != null) {
					this.cCode = (String) selected
							.get("telephone_code");
				}
			}
			Logger.d("CountrySelector SelectedItem: "
					+ countrySelector.getSelectedItem() + " cCode: " + cCode);
		}
	}

	/**
	 * Runs from onResume, so this reset repeats every time the screen returns to the foreground.
	 */
	private void resetPinDependencies() {
		CoreApplication.resetPinDependencies(false, true, true);
	}

    /**
     * Registered in onStart and unregistered in onStop, so it only receives connectivity-change
     * broadcasts while the screen is started.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action
                    .equals(NetworkConnectivityReceiver.ACTION_ANDROID_CONNECTIVITY_CHANGE)) {
            }
        }
    };

	@Override
	protected void onResume() {
		super.onResume();
		resetPinDependencies();
	}

	/**
	 * GET on the register URL with no parameters; tagging the request with this activity lets the
	 * Volley queue cancel it by tag, and the listener keeps the returned token.
	 */
	private void getRegistrationToken() {

		String url = RestUrlGenerator.generateUrl(
				RestUrlGenerator.REGISTER_URL, null, null);
		GsonRequest<RestResponse> request = new GsonRequest<RestResponse>(
				Method.GET, url, RestResponse.class, null,
				getRegistrationTokenListener(),
				getRegistrationTokenErrorListener());
		request.setTag(this);
		VolleySingleton.getInstance(this).addToRequestQueue(request);
	}

	/**
	 * Accepts the token only when status is "ok" and register.token is non-empty, then enables
	 * Next; any other response is logged and dropped, leaving registrationToken empty so the next
	 * click asks again.
	 */
	private Listener<RestResponse> getRegistrationTokenListener() {
		return new Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				String jsonResponse;
				if (response != null) {
					jsonResponse = new Gson().toJson(response);
					Logger.d("RegistrationToken - Response " + jsonResponse);
					if (!TextUtils.isEmpty(response.status)
							&& response.status.equals("ok")) {
						if (response.register != null) {
							if (!TextUtils
									.isEmpty(response.register.token)) {
								registrationToken = response.register.token;
								nextButton.setEnabled(true);
								
							}
						}

					}
				}

			}
		};
	}

	/**
	 * Only logs; the token stays empty, and onClick's refetch branch provides the retry.
	 */
	private ErrorListener getRegistrationTokenErrorListener() {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("getRegistrationTokenErrorListener - Response: \n"
						+ "<error> " + error.toString() + "\n"
						+ "<getLocalizedMessage> "
						+ error.getLocalizedMessage() + "\n" + "<hashCode> "
						+ error.hashCode());
			}
		};
	}

	/**
	 * Shows an indeterminate progress dialog, which either listener dismisses, then POSTs the
	 * token and the number (min) to the generated submit URL.
	 */
	private void submitRegistration(String token, String min) {
		progressDialog = ProgressDialog.show(this, null,
				getString(R.string.dialog_sending), true);

		String url = RestUrlGenerator.generatesubmitRegistrationUrl(token, min);
		GsonRequest<RestResponse> request = new GsonRequest<RestResponse>(
				Method.POST, url, RestResponse.class, null,
				submitRegistrationListener(),
				submitRegistrationErrorListener());
		request.setTag(this);
		VolleySingleton.getInstance(this).addToRequestQueue(request);
	}

	private Listener<RestResponse> submitRegistrationListener() {
		return new Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				// The dialog is dismissed first, so it closes whatever the response holds.
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
						return;
					}
				}
				try {
					if (response != null) {
						String jsonResponse = new Gson().toJson(response);
						Logger.d("submitRegistration - Response "
								+ jsonResponse);
						// "ok" with a non-empty userid stores userid and phoneNumber, then
						// replaces this screen with CodeVerifyActivity; "ok" without a userid
						// re-enables Next and shows the failure dialog.
						if (!TextUtils.isEmpty(response.status)
								&& response.status
										.equals("ok")) {

							if (response.register != null
									&& !TextUtils.isEmpty(response.register.userid)) {
								Logger.d("RegistrationToken - USERID "
										+ response.register.userid);
							
							SharedPreferences.Editor editor = sharedPreferences
									.edit();
							if (!TextUtils.isEmpty(response.register.userid)) {
								editor.putString("userid",
										response.register.userid);
							}
							if (!TextUtils.isEmpty(phoneNumber)) {

								editor.putString("min",
										phoneNumber);
							}
							// commit writes synchronously, so both values are saved before the
							// next activity starts.
							editor.commit();
							Intent verifyIntent = new Intent(
									RegisterActivity.this,
									CodeVerifyActivity.class);
							startActivity(verifyIntent);
							finish();
							} else {
								nextButton.setEnabled(true);
								DialogUtils.showErrorDialog(RegisterActivity.this, "",
										getString(R.string.error_register_min_failed));
							}
						} else if (response.status
								.equals("error")) {
							String errorMessage = getString(R.string.error_register_min_failed);
							if (!TextUtils.isEmpty(response.errorMessage)) {
								// A duplicate number offers the New PIN and Enter PIN choices; any
								// other message re-enables Next and shows the generic failure. An
								// empty message does the same.
								if (response.errorMessage
										.equals("duplicate-username")) {
									errorMessage = getString(R.string.error_already_registered);
									showGetNewPinOptions();
								} else {
									nextButton.setEnabled(true);
									DialogUtils.showErrorDialog(
											RegisterActivity.this, "",
											errorMessage);
								}
							} else {
								nextButton.setEnabled(true);
								DialogUtils.showErrorDialog(RegisterActivity.this, "",
										errorMessage);
							}
							// For a duplicate this logs the already-registered text, which
							// showGetNewPinOptions displays itself.
							Logger.e("<errorMessage> " + errorMessage);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	
	
	
	/**
	 * min is read before the editor writes phoneNumber, so it holds the previously stored number,
	 * or phoneNumber when none was stored; afterwards the stored "min" matches phoneNumber if that
	 * is non-empty.
	 */
	public  void showGetNewPinOptions() {
		final String min = sharedPreferences.getString("min",
				phoneNumber);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (!TextUtils.isEmpty(phoneNumber)) {
			editor.putString("min", phoneNumber);
		}
		editor.commit();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.error_already_registered));

		// "New PIN" requests a new PIN for the stored number.
		builder.setNegativeButton("New PIN",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// This dialog is closed by getNewPinListener or getNewPinErrorListener.
						progressDialog = ProgressDialog
								.show(RegisterActivity.this,
										null,
										getString(R.string.dialog_requesting_pin),
										true);

						CoreApplication.resetPinDependencies(true, false, false);

						// userid comes from an earlier successful submit and is null if none was
						// stored.
						String userid = sharedPreferences.getString(
								"userid",
								null);
						Logger.d("get new pin: <min> " + min + " <userid> "
								+ userid + " <phoneNumber> " + phoneNumber);
						RestUtil.getNewPin(min,
								userid, getNewPinListener(), getNewPinErrorListener(),
								RegisterActivity.class);
					}
				});

		// "Enter PIN" goes straight to code verification.
		builder.setPositiveButton("Enter PIN",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens verification without the new_pin extra, unlike the success path of
						// a new-PIN request.
						Intent verifyIntent = new Intent(RegisterActivity.this,
								CodeVerifyActivity.class);
						startActivity(verifyIntent);
						finish();
						dialog.dismiss();
					}
				});

		// A non-cancelable dialog ignores the back key, so the user has to choose one of the two
		// buttons.
		builder.setCancelable(false);
		// Create a dialog from the builder.
		final AlertDialog dialog = builder.create();
		// Display the dialog to the user asking them if they want a new PIN.
		dialog.show();
		// Dismissal through either button re-enables Next; attaching the listener after show()
		// still catches those later dismissals.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				nextButton.setEnabled(true);

			}
		});

	}

	/**
	 * Closes the progress dialog, re-enables Next only while the activity is not finishing, logs
	 * the error and shows the registration-failed message.
	 */
	private ErrorListener submitRegistrationErrorListener() {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (!isFinishing()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								nextButton.setEnabled(true);

							}
						});
					}
				} catch (Exception e) {
					Logger.e("", e);
				}
				Logger.e("submitRegistrationErrorListener - Response: \n"
						+ "<error> " + error.toString() + "\n"
						+ "<getLocalizedMessage> "
						+ error.getLocalizedMessage() + "\n" + "<hashCode> "
						+ error.hashCode());
				DialogUtils.showErrorDialog(RegisterActivity.this, "",
						getString(R.string.error_register_min_failed));

			}
		};
	}
	
	/**
	 * Success needs status "ok" and a non-empty register.tuserid; tuserid is then stored and
	 * CodeVerifyActivity opens with new_pin true, while other responses only close the progress
	 * dialog.
	 */
	private Listener<RestResponse> getNewPinListener() {
		return new Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				String jsonResponse;

				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response != null) {
					jsonResponse = new Gson().toJson(response);
					Logger.d("getNewPinListener - Response " + jsonResponse);
					if (!TextUtils.isEmpty(response.status)
							&& response.status
									.equals("ok")) {
						if (response.register != null) {
							if (!TextUtils
									.isEmpty(response.register.tuserid)) {
								nextButton.setEnabled(true);
								SharedPreferences.Editor editor = sharedPreferences
										.edit();
								if (!TextUtils
										.isEmpty(response.register.tuserid)) {
									editor.putString(
											"tuserid",
											response.register.tuserid);
								}
								editor.commit();
								Intent verifyIntent = new Intent(
										RegisterActivity.this,
										CodeVerifyActivity.class);
								verifyIntent.putExtra("new_pin",
										true);
								startActivity(verifyIntent);
								finish();
							}
						}

					}
				}
			}
		};
	}

	/**
	 * Closes the progress dialog and shows the generic request-failed message; the user can reopen
	 * the choices by pressing Next again.
	 */
	private ErrorListener getNewPinErrorListener() {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.e("getNewPinErrorListener - Response: \n" + "<error> "
						+ error.toString() + "\n" + "<getLocalizedMessage> "
						+ error.getLocalizedMessage() + "\n" + "<hashCode> "
						+ error.hashCode());

				DialogUtils.showErrorDialog(RegisterActivity.this, "",
						getString(R.string.error_request_failed));

			}
		};
	}
	
	/**
	 * Next flow: no connection shows the no-internet message; an empty number does nothing; a
	 * missing token starts a new token request and shows request-failed, so the user taps again
	 * once it arrives; otherwise Next is disabled until a listener re-enables it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_register_button_next:
			try {
				if (Connectivity.isConnected(this)) {
					if (!TextUtils.isEmpty(phoneNumber)) {
						if (TextUtils.isEmpty(registrationToken)) {
							getRegistrationToken();
							DialogUtils.showErrorDialog(RegisterActivity.this, "",
									getString(R.string.error_request_failed));
							return;
						}
						nextButton.setEnabled(false);
						// For example "+12025550123" becomes "12025550123"; the field is not
						// rewritten, but phoneNumber, which the PIN dialog later stores, now has
						// no plus sign.
						phoneNumber = phoneNumber.replace("+", "");
						// Uses countryCode from the last successful parse of the number.
						updateRegion(countryCode);
						submitRegistration(registrationToken, phoneNumber.trim());
					}
					
				} else {
					DialogUtils.showErrorDialog(RegisterActivity.this, "",
							getString(R.string.no_internet1));
				}

			} catch (Exception exception) {
				DialogUtils.showErrorDialog(RegisterActivity.this, "",
						getString(R.string.error_invalid_min));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Registering here and unregistering in onStop keeps the two calls balanced; unregistering a
	 * receiver that is not registered would throw IllegalArgumentException.
	 */
	@Override
	protected void onStart() {

		IntentFilter intentFilter = new IntentFilter(
                NetworkConnectivityReceiver.ACTION_ANDROID_CONNECTIVITY_CHANGE);

        registerReceiver(connectivityReceiver, intentFilter);

        super.onStart();

	}

	@Override
	protected void onStop() {

        unregisterReceiver(connectivityReceiver);

        super.onStop();
	}

	/**
	 * Initialization work: the background step builds data and posts every view change through
	 * runOnUiThread, because views may only be touched on the UI thread.
	 */
	class PreprocessAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Shows a new non-cancelable dialog unless one is already showing, in which case only
			// its message is replaced.
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(RegisterActivity.this,
						null, "Initializing.. Please Wait...", true, false);
			} else {
				progressDialog.setMessage("Initializing.. Please Wait...");
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			List<HashMap<String, Object>> countries = Utils
					.getSortedCountryList(true);
			// Maps each country map's "country" and "telephone_code" values onto the two text
			// views of a spinner row; updateCountryCode later reads these same maps.
			final SimpleAdapter adapter = new SimpleAdapter(
					RegisterActivity.this, countries,
					R.layout.layout_spinner_item, new String[] {
							"country",
							"telephone_code" },
					new int[] { R.id.spinner_text_country_name,
							R.id.spinner_text_country_code });

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					countrySelector.setAdapter(adapter);

				}
			});

			// First guess for cCode is the user country's calling code, falling back to
			// CoreApplication.COUNTRY_CODE, always with a '+' prefix, so "1" becomes "+1".
			final String userCountry = Utils.getUserCountry(CoreApplication.getContext());
			cCode = Utils.getTelephoneCountryCode(userCountry);
			if (TextUtils.isEmpty(cCode)) {
				cCode = CoreApplication.COUNTRY_CODE;
			}

			if (!cCode.startsWith("+")) {
				cCode = "+" + cCode;
			}
			Logger.d(" <countryCode> " + cCode);
			int selection = Utils.getCountryIndexFromCountryCode(countries,
					cCode);
			final int temp_selection = selection;

			// Applies the initial selection, then attaches the item listener in the same UI-thread
			// run.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					countrySelector.setSelection(temp_selection);
					countrySelector
							.setOnItemSelectedListener(new OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int position, long id) {
									// On a country change cCode follows the selected row; if the
									// number starts with '+', its parsed calling code is compared
									// with the new cCode. Example: number "+44..." while "+1" is
									// selected compares 44 with 1, and the mismatch resets the
									// field to "+1" with the cursor at the end.
									Logger.d("SEL: " + adapter.getItem(position) + " phoneNumber: " + phoneNumber);
									countrySelector.setSelection(position);
									updateCountryCode();
									
									if (!TextUtils.isEmpty(phoneNumber)
											&& phoneNumber
													.startsWith("+")) {
										PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil
												.getInstance();
										try {

											String regionCode = phoneNumberUtil
													.getRegionCodeForNumber(phoneNumberUtil
															.parse(phoneNumber,
																	""));
											int countryCode = phoneNumberUtil
													.getCountryCodeForRegion(regionCode);
											int cCodeWithoutPlusSign = Integer
													.parseInt(cCode.replace(
															"+",
															""));
											Logger.d("Compare RegionCode: "
													+ regionCode
													+ " CountryCode: " + countryCode + " cCodeWithoutPlusSign: " + cCodeWithoutPlusSign);
											if (cCodeWithoutPlusSign != countryCode) {
											
													phoneNumberEditText.setText(cCode);
													Selection.setSelection(phoneNumberEditText.getText(),
															phoneNumberEditText.getText().length());

												
											}
										} catch (NumberParseException e) {
											e.printStackTrace();
											int errorType = e.getErrorType().ordinal();
											
											phoneNumberEditText.setText(cCode);
											Selection.setSelection(phoneNumberEditText.getText(),
													phoneNumberEditText.getText().length());
											
										} catch(NumberFormatException nfe) {
											nfe.printStackTrace();
											phoneNumberEditText.setText(cCode);
											Selection.setSelection(phoneNumberEditText.getText(),
													phoneNumberEditText.getText().length());
										}
									}
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {

								}

							});
				}
			});

			// Number detection tries the line-1 number first; when that is empty, a dual-SIM
			// device uses SIM1's number or else SIM2's, and a single-SIM device uses SIM1's.
			TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr != null) {
				phoneNumber = tMgr.getLine1Number();
			}

			if (TextUtils.isEmpty(phoneNumber)) {
				TelephonyInfo telephonyInfo = TelephonyInfo
						.getInstance(RegisterActivity.this);
				if (telephonyInfo != null) {
					Logger.d("isDualSIM : " + telephonyInfo.isDualSIM());
					Logger.d("areSimsReady : " + telephonyInfo.isSIM1Ready()
							+ " and " + telephonyInfo.isSIM2Ready());

					if (telephonyInfo.isDualSIM()) {
						if (!TextUtils.isEmpty(telephonyInfo.getNumberSIM1())) {
							phoneNumber = telephonyInfo.getNumberSIM1();
						} else {
							phoneNumber = telephonyInfo.getNumberSIM2();
						}

						 // The dual-SIM branch shows the raw number at once; the final runnable
						 // sets the field again after normalization.
						 runOnUiThread(new Runnable() {
						
									@Override
									public void run() {
							phoneNumberEditText.setText(phoneNumber);
									}
								});
					} else {
						phoneNumber = telephonyInfo.getNumberSIM1();
					}
				}

			}

			// Normalizes to E.164 with the user's country as the default region, so a United
			// States national number 2025550123 becomes "+12025550123"; on a parse failure
			// phoneNumber keeps its raw value and phoneNumberObject stays null.
			Phonenumber.PhoneNumber phoneNumberObject = null;
			final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			try {
				phoneNumberObject = phoneUtil.parse(phoneNumber, userCountry);
				if (phoneNumberObject != null) {
					phoneNumber = phoneUtil.format(phoneNumberObject,
							PhoneNumberUtil.PhoneNumberFormat.E164);
				}
			} catch (NumberParseException e) {
				Logger.e("NumberParseException was thrown: " + e.toString());
			}

			if (!TextUtils.isEmpty(phoneNumber)) {
				Logger.d("<phoneNumber> "
						+ phoneNumber);
			
				// A parsed number overrides the first guess: countryCode and cCode come from the
				// number itself, and the spinner moves to that country.
				if (phoneNumberObject != null) {
					countryCode = phoneNumberObject.getCountryCode();
					cCode = "+" + countryCode;
					if (!TextUtils.isEmpty(cCode)) {
						selection = Utils.getCountryIndexFromCountryCode(
								countries, cCode);
						final int temp_selection2 = selection;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								countrySelector.setSelection(temp_selection2);
								
							}
						});

					}
				}
			

			}

			// Final UI step: shows the number and enables Next before any validation, and only
			// then attaches the watcher, so this setText does not trigger it.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Logger.d("<phoneNumber> "
							+ phoneNumber + " <cCode> " + cCode);
					phoneNumberEditText.setText(phoneNumber);
					
					nextButton.setEnabled(true);
					phoneNumberEditText
							.addTextChangedListener(new TextWatcher() {

								@Override
								public void onTextChanged(CharSequence s,
										int start, int before, int count) {

								}

								@Override
								public void beforeTextChanged(CharSequence s,
										int start, int count, int after) {

								}

								@Override
								public void afterTextChanged(Editable s) {
									Logger.d("afterTextChanged: "
											+ s.toString());

									// An emptied field disables Next and clears phoneNumber, so a
									// click does nothing.
									if (TextUtils.isEmpty(s.toString())) {
										nextButton.setEnabled(false);
										phoneNumber = null;
									} else {

										CharSequence temp = s.toString();
										String value = s.toString();
										Logger.d("<value> "
												+ value + " <ccode> "
												+ cCode);

										// Keep the selected country code as the number's prefix.
										if (!TextUtils.isEmpty(value)
												&& !TextUtils.isEmpty(cCode)) {
											// With cCode "+1", typing "2025550123" becomes
											// "+12025550123", while a value such as "+44" is
											// replaced by "+1" alone; the setText re-enters this
											// watcher, which now sees the prefix and leaves the
											// text alone.
											if (!value.startsWith(cCode)) {
												temp = cCode;
												if (!value
														.startsWith("+")) {
													temp = cCode
															.concat(value);
												}
												phoneNumberEditText
														.setText(temp);
												Selection.setSelection(
														phoneNumberEditText
																.getText(),
														phoneNumberEditText
																.getText()
																.length());
											}
										}
										// phoneNumber takes the corrected text, and countryCode is
										// updated on each successful parse.
										phoneNumber = temp.toString();
										Phonenumber.PhoneNumber validphoneNumberObject = null;
										try {
											validphoneNumberObject = phoneUtil
													.parse(phoneNumber,
															userCountry);
											countryCode = validphoneNumberObject
													.getCountryCode();
										} catch (NumberParseException e1) {
											e1.printStackTrace();
										} finally {
											if (validphoneNumberObject != null
													&& phoneUtil
															.isValidNumber(validphoneNumberObject)) {
												nextButton.setEnabled(true);
											} else {
												nextButton.setEnabled(false);
											}
										}
									}

								}
							});

				}
			});
			return null;
		}

		

		/**
		 * Runs on the UI thread after the background step, closing the initialization dialog and
		 * only then starting the token request.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			getRegistrationToken();
		}
	}

}
