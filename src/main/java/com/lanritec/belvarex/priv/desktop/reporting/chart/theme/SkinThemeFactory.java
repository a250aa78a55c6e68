package com.lanritec.belvarex.priv.desktop.reporting.chart.theme;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class SkinThemeFactory {

    /**
     * To identify the class source file, version and check in details.
     */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Corp.";

    private static final LogHelper oLog = new LogHelper(SkinThemeFactory.class);
    /**
     * To identify the class source file, version and check in details.
     */
    public static final String VERSION = ModuleVersion.register("$Id: SkinThemeFactory.java 0 2019-10-10 14:59:44Z - $");

    public static SkinTheme getSkinTheme(PublicAPI tools) {
        return getSkinTheme(tools, SkinTheme.DEFAULT_THEME_FORMAT);
    }

    /**
     * Picks the theme source from the class of the top-level page the request runs on.
     */
    public static SkinTheme getSkinTheme(PublicAPI tools, String format) {
        SkinTheme skin;

        // A switch on a String throws NullPointerException if pxObjClass comes back null.
        switch (tools.getPrimaryPage().getTopLevelPage().getString(".pxObjClass")) {
        case "Rule-PortalSkin":
            // it is a skin ruleform test the chart skin theme ruleform instead
            // of the portal skin
            skin = new SkinRuleFormSkinTheme(tools);
            break;
        case "Rule-HTML-Harness":
        case "Rule-HTML-Section":
            // design view, get the theme of the portal and overwrite it with
            // the chart skin theme that is part of the page where the design
            // view is run on
            skin = new DesignViewSkinTheme(tools);
            break;
        case "Rule-File-Text":
            // test harness ran from skin rule or test harness form
            skin = new DesignViewSkinTheme(tools, format);
            break;
        default:
            // Any other class, including a normal portal, uses the portal skin with the given
            // format.
            skin = new PortalSkinTheme(tools, format);
        }
        return skin;
    }
}
