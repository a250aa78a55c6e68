package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

//-----  PRPC Java Source File : DateTimeUtil  ----------------------------

public class DateTimeUtil {
	// ----- Constants ----------------------------------------------------
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: DateTimeUtil.java,v 1.4 2006/04/26 21:06:28 jdoe Exp $");
	private static SimpleDateFormat dateFormat = null;
	private static SimpleDateFormat legacyFormat = null;
	private static TimeZone gmtZone = null;
	static {
		// Formats as, for example, 20240105T093015.123 GMT.
		dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
		gmtZone = TimeZone.getTimeZone("GMT");
		// Only dateFormat is set to GMT; legacyFormat keeps the JVM default zone.
		dateFormat.setTimeZone(gmtZone);
		legacyFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS");
	}

	// ----- Methods ----------------------------------------------------------

	public static String getDatabaseTimeStamp() {
		// Always throws; use getCurrentTimeStamp for a stamp.
		throw new UnsupportedOperationException("DateTimeUtil.getDatabaseTimeStamp");

	}

	/**
	 * @return Returns the current date/time stamp
	 */
	public static String getCurrentTimeStamp() {
		Date now = new Date(System.currentTimeMillis());

		return formatDateTimeStamp(now);
	}

	/**
	 * @param aDate
	 *            An argument value to be formatted
	 * @return the given date formatted as a GMT time stamp, or an empty string if null
	 */
	public static String formatDateTimeStamp(Date aDate) {
		if (aDate == null)
			return "";

		String s;
		// SimpleDateFormat is not thread safe, so the shared instance is locked during format.
		synchronized (dateFormat) {
			s = dateFormat.format(aDate);
		}
		return s;
	}

	public static Date parseDateTimeStamp(String aISODate) {
		// Always throws; no parsing is available here.
		throw new UnsupportedOperationException("DateTimeUtil.parseDateTimeStamp");
	}

} // end of DateTimeUtil class declaration
