/*
 * Settings for bar and column charts on top of XYPresentation, adding a spacing percentage, which
 * defaults to 0, and a theme-color switch, which defaults to false.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class BarColPresentation extends XYPresentation {
    private static final String VERSION = ModuleVersion.register("$Id: BarColPresentation.java 152269 2015-09-04 11:59:51Z DevUserAlpha $");
  private int spacePercent;
  private boolean enableThemeColors;

  public BarColPresentation() {
    super();
  }
  public boolean isEnableThemeColors() {
	return enableThemeColors;
}

public void setEnableThemeColors(boolean enableThemeColors) {
	this.enableThemeColors = enableThemeColors;
}

public int getSpacePercent() {
    return spacePercent;
  }
  /**
   * Any int is accepted; nothing limits it to a range from 0 to 100.
   */
  public void setSpacePercent(int aSpacePercent) {
    this.spacePercent = aSpacePercent;
  }
}
