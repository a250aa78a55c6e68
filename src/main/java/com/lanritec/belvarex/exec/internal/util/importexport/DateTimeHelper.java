/*
 * Works out which of several date, date-time and time formats a sample column value matches,
 * remembers that match in instance fields, and then converts later values of the same kind to
 * internal strings with the remembered parser. getSampleDateTimeFromCSV picks one sample per kind
 * from an uploaded CSV. The get*PatternAndFormat methods try parsers in a fixed order, set the
 * pattern, format and locale fields, and return a map describing the match. The formatToInternal*
 * methods read those same fields, or fall back to the pyDateTimeDefaultFormats list when they are
 * blank, and choose a parser by the pattern tag. Because this state is shared, detection or the
 * default list must come before conversion, and reSetDateTimePatterns clears it between
 * properties.
 */
package com.lanritec.belvarex.exec.internal.util.importexport;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.GJChronology;
import org.joda.time.format.ISODateTimeFormat;

/**
 * DateTimeHelper class helps identify the user locale for each property and
 * parses to the same to internal date and datetime format for import
 *
 */
public class DateTimeHelper {
	public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	/**
	 * Registers the version string with ModuleVersion when the class loads and keeps whatever
	 * value that call returns.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: DateTimeHelper.java 0 2019-10-10 14:59:04Z - $");
	/**
	 * Source of the time zone name, requestor locale, primary page and PublicAPI that every
	 * instance method relies on.
	 */
	private IPRThread mThread;
	private static final LogHelper oLog = new LogHelper(DateTimeHelper.class);
	/**
	 * Pattern tags name which parser matched, for example "ISO8601DatePattern". They are written
	 * by detection, by the extension-point parsers and by the default-format lookup, and are read
	 * by the formatToInternal* dispatch.
	 */
	private String datePattern;
	private String dateTimePattern;
	private String timePattern;
	/**
	 * Set to true when detection finds no parser for a kind. From then on, formatToInternal* for
	 * that kind throws before parsing, until reSetDateTimePatterns clears the flag.
	 */
	private boolean isDatePatternNotSupported;
	private boolean isDateTimePatternNotSupported;
	private boolean isTimePatternNotSupported;
	/**
	 * Locales taken from a custom format entry. They can differ from the user locale and are used
	 * only by the extension branches.
	 */
	private String datetimeLocale;
	private String dateLocale;
	private String timeLocale;
	/**
	 * Format strings paired with the pattern tags. After the extension-point loop they hold the
	 * matching entry's format, or the last entry's format when nothing matched.
	 */
	private String dateTimeFormat;
	private String dateFormat;
	private String timeFormat;
	/**
	 * Locale default formats read from the decision table, with double quotes removed. They are
	 * overwritten on each detection attempt that reaches that step.
	 */
	private String excelDateTimeFormat;
	private String excelDateFormat;
	/**
	 * Formats reported back under the final*Format keys. They are blank for parsers that work
	 * without a pattern string, such as ISO or internal formats.
	 */
	private String finalDateTimeFormat;
	private String finalDateFormat;
	private String finalTimeFormat;
	private String timeZone = "";
	private String locale = "";

	/**
	 * Copies the time zone name and requestor locale once, so later changes to the thread's
	 * settings do not reach this instance.
	 */
	public DateTimeHelper(IPRThread aThread) {
		mThread = aThread;
		timeZone = mThread.getTimeZoneName();
		locale = mThread.getRequestor().getLocale();
	}

	/**
	 * Custom format lookup and pattern formatting both go through this thread's PublicAPI.
	 */
	private PublicAPI getTools() {
		return mThread.getPublicAPI();
	}

	/**
	 * Parses date string into a date value. Takes the datetime value as input and
	 * finds the matching internal format respective to the user locale
	 *
	 * @param value
	 *            -> Datetime value
	 * @return - > internal datetime
	 * @throws Exception
	 */

	public String formatToInternalDateTime(String value) throws Exception {
		String formattedDateTimeValue = "";
		
		 try{
			// Only when both pattern and format are blank (nothing detected yet, or just reset)
			// does it fall back to the date-time defaults stored as a page list on the primary
			// page.
			if((StringUtils.isBlank(dateTimePattern))  && (StringUtils.isBlank(dateTimeFormat))){				 
				ClipboardProperty pageList = mThread.getPrimaryPage().getIfPresent("pyDateTimeDefaultFormats");
				if(null != pageList) {
					 // Walks from the last index down to 1, and each matching "Date-time" entry
					 // overwrites the fields, so the lowest-indexed match wins. For example, if
					 // entries 2 and 5 both match, entry 2's pattern, format and locale remain.
					 for (int i = pageList.size(); i > 0; i--) {
					      ClipboardPage cPage = pageList.getPageValue(i);
					      if(cPage.getString("pyFormatType").equals("Date-time") && !cPage.getString("pyDateTimePattern").equals("")){
						      dateTimePattern = cPage.getString("pyDateTimePattern");
						      dateTimeFormat = cPage.getString("pyDateTimeFormat");
						      finalDateTimeFormat = dateTimeFormat;
						      datetimeLocale = cPage.getString("pyExtensionDateTimeLocale");
					      }
					 }	
				}
			}
		}catch(Exception e){
			// A failed default lookup is only logged; conversion goes on with whatever pattern
			// fields are already set.
			oLog.debug("formatToInternalDateTime : Error while fetching identified pattern and format"+ e.getStackTrace());
		}
		 
		// Checked after the default lookup, so a failed detection blocks conversion even when
		// defaults exist.
		if (isDateTimePatternNotSupported) {
			throw new Exception("Date Time is pattern Not supported");
		}
		// Detection in this class never sets "UserPattern", so this branch is reached only through
		// the pyDateTimeDefaultFormats list.
		if ("UserPattern".equals(dateTimePattern)) {
			try {
				// Uses the user locale, not datetimeLocale. A null result and any parse error both
				// end in the generic exception thrown by the catch below.
				Date customDate = parseSimpleDateTimeFormat(value, dateTimeFormat, locale);
				if (customDate == null) {
					throw new Exception("Unable to parse " + value + " with custom format " + dateTimeFormat);
				}
				formattedDateTimeValue = PRDateFormat.formatInternalDateTime(customDate);
				return formattedDateTimeValue;
			} catch (Exception e) {
				throw new Exception("Unable to parse " + value + " in user given format " + dateTimeFormat);
			}

		} else if ("ExtensionDateTimePattern".equals(dateTimePattern)) {
			// Parses with the locale of the custom entry that matched during detection, not the
			// user's locale.
			Date dateTime = parseSimpleDateTimeFormat(value, dateTimeFormat, datetimeLocale);
			formattedDateTimeValue = PRDateFormat.formatInternalDateTime(dateTime);
			return formattedDateTimeValue;

		} else if ("ExtensionDateTimePegaPattern".equals(dateTimePattern)) {
			// Same entry format and locale, but parsed through PRDateFormat in the user's time
			// zone, matching how detection accepted it.
			Date dateTime = parseAsDateTime(datetimeLocale, timeZone, dateTimeFormat, value);
			formattedDateTimeValue = PRDateFormat.formatInternalDateTime(dateTime);
			return formattedDateTimeValue;

		} else if ("ISO8601DateTimePattern".equals(dateTimePattern)) {
			// Accepts both the basic yyyyMMdd form and the XSD date-time form, in that order.
			Date dateTime = parseDateTimeWithISO(value, timeZone);
			formattedDateTimeValue = PRDateFormat.formatInternalDateTime(dateTime);
			return formattedDateTimeValue;

		} else if ("yyyy-MM-dd HH:mm:ss".equals(dateTimePattern)) {
			// Here the tag itself is the SimpleDateFormat pattern, parsed with the user locale.
			Date dateTime = parseSimpleDateTimeFormat(value, dateTimePattern, locale);
			formattedDateTimeValue = PRDateFormat.formatInternalDateTime(dateTime);
			return formattedDateTimeValue;

		} else if ("excelLocaleDatTimePattern".equals(dateTimePattern)) {
			// dateTimeFormat was replaced by the locale default during detection, so this reuses
			// that same format.
			Date dateTime = parseSimpleDateTimeFormat(value, dateTimeFormat, locale);
			formattedDateTimeValue = PRDateFormat.formatInternalDateTime(dateTime);
			return formattedDateTimeValue;

		} else if ("pegauniversalDateTime".equals(dateTimePattern)) {
			// Parsing and re-formatting in the internal form normalises the value instead of
			// passing the input through.
			Date dateTime = PRDateFormat.parseInternalDateTime(value);
			formattedDateTimeValue = PRDateFormat.formatInternalDateTime(dateTime);
			return formattedDateTimeValue;
		}
		// A blank or unknown tag gives an empty string rather than an exception.
		return formattedDateTimeValue;
	}

