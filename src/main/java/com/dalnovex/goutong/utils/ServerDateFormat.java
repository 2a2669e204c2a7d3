package com.dalnovex.goutong.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server's time stamps, in UTC.
 */
public class ServerDateFormat extends SimpleDateFormat {
	private static final long serialVersionUID = 1L;
	/**
	 * The quoted 'Z' is a literal letter, not a zone. It is correct only because the constructor
	 * sets UTC.
	 */
	public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public ServerDateFormat() {
		this(PATTERN);
	}

	public ServerDateFormat(String pattern) {
		// Locale.US keeps the digits and the text fixed whatever the device locale is.
		super(pattern, Locale.US);
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * SimpleDateFormat is not thread-safe, so share an instance only on one thread.
	 */
	public String getUTCDateString(long millis) {
		return format(new Date(millis));
	}
}
