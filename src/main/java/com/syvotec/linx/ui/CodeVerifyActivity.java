/*
 * Runs the PIN verification step of phone-number registration, reusing the register layout with
 * the country spinner hidden and a code field in place of the number field. The PIN gets in two
 * ways: the user types it and taps Next, or an SMS content observer spots a matching inbox
 * message, pulls out the PIN and submits it itself. Both routes call validateMin, which sends a
 * PUT through the Volley queue; its listener saves the returned session and moves on or finishes.
 * The userid, tuserid and min fields are loaded from default shared preferences and kept in step
 * with them by the resend and validate responses.
 */
package com.syvotec.linx.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.GsonRequest;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.CustomEditText;

/**
 * Handles clicks for both the Next button and the underlined resend link, switching on the view id
 * in onClick.
 */
public class CodeVerifyActivity extends SherlockActivity implements OnClickListener{
	private SharedPreferences sharedPreferences;
	
	// ui elements
	private TextView 	resendPinText;
	/**
	 * Holds the PIN typed by the user or filled in from SMS; its text watcher keeps the pin field
	 * and Next's enabled state in step.
	 */
	private CustomEditText 	codeEditText;
	private Button 		nextButton;
	private ProgressDialog 	progressDialog;
	
	// local variables
	private String 	userid;
	/**
	 * Temporary user id from a PIN resend response, used when no permanent userid exists yet; it
	 * is removed from preferences once validation returns a session userid.
	 */
	private String 	tuserid;
	private String 	min;
	private String 	pin;
	/**
	 * Set from the launching intent; when true, the resend link is hidden for 20 seconds at
	 * start-up, as after a fresh PIN request.
	 */
	private boolean new_pin;
	/**
	 * A non-empty message from the intent marks a session renewal: a PIN is resent at once, the
	 * message is shown, and on success the activity just finishes instead of opening profile
	 * creation.
	 */
	private String 	message;
	private CountDownTimer resendTimer;
	/**
	 * Automatic SMS submission only happens while this is zero. Each rejected or failed validation
	 * adds one, and a success resets it, so after one failure the user must tap Next.
	 */
	private int pinCodeVerificationFailureCount;
	
