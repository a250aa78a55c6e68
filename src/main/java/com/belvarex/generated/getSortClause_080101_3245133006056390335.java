/*
 * Exposes ContentBuilder.getSortClause as a callable function. invoke casts its first argument to
 * a parameters ClipboardPage and returns whatever sort clause string the builder derives from that
 * page. The class adds no logic of its own beyond this cast and the shared metadata accessors.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class getSortClause_080101_3245133006056390335 extends pega_wb_reportcontentbuilder implements Function
{
  public Object invoke(Object[] aArgs) throws Exception
  {
    // Only aArgs[0] is read; any further arguments are ignored.
    String pzReturnValue = getSortClause08_01_01((ClipboardPage)aArgs[0]);
    return pzReturnValue;
  }
  private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);

  public static final String getSortClause08_01_01 (ClipboardPage pgParamsPage) {
    return ContentBuilder.getSortClause(pgParamsPage);
  }
  private static final  String[] pzMetadataString = new String[]
  {
    "getSortClause",
    "RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER GETSORTCLAUSE #20180713T131743.793 GMT",
    "08-01-01",
    "20180713T131743.793 GMT",
    "Pega-WB",
    "Final"
  };
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // A new array is built on each call, so callers never receive the shared metadata array
    // itself.
    String[] pzRuleSet = new String[2];
    pzRuleSet[0] = pzMetadataString[4];
    pzRuleSet[1] = pzMetadataString[2];
    return pzRuleSet;
  }
}
