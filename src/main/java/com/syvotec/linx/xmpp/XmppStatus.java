package com.syvotec.linx.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvotec.linx.service.XMPPService;

/**
 * The last XMPP connection state, kept in the default preferences under "new_state" so it
 * outlives the process (XMPPService reconnects from it, SplashScreenActivity shows it).
 */
public class XmppStatus
{
	private static XmppStatus sXmppStatus;
	private final SharedPreferences mPrefs;

	private XmppStatus(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static XmppStatus getInstance(Context context) {
		if (sXmppStatus == null) {
			sXmppStatus = new XmppStatus(context.getApplicationContext());
		}
		return sXmppStatus;
	}

	/**
	 * 1 (disconnected) when no state was ever stored.
	 */
	public int getLastKnowState() {
		return mPrefs.getInt(XMPPService.KEY_NEW_STATE, XmppManager.DISCONNECTED);
	}

	public void setState(int state) {
		mPrefs.edit().putInt(XMPPService.KEY_NEW_STATE, state).commit();
	}
}
