/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the library, kept in their own SharedPreferences file. A single instance: once made,
 * getSettingsManager returns it whatever context it is given (XmppVCard may pass null).
 */
public class KFSettingsManager {

	private static final String PREFS_NAME = "zaltetro_settings";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_NICKNAME = "nickname";

	private static KFSettingsManager sSettingsManager;

	private SharedPreferences mPrefs;

	private KFSettingsManager(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized KFSettingsManager getSettingsManager(Context context) {
		if (sSettingsManager == null) {
			sSettingsManager = new KFSettingsManager(context);
		}
		return sSettingsManager;
	}

	public String getUsername() {
		return mPrefs.getString(KEY_USERNAME, "");
	}

	public void setUsername(String username) {
		mPrefs.edit().putString(KEY_USERNAME, username).commit();
	}

	public String getPassword() {
		return mPrefs.getString(KEY_PASSWORD, "");
	}

	public void setPassword(String password) {
		mPrefs.edit().putString(KEY_PASSWORD, password).commit();
	}

	public void setNickname(String nickname) {
		mPrefs.edit().putString(KEY_NICKNAME, nickname).commit();
	}

	public void setDebugMode(boolean debug) {
		KFLog.setDebugMode(debug);
	}
}
