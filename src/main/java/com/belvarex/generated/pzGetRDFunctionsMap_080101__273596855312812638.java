/*
 * Builds a map from each entry's column name to a property reference, read from the given page's
 * pyMapping list. Names starting with "@@" keep the raw pyPropertyName. Other entries get a
 * leading "." or, when a group name is set, a chain of ".pxPages(...)" steps in front of the
 * property. A null page gives an empty map.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class pzGetRDFunctionsMap_080101__273596855312812638 extends pega_uiengine_uiengine implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_uiengine.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    final Map pzReturnValue = pzGetRDFunctionsMap08_01_01((ClipboardPage) aArgs[0]);

    return pzReturnValue;
  }
  
  public static final Map pzGetRDFunctionsMap08_01_01(final ClipboardPage pg_RDPage)
  {
    final Map functionsMap = new HashMap();
    if (pg_RDPage != null)
    {
      ClipboardProperty cp_pyMappings = pg_RDPage.getProperty(".pyMapping");
      Iterator iter = cp_pyMappings.iterator();
      while (iter.hasNext())
      {
        ClipboardProperty cp_pyMapping = (ClipboardProperty)iter.next();
        ClipboardPage pg_pyMapping = cp_pyMapping.getPageValue();
        String strFieldName = pg_pyMapping.getString("pyColumnName");
        String strPropName = pg_pyMapping.getString("pyPropertyName");
        // Quotes are stripped from "@@" names, and their property name is left as stored.
        if (strFieldName.startsWith("@@"))
        {
          strFieldName = strFieldName.replaceAll("\"", "");
        }
        else
        {
          String pyGroupName = pg_pyMapping.getString("pyGroupName");
          if (!"".equals(pyGroupName)) {
            if (pyGroupName.indexOf(".") != -1)
            {
              // Each dotted group part becomes its own step: group "A.B" with property "P" gives
              // ".pxPages(A).pxPages(B).P". StringTokenizer skips empty parts, so "A..B" gives the
              // same result.
              StringTokenizer groupNameTokens = new StringTokenizer(pyGroupName, ".");
              String propName = "";
              while (groupNameTokens.hasMoreTokens()) {
                propName = propName + ".pxPages(" + groupNameTokens.nextToken() + ")";
              }
              strPropName = propName + "." + strPropName;
            }
            else
            {
              // A single group "A" gives ".pxPages(A).P", and an empty group gives ".P".
              strPropName = ".pxPages(" + pg_pyMapping.getString("pyGroupName") + ")." + strPropName;
            }
          } else {
            strPropName = "." + strPropName;
          }
        }
        // A later entry with the same column name replaces the earlier one.
        functionsMap.put(strFieldName, strPropName);
      }
    }
    return functionsMap;
  }
  
  private static final String[] pzMetadataString =
    { "pzGetRDFunctionsMap", 
    "RULE-UTILITY-FUNCTION UIENGINE PZGETRDFUNCTIONSMAP #20180713T133348.298 GMT", "08-01-01", "20180713T133348.298 GMT", "Pega-UIEngine", 
    "Final" };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4], pzMetadataString[2]};
  }
}
