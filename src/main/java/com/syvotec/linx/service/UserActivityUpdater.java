/*
 * Keeps XMPP ping enabled while the user is active. It enables ping and starts a single shared
 * countdown; calls that arrive while a timer exists restart it. When a countdown runs out, ping is
 * disabled until the next start call.
 */
package com.syvotec.linx.service;

import android.content.Context;
import android.os.CountDownTimer;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Logger;

/**
 * Turns off the XMPP ping once MILLIS_IN_FUTURE has elapsed without a reset.
 */
public class UserActivityUpdater {

    static final int MILLIS_IN_FUTURE = 15*60*1000; //15 minutes
    static final int COUNTDOWN_INTERVAL = 1000;

    /**
     * Shared by all callers; null means no countdown. After onFinish the field still holds the
     * finished timer.
     */
    static CountDownTimer countDownTimer;

    /**
     * Because a finished timer is not cleared, a later call goes through resetCountDown, which
     * still re-enables ping and starts a new timer.
     */
    public static void startActivityUpdaterCountDown(Context mContext){
        if(countDownTimer == null){
            CoreApplication.startServiceIntent(mContext, "com.syvotec.linx.action.XMPP.PING.ENABLE ");
            startCountDown(mContext);
        }else{
            resetCountDown(mContext);
        }
    }

    public static void resetCountDown(Context mContext){
        cancelCountDown(mContext);
        if(countDownTimer == null){
            CoreApplication.startServiceIntent(mContext, "com.syvotec.linx.action.XMPP.PING.ENABLE ");
            startCountDown(mContext);
        }
    }

    private static void startCountDown(final Context mContext){

        // 900000 ms with 1000 ms ticks, so about 900 tick log lines per full countdown.
        countDownTimer = new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL) {
            public void onTick(long millisUntilFinished) {
                Logger.f("LINX", "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Logger.f("LINX", "disable ping" +  mContext.getClass().getName());
                CoreApplication.startServiceIntent(mContext, "com.syvotec.linx.action.XMPP.PING.DISABLE");
            }
        }.start();
    }

    public static void cancelCountDown(final Context mContext){
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
            Logger.f("LINX", "Cancelled countDownTimer");
        }
    }
}
