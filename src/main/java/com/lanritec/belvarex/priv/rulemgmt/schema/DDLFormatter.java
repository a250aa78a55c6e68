package com.lanritec.belvarex.priv.rulemgmt.schema;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.List;

/**
 * Convenience class to format DDL based on DBMS and/or other considerations.
 * Some database management tools are limited in how many characters are available per line.
 * Think of this as a simple pretty print formatting class.
 */
public class DDLFormatter {
  public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";

  public static final String VERSION =
    ModuleVersion.register("$Id: DDLFormatter.java 0 2019-10-10 14:59:48Z - $");

  static final String SPUFI_WARNING =
      "--DDL contains an identifier exceeding 72 character SPUFI limit.\n";

  public static final int NO_MAX_LINE_LENGTH = Integer.MAX_VALUE;

  public static final int MAX_LENGTH_SPUFI = 72;

  /**
   * Simple method for pretty formatting data definition language statements such as create table.
   *
   * @param iDBtype     as an int
   * @param iRawDDL     as a String that represents DDL
   * @return a String containing a pretty formatted DDL
   */
  public static String formatDDL(int iDBtype, String iRawDDL) {
    // Delegates with no line limit, so only blank lines are dropped and no line is split.
    return formatDDL(iDBtype, iRawDDL, NO_MAX_LINE_LENGTH);
  }

  /**
   * Simple method for pretty formatting data definition language statements such as create table.
   * Blank lines are dropped and lines longer than the maximum line length are split.
   *
   * @param iDBtype     as an int
   * @param iRawDDL     as a String that represents DDL
   * @param iMaxLineLen as an int of the maximum line length. For DB2, if a single token exceeds
   *                    this value, a warning comment is inserted at the start of the result.
   * @return a String containing pretty formatted DDL
   */
  public static String formatDDL(int iDBtype, String iRawDDL, int iMaxLineLen) {
    StringBuilder oFormattedDDL = new StringBuilder();
    // A raw DDL with no newline yields a single line; a trailing newline leaves no empty last
    // element because split drops trailing empty strings.
    List<String> lines = Arrays.asList(iRawDDL.split("\n"));
    boolean isWarnSPUFItokenLen = false;
    // SPUFI limits lines to 72 characters, so cap the line length for DB2.
    if (iDBtype == 3 && iMaxLineLen > MAX_LENGTH_SPUFI) {
      iMaxLineLen = MAX_LENGTH_SPUFI;
    }
    for (String line : lines) {
      // Lines made only of whitespace are skipped, so the output never holds blank lines.
      if ("".equals(line.trim())) {
        continue;
      }
      if (line.length() > iMaxLineLen) {
        if (splitLine(iDBtype, line, oFormattedDDL, iMaxLineLen)) {
          // The warning flag is set only for DB type 3; once set it stays set, because later lines
          // that are not split never clear it.
          isWarnSPUFItokenLen = 3 == iDBtype;
        }
      } else {
        oFormattedDDL.append(line).append("\n");
      }
    }
    if (isWarnSPUFItokenLen) {
      // The warning is inserted at the front after all lines are built, so it precedes the whole
      // DDL.
      oFormattedDDL.insert(0, SPUFI_WARNING);
    }
    return oFormattedDDL.toString();
  }

  /**
   * Private helper method for formatting individual lines as specified in the method formatDDL()
   *
   * @param iDBtype     as an int
   * @param ilineString as a String that represents DDL
   * @param oBuilder    as a StringBuilder to wrap around the append method.
   * @param iMaxLineLen as an int of the maximum line length. A token that exceeds this value is
   *                    placed on its own line followed by a newline.
   * @return true if a warning for a token exceeding the specified max line length is warranted
   */
  private static boolean splitLine(
      int iDBtype, String ilineString, StringBuilder oBuilder, int iMaxLineLen) {

    boolean isMaxLineLenExceeded = false;
    // first clean up multiple spaces since there are a lot of abstracted SQL statements.
    String nwLine = ilineString.replaceAll("\\s+", " ");
    // Words and the separators between them come out as separate tokens, so the space before a
    // word is placed on the current line.
    List<String> Tokens =
        Arrays.asList(
            nwLine.split(
                // split at word boundaries that are not next to '.', '"' or '$', so qualified
                // and quoted identifiers stay in one token.
                "(?<!(\\.|\\\"|\\$))\\b(?!(\\.|\\\"|\\$))"));
    // Lines that begin with "--" are comments; every wrapped piece of them must start with "--"
    // again.
    boolean isSql = nwLine.trim().startsWith("--");
    int tokenLen = 0;
    for (String token : Tokens) {
      // One character of each line is reserved for the newline, so with a limit of 72 a token of
      // 72 or more triggers the warning.
      if (token.length() > iMaxLineLen - 1) {
        // correct for newline length, time to warn ya
        isMaxLineLenExceeded = true;
      }
      int projectedNewLine = tokenLen + token.length();
      // Strictly less than limit minus one: with a limit of 72, a line holds at most 70 characters
      // before wrapping.
      if (projectedNewLine < (iMaxLineLen - 1)) {
        oBuilder.append(token);
        tokenLen = projectedNewLine;
      } else {
        oBuilder.append("\n");
        // if it's a comment, we have to start a new line with a comment symbol.
        if (isSql) {
          token = "--" + token.trim();
          if (token.length() > iMaxLineLen - 1) {
            // correct for newline length, time to warn ya
            isMaxLineLenExceeded = true;
          }
        }
        oBuilder.append(token);
        // An oversized token is closed off at once so it is not joined with the tokens that
        // follow.
        if (token.length() > iMaxLineLen - 1) {
          oBuilder.append("\n");
        }
        // The wrapped token's length starts the count for the new line.
        tokenLen = token.length();
      }
    }
    // Zero only when no token was written, so an empty token list adds no extra newline.
    if (tokenLen > 0) { // append newline at end of line
      oBuilder.append("\n");
    }
    return isMaxLineLenExceeded;
  }
}
