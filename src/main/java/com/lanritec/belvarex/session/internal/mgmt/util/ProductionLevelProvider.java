/*
 * Gives the production level: the server setting wins when it parses as an integer from 1 to 5,
 * otherwise the value comes from the pyProductionLevel property of the given page.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

public class ProductionLevelProvider
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ProductionLevelProvider.class);
  protected static final String PRODUCTION_LEVEL_SETTING = "identification/productionlevel";

  protected String getProductionLevelSetting()
  {
    return PREngineProvider.getExec().getSettings().getSetting(PRODUCTION_LEVEL_SETTING);
  }

  public String getProductionLevel(ClipboardPage das)
  {
    // The setting is read twice, once to validate and once to return; for example "3" returns "3",
    // while "7" logs a warning and returns the page value.
    return validateProductionLevelSetting(getProductionLevelSetting()) ? getProductionLevelSetting() : das.getString("pyProductionLevel");
  }

  protected boolean validateProductionLevelSetting(String productionSetting)
  {
    // A blank setting is the normal unset case, so it falls back without logging.
    if(StringUtils.isBlank(productionSetting))
      return false;
    try
    {
      final int intSetting = Integer.parseInt(productionSetting);
      // Bounds are inclusive, so "0" and "6" warn; " 3" is not blank but Integer.parseInt does not
      // trim, so it lands in the NumberFormatException branch.
      if (intSetting <= 5 && intSetting >= 1)
        return true;
      else
        oLog.warn("The value specified for production level (%s) must be between 1-5. Provide an appropriate value for the setting. Server restart is mandatory for the changes to pick up.", PRODUCTION_LEVEL_SETTING);
    }
    catch(NumberFormatException ex)
    {
      // Both warnings name the setting key, not the rejected value.
      oLog.warn("There was an error parsing the value specified for production level (%s). The value must be an integer between 1-5. Provide an appropriate value for the setting. Server restart is mandatory for the changes to pick up.", PRODUCTION_LEVEL_SETTING);
    }

    return false;
  }
}
