/*
 * Opens a private no-argument method and records its name on the context page.
 * flowMethodVersionHeader08_01_01 asks the assembler's getUniqueID for a name, passing
 * executeVersion, stores it as pyParamMethodVersionName, and then emits the method header;
 * flowMethodVersionFinish later emits the closing brace.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class flowMethodVersionHeader_080101__2269940984068294141
  extends pega_processengine_flowfua
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);
  
  public Object invoke(Object[] paramArrayOfObject)
    throws Exception
  {
    flowMethodVersionHeader08_01_01((PublicAPI)paramArrayOfObject[0], (ClipboardPage)paramArrayOfObject[1]);
    return null;
  }
  

  
  public static final void flowMethodVersionHeader08_01_01(PublicAPI param, ClipboardPage aAssemblerContext)
  {
FirstUseAssembler test = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    String pyMethodVersionName = test.getUniqueID("executeVersion");
// Storing the name on the context page lets later steps that share this page read which method was
// opened.
aAssemblerContext.putString("pyParamMethodVersionName", pyMethodVersionName);
// The name is appended to what addCode returns, so the emitted line reads private void, then the
// name, then an opening brace.
test.addCode("private void ").append(pyMethodVersionName).append("() {\n");
  } 

  private static final String[] pzMetadataString = { "flowMethodVersionHeader", "RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODVERSIONHEADER #20180713T133137.724 GMT", "08-01-01", "20180713T133137.724 GMT", "Pega-ProcessEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  
}
