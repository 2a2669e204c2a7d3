/*
 * Stand-in for org.jivesoftware.smack.SmackAndroid of the Android build of Smack (asmack), which no
 * registry here serves; built on Smack 3.2.1. Plain Smack 3.2.1 needs no Android set-up (no DNS
 * resolver, no connectivity receiver), so init and onDestroy have nothing to do.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
	private static SmackAndroid sInstance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (sInstance == null) {
			sInstance = new SmackAndroid();
		}
		return sInstance;
	}

	public void onDestroy() {
	}
}
