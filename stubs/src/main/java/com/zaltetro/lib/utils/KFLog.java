/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.utils;

import android.util.Log;

/**
 * Debug log of the library; silent until KFSettingsManager.setDebugMode(true).
 */
public class KFLog {

	private static final String TAG = "zaltetro";

	private static boolean sDebug = false;

	static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void d(String msg) {
		if (sDebug) {
			Log.d(TAG, msg);
		}
	}
}
