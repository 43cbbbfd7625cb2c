package com.syvotec.linx.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

/**
 * Starts AsyncTasks on an explicit executor. Since Honeycomb AsyncTask.execute runs all tasks one at
 * a time, so tasks that may run beside others go through executeParallel (the thread pool) and those
 * that must keep their order through executeSerial. Before Honeycomb both fall back to execute.
 */
public class AsyncTaskExecutionHelper {

	private AsyncTaskExecutionHelper() {
	}

	@SuppressLint("NewApi")
	public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
		if (Utils.hasHoneycomb()) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

	@SuppressLint("NewApi")
	public static <P> void executeSerial(AsyncTask<P, ?, ?> task, P... params) {
		if (Utils.hasHoneycomb()) {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}
}