	/**
	 * Built on the main thread, so its Handler delivers onChange there; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	SmsPinObserver observer = new SmsPinObserver(new Handler());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView to take effect.
		if (!Utils.hasHoneycomb()){
			setTheme(R.style.Theme_Sherlock_NoActionBar);
		}
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
		
		userid = sharedPreferences.getString("userid", null);
		tuserid = sharedPreferences.getString("tuserid", null);
		min = sharedPreferences.getString("min", null);
		
		// get message from intent extras
		Bundle b = getIntent().getExtras();
		if (b != null){
			message = b.getString("message");
			new_pin = b.getBoolean("new_pin", false);
		}
		
		Logger.d("<userid> " + userid + " <tuserid> " + tuserid + " <min> " + min + " <message> " + message);
		
		// re-prompt new code if message is sent into intent extras
		if (!TextUtils.isEmpty(message)){
			
			// The request goes out before the dialog is built, so the resend runs while the user
			// reads the message.
			resendPin();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(message);
		    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

		        @Override
	            public void onClick(DialogInterface dialog, int which) {
		        	CoreApplication.showCenteredToast(getApplicationContext(),
							getString(R.string.dialog_resending_pin), Toast.LENGTH_SHORT);
		            dialog.dismiss();
		        }

		    });
		    AlertDialog dialog = builder.create();
		    dialog.show();

		}
			
						
		// hide country spinner
		((Spinner)findViewById(R.id.activity_register_country_spinner)).setVisibility(View.GONE);
		
		TextView tvinstruction = (TextView)findViewById(R.id.activity_register_instruction);
		TextView tvNumber = (TextView)findViewById(R.id.activity_verify_number);
		
		resendPinText = (TextView)findViewById(R.id.activity_register_guide);
		
		// underline start pin send button
		SpannableString spannablePinGetterButton = new SpannableString(getString(R.string.verify_text_resend));
		spannablePinGetterButton.setSpan(new UnderlineSpan(), 0, spannablePinGetterButton.length(), 0);
		resendPinText.setText(spannablePinGetterButton);
		resendPinText.setOnClickListener(this);
		resendPinText.setVisibility(View.VISIBLE);
		
		if (new_pin){
			tempDisableResendButton();
		}
		
		tvNumber.setVisibility(View.VISIBLE);
		
		TextView tvError = (TextView)findViewById(R.id.activity_register_diff);
		
		codeEditText = (CustomEditText)findViewById(R.id.register_edittext_phone_number);
		
		nextButton = (Button)findViewById(R.id.activity_register_button_next);
		
		// pin is always null here on a new instance, so Next starts disabled until the text
		// watcher sees input.
		if (TextUtils.isEmpty(pin)){
			nextButton.setEnabled(false);
		}
		
		codeEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// DO NOTHING				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// DO NOTHING				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text counts as a PIN; length and digits are not checked before
				// Next is enabled.
				if (!TextUtils.isEmpty(s.toString())){
					pin = s.toString();
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
					pin = null;
				}
			}
		});
		
		SpannableString spannable = new SpannableString(getString(R.string.verify_text_register_diff));
		spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
		
		tvError.setVisibility(View.VISIBLE);
		tvError.setText(spannable);
		tvError.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Drops the current number and ids so RegisterActivity starts over with a
				// different number.
				CoreApplication.resetPinDependencies(true, true, true);
				userid = null;
				tuserid = null;
				min = null;
				Intent i = new Intent(CodeVerifyActivity.this,
    				RegisterActivity.class);

    			startActivity(i);
    			finish();
			}
		});
		
		// set the texts 
		tvinstruction.setText(getString(R.string.verify_text_instruction));
		
		tvNumber.setText(min);
		
		codeEditText.setHint(getString(R.string.verify_text_placeholder_code));
		
		nextButton.setOnClickListener(this);
		
		// notifyForDescendants is true, so changes under any SMS sub-URI, such as the inbox, reach
		// the observer.
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, observer);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed here so the dialog window is not still attached when the activity goes away.
		if (progressDialog != null){
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Hides the resend link for 20 seconds (20*1000 ms, one tick per 1000 ms, so about 20 log
	 * lines) and then shows it again. Any earlier timer is cancelled first so only one can bring
	 * the link back.
	 */
	private void tempDisableResendButton(){
		resendPinText.setVisibility(View.INVISIBLE);
		if (resendTimer != null){
			resendTimer.cancel();
		}
		resendTimer = new CountDownTimer(20*1000, 1000) {

		     public void onTick(long millisUntilFinished) {
		    	 Logger.d(millisUntilFinished / 1000 + " seconds remaining before resendPinText will be re-enabled");
		     }

		     public void onFinish() {
		    	 // Skips touching the view if the activity is already closing when the timer ends.
		    	 if (!isFinishing()){
		    		 resendPinText.setVisibility(View.VISIBLE);
		    	 }
		     }
		  };
		resendTimer.start();
	}
	
    /**
     * Reads the newest inbox SMS whose body holds the registration PIN phrase and auto-submits the
     * PIN it finds, throttled so bursts of change notifications trigger one read.
     */
    public class SmsPinObserver extends ContentObserver { 
	        /**
	         * Set on every notification, while lastTimeofUpdate is set only after a read pass. The
	         * throttle compares the two: with a read ending at t=1000, a change at t=1300 (gap 300
	         * ≤ 500) is skipped and one at t=1600 (gap 600) is read.
	         */
	        long lastTimeofCall = 0;
	        long lastTimeofUpdate = 0;
	        final long threshold_time = 500;
 	  
	        public SmsPinObserver(Handler handler) { 
	                super(handler); 
	        } 
	 
