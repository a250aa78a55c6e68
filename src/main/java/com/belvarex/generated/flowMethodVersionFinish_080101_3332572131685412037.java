/*
 * Closes the private method opened by flowMethodVersionHeader by appending a single closing brace
 * through the assembler kept under .pyFUAInstance; invoke unpacks the two arguments and returns
 * null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class flowMethodVersionFinish_080101_3332572131685412037
  extends pega_processengine_flowfua
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);
  
  public Object invoke(Object[] paramArrayOfObject)
    throws Exception
  {
    flowMethodVersionFinish08_01_01((PublicAPI)paramArrayOfObject[0], (ClipboardPage)paramArrayOfObject[1]);
    return null;
  }
  

  
  public static final void flowMethodVersionFinish08_01_01(PublicAPI param, ClipboardPage aAssemblerContext)
  {
FirstUseAssembler test = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
// This brace must pair with the one the version header emits; calling this without that header, or
// calling it twice, leaves the assembled source unbalanced.
test.addCode("}\n");
  } 

  private static final String[] pzMetadataString = { "flowMethodVersionFinish", "RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODVERSIONFINISH #20180713T133137.719 GMT", "08-01-01", "20180713T133137.719 GMT", "Pega-ProcessEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a fresh array on each call from entries 4 and 2.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  
}
