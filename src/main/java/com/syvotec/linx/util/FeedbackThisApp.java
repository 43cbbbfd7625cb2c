/*
 * Counts app launches and remembers the first-launch time in a private SharedPreferences file,
 * then offers a non-cancelable feedback dialog once either the launch count or the days since
 * first launch reaches the Config thresholds. onStart must run before showFeedbackDialogIfNeeded,
 * because the check reads the static copies that onStart loads; before that they hold the current
 * time and zero, so the dialog stays hidden. Either dialog answer stores an opt-out flag, which
 * stops every later prompt. The positive answer also builds an email holding device details and
 * opens a chooser to send it.
 */
package com.syvotec.linx.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Feedback utility class.
 *
 */
public class FeedbackThisApp {

	/**
	 * A compile-time false constant, so log and printStatus produce no output.
	 */
	public static final boolean DEBUG = false;

	private static final String TAG = FeedbackThisApp.class.getSimpleName();

	private static final String PREF_NAME = "FeedbackThisApp";

	private static final String KEY_INSTALL_DATE = "fta_install_date";
	private static final String KEY_LAUNCH_TIMES = "fta_launch_times";
	private static final String KEY_OPT_OUT = "fta_opt_out";

	/**
	 * In-memory copies of the stored values, refreshed by onStart and reset by setOptOut.
	 */
	private static Date mInstallDate = new Date();
	private static int mLaunchTimes = 0;
	private static boolean mOptOut = false;

	/**
	 * The dialog currently on screen, if any; each button handler clears it.
	 */
	private static AlertDialog aDialog;

	// Configurations - modify as per need
	private static Config sConfig = new Config();

	private FeedbackThisApp() {
		// Prevent instantiation
	}

	public static void init(Config config) {
		sConfig = config;
	}

	public static void onStart(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = pref.edit();
		// Zero means no date was ever stored, so the first-launch time is written only once and
		// kept on later launches.
		if (pref.getLong(KEY_INSTALL_DATE, 0) == 0L) {
			Date now = new Date();
			editor.putLong(KEY_INSTALL_DATE, now.getTime());
			log("First install: " + now.toString());
		}

		// Increment launch times
		int launchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
		launchTimes++;
		editor.putInt(KEY_LAUNCH_TIMES, launchTimes);
		log("FTA Launch times; " + launchTimes);
		
		// The edits must be committed before the reads below, or a first launch would read back a
		// zero install date and count.
		editor.commit();

		// Reloads the static state from storage, so the values just written and any earlier
		// opt-out are picked up.
		mInstallDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
		mLaunchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
		mOptOut = pref.getBoolean(KEY_OPT_OUT, false);

		printStatus(context);
	}

	/**
	 * Show the feedback dialog if conditions are satisfied.
	 *
	 */
	public static boolean showFeedbackDialogIfNeeded(final Context context) {
		if (shouldShowFeedbackDialog(context)) {
			showFeedbackDialog(context);
			return true;
		}
		return false;
	}

	private static boolean shouldShowFeedbackDialog(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);

		// Get opt out
		boolean optOut = pref.getBoolean(KEY_OPT_OUT, false);
		// Reads the flag from storage on each check rather than trusting the static copy.
		mOptOut = optOut;

		// Do not show if user opted out.
		if (mOptOut) { return false; }

		// Check launch times
		if (mLaunchTimes >= sConfig.mCriteriaLaunchTimes) { return true; }

		// Check install days
		long threshold = sConfig.mCriteriaInstallDays * 24 * 60 * 60 * 1000L; // msec
		// With the default 7 days, threshold is 7 × 86,400,000 = 604,800,000 ms since the stored
		// first launch.
		if (new Date().getTime() - mInstallDate.getTime() >= threshold) { return true; }

