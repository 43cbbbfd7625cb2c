/*
 * Edits heart-links preferences (gender checkboxes, chatlinx toggle, age range and a profile link)
 * and sends them when the user leaves. The static handlePreferences lets
 * HeartLinksPreferenceFragment bind the same listeners on newer platforms, while this activity
 * calls it directly on the older path. Every checkbox change, chatlinx included, is only written
 * to preferences. Nothing is sent until onBackPressed derives the gender string, gathers the age
 * bounds and chatlinx flag, queues them with SettingsActivity.saveToSettingsMap and calls
 * sendSettings once, reporting RESULT_OK to the caller.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.CustomRangeSeekbarPreference;

public class HeartlinksPreferenceActivity extends SherlockPreferenceActivity {
	ActionBar actionBar;
	/**
	 * Copied from the "isRoot" extra; a true value is needed before the fragment is added.
	 */
	private boolean isRoot = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("HeartlinksPreferenceActivity");

		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.pref_heart_links));
		actionBar.setDisplayHomeAsUpEnabled(true);
		isRoot = getIntent().getBooleanExtra("isRoot", false);
		Logger.d("<isRoot> " + isRoot + " Utils.hasHoneycomb() ? " + Utils.hasHoneycomb());
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		// Before Honeycomb the XML is inflated and bound here. Later versions use the fragment,
		// added only when the "isRoot" extra is true and none was restored.
		if (!Utils.hasHoneycomb()) {
			addPreferencesFromResource(R.xml.preference_heartlinks);
			handlePreferences(this, getPreferenceScreen());
		} else if (isRoot && savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new HeartLinksPreferenceFragment()).commit();
			isRoot = false;
		}
	}

	/**
	 * Routing Up through onBackPressed means Up also sends the settings and sets the result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			onBackPressed();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Logger.d("linx-android", "HeartLinksPreferenceActivity");
		// Set before finish() so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean femaleChkBxValue = sharedPreferences.getBoolean("female", true);
		boolean maleChkBxValue = sharedPreferences.getBoolean("male", true);

		Logger.d("<femaleCp> " + femaleChkBxValue + " <maleCp> " + maleChkBxValue);

		// Both boxes default to true when unset, giving "male,female". Only male checked gives
		// "male". Both unchecked matches no branch, so "" is saved and sent.
		String gender = "";
		if (femaleChkBxValue && maleChkBxValue)
			gender = "male,female";
		else if (femaleChkBxValue && !maleChkBxValue)
			gender = "female";
		else if (!femaleChkBxValue && maleChkBxValue)
			gender = "male";

		SettingsActivity.saveToSettingsMap("chatlinx_gender", gender);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("chatlinx_gender", gender);
		edit.commit();

		// Defaults of 18 and 100 apply until the seekbar listener has written the keys.
		int minAge = CoreApplication.getPrefsIntValue("chatlinx_min_age", 18);
		int maxAge = CoreApplication.getPrefsIntValue("chatlinx_max_age", 100);

		SettingsActivity.saveToSettingsMap("chatlinx_min_age", minAge);
		SettingsActivity.saveToSettingsMap("chatlinx_max_age", maxAge);
		SettingsActivity.saveToSettingsMap("chatlinx", sharedPreferences.getBoolean("chatlinx", false));

		SettingsActivity.sendSettings();

		finish();
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);

	}

	/**
	 * Rejects every fragment name except HeartLinksPreferenceFragment's class name.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return HeartLinksPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * Expects a screen from preference_heartlinks holding each key below with the matching
	 * preference type; a missing key or wrong type fails at the cast or call. The context is used
	 * only for the profile intent.
	 */
	public static void handlePreferences(final Context context, final android.preference.PreferenceScreen preferenceScreen) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
		// Created once and captured by the seekbar listener, which commits through it on each
		// change.
		final SharedPreferences.Editor edit = sharedPreferences.edit();

		PreferenceCategory genderPrefCategory = (PreferenceCategory) preferenceScreen.findPreference("heart_linx_gender_category");
		CheckBoxPreference femaleChkBx = (CheckBoxPreference) genderPrefCategory.findPreference("female");

		CheckBoxPreference maleChkBx = (CheckBoxPreference) genderPrefCategory.findPreference("male");

		femaleChkBx.setOnPreferenceChangeListener(changeListener("female"));
		maleChkBx.setOnPreferenceChangeListener(changeListener("male"));

		String gender = sharedPreferences.getString("chatlinx_gender", "");
		Logger.d("gender:" + gender);

		// Only exactly "male,female", "female" or "male" sets both boxes explicitly. Any other value
		// leaves them as persisted.
		if (!TextUtils.isEmpty(gender)) {
			if (gender.equals("male,female")) {
				femaleChkBx.setChecked(true);
				maleChkBx.setChecked(true);
			} else {
				if (gender.equals("female")) {
					femaleChkBx.setChecked(true);
					maleChkBx.setChecked(false);
				}

				if (gender.equals("male")) {
					maleChkBx.setChecked(true);
					femaleChkBx.setChecked(false);
				}
			}
		}

		PreferenceScreen howOtherUsersViewYourProfilePrefCategory = (PreferenceScreen) preferenceScreen.findPreference("how_other_users_see_your_profile");
		howOtherUsersViewYourProfilePrefCategory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent profileIntent = new Intent(context, ProfileActivity.class);
				context.startActivity(profileIntent);
				return true;
			}
		});

		final CheckBoxPreference chkboxChatlinx = (CheckBoxPreference) preferenceScreen.findPreference("chatlinx");
		// Uses the generic listener, so a chatlinx change is stored but not sent until back. The
		// setChecked below does not fire it, because change listeners run only on user clicks.
		chkboxChatlinx.setOnPreferenceChangeListener(changeListener("chatlinx"));
		boolean isChat = sharedPreferences.getBoolean("chatlinx", false);
		Logger.d("<isChat> linxmAtch: " + isChat);
		chkboxChatlinx.setChecked(isChat);

		// Age component
		PreferenceCategory ageRangeCategory = (PreferenceCategory) preferenceScreen.findPreference("heart_linx_age_category");
		final CustomRangeSeekbarPreference seekbar = (CustomRangeSeekbarPreference) ageRangeCategory.findPreference("heart_linx_age");

		// Commits both bounds and queues them on every change, without sending; onBackPressed
		// sends them.
		seekbar.setOnCustomRangeSeekbarPreferenceChangeListener(new CustomRangeSeekbarPreference.OnCustomRangeSeekbarPreferenceChangeListener() {

			@Override
			public void onCustomRangeSeekbarPreferenceChanged(int minProgress, int maxProgress) {
				edit.putInt("chatlinx_min_age", minProgress);
				edit.putInt("chatlinx_max_age", maxProgress);

				edit.commit();
				SettingsActivity.saveToSettingsMap("chatlinx_min_age", minProgress);
				SettingsActivity.saveToSettingsMap("chatlinx_max_age", maxProgress);
			}
		});
	}

	/**
	 * Stores a Boolean change through CoreApplication under the given key; other value types skip
	 * that step. It always returns true, so the preference keeps its own persisted value too.
	 */
	static Preference.OnPreferenceChangeListener changeListener(final String key) {
		return new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					boolean v = (Boolean) newValue;
					CoreApplication.putPrefsValue(key, v);
				}
				return true;
			}
		};
	}
}
