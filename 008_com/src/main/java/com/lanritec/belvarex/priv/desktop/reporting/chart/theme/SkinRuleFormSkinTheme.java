package com.lanritec.belvarex.priv.desktop.reporting.chart.theme;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Strategy for determining the applicable theme when a skin rule is being viewed in designer (Form).
 *
 */
public class SkinRuleFormSkinTheme extends SkinTheme {

  private static final LogHelper oLog=new LogHelper(SkinRuleFormSkinTheme.class);

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Sets up theme information based on skin.
   *
   * @param tools
   */
  SkinRuleFormSkinTheme( PublicAPI tools) {
    // look up the chart control from current properties being edited on skin
    ClipboardPage skin = tools.getPrimaryPage();
    // Page 44 of .pyElements is taken to be the chart control; if that entry is missing, the
    // lookup fails.
    ClipboardPage chartComponent = skin.getProperty(".pyElements").getPageValue(44);//$NON-NLS-1$ //44 is the key of the pyChart control

    ClipboardPage chartFormat;

    // If format is defined then get the format
    if("local".equalsIgnoreCase(chartComponent.getString("pyFocusedTab"))) { //$NON-NLS-1$ //$NON-NLS-2$
      chartFormat = chartComponent.getProperty(chartComponent.getString("pyFormatRef")).getPageValue(); //$NON-NLS-1$
    } else {
      chartFormat = chartComponent.getProperty(chartComponent.getString("pyInheritedFormatRef")).getPageValue(); //$NON-NLS-1$
    }

    // check if js file exists
    if(ruleFileExists(tools, chartFormat.getString(".pyRuleWithThemeJson"))) { //$NON-NLS-1$
      setThemeInfoFromSkinData(chartFormat);
    } else {
      // Unlike the portal path, no theme format is set here, so getThemeFormat stays null.
      setThemeInfoWhenFileDoesNotExist();
    }
  }

  private void setThemeInfoWhenFileDoesNotExist() {
    setThemeFile(DEFAULT_THEME_FILE);
    setThemeName(DEFAULT_THEME_NAME);
  }

  protected void setThemeInfoFromSkinData(ClipboardPage chartFormat) {
    setThemeFile(chartFormat.getString(".pyRuleWithThemeJson")+".js"); //$NON-NLS-1$ //$NON-NLS-2$
    setThemeName(chartFormat.getString(".pyThemeName")); //$NON-NLS-1$
  }

  /**
   * Looks for a js text file rule in the webwb application with the given name.
   */
  protected boolean ruleFileExists(PublicAPI tools, String fileName) {
    ClipboardPage  fileKeys = tools.createPage("Rule-File-Text", ""); //$NON-NLS-1$ //$NON-NLS-2$
    fileKeys.putString(".pyApplicationName", "webwb"); //$NON-NLS-1$ //$NON-NLS-2$
    fileKeys.putString(".pyFileName", fileName); //$NON-NLS-1$
    fileKeys.putString(".pyFileType", "js"); //$NON-NLS-1$ //$NON-NLS-2$

    // Unboxing throws if the library returns null.
    boolean returnValue = (Boolean)((PegaAPI)tools).invokeLibraryRuntime("pega_rules_default", //$NON-NLS-1$
        "CheckRuleExistence--(ClipboardPage)", //$NON-NLS-1$
        new Object[] { fileKeys });

    // ensure page is removed from clipboard
    fileKeys.removeFromClipboard();
    return returnValue;
  }

}
