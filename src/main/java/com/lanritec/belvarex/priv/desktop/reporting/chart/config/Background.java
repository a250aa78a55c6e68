/*
 * Holds a chart background color, taken from a clipboard page or made on demand.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class Background
{
  public final static String COPYRIGHT = "Copyright (c) 2018 Example Vendor Ltd.";

  public static final String VERSION   = ModuleVersion
      .register("$Id: Background.java 0 2019-10-10 14:59:44Z - $");

  private ConditionalColor color;

  public Background()
  {
  }

  public Background(ClipboardPage pgBackground)
  {
    ClipboardProperty prItemColor = pgBackground.getIfPresent(".pyItemColor");
    // Only null is checked, so an empty property still goes through getPageValue.
    if (null != prItemColor)
      color = new ConditionalColor(prItemColor.getPageValue());
  }

  /**
   * Creates and keeps a default ConditionalColor on the first call, so it never returns null and
   * later calls share that object.
   */
  public ConditionalColor getColor()
  {
    if (null == color)
      color = new ConditionalColor();
    return color;
  }
}
