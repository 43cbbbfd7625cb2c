/*
 * Forwards a composing-paused chat state to the XMPP manager, taking the account and the chatting
 * user from the intent's "account" and "user" extras; a null intent is ignored.
 */
package com.syvotec.linx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvotec.linx.util.Logger;
import com.syvotec.linx.xmpp.XmppManager;

public class ComposingPausedBroadcastReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent != null)
		{
			String account = intent.getStringExtra("account");
			String user = intent.getStringExtra("user");
			Logger.f("chatstate","<account> "+account +" <user> "+user);
			XmppManager.getInstance(context).onPaused(account, user, null);
		}
	}

}
