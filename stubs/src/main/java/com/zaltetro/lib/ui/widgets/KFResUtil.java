/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;

import com.zaltetro.lib.utils.KFLog;

/**
 * Finds resource ids by name in the app's R class (com.dalnovex.goutong.R), so the library's code
 * needs no compile-time link to it. An unknown name gives 0.
 */
public class KFResUtil {

	private static final String R_CLASS = "com.dalnovex.goutong.R";

	private static KFResUtil sResUtil;

	private KFResUtil() {
	}

	public static synchronized KFResUtil getResofR(Context context) {
		if (sResUtil == null) {
			sResUtil = new KFResUtil();
		}
		return sResUtil;
	}

	public int getLayout(String name) {
		return getResId("layout", name);
	}

	public int getId(String name) {
		return getResId("id", name);
	}

	public int getDrawable(String name) {
		return getResId("drawable", name);
	}

	public int getString(String name) {
		return getResId("string", name);
	}

	private int getResId(String type, String name) {
		try {
			Class<?> rClass = Class.forName(R_CLASS + "$" + type);
			return rClass.getField(name).getInt(null);
		} catch (Exception e) {
			KFLog.d("no resource " + type + "/" + name);
			return 0;
		}
	}
}
