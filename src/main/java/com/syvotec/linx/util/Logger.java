package com.syvotec.linx.util;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.Gson;
import com.syvotec.linx.core.CoreApplication;

/**
 * App-wide logging. Every line starts with the calling class, method and line, so an empty message
 * still traces the call. Debug, info and the tagged f (feature) lines are written only when the app
 * is debuggable (CoreApplication.DEBUGGABLE); errors are always written.
 */
public class Logger {

	private static final String TAG = "Linx";

	/**
	 * logcat cuts longer entries, so longInfo splits at this length.
	 */
	private static final int MAX_LOG_LENGTH = 4000;

	private Logger() {
	}

	public static void d(String message) {
		d(TAG, message);
	}

	public static void d(Class<?> cls, String message) {
		d(cls.getSimpleName(), message);
	}

	public static void d(String tag, String message) {
		if (CoreApplication.DEBUGGABLE) {
			Log.d(tag, caller() + message);
		}
	}

	public static void i(String message) {
		i(TAG, message);
	}

	public static void i(String tag, String message) {
		if (CoreApplication.DEBUGGABLE) {
			Log.i(tag, caller() + message);
		}
	}

	/**
	 * Feature trace: tag names the feature being followed ("profile", "sms", "disco1", ...).
	 */
	public static void f(String tag, String message) {
		if (CoreApplication.DEBUGGABLE) {
			Log.i(tag, caller() + message);
		}
	}

	public static void e(String message) {
		Log.e(TAG, caller() + message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, caller() + message);
	}

	public static void e(String message, Throwable throwable) {
		Log.e(TAG, caller() + message, throwable);
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, caller() + message, throwable);
	}

	public static void e(Class<?> cls, String message, Throwable throwable) {
		Log.e(cls.getSimpleName(), caller() + message, throwable);
	}

	/**
	 * Logs the object as Gson JSON.
	 */
	public static void jsonToString(Object object) {
		jsonToString(TAG, object);
	}

	public static void jsonToString(String tag, Object object) {
		if (CoreApplication.DEBUGGABLE) {
			Log.d(tag, caller() + new Gson().toJson(object));
		}
	}

	/**
	 * Logs every key and value of the row about to be written.
	 */
	public static void logContentValue(String tag, ContentValues values) {
		if (CoreApplication.DEBUGGABLE && values != null) {
			StringBuilder sb = new StringBuilder(caller());
			for (String key : values.keySet()) {
				sb.append(key).append('=').append(values.get(key)).append(' ');
			}
			Log.d(tag, sb.toString());
		}
	}

	/**
	 * Logs a message of any length in pieces logcat does not cut.
	 */
	public static void longInfo(String tag, String message) {
		if (CoreApplication.DEBUGGABLE) {
			for (int start = 0; start < message.length(); start += MAX_LOG_LENGTH) {
				Log.i(tag, message.substring(start, Math.min(message.length(), start + MAX_LOG_LENGTH)));
			}
		}
	}

	/**
	 * "Class.method:line " of the first stack frame outside this class.
	 */
	private static String caller() {
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			if (!element.getClassName().equals(Logger.class.getName())) {
				String className = element.getClassName();
				return className.substring(className.lastIndexOf('.') + 1) + "."
						+ element.getMethodName() + ":" + element.getLineNumber() + " ";
			}
		}
		return "";
	}
}
