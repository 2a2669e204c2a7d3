package com.dalnovex.goutong.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {
	/** Upper-case hex SHA-1 of the bytes. */
	public static String getDigestOfString(byte[] bytes) {
		try {
			return DataUtil.toHex(MessageDigest.getInstance("SHA-1").digest(bytes)).toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must offer SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
