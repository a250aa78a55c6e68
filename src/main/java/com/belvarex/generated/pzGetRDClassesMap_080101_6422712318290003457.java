/*
 * Builds a map from each entry's column name to its class name, read from the given page's
 * pyMapping list. A null page or a missing pyMapping list gives an empty map, and entries whose
 * page value is null are skipped.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class pzGetRDClassesMap_080101_6422712318290003457 extends pega_uiengine_uiengine implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_uiengine.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    final Map pzReturnValue = pzGetRDClassesMap08_01_01((ClipboardPage) aArgs[0]);

    return pzReturnValue;
  }
  
  public static final Map pzGetRDClassesMap08_01_01(final ClipboardPage pg_RDPage)
  {
    final Map classesMap = new HashMap();
    if (pg_RDPage != null)
    {
      ClipboardProperty cp_pyMappings = pg_RDPage.getProperty(".pyMapping");
      if (cp_pyMappings != null)
      {
        Iterator iter = cp_pyMappings.iterator();
        while (iter.hasNext())
        {
          ClipboardProperty cp_pyMapping = (ClipboardProperty)iter.next();

          ClipboardPage pg_pyMapping = cp_pyMapping.getPageValue();
          if (pg_pyMapping != null)
          {
            String strFieldName = pg_pyMapping.getString("pyColumnName");
            String strClassName = pg_pyMapping.getString("pyClassName");
            // Column names starting with "@@" lose every double quote, so a quoted name and its
            // unquoted form share one key.
            if (strFieldName.startsWith("@@")) {
              strFieldName = strFieldName.replaceAll("\"", "");
            }
            // When two entries share a column name, the HashMap keeps the later class.
            classesMap.put(strFieldName, strClassName);
          }
        }
        // The early return and the final one hand back the same map instance.
        return classesMap;
      }
    }
    return classesMap;
  }
  
  private static final String[] pzMetadataString =
    { "pzGetRDClassesMap", 
    "RULE-UTILITY-FUNCTION UIENGINE PZGETRDCLASSESMAP--(CLIPBOARDPAGE) #20180713T133348.293 GMT", "08-01-01", "20180713T133348.293 GMT", "Pega-UIEngine", 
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
