package com.lanritec.belvarex.priv.desktop.reporting.chart.theme;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Base functionality for themes.
 *
 */
public class SkinTheme {

  private static final LogHelper oLog=new LogHelper(SkinTheme.class);

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$ //$NON-NLS-2$

  static final String THEME_NAME_PARAMETER = "themeName"; //$NON-NLS-1$
  static final String THEME_FILE_PARAMETER = "ruleWithThemeJson"; //$NON-NLS-1$

  static final String DEFAULT_THEME_NAME = "chartdefault"; //$NON-NLS-1$
  /**
   * This default already ends in ".js", unlike skin-supplied names, which get the suffix appended.
   */
  static final String DEFAULT_THEME_FILE = "pyfusioncharts.theme.default.js";//default file name not needed to append .js //$NON-NLS-1$
  static final String DEFAULT_THEME_FORMAT = "Default";

  /* Name of the theme. In skin rule it is specified with pyThemeName*/
  private String themeName;

  /* Name of the theme file. In skin rule it is specified with pyRuleWithThemeJson*/
  private String themeFile;

  /* theme format */
  private String themeFormat;

  /**
   * Current skin
   *
   * @return skin
   */
  public String getSkinOfCurrentPortal(PublicAPI tools) {
    // The base class has no portal; subclasses override this, and PortalSkinTheme's constructors
    // call it.
    return "";
  }

  public String getThemeName() {
    return themeName;
  }

  /**
   * The format argument is ignored; this returns the same value as getThemeName().
   */
  @Deprecated
  public String getThemeName(String format) {
    return this.themeName;
  }

  public String getThemeFile() {
    return themeFile;
  }

  /**
   * Set the theme name
   *
   * @param aThemeName
   */
  public void setThemeName(String aThemeName) {
    themeName = aThemeName;
  }

  /**
   * Set the theme file.
   *
   * @param aThemeFile
   */
  public void setThemeFile(String aThemeFile) {
    themeFile = aThemeFile;
  }

  /**
   * Get theme format
   *
   * @return theme format
   */
  public String getThemeFormat() {
    return themeFormat;
  }

  /**
   * Set theme format
   *
   * @param themeFormat
   */
  public void setThemeFormat(String themeFormat) {
    this.themeFormat = themeFormat;
  }
}
