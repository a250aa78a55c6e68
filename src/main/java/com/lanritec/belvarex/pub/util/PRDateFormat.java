/*
 * Converts between java.util.Date and text in four families: the GMT internal forms, which are
 * built by hand; the XSD and HTTP forms, through java.time and java.text; locale formats, from
 * ICU; and numeric day counts. Locale formats come from the per-thread cache of the single
 * dateBaseInstance. On a miss the cache calls createFormat, which hands back the reflectively
 * found createRealFormat to build the ICU format for a key. A cached format is shared by every
 * caller on the thread, so getZonedFormat sets its time zone on every use. Entered values pass
 * through fallback chains in which each step returns null on failure, and only the parseAs methods
 * throw.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.ibm.icu.text.DateFormat;
import com.lanritec.ibm.icu.text.DateFormatSymbols;
import com.lanritec.ibm.icu.text.SimpleDateFormat;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;

import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatter class for all the presentation formatting needs: the internal (standard) forms
 * of Date, TimeOfDay and DateTime values, the XSD and HTTP forms, and locale formats named by a
 * pattern or by a built-in code such as "\tdate_short" or "\tdatetime_default".
 * <p>
 * The internal forms are always in GMT: yyyyMMdd for a date (midnight GMT of that day), HHmmss
 * for a time of day (that time on 1 January 1970, GMT) and yyyyMMdd'T'HHmmss.SSS GMT for a
 * date-time.
 */
public class PRDateFormat extends PerThreadCache
{
  /**
   * The id string is registered with ModuleVersion when the class loads, and the field keeps the
   * value returned.
   */
  private static final String VERSION = ModuleVersion.register("$Id: PRDateFormat.java 0 2019-10-10 14:59:57Z - $");

  /**
   * Built-in format codes: a tab, the kind (date, time or datetime) and the style.
   */
  public static final String DEFAULT_DATE_MEDIUM = "\tdate_medium";
  /**
   * createRealFormat splits each code at the text after the tab: the part before the underscore is
   * the kind and the part after it is the style, so these keys also serve as cache keys.
   */
  private static final String DEFAULT_DATE = "\tdate_default";
  private static final String DEFAULT_TIME = "\ttime_default";
  private static final String DEFAULT_DATETIME = "\tdatetime_default";
  private static final String DATE_SHORT = "\tdate_short";
  private static final String DATETIME_SHORT = "\tdatetime_short";

  /** Styles tried, in order, when a value is parsed with no pattern. */
  private static final String[] PARSE_STYLES = {"short", "4yshort", "medium", "long", "full"};

  /**
   * Twenty-four hours of 60 minutes of 60 seconds of 1000 ms. Because the numeric forms divide by
   * a fixed day length, a whole day number times this value is always midnight GMT; day 1 is
   * 86400000.
   */
  private static final long MILLIS_PER_DAY = 86400000L;
  /**
   * This is the zone of every internal form and the default zone for HTTP patterns that carry no
   * zone of their own.
   */
  private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  /**
   * This is the only instance the shown code creates; every static method reaches the per-thread
   * cache through it.
   */
  private static final PRDateFormat dateBaseInstance = new PRDateFormat();
  /**
   * These types must match the parameters of createRealFormat exactly, or the lookup in the static
   * block finds nothing.
   */
  private static final Class[] createRealFormatArgList = {String.class, Locale.class, Object.class};
  /**
   * This stays null if the lookup failed, and it is passed as it is in every CreateInstanceInfo.
   */
  private static final Method createFormatMethod;

