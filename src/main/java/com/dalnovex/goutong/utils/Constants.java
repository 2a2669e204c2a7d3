package com.dalnovex.goutong.utils;

public class Constants {
	/** Package of the app that woke this one up (extra "wakeupid"). */
	public static String packgeName;
	/** 1 when the login came from another app's wake-up. */
	public static int loginStyle;
	/** The ticket of the current login, sent in every request head. */
	public static String accessTicket;

	/** A request is POST_HEAD + head + POST_BODY + body + POST_END. */
	public static final String POST_HEAD = "{\"head\":";
	/**
	 * Head and body must already be JSON values. For example, head {"a":1} and body {"b":2} give
	 * {"head":{"a":1},"body":{"b":2}}.
	 */
	public static final String POST_BODY = ",\"body\":";
	public static final String POST_END = "}";
}
