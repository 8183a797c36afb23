package com.bradetia.IServiceBridge.utils;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parses ISO-8601 text to epoch milliseconds.
 */
public class DateParser {

	private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser();

	/**
	 * Accepts a date alone ("2024-05-01") or a date and time, with or without fractions and offset
	 * ("2024-05-01T13:05:00Z", "2024-05-01T13:05:00.123+02:00"); a space may stand for the "T".
	 * Text without an offset is read in the default time zone. Anything else throws.
	 */
	public static long parseISO(String iso8601) {
		if (iso8601 == null) throw new IllegalArgumentException("null date");
		return PARSER.parseMillis(iso8601.trim().replace(' ', 'T'));
	}
}