  /**
   * The zone is required because an Instant has no year or hour fields of its own; formatting one
   * with a pattern and no zone throws.
   */
  private static final DateTimeFormatter XSD_DATETIME_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  /**
   * This one has no zone because formatXSDDate always formats a ZonedDateTime that it has already
   * placed in the wanted zone.
   */
  private static final DateTimeFormatter XSD_DATE_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
  /**
   * This formatter also gets UTC because it formats an Instant; the pattern has no milliseconds,
   * so they are dropped.
   */
  private static final DateTimeFormatter XSD_TIME_OUT = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC);
  /**
   * These are tried in this order by parseHTTPDateTime: the RFC 1123 form, the RFC 850 form with a
   * two-digit year, and the asctime form.
   */
  private static final String[] HTTP_PATTERNS = {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"};

  static {
    // The method is looked up by reflection because the cache builds instances through a Method
    // object, and setAccessible is needed because the method is protected. A failure is only
    // logged, and createFormatMethod is then null.
    Method cfm = null;
    try
    {
      cfm = PRDateFormat.class.getDeclaredMethod("createRealFormat", createRealFormatArgList);
      cfm.setAccessible(true);
    }
    catch(Exception ex)
    {
      oLog.error("Unable to locate createRealFormat method", ex);
    }
    createFormatMethod = cfm;
  }

  /**
   * The constructor is protected; the shown code makes one instance, dateBaseInstance.
   */
  protected PRDateFormat()
  {
    super();
  }

  /*
   * Formatting with locale formats
   */

  /**
   * Formats the date with the pattern or built-in code (null: "\tdatetime_default") in the locale
   * and time zone (null: those of the thread, else the defaults). A null date gives null.
   */
  public static final String format(String aLocale, String aTimeZone, String aPattern, Date aDate)
  {
    // A null date returns before the cache is touched, so no format is built for it.
    if (aDate == null) {
      return null;
    }
    // The zone is set again on the shared instance on every call, so a zone left by an earlier
    // caller on this thread never carries over.
    DateFormat df = getZonedFormat(aLocale, aTimeZone, aPattern == null ? DEFAULT_DATETIME : aPattern);
    return df.format(aDate);
  }

  /**
   * This thread's format for the pattern or built-in code in the locale; an ICU SimpleDateFormat.
   * The instance is shared by later calls on this thread, so callers must not keep it.
   */
  public static final DateFormat getFormat(String aLocale, String aPatternOrCode)
  {
    // An empty pattern also means the default code, so the same text key maps to one cached
    // instance per locale and thread.
    String key = (aPatternOrCode == null || aPatternOrCode.length() == 0) ? DEFAULT_DATETIME : aPatternOrCode;
    // The null third argument reaches createRealFormat as aConstructInfo, which that method does
    // not read.
    return (DateFormat) dateBaseInstance.getFormat(getLocale(2, aLocale), key, null);
  }

  /** The Java pattern behind a pattern or built-in code in the locale. */
  public static final String getFormatPattern(String aLocale, String aPatternOrCode)
  {
    // toPattern gives the Java pattern, even when the key was a built-in code such as DATE_SHORT.
    return ((SimpleDateFormat) getFormat(aLocale, aPatternOrCode)).toPattern();
  }

  /** The short date pattern of the locale. */
  public static final String getShortDateFormat(String aLocale)
  {
    return getFormatPattern(aLocale, DATE_SHORT);
  }

  /** The short date and time pattern of the locale. */
  public static final String getShortDateTimeFormat(String aLocale)
  {
    return getFormatPattern(aLocale, DATETIME_SHORT);
  }

  /*
   * Locale names
   */

  /** Month names of the locale, January first. */
  public static final String[] getMonths(String aLocale)
  {
    // A new DateFormatSymbols is built on each call in getSymbols, so the arrays are not shared
    // between callers.
    return getSymbols(aLocale).getMonths();
  }

  /** Abbreviated month names of the locale. */
  public static final String[] getShortMonths(String aLocale)
  {
    return getSymbols(aLocale).getShortMonths();
  }

  /** Weekday names indexed by Calendar.SUNDAY (1) to Calendar.SATURDAY (7); index 0 is empty. */
  public static final String[] getWeekdays(String aLocale)
  {
    return getSymbols(aLocale).getWeekdays();
  }

  /** Abbreviated weekday names, indexed as in getWeekdays. */
  public static final String[] getShortWeekdays(String aLocale)
  {
    return getSymbols(aLocale).getShortWeekdays();
  }

  /** The AM and PM markers of the locale. */
  public static final String[] getAmPmStrings(String aLocale)
  {
    return getSymbols(aLocale).getAmPmStrings();
  }

  /** The first day of the week in the locale, as a Calendar day constant (1 is Sunday). */
  public static final int getFirstWeekDay(String aLocale)
  {
    // getLocale gives a java.util.Locale, so the standard Calendar rules of that locale decide the
    // first day.
    return Calendar.getInstance(getLocale(2, aLocale)).getFirstDayOfWeek();
  }

  /*
   * Internal forms
   */

  /** The internal date, yyyyMMdd in GMT. */
  public static final String formatInternalDate(Date aDate)
  {
    // A GMT calendar makes the fields independent of the JVM's zone; Date(0) gives "19700101".
    Calendar cal = gmtCalendar(aDate.getTime());
    // The capacity is eight characters, one for each digit of yyyyMMdd.
    StringBuilder sb = new StringBuilder(8);
    appendDate(sb, cal);
    return sb.toString();
  }

  /** The internal time of day, HHmmss in GMT. */
  public static final String formatInternalTime(Date aDate)
  {
    Calendar cal = gmtCalendar(aDate.getTime());
    StringBuilder sb = new StringBuilder(6);
    appendTime(sb, cal);
    return sb.toString();
  }

  /** The internal date-time, yyyyMMdd'T'HHmmss.SSS GMT. */
  public static final String formatInternalDateTime(Date aDate)
  {
    return formatIDT(aDate.getTime());
  }

  /** The internal date-time of a time in milliseconds, yyyyMMdd'T'HHmmss.SSS GMT. */
  public static final String formatIDT(long aMillis)
  {
    // Worked example: 86400000 + 3723004 ms gives "19700102T010203.004 GMT", since 3723004 ms is 1
    // h 2 min 3.004 s.
    Calendar cal = gmtCalendar(aMillis);
    // The capacity is 8 + 1 + 6 + 1 + 3 + 4 = 23 characters.
    StringBuilder sb = new StringBuilder(23);
    appendDate(sb, cal);
    sb.append('T');
    appendTime(sb, cal);
    sb.append('.');
    // Padding to three digits makes 4 ms come out as "004", which parseIDTtoLong reads back as 4.
    pad(sb, cal.get(Calendar.MILLISECOND), 3);
    sb.append(" GMT");
    return sb.toString();
  }

  /** Parses an internal date (yyyyMMdd, GMT); null when the text is none. */
  public static final Date parseInternalDate(String aValue)
  {
    // Long.MIN_VALUE is the shared marker for text that is not a date.
    long millis = parseInternalDateMillis(aValue, GMT);
    return millis == Long.MIN_VALUE ? null : new Date(millis);
  }

  /** Parses an internal time of day (HHmmss, GMT); null when the text is none. */
  public static final Date parseInternalTime(String aValue)
  {
    if (aValue == null) {
      return null;
    }
    String value = aValue.trim();
    // The text must be exactly six digits after trimming; Character.isDigit also accepts non-ASCII
    // decimal digits, which Integer.parseInt reads as well.
    if (value.length() != 6 || !allDigits(value, 0, 6)) {
      return null;
    }
    int hour = Integer.parseInt(value.substring(0, 2));
    int minute = Integer.parseInt(value.substring(2, 4));
    int second = Integer.parseInt(value.substring(4, 6));
    // Only the upper bounds need checking, because digits alone cannot give a negative value.
    if (hour > 23 || minute > 59 || second > 59) {
      return null;
    }
    // The result is milliseconds since midnight of 1 January 1970 GMT; "013002" gives
    // ((1*60+30)*60+2)*1000 = 5402000.
    return new Date(((hour * 60L + minute) * 60L + second) * 1000L);
  }

  /**
   * Parses an internal date-time: yyyyMMdd'T'HHmmss, with optional .SSS milliseconds and an
   * optional " GMT"; null when the text is none.
   */
  public static final Date parseInternalDateTime(String aValue)
  {
    long millis = parseIDTtoLong(aValue);
    return millis == Long.MIN_VALUE ? null : new Date(millis);
  }

  /** The milliseconds of an internal date-time, or Long.MIN_VALUE when the text is none. */
  public static final long parseIDTtoLong(String aValue)
  {
    if (aValue == null) {
      return Long.MIN_VALUE;
    }
    String value = aValue.trim();
    // The " GMT" written by formatIDT is stripped, as is "GMT" with no space before it.
    if (value.endsWith(" GMT")) {
      value = value.substring(0, value.length() - 4);
    } else if (value.endsWith("GMT")) {
      value = value.substring(0, value.length() - 3);
    }
    // The && binds tighter than ||, so text shorter than 15 characters returns before charAt is
    // reached, and either 'T' or 't' is accepted at index 8.
    if (value.length() < 15 || value.charAt(8) != 'T' && value.charAt(8) != 't') {
      return Long.MIN_VALUE;
    }
    // The date part is midnight GMT and the time part is milliseconds of the day, so the two
    // simply add.
    long day = parseInternalDateMillis(value.substring(0, 8), GMT);
    Date time = parseInternalTime(value.substring(9, 15));
    if (day == Long.MIN_VALUE || time == null) {
      return Long.MIN_VALUE;
    }
    long millis = 0;
    // Anything after the 15 characters must be a dot and then one to three digits; "...T010203."
    // leaves an empty fraction and is refused.
    if (value.length() > 15) {
      String fraction = value.substring(16);
      if (value.charAt(15) != '.' || fraction.length() == 0 || fraction.length() > 3
          || !allDigits(fraction, 0, fraction.length())) {
        return Long.MIN_VALUE;
      }
      // The fraction is right-padded to three digits, so ".4" is 400 ms and ".04" is 40 ms;
      // "19700102T010203.4" gives 86400000 + 3723000 + 400.
      millis = Integer.parseInt((fraction + "00").substring(0, 3));
    }
    return day + time.getTime() + millis;
  }

  /**
   * The milliseconds of midnight, in the JVM's local time zone, of an internal date (yyyyMMdd),
   * as a database DATE column wants it; Long.MIN_VALUE when the text is no date.
   */
  public static final long parseInternalLocalDatetoLong(String aValue)
  {
    // Example: with the JVM in a zone two hours east of GMT, "19700102" gives 86400000 - 7200000 =
    // 79200000.
    return parseInternalDateMillis(aValue, TimeZone.getDefault());
  }

  /*
   * Numeric forms: days since 1 January 1970 GMT
   */

  /** Whole days since the epoch of a date, floored; a null date is the epoch. */
  public static final double toDoubleAsDate(Date aDate)
  {
    // Flooring sends times before the epoch to the previous day, so -1 ms is day -1 and not day 0.
    return aDate == null ? 0 : Math.floor((double) aDate.getTime() / MILLIS_PER_DAY);
  }

  /** The time of day as a fraction of a day; a null date is midnight. */
  public static final double toDoubleAsTime(Date aDate)
  {
    if (aDate == null) {
      return 0;
    }
    // floorMod keeps the result in [0, 86400000) even before the epoch; -1 ms gives 86399999, just
    // before midnight.
    long ofDay = Math.floorMod(aDate.getTime(), MILLIS_PER_DAY);
    return (double) ofDay / MILLIS_PER_DAY;
  }

  /** Days and fraction of a day since the epoch; a null date is the epoch. */
  public static final double toDoubleAsDateTime(Date aDate)
  {
    // The value is not floored, so 1.5 is noon GMT on 2 January 1970.
    return aDate == null ? 0 : (double) aDate.getTime() / MILLIS_PER_DAY;
  }

  /** The date (midnight GMT) of a number of days since the epoch; the fraction is dropped. */
  public static final Date toDateAsDateOnly(double aDays)
  {
    // Flooring first makes -0.25 become day -1, which is 31 December 1969 GMT, and not day 0.
    return new Date((long) Math.floor(aDays) * MILLIS_PER_DAY);
  }

  /** The time of day given by the fraction of a day; the whole days are dropped. */
  public static final Date toDateAsTimeOnly(double aDays)
  {
    // The fraction lies in [0, 1), also for negative input: -0.25 gives 0.75, which is 18:00.
    double fraction = aDays - Math.floor(aDays);
    // The % keeps a fraction that rounds up to a full day at midnight; 0.9999999999 rounds to
    // 86400000 and becomes 0.
    return new Date(Math.round(fraction * MILLIS_PER_DAY) % MILLIS_PER_DAY);
  }

  /** The date-time given by days and fraction of a day since the epoch, to the millisecond. */
  public static final Date toDateAsDateTime(double aDays)
  {
    // The product is rounded to the nearest millisecond rather than truncated, so tiny
    // floating-point errors do not lose a millisecond.
    return new Date(Math.round(aDays * MILLIS_PER_DAY));
  }

  /*
   * XSD and HTTP forms
   */

  /** The xsd:dateTime form in UTC, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
  public static final String formatXSDDateTime(Date aDate)
  {
    // Date(0) gives "1970-01-01T00:00:00.000Z".
    return XSD_DATETIME_OUT.format(aDate.toInstant());
  }

  /** The xsd:date form, yyyy-MM-dd, of the date's day in GMT. */
  public static final String formatXSDDate(Date aDate)
  {
    return formatXSDDate(aDate, "GMT");
  }

  /** The xsd:date form, yyyy-MM-dd, of the date's day in the named time zone. */
  public static final String formatXSDDate(Date aDate, String aTimeZone)
  {
    // A null zone means GMT; TimeZone.getTimeZone also falls back to GMT for an ID it does not
    // know.
    ZoneId zone = TimeZone.getTimeZone(aTimeZone == null ? "GMT" : aTimeZone).toZoneId();
    // The day is taken in that zone: Date(0) with "America/New_York" gives "1969-12-31".
    return XSD_DATE_OUT.format(aDate.toInstant().atZone(zone));
  }

  /** The xsd:time form, HH:mm:ss, of the time of day in GMT. */
  public static final String formatXSDTime(Date aDate)
  {
    return XSD_TIME_OUT.format(aDate.toInstant());
  }

  /**
   * Parses an xsd:dateTime; a value without an offset is taken as UTC. Null when the text is
   * none.
   */
  public static final Date parseXSDDateTime(String aValue)
  {
    if (aValue == null) {
      return null;
    }
    try {
      // parseBest tries OffsetDateTime first, so a value with an offset keeps it; a value without
      // one can only be a LocalDateTime, which is then read as UTC.
      TemporalAccessor ta = DateTimeFormatter.ISO_DATE_TIME.parseBest(aValue.trim(), OffsetDateTime::from, LocalDateTime::from);
      if (ta instanceof OffsetDateTime) {
        return Date.from(((OffsetDateTime) ta).toInstant());
      }
      return Date.from(((LocalDateTime) ta).toInstant(ZoneOffset.UTC));
    } catch (DateTimeParseException ex) {
      return null;
    }
  }

  /**
   * Parses an xsd:date (an offset, if any, is ignored) to midnight GMT of that day, the internal
   * meaning of a date. Null when the text is none.
   */
  public static final Date parseXSDDate(String aValue)
  {
    if (aValue == null) {
      return null;
    }
    try {
      // ISO_DATE accepts an optional offset but LocalDate drops it, so "1970-01-02+05:00" is still
      // 2 January.
      LocalDate day = LocalDate.parse(aValue.trim(), DateTimeFormatter.ISO_DATE);
      // The epoch day times the day length is midnight GMT; "1970-01-02" gives 86400000.
      return new Date(day.toEpochDay() * MILLIS_PER_DAY);
    } catch (DateTimeParseException ex) {
      return null;
    }
  }

  /**
   * Parses an xsd:time to that time of day on 1 January 1970 GMT; a value with an offset is
   * moved to GMT first. Null when the text is none.
   */
  public static final Date parseXSDTime(String aValue)
  {
    if (aValue == null) {
      return null;
    }
    try {
      TemporalAccessor ta = DateTimeFormatter.ISO_TIME.parseBest(aValue.trim(), OffsetTime::from, LocalTime::from);
      // An offset time is first moved to UTC: "01:00:00+02:00" becomes 23:00, which is 82800000
      // ms.
      LocalTime time = ta instanceof OffsetTime
          ? ((OffsetTime) ta).withOffsetSameInstant(ZoneOffset.UTC).toLocalTime()
          : (LocalTime) ta;
      // Nanoseconds of the day divided by one million give milliseconds; any finer fraction is
      // truncated.
      return new Date(time.toNanoOfDay() / 1000000L);
    } catch (DateTimeParseException ex) {
      return null;
    }
  }

  /**
   * Parses an HTTP header date in any of the forms HTTP/1.1 accepts (RFC 1123, RFC 850, asctime);
   * null when the text is none.
   */
  public static final Date parseHTTPDateTime(String aValue)
  {
    if (aValue == null) {
      return null;
    }
    String value = aValue.trim();
    for (String pattern : HTTP_PATTERNS) {
      // A new java.text.SimpleDateFormat is made for each pattern and call because these are not
      // taken from the per-thread cache. Locale.US makes the day and month names English.
      java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(pattern, Locale.US);
      // The GMT default zone applies to the asctime pattern, which has no zone field.
      sdf.setTimeZone(GMT);
      sdf.setLenient(false);
      // Each pattern is non-lenient and must consume the whole text; the first that fits wins.
      Date d = parseWhole(sdf, value);
      if (d != null) {
        return d;
      }
    }
    return null;
  }

  /*
   * Parsing of entered values
   */

  /**
   * Parses the value with the pattern or built-in code in the locale and time zone; the whole
   * text must match. Null when it does not.
   */
  public static final Date parse(String aLocale, String aTimeZone, String aPattern, String aValue)
  {
    if (aValue == null) {
      return null;
    }
    // parseWhole needs a java.text.DateFormat, which getJDKImpl supplies from the ICU format that
    // getZonedFormat has already zoned.
    return parseWhole(getZonedFormat(aLocale, aTimeZone, aPattern == null ? DEFAULT_DATETIME : aPattern).getJDKImpl(), aValue.trim());
  }

  /**
   * Parses a date: with a pattern, by it; otherwise the internal and XSD forms, then the
   * locale's date formats, then the date part of a date-time. Throws InvalidValueException
   * when nothing fits.
   */
  public static final Date parseAsDate(String aLocale, String aTimeZone, String aPattern, String aValue)
  {
    return parseAsDate(aLocale, aTimeZone, aPattern, aValue, false);
  }

  /**
   * As parseAsDate; with aStrict set, only date forms are tried, so a date-time or a time is
   * refused.
   */
  public static final Date parseAsDate(String aLocale, String aTimeZone, String aPattern, String aValue, boolean aStrict)
  {
    Date d = parseDate(aLocale, aTimeZone, aPattern, aValue, aStrict);
    if (d == null) {
      // An unparseable value, including a null or blank one, is reported with the value as
      // entered.
      throw new InvalidValueException("", "PRDateFormat", "parseAsDate", "Invalid date", aValue);
    }
    return d;
  }

  /** Parses a date-time as parseIfDateTime does; throws InvalidValueException when nothing fits. */
  public static final Date parseAsDateTime(String aLocale, String aTimeZone, String aPattern, String aValue)
  {
    Date d = parseIfDateTime(aLocale, aTimeZone, aPattern, aValue);
    if (d == null) {
      throw new InvalidValueException("", "PRDateFormat", "parseAsDateTime", "Invalid datetime", aValue);
    }
    return d;
  }

  /**
   * As parseAsDate with one pattern; the first of the patterns (a String[]) that fits gives the
   * date. Typed Object so that a null pattern still picks the one-pattern form.
   */
  public static final Date parseAsDate(String aLocale, String aTimeZone, Object aPatterns, String aValue)
  {
    // Each element goes through parseDate, so a null element falls back to the pattern-free chain
    // for that try.
    for (String pattern : (String[]) aPatterns) {
      Date d = parseDate(aLocale, aTimeZone, pattern, aValue, false);
      if (d != null) {
        return d;
      }
    }
    // This is reached when no pattern fits, and also for an empty array.
    throw new InvalidValueException("", "PRDateFormat", "parseAsDate", "Invalid date", aValue);
  }

  /** As parseAsDateTime with one pattern; the first of the patterns (a String[]) that fits gives the date-time. */
  public static final Date parseAsDateTime(String aLocale, String aTimeZone, Object aPatterns, String aValue)
  {
    for (String pattern : (String[]) aPatterns) {
      // As in the date form, a null element here runs the full pattern-free date-time chain.
      Date d = parseIfDateTime(aLocale, aTimeZone, pattern, aValue);
      if (d != null) {
        return d;
      }
    }
    throw new InvalidValueException("", "PRDateFormat", "parseAsDateTime", "Invalid datetime", aValue);
  }

  /** Parses a time of day as parseIfTime does; throws InvalidValueException when nothing fits. */
  public static final Date parseAsTime(String aLocale, String aTimeZone, String aPattern, String aValue)
  {
    Date d = parseIfTime(aLocale, aTimeZone, aPattern, aValue);
    if (d == null) {
      throw new InvalidValueException("", "PRDateFormat", "parseAsTime", "Invalid time", aValue);
    }
    return d;
  }

  /** Parses a date as parseAsDate does; null when nothing fits. */
  public static final Date parseIfDate(String aLocale, String aTimeZone, String aPattern, String aValue)
  {
    return parseDate(aLocale, aTimeZone, aPattern, aValue, false);
  }

  /**
   * Parses a date-time: with a pattern, by it; otherwise the internal and XSD forms, the
   * locale's date-time formats, and last a date alone (midnight in the time zone). Null when
   * nothing fits.
   */
  public static final Date parseIfDateTime(String aLocale, String aTimeZone, String aPattern, String aValue)
  {
    // Blank input gives null here; only the parseAs variants turn that into an exception.
    if (aValue == null || aValue.trim().length() == 0) {
      return null;
    }
    String value = aValue.trim();
    if (aPattern != null) {
      // Given a pattern, only that pattern is tried, with no fallback to other forms.
      return parse(aLocale, aTimeZone, aPattern, value);
    }
    Date d = parseDateTimeOnly(aLocale, aTimeZone, value);
    if (d == null) {
      // The date-only styles are parsed in aTimeZone, so a bare date becomes midnight in that
      // zone; parseDate instead uses GMT.
      d = parseStyles(aLocale, aTimeZone, "date", value);
    }
    return d;
  }

  /**
   * Parses a time of day: with a pattern, by it; otherwise the internal and XSD forms, the
   * locale's time formats, and the time of an internal date-time. The result is that time on
   * 1 January 1970. Null when nothing fits.
   */
  public static final Date parseIfTime(String aLocale, String aTimeZone, String aPattern, String aValue)
  {
    if (aValue == null || aValue.trim().length() == 0) {
      return null;
    }
    String value = aValue.trim();
    if (aPattern != null) {
      return parse(aLocale, aTimeZone, aPattern, value);
    }
    // The order is: internal HHmmss, then XSD time, then the locale's time styles in the caller's
    // zone.
    Date d = parseInternalTime(value);
    if (d == null) {
      d = parseXSDTime(value);
    }
    if (d == null) {
      d = parseStyles(aLocale, aTimeZone, "time", value);
    }
    if (d == null) {
      Date dt = parseInternalDateTime(value);
      if (dt != null) {
        // Only the time of day in GMT is kept: "19700102T010203 GMT" gives 3723000.
        d = new Date(Math.floorMod(dt.getTime(), MILLIS_PER_DAY));
      }
    }
    return d;
  }

  /**
   * Whether a value entered for a DateTime holds a date only: no date-time form fits it, but a
   * date form does.
   */
  public static final boolean isOnlyDateEnteredInDateTimeDataType(String aValue, String aLocale, String aTimeZone)
  {
    if (aValue == null || aValue.trim().length() == 0) {
      return false;
    }
    String value = aValue.trim();
    // Strict mode keeps parseDate from falling back to the date part of a date-time, which would
    // otherwise always succeed wherever the first test failed.
    return parseDateTimeOnly(aLocale, aTimeZone, value) == null
        && parseDate(aLocale, aTimeZone, null, value, true) != null;
  }

  /*
   * PerThreadCache
   */

  @Override
  protected PerThreadCache.CreateInstanceInfo createFormat(String aKey, Locale aLocale, Object aConstructInfo)
  {
    // The info carries the arguments for createRealFormat, the Method found in the static block,
    // and this instance as its target; the key, locale and construct info come from the cache.
    PerThreadCache.CreateInstanceInfo info = new PerThreadCache.CreateInstanceInfo();
    info.mArgs = new Object[] {aKey, aLocale, aConstructInfo};
    info.mCreatingMethod = createFormatMethod;
    info.mInstance = this;
    return info;
  }

  /**
   * Builds a format: a key starting with a tab is a built-in code (kind_style, where the style
   * is default, short, medium, long, full, 2yshort or 4yshort), any other key a pattern.
   * Parsing is strict.
   */
  protected java.text.Format createRealFormat(String aKey, Locale aLocale, Object aConstructInfo)
  {
    DateFormat df;
    if (aKey.startsWith("\t")) {
      // Example: "\tdate_4yshort" gives kind "date" and style "4yshort", which maps to SHORT.
      // "\tdate" has no underscore and so takes style "default", which is MEDIUM.
      String code = aKey.substring(1);
      int idx = code.indexOf('_');
      String kind = idx < 0 ? code : code.substring(0, idx);
      String style = idx < 0 ? "default" : code.substring(idx + 1);
      int javaStyle = toStyle(style);
      if ("date".equals(kind)) {
        df = DateFormat.getDateInstance(javaStyle, aLocale);
      } else if ("time".equals(kind)) {
        df = DateFormat.getTimeInstance(javaStyle, aLocale);
      } else if ("datetime".equals(kind)) {
        try {
          df = DateFormat.getDateTimeInstance(javaStyle, javaStyle, aLocale);
        } catch (IllegalArgumentException ex) {
          // The locale's glue pattern did not give a usable pattern (a quoted word such as 'at'
          // loses its quotes when the parts are joined), so the date and time are joined here.
          String datePattern = ((SimpleDateFormat) DateFormat.getDateInstance(javaStyle, aLocale)).toPattern();
          String timePattern = ((SimpleDateFormat) DateFormat.getTimeInstance(javaStyle, aLocale)).toPattern();
          df = new SimpleDateFormat(datePattern + " " + timePattern, aLocale);
        }
      } else {
        // An unknown kind throws here, and an unknown style throws from toStyle; both escape to
        // the cache's caller.
        throw new IllegalArgumentException("Unknown date format code: " + code);
      }
      // The short pattern has each run of y replaced: with style 4yshort, "M/d/yy" becomes
      // "M/d/yyyy", and 2yshort forces "yy".
      if (style.endsWith("yshort")) {
        String pattern = ((SimpleDateFormat) df).toPattern();
        String years = style.startsWith("4") ? "yyyy" : "yy";
        df = new SimpleDateFormat(pattern.replaceAll("y+", years), aLocale);
      }
    } else {
      df = new SimpleDateFormat(aKey, aLocale);
    }
    // Non-lenient parsing refuses out-of-range fields such as month 13, instead of rolling them
    // into the next year.
    df.getJDKImpl().setLenient(false);
    return df;
  }

  /*
   * Helpers
   */

  private static int toStyle(String aStyle)
  {
    if ("full".equals(aStyle)) {
      return DateFormat.FULL;
    } else if ("long".equals(aStyle)) {
      return DateFormat.LONG;
    } else if ("medium".equals(aStyle) || "default".equals(aStyle)) {
      return DateFormat.MEDIUM;
    } else if ("short".equals(aStyle) || aStyle.endsWith("yshort")) {
      return DateFormat.SHORT;
    }
    throw new IllegalArgumentException("Unknown date format style: " + aStyle);
  }

  /** This thread's format for the key, set to the time zone (null: the thread's or default). */
  private static DateFormat getZonedFormat(String aLocale, String aTimeZone, String aKey)
  {
    DateFormat df = getFormat(aLocale, aKey);
    // The zone is set on the cached instance itself, so the returned format must be used before
    // the next call on this thread re-zones it.
    df.setTimeZone(getTimeZone(aTimeZone));
    return df;
  }

  private static DateFormatSymbols getSymbols(String aLocale)
  {
    return new DateFormatSymbols(getLocale(2, aLocale));
  }

  /** Parses with the format, accepting the result only when the whole text was used. */
  private static Date parseWhole(java.text.DateFormat aFormat, String aValue)
  {
    // A parse position is used instead of the throwing parse so that partial matches can be seen.
    // "01/02/70 x" stops before " x", the index differs from the length, and the result is null.
    ParsePosition pos = new ParsePosition(0);
    Date d = aFormat.parse(aValue, pos);
    if (d == null || pos.getErrorIndex() >= 0 || pos.getIndex() != aValue.length()) {
      return null;
    }
    return d;
  }

  /** Tries the locale's formats of the kind (date, time or datetime) in PARSE_STYLES order. */
  private static Date parseStyles(String aLocale, String aTimeZone, String aKind, String aValue)
  {
    for (String style : PARSE_STYLES) {
      // The key is built as in "\tdate_short", so each style is cached separately for each locale.
      Date d = parseWhole(getZonedFormat(aLocale, aTimeZone, "\t" + aKind + "_" + style).getJDKImpl(), aValue);
      if (d != null) {
        return d;
      }
    }
    return null;
  }

  /** The date-time forms only: internal, XSD, then the locale's date-time formats. */
  private static Date parseDateTimeOnly(String aLocale, String aTimeZone, String aValue)
  {
    Date d = parseInternalDateTime(aValue);
    // XSD date-time is only tried when a 'T' follows the first character, which skips that parser
    // for values that cannot be in the form.
    if (d == null && aValue.indexOf('T') > 0) {
      d = parseXSDDateTime(aValue);
    }
    if (d == null) {
      d = parseStyles(aLocale, aTimeZone, "datetime", aValue);
    }
    return d;
  }

  private static Date parseDate(String aLocale, String aTimeZone, String aPattern, String aValue, boolean aStrict)
  {
    if (aValue == null || aValue.trim().length() == 0) {
      return null;
    }
    String value = aValue.trim();
    if (aPattern != null) {
      return parse(aLocale, aTimeZone, aPattern, value);
    }
    Date d = parseInternalDate(value);
    if (d == null) {
      d = parseXSDDate(value);
    }
    if (d == null) {
      // Date styles are parsed in GMT, so a locale date means midnight GMT, like an internal or
      // XSD date.
      d = parseStyles(aLocale, "GMT", "date", value);
    }
    if (d == null && !aStrict) {
      // the day of a date-time, as midnight GMT like an internal date
      Date dt = parseDateTimeOnly(aLocale, aTimeZone, value);
      if (dt != null) {
        // The date-time is read in the caller's zone. "19700101T230000 GMT" with a zone two hours
        // east is 2 January 01:00 there, so the result is 2 January midnight GMT, 86400000.
        Calendar cal = new GregorianCalendar(getTimeZone(aTimeZone).getJDKImpl());
        cal.setTime(dt);
        // A calendar set to 0 has every time field at zero, so setting only year, month and day
        // leaves 00:00:00.000.
        Calendar day = gmtCalendar(0);
        day.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        d = day.getTime();
      }
    }
    return d;
  }

  /** Midnight in the zone of a yyyyMMdd date, or Long.MIN_VALUE when the text is none. */
  private static long parseInternalDateMillis(String aValue, TimeZone aZone)
  {
    if (aValue == null) {
      return Long.MIN_VALUE;
    }
    String value = aValue.trim();
    if (value.length() != 8 || !allDigits(value, 0, 8)) {
      return Long.MIN_VALUE;
    }
    int year = Integer.parseInt(value.substring(0, 4));
    int month = Integer.parseInt(value.substring(4, 6));
    int day = Integer.parseInt(value.substring(6, 8));
    Calendar cal = new GregorianCalendar(aZone);
    // Non-lenient checking is lazy: cal.set accepts "19700230", and the IllegalArgumentException
    // only comes from getTimeInMillis, which is why the try wraps that call.
    cal.setLenient(false);
    // clear() zeroes the hour, minute, second and millisecond, so the result is exactly midnight
    // in aZone.
    cal.clear();
    cal.set(year, month - 1, day);
    try {
      return cal.getTimeInMillis();
    } catch (IllegalArgumentException ex) {
      return Long.MIN_VALUE;
    }
  }

  private static Calendar gmtCalendar(long aMillis)
  {
    // A new calendar is made on each call, so concurrent callers never share one.
    Calendar cal = new GregorianCalendar(GMT, Locale.US);
    cal.clear();
    cal.setTimeInMillis(aMillis);
    return cal;
  }

  private static void appendDate(StringBuilder aSb, Calendar aCal)
  {
    // A year beyond 9999 writes more than four digits, because pad never truncates.
    pad(aSb, aCal.get(Calendar.YEAR), 4);
    pad(aSb, aCal.get(Calendar.MONTH) + 1, 2);
    pad(aSb, aCal.get(Calendar.DAY_OF_MONTH), 2);
  }

  private static void appendTime(StringBuilder aSb, Calendar aCal)
  {
    pad(aSb, aCal.get(Calendar.HOUR_OF_DAY), 2);
    pad(aSb, aCal.get(Calendar.MINUTE), 2);
    pad(aSb, aCal.get(Calendar.SECOND), 2);
  }

  private static void pad(StringBuilder aSb, int aValue, int aWidth)
  {
    // Padding is on the left only: pad(sb, 7, 3) appends "007", and pad(sb, 12345, 4) appends all
    // of "12345".
    String s = Integer.toString(aValue);
    for (int i = s.length(); i < aWidth; i++) {
      aSb.append('0');
    }
    aSb.append(s);
  }

  private static boolean allDigits(String aValue, int aFrom, int aTo)
  {
    // The range is [aFrom, aTo), and callers check the length before calling.
    for (int i = aFrom; i < aTo; i++) {
      if (!Character.isDigit(aValue.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}
