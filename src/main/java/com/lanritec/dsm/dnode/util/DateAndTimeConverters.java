/*
 * Each conversion parses the text strictly in a chosen zone and formats the resulting instant in
 * GMT in the internal pattern. A null pattern switches its type off, and the three types are told
 * apart only by their one-letter code.
 */
package com.lanritec.dsm.dnode.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads date ('D'), time of day ('C') and date time ('M') values written in the patterns of a
 * {@link DateAndTimeParsingDescriptor} into the engine's internal forms: yyyyMMdd,
 * HHmmss and yyyyMMdd'T'HHmmss.SSS GMT. Dates and times of day are read as they stand (no time
 * zone shifts them); a date time is read in the time zone its pattern names, else in the
 * node's. A value of a type with no pattern is left as it is.
 */
public class DateAndTimeConverters {

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private final String datePattern, dateTimePattern, timePattern;

	DateAndTimeConverters(String datePattern, String dateTimePattern, String timePattern) {
		this.datePattern = datePattern;
		this.dateTimePattern = dateTimePattern;
		this.timePattern = timePattern;
	}

	/**
	 * @throws IllegalArgumentException when the value does not match its type's pattern
	 */
	public String convert(char prpcType, String value) {
		if (value == null) {
			return null;
		}
		if (prpcType == 'D' && datePattern != null) {
			return format("yyyyMMdd", parse(datePattern, value, GMT), GMT);
		} else if (prpcType == 'C' && timePattern != null) {
			// Parsed and formatted both in GMT, so the fields carry over unchanged: 10:30 read
			// with HH:mm comes out as 103000.
			return format("HHmmss", parse(timePattern, value, GMT), GMT);
		} else if (prpcType == 'M' && dateTimePattern != null) {
			// Parsing in the default zone and formatting in GMT shifts the clock: 12:00 read on a
			// node two hours ahead of GMT comes out as 100000 in the time part. A zone field in
			// the pattern wins over the default, since SimpleDateFormat uses the zone it parsed.
			return format("yyyyMMdd'T'HHmmss.SSS 'GMT'", parse(dateTimePattern, value, TimeZone.getDefault()), GMT);
		}
		return value;
	}

	private static Date parse(String pattern, String value, TimeZone zone) {
		// A new SimpleDateFormat on every call, since instances hold parsing state and cannot be
		// shared between threads.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Non-lenient, so out-of-range fields such as minute 75 fail instead of rolling over into
		// the next hour.
		format.setLenient(false);
		format.setTimeZone(zone);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(value.trim(), position);
		// The whole trimmed text must be consumed: with HH:mm, 10:30:15 stops at index 5 of 8 and
		// is rejected, where a plain parse would accept it. The message shows the value untrimmed.
		if (date == null || position.getIndex() != value.trim().length()) {
			throw new IllegalArgumentException(String.format("Value '%s' does not match pattern '%s'", value, pattern));
		}
		return date;
	}

	private static String format(String pattern, Date date, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(zone);
		return format.format(date);
	}
}
