package com.syvotec.linx.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * A UUID for this device: made from ANDROID_ID, or random when the device gives none or the value
 * many devices share, and kept in its own preferences file so it stays the same across runs.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	/**
	 * The ANDROID_ID many devices of one buggy release report.
	 */
	private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

	private static UUID uuid;

	public DeviceUuidFactory(Context context) {
		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
					String id = prefs.getString(PREFS_DEVICE_ID, null);
					if (id != null) {
						uuid = UUID.fromString(id);
					} else {
						String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						try {
							if (androidId != null && !SHARED_ANDROID_ID.equals(androidId)) {
								uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
							} else {
								uuid = UUID.randomUUID();
							}
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
					}
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
