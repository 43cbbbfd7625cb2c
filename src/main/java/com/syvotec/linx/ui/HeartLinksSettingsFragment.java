/*
 * Fragment form of the heart-links settings screen: it inflates the same preference_heartlinks XML
 * and hands its screen to HeartLinksSettingsActivity.handlePreferences, so both paths bind
 * identical listeners.
 */
package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.syvotec.linx.R;
import com.syvotec.linx.util.Logger;

@TargetApi(11)
public class HeartLinksSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.f("linx-android", "onCreate()");
		getActivity().getActionBar().setTitle(getString(R.string.settings_header3));
		addPreferencesFromResource(R.xml.preference_heartlinks);
		HeartLinksSettingsActivity.handlePreferences(getActivity(), getPreferenceScreen());
	}
}
