/*
 * Stand-in for com.wbtech.ums.UmsAgent of the UMS analytics library, which no registry here
 * serves. Only the members the app calls; none of them reports anything.
 */
package com.wbtech.ums;

import android.content.Context;

public class UmsAgent {

	public static void setBaseURL(String url) {
	}

	public static void onError(Context context) {
	}

	public static void setDefaultReportPolicy(Context context, int policy) {
	}

	public static void postClientData(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context, String pageName) {
	}
}
