/*
 * Sends text messages as multipart SMS, first through a dual-SIM send path reached via
 * TelephonyInfo.sendSMS and, when that throws GeminiMethodNotFoundException, through the default
 * SmsManager. Both overloads split the message with divideMessage, build one sent and one delivery
 * PendingIntent per part, and pass sn only to the dual-SIM path. The overload that takes a caller
 * intent tags each call with a fresh request code from a process-wide counter, while the other
 * broadcasts ACTION_SMS_SENT. Delivery reports in both go out as ACTION_SMS_DELIVERED broadcasts.
 */
package com.syvotec.linx.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsTools {

    private Context mContext;

    public static final String ACTION_SMS_SENT = "com.syvotec.linx.SMS_SENT";
    public static final String ACTION_SMS_DELIVERED = "com.syvotec.linx.SMS_DELIVERED";
    public static final String KEY_SMS_ID = "id";

    /**
     * Shared by all instances; each call of the intent-taking sendSMS takes the next value, so its
     * sent PendingIntent does not match, and is not overwritten by, the one from another call.
     */
    private static final AtomicInteger sRequestCode = new AtomicInteger();


    public SmsTools(Context context){
        mContext = context;
    }

    /**
     * Does nothing unless message is non-empty and sentIntent is non-null. Any exception,
     * including one raised while reporting a failure, is logged rather than thrown.
     */
    public void sendSMS(String toNumber, String message, Intent sentIntent,int sn){
        try {
            if(!TextUtils.isEmpty(message)&&sentIntent!=null){
                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<String> parts = smsManager.divideMessage(message);
                int numParts = parts.size();
                ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>(numParts);
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(numParts);
                int requestCode = sRequestCode.incrementAndGet();
                // With the same request code and intent, every part gets the same PendingIntent,
                // and FLAG_UPDATE_CURRENT only refreshes its extras from sentIntent; for a message
                // divided into 3 parts the sent list holds that one PendingIntent 3 times.
                for (int i = 0; i < numParts; i++) {
                    sentIntents.add(PendingIntent.getBroadcast(mContext, requestCode, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    deliveredIntents.add(PendingIntent
                            .getBroadcast(mContext, 0,
                                    new Intent(ACTION_SMS_DELIVERED), 0));
                }
                try {
                    TelephonyInfo.sendSMS("android.telephony.gemini.GeminiSmsManager",
                            "sendMultipartTextMessageGemini", toNumber, null, parts,
                            sentIntents, deliveredIntents, sn);
                } catch (TelephonyInfo.GeminiMethodNotFoundException e) {
                    e.printStackTrace();
                    try {
                        smsManager.sendMultipartTextMessage(toNumber, null, parts, sentIntents,
                                deliveredIntents);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        // When both send paths fail, the first sent PendingIntent is fired with
                        // RESULT_ERROR_GENERIC_FAILURE so the caller's receiver still learns the
                        // outcome.
                        sentIntents.get(0).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
                    }
                }

            }
        }catch (Exception e){
            Logger.e(getClass(), "sendSMS:", e);
        }
    }

    /**
     * Only a null message is skipped. Every call uses request code 0 and the same ACTION_SMS_SENT
     * intent, so all sent callbacks resolve to one shared PendingIntent, and a failure of the
     * fallback is only printed, with no result broadcast.
     */
    public void sendSMS(String toNumber, String message,int sn){
        if(message!=null){
            try {

                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<String> parts = smsManager.divideMessage(message);
                int numParts = parts.size();
                ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>(numParts);
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(numParts);
                Intent sentIntent=new Intent(ACTION_SMS_SENT);
                for (int i = 0; i < numParts; i++) {
                    sentIntents.add(PendingIntent.getBroadcast(mContext, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    deliveredIntents.add(PendingIntent
                            .getBroadcast(mContext, 0,
                                    new Intent(ACTION_SMS_DELIVERED), 0));
                }
                try {
                    TelephonyInfo.sendSMS("android.telephony.gemini.GeminiSmsManager",
                        "sendMultipartTextMessageGemini", toNumber, null, parts,
                        sentIntents, deliveredIntents, sn);
                } catch (TelephonyInfo.GeminiMethodNotFoundException e) {
                    e.printStackTrace();
                    try {
                        smsManager.sendMultipartTextMessage(toNumber, null, parts, sentIntents,
                                deliveredIntents);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }catch (Exception e){
                Logger.e(getClass(), "sendSMS:", e);
            }
        }
    }

}
