package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.syvotec.linx.R;

/**
 * Settings header fragment for the about part (version, terms, privacy, licenses). It shows the
 * about screen of preference_settings and leaves its handling to
 * SettingsActivity.handleAboutSettingsPreference.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AboutSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_settings);
		setPreferenceScreen((PreferenceScreen) findPreference(SettingsActivity.SETTINGS_ITEM_ABOUT));
	}

	@Override
	public void onResume() {
		super.onResume();
		SettingsActivity.handleAboutSettingsPreference(getPreferenceScreen(), getActivity());
	}
}
