package com.dalnovex.goutong.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's preference file GTPreferenceProperties.APP_PREFERENCE. The getters are
 * lenient about the stored type, since some keys are written as one type and read as another.
 */
public class SpUtils {

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(GTPreferenceProperties.APP_PREFERENCE, Context.MODE_PRIVATE);
	}

	public static void putValueToSp(Context context, String key, Object value) {
		SharedPreferences.Editor editor = getSp(context).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			// A null value is removed from the file. Other types are stored through toString. For
			// example, 1.5f is stored as "1.5", which getIntToSp then reads as 0.
			editor.putString(key, value == null ? null : value.toString());
		}
		// commit is synchronous, so the value is on disk when this returns.
		editor.commit();
	}

	private static Object get(Context context, String key) {
		// The raw stored object is read, so a type mismatch does not throw the ClassCastException
		// that getInt or getString would.
		return getSp(context).getAll().get(key);
	}

	public static String getStringToSp(Context context, String key) {
		Object value = get(context, key);
		return value == null ? "" : value.toString();
	}

	public static int getIntToSp(Context context, String key) {
		Object value = get(context, key);
		if (value instanceof Number) {
			// A stored Long outside int range is truncated. For example, 4294967297L gives 1.
			return ((Number) value).intValue();
		}
		try {
			// A string "12" gives 12. A missing key, "abc" or "1.5" gives 0.
			return value == null ? 0 : Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static long getLongToSp(Context context, String key) {
		Object value = get(context, key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? 0L : Long.parseLong(value.toString());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public static boolean getBooleanToSp(Context context, String key) {
		Object value = get(context, key);
		// True only for a stored true or the string "true" in any case. A missing key or an
		// Integer 1 gives false.
		return value != null && Boolean.parseBoolean(value.toString());
	}

	public static void remove(Context context, String key) {
		getSp(context).edit().remove(key).commit();
	}
}
