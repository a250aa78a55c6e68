/*
 * Holds up to three optional patterns, one each for date, time and date-time values, and picks one
 * by a one-character type code. Builder checks each pattern before build() creates a descriptor,
 * while notConfigured() gives a descriptor with no patterns that reports itself as not configured.
 * createDateAndTimeConverters passes the stored patterns on to DateAndTimeConverters.
 */
package com.lanritec.dsm.dnode.util;

import java.text.SimpleDateFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents configuration for parsing date and time data types
 */
public class DateAndTimeParsingDescriptor {
	private final String dateTimePattern, datePattern, timePattern;

	private static final Logger log = LoggerFactory.getLogger(DateAndTimeParsingDescriptor.class);

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Every pattern is null, so getPatternForPRPCType is always empty and hasCustomParser is
	 * always false for this instance.
	 */
	public static DateAndTimeParsingDescriptor notConfigured() {
		return new NotConfigured(null, null, null);
	}

	private DateAndTimeParsingDescriptor(String datetime, String date, String time) {
		this.datePattern = date;
		this.dateTimePattern = datetime;
		this.timePattern = time;
	}

	/**
	 * DateAndTimeConverters takes the date pattern first and the date-time pattern second, which
	 * is not the order the constructor above uses, so keep the arguments matched by name.
	 */
	public DateAndTimeConverters createDateAndTimeConverters() {
		return new DateAndTimeConverters(datePattern, dateTimePattern, timePattern);
	}

	/**
	 * True for every descriptor that Builder makes, even one with no patterns set; only
	 * NotConfigured returns false.
	 */
	public boolean isConfigured() {
		return true;
	}

	/**
	 * Any exception from the SimpleDateFormat constructor counts as invalid, and that includes a
	 * null pattern; Builder only calls this for non-null values.
	 */
	public static boolean isValid(String pattern) {
		try {
			new SimpleDateFormat(pattern);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Optional<String> getDateTimePattern() {
		return Optional.ofNullable(dateTimePattern);
	}

	public Optional<String> getDatePattern() {
		return Optional.ofNullable(datePattern);
	}

	public Optional<String> getTimePattern() {
		return Optional.ofNullable(timePattern);
	}

	public boolean hasCustomParser(char prpctype) {
		return getPatternForPRPCType(prpctype).isPresent();
	}

	/**
	 * 'D' selects the date pattern, 'C' the time pattern and 'M' the date-time pattern. Any other
	 * code gives empty, and so does a selected pattern that was never set: 'M' with only a date
	 * pattern yields empty.
	 */
	public Optional<String> getPatternForPRPCType(char type) {
		if (type == 'D') {
			return getDatePattern();
		} else if (type == 'C') {
			return getTimePattern();
		} else if (type == 'M') {
			return getDateTimePattern();
		}
		return Optional.empty();
	}

	/**
	 * A whitespace-only value such as "  " becomes null, so a blank pattern is treated as absent
	 * rather than being checked.
	 */
	private static String notEmptyOrNull(String s) {
		if (s == null || s.trim().length() == 0) {
			s = null;
		}
		return s;
	}

	static Logger access$200() {
		return log;
	}

	static String access$300(String value) {
		return notEmptyOrNull(value);
	}

	private static class NotConfigured extends DateAndTimeParsingDescriptor {
		private NotConfigured(String datetime, String date, String time) {
			super(datetime, date, time);
		}

		@Override
		public boolean isConfigured() {
			return false;
		}
	}

	/**
	 * Collects the patterns of the three types; a blank pattern is taken as none, and a pattern
	 * SimpleDateFormat does not accept is dropped with a warning, so that values of its type are
	 * read without a custom parser.
	 */
	public static class Builder {
		private String dateTimePattern, datePattern, timePattern;

		public Builder withDateTimePattern(String pattern) {
			this.dateTimePattern = checked("date time", pattern);
			return this;
		}

		public Builder withDatePattern(String pattern) {
			this.datePattern = checked("date", pattern);
			return this;
		}

		public Builder withTimePattern(String pattern) {
			this.timePattern = checked("time", pattern);
			return this;
		}

		/**
		 * A blank value comes back as null without a warning; only a non-blank pattern that
		 * SimpleDateFormat rejects is logged before it is dropped.
		 */
		private static String checked(String what, String pattern) {
			String value = access$300(pattern);
			if (value != null && !isValid(value)) {
				access$200().warn("Ignoring invalid {} pattern '{}'", what, value);
				return null;
			}
			return value;
		}

		public DateAndTimeParsingDescriptor build() {
			return new DateAndTimeParsingDescriptor(dateTimePattern, datePattern, timePattern);
		}
	}
}