	/**
	 * Gives the respective date time pattern and the format
	 *
	 * @param csvDateTimeValue
	 *            -> CSV date time value
	 * @return finalValueAndFormat - > Hashstring map containing date time format
	 *         , pega format, local and locale
	 */

	public HashStringMap getDateTimePatternAndFormat(String csvDateTimeValue) {
		HashStringMap finalValueAndFormat = new HashStringMap();
		Date dateTime = null;
		// Becomes "true" only when the match came from a SimpleDateFormat custom entry or from the
		// locale default.
		String changeFormat = "";

		try {
			// Tries the custom format entries first. This call also overwrites dateTimeFormat and
			// datetimeLocale even when it returns null.
			dateTime = parseDateTimeWithExtensionPoint(csvDateTimeValue, timeZone);
		} catch (Exception dateTimeExtensionFormatException) {
			oLog.debug(csvDateTimeValue + "is not an Excel locale daet time foramt "
					+ dateTimeExtensionFormatException.getMessage());
		}
		if (dateTime != null) {
			finalDateTimeFormat = dateTimeFormat;
			// A match through the PRDateFormat fallback (ExtensionDateTimePegaPattern) leaves
			// ChangeFormat empty.
			if ("ExtensionDateTimePattern".equals(dateTimePattern)) {
				changeFormat = "true";
			}
		}

		// Each later step runs only while dateTime is still null, so the order decides the tag. A
		// value accepted by an earlier parser never reaches a later one.
		if (dateTime == null) {
			try {
				dateTime = parseDateTimeWithISO(csvDateTimeValue, timeZone);
				if (dateTime != null) {
					dateTimePattern = "ISO8601DateTimePattern";
					// ISO parsing needs no pattern string, so the reported format is cleared.
					finalDateTimeFormat = "";
				}

			} catch (Exception dateTimeISOFormatException) {
				oLog.debug(csvDateTimeValue + " is not an ISO date time foramt " + dateTimeISOFormatException.getMessage());
			}
		}

		if (dateTime == null) {
			try {
				// Fixed pattern yyyy-MM-dd HH:mm:ss with the user locale. Because failures come
				// back as null, this step moves on by the null check rather than by an exception.
				dateTime = parseDateTimeWithSFDCFormat(csvDateTimeValue, locale);
				if (dateTime != null) {
					dateTimePattern = "yyyy-MM-dd HH:mm:ss";
					finalDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
				}
			} catch (Exception dateTimeSFDCFormatException) {
				oLog.debug(csvDateTimeValue + " is not SFDC date time format " + dateTimeSFDCFormatException.getMessage());
			}
		}

		if (dateTime == null) {
			try {
				dateTime = parseDateTimeWithExcelDefaultFormat(csvDateTimeValue, locale);
				if (dateTime != null) {
					dateTimePattern = "excelLocaleDatTimePattern";
					// Copied into dateTimeFormat so that formatToInternalDateTime reuses the
					// locale default under the "excelLocaleDatTimePattern" tag.
					dateTimeFormat = excelDateTimeFormat;
					finalDateTimeFormat = excelDateTimeFormat;
					changeFormat = "true";
				}
			} catch (Exception dateTimeExcelFormatException) {
				oLog.debug(
						csvDateTimeValue + "is not Excel locale date time format " + dateTimeExcelFormatException.getMessage());
			}
		}

		if (dateTime == null) {
			try {
				// The internal date-time form is tried last.
				dateTime = parseDateTimeWithPegaUniversalFormat(csvDateTimeValue);
				if (dateTime != null) {
					dateTimePattern = "pegauniversalDateTime";
					finalDateTimeFormat = "";
				}
			} catch (Exception dateTimePegaUniversalFormatException) {
				oLog.debug(csvDateTimeValue + " is not Pega universal date time format "
						+ dateTimePegaUniversalFormatException.getMessage());
			}
		}

		if (dateTime == null) {
			// No parser matched; from now on every formatToInternalDateTime call throws until
			// reSetDateTimePatterns.
			isDateTimePatternNotSupported = true;
			finalDateTimeFormat = "";
		} else {
			// DateTimeValue is present only on success. finalDateTimeFormat, PegaDateTimeValue,
			// ChangeFormat and DateTimePattern are always written.
			finalValueAndFormat.putString("DateTimeValue", PRDateFormat.formatInternalDateTime(dateTime));

		}
		finalValueAndFormat.putString("finalDateTimeFormat", finalDateTimeFormat);
		if (dateTime != null) {
			// Display form in the user's locale and zone, using the named format passed to
			// PRDateFormat.
			finalValueAndFormat.putString("PegaDateTimeValue",
					PRDateFormat.format(locale, timeZone, "\tdatetime_4yshort", dateTime));
		} else {
			finalValueAndFormat.putString("PegaDateTimeValue", "");
		}
		finalValueAndFormat.putString("ChangeFormat", changeFormat);
		finalValueAndFormat.putString("DateTimePattern", dateTimePattern);
		// datetimeLocale can be left over from the last custom entry examined even when a later
		// step matched, so its presence does not show that an extension format was used.
		if (!StringUtils.isBlank(datetimeLocale)) {
			finalValueAndFormat.putString("ExtensionDateTimeLocale", datetimeLocale);
		}
		return finalValueAndFormat;
	}

	/**
	 * Parses the string at it's current position using the format specified.
	 *
	 * @param value
	 *            -> Date time value
	 * @param customPattern
	 * @param locale
	 *            - > User locale
	 * @return date value
	 */

	public Date parseSimpleDateTimeFormat(String value, String customPattern, String locale) {
		Date date = null;
		try {
			// LocaleUtils.toLocale reads strings like "en_US". Non-lenient parsing rejects
			// "2019-02-30" instead of rolling it over to 2 March.
			DateFormat sdf = new SimpleDateFormat(customPattern, LocaleUtils.toLocale(locale));
			sdf.setLenient(false);
			// The zone comes from the thread in ThreadContainer, not from mThread. With no current
			// thread the JVM default zone stays in effect.
			PRThread theThread = ThreadContainer.get();
			if (theThread != null) {
				String userTimeZone = theThread.getTimeZoneName();
				sdf.setTimeZone(TimeZone.getTimeZone(userTimeZone));
			}
			// DateFormat.parse(String) needs only a prefix to match, so "2019-10-10 14:59:04xyz"
			// is accepted by "yyyy-MM-dd HH:mm:ss" and the trailing text is ignored.
			date = sdf.parse(value);
		} catch (Exception simpleDateTimeFormatException) {
			// Any failure, including a bad pattern or locale string, is logged and returns null
			// instead of throwing.
			oLog.info("Date time is not supported\n", simpleDateTimeFormatException.getMessage());
		}
		return date;
	}

