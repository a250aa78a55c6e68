/*
 * Reads one dynamic system setting for an owning rule set and a key. A missing setting is returned
 * as an empty string rather than null. invoke casts its three arguments in order: tools, owning
 * rule set, and key.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pyGetDynamicSystemSettings_080101__3745911660980594451 extends pega_decisionengine_dsmutils implements Function
{
   private static final LogHelper oLog = new LogHelper( pega_decisionengine_dsmutils.class);

  public Object invoke( Object[] aArgs) throws Exception
  {
    String pzReturnValue = pyGetDynamicSystemSettings08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0]/*tools*/, 
(java.lang.String)aArgs[1]/*aOwningRuleset*/, 
(java.lang.String)aArgs[2]/*aKey*/ );
    return pzReturnValue;
  }

  

/**
 * When the setting exists, the lookup runs twice: once for the null test and once for the value
 * returned. For example, an absent key gives "", while a key set to "on" gives "on".
 */
public static final String pyGetDynamicSystemSettings08_01_01( PublicAPI tools, String aOwningRuleset, String aKey) 
  {
    //Get single dynamic system setting, or an empty string when absent
    return tools.getSystemSettings().getDynamic( aOwningRuleset, aKey) != null ? tools.getSystemSettings().getDynamic( aOwningRuleset, aKey) : "";
  }
  
  private static final String[] pzMetadataString = { "pyGetDynamicSystemSettings",
            "RULE-UTILITY-FUNCTION DSMUTILS PYGETDYNAMICSYSTEMSETTINGS #20180713T140313.296 GMT",
            "08-01-01", "20180713T140313.296 GMT", "Pega-DecisionEngine", "Yes" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
