/*
 * Resolves the chart theme of the current portal's skin. Each constructor asks
 * getSkinOfCurrentPortal for a skin name, and subclasses may override that method even though it
 * runs during construction. setThemeInformationForPortal then runs a getThemeData action on that
 * Rule-PortalSkin and reads the theme name and file back from the parameter page. If either value
 * comes back empty, the three defaults are stored together instead.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.theme;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import org.apache.commons.lang3.StringUtils;

public class PortalSkinTheme extends SkinTheme {

    /**
     * To identify the class source file, version and check in details.
     */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Corp.";

    private static final LogHelper oLog = new LogHelper(PortalSkinTheme.class);
    /**
     * To identify the class source file, version and check in details.
     */
    public static final String VERSION = ModuleVersion.register("$Id: PortalSkinTheme.java 0 2019-10-10 14:59:44Z - $");

    PortalSkinTheme(PublicAPI tools) {
        super();
        String skin = getSkinOfCurrentPortal(tools);
        setThemeInformationForPortal(tools, skin);
    }

    PortalSkinTheme(PublicAPI tools, String formatName) {
        super();

        String skin = getSkinOfCurrentPortal(tools);
        setThemeInformationForPortal(tools, skin, formatName);
    }

    /**
     * @return the skin name of the current portal.
     * 
     * @see com.lanritec.belvarex.priv.desktop.reporting.chart.theme.SkinTheme#getSkinOfCurrentPortal(com.lanritec.belvarex.pub.runtime.PublicAPI)
     */
    @Override
    public String getSkinOfCurrentPortal(PublicAPI tools) {
        return tools.findPage("pyPortal").getString(".pyPortalSkin.pySkinName");
    }

    protected void setThemeInformationForPortal(PublicAPI tools, String skinName) {

        // The one-argument constructor arrives here, so it always asks for the Default format.
        setThemeInformationForPortal(tools, skinName, "Default");

    }

    protected void setThemeInformationForPortal(PublicAPI tools, String skinName, String format) {
        ParameterPage params = new ParameterPage();
        params.putParamValue("pyCallStreamMethod", "getThemeData");
        params.putParamValue("format", format);
        HashStringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-PortalSkin");
        keys.putString("pyPurpose", skinName);

        // doAction returns its results through params, so the same page is read right after for
        // themeName and ruleWithThemeJson.
        tools.doAction(keys, null, params);
        setThemeInformation(params.getString(SkinTheme.THEME_NAME_PARAMETER), params.getString(SkinTheme.THEME_FILE_PARAMETER), format);
    }

    private void setThemeInformation(String themeName, String themeFile, String format) {
        // One empty value discards both values and the requested format. For example, a lookup
        // with format Compact that returns no file ends with format Default, not Compact.
        if (StringUtils.isEmpty(themeName) || StringUtils.isEmpty(themeFile)) {

            setThemeName(DEFAULT_THEME_NAME);
            setThemeFile(DEFAULT_THEME_FILE);
            setThemeFormat(DEFAULT_THEME_FORMAT);
        } else {
            setThemeName(themeName);
            setThemeFile(themeFile);
            setThemeFormat(format);
        }
    }
}
