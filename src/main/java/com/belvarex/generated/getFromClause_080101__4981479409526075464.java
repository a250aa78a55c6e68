/*
 * Wraps ContentBuilder.getFromClause as a one-argument function: invoke casts its first argument
 * to a clipboard page of parameters and returns the builder's string unchanged. The metadata
 * methods read one fixed array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.runtime.Function;

public class getFromClause_080101__4981479409526075464 extends pega_wb_reportcontentbuilder implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);

  // Function entry point

  public Object invoke(Object[] aArgs) throws Exception
  {
    // The cast throws ClassCastException if the first argument is not a ClipboardPage; a null
    // argument passes the cast and reaches the builder as null.
    String pzReturnValue = getFromClause08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0]);
    return pzReturnValue;
  }

  // Java implementation of getFromClause

  public static final String getFromClause08_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParamsPage)
   {
	return ContentBuilder.getFromClause(pgParamsPage);

 }

  private static final String[] pzMetadataString = {"getFromClause","RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER GETFROMCLAUSE #20180713T131743.757 GMT","08-01-01","20180713T131743.757 GMT","Pega-WB","Final"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns a new array of the fifth and third metadata entries.
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
}
