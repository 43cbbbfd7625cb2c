package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.syvotec.linx.R;

/**
 * HeartLinks (LinxMatch) filter preferences shown by HeartlinksPreferenceActivity from Honeycomb
 * on. Handling of the chatlinx, gender and age preferences is HeartlinksPreferenceActivity's.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HeartLinksPreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_heartlinks);
		HeartlinksPreferenceActivity.handlePreferences(getActivity(), getPreferenceScreen());
	}
}
