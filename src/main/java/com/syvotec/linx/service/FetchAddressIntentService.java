package com.syvotec.linx.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.syvotec.linx.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns the location that LinxLocationManager hands over into an address (reverse geocoding) and
 * sends it back through the ResultReceiver of the intent (receiver.AddressResultReceiver):
 * SUCCESS_RESULT with the address lines joined by ", ", or FAILURE_RESULT with the reason.
 */
public class FetchAddressIntentService extends IntentService {

	private static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";
	private static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
	private static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
	private static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
	private static final int SUCCESS_RESULT = 0;
	private static final int FAILURE_RESULT = 1;

	public FetchAddressIntentService() {
		super("FetchAddressIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
		Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);

		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		List<Address> addresses = null;
		String errorMessage = null;
		try {
			addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException e) {
			// No network, or no geocoder service on the device.
			errorMessage = "Geocoder service not available";
			Logger.e(errorMessage, e);
		} catch (IllegalArgumentException e) {
			errorMessage = "Invalid latitude or longitude: " + location.getLatitude() + ", " + location.getLongitude();
			Logger.e(errorMessage, e);
		}

		if (addresses == null || addresses.isEmpty()) {
			if (errorMessage == null) {
				errorMessage = "No address found";
			}
			deliverResult(receiver, FAILURE_RESULT, errorMessage);
		} else {
			Address address = addresses.get(0);
			ArrayList<String> addressLines = new ArrayList<String>();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				addressLines.add(address.getAddressLine(i));
			}
			deliverResult(receiver, SUCCESS_RESULT, TextUtils.join(", ", addressLines));
		}
	}

	private void deliverResult(ResultReceiver receiver, int resultCode, String message) {
		Bundle bundle = new Bundle();
		bundle.putString(RESULT_DATA_KEY, message);
		receiver.send(resultCode, bundle);
	}
}
