package com.dalnovex.goutong.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The server writes times as "yyyy-MM-dd HH:mm:ss" (local time) or in ServerDateFormat (UTC).
 */
public class DateUtil {
	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private static SimpleDateFormat format(String pattern) {
		// A new formatter per call because SimpleDateFormat is not thread-safe; Locale.CHINA fixes
		// the digits used.
		return new SimpleDateFormat(pattern, Locale.CHINA);
	}

	public static String now(String pattern) {
		return format(pattern).format(new Date());
	}

	public static String getCurrentDateStr() {
		return now(FORMAT);
	}

	/** Epoch milliseconds of a server time, or 0 when it can't be read. */
	public static long getMillisTime(String time) {
		Date date = parse(time);
		return date == null ? 0 : date.getTime();
	}

	private static Date parse(String time) {
		if (time == null || time.length() == 0) {
			return null;
		}
		try {
			// A 'T' after the first character marks the ServerDateFormat (UTC) form.
			if (time.indexOf('T') > 0) {
				return new ServerDateFormat().parse(time);
			}
			// Longer than "yyyy-MM-dd" (10 characters) means a full date and time; a date alone
			// parses as local midnight.
			if (time.length() > DATE_FORMAT.length()) {
				return format(FORMAT).parse(time);
			}
			return format(DATE_FORMAT).parse(time);
		} catch (ParseException e) {
			try {
				// If no format fits, a plain number is taken as epoch milliseconds.
				return new Date(Long.parseLong(time));
			} catch (NumberFormatException e1) {
				return null;
			}
		}
	}

	private static int daysAgo(Date date) {
		Calendar today = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// Within one year this counts calendar days, so any time yesterday gives 1 whatever the
		// hour. Future times give negative values.
		if (today.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return today.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
		}
		// Across a year end: whole days elapsed plus one. For example, Dec 31 23:00 seen at Jan 1
		// 00:30 gives 0 + 1 = 1.
		return (int) ((today.getTimeInMillis() - then.getTimeInMillis()) / (24L * 3600 * 1000)) + 1;
	}

	private static boolean thisYear(Date date) {
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}

	/** Chat time: "HH:mm" today, "昨天 HH:mm" yesterday, else the date and time. */
	public static String doGoutongTime(String time) {
		Date date = parse(time);
		if (date == null) {
			return "";
		}
		int days = daysAgo(date);
		if (days == 0) {
			return format("HH:mm").format(date);
		} else if (days == 1) {
			return "昨天 " + format("HH:mm").format(date);
		}
		// Future times and anything older than yesterday show the date.
		return format(thisYear(date) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm").format(date);
	}

	/** List time: "HH:mm" today, "昨天" yesterday, else the date. */
	public static String doGoutongTimeInList(String time) {
		Date date = parse(time);
		if (date == null) {
			return "";
		}
		int days = daysAgo(date);
		if (days == 0) {
			return format("HH:mm").format(date);
		} else if (days == 1) {
			return "昨天";
		}
		return format(thisYear(date) ? "MM-dd" : DATE_FORMAT).format(date);
	}

	/** The date alone. */
	public static String doGoutongTimeDate(String time) {
		Date date = parse(time);
		return date == null ? "" : format(DATE_FORMAT).format(date);
	}

	public static Date formatStrToDate(String time) {
		Date date = parse(time);
		// Unreadable input becomes the current time, never null.
		return date == null ? new Date() : date;
	}

	/** "yyyy.MM.dd", as strToShotDate gives the start of the same range. */
	public static String dateToStr_yyyyMMdd(Date date) {
		return format("yyyy.MM.dd").format(date);
	}

	/** "yyyy-MM-dd…" as "yyyy.MM.dd". */
	public static String strToShotDate(String time) {
		Date date = parse(time);
		return date == null ? "" : format("yyyy.MM.dd").format(date);
	}

	/** How long from now until the time, e.g. "3天". */
	public static String timeToNow(String time) {
		long diff = getMillisTime(time) - System.currentTimeMillis();
		if (diff < 0) {
			// Past and unreadable times both give "0分钟".
			diff = 0;
		}
		// Each unit truncates, so 47 hours gives "1天".
		long days = diff / (24L * 3600 * 1000);
		if (days > 0) {
			return days + "天";
		}
		long hours = diff / (3600L * 1000);
		if (hours > 0) {
			return hours + "小时";
		}
		return (diff / 60000) + "分钟";
	}

	/** A countdown as "HH:mm:ss". */
	public static String timeInSeconds(long millis) {
		long seconds = millis / 1000;
		// Hours do not wrap. For example, 90,061,000 ms gives "25:01:01".
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
