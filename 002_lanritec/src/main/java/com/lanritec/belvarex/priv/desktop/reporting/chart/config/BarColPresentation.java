package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Common presentation for Bar and Column charts.
 */
public class BarColPresentation extends
    com.lanritec.belvarex.priv.desktop.reporting.chart.config.XYPresentation
{
  public final static String COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";

  public static final String VERSION   = ModuleVersion
      .register("$Id: BarColPresentation.java 0 2019-10-10 14:59:44Z - $");

  /**
   * Spacing between bars or columns as a percentage; no range check is done here.
   */
  private int                spacePercent;

  /**
   * Stays false unless set.
   */
  private boolean            enableThemeColors;

  /**
   * @return the enableThemeColors
   */
  public boolean isEnableThemeColors()
  {
    return enableThemeColors;
  }

  /**
   * @param enableThemeColors
   *          the enableThemeColors to set
   */
  public void setEnableThemeColors(boolean enableThemeColors)
  {
    this.enableThemeColors = enableThemeColors;
  }

  /**
   * @return the spacePercent
   */
  public int getSpacePercent()
  {
    return spacePercent;
  }

  /**
   * @param aSpacePercent
   *          the spacePercent to set
   */
  public void setSpacePercent(int aSpacePercent)
  {
    spacePercent = aSpacePercent;
  }

}