	        @Override 
	        public void onChange(boolean selfChange) { 
	                super.onChange(selfChange); 
	                lastTimeofCall = System.currentTimeMillis();
	        	
	                // An existing session_key means verification already succeeded, so the inbox
	                // is not read again.
	                String skey = CoreApplication.getPrefsValue("session_key");
	        		Logger.d("<lastTimeofCall> "+lastTimeofCall+" <lastTimeofUpdate> "+lastTimeofUpdate+" <threshold_time> "+threshold_time+" Difference:"+(lastTimeofCall-lastTimeofUpdate));
	        		// only read the inbox when not throttled and no session exists yet
	        		if(((lastTimeofCall-lastTimeofUpdate) > threshold_time) && TextUtils.isEmpty(skey)){
		        		String SMS_SENT_TIME_COL = Telephony.TextBasedSmsColumns.DATE_SENT;
		        		String SMS_DATE_COL = Telephony.TextBasedSmsColumns.DATE;
		        		String SMS_THREAD_ID_COL = Telephony.TextBasedSmsColumns.THREAD_ID;
		        		String SMS_ADDRESS_COL = Telephony.TextBasedSmsColumns.ADDRESS;
		        		String SMS_BODY_COL = Telephony.TextBasedSmsColumns.BODY;
		        		String SMS_SEEN_COL = Telephony.TextBasedSmsColumns.SEEN;
		        		String SMS_READ_COL = Telephony.TextBasedSmsColumns.READ;
		        		
		        		String[] SMS_PROJECTION = { SMS_ADDRESS_COL, SMS_BODY_COL, SMS_DATE_COL, SMS_SENT_TIME_COL, SMS_READ_COL, SMS_SEEN_COL, SMS_THREAD_ID_COL };
		        		// Only bodies containing the fixed PIN phrase match; ordering by date desc
		        		// puts the newest first.
		        		String selection = SMS_BODY_COL+" LIKE '%Your Linx registration PIN is:%'";
		        		
		        		Cursor cursor = null;
		        		
		        			try {
		        				cursor = CoreApplication.getContext().getContentResolver().query(Uri.parse("content://sms/inbox"), SMS_PROJECTION,
				        				selection,
				        				null, SMS_DATE_COL + " desc");
		        				
		       			            if (cursor != null) {
		    		        		Logger.d("sms","inbox messages "+cursor.getCount());
		    		                if (cursor.moveToFirst()) {
		    		                    do {
		    	    		        		// only the newest matching message is used
		    		                        if (cursor.isFirst()) {
		    	    		        			//Check for pin
		    	    		        			String body = cursor.getString(cursor.getColumnIndex(SMS_BODY_COL));
		    	    		        			if (!TextUtils.isEmpty(body)){
		    	    		        				// Parsing starts at the first colon. For a body
		    	    		        				// ending "PIN is: 1234", substring gives ": 1234",
		    	    		        				// splitting on whitespace gives [":", "1234"], and
		    	    		        				// p[1] is "1234".
		    	    		        				int start = body.indexOf(":");
		    	    		        				String bodyWithPin = body.substring(start);
		    	    		        				
		    	    		        				if (!TextUtils.isEmpty(bodyWithPin)){
		    	    		        					String[] p = bodyWithPin.split("\\s+");
		    	    		        					
		    	    		        					// Needs at least one token after the colon;
		    	    		        					// otherwise later rows are passed over because
		    	    		        					// isFirst is false for them.
		    	    		        					if (p != null && p.length > 1){
		    	    		        						pin = p[1];
		    	    		        						
		    			    		        		        // Preferences are re-read, with the fields as
		    			    		        		        // fallback, because a resend response may have
		    			    		        		        // stored a new tuserid or a resend click may have
		    			    		        		        // nulled the fields.
		    			    		        		        String prefUserid = sharedPreferences.getString("userid", userid);
		    	    		        		    			String prefTuserid = sharedPreferences.getString("tuserid", tuserid);
		    	    		        		    			String prefMin = sharedPreferences.getString("min", min);
		    	    		        		    			
		    	    		        		    			Logger.d("MIN: "+prefMin+" USERID:"+prefUserid+" TUSERID:"+prefTuserid+" pinCodeVerificationFailureCount: "+pinCodeVerificationFailureCount);
		    	    		        		    			if (!TextUtils.isEmpty(pin) && !TextUtils.isEmpty(prefMin) && (!TextUtils.isEmpty(prefUserid) || !TextUtils.isEmpty(prefTuserid)) && pinCodeVerificationFailureCount==0) {
		    	    		        		    				// Called directly: the Handler set up in onCreate
		    	    		        		    				// runs onChange on the main thread, where showing
		    	    		        		    				// the progress dialog is allowed.
		    	    		        		    				validateMin(prefMin, prefUserid, prefTuserid, pin);
		    	    		        		    				try{
		    		        		    				        // setText fires the text watcher, which re-enables
		    		        		    				        // Next, so disabling comes afterwards to keep Next
		    		        		    				        // off while validation is in flight.
		    		        		    				        runOnUiThread(new Runnable() {
		    		        		    				            @Override
		    		        		    				            public void run() {
		    		        		    				  				  	codeEditText.setText(pin);
		    		        		    				  					nextButton.setEnabled(false);
		    		        		    				            }
		    		        		    				        });
		    		        		    					} catch(Exception e){
		    		        		    					  Logger.e("Exception: ", e);
		    		        		    					}
		    	    		        		    			}
		    	    		        		    			// Leaves the loop after the newest message whether
		    	    		        		    			// or not the PIN was submitted.
		    	    		        		    			break;
		    	    		        					}
		    	    		        				}
		    	    		        			}
		    		                        }
		    		                    } while (cursor.moveToNext());
		    		                }
		    		        	}
		        			} catch (Exception e) {
		    					// Also catches a failed query or any parsing exception, so one bad
		    					// message cannot stop later notifications.
		    					Logger.e("SmsContent-Exception: ", e);
		    				} finally {
		    		            if (cursor != null) {
		    		                cursor.close();
		    		            }
		    				}
	        		
		        		// Stamped after the read so the throttle gap is measured from the end of
		        		// this pass.
		        		lastTimeofUpdate = System.currentTimeMillis();
	        	    }
	        } 
	        
	 } 
	
