/*
 * Drives the XMPP service from system broadcasts. A shutdown broadcast sends a disconnect action;
 * any other broadcast asks the service to connect, but only when the network is available and
 * stored account credentials exist.
 */
package com.syvotec.linx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.xmpp.util.JidUtils;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent) 
    {
    	String action = intent.getAction();
    	// Every action other than shutdown, not only boot, falls through to the credential and
    	// network check below.
    	if (action.equals(Intent.ACTION_SHUTDOWN))
    	{
    		CoreApplication.startServiceIntent(context, "com.syvotec.linx.action.DISCONNECT");
    	}
    	else
    	{
	        final String username = JidUtils.getAccountUserName();
	        final String password = JidUtils.getUserPw();
	        // Connect if the network is up or coming up and both stored credentials are
	        // non-empty; otherwise the service is told to disconnect.
	        if (Connectivity.isConnectedOrConnecting(context) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) 
	        {
	            CoreApplication.startServiceIntent(context, "com.syvotec.linx.action.CONNECT");
	        } 
	        else 
	        {
	        	CoreApplication.startServiceIntent(context, "com.syvotec.linx.action.DISCONNECT");
	        }
    	}
    } 
}
