package com.bradetia.IServiceBridge.utils;

import java.util.ArrayList;

/**
 * Null-safe string helpers, plus the id tags used to keep sets of ids in one preference string.
 */
public final class StringUtilis {

	private StringUtilis() {
	}

	/**
	 * Two nulls are equal; a null never equals a string.
	 */
	public static boolean strEqual(String a, String b) {
		if (a == null) return b == null;
		return a.equals(b);
	}

	public static boolean strIsEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True for null, "" and text made only of whitespace, such as "  ".
	 */
	public static boolean strIsEmptyOrWhiteSpace(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String ifNull(String s, String defaultValue) {
		return s == null ? defaultValue : s;
	}

	/**
	 * Splits at every occurrence of the separator, which is taken literally (not as a regular
	 * expression). Empty parts are kept: "a,,b," gives "a", "", "b", "". A null string gives an
	 * empty array.
	 */
	public static String[] split(String s, String separator) {
		if (s == null) return new String[0];
		if (strIsEmpty(separator)) return new String[] { s };
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int found;
		while ((found = s.indexOf(separator, start)) != -1) {
			parts.add(s.substring(start, found));
			start = found + separator.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Replaces every occurrence of find, taken literally. A null source comes back as null.
	 */
	public static String replaceAll(String source, String find, String replacement) {
		if (source == null || strIsEmpty(find)) return source;
		return source.replace(find, replacement == null ? "" : replacement);
	}

	/**
	 * Left-pads with zeros to the given length: ("7", 2) gives "07", ("12", 3) gives "012". Longer
	 * text is returned unchanged.
	 */
	public static String padLeftZero(String s, int length) {
		StringBuilder result = new StringBuilder(s == null ? "" : s);
		while (result.length() < length) {
			result.insert(0, '0');
		}
		return result.toString();
	}

	/**
	 * The tag of one id inside an id list: 12 gives "[12]". A list is the tags concatenated, e.g.
	 * "[2][4][3]".
	 */
	public static String dressIdTag(long id) {
		return "[" + id + "]";
	}

	/**
	 * True when the list holds the tag of this id; a null list holds none.
	 */
	public static boolean hasIdTagIn(String idTags, long id) {
		return idTags != null && idTags.contains(dressIdTag(id));
	}

	/**
	 * The simple class name, such as "ScreenJobPayment".
	 */
	public static String getClassName(Class<?> type) {
		return type == null ? "" : type.getSimpleName();
	}

	/**
	 * True only for the very same class; a subclass does not count.
	 */
	public static boolean isClass(Class<?> a, Class<?> b) {
		return a != null && a.equals(b);
	}
}