	 @Override 
     protected void onDestroy() { 
             super.onDestroy(); 
             // Unregistering here stops inbox reads and callbacks after the activity is gone.
             getContentResolver().unregisterContentObserver(observer); 
     } 
	 
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.activity_register_button_next:
			Logger.d("onCLick: <min> "+min+" <userId> "+userid+" <tuserid> "+tuserid);
			// Needs a number, a PIN and at least one of userid or tuserid; if any is missing the
			// tap does nothing.
			if(!(TextUtils.isEmpty(min) || TextUtils.isEmpty(pin) || (TextUtils.isEmpty(userid) && TextUtils.isEmpty(tuserid)))){
				validateMin(min, userid, tuserid, pin);
				// Disabled until a response arrives; the listeners turn it back on if a PIN is
				// still present.
				nextButton.setEnabled(false);
			}
			break;
		case R.id.activity_register_guide:
			// The local ids are cleared too, so resendPin asks for a PIN with the number alone.
			CoreApplication.resetPinDependencies(true, true, false);
			tuserid = null;
			userid = null;
			resendPin();
			break;
		default:
			break;
		}
	}
	
	private void resendPin(){
		String url;
		// Cancelable so the user can close the dialog while the request is pending.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.dialog_resending_pin), true);
		progressDialog.setCancelable(true);
		
		// An empty or null userid is passed as null, so the URL is built from the number alone.
		if(!TextUtils.isEmpty(userid)){
			url = RestUrlGenerator.generatePinGetterUrl(min, userid);
		} else {
			url = RestUrlGenerator.generatePinGetterUrl(min, null);
		}
		requestResendPin(url);
	}
	
	private void requestResendPin(String url) {
		
		// An empty URL sends nothing, and the progress dialog stays up until the user cancels it.
		if (!TextUtils.isEmpty(url)) {
			GsonRequest<RestResponse> request = new GsonRequest<RestResponse>(
					Method.GET, url, RestResponse.class, null,
					resendPinListener(), resendPinErrorListener());
			
			request.setTag(this);
			
			VolleySingleton.getInstance(this).addToRequestQueue(request);
		}
	}
	
	private Listener<RestResponse> resendPinListener() {

		return new Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				// A null response leaves the dialog and button as they are.
				if (response != null) {
					try {
						progressDialog.dismiss();
					} catch(Exception e) {
						e.printStackTrace();
					}

					String jsonResponse = new Gson().toJson(response);
					
					// The tuserid from the response is kept in both the field and preferences, so
					// typed and SMS submissions send the same id.
					if (response.register != null){
						Editor editor = sharedPreferences.edit();
						
						if (!TextUtils.isEmpty(response.register.tuserid)){
							tuserid = response.register.tuserid;
							
							editor.putString("tuserid", response.register.tuserid);
							editor.commit();
						}
					}

					Logger.d("resendPinListener - Response " + jsonResponse);

					// A successful resend re-hides the resend link for 20 seconds, but only when a
					// number is known to show in the toast.
					if (!TextUtils.isEmpty(response.status)
							&& response.status.equals("ok")) {
						
						if (!TextUtils.isEmpty(min)){
							CoreApplication
							.showCenteredToast(
									CoreApplication.getContext(),
											"New pin will be sent to "+min,
											Toast.LENGTH_LONG);	
							tempDisableResendButton();
						}
					} else if ("error".equals(response.status)) {
						// Next comes back only if the field still holds a PIN, matching the text
						// watcher's rule.
						if (!TextUtils.isEmpty(pin)){
							nextButton.setEnabled(true);
						}
						
						
						DialogUtils.showErrorDialog(
								CodeVerifyActivity.this,
								"",
								getString(R.string.dialog_resend_pin_failed));
					}
				}
			}

		};
	}
	
	private ErrorListener resendPinErrorListener() {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					progressDialog.dismiss();
					if (!TextUtils.isEmpty(pin)){
						nextButton.setEnabled(true);
					}
					Logger.e("validateMinErrorListener - Response: \n<error> "
							+ error.toString() + "\n<getLocalizedMessage> "
							+ error.getLocalizedMessage()
							+ "\n<hashCode> "
							+ error.hashCode());

					DialogUtils
							.showErrorDialog(
									CodeVerifyActivity.this,
									"",
									getString(R.string.dialog_resend_pin_failed));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
	}
	
	private void validateMin(final String min, final String userid, final String tuserid,
			final String pin) {
		
		// Any dialog still showing, such as the resend one, is closed first so the field points at
		// just one dialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Skips showing a new dialog once the activity is finishing, since its window would be
		// closing.
		if (!isFinishing()){
			progressDialog = ProgressDialog
					.show(this, null,
							getString(R.string.dialog_validating),
							true);
		}
		
		Logger.d("<userid> "+userid+" <tuserid> "+tuserid);
		
		String url = RestUrlGenerator.generateValidateMinUrl(min, userid, tuserid, pin);
		
		GsonRequest<RestResponse> request = new GsonRequest<RestResponse>(
				Method.PUT, url, RestResponse.class, null,
				validateMinListener(), validateMinErrorListener());
		
		request.setTag(this);
		
		VolleySingleton.getInstance(this).addToRequestQueue(request);
	}
	
	private Listener<RestResponse> validateMinListener() {

		return new Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				try {
					if (response != null) {
						Logger.d("validateMin - Response status " + response.status);

						if (!TextUtils.isEmpty(response.status)
								&& response.status.equals("ok")) {
							// An "ok" without a session key is reported as a failure but does not
							// raise the failure count, so SMS auto-submit stays allowed.
							if (response.session == null
									|| TextUtils.isEmpty(response.session.key)) {
								if (progressDialog != null){
									progressDialog.dismiss();
								}
								if (!TextUtils.isEmpty(pin)){
									nextButton.setEnabled(true);
								}
								DialogUtils.showErrorDialog(CodeVerifyActivity.this, "",
										getString(R.string.dialog_validation_failed));
							} else {
								// The new userid replaces the temporary tuserid in preferences, so
								// later screens use only the permanent id.
								RestUtil.saveNewSession(response.session);

								// Save the new userId to the defaultsharedpreferences
								if (!TextUtils
										.isEmpty(response.session.userid)) {

									Editor editor = sharedPreferences.edit();

									editor.putString("userid", response.session.userid);
									editor.remove("tuserid");
									editor.commit();
								}
								// stop timer and show resend option
								if (resendTimer != null){
									resendTimer.cancel();
									
								}
								resendPinText.setVisibility(View.VISIBLE);
								pinCodeVerificationFailureCount = 0;
									
								// In the renewal case the previous screen is resumed; otherwise
								// profile creation starts in a cleared task so Back cannot return
								// to registration.
								if (!TextUtils.isEmpty(message)) {
									CoreApplication
											.showCenteredToast(
													getApplicationContext(),
													"Your session was successfully renewed.",
													Toast.LENGTH_SHORT);

									finish();
								} else {
									Intent verifyIntent = new Intent(
											CodeVerifyActivity.this,
											CreateProfileActivity.class);
									verifyIntent
											.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(verifyIntent);
									finish();
								}
							}
						} else {
							// Any status other than "ok", including a null one, counts as a
							// rejected PIN and raises the failure count.
							try {
								if (progressDialog != null){
									progressDialog.dismiss();
								}
								
								if (!TextUtils.isEmpty(pin)){
									nextButton.setEnabled(true);
								}
								pinCodeVerificationFailureCount++;
								DialogUtils
								.showErrorDialog(
										CodeVerifyActivity.this,
										"",
										getString(R.string.dialog_validation_failed));
							} catch (Exception e){
								e.printStackTrace();
							}
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
	}
	
	private ErrorListener validateMinErrorListener() {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					if (progressDialog != null){
						progressDialog.dismiss();
					}
					if (!TextUtils.isEmpty(pin)){
						nextButton.setEnabled(true);
					}
					Logger.e("validateMinErrorListener - Response: \n<error> "
							+ error.toString() + "\n<getLocalizedMessage> "
							+ error.getLocalizedMessage()
							+ "\n<hashCode> "
							+ error.hashCode());
						// On a network or parse failure the resend link is shown at once so the
						// user can request a new PIN.
						if (resendTimer != null){
							resendTimer.cancel();
							
						}
						resendPinText.setVisibility(View.VISIBLE);
						pinCodeVerificationFailureCount++;
						DialogUtils
								.showErrorDialog(
										CodeVerifyActivity.this,
										"",
										getString(R.string.dialog_validation_failed));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
	}
}
