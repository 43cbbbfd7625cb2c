package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

/**
 * Stand-in for the Facebook SDK's app invite dialog. There is no Facebook app or service here, so
 * it can never show: canShow() answers false and the app takes its "Failed to open Facebook." path.
 */
public final class AppInviteDialog {
	public static boolean canShow() {
		return false;
	}

	public static void show(Activity activity, AppInviteContent content) {
	}
}