	/**
	 * Parses the string datetime value using PRDateFormat
	 *
	 * @param locale
	 * @param zone
	 * @param patterns
	 * @param value
	 *            -> Datetime value
	 * @return date value
	 */

	private Date parseAsDateTime(String locale, String zone, String patterns, String value) {
		// Exceptions from PRDateFormat.parse propagate to the caller.
		Date theDate = PRDateFormat.parse(locale, zone, patterns, value);
		return theDate;
	}

	/**
	 * Parses the string datetime value using user defined date time format
	 *
	 * @param value
	 *            -> Datetime value
	 * @param timeZone
	 * @return date value
	 * @throws Exception
	 */
	private Date parseDateTimeWithExtensionPoint(String value, String timeZone) throws Exception {
		Date date = null;
		// Custom formats come from the pxResults list of the D_pyCustomDateFormats data page, read
		// fresh on each call.
		ClipboardProperty results = getTools().findPage("D_pyCustomDateFormats").getProperty("pxResults");
		Iterator aIterator = results.iterator();

		// For each entry, SimpleDateFormat is tried first and then PRDateFormat with the same
		// format. The first success sets the tag and stops the loop.
		while (aIterator.hasNext()) {
			ClipboardProperty currentResult = (ClipboardProperty) aIterator.next();
			// These fields are overwritten for every entry, so after a failed loop they describe
			// the last entry rather than any match.
			datetimeLocale = currentResult.getProperty("pyLocale").toString();
			dateTimeFormat = currentResult.getProperty("pyDateTimeFormat").toString();
			date = parseSimpleDateTimeFormat(value, dateTimeFormat, datetimeLocale);
			if (date != null) {
				dateTimePattern = "ExtensionDateTimePattern";
				break;
			} else if (date == null) {
				try {
					date = parseAsDateTime(datetimeLocale, timeZone, dateTimeFormat, value);
					if (date != null) {
						dateTimePattern = "ExtensionDateTimePegaPattern";
						break;
					}
				} catch (Exception dateTimeExtensionFormatException) {
					// A PRDateFormat failure on one entry is logged and the next entry is tried.
					oLog.debug("Unable to parse " + value + " in pega extension date time format ",
							dateTimeExtensionFormatException.getMessage());
				}
			}
		}
		// Null when the list is empty or no entry matched.
		return date;
	}

	/**
	 * Parses the string datetime value using ISO date format
	 *
	 * @param value
	 *            -> Datetime value
	 * @param timeZone
	 * @return date value
	 * @throws Exception
	 */
	private Date parseDateTimeWithISO(String value, String timeZone) throws Exception {
		Date date = null;
		try {
			// Tries the basic yyyyMMdd form first. A blank value returns null here without any
			// exception, so the XSD parser is not tried.
			date = parseISO8601BasicDate(value, timeZone);
		} catch (Exception ex) {
			// Joda reports an out-of-range field with a message containing "range". For example,
			// "20191310" fails because month 13 is outside 1 to 12, and that error is rethrown
			// without trying the XSD form.
			if (ex.toString().contains("range")) {
				throw ex;
			} else {
				try {
					// Any other format error falls through to the XSD date-time parser, whose
					// failure propagates.
					date = PRDateFormat.parseXSDDateTime(value);
				} catch (Exception dateTimeISOFormatException) {
					oLog.debug("Unable to parse " + value + " in ISO date time foramt ",
							dateTimeISOFormatException.getMessage());
					throw dateTimeISOFormatException;
				}
			}
		}
		return date;
	}

	/**
	 * Parses the string datetime value using SFDC standards - yyyy-MM-dd HH:mm:ss
	 *
	 * @param value
	 *            -> Datetime value
	 * @param locale
	 *            -> User locale
	 * @return date value
	 * @throws Exception
	 */
	private Date parseDateTimeWithSFDCFormat(String value, String locale) throws Exception {
		Date date = null;
		try {
			// A mismatch comes back as null from parseSimpleDateTimeFormat, so the caller advances
			// by the null check.
			date = parseSimpleDateTimeFormat(value, "yyyy-MM-dd HH:mm:ss", locale);
		} catch (Exception dateTimeSFDCFormatException) {
			oLog.debug("Unable to parse " + value + " in SFDC date time foramt ", dateTimeSFDCFormatException.getMessage());
			throw dateTimeSFDCFormatException;
		}
		return date;
	}

	/**
	 * Parses the string datetime value using excel datetime format
	 *
	 * @param value
	 *            -> Datetime value
	 * @param locale
	 *            -> User locale
	 * @return date value
	 * @throws Exception
	 */
	private Date parseDateTimeWithExcelDefaultFormat(String value, String locale) throws Exception {
		Date date = null;
		// Runs the decision table on each call, creating a new page, and stores the result in the
		// shared excelDateTimeFormat field before parsing.
		excelDateTimeFormat = getDefaultDateFormatsForExcel(locale).getString("pyExcelDefaultDateTimeFormat");
		// Removes every double quote, so a stored value like "dd.MM.yyyy HH:mm" in quotes becomes
		// the bare pattern.
		excelDateTimeFormat = excelDateTimeFormat.replaceAll("\"", "");
		try {
			date = parseSimpleDateTimeFormat(value, excelDateTimeFormat, locale);
		} catch (Exception dateTimeExcelFormatException) {
			oLog.debug("Unable to parse " + value + " in excel locale date time format  ", dateTimeExcelFormatException);
			throw dateTimeExcelFormatException;
		}
		return date;
	}

	/**
	 * Parses the string datetime value using PRDate internal format
	 *
	 * @param value
	 *            -> Datetime value
	 * @return date value
	 * @throws Exception
	 */
	private Date parseDateTimeWithPegaUniversalFormat(String value) throws Exception {
		Date date = null;
		try {
			// Exceptions propagate to getDateTimePatternAndFormat, which logs them and moves to
			// the unsupported case.
			date = PRDateFormat.parseInternalDateTime(value);

		} catch (Exception dateTimePegaUniversalFormatException) {
			oLog.debug("Unable to parse " + value + " in pega universal date time format "
					+ dateTimePegaUniversalFormatException.getMessage());
			throw dateTimePegaUniversalFormatException;
		}
		return date;
	}

