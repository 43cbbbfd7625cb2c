package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.syvotec.linx.R;

/**
 * Settings header fragment leading to the personalize screens (chat rooms and messages, display
 * list). It shows the personalize screen of preference_settings and leaves its handling to
 * SettingsActivity.handlePersonalizeSettings.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PersonalizeSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_settings);
		setPreferenceScreen((PreferenceScreen) findPreference(SettingsActivity.SETTINGS_ITEM_PERSONALIZE));
	}

	@Override
	public void onResume() {
		super.onResume();
		SettingsActivity.handlePersonalizeSettings(getActivity(), getPreferenceScreen());
	}
}
