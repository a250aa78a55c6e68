/*
 * Detects SQL text that changes the database schema among the statements run for listings and logs
 * a warning for it. warnIfDDLChange hands the text to isDDL, which reads the statement's first
 * word with an anchored regular expression and looks it up in a fixed set of verbs.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.LogHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks on SQL that the data layer runs for listings: a statement that changes the schema (DDL)
 * has no place in a query that lists instances, so it is logged as a warning.
 */
final class DatabaseSchemaUtils
{
  /** The first word of the statement, after white space, comments and opening parentheses. */
  private static final Pattern FIRST_WORD = Pattern.compile("\\A(?:\\s|\\(|--[^\\n]*(?:\\n|\\z)|/\\*.*?\\*/)*([A-Za-z]+)", Pattern.DOTALL);

  /**
   * Holds upper-case verbs only; isDDL upper-cases the matched word with Locale.ROOT first, so
   * "drop" and "Drop" match as well.
   */
  private static final java.util.Set<String> DDL_VERBS = new java.util.HashSet<String>(java.util.Arrays.asList(
    "CREATE", "ALTER", "DROP", "TRUNCATE", "RENAME", "COMMENT", "GRANT", "REVOKE"));

  private DatabaseSchemaUtils()
  {
  }

  /**
   * Logs a warning when the SQL text of a listing is a DDL statement. A listing given as a query
   * object (built by the SQL generation classes) is a select, so only the text is checked.
   */
  static void warnIfDDLChange(String aSQL, Object aSQLObject, LogHelper aLog)
  {
    if (isDDL(aSQL))
      aLog.warn("A listing runs a statement that changes the database schema: " + aSQL);
  }

  /** Whether the statement begins with a verb that changes the schema. */
  static boolean isDDL(String aSQL)
  {
    if (aSQL == null)
      return false;
    Matcher m = FIRST_WORD.matcher(aSQL);
    return m.find() && DDL_VERBS.contains(m.group(1).toUpperCase(Locale.ROOT));
  }
}
