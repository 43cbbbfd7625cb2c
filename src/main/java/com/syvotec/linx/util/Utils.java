package com.syvotec.linx.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.XMPPService;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Assorted helpers: platform version checks, soft keyboard, screen size, and the country and
 * calling-code lookups of the registration screen (from libphonenumber).
 */
public class Utils {

	/**
	 * Size of the default display in pixels.
	 */
	public static class ScreenDimension {
		public int width;
		public int height;
	}

	private Utils() {
	}

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasKitkat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static ScreenDimension getScreenDimension(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ScreenDimension dimension = new ScreenDimension();
		dimension.width = metrics.widthPixels;
		dimension.height = metrics.heightPixels;
		return dimension;
	}

	public static void hideSoftKey(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void showSoftKey(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Sets the view's alpha from one value to another at once, through an animation that keeps its
	 * end state, so it works before Honeycomb too.
	 */
	public static void setViewAlpha(View view, float fromAlpha, float toAlpha) {
		AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		view.startAnimation(alpha);
	}

	/**
	 * Tells the user that the chat server connection is not ready for the requested action.
	 */
	public static void showXMPPServiceError(XMPPService service) {
		CoreApplication.showCenteredToast(service, service.getString(R.string.failed_to_connect), Toast.LENGTH_SHORT);
	}

	/**
	 * True when none of the values is null or empty.
	 */
	public static boolean areAllCharSequencesNonEmpty(CharSequence... values) {
		for (CharSequence value : values) {
			if (TextUtils.isEmpty(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * ISO region code (e.g. "PH") of the user: the SIM's country, else the network's, else the
	 * device locale's, else CoreApplication.COUNTRY_ISO.
	 */
	public static String getUserCountry(Context context) {
		String country = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			country = tm.getSimCountryIso();
			if (TextUtils.isEmpty(country) && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				country = tm.getNetworkCountryIso();
			}
		}
		if (TextUtils.isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		if (TextUtils.isEmpty(country)) {
			country = CoreApplication.COUNTRY_ISO;
		}
		return country.toUpperCase(Locale.US);
	}

	/**
	 * Calling code of the region without "+", e.g. "63" for "PH"; null for an unknown region.
	 */
	public static String getTelephoneCountryCode(String region) {
		if (TextUtils.isEmpty(region)) {
			return null;
		}
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US));
		return code == 0 ? null : String.valueOf(code);
	}

	/**
	 * Region of a mobile number stored with or without its leading "+", or null when it cannot be
	 * told.
	 */
	public static String getRegionFromMobileNumber(String mobile) {
		if (TextUtils.isEmpty(mobile)) {
			return null;
		}
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			return phoneUtil.getRegionCodeForNumber(
					phoneUtil.parse(mobile.startsWith("+") ? mobile : "+" + mobile, null));
		} catch (NumberParseException e) {
			Logger.e("getRegionFromMobileNumber: " + mobile, e);
			return null;
		}
	}

	/**
	 * Every region libphonenumber knows, sorted by its name in the device language. Each row holds
	 * the name under "country" and the region code under "country_locale"; withTelephoneCode adds
	 * the calling code with its "+" (e.g. "+63") under "telephone_code".
	 */
	public static List<HashMap<String, Object>> getSortedCountryList(boolean withTelephoneCode) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		List<HashMap<String, Object>> countries = new ArrayList<HashMap<String, Object>>();
		for (String region : phoneUtil.getSupportedRegions()) {
			HashMap<String, Object> country = new HashMap<String, Object>();
			country.put(CoreApplication.KEY_COUNTRY, new Locale("", region).getDisplayCountry());
			country.put(CoreApplication.KEY_COUNTRY_LOCALE, region);
			if (withTelephoneCode) {
				country.put(CoreApplication.KEY_TELEPHONE_CODE, "+" + phoneUtil.getCountryCodeForRegion(region));
			}
			countries.add(country);
		}
		final Collator collator = Collator.getInstance();
		Collections.sort(countries, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
				return collator.compare((String) lhs.get(CoreApplication.KEY_COUNTRY),
						(String) rhs.get(CoreApplication.KEY_COUNTRY));
			}
		});
		return countries;
	}

	/**
	 * Position in the country list of the calling code (e.g. "+1"). Codes shared by several
	 * regions resolve to the code's main region ("US" for "+1"); an unknown code gives 0.
	 */
	public static int getCountryIndexFromCountryCode(List<HashMap<String, Object>> countries, String countryCode) {
		String mainRegion = null;
		try {
			mainRegion = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(
					Integer.parseInt(countryCode.replace("+", "")));
		} catch (NumberFormatException e) {
			Logger.e("getCountryIndexFromCountryCode: " + countryCode, e);
		}
		int firstMatch = -1;
		for (int i = 0; i < countries.size(); i++) {
			HashMap<String, Object> country = countries.get(i);
			if (countryCode.equals(country.get(CoreApplication.KEY_TELEPHONE_CODE))) {
				if (country.get(CoreApplication.KEY_COUNTRY_LOCALE).equals(mainRegion)) {
					return i;
				}
				if (firstMatch == -1) {
					firstMatch = i;
				}
			}
		}
		return firstMatch == -1 ? 0 : firstMatch;
	}
}
