package com.syvotec.linx.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;

/**
 * Asks the user to rate the app in the store once it has been installed for a number of days or
 * launched a number of times (Config; by default CoreApplication.RATE_AFTER_INSTALL_DAYS_INTERVAL
 * and RATE_AFTER_LAUNCH_COUNT_INTERVAL). onStart counts launches from the launcher screen;
 * showRateDialogIfNeeded asks from a screen that stays open. Either answer ends the questions for
 * good.
 */
public class RateThisApp {

	private static final String PREF_NAME = "RateThisApp";

	private static final String KEY_INSTALL_DATE = "rta_install_date";
	private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
	private static final String KEY_OPT_OUT = "rta_opt_out";

	private static Config sConfig = new Config(CoreApplication.RATE_AFTER_INSTALL_DAYS_INTERVAL,
			CoreApplication.RATE_AFTER_LAUNCH_COUNT_INTERVAL);

	/**
	 * Kept so that a launch while the dialog is on screen does not open a second one.
	 */
	private static AlertDialog aDialog;

	private RateThisApp() {
	}

	public static void init(Config config) {
		sConfig = config;
	}

	/**
	 * Records the install date on the first launch and counts this launch. Called by the launcher
	 * screen, which closes at once, so the question itself is asked by showRateDialogIfNeeded.
	 */
	public static void onStart(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = pref.edit();
		if (pref.getLong(KEY_INSTALL_DATE, 0) == 0L) {
			editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		}
		editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
		editor.commit();
		Logger.d("<launchTimes> " + pref.getInt(KEY_LAUNCH_TIMES, 0) + " <installDate> " + pref.getLong(KEY_INSTALL_DATE, 0));
	}

	/**
	 * Shows the rate dialog on the given screen when the user has not answered yet and either
	 * criterion is met; returns whether it did.
	 */
	public static boolean showRateDialogIfNeeded(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
		if (pref.getBoolean(KEY_OPT_OUT, false)) {
			return false;
		}
		long installDate = pref.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		if (pref.getInt(KEY_LAUNCH_TIMES, 0) >= sConfig.mCriteriaLaunchTimes
				|| System.currentTimeMillis() - installDate >= sConfig.mCriteriaInstallDays * CoreApplication.MILLIS_PER_DAY) {
			showRateDialog(context);
			return true;
		}
		return false;
	}

	private static void showRateDialog(final Context context) {
		if (aDialog != null && aDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rta_dialog_title);
		builder.setMessage(R.string.rta_dialog_message);
		builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				aDialog = null;
				openStore(context);
				setOptOut(context);
			}
		});
		builder.setNegativeButton(R.string.rta_dialog_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				aDialog = null;
				setOptOut(context);
			}
		});
		builder.setCancelable(false);
		aDialog = builder.show();
	}

	/**
	 * The store app's page of this package, or the store web page when no store app is installed.
	 */
	private static void openStore(Context context) {
		String packageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	private static void setOptOut(Context context) {
		context.getSharedPreferences(PREF_NAME, 0).edit().putBoolean(KEY_OPT_OUT, true).commit();
	}

	public static class Config {
		private int mCriteriaInstallDays;
		private int mCriteriaLaunchTimes;

		public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
			mCriteriaInstallDays = criteriaInstallDays;
			mCriteriaLaunchTimes = criteriaLaunchTimes;
		}
	}
}
