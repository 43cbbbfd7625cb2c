package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: the interval and priority the stand-in fused
 * provider hands on to Android's LocationManager.
 */
public class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long mInterval;
	private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public int getPriority() {
		return mPriority;
	}
}
