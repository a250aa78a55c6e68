package com.lanritec.belvarex.priv.desktop.reporting.chart.theme;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Holds the chart theme name, theme file and format. Subclasses fill these in their constructors.
 */
public class SkinTheme {

    /**
     * To identify the class source file, version and check in details.
     */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Corp.";

    private static final LogHelper oLog = new LogHelper(SkinTheme.class);
    /**
     * To identify the class source file, version and check in details.
     */
    public static final String VERSION = ModuleVersion.register("$Id: SkinTheme.java 0 2019-10-10 14:59:44Z - $");

    /**
     * Parameter names under which the skin stream returns theme data.
     */
    static final String THEME_NAME_PARAMETER = "themeName";
    static final String THEME_FILE_PARAMETER = "ruleWithThemeJson";
    /**
     * Defaults used when no skin theme can be found.
     */
    static final String DEFAULT_THEME_NAME = "chartdefault";
    static final String DEFAULT_THEME_FILE = "pyfusioncharts.theme.default.js";
    static final String DEFAULT_THEME_FORMAT = "Default";

    private String themeName;
    private String themeFile;
    private String themeFormat;

    /**
     * This will be overridden in subclass.
     * 
     * @return current skin name
     */
    public String getSkinOfCurrentPortal(PublicAPI tools) {
        // Returns an empty name here; subclasses supply the skin name.
        return "";
    }

    /**
     * @return the theme name for this theme
     */
    public String getThemeName() {
        return themeName;
    }

    /**
     * @return the theme name for the given format this theme
     */
    @Deprecated
    public String getThemeName(String format) {
        // The format is ignored; there is only one theme name
        return themeName;
    }

    /**
     * @return the theme file name for this theme
     */
    public String getThemeFile() {
        return themeFile;
    }

    public void setThemeName(String aThemeName) {
        themeName = aThemeName;
    }

    public void setThemeFile(String aThemeFile) {
        themeFile = aThemeFile;
    }

    public String getThemeFormat() {
        return themeFormat;
    }

    public void setThemeFormat(String themeFormat) {
        this.themeFormat = themeFormat;
    }

}
