/*
 * Formats a date, time or date-time value for display, either as a fixed pattern or as relative
 * wording such as "3 days ago" or "in 2h". The function entry point unpacks its four arguments and
 * hands them to the static formatter. The formatter reads thread parameters and the requestor page
 * through the thread's public API. It takes a Date from the active stream property, using the
 * security engine's value for encrypted properties, or else parses the value argument. It then
 * either builds relative text or maps the format code to a pattern and formats with it. The
 * parameters propTypeForFormatting, pyDateTimeSecondCutoff and pyDontShowPastFuture are blanked
 * after they are read on their paths, so callers must set them again before each call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.security.PropertySecurityInfo;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Implements Function so the runtime can call the formatter with a positional argument array.
 */
public class pxFormatDateTime_080503_1407364157059249238 extends pega_uiengine_formatter implements Function {
	private final static LogHelper oLog = new LogHelper(pega_uiengine_formatter.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		// Arguments are positional: value, format code, value type and flag. A wrong type throws
		// ClassCastException, and a null fourth element throws NullPointerException when it is
		// unboxed.
		String pzReturnValue = pxFormatDateTime08_05_03((String) aArgs[0], (String) aArgs[1], (String) aArgs[2],
				(Boolean) aArgs[3]);
		return pzReturnValue;
	}

