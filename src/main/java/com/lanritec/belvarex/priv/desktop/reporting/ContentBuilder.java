/*
 * Static report helpers of two kinds. The clause and criteria methods look up the current thread's
 * requestor, take its content builder and pass the call straight on, so they need a thread
 * context. The rest work locally. toSymbolicDate turns a value into a SymbolicDate, and isSymbolic
 * and getStartDate build on it; getStartDate moves a calendar set to midnight today back or
 * forward to the period's first day. The logic check and the label comparison validate the text of
 * report criteria.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastore.query.model.SymbolicDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Report content helpers: symbolic date values (the keywords of {@link SymbolicDate}, also
 * accepted as the display names such as "Current and previous month" or "Last 7 days"), the
 * quoting of literal values, the check of criteria logic and its labels, and when rules.
 */
public class ContentBuilder
{
  public static final String VERSION = ModuleVersion.register("$Id: ContentBuilder.java 0 2019-10-10 14:59:43Z - $");

  /** The form of "today" handed to getStartDate by chart callers, in the given zone. */
  private static final String TODAY_PATTERN = "yyyyMMdd'T'HHmmss'.'SSS z";

  /** The list report's select clause of the content page, built by the requestor's content builder. */
  public static String getListSelectClause(ClipboardPage aContentPage)
  {
    // Each delegating method gets the requestor's public API from ThreadContainer, casts it to the
    // internal API type to reach its content builder, and returns that builder's answer unchanged.
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getListSelectClause(aContentPage);
  }

