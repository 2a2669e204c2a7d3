package com.dalnovex.goutong.utils;

import java.security.MessageDigest;

public class DataUtil {

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// & 0xff maps negative bytes to 0-255, so each byte gives exactly two digits; for
			// example -1 gives "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Lower-case hex MD5 of the text, or "" when it can't be had. */
	public static String getMD5(String text) {
		if (text == null) {
			return "";
		}
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/** The request's signature: MD5 of app id, request and secret. */
	public static String signRequest(String appId, String requestStr, String appSecret) throws Exception {
		// The parts are joined with no separator. Unlike getMD5, failures throw.
		return toHex(MessageDigest.getInstance("MD5").digest((appId + requestStr + appSecret).getBytes("UTF-8")));
	}
}
