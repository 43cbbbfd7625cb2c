package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.syvotec.linx.R;

/**
 * Settings header fragment for the account part (mobile number, email, auto invite, delete
 * account, log out). It shows the accounts screen of preference_settings and leaves its handling
 * to SettingsActivity.handleAccountsPreferences.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AccountSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_settings);
		setPreferenceScreen((PreferenceScreen) findPreference(SettingsActivity.SETTINGS_ITEM_ACCOUNTS));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Run on every resume, as SettingsActivity does, so the email summary follows changes made
		// in EmailRegistrationActivity.
		SettingsActivity.handleAccountsPreferences(getActivity(), getPreferenceScreen());
	}
}
