package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Wrapper functions
 */
@SuppressWarnings("all") // auto generated class


public class pxFormatValue_080101__3134097633162446307 extends pega_uiengine_formatter implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_formatter.class);

  //
  // pxFormatValue :  RULE-UTILITY-FUNCTION FORMATTER PXFORMATVALUE--(STRING,CLIPBOARDPAGE,BOOLEAN)
  //
  public Object invoke(Object[] aArgs) throws Exception
  {
    // aArgs must hold three entries; unboxing a null in slot 2 throws NullPointerException.
    String pzReturnValue = pxFormatValue08_01_01((String)aArgs[0], (ClipboardPage)aArgs[1], (Boolean)aArgs[2]);
    return pzReturnValue;
  }


  //
  // pxFormatValue08_01_01 :  RULE-UTILITY-FUNCTION FORMATTER PXFORMATVALUE--(STRING,CLIPBOARDPAGE,BOOLEAN)
  //
  public static final String pxFormatValue08_01_01(String value, ClipboardPage modePage, boolean bLocalize)
  {
    // Delegates to the four-argument variant with alignment wrapping off, so no span is added.
    return pxFormatValue(value, modePage, bLocalize, false);
  }

  private static final String []pzMetadataString = {"pxFormatValue","RULE-UTILITY-FUNCTION FORMATTER PXFORMATVALUE--(STRING,CLIPBOARDPAGE,BOOLEAN) #20180713T133337.719 GMT","08-01-01","20180713T133337.719 GMT","Pega-UIEngine","Final"};

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  } // End pzGetMetaData


  /**
   * Used to get the ruleset version numbers for all the rules inside the
   * non-incremental (for unqualified lookup) jar file
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns the ruleset name and its version from metadata slots 4 and 2.
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  } // End getRuleSetForUnqualifiedVersion

} // End Class
