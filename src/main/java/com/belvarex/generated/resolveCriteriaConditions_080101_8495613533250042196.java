/*
 * Wraps ContentBuilder.resolveCriteriaConditions as a callable function: invoke casts the first
 * argument to a ClipboardPage and unboxes the second to boolean, and the static worker passes both
 * straight through and returns the boolean it gets back.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class resolveCriteriaConditions_080101_8495613533250042196 extends pega_wb_reportcontentbuilder implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    // A null second argument throws a NullPointerException when the Boolean is unboxed, before
    // ContentBuilder is reached.
    boolean pzReturnValue = resolveCriteriaConditions08_01_01((ClipboardPage) aArgs[0], (Boolean)aArgs[1]);
    return pzReturnValue;
  }
  public final static boolean resolveCriteriaConditions08_01_01(ClipboardPage pgDefView, boolean bRestoreConditions){
        return  ContentBuilder.resolveCriteriaConditions(pgDefView, bRestoreConditions);
    }
  private final static String [] pzMetadataString = { "resolveCriteriaConditions","RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER RESOLVECRITERIACONDITIONS #20180713T131743.888 GMT","08-01-01", "20180713T131743.888 GMT", "Pega-WB","Final",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    // Pairs the fifth metadata entry with the third, in a fresh array on each call.
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
