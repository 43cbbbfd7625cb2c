package com.syvotec.linx.util;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.syvotec.linx.core.CoreApplication;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File and stored-data helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Removes every value of the app's default shared preferences (account, session and settings).
	 */
	public static void clearSharedPref(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
	}

	/**
	 * Hex MD5 of the content behind the uri (file or content uri). Fails when it cannot be read.
	 */
	public static String getMD5Checksum(Uri uri) throws Exception {
		InputStream in = CoreApplication.getContext().getContentResolver().openInputStream(uri);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				md.update(buffer, 0, read);
			}
			return StringUtils.byteArray2Hex(md.digest());
		} finally {
			in.close();
		}
	}
}
