package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Checks if the production level of the application is such that field type is allowed to be changed for different
 * field types in that production level
 */
class ProductionLevelValidator implements PropertyTypeChangeValidator
{
  private static final String VERSION = ModuleVersion
    .register("$Id: ProductionLevelValidator.java 197154 2016-06-10 09:54:43Z DevUserA $");
  private static final LogHelper oLog = new LogHelper(ProductionLevelValidator.class);

  /**
   * -1 marks the setting as not yet read; any value from the setting replaces it, and a value of 0
   * or below still falls back to level 2.
   */
  private static int gCachedMaxAllowedProdLevel = -1;
  private static int gFallbackProductionLevelIfNotConfigured = 2;

  ///CLOVER:OFF
  ProductionLevelValidator()
  {
  }
  ///CLOVER:ON
  
  /**
   * Checks if the field type to which user wants to change is allowed in current production level of the application
   *   
   * @param aPropDefinition Property definition page on which change is to take place. 
   * @param aClassDef Class definition
   * @param aPRThread Thread in which save is taking place
   * @return Validation result. If the property type change is not allowed then 
   * {@link PropertyTypeChangeValidationResult#isSuccess()} will return false
   */
  @Override
  public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(ClipboardPage aPropDefinition, EngineClassDefinition.I aClassDef,
                                                     PRThread aPRThread)
  {
    PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();
    int maxAllowedProdLevel = getMaxProductionLevel();
    int currentProdLevel = getCurrentProductionLevel();
    if (oLog.isDebugEnabled())
    {
      // The message says the change is not allowed even when it is, and it is logged before the
      // levels are compared.
      oLog.debug(String.format("Property type change not allowed. Maximum allowed production - '%s'. Current production level - '%s'", 
        maxAllowedProdLevel, currentProdLevel));
    }
    // Equal levels pass, so a current level of 2 with a maximum of 2 allows the change, while a
    // current level of 3 with a maximum of 2 fails.
    if (currentProdLevel > maxAllowedProdLevel)
    { 
      String propertyLable = aPropDefinition.getStringIfPresent("pyLabel", true);
      String propertyName = aPropDefinition.getStringIfPresent("pyPropertyName", true);
      // The message key and its four parameters are joined by tabs, in the order label, name,
      // current level, maximum level.
      result.setErrorMessageKey(String.format("pyFieldTypeChangeNotAllowedInCurrentProductionLevel\t%s\t%s\t%s\t%s", 
                                               propertyLable, propertyName, 
                                               currentProdLevel, maxAllowedProdLevel));
    }
    return result;
  }
  
  /**
   * Get the maximum allowed production level for changing the field type. 
   * In a multi tenant environment the cached value is returned once it is set; 
   * otherwise the value is read again from the dynamic system setting every time.
   * 
   * @return Maximum allowed production level
   */  
  int getMaxProductionLevel() 
  {
    boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
    //If the value is not cached or this is not a multi tenant environment, then the value will be refreshed
    if (gCachedMaxAllowedProdLevel == -1 || !isMT)
    {
      //Read from DSS
      String dssMaxAllowedProdLevel = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", 
                                                                                               "fieldtypechange/productionlevel");
      if (dssMaxAllowedProdLevel != null)
      {
        //DSS will store only the code. Parse it as integer
        try
        {
          // The value is kept even when it is 0 or negative; such values still take the fallback
          // below.
          gCachedMaxAllowedProdLevel = Integer.parseInt(dssMaxAllowedProdLevel);
        }
        catch (NumberFormatException nfe)
        {
          // A setting that is not an integer fails the whole save instead of falling back to the
          // default.
          throw new PRRuntimeException(String.format("Unable to parse maximum allowed production level from DSS. " +
                                                     "Value configured in DSS : '%s'", dssMaxAllowedProdLevel));
        }
      }
    }
    //If the value is less than or equal to 0, then the value is considered as not configured and 
    //fall back to production level 2
    if (gCachedMaxAllowedProdLevel <= 0)
      return gFallbackProductionLevelIfNotConfigured;
    // In a multi tenant environment, a setting that is missing on the first read leaves the cache
    // at -1, so it is read again on the next call.
    return gCachedMaxAllowedProdLevel;
  }
  
  /**
   * Get the current production level of the application
   * 
   * @return Current production level
   */
  int getCurrentProductionLevel()
  {
    // The level is read from the node container's process page on every call and is never cached.
    return PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getInteger(".pxAdminSystem.pyProductionLevel");
  }
  
  /**
   * Resets the cached DSS setting for property type change validation. 
   * It is just there for test case purpose and not intended for direct usage.
   */
  void resetCachedDSSSetting()
  {
    // Clearing the cache makes the next call to getMaxProductionLevel read the dynamic setting
    // again, even in a multi tenant environment.
    gCachedMaxAllowedProdLevel = -1;
  }
  
}