		return false;
	}

	/**
	 * Show FeedbackThisApp dialog
	 *
	 */
	public static void showFeedbackDialog(final Context context) {
		// Prevents stacking a second dialog while one is still showing.
		if (aDialog == null || !aDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// A zero id in Config means no custom text, so the built-in strings are used.
			int iTitle = sConfig.mTitleId != 0 ? sConfig.mTitleId : R.string.fta_dialog_title;
			int iMessage =
					sConfig.mMessageId != 0 ? sConfig.mMessageId : R.string.fta_dialog_message;
			builder.setTitle(iTitle);
			builder.setMessage(iMessage);
			builder.setPositiveButton(R.string.fta_dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					aDialog = null;
					sendFeedback(context);
					// The opt-out is stored whether or not an email is actually sent, so the user
					// is never asked again.
					setOptOut(context, true);
				}
			});
			builder.setNegativeButton(R.string.fta_dialog_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					aDialog = null;
					setOptOut(context, true);
				}
			});
			// Back and outside taps cannot close the dialog, so it ends only through one of the
			// two buttons, and both opt out.
			builder.setCancelable(false);
			aDialog = builder.show();
		}
	}

	private static void setOptOut(Context context, final boolean optOut) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_OPT_OUT, optOut);
		editor.commit();

		mOptOut = optOut;
		// Only the in-memory counters are reset; the stored date and count stay, and the next
		// onStart reloads them.
		if (mOptOut) {
			mInstallDate = new Date();
			mLaunchTimes = 0;
		}
	}

	/**
	 * Thresholds for the prompt plus optional string resource ids for the dialog text; the
	 * no-argument form means 7 days or 10 launches.
	 */
	public static class Config {
		private int mCriteriaInstallDays;
		private int mCriteriaLaunchTimes;
		private int mTitleId = 0;
		private int mMessageId = 0;

		public Config(final int criteriaInstallDays, final int criteriaLaunchTimes) {
			mCriteriaInstallDays = criteriaInstallDays;
			mCriteriaLaunchTimes = criteriaLaunchTimes;
		}

		public Config() {
			this(7, 10);
		}

		public void setTitle(final int stringId) {
			mTitleId = stringId;
		}

		public void setMessage(final int stringId) {
			mMessageId = stringId;
		}
	}

	private static void printStatus(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
		log("*** FeedbackThisApp Status ***");
		log("FTA Install Date: " + new Date(pref.getLong(KEY_INSTALL_DATE, 0)));
		log("FTA Launch Times: " + pref.getInt(KEY_LAUNCH_TIMES, 0));
		log("FTA Opt out: " + pref.getBoolean(KEY_OPT_OUT, false));
	}

	private static void log(final String message) {
		if (DEBUG) {
			Log.v(TAG, message);
		}
	}

	/**
	 * Gathers seven device and account fields, turns each non-null one into a labelled line under
	 * a separator, and hands the text to an email chooser addressed to the feedback address.
	 */
	private static void sendFeedback(final Context context) {
		SystemInfo sysInfo = SystemInfo.getInstance(context);
		TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
		ArrayList<String> systemInfoFields = new ArrayList<String>();

		String osVersion = sysInfo.getOsVersion();
		String appversion = context.getString(R.string.app_name) + " v" + sysInfo.getVersionName();
		String phoneModel = sysInfo.getPhoneModel();
		String timezone = sysInfo.getTimezone();
		String imei = null;

		if (telephonyInfo.isDualSIM()) {
			imei = telephonyInfo.getImeiSIM1() + "(IMEI1) " + telephonyInfo.getImeiSIM2() + "(IMEI2)";
		} else {
			imei = telephonyInfo.getImeiSIM1();
		}

		String cellphoneNumber = null;

		// With both SIMs ready both numbers are joined with tags; with neither ready the number
		// stays null and its line is omitted.
		if (telephonyInfo.isSIM1Ready() && telephonyInfo.isSIM2Ready()) {
			cellphoneNumber =
					telephonyInfo.getNumberSIM1() + "(SIM1) " + telephonyInfo.getNumberSIM2() + "(SIM2)";
		} else if (telephonyInfo.isSIM1Ready()) {
			cellphoneNumber = telephonyInfo.getNumberSIM1();
		} else if (telephonyInfo.isSIM2Ready()) {
			cellphoneNumber = telephonyInfo.getNumberSIM2();
		}

		// The position of each field decides its label in the switch below, so order here must
		// match the case numbers.
		systemInfoFields.add(0, JidUtils.getUsername());
		systemInfoFields.add(1, appversion);
		systemInfoFields.add(2, osVersion);
		systemInfoFields.add(3, phoneModel);
		systemInfoFields.add(4, timezone);
		systemInfoFields.add(5, imei);
		systemInfoFields.add(6, cellphoneNumber);

		StringBuilder textBody = new StringBuilder();
		textBody.append("Type your message here...");
		textBody.append("\n\n\n\n\n\n");
		textBody.append("-------------Additional Information-------------\n\n");

		Iterator<String> iterator = systemInfoFields.iterator();

		int index = 0;
		while (iterator.hasNext()) {
			String item = iterator.next();

			if (item != null) {
				switch (index) {
					case 0:
						item = "Username: " + item;
						break;
					case 1:
						item = "App(Linx) Version: " + item;
						break;
					case 2:
						item = "Android OS Version: " + item;
						break;
					case 3:
						item = "Phone Model: " + item;
						break;
					case 4:
						item = "TimeZone: " + item;
						break;
					case 5:
						item = "IMEI: " + item;
						break;
					case 6:
						item = "CellPhone Number: " + item;
						break;
					default:
						break;
				}

				textBody.append(item + "\n");

			}

			// The index advances even for skipped null fields, so labels stay aligned. If the IMEI
			// is null, position 5 is skipped and the number at 6 is still labelled as the phone
			// number.
			index++;
		}

		textBody.append("\n\n");

		final String TO[] = {context.getString(R.string.feedback_email)};
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_TITLE, "Linx Feedback Form");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback Form");
		emailIntent.putExtra(Intent.EXTRA_TEXT, textBody.toString());

		try {
			context.startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
			Logger.i("Finished sending email...", "");
		} catch (ActivityNotFoundException e) {
			CoreApplication.showCenteredToast(context, "There is no email client installed.",
					Toast.LENGTH_SHORT);
		}
	}
}
