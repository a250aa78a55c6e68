/*
 * Exposes a one-argument string function through the generic Function interface: invoke casts the
 * first argument to String and returns whatever ContentBuilder.getCriteriaValueType gives for it.
 * pzGetMetaData and getRuleSetForUnqualifiedVersion both read one fixed metadata array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.runtime.Function;

public class getCriteriaValueType_080101__8116988147326655913 extends pega_wb_reportcontentbuilder implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);

  // Function entry point

  public Object invoke(Object[] aArgs) throws Exception
  {
    // A first argument that is not a String fails with ClassCastException here, and an empty
    // argument array fails with ArrayIndexOutOfBoundsException.
    String pzReturnValue = getCriteriaValueType08_01_01((java.lang.String)aArgs[0]);
    return pzReturnValue;
  }

  // Java implementation of getCriteriaValueType

  public static final String getCriteriaValueType08_01_01(java.lang.String strValue)
   {
	 return ContentBuilder.getCriteriaValueType(strValue);

 }

  private static final String[] pzMetadataString = {"getCriteriaValueType","RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER GETCRITERIAVALUETYPE #20180713T131743.731 GMT","08-01-01","20180713T131743.731 GMT","Pega-WB","Final"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array from the fifth and third metadata entries, in that order.
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
}
