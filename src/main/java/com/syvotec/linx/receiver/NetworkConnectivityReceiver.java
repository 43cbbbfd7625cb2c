/*
 * Reacts to connectivity broadcasts by sending the XMPP service the current network state, then
 * asking it to connect or disconnect. A static field remembers the type name of the last active
 * network, so a switch such as WIFI to MOBILE is reported as networkChanged;
 * setLastActiveNetworkName seeds that field.
 */
package com.syvotec.linx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.xmpp.util.JidUtils;

public class NetworkConnectivityReceiver extends BroadcastReceiver
{
    public static String ACTION_ANDROID_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Shared by all instances and by setLastActiveNetworkName. It starts null, so the first
     * comparison made while the service runs always counts as a change unless the field was seeded
     * first.
     */
    private static String lastActiveNetworkName = null;
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	try
    	{
    		Logger.d("onReceive()");
    		NetworkInfo networkInfo = Connectivity.getNetworkInfo(context);
    		boolean networkChanged = false;
    		if (networkInfo != null)
    		{
    			boolean running = CoreApplication.isXmppServiceRunning(context);
    			// The stored name is only compared and updated while the service runs, so switches
    			// that happen while it is stopped are not recorded.
    			if (running)
    			{
    				String networkName = networkInfo.getTypeName();
    				Logger.d("<lastActiveNetworkName> "+lastActiveNetworkName +" <networkName> "+networkName);
    				if (!networkName.equals(lastActiveNetworkName))
    				{
	    				lastActiveNetworkName = networkName;
	    				networkChanged = true;
    				}
    			}
    		}
    		
    		boolean connectedOrConnecting = Connectivity.isConnectedOrConnecting(context);
    	    boolean connected = Connectivity.isConnected(context);
    		
    	    Logger.d("com.syvotec.linx.action.NETWORK_STATUS_CHANGED <networkChanged> "+networkChanged +" <isConnectedOrConnecting> "+connectedOrConnecting + " <isConnected> "+connected);
    		String username = JidUtils.getAccountUserName();
	        String password = JidUtils.getUserPw();
	        // The status intent goes out whenever both credentials are non-null, even if they are
	        // empty. The choice below also needs them non-empty and the network fully connected,
	        // so a network that is only connecting leads to DISCONNECT.
	        if (username != null && password != null)
	        {
	    		Intent serviceIntent = CoreApplication.newServiceIntent(context, "com.syvotec.linx.action.NETWORK_STATUS_CHANGED", null);
	    		serviceIntent.putExtra("networkChanged", networkChanged);
	    		serviceIntent.putExtra("connectedOrConnecting", connectedOrConnecting);
	    		serviceIntent.putExtra("connected", connected);
	    		context.startService(serviceIntent);
    		
	    		if (connected && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
	    		{
	    			Logger.d("start service");
	    			CoreApplication.startServiceIntent(context, "com.syvotec.linx.action.CONNECT");
	    		}
	    		else 
	    		{
	    			Logger.d("disconnect service");
	    			CoreApplication.startServiceIntent(context, "com.syvotec.linx.action.DISCONNECT");
	    		}
	        }
    		
    	}
    	catch (Exception e)
    	{
    		Logger.e("Exception",e);
    	}
    }

	public static void setLastActiveNetworkName(Context ctx) 
	{
		try 
		{
			// If no network info is available, the call fails inside the try, is logged, and the
			// stored name stays as it was.
			lastActiveNetworkName  = Connectivity.getNetworkInfo(ctx).getTypeName();
		} 
		catch (Exception e) 
		{
			Logger.e("Exception"+e.getMessage());
		} 
		
	}
}