	/**
	 * Returns "" when no thread or public API is bound. An active non-page property takes
	 * precedence over the value argument. Unparseable input comes back as the filtered original
	 * string, relative codes return localized text, and other codes return the filtered formatted
	 * string.
	 */
	public static final String pxFormatDateTime08_05_03(String value, String PRDateFormatCode, String valueType,
			boolean bLocalize) {
		/*
		 * Formats a date, time or date-time value, taken from the active
		 * property or from the given value, using the given format code.
		 * The codes "DateTime-Frame" and "DateTime-Frame-Short" produce a
		 * relative description such as "2 days ago" or "in 3h".
		 */

		String tStdFormat;
		ClipboardProperty curProp = null;
		Date tgetDate = null;
		// Type letter of the value: the code treats 'D' as date, 'M' as date-time and 'C' as time.
		// It is set to '?' for an untyped parsed value and stays (char)0 when nothing sets it.
		char valType = (char) 0;
		String strTimeZone;
		String tgetStringValue = null;
		String activePropValue = null;
		boolean isSecuredProp = false;
		PublicAPI tools = null;
		// Both early exits return an empty string before any parameter is read or cleared.
		PRThread thisThread = ThreadContainer.get();
		if (thisThread == null) {
			return "";
		}
		tools = thisThread.getPublicAPI();
		if (tools == null) {
			return "";
		}

		// Date type//Date-Time For Formatting
		String formatType = tools.getParamValue("pyFormatType");
		// Get the date format for hour(12hr or 24 hr) from clipboard
		String display24HourFormatType = tools.getParamValue("pyDateTimeHourFormat");
		// Pattern used for the DateTime-Custom code. When it is non-empty, it also stops the
		// locale lookup that replaces the fixed MM/dd patterns further down.
		String customDateTime = tools.getParamValue("pyCustDateTime");

		// When this is "true", empty property values are not rejected, and the resolved pattern is
		// stored in a parameter instead of being used for formatting.
		String forDateTimeFormatTemplate = tools.getParamValue("forDateTimeFormatTemplate");

		// Requestor time zone
		strTimeZone = tools.findPage("pxRequestor").getString(".pyUseTimeZone");

		// A custom time zone parameter overrides the requestor time zone
		String customTimezone = tools.getParamValue("pyCustomTimeZoneValue");
		if (customTimezone != null && !"".equals(customTimezone)) {
			strTimeZone = customTimezone;
		}
		// timeZoneForFormatting is used only to parse the value argument. strTimeZone drives the
		// relative-time calendars and the final formatting.
		String timeZoneForFormatting = strTimeZone;
		String requestorLocale = null;
		// requestorLocale stays null without a requestor page, which later disables the
		// locale-based pattern substitution.
		if (tools.findPage("pxRequestor") != null) {
			requestorLocale = tools.findPage("pxRequestor").getString(".pxReqLocale");
		}

		// Only a stream-building toolkit exposes an active property. With any other API, curProp
		// stays null and the value argument is parsed instead.
		if (tools instanceof StreamBuilderToolKit) {
			curProp = ((StreamBuilderToolKit) tools).getActive();
			// Get the property information using security engine APIs.
			PropertySecurityInfo propSecInfo = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().getPropertyInfoForDisplay(((StreamBuilderToolKit) tools).getStepPage(),
					((StreamBuilderToolKit) tools).getActive(), ((StreamBuilderToolKit) tools));
			// For an encrypted property, the security engine's value replaces the raw property
			// string, both for the empty check and for date conversion.
			if ("ENCRYPTED".equalsIgnoreCase(propSecInfo.getPropType().toString())) {
				isSecuredProp = true;
				activePropValue = propSecInfo.getPropValue();
			}
		}

		// A page property, or no property at all, falls through to parsing the value argument.
		if (curProp != null && !curProp.isPage()) {
			valType = curProp.getType();

			tgetStringValue = isSecuredProp ? activePropValue : curProp.getStringValue();

			if ((tgetStringValue.equals("") || curProp.isEmpty()) && !"true".equals(forDateTimeFormatTemplate)) {
				return "";
			}

			// Encrypted values are converted from the value given by the
			// security engine
			try {
				// Time values are parsed from the property's string form with no locale, zone or
				// pattern list.
				if ('C' == valType) {
					tgetDate = com.lanritec.belvarex.pub.util.PRDateFormat.parseAsTime(null, null, null,
							curProp.toString());
				} else {
					tgetDate = isSecuredProp ? PRStringFormat.pegaToDate(valType, activePropValue, curProp.getName())
							: curProp.toDate();

				}
			} catch (InvalidValueException e) {
				// A value that cannot be converted is shown as its filtered raw string. Any other
				// exception is swallowed and leaves tgetDate null, which skips all formatting
				// below.
				return com.lanritec.belvarex.pub.util.StringUtils.crossScriptingFilter(tgetStringValue);
			} catch (Exception e) {
			}

		} else if ((value != null) && !"".equals(value.trim())) {
			// Candidate patterns tried in turn when parsing. The tab-prefixed names and literal
			// patterns here are the same ones the format-code mapping below produces.
			String[] aDtTmPatterns = { "\tdatetime_default", "\tdatetime_short", "\tdatetime_long", "\tdatetime_full",
					"\tdatetime_2yshort", "\tdatetime_4yshort", "\tdatetime_medium", "yyyy/MM/dd hh:mm:ss a",
					"dd MMMM, yyyy hh:mm:ss a", "MMMM dd,yyyy hh:mm:ss a", "yyyy, MMMM dd hh:mm:ss a", };

			String[] aDtPatterns = { "\tdate_default", "\tdate_short", "\tdate_long", "\tdate_full", "\tdate_2yshort",
					"\tdate_4yshort", "\tdate_medium", "yyyy/MM/dd", "dd MMMM, yyyy", "MMMM dd,yyyy",
					"yyyy, MMMM dd", };

			// Values that are not date-times are parsed in GMT.
			String propTypeParam = tools.getParamValue("propTypeForFormatting");
			// The first character of propTypeForFormatting chooses the parser. An empty parameter
			// gives (char)0 and the try-dates-then-date-times fallback.
			char propTypeChar = propTypeParam.length() > 0 ? propTypeParam.charAt(0) : (char) 0;
			// Only date-time values are parsed in the requestor or custom zone; date, time and
			// untyped values use GMT.
			if (propTypeChar != 'M')
				timeZoneForFormatting = "GMT";
			try {
				if ('D' == propTypeChar) {
					valType = 'D';

					tgetDate = com.lanritec.belvarex.pub.util.PRDateFormat.parseAsDate(null, timeZoneForFormatting,
							aDtPatterns, value);
				} else if ('M' == propTypeChar) {
					valType = 'M';
					tgetDate = com.lanritec.belvarex.pub.util.PRDateFormat.parseAsDateTime(null, timeZoneForFormatting,
							aDtTmPatterns, value);
				} else if ('C' == propTypeChar) {
					valType = 'C';
					tgetDate = com.lanritec.belvarex.pub.util.PRDateFormat.parseAsTime(null, null, null, value);
				} else {
					// An untyped value is tried against the date patterns and then the date-time
					// patterns, both through parseAsDate. If neither matches, the filtered input
					// is returned unchanged.
					valType = '?';

					try {
						tgetDate = com.lanritec.belvarex.pub.util.PRDateFormat.parseAsDate(null, timeZoneForFormatting,
								aDtPatterns, value);
					} catch (InvalidValueException e) {
						try {
							tgetDate = com.lanritec.belvarex.pub.util.PRDateFormat.parseAsDate(null, timeZoneForFormatting,
									aDtTmPatterns, value);
						} catch (InvalidValueException e1) {
							String s = com.lanritec.belvarex.pub.util.StringUtils.crossScriptingFilter(value);
							return s;
						}
					}

				}
			} catch (InvalidValueException e) {
				return com.lanritec.belvarex.pub.util.StringUtils.crossScriptingFilter(value);
			}
			// Reached only after a successful parse, so a failed parse leaves the parameter set
			// for the next call.
			tools.putParamValue("propTypeForFormatting", "");
		}

		// With no date (empty value or a swallowed conversion error), formatting is skipped and
		// only the filtered string is returned.
		if ((tgetDate != null) && (PRDateFormatCode != null)) {
			if ("DateTime-Frame".equals(PRDateFormatCode) || "DateTime-Frame-Short".equals(PRDateFormatCode)) {

				String secCutoff = tools.getParamValue("pyDateTimeSecondCutoff");

				// -1 means no cutoff. When a cutoff is set, the second unit is added only if the
				// first unit's count is below it. For example, with a cutoff of 2, 3 years 4
				// months shows only the years. A non-numeric cutoff leaves -1, and the parameter
				// is blanked either way.
				int secNoCutoff = -1;
				if (!"".equals(secCutoff)) {
					try {
						secNoCutoff = Integer.parseInt(secCutoff);
					} catch (Exception e) {
					}
					tools.putParamValue("pyDateTimeSecondCutoff", "");
				}

				GregorianCalendar currCal = null, propCal = null;
				// For times, both calendars are moved to today's date in GMT, carrying the
				// requestor zone's wall-clock fields, so only the time of day differs. For
				// example, 14:30 local now against a stored 09:00 gives 09:00 and 14:30 GMT today,
				// which is 5 hours 30 minutes ago.
				if (valType == 'C') {
					currCal = new GregorianCalendar(TimeZone.getTimeZone(strTimeZone));
					int date, month, year, hour, min, sec;
					date = currCal.get(Calendar.DATE);
					month = currCal.get(Calendar.MONTH);
					year = currCal.get(Calendar.YEAR);
					hour = currCal.get(Calendar.HOUR_OF_DAY);
					min = currCal.get(Calendar.MINUTE);
					sec = currCal.get(Calendar.SECOND);
					currCal.setTimeZone(TimeZone.getTimeZone("GMT"));
					currCal.set(year, month, date, hour, min, sec);

					propCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
					propCal.setTime(tgetDate);
					propCal.set(year, month, date);

				} else if (valType == 'D') {
					// For dates, "now" becomes today's midnight in GMT for the requestor's
					// calendar date, which matches dates parsed as GMT midnights.
					currCal = new GregorianCalendar(TimeZone.getTimeZone(strTimeZone));
					int date, month, year;
					date = currCal.get(Calendar.DATE);
					month = currCal.get(Calendar.MONTH);
					year = currCal.get(Calendar.YEAR);
					currCal.setTimeZone(TimeZone.getTimeZone("GMT"));
					currCal.set(year, month, date, 0, 0, 0);

					propCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
					propCal.setTime(tgetDate);
				} else {
					// Date-time values are compared directly in the requestor zone.
					currCal = new GregorianCalendar(TimeZone.getTimeZone(strTimeZone));
					propCal = new GregorianCalendar(TimeZone.getTimeZone(strTimeZone));
					propCal.setTime(tgetDate);
				}

				// 1 means the value lies in the future. An equal instant counts as past and gets
				// "ago".
				int toAdd = ((propCal.getTimeInMillis() - currCal.getTimeInMillis()) > 0) ? 1 : -1;

				String sDisplay = toAdd == 1 ? "from now" : "ago";
				if ("DateTime-Frame-Short".equals(PRDateFormatCode)) {
					sDisplay = toAdd == 1 ? "in" : "ago";
				}

				// After this swap, propCal always holds the later calendar, so the field
				// subtraction below runs later minus earlier. The leap-year flag comes from the
				// value's own year in both cases.
				boolean isLeapYear = false;
				if (toAdd == -1) {
					GregorianCalendar temp = currCal;
					currCal = propCal;
					propCal = temp;
					isLeapYear = new GregorianCalendar().isLeapYear(currCal.get(Calendar.YEAR));
				} else {
					isLeapYear = new GregorianCalendar().isLeapYear(propCal.get(Calendar.YEAR));
				}
				if ((toAdd == 1) && (valType == 'D')) {
					propCal.add(Calendar.SECOND, 1);
				}

				// index 0 --> regular year, index 1 --> leap year
				int[][] monthDay = { { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 },
						{ 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 } };

				// Localized lead-in that is prefixed to the result at the end.
				String sPre = tools.getLocalizedTextForString(".pyFormatter", "It is");
				StringBuffer sBuff = new StringBuffer();

				int propCalMin = propCal.get(Calendar.MINUTE);
				int propCalHours = propCal.get(Calendar.HOUR_OF_DAY);
				int propCalDay = propCal.get(Calendar.DATE);
				int propCalMonth = propCal.get(Calendar.MONTH);
				int propCalYear = propCal.get(Calendar.YEAR);

				int currCalMin = currCal.get(Calendar.MINUTE);
				int currCalHours = currCal.get(Calendar.HOUR_OF_DAY);
				int currCalDay = currCal.get(Calendar.DATE);
				int currCalMonth = currCal.get(Calendar.MONTH);
				int currCalYear = currCal.get(Calendar.YEAR);

				int years = 0, months = 0, days = 0, hours = 0, min = 0;
				int arg1 = 0, arg2 = 0;
				int counta1 = 0, counta2 = 0;

				// Each field is subtracted with a borrow from the next larger unit. For example, a
				// later time of 10:05 and an earlier one of 09:50 give minutes 60+5-50=15, the
				// later hour drops to 9, and hours become 0.
				if (propCalMin < currCalMin) {
					propCalHours -= 1;
					min = 60 + propCalMin - currCalMin;
				} else {
					min = propCalMin - currCalMin;
				}
				if (propCalHours < currCalHours) {
					propCalDay -= 1;
					hours = 24 + propCalHours - currCalHours;
				} else {
					hours = propCalHours - currCalHours;
				}
				// A day borrow adds the length of a month taken from monthDay. In the past case
				// this is the earlier calendar's month; in the future case it is the month before
				// the later one, with -1 wrapping to December. For example, a future value of 3
				// Mar against 28 Feb in a non-leap year gives 28+3-28 = 3 days.
				if (propCalDay < currCalDay) {
					propCalMonth -= 1;

					int increment = 0;
					if (toAdd == -1) {
						increment = monthDay[isLeapYear ? 1 : 0][currCalMonth];
					} else {
						increment = monthDay[isLeapYear ? 1 : 0][propCalMonth > -1 ? propCalMonth : propCalMonth + 12];
					}

					days = increment + propCalDay - currCalDay;
				} else {
					days = propCalDay - currCalDay;
				}
				// A month borrow takes 12 months from the year.
				if (propCalMonth < currCalMonth) {
					propCalYear -= 1;

					months = 12 + propCalMonth - currCalMonth;
				} else {
					months = propCalMonth - currCalMonth;
				}
				years = propCalYear - currCalYear;

				// The largest non-zero unit among years, months and days is chosen, with the next
				// smaller unit as an optional second. Time values skip this block, and a date with
				// no difference returns localized "today" with no lead-in or direction.
				if (valType != 'C') {
					if (years > 0) {
						arg1 = years;
						counta1++;
						sBuff.append(years > 1 ? "years" : "year");
						if (secNoCutoff == -1 || years < secNoCutoff) {
							if (months > 0) {
								arg2 = months;
								counta2++;
								sBuff.append(months > 1 ? "months" : "month");
							}
						}

						// The short form abbreviates the unit words with regular expressions, so
						// "yearsmonths" becomes "ymo".
						if ("DateTime-Frame-Short".equals(PRDateFormatCode)) {
							String replaceStr = sBuff.toString().replaceAll("year(s?)", "y");
							replaceStr = replaceStr.replaceAll("month(s?)", "mo");
							sBuff = new StringBuffer(replaceStr);
						}
					} else if (months > 0) {
						arg1 = months;
						counta1++;
						sBuff.append(months > 1 ? "months" : "month");
						if (secNoCutoff == -1 || months < secNoCutoff) {
							if (days > 0) {
								arg2 = days;
								counta2++;
								sBuff.append(days > 1 ? "days" : "day");
							}
						}

						if ("DateTime-Frame-Short".equals(PRDateFormatCode)) {
							String replaceStr = sBuff.toString().replaceAll("month(s?)", "mo");
							replaceStr = replaceStr.replaceAll("day(s?)", "d");
							sBuff = new StringBuffer(replaceStr);
						}
					} else if (days > 0) {
						arg1 = days;
						counta1++;
						sBuff.append(days > 1 ? "days" : "day");
						if (secNoCutoff == -1 || days < secNoCutoff) {
							// Date values never show hours, because their time of day is always
							// midnight.
							if (hours > 0 && valType != 'D') {
								arg2 = hours;
								counta2++;
								sBuff.append(hours > 1 ? "hours" : "hour");
							}
						}

						if ("DateTime-Frame-Short".equals(PRDateFormatCode)) {
							String replaceStr = sBuff.toString().replaceAll("day(s?)", "d");
							replaceStr = replaceStr.replaceAll("hour(s?)", "h");
							sBuff = new StringBuffer(replaceStr);
						}
					} else if (valType == 'D') {
						return sBuff.append(tools.getLocalizedTextForString(".pyFormatter", "today")).toString();
					}
				}

				// Hours and minutes are used only when the dates match; date values never reach
				// this block.
				if (valType != 'D' && (years + months + days) == 0) {
					if (hours > 0) {
						arg1 = hours;
						counta1++;
						sBuff.append(hours > 1 ? "hours" : "hour");
						if (secNoCutoff == -1 || hours < secNoCutoff) {
							if (min > 0) {
								arg2 = min;
								counta2++;
								sBuff.append(min > 1 ? "minutes" : "minute");
							}
						}

						if ("DateTime-Frame-Short".equals(PRDateFormatCode)) {
							String replaceStr = sBuff.toString().replaceAll("hour(s?)", "h");
							replaceStr = replaceStr.replaceAll("minute(s?)", "m");
							sBuff = new StringBuffer(replaceStr);
						}
					} else if (min > 1) {
						arg1 = min;
						counta1++;

						if ("DateTime-Frame-Short".equals(PRDateFormatCode)) {
							sBuff.append("m");
						} else {
							sBuff.append(min > 1 ? "minutes" : "minute");
						}

					} else if ("DateTime-Frame-Short".equals(PRDateFormatCode)) {
						sBuff.append("m");
						arg1 = 1;
						counta1++;

					} else if (min > 0) {
						sBuff.append("about a minute");
					} else {
						sBuff.append("less than a minute");
					}
				}
				// The short format can leave out the past/future wording
				String showPastFuture = "true";
				// Hiding the direction is honoured only for the short form, and the parameter is
				// blanked after use.
				if ("DateTime-Frame-Short".equals(PRDateFormatCode)
						&& "true".equals(tools.getParamValue("pyDontShowPastFuture"))) {
					showPastFuture = "false";
					tools.putParamValue("pyDontShowPastFuture", "");
				}
				String args = "";
				// The counts are appended tab-separated after the unit words, and without
				// direction wording a past first count gets a minus sign. For example, a short
				// future value of 2 hours 5 minutes becomes "in hm\t2\t5", and a long past value
				// of 3 days 4 hours becomes "dayshours ago\t3\t4".
				if (counta1 == 1) {
					if ("false".equals(showPastFuture) && "ago".equals(sDisplay)) {
						args = new StringBuilder().append("\t").append("-").append(arg1).toString();
					} else {
						args = new StringBuilder().append("\t").append(arg1).toString();
					}
				}
				if (counta2 == 1) {
					args = new StringBuilder(String.valueOf(args)).append("\t").append(arg2).toString();
				}

				if ("true".equals(showPastFuture)) {
					// "in" arises only for the short form in the future and is placed before the
					// units; every other direction word goes after them.
					if ("in".equals(sDisplay)) {
						sBuff.insert(0, "in ").append(args);
					} else {
						sBuff.append(" ").append(sDisplay).append(args);
					}
				} else {
					sBuff.append(args);
				}
				// Localization of the formatter
				String sLocalized = tools.getLocalizedTextForString(".pyFormatter", sBuff.toString());

				// The "It is" lead-in is added with a space unless it localizes to empty or to
				// "&nbsp;".
				if ((sPre != null) && (sPre.length() > 0)) {
					if (!sPre.equals("&nbsp;")) {
						sLocalized = new StringBuilder().append(" ").append(sLocalized).toString();
						sLocalized = new StringBuilder(String.valueOf(sPre)).append(sLocalized).toString();
					}
				}

				return sLocalized;
			} else {

				// Date styles apply to date values or when the format type is "date". DateTime-*
				// codes always match here, while Date-* codes match only under the "date" format
				// type. Any unmatched code passes through as a literal pattern.
				if ((valType == 'D') || "date".equalsIgnoreCase(formatType)) {
					if (PRDateFormatCode.equals("DateTime-Short")
							|| (formatType.equalsIgnoreCase("date") && PRDateFormatCode.equals("Date-Short"))) {
						PRDateFormatCode = "\tdate_short";
					} else if (PRDateFormatCode.equals("DateTime-Short-YYYY")
							|| (formatType.equalsIgnoreCase("date") && PRDateFormatCode.equals("Date-Short-YYYY"))) {
						PRDateFormatCode = "\tdate_4yshort";
					} else if (PRDateFormatCode.equals("DateTime-Medium")
							|| (formatType.equalsIgnoreCase("date") && PRDateFormatCode.equals("Date-Medium"))) {
						PRDateFormatCode = "\tdate_default";
					} else if (PRDateFormatCode.equals("DateTime-Long")
							|| (formatType.equalsIgnoreCase("date") && PRDateFormatCode.equals("Date-Long"))) {
						PRDateFormatCode = "\tdate_long";
					} else if (PRDateFormatCode.equals("DateTime-Full")
							|| (formatType.equalsIgnoreCase("date") && PRDateFormatCode.equals("Date-Full"))) {
						PRDateFormatCode = "\tdate_full";
					} else if (PRDateFormatCode.equals("DateTime-ISO-8601")
							|| (formatType.equalsIgnoreCase("date") && PRDateFormatCode.equals("Date-ISO-8601"))) {
						PRDateFormatCode = "yyyy/MM/dd";
					} else if (PRDateFormatCode.equals("DateTime-Gregorian-1")
							|| (formatType.equalsIgnoreCase("date") && PRDateFormatCode.equals("Date-Gregorian-1"))) {
						PRDateFormatCode = "dd MMMM, yyyy";
					} else if (PRDateFormatCode.equals("DateTime-Gregorian-2")
							|| (formatType.equalsIgnoreCase("date") && PRDateFormatCode.equals("Date-Gregorian-2"))) {
						PRDateFormatCode = "MMMM dd,yyyy";
					} else if (PRDateFormatCode.equals("DateTime-Gregorian-3")
							|| (formatType.equalsIgnoreCase("date") && PRDateFormatCode.equals("Date-Gregorian-3"))) {
						PRDateFormatCode = "yyyy, MMMM dd";
					} else if (PRDateFormatCode.equals("DateTime-Short-Custom")
							|| (formatType.equalsIgnoreCase("date") && PRDateFormatCode.equals("Date-Short-Custom"))) {
						PRDateFormatCode = "MM/dd/yy";
					} else if (PRDateFormatCode.equals("DateTime-Short-YYYY-Custom") || (formatType.equalsIgnoreCase(
							"date") && PRDateFormatCode.equals("Date-Short-Custom-YYYY"))) {
						PRDateFormatCode = "MM/dd/yyyy";
					} else if (PRDateFormatCode.equals("DateTime-DayMonthYear-Custom") || (formatType.equalsIgnoreCase(
							"date") && PRDateFormatCode.equals("Date-DayMonthYear-Custom"))) {
						PRDateFormatCode = "dd-MMM-yyyy";
					} else if (("DateTime-Custom".equals(PRDateFormatCode)) && (customDateTime != null)) {
						PRDateFormatCode = customDateTime;
					}
					// Non-date-time values are formatted in GMT, which matches the GMT used when
					// they were parsed.
					if (valType != 'M')
						strTimeZone = "GMT";

				} else if (valType == 'C') {
					// Time values map only DateTime-* codes and are always formatted in GMT.
					if (PRDateFormatCode.equals("DateTime-Short")) {
						PRDateFormatCode = "\ttime_short";
					} else if (PRDateFormatCode.equals("DateTime-Short-YYYY")) {
						PRDateFormatCode = "\ttime_short";
					} else if (PRDateFormatCode.equals("DateTime-Medium")) {
						PRDateFormatCode = "\ttime_default";
					} else if (PRDateFormatCode.equals("DateTime-Long")) {
						PRDateFormatCode = "\ttime_long";
					} else if (PRDateFormatCode.equals("DateTime-Full")) {
						PRDateFormatCode = "\ttime_full";
					} else if (PRDateFormatCode.equals("DateTime-Short-Custom")) {
						PRDateFormatCode = "MM/dd/yy hh:mm a";
					} else if (PRDateFormatCode.equals("DateTime-Short-YYYY-Custom")) {
						PRDateFormatCode = "MM/dd/yyyy hh:mm a";
					} else if (PRDateFormatCode.equals("DateTime-DayMonthYear-Custom")) {
						PRDateFormatCode = "dd-MMM-yyyy hh:mm:ss a z";
					} else if ("DateTime-Custom".equals(PRDateFormatCode) && (customDateTime != null)) {
						PRDateFormatCode = customDateTime;
					}
					strTimeZone = "GMT";
				} else {
					// Date-time values and untyped or unknown values land here. Only 'M' values
					// keep the requestor or custom zone.
					if (PRDateFormatCode.equals("DateTime-Short")) {
						PRDateFormatCode = "\tdatetime_short";
					} else if (PRDateFormatCode.equals("DateTime-Short-YYYY")) {
						PRDateFormatCode = "\tdatetime_4yshort";
					} else if (PRDateFormatCode.equals("DateTime-Medium")) {
						PRDateFormatCode = "\tdatetime_default";
					} else if (PRDateFormatCode.equals("DateTime-Long")) {
						PRDateFormatCode = "\tdatetime_long";
					} else if (PRDateFormatCode.equals("DateTime-Full")) {
						PRDateFormatCode = "\tdatetime_full";
					} else if (PRDateFormatCode.equals("DateTime-ISO-8601")) {
						PRDateFormatCode = "yyyy/MM/dd hh:mm:ss a";
					} else if (PRDateFormatCode.equals("DateTime-Gregorian-1")) {
						PRDateFormatCode = "dd MMMM, yyyy hh:mm:ss a";
					} else if (PRDateFormatCode.equals("DateTime-Gregorian-2")) {
						PRDateFormatCode = "MMMM dd,yyyy hh:mm:ss a";
					} else if (PRDateFormatCode.equals("DateTime-Gregorian-3")) {
						PRDateFormatCode = "yyyy, MMMM dd hh:mm:ss a";
					} else if (PRDateFormatCode.equals("DateTime-Short-Custom")) {
						PRDateFormatCode = "MM/dd/yy hh:mm a";
					} else if (PRDateFormatCode.equals("DateTime-Short-YYYY-Custom")) {
						PRDateFormatCode = "MM/dd/yyyy hh:mm a";
					} else if (PRDateFormatCode.equals("DateTime-DayMonthYear-Custom")) {
						PRDateFormatCode = "dd-MMM-yyyy hh:mm:ss a z";
					} else if ("DateTime-Custom".equals(PRDateFormatCode) && (customDateTime != null)) {
						PRDateFormatCode = customDateTime;
					}
					if (valType != 'M')
						strTimeZone = "GMT";
				}
				// Without a custom pattern and with a known locale, the fixed US-style patterns
				// are replaced by the locale's equivalent named pattern. A single M, d or h is
				// then doubled at its first occurrence to force two digits. For example, "d/M/yy"
				// becomes "d/MM/yy" and then "dd/MM/yy".
				if (("MM/dd/yy".equals(PRDateFormatCode)) || ("MM/dd/yyyy".equals(PRDateFormatCode))
						|| ("MM/dd/yy hh:mm a".equals(PRDateFormatCode))
						|| ("MM/dd/yyyy hh:mm a".equals(PRDateFormatCode))) {
					// Without a custom format, use the requestor locale's pattern
					if ((customDateTime == null) || ("".equals(customDateTime))) {
						String tempPRDateFormatCode = "";
						if ("MM/dd/yy".equals(PRDateFormatCode)) {
							tempPRDateFormatCode = PRDateFormat.getFormatPattern(requestorLocale, "\tdate_short");
						} else if ("MM/dd/yyyy".equals(PRDateFormatCode)) {
							tempPRDateFormatCode = PRDateFormat.getFormatPattern(requestorLocale, "\tdate_4yshort");
						} else if ("MM/dd/yy hh:mm a".equals(PRDateFormatCode)) {
							tempPRDateFormatCode = PRDateFormat.getFormatPattern(requestorLocale, "\tdatetime_short");
						} else if ("MM/dd/yyyy hh:mm a".equals(PRDateFormatCode)) {
							tempPRDateFormatCode = PRDateFormat.getFormatPattern(requestorLocale, "\tdatetime_4yshort");
						}

						// If the locale yields one of the same fixed patterns, or null, the
						// original code is kept.
						if (requestorLocale != null && tempPRDateFormatCode != null
								&& !("MM/dd/yy".equals(tempPRDateFormatCode))
								&& !("MM/dd/yyyy".equals(tempPRDateFormatCode))
								&& !("MM/dd/yy hh:mm a".equals(tempPRDateFormatCode))
								&& !("MM/dd/yyyy hh:mm a".equals(tempPRDateFormatCode))) {
							StringBuilder tempPRDateFMTBuilder = new StringBuilder(tempPRDateFormatCode);
							if (!tempPRDateFormatCode.contains("MM") && tempPRDateFormatCode.contains("M")) {
								tempPRDateFMTBuilder.insert(tempPRDateFMTBuilder.indexOf("M") + 1, "M");
							}
							if (!tempPRDateFormatCode.contains("dd") && tempPRDateFormatCode.contains("d")) {
								tempPRDateFMTBuilder.insert(tempPRDateFMTBuilder.indexOf("d") + 1, "d");
							}
							if (!tempPRDateFormatCode.contains("hh") && tempPRDateFormatCode.contains("h")) {
								tempPRDateFMTBuilder.insert(tempPRDateFMTBuilder.indexOf("h") + 1, "h");
							}
							PRDateFormatCode = tempPRDateFMTBuilder.toString();
						}
					}
				}
			}
			// In template mode only the resolved pattern is published, and the filtered raw value
			// is returned unformatted.
			if ("true".equals(forDateTimeFormatTemplate)) {
				tools.putParamValue("PRDateFormatCodeforTemplate", PRDateFormatCode);
			} else {
				// The date is first rendered as a standard timestamp string and then reformatted
				// with the pattern and zone. Any hour-format parameter other than "true",
				// including null, gives the 12-hour default.
				tStdFormat = thisThread.getDateTimeUtils().formatDateTimeStamp(tgetDate);

				boolean boolSupport24hr = Boolean.parseBoolean(display24HourFormatType);
				tgetStringValue = thisThread.getDateTimeUtils().formatDateTime(tStdFormat, PRDateFormatCode, strTimeZone,
						null, boolSupport24hr);
			}
		}

		// Every formatted or fallback string passes through the cross-scripting filter before it
		// is returned.
		return com.lanritec.belvarex.pub.util.StringUtils.crossScriptingFilter(tgetStringValue);
	}

	/**
	 * Metadata read by the two methods below; only positions 2 and 4 are used individually.
	 */
	private final static String pzMetadataString[] = { "pxFormatDateTime",
			"RULE-UTILITY-FUNCTION FORMATTER PXFORMATDATETIME--(STRING,STRING,STRING,BOOLEAN) #20201012T062752.912 GMT",
			"08-05-03", "20201012T062752.912 GMT", "Pega-UIEngine", "Final" };

	@Override
	public final String[] pzGetMetaData() {
		// Returns the same array instance on every call.
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Returns position 4 followed by position 2 of the metadata array.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

}
