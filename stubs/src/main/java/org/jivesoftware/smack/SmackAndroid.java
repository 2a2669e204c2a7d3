/*
 * Stand-in for org.jivesoftware.smack.SmackAndroid of the Android build of Smack (asmack), which no
 * registry here serves; built on Smack 3.2.1. Plain Smack 3.2.1 needs no DNS resolver or
 * connectivity receiver; its one desktop default, the Swing debugger, is swapped for the console
 * one, whose output Android logs.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
	private static SmackAndroid sInstance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (sInstance == null) {
			System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
			sInstance = new SmackAndroid();
		}
		return sInstance;
	}

	/**
	 * Does nothing here; asmack's unregisters the connectivity receiver that init registered.
	 */
	public void onDestroy() {
	}
}
