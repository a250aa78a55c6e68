/*
 * Closing step for a flow method. invoke unpacks the tools object and the assembler context page
 * and passes them to a static method whose body is empty, so this step emits no code and changes
 * no page. Like the other flow steps, the class still reports its metadata and its ruleset pair.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class flowMethodClose_080101__8991688956985264010 extends pega_processengine_flowfua
  implements Function
{
  private static final LogHelper oLog;

  @Override
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    // aArgs still needs a PublicAPI and a ClipboardPage in its first two slots, or the casts
    // throw.
    flowMethodClose08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowMethodClose08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext)
  {
  }

  private static final String[] pzMetadataString = { "flowMethodClose", "RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODCLOSE #20180713T133137.681 GMT", "08-01-01", "20180713T133137.681 GMT", "Pega-ProcessEngine", "Final" };

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new array each call from metadata slots 4 and 2.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  static {
    oLog = new LogHelper(pega_processengine_flowfua.class);
  }
}
