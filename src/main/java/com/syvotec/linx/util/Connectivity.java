/*
 * Static checks on the device's current network, with no state of their own. Each public check
 * gets the active NetworkInfo once through getNetworkInfo and returns false when it is null (no
 * network). isConnectedFast then hands the type and subtype to isConnectionFast.
 */
package com.syvotec.linx.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the active network connection.
 */
public class Connectivity {

	private Connectivity() {
	}

	/**
	 * The active network, or null when there is none.
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		// The null check must come first: with no active network the info is null, and the
		// short-circuit stops isConnected from being called on it.
		return info != null && info.isConnected();
	}

	/**
	 * Unlike isConnected, this is also true while a connection is still being set up.
	 */
	public static boolean isConnectedOrConnecting(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * Connected over wifi, or over a 3G or faster mobile network.
	 */
	public static boolean isConnectedFast(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
	}

	/**
	 * Wifi counts as fast without looking at the subtype, and any type other than wifi or mobile
	 * is never fast.
	 */
	private static boolean isConnectionFast(int type, int subType) {
		if (type == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		if (type != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		// Only the listed mobile subtypes count as fast; for example, LTE returns true, while
		// EDGE, or any unlisted subtype, falls to default and returns false.
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_LTE:
			return true;
		default:
			return false;
		}
	}
}
