/*
 * Reads gridline settings from a clipboard page: an optional nested line page, an optional number
 * of lines and an adjust flag. Values the page lacks stay at their field defaults, so getNumLines
 * can return null. getLine builds an empty Line on its first call when none was read, and returns
 * that same instance afterwards.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Set gridline configurations from a clipboard page.
 */
public class Grid
{
  private static final String VERSION = ModuleVersion.register("$Id: Grid.java 169686 2018-10-04 14:06:37Z CarlosReyes $");

  private Line line;
  private Integer numLines = null;
  private boolean adjustNumLines = true;

  public Grid() {}

  /**
   * Only properties that are present are applied, and an empty line-count property leaves numLines
   * null instead of turning it into a number.
   */
  public Grid(ClipboardPage pgGrid)
  {
    ClipboardProperty prGridLine = pgGrid.getIfPresent(".pyGridLine");
    if (null != prGridLine) {
      line = new Line(prGridLine.getPageValue());
    }
    ClipboardProperty prNumberOfLines = pgGrid.getIfPresent(".pyNumberOfLines");
    if (null != prNumberOfLines && !prNumberOfLines.isEmpty()) {
      numLines = prNumberOfLines.toInteger();
    }
    // This runs in every case, so whatever getBoolean returns for the page replaces the field's
    // default of true.
    adjustNumLines = pgGrid.getBoolean(".pyAdjustNumLines");
  }

  /**
   * Creates and keeps a default Line lazily so callers never get null. Every later call returns
   * the same instance, so edits made through it persist.
   */
  public Line getLine()
  {
    if (null == line) {
      line = new Line();
    }

    return line;
  }

  public Integer getNumLines()
  {
    return numLines;
  }

  public boolean isAdjustNumLines()
  {
    return adjustNumLines;
  }
}
