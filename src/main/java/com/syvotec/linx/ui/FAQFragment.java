package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.syvotec.linx.R;

/**
 * Settings header fragment with the FAQ entry. A tap on it is handled by SettingsActivity's own FAQ
 * click listener (browser when online, the bundled document otherwise).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FAQFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_faq);
		SettingsActivity settingsActivity = (SettingsActivity) getActivity();
		settingsActivity.faqPreferenceScreen = (PreferenceScreen) findPreference(SettingsActivity.SETTINGS_ITEM_FAQ);
		settingsActivity.addOnPreferenceClick();
	}
}
