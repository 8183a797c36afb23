package com.bradetia.IServiceBridge.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for a URL query (application/x-www-form-urlencoded, UTF-8).
 */
public class URLUTF8Encoder {

	/**
	 * A null value gives "". A space becomes "+", and "a&b" becomes "a%26b".
	 */
	public static String encode(String s) {
		if (s == null) return "";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new IllegalStateException(e);
		}
	}
}
