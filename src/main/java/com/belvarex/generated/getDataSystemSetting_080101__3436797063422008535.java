/*
 * Two-argument form of the system-setting lookup: it reads a dynamic setting for an owning ruleset
 * and setting name from the thread's PublicAPI, cast to PegaAPI. It turns a null result into an
 * empty string, so a lookup that completes never returns null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class getDataSystemSetting_080101__3436797063422008535 extends pega_rules_utilities implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

  // Function entry point

  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = getDataSystemSetting08_01_01((java.lang.String)aArgs[0], (java.lang.String)aArgs[1]);
    return pzReturnValue;
  }

  // Java implementation of getDataSystemSetting

  public static final String getDataSystemSetting08_01_01(java.lang.String owningRuleSet, java.lang.String setting)
   {
        String retValue = null;

        PublicAPI tools = ThreadContainer.get().getPublicAPI();
        // A missing PublicAPI is raised as PRAppRuntimeException, and the empty-string fallback
        // below does not apply to that case.
        if (tools != null) {
            retValue = ((PegaAPI) tools).getSystemSettings().getDynamic(owningRuleSet, setting);
        } else {
            throw new PRAppRuntimeException("Pega-RULES", 0.0, "Unable to get tools");
        }
        // There is no caller default here, so an absent setting and a setting stored as empty text
        // look the same to the caller.
        if (retValue == null)
            retValue = "";
        return retValue;

 }

  private static final String[] pzMetadataString = {"getDataSystemSetting","RULE-UTILITY-FUNCTION UTILITIES GETDATASYSTEMSETTING #20180713T131443.105 GMT","08-01-01","20180713T131443.105 GMT","Pega-RULES","Yes"};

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
