package com.lanritec.belvarex.priv.desktop.reporting.chart.theme;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Set theme and file base on current portal skin.
 *
 */
public class PortalSkinTheme extends SkinTheme {

  private static final LogHelper oLog=new LogHelper(PortalSkinTheme.class);

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The skin lookup runs during construction, so a subclass override of getSkinOfCurrentPortal is
   * called before the subclass's own fields are set.
   */
  PortalSkinTheme( PublicAPI tools) {
    String skin = getSkinOfCurrentPortal(tools);
    setThemeInformationForPortal(tools, skin);
  }

  PortalSkinTheme( PublicAPI tools, String formatName) {
    String skin = getSkinOfCurrentPortal(tools);
    setThemeInformationForPortal(tools, skin, formatName);
  }

  /**
   * Get skin of portal
   *
   * @param tools
   * @return skin name
   */
  @Override
  public String getSkinOfCurrentPortal(PublicAPI tools) {
    // The pyPortal page must be on the clipboard; findPage returning no page would fail here.
    return tools.findPage("pyPortal").getString(".pyPortalSkin.pySkinName"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  protected void setThemeInformationForPortal(PublicAPI tools, String skinName) {
    setThemeInformationForPortal(tools, skinName, DEFAULT_THEME_FORMAT);
  }

  protected void setThemeInformationForPortal(PublicAPI tools, String skinName, String format) {
    ParameterPage params = new ParameterPage();
    params.putParamValue("pyCallStreamMethod", "getThemeData"); //$NON-NLS-1$ //$NON-NLS-2$
    params.putParamValue("format", format);

    HashStringMap portalPageKey = new HashStringMap();
    portalPageKey.putString("pxObjClass", "Rule-PortalSkin"); //$NON-NLS-1$ //$NON-NLS-2$
    portalPageKey.putString("pyPurpose", skinName); //$NON-NLS-1$

    //check for valid skin rule
    try {
      // When no database is available the skin name is used unchecked.
      PegaDatabase dbInstance = (PegaDatabase) tools.getDatabase();
      if(dbInstance != null) {
        String instanceHandle = dbInstance.findHandle(portalPageKey);
        // if skin not found/invalid
        if(instanceHandle == null || "".equals(instanceHandle)) {
          oLog.info("Invalid portal skin:"+skinName+". Falling back to pyEndUser.");
          skinName = "pyEndUser";   // fall back to pyEndUser skin
        }
      }
    } catch(DatabaseException e) {
      // Database failures are not swallowed; they surface to the caller as runtime exceptions.
      throw new PRRuntimeException(e);
    }
    // The key is rewritten because skinName may have been replaced by the fallback above.
    portalPageKey.putString("pyPurpose", skinName); //$NON-NLS-1$
    // The stream action writes the theme name and file back into params, which are read on the
    // next line.
    tools.doAction(portalPageKey, null, params);

    setThemeInformation(params.getString(THEME_NAME_PARAMETER), params.getString(THEME_FILE_PARAMETER), format);
  }

  /**
   * Sets the theme information, falling back to the defaults when name or file is missing.
   *
   * @param themeName
   * @param themeFile
   * @param format
   */
  private void setThemeInformation(String themeName, String themeFile, String format) {
    // Name and file fall back together so a partial answer never mixes a skin theme with the
    // default file; the format is reset to the default as well.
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