	/**
	 * Parses the string datetime value using ISO basic date format
	 *
	 * @param value
	 *            -> Datetime value
	 * @param timeZone
	 * @return date value
	 */
	public final Date parseISO8601BasicDate(String value, String timeZone) {
		// Blank input gives null rather than an exception.
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			// TimeZone.getTimeZone returns GMT for an unknown ID instead of failing.
			TimeZone userTimeZone = TimeZone.getTimeZone(timeZone);
			// basicDate is the eight-digit yyyyMMdd form, so "20191010" becomes midnight of 10
			// October 2019 in the user's zone, using the GJ (Gregorian/Julian) chronology.
			DateTime dt = ISODateTimeFormat.basicDate().withZone(DateTimeZone.forTimeZone(userTimeZone))
					.withChronology(GJChronology.getInstance()).withChronology(GJChronology.getInstance()).parseDateTime(value)
					.toDateTime();
			GregorianCalendar greCal = dt.toGregorianCalendar();
			return greCal.getTime();
		} catch (IllegalArgumentException ex) {
			oLog.debug("Not ISO8601 supported basic date format");
			// Only IllegalArgumentException, which includes Joda's field range errors, is caught,
			// logged and rethrown.
			throw ex;
		}
	}

	/**
	 * Parses date string into a date value. Takes the date value as input and
	 * finds the matching internal format respective to the user locale
	 *
	 * @param value
	 *            -> Datetime value
	 * @return - > internal date
	 * @throws Exception
	 */
	public String formatToInternalDate(String value) throws Exception {
		String formattedDateValue = "";
		
		try{
			// Same default fallback as the date-time variant, but only for entries whose
			// pyFormatType is "Date".
			if((StringUtils.isBlank(datePattern))  && (StringUtils.isBlank(dateFormat))){				 
				ClipboardProperty pageList = mThread.getPrimaryPage().getIfPresent("pyDateTimeDefaultFormats");
				if(null != pageList) {
					 // Descending walk, so the lowest-indexed "Date" entry's values are the ones
					 // left in place.
					 for (int i = pageList.size(); i > 0; i--) {
					      ClipboardPage cPage = pageList.getPageValue(i);
					      if(cPage.getString("pyFormatType").equals("Date") && !cPage.getString("pyDateTimePattern").equals("")){
						      datePattern = cPage.getString("pyDateTimePattern");
						      dateFormat = cPage.getString("pyDateTimeFormat");
						      finalDateFormat = dateFormat;
						      dateLocale = cPage.getString("pyExtensionDateTimeLocale");
					      }
					 }	
				}
			}
		}catch(Exception e){
			oLog.debug("formatToInternalDate : Error while fetching identified pattern and format", e);
		}
		
		// Set by a failed getDatePatternAndFormat; checked before any parsing.
		if (isDatePatternNotSupported) {
			throw new Exception("Date is pattern Not supported");
		}
		// Reached only through the default list, because detection never assigns "UserPattern".
		if ("UserPattern".equals(datePattern)) {
			try {
				Date customDate = parseSimpleDateTimeFormat(value, dateFormat, locale);
				if (customDate == null) {
					throw new Exception("Unable to parse " + value + " with custom format " + dateFormat);
				}
				// Every branch formats to yyyyMMdd in the user's locale and zone; for example, 10
				// October 2019 becomes "20191010".
				formattedDateValue = PRDateFormat.format(locale, timeZone, "yyyyMMdd", customDate);
				return formattedDateValue;
			} catch (Exception e) {
				throw new Exception("Unable to parse " + value + " in user given format " + dateFormat + " and exception is",
						e);
			}
		} else if ("ExtensionDatePattern".equals(datePattern)) {
			// Uses dateLocale from the matching custom entry, not the user locale.
			Date date = parseSimpleDateTimeFormat(value, dateFormat, dateLocale);
			formattedDateValue = PRDateFormat.format(locale, timeZone, "yyyyMMdd", date);
			return formattedDateValue;
		} else if ("ExtensionDatePegaPattern".equals(datePattern)) {
			Date date = parseAsDateTime(dateLocale, timeZone, dateFormat, value);
			formattedDateValue = PRDateFormat.format(locale, timeZone, "yyyyMMdd", date);
			return formattedDateValue;
		} else if ("ISO8601DatePattern".equals(datePattern)) {
			Date date = parseDateWithISO(value, timeZone);
			formattedDateValue = PRDateFormat.format(locale, timeZone, "yyyyMMdd", date);
			return formattedDateValue;
		} else if ("ISO8601DateTimePattern".equals(datePattern)) {
			// A date column whose sample matched as an ISO date-time keeps only the date part in
			// the yyyyMMdd output.
			Date date = parseDateTimeWithISO(value, timeZone);
			formattedDateValue = PRDateFormat.format(locale, timeZone, "yyyyMMdd", date);
			return formattedDateValue;
		} else if ("yyyy-MM-dd".equals(datePattern)) {
			// parseSimpleDateFormat uses the JVM default locale and throws on a mismatch, unlike
			// parseSimpleDateTimeFormat.
			Date date = parseSimpleDateFormat(value, datePattern);
			formattedDateValue = PRDateFormat.format(locale, timeZone, "yyyyMMdd", date);
			return formattedDateValue;

		} else if ("excelLocaleDatePattern".equals(datePattern)) {
			// dateFormat was replaced by the locale default during detection.
			Date date = parseSimpleDateFormat(value, dateFormat);
			formattedDateValue = PRDateFormat.format(locale, timeZone, "yyyyMMdd", date);
			return formattedDateValue;
		} else if ("pegaUniversalDate".equals(datePattern)) {
			// Parses only eight-character values; any other length gives a null date.
			Date date = parseInternalDate(value, locale, timeZone); // only one format yyyyMMdd
			formattedDateValue = PRDateFormat.format(locale, timeZone, "yyyyMMdd", date);
			return formattedDateValue;
		}
		// A blank or unknown tag yields an empty string.
		return formattedDateValue;
	}

	/**
	 * Gives the respective date pattern and the format
	 *
	 * @param csvDateValue
	 *            -> CSV date value
	 * @return finalValueAndFormat - > Hashstring map containing date format ,
	 *         pega format, local and locale
	 */

	public HashStringMap getDatePatternAndFormat(String csvDateValue) {
		HashStringMap finalValueAndFormat = new HashStringMap();
		String changeFormat = "";
		Date date = null;
		try {
			// Custom date entries are tried first; the call also overwrites dateFormat and
			// dateLocale on every entry examined.
			date = parseDateWithExtensionPoint(csvDateValue, timeZone);
		} catch (Exception dateExtensionFormatException) {
			oLog.debug(csvDateValue + "is not an Excel locale daet foramt ", dateExtensionFormatException);
		}

		if (date != null) {
			finalDateFormat = dateFormat;
			// Only a SimpleDateFormat match sets ChangeFormat; the PRDateFormat fallback does not.
			if ("ExtensionDatePattern".equals(datePattern)) {
				changeFormat = "true";
			}
		}
		if (date == null) {
			try {
				// ISO dates come before ISO date-times, basic form before extended, so "20191010"
				// and "2019-10-10" both get the "ISO8601DatePattern" tag.
				date = parseDateWithISO(csvDateValue, timeZone);
				if (date != null) {
					datePattern = "ISO8601DatePattern";
					finalDateFormat = "";
				}
			} catch (Exception dateExtensionFormatException) {
				oLog.debug(csvDateValue + " is not an extension date foramt ", dateExtensionFormatException);
			}
		}

		if (date == null) {
			try {
				// A date column sample with a time part can still match here through the XSD
				// date-time parser.
				date = parseDateTimeWithISO(csvDateValue, timeZone);
				if (date != null) {
					datePattern = "ISO8601DateTimePattern";
					finalDateFormat = "";
				}
			} catch (Exception dateISOFormatException) {
				oLog.debug(csvDateValue + " is not an ISO date foramt ", dateISOFormatException);
			}
		}

		if (date == null) {
			try {
				// Fixed yyyy-MM-dd through parseSimpleDateFormat, which throws ParseException on a
				// mismatch, so the catch below moves detection on.
				date = parseDateWithSFDCFormat(csvDateValue);
				if (date != null) {
					datePattern = "yyyy-MM-dd";
					finalDateFormat = "yyyy-MM-dd";
				}
			} catch (Exception dateSFDCFormatException) {
				oLog.debug(csvDateValue + " is not SFDC date format ", dateSFDCFormatException);
			}
		}

		if (date == null) {
			try {
				date = parseDateWithExcelDefaultFormat(csvDateValue, locale);
				if (date != null) {
					datePattern = "excelLocaleDatePattern";
					// Copied into dateFormat so that conversion reuses the same locale default.
					dateFormat = excelDateFormat;
					finalDateFormat = excelDateFormat;
					changeFormat = "true";
				}
			} catch (Exception dateExcelFormatException) {
				oLog.debug(csvDateValue + " is not Excel locale date format", dateExcelFormatException);
			}
		}
		if (date == null) {
			try {
				// Tried last; an eight-digit value usually matches the basic ISO step earlier.
				date = parseDateWithPegaUniversalFormat(csvDateValue, locale, timeZone);
				if (date != null) {
					datePattern = "pegaUniversalDate";
					finalDateFormat = "";
				}
			} catch (Exception datePegaUniversalFormatException) {
				oLog.debug(csvDateValue + " is not a pega universal date format ", datePegaUniversalFormatException);
			}
		}
		if (date == null) {
			// No parser matched; formatToInternalDate throws from now on until reset.
			isDatePatternNotSupported = true;
			finalDateFormat = "";
		} else {
			// DateValue is added only on success, in yyyyMMdd form.
			finalValueAndFormat.putString("DateValue", PRDateFormat.format(locale, timeZone, "yyyyMMdd", date));
		}
		finalValueAndFormat.putString("finalDateFormat", finalDateFormat);
		if (date != null) {
			// Display form in the user's locale and zone; an empty string when nothing matched.
			finalValueAndFormat.putString("PegaDateValue", PRDateFormat.format(locale, timeZone, "\tdate_4yshort", date));
		} else {
			finalValueAndFormat.putString("PegaDateValue", "");
		}
		finalValueAndFormat.putString("ChangeFormat", changeFormat);
		finalValueAndFormat.putString("DatePattern", datePattern);
		// dateLocale may hold the last custom entry's locale even when another step matched.
		if (!StringUtils.isBlank(dateLocale)) {
			finalValueAndFormat.putString("ExtensionDateLocale", dateLocale);
		}
		return finalValueAndFormat;
	}

	/**
	 * Parses the string date value using simple date format given by user
	 *
	 * @param value
	 *            -> Date value
	 * @param customPattern
	 *            - > User defined date format
	 * @return - > Date value
	 * @throws Exception
	 */
	private Date parseSimpleDateFormat(String value, String customPattern) throws Exception {
		// No locale argument, so the JVM default locale applies. Non-lenient, so "2019-02-30"
		// throws instead of rolling over.
		DateFormat dateFormatObj = new SimpleDateFormat(customPattern);
		dateFormatObj.setLenient(false);
		// Uses the current ThreadContainer thread's zone when one exists, otherwise the JVM
		// default.
		PRThread theThread = ThreadContainer.get();
		if (theThread != null) {
			String userTimeZone = theThread.getTimeZoneName();
			dateFormatObj.setTimeZone(TimeZone.getTimeZone(userTimeZone));
		}
		// Throws ParseException when the value does not start with the pattern; trailing text is
		// ignored.
		Date date = dateFormatObj.parse(value);
		return date;
	}

	/**
	 * Parses the string date value using user defined date time format
	 *
	 * @param value
	 *            -> Date value
	 * @param timeZone
	 * @return date value
	 * @throws Exception
	 */
	private Date parseDateWithExtensionPoint(String value, String timeZone) throws Exception {
		Date date = null;
		// Same data page as the date-time lookup, but each entry's pyDateFormat is used here.
		ClipboardProperty results = getTools().findPage("D_pyCustomDateFormats").getProperty("pxResults");
		Iterator aIterator = results.iterator();

		while (aIterator.hasNext()) {
			ClipboardProperty currentResult = (ClipboardProperty) aIterator.next();
			dateLocale = currentResult.getProperty("pyLocale").toString();
			dateFormat = currentResult.getProperty("pyDateFormat").toString();
			// Tries SimpleDateFormat with the entry's locale first, then PRDateFormat. The first
			// success sets the tag and stops.
			date = parseSimpleDateTimeFormat(value, dateFormat, dateLocale);
			if (date != null) {
				datePattern = "ExtensionDatePattern";
				break;
			} else if (date == null) {
				try {
					date = parseAsDateTime(dateLocale, timeZone, dateFormat, value);
					if (date != null) {
						datePattern = "ExtensionDatePegaPattern";
						break;
					}
				} catch (Exception dateExtensionFormatException) {
					// A failed entry is logged and the loop goes on to the next one.
					oLog.debug("Unable to parse " + value + " in pega extension date format " + dateExtensionFormatException);
				}
			}
		}
		return date;
	}

	/**
	 * Parses the string date value using ISO basic date format
	 *
	 * @param value
	 *            -> Date value
	 * @param timeZone
	 * @return date value
	 * @throws Exception
	 */
	private Date parseDateWithISO(String value, String timeZone) throws Exception {
		Date date = null;
		try {
			date = parseISO8601BasicDate(value, timeZone);
		} catch (Exception ex) {
			// A "range" error from the basic form, such as month 13 in "20191310", is rethrown
			// without trying the extended ISO form.
			if (ex.toString().contains("range")) {
				throw ex;
			} else {
				try {
					// Otherwise the extended ISO date parser is tried, which accepts values such
					// as "2019-10-10".
					date = parseISO8601Date(value, timeZone);
				} catch (Exception dateISOFormatException) {
					oLog.debug("Unable to parse " + value + " in ISO date format " + dateISOFormatException.getMessage());
					throw dateISOFormatException;
				}
			}
		}
		return date;
	}

	/**
	 * Parses the string date value using ISO date format
	 *
	 * @param value
	 *            -> Date value
	 * @param timeZone
	 * @return date value
	 */
	private final Date parseISO8601Date(String value, String timeZone) {
		// Blank input yields null, which callers treat as no match.
		if (StringUtils.isBlank(value))
			return null;
		try {
			TimeZone userTimeZone = TimeZone.getTimeZone(timeZone);
			// dateParser reads the extended ISO date in the user's zone with the GJ chronology. A
			// malformed value raises IllegalArgumentException.
			DateTime dt = ISODateTimeFormat.dateParser().withZone(DateTimeZone.forTimeZone(userTimeZone))
					.withChronology(GJChronology.getInstance()).parseDateTime(value).toDateTime();
			GregorianCalendar greCal = dt.toGregorianCalendar();
			return greCal.getTime();
		} catch (IllegalArgumentException ex) {
			oLog.debug("Not ISO8601 supported date format");
			throw ex;
		}
	}

	/**
	 * Parses the string date value using SFDC date standard
	 *
	 * @param value
	 *            -> Date value
	 * @return date value
	 * @throws Exception
	 */
	private Date parseDateWithSFDCFormat(String value) throws Exception {
		Date date = null;
		try {
			// Mismatches throw ParseException, which is logged and rethrown to
			// getDatePatternAndFormat.
			date = parseSimpleDateFormat(value, "yyyy-MM-dd");
		} catch (Exception dateSFDCFormatException) {
			oLog.debug("Unable to parse " + value + " in SFDC locale date format " + dateSFDCFormatException.getMessage());
			throw dateSFDCFormatException;
		}

		return date;
	}

	/**
	 * Parses the string date value using Excel date formats
	 *
	 * @param value
	 *            -> Date value
	 * @param locale
	 * @return date value
	 * @throws Exception
	 */
	private Date parseDateWithExcelDefaultFormat(String value, String locale) throws Exception {
		Date date = null;
		// Runs the decision table on each call and stores the date default, with quotes removed,
		// in the shared excelDateFormat field.
		excelDateFormat = getDefaultDateFormatsForExcel(locale).getString("pyExcelDefaultDateFormat");
		excelDateFormat = excelDateFormat.replaceAll("\"", "");
		try {
			// Parsed with the JVM default locale, not the locale that was passed to the decision
			// table.
			date = parseSimpleDateFormat(value, excelDateFormat);
		} catch (Exception dateExcelFormatException) {
			oLog.debug("Unable to parse " + value + " in Excel locale date format " + dateExcelFormatException.getMessage());
			throw dateExcelFormatException;
		}

		return date;
	}

	/**
	 * Parses the string date value using Pega Universal Date format
	 *
	 * @param value
	 *            -> Date value
	 * @param locale
	 * @param timeZone
	 * @return date value
	 * @throws Exception
	 */
	private Date parseDateWithPegaUniversalFormat(String value, String locale, String timeZone) throws Exception {
		Date date = null;
		try {
			// parseInternalDate returns null, not an exception, when the length is wrong.
			date = parseInternalDate(value, locale, timeZone);
		} catch (Exception datePegaUniversalFormatException) {
			oLog.debug(
					"Unable to parse " + value + " in PegaUniversal date format " + datePegaUniversalFormatException.getMessage());
			throw datePegaUniversalFormatException;
		}

		return date;
	}

	/**
	 * Parses the string date value using PRDate internal format
	 *
	 * @param value
	 *            -> Date value
	 * @param locale
	 * @param timeZone
	 * @return date value
	 */
	public final Date parseInternalDate(String value, String locale, String timeZone) {
		Date theDate = null;
		// A null value throws NullPointerException here.
		int valueLen = value.length();
		// Only the length is checked before parsing, so "2019101" (seven characters) returns null,
		// while an eight-character value goes to PRDateFormat.
		if (valueLen == "yyyyMMdd".length()) {
			theDate = PRDateFormat.parse(locale, timeZone, "yyyyMMdd", value);
		}
		return theDate;
	}

	/**
	 * Either formats to the extension point defined or to the PRDate Internal time
	 * format
	 *
	 * @param value
	 * @throws Exception
	 */
	public String formatToInternalTime(String value) throws Exception {
		String formattedTimeValue = "";
		try{
			 // The time defaults use entries whose pyFormatType is "Time", read from the same page
			 // list in descending order.
			 if((StringUtils.isBlank(timePattern))  && (StringUtils.isBlank(timeFormat))){				 
				ClipboardProperty pageList = mThread.getPrimaryPage().getIfPresent("pyDateTimeDefaultFormats");
				 if(null != pageList) {
					 for (int i = pageList.size(); i > 0; i--) {
					      ClipboardPage cPage = pageList.getPageValue(i);
					      if(cPage.getString("pyFormatType").equals("Time") && !cPage.getString("pyDateTimePattern").equals("")){
					    	  timePattern = cPage.getString("pyDateTimePattern");
					    	  timeFormat = cPage.getString("pyDateTimeFormat");
					    	  finalTimeFormat = timeFormat;
					    	  timeLocale = cPage.getString("pyExtensionDateTimeLocale");
					      }
					 }
				 }
			 }
			}catch(Exception exception){
				oLog.debug("formatToInternalTime : Error while fetching identified pattern and format" + exception);
			} 
		// Set by a failed getTimePatternAndFormat; checked before any parsing.
		if (isTimePatternNotSupported) {
			throw new Exception("Time is pattern Not supported");
		}
		// Reached only through the default list, since detection never assigns "UserPattern".
		if ("UserPattern".equals(timePattern)) {
			try {
				Date customTime = parseSimpleDateTimeFormat(value, timeFormat, locale);
				if (customTime == null) {
					throw new Exception("Unable to parse " + value + " with custom format " + timeFormat);
				}
				// Every branch outputs HHmmss in the user's locale and zone; for example, 14:05:09
				// becomes "140509".
				formattedTimeValue = PRDateFormat.format(locale, timeZone, "HHmmss", customTime);
				return formattedTimeValue;
			} catch (Exception exception) {
				throw new Exception("Unable to parse " + value + " with custom format " + timeFormat + " and exception is ",
						exception);
			}
		} else if ("ExtensionTimePattern".equals(timePattern)) {
			// Unlike the other branches, these do not return early; they fall through to the
			// shared return below.
			Date time = parseSimpleDateTimeFormat(value, timeFormat, timeLocale);
			formattedTimeValue = PRDateFormat.format(locale, timeZone, "HHmmss", time);
		} else if ("ExtensionTimePegaPattern".equals(timePattern)) {
			Date time = parseAsDateTime(timeLocale, timeZone, timeFormat, value);
			formattedTimeValue = PRDateFormat.format(locale, timeZone, "HHmmss", time);
		} else if ("ISO8601DateTimePattern".equals(timePattern)) {
			// Time detection reuses the tag name "ISO8601DateTimePattern", but this branch parses
			// with the ISO time parser, not the date-time parser.
			Date time = parseXSDTime(value, timeZone);
			formattedTimeValue = PRDateFormat.format(locale, timeZone, "HHmmss", time);
		} else if ("pegaUniversalTime".equals(timePattern)) {
			// PRDateFormat.parseAsTime is called with no pattern, exactly as during detection.
			Date time = PRDateFormat.parseAsTime(locale, timeZone, null, value);
			formattedTimeValue = PRDateFormat.format(locale, timeZone, "HHmmss", time);
		}
		// A blank or unknown tag yields an empty string.
		return formattedTimeValue;
	}

	/**
	 * Gives the respective time pattern and the format
	 *
	 * @param csvTimeValue
	 *            -> CSV time value
	 * @return finalValueAndFormat - > Hashstring map containing time format , pega
	 *         format, local and locale
	 */

	public HashStringMap getTimePatternAndFormat(String csvTimeValue) {
		HashStringMap finalValueAndFormat = new HashStringMap();
		String changeFormat = "";
		Date time = null;
		try {
			// Custom time entries are tried first, using each entry's pyTimeFormat and locale.
			time = parseTimeWithExtensionPoint(csvTimeValue, timeZone);
		} catch (Exception timeExtensionException) {
			oLog.debug("Unable to parse " + csvTimeValue + " with extension time format ", timeExtensionException);
		}
		if (time != null) {
			finalTimeFormat = timeFormat;
			// Only a SimpleDateFormat match sets ChangeFormat.
			if ("ExtensionTimePattern".equals(timePattern)) {
				changeFormat = "true";
			}
		}

		if (time == null) {
			try {
				// ISO time comes before the PRDateFormat time parser, so "14:05:09" is normally
				// tagged as ISO.
				time = parseTimeWithISO(csvTimeValue, timeZone);
				if (time != null) {
					timePattern = "ISO8601DateTimePattern";
					finalTimeFormat = "";
				}
			} catch (Exception timeISOFormatException) {
				oLog.debug(csvTimeValue + " is not an ISO time foramt ", timeISOFormatException);
			}
		}
		if (time == null) {
			try {
				time = parseTimeWithPegaUniversalFormat(csvTimeValue, locale, timeZone);
				if (time != null) {
					timePattern = "pegaUniversalTime";
					finalTimeFormat = "";
				}
			} catch (Exception timePegaUniversalFormatException) {
				oLog.debug(csvTimeValue + " is not a Pega universal time foramt ", timePegaUniversalFormatException);
			}
		}
		// PegaTimeValue is written in both branches. TimeValue is added only on success.
		if (time == null) {
			isTimePatternNotSupported = true;
			finalTimeFormat = "";
			finalValueAndFormat.putString("PegaTimeValue", "");
		} else {
			finalValueAndFormat.putString("TimeValue", PRDateFormat.format(locale, timeZone, "HHmmss", time));
			// Display form produced with the time format name passed to PRDateFormat.
			finalValueAndFormat.putString("PegaTimeValue", PRDateFormat.format(locale, timeZone, "\ttime_default", time));
		}
		// finalTimeFormat, ChangeFormat and TimePattern are always written; ExtensionTimeLocale
		// only when timeLocale is non-blank.
		finalValueAndFormat.putString("finalTimeFormat", finalTimeFormat);
		finalValueAndFormat.putString("ChangeFormat", changeFormat);
		finalValueAndFormat.putString("TimePattern", timePattern);
		if (!StringUtils.isBlank(timeLocale)) {
			finalValueAndFormat.putString("ExtensionTimeLocale", timeLocale);
		}
		return finalValueAndFormat;
	}

	/**
	 * Parses time values to extension date point format
	 *
	 * @param value
	 * @param timeZone
	 * @return
	 * @throws Exception
	 */

	private Date parseTimeWithExtensionPoint(String value, String timeZone) throws Exception {
		Date time = null;
		ClipboardProperty results = getTools().findPage("D_pyCustomDateFormats").getProperty("pxResults");
		Iterator aIterator = results.iterator();

		while (aIterator.hasNext()) {
			ClipboardProperty currentResult = (ClipboardProperty) aIterator.next();
			timeLocale = currentResult.getProperty("pyLocale").toString();
			// Same custom list as the date lookups, but the pyTimeFormat field is read from each
			// entry.
			timeFormat = currentResult.getProperty("pyTimeFormat").toString();
			time = parseSimpleDateTimeFormat(value, timeFormat, timeLocale);
			if (time != null) {
				timePattern = "ExtensionTimePattern";
				break;
			} else {
				try {
					time = parseAsDateTime(timeLocale, timeZone, timeFormat, value);
					if (time != null) {
						timePattern = "ExtensionTimePegaPattern";
						break;
					}
				} catch (Exception timeExtensionException) {
					oLog.debug("Unable to parese " + value + " as extension Time format " + timeExtensionException.getMessage());
				}
			}
		}
		return time;
	}

	/**
	 * Parses time values to ISO Time format
	 *
	 * @param value
	 * @param timeZone
	 * @return
	 * @throws Exception
	 */

	private Date parseTimeWithISO(String value, String timeZone) throws Exception {
		Date time = null;
		try {
			// Any exception from the ISO time parser is logged and rethrown to the detection step.
			time = parseXSDTime(value, timeZone);
		} catch (Exception timeISOFormatException) {
			oLog.debug("Unable to parse " + value + " as an ISO Time format " + timeISOFormatException.getMessage());
			throw timeISOFormatException;
		}
		return time;
	}

	/**
	 * Parses the string time using ISO time format
	 *
	 * @param value
	 *            : time value
	 *
	 * @param timeZone
	 * @return returns date time object
	 */
	private Date parseXSDTime(String value, String timeZone) {
		if (value != null) {
			// Surrounding whitespace is removed, so " 14:05:09 " parses like "14:05:09".
			value = value.trim();
		}
		// Null or whitespace-only input returns null.
		if (value != null && value.length() > 0) {
			try {
				TimeZone userTimeZone = TimeZone.getTimeZone(timeZone);
				// timeParser reads a time of day such as "14:05:09" in the user's zone. Fields it
				// does not read are filled from Joda's defaults.
				DateTime dt = ISODateTimeFormat.timeParser().withZone(DateTimeZone.forTimeZone(userTimeZone))
						.withChronology(GJChronology.getInstance()).parseDateTime(value).toDateTime();
				GregorianCalendar greCal = dt.toGregorianCalendar();
				return greCal.getTime();
			} catch (NullPointerException e) {
				oLog.debug("Unable to parse " + value + " using ISO time format");
				throw e;
			}
		}
		return null;
	}

	/**
	 * Parses the string time using PRDateFormat
	 *
	 * @param value
	 *            : time value
	 * @param locale
	 * @param timeZone
	 * @return returns date time object
	 * @throws Exception
	 */
	private Date parseTimeWithPegaUniversalFormat(String value, String locale, String timeZone) throws Exception {
		Date time = null;
		try {
			// PRDateFormat is given no pattern, and its exceptions are logged and rethrown.
			time = PRDateFormat.parseAsTime(locale, timeZone, null, value);

		} catch (Exception timePegaUniversalFormatException) {
			oLog.debug("Unable to parse " + value + " as PegaUniversal Time format. "
					+ timePegaUniversalFormatException.getMessage());
			throw timePegaUniversalFormatException;
		}
		return time;
	}

	/**
	 * Converts the date time to report date time
	 *
	 * @param strDateTime
	 * @param strPattern
	 * @param locale
	 * @param timeZone
	 * @return returns formatted date time string
	 */

	public String formatPegaDateTimeToGivenPattern(final String strDateTime, final String strPattern, final String locale,
			final String timeZone) {
		// DateTimeUtils.formatDateTime takes the time zone before the locale, the reverse of this
		// method's parameter order.
		DateTimeUtils dtu = getTools().getDateTimeUtils();
		return dtu.formatDateTime(strDateTime, strPattern, timeZone, locale);
	}

	/**
	 * Converts the date to report date
	 *
	 * @param strDate
	 * @param strPattern
	 * @param locale
	 * @param timeZone
	 * @return returns formatted date string
	 */

	public String formatPegaDateToGivenPattern(final String strDate, final String strPattern, final String locale,
			final String timeZone) {
		// The date is parsed with PRDateFormat and no pattern (midnight GMT), then formatted with
		// strPattern in the given locale and GMT.
		Date date = PRDateFormat.parseAsDate(locale, timeZone, null, strDate);
		DateFormat sdf = new SimpleDateFormat(strPattern, LocaleUtils.toLocale(locale));
		sdf.setLenient(false);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}
	
	/**
	 * Pick up a sample body for DateTime property to identify the user defined DateTime format.
	 * Reads the data from uploaded csv and gives one sample value each for date time, date and time headers.
	 */
	public HashStringMap getSampleDateTimeFromCSV(String filePath, String listSeparator, ClipboardProperty selectedFields) throws Exception {
		HashStringMap headersValueMap = new HashStringMap();
		String sampleDateTime = null;
		String sampleDate = null;
		String sampleTime = null;
		// Each flag starts true, meaning no sample is needed. It turns false when a selected
		// column of that kind exists, and true again once a sample is stored.
		boolean isDateTimeSampleFulfilled = true;
		boolean isDateSampleFulfilled = true;
		boolean isTimeSampleFulfilled = true;
		int j = 0;
		CSVReader reader=null;
		PRFile objFile = new PRFile(filePath);
		String currentSourceField = null;
		String propertyType = null;
		Map<String,String> csvHeaderPropertTypeMap = new HashMap<>();
		Map<Integer,String> csvHeaderIndexPropertTypeMap = new HashMap<>();
		Map<Integer,String> csvColumnNumberHeaderMap = new HashMap<>();
		BufferedReader bufferedReader = null;
		String [] headers = null;
		String [] values = null;
		
		try 
	    {
	    	// The file is decoded as UTF-8 through PRInputStream.
	    	bufferedReader = new BufferedReader(new InputStreamReader(new PRInputStream(objFile),"UTF8"));
	    	// Only the first character of listSeparator is used. The quote character is '"', and
	    	// escape character 0 turns off backslash escaping.
	    	reader= new CSVReaderBuilder(bufferedReader).withCSVParser(new CSVParserBuilder().withSeparator(listSeparator.charAt(0)).withQuoteChar('"').withEscapeChar((char)0).build()).build();		    	
	    	// The first CSV row is taken as the header row.
	    	headers = reader.readNext();   
	    } 
			    catch(Exception e)
			{
				// Read errors are only logged, leaving headers null for the loop below.
				oLog.error("Unable to read csv "+ e);
			}		
		
		for (Iterator aIterator = selectedFields.iterator();aIterator.hasNext();) {
			final ClipboardProperty currentResult = (ClipboardProperty) aIterator.next();
			propertyType = currentResult.getProperty("pyTargetFieldType").toString();
			// A field counts only when its mapping type is blank or "IMPORTEDVALUE" and its target
			// type is Date, DateTime, "Date Time" or TimeOfDay.
			if ((("").equals(currentResult.getProperty("pyFieldMappingType").toString()) || ("IMPORTEDVALUE").equals(currentResult.getProperty("pyFieldMappingType").toString())) && (("Date").equals(propertyType) || ("DateTime").equals(propertyType) || ("Date Time").equals(propertyType) || ("TimeOfDay").equals(propertyType))){
				currentSourceField = currentResult.getProperty("pySourceField").toString();
				// Keyed by source column name, so a second mapping for the same column overwrites
				// the first one's type.
				csvHeaderPropertTypeMap.put(currentSourceField,propertyType);			
			}   
			
		}
		// j is the zero-based column index. It is recorded for each header that maps to a
		// date-like type.
		for (String header : headers) {
			if(csvHeaderPropertTypeMap.containsKey(header)) {
				String currentHeader = csvHeaderPropertTypeMap.get(header);				
				csvHeaderIndexPropertTypeMap.put(j,currentHeader);
				csvColumnNumberHeaderMap.put(j,header);
				if(("DateTime").equals(currentHeader) || ("Date Time").equals(currentHeader) && isDateTimeSampleFulfilled) {
			    	isDateTimeSampleFulfilled = false;		    	
				} else if(("Date").equals(currentHeader) && isDateSampleFulfilled) {
					isDateSampleFulfilled = false;
				} else if(("TimeOfDay").equals(currentHeader) && isTimeSampleFulfilled) {
					isTimeSampleFulfilled = false;
				}
				
		    }
			j++;
		}
		
		try {
			// Data rows are read one at a time until all needed samples are found or the file
			// ends. Empty cells are skipped, so the sample is the first non-empty value seen.
			while((values = reader.readNext()) != null){
				for (Map.Entry<Integer,String> entry : csvHeaderIndexPropertTypeMap.entrySet()) {
					Integer iKey = entry.getKey(); 
					String iValue = entry.getValue();
					// A row with fewer cells than a mapped column's index throws
					// ArrayIndexOutOfBoundsException, which the catch below turns into
					// PRRuntimeException.
					String currentValue = values[iKey];
					if(currentValue != null && !("").equals(currentValue)) {
						if(("DateTime").equals(iValue) || ("Date Time").equals(iValue) && !isDateTimeSampleFulfilled && !("").equals(sampleDateTime)) {
					    	sampleDateTime = currentValue;
					    	headersValueMap.putString("sampleDateTime",sampleDateTime);
					    	headersValueMap.putString("csvDateTimeHeader",csvColumnNumberHeaderMap.get(iKey));
					    	isDateTimeSampleFulfilled = true;
						} else if(("Date").equals(iValue) && !isDateSampleFulfilled) {
							if(!("").equals(sampleDate)){
								sampleDate = currentValue;
								headersValueMap.putString("sampleDate",sampleDate);
								headersValueMap.putString("csvDateHeader",csvColumnNumberHeaderMap.get(iKey));
								isDateSampleFulfilled = true;
							}
						} else if(("TimeOfDay").equals(iValue) && !isTimeSampleFulfilled) {
							if(!("").equals(sampleTime)){
								sampleTime = currentValue;
								headersValueMap.putString("sampleTime",sampleTime);
								headersValueMap.putString("csvTimeHeader",csvColumnNumberHeaderMap.get(iKey));
								isTimeSampleFulfilled = true;
							}
						}
						
				    }					
				}
				// Stops reading as soon as every flag is true again, so a large file is read only
				// until the needed samples appear.
				if(isDateTimeSampleFulfilled && isDateSampleFulfilled && isTimeSampleFulfilled) {
					break;
				}
			}
		} catch (Exception e) {
             oLog.error("Error while reading the File", e);
             // The original exception is only logged; callers receive a PRRuntimeException with a
             // fixed message.
             throw new PRRuntimeException("Can't read File.Please see log for more details.");
         }finally {
             if(reader != null) {
                        try {
							reader.close();
						} catch (IOException ioe) {
							reader = null;
							 oLog.error("Error while closing the File", ioe);
						}
			  }
		   }
		// The sample and header keys appear only for kinds whose sample was found.
		return headersValueMap;
	}
	
	/**
	 * Resets the date time patterns and format for each property in CSV
	 */
	public void reSetDateTimePatterns() {
		// Blank pattern and format together make the next formatToInternal* call consult the
		// default list again. Locales and final formats are not cleared here.
		dateTimePattern = "";
		datePattern = "";
		timePattern = "";
		dateFormat = "";
		dateTimeFormat = "";
		timeFormat = "";
		isDatePatternNotSupported = false;
		isDateTimePatternNotSupported = false;
		isTimePatternNotSupported = false;
	}
	
	/**
	 * Static, so it uses none of the instance state. A null or empty value, an unknown property
	 * type, or any parse exception all give an empty string.
	 */
	public static String convertToPegaInternalDateTime(String dateTimeValue, String propertyType, String locale,
			String timeZone) {
		Date date = null;
		String result = "";
		try {
			if (!StringUtils.isEmpty(dateTimeValue)) {
				if (("Date").equals(propertyType)) {
					// PRDateFormat parses with no pattern in the given locale and zone, then the
					// date is formatted in the internal date form.
					date = PRDateFormat.parseAsDate(locale, timeZone, null, dateTimeValue);
					result = PRDateFormat.formatInternalDate(date);
				} else if (("DateTime").equals(propertyType) || ("Date Time").equals(propertyType)) {
					date = PRDateFormat.parseAsDateTime(locale, timeZone, null, dateTimeValue);
					result = PRDateFormat.formatInternalDateTime(date);
				} else if (("TimeOfDay").equals(propertyType)) {
					date = PRDateFormat.parseAsTime(locale, timeZone, null, dateTimeValue);
					// Times are returned as HHmmss, for example "140509".
					result = PRDateFormat.format(locale, timeZone, "HHmmss", date);
				}
			}
		} catch (Exception e) {
			oLog.info("Invalid DateTime\n" + e);
		}
		return result;
	}

	/**
	 * Gives the default date time formats configured for Excel using a decision table
	 */
	public ClipboardPage getDefaultDateFormatsForExcel(String locale) {

		ClipboardPage defaultDateFormatsForExcelClipboardPage;
		// Uses the current ThreadContainer thread rather than mThread.
		PublicAPI exportTools = ThreadContainer.get().getPublicAPI();
		// A new page is created on each call, so results are not reused between lookups.
		defaultDateFormatsForExcelClipboardPage = exportTools.createPage("PegaAccel-DataImport",
				"defaultDateFormatsForExcelPage");
		defaultDateFormatsForExcelClipboardPage.putString(".pyLocale", locale);

		ParameterPage newParamsPage = new ParameterPage();
		StringMap params = new HashStringMap();
		// These parameters select the decision table by class and purpose; doAction runs it
		// against the page, and callers then read pyExcelDefaultDateTimeFormat or
		// pyExcelDefaultDateFormat from that page.
		params.putString("pxObjClass", "Rule-Declare-DecisionTable");
		params.putString("pyClassName", "PegaAccel-DataImport");
		params.putString("pyPurpose", "pzExcelDefaultDateTimeFormat");
		exportTools.doAction(params, defaultDateFormatsForExcelClipboardPage, newParamsPage);

		return defaultDateFormatsForExcelClipboardPage;

	}

}
