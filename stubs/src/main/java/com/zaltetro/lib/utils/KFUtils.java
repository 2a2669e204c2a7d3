/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KFUtils {

	/** Format of the dates stored with messages; it sorts as text. */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(text.hashCode());
		}
	}

	/**
	 * The key the app is known by: its package name. XmppVCard may call this before it has a
	 * context, which gives "".
	 */
	public static String getAppKey(Context context) {
		if (context == null) {
			return "";
		}
		return context.getPackageName();
	}

	public static String getDate() {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	/**
	 * "HH:mm" for a date of today, "yyyy-MM-dd HH:mm" otherwise; text that isn't a date is
	 * returned as it is.
	 */
	public static String friendly_time(String date, Context context) {
		if (date == null) {
			return "";
		}
		Date time;
		try {
			time = new SimpleDateFormat(DATE_FORMAT).parse(date);
		} catch (ParseException e) {
			return date;
		}
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (dayFormat.format(time).equals(dayFormat.format(new Date()))) {
			return new SimpleDateFormat("HH:mm").format(time);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
	}

	public static void showSysSoftKeybord(Context context, boolean show) {
		if (!(context instanceof Activity)) {
			return;
		}
		View view = ((Activity) context).getCurrentFocus();
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(view, 0);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
