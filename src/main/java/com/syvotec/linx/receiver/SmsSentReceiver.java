/*
 * Handles the sent-status broadcast for an outgoing SMS. It reads the message id from the intent's
 * "id" extra, maps the broadcast result code to sent or failed, and updates that message's
 * delivery status in the database, showing a toast on failure.
 */
package com.syvotec.linx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.util.Logger;

public class SmsSentReceiver extends BroadcastReceiver { 

	@Override
    public void onReceive(Context ctx, Intent data) {
		
		boolean isSent = false;
		String smsID = null;
		 if (data != null) {
	        Logger.d("data:"+data.getExtras().size());
	        Bundle recvIntent = data.getExtras(); 
	         
	        // Every extra is logged; only the one named "id" is kept, converted with toString.
	        for (String key: recvIntent.keySet())
	        {
	             Object value = recvIntent.get(key);
	             Logger.d("sms", "Received \tdata from sms sent recvr:  "
	                 + String.format("\n%s %s (%s)", key, 
	                  value.toString(), value.getClass().getName()));
	             if(key.equals("id"))
	            	 smsID = value.toString();
	        }
	        
		 }

        // Result codes not listed here leave isSent false and so take the failure path.
        switch (getResultCode()) 
        {
	        case android.app.Activity.RESULT_OK:
	                Logger.d("RESULT_OK");
		            isSent = true;
		            break;
		        case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		        	isSent = false;
		        	Logger.d("Generic failure");
		            break;
		        case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
		        	isSent = false;
		            Logger.d("No service");
		            break;
		        case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
		        	isSent = false;
		            Logger.d("Null PDU");
		            break;
		        case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
		        	isSent = false;
		            Logger.d("Radio off");
		            break;
		}
        // A failure marks the message with status 3, but only when an id was found; a success
        // marks it with status 5.
        if (!isSent)
        {
        	CoreApplication.showCenteredToast(CoreApplication.getContext(), "SMS Sending failed", Toast.LENGTH_SHORT);
        	if (smsID != null)
        		DatabaseUtils.changeMessageDeliveryStatus(smsID, 3, false);
        	Logger.d("NOT SENT");
        }   
        else
		   DatabaseUtils.changeMessageDeliveryStatus(smsID, 5, false);
        
    }
}
