/*
 * Wraps ContentBuilder.getDDConditionsWhereClause as a two-argument function: invoke casts its
 * first two arguments to clipboard pages, a parameters page and a data page, and returns the
 * builder's string unchanged. The metadata array is shared by pzGetMetaData, which returns it
 * directly, and getRuleSetForUnqualifiedVersion, which copies two of its entries.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.runtime.Function;

public class getDDConditionsWhereClause_080101_9002413386301218486 extends pega_wb_reportcontentbuilder implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);

  // Function entry point

  public Object invoke(Object[] aArgs) throws Exception
  {
    // Argument order matters: index 0 becomes the parameters page and index 1 the data page, and
    // swapping them hands the builder the wrong pages.
    String pzReturnValue = getDDConditionsWhereClause08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[1]);
    return pzReturnValue;
  }

  // Java implementation of getDDConditionsWhereClause

  public static final String getDDConditionsWhereClause08_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParamsPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgData)
   {
	return ContentBuilder.getDDConditionsWhereClause(pgParamsPage, pgData);

 }

  private static final String[] pzMetadataString = {"getDDConditionsWhereClause","RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER GETDDCONDITIONSWHERECLAUSE #20180713T131743.740 GMT","08-01-01","20180713T131743.740 GMT","Pega-WB","Final"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // A new array holding the fifth entry and then the third is built on each call.
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
}
