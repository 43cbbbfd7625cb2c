package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.syvotec.linx.R;

/**
 * Settings header fragment for message and chat room notifications. It shows the notification
 * screen of preference_settings and leaves its handling to
 * SettingsActivity.handleNotificationPreferences.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_settings);
		setPreferenceScreen((PreferenceScreen) findPreference(SettingsActivity.SETTINGS_ITEM_NOTIFICATIONS));
	}

	@Override
	public void onResume() {
		super.onResume();
		SettingsActivity.handleNotificationPreferences(getActivity(), getPreferenceScreen());
	}
}