  public static String getFromClause(ClipboardPage aContentPage)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getFromClause(aContentPage);
  }

  public static String getWhereClause(ClipboardPage aContentPage)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getWhereClause(aContentPage);
  }

  public static String getWhereClause(ClipboardPage aContentPage, String aClassName)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getWhereClause(aContentPage, aClassName);
  }

  public static String getWhereClause2(ClipboardPage aContentPage, String aClassName, ClipboardPage aCriteriaPage, boolean aTranslateFromLocale, ClipboardPage aViewPage)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getWhereClause2(aContentPage, aClassName, aCriteriaPage, aTranslateFromLocale, aViewPage);
  }

  public static String getJoinClause(ClipboardPage aContentPage, ClipboardPage aJoinPage, boolean aTranslateFromLocale, ClipboardPage aViewPage)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getJoinClause(aContentPage, aJoinPage, aTranslateFromLocale, aViewPage);
  }

  public static String getSortClause(ClipboardPage aContentPage)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getSortClause(aContentPage);
  }

  public static String getFilterConditionsWhereClause(ClipboardPage aContentPage, ClipboardPage aFilterPage)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getFilterConditionsWhereClause(aContentPage, aFilterPage);
  }

  public static String getDDConditionsWhereClause(ClipboardPage aContentPage, ClipboardPage aDrillDownPage)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getDDConditionsWhereClause(aContentPage, aDrillDownPage);
  }

  public static String getCriteriaValueType(String aValue)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getCriteriaValueType(aValue);
  }

  public static String[] getClassNameAndPropertyName(ClipboardPage aContentPage, String aField)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().getClassNameAndPropertyName(aContentPage, aField);
  }

  public static boolean convertPageFromLocale(ClipboardPage aPage, boolean aRestorePage)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().convertPageFromLocale(aPage, aRestorePage);
  }

  public static boolean resolveCriteriaConditions(ClipboardPage aContentPage, boolean aRestoreConditions)
  {
    return ((PegaAPI) ThreadContainer.get().getPublicAPI()).getContentBuilder().resolveCriteriaConditions(aContentPage, aRestoreConditions);
  }

  /**
   * Whether the value names a symbolic date rather than a literal one. Case and spaces do not
   * count and one pair of surrounding double quotes is dropped, so "Last 7 days", "last7days"
   * and "\"CurrentMonth\"" are symbolic, "20161231" is not.
   */
  public static boolean isSymbolic(String aValue)
  {
    return toSymbolicDate(aValue).isPresent();
  }

  /**
   * The first moment of the symbolic period in the requestor's time zone and locale, counted from
   * now; see the longer form. A value that is not symbolic is returned unchanged.
   */
  public static String getStartDate(String aValue, boolean aIncludeToday, boolean aDateOnly)
  {
    PRThread thread = ThreadContainer.get();
    // Without a thread context both stay null, so the longer form uses the JVM's default time
    // zone.
    String timeZone = thread == null ? null : thread.getTimeZoneName();
    String locale = thread == null ? null : thread.getLocaleName(0);
    // A null today means the period is counted from now.
    return getStartDate(aValue, timeZone, locale, null, aIncludeToday, aDateOnly);
  }

  /**
   * The first moment of the symbolic period, midnight in aTimeZone of its first day, as an
   * internal date-time (yyyyMMdd'T'HHmmss.SSS GMT), or with aDateOnly as the internal date
   * (yyyyMMdd) of that day. aToday is the current date-time (in the form
   * yyyyMMdd'T'HHmmss.SSS z, or any date-time form); blank means now. The locale decides the first
   * day of a week. Rolling day periods ("Last 30 days", "Next 7 days") count whole days next to
   * today: with aIncludeToday today is one of them ("Last 7 days" starts 6 days ago, "Next 7
   * days" today), without it they lie wholly before or after today (7 days ago, tomorrow). A value
   * that is not symbolic is returned unchanged.
   */
  public static String getStartDate(String aValue, String aTimeZone, String aLocale, String aToday, boolean aIncludeToday, boolean aDateOnly)
  {
    Optional<SymbolicDate> symbolic = toSymbolicDate(aValue);
    if (!symbolic.isPresent()) {
      return aValue;
    }
    // A blank zone uses the JVM default; TimeZone.getTimeZone gives GMT for an ID it does not
    // know.
    TimeZone zone = (aTimeZone == null || aTimeZone.trim().length() == 0) ? TimeZone.getDefault() : TimeZone.getTimeZone(aTimeZone.trim());
    // The locale sets the calendar's first day of the week, which toFirstDayOfWeek reads.
    Calendar cal = Calendar.getInstance(zone, PRDateFormat.getLocale(0, aLocale));
    cal.setTime(parseToday(zone.getID(), aLocale, aToday));
    // The time is cleared first, so every start is midnight whatever the case below moves.
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);

    // With today included, rolling periods shift one day toward today: Last 7 days adds -6 instead
    // of -7, and Next N days adds 0 (today) instead of 1 (tomorrow).
    int rollingShift = aIncludeToday ? 1 : 0;
    // A symbolic date that no case names keeps midnight today as its start.
    switch (symbolic.get()) {
      // Combined periods start where their earlier half does, so TODAY_AND_YESTERDAY shares the
      // start of YESTERDAY, and TODAY_AND_TOMORROW the start of TODAY.
      case YESTERDAY:
      case TODAY_AND_YESTERDAY:
        cal.add(Calendar.DATE, -1);
        break;
      case TODAY:
      case TODAY_AND_TOMORROW:
        break;
      case TOMORROW:
        cal.add(Calendar.DATE, 1);
        break;
      case LAST_7_DAYS:
        cal.add(Calendar.DATE, -7 + rollingShift);
        break;
      case LAST_30_DAYS:
        cal.add(Calendar.DATE, -30 + rollingShift);
        break;
      case LAST_60_DAYS:
        cal.add(Calendar.DATE, -60 + rollingShift);
        break;
      case LAST_90_DAYS:
        cal.add(Calendar.DATE, -90 + rollingShift);
        break;
      case LAST_120_DAYS:
        cal.add(Calendar.DATE, -120 + rollingShift);
        break;
      // All next periods start on the same day; their length matters only for where they end,
      // which this method does not compute.
      case NEXT_7_DAYS:
      case NEXT_30_DAYS:
      case NEXT_60_DAYS:
      case NEXT_90_DAYS:
      case NEXT_120_DAYS:
        cal.add(Calendar.DATE, 1 - rollingShift);
        break;
      case PREVIOUS_WEEK:
      case CURRENT_AND_PREVIOUS_WEEK:
        // On a Wednesday with a Monday week start, toFirstDayOfWeek goes back two days to Monday,
        // and minus 7 gives the Monday before.
        toFirstDayOfWeek(cal);
        cal.add(Calendar.DATE, -7);
        break;
      case CURRENT_WEEK:
      case CURRENT_AND_NEXT_WEEK:
        toFirstDayOfWeek(cal);
        break;
      case NEXT_WEEK:
        toFirstDayOfWeek(cal);
        cal.add(Calendar.DATE, 7);
        break;
      case PREVIOUS_MONTH:
      case CURRENT_AND_PREVIOUS_MONTH:
        // Day 1 is set first, so the shifted result is the first day of the month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        break;
      case CURRENT_MONTH:
      case CURRENT_AND_NEXT_MONTH:
        cal.set(Calendar.DAY_OF_MONTH, 1);
        break;
      case NEXT_MONTH:
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        break;
      case PREVIOUS_QUARTER:
      case CURRENT_AND_PREVIOUS_QUARTER:
        toFirstDayOfQuarter(cal);
        // From month index 7, toFirstDayOfQuarter gives day 1 of index 6, and minus 3 months gives
        // index 3, the first day of the quarter before.
        cal.add(Calendar.MONTH, -3);
        break;
      case CURRENT_QUARTER:
      case CURRENT_AND_NEXT_QUARTER:
        toFirstDayOfQuarter(cal);
        break;
      case NEXT_QUARTER:
        toFirstDayOfQuarter(cal);
        cal.add(Calendar.MONTH, 3);
        break;
      case PREVIOUS_YEAR:
      case CURRENT_AND_PREVIOUS_YEAR:
        // Day of year 1 is set before the year shift, so the start is always the first day of the
        // target year.
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.add(Calendar.YEAR, -1);
        break;
      case CURRENT_YEAR:
      case CURRENT_AND_NEXT_YEAR:
        cal.set(Calendar.DAY_OF_YEAR, 1);
        break;
      case NEXT_YEAR:
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.add(Calendar.YEAR, 1);
        break;
      // TWO_YEARS_AGO and both two-year periods share one start: day 1 of the year two years back.
      case PREVIOUS_TWO_YEARS:
      case CURRENT_AND_PREVIOUS_TWO_YEARS:
      case TWO_YEARS_AGO:
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.add(Calendar.YEAR, -2);
        break;
    }
    Date start = cal.getTime();
    if (aDateOnly) {
      // The date-only form is formatted in the requested zone and locale, so it names the local
      // day of the midnight just computed.
      return PRDateFormat.format(aLocale, zone.getID(), "yyyyMMdd", start);
    }
    // No zone is passed here; the instant is written as the internal date-time format defines.
    return PRDateFormat.formatInternalDateTime(start);
  }

  /**
   * Drops one pair of double quotes around a literal, so "\"MyMessage\"" gives MyMessage; a value
   * without them is returned as it is.
   */
  public static String removeQuotes(String aValue)
  {
    if (aValue == null) {
      return null;
    }
    // The value is trimmed only for the test: an unquoted value comes back as given, spaces
    // included, while a quoted one comes back without its outer spaces.
    String value = aValue.trim();
    // Requiring a length of at least two lets a single quote character pass through unchanged.
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      return value.substring(1, value.length() - 1);
    }
    return aValue;
  }

  /**
   * Evaluates the when rule named aWhenName on the current thread's step page (the key pyBlockName
   * names the rule, as for the expression evaluators' when function).
   */
  public static boolean when(String aWhenName)
  {
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    StringMap keys = new HashStringMap();
    keys.putString("pyBlockName", aWhenName);
    return tools.evaluateWhen(keys);
  }

  /**
   * Whether the criteria logic of a report or Obj-Browse is well formed: condition labels joined
   * by AND or OR (any case), grouped by balanced parentheses, as "(A and B) OR C". Blank logic
   * (no logic: all conditions apply) is valid.
   */
  public static boolean isValidLogicalExpression(String aExpression)
  {
    if (aExpression == null || aExpression.trim().length() == 0) {
      return true;
    }
    // Returning the delimiters as tokens lets the parentheses be checked; spaces come back too and
    // are skipped once trimmed to nothing. For "(A and B) OR C": ( opens depth 1, then A, and, B;
    // ) closes to 0, then OR, C. It ends at depth 0 with an operand last, so the result is true.
    StringTokenizer st = new StringTokenizer(aExpression, "() ", true);
    int depth = 0;
    // expectOperand is true at the start and after an operator or an opening parenthesis, and
    // false after a label or a closing one.
    boolean expectOperand = true;
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      if (token.length() == 0) {
        continue;
      }
      if (token.equals("(")) {
        if (!expectOperand) {
          return false;
        }
        depth++;
      } else if (token.equals(")")) {
        // A closing parenthesis may only follow a label and needs an open one, so "()" and "A)"
        // are rejected.
        if (expectOperand || depth == 0) {
          return false;
        }
        depth--;
      } else if (token.equalsIgnoreCase("AND") || token.equalsIgnoreCase("OR")) {
        if (expectOperand) {
          return false;
        }
        expectOperand = true;
      } else {
        if (!expectOperand) {
          return false;
        }
        expectOperand = false;
      }
    }
    // An unclosed parenthesis or a trailing operator, as in "A AND", fails here.
    return depth == 0 && !expectOperand;
  }

  /**
   * Checks the labels of the conditions against the labels the logic uses (case does not count):
   * each label of the logic must be a condition's, and each condition must be used in the logic.
   * Returns aStatus when they match, else "NOTOK" followed by the message for the logic field.
   */
  public static String compareCriteriaLabels(ArrayList aCriteriaLabels, ArrayList aLogicLabels, String aStatus)
  {
    // Labels are trimmed and upper-cased, so a and " A " are one label; the sets drop duplicates
    // and keep first-seen order, which decides which mismatch is reported.
    Set<String> criteria = new LinkedHashSet<String>();
    for (Object label : aCriteriaLabels) {
      criteria.add(String.valueOf(label).trim().toUpperCase());
    }
    Set<String> logic = new LinkedHashSet<String>();
    for (Object label : aLogicLabels) {
      logic.add(String.valueOf(label).trim().toUpperCase());
    }
    // Unknown labels in the logic are checked before unused conditions, so when both occur the
    // first message is returned.
    for (String label : logic) {
      if (!criteria.contains(label)) {
        // The message follows NOTOK directly, with no separator.
        return "NOTOK" + "Label " + label + " used in the logic is not the label of a condition";
      }
    }
    for (String label : criteria) {
      if (!logic.contains(label)) {
        return "NOTOK" + "Condition label " + label + " is not used in the logic";
      }
    }
    return aStatus;
  }

  private static Optional<SymbolicDate> toSymbolicDate(String aValue)
  {
    if (aValue == null) {
      return Optional.empty();
    }
    // Spaces are removed before the quote test, so a quoted value with outer spaces still loses
    // its quotes; only one pair is dropped.
    String keyword = aValue.replace(" ", "").toLowerCase();
    if (keyword.length() >= 2 && keyword.startsWith("\"") && keyword.endsWith("\"")) {
      keyword = keyword.substring(1, keyword.length() - 1);
    }
    return SymbolicDate.tryFromKeyword(keyword);
  }

  /** aToday as a date: in TODAY_PATTERN, else any date-time form; blank or unreadable is now. */
  private static Date parseToday(String aTimeZone, String aLocale, String aToday)
  {
    if (aToday == null || aToday.trim().length() == 0) {
      return new Date();
    }
    // The fixed pattern is tried first; only when it gives null does the looser date-time parse
    // run, and a second null falls back to now.
    Date today = PRDateFormat.parse(aLocale, aTimeZone, TODAY_PATTERN, aToday);
    if (today == null) {
      today = PRDateFormat.parseIfDateTime(aLocale, aTimeZone, null, aToday);
    }
    return today == null ? new Date() : today;
  }

  private static void toFirstDayOfWeek(Calendar aCal)
  {
    // The +7 keeps the remainder non-negative. With Monday first (2), a Sunday (1) gives (1 - 2 +
    // 7) % 7 = 6 days back.
    int back = (aCal.get(Calendar.DAY_OF_WEEK) - aCal.getFirstDayOfWeek() + 7) % 7;
    aCal.add(Calendar.DATE, -back);
  }

  private static void toFirstDayOfQuarter(Calendar aCal)
  {
    // Day 1 is set before the month, so a day such as 31 cannot roll a 30-day month such as April
    // over into the next. Integer division maps months 0 to 2 to 0, months 3 to 5 to 3, and so on.
    aCal.set(Calendar.DAY_OF_MONTH, 1);
    aCal.set(Calendar.MONTH, aCal.get(Calendar.MONTH) / 3 * 3);
  }
}
