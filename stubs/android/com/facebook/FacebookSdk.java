package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (a social sign-in service that can't be had here). Only the member
 * CoreApplication.showFbAppInviteDialog calls.
 */
public final class FacebookSdk {
	public static void sdkInitialize(Context context) {
	}
}
