package com.syvotec.linx.util;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.syvotec.linx.core.CoreApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SIM and phone number facts. Dual-SIM phones expose their second slot only through vendor methods
 * that take a slot index (the MediaTek "...Gemini" ones, or the same name with an int argument),
 * which are looked up by reflection; a phone without them is treated as single-SIM. The static
 * helpers check and format numbers for the user's region (pref "region", else COUNTRY_ISO).
 */
public class TelephonyInfo {

	/**
	 * Thrown when a slot-indexed vendor method is missing or fails.
	 */
	public static class GeminiMethodNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public GeminiMethodNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Mobile prefixes (after the country code 63) of the Smart Communications networks, Smart and
	 * Talk 'N Text; free SMS is offered only to these numbers.
	 */
	private static final List<String> SMART_PREFIXES = Arrays.asList(
			"813", "907", "908", "909", "910", "911", "912", "913", "914", "918", "919", "920",
			"921", "928", "929", "930", "938", "939", "940", "946", "947", "948", "949", "950",
			"951", "961", "970", "981", "989", "992", "998", "999");

	private static TelephonyInfo telephonyInfo;

	private String imeiSIM1;
	private String imeiSIM2;
	private String numberSIM1;
	private String numberSIM2;
	private String networkSIM1;
	private String networkSIM2;
	private boolean isSIM1Ready;
	private boolean isSIM2Ready;

	private TelephonyInfo() {
	}

	/**
	 * Reads the SIM facts once; later calls return the same values.
	 */
	public static synchronized TelephonyInfo getInstance(Context context) {
		if (telephonyInfo == null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			TelephonyInfo info = new TelephonyInfo();

			info.imeiSIM1 = (String) slotValue(tm, "getDeviceId", 0);
			info.imeiSIM2 = (String) slotValue(tm, "getDeviceId", 1);
			info.numberSIM1 = (String) slotValue(tm, "getLine1Number", 0);
			info.numberSIM2 = (String) slotValue(tm, "getLine1Number", 1);
			info.networkSIM1 = (String) slotValue(tm, "getNetworkOperatorName", 0);
			info.networkSIM2 = (String) slotValue(tm, "getNetworkOperatorName", 1);
			Object state1 = slotValue(tm, "getSimState", 0);
			Object state2 = slotValue(tm, "getSimState", 1);
			info.isSIM1Ready = state1 != null && (Integer) state1 == TelephonyManager.SIM_STATE_READY;
			info.isSIM2Ready = state2 != null && (Integer) state2 == TelephonyManager.SIM_STATE_READY;

			telephonyInfo = info;
		}
		return telephonyInfo;
	}

	public String getImeiSIM1() {
		return imeiSIM1;
	}

	public String getImeiSIM2() {
		return imeiSIM2;
	}

	public String getNumberSIM1() {
		return numberSIM1;
	}

	public String getNumberSIM2() {
		return numberSIM2;
	}

	public String getNetworkSIM1() {
		return networkSIM1;
	}

	public String getNetworkSIM2() {
		return networkSIM2;
	}

	public boolean isSIM1Ready() {
		return isSIM1Ready;
	}

	public boolean isSIM2Ready() {
		return isSIM2Ready;
	}

	/**
	 * A phone with a device id for the second slot.
	 */
	public boolean isDualSIM() {
		return imeiSIM2 != null;
	}

	/**
	 * Sends a multipart SMS from the given SIM slot through a static vendor method
	 * (className.methodName(destination, scAddress, parts, sentIntents, deliveryIntents, slot)).
	 */
	public static void sendSMS(String className, String methodName, String destinationAddress,
			String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
			ArrayList<PendingIntent> deliveryIntents, int slot) throws GeminiMethodNotFoundException {
		try {
			Class<?> smsManager = Class.forName(className);
			Method send = smsManager.getMethod(methodName, String.class, String.class,
					ArrayList.class, ArrayList.class, ArrayList.class, int.class);
			send.invoke(null, destinationAddress, scAddress, parts, sentIntents, deliveryIntents, slot);
		} catch (Exception e) {
			throw new GeminiMethodNotFoundException(className + "." + methodName + ": " + e);
		}
	}

	/**
	 * The number in E.164 (e.g. "+639171234567") when it can be read in the user's region,
	 * otherwise unchanged.
	 */
	public static String formatPhoneNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return number;
		}
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			return phoneUtil.format(phoneUtil.parse(number, getRegion()), PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			Logger.e("formatPhoneNumber: " + number, e);
			return number;
		}
	}

	/**
	 * True for a number that is valid in the user's region.
	 */
	public static boolean isValidNumberForRegion(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String region = getRegion();
		try {
			return phoneUtil.isValidNumberForRegion(phoneUtil.parse(number, region), region);
		} catch (NumberParseException e) {
			return false;
		}
	}

	/**
	 * True for a Philippine mobile number of the Smart networks.
	 */
	public static boolean isSmartNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, getRegion());
			String national = phoneUtil.getNationalSignificantNumber(phoneNumber);
			return phoneNumber.getCountryCode() == 63 && national.length() == 10
					&& SMART_PREFIXES.contains(national.substring(0, 3));
		} catch (NumberParseException e) {
			return false;
		}
	}

	private static String getRegion() {
		String region = CoreApplication.getPrefsValue(CoreApplication.PREF_KEY_REGION);
		return TextUtils.isEmpty(region) ? CoreApplication.COUNTRY_ISO : region;
	}

	/**
	 * Value of a TelephonyManager getter for a SIM slot: the slot-indexed vendor method, or for slot
	 * 0 the plain getter. Null when the phone gives none.
	 */
	private static Object slotValue(TelephonyManager tm, String getter, int slot) {
		try {
			return invokeSlotMethod(tm, getter, slot);
		} catch (GeminiMethodNotFoundException e) {
			if (slot != 0) {
				return null;
			}
			try {
				return tm.getClass().getMethod(getter).invoke(tm);
			} catch (Exception ex) {
				Logger.e("TelephonyInfo", getter, ex);
				return null;
			}
		}
	}

	private static Object invokeSlotMethod(TelephonyManager tm, String getter, int slot)
			throws GeminiMethodNotFoundException {
		for (String name : new String[] { getter + "Gemini", getter }) {
			try {
				Method method = tm.getClass().getMethod(name, int.class);
				return method.invoke(tm, slot);
			} catch (Exception e) {
				// try the next name
			}
		}
		throw new GeminiMethodNotFoundException(getter + "(" + slot + ")");
	}
}
