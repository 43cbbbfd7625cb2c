/*
 * Keeps a periodic chatroom refresh running for fifteen minutes after the last call. scheduleExec
 * starts a single-thread executor that, every 120 seconds, fetches game bots and starts
 * DiscoService with get_categories. A CountDownTimer shuts that executor down when it finishes,
 * and calling startActivityUpdaterCountDown again restarts the timer. The timer and executor are
 * static, so they are shared by the singleton and by any instance made with the public
 * constructor. The first run is delayed according to the time recorded under
 * "chatrooms_refresh_elapsed_time".
 */
package com.syvotec.linx.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.util.Logger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChatroomsActivityUpdater {
	Context mContext;
	/**
	 * 15 × 60 × 1000 = 900000 ms; onTick only logs each second, and onFinish stops the executor.
	 */
	static final int MILLIS_IN_FUTURE = 15 * 1000 * 60; // 15 minutes
	static final int COUNTDOWN_INTERVAL = 1000;
	static CountDownTimer countDownTimer = null;
	public static ScheduledThreadPoolExecutor exec;

	private static ChatroomsActivityUpdater instance = null;
	
	private ChatroomsActivityUpdater() {
		
	}
	
	public static ChatroomsActivityUpdater getInstance() {
		if (instance == null) {
			instance = new ChatroomsActivityUpdater();
		}
		
		return instance;
	}
	
	/**
	 * The first call creates the executor and the timer; later calls only restart the timer,
	 * keeping the executor's existing schedule.
	 */
	public void startActivityUpdaterCountDown(Context context) {
        Logger.f("exec", "ChatroomsActivityUpdater "+context.getClass().getName());
        this.mContext = context;
        if (countDownTimer == null) {
        	scheduleExec();
        	startCountDown();	
		} else {
			resetCountDown();
		}
	}
	
	/**
	 * This constructor shares the static timer and executor, so it starts nothing when a countdown
	 * is already running.
	 */
	public ChatroomsActivityUpdater(Context context) {
		this.mContext = context;
        Logger.f("exec", "ChatroomsActivityUpdater "+context.getClass().getName());
        if (countDownTimer == null) {
        	scheduleExec();
        	startCountDown();
		}
	}
	
	/**
	 * scheduleExec does nothing while the executor still exists, so a reset normally restarts only
	 * the countdown.
	 */
	public void resetCountDown() {
		cancelCountDown();
		if (countDownTimer == null) {
			scheduleExec();
			startCountDown();	
		}
	}

	private static void startCountDown() {
		countDownTimer = new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
				Logger.f("countdown", "ChatroomsActivityUpdater: seconds remaining: " + millisUntilFinished / 1000);
			}

			@Override
			public void onFinish() {
				stopExec();
			}
		}.start();
	}
	
	public void scheduleExec() {
		Logger.f("exec", "schedule exec");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
		long sTime = prefs.getLong("chatrooms_refresh_elapsed_time", 0);
		long cTime = System.currentTimeMillis();
		// For example, a value saved 100000 ms ago gives eTime 100000, below the period of 120000,
		// so the first run waits 20000 ms; a missing value (0) gives a huge eTime and no delay.
		long eTime = cTime - sTime;
		long period = 120000L; 
		Logger.f("exec", "<current> "+cTime+" <saved> "+sTime+" <ETIME> "+eTime);
		if (exec == null) {
			exec = new ScheduledThreadPoolExecutor(1);
			if (eTime < period) {
				long delay = period - eTime;
				Logger.f("exec", "delay: "+delay);
				exec.scheduleWithFixedDelay(new GetCategoriesTask(), delay, period, TimeUnit.MILLISECONDS);
			} else {
				Logger.f("exec", "delay: "+0);
				exec.scheduleWithFixedDelay(new GetCategoriesTask(), 0, period, TimeUnit.MILLISECONDS);
			}
			
		}
	}
	
	public static void stopExec() {
		if (exec != null) {
			Logger.f("exec", "shutdown exec");
			// shutdownNow interrupts a running task, and clearing the field lets the next
			// scheduleExec build a fresh executor.
			exec.shutdownNow();
			exec = null;
		}
	}
	
	public static void cancelCountDown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
			Logger.f("exec", "Cancelled countDownTimer");
		}
	}
	
	/**
	 * As an inner class, the task reads mContext from the instance that created it each time it
	 * runs, so a later startActivityUpdaterCountDown on that instance changes the context it uses.
	 */
	private class GetCategoriesTask implements Runnable {

		@Override
		public void run() {
			Logger.f("exec", "ChatroomsActivityUpdater START GetCategoriesTask");
			RestUtil.getGameBots(CoreApplication.getContext());
			Intent intent = new Intent(mContext, DiscoService.class);
			intent.putExtra("get_categories", true);
			mContext.startService(intent);
		}
		
	}
}
