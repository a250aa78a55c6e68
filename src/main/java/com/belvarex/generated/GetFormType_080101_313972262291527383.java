/*
 * Returns the form type the current thread's dictionary reports for a class name, or "Form" when
 * the dictionary returns an empty string. It throws when no thread is bound to the caller.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class GetFormType_080101_313972262291527383 extends pega_wb_rulemanagement
implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_wb_rulemanagement.class);

  public Object invoke(Object[] aArgs)
    throws Exception
  {
    String pzReturnValue = GetFormType08_01_01((String)aArgs[0]);

    return pzReturnValue;
  }

  public static final String GetFormType08_01_01(String strObjClass)
  {
    PublicAPI tools = null;

    PRThread thisThread = ThreadContainer.get();

    if (thisThread != null)
    {
      tools = thisThread.getPublicAPI();

      String strFormType = "";

      // Requires a non-null result from the dictionary, since equals is called on it next.
      strFormType = tools.getDictionary().getFormType(strObjClass);

      // An empty form type falls back to the default; a class with no form type yields "Form".
      if (strFormType.equals(""))
      {
        strFormType = "Form";
      }

      return strFormType;
    }

    // Reached only when ThreadContainer has no thread for the caller, since the bound-thread
    // branch always returns.
    throw new PRAppRuntimeException("Pega-RULES", 0.0D, "Unable to obtain current thread");
  }

  private static final String[] pzMetadataString = { "GetFormType", "RULE-UTILITY-FUNCTION RULEMANAGEMENT GETFORMTYPE #20180713T131745.171 GMT", "08-01-01", "20180713T131745.171 GMT", "Pega-WB", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
