/*
 * Clears account state in the background according to a mode, then, back on the UI thread, runs a
 * callback, does nothing, or restarts at the opening screen and stops the XMPP service and the
 * app. Mode 1 logs out but copies the current MIN into min_backup. Mode 2 later compares that
 * backup with the current MIN and wipes the database and email settings only when they differ.
 * Every other mode wipes the database and shared preferences. Optional execute arguments are then
 * written as the API URL and XMPP host.
 */
package com.syvotec.linx.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.ui.OpeningScreenActivity;
import com.syvotec.linx.util.FileUtils;
import com.syvotec.linx.util.Logger;

public class DeleteAccountTask extends AsyncTask<Object, Object, Object> {

	Context mContext;
	/**
	 * In doInBackground, 1 and 2 have their own cases and every other value, 4 included, takes the
	 * full wipe; in onPostExecute, 2 and 4 have their own cases and every other value restarts the
	 * app.
	 */
	int mode = 0;
	/**
	 * Only used when mode is 2; a null runnable means nothing follows that check.
	 */
	Runnable runnable;
	
	public DeleteAccountTask(Context mContext,int mode) {
		this.mContext = mContext;
		this.mode = mode;
		
	}
	public DeleteAccountTask(Context mContext,int mode,Runnable r) {
		this.mContext = mContext;
		this.mode = mode;
		runnable = r;
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {

			Logger.d("<mode> " + mode);
			String prevMIN,currentMIN;
			switch (mode) {
			case 1: // retain the MIN for reconcile verification
				currentMIN = CoreApplication.getPrefsValue("min");
				CoreApplication.removePrefsValues("account_username",
						"account_password", "session_key","userid");
				CoreApplication.putPrefsValue("first_time", false);
				CoreApplication.putPrefsValue("min_backup", currentMIN);
				break;
			case 2: // clear data if the MIN has changed
				prevMIN = CoreApplication.getPrefsValue("min_backup");
				currentMIN = CoreApplication.getPrefsValue("min");
				Logger.d("<prevMIN> " + prevMIN+" <currentMIN1> "+currentMIN);
				// Example: backup and current set to different values means wipe. If either is
				// empty, for instance because mode 1 never ran, nothing is deleted.
				if (!TextUtils.isEmpty(prevMIN) && !TextUtils.isEmpty(currentMIN) && !prevMIN.equals(currentMIN)){
					DatabaseUtils.deleteAllDataFromTables();
					CoreApplication.removePrefsValues(
							"email", "email_pwd","email_verified","email_pin");
				}
				break;
			default:
				Logger.d("delete app's data & shared pref");
				DatabaseUtils.deleteAllDataFromTables();
				FileUtils.clearSharedPref(mContext);
				break;
			}

			// restore linx api url & linx xmpp host
			if (params != null && params.length > 0) {
				// Index 0 is the API URL and index 1 the XMPP host; a null entry leaves that key
				// as it is.
				if (params[0] != null) {
					CoreApplication.putPrefsValue("linx_api_url",
							params[0]);
					Logger.f("linx-app", "KEY_API_URL: " + params[0]);
				}

				if (params.length > 1 && params[1] != null) {
					CoreApplication.putPrefsValue(
							"linx_xmpp_host",
							params[1]);
					Logger.f("linx-app", "KEY_XMPP_HOST: " + params[1]);
				}
			}
		} catch (Exception e) {
			Logger.e("DeleteAccountTask: ", e);
		}
		return null;
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		try {
			Logger.d("<mode> " + mode);
			switch(mode){
			case 2:
				if (runnable != null) {
					runnable.run();
				} 
				break;
					
			// Mode 4 still wipes everything in the background but stays in the running app.
			case 4: break;				
			default:
				// The opening screen is started in a cleared task before the XMPP service and app
				// are stopped; mode 1 adds the logout extra.
				Intent intent = new Intent(mContext, OpeningScreenActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				if (mode == 1) {
					intent.putExtra("logout", true);
				}
				mContext.startActivity(intent);
				
				
				CoreApplication.stopXmppService(mContext);
				
				CoreApplication.forceStopApp();
			}
			
		} catch (Exception e) {
			Logger.e("DeleteAccountTask", e);
		}
	}
}
