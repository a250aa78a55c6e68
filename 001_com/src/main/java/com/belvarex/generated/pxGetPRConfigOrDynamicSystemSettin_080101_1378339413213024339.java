package com.belvarex.generated;

import com.lanritec.decision.vbd.node.VBDContext;
import com.lanritec.decision.vbd.node.VBDSettingsProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * <p>Rule definition: RULE-UTILITY-FUNCTION:VBD:PXGETPRCONFIGORDYNAMICSYSTEMSETTING--(STRING,STRING) (#20180713T140323.182 GMT)</p>
 *
 */
public class pxGetPRConfigOrDynamicSystemSettin_080101_1378339413213024339 extends pega_decisionengine_vbd implements Function
{

  private static final LogHelper oLog =
    new LogHelper(pega_decisionengine_vbd.class);

  /**
   *
   *
   * @throws Exception
   */
    public Object invoke(Object[] aArgs) throws Exception
    {
        String pzReturnValue = pxGetPRConfigOrDynamicSystemSetting08_01_01((String)aArgs[0],
                                                                           (String)aArgs[1]);

        return pzReturnValue;
    }

  /**
   * <p>Default implementation of function.</p>
   *
   * @param name - String, the custom setting name
   * @param defaultValue - String, the default value to use if custom setting or dynamic system setting is not present

   */
  public static final String pxGetPRConfigOrDynamicSystemSetting08_01_01(String name, String defaultValue)
  {
    // All lookup and fallback to defaultValue is left to the VBD settings provider; this function
    // adds no handling of its own.
    VBDSettingsProvider vsp = VBDContext.getInstance().getVBDSettingsProvider();
    return vsp.getPRConfigOrDynamicSystemSetting(name, defaultValue);
  }


  private static final String[] pzMetadataString = {
    "pxGetPRConfigOrDynamicSystemSetting",
    "RULE-UTILITY-FUNCTION VBD PXGETPRCONFIGORDYNAMICSYSTEMSETTING--(STRING,STRING) #20180713T140323.182 GMT",
    "08-01-01",
    "20180713T140323.182 GMT",
    "Pega-DecisionEngine",
    "Final"
  };

  /* (non-Javadoc)
   * @see Function#pzGetMetaData()
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /* (non-Javadoc)
   * @see Function#getRuleSetForUnqualifiedVersion()
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
}
