/*
 * Reads line styling from a clipboard page: width, corner radius, a nested conditional colour
 * page, and a named line style that sets the dash values. Fields the page leaves unset stay null,
 * so callers must check the boxed getters for null. getColor alone builds a default on demand.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Set line configurations from a clipboard page.
 */
public class Line
{
  private static final String VERSION = ModuleVersion.register("$Id: Line.java 169686 2018-09-24 14:13:37Z DanaPrice $");

  private Integer width;
  private Integer cornerRadius;
  private Boolean isDashed;
  private Integer dashLength;
  private Integer dashedGap;
  private String lineStyle;
  private ConditionalColor color;

  public Line() {}

  /**
   * Width and corner radius are taken only when the property is present and non-empty. The colour
   * page is taken whenever its property exists.
   */
  public Line(ClipboardPage pgLine)
  {
    ClipboardProperty prWidth = pgLine.getIfPresent(".pyWidth");
    if (null != prWidth && !prWidth.isEmpty()){
      width = prWidth.toInteger();
    }
    ClipboardProperty prCornerRadius = pgLine.getIfPresent(".pyCornerRadius");
    if (null != prCornerRadius && !prCornerRadius.isEmpty()){
      cornerRadius = prCornerRadius.toInteger();
    }

    ClipboardProperty prItemColor = pgLine.getIfPresent(".pyItemColor");
    if (null != prItemColor) {
      color = new ConditionalColor(prItemColor.getPageValue());
    }

    ClipboardProperty pyLineStyle = pgLine.getIfPresent(".pyLineStyle"); // Save the real line style, then update the dash values from it
    if (null != pyLineStyle && !pyLineStyle.isEmpty()) {
      lineStyle = pyLineStyle.getStringValue();
      setLineStyleValues(lineStyle);
    }
  }

  /**
   * Maps a style name, ignoring case, to dash settings. Dotted gives 2 on and 2 off, and dashed
   * gives 10 and 10. Solid sets isDashed to false and leaves both dash values null. Any other name
   * changes nothing, so isDashed stays null.
   */
  private void setLineStyleValues(String lineStyle) {
    if ("dotted".equalsIgnoreCase(lineStyle)) {
      isDashed = true;
      dashLength = 2;
      dashedGap = 2;
    }else if ("dashed".equalsIgnoreCase(lineStyle)) {
      isDashed = true;
      dashLength = 10;
      dashedGap = 10;
    }else if ("solid".equalsIgnoreCase(lineStyle)) {
      isDashed = false;
    }
  }

  /**
   * Returns null, not false, when no recognised line style was read.
   */
  public Boolean isDashed() {
    return isDashed;
  }

  public Integer getDashLength() {
    return dashLength;
  }

  public Integer getDashedGap() {
    return dashedGap;
  }

  /**
   * Lazily creates and keeps an empty ConditionalColor, so callers need no null check and later
   * calls share the same object.
   */
  public ConditionalColor getColor() {
    if (null == color) {
      color = new ConditionalColor();
    }

    return color;
  }

  public String getLineStyle() {
    return lineStyle;
  }

  /**
   * Stores only the name. It does not call setLineStyleValues, so the dash settings keep whatever
   * the constructor derived.
   */
  public void setLineStyle(String lineStyle) {
    this.lineStyle = lineStyle;
  }

  /** @return the width */
  public Integer getWidth() {
    return width;
  }

  /** @return the cornerRadius */
  public Integer getCornerRadius()
  {
    return cornerRadius;
  }
}
