/*
 * Hands fused location calls to the client context's LocationManager, keeping each listener's
 * wrapper so removeLocationUpdates can find it.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' LocationServices (the Play services app of a device can't run
 * here). FusedLocationApi hands on to Android's own LocationManager: the last known location is
 * the newest fix of the enabled providers, and updates come from the best enabled provider.
 */
public class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		private final Map<LocationListener, android.location.LocationListener> mListeners =
				new HashMap<LocationListener, android.location.LocationListener>();

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		public Location getLastLocation(GoogleApiClient client) {
			LocationManager lm = manager(client);
			Location newest = null;
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) {
					newest = l;
				}
			}
			return newest;
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			LocationManager lm = manager(client);
			String provider = lm.getBestProvider(new Criteria(), true);
			if (provider == null) {
				return;
			}
			android.location.LocationListener l = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			synchronized (mListeners) {
				mListeners.put(listener, l);
			}
			// The request's priority is ignored here, unlike Play services, which chooses its
			// sources by it; the interval becomes minTime with zero minimum distance.
			lm.requestLocationUpdates(provider, request.getInterval(), 0, l, Looper.getMainLooper());
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener l;
			synchronized (mListeners) {
				l = mListeners.remove(listener);
			}
			if (l != null) {
				manager(client).removeUpdates(l);
			}
		}
	}
}
