/*
 * Holds, in a lazily created singleton, one Google Play services client for the fused location
 * API, a balanced-power location request and the last location obtained. buildGoogleApiClient
 * creates and connects the client and prepares the request. Once the client connects, the callback
 * reads the last known location and, if the "location_updates" preference is true, starts periodic
 * updates. Each location obtained is passed to FetchAddressIntentService together with the shared
 * AddressResultReceiver, and the time of the update is stored in preferences. The static
 * isLocationEnabled separately reads the device's location setting.
 */
package com.syvotec.linx.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.receiver.AddressResultReceiver;
import com.syvotec.linx.service.FetchAddressIntentService;

import java.text.DateFormat;
import java.util.Date;

/**
 * Utility class to deal with location through google play services.
 * 
 */
public class LinxLocationManager {
	public static final String TAG = "loc";

	/**
	 * The desired interval for location updates. Inexact. Updates may be more or less frequent.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10 * 60 * 1000;

	/**
	 * The fastest rate for active location updates. Updates will never be more frequent than this value.
	 */
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5 * 60 * 1000;

	/**
	 * Created on the first getInstance call and shared by all callers.
	 */
	static LinxLocationManager instance;
	protected Location mLastLocation;
	private GoogleApiClient mGoogleApiClient;
	protected LocationRequest mLocationRequest;

	public static LinxLocationManager getInstance() {
		if (instance == null) {
			instance = new LinxLocationManager();
		}

		return instance;
	}

	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

	public void setGoogleApiClient(GoogleApiClient mGoogleApiClient) {
		this.mGoogleApiClient = mGoogleApiClient;
	}

	/**
	 * Reports false while no client has been built.
	 */
	public boolean isGoogleApiClientConnected() {
		if(mGoogleApiClient != null)
		return mGoogleApiClient.isConnected();
		
		return false;
	}

	public void connectGoogleApiClient() {
		if (mGoogleApiClient != null)
			mGoogleApiClient.connect();

	}

	public void disconnectGoogleApiClient() {
		if (isGoogleApiClientConnected()) {
			Logger.f(TAG, "disconnect google api client");
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Asks for updates about every 600,000 ms (10 minutes) and never faster than every 300,000 ms
	 * (5 minutes).
	 */
	public void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}

	public void startLocationUpdates() {
		Logger.f(TAG, "<isGoogleApiClientConnected> " + isGoogleApiClientConnected() + " <mLocationRequest != NULL> "
				+ (mLocationRequest != null));
		// Does nothing until createLocationRequest has run, which buildGoogleApiClient does when
		// the request is missing.
		if (mLocationRequest != null) {
			Logger.f(TAG, "requestLocationUpdates <getPriority> " + mLocationRequest.getPriority()
					+ " <isGoogleApiClientConnected> " + isGoogleApiClientConnected()
					+ " <mLocationRequest != NULL> " + (mLocationRequest != null));
			// Registers the shared listener, which is the same object stopLocationUpdates removes.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
		}
	}

	public void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
	}

	/**
	 * The receiver and location travel to the address service as intent extras under these two
	 * keys.
	 */
	public void startFetchingLocationService(Context context, AddressResultReceiver mResultReceiver, Location location) {
		Intent intent = new Intent(context, FetchAddressIntentService.class);
		intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);
		intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", location);
		context.startService(intent);
	}

	@SuppressLint("InlinedApi")
	public static boolean isLocationEnabled(Context context) {
		int locationMode = android.provider.Settings.Secure.LOCATION_MODE_OFF;
		boolean ret = false;

		// KitKat and later expose a single mode value; earlier releases are judged by whether the
		// allowed-provider list is non-empty.
		if (Utils.hasKitkat()) {
			// KitKat and later expose a single location mode setting
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
				ret = (locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				if (locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF) {
					ret = true;
				}
			}
		} else {
			// Older versions list the allowed location providers
			String providerList = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (!TextUtils.isEmpty(providerList)) {
				ret = true;
			}
		}

		return ret;
	}

	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		@SuppressLint("NewApi")
		public void onConnected(Bundle connectionHint) {
			// Runs on every successful connect, including reconnects after a suspension.
			getLastLocation();

			boolean requestUpdates = CoreApplication.getBooleanPrefsValue("location_updates", false);
			Logger.f(TAG, "onConnected (mLastLocation != null) ? " + (mLastLocation != null) + " <requestUpdates> "
					+ requestUpdates);
			if (requestUpdates) {
				startLocationUpdates();
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			Logger.f(TAG, "onConnectionSuspended");
			// Calls connect on the singleton's client again after the connection is suspended.
			getInstance().connectGoogleApiClient();
		}
	};

	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Logger.f(TAG, "onConnectionFailed");
		}
	};

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			Logger.f(TAG, "onLocationChanged");
			// Each update replaces the cached location and starts a new address lookup.
			mLastLocation = location;
			startFetchingLocationService(CoreApplication.getContext(), mResultReceiver, mLastLocation);

			String mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
			CoreApplication.putPrefsValue("last-updated-time-string-key", mLastUpdateTime);
		}
	};

	/**
	 * Synchronized so that concurrent calls cannot each build a separate client.
	 */
	synchronized public void buildGoogleApiClient(Context context) {
		try {
			if (mGoogleApiClient == null) {
				// Create an instance of GoogleAPIClient.
				mGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(connectionCallbacks)
						.addOnConnectionFailedListener(connectionFailedListener).addApi(LocationServices.API).build();
			}

			setGoogleApiClient(mGoogleApiClient);

			Logger.f(TAG, "mGoogleApiClient.isConnected() ? " + mGoogleApiClient.isConnected()
					+ " (mLastLocation == null) ? " + (mLastLocation == null));

			if (!mGoogleApiClient.isConnected()) {
				Logger.f(TAG, "Connect to google api client");
				mGoogleApiClient.connect();
			} else {
				Logger.f(TAG, "Google api client is connected, mLastLocaton = NULL");
				// An already connected client gets no new onConnected call, so the last location
				// is fetched directly when none is cached.
				if (mLastLocation == null) {
					getLastLocation();
				}
			}

			if (mLocationRequest == null) {
				Logger.f(TAG, "Create location request");
				createLocationRequest();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void getLastLocation() {
		// Reads through the singleton's client, which is this object's client when called on the
		// instance.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(getInstance().getGoogleApiClient());
		Logger.f(TAG, "getLastLocation: (mLastLocation != null) ? " + (mLastLocation != null));
		if (mLastLocation != null) {
			// Without a geocoder the location stays cached, but no timestamp is stored and no
			// address lookup starts.
			if (Utils.hasGingerbread() && !Geocoder.isPresent()) {
				Logger.d(CoreApplication.getContext().getString(R.string.no_geocoder_available));
				return;
			}

			String mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
			CoreApplication.putPrefsValue("last-updated-time-string-key", mLastUpdateTime);
			// Start service and update UI to reflect new location
			Logger.f(TAG, " START FETCH ADDRESS SERVICE ");
			startFetchingLocationService(CoreApplication.getContext(), mResultReceiver, mLastLocation);
		} else {
			Logger.f(TAG, "onConnected Location NOT AVAILABLE");
			// When no last location is known, the stored location preference is cleared.
			CoreApplication.putPrefsValue("location", "");
		}
	}

	/**
	 * The Handler is bound to the looper of the thread that constructs the manager, so address
	 * results are delivered on that thread.
	 */
	private AddressResultReceiver mResultReceiver = new AddressResultReceiver(new Handler());
}
