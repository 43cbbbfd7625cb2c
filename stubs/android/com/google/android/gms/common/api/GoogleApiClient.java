package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' GoogleApiClient (the Play services app of a device can't run
 * here). Only the members LinxLocationManager calls. connect() always succeeds and reports
 * onConnected on the main thread, as the real client does; the location calls themselves hand on
 * to Android's own LocationManager (see LocationServices).
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private volatile boolean mConnected;

	private GoogleApiClient(Builder builder) {
		mContext = builder.mContext;
		mCallbacks = builder.mCallbacks;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mConnected) {
					return;
				}
				mConnected = true;
				if (mCallbacks != null) {
					mCallbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		mConnected = false;
	}

	public static class Builder {
		private final Context mContext;
		private ConnectionCallbacks mCallbacks;

		public Builder(Context context) {
			mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
