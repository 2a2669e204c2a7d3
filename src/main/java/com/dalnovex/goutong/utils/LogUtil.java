package com.dalnovex.goutong.utils;

import android.util.Log;

/**
 * Switchable wrapper around android.util.Log.
 */
public class LogUtil {
	/**
	 * Gates only log and logD. logE always writes.
	 */
	public static boolean DEBUG = true;

	public static void log(String tag, String msg) {
		if (DEBUG) {
			// String.valueOf lets a null message log as "null".
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void logD(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void logE(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
