package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (the Play services app of a device can't run
 * here). LinxLocationManager only receives it in onConnectionFailed; the stand-in client never fails.
 */
public class ConnectionResult {
}
