/*
 * Chart theme taken from a skin rule form that is open on the primary page. The constructor picks
 * the chart format page from one element of .pyElements, following its local or inherited format
 * reference. It then checks that the named theme file rule exists. If so, the format's theme file
 * and name are used; otherwise the defaults are used. This class never sets the theme format.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.theme;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class SkinRuleFormSkinTheme extends SkinTheme {

    /**
     * To identify the class source file, version and check in details.
     */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Corp.";

    private static final LogHelper oLog = new LogHelper(SkinRuleFormSkinTheme.class);
    /**
     * To identify the class source file, version and check in details.
     */
    public static final String VERSION = ModuleVersion.register("$Id: SkinRuleFormSkinTheme.java 0 2019-10-10 14:59:44Z - $");

    SkinRuleFormSkinTheme(PublicAPI tools) {
        super();

        ClipboardPage skin = tools.getPrimaryPage();

        // The chart component is the page at index 44 of the .pyElements list.
        ClipboardPage chartComponent = skin.getProperty(".pyElements").getPageValue(44);
        ClipboardPage chartFormat;

        // check what tab is focused
        if ("local".equalsIgnoreCase(chartComponent.getString("pyFocusedTab"))) {
            chartFormat = chartComponent.getProperty(chartComponent.getString("pyFormatRef")).getPageValue();
        } else {
            chartFormat = chartComponent.getProperty(chartComponent.getString("pyInheritedFormatRef")).getPageValue();
        }

        if (ruleFileExists(tools, chartFormat.getString(".pyRuleWithThemeJson"))) {
            setThemeInfoFromSkinData(chartFormat);

        } else {
            setThemeInfoWhenFileDoesNotExist();

        }
    }

    private void setThemeInfoWhenFileDoesNotExist() {
        setThemeFile(SkinTheme.DEFAULT_THEME_FILE);
        setThemeName(SkinTheme.DEFAULT_THEME_NAME);
    }

    protected void setThemeInfoFromSkinData(ClipboardPage chartFormat) {
        // The stored rule name has no extension, so ".js" is appended to form the theme file name.
        setThemeFile(chartFormat.getString(".pyRuleWithThemeJson") + ".js");
        setThemeName(chartFormat.getString(".pyThemeName"));
    }

    protected boolean ruleFileExists(PublicAPI tools, String fileName) {

        // Builds a temporary Rule-File-Text key page for a js file in webwb and asks the runtime
        // library whether that rule exists. The page is removed from the clipboard before the
        // result is returned.
        ClipboardPage fileKeys = tools.createPage("Rule-File-Text", "");
        fileKeys.putString(".pyApplicationName", "webwb");
        fileKeys.putString(".pyFileName", fileName);
        fileKeys.putString(".pyFileType", "js");
        boolean returnValue = (Boolean) ((PegaAPI) tools).invokeLibraryRuntime("pega_rules_default", "CheckRuleExistence--(ClipboardPage)", new Object[] { fileKeys });
        fileKeys.removeFromClipboard();
        return returnValue;
    }
}
