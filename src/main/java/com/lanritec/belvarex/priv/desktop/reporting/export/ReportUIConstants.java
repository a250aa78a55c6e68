package com.lanritec.belvarex.priv.desktop.reporting.export;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.regex.Pattern;

/**
 * Constants specific to the Excel export of reports.
 */
public final class ReportUIConstants {
  public static final String VERSION =
      ModuleVersion.register("$Id: ReportUIConstants.java 0 2019-10-10 14:59:44Z - $");

  /**
   * The patterns are applied in a fixed order by ReportUIUtils.stripHtmlFromValue; comments,
   * scripts and styles must go before the generic tag pattern so their inner text is dropped too.
   */
  public static final Pattern PATTERN_HTML_COMMENT = Pattern.compile("<!--.*?-->");
  public static final Pattern PATTERN_HTML_SCRIPT = Pattern.compile(
      "<\\s*script[^>]*>[\\s\\S]*?</\\s*script\\s*>");
  public static final Pattern PATTERN_HTML_STYLE = Pattern.compile(
      "<\\s*style[^>]*>[\\s\\S]*?</\\s*style\\s*>");
  public static final Pattern PATTERN_HTML_TAG = Pattern.compile("<[^>]+>");
  public static final Pattern PATTERN_HTML_NBSP = Pattern.compile("&nbsp;?");
  /**
   * The br pattern must be applied before PATTERN_HTML_TAG, which would otherwise remove line
   * breaks instead of turning them into newlines.
   */
  public static final Pattern PATTERN_HTML_BR = Pattern.compile("<br\\b[^>]*>");

  /**
   * Token that represents the cross script filter
   */
  public static final String REVERSE_CROSS_SCRIPT_TOKEN = "{rcsf}";

  /**
   * Index in the <code>pyMergedModes</code> list containing
   * the read-only mode page
   */
  public static final int READONLY_MODE_PAGE_INDEX = 2;
}
