/*
 * Returns the class of the property behind a UI cell by passing the thread's public API and the
 * cell property to CellUtils.getPropertyClass, which does all the lookup.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.util.CellUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzGetPropertyClass_080101__4874082414320248111 extends pega_uiengine_pzcontrol implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    // Argument 0 must be the cell's ClipboardProperty, or the cast fails.
    final String pzReturnValue = pzGetPropertyClass08_01_01((ClipboardProperty) aArgs[0]);

    return pzReturnValue;
  }
  
  public static final String pzGetPropertyClass08_01_01(final ClipboardProperty cp_thisCell)
  {
    final PRThread thrHandle = ThreadContainer.get();
    final PublicAPI tools = thrHandle.getPublicAPI();
    return CellUtils.getPropertyClass(tools, cp_thisCell);
  }
  
  /**
   * Fixed descriptor holding function name, rule key, version, timestamp, ruleset and
   * availability. pzGetMetaData returns this same array, not a copy.
   */
  private static final String[] pzMetadataString =
    { "pzGetPropertyClass", 
    "RULE-UTILITY-FUNCTION PZCONTROL PZGETPROPERTYCLASS #20180713T133346.414 GMT", "08-01-01", "20180713T133346.414 GMT", "Pega-UIEngine", 
    "Final" };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  /**
   * Builds a new array on each call, pairing the fifth entry (ruleset) with the third (version).
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4], pzMetadataString[2]};
  }
}
