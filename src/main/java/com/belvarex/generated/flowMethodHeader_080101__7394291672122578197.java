/*
 * Emits the start of a flow class body: two wildcard imports and the opening line of a public
 * perform() method, whose closing brace is added later by flowMethodFinish.
 * flowMethodHeader08_01_01 takes the assembler instance from .pyFUAInstance on the context page
 * and writes through it; invoke only unpacks the two arguments and returns null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class flowMethodHeader_080101__7394291672122578197
  extends pega_processengine_flowfua
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);
  
  public Object invoke(Object[] paramArrayOfObject)
    throws Exception
  {
    flowMethodHeader08_01_01((PublicAPI)paramArrayOfObject[0], (ClipboardPage)paramArrayOfObject[1]);
    return null;
  }
  

  
  public static final void flowMethodHeader08_01_01(PublicAPI param, ClipboardPage aAssemblerContext)
  {
FirstUseAssembler test = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    boolean isEditing = test.isEditing();
test.addImport("java.util.*");
test.addImport("com.belvarex.generated.*");
test.addCode("\n");
// The brace is left unmatched here; flowMethodFinish emits the one that closes it.
test.addCode("public void perform() {\n");
  } 

  private static final String[] pzMetadataString = { "flowMethodHeader", "RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODHEADER #20180713T133137.690 GMT", "08-01-01", "20180713T133137.690 GMT", "Pega-ProcessEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  
}
