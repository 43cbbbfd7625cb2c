/*
 * On each content change, a background task gets from DatabaseUtils.getLastSmsDate the newest date
 * among SMS that match fixed body texts or an address prefix. That date is stored in default
 * preferences under date_last_read_inbox, so later runs look only at newer messages. A positive
 * date runs the registered runnable on the main thread.
 */
package com.syvotec.linx.provider;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Logger;

public class SmsContentObserver extends ContentObserver {

    private Runnable onNewSmsReceivedRunnable;

    public SmsContentObserver(Handler handler) {
        super(handler);
    }

    public void setOnNewSMSReceivedRunnable(Runnable runnable) {
        this.onNewSmsReceivedRunnable = runnable;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onChange(boolean selfChange) {

        // The query runs in an AsyncTask worker, off the handler's thread.
        AsyncTaskExecutionHelper.executeParallel(new GetSmsTask());

        super.onChange(selfChange);
    }


    private class GetSmsTask extends AsyncTask<Object, Void, Object>{

        @Override
        protected Object doInBackground(Object... objects) {

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
            long lastQueryDate = SP.getLong("date_last_read_inbox", 0);
            long lastSmsdate = 0;

            try {
                String filterVal = "body LIKE '% [ reply free via Linx App http://chat.example ]%' OR body LIKE '% [ via Linx App ]%' OR body LIKE '%Linx Advisory: Reply to this msg to continue receiving offline messages. P2.50/reply%' OR address LIKE '7272%'";

                // A stored 0 means no earlier run, so the date clause is dropped and every
                // matching message counts.
                if(lastQueryDate > 0) {
                    // ignore the messages which have already been processed
                    Logger.d("sms", "lastQueryDate : " + lastQueryDate);
                    filterVal = "(body LIKE '% [ reply free via Linx App http://chat.example ]%' OR body LIKE '% [ via Linx App ]%' OR body LIKE '%Linx Advisory: Reply to this msg to continue receiving offline messages. P2.50/reply%' OR address LIKE '7272%') AND date > '" + lastQueryDate + "'";
                }
                Logger.d("sms", "onChange: inbox selection: "+filterVal);
                lastSmsdate = DatabaseUtils.getLastSmsDate(filterVal, true);
                // commit blocks until the value is written, which is acceptable on this worker
                // thread; a 0 result leaves the stored date unchanged.
                if (lastSmsdate > 0) SP.edit().putLong("date_last_read_inbox", lastSmsdate).commit();
            } catch(Exception ex) {
                Logger.e("SmsContent-Exception: ",ex);
            }

            return lastSmsdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // doInBackground returns only a boxed long, so the cast holds. A 0, from no match or a
            // caught exception, skips the callback.
            if ((Long)result > 0 && onNewSmsReceivedRunnable != null) {
                onNewSmsReceivedRunnable.run();
            }
        }
    } 

}
