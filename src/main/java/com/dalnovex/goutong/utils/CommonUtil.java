package com.dalnovex.goutong.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class CommonUtil {

	public static int dip2px(Context context, float dpValue) {
		return UIUtil.dip2px(context, dpValue);
	}

	/** The app's version name. */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The branch only covers the checked exception for the app's own package.
			return "";
		}
	}
}
