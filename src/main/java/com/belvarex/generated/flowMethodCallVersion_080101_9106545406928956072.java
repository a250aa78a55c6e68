/*
 * Writes one call statement through the first-use assembler. invoke unpacks tools and the
 * assembler context page, and the static method reads a method name from pyParamMethodVersionName.
 * It appends a call to that name with no arguments; for example, the name doStep yields the text
 * doStep(); followed by a newline.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class flowMethodCallVersion_080101_9106545406928956072 extends pega_processengine_flowfua
  implements Function
{
  private static final LogHelper oLog;

  @Override
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    flowMethodCallVersion08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowMethodCallVersion08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext)
  {
    FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");

    String methodName = aAssemblerContext.getString("pyParamMethodVersionName");

    // The name is passed to addCode and the call suffix is appended to what addCode returns, so
    // both end up as one statement.
    fua.addCode(methodName).append("();\n");
  }

  private static final String[] pzMetadataString = { "flowMethodCallVersion", "RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODCALLVERSION #20180713T133137.676 GMT", "08-01-01", "20180713T133137.676 GMT", "Pega-ProcessEngine", "Final" };

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns a new array holding metadata slots 4 and 2, in that order.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  static {
    oLog = new LogHelper(pega_processengine_flowfua.class);
  }
}
