package com.syvotec.linx.util;

import com.syvotec.linx.core.CoreApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * String helpers: hex digests and the date and time texts of the chat screens. All dates are epoch
 * milliseconds shown in the device's time zone.
 */
public class StringUtils {

	private static final String DATE_AND_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String TIME_FORMAT = "h:mma";

	private StringUtils() {
	}

	/**
	 * Lower-case hex, two digits per byte.
	 */
	public static String byteArray2Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Hex MD5 of the UTF-8 bytes of the text.
	 */
	public static String generateMd5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return byteArray2Hex(md.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The device clock as epoch milliseconds, which count from 1970-01-01 UTC whatever the time zone.
	 */
	public static long getCurrentDeviceDateUTC() {
		return System.currentTimeMillis();
	}

	/**
	 * e.g. "2015-06-12 16:30:05".
	 */
	public static String getDateAndTimeString(long millis) {
		return new SimpleDateFormat(DATE_AND_TIME_FORMAT, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * e.g. "June 12, 2015"; used as the day separator of the chat lists.
	 */
	public static String getDateString(long millis) {
		return new SimpleDateFormat(CoreApplication.DATE_FORMAT_FORMAL, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * e.g. "4:30PM".
	 */
	public static String getTimeString(long millis) {
		return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * The time for a moment of today, otherwise the date.
	 */
	public static String getDateOrTimeString(long millis) {
		return android.text.format.DateUtils.isToday(millis) ? getTimeString(millis) : getDateString(millis);
	}
}
