/*
 * Edits the heart-links matching preferences: two gender checkboxes, a chatlinx toggle, an age
 * range seekbar and a link to the profile screen. The static handlePreferences binds listeners and
 * seeds the checkboxes on whatever PreferenceScreen it is given, so this activity (on its older
 * path) and HeartLinksSettingsFragment share the same bindings. Edits go to default
 * SharedPreferences as they happen. On leaving, onBackPressed rebuilds the gender string from the
 * two checkbox keys, reads the age bounds and chatlinx flag, queues them all with
 * SettingsActivity.saveToSettingsMap and calls SettingsActivity.sendSettings once. A chatlinx
 * toggle is also sent at once.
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

public class HeartLinksSettingsActivity extends SherlockPreferenceActivity {

	/**
	 * Read from the "isRoot" intent extra in onCreate; only a true value lets the fragment be
	 * added.
	 */
	private boolean isRoot = false;
	private ActionBar actionBar;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("linx-android", "heartlinkssettingsactivity");
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.setting_heart_links));
		actionBar.setDisplayHomeAsUpEnabled(true);
		isRoot = getIntent().getBooleanExtra("isRoot", false);

		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		// Before Honeycomb the XML is inflated straight into this activity. Otherwise a
		// fragment is added, but only when the "isRoot" extra is true and none was restored.
		if (!Utils.hasHoneycomb()) {
			addPreferencesFromResource(R.xml.preference_heartlinks);
			handlePreferences(this, getPreferenceScreen());
		} else if (isRoot && savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new HeartLinksSettingsFragment()).commit();
			isRoot = false;
		}
	}

	/**
	 * Up goes through onBackPressed, so leaving by Up also queues and sends the settings and
	 * finishes the activity.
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

	/**
	 * Gathers every heart-links value from preferences and sends them in one batch before
	 * finishing; all saveToSettingsMap calls must come before sendSettings so the batch is
	 * complete.
	 */
	@Override
	public void onBackPressed() {
		Logger.d("linx-android", "HeartLinksSettingsActivity");
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		boolean femaleCp = sharedPreferences.getBoolean("female", true);
		boolean maleCp = sharedPreferences.getBoolean("male", true);

		Logger.d("<femaleCp> " + femaleCp + " <maleCp> " + maleCp);

		// Missing checkbox keys read as true, so untouched boxes give "male,female". Female true
		// and male false gives "female". With both false no branch matches, and an empty string is
		// stored and sent.
		String gender = "";
		if (femaleCp && maleCp)
			gender = "male,female";
		else if (femaleCp && !maleCp)
			gender = "female";
		else if (!femaleCp && maleCp)
			gender = "male";

		SettingsActivity.saveToSettingsMap("chatlinx_gender", gender);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("chatlinx_gender", gender);
		edit.commit();

		// The bounds fall back to 18 and 100 when the keys are absent, since in this class only
		// the seekbar listener writes them.
		int minAge = CoreApplication.getPrefsIntValue("chatlinx_min_age", 18);
		int maxAge = CoreApplication.getPrefsIntValue("chatlinx_max_age", 100);

		SettingsActivity.saveToSettingsMap("chatlinx_min_age", minAge);
		SettingsActivity.saveToSettingsMap("chatlinx_max_age", maxAge);

		SettingsActivity.saveToSettingsMap("chatlinx", sharedPreferences.getBoolean("chatlinx", false));

		SettingsActivity.sendSettings();

		finish();
		// Set after finish() so this slide replaces the default closing transition.
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
	}

	/**
	 * Only the heart-links fragment class may be built from a fragment name; any other name
	 * returns false.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return HeartLinksSettingsFragment.class.getName().equals(fragmentName);
	}

	/**
	 * The screen must be inflated from preference_heartlinks and hold each key looked up below
	 * with that exact preference type, or the casts and calls fail. The context is used only to
	 * start ProfileActivity.
	 */
	public static void handlePreferences(final Context context, final android.preference.PreferenceScreen preferenceScreen) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
		// One editor is made here and captured by the seekbar listener, which reuses it for every
		// later commit.
		final SharedPreferences.Editor edit = sharedPreferences.edit();

		PreferenceCategory genderPrefCategory = (PreferenceCategory) preferenceScreen.findPreference("heart_linx_gender_category");
		CheckBoxPreference femaleChkBx = (CheckBoxPreference) genderPrefCategory.findPreference("female");

		CheckBoxPreference maleChkBx = (CheckBoxPreference) genderPrefCategory.findPreference("male");

		femaleChkBx.setOnPreferenceChangeListener(changeListener("female"));
		maleChkBx.setOnPreferenceChangeListener(changeListener("male"));

		String gender = sharedPreferences.getString("chatlinx_gender", "");
		Logger.d("gender:" + gender);

		// Only exactly "male,female", "female" or "male" forces both boxes. Any other stored value
		// leaves each box as its own key persisted it.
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
		boolean isChat = sharedPreferences.getBoolean("chatlinx", false);
		Logger.d("<isChat> linxmAtch: " + isChat);
		chkboxChatlinx.setChecked(isChat);
		// Unlike the gender boxes, a chatlinx change is queued and sent at once. The setChecked
		// call above does not fire this listener, because the framework calls change listeners
		// only on user clicks.
		chkboxChatlinx.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingsActivity.saveToSettingsMap("chatlinx", newValue);
				if (newValue instanceof Boolean)
					CoreApplication.putPrefsValue("chatlinx", ((Boolean) newValue).booleanValue());
				SettingsActivity.sendSettings();
				return true;
			}
		});

		// Age component
		PreferenceCategory ageRangeCategory = (PreferenceCategory) preferenceScreen.findPreference("heart_linx_age_category");
		final CustomRangeSeekbarPreference seekbar = (CustomRangeSeekbarPreference) ageRangeCategory.findPreference("heart_linx_age");

		// Each move commits both bounds and queues them but does not call sendSettings; they go
		// out with the rest on back.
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
	 * Mirrors a Boolean change into CoreApplication prefs under the given key and ignores other
	 * types there. Returning true lets the preference persist the new value itself as well.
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
