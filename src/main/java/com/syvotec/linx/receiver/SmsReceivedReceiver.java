/*
 * Handles incoming SMS broadcasts. Each PDU in the "pdus" extra is parsed into a message, its
 * sender number is normalized and looked up among phone contacts, and known app-added trailers are
 * stripped from the body. Messages with an empty sender are skipped. Any exception is logged and
 * stops processing of the remaining PDUs.
 */
package com.syvotec.linx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.syvotec.linx.api.Contact;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.TelephonyInfo;

public class SmsReceivedReceiver extends BroadcastReceiver 
{

	
    @Override
    public void onReceive(Context ctx, Intent intent) 
    {
	    // Only the SMS_RECEIVED action is handled; other actions delivered here are ignored.
	    if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) 
	    {
	            Bundle bundle = intent.getExtras();
	           
	            if (bundle != null) 
	            {
	                try 
	                {
	                	// Retrieve the SMS Messages received
	                    Object[] pdus = (Object[]) bundle.get("pdus");
	                    SmsMessage[] msgs = new SmsMessage[pdus.length];
	                    // The array is sized to the PDU count and filled in order, and each PDU is
	                    // handled on its own.
	                    for (int i = 0; i < msgs.length; i++) 
	                    {
	                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
	                        String msg_from = msgs[i].getOriginatingAddress();
	                        if (TextUtils.isEmpty(msg_from))
	                        	continue;
	                        // The leading "7272" is cut off before formatting, so "7272" followed
	                        // by any digits keeps only those digits.
	                        if (msg_from.startsWith("7272")) {
	                        	msg_from = msg_from.substring(4);
	                        }
	                        msg_from = TelephonyInfo.formatPhoneNumber(msg_from);
	                        String msgBody = msgs[i].getMessageBody();
                            Logger.d("sms", "SMS RECEIVED FROM " +msg_from + " MESSAGE: "+msgBody);
                            Contact contact = DatabaseUtils.getPhoneContactData(msg_from);
                            String displayname = contact.displayname;
                            // At most one trailer is removed, checked in the order listed. Each
                            // removal uses replace, so every occurrence of that text in the body
                            // goes, and the result is trimmed.
                            if(msgBody.endsWith(" [ reply free via Linx App http://app.example ]"))
	                        {
	                        	msgBody = msgBody.replace(" [ reply free via Linx App http://app.example ]", "").trim();
	                        }
	                        else if(msgBody.endsWith(" [ via Linx App ]"))
		                    {
		                     	msgBody = msgBody.replace(" [ via Linx App ]", "").trim();
		                    }
	                        else if(msgBody.endsWith("Linx Advisory: Reply to this msg to continue receiving offline messages. P2.50/reply"))
	                        {
	                        	msgBody = msgBody.replace("Linx Advisory: Reply to this msg to continue receiving offline messages. P2.50/reply", "").trim();
	                        }
	                    }
	                } 
	                catch (Exception e) 
	                {
	                    Logger.e("sms","SmsReceivedReceiver -Exception",e);
	                }
            }
        }
    }
}
