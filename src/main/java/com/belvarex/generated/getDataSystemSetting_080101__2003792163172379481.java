/*
 * Looks up a dynamic system setting by owning ruleset and setting name. It goes through the
 * thread's PublicAPI, cast to PegaAPI to reach getSystemSettings, and falls back to a
 * caller-supplied default when the lookup yields null. invoke casts its first three arguments to
 * strings in the order ruleset, setting, default.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class getDataSystemSetting_080101__2003792163172379481 extends pega_rules_utilities implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

  // Function entry point

  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = getDataSystemSetting08_01_01((java.lang.String)aArgs[0], (java.lang.String)aArgs[1], (java.lang.String)aArgs[2]);
    return pzReturnValue;
  }

  // Java implementation of getDataSystemSetting

  public static final String getDataSystemSetting08_01_01(java.lang.String owningRuleSet, java.lang.String setting, java.lang.String defaultValue)
   {
        String retValue = null;

        PublicAPI tools = ThreadContainer.get().getPublicAPI();
        // Without a PublicAPI on the thread there is nothing to query, so the method throws
        // PRAppRuntimeException instead of returning the default.
        if (tools != null) {
            retValue = ((PegaAPI) tools).getSystemSettings().getDynamic(owningRuleSet, setting);
        } else {
            throw new PRAppRuntimeException("Pega-RULES", 0.0, "Unable to get tools");
        }
        // Only null triggers the default, and an empty string from the settings store is returned
        // as is. Example: a missing setting with default "10" returns "10", and with a null
        // default it returns null.
        if (retValue == null)
            retValue = defaultValue;
        return retValue;

 }

  private static final String[] pzMetadataString = {"getDataSystemSetting","RULE-UTILITY-FUNCTION UTILITIES GETDATASYSTEMSETTING--(STRING,STRING,STRING) #20180713T131443.109 GMT","08-01-01","20180713T131443.109 GMT","Pega-RULES","Yes"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
}
